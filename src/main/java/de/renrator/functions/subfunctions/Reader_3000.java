package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.ReaderIDInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Contains read, write and configuration operations using the 3000 protocol.
 */
public class Reader_3000
{
	/**
	 * Reads the reader identification.
	 * 
	 * @param _comm the communication interface
	 * @return ReaderIDInfo the identification info from the reader as ReaderIDInfo object
	 * @throws MssException
	 */
	public static ReaderIDInfo readReaderID(CommunicationInterface _comm) throws MssException
	{
		// Every command here follows one pattern: a null reply throws CommunicationException, a
		// non-zero result byte throws ReaderErrorException carrying that byte, and only result
		// byte 0 counts as success.
		byte[] result;

		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) -10, null, null, null), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0) {
				return new ReaderIDInfo(RFIDFunctions_3000.mProtocol_3000.getDataBytes(result));
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		}
		else
			throw new CommunicationException();
	}

	/**
	 * Sets the reader-specific option byte according to the tag type.
	 * 
	 * @param _comm the communication interface
	 * @param _tagType the tag type (255 uses the globally selected tag type)
	 * @return true if successfully executed
	 * @throws MssException
	 */
	public static boolean setOption(CommunicationInterface _comm, int _tagType) throws MssException
	{
		byte[] result;

		byte[] apara = new byte[1];
		boolean rc = false;
		// 255 is a sentinel meaning the globally selected tag type in GlobalParameters.mTagType is
		// used instead.
		if (_tagType == 255) _tagType = GlobalParameters.mTagType;
		// Maps the tag type to the option byte for command 33; any tag type not listed falls back
		// to 1.
		switch (_tagType) {
		case 4:
		case 212:
		case 213:
			apara[0] = 0;
			break;
		case 5:
			apara[0] = (byte) 0xA0;
			break;
		case 54:
			apara[0] = 0x41;
			break;
		case 8:
		case 22:
			apara[0] = (byte) 0x81;
			break;
		case 214:
		case 215:
		case 216:
		case 217:
			apara[0] = 2;
			break;
		case 245:
			apara[0] = (byte) 0x10;
			break;
		default:
			apara[0] = 1;
			break;
		}

		// The option byte is the only parameter of command 33.
		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) 33, null, apara, null), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0) {
				rc = true;
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		}
		else
			throw new CommunicationException();
		return rc;
	}

	/**
	 * Sets the reader-specific option byte.
	 * 
	 * @param _comm the communication interface
	 * @param _option Byte-Value to send as OptionByte (-1 derives it from the globally selected tag type).
	 * @return true if successfully executed
	 * @throws MssException
	 */
	public static boolean setOption(CommunicationInterface _comm, byte _option) throws MssException
	{
		byte[] result;

		// The initial 1 is overwritten on the next line, so it never reaches the reader.
		byte[] apara = new byte[] { 1 };
		boolean rc = false;
		apara[0] = _option;
		// -1 (0xFF) is reserved as the sentinel, so a raw option byte of 0xFF can never be sent
		// through this method.
		if (apara[0] == -1) {
			switch (GlobalParameters.mTagType) {
			case 4:
			case 212:
			case 213:
				apara[0] = 0;
				break;
			case 5:
				apara[0] = (byte) 0xA0;
				break;
			case 54:
				apara[0] = 0x41;
				break;
			case 8:
			case 22:
				apara[0] = (byte) 0x81;
				break;
			case 214:
			case 215:
			case 216:
			case 217:
				apara[0] = 2;
				break;
			case 245:
				apara[0] = (byte) 0x10;
				break;
			default:
				apara[0] = 1;
				break;
			}
		}
		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) 33, null, apara, null), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0) {
				rc = true;
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		}
		else
			throw new CommunicationException();
		return rc;
	}

	/**
	 * Sets the auto off time of the reader.
	 * 
	 * @param _comm the communication interface
	 * @param _value number of minutes, after which the reader shuts down, if no command is executed (0 means always on)
	 * @return true if successfully executed
	 * @throws MssException
	 */
	public static boolean setAutoOff(CommunicationInterface _comm, int _value) throws MssException
	{
		// The cast keeps only the low 8 bits, so values above 255 wrap: 300 becomes 44.
		return (setAutoOff(_comm, (byte) _value));
	}

	/**
	 * Sets the auto off time of the reader.
	 * 
	 * @param _comm the communication interface
	 * @param _value number of minutes, after which the reader shuts down, if no command is executed (0 means always on)
	 * @return true if successfully executed
	 * @throws MssException
	 */
	public static boolean setAutoOff(CommunicationInterface _comm, byte _value) throws MssException
	{
		byte[] result;

		byte[] param = new byte[1];
		boolean rc = false;
		param[0] = _value;
		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) -11, null, param, null), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0) {
				rc = true;
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		}
		else
			throw new CommunicationException();
		return rc;
	}
	
	
	/**
	 * Writes the given value to the given address.
	 * 
	 * @param _comm the communication interface
	 * @param _address the EEPROM address
	 * @param _toWrite the byte to write
	 * @return true if successfully executed
	 * @throws MssException
	 */
	public static boolean writeEEPROM(CommunicationInterface _comm, int _address, byte _toWrite) throws MssException
	{
		byte[] result;
		byte[] command = null;

		byte[] param = new byte[1];
		param[0] = _toWrite;

		// Addresses with any bit set in bits 8..23 need the extended command -30 with a 3-byte
		// address; addresses 0..255 use the short command -7 with a single address byte.
		if ((_address & 0xFFFF00) != 0) {
			byte[] address = new byte[3];
			// The address is sent big-endian: 0x012345 becomes 01 23 45.
			address[0] = (byte) (_address >> 16);
			address[1] = (byte) (_address >> 8);
			address[2] = (byte) _address;
			command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) -30, null,
					address, param);
		}
		else {
			byte[] address = new byte[1];
			address[0] = (byte) _address;
			command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) -7, null,
					address, param);
		}

		if ((result = _comm.sendAndReceive(command, _comm.isBtInterface(), false)) != null) {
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
	 * Writes the bytes from the given buffer to the extended EEPROM at
	 * the given address.
	 * 
	 * @param _comm the communication interface
	 * @param _address the start address, from which the buffer should be written
	 * @param _toWrite Value to write at given address.
	 * @return true if successfully executed
	 * @throws MssException
	 */
	public static boolean writeEEPROM(CommunicationInterface _comm, int _address, byte[] _toWrite) throws MssException
	{
		byte[] result;

		// This form always uses the extended command, even for addresses below 256. The length is
		// not checked, so callers keep each block within one 64-byte page.
		byte[] address = new byte[3];
		address[0] = (byte) (_address >> 16);
		address[1] = (byte) (_address >> 8);
		address[2] = (byte) _address;
		
		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) -30, null, address, _toWrite), _comm.isBtInterface(), false)) != null) {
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
	 * Writes a byte array starting at the given address, split into writes of at most one 64-byte page.
	 * 
	 * @param _comm the communication interface
	 * @param _startAddress start address for writing
	 * @param _toWrite data to write
	 * @return true on success, false on failure
	 * @throws CommunicationException
	 * @throws ReaderErrorException
	 * @throws MssException
	 */
	public static boolean writeBytesEEPROM(CommunicationInterface _comm, int _startAddress, byte[] _toWrite)
			throws MssException
	{
		int lenWritten = 0;
		ArrayList<Integer> addresses = new ArrayList<Integer>();
		ArrayList<byte[]> toWrite = new ArrayList<byte[]>();
		byte[] writeTo;

		// An unaligned start is first written only up to the next 64-byte boundary. Example: start
		// 100 with 200 bytes gives 28 bytes at 100, then 64 at 128, 64 at 192 and 44 at 256.
		if (_startAddress % 64 != 0) {
			// next page boundary
			int maxAddr = ((_startAddress / 64) + 1) * 64;
			addresses.add(_startAddress);
			if (_toWrite.length > (maxAddr - _startAddress)) {
				writeTo = new byte[maxAddr - _startAddress];
			}
			else {
				writeTo = new byte[_toWrite.length];
			}
			// With an empty array at an unaligned address, a zero-length block is still queued and
			// sent. At an aligned address nothing is sent and true is returned.
			System.arraycopy(_toWrite, 0, writeTo, 0, writeTo.length);
			toWrite.add(writeTo);
			lenWritten += writeTo.length;
			_startAddress += writeTo.length;
		}

		// If the first block already held all the data, lenWritten equals the length and this step
		// is skipped.
		if ((lenWritten < _toWrite.length) && (_startAddress % 64 == 0)) {
			if (_toWrite.length - lenWritten > 64) { // split !
				while (lenWritten < _toWrite.length) { // still bytes left to write?
					addresses.add(_startAddress);
					if (_toWrite.length - lenWritten > 64) {
						writeTo = new byte[64];
					}
					else {
						writeTo = new byte[_toWrite.length - lenWritten];
					}
					System.arraycopy(_toWrite, lenWritten, writeTo, 0, writeTo.length);
					toWrite.add(writeTo);
					lenWritten += writeTo.length;
					_startAddress += writeTo.length;

				}
			}
			else { // at most 64 bytes to write!
				writeTo = new byte[_toWrite.length - lenWritten];
				System.arraycopy(_toWrite, lenWritten, writeTo, 0, writeTo.length);
				addresses.add(_startAddress);
				toWrite.add(writeTo);
			}
		}

		// Each address must pair with exactly one data block.
		if (toWrite.size() != addresses.size()) {
			throw new MssException("Error in implementation!");
		}

		// Blocks are written in order and are not rolled back. A failing block ends the loop with
		// an exception, and earlier blocks stay written.
		for (int i = 0; i < addresses.size(); i++) {
			if (!writeEEPROM(_comm, addresses.get(i), toWrite.get(i))) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Reads a single byte from the given address.
	 * 
	 * @param _comm the communication interface
	 * @param _address the EEPROM address
	 * @return byte the Byte from the given address
	 * @throws MssException
	 */
	public static byte readEEPROM(CommunicationInterface _comm, int _address) throws MssException
	{
		byte[] result;
		byte[] command;

		// Uses the same address split as the single-byte write. The extended read -29 takes 3
		// address bytes plus a count of 1, and the short read -6 takes one address byte.
		if ((_address & 0xFFFF00) != 0) {

			byte param[] = new byte[4];
			param[0] = (byte) (_address >> 16);
			param[1] = (byte) (_address >> 8);
			param[2] = (byte) _address;
			param[3] = (byte) 1;			
			
			command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) -29, null,
					param, null);
		}
		else {
			byte param[] = new byte[1];
			param[0] = (byte) _address;			
			
			command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) -6, null, param,
					null);
		}
		if ((result = _comm.sendAndReceive(command, _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0) {
				// Only the first data byte is returned.
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result)[0];
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		}
		else
			throw new CommunicationException();
	}

	/**
	 * Reads the given number of bytes starting at the given address.
	 * 
	 * @param _comm the communication interface
	 * @param _address the start address, from which the data should be read
	 * @param _numToRead number of bytes to read
	 * @return byte[] the received data bytes
	 * @throws MssException
	 */
	public static byte[] readEEPROM(CommunicationInterface _comm, int _address, byte _numToRead) throws MssException
	{
		byte[] result;
		byte[] command;
		// Always uses the extended read with a 3-byte big-endian address and a one-byte count.
		byte[] param = { (byte) (_address >> 16), (byte) (_address >> 8), (byte) _address, _numToRead };
		command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) -29, null, param,
				null);
	
		if ((result = _comm.sendAndReceive(command, _comm.isBtInterface(), false)) != null) {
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
	 * Reads the given number of bytes starting at the given address, split into
	 * reads of at most one 64-byte page.
	 * <p>
	 * Returns null on failure.
	 * 
	 * @param _comm the communication interface
	 * @param _startAddress from which address the data has to be read
	 * @param _numToRead number of bytes to read
	 * @throws CommunicationException
	 * @throws ReaderErrorException
	 * @throws MssException
	 * @return byte[] or null on failure
	 */
	public static byte[] readBytesEEPROM(CommunicationInterface _comm, int _startAddress, int _numToRead)
			throws MssException
	{
		// Zero or negative lengths are rejected before anything is sent.
		if (_numToRead <= 0) {
			throw new WrongParameterException("Length of data to read should be > 0!");
		}

		ArrayList<Integer> addresses = new ArrayList<Integer>();
		ArrayList<Byte> readLen = new ArrayList<Byte>();
		byte[] currentResult;
		byte[] result = new byte[_numToRead];
		int curIndex = 0;

		// Chunking works like writeBytesEEPROM. Start 100 with 200 bytes reads 28 at 100, 64 at
		// 128, 64 at 192 and 44 at 256. No chunk exceeds 64 bytes, so each length fits the byte
		// count.
		if (_startAddress % 64 != 0) {
			// next page boundary
			int newStartAddr = ((_startAddress / 64) + 1) * 64;
			while (newStartAddr % 64 != 0) {
				newStartAddr++;
			}
			addresses.add(_startAddress);
			if (_numToRead > (newStartAddr - _startAddress)) {
				readLen.add((byte) (newStartAddr - _startAddress));
			}
			else {
				readLen.add((byte) _numToRead);
			}
			_startAddress = newStartAddr;
			// Index 0 is the partial first chunk queued just above.
			_numToRead -= readLen.get(0);
		}

		if (_numToRead > 0) {
			// All chunks are 64 bytes except possibly the last.
			if (_numToRead > 64) {
				while (_numToRead > 0) {
					addresses.add(_startAddress);
					if (_numToRead > 64) {
						readLen.add((byte) 64);
						_numToRead -= 64;
						_startAddress += 64;
					}
					else {
						readLen.add((byte) _numToRead);
						_numToRead -= _numToRead;
					}
				}
			}
			else {
				addresses.add(_startAddress);
				readLen.add((byte) _numToRead);
			}
		}

		if (readLen.size() != addresses.size()) {
			throw new MssException("Error in implementation!");
		}

		// Replies are copied back to back. A shorter reply leaves the tail of the result as zeros.
		// A longer one overruns the array and throws IndexOutOfBoundsException.
		for (int i = 0; i < addresses.size(); i++) {
			if ((currentResult = readEEPROM(_comm, addresses.get(i), readLen.get(i))) == null) {
				return null;
			}
			System.arraycopy(currentResult, 0, result, curIndex, currentResult.length);
			curIndex += currentResult.length;
		}

		return result;
	}

	/**
	 * Controls the LEDs of the reader.
	 * @param _comm the communication interface
	 * @param _param parameter for LED control command
	 * @return true if successful
	 * @throws MssException
	 */
	public static boolean ledControl(CommunicationInterface _comm, byte _param) throws MssException
	{
		byte[] result;

		byte[] param = { _param };

		if ((result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) -12, null, param, null), _comm.isBtInterface(), false)) != null) {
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
	 * Reads the user data bytes present in the reader.
	 * <p>
	 * Returns null, if failed to read data.
	 * 
	 * @param _comm the communication interface
	 * @throws MssException there was an exception
	 * @throws CommunicationException there was an communication problem
	 * @return byte[] or null on failure
	 */
	public static byte[] readCustomMemory(CommunicationInterface _comm) throws MssException
	{
		byte[] result;

		// Address 2048 (page 32) holds one length byte followed by up to 63 content bytes, the
		// same layout writeCustomMemory produces.
		if ((result = readBytesEEPROM(_comm, 2048, 64)) != null) {
			// Any reply that is not exactly 64 bytes is treated as a communication failure.
			if (result.length == 64) {
				// A length byte above 63 cannot come from writeCustomMemory, so it is reported as
				// uninitialized memory.
				if ((result[0] & 0xFF) <= 63) { // is memory initialized?
					// A length byte of 0 yields an empty array.
					return Arrays.copyOfRange(result, 1, result[0] + 1);
				}
				else {
					throw new MssException("Custom memory not initialized");
				}
			}
			else {
				throw new CommunicationException();
			}
		}
		return null;
	}

	/**
	 * Writes user data bytes to the reader.
	 * 
	 * @param _comm the communication interface
	 * @param _customContents the byte array containing the contents of the custom memory
	 * @throws MssException if failed to write data to reader
	 * @return true on success, false on failure
	 */
	public static boolean writeCustomMemory(CommunicationInterface _comm, byte[] _customContents) throws MssException
	{
		// The 63-byte limit keeps the length byte plus content inside the single 64-byte page at
		// 2048.
		if (_customContents.length > 63) {
			throw new MssException("Maximum 63 bytes allowed");
		}

		// first byte holds the length of the contents
		byte[] tmpBytes = new byte[_customContents.length + 1];
		// The length is stored first so readCustomMemory knows how many bytes are valid. Empty
		// contents write a single 0.
		tmpBytes[0] = (byte) _customContents.length;
		System.arraycopy(_customContents, 0, tmpBytes, 1, _customContents.length);
		// 2048 is page-aligned and the block is at most 64 bytes, so this is always exactly one
		// write.
		return writeBytesEEPROM(_comm, 2048, tmpBytes);
	}
}
