package de.renrator.utils;

import java.util.ArrayList;

/**
 * Helper class to store data following the TLV-principle (Type / Length / Value)
 */
public class Tlv
{
	/** The type */
	private final byte type;
	/** The length of the value, stored as a single byte */
	private final byte length;
	/** The actual value with the data */
	private final byte[] value;

	/**
	 * Creates a new TLV-object, based on a type-byte and value-data. The length is calculated automatically and
	 * filled in the "length"-field.
	 */
	public Tlv(byte _type, byte[] _value)
	{
		this.type = _type;
		if(_value != null)
		{
			// The value array is kept by reference, not copied. It must be at most 255 bytes long,
			// since only the low 8 bits of its length are stored in L.
			this.length = (byte)_value.length;
			this.value = _value;
		}
		else
		{
			this.length = 0;
			this.value = new byte[0]; // default to empty value...
		}
	}

	/**
	 * Creates a new TLV-object, based on a complete byte-array with type, length, value. The length-field is
	 * extracted, and the array is scanned for the correct amount of byte. This only initializes one TLV-object,
	 * all following bytes are ignored.
	 */
	public Tlv(byte[] _tlvByteArray)
	{
		this.type = _tlvByteArray[0];
		this.length = _tlvByteArray[1];
		// Masking reads L as 0-255; without it, an L of 0x80 or more would give a negative array
		// size. The input must hold at least 2 + L bytes, or arraycopy throws.
		this.value = new byte[this.length & 0xFF];
		System.arraycopy(_tlvByteArray, 2, this.value, 0, this.value.length);
	}

	/**
	 * Returns the "T"-field
	 */
	public byte getT() {
		return this.type;
	}

	/**
	 * Returns the "L"-field
	 */
	public byte getL() {
		return this.length;
	}

	/**
	 * Returns the "V"-field
	 * @return The value array
	 */
	public byte[] getV() {
		// Returns the internal array, so changes to it change this object.
		return this.value;
	}

	/**
	 * Returns the TLV object's data as a complete byte-array. I.e.:
	 * [Type, Length, Value-1, Value-2, ...]
	 */
	public byte[] getTlvByteArray()
	{
		byte[] _tlvByteArray = new byte[this.value.length+2];

		_tlvByteArray[0] = this.type;
		_tlvByteArray[1] = this.length;
		System.arraycopy(this.value, 0, _tlvByteArray, 2, this.value.length);

		return _tlvByteArray;
	}

	/**
	 * Returns the complete length of the TLV-element that starts at the given index.
	 *
	 * @param _tlvStreamByteArray The list with TLV's to search through
	 * @param _nextPointerT An index inside this byte-array, where a "T"-byte is expected
	 * @return The length of the complete TLV data (T+L+V)
	 */
	public static int getNextTlvCompleteLength(byte[] _tlvStreamByteArray, int _nextPointerT){
		// For example, an L byte of 0x05 gives 7 and 0xFF gives 257. Index _nextPointerT + 1 must
		// lie inside the array.
		return (2 + (_tlvStreamByteArray[_nextPointerT + 1] & 0xFF));
	}

	/**
	 * Splits a byte stream into its TLV-elements.
	 *
	 * @param _tlvStreamByteArray The input data sent by the tag containing TLVs
	 * @return A list of all TLV-elements found
	 */
	public static Tlv[] getTlvList(byte[] _tlvStreamByteArray)
	{
		ArrayList<Tlv> tlvList = new ArrayList<Tlv>();

		// The step re-reads L, which the first check in the body has already shown to be in range.
		// A null stream throws.
		for(int nextP_T = 0; nextP_T < _tlvStreamByteArray.length; nextP_T += Tlv.getNextTlvCompleteLength(_tlvStreamByteArray, nextP_T))
		{
			// Only one TLV at a time, using the "nextPointerT" as a pointer to the "T"-field of each TLV-element
			if((nextP_T + 1) >= _tlvStreamByteArray.length)
				break;
			// Example: 01 02 AA BB 03 yields one TLV. The lone trailing 03 has no L byte and is
			// dropped; a truncated last element is dropped the same way, never reported.
			int nextTlvLen = Tlv.getNextTlvCompleteLength(_tlvStreamByteArray, nextP_T);
			// If we couldn't parse a full TLV at the end, break...
			if((nextP_T + nextTlvLen) > _tlvStreamByteArray.length)
				break;
			byte[] nexTlvByteArray = new byte[nextTlvLen];
			System.arraycopy(_tlvStreamByteArray, nextP_T, nexTlvByteArray, 0, nexTlvByteArray.length);

			// Found a TLV...
			Tlv tlvObj = new Tlv(nexTlvByteArray);
			tlvList.add(tlvObj);
		}

		final Tlv[] emptyArray = new Tlv[0];
		// Check if we actually have any at all...
		if(tlvList.size() == 0)
			return emptyArray;
		else
			// Convert the array-list data to a normal "Tlv[]" array
			return tlvList.toArray(emptyArray);
	}
	
	/**
	 * Returns the first element whose T equals _T, skipping null entries. Returns null when the
	 * list is null or has no match.
	 */
	public static Tlv findTlvWithType(Tlv[] _tlvList, byte _T){
		
		Tlv tlvObjTmp;
		
		if(_tlvList != null){
			for(Tlv tlvObj: _tlvList){
				tlvObjTmp = tlvObj;
				if(tlvObjTmp != null)
					if(tlvObjTmp.getT() == _T)
						return tlvObjTmp;
			}
		}
		
		return null;
	}
}
