package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.TELID.T241Calibration;
import de.renrator.TELID.T243Calibration;
import de.renrator.TELID.TELIDCalibration;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * @exclude
 * This class handles all the TELID200 functions of the V3.000 or newer commands interface
 */
public class TELID200_3000 
{
	/** Calibrations read from TELID200 sensors, looked up by serial number */
	private static final List<TELIDCalibration> calibrations = new ArrayList<TELIDCalibration>();
	/**
	 * Reads sensor information
	 * @param _comm
	 *             Communication Interface
	 * @param _selection
	 *             Byte selection of sensor
	 * @return Sensor information with sensor values, null if the reader reported result 0x24
	 * @throws MssException
	 *             Microsystems exception
	 */
	public static TELIDSensorInfo getSensor(CommunicationInterface _comm, byte _selection) throws MssException
	{
		// The first request carries the selection byte and a 0 second byte. Its result decides
		// whether any further exchange happens, and result 0x24 at this or any later step gives
		// null.
		byte[] parameter = new byte[2];
		parameter[0] = _selection;
		parameter[1] = 0;
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xbd, null, parameter, null), _comm.isBtInterface(), false);
		if (response != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0) {
				TELIDSensorInfo sensor = new TELIDSensorInfo(RFIDFunctions_3000.mProtocol_3000.getDataBytes(response));
				// A stored calculation time of 0xff (2550 ms) marks a sensor this command set
				// cannot read. Any other value is later used as the wait before the values are
				// fetched.
				if (sensor.getCalculationTime_ms() == 0xff * 10) {
					throw new MssException("TELID not supported");
				}
				// Only two product group/code pairs count as T241: 0xff with 0x24, and 0x4c with
				// 0x44. All other sensors skip the calibration exchange.
				boolean isT241 = false;
				switch (sensor.getProductGroup()) {
				case (byte) 0xff:
					if (sensor.getProductCode() == (byte) 0x24) {
						isT241 = true;
					}
					break;
				case (byte) 0x4c:
					if (sensor.getProductCode() == (byte) 0x44) {
						isT241 = true;
					}
					break;
				}

				// Calibrations stay in the static list for the life of the class, so each serial
				// number goes through the calibration exchange only once. This class adds entries
				// but never removes them.
				boolean found = false;
				if (isT241) {
					for (TELIDCalibration cal : calibrations) {
						if (cal.getSerialNumberString().compareTo(sensor.getSerialNumber()) == 0) {
							found = true;
							sensor.setCalibration(cal);
							break;
						}
					}
				}
				if (isT241 & !found) {
					// For version code 0x11 the reader ID is read before calibration mode begins.
					if (sensor.getVersionCode() == (byte) 0x11) {
						Reader_3000.readReaderID(_comm);
					}
					// The first two data bytes of the sensor reply are sent back, with a third
					// byte of 1 to begin calibration.
					parameter = RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
					byte calModeParameter[] = new byte[3];
					calModeParameter[0] = parameter[0];
					calModeParameter[1] = parameter[1];
					// Begin calibration command
					calModeParameter[2] = 1;
					response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xbd, null, calModeParameter, null), _comm.isBtInterface(), false);
					if (response == null) {
						throw new CommunicationException();
					}
					else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) != 0) {
						if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0x24) {
							return null;
						}
						else {
							throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
						}
					}
					// Wait 100 ms between beginning calibration and requesting its data. An
					// interrupt is only logged, and the method carries on.
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					// Send calibration data request command
					calModeParameter[0] = (byte) 0xff;
					calModeParameter[1] = 0;
					response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xbd, null, calModeParameter, null), _comm.isBtInterface(), false);
					if (response == null) {
						throw new CommunicationException();
					}
					else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) != 0) {
						if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0x24) {
							return null;
						}
						else {
							throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
						}
					}
					// case -1 is the byte 0xff. The inner switch goes by version code for it and by
					// product code for 0x4c, and a combination that is not listed stores no
					// calibration; the sensor then goes on without one.
					switch (sensor.getProductGroup()) {
					case -1:
						switch (sensor.getVersionCode()) {
						case 0x11:
						case 0x15:
						case 0x21:
						case 0x22:
						case 0x23:
							//T241 initialized
							try {
								// The entry is built before add, so a parse failure leaves the
								// cache unchanged and surfaces as a CommunicationException.
								calibrations.add(new TELIDCalibration(sensor.getSerialNumber(), new T241Calibration(RFIDFunctions_3000.mProtocol_3000.getDataBytes(response))));
								// The entry just added is always the last one in the list.
								sensor.setCalibration(calibrations.get(calibrations.size() - 1));
							} catch (Exception e) {
								InternalDev.devLog(e);
								throw new CommunicationException();
							}
							Reader_3000.readReaderID(_comm);
							break;
						case 0x31:
							//T243 initialized
							try {
								calibrations.add(new TELIDCalibration(sensor.getSerialNumber(), new T243Calibration(RFIDFunctions_3000.mProtocol_3000.getDataBytes(response))));
								sensor.setCalibration(calibrations.get(calibrations.size() - 1));
							} catch (Exception e) {
								InternalDev.devLog(e);
								throw new CommunicationException();
							}
							break;
						}
						break;
					case 0x4c:
						switch (sensor.getProductCode()) {
						case 0x44:
							//T241 initialized
							try {
								calibrations.add(new TELIDCalibration(sensor.getSerialNumber(), new T241Calibration(RFIDFunctions_3000.mProtocol_3000.getDataBytes(response))));
								sensor.setCalibration(calibrations.get(calibrations.size() - 1));
							} catch (Exception e) {
								InternalDev.devLog(e);
								throw new CommunicationException();
							}
							break;
						}
						break;
					}
					// The original selection is sent again after the calibration exchange. Only
					// its result byte is checked, and the sensor info from the first reply is
					// kept.
					parameter = new byte[2];
					parameter[0] = _selection;
					parameter[1] = 0;
					response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xbd, null, parameter, null), _comm.isBtInterface(), false);
					if (response == null) {
						throw new CommunicationException();
					}
					else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) != 0) {
						if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0x24) {
							return null;
						}
						else {
							throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
						}
					}
				}
				// Wait the calculation time the sensor reported, at most 2540 ms, before reading
				// values.
				try {
					Thread.sleep(sensor.getCalculationTime_ms());
				} catch (Exception e) {
					InternalDev.devLog(e);
				}
				// Get sensor values
				parameter[0] = (byte) 0xff;
				parameter[1] = 0;
				response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xbd, null, parameter, null), _comm.isBtInterface(), false);
				if (response != null) {
					if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0) {
						sensor.setSensorValueBytes(RFIDFunctions_3000.mProtocol_3000.getDataBytes(response));
						return sensor;
					}
					else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0x24) {
						return null;
					}
					else {
						throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
					}
				}
			}
			else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0x24) {
				return null;
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
			}
		}
		else {
			throw new CommunicationException();
		}
		// Reached only when the value request gets no response.
		throw new CommunicationException();
	}

}
