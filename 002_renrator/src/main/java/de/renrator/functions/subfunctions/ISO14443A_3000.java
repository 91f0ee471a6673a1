package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.ISO14443A_UidSak;
import de.renrator.utils.TagParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ISO 14443 Type A / MIFARE® Commands
 */
public class ISO14443A_3000
{
	/**
	 * This command seek for a tag in the field and get his UID.
	 * ISO 14443 A : Has to be only one tag in the field.
	 * 
	 * @param _comm
	 * @return
	 *        The UID of the tag is a byte array. Null, if no tag in the field.
	 * @throws MssException
	 */
	public static byte[] readUID(CommunicationInterface _comm) throws MssException
	{
		byte[] returnedbytes = null;
		
		// Command 0xC8 takes no parameters. A null reply means the link failed and ends in
		// CommunicationException below, not in a null return.
		if((returnedbytes = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0xC8, null, null, null), _comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes) == (byte)0x00)
			{
				// readBytes and writeBytes build TagParameters from mTagType, so they rely on this
				// assignment happening on each successful UID read.
				GlobalParameters.mTagType = 247;
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(returnedbytes);	// UID
			}
			else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes) == (byte)0x24)
				return null;															// no Tag
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes));
		}
		throw new CommunicationException();
	}
	
	/**
	 * Read a block of the MIFARE® Tag with transaction control .
	 * 
	 * @param _comm
     * @param _address
	 * @return
	 *        The data of the block.
	 * @throws MssException
	 * 
	 * <p><b>Warning: This function should only be used if transaction functions are used.
	 * <br>Use readBlock_transparent otherwise!</b>
	 */
	public static byte[] readBlock(CommunicationInterface _comm, byte _address) throws MssException
	{
		byte[] lparamList = new byte[1];
		lparamList[0] = _address;
		
		byte[] returnedbytes = null;
		
		if((returnedbytes = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0xC9, null, lparamList, null), _comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes) == (byte)0x00)
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(returnedbytes);		// data
			else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes) == (byte)0x24)
				return null;																// no Tag
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes));
		}
		throw new CommunicationException();
	}
	
	/**
	 * Read a block of the MIFARE® Tag (transparent command).
	 * 
	 * @param _comm
     * @param _address
	 * @return
	 *        The data of the block.
	 * @throws MssException
	 */
	public static byte[] readBlock_transparent(CommunicationInterface _comm, byte _address) throws MssException
	{
		byte[] returnedbytes = null;
		// Sends read command 0x30 with the address through the relay. A null reply throws instead
		// of returning null, so callers never get null from here.
		if((returnedbytes = Transparent_3000.execute(_comm, (byte)0x02, (byte)0x02,
									(byte)0x02, (byte)0x02,
									(byte)0x00, (byte)0x0A,
									null,
									new byte[]{0x30, _address})) != null)						// relay command: "Read block"
			return returnedbytes;
		else
			throw new CommunicationException();
	}
	
	/**
	 * Write a block in the MIFARE® Tag with transaction control.
	 * 
	 * @param _comm
     * @param _address
     * @param _data
	 * @return
	 *        The result of the command: true if success.
	 * @throws MssException
	 * 
	 * <p><b>Warning: This function should only be used if transaction functions are used.
	 * <br>Use writeBlock_transparent otherwise!</b>
	 */
	public static boolean writeBlock(CommunicationInterface _comm, byte _address, byte[] _data) throws MssException
	{
		byte[] lparamList = new byte[1];
		lparamList[0] = _address;
		
		byte[] returnedbytes = null;
		
		if((returnedbytes = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0xCA, null, lparamList, _data), _comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes) == (byte)0x00)
				return true;
			else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes) == (byte)0x24)
				return false;																// no Tag
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes));
		}
		throw new CommunicationException();
	}
	
	/**
	 * Write a block in the MIFARE® Tag (transparent command).
	 * 
	 * @param _comm
     * @param _address
     * @param _data
	 * @return
	 *        The result bytes of the relay command.
	 * @throws MssException
	 */
	public static byte[] writeBlock_transparent(CommunicationInterface _comm, byte _address, byte[] _data) throws MssException
	{
		// Only _data[0] to _data[3] are sent and bytes after the fourth are ignored. Fewer than
		// four bytes are rejected before any traffic.
		if(_data == null)
			throw new IllegalArgumentException("\"_data\" cannot be null");
		if(_data.length < 4)
			throw new IllegalArgumentException("Not enough bytes to write");
		
		byte[] returnedbytes = null;
		if((returnedbytes = Transparent_3000.execute(_comm, (byte)0x02, (byte)0x02,
									(byte)0x02, (byte)0x00,
									(byte)0x00, (byte)0x0A,
									null,
									new byte[]{(byte)0xA2, _address,								// relay command: "Write block"
									_data[0], _data[1], _data[2], _data[3]})) != null)			// data
			return returnedbytes;
		else
			throw new CommunicationException();
	}
	
	/**
	 * Read some MIFARE bytes from a tag (UID matching).
	 * 
	 * @param _comm
	 * @param _UID
	 * @param _from
	 * @param _length
	 * @return
	 *        Byte array with the data. Null if no Tag.
	 * @throws MssException
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException
	{
		// A negative _length fails here before the tag is touched. A zero _length still reads one
		// block, because the loop tests only after its first pass, and then returns an empty
		// array.
		byte[] result = new byte[_length];
		
		byte[] uid;
		// This call also sets mTagType, so it must stay before the TagParameters lookup below. No
		// tag gives null, and a different tag throws.
		if((uid = readUID(_comm)) == null)
			return null;
		
		// The UID must match in length and in every byte. Any difference throws rather than
		// returning null.
		if(_UID.length == uid.length)
		{
			for(int i=0 ; i<_UID.length ; i++)
			{
				if(_UID[i] == uid[i]) {}
				else
					throw new WrongParameterException("Wrong UID");
			}
		}
		else
			throw new WrongParameterException("Wrong UID");
		
		TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
		int start = 0, block = 0;
		byte[] data = null;
		int pos = 0;
		
		// Example with a block length of 4 and _from 6: start is 2 and block is 1 + _offset, so
		// the first two bytes of the first reply are skipped.
		if((_from % tagParams._iblocklength) != 0)
			start = _from % tagParams._iblocklength;
		
		block = (_from / tagParams._iblocklength) + tagParams._offset;
		
		do
		{
			// If the tag disappears partway through, the bytes read so far are discarded and null
			// is returned.
			if((data = readBlock(_comm, (byte)block)) != null)
				for(byte b : data)
				{
					if(start > 0)
						start--;
					else
					{
						// Bytes past _length in the last reply are counted but dropped, so pos can
						// end above _length.
						if(pos < _length)
							result[pos] = b;
						pos++;
					}
				}
			else
				return null;
			
			// Every byte of a reply is consumed before this step, so moving four addresses ahead
			// lines up only when one read returns four blocks of data.
			block += 4;
		}
		while(pos < _length);
		
		return result;
	}
	
	/**
	 * Read some MIFARE bytes from a tag (transparent reader commands, UID matching).
	 * 
	 * @param _comm
	 * @param _UID
	 * @param _from
	 * @param _length
	 * @return
	 *        Byte array with the data. Null if no Tag.
	 * @throws MssException
	 */
	public static byte[] readBytes_transparent(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException
	{
		// This follows the same walk as readBytes over readBlock_transparent, with the same
		// skipping, trimming and four-address step.
		byte[] result = new byte[_length];
		
		byte[] uid;
		if((uid = readUID(_comm)) == null)
			return null;
		
		if(_UID.length == uid.length)
		{
			for(int i=0 ; i<_UID.length ; i++)
			{
				if(_UID[i] == uid[i]) {}
				else
					throw new WrongParameterException("Wrong UID");
			}
		}
		else
			throw new WrongParameterException("Wrong UID");
		
		// mTagType was set by readUID above, so that call must stay first.
		TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
		int start = 0, block = 0;
		byte[] data = null;
		int pos = 0;
		
		if((_from % tagParams._iblocklength) != 0)
			start = _from % tagParams._iblocklength;
		
		block = (_from / tagParams._iblocklength) + tagParams._offset;
		
		do
		{
			if((data = readBlock_transparent(_comm, (byte)block)) != null)
				for(byte b : data)
				{
					if(start > 0)
						start--;
					else
					{
						if(pos < _length)
							result[pos] = b;
						pos++;
					}
				}
			else
				return null;
			
			block += 4;
		}
		while(pos < _length);
		
		return result;
	}
	
    /**
     * Write some MIFARE bytes to a tag (UID matching).
     * 
     * @param _comm
     * @param _UID
     * @param _from
     * @param _data
     * @param _lock
     * @return
     *        True if the tag is successfully written.
     * @throws MssException
     * 
     * <p><b>Warning: This function should only be used if transaction functions are used.
     * <br>Use writeBytes_transparent otherwise!</b>
     */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException
	{
		// _lock set to true is always rejected, before any tag traffic.
		if(_lock)
			throw new WrongParameterException("Lock not supported.");
		else
		{
			int alignedFrom = _from;
			byte[] tmpData = _data;
			// A null _data fails here with NullPointerException.
			int tmpDataLgth = _data.length;
			
			byte[] uid;
			if((uid = readUID(_comm)) == null)
				return false;
			
			if(_UID.length == uid.length)
			{
				for(int i=0 ; i<_UID.length ; i++)
				{
					if(_UID[i] == uid[i]) {}
					else
						throw new WrongParameterException("Wrong UID");
				}
			}
			else
				throw new WrongParameterException("Wrong UID");
			
			TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
			
			// If _from not edge aligned
			if((_from % tagParams._iblocklength) != 0)
			{
				// Example with a block length of 4, _from 6 and 5 data bytes: block is 1 and
				// alignedFrom is 4, so the two bytes at 4 and 5 are read back and prepended, giving 7
				// bytes that start on a block edge.
				int block = _from / tagParams._iblocklength;
				alignedFrom = block * tagParams._iblocklength;
				// readBytes repeats the UID check, so this throws if the tag in the field has
				// changed.
				byte[] b = readBytes(_comm, _UID, alignedFrom, _from - alignedFrom);
				
				if(b == null)
					return false;
				
				tmpData = new byte[b.length + _data.length];
				System.arraycopy(b, 0, tmpData, 0, b.length);
				System.arraycopy(_data, 0, tmpData, b.length, _data.length);
				tmpDataLgth = tmpData.length;
			}
			
			// If _data end not edge aligned
			if((tmpDataLgth % tagParams._iblocklength) != 0)
			{
				// Continuing the example with 7 bytes: block is 2, endfrom is 11, l is 8 and endl
				// is 1, so the byte at 11 is read back and appended to make 8 bytes, two whole
				// blocks.
				int block = tmpDataLgth / tagParams._iblocklength;
				block += 1;	// next block as the end block
				
				int endfrom = alignedFrom + tmpDataLgth;
				int l = block * tagParams._iblocklength;
				int endl = l - tmpDataLgth;
				
				byte[] b = readBytes(_comm, _UID, endfrom, endl);
				
				if(b == null)
					return false;
				
				byte[] tmpData2 = new byte[l];
				System.arraycopy(tmpData, 0, tmpData2, 0, tmpData.length);
				System.arraycopy(b, 0, tmpData2, tmpData.length, b.length);
				
				tmpData = tmpData2;
				tmpDataLgth = tmpData.length;
			}
			
			// Writing starts at alignedFrom, not at _from. In the example that is
			// block 1 + _offset, and one block is written per pass.
			int start = alignedFrom / tagParams._iblocklength;
			int bstart = start + tagParams._offset;
			int pos = 0;
			byte[] d = new byte[tagParams._iblocklength];
			
			do
			{
				for(int i=0 ; i<d.length ; i++)
				{
					if(pos < tmpData.length)
						d[i] = tmpData[pos];
					else
						d[i] = 0;
					pos++;
				}
				
				// A no-tag reply stops the loop with false, and blocks already written stay
				// written.
				if(!writeBlock(_comm, (byte)bstart, d))
					return false;
				
				bstart += 1;
			}
			while(pos < tmpDataLgth);
			
			return true;
		}
	}
	
	/**
	 * Write some MIFARE bytes to a tag (transparent reader commands).
	 * 
	 * @param _comm
	 * @param _UID
	 * @param _from
	 * @param _data
	 * @return
	 *        True if the tag is successfully written.
	 * @throws MssException
	 */
	public static boolean writeBytes_transparent(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException
	{
		// _lock set to true is always rejected, before any tag traffic.
		if(_lock)
			throw new WrongParameterException("Lock not supported.");
		else
		{
			byte[] tmpData = _data;
			int tmpDataLgth = _data.length;
			
			byte[] uid;
			if((uid = readUID(_comm)) == null)
				return false;
			
			if(_UID.length == uid.length)
			{
				for(int i=0 ; i<_UID.length ; i++)
				{
					if(_UID[i] == uid[i]) {}
					else
						throw new WrongParameterException("Wrong UID");
				}
			}
			else
				throw new WrongParameterException("Wrong UID");
			
			// mTagType was set by readUID above, so that call must stay first.
			TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
			
			// 1. If _from not edge aligned
			if((_from % tagParams._iblocklength) != 0)
			{
				int block = _from / tagParams._iblocklength;
				int alignedFrom = block * tagParams._iblocklength;
				byte[] b = readBytes_transparent(_comm, _UID, alignedFrom, _from - alignedFrom);
				
				if(b == null)
					return false;
				
				tmpData = new byte[b.length + _data.length];
				System.arraycopy(b, 0, tmpData, 0, b.length);
				System.arraycopy(_data, 0, tmpData, b.length, _data.length);
				tmpDataLgth = tmpData.length;
			}
			
			// 2. If _data end not edge aligned
			if((tmpDataLgth % tagParams._iblocklength) != 0)
			{
				int block = tmpDataLgth / tagParams._iblocklength;
				block += 1;	// next block as the end block
				int l = block * tagParams._iblocklength;
				int endfrom = (_from / tagParams._iblocklength) * tagParams._iblocklength + tmpDataLgth;
				int endl = l - tmpDataLgth;
				byte[] b = readBytes_transparent(_comm, _UID, endfrom, endl);
				
				if(b == null)
					return false;
				
				byte[] tmpData2 = new byte[l];
				System.arraycopy(tmpData, 0, tmpData2, 0, tmpData.length);
				System.arraycopy(b, 0, tmpData2, tmpData.length, b.length);
				
				tmpData = tmpData2;
				tmpDataLgth = tmpData.length;
			}
			
			int start = _from / tagParams._iblocklength;
			int bstart = start + tagParams._offset;
			int pos = 0;
			byte[] d = new byte[tagParams._iblocklength];
			
			do
			{
				for(int i=0 ; i<d.length ; i++)
				{
					if(pos < tmpData.length)
						d[i] = tmpData[pos];
					else
						d[i] = 0;
					pos++;
				}
				
				// A failed relay exchange throws, and earlier blocks stay
				// written.
				writeBlock_transparent(_comm, (byte)bstart, d);
				
				bstart += 1;
			}
			while(pos < tmpDataLgth);
			
			return true;
		}
	}
	
	/**
	 * Get the UID and the SAK of the Tag in field.
	 * 
	 * <p><b>Warning: This function operates directly on transparent reader commands.
	 * <br>Use either readUID or executeISO14443A.</b>
	 * 
	 * @param _comm
	 * @return	{@link ISO14443A_UidSak} wrapper.
	 * @throws MssException
	 */
	public static ISO14443A_UidSak readUidSak(CommunicationInterface _comm) throws MssException
	{
		byte[] b;
		byte[] sak;
		
		// Set bit-framing parameter: 7 bit frame for REQA
		byte[] relayparams = new byte[2];
		// Byte 0 gives the bit count of the last frame, and REQA is sent as a 7-bit short frame.
		// The second byte stays 0.
		relayparams[0] = 0x07;
		if(Transparent_3000.execute(_comm, (byte)0x02, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0A,
                relayparams,
                new byte[] {0x26}) == null)	// REQA
			throw new CommunicationException();
		
		//-----------------------------------------Cascade level 1-------------------------------------------------
		// ANTICOL
		if((b = Transparent_3000.execute(_comm, (byte)0x02, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0A,
                null,
                new byte[]{(byte)0x93, 0x20})) == null)
			throw new CommunicationException();
		
		// A cascade-level answer holds four UID bytes plus the BCC check byte. Any other length is
		// reported as reader error 0x24, the same code used elsewhere for no tag.
		if(b.length != 5)
			throw new ReaderErrorException(0x24);
		
		byte[] uid1 = new byte[4];
		// Only the four UID bytes are kept, and the BCC is dropped.
		System.arraycopy(b, 0, uid1, 0, 4);
		
		// SELECT
		if((sak = Transparent_3000.execute(_comm, (byte)0x02, (byte)0x02, (byte)0x02, (byte)0x02, (byte)0x00, (byte)0x0A,
                null,
                new byte[]{(byte)0x93, 0x70, b[0], b[1], b[2], b[3], b[4]})) == null)
			throw new CommunicationException();
		
		// Only a SAK of exactly 0x04 leads to the next cascade level. Any other value returns
		// these four bytes as the whole UID.
		if(sak[0] != (byte)0x04)
			return new ISO14443A_UidSak(uid1, sak[0]);	// UID is complete
		
		//-----------------------------------------Cascade level 2-------------------------------------------------
		// Drop the cascade tag of level 1
		byte[] uid2 = Arrays.copyOf(uid1, 7);
		// Java defines an overlapping arraycopy as if it went through a temporary array. This
		// shifts bytes 1 to 3 down to 0 to 2 and drops the cascade tag, so the four level-2 bytes
		// then fill 3 to 6 of a 7-byte UID.
		System.arraycopy(uid2, 1, uid2, 0, 3);
		
		// ANTICOL
		if((b = Transparent_3000.execute(_comm, (byte)0x02, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0A,
                null,
                new byte[]{(byte)0x95, 0x20})) == null)
			throw new CommunicationException();
		
		if(b.length != 5)
			throw new ReaderErrorException(0x24);
		
		System.arraycopy(b, 0, uid2, 3, 4);
		
		// SELECT
		if((sak = Transparent_3000.execute(_comm, (byte)0x02, (byte)0x02, (byte)0x02, (byte)0x02, (byte)0x00, (byte)0x0A,
                null,
                new byte[]{(byte)0x95, 0x70, b[0], b[1], b[2], b[3], b[4]})) == null)
			throw new CommunicationException();
		
		if(sak[0] != (byte)0x04)
			return new ISO14443A_UidSak(uid2, sak[0]);	// UID is complete
		
		//-----------------------------------------Cascade level 3-------------------------------------------------
		// Drop the cascade tag of level 2
		byte[] uid3 = Arrays.copyOf(uid2, 10);
		// Shifts bytes 4 to 6 down to 3 to 5 and drops the level-2 cascade tag at 3, so the
		// level-3 bytes then fill 6 to 9 of a 10-byte UID.
		System.arraycopy(uid3, 4, uid3, 3, 3);
		
		// ANTICOL
		if((b = Transparent_3000.execute(_comm, (byte)0x02, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0A,
                null,
                new byte[]{(byte)0x97, 0x20})) == null)
			throw new CommunicationException();
		
		if(b.length != 5)
			throw new ReaderErrorException(0x24);
		
		System.arraycopy(b, 0, uid3, 6, 4);
		
		// SELECT
		if((sak = Transparent_3000.execute(_comm, (byte)0x02, (byte)0x02, (byte)0x02, (byte)0x02, (byte)0x00, (byte)0x0A,
                null,
                new byte[]{(byte)0x97, 0x70, b[0], b[1], b[2], b[3], b[4]})) == null)
			throw new CommunicationException();
		
		// Level 3 is the last level, so its SAK is returned without the 0x04 check.
		return new ISO14443A_UidSak(uid3, sak[0]);	// UID is complete
	}
	
	/**
	 * Get all UIDs of the Tags in field.
	 * 
	 * @param _comm
	 * @return	List of the UIDs (as byte array).
	 * @throws MssException
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException
	{
		byte[] returnedbytes = null;
		
		// Unlike the LEGIC variants, no tag gives null here rather than an empty list.
		if((returnedbytes = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0xC0, null, null, null), _comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes) == (byte)0x00)
			{
				// Get data
				byte[] b = null;
				if((b = RFIDFunctions_3000.mProtocol_3000.getDataBytes(returnedbytes)) != null)
				{
					// The reply holds a tag count, then for each tag a length byte followed by
					// that many UID bytes. Example: 02 04 followed by four bytes, then 07 followed
					// by seven bytes, gives a 4-byte UID and a 7-byte UID as index moves 1, 6, 14.
					byte tagNb = b[0];
					int index = 1;
					
					List<byte[]> uids = new ArrayList<byte[]>();
					for(int i=0 ; i<tagNb ; i++)
					{
						uids.add(Arrays.copyOfRange(b, index+1, index+b[index]+1));
						index += b[index] + 1;
					}
					return uids;
				}
				else
					throw new CommunicationException();
			}
			else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes) == (byte)0x24)
				return null;															// no Tag
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes));
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Execute a command which is defined as follow:<br><br>
     * <b>[command_type][parameter_list]</b><br><br>
     * 
     * Fill out the data of the command_type, take the Tag in "SELECT" plot.<br>
     * See the reader's datasheet for more information.
	 * 
	 * @param _comm
	 * @param _commandType
	 * @param _commandParameters
	 * @return
	 *        The data bytes.
	 * @throws MssException
	 */
	public static byte[] executeISO14443A(CommunicationInterface _comm, byte _commandType, byte[] _commandParameters) throws MssException
	{
		byte[] lparamList = new byte[1];
		lparamList[0] = _commandType;
        
		byte[] returnedbytes = null;
		
		// The command type goes as the single parameter byte and _commandParameters go as data.
		// The wrappers below report any non-null answer as success and a 0x24 no-tag answer as
		// false.
		if((returnedbytes = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0xC1, null, lparamList, _commandParameters), _comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes) == (byte)0x00)
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(returnedbytes);		// data
			else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes) == (byte)0x24)
				return null;																// no Tag
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(returnedbytes));
		}
		throw new CommunicationException();
	}
	
	/**
	 * Select a tag.
	 * 
	 * @param _comm
	 * @param _uidBytes
	 * @return
	 *        True if the tag is successfully selected.
	 * @throws MssException
	 */
	public static boolean select(CommunicationInterface _comm, byte[] _uidBytes) throws MssException
	{
		byte[] bytesToWrite = new byte[_uidBytes.length + 1];
		// The payload is the UID length followed by the UID, so a 7-byte UID gives 8 bytes
		// starting with 0x07.
		bytesToWrite[0] = (byte) _uidBytes.length;
		System.arraycopy(_uidBytes, 0, bytesToWrite, 1, _uidBytes.length);
        if(executeISO14443A(_comm, (byte)0x00, bytesToWrite) != null)
        	return true;
        else
        	return false;
	}

	/**
	 * Read selected blocks.
	 * 
	 * @param _comm
	 * @param _blockNum
	 * @return
	 *        the bytes read.
	 * @throws MssException
	 */
	public static byte[] selectedReadBlocks(CommunicationInterface _comm, byte _blockNum) throws MssException
	{
        return ISO14443A_3000.executeISO14443A(_comm, (byte)0x60, new byte[] { _blockNum });
	}

	/**
     * Write selected block.
     * 
     * @param _comm
     * @param _blockNum
     * @param _toWrite
     * @return
     *        True if the tag is successfully written.
     * @throws MssException
     */
	public static boolean selectedWriteBlock(CommunicationInterface _comm, byte _blockNum, byte[] _toWrite) throws MssException
	{
	    // The payload is the block number followed by exactly four data bytes, and any other
	    // length is rejected before sending.
	    if(_toWrite.length != 4)
	        throw new IllegalArgumentException("Block length is 4");
	    byte[] bytesToWrite = new byte[_toWrite.length + 1];
	    bytesToWrite[0] = _blockNum;
        System.arraycopy(_toWrite, 0, bytesToWrite, 1, _toWrite.length);
        if(ISO14443A_3000.executeISO14443A(_comm, (byte) 0x80, bytesToWrite) != null)
        	return true;
        else
        	return false;
	}

	/**
     * Halt the selected tag.
     * 
     * @param _comm
     * @return
     *        True if the tag is successfully halted.
     * @throws MssException
     */
	public static boolean selectedHalt(CommunicationInterface _comm) throws MssException
	{
	    if(ISO14443A_3000.executeISO14443A(_comm, (byte) 0xe0, null) != null)
	    	return true;
	    else
	    	return false;
	}

	/**
	 * Unselects the tag without halting it.
	 * 
	 * @param _comm
	 * @return
	 *        True if the tag is successfully unselected.
	 * @throws MssException
	 */
	public static boolean selectClose(CommunicationInterface _comm) throws MssException
	{
        if(ISO14443A_3000.executeISO14443A(_comm, (byte) 0xf0, null) != null)
        	return true;
        else
        	return false;
	}
}
