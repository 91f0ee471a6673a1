package de.renrator.functions.subfunctions;

import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.PowerStateEnum;

/**
 * Functions to query and change the reader's power state via the DTR line.<br>
 */
public class ReaderPowerStates {

	/**
	 * Returns reader's power state.<br>
	 * <br>
	 * Possible states:<br>
	 * <br>
	 * <table>
	 * <tr>
	 * <th>IDLE</th>
	 * <td>Reader is in normal power mode</td>
	 * </tr>
	 * <tr>
	 * <th>SUSPEND</th>
	 * <td>Reader is in suspend mode</td>
	 * </tr>
	 * <tr>
	 * <th>UNKNOWN</th>
	 * <td>No communication interface given</td>
	 * </tr>
	 * </table>
	 *
	 * @param _comm Communication Interface to the Reader
	 * @return power state,
	 *         see correlating static attribute {@link PowerStateEnum}
	 */
	public static PowerStateEnum getPowerState(final CommunicationInterface _comm) {
		// A set DTR reads as IDLE and a cleared one as SUSPEND. A null interface gives UNKNOWN
		// instead of throwing.
		if (_comm != null) {
			if (_comm.isDTR()) {
				return PowerStateEnum.IDLE;
			} else {
				return PowerStateEnum.SUSPEND;
			}
		} else {
			return PowerStateEnum.UNKNOWN;
		}
	}

	/**
	 * Sets the reader into suspend mode.<br>
	 * <br>
	 *
	 *
	 * @param _comm Communication Interface to the Reader which should be put into suspend mode
	 * @return {@code true} if DTR could be successfully cleared
	 */
	public static boolean setSuspendState(final CommunicationInterface _comm) {
		// Returns false if DTR was already clear, even though the reader is then suspended. DTR is
		// read back after clearing to confirm the change.
		if (_comm != null) {
			if (_comm.isDTR()) {
				_comm.clearDTR();
				if (!_comm.isDTR()) {
					return true;
				}
			}
		} else {
			throw new NullPointerException();
		}
		return false;
	}

	/**
	 * Sets the reader into Idle mode.<br>
	 * <br>
	 *
	 *
	 * @param _comm Communication Interface to the Reader which should be put into idle mode
	 * @return {@code true} if DTR could be successfully set
	 */
	public static boolean setIdleState(final CommunicationInterface _comm) {
		// As in setSuspendState, this returns false if DTR was already set, and DTR is read back
		// after setting.
		if (_comm != null) {
			if (!_comm.isDTR()) {
				_comm.setDTR();
				if (_comm.isDTR()) {
					return true;
				}
			}
		} else {
			throw new NullPointerException();
		}
		return false;
	}
}
