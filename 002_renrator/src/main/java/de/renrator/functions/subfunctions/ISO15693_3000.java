package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.ISO15693_InvAnticollResult;
import de.renrator.utils.TagParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is a helper class for ISO15693 inventory and read/write functions.
 */
public class ISO15693_3000 {

	// **********************************************************************************
	/**
	 * Standard inventory. Returns the card UID in case of success, else
	 * null. A ReaderErrorException is thrown if the reader returns an unknown
	 * result. No collision handling!
	 *
	 * @param _comm The serial communication interface object
	 * @return UID as byte array. Null if no card was detected or a collision
	 *         occurred.
	 * @throws MssException communication or parameter value errors
	 */
	public static byte[] readUID(CommunicationInterface _comm) throws MssException {
		byte[] buf = null;
		if ((buf = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x20, null, null, null), _comm.isBtInterface(), false)) != null) {
			// On success the tag type is identified from the UID and stored globally. The other
			// helpers in this class read it from there.
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x00) {
				// ok
				GlobalParameters.mTagType = TagParameters.identifyTagISO15693Type(RFIDFunctions_3000.mProtocol_3000.getDataBytes(buf), false);
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(buf);
			}
			// 0x24 is the only result mapped to null; any other non-zero code throws.
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x24) {
				// No card detected or collision occurred
				return null;
			}
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(buf));
		}
		throw new CommunicationException();
	}

	/**
	 * INTERNAL USAGE ONLY! Use inventoryAnticollision without parameters to get
	 * the CA.
	 *
	 * @param _comm          The serial communication interface object
	 * @param _maskBitLength The mask length in bits, 0 for no mask
	 * @param _maskBytes     The collision Mask for the collided card
	 * @return the response data bytes of the reader
	 * @throws MssException communication or parameter value errors
	 */
	public static byte[] inventoryAnticollision_Bytes(CommunicationInterface _comm, byte _maskBitLength, byte[] _maskBytes) throws MssException {
		byte iAFI = 0x01;
		byte iSlotMode = 0x01;
		byte iSubcarrier = 0x01;
		byte bWriteBit = 0x00;
		byte powerLevel_Read_Write = 0x0A;
		byte reserved_TagIndex = 0x00;
		byte reserved_NumOfTags = 0x00;

		byte[] par = new byte[8];
		par[0] = (byte) 0x82;
		par[1] = iAFI;
		// Only the lowest bit of each flag is sent.
		par[2] = (byte) (iSubcarrier & 0x01);
		par[3] = (byte) (iSlotMode & 0x01);
		par[4] = (byte) (bWriteBit & 0x01);
		par[5] = powerLevel_Read_Write;
		par[6] = reserved_TagIndex;
		par[7] = reserved_NumOfTags;

		// check mask -> must match mask length:
		byte[] data = null;
		// The mask is attached only when a positive bit length is given and the mask bytes cover
		// at least bitLength/8 whole bytes. This is integer division, so 12 bits need 1 byte. All
		// of _maskBytes is sent, not trimmed to the bit length. A negative byte value counts as no
		// mask.
		if ((_maskBitLength > 0) && (_maskBytes != null) && (_maskBytes.length >= (_maskBitLength / 8))) {
			data = new byte[_maskBytes.length + 1];
			data[0] = _maskBitLength; // mask length
			System.arraycopy(_maskBytes, 0, data, 1, _maskBytes.length);
		}
		byte[] buf = null;
		if ((buf = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x7D, null, par, data), _comm.isBtInterface(), false)) != null) {
			// Result 0x25 still returns its data: the found UIDs plus the collisions that need
			// further masked passes.
			if ((RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x00) || (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x25)) {
				// ok (000) or collision occurred (025)
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(buf);
			}
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(buf));
		}
		throw new CommunicationException();
	}

	/**
	 * INTERNAL USAGE ONLY! Use inventoryAnticollision without parameters to get
	 * the CA.
	 *
	 * @param _comm          The serial communication interface object
	 * @param _maskBitLength The mask length in bits, 0 for no mask
	 * @param _maskBytes     The collision Mask for the collided card
	 * @return complete collision handling result object (ISO15693_InvAnticollResult)
	 * @throws MssException communication or parameter value errors
	 */
	public static ISO15693_InvAnticollResult inventoryAnticollision(CommunicationInterface _comm, byte _maskBitLength, byte[] _maskBytes) throws MssException {
		return new ISO15693_InvAnticollResult(_maskBitLength, _maskBytes, inventoryAnticollision_Bytes(_comm, _maskBitLength, _maskBytes));
	}

	/**
	 * This method reads the cards uid WITH collision handling
	 *
	 * @param _comm The serial communication interface object
	 * @return list of the found UIDs, null if nothing was found
	 */
	public static List<byte[]> inventoryAnticollision(CommunicationInterface _comm) {
		// This method reads the cards uid WITH collision handling:
		ISO15693_InvAnticollResult anticoll_result = null;
		List<byte[]> foundUIDs = new ArrayList<byte[]>();
		try {
			anticoll_result = inventoryAnticollision(_comm, (byte) 0x00, null);
			if (anticoll_result.getUidList().size() > 0) {
				foundUIDs.addAll(anticoll_result.getUidList());
			}
			if (anticoll_result.getCollidedMaskList().size() > 0) {
				// ok, we have to loop "unknown collisions" -> but since ANY collision mask could have any "new collision"
				// the only way to do this is looping with a new copy of a list
				List<ISO15693_InvAnticollResult.ISO15693_InvAnticoll_Collision> mask_list = new ArrayList<ISO15693_InvAnticollResult.ISO15693_InvAnticoll_Collision>(anticoll_result.getCollidedMaskList());
				// Work list of collision masks. The head mask is resolved, any new collisions it
				// reveals are added to the tail, and only then is the head removed. The loop runs
				// until a pass yields no further collision. The list is a copy, so this loop never
				// changes the list held by the first result.
				while (mask_list.size() > 0) {
					ISO15693_InvAnticollResult.ISO15693_InvAnticoll_Collision mynext_anticoll = mask_list.get(0);
					anticoll_result = inventoryAnticollision(_comm, mynext_anticoll.getCollisionMaskBitLength(), mynext_anticoll.getCollisionMaskBytes());
					if (anticoll_result.getUidList().size() > 0) {
						foundUIDs.addAll(anticoll_result.getUidList());
					}
					if (anticoll_result.getCollidedMaskList().size() > 0) {
						mask_list.addAll(anticoll_result.getCollidedMaskList());
					}
					mask_list.remove(0);
				}
			}
		} catch (MssException e) {
			// A failure mid-search is only logged. UIDs collected before it are still returned, so
			// the list can be partial.
			InternalDev.devLog(e);
		}

		// An empty search yields null, never an empty list.
		if (foundUIDs.size() > 0) {
			return foundUIDs;
		}
		return null;
	}

	/**
	 * Read a single block with a given address.
	 *
	 * @param _comm    The serial communication interface object
	 * @param _address The block address (0-255)
	 * @return The read bytes of the block, null if the card did not respond.
	 * @throws MssException communication or parameter value errors
	 */
	public static byte[] readBlock(CommunicationInterface _comm, byte _address) throws MssException {
		byte[] data = new byte[1];
		data[0] = _address;
		byte[] buf = null;
		if ((buf = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x41, null, data, null), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x00) {
				// ok
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(buf);
			}
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x24) {
				// No card detected or collision occurred
				return null;
			}
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(buf));
		}
		throw new CommunicationException();
	}

	/**
	 * Read a single block with a given address with the transparent command.
	 *
	 * @param _comm    The serial communication interface object
	 * @param _tagType The tag identifier number.
	 * @param _uid     The UID of the tag
	 * @param _address The block address (0-255)
	 * @return The read bytes of the block.
	 * @throws MssException communication or parameter value errors
	 */
	public static byte[] readBlockAddressed_transp(CommunicationInterface _comm, int _tagType, byte[] _uid, byte _address) throws MssException {
		byte[] writeData = null;
		// Only the listed tag types are accepted; any other throws before anything is sent.
		switch (_tagType) {
			case 4:
			case 160:
			case 212:
			case 213:
			case 214:
			case 215:
			case 216:
			case 217:
				// Frame: request flags, command, the UID in the order given, then the block
				// address. The array grows with the UID length.
				writeData = new byte[2 + _uid.length + 1];
				writeData[0] = 0x22; // request data flags
				writeData[1] = 0x20; // command
				int byteCount = 2; // start-index
				for (byte __uidByte : _uid) { // auto-expand UIDs correctly
					writeData[byteCount++] = __uidByte;
				}
				writeData[byteCount++] = _address;
				break;
			case 22:
				// Type 22 uses a different command byte and adds one trailing zero byte after the
				// address.
				writeData = new byte[2 + _uid.length + 1 + 1];
				writeData[0] = 0x22;
				writeData[1] = 0x23; // command
				int byteCount_long = 2; // start-index
				for (byte __uidByte : _uid) { // auto-expand UIDs correctly
					writeData[byteCount_long++] = __uidByte;
				}
				writeData[byteCount_long++] = _address;
				writeData[byteCount_long++] = 0;
				break;
			default:
				throw new WrongParameterException();
		}
		byte[] buf = null;
		if ((buf = Transparent_3000.execute(_comm, (byte) 2, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 10, null, writeData)) != null) {
			// buf[0] is the status and the remaining bytes are the block data. Any non-zero status
			// is reported as code 0x24, whatever status came back, and null is never returned
			// here.
			if ((buf[0] == (byte) 0x00)) {
				// ok
				byte[] _responseData = new byte[buf.length - 1];
				System.arraycopy(buf, 1, _responseData, 0, _responseData.length);
				return _responseData;
			}
			throw new ReaderErrorException(0x24);
		}
		throw new CommunicationException();
	}
	
	/**
	 * Read several blocks at once.
	 *
	 * @param _comm      The serial communication interface object
	 * @param _flags     Settings for the command
	 * @param _blockSize The block length in bytes
	 * @param _blockNum  The first block address
	 * @param _uid       If necessary the UID of the tag as byte[]
	 * @param _numBytes  Number of bytes to read
	 * @return The read bytes of the blocks, null if the card did not respond.
	 * @throws MssException communication or parameter value errors
	 */
	public static byte[] readBlocks(CommunicationInterface _comm, byte _flags, byte _blockSize, byte _blockNum, byte[] _uid, byte _numBytes) throws MssException {
		byte iNewState = (byte) 0x00;
		byte[] par = new byte[6];
		par[0] = iNewState;
		par[1] = _flags;
		par[2] = _blockSize;
		par[3] = _blockNum;
		par[4] = 0x00;
		par[5] = _numBytes;
		// Only an 8-byte UID switches to the addressed layout. par[4] then carries the UID length,
		// the UID fills par[5..12] and the byte count moves to par[13]; par[14] stays 0 from
		// copyOf. Any other UID, including null, is sent unaddressed.
		if ((_uid != null)&&(_uid.length==8)) {
			par = Arrays.copyOf(par, 15);
			par[4] = 0x08;
			par[5] = _uid[0];
			par[6] = _uid[1];
			par[7] = _uid[2];
			par[8] = _uid[3];
			par[9] = _uid[4];
			par[10] = _uid[5];
			par[11] = _uid[6];
			par[12] = _uid[7];
			par[13] = _numBytes;
		}
		byte[] buf = null;
		if ((buf = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x64, null, par, null), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x00) {
				// ok
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(buf);
			}
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x24) {
				// No card detected or collision occurred
				return null;
			}
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(buf));
		}
		throw new CommunicationException();
	}

	/**
	 * Write some block data to a single block with a given address.
	 *
	 * @param _comm    The serial communication interface object
	 * @param _address The block address (0-255)
	 * @param _data    The block data to write
	 * @return True if the block was written, false if the card did not respond.
	 * @throws MssException communication or parameter value errors
	 */
	public static boolean writeBlock(CommunicationInterface _comm, byte _address, byte[] _data) throws MssException {
		byte[] data = new byte[1];
		data[0] = _address;
		byte[] buf = null;
		// The address goes as parameter and the block bytes as data. Their length is not checked
		// against the tag's block length here.
		if ((buf = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x61, null, data, _data), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x00) {
				// ok, true
				return true;
			}
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x24) {
				// No card detected or collision occurred
				return false;
			}
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(buf));
		}
		throw new CommunicationException();
	}

	/**
	 * Write some block data to a single block with a given address with the transparent command.
	 *
	 * @param _comm    The serial communication interface object
	 * @param _tagType The tag identifier number.
	 * @param _uid     The UID of the tag
	 * @param _address The block address (0-255)
	 * @param _data    The block data to write
	 * @return True if the block was written.
	 * @throws MssException communication or parameter value errors
	 */
	public static boolean writeBlockAddressed_transp(CommunicationInterface _comm, int _tagType, byte[] _uid, byte _address, byte[] _data) throws MssException {
		byte[] writeData = null;
		switch (_tagType) {
			case 4:
			case 160:
			case 212:
			case 213:
			case 214:
			case 215:
			case 216:
			case 217:
				writeData = new byte[2 + _uid.length + 1 + _data.length];
				writeData[0] = 0x22; // request data flags
				writeData[1] = 0x21; // command
				int byteCount = 2; // start-index
				for (byte __uidByte : _uid) { // auto-expand UIDs correctly
					writeData[byteCount++] = __uidByte;
				}
				writeData[byteCount++] = _address;
				for (byte __dataByte : _data) {
					writeData[byteCount++] = __dataByte;
				}
				break;
			case 22:
				// Both cases build the same frame here; type 22 gets no extra byte when writing.
				writeData = new byte[2 + _uid.length + 1 + _data.length];
				writeData[0] = 0x22;
				writeData[1] = 0x21; // command
				int byteCount_long = 2; // start-index
				for (byte __uidByte : _uid) { // auto-expand UIDs correctly
					writeData[byteCount_long++] = __uidByte;
				}
				writeData[byteCount_long++] = _address;
				for (byte __dataByte : _data) {
					writeData[byteCount_long++] = __dataByte;
				}
				break;
			default:
				throw new WrongParameterException();
		}
		byte[] buf = null;
		if ((buf = Transparent_3000.execute(_comm, (byte) 2, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 10, null, writeData)) != null) {
			if ((buf[0] == (byte) 0x00)) {
				// ok
				return true;
			}
			// As in the read, every non-zero status is reported as 0x24; false is never returned.
			throw new ReaderErrorException(0x24);
		}
		throw new CommunicationException();
	}

	
	/**
	 * Write several blocks in one command.
	 *
	 * @param _comm      The serial communication interface object
	 * @param _flags     Settings for the command
	 * @param _blockSize The block length in bytes
	 * @param _blockNum  The first block address
	 * @param _uid       If necessary the UID of the tag as byte[]
	 * @param _data      Data to write
	 * @return True if the blocks were written, false if the card did not respond.
	 * @throws MssException communication or parameter value errors
	 */
	public static boolean writeBlocks(CommunicationInterface _comm, byte _flags, byte _blockSize, byte _blockNum, byte[] _uid, byte[] _data) throws MssException {
		// This uses the same 0x64 command as readBlocks. It differs in this state byte, 0x01 here
		// against 0x00 there, and in the appended data.
		byte iNewState = (byte) 0x01;
		byte[] par = new byte[5];
		par[0] = iNewState;
		par[1] = _flags;
		par[2] = _blockSize;
		par[3] = _blockNum;
		par[4] = 0x00;
		// Same addressed layout as readBlocks but without a count byte. The count goes in front of
		// the data instead.
		if ((_uid != null)&&(_uid.length==8)) {
			par = Arrays.copyOf(par, 13);
			par[4] = 0x08;
			par[5] = _uid[0];
			par[6] = _uid[1];
			par[7] = _uid[2];
			par[8] = _uid[3];
			par[9] = _uid[4];
			par[10] = _uid[5];
			par[11] = _uid[6];
			par[12] = _uid[7];
		}
		// The data is prefixed with its length as one byte.
		byte[] data = new byte[_data.length + 1];
		data[0] = (byte) _data.length;
		System.arraycopy(_data, 0, data, 1, _data.length);
		byte[] buf = null;
		if ((buf = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x64, null, par, data), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x00) {
				// ok, true
				return true;
			}
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x24) {
				// No card detected or collision occurred
				return false;
			}
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(buf));
		}
		throw new CommunicationException();
	}

	/**
	 * Lock the data in the IC memory
	 *
	 * @param _comm    The serial communication interface object
	 * @param _address The block address (0-255)
	 * @return True if the block was locked, false if the card did not respond.
	 * @throws MssException communication or parameter value errors
	 */
	public static boolean lockBlock(CommunicationInterface _comm, byte _address) throws MssException {
		byte[] data = new byte[1];
		data[0] = _address;
		byte[] buf = null;
		if ((buf = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x62, null, data, null), _comm.isBtInterface(), false)) != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x00) {
				// ok, true
				return true;
			}
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(buf) == (byte) 0x24) {
				// No card detected or collision occurred
				return false;
			}
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(buf));
		}
		throw new CommunicationException();
	}

	// **********************************************************************************
	/**
	 * This function can be called independently and shall read a dataarea out
	 * of a card with a known UID, beginning at byte _from for
	 * _length bytes.
	 *
	 * @param _comm   The serial communication interface object
	 * @param _UID    The UID of the card, the test could be skipped in an
	 *                improved version
	 * @param _from   Start byte
	 * @param _length Number of bytes to read
	 * @return The data ans byte array, NULL if nothing could be read
	 * @throws MssException communication or reader errors
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException {
		byte[] _readback = new byte[_length];
		byte[] ret;
		// An inventory runs first. It confirms the expected tag is in the field and refreshes
		// GlobalParameters.mTagType, which the TagParameters below are built from. No tag gives
		// null; a different UID throws.
		if ((ret = readUID(_comm)) == null) {
			return null;
		}
		if (_UID.length != ret.length) {
			throw new WrongParameterException("Wrong UID");
		}
		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != ret[i]) {
				throw new WrongParameterException("Wrong UID");
			}
		}

		// setOption is sent with the tag type just detected, before any block command.
		Reader_3000.setOption(_comm, GlobalParameters.mTagType);
		TagParameters _tp = new TagParameters(GlobalParameters.mTagType);
		int offset = 0;
		// Splits the byte position into a skip count inside the first block and a block address.
		// E.g. block length 4, _from 10: offset 2, block 2, then shifted by the tag's block
		// offset.
		if (_from % _tp._iblocklength != 0) {
			offset = _from % _tp._iblocklength;
		}
		_from = _from / _tp._iblocklength;
		_from = _from + _tp._offset;

		byte[] readBlock_response;
		int currentIndex = 0;
		// Reads consecutive blocks, skipping offset bytes of the first one, until _length bytes
		// are collected. Surplus bytes of the last block are dropped. A null block before that
		// makes the whole read null. With _length 0, one block is still read before the empty
		// array is returned.
		while ((readBlock_response = readBlock(_comm, (byte) _from)) != null) {
			for (byte _byte : readBlock_response) {
				if (offset > 0) {
					offset--;
				} else {
					if (currentIndex < _length) {
						_readback[currentIndex] = _byte;
					}
					currentIndex++;
				}
			}
			_from++;
			// Endabfrage, wenn Länge fertig
			if (currentIndex >= _length) {
				return _readback;
			}
		}
		return null;
	}

	/**
	 * This function can be called independently and shall read a dataarea out
	 * of a card (with transparent command) with a known UID, beginning at byte _from for
	 * _length bytes.
	 *
	 * @param _comm   The serial communication interface object
	 * @param _UID    The UID of the card, the test could be skipped in an
	 *                improved version
	 * @param _from   Start byte
	 * @param _length Number of bytes to read
	 * @return The data ans byte array, NULL if nothing could be read
	 * @throws MssException communication or reader errors
	 */
	public static byte[] readBytesAddressed_transp(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException {
		byte[] _readback = new byte[_length];
		byte[] ret;
		if ((ret = readUID(_comm)) == null) {
			return null;
		}
		if (_UID.length != ret.length) {
			throw new WrongParameterException("Wrong UID");
		}
		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != ret[i]) {
				throw new WrongParameterException("Wrong UID");
			}
		}

		Reader_3000.setOption(_comm, GlobalParameters.mTagType);
		TagParameters _tp = new TagParameters(GlobalParameters.mTagType);
		int offset = 0;
		if (_from % _tp._iblocklength != 0) {
			offset = _from % _tp._iblocklength;
		}
		_from = _from / _tp._iblocklength;
		_from = _from + _tp._offset;

		byte[] readBlock_response;
		int currentIndex = 0;
		// Same block walk as readBytes, but every block goes through the transparent command
		// addressed with _UID.
		while ((readBlock_response = readBlockAddressed_transp(_comm, GlobalParameters.mTagType, _UID, (byte) _from)) != null) {
			for (byte _byte : readBlock_response) {
				if (offset > 0) {
					offset--;
				} else {
					if (currentIndex < _length) {
						_readback[currentIndex] = _byte;
					}
					currentIndex++;
				}
			}
			_from++;
			// Endabfrage, wenn Länge fertig
			if (currentIndex >= _length) {
				return _readback;
			}
		}
		return null;
	}

	
	
	
	/**
	 * This function can be called independently and shall read a dataarea out
	 * of a card with a known UID. (using RWBlocks)
	 *
	 * @param _comm   The serial communication interface object
	 * @param _UID    The UID of the card, the test could be skipped in an
	 *                improved version
	 * @param _from   Start byte
	 * @param _length Number of bytes to read
	 * @return The data ans byte array, NULL if nothing could be read
	 * @throws MssException communication or reader errors
	 */
	public static byte[] readBytes_rwBlocks(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException {
		byte[] _readback = new byte[_length];
		byte[] ret;

		if ((ret = readUID(_comm)) == null) {
			return null;
		}
		if (_UID.length != ret.length) {
			throw new WrongParameterException("Wrong UID");
		}
		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != ret[i]) {
				throw new WrongParameterException("Wrong UID");
			}
		}

		TagParameters _tp = new TagParameters(GlobalParameters.mTagType);
		int _tag = _tp._itagtype;

		byte flag = (byte) 0x00;
		// These tag types get flag 0x01 in the multi-block read; all others send 0x00.
		switch (_tag) {
			case 0x04:
			case 0x07:
			case 0x16:
			case 0xA0:
			case 0xD8:
			case 0xD9:
			case 0xFC:
				flag = (byte) 0x01;
				break;
			default:
				break;
		}

		int offset = 0;
		if (_from % _tp._iblocklength != 0) {
			offset = _from % _tp._iblocklength;
		}
		_from = _from / _tp._iblocklength;
		_from = _from + _tp._offset;

		int _readlength = _length;
		// Another example: _from 1, _length 5, block length 4 gives offset 1 and _readlength 6,
		// rounded up below to 8. That is two blocks in one command.
		if (offset != 0) {        // e.g. _from = 1 and _length = 5 and offset = 1 and iblocklength = 6
			_readlength = _length + offset;
		}
		while ((_readlength % _tp._iblocklength) != 0) { // round up to full blocks
			_readlength++;
		}

		// The byte count and the start block each go out as a single byte.
		byte[] time = readBlocks(_comm, flag, (byte) _tp._iblocklength, (byte) _from, _UID, (byte) _readlength);
		if (time != null) {
			int currentIndex = 0;
			for (byte _byte : time) {
				if (offset > 0) {
					offset--;
				} else {
					if (currentIndex < _length) {
						_readback[currentIndex] = _byte;
					}
					currentIndex++;
				}
			}
		} else {
			return null;
		}
		return _readback;
	}

	/**
	 * This function can be called independently and shall be able to write
	 * anything to a part of a card starting at dataindex _from
	 *
	 * @param _comm   The serial communication interface object
	 * @param _UID    The UID of the card, the test could be skipped in an
	 *                improved version
	 * @param _from   Start byte to write to
	 * @param _data   The bytes to write
	 * @param _lock   Lock each written block after writing
	 * @return True if the write action was OK, else false
	 * @throws MssException communication or reader errors
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException {
		byte[] ret, olddata;
		int _length = _data.length;
		if ((ret = readUID(_comm)) == null) {
			return false;
		}
		if (_UID.length != ret.length) {
			throw new WrongParameterException("Wrong UID");
		}
		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != ret[i]) {
				throw new WrongParameterException("Wrong UID");
			}
		}

		Reader_3000.setOption(_comm, GlobalParameters.mTagType);
		TagParameters _tp = new TagParameters(GlobalParameters.mTagType);

		// Prepend the bytes that might be in front of the first data byte
		// Only if we have an unaligned _from position:
		if (_from % _tp._iblocklength != 0) {
			// Read-modify-write: the bytes between the block start and _from are read back and put
			// in front of _data, so the first block keeps its old contents. E.g. block length 4,
			// _from 6, 3 data bytes: tmpFrom 4, tmpLength 2, and _data becomes 5 bytes starting at
			// byte 4.
			int tmpFrom = (_from / _tp._iblocklength) * _tp._iblocklength;
			int tmpLength = _from - tmpFrom;
			// This nested read runs its own inventory, UID check and setOption before reading.
			olddata = readBytes(_comm, _UID, tmpFrom, tmpLength);
			if (olddata == null) {
				return false;
			}
			byte[] givenData = _data;
			_data = new byte[olddata.length + givenData.length];
			System.arraycopy(olddata, 0, _data, 0, olddata.length);
			System.arraycopy(givenData, 0, _data, olddata.length, givenData.length);
			_length = _data.length;
			_from = tmpFrom;
		}
		// now append if necessary
		if (_length % _tp._iblocklength != 0) {
			// Rounds up to whole blocks and reads back the bytes that follow the data, so the last
			// block also keeps its old contents. Continuing the example: length 5 gives
			// targetLength 8, so 3 bytes are read from byte 9.
			int targetLength = (_length / _tp._iblocklength) + 1;
			targetLength = _tp._iblocklength * targetLength;
			olddata = readBytes(_comm, _UID, _from + _length, targetLength - _length);
			if (olddata == null) {
				return false;
			}
			byte[] paddedData = new byte[targetLength];
			System.arraycopy(_data, 0, paddedData, 0, _data.length);
			System.arraycopy(olddata, 0, paddedData, _data.length, olddata.length);
			_data = paddedData;
			_length = _data.length;
		}
		// this is the offset that might be applied, using only beginnings of a
		// block is possible
		int offset = 0;
		// Now we can divide the blocks and start
		_from = _from / _tp._iblocklength;
		// Turns the now block-aligned byte position into a block address. In the example, byte 4
		// becomes block 1, plus the tag's block offset.
		_from = _from + _tp._offset;
		// Create a new array for writing blocks
		byte[] _datatowrite = new byte[_tp._iblocklength];
		boolean _return = false;

		int indexToWrite = offset;

		// After the padding above, _data holds whole blocks, so each pass copies one full block.
		// The zero fill is reached only when _length is 0, and then one zero block is still
		// written because the test follows the body.
		do {
			// Fill the next block
			for (int i = 0; i < _datatowrite.length; i++) {
				if (indexToWrite < _data.length) {    // if there is some data...
					_datatowrite[i] = _data[indexToWrite];
				} else {                        // fill everything that's left with ZEROES
					_datatowrite[i] = 0;
				}
				indexToWrite++;
			}
			// Each Block has to be written seperately
			if (!(_return = writeBlock(_comm, (byte) _from, _datatowrite))) {
				return false;
			}
			if (_lock) {
				// Each block is locked straight after its own write, before the next block is
				// touched.
				if (!lockBlock(_comm, (byte) _from)) {
					return false;
				}
			}
			_from++;
		} while (indexToWrite < _length);
		// returns always false or, if everything worked fine, true
		return _return; // if _return would be false, we never get here anyway!
	}

	
	/**
	 * This function can be called independently and shall be able to write
	 * anything to a part of a card starting at dataindex _from (with transparent command)
	 *
	 * @param _comm   The serial communication interface object
	 * @param _UID    The UID of the card, the test could be skipped in an
	 *                improved version
	 * @param _from   Start byte to write to
	 * @param _data   The bytes to write
	 * @param _lock   Lock each written block after writing
	 * @return True if the write action was OK, else false
	 * @throws MssException communication or reader errors
	 */
	public static boolean writeBytesAddressed_transp(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException {
		byte[] ret, olddata;
		int _length = _data.length;
		if ((ret = readUID(_comm)) == null) {
			return false;
		}
		if (_UID.length != ret.length) {
			throw new WrongParameterException("Wrong UID");
		}
		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != ret[i]) {
				throw new WrongParameterException("Wrong UID");
			}
		}

		Reader_3000.setOption(_comm, GlobalParameters.mTagType);
		TagParameters _tp = new TagParameters(GlobalParameters.mTagType);

		// Prepend the bytes that might be in front of the first data byte
		// Only if we have an unaligned _from position:
		if (_from % _tp._iblocklength != 0) {
			int tmpFrom = (_from / _tp._iblocklength) * _tp._iblocklength;
			int tmpLength = _from - tmpFrom;
			olddata = readBytesAddressed_transp(_comm, _UID, tmpFrom, tmpLength);
			if (olddata == null) {
				return false;
			}
			byte[] givenData = _data;
			_data = new byte[olddata.length + givenData.length];
			System.arraycopy(olddata, 0, _data, 0, olddata.length);
			System.arraycopy(givenData, 0, _data, olddata.length, givenData.length);
			_length = _data.length;
			_from = tmpFrom;
		}
		// now append if necessary
		if (_length % _tp._iblocklength != 0) {
			int targetLength = (_length / _tp._iblocklength) + 1;
			targetLength = _tp._iblocklength * targetLength;
			olddata = readBytesAddressed_transp(_comm, _UID, _from + _length, targetLength - _length);
			if (olddata == null) {
				return false;
			}
			byte[] paddedData = new byte[targetLength];
			System.arraycopy(_data, 0, paddedData, 0, _data.length);
			System.arraycopy(olddata, 0, paddedData, _data.length, olddata.length);
			_data = paddedData;
			_length = _data.length;
		}
		// this is the offset that might be applied, using only beginnings of a
		// block is possible
		int offset = 0;
		// Now we can divide the blocks and start
		_from = _from / _tp._iblocklength;
		_from = _from + _tp._offset;
		// Create a new array for writing blocks
		byte[] _datatowrite = new byte[_tp._iblocklength];
		boolean _return = false;

		int indexToWrite = offset;

		do {
			// Fill the next block
			for (int i = 0; i < _datatowrite.length; i++) {
				if (indexToWrite < _data.length) { // if there is some data...
					_datatowrite[i] = _data[indexToWrite];
				} else {  // fill everything that's left with ZEROES
					_datatowrite[i] = 0;
				}
				indexToWrite++;
			}
			// Each Block has to be written seperately
			if (!(_return = writeBlockAddressed_transp(_comm, GlobalParameters.mTagType, _UID, (byte) _from, _datatowrite))) {
				return false;
			}
			if (_lock) {
				// Locking uses the plain lockBlock command, not the transparent path.
				lockBlock(_comm, (byte) _from);
			}
			_from++;
		} while (indexToWrite < _length);
		// returns always false or, if everything worked fine, true
		return _return; // if _return would be false, we never get here anyway!
	}
	
	/**
	 * This function can be called independently and shall be able to write
	 * anything to a part of a card starting at dataindex _from (using RWBlocks)
	 *
	 * @param _comm The serial communication interface object
	 * @param _UID  The UID of the card, the test could be skipped in an improved
	 *              version
	 * @param _from Start byte to write to
	 * @param _data The bytes to write
	 * @return True if the write action was OK, else false
	 * @throws MssException communication or reader errors
	 */
	public static boolean writeBytes_rwBlocks(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data) throws MssException {
		byte[] ret, olddata;
		int _length = _data.length;
		if ((ret = readUID(_comm)) == null) {
			return false;
		}
		if (_UID.length != ret.length) {
			throw new WrongParameterException("Wrong UID");
		}
		for (int i = 0; i < _UID.length; i++) {
			if (_UID[i] != ret[i]) {
				throw new WrongParameterException("Wrong UID");
			}
		}

		// This variant sends no setOption. It only derives TagParameters from the tag type that
		// readUID just stored.
		TagParameters _tp = new TagParameters(GlobalParameters.mTagType);

		// Prepend the bytes that might be in front of the first data byte
		// Only if we have an unaligned _from position:
		if (_from % _tp._iblocklength != 0) {
			int tmpFrom = (_from / _tp._iblocklength) * _tp._iblocklength;
			int tmpLength = _from - tmpFrom;
			// This nested read runs its own inventory and UID check and reads in one multi-block
			// command.
			olddata = readBytes_rwBlocks(_comm, _UID, tmpFrom, tmpLength);
			if (olddata == null) {
				return false;
			}
			byte[] givenData = _data;
			_data = new byte[olddata.length + givenData.length];
			System.arraycopy(olddata, 0, _data, 0, olddata.length);
			System.arraycopy(givenData, 0, _data, olddata.length, givenData.length);
			_length = _data.length;
			_from = tmpFrom;
		}
		// now append if necessary
		if (_length % _tp._iblocklength != 0) {
			int targetLength = (_length / _tp._iblocklength) + 1;
			targetLength = _tp._iblocklength * targetLength;
			olddata = readBytes_rwBlocks(_comm, _UID, _from + _length, targetLength - _length);
			if (olddata == null) {
				return false;
			}
			byte[] paddedData = new byte[targetLength];
			System.arraycopy(_data, 0, paddedData, 0, _data.length);
			System.arraycopy(olddata, 0, paddedData, _data.length, olddata.length);
			_data = paddedData;
		}
		// now we can divide the blocks and start
		_from = _from / _tp._iblocklength;
		_from = _from + _tp._offset;

		// All blocks go out in one writeBlocks call with flags 0x00. The padded _data, not
		// _length, sets the count.
		return writeBlocks(_comm, (byte) 0x00, (byte) _tp._iblocklength, (byte) _from, _UID, _data);
	}
}
