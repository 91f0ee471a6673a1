/*
 * Frames outgoing commands and validates answers in several formats told apart by the first byte:
 * type 1, type 2, a format whose first byte is its own count when the legic flag is set, and an
 * older format with a leading sequence byte. A static sequence number is advanced for each updated
 * command and checked against the answer, so getSeqNumUpdatedCmd must run before that answer is
 * parsed. The checksum is a CRC-16 with reflected polynomial 0x8408 and start value 0xFFFF over
 * all bytes but the last two, which hold it.
 */
package de.renrator.protocols;

import de.renrator.InternalDev;
import de.renrator.exceptions.AnswerCrcErrorException;
import de.renrator.exceptions.AnswerSeqNumErrorException;

public class ProtocolFunctions
{
	/**
	 * Starts at 0x10, so the first updated command carries 0x11; shared by all callers.
	 */
	private static int seqNum = 0x10;// current sequence number

	// ----------------------------------------------------------------------------------------------
		
	/** Advances the sequence number  **/
	private static void advanceSeqNum()
	{
		// the sequence number must stay between 0x10 and 0xDF

		// increase seq. num
		seqNum++;

		// check range
		if (seqNum >= 0xE0) {
			// 0xDF + 1 wraps back to 0x10, keeping the value in 0x10..0xDF.
			seqNum = 0x10;
		}
				
		if (seqNum < 0x10) {
			seqNum = 0x10;
		}
	}

	// ----------------------------------------------------------------------------------------------
	
	/** Gets the current sequence number **/
	public static byte getSeqNum()
	{
		// Values above 0x7F become negative bytes, e.g. 0xC0 gives -64, which still equals the
		// same byte read from an answer buffer.
		return (byte) seqNum;
	}

	// ----------------------------------------------------------------------------------------------
	
	/** Adds or updates the sequence number byte of the command, depending on its protocol **/
	public static byte[] getSeqNumUpdatedCmd(byte[] _cmdBytes, boolean _isBtDevice)
	{
		// Type 1 commands for non-BT devices and commands of any other type are returned
		// unchanged; the array must not be empty.
		if (_cmdBytes[0] == 1 && _isBtDevice)
		{
			//BT device: append the sequence number byte
			byte[] newCmd = new byte[_cmdBytes.length + 1];
			advanceSeqNum();
			System.arraycopy(_cmdBytes, 0, newCmd, 0, _cmdBytes.length);
			newCmd[_cmdBytes.length] = getSeqNum();
			return newCmd;
		}

		// Updates the array in place: the sequence byte goes to index 1, then the CRC in the last
		// two bytes is rewritten because it covers that byte.
		if (_cmdBytes[0] == 2)
		{
			//sequence number is the second byte, CRC must be recalculated
			advanceSeqNum();
			_cmdBytes[1] = getSeqNum();
			setCRC16(_cmdBytes);
		}
		
		return _cmdBytes;
	}

	// ----------------------------------------------------------------------------------------------
	
