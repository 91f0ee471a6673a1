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
import de.renrator.utils.HardwareInfo;
import de.renrator.utils.ReaderIDInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * <p>Subfunction implementation for all reader related tasks.</p>
 * 
 */
public class Reader_v4
{
	/**
	 * Returns reader hardware information to identify reader model.
	 * @param _comm
	 * @return Reader hardware information.
	 * @throws MssException
	 */
	public static ReaderIDInfo getReaderInformation(CommunicationInterface _comm) throws MssException
	{
		// Pattern shared by every command here: a null reply raises CommunicationException, and a
		// nonzero result byte raises ReaderErrorException carrying that code. Success is result
		// byte 0.
		byte[] readData;
		
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_GetReaderInformation, StdParams_v4.GET, null),
												_comm.isBtInterface(), false)) != null)
		{
			// The data section is parsed only after the result byte is 0, so error replies are
			// never handed to ReaderIDInfo.
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return reader information class
				return new ReaderIDInfo(RFIDFunctions_v4.mProtocol_v4.getDataBytes(readData));
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Sets the state of the RF module.
	 * @param _comm
	 * @param _state RF state
	 * @return true on success
	 * @throws MssException
	 */
	public static boolean setRFState(CommunicationInterface _comm, byte _state) throws MssException
	{
		byte[] readData;
		// Byte 0 stays 0 and the state goes in byte 1.
		byte[] dataToSend = new byte[2];
		
		// Command paramters
		dataToSend[1] = _state;
		
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_RFState, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Adjust reader power settings
	 * @param _comm
	 * @param _boost1 Power setting 1
	 * @param _boost2 Power setting 2
	 * @return true on success
	 * @throws MssException
	 */
	public static boolean setPower(CommunicationInterface _comm, byte _boost1, byte _boost2) throws MssException
	{
		byte[] readData;
		// Byte 0 stays 0; the two power settings follow in bytes 1 and 2.
		byte[] dataToSend = new byte[3];
		
		// Command paramters
		dataToSend[1] = _boost1;
		dataToSend[2] = _boost2;
		
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Power, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Adjust Q-value
	 * @param _comm
	 * @param _Qvalue Q-value (max. 10)
	 * @return true on success
	 * @throws MssException
	 */
	public static boolean setQ(CommunicationInterface _comm, byte _Qvalue) throws MssException
	{
		byte[] readData;
		byte[] dataToSend = new byte[2];
		
		// Values above 10 are rejected before anything is sent.
		if(_Qvalue > 10)
			throw new WrongParameterException();
		
		// Command paramters
		dataToSend[1] = _Qvalue;
		
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Q, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Get current Q-value.
	 * @param _comm
	 * @return Q-value.
	 * @throws MssException 
	 */
	public static byte getQ(CommunicationInterface _comm) throws MssException
	{
		byte[] readData;
		
		// Send command 
		if((readData = 	_comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend(	(byte) 16, CMDList_v4.Reader_Q,
																			StdParams_v4.GET, null),
																			_comm.isBtInterface(), false)) != null)
		{		
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// The Q-value is the first data byte; an empty data section would throw
				// ArrayIndexOutOfBoundsException.
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(readData)[0];
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else 
		{
			throw new CommunicationException();
		}
	}

	
	/**
	 * Single Byte EEPROM write access
	 * @param _comm
	 * @param _controller Target controller to write to
	 * @param _address Address to be written within requested controller.
	 * @param _toWrite Byte to write.
	 * @return true on success
	 * @throws MssException 
	 */
	public static boolean writeEEPROM(CommunicationInterface _comm, byte _controller, int _address, byte _toWrite) throws MssException
	{
		byte[] readData;
		// Byte 0 stays 0 here, while the read methods set it to 0x01 with the same command code.
		// This byte selects write or read.
		byte[] dataToSend = new byte[5];
		
		// Command paramters
		dataToSend[1] = _controller; 				// Target controller
		// The address goes out as three bytes, most significant first; bits above 24 are dropped.
		// Example: 0x000840 is sent as 0x00, 0x08, 0x40.
		dataToSend[2] = (byte)(_address >> 16);		// Address to write
		dataToSend[3] = (byte)(_address >> 8);		// Address to write
		dataToSend[4] = (byte)(_address);			// Address to write
		
		// The single byte is wrapped as a one-element payload, so both overloads send the same
		// frame layout.
		byte[] dataToWrite = new byte[1];
		dataToWrite[0] = _toWrite; 			// Data to write
				
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_ConfigEEPROM, dataToSend, dataToWrite),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Arbitrary size EEPROM write access.
	 * @param _comm
	 * @param _controller Target controller to write to
	 * @param _address Address to be written within requested controller.
	 * @param _toWrite Bytes to write.
	 * @return true on success
	 * @throws MssException 
	 */
	public static boolean writeEEPROM(CommunicationInterface _comm, byte _controller, int _address, byte[] _toWrite) throws MssException
	{
		byte[] readData;
		byte[] dataToSend = new byte[5];
		
		// Command paramters
		dataToSend[1] = _controller; 				// Target controller
		dataToSend[2] = (byte)(_address >> 16);		// Address to write
		dataToSend[3] = (byte)(_address >> 8);		// Address to write
		dataToSend[4] = (byte)(_address);			// Address to write
		
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_ConfigEEPROM, dataToSend, _toWrite),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Format arbitrary sized byte array into EEPROM.
	 * @param _comm 
	 * @param _startAddress
	 * @param _toWrite
	 * @return true on Success
	 * @throws MssException
	 */
	public static boolean writeBytesEEPROM(CommunicationInterface _comm, int _startAddress, byte[] _toWrite) throws MssException 
	{
		int poc = 0; //position
		ArrayList<Integer> adds = new ArrayList<Integer>(); //Addresses
		ArrayList<byte[]> bys = new ArrayList<byte[]>(); //Data packets
		byte[] b; //Temporary data packet byte array

		//When address is page aligned or not
		if(_startAddress % 64 != 0)
		{
			// Partial-page head. Example: start 0x830 with 100 bytes gives nAdd 0x840, so the
			// first packet holds 16 bytes at 0x830. The 84 left then go out as 64 bytes at 0x840
			// and 20 bytes at 0x880. No packet ever crosses a 64-byte boundary.
			int nAdd = ((_startAddress / 64) + 1 ) * 64; //when address is not aligned, the next packet starts at the next 64 byte boundary
			adds.add(_startAddress); //adds _startAddress to address array
			
			// If the whole buffer fits before the boundary, the head packet is the only one. An
			// empty buffer at an unaligned address still yields one zero-length packet, which is
			// sent to the reader.
			if(_toWrite.length > (nAdd - _startAddress)) //if length is bigger than the rest of the page, write only up to the page end
			{
				b = new byte[nAdd - _startAddress];
			}
			else
			{
				b = new byte[_toWrite.length];
			}
			System.arraycopy(_toWrite, 0, b, 0, b.length); //copies the data from buffer to the temporary variable
			bys.add(b);
			
			_startAddress = nAdd; //continue at the next page
			poc = poc + b.length;
		}
		
		//Build Array
		if(poc < _toWrite.length && _startAddress % 64 == 0) //if not all data processed yet and address is aligned
		{
			// Exactly 64 remaining bytes take the single-packet branch below. That is still one
			// full page, because the address is aligned here.
			if(_toWrite.length - poc > 64) //if remaining data is larger than 64byte (1 write packet) process
			{
				while(poc < _toWrite.length) //while end of data is not reached
				{
					adds.add(_startAddress); //adds address packet to address array
	
					if(_toWrite.length - poc > 64) //full 64 byte packet
					{
						b = new byte[64];
					}
					else
					{
						b = new byte[_toWrite.length - poc]; //last packet with the remaining bytes
						
					}
					System.arraycopy(_toWrite, poc, b, 0, b.length); //copies the data from buffer to the temporary variable to append to the data packet list
					bys.add(b);
					
					poc = poc + b.length; //postpones position count
					_startAddress = _startAddress + b.length; //and address
				}
				
			}
			else //if only one packet left to process
			{
				b = new byte[_toWrite.length - poc];
				System.arraycopy(_toWrite, poc, b, 0, b.length);
				adds.add(_startAddress);
				bys.add(b);
			}
		}
		
		// Every address entry is paired with one data packet in the same order. The write loop
		// below relies on that pairing.
		if (bys.size() != adds.size()) //check for erroreous implementation
		{
			throw new MssException("Error in implementation!");
		}
		
		//Writing data
		for(int i = 0; i < adds.size(); i++)
		{
			// Packets go out in ascending address order, always to controller 0. A failing packet
			// throws out of the loop, and the packets already written stay in EEPROM.
			if(writeEEPROM(_comm, (byte) 0, adds.get(i), bys.get(i)) == false) //write packet by packet
			{
				//error occured return false
				return false;
			}
		}
		
		//return successful
		return true;
	}
	
	/**
	 * Single Byte EEPROM read access.
	 * @param _comm
	 * @param _controller Target controller to read from
	 * @param _address Address to read within requested controller.
	 * @return Content of requested memory at requested address
	 * @throws MssException
	 */
	public static byte readEEPROM(CommunicationInterface _comm, byte _controller, int _address) throws MssException
	{
		byte[] readData;
		// Byte 0 set to 0x01 selects a read on the same command that the writes send with 0.
		byte[] dataToSend = new byte[6];
		
		// Command paramters
		dataToSend[0] = (byte)0x01; 				// Subcommand offset
		dataToSend[1] = _controller; 				// Target controller
		dataToSend[2] = (byte)(_address >> 16);		// Address to read
		dataToSend[3] = (byte)(_address >> 8);		// Address to read
		dataToSend[4] = (byte)(_address);			// Address to read
		dataToSend[5] = (byte)0x01;					// Number of bytes to read
		
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_ConfigEEPROM, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return answer 
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(readData)[0];
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Multi Byte EEPROM read access.
	 * @param _comm
	 * @param _controller Target controller to read from
	 * @param _address Address to read within requested controller.
	 * @param _numToRead Number of bytes to read.
	 * @return Content of requested memory at requested address.
	 * @throws MssException
	 */
	public static byte[] readEEPROM(CommunicationInterface _comm, byte _controller, int _address, byte _numToRead) throws MssException
	{
		byte[] readData;
		byte[] dataToSend = new byte[6];
		
		// Command paramters
		dataToSend[0] = (byte)0x01; 				// Subcommand offset
		dataToSend[1] = _controller; 				// Target controller
		dataToSend[2] = (byte)(_address >> 16);		// Address to read
		dataToSend[3] = (byte)(_address >> 8);		// Address to read
		dataToSend[4] = (byte)(_address);			// Address to read
		// The count is a signed byte, so only counts up to 127 are representable here.
		dataToSend[5] = _numToRead;					// Number of bytes to read

		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_ConfigEEPROM, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return answer 
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(readData);
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Multi Byte EEPROM read access.
	 * @param _comm
	 * @param _startAddress Address to read within requested controller.
	 * @param _numToRead Number of bytes to read.
	 * @return Content of requested memory at requested address. When read was not successful null will be returned 
	 * @throws MssException 
	 */
	public static byte[] readBytesEEPROM(CommunicationInterface _comm, int _startAddress, int _numToRead) throws MssException
	{
		// Check for invalid length
		if(_numToRead <= 0)
		{
			throw new WrongParameterException("Length of data to read should be > 0!");
		}
		
		ArrayList<Integer> adds = new ArrayList<Integer>();
		ArrayList<Byte> lngth = new ArrayList<Byte>();
		byte[] result = new byte[_numToRead];
		
		// Same page splitting as writeBytesEEPROM. Example: start 0x830 with 100 bytes reads 16
		// bytes at 0x830, 64 at 0x840 and 20 at 0x880. Every length fits in a byte because none
		// exceeds 64.
		if(_startAddress % 64 != 0) //when address is not aligned, the next packet starts at the next 64 byte boundary
		{
			int nAdd = ((_startAddress / 64) + 1) * 64;

			adds.add(_startAddress); //adds _startAddress to address list
			
			if(_numToRead > (nAdd - _startAddress)) //if length is bigger than the rest of the page, read only up to the page end
			{
				int b = (nAdd - _startAddress);
				lngth.add((byte) b);
			}
			else
			{
				lngth.add((byte) _numToRead);
			}
			_startAddress = nAdd; //continue at the next page
			
			// Only the head entry exists at this point, so index 0 is the head length just added.
			_numToRead = _numToRead - lngth.get(0); //updates value to read
		}
		
		//Build Array
		if(_numToRead > 0 && _startAddress % 64 == 0) //if not all data processed yet and address is aligned
		{
			// Exactly 64 remaining bytes are read as a single packet by the else branch.
			if(_numToRead > 64) //if remaining data is larger than 64byte (1 read packet) process
			{
				while(_numToRead > 0) //while end of data is not reached
				{
					adds.add(_startAddress); //adds address packet to address array
					
					if(_numToRead > 64) //full 64 byte packet
					{
						lngth.add((byte) 64); //add 64 byte
						_numToRead = _numToRead - 64; //updated value tro read 
						_startAddress = _startAddress + 64; //updated next read startaddress
					}
					else
					{
						lngth.add((byte) _numToRead); //add the missing amount of bytes
						_numToRead = _numToRead - _numToRead; //end of length
						_startAddress = _startAddress + _numToRead; //updated next read startaddress
					}
				}
			}
			else //if only one packet left to process
			{
				adds.add(_startAddress); //adds _startAddress to address array
				lngth.add((byte) _numToRead); //add old value to read
			}
		}

		//Read and return data in right order in list
		if (lngth.size() != adds.size()) //check for erroreous implementation
		{
			throw new MssException("Error in implementation!");
		}
		
		// Send command and receive answer
		byte[] dataToReceive;
		int poc = 0;
		
		for(int i = 0; i < adds.size(); i++)
		{
			//call single read packet on reader
			dataToReceive = readEEPROM(_comm,  (byte) 0 , adds.get(i), lngth.get(i));
			if(dataToReceive == null) //error while reading -> return null
			{
				return null;
			}
			//add read bytes into return array
			System.arraycopy(dataToReceive, 0, result, poc, dataToReceive.length);
			//postpones pointer
			poc = poc + dataToReceive.length; 
		}
		
		//return read data array
		return result;
	}

	/** SoftReset of the reader
	 * @param _comm
	 * @return true on success
	 * @throws MssException
	 */
	public static boolean softReset(CommunicationInterface _comm) throws MssException 
	{
		byte readData[];
			
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_SoftReset, StdParams_v4.SET, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Reads the hardware information of the reader.
	 * @param _comm
	 * @return Hardware information
	 * @throws MssException
	 */
	public static HardwareInfo getHardwareInformation(CommunicationInterface _comm) throws MssException 
	{
		byte[] readData;
		byte[] dataToSend = new byte[2];
		
		// Byte 1 stays 0x00, which getSPCVersion replaces with 0x10 for the SPC query.
		dataToSend[0] = 0x01; //Subcommand
			
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_GetHardwareInformation, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return hardware information
				return new HardwareInfo(RFIDFunctions_v4.mProtocol_v4.getDataBytes(readData));
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Reads the SPC version of the reader.
	 * @param _comm
	 * @return SPC version
	 * @throws MssException
	 */
	public static byte getSPCVersion(CommunicationInterface _comm) throws MssException 
	{
		byte[] readData;
		// Same command as getHardwareInformation. A second byte of 0x10 asks for the SPC version
		// instead of the 0x00 sent there.
		byte dataToSend[] = {0x01, 0x10}; //SPC Subcommand identifier, SPC Subcommand
		
		// Send command 
		if(	(readData = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_GetHardwareInformation, dataToSend, null),
											_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return version
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(readData)[0];
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Write data to MPC application data memory (DataMem).
	 * @param _comm
	 * @param _address Start address within 0x00 to 0x7F
	 * @param _toWrite Data to write
	 * @return True on Success
	 * @throws MssException
	 */
	public static boolean writeMPCMemory(CommunicationInterface _comm, int _address, byte[] _toWrite) throws MssException 
	{
		byte[] dataToSend, readData;
		// The last byte written must not pass 0x7F. Example: address 0x70 with 16 bytes (last byte
		// 0x7F) is accepted, but 17 bytes (last byte 0x80) is rejected. A null buffer throws
		// NullPointerException here.
		if(_address + _toWrite.length > 0x80)
		{
			throw new WrongParameterException("Address > 0x7F not allowed");
		}
		// Byte 0 stays 0 and byte 4 stays 0 here. Erase uses the same command with modes 1 or 2 in
		// byte 4, and read uses 0x01 in byte 0.
		dataToSend = new byte[5];

		dataToSend[1] = (byte) (_address >> 16);	// Address to write relative to MPC application data memory
		dataToSend[2] = (byte) (_address >> 8);		// Address to write relative to MPC application data memory
		dataToSend[3] = (byte) (_address);			// Address to write relative to MPC application data memory (only 0x00 to 0x7F allowed)
		
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_DataMemory, dataToSend, _toWrite),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Erase data in MPC application data memory (DataMem).
	 * @param _comm 
	 * @param _address Start address
	 * @param _param Erase mode, 1 or 2
	 * @return True on success
	 * @throws MssException
	 */
	public static boolean eraseMPCMemory(CommunicationInterface _comm, int _address, byte _param) throws MssException
	{
		byte[] dataToSend, readData;
		// Only erase modes 1 and 2 are accepted; anything else is rejected before sending.
		if(_param < 0x01 || _param > 0x02)
		{
			throw new WrongParameterException();
		}
		dataToSend = new byte[5];

		dataToSend[1] = (byte) (_address >> 16);	// Address relative to MPC application data memory
		dataToSend[2] = (byte) (_address >> 8);		// Address relative to MPC application data memory
		dataToSend[3] = (byte) (_address);			// Address relative to MPC application data memory
		dataToSend[4] = (byte) (_param);			// Erase mode
		
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_DataMemory, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Read data from MPC application data memory (DataMem).
	 * @param _comm
	 * @param _address Address to read
	 * @param _numToRead Number of bytes to read.
	 * @return The requested data
	 * @throws MssException
	 */
	public static byte[] readMPCMemory(CommunicationInterface _comm, int _address, byte _numToRead) throws MssException
	{
		byte[] readData;
		byte[] dataToSend = new byte[5];
		
		// Command paramters
		dataToSend[0] = (byte)0x01; 				// Subcommand offset
		dataToSend[1] = (byte)(_address >> 16);		// Address to read relative to MPC application data memory
		dataToSend[2] = (byte)(_address >> 8);		// Address to read relative to MPC application data memory
		dataToSend[3] = (byte)(_address);			// Address to read relative to MPC application data memory
		dataToSend[4] = _numToRead;					// Number of bytes to read

		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_DataMemory, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return answer 
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(readData);
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Sets up the reader buzzer.
	 * @param _comm 
	 * @param _state Buzzer state, 0 = Off
	 * @param _timeOn Time to keep buzzer on (not sent when state is 0).
	 * @return True on success
	 * @throws MssException
	 */
	public static boolean setBuzzer(CommunicationInterface _comm, byte _state, byte _timeOn) throws MssException
	{
		byte[] readData;
		byte[] dataToSend;
		// With state 0 the on-time is left out of the frame, so _timeOn is ignored when switching
		// off.
		if(_state == 0)
		{
			dataToSend = new byte[2];
			
			dataToSend[0] = (byte) 0x00;	//Subcommand Offset
			dataToSend[1] = (byte) _state;	//State
		}
		else
		{
			dataToSend = new byte[3];
			
			dataToSend[0] = (byte) 0x00;	//Subcommand Offset
			dataToSend[1] = (byte) _state;	//State
			dataToSend[2] = (byte) _timeOn;	//Time to keep buzzer on
		}
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Buzzer, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Sets the LEDs of the device.
	 * @param _comm 
	 * @param _ledMask Pattern for LED data, bit set high turns on the corresponding LED for specified time.
	 * @param _timeOn Time to keep LED on.
	 * @return True on success
	 * @throws MssException
	 */
	public static boolean setLed(CommunicationInterface _comm, byte _ledMask, byte _timeOn) throws MssException
	{
		byte[] readData;
		// Byte 0 stays 0; mask and on-time follow.
		byte[] dataToSend= new byte[3];
		
		dataToSend[1] = _ledMask;	//LED mask
		dataToSend[2] = _timeOn;	//Time on

		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_LED, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * <p>Sends data to display.</p>

	 * @param _comm 
	 * @param _type Display type. Types 1, 3, 5, 6 send the data directly, type 4 sends the data with its length, all other types send no data.
	 * @param _format Output format
	 * @param _data Data to display
	 * 
	 * @return True on success
	 * @throws MssException
	 */
	public static boolean setDisplay(CommunicationInterface _comm, byte _type, byte _format, byte[] _data) throws MssException
	{
		byte[] readData;
		byte[] dataToSend;
		switch(_type)
		{
		case 1:
		case 3:
		case 5:
		case 6:
			// These types send the data bytes directly after type and format. A null _data throws
			// NullPointerException here and in case 4.
			dataToSend = new byte[3 + _data.length];
			
			dataToSend[0] = (byte) 0x00;	//Subcommand Offset
			dataToSend[1] = _type;			// Type
			dataToSend[2] = _format;		// Format
			for(int i = 0; i < _data.length; i++)
			{
				dataToSend[i + 3] = _data[i];
			}
			break;
		case 4:
			dataToSend = new byte[4+ _data.length];
			
			dataToSend[0] = (byte) 0x00;		//Subcommand Offset
			dataToSend[1] = _type;				// Type
			dataToSend[2] = _format;			// Format
			// Only type 4 carries an explicit length byte before the data.
			dataToSend[3] = (byte) _data.length; // Length
			for(int i = 0; i < _data.length; i++)
			{
				dataToSend[i + 4] = _data[i];
			}
			break;
		default:											// All other types
			// Other types send no data bytes and a length of 0, so _data is not read and may be
			// null.
			dataToSend = new byte[4];

			dataToSend[0] = (byte) 0x00;	//Subcommand Offset
			dataToSend[1] = _type;			// Type
			dataToSend[2] = _format;		// Format
			dataToSend[3] = 0x00;			// Length always 0
			break;
		}
		
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Display, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Allows to set reader date and time.
	 * @param _comm
	 * @param _currentTime
	 * @return true on success
	 * @throws MssException
	 */
	public static boolean setDateTime(CommunicationInterface _comm, Calendar _currentTime) throws MssException 
	{
		byte[] readData;
		// Byte 0 stays 0. Each Calendar field is cast to byte, keeping only its low 8 bits.
		byte[] dataToSend = new byte[7];
		
		dataToSend[1] = (byte) _currentTime.get(Calendar.YEAR);
		dataToSend[2] = (byte) _currentTime.get(Calendar.MONTH);
		dataToSend[3] = (byte) _currentTime.get(Calendar.DAY_OF_MONTH);
		dataToSend[4] = (byte) _currentTime.get(Calendar.HOUR_OF_DAY);
		dataToSend[5] = (byte) _currentTime.get(Calendar.MINUTE);
		dataToSend[6] = (byte) _currentTime.get(Calendar.SECOND);
		
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_TimeDate, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Aborts running SPC script.
	 * @param _comm
	 * @return true on success
	 * @throws MssException
	 */
	public static boolean stopScript(CommunicationInterface _comm)throws MssException
	{
		byte readData[];
			
		// Send command 
		if((readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_StopScript, StdParams_v4.SET, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// Return true 
				return true;
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Reads the trigger state of the given source.
	 * @param _comm 
	 * @param _source Trigger source
	 * @return True if the reader returns 0 as trigger state
	 * @throws MssException
	 */
	public static boolean getTrigger(CommunicationInterface _comm, byte _source) throws MssException 
	{
		byte[] readData;
		byte[] dataToSend = new byte[2];
		// Only assigned on success; every failure path throws instead.
		boolean bToReturn = false;
		
		// set parameters
		dataToSend[0] = 0x01;	//subcommand codes
		dataToSend[1] = _source;
				
		// Send command 
		if(	(readData = _comm.sendAndReceive(	RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_GetTrigger, dataToSend, null),
												_comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData) == 0)
			{
				// A reported state of 0 maps to true; any other value maps to false.
				if(RFIDFunctions_v4.mProtocol_v4.getDataBytes(readData)[0] == 0x00)
				{
					bToReturn = true;
				}
				else
				{
					bToReturn = false;
				}
			}
			else
			{
				// Error 
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(readData));
			}
		}
		else
		{
			throw new CommunicationException();
		}
		
		return bToReturn;
	}
	
	/**
	 * Sends spcTrigger to reader
	 * @param _comm
	 * @param _scriptData
	 * @return True on success
	 * @throws MssException
	 */
	public static boolean sendSpcTrigger(CommunicationInterface _comm, byte[] _scriptData) throws MssException
	{
		byte[] dataToSend; 
		// The script data is sent as the payload of a SET frame. Nothing is read back.
		dataToSend = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_SpcTrigger, StdParams_v4.SET, _scriptData);
		
		try
		{
			// Send only, with no reply expected. Success means only that sending raised no
			// exception.
			_comm.sendOnly(dataToSend, _comm.isBtInterface());
		}
		catch(Exception ex)
		{
			// Any failure while sending is logged and rethrown as CommunicationException, so
			// callers see a single exception type.
			InternalDev.devLog(ex);
			throw new CommunicationException();
		}
		
		// Always true once sending returns, because failures leave the method by exception.
		return true;
	}
	
	/**
	 * Read array size out of custom memory and returns array
	 * @param _comm
	 * @return user Array
	 * @throws MssException
	 */
	public static byte[] readCustomMemory(CommunicationInterface _comm) throws MssException
	{
		// Custom memory layout at 0x800: byte 0 holds the payload length (0 to 63) and the payload
		// follows. 0x800 is 64-byte aligned, so the 64-byte read is one packet.
		byte[] rBytes; 
		
		//Reads 64 bytes from 0x800 (Custom Memory)
		if((rBytes = readBytesEEPROM(_comm, 0x800, 64)) != null)
		{
			if(rBytes.length == 64)
			{
				// Java bytes are signed, so a stored 0xFF reads as -1 and is rejected here, just
				// like any length above 63.
				if(rBytes[0] > 0x3F || rBytes[0] < 0)
				{
					throw new MssException("Custom memory not initialized");
				}
			}
			else
			{
				throw new CommunicationException();
			}
		}
		else
		{
			return null;
		}
		
		// Example: a length byte of 5 returns bytes 1 to 5. A length byte of 0 returns an empty
		// array.
		return Arrays.copyOfRange(rBytes, 1, rBytes[0] + 1);
	}

	public static boolean writeCustomMemory(CommunicationInterface _comm, byte[] _customContents) throws MssException
	{
		byte[] sBytes;
		
		//Check for exceeding Size (Custom Memory max. 63 Byte of data)
		if(_customContents.length > 0x3F)
		{
			throw new MssException("Maximum 63 bytes allowed");
		}
		
		//Write Array: first byte holds the length
		sBytes = new byte[_customContents.length + 1];
		// Length prefix read back by readCustomMemory. The 63-byte cap keeps prefix plus payload
		// within 64 bytes, so the write stays inside one page at 0x800. An empty array writes just
		// the byte 0.
		sBytes[0] = (byte) _customContents.length;	
		System.arraycopy(_customContents, 0, sBytes, 1, _customContents.length);

		return writeBytesEEPROM(_comm, 0x800, sBytes);
	}
}
