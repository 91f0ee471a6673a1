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
 * The ISO15693_3000 class includes sub functions to support RFID transponders compliant to ISO 15693
 */
public class ISO15693_3000
{
	/**
	 * Reads the UID of the single tag answering. On success it also sets
	 * GlobalParameters.mTagType, and the byte-level read and write methods below rely on that
	 * value.
	 */
	public static byte[] readUID(CommunicationInterface _comm) throws MssException
	{
		byte _commandToSend[];
		byte _response[];
		
		// Exceptions will forwarded.
		// Create the command here
		_commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0x20, null, null, null);

		// > > > > > Execute the command here
		_response = _comm.sendAndReceive(_commandToSend, _comm.isBtInterface(), false);
		// < < < < <

		if (_response == null)
				throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x00)
		{
			// Success
			// Determine the tag type
			GlobalParameters.mTagType = TagParameters.identifyTagISO15693Type(RFIDFunctions_3000.mProtocol_3000.getDataBytes(_response), false);
			
			return  RFIDFunctions_3000.mProtocol_3000.getDataBytes(_response);
		}

		// Result 0x24 is not an error here. It returns null, which callers take as no transponder
		// in the field.
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x24)
		{
			return null;
		}

		// Reader error
		throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(_response));
	}

	// Result codes 0x00 and 0x25 both return the data bytes
	public static byte[] inventoryAnticollision_Bytes(CommunicationInterface _comm, byte _maskBitLength, byte[] _maskBytes) throws MssException
	{
		byte _preamble[];
		byte _mask[];
		byte _commandToSend[];
		byte _response[];

		// Exceptions will forwarded.
		// Create preamble
		_preamble = new byte[8];
		_preamble[0] = (byte)0x82;
		_preamble[1] = (byte)0x01;
		_preamble[2] = (byte)0x01;
		_preamble[3] = (byte)0x01;
		_preamble[4] = (byte)0x00;
		_preamble[5] = (byte)0x0A;
		_preamble[6] = (byte)0x00;
		_preamble[7] = (byte)0x00;

		// Create the mask: bit length followed by the mask bytes
		_mask = null;
		// A mask is sent only with a positive bit length and enough bytes. Integer division means
		// 12 bits need just 12 / 8 = 1 byte, giving a mask of [12, b0]. Since the length is a
		// signed byte, values above 127 are negative and the inventory runs unmasked.
		if (_maskBitLength > 0 && _maskBytes != null && _maskBytes.length >= (_maskBitLength / 8))
		{
			_mask = new byte[1 + _maskBytes.length];
			_mask[0] = _maskBitLength;
			System.arraycopy(_maskBytes, 0, _mask, 1, _maskBytes.length);
		}

		// Create the command here
		_commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0x7D, null, _preamble, _mask);

		// > > > > > Execute the command here
		_response = _comm.sendAndReceive(_commandToSend, _comm.isBtInterface(), false);
		// < < < < <

		if (_response == null)
				throw new CommunicationException();
		
		// 0x25 is accepted like success, so the data can list collided masks as well as UIDs.
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x00 || RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x25)
		{
			return  RFIDFunctions_3000.mProtocol_3000.getDataBytes(_response);
		}

		// Reader error
		throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(_response));
	}

	/**
	 * Sends the mask back in with the raw answer, so the result can tie any reported collisions to
	 * the mask that was searched.
	 */
	public static ISO15693_InvAnticollResult inventoryAnticollision(CommunicationInterface _comm, byte _maskBitLength, byte[] _maskBytes) throws MssException
	{
		return new ISO15693_InvAnticollResult(_maskBitLength, _maskBytes, inventoryAnticollision_Bytes(_comm, _maskBitLength, _maskBytes));
	}

	// Runs an inventory and repeats it for every collided mask until no collisions are left.
	// Returns null if no UID was found or an error occurred.
	public static List<byte[]> inventoryAnticollision(CommunicationInterface _comm)
	{
		ISO15693_InvAnticollResult si, si2;
		List<ISO15693_InvAnticollResult.ISO15693_InvAnticoll_Collision> collisionList;

		// UIDs are kept in the order reported, with no duplicate check. A UID reported by two
		// passes appears twice.
		List<byte[]> uids = new ArrayList<byte[]>();
		try
		{
			// Search in the rf field
			si = inventoryAnticollision(_comm, (byte)0x00, null);
			// If there are UIDs available, add them
			if (si.getUidList().size() > 0)
				uids.addAll(si.getUidList());
			// Search for more tags in collided mask categories
			if (si.getCollidedMaskList().size() > 0)
			{
				// Copies the collisions into a work queue, so the queue can grow and shrink
				// without touching the list held by si.
				collisionList = new ArrayList<ISO15693_InvAnticollResult.ISO15693_InvAnticoll_Collision>(si.getCollidedMaskList());
				// The queue is worked first-in, first-out. New collisions are appended and the
				// head is removed only after use. The loop has no pass limit and ends only when
				// the reader stops reporting collisions.
				while (collisionList.size() > 0)
				{
					// If there are more tags available, run command again with found categories (Collisions)
					si2 = inventoryAnticollision(_comm, collisionList.get(0).getCollisionMaskBitLength(), collisionList.get(0).getCollisionMaskBytes());
					if (si2.getUidList().size() > 0)
						uids.addAll(si2.getUidList());
					// If there are still collisions, add them to the list again
					if (si2.getCollidedMaskList().size() > 0)
						collisionList.addAll(si2.getCollidedMaskList());
					// Remove the processed collision
					collisionList.remove(0);
				}
			}
		}
		catch (MssException _ex)
		{
			// Any failure ends the search and is only logged. UIDs found before it are still
			// returned, so null means none was collected, not that none is present.
			InternalDev.devLog(_ex);
		}

		if (uids.size() > 0)
			return uids;
		return null;
	}

	/**
	 * Like readUID, result 0x24 gives null and any other non-zero result throws.
	 */
	public static byte[] readBlock(CommunicationInterface _comm, byte _addr) throws MssException
	{
		byte _data[];
		byte _commandToSend[];
		byte _response[];
		int i;

		// Exceptions will forwarded.
		// Create data here
		_data = new byte[1];
		i = 0;
		_data[i++] = _addr;

		// Create the command here
		_commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0x41, null, _data, null);

		// > > > > > Execute the command here
		_response = _comm.sendAndReceive(_commandToSend, _comm.isBtInterface(), false);
		// < < < < <

		if (_response == null)
				throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x00)
		{
			// Success
			return  RFIDFunctions_3000.mProtocol_3000.getDataBytes(_response);
		}

		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x24)
		{
			return null;
		}

		// Reader error
		throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(_response));
	}

	/**
	 * _uid must be non-null, since its length sizes the frame. With an 8-byte UID the frame is 2 +
	 * 8 + 1 = 11 bytes, or 12 for type 22. Unlike readBlock this never returns null.
	 */
	public static byte[] readBlockAddressed_transp(CommunicationInterface _comm, int _tagType, byte[] _uid, byte _addr) throws MssException
	{
		byte _TRData[];
		int i;

		// Create TR-data
		switch (_tagType)
		{
			case 4:
			case 160:
			case 212:
			case 213:
			case 214:
			case 215:
			case 216:
			case 217:
				_TRData = new byte[2 + _uid.length + 1];
				i = 0;
				_TRData[i++] = (byte)0x22; // Flagcode
				_TRData[i++] = (byte)0x20; // Code
				for (byte _b : _uid)
					{_TRData[i++] = _b;} // UID
				_TRData[i++] = _addr;
				break;
			// Type 22 uses code 0x23 with a two-byte address whose upper byte is always 0.
			case 22:
				_TRData = new byte[2 + _uid.length + 2];
				i = 0;
				_TRData[i++] = (byte)0x22; // Flagcode
				_TRData[i++] = (byte)0x23; // Code
				for (byte _b : _uid)
					{_TRData[i++] = _b;} // UID
				_TRData[i++] = _addr; // Address lower part
				_TRData[i++] = (byte)0x00; // Address upper part
				break;
			default:

				throw new WrongParameterException();
		}

		// Send command
		byte _response[] = Transparent_3000.execute(_comm, (byte)2, (byte)1, (byte)1, (byte)1, (byte)0, (byte)10, null, _TRData);
		if (_response != null)
		{
			if (_response[0] == 0) // Success
			{
				byte _data[] = new byte[_response.length - 1];
				System.arraycopy(_response, 1, _data, 0, _data.length);
				return _data;
			}
			// Any non-zero status byte is reported as 0x24, whatever value the tag returned.
			throw new ReaderErrorException(0x24);
		}

		throw new CommunicationException();
	}

	/**
	 * The UID is used only when it is exactly 8 bytes; otherwise it is left out of the command
	 * without notice.
	 */
	public static byte[] readBlocks(CommunicationInterface _comm, byte _flags, byte _blockSize, byte _startBlockAddr, byte[] _uid, byte _numberBlocks) throws MssException
	{
		byte _data[];
		byte _commandToSend[];
		byte _response[];
		int i;

		// Exceptions will forwarded.
		// Create data here
		_data = new byte[6];
		i = 0;
		_data[i++] = (byte)0x00; // Commandcode
		_data[i++] = _flags; // Flags
		_data[i++] = _blockSize; // Blocksize in byte
		_data[i++] = _startBlockAddr; // Start block address
		_data[i++] = (byte)0x00; // Set to 0x08 when a UID follows
		// Arrays.copyOf fills the new slots with zero. The header takes indices 0 to 4, the UID 5
		// to 12, and the count lands at index 13.
		if (_uid != null && _uid.length == 8)
		{
			// Use UID: mark it in the byte before and add the bytes of UID to _data
			_data = Arrays.copyOf(_data, 14);
			// i - 1 is index 4, the byte that marks a following UID.
			_data[i - 1] = (byte)0x08;
			_data[i++] = _uid[0];
			_data[i++] = _uid[1];
			_data[i++] = _uid[2];
			_data[i++] = _uid[3];
			_data[i++] = _uid[4];
			_data[i++] = _uid[5];
			_data[i++] = _uid[6];
			_data[i++] = _uid[7];
		}
		_data[i++] = _numberBlocks; // Number of bytes to read

		// Create the command here
		_commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0x64, null, _data, null);

		// > > > > > Execute the command here
		_response = _comm.sendAndReceive(_commandToSend, _comm.isBtInterface(), false);
		// < < < < <

		if (_response == null)
				throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x00)
		{
			// Success
			return  RFIDFunctions_3000.mProtocol_3000.getDataBytes(_response);
		}

		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x24)
		{
			return null;
		}

		// Reader error
		throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(_response));
	}

	/**
	 * Returns true on result 0x00 and false on 0x24. Any other result throws.
	 */
	public static boolean writeBlock(CommunicationInterface _comm, byte _addr, byte[] _value) throws MssException
	{
		byte _data[];
		byte _commandToSend[];
		byte _response[];
		int i;

		// Exceptions will forwarded.
		// Create data here
		_data = new byte[1];
		i = 0;
		_data[i++] = _addr; // Start address

		// Create the command here
		_commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0x61, null, _data, _value);

		// > > > > > Execute the command here
		_response = _comm.sendAndReceive(_commandToSend, _comm.isBtInterface(), false);
		// < < < < <

		if (_response == null)
				throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x00)
		{
			// Success
			return true;
		}

		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x24)
		{
			return false;
		}

		// Reader error
		throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(_response));
	}

	public static boolean writeBlockAddressed_transp(CommunicationInterface _comm, int _tagType, byte[] _uid, byte _addr, byte[] _value) throws MssException
	{
		byte _TRData[];
		int i;

		// Create TR-data
		switch (_tagType)
		{
			// Unlike the read path, type 22 writes with the same one-byte address frame as the
			// other types. An 8-byte UID with 4 data bytes gives 2 + 8 + 1 + 4 = 15 bytes.
			case 4:
			case 22:
			case 160:
			case 212:
			case 213:
			case 214:
			case 215:
			case 216:
			case 217:
				_TRData = new byte[2 + _uid.length + 1 + _value.length];
				i = 0;
				_TRData[i++] = (byte)0x22; // Flagcode
				_TRData[i++] = (byte)0x21; // Code
				for (byte _b : _uid)
					{_TRData[i++] = _b;} // UID
				_TRData[i++] = _addr;
				for (byte _b : _value)
					{_TRData[i++] = _b;} // Data
				break;
			default:

				throw new WrongParameterException();
		}

		// Send command
		byte _response[] = Transparent_3000.execute(_comm, (byte)2, (byte)1, (byte)1, (byte)1, (byte)0, (byte)10, null, _TRData);
		if (_response != null)
		{
			if (_response[0] == 0) // Success
			{
				return true;
			}

			// Reader error
			throw new ReaderErrorException(0x24);
		}

		throw new CommunicationException();
	}

	/**
	 * Uses command 0x64 like readBlocks, with command code 0x01 instead of 0x00. No count byte
	 * goes into _data, because the length travels with the RF data.
	 */
	public static boolean writeBlocks(CommunicationInterface _comm, byte _flags, byte _blockSize, byte _startBlockAddr, byte[] _uid, byte[] _value) throws MssException
	{
		byte _data[];
		byte _commandToSend[];
		byte _response[];
		int i;

		// Exceptions will forwarded.
		// Create data here
		_data = new byte[5];
		i = 0;
		_data[i++] = (byte)0x01; // Commandcode
		_data[i++] = _flags; // Flags
		_data[i++] = _blockSize; // Blocksize in byte
		_data[i++] = _startBlockAddr; // Start block address
		_data[i++] = (byte)0x00; // Set to 0x08 when a UID follows
		// The marker byte is still 0 at this point, so the OR has the same effect as an
		// assignment.
		if (_uid != null && _uid.length == 8)
		{
			// Use UID: mark it in the byte before and add the bytes of UID to _data
			_data = Arrays.copyOf(_data, 13);
			_data[i - 1] |= (byte)0x08;
			_data[i++] = _uid[0];
			_data[i++] = _uid[1];
			_data[i++] = _uid[2];
			_data[i++] = _uid[3];
			_data[i++] = _uid[4];
			_data[i++] = _uid[5];
			_data[i++] = _uid[6];
			_data[i++] = _uid[7];
		}

		// _value must be non-null. Its length is cast to one byte, so 8 bytes give [8, ...], and
		// lengths above 255 keep only the low 8 bits.
		byte _itmp[] = new byte[1 + _value.length];
		// RFData: length byte followed by the data
		_itmp[0] = (byte)_value.length;
		System.arraycopy(_value, 0, _itmp, 1, _value.length);

		// Create the command here
		_commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0x64, null, _data, _itmp);

		// > > > > > Execute the command here
		_response = _comm.sendAndReceive(_commandToSend, _comm.isBtInterface(), false);
		// < < < < <

		if (_response == null)
				throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x00)
		{
			// Success
			return true;
		}

		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x24)
		{
			return false;
		}

		// Reader error
		throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(_response));
	}

	public static boolean lockBlock(CommunicationInterface _comm, byte _addr) throws MssException
	{
		byte _data[];
		byte _commandToSend[];
		byte _response[];
		int i;

		// Exceptions will forwarded.
		// Create data here
		_data = new byte[1];
		i = 0;
		_data[i++] = _addr; // Start address

		// Create the command here
		_commandToSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0x62, null, _data, null);

		// > > > > > Execute the command here
		_response = _comm.sendAndReceive(_commandToSend, _comm.isBtInterface(), false);
		// < < < < <

		if (_response == null)
				throw new CommunicationException();
		
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x00)
		{
			// Success
			return true;
		}

		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(_response) == (byte)0x24)
		{
			return false;
		}

		// Reader error
		throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(_response));
	}

	/**
	 * _UID must match the tag's UID in length and every byte, or WrongParameterException is
	 * thrown. Null from readUID returns null.
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException
	{
		int i, i2;
		int _block;
		byte _data[];
		TagParameters _tagParams;

		byte[] _result = new byte[_length];

		// Is there a transponder in the rf field? -> Check UID
		_data = ISO15693_3000.readUID(_comm);
		if (_data == null)
			return null;
		if (_UID.length != _data.length)
			throw new WrongParameterException("Wrong UID");
		for (i = 0; i < _UID.length; i++)
		{
			if (_UID[i] != _data[i])
				throw new WrongParameterException("Wrong UID");
		}

		// Set option
		Reader_3000.setOption(_comm, GlobalParameters.mTagType);

		// Must follow readUID, because mTagType and the option set above come from the tag just
		// read.
		_tagParams = new TagParameters(GlobalParameters.mTagType);

		i2 = 0;	// Bytes to skip at the beginning of the first block
		i = 0;	// Internal counter for _result;
		// Reverse counter: While > 0 bytes to skip, do not add data to result
		if (_from % _tagParams._iblocklength != 0)
			i2 = _from % _tagParams._iblocklength;
		// Example with block length 4, offset 0 and _from 6: skip 2 bytes and start at block 1.
		// Block numbers are cast to byte, so only the low 8 bits are sent.
		_block = _from / _tagParams._iblocklength + _tagParams._offset;
		// At least one block is read even when _length is 0. If any block read returns null, the
		// bytes gathered so far are dropped and null is returned.
		while ((_data = ISO15693_3000.readBlock(_comm, (byte)_block)) != null)
		{
			for (byte _b : _data)
			{
				if (i2 > 0)
				{
					// Skip this byte
					i2--;
					continue;
				}

				// Add byte
				if (i < _length)
					_result[i] = _b;
				i++;
			}
			_block++;
			if (i >= _length)
				break;
		}
		// on error
		if (_data == null)
			return null;

		return _result;
	}

	public static byte[] readBytesAddressed_transp(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException
	{
		int i, i2;
		int _block;
		byte _data[];
		TagParameters _tagParams;

		byte[] _result = new byte[_length];

		// Is there a transponder in the rf field? -> Check UID
		_data = ISO15693_3000.readUID(_comm);
		if (_data == null)
			return null;
		if (_UID.length != _data.length)
			throw new WrongParameterException("Wrong UID");
		for (i = 0; i < _UID.length; i++)
		{
			if (_UID[i] != _data[i])
				throw new WrongParameterException("Wrong UID");
		}

		// Set option
		Reader_3000.setOption(_comm, GlobalParameters.mTagType);

		_tagParams = new TagParameters(GlobalParameters.mTagType);

		i2 = 0;	// Bytes to skip at the beginning of the first block
		i = 0;	// Internal counter for _result;
		// Reverse counter: While > 0 bytes to skip, do not add data to result
		if (_from % _tagParams._iblocklength != 0)
			i2 = _from % _tagParams._iblocklength;
		_block = _from / _tagParams._iblocklength + _tagParams._offset;
		// readBlockAddressed_transp never returns null, so failures leave this loop only as
		// exceptions.
		do
		{
			_data = ISO15693_3000.readBlockAddressed_transp(_comm, GlobalParameters.mTagType, _UID, (byte)_block);
			for (byte _b : _data)
			{
				if (i2 > 0)
				{
					// Skip this byte
					i2--;
					continue;
				}

				// Add byte
				if (i < _length)
					_result[i] = _b;
				i++;
			}
			_block++;
			if (i >= _length)
				break;
		} while (true);	// Exception will be forewarded

		return _result;
	}

	/**
	 * Reads the whole range with one readBlocks call. setOption is not called on this path.
	 */
	public static byte[] readBytes_rwBlocks(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException
	{
		int i, i2;
		int _block;
		byte _flags;
		byte _data[];
		TagParameters _tagParams;

		byte[] _result = new byte[_length];

		// Is there a transponder in the rf field? -> Check UID
		_data = ISO15693_3000.readUID(_comm);
		if (_data == null)
			return null;
		if (_UID.length != _data.length)
			throw new WrongParameterException("Wrong UID");
		for (i = 0; i < _UID.length; i++)
		{
			if (_UID[i] != _data[i])
				throw new WrongParameterException("Wrong UID");
		}

		_tagParams = new TagParameters(GlobalParameters.mTagType);
		// Flags for the read command depend on the tag type
		switch (_tagParams._itagtype)
		{
			case 4:
			case 7:
			case 22:
			case 160:
			case 216:
			case 217:
			case 252:
				_flags = 1;
				break;
			default:
				_flags = 0;
		}

		i2 = 0;	// Bytes to skip at the beginning of the first block
		i = 0;	// Internal counter for _result;
		// Reverse counter: While > 0 bytes to skip, do not add data to result
		if (_from % _tagParams._iblocklength != 0)
			i2 = _from % _tagParams._iblocklength;
		_block = _from / _tagParams._iblocklength + _tagParams._offset;
		// Read blocks
		int _iReadLength = _length;
		// The read length covers the skipped bytes and is rounded up to whole blocks. With block
		// length 4, _from 6 and _length 5: 5 + 2 = 7, rounded up to 8.
		if (i2 != 0)
			_iReadLength += i2;
		while (_iReadLength % _tagParams._iblocklength != 0)
			_iReadLength++;
		// The rounded value is a byte count cast to byte, so it must stay below 256.
		_data = ISO15693_3000.readBlocks(_comm, _flags, (byte)_tagParams._iblocklength, (byte)_block, _UID, (byte)_iReadLength);

		// On success
		if (_data != null)
		{
			for (byte _b : _data)
			{
				if (i2 > 0)
				{
					// Skip this byte
					i2--;
					continue;
				}

				// Add byte
				if (i < _length)
					_result[i] = _b;
				i++;
			}
		}
		else // On error
			return null;

		return _result;
	}

	/**
	 * Read-modify-write. Partial blocks at either end are filled with their current contents, so
	 * only whole blocks are written. Each helper readBytes call checks the UID again.
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException
	{
		int i, i2;
		int _block, _blocksWidth;
		TagParameters _tagParams;
		byte _iTmp[];
		byte[] _tmpBuffer;

		int _dataLength = _data.length;
	
		// Is there a transponder in the rf field? -> Check UID
		_tmpBuffer = ISO15693_3000.readUID(_comm);
		if (_tmpBuffer == null)
			return false;
		if (_UID.length != _tmpBuffer.length)
			throw new WrongParameterException("Wrong UID");
		for (i = 0; i < _UID.length; i++)
		{
			if (_UID[i] != _tmpBuffer[i])
				throw new WrongParameterException("Wrong UID");
		}

		// Set option
		Reader_3000.setOption(_comm, GlobalParameters.mTagType);

		_tagParams = new TagParameters(GlobalParameters.mTagType);

		// To write in every block from 0 to last block, the data has to be a multiple of the block length.
		// So read the existing beginning or end of the blocks and add it to _data.

		// If writing not in the beginning of a block, read and add data from beginning of block
		if (_from % _tagParams._iblocklength != 0)
		{
			// Start of the block holding _from. Example with block length 4, _from 6 and 5 bytes:
			// bytes 4 and 5 are read and put in front, giving 7 bytes from 4.
			i = (_from / _tagParams._iblocklength) * _tagParams._iblocklength;
			_tmpBuffer = readBytes(_comm, _UID, i, _from - i);
			// There is data to add? -> Add it before _data
			if (_tmpBuffer != null)
			{
				// Connect data
				_iTmp = _data;
				_data = new byte[_tmpBuffer.length + _data.length];
				System.arraycopy(_tmpBuffer, 0, _data, 0, _tmpBuffer.length);
				System.arraycopy(_iTmp, 0, _data, _tmpBuffer.length, _iTmp.length);
				_dataLength = _data.length;
				_from = i;	// Write from block beginning
			}
			else // On error
				{return false;}
		}
		// If writing in the end of a block, read and add data from end of block
		if (_dataLength % _tagParams._iblocklength != 0)
		{
			// The tail step must come after the head step, because it uses the updated _from and
			// _dataLength. Continuing the example: 7 % 4 = 3, so i = 8 and 1 byte is read at 11,
			// giving 8 bytes in blocks 1 and 2.
			i = (_dataLength / _tagParams._iblocklength + 1) * _tagParams._iblocklength;	// Now its a multiple
			_tmpBuffer = readBytes(_comm, _UID, _from + _dataLength, i - _dataLength);
			// There is data to add? -> Add it after _data
			if (_tmpBuffer != null)
			{
				// Connect data
				_iTmp = _data;
				_data = new byte[_iTmp.length + _tmpBuffer.length];
				System.arraycopy(_iTmp, 0, _data, 0, _iTmp.length);
				System.arraycopy(_tmpBuffer, 0, _data, _iTmp.length, _tmpBuffer.length);
				_dataLength = _data.length;
			}
			else // On error
				{return false;}
		}

		// Calc tag offset
		_block = _from / _tagParams._iblocklength + _tagParams._offset;

		// Write _data to the blocks

		// Width of _data for each block (_iblocklength bytes)
		_blocksWidth = _tagParams._iblocklength;
		_iTmp = new byte[_blocksWidth];
		i2 = 0;
		// Empty _data at a block-aligned _from writes no block. If a write or lock fails partway,
		// the blocks already written stay changed.
		while (i2 < _dataLength)
		{
			// Create 1 block as data
			for (i = 0; i < _iTmp.length; i++)
			{
				if (i2 < _data.length)
					// Add next byte
					_iTmp[i] = _data[i2];
				else
					// zero pad
					_iTmp[i] = 0x00;
				i2++;
			}

			// Write 1 block
			if (!writeBlock(_comm, (byte)_block, _iTmp))
				return false;
			// If necessary, lock it, too
			if (_lock && !lockBlock(_comm, (byte)_block))
				return false;

			_block++;
		}

		return true;
	}

	/**
	 * Same steps as writeBytes, but reads and writes go through the addressed transparent frames.
	 * Locking still uses the plain lockBlock.
	 */
	public static boolean writeBytesAddressed_transp(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException
	{
		int i, i2;
		int _block, _blocksWidth;
		TagParameters _tagParams;
		byte _iTmp[];
		byte[] _tmpBuffer;

		int _dataLength = _data.length;
	
		// Is there a transponder in the rf field? -> Check UID
		_tmpBuffer = ISO15693_3000.readUID(_comm);
		if (_tmpBuffer == null)
			return false;
		if (_UID.length != _tmpBuffer.length)
			throw new WrongParameterException("Wrong UID");
		for (i = 0; i < _UID.length; i++)
		{
			if (_UID[i] != _tmpBuffer[i])
				throw new WrongParameterException("Wrong UID");
		}

		// Set option
		Reader_3000.setOption(_comm, GlobalParameters.mTagType);

		_tagParams = new TagParameters(GlobalParameters.mTagType);

		// To write in every block from 0 to last block, the data has to be a multiple of the block length.
		// So read the existing beginning or end of the blocks and add it to _data.

		// If writing not in the beginning of a block, read and add data from beginning of block
		if (_from % _tagParams._iblocklength != 0)
		{
			i = (_from / _tagParams._iblocklength) * _tagParams._iblocklength;
			_tmpBuffer = readBytesAddressed_transp(_comm, _UID, i, _from - i);
			// There is data to add? -> Add it before _data
			if (_tmpBuffer != null)
			{
				// Connect data
				_iTmp = _data;
				_data = new byte[_tmpBuffer.length + _data.length];
				System.arraycopy(_tmpBuffer, 0, _data, 0, _tmpBuffer.length);
				System.arraycopy(_iTmp, 0, _data, _tmpBuffer.length, _iTmp.length);
				_dataLength = _data.length;
				_from = i;	// Write from block beginning
			}
			else // On error
				{return false;}
		}
		// If writing in the end of a block, read and add data from end of block
		if (_dataLength % _tagParams._iblocklength != 0)
		{
			i = (_dataLength / _tagParams._iblocklength + 1) * _tagParams._iblocklength;	// Now its a multiple
			_tmpBuffer = readBytesAddressed_transp(_comm, _UID, _from + _dataLength, i - _dataLength);
			// There is data to add? -> Add it after _data
			if (_tmpBuffer != null)
			{
				// Connect data
				_iTmp = _data;
				_data = new byte[_iTmp.length + _tmpBuffer.length];
				System.arraycopy(_iTmp, 0, _data, 0, _iTmp.length);
				System.arraycopy(_tmpBuffer, 0, _data, _iTmp.length, _tmpBuffer.length);
				_dataLength = _data.length;
			}
			else // On error
				{return false;}
		}

		// Calc tag offset
		_block = _from / _tagParams._iblocklength + _tagParams._offset;

		// Write _data to the blocks

		// Width of _data for each block (_iblocklength bytes)
		_blocksWidth = _tagParams._iblocklength;
		_iTmp = new byte[_blocksWidth];
		i2 = 0;
		while (i2 < _dataLength)
		{
			// Create 1 block as data
			for (i = 0; i < _iTmp.length; i++)
			{
				if (i2 < _data.length)
					// Add next byte
					_iTmp[i] = _data[i2];
				else
					// zero pad
					_iTmp[i] = 0x00;
				i2++;
			}

			// Write 1 block
			if (!writeBlockAddressed_transp(_comm, GlobalParameters.mTagType, _UID, (byte)_block, _iTmp))
				return false;
			// If necessary, lock it, too
			if (_lock && !lockBlock(_comm, (byte)_block))
				return false;

			_block++;
		}

		return true;
	}

	/**
	 * Pads to whole blocks like writeBytes, then sends everything in one writeBlocks call.
	 * setOption is not called on this path.
	 */
	public static boolean writeBytes_rwBlocks(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data) throws MssException
	{
		int i;
		int _block;
		byte _flags;
		TagParameters _tagParams;
		byte[] _tmpBuffer;

		byte _dataReal[] = _data;

		// Is there a transponder in the rf field? -> Check UID
		_tmpBuffer = ISO15693_3000.readUID(_comm);
		if (_tmpBuffer == null)
			return false;
		if (_UID.length != _tmpBuffer.length)
			throw new WrongParameterException("Wrong UID");
		for (i = 0; i < _UID.length; i++)
		{
			if (_UID[i] != _tmpBuffer[i])
				throw new WrongParameterException("Wrong UID");
		}

		_tagParams = new TagParameters(GlobalParameters.mTagType);
		// The write flags stay 0 for every tag type, unlike the type-dependent flags in
		// readBytes_rwBlocks.
		_flags = 0x00;

		// To write in every block from 0 to last block, the data has to be a multiple of the block length.
		// So read the existing beginning or end of the blocks and add it to _data.

		// If writing not in the beginning of a block, read and add data from beginning of block
		if (_from % _tagParams._iblocklength != 0)
		{
			i = (_from / _tagParams._iblocklength) * _tagParams._iblocklength;
			_tmpBuffer = readBytes_rwBlocks(_comm, _UID, i, _from - i);
			// There is data to add? -> Add it before _data
			if (_tmpBuffer != null)
			{
				// Connect data
				_dataReal = new byte[_tmpBuffer.length + _data.length];
				System.arraycopy(_tmpBuffer, 0, _dataReal, 0, _tmpBuffer.length);
				System.arraycopy(_data, 0, _dataReal, _tmpBuffer.length, _data.length);
				_from = i;	// Write from block beginning
			}
			else // On error
				return false;
		}
		// If writing in the end of a block, read and add data from end of block
		if (_dataReal.length % _tagParams._iblocklength != 0)
		{
			// i is the next whole-block length above the data, and i0 is the number of existing
			// bytes needed to reach it.
			i = (_dataReal.length / _tagParams._iblocklength + 1) * _tagParams._iblocklength;
			int i0 = i - _dataReal.length;
			_tmpBuffer = readBytes_rwBlocks(_comm, _UID, _from + _dataReal.length, i0);
			// There is data to add? -> Add it after _data
			if (_tmpBuffer != null)
			{
				// Connect data
				_data = _dataReal;
				// The buffer is sized exactly i, so the tail bytes fill it to a block multiple.
				// _data now only holds the head-extended data.
				_dataReal = new byte[i];
				System.arraycopy(_data, 0, _dataReal, 0, _data.length);
				System.arraycopy(_tmpBuffer, 0, _dataReal, _data.length, _tmpBuffer.length);
			}
			else // On error
				return false;
		}
		// else: No additional data

		// Calc tag offset
		_block = _from / _tagParams._iblocklength + _tagParams._offset;

		// Write _data to the blocks
		return writeBlocks(_comm, _flags, (byte)_tagParams._iblocklength, (byte)_block, _UID, _dataReal);
	}
}
