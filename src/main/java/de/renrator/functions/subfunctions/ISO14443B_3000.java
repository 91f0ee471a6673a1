/*
 * Talks to ISO 14443 B tags through the reader. Each command frame is built by the shared
 * RFIDFunctions_3000.mProtocol_3000 object and sent over the given connection, and the reply's
 * result byte is mapped the same way everywhere: 0 is success, 36 gives false or null, any other
 * value throws ReaderErrorException, and no reply throws CommunicationException. Block access is
 * addressed by zone and block, and readLinear and writeLinear turn a linear block number into that
 * pair. readBytes and writeBytes first check the tag's UID, which also sets the global tag type
 * that supplies the block geometry, and then read or write whole blocks.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagParameters;

public class ISO14443B_3000 {

	/**
	 * Sends command 0xCC with no parameters. The block methods below call it but ignore its
	 * boolean result.
	 */
	public static boolean activate(CommunicationInterface _comm)
			throws MssException {
		byte[] byteAnswer = _comm.sendAndReceive(
						RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xCC,
								null, null, null) ,
								_comm.isBtInterface(), false);
		if (byteAnswer != null) {
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteAnswer) == 0) {
				return true;
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteAnswer) == 36) {
				return false;
			} else {
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000
						.getResultByte(byteAnswer));
			}
		} else
			throw new CommunicationException();
	}

	/**
	 * The zone goes out as a single byte, so only its low 8 bits reach the reader. readBlock32 and
	 * writeBlock32 stop early when this returns false.
	 */
	public static boolean setActiveZone(CommunicationInterface _comm,
			int _zone) throws MssException {
		byte[] btParam={(byte) _zone};
		
		byte[] byteAnswer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) 0xCD, null,btParam, null),
				_comm.isBtInterface(), false);
				if (byteAnswer != null) {
					if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteAnswer) == 0) {
						return true;
					} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteAnswer) == 36) {
						return false;
					} else {
						throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000
								.getResultByte(byteAnswer));
					}
				} else
					throw new CommunicationException();
	}

	/**
	 * On success this also sets GlobalParameters.mTagType to 250. readBytes and writeBytes then
	 * build TagParameters from that value, so this call must come first.
	 */
	public static byte[] readUID(CommunicationInterface _comm)
			throws MssException {
		byte[] btParam={(byte) 00};
		
		byte[] byteAnswer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) 0xCB, null,btParam, null),
				_comm.isBtInterface(), false);
				if (byteAnswer != null) {
					if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteAnswer) == 0) {
						GlobalParameters.mTagType=250;
						return RFIDFunctions_3000.mProtocol_3000.getDataBytes(byteAnswer);
					} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteAnswer) == 36) {
						return null;
					} else {
						throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000
								.getResultByte(byteAnswer));
					}
				} else
					throw new CommunicationException();
	}

	/**
	 * Each clear bit of _optionsParam adds a preparatory step: bit 0 calls setAutoOff with 0x25,
	 * bit 1 calls activate, and bit 2 calls setActiveZone. Passing 255, as readBytes does, skips
	 * all three, so each block read is a single command.
	 */
	public static byte[] readBlock32(CommunicationInterface _comm,
			int _zone, int _blockAddr, int _optionsParam,
			int _readerParam,byte _pwIndx, byte[] _pw) throws MssException {
		
		if ((_optionsParam & 0x01) == 0) {
			Reader_3000.setAutoOff(_comm,(byte) 0x25);
		}
		if ((_optionsParam & 0x02) == 0) {
			// A false result from activate (result 36) does not stop the read.
			activate(_comm);
		}
		if ((_optionsParam & 0x04) == 0) {
			if (!setActiveZone(_comm, _zone))
				return null;
		}

		// The frame holds the reader parameter, the password index, three zero bytes, the zone and
		// the block address, with zone and block each cut to one byte.
		byte[] btParam={(byte) _readerParam,
				       _pwIndx,
				       0,0,0,
				       (byte) _zone,(byte)_blockAddr};
		
		byte[] byteAnswer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) 0xD1, null,btParam, null),
				_comm.isBtInterface(), false);
				if (byteAnswer != null) {
					if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteAnswer) == 0) {
						return RFIDFunctions_3000.mProtocol_3000.getDataBytes(byteAnswer);
					} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteAnswer) == 36) {
						return null;
					} else {
						throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000
								.getResultByte(byteAnswer));
					}
				} else
					throw new CommunicationException();
	}

	/**
	 * Works like readBlock32, using the same option bits and parameter frame, but passes the block
	 * contents as the command's data argument. It returns false when the zone switch fails or the
	 * reply carries result 36.
	 */
	public static boolean writeBlock32(CommunicationInterface _comm,
			int _zone, int _blockAddr, int _optionsParam,
			int _readerParam, byte[] data,byte _pwIndx, byte[] _pw)
			throws MssException {
	
		if ((_optionsParam & 0x01) == 0) {
			Reader_3000.setAutoOff(_comm,(byte) 0x25);
		}
		if ((_optionsParam & 0x02) == 0) {
			activate(_comm);
		}
		if ((_optionsParam & 0x04) == 0) {
			if (!setActiveZone(_comm, _zone))
				return false;
		}
		byte[] btParam={(byte) _readerParam,
			       _pwIndx,
			       0,0,0,
			       (byte) _zone,(byte)_blockAddr};
		
		byte[] byteAnswer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
				(byte) 0xD0, null,btParam, data),
				_comm.isBtInterface(), false);
				if (byteAnswer != null) {
					if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteAnswer) == 0) {
						return true;
					} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(byteAnswer) == 36) {
						return false;
					} else {
						throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000
								.getResultByte(byteAnswer));
					}
				} else
					throw new CommunicationException();
	}

	public static byte[] readLinear(CommunicationInterface _comm,
			int _block, int _optionsParam,
			int _readerParam,byte _pwIndx, byte[] _pw)
			throws MssException {
		// Shifting left by 5 and dividing by 480 equals dividing by 15. For example, block 17
		// gives 544/480 = 1 and 17%15 = 2, which is zone 1, block 2.
		int zone=((_block<<5)/480);
		return readBlock32(_comm, zone, _block%15,_optionsParam, _readerParam, _pwIndx,_pw);
	
	}

	public static boolean writeLinear(CommunicationInterface _comm,
			int _block, int _optionsParam,
			int _readerParam, byte[] data,byte _pwIndx,byte[] _pw)
			throws MssException {
		// Uses the same linear-to-zone mapping as readLinear.
		int zone=((_block<<5)/480);
		return writeBlock32(_comm, zone,_block%15,_optionsParam, _readerParam,data, _pwIndx,_pw);
	}

	/**
	 * Returns _length bytes starting at byte offset _from. It returns null if no tag answers with
	 * a UID or if a block read fails before enough bytes are collected.
	 */
	public static byte[] readBytes(CommunicationInterface _comm,byte[] _UID,
			int _from, int _length) throws MssException {
		
		byte[] returnedData=new byte[_length];
		byte[] uid=readUID(_comm);
		if(uid==null){
			return null;
		}
		// Comparing the lengths first keeps the loop below within the bounds of uid.
		if(_UID.length!=uid.length){
			throw new WrongParameterException("Wrong UID");
		}
		for(int i=0;i<_UID.length;i++){
			if(_UID[i]!=uid[i]){
				throw new WrongParameterException("Wrong UID");
			}
		}
		
		// Block length and address offset come from the tag type that readUID has just set.
		TagParameters tagParam=new TagParameters(GlobalParameters.mTagType);
		
		int startOffset=0;
		// With a block length of 16 and _from 18, startOffset is 2 and startAddr is 1 plus
		// _offset, so the first 2 bytes of that block are skipped.
		if((_from%tagParam._iblocklength)!=0){
			startOffset=_from%tagParam._iblocklength;
		}
		int startAddr=_from/tagParam._iblocklength+tagParam._offset;
		int byteCounter=0;
		byte[] answerBytes=null;
		// Options 255 skip the preparatory steps. When readLinear returns null, the loop ends and
		// any bytes already collected are discarded.
		while((answerBytes=readLinear(_comm, startAddr,255, 0, (byte)0x00, null))!=null){
			
			for(byte actByte:answerBytes){
				if(startOffset>0){
					startOffset--;
				}else{
					// Bytes past _length in the last block are still counted but not stored.
					if(byteCounter<_length){
						returnedData[byteCounter]=actByte;
					}
					byteCounter++;
				}
			}
			startAddr++;
			// This is checked only after a whole block. A _length of 0 therefore returns an empty
			// array after one successful read.
			if(byteCounter>=_length){
				return  returnedData;
			}
		}
		
		return null;
		
	}

	/**
	 * Writes _data at byte offset _from using only whole blocks. A partial first or last block is
	 * filled with the tag's current bytes, and each helper read checks the UID again.
	 */
	public static boolean writeBytes(CommunicationInterface _comm,byte[] _UID, int _from,
			byte[] _data, boolean _lock) throws MssException {

		int length=_data.length;
		byte[] restBytes=_data;
		byte[] uid=readUID(_comm);
		if(uid==null){
			return false;
		}
		if(_UID.length!=uid.length){
			throw new WrongParameterException("Wrong UID");
		}
		for(int i=0;i<_UID.length;i++){
			if(_UID[i]!=uid[i]){
				throw new WrongParameterException("Wrong UID");
			}
		}
		TagParameters tagParam=new TagParameters(GlobalParameters.mTagType);
		
		// If _from is not on a block boundary, the bytes between the block start and _from are
		// read and put in front of the data. With a block length of 16, _from 18 and 3 data bytes,
		// readFrom is 16, 2 bytes are prepended, length becomes 5 and _from becomes 16.
		if((_from%tagParam._iblocklength)!=0){
			int readFrom=(_from/tagParam._iblocklength)*tagParam._iblocklength;
			byte[] preBytes;
			if((preBytes=readBytes(_comm, _UID, readFrom,_from-readFrom))==null){
				return false;
			}
			byte[] newData=new byte[preBytes.length+_data.length];
			System.arraycopy(preBytes, 0, newData, 0, preBytes.length);
			System.arraycopy(_data, 0, newData, preBytes.length, _data.length);
			length=newData.length;
			restBytes=newData;
			_from=readFrom;
		}
		// This pads the end up to a block boundary, using the already aligned _from. Continuing
		// the example, it reads 16-5 = 11 bytes from 21, giving exactly one block of 16.
		if((length%tagParam._iblocklength)!=0){
			int readFrom=_from+length;
			int readLength=((length/tagParam._iblocklength)+1)*tagParam._iblocklength;
			readLength-=length;
			byte[] postBytes;
			if((postBytes=readBytes(_comm, _UID, readFrom,readLength))==null){
				return false;
			}
			byte[] newData=new byte[length+postBytes.length];
			System.arraycopy(restBytes, 0, newData, 0, restBytes.length);
			System.arraycopy(postBytes, 0, newData, restBytes.length, postBytes.length);
			
			length=newData.length;
			restBytes=newData;
		}
		
		int startAddr=_from/tagParam._iblocklength+tagParam._offset;
		int byteCounter=0;
		
		// Each pass writes one full block. Zero padding only applies if restBytes is shorter than
		// a block multiple. The first failed write returns false, and blocks written before it
		// stay changed.
		while(byteCounter<length){
			byte[] dataToWrite=new byte[tagParam._iblocklength];
			for(int i=0;i<dataToWrite.length;i++){
				if(byteCounter<restBytes.length){
					dataToWrite[i]=restBytes[byteCounter];
				}else{
					dataToWrite[i]=0;
				}
				byteCounter++;
			}
			if(!writeLinear(_comm, startAddr,255, 0,dataToWrite,(byte)0x00, null)){
				return false;
			}
			startAddr++;
		}
		
		return true;
	
	}

}
