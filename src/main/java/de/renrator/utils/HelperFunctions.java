/*
 * Static byte helpers: hex text conversion, comparison, reversal and prefix copies of arrays,
 * conversion between packed 6-bit characters and ASCII, BCD dates and a bitwise CRC-16. The two
 * 6-bit paths mirror each other. fromASCII_To6bitASCII maps each character through
 * decodeSixBitChar, packs four into three bytes and returns them with a dummy bit count in
 * Result6bitAsciiConvert. from6bitASCII_ToASCII takes bytes and a dummy bit count, splits every
 * three bytes into four codes through encodeSixBitChar and trims the result.
 */
package de.renrator.utils;

import java.util.Calendar;

public class HelperFunctions
{
	public static String bytesToHexStr(byte[] _bytes)
	{
		// The first byte seeds the buffer so that spaces fall only between bytes, e.g. {0x0A,
		// (byte) 0xFF} gives "0A FF"; an empty array fails on index 0.
		StringBuilder buf = new StringBuilder(Integer.toString((_bytes[0] & 0xff) + 0x100, 16).substring(1).toUpperCase());
		for (int i = 1; i < _bytes.length; i++)
		{
			buf.append(' ').append(Integer.toString((_bytes[i] & 0xff) + 0x100, 16).substring(1).toUpperCase());
		}
		return buf.toString();
	}
	
	public static byte[] hexStrToBytes(final String _hexStr)
	{
		// Odd length returns null; otherwise each pair of characters becomes one byte with the
		// high digit first, e.g. "1a2B" gives {0x1A, 0x2B}.
		if(_hexStr.length()%2 != 0)
		{
			return null;
		}

		byte[] result = new byte[_hexStr.length()/2];
		for (int i = 0; i < _hexStr.length(); i += 2)
		{
			result[i / 2] =
					(byte)((Character.digit(_hexStr.charAt(i), 16) << 4)
							+ Character.digit(_hexStr.charAt(i+1), 16));
		}

		return result;
	}
	
	public static boolean compareBytes(final byte[] _arg1,  
									     final byte[] _arg2)
	{
		// A null on either side gives false, even when both are null.
		if(_arg1 == null)
		{
			return false;
		}
		if(_arg2 == null)
		{
			return false;
		}
		if(_arg1.length != _arg2.length)
		{
			return false;
		}
		for(int i = 0; i < _arg1.length;i++)
		{
			if(_arg1[i] != _arg2[i])
			{
				return false;
			}
		}
		return true;
	}
	public static byte[] getInverted(final byte[] _input)
	{
		byte retval[] = new byte[_input.length];
		for(int i = 0; i < _input.length;i++)
		{
			// Input index i goes to the mirrored position, so {1, 2, 3} becomes {3, 2, 1}.
			retval[retval.length - 1 - i] = _input[i];
		}
		return retval;
	}
	
	/**
	 * Returns a copy of the first _length bytes, e.g. the bytes a read has filled.
	 */
	public static byte[] getSubArray(final byte[] _input, final int _length)
	{
		byte retval[] = new byte[_length];
		System.arraycopy(_input, 0, retval, 0, _length);
		return retval;
	}
	
	public static String from6bitASCII_ToASCII(final byte[] _toConvert, final int _dummyBitNum)
	{
		return from6bitASCII_ToASCII(_toConvert, _dummyBitNum, true);
	}
	
	public static String from6bitASCII_ToASCII(final byte[] _toConvert, final int _dummyBitNum, final boolean _trimEoT)
	{
		byte[] unpacked = pack6bitAscii(_toConvert, _dummyBitNum);
		
		String result = new String(unpacked);
		if (_trimEoT)
		{
			// Spaces are stripped before EOT characters, so AB, EOT, space becomes AB, but AB,
			// space, EOT becomes AB followed by a space.
			while (result.endsWith(" "))
			{
				result = result.substring(0, result.length() - 1);
			}
			char eotSign[] = new char[1];
			eotSign[0] = 0x04;
			while (result.endsWith(new String(eotSign)))
			{
				result = result.substring(0, result.length() - 1);
			}
		}
		return result;
	}
	
	private static byte encodeSixBitChar(byte _in)
	{
		// Five codes are swapped for values that decodeSixBitChar maps back; any other code below
		// 0x20 gets 0x40 set, e.g. 0x01 becomes 0x41, and codes 0x20 to 0x3F pass unchanged.
		switch (_in)
		{
		case 0x1E:
			return 0x1D;
		case 0x1F:
			return 0x1E;
		case 0x21:
			return 0x04;
		case 0x23:
			return 0x1C;
		case 0x24:
			return 0x1F;
		}
		// for all other return the alphanumeric character
		if (_in < 0x20)
		{
			return (byte) (_in | 0x40);
		}
		return _in;
	}
	
