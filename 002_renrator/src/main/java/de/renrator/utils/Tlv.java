package de.renrator.utils;

import java.util.ArrayList;

/**
 * Convenience class for separation of Tlv data fields.
 */
public class Tlv
{
	private final byte m_T;
	private final byte m_L;
	private final byte[] m_V;
	
	
	/**
	 * Constructor to initialize the tag data to their basic values
	 * @param _T		Defines the type of the tag's content
	 * @param _V		Actual payload bytes - notice, that the length of this array is used to determine the content of the length byte (L)
	 */
	public Tlv(byte _T, byte[] _V)
	{
		this.m_T = _T;
		
		if(_V != null)
		{
			// The cast keeps only the low 8 bits, so V must be at most 255 bytes for L to match; a
			// 300-byte array gives L = 44.
			this.m_L = (byte) _V.length;
			// The array is stored, not copied; later changes by the caller show in getV and
			// getTlvByteArray.
			this.m_V = _V;
		}
		else
		{
			this.m_L = 0;
			this.m_V = new byte[0];
		}
	}
	
	/**
	 * Creates a new buffer structure with 3 separate fields for T, L and V.
	 * @param _tlvByteArray		Complete byte stream, that reflects the TLV structure T<1>, L<1>, V<Lelems>
	 */
	public Tlv(byte[] _tlvByteArray)
	{
		this.m_T = _tlvByteArray[0];
		this.m_L = _tlvByteArray[1];
		
		// Masking reads L as unsigned, so 0x80..0xFF gives 128..255. The input must hold at least
		// 2 + L bytes or the copy throws; any bytes beyond that are ignored.
		this.m_V = new byte[m_L & 0xFF];
		System.arraycopy(_tlvByteArray, 2, this.m_V, 0, m_V.length);
	}
	
	/**
	 * The TLV type used.
	 * @return	Type byte (T)
	 */
	public byte getT()
	{
		return this.m_T;
	}
	
	/**
	 * The amount of valid data.
	 * <p> This refers to the content of data field V
	 * @return	Number of Bytes saved in the data-value (V) field
	 */
	public byte getL()
	{
		// The value is signed; mask it with 0xFF before using values above 127 as a length.
		return this.m_L;
	}
	
	/**
	 * The content representing data field<br>... could be any tag-data
	 * @return	Data-value (V) field
	 */
	public byte[] getV()
	{
		return this.m_V;
	}
	
	/**
	 * Returns a full TLV structure as byte-array.
	 * @return		T<1> L<1> V<L> TLV representation as byte-array
	 */
	public byte[] getTlvByteArray()
	{
		byte[] multiData;
		
		multiData = new byte[2 + this.m_V.length];	// T<1>, L<1>, V<L>
		
		multiData[0] = this.m_T;
		multiData[1] = this.m_L;
		
		System.arraycopy(this.m_V, 0, multiData, 2, this.m_V.length);	// Copy the complete V field to its proper location

		return multiData;
	}
	
	/**
	 * Gives the complete length of the next TLV data structure, that starts at position {@code _nextPointerT}.
	 * @param _tlvByteArray			Original TLV byte-array that contains many TLV structures one by one<br>This function requires to point to the next proper TLV structure only.
	 * @param _nextPointerT			Index of the first byte of the next TLV structure to calculate the length of.<br> (Could be calculated by last {@code _nextPointerT} plus the last {@link Tlv#getNextTlvCompleteLength(byte[], int) getNextTlvCompleteLength} return value)
	 * @return						Complete length (in Bytes) of the next fully TLV encoded data formation in {@code _tlvByteArray}
	 */
	public static int getNextTlvCompleteLength(byte[] _tlvByteArray, int _nextPointerT)
	{
		int nextCompleteLength = 2;			// T<1> L<1>
		// For example, an L byte of 0xFF gives 2 + 255 = 257. _nextPointerT + 1 must lie inside
		// the array.
		nextCompleteLength += _tlvByteArray[_nextPointerT + 1] & 0xFF;		// V<L>
		
		return nextCompleteLength;
	}
	
	/**
	 * Separates the complete stream of TLV data into TLV records.
	 * Stops, when the TLV data length is reached or when a record would exceed the stream.
	 * Unused bytes are discarded, if there are unusable bytes left.
	 * @param _tlvStreamByteArray		TLV stream from which to separate into multiple smaller TLV data formats 
	 * @return							A list of every single proper TLV conform data entry
	 */
	public static Tlv[] getTlvList(byte[] _tlvStreamByteArray)
	{
		ArrayList<Tlv> nextDataList = new ArrayList<Tlv>();
		
		int nextPointerT = 0;
		int nextCompleteLength;
		
		byte[] nextNullDataBytes;
		
		while (nextPointerT < _tlvStreamByteArray.length)
		{
			// A lone trailing T byte without its L byte ends parsing.
			if((nextPointerT + 1) >= _tlvStreamByteArray.length)
				break;
			
			nextCompleteLength = Tlv.getNextTlvCompleteLength(_tlvStreamByteArray, nextPointerT);
			
			// A record that would run past the end stops parsing and the rest of the stream is
			// dropped: from {01 02 AA BB 03 05 CC} only the first record is returned. Every record
			// is at least 2 bytes, so the loop always advances.
			if((nextPointerT + nextCompleteLength) <=  _tlvStreamByteArray.length)
			{
				nextNullDataBytes = new byte[nextCompleteLength];
				System.arraycopy(_tlvStreamByteArray, nextPointerT, nextNullDataBytes, 0, nextNullDataBytes.length);
				
				nextDataList.add(new Tlv(nextNullDataBytes));
			}
			else
				break;
			
			nextPointerT += nextCompleteLength;
		}
		
		return nextDataList.toArray(new Tlv[0]);
	}
	
	/**
	 * Finds the first TLV data object in the list of TLVs, that matches the {@link #m_T tag type} byte
	 * @param _tlvList		List of TLV data objects to scan through
	 * @param _T			{@link #m_T} for that to find the TLV object for
	 * @return				Without finding any TLV data, that matches the T byte, null is returned - otherwise the found TLV object
	 */
	public static Tlv findTlvWithType(Tlv[] _tlvList, byte _T)
	{
		// A null list and null entries are skipped; the first match wins.
		Tlv foundTlvT = null;
		
		if(_tlvList != null)
			for (Tlv nexTlv : _tlvList)
				if((nexTlv != null) && (nexTlv.getT() == _T))
				{
					foundTlvT = nexTlv;
					break;
				}
		
		return foundTlvT;
	}
}
