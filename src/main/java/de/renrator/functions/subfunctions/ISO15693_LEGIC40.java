package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.TagParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Block and byte access to ISO15693 tags through the LEGIC_DIRECT_OS40 command set.
 */
public class ISO15693_LEGIC40 {
	
	
	/**
	 * Function reads UIDs of all tags in the reader field. (SearchTXP)
	 * @param _comm Communication interface
	 * @return List of all UIDs in the reader field or empty list
	 * @throws MssException
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException{
		// Parses the answer of readUIDs_Bytes. Byte 0 is the record count, then each record is a
		// length byte followed by that many UID bytes. Example: {2, 8, u0..u7, 8, v0..v7} has its
		// length bytes at indices 1 and 10.
		List<byte[]> lUids = new ArrayList<byte[]>();
		byte[] outdata = null;
		
		if ((outdata = ISO15693_LEGIC40.readUIDs_Bytes(_comm)) != null){
			// The count is a signed byte, so a value above 127 is negative and yields an empty
			// list.
			byte recnumber = outdata[0];
			int maxindex = 1,
				index = 0;
			
			try{
				
				for (int recind = 0; recind < recnumber; recind++){
					int len = outdata[maxindex];
					byte[] sUID = new byte[len];
					index = maxindex + 1;
					
					for (int i = 0; i < sUID.length; i++){
						sUID[i] = outdata[index];
						index++;
					}
					
					// UIDs are stored in their getInverted form, and readBytes and writeBytes
					// compare the caller's _UID against that form.
					sUID = HelperFunctions.getInverted(sUID);
					lUids.add(sUID);
					
					// Step past the length byte and the UID bytes to reach the next record's
					// length byte.
					maxindex += len + 1;
				}
			}catch (Exception e) {
				// A truncated answer throws inside the loop. It is logged, and the UIDs parsed
				// before it are still returned.
				InternalDev.devLog(e);
			}
			
		}
		
		return lUids;
	}
	
	
	/* ************************************************************************************************************************ */
	/**
	 * Function reads UIDs of all tags in the reader field. (SearchTXP)
	 * This function returns the result byte array of the CommandAnswerInfo, without separation.
	 * @param _comm Communication interface
	 * @return Byte array as CommandAnswerInfo.getData() or null in case of error
	 * @throws MssException
	 */
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException{
		CommandAnswerInfo cmdAnsInfo = LEGIC_DIRECT_OS40.searchTxp(_comm, (byte)0x01);
		
		if (cmdAnsInfo.getResult() == 0){
			
			// Byte 0 is the record count, so a successful search that finds no tag is reported as
			// null, the same as a failed command.
			if (cmdAnsInfo.getData()[0] == 0){
				return null;
			}
			else{
				return cmdAnsInfo.getData();
			}
		}
		else{
			return null;
		}
	}
	
	
	/* ************************************************************************************************************************ */
	/**
	 * Function reads one block of a Legic tag (TxpEnvelope).
	 * <p><b>Tag type 0x16:</b> Function sends (0x03, 0x23, [Block], 0x00, [Crc])</p>
	 * <p><b>Tag type 0xF5:</b> Function sends (0x23, 0x20, [UID0], ... ,[UID7], [Block], [Crc])</p>
	 * <p><b>Tag types 0x05 and 0xF9:</b> not supported</p>
	 * <p><b>Other tag types:</b> Function sends (0x03, 0x20, [Block], [Crc])</p>
	 * @param _comm Communication interface
	 * @param _address Address of block
	 * @param _uid UID of Legic tag
	 * @return The block data or null in case of error
	 * @throws MssException
	 */
	public static byte[] readBlock(CommunicationInterface _comm, byte _address, byte[] _uid) throws MssException{
		byte[] cmd = null;
		
		// Tag types 0x05 and 0xF9 leave cmd null, which ends in the WrongParameterException below.
		switch (GlobalParameters.mTagType) {
			case 0x05:
			case 0xf9:
			{
				break;
			}
			case 0x16:
			{	 
				// Four command bytes plus two CRC bytes. appendCrc16 always overwrites the last
				// two bytes of the array.
				cmd = new byte[6];
				cmd[0] = 0x03;
				cmd[1] = 0x23;				// Command
				cmd[2] = _address;			// Block
				cmd[3] = 0x00;
				ISO15693_LEGIC40.appendCrc16(cmd);
				break;
			}
			case 0xf5:
			{
				cmd = new byte[13];
				cmd[0] = 0x23;
				cmd[1] = 0x20;				// Command
				// Tag type 0xF5 addresses the tag by UID, so _uid needs at least 8 bytes or
				// arraycopy throws. 2 header bytes + 8 UID + 1 block + 2 CRC = 13.
				System.arraycopy(_uid, 0, cmd, 2, 8);
				cmd[10] = _address;			// Block
				ISO15693_LEGIC40.appendCrc16(cmd);
				break;
			}
			default:
			{
				cmd = new byte[5];
				cmd[0] = 0x03;
				cmd[1] = 0x20; 		 		// Command
				cmd[2] = _address;			// Block
				ISO15693_LEGIC40.appendCrc16(cmd);
			}
		}
		if (cmd != null){
			CommandAnswerInfo cInfo = LEGIC_DIRECT_OS40.envelope(_comm, cmd); 
			if (cInfo.getResult() == 0){
				byte[] result = cInfo.getData();
				// result[1] is the status byte, and 0 means the block was read. An answer of n + 4
				// bytes yields n block bytes.
				if (result[1] == 0){
					// strip 2 leading status bytes and 2 trailing CRC bytes
					byte[] blockdata = new byte[result.length - 2 - 2];
					System.arraycopy(result, 2, blockdata, 0, blockdata.length);
					return blockdata;
				}
			}
		}
		else{
			throw new WrongParameterException("Tag Type not supported");
		}
		
		return null;
	}
	
	
	/* ************************************************************************************************************************ */
	/**
	 * Function writes one block of a Legic tag (TxpEnvelope).
	 * <p><b>Tag type 0x07:</b> Function sends (0x43, 0x21, [Block] .. [Data], [Crc])</p>
	 * <p><b>Tag type 0xF5:</b> Function sends (0x23, 0x21, [UID0], ... ,[UID7], [Block] .. [Data], [Crc])</p>
	 * <p><b>Tag type 0x05:</b> not supported</p>
	 * <p><b>Other tag types:</b> Function sends (0x03, 0x21, [Block] .. [Data], [Crc])</p>
	 * @param _comm Communication interface
	 * @param _address Address of block
	 * @param _uid UID of Legic tag
	 * @param _data The block data
	 * @return true in case of success
	 * @throws MssException
	 */
	public static boolean writeBlock(CommunicationInterface _comm, byte _address, byte[] _uid, byte[] _data) throws MssException{
		boolean bresult = false;
		byte[] cmd = null;

		// Only 0x05 is rejected here. 0xF9 falls through to the default format. Each array is
		// header + data + 2 CRC bytes.
		switch (GlobalParameters.mTagType) {
			case 0x05:
				break;
			case 0x07:

				cmd = new byte[3 + _data.length + 2];
				cmd[0] = 0x43;
				cmd[1] = 0x21;				// Command
				cmd[2] = _address;			// Block
				System.arraycopy(_data, 0, cmd, 3, _data.length);
				ISO15693_LEGIC40.appendCrc16(cmd);

				break;
			case 0xf5:
				
				// 11 header bytes (2 command, 8 UID, 1 block) + data + 2 CRC.
				cmd = new byte[11 + _data.length + 2];
				cmd[0] = 0x23;
				cmd[1] = 0x21;				// Command
				System.arraycopy(_uid, 0, cmd, 2, 8);
				cmd[10] = _address;			// Block
				System.arraycopy(_data, 0, cmd, 11, _data.length);
				ISO15693_LEGIC40.appendCrc16(cmd);
				
				break;
			default:
				
				cmd = new byte[3 + _data.length + 2];
				cmd[0] = 0x03;
				cmd[1] = 0x21;				// Command
				cmd[2] = _address;			// Block
				System.arraycopy(_data, 0, cmd, 3, _data.length);
				ISO15693_LEGIC40.appendCrc16(cmd);
		}
		if (cmd != null){
			CommandAnswerInfo cInfo = LEGIC_DIRECT_OS40.envelope(_comm, cmd);
			if (cInfo.getResult() == 0){
				//TxpEnvelope must return 00
				byte[] result = cInfo.getData();
				if (result[1] == 0){
					bresult = true;
				}
			}
		}
		else{
			throw new WrongParameterException("Tag Type not supported");
		}
		return bresult;
	}

	
	/* ************************************************************************************************************************ */
	/**
	 * This function locks the given block.<br>
	 * Sends 03 22 [Block] [Crc].
	 * @param _comm Communication interface
	 * @param _address Address of the block that should be locked
	 * @return true in case of success
	 * @throws MssException
	 */
	public static boolean lockBlock(CommunicationInterface _comm, byte _address) throws MssException{
		boolean bresult = false;
		// The lock command is the same for every tag type, and GlobalParameters.mTagType is not
		// consulted.
		byte[] cmd = new byte[3 + 2];
		cmd[0] = 0x03;
		cmd[1] = 0x22;
		cmd[2] = _address;
		ISO15693_LEGIC40.appendCrc16(cmd);
		CommandAnswerInfo cInfo = LEGIC_DIRECT_OS40.envelope(_comm, cmd);
		
		if (cInfo != null){
			if (cInfo.getResult() == 0){
				//TxpEnvelope must return 00
				byte[] result = cInfo.getData();
				if (result[1] == 0){
					bresult = true;
				}
			}
		}
		return bresult;
	}

	
	/* ************************************************************************************************************************ */
	/**
	 * This function calculates and appends the CRC16 for LEGIC commands. It is the inverted CRC16-CCITT value.
	 * @param _command Command bytes; the last 2 bytes receive the CRC
	 */
	private static void appendCrc16(byte[] _command){
		// This is a reflected CRC-16: polynomial 0x1021 shifted right as 0x8408, start value
		// 0xFFFF, result complemented and written low byte first. It covers every byte except the
		// last two, so callers allocate two spare bytes. Example: over the ASCII bytes "123456789"
		// the value is 0x906E, appended as 0x6E, 0x90.
		int crc16 = 0xFFFF;
		
		for (int i = 0; i < (_command.length - 2); i++) {
			crc16 ^= (_command[i] & 0xFF);
			for (int j = 0; j < 8; j++) {
				if ((crc16 & 0x01) != 0) {
					crc16 = (crc16 >> 1) ^ 0x8408;
				} 
				else {
					crc16 = crc16 >> 1;
				}
			}
		}
		// ~ also flips the upper int bits, but the cast to byte keeps only the low 8.
		_command[_command.length - 2] = (byte) ~(crc16 & 0xFF);
		_command[_command.length - 1] = (byte) ~((crc16 >> 8) & 0xFF);
	}
	
	
	/* ************************************************************************************************************************ */
	/**
	 * Function reads an amount of data from a Legic Tag. It calculates the needed block index from the offset.
	 * The UID is used for addressing the correct Legic tag.
	 * @param _comm Communication interface
	 * @param _UID The UID of the Legic Tag that should be read
	 * @param _from offset of data
	 * @param _length length of data
	 * @return Data array of read data or null in case of error
	 * @throws MssException
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException{
		// The result is sized from _length up front. Bytes of the last block beyond _length are
		// dropped.
		byte[] readData = new byte[_length]; 	// data read in 
		byte addrUid = -1;

		try{
			// The tag's position in the search list is what selectTxp receives, not the UID. If
			// the UID appears twice, the last match wins.
			List<byte[]> lUids = ISO15693_LEGIC40.readUIDs(_comm);
			
			if (lUids.size() == 0){
				// With no tag in the field this returns null without calling setApplState.
				return null;
			}

			for (byte i = 0; i < lUids.size(); i++){

				if (HelperFunctions.compareBytes(_UID, lUids.get(i))){
					addrUid = i;
				}
			}
		}
		catch (Exception e) {
			// A failed search is only logged and leaves addrUid at -1, which leads to the "Wrong
			// UID" exception.
			InternalDev.devLog(e);
		}
		if (addrUid == -1){
			try{
				// From here on, each exit calls setApplState(0x02) in its own try. A failure there
				// is logged and never replaces the return value or the thrown exception.
				Reader_LEGIC.setApplState(_comm, (byte)0x02);
			} catch (Exception e) { InternalDev.devLog(e); }
			throw new WrongParameterException("Wrong UID");
		}
			
		TagParameters	tagpar = new TagParameters(GlobalParameters.mTagType);

		// Bytes to skip in the first block
		int skip = 0;

		// Example with _iblocklength 4 and _offset 1: _from 10 gives skip 2 and addrBlock 10 / 4 +
		// 1 = 3.
		if(_from % tagpar._iblocklength != 0){

			skip = _from % tagpar._iblocklength;
		}

		// calculation of block address
		int addrBlock = _from / tagpar._iblocklength + tagpar._offset;

		// Select tag
		try{
			CommandAnswerInfo cInfo = LEGIC_DIRECT_OS40.selectTxp(_comm, (byte)0x01, addrUid, (byte)0x01, (byte)0x00);

			if(cInfo.getResult() != 0){
				try{
					Reader_LEGIC.setApplState(_comm, (byte)0x02);
				} catch (Exception e) { InternalDev.devLog(e); }
				return null;			// Error in select
			}

			// The do-while reads at least one block, even for _length 0. Block addresses are
			// passed as a single byte, so addrBlock is cut to 8 bits.
			int writepos = 0;	// Position of written data

			// array for receiving of actual block
			byte[] blockread = null;

			// loop for multiple blocks
			do {
				
				// read actual block
				blockread = ISO15693_LEGIC40.readBlock(_comm, (byte)addrBlock, _UID);

				// Check for error
				if(blockread == null){
					
					// readBlock returns null on a bad status. An unsupported tag type throws
					// instead and lands in the catch below.
					try{
						Reader_LEGIC.setApplState(_comm, (byte)0x02);
					} catch (Exception e) { InternalDev.devLog(e); }
					return null;			// Error
				}

				// Loop for byte writing to target
				for (byte actbyte : blockread){
										
					// skip bytes before the offset
					if(skip > 0){
						skip--;
					}
					else{
						
						// write data
						if(writepos < _length){
							// Bytes past _length still advance writepos, which is what ends the
							// loop.
							readData[writepos] = actbyte;
						}
						
						// increase data counter
						writepos++;
					}
				}

				// increase block number
				addrBlock++;

			} while(writepos < _length);

		}
		catch (Exception e) {
			// Any exception here, including WrongParameterException from readBlock, is logged and
			// becomes null.
			InternalDev.devLog(e);

			try{
				Reader_LEGIC.setApplState(_comm, (byte)0x02);
			} catch (Exception e1) { InternalDev.devLog(e1); }
			return null;
		}

		try{
			Reader_LEGIC.setApplState(_comm, (byte)0x02);
		} catch (Exception e) { InternalDev.devLog(e); }
		return readData;
	}
	
	
	/* ************************************************************************************************************************ */
	/**
	 * Function writes data to Legic Tag. Partial blocks at the start and end are filled with data read from the tag.
	 * @param _comm Communication interface
	 * @param _UID The UID of the Legic Tag that should be written
	 * @param _from Offset of writing
	 * @param _data byte array to write
	 * @param _lock true means locking blocks
	 * @return true if writing is successful
	 * @throws MssException
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException{
		boolean bresult = false;		// result of function

		// wrdata starts as the caller's array. Padding replaces it with a new array and never
		// modifies _data.
		byte[] wrdata = _data;			// Write data
		int len = _data.length;			// Length of data

		byte addrUid = -1;

		// Read UID (check if tag is in reader field)
		try{
			List<byte[]> lUids = ISO15693_LEGIC40.readUIDs(_comm);
			
			for (byte i = 0; i < lUids.size(); i++){

				if (HelperFunctions.compareBytes(_UID, lUids.get(i))){
					addrUid = i;
				}
			}
		}
		catch (Exception e) {
			InternalDev.devLog(e);
		}
		if (addrUid == -1){
			try{
				Reader_LEGIC.setApplState(_comm, (byte)0x02);
			} catch (Exception e) { InternalDev.devLog(e); }
			throw new WrongParameterException("Wrong UID");
		}
			
		TagParameters	tagpar = new TagParameters(GlobalParameters.mTagType);

		// start offset do not fit in block. Read block
		if(_from % tagpar._iblocklength != 0){

			// Example with block length 4, _from 6 and 5 data bytes: realfrom is 4, the 2 bytes at
			// offsets 4..5 are read and prepended, giving 7 bytes written from offset 4.
			int realfrom = (_from / tagpar._iblocklength) * tagpar._iblocklength;

			// readBytes does its own search, select and setApplState, so each padding read is a
			// complete exchange with the tag.
			byte[] addbyte = ISO15693_LEGIC40.readBytes(_comm, _UID, realfrom, _from - realfrom);

			if(addbyte == null){
				try{
					Reader_LEGIC.setApplState(_comm, (byte)0x02);
				} catch (Exception e) { InternalDev.devLog(e); }
				return false; // Error in read
			}

			// add new byte array
			wrdata = new byte[addbyte.length + _data.length];
			System.arraycopy(addbyte, 0, wrdata, 0, addbyte.length);
			System.arraycopy(_data, 0, wrdata, addbyte.length, _data.length);
			len = wrdata.length;

			_from = realfrom;
		}

		// end offset do not fit in block. Read block
		if(len % tagpar._iblocklength != 0){

			// Continuing the example: len 7, realfrom 11, reallen (7 / 4 + 1) * 4 - 7 = 1. One
			// byte is read and the buffer grows to 8 bytes, two whole blocks.
			int realfrom = _from + len;
			int reallen = len / tagpar._iblocklength;
			reallen = reallen + 1;
			reallen = (reallen * tagpar._iblocklength) - len;

			byte[] addbyte = ISO15693_LEGIC40.readBytes(_comm, _UID, realfrom, reallen);
			if(addbyte == null){
				try{
					Reader_LEGIC.setApplState(_comm, (byte)0x02);
				} catch (Exception e) { InternalDev.devLog(e); }
				return false; // Error in read
			}

			// add new byte array
			byte[] newbyte = new byte[(len / tagpar._iblocklength + 1) * tagpar._iblocklength];

			System.arraycopy(wrdata, 0, newbyte, 0, wrdata.length);
			System.arraycopy(addbyte, 0, newbyte, wrdata.length, addbyte.length);

			wrdata = newbyte;
			len = newbyte.length;
		}

		
		byte addrUid1 = -1;

		// Search again UID (maybe order has changed meanwhile)
		try{
			// The padding reads end with setApplState(0x02), so the tag index is looked up and the
			// tag selected again before writing.
			List<byte[]> lUids = ISO15693_LEGIC40.readUIDs(_comm);
			
			for (byte i = 0; i < lUids.size(); i++){

				if (HelperFunctions.compareBytes(_UID, lUids.get(i))){
					addrUid1 = i;
				}
			}
		}
		catch (Exception e) {
			InternalDev.devLog(e);
		}
		if (addrUid1 == -1){
			try{
				Reader_LEGIC.setApplState(_comm, (byte)0x02);
			} catch (Exception e) { InternalDev.devLog(e); }
			throw new WrongParameterException("Wrong UID");
		}

		// Select tag
		try{
			CommandAnswerInfo cInfo = LEGIC_DIRECT_OS40.selectTxp(_comm, (byte)0x01, addrUid1, (byte)0x01, (byte)0x00);

			// A failed select resets the application state and returns false before any block is
			// written.
			if(cInfo.getResult() != 0){
				try{
					Reader_LEGIC.setApplState(_comm, (byte)0x02);
				} catch (Exception e) { InternalDev.devLog(e); }
				return false;			// Error in select
			}

			int addrBlock = _from / tagpar._iblocklength + tagpar._offset;
			int writepos = 0;
			// After padding, _from and len are block multiples, so blocks are written whole. An
			// empty _data writes no block. valid is reused, since writeBlock copies it into the
			// command.
			byte[] valid = new byte[tagpar._iblocklength];

			// loop for multiple blocks
			while(writepos < len) {
				
				// Loop for byte writing to target
				for (int i = 0; i < valid.length; i++){
					
					// write data
					if(writepos < wrdata.length){
						
						valid[i] = wrdata[writepos];
					}
					else{
						valid[i] = 0;
					}
					
					// increase data counter
					writepos++;
				}

				// write actual block
				bresult = ISO15693_LEGIC40.writeBlock(_comm, (byte)addrBlock, _UID, valid);

				// Check for error
				if(bresult == false){
					try{
						Reader_LEGIC.setApplState(_comm, (byte)0x02);
					} catch (Exception e) { InternalDev.devLog(e); }
					return false;			// Error
				}

				// Lock the written block if requested
				if(_lock){
					// Each block is locked right after its write. If a later write or lock fails,
					// the earlier blocks stay written and locked.
					bresult = ISO15693_LEGIC40.lockBlock(_comm, (byte)addrBlock);

					// Check for error
					if(bresult == false){
						try{
							Reader_LEGIC.setApplState(_comm, (byte)0x02);
						} catch (Exception e) { InternalDev.devLog(e); }
						return false;			// Error
					}
				}

				// increase block number
				addrBlock++;

			}

		}
		catch (Exception e) {
			// Any exception, including an unsupported tag type from writeBlock, is logged and
			// reported as false.
			InternalDev.devLog(e);

			try{
				Reader_LEGIC.setApplState(_comm, (byte)0x02);
			} catch (Exception e1) { InternalDev.devLog(e1); }
			return false;
		}
		
		return bresult;
	}

}
