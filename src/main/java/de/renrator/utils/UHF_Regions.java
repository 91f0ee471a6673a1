/*
 * Maps UHF region codes to constants holding their one-byte value; valueOf searches in declaration
 * order and returns the first match, or UNKNOWN when no constant has that byte.
 */
package de.renrator.utils;

public enum UHF_Regions {

	Europa (0x00),
	USA (0x01),
	Brazil (0x02),
	Russia (0x03),
	Japan (0x04),
	China (0x05),
	USA_Upper (0x06),
	India (0x07),
	Turkey (0x08),
	Taiwan (0x09),
	Argentina (0x0A),
	Thailand (0x0B),
	SouthKorea (0x0C),
	Malaysia (0x0D),
	NO_REGION (0xFF),
	UNKNOWN(Integer.MAX_VALUE);


	/** Internal value from enum, byte format **/
	public final byte value;

	UHF_Regions(int _val){

		value = (byte)_val;
	}

	public static UHF_Regions valueOf(byte _val){

		for (UHF_Regions r : UHF_Regions.values()) {
			if (r.value == _val) {
				return r;
			}
		}
		return UNKNOWN;
	}
}
