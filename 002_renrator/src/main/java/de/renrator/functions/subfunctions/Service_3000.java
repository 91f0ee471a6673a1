/*
 * Each method builds one service frame through RFIDFunctions_3000.mProtocol_3000.getCommandToSend
 * and sends it once over the given CommunicationInterface. It then maps the reply the same way
 * every time: result byte 0 means success, any other result byte becomes a ReaderErrorException
 * carrying that code, and a null reply becomes a CommunicationException. The methods are static
 * and keep no state between calls; they share only the constant command and subcommand bytes
 * below. The three flash methods put a subcommand byte first, followed by the address as three
 * big-endian bytes.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;

public class Service_3000 {
    // Commands of the Service command:
    // ///////////////////////////////////////////////////////////
    // Byte 0 of the Service command.
    private static final byte commandServiceEnableDisable = (byte) 0xEB;
    /**
     * erase, read and write all share this command byte; the first param byte selects which one
     * runs.
     */
    private static final byte commandServiceFlash = (byte) 0xEC;
    private static final byte commandServiceSleep = (byte) 0xF3;
    // Subcommands of the Service command:
    private static final byte subCommandServiceFlashErease = (byte) 3;
    private static final byte subCommandServiceFlashRead = (byte) 1;
    private static final byte subCommandServiceFlashWrite = (byte) 0;

    /**
     * Sends param {0x01} with the fixed four-byte Password array as the fourth argument. The
     * method returns true or throws, so it never returns false.
     */
    public static boolean enable(CommunicationInterface _comm) throws MssException {
        byte[] defaultPassword = new byte[]{(byte) 0x01};
        byte[] Password = new byte[]{(byte) 0x23, (byte) 0x24, (byte) 0x25, (byte) 0x26};
        byte[] commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
                commandServiceEnableDisable, null, defaultPassword, Password);
        byte[] received = _comm.sendAndReceive(commandToSend,
                _comm.isBtInterface(), false);
        // A null reply means no answer arrived. A reply with a non-zero result byte is reported as
        // ReaderErrorException with that byte.
        if (received != null) {
            if (0 == RFIDFunctions_3000.mProtocol_3000.getResultByte(received)) {
                return true;
            }
            throw new ReaderErrorException(
                    RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
        } else {
            throw new CommunicationException();
        }
    }

    // Commands implementation:
    // /////////////////////////////////////
    public static boolean disable(CommunicationInterface _comm) throws MssException {
        byte[] defaultPassword = new byte[]{(byte) 0x00};
        byte[] commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
                commandServiceEnableDisable, null, defaultPassword, null);
        byte[] received = _comm.sendAndReceive(commandToSend,
                _comm.isBtInterface(), false);
        if (received != null) {
            if (0 == RFIDFunctions_3000.mProtocol_3000.getResultByte(received)) {
                return true;
            }
            throw new ReaderErrorException(
                    RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
        } else {
            throw new CommunicationException();
        }
    }

    /**
     * The address takes param bytes 1 to 3, high byte first, so only its low 24 bits are sent. For
     * example, 0x012345 gives param {0x03, 0x01, 0x23, 0x45}, and 0x1012345 produces the same
     * bytes.
     */
    public static boolean flashErase(CommunicationInterface _comm, int _address)
            throws MssException {
        // Prepare the param field of the Service command:
        byte[] param = new byte[]{subCommandServiceFlashErease, (byte) (_address >> 16),
                (byte) (_address >> 8), (byte) (_address)};
        byte[] commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
                commandServiceFlash, null, param, null);
        // Send the command and wait for the result:
        byte[] received = _comm.sendAndReceive(commandToSend,
                _comm.isBtInterface(), false, 1000);
        if (received != null) {
            if (0 == RFIDFunctions_3000.mProtocol_3000.getResultByte(received)) {
                return true;
            }
            throw new ReaderErrorException(
                    RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
        } else {
            throw new CommunicationException();
        }
    }

    /**
     * Uses the same four-byte address header as flashErase with subcommand 0. _data goes as the
     * fourth argument of getCommandToSend, and its length is not checked here.
     */
    public static boolean flashUpdate(CommunicationInterface _comm, int _address,
            byte[] _data) throws MssException {
        // Prepare the param filed of the Service command:
        byte[] param = new byte[4];
        param[0] = subCommandServiceFlashWrite;
        param[1] = (byte) (_address >> 16);
        param[2] = (byte) (_address >> 8);
        param[3] = (byte) (_address);
        byte[] commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
                commandServiceFlash, null, param, _data);
        // Send the command and wait for the result:
        byte[] received = _comm.sendAndReceive(commandToSend,
                _comm.isBtInterface(), false);
        if (received != null) {
            if (0 == RFIDFunctions_3000.mProtocol_3000.getResultByte(received)) {
                return true;
            }
            throw new ReaderErrorException(
                    RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
        } else {
            throw new CommunicationException();
        }
    }

    /**
     * Adds a fixed fifth param byte 0x80 after the address header. On success it returns the
     * reply's data bytes instead of a boolean.
     */
    public static byte[] flashReadPage(CommunicationInterface _comm, int _address)
            throws MssException {
        // Prepare the param field of the Service command:
        byte[] param = new byte[5];
        param[0] = subCommandServiceFlashRead;
        param[1] = (byte) (_address >> 16);
        param[2] = (byte) (_address >> 8);
        param[3] = (byte) (_address);
        param[4] = (byte) 0x80;
        byte[] commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
                commandServiceFlash, null, param, null);
        // Send the command and wait for the result:
        byte[] received = _comm.sendAndReceive(commandToSend,
                _comm.isBtInterface(), false);
        if (received != null) {
            if (0 == RFIDFunctions_3000.mProtocol_3000.getResultByte(received)) {
                return RFIDFunctions_3000.mProtocol_3000.getDataBytes(received);
            }
            throw new ReaderErrorException(
                    RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
        } else {
            throw new CommunicationException();
        }
    }

    /**
     * Sends _paramByte unchanged as the only param byte under command 0xF3, with no fourth
     * argument.
     */
    public static boolean setSleep(CommunicationInterface _comm, byte _paramByte)
            throws MssException {
        // Prepare the param field of the Service command:
        byte[] commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
                commandServiceSleep, null, new byte[]{_paramByte}, null);
        // Send the command and wait for the result:
        byte[] received = _comm.sendAndReceive(commandToSend,
                _comm.isBtInterface(), false);
        if (received != null) {
            if (0 == RFIDFunctions_3000.mProtocol_3000.getResultByte(received)) {
                return true;
            }
            throw new ReaderErrorException(
                    RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
        } else {
            throw new CommunicationException();
        }
    }
}
