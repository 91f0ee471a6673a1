package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.TagParameters;
import de.renrator.utils.Tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * Block and byte access to ISO15693 tags through the LEGIC_DIRECT_OS50 command set.
 * Envelope and select commands are wrapped in a TLV of type 0.
 */
public class ISO15693_LEGIC50 {
	
	
	/**
	 * Function reads UIDs of all tags in the reader field. (Search)
	 * @param _comm Communication interface
	 * @return List of all UIDs in the reader field or empty list
	 * @throws MssException
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException{
		// The answer is a list of TLVs. Each type-0 TLV holds nested TLVs, and the value of its
		// type-1 TLV is added as a UID. Entries of other types, or without a type-1 TLV, are
		// skipped.
		List<byte[]> lUids = new ArrayList<byte[]>();
		byte[] outdata = null;
		
		if ((outdata = ISO15693_LEGIC50.readUIDs_Bytes(_comm)) != null){
			
			// Split TLVs of the answers
			Tlv[] otlvs = Tlv.getTlvList(outdata);
			
			// Loop for Tlvs
			for (Tlv tlvpass : otlvs){
				
				// If TLV type 0 -> OK
				if (tlvpass.getT() == 0x00){
					
					// Split TLVs of the answer
					Tlv[] tlvs = Tlv.getTlvList(tlvpass.getV());
					
					// Search for Tlv type = 1 (UID)
					Tlv UIDtlv = Tlv.findTlvWithType(tlvs, (byte)0x01);
					
					if (UIDtlv != null){
						lUids.add(UIDtlv.getV());
					}
				}
			}
		}
		return lUids;
	}
	
	
	/* ************************************************************************************************************************ */
	/**
	 * Function reads UIDs of all tags in the reader field. (Search)
	 * This function returns the result byte array of the CommandAnswerInfo, without separation.
	 * @param _comm Communication interface
	 * @return Byte array as CommandAnswerInfo.getData() or null in case of error
	 * @throws MssException
	 */
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException{
		
		final byte[] cCmd = {	0x00,
								(byte)0x01,
								(byte)0x01
								};
		CommandAnswerInfo cmdAnsInfo = LEGIC_DIRECT_OS50.search(_comm, cCmd);
				
				
		if (cmdAnsInfo.getResult() == 0){
			
			// An empty answer means no tag was found and is reported as null, the same as a failed
			// command.
			if (cmdAnsInfo.getData().length == 0){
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
	 * Function reads one block of a Legic tag (Envelope).
	 * <p><b>Tag type 0x16:</b> Function sends (0x02, 0x23, [Block], 0x00, [Crc])</p>
	 * <p><b>Tag type 0xF5:</b> Function sends (0x22, 0x20, [UID0], ... ,[UID7], [Block], [Crc])</p>
	 * <p><b>Tag types 0x05 and 0xF9:</b> not supported</p>
	 * <p><b>Other tag types:</b> Function sends (0x02, 0x20, [Block], [Crc])</p>
	 * @param _comm Communication interface
	 * @param _address Address of block
	 * @param _uid UID of the Legic tag
	 * @return The block data or null in case of error
	 * @throws MssException
	 */
	public static byte[] readBlock(CommunicationInterface _comm, byte _address, byte[] _uid) throws MssException{
		byte[] cmd = null;
		
		// Tag types 0x05 and 0xF9 leave cmd null and end in the WrongParameterException below.
		switch (GlobalParameters.mTagType) {
			case 0x05:
			case 0xf9:
			{
				break;
			}
			case 0x16:
			{	 
				cmd = new byte[6];
				cmd[0] = 0x02;
				cmd[1] = 0x23;				// Command
				cmd[2] = _address;			// Block
				cmd[3] = 0x00;
				ISO15693_LEGIC50.appendCrc16(cmd);
				break;
			}
			case 0xf5:
			{
				cmd = new byte[13];
				cmd[0] = 0x22;
				cmd[1] = 0x20;				// Command
				// Tag type 0xF5 addresses the tag by UID, so _uid needs at least 8 bytes. 2 header
				// bytes + 8 UID + 1 block + 2 CRC = 13.
				System.arraycopy(_uid, 0, cmd, 2, 8);
				cmd[10] = _address;			// Block
				ISO15693_LEGIC50.appendCrc16(cmd);
				break;
			}
			default:
			{
				cmd = new byte[5];
				cmd[0] = 0x02;
				cmd[1] = 0x20; 		 		// Command
				cmd[2] = _address;			// Block
				ISO15693_LEGIC50.appendCrc16(cmd);
			}
		}
		
		if (cmd != null){
			// The CRC covers the unwrapped command, so appendCrc16 must run before the bytes are
			// wrapped in the type-0 TLV.
			CommandAnswerInfo cInfo = LEGIC_DIRECT_OS50.envelope(_comm, new Tlv((byte)0x00, cmd).getTlvByteArray()); 
			if (cInfo.getResult() == 0){
				byte[] result = cInfo.getData();
				// result[1] is the status byte, and 0 means success. Two leading and two trailing
				// bytes are dropped, so an answer of n + 4 bytes gives n block bytes.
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
	 * Function writes one block of a Legic tag (Envelope).
	 * <p><b>Tag type 0x07:</b> Function sends (0x42, 0x21, [Block] .. [Data], [Crc])</p>
	 * <p><b>Tag type 0xF5:</b> Function sends (0x22, 0x21, [UID0], ... ,[UID7], [Block] .. [Data], [Crc])</p>
	 * <p><b>Tag type 0x05:</b> not supported</p>
	 * <p><b>Other tag types:</b> Function sends (0x02, 0x21, [Block] .. [Data], [Crc])</p>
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

		// Only 0x05 is rejected. 0xF9 uses the default format.
		switch (GlobalParameters.mTagType) {
			case 0x05:
				break;
			case 0x07:

				cmd = new byte[3 + _data.length + 2];
				cmd[0] = 0x42;
				cmd[1] = 0x21;				// Command
				cmd[2] = _address;			// Block
				System.arraycopy(_data, 0, cmd, 3, _data.length);
				ISO15693_LEGIC50.appendCrc16(cmd);

				break;
			case 0xf5:
				
				// 11 header bytes (2 command, 8 UID, 1 block) + data + 2 CRC.
				cmd = new byte[11 + _data.length + 2];
				cmd[0] = 0x22;
				cmd[1] = 0x21;				// Command
				System.arraycopy(_uid, 0, cmd, 2, 8);
				cmd[10] = _address;			// Block
				System.arraycopy(_data, 0, cmd, 11, _data.length);
				ISO15693_LEGIC50.appendCrc16(cmd);
				
				break;
			default:
				
				cmd = new byte[3 + _data.length + 2];
				cmd[0] = 0x02;
				cmd[1] = 0x21;				// Command
				cmd[2] = _address;			// Block
				System.arraycopy(_data, 0, cmd, 3, _data.length);
				ISO15693_LEGIC50.appendCrc16(cmd);
		}
		if (cmd != null){
			CommandAnswerInfo cInfo = LEGIC_DIRECT_OS50.envelope(_comm, new Tlv((byte)0x00, cmd).getTlvByteArray());
			if (cInfo.getResult() == 0){
				//Envelope must return 00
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
	 * Sends 02 22 [Block] [Crc].
	 * @param _comm Communication interface
	 * @param _address Address of the block that should be locked
	 * @return true in case of success
	 * @throws MssException
	 */
	public static boolean lockBlock(CommunicationInterface _comm, byte _address) throws MssException{
		boolean bresult = false;
		// The lock command ignores GlobalParameters.mTagType.
		byte[] cmd = new byte[3 + 2];
		cmd[0] = 0x02;
		cmd[1] = 0x22;
		cmd[2] = _address;
		ISO15693_LEGIC50.appendCrc16(cmd);
		CommandAnswerInfo cInfo = LEGIC_DIRECT_OS50.envelope(_comm, new Tlv((byte)0x00, cmd).getTlvByteArray());
		
		if (cInfo != null){
			if (cInfo.getResult() == 0){
				//Envelope must return 00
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
		// Reflected CRC-16 with 0x8408, start value 0xFFFF, complemented and written low byte
		// first over all but the last two bytes. Example: "123456789" gives 0x906E, appended as
		// 0x6E, 0x90.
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
		// The cast to byte discards the upper bits that ~ sets.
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
		// Sized from _length, so extra bytes of the last block are dropped.
		byte[] readData = new byte[_length]; 	// data read in

		byte addrUid = -1;

		try{
			// The select below takes the tag's index in this list, not its UID. With duplicates
			// the last match wins.
			List<byte[]> lUids = ISO15693_LEGIC50.readUIDs(_comm);
			
			// No tag in the field returns null without calling setApplState.
			if (lUids.size() == 0){
				return null;
			}

			for (byte i = 0; i < lUids.size(); i++){

				if (HelperFunctions.compareBytes(_UID, lUids.get(i))){
					addrUid = i;
				}
			}
		}
		catch (Exception e) {
			// Errors are only logged. addrUid stays -1 and the "Wrong UID" exception follows.
			InternalDev.devLog(e);
		}
		if (addrUid == -1){
			try{
				// setApplState(0x02) runs in its own try, so a failure there never hides the
				// exception.
				Reader_LEGIC.setApplState(_comm, (byte)0x02);
			} catch (Exception e) { InternalDev.devLog(e); }
			throw new WrongParameterException("Wrong UID");
		}
		
		TagParameters	tagpar = new TagParameters(GlobalParameters.mTagType);

		// Bytes to skip in the first block
		int skip = 0;

		// Example with _iblocklength 4 and _offset 1: _from 10 gives skip 2 and first block 3.
		if(_from % tagpar._iblocklength != 0){

			skip = _from % tagpar._iblocklength;
		}

		// calculation of block address
		int addrBlock = _from / tagpar._iblocklength + tagpar._offset;
		

		// Select tag
		try{
			// The select parameters are wrapped in a type-0 TLV, with the list index from the
			// search as the second byte.
			CommandAnswerInfo cInfo = LEGIC_DIRECT_OS50.select(_comm, new Tlv((byte)0x00, new byte[] {(byte)0x01,
													  		addrUid,
					  										(byte)0x01,
					  										(byte)0x00 }).getTlvByteArray());

			// A failed select returns null here without calling setApplState.
			if(cInfo.getResult() != 0){
				return null;			// Error in select
			}

			// At least one block is read, even for _length 0. addrBlock is passed as one byte and
			// cut to 8 bits.
			int writepos = 0;	// Position of written data

			// array for receiving of actual block
			byte[] blockread = null;

			// loop for multiple blocks
			do {
				
				// read actual block
				blockread = ISO15693_LEGIC50.readBlock(_comm, (byte)addrBlock, _UID);

				// Check for error
				if(blockread == null){
					
					// readBlock gives null on a bad status. An unsupported tag type throws and is
					// caught below.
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
							// Bytes past _length still count, which ends the loop.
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
			// Any exception becomes null after the state reset.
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
	 * @return true in case of success
	 * @throws MssException
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException{
		boolean bresult = false;		// result of function

		// Padding replaces wrdata with a new array, so the caller's _data is never changed.
		byte[] wrdata = _data;			// Write data
		int len = _data.length;			// Length of data

		byte addrUid = -1;

		// Read UID (check if tag is in reader field)
		try{
			List<byte[]> lUids = ISO15693_LEGIC50.readUIDs(_comm);
			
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

			// Example with block length 4, _from 6 and 5 bytes: realfrom 4, the 2 bytes at offsets
			// 4..5 are read and prepended, giving 7 bytes from offset 4.
			int realfrom = (_from / tagpar._iblocklength) * tagpar._iblocklength;

			// readBytes searches, selects and resets the state on its own, so the selection from
			// before is not kept.
			byte[] addbyte = ISO15693_LEGIC50.readBytes(_comm, _UID, realfrom, _from - realfrom);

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

			// Continuing: len 7, realfrom 11, reallen (7 / 4 + 1) * 4 - 7 = 1. The buffer becomes
			// 8 bytes, two whole blocks.
			int realfrom = _from + len;
			int reallen = len / tagpar._iblocklength;
			reallen = reallen + 1;
			reallen = (reallen * tagpar._iblocklength) - len;

			byte[] addbyte = ISO15693_LEGIC50.readBytes(_comm, _UID, realfrom, reallen);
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
			// Because the padding reads reset the application state, the index is searched again
			// and the tag reselected before writing.
			List<byte[]> lUids = ISO15693_LEGIC50.readUIDs(_comm);
			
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
			CommandAnswerInfo cInfo = LEGIC_DIRECT_OS50.select(_comm, new Tlv((byte)0x00, new byte[] {(byte)0x01,
					  		addrUid1,
							(byte)0x01,
							(byte)0x00 }).getTlvByteArray());

			// A failed select returns false here without calling setApplState.
			if(cInfo.getResult() != 0){
				return false;			// Error in select
			}

			int addrBlocknr = _from / tagpar._iblocklength + tagpar._offset;
			int writepos = 0;
			// Blocks are whole after padding. An empty _data writes no block. valid is reused
			// because writeBlock copies it.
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
				bresult = ISO15693_LEGIC50.writeBlock(_comm, (byte)addrBlocknr, _UID, valid);

				// Check for error
				if(bresult == false){
					try{
						Reader_LEGIC.setApplState(_comm, (byte)0x02);
					} catch (Exception e) { InternalDev.devLog(e); }
					return false;			// Error
				}

				// Lock the written block if requested
				if(_lock){
					// Each block is locked right after its write, so on a later failure the
					// earlier blocks stay written and locked.
					bresult = ISO15693_LEGIC50.lockBlock(_comm, (byte)addrBlocknr);

					// Check for error
					if(bresult == false){
						try{
							Reader_LEGIC.setApplState(_comm, (byte)0x02);
						} catch (Exception e) { InternalDev.devLog(e); }
						return false;			// Error
					}
				}

				// increase block number
				addrBlocknr++;

			}

		}
		catch (Exception e) {
			// Exceptions, including an unsupported tag type from writeBlock, are logged and become
			// false.
			InternalDev.devLog(e);

			try{
				Reader_LEGIC.setApplState(_comm, (byte)0x02);
			} catch (Exception e1) { InternalDev.devLog(e1); }
			return false;
		}
		
		// The success path also resets the application state before returning.
		try{
			Reader_LEGIC.setApplState(_comm, (byte)0x02);
		} catch (Exception e) { InternalDev.devLog(e); }
		return bresult;
	}
	
}
