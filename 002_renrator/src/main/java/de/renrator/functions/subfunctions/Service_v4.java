package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;

public class Service_v4 {

    private final static byte[] temperatureCmd = {0x10, (byte) 0xFF};

    /**
     * Executes a given service command.
     *
     * @param _comm     Communication interface to use
     * @param _cmdBytes Service-command-bytes
     * @param _params   Service-param-bytes
     * @return data bytes of the result
     */
    public static byte[] exeServiceCmd(CommunicationInterface _comm, byte[] _cmdBytes,
                                       byte[] _params) throws MssException {
        // Every service call uses command byte 0xF0. _cmdBytes fill the second slot and _params
        // the third, with no data field.
        byte[] comVal_Service = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0xF0,
                _cmdBytes, _params, null);
        // Send the command and wait for the result:
        byte[] received = _comm.sendAndReceive(comVal_Service,
                _comm.isBtInterface(), false);
        if (received != null) {
            if (RFIDFunctions_v4.mProtocol_v4.getResultByte(received) == 0) {
                return RFIDFunctions_v4.mProtocol_v4.getDataBytes(received);
            }
            throw new ReaderErrorException(
                    RFIDFunctions_v4.mProtocol_v4.getResultByte(received));
        }
        throw new CommunicationException();
    }

    /**
     * Gets the internal temperature of the reader-device.
     *
     * @param _comm Communication interface to use
     * @return Read temperature
     */
    public static double getInternalTemperature(CommunicationInterface _comm)
            throws MssException {
        // Any exception is logged and replaced by CommunicationException. This includes a reader
        // error and a reply shorter than two bytes.
        try {
            // temperatureCmd is sent with two zero parameter bytes.
            byte[] received = Service_v4.exeServiceCmd(_comm, temperatureCmd, new byte[2]);
            if (received != null) {
                // The reply is an unsigned big-endian value divided by ten: 0x00, 0xFA is 250,
                // returned as 25.0. The range is 0.0 to 6553.5, and negative values cannot occur.
                return (((received[0] & 0xFF) << 8) + (received[1] & 0xFF)) / 10.0;
            }
        } catch (Exception e) {
            InternalDev.devLog(e);
        }
        throw new CommunicationException();
    }
}
