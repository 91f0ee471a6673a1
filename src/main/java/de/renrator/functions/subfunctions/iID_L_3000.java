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
 * This class contains the sub-functions for iID L tags using the 3000 protocol.
 */
public class iID_L_3000
{
	/**
	 * Reads the tag's ROC and sets the global tag type.
	 * 
	 * @param _comm
	 *            Communication interface instance for accessing the reader.
	 * 
	 * @return Tag's ROC, or null if the reader reports result 36.
	 * 
	 * @throws MssException
	 */
	public static byte[] readROC(CommunicationInterface _comm) throws MssException
	{
		byte[] result = null;

		// Every command here waits for a reply only on Bluetooth interfaces and never flushes the
		// receive buffer first. A null reply means no response at all and becomes a
		// CommunicationException.
		result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xA1, null, null, null), _comm.isBtInterface(),
				false);
		if (result != null)
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			{
				// The tag type is set only on a successful ROC read, and readBytes and writeBytes
				// depend on it.
				GlobalParameters.mTagType = 0xF6;
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 36)
			{
				return null;
			} else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		} else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Basic function for reading one block from the tag.
	 * 
	 * @param _comm
	 *            Communication interface instance for accessing the reader.
	 * @param _address
	 *            Address of the block to read.
	 * 
	 * @return Contains the read bytes in case of successful communication; else null.
	 * 
	 * @throws MssException
	 */
	public static byte[] readBlock(CommunicationInterface _comm, byte _address) throws MssException
	{
		byte[] result = null;
		byte[] address = null;

		address = new byte[1];
		// Only an 8-bit block address can be sent with this command.
		address[0] = _address;

		result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xA3, null, address, null), _comm.isBtInterface(),
				false);
		if (result != null)
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			{
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 36)
			{
				return null;
			} else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		} else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Basic function for writing data to one block of the tag.
	 * 
	 * @param _comm
	 *            Communication interface instance for accessing the reader.
	 * @param _address
	 *            Address of the block to write.
	 * @param _data
	 *            Data to write to block starting with _address.
	 * 
	 * @return true in case of successful communication; else false.
	 * 
	 * @throws MssException
	 */
	public static boolean writeBlock(CommunicationInterface _comm, byte _address, byte[] _data) throws MssException
	{
		byte[] result = null;
		byte[] address = null;

		address = new byte[1];
		address[0] = _address;

		result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xA2, null, address, _data), _comm.isBtInterface(),
				false);
		if (result != null)
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			{
				return true;
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 36)
			{
				return false;
			} else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		} else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Basic function for reading from the tag using a 16 bit address.
	 * 
	 * @param _comm
	 *            Communication interface instance for accessing the reader.
	 * @param _address
	 *            Start address for the read function.
	 * 
	 * @return Contains the read bytes in case of successful communication; else null.
	 * 
	 * @throws MssException
	 */
	public static byte[] readBlock16(CommunicationInterface _comm, int _address) throws MssException
	{
		byte[] result = null;
		byte[] address = null;

		address = new byte[2];
		// Big-endian 16-bit address: 0x1234 is sent as 0x12, 0x34. Bits above 15 are dropped.
		address[0] = (byte) (_address >> 8);
		address[1] = (byte) _address;

		result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xD3, null, address, null), _comm.isBtInterface(),
				false);
		if (result != null)
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			{
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 36)
			{
				return null;
			} else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		} else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Basic function for writing to the tag using a 16 bit address.
	 * 
	 * @param _comm
	 *            Communication interface instance for accessing the reader.
	 * @param _address
	 *            Start address for the write function.
	 * @param _data
	 *            Data to write.
	 * 
	 * @return true in case of successful communication; else false.
	 * 
	 * @throws MssException
	 */
	public static boolean writeBlock16(CommunicationInterface _comm, int _address, byte[] _data) throws MssException
	{
		byte[] result = null;
		byte[] address = null;

		address = new byte[2];
		address[0] = (byte) (_address >> 8);
		address[1] = (byte) _address;

		result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xD2, null, address, _data), _comm.isBtInterface(),
				false);
		if (result != null)
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			{
				return true;
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 36)
			{
				return false;
			} else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		} else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Basic function for reading a 64 byte block starting at address from the tag.
	 * 
	 * @param _comm
	 *            Communication interface instance for accessing the reader.
	 * @param _address
	 *            Address of the block to read.
	 * 
	 * @return Contains the read bytes in case of successful communication; else null.
	 * 
	 * @throws MssException
	 */
	public static byte[] readBlock64(CommunicationInterface _comm, int _address) throws MssException
	{
		byte[] result = null;
		byte[] address = null;

		address = new byte[2];
		// Same big-endian 16-bit encoding as readBlock16; bits above 15 are dropped.
		address[0] = (byte) (_address >> 8);
		address[1] = (byte) (_address);

		result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xDF, null, address, null), _comm.isBtInterface(),
				false);
		if (result != null)
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			{
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 36)
			{
				return null;
			} else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		} else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Basic function for writing data to one 64 byte block of the tag.
	 * 
	 * @param _comm
	 *            Communication interface instance for accessing the reader.
	 * @param _address
	 *            Address to write to.
	 * @param _data
	 *            Data to write.
	 * 
	 * @return true in case of successful communication; else false.
	 * 
	 * @throws MssException
	 */
	public static boolean writeBlock64(CommunicationInterface _comm, int _address, byte[] _data) throws MssException
	{
		byte[] result = null;
		byte[] address = null;

		address = new byte[2];
		address[0] = (byte) (_address >> 8);
		address[1] = (byte) (_address);

		result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xDE, null, address, _data), _comm.isBtInterface(),
				false);
		if (result != null)
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			{
				return true;
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 36)
			{
				return false;
			} else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		} else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Basic function for reading a 128 byte block starting at address from the tag.
	 * 
	 * @param _comm
	 *            Communication interface instance for accessing the reader.
	 * @param _address
	 *            Address of the block to read.
	 * 
	 * @return Contains the read bytes in case of successful communication; else null.
	 * 
	 * @throws MssException
	 */
	public static byte[] readBlock128(CommunicationInterface _comm, int _address) throws MssException
	{
		byte[] result = null;
		byte[] address = null;

		if ((_address & 0x00FF0000) != 0x00000000) // If address is bigger than 16 bit use 24 bit address mode.
		{
			address = new byte[3];
			// Example: 0x012345 is sent as 0x01, 0x23, 0x45. Bits above 23 are never sent.
			address[0] = (byte) (_address >> 16);
			address[1] = (byte) (_address >> 8);
			address[2] = (byte) _address;
		} else
		{
			// An address up to 0xFFFF keeps the 2-byte form, for example 0x1234 as 0x12, 0x34.
			address = new byte[2];
			address[0] = (byte) (_address >> 8);
			address[1] = (byte) (_address);
		}

		result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xDB, null, address, null), _comm.isBtInterface(),
				false);
		if (result != null)
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			{
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 36)
			{
				return null;
			} else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		} else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Basic function for writing data to one 128 byte block of the tag.
	 * 
	 * @param _comm
	 *            Communication interface instance for accessing the reader.
	 * @param _address
	 *            Address to write to.
	 * @param _data
	 *            Data to write.
	 * 
	 * @return true in case of successful communication; else false.
	 * 
	 * @throws MssException
	 */
	public static boolean writeBlock128(CommunicationInterface _comm, int _address, byte[] _data) throws MssException
	{
		byte[] result = null;
		byte[] address = null;

		if ((_address & 0x00FF0000) != 0x00000000) // If address is bigger than 16 bit use 24 bit address mode.
		{
			address = new byte[3];
			// Same 3-byte or 2-byte address selection as in readBlock128.
			address[0] = (byte) (_address >> 16);
			address[1] = (byte) (_address >> 8);
			address[2] = (byte) _address;
		} else
		{
			address = new byte[2];
			address[0] = (byte) (_address >> 8);
			address[1] = (byte) (_address);
		}

		result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xDA, null, address, _data), _comm.isBtInterface(),
				false);
		if (result != null)
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			{
				return true;
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 36)
			{
				return false;
			} else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		} else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Reads arbitrary amount of bytes from TAG. Start address needs not to start at start of block. Length needs not to end at end of a block.
	 * 
	 * @param _comm
	 *            Communication interface instance for accessing the reader.
	 * @param _UID
	 *            UID as byte array for the tag to read.
	 * @param _from
	 *            Start address from where to read.
	 * @param _length
	 *            Number of bytes to read.
	 * 
	 * @return Array of bytes read, or null if tag is not present or a block could not be read.
	 * 
	 * @throws MssException
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException
	{
		byte[] blockdata = null;
		byte[] tagUID = null;
		byte[] result = new byte[_length];
		int offset = 1;
		int write_index = 0;
		int block = -1;
		TagParameters tag = null;

		// readROC also sets GlobalParameters.mTagType, which the TagParameters below are built
		// from, so it must run first.
		if ((tagUID = readROC(_comm)) == null)
		{
			return null;
		}
		// The UID must match the tag's ROC in length and in every byte; otherwise a
		// WrongParameterException is thrown rather than null returned.
		if (_UID.length != tagUID.length)
		{
			throw new WrongParameterException("Wrong UID");
		}
		for (int i = 0; i < _UID.length; i++)
		{
			if (_UID[i] != tagUID[i])
			{
				throw new WrongParameterException("Wrong UID");
			}
		}

		tag = new TagParameters(GlobalParameters.mTagType);

		if ((_from % tag._iblocklength) != 0)
		{
			// offset starts at 1, so it ends up as one more than the bytes to skip in the first
			// block. With a block length of 64 and _from 70, offset becomes 7 and the first 6
			// bytes of block 1 are dropped.
			offset += _from % tag._iblocklength;
		}

		// The block index is relative to the tag's data area, shifted by tag._offset. In the
		// example above it is 1 + tag._offset.
		block = (_from / tag._iblocklength) + tag._offset;
		// Each pass reads one block via readBlock64 and stops with null as soon as a block read
		// returns null, so a partial result is never returned.
		while ((blockdata = readBlock64(_comm, block)) != null)
		{
			for (byte data : blockdata)
			{
				// Skip the bytes in front of the start address
				if (offset > 1)
				{
					offset--;
				} else
				{
					// The last block may hold more bytes than requested; those are counted but not
					// stored, so result never overruns.
					if (write_index < _length)
						result[write_index] = data;
					write_index++;
				}
			}
			block++;
			// A zero _length still reads one block and then returns an empty array.
			if (write_index >= _length)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * Writes arbitrary amount of bytes to TAG. Start address needs not to start at start of block. Length needs not to end at end of a block.
	 * 
	 * @param _comm
	 *            Communication instance for accessing the reader.
	 * @param _UID
	 *            UID as byte array for the tag.
	 * @param _from
	 *            Start address to where the write the bytes to.
	 * @param _data
	 *            Array of bytes to write to tag.
	 * @param _lock
	 *            Must be false; locking is not supported.
	 * 
	 * @return true if write successful, else false.
	 * 
	 * @throws MssException
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException
	{
		byte[] data = _data;
		byte[] tagUID = null;
		int length;
		int block = -1;
		TagParameters tag = null;

		// The lock request is rejected before any reader communication takes place.
		if (_lock)
		{
			throw new WrongParameterException("Lock not supported.");
		}
		length = _data.length;

		// Same order as in readBytes: the ROC read sets the tag type before TagParameters is
		// created.
		if ((tagUID = readROC(_comm)) == null)
		{
			return false;
		}
		if (_UID.length != tagUID.length)
		{
			throw new WrongParameterException("Wrong UID");
		}
		for (int i = 0; i < _UID.length; i++)
		{
			if (_UID[i] != tagUID[i])
			{
				throw new WrongParameterException("Wrong UID");
			}
		}

		tag = new TagParameters(GlobalParameters.mTagType);

		// Prepend the existing bytes so that writing starts at a block boundary
		if ((_from % tag._iblocklength) != 0)
		{
			// Example with a block length of 64 and _from 70: start_adr is 64, and the 6 existing
			// bytes at 64..69 are read and placed in front of _data.
			int start_adr = (_from / tag._iblocklength) * tag._iblocklength;
			byte[] prepend = null;

			// readBytes re-reads the ROC and re-checks the UID, so the tag must still be present
			// here. If it is not, nothing has been written yet and false is returned.
			if ((prepend = readBytes(_comm, _UID, start_adr, _from - start_adr)) == null)
			{
				return false;
			}
			data = new byte[prepend.length + _data.length];
			System.arraycopy(prepend, 0, data, 0, prepend.length);
			System.arraycopy(_data, 0, data, prepend.length, _data.length);
			length = data.length;
			// From here on _from is block-aligned, so the block computed below starts exactly at
			// data[0].
			_from = start_adr;
		}

		// Append the existing bytes so that writing ends at a block boundary
		if ((length % tag._iblocklength) != 0)
		{
			// Rounds length up to whole blocks. With a length of 70 and a block length of 64,
			// length_blocks is 128 and the 58 existing bytes after the new data are read and kept.
			int length_blocks = ((length / tag._iblocklength) + 1) * tag._iblocklength;
			byte[] append = null;

			if ((append = readBytes(_comm, _UID, _from + length, length_blocks - length)) == null)
			{
				return false;
			}
			byte[] result = new byte[length_blocks];

			System.arraycopy(data, 0, result, 0, data.length);
			System.arraycopy(append, 0, result, data.length, append.length);
			data = result;
			length = length_blocks;
		}

		block = (_from / tag._iblocklength) + tag._offset;

		int datapos = 0;
		byte[] buffer = null;

		// An empty _data writes no block.
		while (datapos < length)
		{
			buffer = new byte[tag._iblocklength];
			for (int i = 0; i < buffer.length; i++)
			{
				// After the prepend and append steps, data.length equals length, so zero padding
				// does not occur.
				if (datapos < data.length)
				{
					buffer[i] = data[datapos];
				} else
				{
					buffer[i] = 0x00;
				}
				datapos++;
			}
			// Blocks are written one at a time. If one write fails, the blocks before it are
			// already changed on the tag.
			if (!writeBlock64(_comm, block, buffer))
			{
				return false;
			}
			block++;
		}

		return true;
	}
}
