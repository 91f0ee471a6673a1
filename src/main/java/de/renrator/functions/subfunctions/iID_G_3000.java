package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagParameters;

/**
 * @exclude
 * This class handles all the functions of the iID_G of the V3.000 or newer commands interface
 */
public class iID_G_3000 {

	/**
	 * @param _comm 
	 *            Communication Interface
	 * @return Returns Reading data block, <br>
	 *         diffent length dependent on mode and/or storage content
	 * @throws MssException
	 *             Microsystems exception
	 */
	public static byte[] readROC(CommunicationInterface _comm) throws MssException {

		// A successful ROC read sets the global tag type to 0xf3. The 0xf8 checks and the
		// TagParameters lookups read this value later.
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x90, null, null, null), _comm.isBtInterface(), false);
		if (response != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0) {
				GlobalParameters.mTagType = 0xf3;
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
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
	}

	/**
	 * Reads 16 bytes data block 
	 * @param _comm 
	 *            Communication Interface
	 * @param _param
	 *            Information for specification of reading process
	 * @param _address
	 *            Address of data block
	 * @return data block, retrieved data
	 * @throws MssException
	 *             Microsystems exception
	 */
	public static byte[] readBlock16(CommunicationInterface _comm, byte _param, byte _address) throws MssException {

		byte[] parameters = new byte[2];
		parameters[0] = _param;
		parameters[1] = _address;
		// For tag type 0xf8, bit 0x08 of the parameter byte is always set, whatever the caller
		// passed.
		if (GlobalParameters.mTagType == 0xf8) {
			if ((parameters[0] & 0x08) == 0) {
				parameters[0] = (byte) (parameters[0] | 0x08);
			}
		}
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x93, null, parameters, null), _comm.isBtInterface(), false);
		if (response != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0) {
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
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
	}

	/**
	 * Writes 16 bytes data block
	 * @param _comm 
	 *            Communication Interface
	 * @param _param
	 *            Information for specification of writing process
	 * @param _address
	 *            Address of data block.
	 * @param _data
	 *            16 Bytes of data are written
	 * @return true, if writing of data block was correct
	 * @throws MssException
	 *             Microsystems exception
	 */
	public static boolean writeBlock16(CommunicationInterface _comm, byte _param, byte _address, byte[] _data) throws MssException {

		byte[] parameters = new byte[2];
		parameters[0] = _param;
		parameters[1] = _address;
		// Same 0xf8 rule as in readBlock16: bit 0x08 is forced on.
		if (GlobalParameters.mTagType == 0xf8) {
			if ((parameters[0] & 0x08) == 0) {
				parameters[0] = (byte) (parameters[0] | 0x08);
			}
		}
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x92, null, parameters, _data), _comm.isBtInterface(), false);
		if (response != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0) {
				return true;
			}
			else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0x24) {
				return false;
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
			}
		}
		else {
			throw new CommunicationException();
		}
	}

	/**
	 * Writes the Lock Bit for a 16 Bytes block
	 * @param _comm 
	 *            Communication Interface
	 * @param _address
	 *            address of data block to lock.
	 * @return true, if locking of data block was correct
	 * @throws MssException
	 *             Microsystems exception
	 */
	public static boolean setLockBit(CommunicationInterface _comm, byte _address) throws MssException {

		byte[] parameters = new byte[1];
		parameters[0] = _address;
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x94, null, parameters, null), _comm.isBtInterface(), false);
		if (response != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0) {
				return true;
			}
			else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0x24) {
				return false;
			}
			else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
			}
		}
		else {
			throw new CommunicationException();
		}
	}

	/**
	 * Read bytes from one specified iID®G tag
	 * 
	 * @param _comm 
	 *            Communication Interface
	 * @param _UID
	 *            UID of transponder for authentication
	 * @param _from
	 *            Address of first byte
	 * @param _length
	 *            Number of bytes to be read
	 * @return Read bytes of tag, null = error
	 * @throws MssException
	 *             Microsystems exception
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException {
		// result is sized to _length, and bytes read beyond it are dropped.
		byte[] result = new byte[_length];
		byte[] UIDBytes = null;
		// The UID is read fresh from the tag. A null read gives null, and a UID that differs in
		// length or in any byte throws WrongParameterException before any block is read.
		if ((UIDBytes = PICO_3000.readUID(_comm)) == null) {
			return null;
		}
		if (_UID.length != UIDBytes.length) {
			throw new WrongParameterException("Wrong UID");
		}
		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != UIDBytes[i]) {
				throw new WrongParameterException("Wrong UID");
			}
		}
		TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
		// startSkip counts the bytes in front of _from within the first block. Example with a
		// block length of 16 and _from 20: block 1 + _offset is read first, and its first 4 bytes
		// are skipped.
		int startSkip = 0;
		if (_from % tagParams._iblocklength != 0) {
			startSkip = _from % tagParams._iblocklength;
		}
		byte[] data = null;
		byte actParam = 0;
		int actBlockAdr = _from / tagParams._iblocklength + tagParams._offset;
		int actUBound = 0;
		// The do-while reads at least one block even when _length is 0. It ends once actUBound
		// reaches _length.
		do {
			// address handling for tag type 0xF8
			if (GlobalParameters.mTagType == 0xf8) {
				if ((actParam & 0x08) != 0) {
					actParam = (byte) (actParam | 0x08);
				}
				// addresses above 124 are sent with the high address bit 0x40
				if (actBlockAdr > 124) {
					actBlockAdr = actBlockAdr - 124;
					if ((actParam & 0x40) == 0) {
						actParam = (byte) (actParam | 0x40);
					}
				}
			}
			// read block
			if ((data = readBlock16(_comm, actParam, (byte) actBlockAdr)) != null) {
				// After the first successful read, bit 0x10 stays set for the following blocks.
				if ((actParam & 0x10) == 0) {
					actParam = (byte) (actParam | 0x10);
				}
				// copy bytes
				for (byte actByte : data) {
					if (startSkip > 0) {
						startSkip--;
					}
					else {
						// Bytes in the last block past _length are not stored, but actUBound still
						// counts them so the loop ends.
						if (actUBound < _length) {
							result[actUBound] = actByte;
						}
						actUBound++;
					}
				}
				actBlockAdr++;
			}
			else {
				// A failure with 0x10 clear returns null. After an earlier success, the parameter
				// is reset, keeping only the high address bit, and the same address is tried
				// again, so two failures in a row end the read.
				if ((actParam & 0x10) == 0) {
					// read failed
					return null;
				}
				actParam = (byte) (actParam & 0x40);
			}
		}
		while (actUBound < _length);
		return result;
	}

	/**
	 * Write bytes to one specified iID®G tag
	 * 
	 * @param _comm 
	 *            Communication Interface
	 * @param _UID
	 *            UID of transponder for authentication
	 * @param _from
	 *            Address of first byte
	 * @param _data
	 *            Bytes to write
	 * @param _lock
	 *            Lock written block true/false
	 * @return True if successfully written, false if failed
	 * @throws MssException
	 *             Microsystems exception
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException {
		int actUBound = _data.length;
		byte[] completeData = _data;
		byte[] UIDBytes = null;
		if ((UIDBytes = PICO_3000.readUID(_comm)) == null) {
			return false;
		}
		if (_UID.length != UIDBytes.length) {
			throw new WrongParameterException("Wrong UID");
		}
		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != UIDBytes[i]) {
				throw new WrongParameterException("Wrong UID");
			}
		}
		TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
		// An unaligned start is moved down to the block boundary. The bytes in front are read and
		// prepended, so the first block is written back with them unchanged. Example with a block
		// length of 16 and _from 20: startAdr is 16, 4 bytes are read, and _from becomes 16.
		if (_from % tagParams._iblocklength != 0) {
			int startAdr = (_from / tagParams._iblocklength) * tagParams._iblocklength;
			byte[] startData = null;
			if ((startData = readBytes(_comm, _UID, startAdr, _from - startAdr)) == null) {
				return false;
			}
			completeData = new byte[startData.length + (_data.length)];
			System.arraycopy(startData, 0, completeData, 0, startData.length);
			System.arraycopy(_data, 0, completeData, startData.length, _data.length);
			actUBound = completeData.length;
			_from = startAdr;
		}
		// endAlignedAdr holds a length: actUBound rounded up to the next block multiple. Example
		// with a block length of 16 and 20 bytes: 12 bytes are read from _from + 20 and appended,
		// giving 32 bytes. Each readBytes call checks the UID against the tag again.
		if (actUBound % tagParams._iblocklength != 0) {
			int endAdr = _from + actUBound;
			int endAlignedAdr = ((actUBound / tagParams._iblocklength) + 1) * tagParams._iblocklength;
			byte[] endData = null;
			if ((endData = readBytes(_comm, _UID, endAdr, endAlignedAdr - actUBound)) == null) {
				return false;
			}
			byte[] alignedData = new byte[endAlignedAdr];
			System.arraycopy(completeData, 0, alignedData, 0, completeData.length);
			System.arraycopy(endData, 0, alignedData, completeData.length, endData.length);
			actUBound = endAlignedAdr;
			completeData = alignedData;
		}
		if (actUBound == 0) {
			return true;
		}
		byte actParam = 0;
		boolean finished = false;
		int actBlockAdr = _from / tagParams._iblocklength + tagParams._offset;
		int actIndex = 0;
		byte[] blockData = new byte[tagParams._iblocklength];
		do {
			// blockData is reused for every block, and positions past completeData are filled with
			// 0.
			for (int i = 0; i < blockData.length; i++) {
				if (actIndex < completeData.length) {
					blockData[i] = completeData[actIndex];
				}
				else {
					blockData[i] = 0;
				}
				actIndex++;
			}
			// address handling for tag type 0xF8
			if (GlobalParameters.mTagType == 0xf8) {
				if ((actParam & 0x08) != 0) {
					actParam = (byte) (actParam | 0x08);
				}
				// addresses above 124 are sent with the high address bit 0x40
				if (actBlockAdr > 124) {
					actBlockAdr = actBlockAdr - 124;
					if ((actParam & 0x40) == 0) {
						actParam = (byte) (actParam | 0x40);
					}
				}
			}
			// write block
			if (writeBlock16(_comm, actParam, (byte) actBlockAdr, blockData)) {
				// Bit 0x10 is set after the first successful write and kept for the later blocks.
				if ((actParam & 0x10) == 0) {
					actParam = (byte) (actParam | 0x10);
				}
				// lock block
				if (_lock) {
					// Each block is locked right after it is written, so a later failure leaves
					// the earlier blocks locked. The lock command has no high address bit, so it
					// gets the block's full address.
					if (!setLockBit(_comm, (byte) ((actParam & 0x40) != 0 ? actBlockAdr + 124 : actBlockAdr))) {
						return false;
					}
				}
				actBlockAdr++;
			}
			else {
				// A failure before any success returns false. Otherwise the parameter is reset,
				// keeping only the high address bit, and the same block's data is retried.
				if ((actParam & 0x10) == 0) {
					return false;
				}
				actParam = (byte) (actParam & 0x40);
				actIndex -= blockData.length;
			}
			// The loop ends when the copied index reaches the aligned length, which is a whole
			// number of blocks.
			if (actIndex >= actUBound) {
				finished = true;
			}
		}
		while (!finished);
		return true;
	}

}
