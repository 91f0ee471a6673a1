package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;

/**
 * Contains the service and flash functions of the 3000 protocol.
 */
public class Service_3000
{
	/**
	 * Enables the service mode.
	 * 
	 * @param _comm the communication interface
	 * @throws MssException if the command failed
	 * @return true on success
	 */
	public static boolean enable(CommunicationInterface _comm) throws MssException
	{
		byte[] result;

		byte[] para = new byte[] { 1 };
		// Enabling sends mode byte 1 together with these fixed four bytes as the data block.
		// Disabling sends mode 0 with no data.
		byte[] data = new byte[] { '#', '$', '%', '&' };
		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) -21, null, para, data), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0) {
				return true;
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		}
		else
			throw new CommunicationException();
	}

	/**
	 * Disables the service mode.
	 * 
	 * @param _comm the communication interface
	 * @throws MssException if the command failed
	 * @return true on success
	 */
	public static boolean disable(CommunicationInterface _comm) throws MssException
	{
		byte[] result;

		// Mode 0 with no data block switches service mode off again.
		byte[] para = new byte[] { 0 };
		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) -21, null, para, null), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0) {
				return true;
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		}
		else
			throw new CommunicationException();
	}

	/**
	 * Erases the flash at the given address.
	 * 
	 * @param _comm the communication interface
	 * @param _address the address to erase
	 * @return true on success
	 * @throws MssException if erasing failed
	 */
	public static boolean flashErase(CommunicationInterface _comm, int _address) throws MssException
	{
		byte[] result;

		// Flash commands share command -20. The first parameter byte selects the operation (0x03
		// erase, 0x00 update, 0x01 read page) and is followed by a 3-byte big-endian address.
		byte flashCMD = 0x03;
		byte[] flashAddr = { (byte) (_address >> 16), (byte) (_address >> 8), (byte) _address };
		byte[] para = new byte[4];
		para[0] = flashCMD;
		System.arraycopy(flashAddr, 0, para, 1, flashAddr.length);
		// Only the erase passes the extra argument 1000 to sendAndReceive. All other commands here
		// use the three-argument form.
		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) -20, null, para, null), _comm.isBtInterface(), false, 1000)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0) {
				return true;
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		}
		else
			throw new CommunicationException();
	}

	/**
	 * Flash update.
	 * 
	 * @param _comm the communication interface
	 * @param _address the address to update
	 * @param _data the data bytes to write at _address
	 * @return true on success
	 * @throws MssException if writing failed
	 */
	public static boolean flashUpdate(CommunicationInterface _comm, int _address, byte[] _data) throws MssException
	{
		byte[] result;
		
		byte flashCMD = 0x00;
		byte[] flashAddr = { (byte) (_address >> 16), (byte) (_address >> 8), (byte) _address };
		byte[] para = new byte[4];
		para[0] = flashCMD;

		System.arraycopy(flashAddr, 0, para, 1, flashAddr.length);
		// The bytes to program travel in the data block, not in the parameters.
		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) -20, null, para, _data), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0) {
				return true;
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		}
		else
			throw new CommunicationException();
	}

	/**
	 * Flash read page command.
	 * 
	 * @param _comm the communication interface
	 * @param _address the address to read from
	 * @throws MssException if reading failed
	 * @return the data bytes of the page
	 */
	public static byte[] flashReadPage(CommunicationInterface _comm, int _address) throws MssException
	{
		byte[] result;

		byte flashCMD = 0x01;
		byte[] flashAddr = { (byte) (_address >> 16), (byte) (_address >> 8), (byte) _address };
		byte[] para = new byte[5];
		para[0] = flashCMD;

		System.arraycopy(flashAddr, 0, para, 1, flashAddr.length);
		// A fifth parameter byte, 0x80, follows the address; the erase and update commands send
		// only four.
		para[4] = (byte) 0x80;
		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) -20, null, para, null), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0) {
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		}
		else
			throw new CommunicationException();
	}

	/**
	 * Sends the sleep command to the reader.
	 * 
	 * @param _comm the communication interface
	 * @param _paramByte parameter byte of the sleep command
	 * @return true on success
	 * @throws MssException
	 */
	public static boolean setSleep(CommunicationInterface _comm, byte _paramByte) throws MssException
	{
		byte[] result;

		byte[] para = new byte[] { _paramByte };
		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) -13, null, para, null), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0) {
				return true;
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		}
		else
			throw new CommunicationException();
	}
}
