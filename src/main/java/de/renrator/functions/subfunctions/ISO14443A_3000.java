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
 * Stateless helpers: every method talks to the reader through the given interface, and the UID
 * reads set the global GlobalParameters.mTagType.
 */
public class ISO14443A_3000 {
	/**
	 * reads the UID of a ISO14443A transponder in range
	 * @param _comm The interface object to communicate with the microReader
	 * @return the UID of the ISO14443A chip, null if none is in range
	 * @throws MssException
	 */
	public static byte[] readUID (CommunicationInterface _comm) throws MssException {
		//COMMAND: 0xC8
				
		byte[] toSend, received;
		
		// Command 0xC8 carries no parameters or data, so the frame holds only the command byte.
		toSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xC8, null, null, null);
		
		if ((received = _comm.sendAndReceive(toSend, _comm.isBtInterface(), false)) != null){ 
			// On success the tag type is set to 247 before returning. readBytes and writeBytes
			// build TagParameters from that global, so it must be set before they work out block
			// length and offset.
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(received) == 0){
				GlobalParameters.mTagType = 247;
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(received);
			}
			// Result 36 is reported as null, meaning no tag. Any other non-zero result becomes a
			// ReaderErrorException carrying that code.
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(received) == 36)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
		}
		else
			throw new CommunicationException();
	}

	/**
	 * reads a block of a ISO14443A transponder using the microReader protocol
	 * @param _comm The interface object to communicate with the microReader
	 * @param _address the address of the block You want to read
	 * @return the bytes read, or null if no transponder is in range 
	 * @throws MssException
	 */
	public static byte[] readBlock (CommunicationInterface _comm, byte _address) throws MssException {
		//COMMAND: 0xC9
						
		byte[] temp = {_address}, received;
		
		// The block address is passed as a single byte, so callers must already have added the
		// user-memory offset.
		if ((received = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xC9, null, temp, null), _comm.isBtInterface(), false)) != null){ 
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(received) == 0)
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(received);		
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(received) == 36)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Reads a block of a ISO14443A-transponder using a transparent command set.<br>
	 * Sends the Mifare read command (0x30) for the given address.
	 * @param _comm The interface object to communicate with the microReader
	 * @param _address The number (address) of the block You want to read
	 * @return the bytes answered by the transponder
	 * @throws MssException
	 */
	public static byte[] readBlock_transparent (CommunicationInterface _comm, byte _address) throws MssException{
		byte[] RC2, received;
		
		// This sends the raw address with no user-memory offset added. A null answer from execute
		// becomes an exception, so this never returns null.
		RC2 = new byte[]{(byte) 0b00110000, _address}; //30 = Mifare read block
		
		if ((received = Transparent_3000.execute(_comm, (byte) 0b0000_0010, (byte) 0b0000_0010, (byte) 0b0000_0010, (byte) 0b0000_0010, (byte) 0b0000_0000, (byte) 0b0000_1010, null, RC2)) != null)
			return received;
		else
			throw new CommunicationException();
	}
	
	/**
	 * Writes a block of a ISO14443A-transponder using the microReader protocol.<br>
	 * @param _comm The interface object to communicate with the microReader
	 * @param _address the address of the block You want to write
	 * @param _data the bytes to write in the corresponding block
	 * @return true if success, false if no transponder is in range
	 * @throws MssException 
	 */
	public static boolean writeBlock (CommunicationInterface _comm, byte _address, byte[] _data) throws MssException {
		//COMMAND: 0xCA
				
		byte[] temp = {_address}, received;
		
		if ((received = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xCA, null, temp, _data), _comm.isBtInterface(), false)) != null){ 
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(received) == 0)
				return true;	
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(received) == 36)
				return false;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Writes a block of a ISO14443A-transponder using a transparent command set<br>
	 * Sends the Mifare write command (0xA2) for the given address.<br>
	 * Only the first 4 bytes of _data are written. If _data is null or contains less than 4 bytes
	 * an IllegalArgumentException will throw.
	 * @param _comm The interface object to communicate with the microReader
	 * @param _address the address of the block to write
	 * @param _data The bytes to write
	 * @return <code>byte[]</code> that contains the answer of the transponder
	 * @throws MssException 
	 */
	public static byte[] writeBlock_transparent (CommunicationInterface _comm, byte _address, byte[] _data) throws MssException{
		byte[] RC2, received;
				
		// Checked before building RC2 so a short array fails with a clear message instead of an
		// index error. Bytes beyond the fourth are ignored.
		if ((_data == null))
			throw new IllegalArgumentException("\"_data\" cannot be null");
		else if (_data.length < 4)
			throw new IllegalArgumentException("Not enough bytes to write");

		// Frame layout: 0xA2, the address, then exactly four data bytes (one 4-byte page).
		RC2 = new byte[] {  (byte)0xA2, //mifare write block
							_address,
							_data[0], 
							_data[1], 
							_data[2], 
							_data[3]};
		
		if ((received = Transparent_3000.execute(_comm, (byte) 0b0000_0010, (byte) 0b0000_0010, (byte) 0b0000_0010, (byte) 0b0000_0000, (byte) 0b0000_0000, (byte) 0b0000_1010, null, RC2)) != null)
			return received;
		else
			throw new CommunicationException();
	}
	
	/**
	 * Reads consecutive bytes out of a ISO14443A chip in range.<br>
	 * keep in mind You will read the raw bytes, not the ASCII.
	 * @param _comm The interface object to communicate with the microReader
	 * @param _UID The UID of the chip You want to read from.<br>
	 * If the chip in range has not the correct UID this function will throw an Exception
	 * @param _from The position within the chip where to start reading the bytes
	 * @param _length the number of bytes to read out of the chip
	 * @return <code>byte[]</code> containing the read bytes from the chip, null if no transponder is in range
	 * @throws MssException
	 */
	public static byte[] readBytes (CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException {
		int counter, tempLength;
		int tempOffset;
		byte[] read;
		byte[] ret = new byte[_length];
		
		// The UID check runs first so reads only go to the intended tag. It also sets mTagType,
		// which the TagParameters below depend on.
		if ((read = ISO14443A_3000.readUID(_comm)) == null)
			return null;
		
		if (_UID.length != read.length)
			throw new WrongParameterException("Wrong UID");
		
		for(int i = 0; i < _UID.length; i++){
			if (_UID[i] != read[i])
				throw new WrongParameterException("Wrong UID");
		}

		TagParameters params = new TagParameters(GlobalParameters.mTagType);
		
		// Example with block length 4: _from 6 gives tempOffset 2 and a first block of offset + 1,
		// so the first two bytes of that block are skipped.
		tempOffset = 0;
		tempLength = params._iblocklength;
		
		//number of leading bytes to skip in the first block read
		if (_from%tempLength != 0)
			tempOffset = _from%tempLength;
		
		//start reading at the block containing _from, behind the offset of the user-mem (depending on the chiptype)
		int from = params._offset + _from/tempLength;
		
		counter = 0;
				
		// The address advances by 4 per read, so every answer must cover exactly four blocks.
		// Losing the tag mid-read ends the loop and returns null, discarding the partial data.
		while ((read = ISO14443A_3000.readBlock(_comm, (byte)from)) != null)
		{ 
			for (byte bite : read)
			{
				if (tempOffset > 0){
					--tempOffset;
				}
				else{
					// Bytes past _length in the last answer are still counted but not stored, so
					// the counter can exceed _length.
					if (counter < _length){
						ret[counter] = bite;
					}
					
					++counter;
				}
			}
			
			from += 4; //next block to read
			
			if (counter >= _length)
				return ret;
		}
		
		return null;
	}
	
	/**
	 * Reads consecutive bytes out of a ISO14443A chip in range using the transparent read command.<br>
	 * keep in mind You will read the raw bytes, not the ASCII.
	 * @param _comm The interface object to communicate with the microReader
	 * @param _UID The UID of the chip You want to read from.<br>
	 * If the chip in range has not the correct UID this function will throw an Exception
	 * @param _from The position within the chip where to start reading the bytes
	 * @param _length the number of bytes to read out of the chip
	 * @return <code>byte[]</code> containing the read bytes from the chip, null if no transponder is in range
	 * @throws MssException
	 */
	public static byte[] readBytes_transparent (CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException {
		int counter, tempLength;
		int tempOffset;
		byte[] read;
		byte[] ret = new byte[_length];
		
		if ((read = ISO14443A_3000.readUID(_comm)) == null)
			return null;
		
		if (_UID.length != read.length)
			throw new WrongParameterException("Wrong UID");
		
		for(int i = 0; i < _UID.length; i++){
			if (_UID[i] != read[i])
				throw new WrongParameterException("Wrong UID");
		}

		TagParameters params = new TagParameters(GlobalParameters.mTagType);
		
		tempOffset = 0;
		tempLength = params._iblocklength;
		
		//number of leading bytes to skip in the first block read
		if (_from%tempLength != 0)
			tempOffset = _from%tempLength;
		
		//start reading at the block containing _from, behind the offset of the user-mem (depending on the chiptype)
		int from = params._offset + _from/tempLength;
		
		counter = 0;
				
		// readBlock_transparent throws instead of returning null, so this loop ends only by
		// returning or by an exception. Here null comes only from the UID check.
		while(true)
		{ 
			byte[] temp = ISO14443A_3000.readBlock_transparent(_comm, (byte)from);
		
			for (byte bite : temp)
			{
				if (tempOffset > 0){
					--tempOffset;
				}
				else{
					if (counter < _length){
						ret[counter] = bite;
					}
					
					++counter;
				}
			}
			
			from += 4; //next block to read
			
			if (counter >= _length)
				return ret;
		}
	}
	
	
	/**
	 * Writes consecutive bytes in a ISO14443A chip in range.<br>
	 * If the data does not start or end at a block boundary, the missing bytes of the first and last block
	 * are read from the chip and written again.<br>
	 * The function checks if the UID You gave corresponds to the one of the tag in range.
	 * @param _comm The interface object to communicate with the microReader
	 * @param _UID the UID of the chip You want to write to
	 * @param _from the offset, the byte-position within the chip, from where to start writing
	 * @param _data the data you want to write
	 * @param _lock locking is not supported, a WrongParameterException is thrown if set to true
	 * @return true if writing was successful, false if no transponder is in range
	 * @throws MssException 
	 */
	public static boolean writeBytes (CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException{
		if (_lock){
			throw new WrongParameterException("Lock not supported.");
		}
		
		byte[] read, curBlock;
		int curPos;
		// new_data and real_startposition start as the caller's values. They are replaced only
		// when the start or end is not block-aligned.
		byte[] new_data = _data;
		int real_startposition = _from;
		
		//check if the tag in range is the intended one
		if ((read = ISO14443A_3000.readUID(_comm)) == null)
			return false;
		
		if (_UID.length != read.length)
			throw new WrongParameterException("Wrong UID");
		
		for(int i = 0; i < _UID.length; i++){
			if (_UID[i] != read[i])
				throw new WrongParameterException("Wrong UID");
		}

		//block length and user-mem offset depend on the type of the tag in range
		TagParameters params = new TagParameters(GlobalParameters.mTagType);

		//if from does not start at a block-boundary we have to correct new_data and real_startposition
		//so the first block to write does contain the correct content in front of the new data
		if (_from % params._iblocklength != 0){
			//make from a block boundary
			int nearestBlockStart = (_from / params._iblocklength) * params._iblocklength;
			
			//calculate the length
			int correctionLength = _from - nearestBlockStart;
			
			//read the missing leading bytes
			//the read length is _from - nearestBlockStart == correctionLength
			byte[] correctionBytes = readBytes(_comm, _UID, nearestBlockStart, correctionLength);
			// If the tag leaves during the correction read, nothing has been written yet and false
			// is returned.
			if (correctionBytes == null){
				return false;
			}
			
			//concat old bytes with new bytes to set
			byte[] new_dataWithLeadingOldBytes = new byte[correctionBytes.length + _data.length];
			System.arraycopy(correctionBytes, 0, new_dataWithLeadingOldBytes, 0, correctionBytes.length);
			System.arraycopy(_data, 0, new_dataWithLeadingOldBytes, correctionBytes.length, _data.length);
			
			new_data = new_dataWithLeadingOldBytes;
			real_startposition = nearestBlockStart; //the data now starts at the block boundary
		}
		
		//if new_data does not end at a block-boundary we have to correct new_data
		//so the last block to write does contain the correct content behind the new data
		if (new_data.length % params._iblocklength != 0){
			//make from a block boundary
			int nearestBlockEnd = (new_data.length / params._iblocklength + 1) * params._iblocklength;
			
			//calculate the length
			int correctionLength = nearestBlockEnd - new_data.length;
			
			//read the missing trailing bytes
			//the read length is correctionLength
			int trailingFrom = real_startposition + new_data.length;
			// Example with block length 4: _from 6 and 5 data bytes give 2 leading old bytes, then
			// 7 bytes starting at 4. 7 % 4 = 3, so nearestBlockEnd is 8 and 1 trailing byte is
			// read from position 11. The result is 8 bytes, i.e. two full blocks.
			byte[] correctionBytes = readBytes(_comm, _UID, trailingFrom , correctionLength);
			if (correctionBytes == null){
				return false;
			}
			
			//concat old bytes with new bytes to set
			byte[] new_dataWithLeadingOldBytes = new byte[nearestBlockEnd];
			System.arraycopy(new_data, 0, new_dataWithLeadingOldBytes, 0, new_data.length);
			System.arraycopy(correctionBytes, 0, new_dataWithLeadingOldBytes, new_data.length, correctionBytes.length);
			
			new_data = new_dataWithLeadingOldBytes;
		}
		
		//if new_data and startposition is set correctly so we can forget about
		//the original start position and new_data and use the strictly block-aligned versions.
		_from = real_startposition;
		_data = new_data;
		
		//start writing at the specified block, behind the offset of the user-mem (depending on the chiptype)
		int to = params._offset + _from/params._iblocklength;
		// allWrittenBytes also counts zero-filled positions, so the loop stops after the block
		// holding the last data byte.
		int allWrittenBytes = 0;
		
		curBlock = new byte[params._iblocklength]; //size of one block
		
		while (allWrittenBytes < _data.length)
		{ //repeating the following steps for each block you want the data to be written
			//fill the buffer with the data
			for (curPos = 0; curPos < curBlock.length; ++curPos){
				//one block is filled with actual data if there are bytes to write in _data
				if (allWrittenBytes < _data.length){
					curBlock[curPos] = _data[allWrittenBytes];
				}
				else{ //there are no bytes to write => we have to fill remaining block bytes with dummy data
					curBlock[curPos] = 0;
				}
				
				++allWrittenBytes;
			}
			
			//call the writeBlock function for the acutal block to write
			// If a write fails midway, the earlier blocks stay written and false is returned.
			if (!ISO14443A_3000.writeBlock(_comm, (byte)to, curBlock))
				return false;
			
			// Writes go one block address at a time, unlike the reads, which step by 4.
			++to; //next block
		}
		return true;
	}
	
	/**
	 * Writes consecutive bytes in a ISO14443A chip in range.<br>
	 * If the data does not start or end at a block boundary, it is completed with a block
	 * read with the transparent read command.<br>
	 * The function checks if the UID You gave corresponds to the one of the tag in range.
	 * @param _comm The interface object to communicate with the microReader
	 * @param _UID the UID of the chip You want to write to
	 * @param _from the offset, the byte-position within the chip, from where to start writing
	 * @param _data the data You want to write
	 * @param _lock locking is not supported, a WrongParameterException is thrown if set to true
	 * @return true if writing was successful, false if no transponder is in range
	 * @throws MssException 
	 */
	public static boolean writeBytes_transparent (CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException{
		// The lock check comes before any reader traffic, so a rejected call sends nothing.
		if (_lock){
			throw new WrongParameterException("Lock not supported.");
		}
		
		byte[] read, curBlock;
		int curPos;
		byte[] new_data = _data;
		int real_startposition = _from;
		
		//check if the tag in range is the intended one
		if ((read = ISO14443A_3000.readUID(_comm)) == null)
			return false;
		
		if (_UID.length != read.length)
			throw new WrongParameterException("Wrong UID");
		
		for(int i = 0; i < _UID.length; i++){
			if (_UID[i] != read[i])
				throw new WrongParameterException("Wrong UID");
		}

		//block length and user-mem offset depend on the type of the tag in range
		TagParameters params = new TagParameters(GlobalParameters.mTagType);

		//if from does not start at a block-boundary we have to correct new_data and real_startposition
		//so the first block to write does contain the correct content in front of the new data
		if (_from % params._iblocklength != 0){
			//make from a block boundary
			int nearestBlockStart = (_from / params._iblocklength) * params._iblocklength;
			
			//read the block containing _from and put its leading bytes in front of the new data
			byte[] correctionBytes = readBlock_transparent(_comm, (byte)(params._offset + _from/params._iblocklength));
			correctionBytes = Arrays.copyOf(correctionBytes, _from - nearestBlockStart);
			
			//concat old bytes with new bytes to set
			byte[] new_dataWithLeadingOldBytes = new byte[correctionBytes.length + _data.length];
			System.arraycopy(correctionBytes, 0, new_dataWithLeadingOldBytes, 0, correctionBytes.length);
			System.arraycopy(_data, 0, new_dataWithLeadingOldBytes, correctionBytes.length, _data.length);
			
			new_data = new_dataWithLeadingOldBytes;
			real_startposition = nearestBlockStart; //the data now starts at the block boundary
		}
		
		//if new_data does not end at a block-boundary we have to correct new_data
		//so the last block to write does contain the correct content behind the new data
		if (new_data.length % params._iblocklength != 0){
			//make from a block boundary
			int nearestBlockEnd = (new_data.length / params._iblocklength + 1) * params._iblocklength;
			
			//read the block containing the end of the new data
			int trailingFrom = real_startposition + new_data.length;
			byte[] correctionBytes = readBlock_transparent(_comm, (byte)(params._offset + trailingFrom/params._iblocklength));
			correctionBytes = Arrays.copyOfRange(correctionBytes, trailingFrom % params._iblocklength, params._iblocklength);
			
			//concat old bytes with new bytes to set
			byte[] new_dataWithLeadingOldBytes = new byte[nearestBlockEnd];
			System.arraycopy(new_data, 0, new_dataWithLeadingOldBytes, 0, new_data.length);
			System.arraycopy(correctionBytes, 0, new_dataWithLeadingOldBytes, new_data.length, correctionBytes.length);
			
			new_data = new_dataWithLeadingOldBytes;
		}
		
		//if new_data and startposition is set correctly so we can forget about
		//the original start position and new_data and use the strictly block-aligned versions.
		_from = real_startposition;
		_data = new_data;
		
		//start writing at the specified block, behind the offset of the user-mem (depending on the chiptype)
		int to = params._offset + _from/params._iblocklength;
		int allWrittenBytes = 0;
		
		curBlock = new byte[params._iblocklength]; //size of one block
		
		while (allWrittenBytes < _data.length)
		{ //repeating the following steps for each block You want the data to be written
			//fill the buffer with the data
			for (curPos = 0; curPos < curBlock.length; ++curPos){
				//one block is filled with actual data if there are bytes to write in _data
				if (allWrittenBytes < _data.length){
					curBlock[curPos] = _data[allWrittenBytes];
				}
				else{ //there are no bytes to write => we have to fill remaining block bytes with dummy data
					curBlock[curPos] = 0;
				}
				
				++allWrittenBytes;
			}
			
			//call the transparent writeBlock function for the acutal block to write
			ISO14443A_3000.writeBlock_transparent(_comm, (byte)to, curBlock);
			
			++to; //next block
		}
		return true;
	}
	
	/**
	 * Reads UID and SAK of a ISO14443A transponder running through the cascade levels of the anticollision sequence
	 * @param _comm The interface object to communicate with the microReader
	 * @return UID (4, 7 or 10 bytes) and SAK of the transponder
	 * @throws MssException 
	 */
	public static ISO14443A_UidSak readUidSak(CommunicationInterface _comm) throws MssException {
		// Walks ISO 14443-3 cascade levels 1 to 3. The UID is 4, 7 or 10 bytes depending on where
		// the SAK stops the cascade.
		byte[] response, command;
		byte[] fullUid;
		byte[] rc1;
		byte[] rc2;
		
		//step 1 : REQA
		
		rc1 = new byte[] { 0b00000111, 0 };
		// REQA (0x26) is a 7-bit short frame. This is the only call here that passes rc1.
		command = new byte[] { 0x26 };
		response = Transparent_3000.execute(_comm, (byte)0b00000010, (byte)0b00000010, (byte)0b00000000, (byte)0b00000000, (byte)0b00000000, (byte)0b00001010, rc1, command);
		
		// Only a null answer is checked here, so the ATQA content is not evaluated.
		if (response == null)
			throw new CommunicationException();
		
		//step 2 : first ANTICOLLISION (cascade level 1)
		command = new byte[] { (byte)0b10010011, 0x20 };
		//-> returns 4 UID bytes and BCC
		response = Transparent_3000.execute(_comm, (byte)0b00000010, (byte)0b00000010, (byte)0b00000000, (byte)0b00000000, (byte)0b00000000, (byte)0b00001010, null, command);
		
		// An anticollision answer must be 4 bytes plus BCC. Any other length is reported as error
		// 36, the same code as no tag.
		if (response == null)
			throw new CommunicationException();
		else if (response.length != 5)
			throw new ReaderErrorException(36);

		fullUid = new byte[4];
		System.arraycopy(response, 0, fullUid, 0, 4);
				
		//step 3 : first SELECT
		rc2 = new byte[response.length+2];
		// SELECT frame: SEL, NVB 0x70 (seven bytes sent), then the 4 bytes and BCC exactly as
		// received, 7 bytes in all.
		rc2[0] = (byte)0b10010011;
		rc2[1] = 0x70;
		System.arraycopy(response, 0, rc2, 2, response.length);
		//-> returns SAK
		
		response = Transparent_3000.execute(_comm, (byte)0b00000010, (byte)0b00000010, (byte)0b00000010, (byte)0b00000010, (byte)0b00000000, (byte)0b00001010, null, rc2);
		
		// Only a SAK equal to exactly 0x04 continues to the next level. Any other value returns
		// the 4 bytes read so far as the UID.
		if (response == null)
			throw new CommunicationException();
		else if (response[0] != 0x04)
			return new ISO14443A_UidSak(fullUid, response[0]);
		//SAK 0x04: UID not complete, continue with the next cascade level
		
		//step 4 : second ANTICOLLISION (cascade level 2)
		command = new byte[] { (byte)0b10010101, 0x20 };
		//-> returns 4 UID bytes and BCC
		response = Transparent_3000.execute(_comm, (byte)0b00000010, (byte)0b00000010, (byte)0b00000000, (byte)0b00000000, (byte)0b00000000, (byte)0b00001010, null, command);
		
		if (response == null)
			throw new CommunicationException();
		else if (response.length != 5)
			throw new ReaderErrorException(36);
		
		// In a cascaded UID the first byte of level 1 is the cascade tag. Example: CT u0 u1 u2
		// then u3 u4 u5 u6 becomes u0..u6.
		fullUid = Arrays.copyOf(fullUid, 7);
		//drop the cascade tag in front of the first UID bytes
		System.arraycopy(fullUid, 1, fullUid, 0, 3);
		
		//copy uid byte 0 to 3 into fullUid
		System.arraycopy(response, 0, fullUid, 3, 4);
				
		//step 5 : second SELECT
		rc2 = new byte[response.length+2];
		// Same frame layout as the first SELECT, with the level-2 select code.
		rc2[0] = (byte)0b10010101;
		rc2[1] = 0x70;
		System.arraycopy(response, 0, rc2, 2, response.length);
		//-> returns SAK
		
		response = Transparent_3000.execute(_comm, (byte)0b00000010, (byte)0b00000010, (byte)0b00000010, (byte)0b00000010, (byte)0b00000000, (byte)0b00001010, null, rc2);
		
		if (response == null)
			throw new CommunicationException();
		else if (response[0] != 0x04)
			return new ISO14443A_UidSak(fullUid, response[0]);
		//SAK 0x04: UID not complete, continue with the next cascade level
		
		//step 6 : third ANTICOLLISION (cascade level 3)
		command = new byte[] { (byte)0b10010111, 0x20 };
		//-> returns 4 UID bytes and BCC
		response = Transparent_3000.execute(_comm, (byte)0b00000010, (byte)0b00000010, (byte)0b00000000, (byte)0b00000000, (byte)0b00000000, (byte)0b00001010, null, command);
		
		if (response == null)
			throw new CommunicationException();
		else if (response.length != 5)
			throw new ReaderErrorException(36);
		
		// Level 2 also began with a cascade tag at index 3. Shifting indices 4..6 down leaves
		// u0..u5, and level 3 fills indices 6..9.
		fullUid = Arrays.copyOf(fullUid, 10);
		//drop the cascade tag of the second cascade level
		System.arraycopy(fullUid, 4, fullUid, 3, 3);
		
		//copy uid byte 0 to 3 into fullUid
		System.arraycopy(response, 0, fullUid, 6, 4);
		
		//step 7 : third SELECT
		rc2 = new byte[response.length+2];
		rc2[0] = (byte)0b10010111;
		rc2[1] = 0x70;
		System.arraycopy(response, 0, rc2, 2, response.length);
		//-> returns SAK
		
		response = Transparent_3000.execute(_comm, (byte)0b00000010, (byte)0b00000010, (byte)0b00000010, (byte)0b00000010, (byte)0b00000000, (byte)0b00001010, null, rc2);
		
		// The third level is final, so its SAK is returned without checking for 0x04.
		if (response == null)
			throw new CommunicationException();
		else
			return new ISO14443A_UidSak(fullUid, response[0]);
	}



	/**
	 * Reads all tags in range with command 0xC0. Result 36 gives null rather than an empty list.
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException{
		byte[] received, toSend;
		
		toSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xC0, null, null, null);
		
		if ((received = _comm.sendAndReceive(toSend, _comm.isBtInterface(), false)) != null){ 
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(received) == 0){
				int cardsFound = 0;
				List<byte[]> ret = new ArrayList<byte[]>();

				received = RFIDFunctions_3000.mProtocol_3000.getDataBytes(received);
				if (received != null){
					//first byte: number of UIDs, then each UID preceded by its length
					cardsFound = (int)received[0];
					// Layout: a count byte, then each UID as a length byte followed by that many
					// bytes. Example: 2, 4, a b c d, 7, seven bytes gives two UIDs.
					int offset = 1;
					
					for (int i = 0; i < cardsFound; ++i)
					{
						byte[] UID = Arrays.copyOfRange(received, offset+1, offset+received[offset]+1);
						ret.add(UID);
						offset += received[offset]+1;
					}
					
					return ret;
				}
				// A success result with no data bytes is treated as a communication failure.
				throw new CommunicationException();
			}
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(received) == 36)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(received));
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Wraps command 0xC1. _commandType is sent as the first parameter byte and _commandParameters
	 * as data. Result 36 returns null.
	 */
	public static byte[] executeISO14443A(CommunicationInterface _comm, byte _commandType, byte[] _commandParameters) throws MssException{
		byte[] toSend, tmp;
		
		tmp = new byte[]{_commandType};
		toSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xC1, null, tmp, _commandParameters);
		
		if ((tmp = _comm.sendAndReceive(toSend, _comm.isBtInterface(), false)) != null){ 
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(tmp) == 0){
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(tmp);
			}
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(tmp) == 36)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(tmp));
		}
		else
			throw new CommunicationException();
	}
	
	public static boolean select(CommunicationInterface _comm, byte[] _uidBytes) throws MssException{
		byte[] toSend;
		
		// The UID is sent prefixed by its length byte.
		toSend = new byte[_uidBytes.length+1];
		toSend[0] = (byte)_uidBytes.length;
		System.arraycopy(_uidBytes, 0, toSend, 1, _uidBytes.length);
		
		// False here also covers result 36, which comes back as null.
		if (executeISO14443A(_comm, (byte) 0x00, toSend) != null)
			return true;
		else
			return false;
	}
	
	public static byte[] selectedReadBlocks(CommunicationInterface _comm, byte _blockNum) throws MssException{
		byte[] toSend;
		
		toSend = new byte[] {_blockNum};
		
		return executeISO14443A(_comm, (byte) 0x60, toSend);
	}
	
	public static boolean selectedWriteBlock(CommunicationInterface _comm, byte _blockNum, byte[] _toWrite) throws MssException{
		byte[] toSend;
		
		// Exactly four bytes are required, unlike writeBlock_transparent, which accepts longer
		// arrays.
		if (_toWrite.length != 4)
			throw new IllegalArgumentException("Block length is 4");

		toSend = new byte[_toWrite.length+1];
		toSend[0] = _blockNum;
		System.arraycopy(_toWrite, 0, toSend, 1, _toWrite.length);
		
		if (executeISO14443A(_comm, (byte) 0x80, toSend) != null)
			return true;
		else
			return false;
	}
	
	public static boolean selectedHalt(CommunicationInterface _comm) throws MssException{
		if (executeISO14443A(_comm, (byte) 0xE0, null) != null)
			return true;
		else
			return false;
	}
	
	public static boolean selectClose(CommunicationInterface _comm) throws MssException{
		if (executeISO14443A(_comm, (byte) 0xF0, null) != null)
			return true;
		else
			return false;
	}
}
