/*
 * Packs the arguments of command 0x7D into an eight-byte param field, with _transpData as the
 * trailing argument, and sends it in a single exchange. On result byte 0 it returns the reply's
 * data bytes; other outcomes end in an exception.
 */
package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;

public class Transparent_3000 {

    public static byte[] execute(CommunicationInterface _comm, byte _ctl,
            byte _modulation, byte _txCRC, byte _rxCRCCheck, byte _waitRec,
            byte _recTimeout, byte[] _params, byte[] _transpData) throws MssException {
        // Bytes 0 to 5 hold the six single-byte arguments in their declared order. Bytes 6 and 7
        // come from _params and stay 0 otherwise.
        byte[] commandParam = new byte[8];
        commandParam[0] = _ctl;
        commandParam[1] = _modulation;
        commandParam[2] = _txCRC;
        commandParam[3] = _rxCRCCheck;
        commandParam[4] = _waitRec;
        commandParam[5] = _recTimeout;
        commandParam[6] = 0;
        commandParam[7] = 0;
        // A null or short _params leaves the missing bytes at 0, so {0x05} gives bytes 6 and 7 as
        // 0x05 and 0. Elements after the second are ignored.
        if (_params != null) {
            if (_params.length > 0) {
                commandParam[6] = _params[0];
            }
            if (_params.length > 1) {
                commandParam[7] = _params[1];
            }
        }
        byte[] comValTransparent = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x7D,
                null, commandParam, _transpData);

        // A reader error is passed on as ReaderErrorException; any other exception in the
        // exchange is logged and replaced by CommunicationException.
        try {
            // Send the command and wait for the result:
            byte[] received = _comm.sendAndReceive(comValTransparent,
                    _comm.isBtInterface(), false);
            if (received != null) {
                if (RFIDFunctions_3000.mProtocol_3000.getResultByte(received) == 0) {
                    return RFIDFunctions_3000.mProtocol_3000.getDataBytes(received);
                }
                throw new ReaderErrorException(
                        RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
            }
        } catch (ReaderErrorException e) {
            // This rethrow must come before the generic catch, or that catch would turn a reader
            // error into CommunicationException.
            throw e;
        } catch (Exception e) {
            InternalDev.devLog(e);
        }
        // Reached on a null reply, or after some other exception has been logged.
        throw new CommunicationException();
    }
}