	protected static void setCRC16(byte[] _cmdData, boolean _LsbFirst)
	{
		int wCount, bCount;
		int wCrc, wTemp;
		
		wCrc = 0xFFFF;
		for( wCount = 0; wCount < _cmdData.length-2; wCount++ )
		{
			// Masking makes the byte unsigned, so a negative byte does not set the upper bits of
			// the CRC.
			wCrc = wCrc ^ (0x00ff & _cmdData[wCount]);
			
			for( bCount = 0; bCount < 8; bCount++ )
			{
				if( (wCrc & 0x0001) != 0 )
				{
					wTemp = wCrc >> 1;
					wCrc = wTemp ^ 0x8408;
				}
				else 
				{
					wCrc = wCrc >> 1;
				}
			}
		}
		
		if (_LsbFirst)
		{
			_cmdData[_cmdData.length-2] = (byte)wCrc;			
			_cmdData[_cmdData.length-1] = (byte)(wCrc>>8);
		}
		else
		{
			_cmdData[_cmdData.length-2] = (byte)(wCrc>>8);
			_cmdData[_cmdData.length-1] = (byte)wCrc;
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	
	protected static void setCRC16(byte[] _cmdData) {
		
		setCRC16(_cmdData, true);
	}
	
	// ----------------------------------------------------------------------------------------------
	
	public static boolean checkCRC16(byte[] _cmdData, boolean _LsbFirst) {
		
		int wCount, bCount;
		int wCrc, wTemp;
		
		wCrc = 0xFFFF;
		for( wCount = 0; wCount < _cmdData.length-2; wCount++ )
		{
			wCrc = wCrc ^ (0x00ff & _cmdData[wCount]);
			
			for( bCount = 0; bCount < 8; bCount++ )
			{
				if( (wCrc & 0x0001) != 0 )
				{
					wTemp = wCrc >> 1;
					wCrc = wTemp ^ 0x8408;
				}
				else 
				{
					wCrc = wCrc >> 1;
				}
			}
		}
				
		if (_LsbFirst)
		{
			if ((byte)wCrc != _cmdData[_cmdData.length-2])
				return false;	
			
			if ((byte)(wCrc>>8) != _cmdData[_cmdData.length-1])
				return false;	
			return true;
		}
		else
		{
			if ((byte)wCrc != _cmdData[_cmdData.length-1])
				return false;	
			
			if ((byte)(wCrc>>8) != _cmdData[_cmdData.length-2])
				return false;	
			return true;
		}		
	}

	// ----------------------------------------------------------------------------------------------
	
	public static boolean checkCRC16(byte[] _cmdData) {
		
		return checkCRC16(_cmdData, true);
	}
	
	// ----------------------------------------------------------------------------------------------

	public static int getAnswerLength(byte[] _buffer, int _numRead, boolean _breakIfLegicProtocol)
	{
		int len;

		// less than 4 bytes --> too short
		if (_numRead < 4)
			return -1;

		switch(_buffer[0])
		{
			case 1:
				
				// Three header bytes, the payload count at index 2, then two CRC bytes; a count of
				// 5 gives 10.
				len = 3 + (_buffer[2] & 0x00FF) + 2;
				break;
				
			case 2:
				
				// Big-endian 16-bit count at indexes 2 and 3 after a 4-byte header; bytes 0x01
				// 0x02 give 4 + 258 = 262.
				len = 4 + (_buffer[2] & 0x00FF) * 256 + (_buffer[3] & 0x00FF);
				break;
				
			default:
				if (_breakIfLegicProtocol)
				{
					//legic protocol
					len = 1 + (_buffer[0] & 0x00FF);
					break;
				}
				else if (_buffer[1] == 1)
				{
					//old RFID protocol
					len = 4 + (_buffer[3] & 0x00FF) + 2;
					break;
				}
				
				return -1;
		}
		
		return len;	
	}
	
	// ----------------------------------------------------------------------------------------------	

	public static byte[] getAnswerBytes(byte[] _buffer, int _numRead, boolean _breakIfLegicProtocol, boolean _ignoreSeqNumCheck) throws AnswerCrcErrorException, AnswerSeqNumErrorException {
				
		byte[] tmp = null;
		int len;
		int cntIncrement = 0;
		
		// less than 4 bytes --> too short
		if (_numRead < 4)
			return null;

		switch(_buffer[0])
		{
			case 1:
				len = 3 + (_buffer[2] & 0x00FF) + 2;
				break;
			case 2:
				len = 4 + (_buffer[2] & 0x00FF) * 256 + (_buffer[3] & 0x00FF);
				break;
			default:
				if (_breakIfLegicProtocol)
				{
					//legic protocol
					len = 1 + (_buffer[0] & 0x00FF);
					break;
				}
				
				//leading sequence number byte
				len = 4 + (_buffer[3] & 0x00FF) + 2;
				cntIncrement = 1;
				break;
		}
			
	
		if (_numRead < len) {

			//Too less bytes
			InternalDev.devLog("   [Not enough bytes " + _numRead + " / " + len + "]" );
			return null;
		}
		
		if (cntIncrement != 0) {
			
			//skip leading sequence number byte
			boolean ok = _ignoreSeqNumCheck ? true : _buffer[0] == getSeqNum();
			
			if (ok) {

				tmp = new byte[len-cntIncrement];
				System.arraycopy(_buffer, cntIncrement, tmp, 0, tmp.length);
			}
			
		}
		else {
			
			tmp = new byte[len];
			System.arraycopy(_buffer, 0, tmp, 0, tmp.length);
		}	

		if (tmp != null)
		{
			// Dispatches on the stripped frame's own type byte, so a prefixed type 1 answer gets
			// the LSB-first CRC check.
			switch(tmp[0])
			{
				case 1:
					
					if (!ProtocolFunctions.checkCRC16(tmp))
					{
						//CRC error;
						throw new AnswerCrcErrorException();
					}
					
					break;
					
				case 2:
					if (!ProtocolFunctions.checkCRC16(tmp))
					{
						//CRC error;
						throw new AnswerCrcErrorException();
					}
					
					if (_ignoreSeqNumCheck)
						return tmp;
					
					// Index 1 of a type 2 answer must echo the sequence number of the last sent
					// command.
					if (tmp[1] != getSeqNum())
					{
						InternalDev.devLog("   [SeqNo ERROR! " + tmp[1] + " != " + getSeqNum() + "]" );
						throw new AnswerSeqNumErrorException();
					}
					
					break;
				default:
					if (_breakIfLegicProtocol)
					{
						//legic protocol, CRC stored MSB first
						if (!ProtocolFunctions.checkCRC16(tmp, false))
						{
							throw new AnswerCrcErrorException();
						}
						break;
					}
					
					// A stripped frame whose inner type is neither 1 nor 2 is rejected with null.
					return null;
			}
		}
				
		return tmp;
	}

	// ----------------------------------------------------------------------------------------------	
}
