/*
 * Shared framing helpers: a wrapping sequence counter that is stamped into outgoing commands, a
 * CRC-16 writer and checker over all bytes except the last two, and parsers that size and extract
 * one answer frame from a read buffer. getSeqNumUpdatedCmd advances the counter for type 1
 * commands sent over Bluetooth and for type 2 commands. getAnswerBytes later compares answers
 * against the same counter, so it must run after the matching command was stamped and before the
 * next one. The counter is a static field shared by all callers.
 */
package de.renrator.protocols;

import de.renrator.InternalDev;
import de.renrator.exceptions.AnswerCrcError;
import de.renrator.exceptions.AnswerSeqNumError;

public class ProtocolFunctions
{
	/**
	 * Sequence number kept within 0x10..0xDF; starting at 0x10 means the first stamped command
	 * carries 0x11.
	 */
	private static int seqNum = 0x10;

	private static void advanceSeqNum()
	{
		seqNum++;
		// Wraps 0xDF + 1 = 0xE0 back to 0x10.
		if (seqNum >= 0xE0)
			seqNum = 0x10;
		if (seqNum < 0x10)
			seqNum = 0x10;
	}

	public static byte getSeqNum()
	{
		return (byte) seqNum;
	}

	public static byte[] getSeqNumUpdatedCmd(byte[] _cmdBytes, boolean _isBtDevice)
	{
		// Byte 0 selects the frame type: type 1 gets a trailing sequence byte only over Bluetooth,
		// type 2 carries it in byte 1, and other types pass through unchanged.
		if (_cmdBytes[0] == 1)
		{
			if (_isBtDevice)
			{
				// append sequence number as additional last byte
				byte[] cmd = new byte[_cmdBytes.length + 1];
				advanceSeqNum();
				System.arraycopy(_cmdBytes, 0, cmd, 0, _cmdBytes.length);
				cmd[_cmdBytes.length] = getSeqNum();
				return cmd;
			}
			return _cmdBytes;
		}
		if (_cmdBytes[0] == 2)
		{
			// sequence number is stored in byte 1, CRC has to be recalculated
			advanceSeqNum();
			// The caller's array is changed in place and returned.
			_cmdBytes[1] = getSeqNum();
			setCRC16(_cmdBytes);
			return _cmdBytes;
		}
		return _cmdBytes;
	}

	/**
	 * CRC-16 with the reflected polynomial 0x8408, initial value 0xFFFF and no final inversion,
	 * computed over every byte but the last two and written into those two; _LsbFirst picks the
	 * byte order.
	 */
	protected static void setCRC16(byte[] data, boolean _LsbFirst)
	{
		// init crc16 value
		int crcVal = 0xFFFF;

		// for every byte in data buffer without last 2
		for (int bytePos = 0; bytePos < data.length - 2; bytePos++)
		{
			// Masking with 0x0FF turns the signed byte into 0..255 before it is mixed into the low
			// bits.
			crcVal = crcVal ^ (0x0FF & data[bytePos]);
			for (int i = 0; i < 8; i++)
			{
				if ((crcVal & 0x0001) != 0)
					crcVal = (crcVal >> 1) ^ 0x8408;
				else
					crcVal = (crcVal >> 1);
			}
		}
		if (_LsbFirst == true)
		{
			// Example: crcVal 0x1234 is stored as 0x34, 0x12 when LSB first, and as 0x12, 0x34
			// otherwise.
			data[data.length - 2] = (byte) crcVal;
			data[data.length - 1] = (byte) (crcVal >> 8);
		}
		else
		{
			data[data.length - 2] = (byte) (crcVal >> 8);
			data[data.length - 1] = (byte) crcVal;
		}
	}

	protected static void setCRC16(byte[] data)
	{
		setCRC16(data, true);
	}
	
	/**
	 * Recomputes the same CRC as setCRC16 and compares it with the trailing two bytes in the given
	 * order; true only when both match.
	 */
	public static boolean checkCRC16(byte[] data, boolean _LsbFirst)
	{
		// initialize crc16 value
		int crcVal = 0xFFFF;

		// for every byte in data buffer without last 2
		for (int bytePos = 0; bytePos < data.length - 2; bytePos++)
		{
			crcVal = crcVal ^ (0x0FF & data[bytePos]);
			for (int i = 0; i < 8; i++)
			{
				if ((crcVal & 0x0001) != 0)
					crcVal = (crcVal >> 1) ^ 0x8408;
				else
					crcVal = (crcVal >> 1);
			}
		}

		if (_LsbFirst)
		{
			if (!((byte) crcVal == data[data.length - 2]))
				return false;
			if (!((byte) (crcVal >> 8) == data[data.length - 1]))
				return false;
		}
		else
		{
			if (!((byte) crcVal == data[data.length - 1]))
				return false;
			if (!((byte) (crcVal >> 8) == data[data.length - 2]))
				return false;
		}

		return true;
	}

