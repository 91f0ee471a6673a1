package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.AntennaInformation;
import de.renrator.utils.HardwareInfo;
import de.renrator.utils.ReaderIDInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Reader commands of protocol version 4.
 */
public class Reader_v4{
	
	/**
	 * Sends the reader-information query with the GET parameter and no data; on success the whole
	 * data part of the reply goes to ReaderIDInfo for parsing.
	 */
	public static ReaderIDInfo getReaderInformation(CommunicationInterface _comm) throws MssException {
		byte[] response = null;
		// The assignment inside the condition keeps the reply; null means no answer came back,
		// which is reported as CommunicationException rather than as a result.
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_GetReaderInformation, StdParams_v4.GET, null), _comm.isBtInterface(), false)) != null){
			// A result byte of 0x00 is success; any other value is thrown inside
			// ReaderErrorException so the caller sees the reader's own code.
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return new ReaderIDInfo(RFIDFunctions_v4.mProtocol_v4.getDataBytes(response));
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}

	/**
	 * Sends {0x00, state}; because every failure path throws, the return value is true whenever
	 * the method returns at all.
	 */
	public static boolean setRFState(CommunicationInterface _comm, byte _state) throws MssException {
		byte[] response = null;
		byte[] parameter = {(byte)0x00, _state};
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_RFState, parameter, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Both boost bytes are passed through unchecked after the leading 0x00.
	 */
	public static boolean setPower(CommunicationInterface _comm, byte _boost1, byte _boost2) throws MssException {
		byte[] response = null;
		byte[] parameter = {(byte)0x00, _boost1, _boost2};
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_Power, parameter, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Values 11 through 127 are refused before anything is sent; the comparison is made on the
	 * signed byte.
	 */
	public static boolean setQ(CommunicationInterface _comm, byte _Qvalue) throws MssException {
		if(_Qvalue > 10){throw new WrongParameterException();}

		byte[] response = null;
		byte[] parameter = {(byte)0x00, _Qvalue};
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_Q, parameter, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}

	/**
	 * Returns only the first data byte of the reply.
	 */
	public static byte getQ(CommunicationInterface _comm) throws MssException {
		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_Q, StdParams_v4.GET, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response)[0];
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Unlike most methods here, the header is the standard SET parameter and the encoded mask
	 * travels as the data part.
	 */
	public static boolean setActiveAntenna(CommunicationInterface _comm, int _antennaMask) throws MssException {
		byte[] response = null;
		byte[] parameter;
		// A mask below 0x80 fits in one byte and is sent as is, e.g. 0x05 becomes {0x05}.
		if(_antennaMask < 0x80)	{
			parameter = new byte[1];
			parameter[0] = (byte)_antennaMask;
		}else if(_antennaMask > 0x8000){
			throw new IllegalArgumentException();
		}else {
			parameter = new byte[2];
			// Two-byte form: bits 8 to 14 go in the first byte, and the low seven bits plus 0x10
			// in the second. Tracing 0x0203 gives {0x02, 0x13}; bit 7 is masked out, so 0x0080
			// gives {0x00, 0x10}.
			parameter[0] = (byte) (((_antennaMask) & 0x7F00) >> 8);
			parameter[1] = (byte) (((_antennaMask) & 0x007F) + 0x10);
		}
		
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_Antenna, StdParams_v4.SET, parameter), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}

	/**
	 * Sends the antenna query with GET and no data; AntennaInformation parses the data part.
	 */
	public static AntennaInformation getAntennaInformation(CommunicationInterface _comm) throws MssException {
		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_Antenna, StdParams_v4.GET, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return new AntennaInformation(RFIDFunctions_v4.mProtocol_v4.getDataBytes(response));
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Writes one byte. The header holds 0x00, the controller and a 24-bit big-endian address, so
	 * 0x012345 becomes 0x01, 0x23, 0x45 and bits above 24 are dropped.
	 */
	public static boolean writeEEPROM(CommunicationInterface _comm, byte _controller, int _address, byte _toWrite) throws MssException {
		byte[] header = new byte[5];
		header[0] = (byte) 0x00;
		header[1] = _controller;
		header[2] = (byte) (_address >> 16);
		header[3] = (byte) (_address >> 8);
		header[4] = (byte) (_address);
		byte[] data = {_toWrite};
		
		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_ConfigEEPROM, header, data), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Sends the whole array as data in a single command with no page splitting; writeBytesEEPROM
	 * is the caller that keeps each array inside one page.
	 */
	public static boolean writeEEPROM(CommunicationInterface _comm, byte _controller, int _address, byte[] _toWrite) throws MssException {
		byte[] header = new byte[5];
		header[0] = (byte) 0x00;
		header[1] = _controller;
		header[2] = (byte) (_address >> 16);
		header[3] = (byte) (_address >> 8);
		header[4] = (byte) (_address);
		
		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_ConfigEEPROM, header, _toWrite), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Plans all chunks first, pairing addresses and buffers at the same index, then writes them in
	 * order on controller 0x00. Tracing start 0x0830 with 100 bytes: 16 bytes at 0x0830 up to the
	 * page end, 64 at 0x0840, then 20 at 0x0880.
	 */
	public static boolean writeBytesEEPROM(CommunicationInterface _comm, int _startAddress, byte[] _toWrite) throws MssException {
		int TRANSCEIVER_PAGE_SIZE = 64;
		int toWriteAddress;
		ArrayList<Integer> toWriteAddressArray = new ArrayList<Integer>();
		byte[] toWriteWithLength;
		int toWriteLengthWithoutPageAddress;
		int toWriteLengthCompleteWithPageResidue;
		byte[] bufferToWriteWithLength;
		ArrayList<byte[]> toWriteWithLengthArray = new ArrayList<byte[]>();
		int totalPos = 0;
		
		
		//calculate pagesize residue
		int pageOfstartAddress = _startAddress%TRANSCEIVER_PAGE_SIZE;
		
		// An unaligned start gets a first chunk running only to the next multiple of 64; for
		// 0x0830 the boundary is (32+1)*64 = 0x0840.
		if(pageOfstartAddress != 0){ 
			toWriteAddress = (_startAddress/TRANSCEIVER_PAGE_SIZE + 1) * TRANSCEIVER_PAGE_SIZE;
			toWriteAddressArray.add(_startAddress);
			
			// If all the data fits before the boundary, only that first chunk is made and totalPos
			// reaches the full length, so the block below is skipped. An empty array at an
			// unaligned start still yields one zero-length chunk.
			if(_toWrite.length > toWriteAddress-_startAddress){
				toWriteWithLength = new byte[(toWriteAddress-_startAddress)];
			}else{
				toWriteWithLength = new byte[_toWrite.length];
			}
			System.arraycopy(_toWrite, 0, toWriteWithLength, 0, toWriteWithLength.length);
			toWriteWithLengthArray.add(toWriteWithLength);
			totalPos += toWriteWithLength.length;
			
			//update position for next chunk
			_startAddress = toWriteAddress;
		}		
			
		//transfer the rest in page-sized blocks
		if(totalPos < _toWrite.length && _startAddress%TRANSCEIVER_PAGE_SIZE == 0){ 
			
			if(_toWrite.length-totalPos > TRANSCEIVER_PAGE_SIZE){
				while(totalPos < _toWrite.length){
					toWriteAddressArray.add(_startAddress);
					
					// Full 64-byte pages are taken while more than a page remains; the final
					// piece, 64 bytes or fewer, takes the rest, and totalPos then equals the
					// length, which ends the loop.
					if(_toWrite.length-totalPos > TRANSCEIVER_PAGE_SIZE){
						toWriteLengthCompleteWithPageResidue = TRANSCEIVER_PAGE_SIZE;
						toWriteLengthWithoutPageAddress = TRANSCEIVER_PAGE_SIZE;
						bufferToWriteWithLength = new byte[toWriteLengthCompleteWithPageResidue];
					}else{
						toWriteLengthCompleteWithPageResidue = _toWrite.length-totalPos;
						toWriteLengthWithoutPageAddress = toWriteLengthCompleteWithPageResidue;
						bufferToWriteWithLength = new byte[toWriteLengthCompleteWithPageResidue];
					}
					
					System.arraycopy(_toWrite,  totalPos, bufferToWriteWithLength, 0, bufferToWriteWithLength.length);
					toWriteWithLengthArray.add(bufferToWriteWithLength);
					
					totalPos+= toWriteLengthWithoutPageAddress;
					_startAddress += toWriteLengthCompleteWithPageResidue;
				}
			}else{
				// At most one page remains here, so it is sent as a single chunk.
				bufferToWriteWithLength = new byte[_toWrite.length-totalPos];
				System.arraycopy(_toWrite,  totalPos, bufferToWriteWithLength, 0, bufferToWriteWithLength.length);
				toWriteAddressArray.add(_startAddress);
				toWriteWithLengthArray.add(bufferToWriteWithLength);
			}
			
		}
		
		// Every address needs its buffer at the same index; a mismatch stops before anything is
		// written.
		if(toWriteWithLengthArray.size() != toWriteAddressArray.size()) { throw new MssException("Error in implementation!"); }
		
		for(int i=0; i<toWriteAddressArray.size(); i++){
			// writeEEPROM throws rather than returning false, so a failing chunk ends the loop by
			// exception with the earlier chunks already written.
			if(!writeEEPROM(_comm, (byte)0x00, toWriteAddressArray.get(i) ,toWriteWithLengthArray.get(i))){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Reads one byte: the header is 0x01, the controller, a 24-bit big-endian address and a count
	 * of 1, and the first data byte is returned.
	 */
	public static byte readEEPROM(CommunicationInterface _comm, byte _controller, int _address) throws MssException{
		byte[] parameter = new byte[6];
		parameter[0] = (byte) 0x01;
		parameter[1] = _controller;
		parameter[2] = (byte) (_address >> 16);
		parameter[3] = (byte) (_address >> 8);
		parameter[4] = (byte) (_address);
		parameter[5] = (byte) 0x01;

		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_ConfigEEPROM, parameter, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response)[0];
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Same layout with the caller's count in the last byte; the full data part of the reply is
	 * returned.
	 */
	public static byte[] readEEPROM(CommunicationInterface _comm, byte _controller, int _address, byte _numToRead) throws MssException{
		byte[] parameter = new byte[6];
		parameter[0] = (byte) 0x01;
		parameter[1] = _controller;
		parameter[2] = (byte) (_address >> 16);
		parameter[3] = (byte) (_address >> 8);
		parameter[4] = (byte) (_address);
		parameter[5] = _numToRead;

		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_ConfigEEPROM, parameter, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}

	/**
	 * Splits the read like writeBytesEEPROM, collecting addresses and lengths, then concatenates
	 * the replies into one array. Tracing start 0x0810 with 64 bytes: 48 bytes at 0x0810, then 16
	 * at 0x0840.
	 */
	public static byte[] readBytesEEPROM(CommunicationInterface _comm, int _startAddress, int _numToRead) throws MssException {
		if(_numToRead <= 0) {throw new WrongParameterException("Length of data to read should be > 0!"); }
		
		int TRANSCEIVER_PAGE_SIZE = 64;
		int toReadAddress;
		ArrayList<Integer> toReadAddressArray = new ArrayList<Integer>();
		ArrayList<Byte> toReadLengthArray = new ArrayList<Byte>();
		int totalRead = _numToRead;
		
		//calculate pagesize residue
		int pageOfstartAddress = _startAddress%TRANSCEIVER_PAGE_SIZE;
		
		if(pageOfstartAddress != 0){ 
			// The formula already yields a multiple of 64, e.g. 0x0810 gives (32+1)*64 = 0x0840.
			toReadAddress = (_startAddress/TRANSCEIVER_PAGE_SIZE + 1) * TRANSCEIVER_PAGE_SIZE;
			while(toReadAddress%TRANSCEIVER_PAGE_SIZE!=0) toReadAddress++;
			
			toReadAddressArray.add(_startAddress);
			
			if(_numToRead > toReadAddress-_startAddress){
				toReadLengthArray.add((byte) (toReadAddress-_startAddress));
			}else{
				toReadLengthArray.add((byte) _numToRead);
			}
			_startAddress = toReadAddress;
			// Chunk lengths here are at most 63, so the byte stored in the list reads back as a
			// positive count.
			_numToRead -= toReadLengthArray.get(0);
		}		
			
		//read the rest in page-sized blocks
		if(_numToRead > 0){ 
			
			// More than one page left: take full 64-byte pages, then a last piece of 64 bytes or
			// fewer, after which the loop leaves through the break.
			if(_numToRead > TRANSCEIVER_PAGE_SIZE){
				while(_numToRead > 0){
					toReadAddressArray.add(_startAddress);
					if(_numToRead > TRANSCEIVER_PAGE_SIZE){
						// A length of 64 still fits a signed byte, so each count sent stays
						// positive.
						toReadLengthArray.add((byte) TRANSCEIVER_PAGE_SIZE);
						_numToRead -= TRANSCEIVER_PAGE_SIZE;
						_startAddress+=TRANSCEIVER_PAGE_SIZE;
					}else{
						toReadLengthArray.add((byte) _numToRead);
						break;
					}
				}
			}else{
				toReadAddressArray.add(_startAddress);
				toReadLengthArray.add((byte) _numToRead);
			}
		}
		
		
		if(toReadLengthArray.size() != toReadAddressArray.size()) { throw new MssException("Error in implementation!"); }
		
		// The result is sized to the total requested, and each reply is copied at readIndex in
		// chunk order.
		byte[] toRead = new byte[totalRead];
		byte[] toRet;

		int readIndex = 0;
		for(int i=0; i<toReadAddressArray.size(); i++){
			if((toRet = readEEPROM(_comm, (byte)0x00, toReadAddressArray.get(i) ,toReadLengthArray.get(i)))==null){
				return null;
			}
			// A reply shorter than its request leaves zeros at the end of the result; a longer one
			// makes System.arraycopy throw.
			System.arraycopy(toRet, 0, toRead, readIndex, toRet.length);
			readIndex+= toRet.length;
		}
		return toRead;
	}
	
	/**
	 * Sends the reset command with SET and no data.
	 */
	public static boolean softReset (CommunicationInterface _comm) throws MssException {
		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_SoftReset, StdParams_v4.SET, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Sends {0x01, 0x00} to the hardware-information command; HardwareInfo parses the data part.
	 */
	public static HardwareInfo getHardwareInformation (CommunicationInterface _comm) throws MssException {
		byte[] response = null;
		byte[] parameter = {(byte)0x01, (byte)0x00};
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_GetHardwareInformation, parameter, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return new HardwareInfo(RFIDFunctions_v4.mProtocol_v4.getDataBytes(response));
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Same command as getHardwareInformation, but with 0x10 as the second byte; only the first
	 * data byte of the reply is returned.
	 */
	public static byte getSPCVersion (CommunicationInterface _comm) throws MssException {
		byte[] response = null;
		byte[] parameter = {(byte)0x01, (byte)0x10};
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_GetHardwareInformation, parameter, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response)[0];
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	public static boolean writeMPCMemory (CommunicationInterface _comm, int _address, byte[] _toWrite) throws MssException {
		// The last byte written must not pass 0x7F: 0x70 with 16 bytes passes, while 0x70 with 17
		// is refused.
		if(_address+_toWrite.length > 0x80) { throw new WrongParameterException("Address > 0x7F not allowed"); }
		
		// Header is 0x00, a 24-bit big-endian address and a final 0x00; eraseMPCMemory uses the
		// same command with its parameter, 1 or 2, in that final slot.
		byte[] header = new byte[5];
		header[0] = (byte) 0x00;
		header[1] = (byte) (_address >> 16);
		header[2] = (byte) (_address >> 8);
		header[3] = (byte) (_address);
		header[4] = (byte) 0x00;
		
		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_DataMemory, header, _toWrite), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	public static boolean eraseMPCMemory (CommunicationInterface _comm, int _address, byte _param) throws MssException{
		// Only 1 and 2 are accepted, and the erase sends no data part.
		if(_param<=0 || _param>2){
			throw new WrongParameterException();
		}
		
		byte[] header = new byte[5];
		header[0] = (byte) 0x00;
		header[1] = (byte) (_address >> 16);
		header[2] = (byte) (_address >> 8);
		header[3] = (byte) (_address);
		header[4] = _param;
		
		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_DataMemory, header, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
			
	/**
	 * Header is 0x01, a 24-bit big-endian address and the count; no range check is made here,
	 * unlike writeMPCMemory.
	 */
	public static byte[] readMPCMemory(CommunicationInterface _comm, int _address, byte _numToRead) throws MssException {
		byte[] parameter = new byte[5];
		parameter[0] = (byte) 0x01;
		parameter[1] = (byte) (_address >> 16);
		parameter[2] = (byte) (_address >> 8);
		parameter[3] = (byte) _address;
		parameter[4] = _numToRead;

		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_DataMemory, parameter, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	public static boolean setBuzzer(CommunicationInterface _comm, byte _state, byte _timeOn)throws MssException {
		byte[] response = null;
		byte[] parameter;
		// State 0x00 sends only two bytes and drops _timeOn; any other state appends it as a third
		// byte.
		if(_state == 0x00){
			parameter = new byte[2];
			parameter[0] = (byte)0x00;
			parameter[1] = _state;
		}else{
			parameter = new byte[3];
			parameter[0] = (byte)0x00;
			parameter[1] = _state;
			parameter[2] = _timeOn;
		}
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_Buzzer, parameter, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Always sends {0x00, mask, time} with no checks.
	 */
	public static boolean setLed(CommunicationInterface _comm, byte _ledMask, byte _timeOn)throws MssException {
		byte[] response = null;
		byte[] parameter = {(byte)0x00, _ledMask, _timeOn};
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_LED, parameter, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * The layout depends on the type. Type 0x04 inserts a length byte before the data, so five
	 * data bytes give {0x00, 0x04, format, 0x05, d0..d4}, and a length above 255 wraps in the byte
	 * cast. Types 0x01, 0x03, 0x05 and 0x06 put the data right after the format. Any other type
	 * ignores _data and sends a fixed 0x00 as the fourth byte. _data must be non-null for every
	 * type except the last group.
	 */
	public static boolean setDisplay(CommunicationInterface _comm, byte _type, byte _format, byte[] _data) throws MssException{
		byte[] parameters;
		switch (_type) {
		case 0x04:
			parameters = new byte[4+_data.length];
			parameters[0] = (byte) 0x00;
			parameters[1] = _type;
			parameters[2] = _format;
			parameters[3] = (byte) ((_data.length));
			for(int i=0; i<_data.length; i++){ parameters[i+4] = _data[i]; }
			break;
		case 0x01:
		case 0x03:
		case 0x05:
		case 0x06:
			parameters = new byte[3+_data.length];
			parameters[0] = (byte) 0x00;
			parameters[1] = _type;
			parameters[2] = _format;
			for(int i=0; i<_data.length; i++){ parameters[i+3] = _data[i]; }
			break;
		default:
			parameters = new byte[4];
			parameters[0] = (byte) 0x00;
			parameters[1] = _type;
			parameters[2] = _format;
			parameters[3] = (byte) ((0x00));
			break;
		}

		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_Display, parameters, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	public static boolean setDateTime (CommunicationInterface _comm, Calendar _currentTime) throws MssException{
		byte[] parameters = new byte[7];
		parameters[0] = (byte) 0x00;
		// Only the low 8 bits of the year are sent. Calendar.MONTH counts from 0 for January. The
		// fourth byte carries the day of the month.
		parameters[1] = (byte) (_currentTime.get(Calendar.YEAR));
		parameters[2] = (byte) (_currentTime.get(Calendar.MONTH));
		parameters[3] = (byte) (_currentTime.get(Calendar.DAY_OF_MONTH));
		// HOUR_OF_DAY is the 24-hour field, so 2 pm is sent as 14; minute and second follow
		// unchanged, each 0 to 59 and within one byte.
		parameters[4] = (byte) (_currentTime.get(Calendar.HOUR_OF_DAY));
		parameters[5] = (byte) (_currentTime.get(Calendar.MINUTE));
		parameters[6] = (byte) (_currentTime.get(Calendar.SECOND));
		
		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_TimeDate, parameters, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Sends the stop command with SET and no data.
	 */
	public static boolean stopScript (CommunicationInterface _comm) throws MssException{
		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_StopScript, StdParams_v4.SET, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Sends {0x01, source}; a first data byte of 0x00 gives true and any other value gives false.
	 */
	public static boolean getTrigger (CommunicationInterface _comm, byte _source) throws MssException{
		byte[] parameter = {(byte)0x01, _source};
		
		byte[] response = null;
		if((response = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_GetTrigger, parameter, null), _comm.isBtInterface(), false)) != null){
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0x00){
				if(RFIDFunctions_v4.mProtocol_v4.getDataBytes(response)[0] == 0x00){
					return true;
				}else{
					return false;
				}
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}else{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Only sends, so no reply is read and no result byte is checked; true means only that sendOnly
	 * raised no exception.
	 */
	public static boolean sendSpcTrigger(CommunicationInterface _comm, byte[] _scriptData) throws MssException {
		byte[] toSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x10, CMDList_v4.Reader_SpcTrigger, StdParams_v4.SET, _scriptData);
		
		try {
			_comm.sendOnly(toSend, _comm.isBtInterface());
		} catch (Exception e) {
			// Any exception from sending is logged and replaced by CommunicationException, which
			// does not carry the original cause.
			InternalDev.devLog(e);
			throw new CommunicationException();
		}

		return true;
	}

	/**
	 * 0x0800 is page-aligned and 0x40 is exactly one page, so readBytesEEPROM issues a single
	 * 64-byte read. The first byte holds the stored length, and bytes 1 to length are returned.
	 */
	public static byte[] readCustomMemory (CommunicationInterface _comm) throws MssException {
		byte[] buff;
		if((buff = readBytesEEPROM(_comm, 0x0800, 0x40)) != null){
			// Any length other than 64 is treated as a transport problem.
			if(buff.length != 0x40) { throw new CommunicationException(); }
			
			// The masked length must be 0 to 63 to fit in the page after itself; anything larger
			// is reported as uninitialised.
			if((buff[0] & 0xFF) > 0x3F) { throw new MssException("Custom memory not initialized"); }
			
			// After the check buff[0] is non-negative, so for a length of 3 this copies buff[1] to
			// buff[3]; a length of 0 gives an empty array.
			return Arrays.copyOfRange(buff, 1, buff[0]+1);
		}else{
			return null;
		}
	}
	
	/**
	 * Writes a one-byte length followed by the contents at 0x0800, e.g. 10 bytes become an 11-byte
	 * buffer in one aligned chunk. The 63-byte limit keeps the record inside one page and matches
	 * the check in readCustomMemory; bytes after the record are not touched.
	 */
	public static boolean writeCustomMemory (CommunicationInterface _comm, byte[] _customContents) throws MssException {
		if(_customContents.length > 0x3F) { throw new MssException("Maximum 63 bytes allowed"); }
		
		byte[] buff = new byte[_customContents.length+1];
		buff[0] = (byte) _customContents.length;
		
		System.arraycopy(_customContents, 0, buff, 1, _customContents.length);
		
		return writeBytesEEPROM(_comm, 0x0800, buff);
	}

}
