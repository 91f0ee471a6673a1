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
 * Reads one TELID sensor through a sequence of 0xBD commands. Calibration data is read once per
 * serial number and then taken from calibrationCache. That cache is static, shared by all callers
 * and never cleared.
 */
public class TELID200_3000 {

    // cached calibration-data of the TELID-sensors
    // this list stores all calibration-data read form the sensor
    // can have a lot of entries when many sensors are used
    private final static List<TELIDCalibration> calibrationCache = new ArrayList<TELIDCalibration>();

    /**
     * The sequence is: request [_type, 0x00]; if calibration is needed and not cached, read it,
     * cache it and repeat the request; wait the calculation time; read the value with [0xFF,
     * 0x00]. Result 0x24 at any step returns null. Any other nonzero result throws
     * ReaderErrorException, and no reply throws CommunicationException.
     */
    public static TELIDSensorInfo getSensor(CommunicationInterface _comm, byte _type)
            throws MssException {
        // Prepare the param field of the TELID-command:
        byte[] commandParam = new byte[2];
        // commandParam[1] stays 0, so the first request is [_type, 0x00].
        commandParam[0] = _type;
        byte[] commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
                (byte) 0xBD, null, commandParam, null);
        // Send the command and wait for the result:
        byte[] received = _comm.sendAndReceive(commandToSend,
                _comm.isBtInterface(), false);
        if (received != null) {
            switch (RFIDFunctions_3000.mProtocol_3000.getResultByte(received)) {
                case 0: // ok
                    // get the sensor info:
                    TELIDSensorInfo sensorInfo = new TELIDSensorInfo(
                            RFIDFunctions_3000.mProtocol_3000.getDataBytes(received));

                    // calculation-time = 0xFF -> TELID not supported
                    if (sensorInfo.getCalculationTime_ms() == 0xFF) {
                        // This is thrown before any calibration or value request is sent.
                        throw new MssException("TELID not supported");
                    }

                    // only these products have calibration-data:
                    boolean needsCalibration = false;
                    // Only group -1 with code 36 and group 76 with code 68 take the calibration
                    // steps. Every other sensor goes straight to the wait and the value read.
                    switch (sensorInfo.getProductGroup()) {
                        case -1:
                            if (sensorInfo.getProductCode() == 36) {
                                needsCalibration = true;
                            }
                            break;
                        case 76:
                            if (sensorInfo.getProductCode() == 68) {
                                needsCalibration = true;
                            }
                            break;
                        default:
                            break;
                    }

                    // the sensor needs calibration-data:
                    if (needsCalibration) {
                        // check the cache if there is calibration-data for this sensor already:
                        boolean isNewSensor = true;
                        // compare the sensor with all stored sensors (by serial-number):
                        for (TELIDCalibration c : calibrationCache) {
                            // Entries are matched by serial-number string equality, and the first
                            // match wins. The version code is not compared.
                            if (c.getSerialNumberString().compareTo(sensorInfo.getSerialNumber()) == 0) {
                                isNewSensor = false;
                                // add the calibration-data to the read sensor:
                                sensorInfo.setCalibration(c);
                                break;
                            }
                        }
                        // this block is for new sensors that need calibration-data:
                        if (isNewSensor) {
                            // sensors with version code 0x11 need the ReaderID
                            if (sensorInfo.getVersionCode() == 0x11) {
                                // For version 0x11 the ReaderID is read here, before the
                                // calibration request, and again after the calibration is parsed.
                                Reader_3000.readReaderID(_comm);
                            }

                            // These are the data bytes of the first reply, the same bytes
                            // sensorInfo was built from.
                            byte[] typeBytes = RFIDFunctions_3000.mProtocol_3000.getDataBytes(received);

                            // prepare the param-field:
                            // [first two data bytes of the sensor info, 0x01]
                            byte[] param = new byte[3];
                            param[0] = typeBytes[0];
                            param[1] = typeBytes[1];
                            // param[2] stays 0x01 for the calibration read below as well.
                            param[2] = 0x01;

                            // prepare the command to send the sensor
                            commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
                                    (byte) 0xBD, null, param, null);

                            received = _comm.sendAndReceive(commandToSend,
                                    _comm.isBtInterface(), false);
                            // check the result:
                            if (received != null) {
                                switch (RFIDFunctions_3000.mProtocol_3000.getResultByte(received)) {
                                    case 0: // ok
                                        // nothing to do here (normal case)
                                        break;
                                    case 0x24:
                                        return null;
                                    default: // other result -> throw exception
                                        throw new ReaderErrorException(
                                                RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
                                }
                            } else { // did not receive data
                                throw new CommunicationException();
                            }

                            // now the sensor needs a delay (here 100ms)
                            try {
                                // An interrupted sleep is logged, and the sequence continues
                                // without the full delay.
                                Thread.sleep(100);
                            } catch (Exception e) {
                                InternalDev.devLog(e);
                            }

                            // now the calibration data can be read from the sensor:
                            param[0] = (byte) 0xFF;
                            // Because param[2] is still 0x01, this request is [0xFF, 0x00, 0x01].
                            param[1] = 0x00;

                            // prepare the command
                            commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
                                    (byte) 0xBD, null, param, null);

                            // send the command and receive the answer:
                            received = _comm.sendAndReceive(commandToSend,
                                    _comm.isBtInterface(), false);
                            // check for errors:
                            if (received != null) {
                                switch (RFIDFunctions_3000.mProtocol_3000.getResultByte(received)) {
                                    case 0: // ok
                                        // nothing to do here (normal case)
                                        break;
                                    case 0x24:
                                        return null;
                                    default: // other result -> throw exception
                                        throw new ReaderErrorException(
                                                RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
                                }
                            } else { // did not receive data
                                throw new CommunicationException();
                            }

                            // create the calibration object from the received data:
                            switch (sensorInfo.getProductGroup()) {
                                case -1:
                                    switch (sensorInfo.getVersionCode()) {
                                        case 0x11:
                                        case 0x21:
                                        case 0x22:
                                        case 0x23:
                                            try {
                                                // If parsing fails, the error is logged and turned
                                                // into CommunicationException, and nothing is added
                                                // to the cache.
                                                calibrationCache.add(new TELIDCalibration(
                                                        sensorInfo.getSerialNumber(),
                                                        new T241Calibration(
                                                                RFIDFunctions_3000.mProtocol_3000.getDataBytes(received))));
                                                // add calibration data to sensor:
                                                sensorInfo.setCalibration(calibrationCache
                                                        .get(calibrationCache.size() - 1));
                                            } catch (Exception e) {
                                                InternalDev.devLog(e);
                                                throw new CommunicationException();
                                            }
                                            // read ReaderID:
                                            Reader_3000.readReaderID(_comm);
                                            break;
                                        case 0x31:
                                            // no ReaderID is read for this calibration
                                            try {
                                                // Version 0x31 uses T243Calibration; all other
                                                // listed versions use T241Calibration.
                                                calibrationCache.add(new TELIDCalibration(
                                                        sensorInfo.getSerialNumber(),
                                                        new T243Calibration(
                                                                RFIDFunctions_3000.mProtocol_3000.getDataBytes(received))));
                                                // add calibration data to sensor:
                                                sensorInfo.setCalibration(calibrationCache
                                                        .get(calibrationCache.size() - 1));
                                            } catch (Exception e) {
                                                InternalDev.devLog(e);
                                                throw new CommunicationException();
                                            }
                                            break;
                                    }
                                    break;
                                case 76:
                                    switch (sensorInfo.getVersionCode()) {
                                        case 0x44:
                                            try {
                                                // Group 76 uses T241Calibration, the same as group
                                                // -1 versions 0x11 to 0x23.
                                                calibrationCache.add(new TELIDCalibration(
                                                        sensorInfo.getSerialNumber(),
                                                        new T241Calibration(
                                                                RFIDFunctions_3000.mProtocol_3000.getDataBytes(received))));
                                                // add calibration data to sensor:
                                                sensorInfo.setCalibration(calibrationCache
                                                        .get(calibrationCache.size() - 1));
                                            } catch (Exception e) {
                                                InternalDev.devLog(e);
                                                throw new CommunicationException();
                                            }
                                            break;
                                    }
                                    break;
                            }

                            // send the first command again:
                            commandParam = new byte[2];
                            // The first request is sent again after the calibration exchange. Its
                            // reply is only checked for errors and is not read into sensorInfo.
                            commandParam[0] = _type;
                            commandParam[1] = 0x00;

                            // prepare the command:
                            commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
                                    (byte) 0xBD, null, commandParam, null);

                            // send the command:
                            received = _comm.sendAndReceive(commandToSend,
                                    _comm.isBtInterface(), false);
                            // check the errors:
                            if (received != null) {
                                switch (RFIDFunctions_3000.mProtocol_3000.getResultByte(received)) {
                                    case 0: // ok
                                        break;
                                    case 0x24:
                                        return null;
                                    default: // other result -> throw exception
                                        throw new ReaderErrorException(
                                                RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
                                }
                            } else { // did not receive data
                                throw new CommunicationException();
                            }
                        }
                    }

                    // wait for the calculation-time of the sensor:
                    try {
                        // The calculation time from the first reply is used as milliseconds. The
                        // value 0xFF never reaches this point because it throws above.
                        Thread.sleep(sensorInfo.getCalculationTime_ms());
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }

                    // prepare the command to read the sensor-value:
                    commandParam[0] = (byte) 0xFF;
                    commandParam[1] = 0x00;

                    // prepare the command:
                    commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
                            (byte) 0xBD, null, commandParam, null);

                    // send the command:
                    received = _comm.sendAndReceive(commandToSend,
                            _comm.isBtInterface(), false);
                    // check the errors:
                    if (received != null) {
                        // Only the data of this last reply is stored as the sensor value.
                        switch (RFIDFunctions_3000.mProtocol_3000.getResultByte(received)) {
                            case 0: // ok
                                // add the data to the sensorInfo:
                                sensorInfo.setSensorValueBytes(
                                        RFIDFunctions_3000.mProtocol_3000.getDataBytes(received));
                                break;
                            case 0x24:
                                return null;
                            default: // other result -> throw exception
                                throw new ReaderErrorException(
                                        RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
                        }
                    } else { // did not receive data
                        throw new CommunicationException();
                    }
                    return sensorInfo;

                // A 0x24 result on the first request returns null before any sensor info is built.
                case 0x24:
                    return null;
                default: // other result -> throw exception
                    throw new ReaderErrorException(
                            RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
            }
        } else { // did not receive data
            throw new CommunicationException();
        }
    }
}