	public static boolean checkCRC16(byte[] data)
	{
		return checkCRC16(data, true);
	}

	/**
	 * Returns the full frame length implied by the header, or -1. Type 1 is byte 2 + 5 (e.g. 0x03
	 * gives 8), type 2 is the 16-bit value in bytes 2-3 + 4, and LEGIC is byte 0 + 1. Any other
	 * frame needs 1 in byte 1 and yields byte 3 + 6, which counts a leading sequence byte;
	 * otherwise the result is -1.
	 */
	public static int getAnswerLength(byte[] _bytes, int _numRead, boolean _isLegicProtocol)
	{
		if (_numRead < 4)
			return -1;
		switch (_bytes[0])
		{
		case 1:
			return (0x00FF & _bytes[2]) + 5;
		case 2:
			return ((0x00FF & _bytes[2]) << 8) + (0x00FF & _bytes[3]) + 4;
		default:
			if (_isLegicProtocol) 
			{
				return (0x00FF & _bytes[0]) + 0x000001;
			}
			else {
				if (_bytes[1] == 1)
					return (0x00FF & _bytes[3]) + 6;
				else
					return -1;
			}			
		}
	}

	/**
	 * Extracts one answer frame whose length is sized as in getAnswerLength. Returns null when too
	 * few bytes were read, when a prefixed sequence byte does not match, or when a non-LEGIC
	 * answer is neither type 1 nor type 2. Throws on a CRC mismatch, or on a type 2 sequence
	 * mismatch unless _skipSeqNumCheck is set.
	 */
	public static byte[] getAnswerBytes(byte[] _bytes, int _numRead, boolean _isLegicProtocol, boolean _skipSeqNumCheck) throws AnswerCrcError, AnswerSeqNumError
	{
		byte[] answer = null;
		int numExpectedBytes = 0;
		boolean hasSeqNumByte = false;

		if (_numRead < 4)
			return null;

		switch (_bytes[0])
		{
		case 1:
			numExpectedBytes = (0x00FF & _bytes[2]) + 5;
			break;

		case 2:
			numExpectedBytes = ((0x00FF & _bytes[2]) << 8) + (0x00FF & _bytes[3]) + 4;
			break;

		default:
			if (_isLegicProtocol)
				numExpectedBytes = (0x00FF & _bytes[0]) + 0x000001;
			else
			{
				// answer is preceded by a sequence number byte
				numExpectedBytes = (0x00FF & _bytes[3]) + 6;
				hasSeqNumByte = true;
			}				
		}

		if (_numRead < numExpectedBytes)
		{
			InternalDev.devLog("   [Not enough bytes " + _numRead + " / " + numExpectedBytes + "]");
			return answer;
		}
		if (hasSeqNumByte) 
		{
			// The leading byte is compared with the last stamped sequence number; on a mismatch
			// answer stays null, so null is returned without an exception.
			boolean matchesSeqNum = _skipSeqNumCheck ? true : _bytes[0] == getSeqNum();
			if (matchesSeqNum)
			{
				answer = new byte[numExpectedBytes - 1];
				// Copying from index 1 drops the sequence byte, so the answer starts with its
				// frame type.
				System.arraycopy(_bytes, 1, answer, 0, answer.length);
			}
		}
		else {
			answer = new byte[numExpectedBytes];
			System.arraycopy(_bytes, 0, answer, 0, answer.length);
		}

		if (answer != null)
		{
			// Validation dispatches on the frame type of the extracted answer, not on the raw
			// buffer's first byte.
			switch (answer[0])
			{
			case 1:
				// CRC check
				if (!checkCRC16(answer))
					throw new AnswerCrcError();
				break;
			case 2:
				// CRC check
				if (!checkCRC16(answer))
					throw new AnswerCrcError();
				// seqNum check
				if (!_skipSeqNumCheck && answer[1] != getSeqNum())
				{
					InternalDev.devLog("   [SeqNo ERROR! " + answer[1] + " != " + getSeqNum() + "]");
					throw new AnswerSeqNumError();
				}
				
				break;
			default:
				if (_isLegicProtocol)
				{
					// CRC check
					if (!checkCRC16(answer, false)) 
						throw new AnswerCrcError();
				}
				else 
					return null;
			}
		}
		return answer;
	}
}