	private static byte[] pack6bitAscii(final byte[] _in, int _dummyBitNum)
	{
		// calculate padding
		int remaining = _in.length % 3;
		// E.g. 4 input bytes leave a remainder of 1, so two zero bytes are appended and the loop
		// below adds 16 dummy bits.
		int padding = 3 - remaining;
		// no padding bytes needed if _in length is a multiple of 3
		if (padding == 3)
		{
			padding = 0;
		}

		// merge array with padding array
		byte[] padded = new byte[_in.length + padding];
		System.arraycopy(_in, 0, padded, 0, _in.length);

		for (int c = 0; c < padding; c++)
		{
			padded[_in.length + c] = 0;
			_dummyBitNum += 8;// one dummy byte has 8 bit
		}

		byte[] out = new byte[(padded.length / 3) << 2];

		int k = 0;
		for (int i = 0; i < padded.length;) // 3 bytes -> 4 characters
		{
			// Three bytes form one 24-bit group, and its four 6-bit fields, top first, each become
			// one character.
			long oByte = (((long) (padded[i++] & 0xFF)) << 16) | (((long) (padded[i++] & 0xFF)) << 8) | ((long) (padded[i++] & 0xFF));

			// split the 3 bytes into 4 just by adding two zeros each
			out[k++] = encodeSixBitChar((byte) ((oByte & 0xFC0000) >> 18));
			out[k++] = encodeSixBitChar((byte) ((oByte & 0x03F000) >> 12));
			out[k++] = encodeSixBitChar((byte) ((oByte & 0x000FC0) >> 6));
			out[k++] = encodeSixBitChar((byte) (oByte & 0x00003F));
		}

		// Drops one character for each whole byte of dummy bits and adds one back for a partial
		// byte. E.g. 2 input bytes with _dummyBitNum 4 gain one padding byte, which raises it to
		// 12. That builds 4 characters, decreaser is 1 and the remainder of 4 adds one back, so
		// all 4 are kept.
		int decreaser = _dummyBitNum / 8;
		int nextArraySize = out.length - decreaser;
		if ((_dummyBitNum % 8) != 0)
		{
			nextArraySize++;
		}
		byte[] next = new byte[nextArraySize];
		System.arraycopy(out, 0, next, 0, nextArraySize);
		return next;
	}
	
	/**
	 * Pairs the packed bytes with the count of unused bits in them, the value the unpacking path
	 * takes as _dummyBitNum.
	 */
	public static class Result6bitAsciiConvert
	{
		private final byte[] array;
		private final int dummyBitNumber;
		
		Result6bitAsciiConvert(byte[] _array, int _dummyBitNumber)
		{
			this.array = _array;
			this.dummyBitNumber = _dummyBitNumber;
		}
		
		public byte[] getArray()
		{
			return this.array;
		}
		
		public int getDummyBitNumber()
		{
			return this.dummyBitNumber;
		}
	}
	
	public static Result6bitAsciiConvert fromASCII_To6bitASCII(final String _toConvert)
	{
		byte[] ascii = _toConvert.toUpperCase().getBytes();
		// calculate padding
		int dummyBits = (8 - ((ascii.length * 6) % 8));
		if (dummyBits >= 8)
		{
			dummyBits = 0;
		}
		int padding = 4 - (ascii.length % 4);
		// no padding bytes needed if _in length is a multiple of 4
		if (padding == 4)
		{
			padding = 0;
		}

		// merge array with padding array
		byte[] padded = new byte[ascii.length + padding];
		System.arraycopy(ascii, 0, padded, 0, ascii.length);

		for (int c = 0; c < padding; c++)
		{
			int positionOfAddedByte = c + ascii.length;
			boolean finishedSearch = false;
			boolean testPassed = false;
			// For each padding slot, scans back over spaces from the last filled byte. If the
			// first other byte is EOT or 0x21, the slot gets a space; otherwise it gets EOT. So
			// "AB" is padded to AB, EOT, space, because the second slot finds the EOT just added.
			int lastByteIndexToCheck = c + ascii.length - 1;
				if(lastByteIndexToCheck > padded.length - 1)
				{
					throw new IllegalArgumentException("LastByteAdded is out of bounds");
				}
				// skip trailing spaces and look for an EOT character before them
				while(!finishedSearch)
				{
					if(lastByteIndexToCheck < 0)
					{
						finishedSearch = true;
						testPassed = false;
					}
					if(!finishedSearch)
					{
						byte testedByte = padded[lastByteIndexToCheck];
						if(testedByte != 0x04  && testedByte != 0x21)
						{
							if(testedByte != 0x20)
							{
								finishedSearch = true;
								testPassed = false;
							}
							lastByteIndexToCheck--;
						}
						else
						{
							finishedSearch = true;
							testPassed = true;
						}
					}
				}
			if(!testPassed)
			{
				padded[positionOfAddedByte] =  0x04;
			}
			else 
			{
				padded[positionOfAddedByte] =  0x20;
			}
		}

		byte[] out = new byte[(padded.length / 4) * 3];

		int k = 0;
		for (int i = 0; i < padded.length;) // merge 4 characters -> 3 bytes
		{
			// Each character is decoded and masked, and the four 6-bit values fill one 24-bit
			// group, which is split into three bytes top first.
			long oByte = (((long) (decodeSixBitChar(padded[i++]) & 0xFF)) << 18) | 
					(((long) (decodeSixBitChar(padded[i++]) & 0xFF)) << 12) |
					(((long) (decodeSixBitChar(padded[i++]) & 0xFF)) << 6) |
					((long) (decodeSixBitChar(padded[i++]) & 0xFF));
			
			out[k++] = (byte) ((oByte & 0xFF0000) >> 16);
			out[k++] = (byte) ((oByte & 0x00FF00) >> 8);
			out[k++] = (byte) (oByte & 0x0000FF);
		}
		
		// Removes bytes that hold only padding, keeping one more when dummy bits exist. E.g. "AB"
		// builds 3 bytes with padding 2 and dummyBits 4, so 2 remain; "ABCDE" builds 6 with
		// padding 3 and dummyBits 2, so 4 remain.
		int nextArraySize = out.length;
		if(dummyBits > 0)
		{
			nextArraySize -= padding-1;
		}
		else
		{
			nextArraySize -= padding;//substract the characters that have been added later to the array.
		}
		byte[] next = new byte[nextArraySize];
		System.arraycopy(out, 0, next, 0, nextArraySize);
		return new Result6bitAsciiConvert(next, dummyBits);
	}
	
	
	private static byte decodeSixBitChar(byte _in)
	{
		// Undoes the five swaps of encodeSixBitChar; any other value keeps only its low six bits,
		// so 'A' (0x41) becomes 0x01.
		switch (_in)
		{
		case 0x1D:
			return 0x1E;
		case 0x1E:
			return 0x1F;
		case 0x04:
			return 0x21;
		case 0x1C:
			return 0x23;
		case 0x1F:
			return 0x24;
		}
		// for all other return the alphanumeric character
		// remove first two bits to have 6 bit only - the decoded character
		return (byte) (_in & 0x3F);
	}
	
