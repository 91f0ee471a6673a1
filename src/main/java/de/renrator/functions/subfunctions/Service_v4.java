package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;

/**
 * Contains the service functions available with protocol V4.
 */
public class Service_v4 {
	
	/**
	 * These are the two bytes needed to read the internal temperature of the reader.
	 */
	private static final byte[] temperatureCommand = { 16, -1 };
	
	/**
	 * Returns the bytes as resulting from the service command.
	 * 
	 * @param _comm the communication interface
	 * @param _cmdBytes the command bytes of the service command
	 * @param _params the parameter bytes to add to the reader output
	 * @return the result data bytes, exception if error returned
	 * @throws MssException
	 */
	public static byte[] exeServiceCmd(CommunicationInterface _comm, byte[] _cmdBytes, byte[] _params) throws MssException {
		byte[] result;
		// The service command bytes go in the second slot of getCommandToSend, ahead of the
		// parameters.
		if ((result = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) -16,
				_cmdBytes, _params, null), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(result) == 0)
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(result);
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(result));
		}
		else
			throw new CommunicationException();
	}

	/**
	 * Returns the current internal temperature of the reader in degrees Celsius.
	 * 
	 * @param _comm the communication interface
	 * @throws MssException
	 * @return the internal temperature
	 */
	public static double getInternalTemperature(CommunicationInterface _comm) throws MssException {
		// Every failure, including a reader error code or a short reply, is logged and replaced by
		// a CommunicationException. Callers never see the original cause.
		try {
			byte[] result;
			// The temperature command is sent with two zero parameter bytes.
			if ((result = exeServiceCmd(_comm, temperatureCommand, 
					new byte[] { 0x00, 0x00 } )) != null) {
				// big-endian value in tenths of a degree
				int value = (((result[0] & 0xFF) << 8) + (result[1] & 0xFF));
				// Example: bytes 0x00 0xFA give 250, which is 25.0 degrees. The value is read
				// unsigned, so the result ranges from 0.0 to 6553.5 and is never negative.
				return ((double) value) / 10;
			}
		}
		catch (Exception e) {
			InternalDev.devLog(e);
		}
		throw new CommunicationException();
	}
}