	public static byte[] getDateBCD(Calendar _calendarNow)
	{
		byte[] retval = new byte[3];
		// Two-digit year, month 1 to 12 (Calendar counts from 0) and day of the month.
		retval[0] = HelperFunctions.getBCD(_calendarNow.get(Calendar.YEAR) % 100);
		retval[1] = HelperFunctions.getBCD(_calendarNow.get(Calendar.MONTH) + 1);
		retval[2] = HelperFunctions.getBCD(_calendarNow.get(Calendar.DAY_OF_MONTH));
		return retval;
	}
	
	public static byte getBCD(int _value)
	{
		// Weights 80, 40, 20, 10, 8, 4, 2 and 1 pair with bits 7 down to 0, and each weight that
		// fits is subtracted: 25 sets 0x20, 0x04 and 0x01, giving 0x25.
		byte[] exps = new byte[8];
	    exps[0] = 10*8;
	    exps[1] = 10*4;
	    exps[2] = 10*2;
	    exps[3] = 10*1;
	    
	    exps[4] = 8;
	    exps[5] = 4;
	    exps[6] = 2;
	    exps[7] = 1;
	    
	    byte value = 0;
		
	    for (byte i = 0; i <= 7; i++)
	    {
	        final byte positionFromLeft = (byte) (1 << (7 - i));
	        int division = _value / exps[i];
	        if (division > 0)
			{
				value |= positionFromLeft;
				_value = (byte) (_value - exps[i]);
			}
		}

		return value;
	}
	
	/**
	 * Each byte is XORed into the low bits and the value is shifted right eight times, XORing
	 * _polynomial whenever a 1 bit falls out, so the polynomial is used in bit-reversed form; the
	 * start value comes from the caller.
	 */
	public static byte[] getCrc16(int currentCRCVal, int _polynomial, byte[] _input, boolean _returnCrcWithData)
	{
		for (int i = 0; i < _input.length; i++)
		{
			currentCRCVal ^= _input[i] & 0xff;
			// process the 8 bits of the current byte, LSB first
			for (int bit = 0; bit < 8; bit++)
			{
				if ((currentCRCVal & 1) != 0)
				{
					currentCRCVal = (currentCRCVal >> 1) ^ _polynomial;
				}
				else
				{
					currentCRCVal >>= 1;
				}
			}
		}
		byte[] retval = new byte[2];
		// The CRC goes out low byte first, e.g. 0x1234 gives {0x34, 0x12}, and on request it is
		// appended after a copy of the input.
		retval[0] = (byte) currentCRCVal;
		retval[1] = (byte) (currentCRCVal >> 8);
		if (_returnCrcWithData)
		{
			byte[] withData = new byte[_input.length + 2];
			System.arraycopy(_input, 0, withData, 0, _input.length);
			System.arraycopy(retval, 0, withData, _input.length, 2);
			return withData;
		}
		return retval;
	}
}
