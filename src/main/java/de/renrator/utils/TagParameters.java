/*
 * Maps a numeric tag-type code to one immutable record of descriptive and memory-layout values,
 * and derives such a code from an ISO 15693 UID. The constructor's switch assigns all seven final
 * fields on every path, so each listed code yields a fixed record. Codes not listed fall to a
 * default with type 0 and capacity 0. identifyTagISO15693Type inspects UID bytes and returns only
 * codes that the constructor lists, and toString formats part of the record for display.
 */
package de.renrator.utils;

public class TagParameters {
	public final String Manufacturer;
	public final String Name;
	/**
	 * Usually equals the constructor argument, but cases 176 to 185 and 192 to 203 store 247, so
	 * they share the type code of case 247; the default stores 0, so an unknown input code is not
	 * kept.
	 */
	public final int _itagtype;
	/**
	 * Readable/writable memory in bytes, as toString labels it; 0 for cases 242 and 244 and for
	 * the default.
	 */
	public final int _imaxlength;
	public final String System;
	/**
	 * Zero for most codes; 3 for cases 5, 18 and 249, 4 for case 247 and every code mapped to 247,
	 * and 13 for case 22.
	 */
	public final int _offset;
	/**
	 * Block size in bytes; 0 for cases 242 and 244, while the default uses 4.
	 */
	public final int _iblocklength;
	
	public TagParameters(int TAG_TYPE){
		switch(TAG_TYPE)
		{
		case 7:
			Manufacturer="Texas Instruments";
			Name="Tag-it";
			_imaxlength=256;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=4;
			break;
		case 4:
			Manufacturer="NXP";
			Name="I-Code\u2122 SLI";
			_imaxlength=112;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=4;
			break;
		case 65:
			Manufacturer="NXP";
			Name="I-Code\u2122 UID";
			_imaxlength=12;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=12;
			break;
		case 212:
			Manufacturer="NXP";
			Name="I-Code\u2122 SLI-S";
			_imaxlength=160;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=4;
			break;
		case 213:
			Manufacturer="NXP";
			Name="I-Code\u2122 SLI-L";
			_imaxlength=32;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=4;
			break;	
		case 217:
			Manufacturer="NXP";
			Name="I-Code\u2122 SLI-X2";
			_imaxlength=112;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=4;
			break;
		case 216:
			Manufacturer="NXP";
			Name="I-Code\u2122 SLI-X";
			_imaxlength=112;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=4;
			break;
		case 214:
			Manufacturer="NXP";
			Name="I-Code\u2122 SLI-XS";
			_imaxlength=160;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=4;
			break;
		case 215:
			Manufacturer="NXP";
			Name="I-Code\u2122 SLI-XL";
			_imaxlength=32;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=4;
			break;
		case 245:
			Manufacturer="infineon";
			Name="my-D (ISO-mode)";
			// Capacity 32*31 = 992 bytes; block length 32/8 = 4 bytes.
			_imaxlength=32*31;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=32/8;
			break;
		case 5:
			Manufacturer="infineon";
			Name="my-D (custom-mode)";
			// Capacity 40*25 = 1000 bytes with 8-byte blocks (64/8).
			_imaxlength=40*25;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=3;
			_iblocklength=64/8;
			break;
		case 247:
			Manufacturer="NXP";
			Name="ISO14443A";
			_imaxlength=48;
			// Written as a literal, which equals TAG_TYPE only because this is case 247.
			_itagtype=247;
			System="ISO14443A";
			_offset=4;
			_iblocklength=4;
			break;
		case 250:
			Manufacturer="Acme RFID";
			Name="ISO14443B";
			_imaxlength=8*1024;
			_itagtype=TAG_TYPE;
			System="ISO14443B";
			_offset=0;
			_iblocklength=32;
			break;
		case 244:
			Manufacturer="LEGIC\u00AE Identsystems";
			Name="LEGIC\u00AE Prime";
			// Zero capacity and block length, so toString reports "Memory(RW): 0 Bytes".
			_imaxlength=0;
			_itagtype=TAG_TYPE;
			System="LEGIC\u00AE Prime UID";
			_offset=0;
			_iblocklength=0;
			break;
		case 246:
			Manufacturer="Acme RFID";
			Name="iID\u00AE-L";
			_imaxlength=32*1024;
			_itagtype=TAG_TYPE;
			System="iID\u00AE-L";
			_offset=0;
			_iblocklength=64;
			break;
		case 240:
			Manufacturer="Acme RFID";
			Name="iID\u00AE-D";
			_imaxlength=2080;
			_itagtype=TAG_TYPE;
			System="iID\u00AE-D";
			_offset=0;
			_iblocklength=16;
			break;
		case 242:
			Manufacturer="Acme RFID";
			Name="iID\u00AE-N";
			_imaxlength=0;
			_itagtype=TAG_TYPE;
			System="iID\u00AE-N";
			_offset=0;
			_iblocklength=0;
			break;
		case 243:
			Manufacturer="Acme RFID";
			Name="iID\u00AE-G";
			_imaxlength=2000;
			_itagtype=TAG_TYPE;
			System="iID\u00AE-G";
			_offset=0;
			_iblocklength=16;
			break;
		// Same Name and System as case 243; only the capacity differs (4000 instead of 2000).
		case 248:
			Manufacturer="Acme RFID";
			Name="iID\u00AE-G";
			_imaxlength=4000;
			_itagtype=TAG_TYPE;
			System="iID\u00AE-G";
			_offset=0;
			_iblocklength=16;
			break;
		case 22:
			Manufacturer="Acme RFID";
			Name="iID\u00AE-M";
			_imaxlength=288;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=13;
			_iblocklength=8;
			break;
		case 251:
			Manufacturer="Acme RFID";
			Name="iID\u00AE-Q1";
			_imaxlength=208;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=4;
			break;
		case 252:
			Manufacturer="Acme RFID";
			Name="iID\u00AE-Q2";
			_imaxlength=128;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=4;
			break;
		// Codes 18 and 249 share every field except capacity, which the inner branch picks.
		case 18:
		case 249:
			Manufacturer="inside contactless";
			Name="PicoTag\u2122";
			if(TAG_TYPE==18)
			{
				// 1000*2+56 = 2056 bytes; code 249 gets 4112, exactly twice that.
				_imaxlength=1000*2+56;
				_itagtype=TAG_TYPE;
				System="PicoTag\u2122";
			}
			else
			{
				_imaxlength=4112;
				_itagtype=TAG_TYPE;
				System="PicoTag\u2122";
			}
			_offset=3;
			_iblocklength=8;
			break;
		case 8:
			Manufacturer="Fujitsu";
			Name="iID\u00AE-F";
			_imaxlength=2000;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=8;
			break;
		case 54:
			Manufacturer="Acme RFID";
			Name="iID\u00AE-A";
			_imaxlength=1024;
			_itagtype=TAG_TYPE;
			System="iID\u00AE-A";
			_offset=0;
			_iblocklength=4;
			break;
		case 160:
			Manufacturer="STMicroelectronics";
			Name="ST25";
			_imaxlength=0x100;
			_itagtype=TAG_TYPE;
			System="ISO 15693 compatible";
			_offset=0;
			_iblocklength=4;
			break;
		case 192:
			Manufacturer="NXP";
			Name="MIFARE\u00AE Ultralight";
			_imaxlength=48;
			// Every case from here to the default stores 247 here, so callers branching on
			// _itagtype treat all of them like case 247, while Name and capacity still differ.
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 193:
			Manufacturer="NXP";
			Name="MIFARE\u00AE Ultralight C";
			_imaxlength=0x90;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 194:
			Manufacturer="NXP";
			Name="MIFARE\u00AE Standard 1K";
			_imaxlength=1024;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 195:
			Manufacturer="NXP";
			Name="MIFARE\u00AE Standard 4K";
			_imaxlength=0x1000;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 196:
			Manufacturer="NXP";
			Name="MIFARE\u00AE Classic 1K";
			_imaxlength=1024;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 197:
			Manufacturer="NXP";
			Name="MIFARE\u00AE Classic 4K";
			_imaxlength=0x1000;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 199:
			Manufacturer="NXP";
			Name="MIFARE\u00AE Plus 2K";
			// 128*16 = 2048 bytes.
			_imaxlength=128*16;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 200:
			Manufacturer="NXP";
			Name="MIFARE\u00AE Plus 4K";
			// 256*16 = 4096 bytes.
			_imaxlength=256*16;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 198:
			Manufacturer="NXP";
			Name="MIFARE\u00AE Mini";
			// 5*16*4 = 320 bytes.
			_imaxlength=5*16*4;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 201:
			Manufacturer="NXP";
			Name="MIFARE\u00AE DESFire\u00AE 2K";
			_imaxlength=0x800;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 202:
			Manufacturer="NXP";
			Name="MIFARE\u00AE DESFire\u00AE 4K";
			_imaxlength=0x1000;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 203:
			Manufacturer="NXP";
			Name="MIFARE\u00AE DESFire\u00AE 8K";
			_imaxlength=0x2000;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 182:
			Manufacturer="NXP";
			Name="NTAG\u00AE 210";
			_imaxlength=12*4;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 183:
			Manufacturer="NXP";
			Name="NTAG\u00AE 212";
			_imaxlength=32*4;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 176:
			Manufacturer="NXP";
			Name="NTAG\u00AE 203";
			_imaxlength=36*4;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 177:
			Manufacturer="NXP";
			Name="NTAG\u00AE 213";
			_imaxlength=36*4;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 184:
			Manufacturer="NXP";
			Name="NTAG\u00AE 213F";
			_imaxlength=36*4;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 178:
			Manufacturer="NXP";
			Name="NTAG\u00AE 215";
			_imaxlength=126*4;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 179:
			Manufacturer="NXP";
			Name="NTAG\u00AE 216";
			_imaxlength=222*4;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 185:
			Manufacturer="NXP";
			Name="NTAG\u00AE 216F";
			_imaxlength=222*4;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 180:
			Manufacturer="NXP";
			Name="NTAG\u00AE I2C 1K";
			_imaxlength=222*4;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		case 181:
			Manufacturer="NXP";
			Name="NTAG\u00AE I2C 2K";
			_imaxlength=444*4;
			_itagtype=247;
			System="MIFARE\u00AE";
			_offset=4;
			_iblocklength=4;
			break;
		// Unlike cases 242 and 244, the block length stays 4 here, not 0.
		default:
			Manufacturer="";
			Name="Unknown";
			_imaxlength=0;
			_itagtype=0;
			System="Unknown";
			_offset=0;
			_iblocklength=4;
			break;
		}
	}

	/**
	 * Leaves out _itagtype, _offset and _iblocklength; for code 194 the last line reads
	 * "Memory(RW): 1024 Bytes".
	 */
	@Override
	public String toString()
	{
		String retval="Tag Parameters:";
		retval+="\n   Manufacturer: "+Manufacturer;
		retval+="\n   Tag Type: "+Name;
		retval+="\n   Tag System: "+System;
		retval+="\n   Memory(RW): "+Integer.toString(_imaxlength)+" Bytes";
		return retval;
	}
	
	/**
	 * Reads uid[6] always, uid[4] and uid[5] for some codes, and uid[7] only when uid[6] is 0x05,
	 * so a result of HelperFunctions.getInverted shorter than 7 bytes throws
	 * ArrayIndexOutOfBoundsException. The result also depends on the static flag
	 * GlobalParameters.mMyD_CustomMode.
	 */
	public static int identifyTagISO15693Type(byte[] uid8, boolean _invertUid){
		byte[] uid;
		
		// Without inversion uid refers to the caller's array itself; it is only read.
		uid = uid8;
		
		if(_invertUid)
			uid=HelperFunctions.getInverted(uid8);
		
		// uid[6] holds the manufacturer code
		switch(uid[6])
		{
			case 0x02:
				return 160;
			case 0x04://NXP
				if(uid[5]==0x01)
				{
					// Bits 3 and 4 of uid[4] give 0 to 3; e.g. 0x08 gives 1, returning 217. A
					// value of 3 matches no case, fails the later uid[5] checks and ends at return
					// 4.
					switch((uid[4]&0x18)>>3)
					{
						case 0:
							return 4;
						case 1:
							return 217;
						case 2:
							return 216;
					}
				}
				if(uid[5]==0x02)
				{
					// Any nonzero uid[4] selects 214; only exactly 0 gives 212.
					if(uid[4]!=0)
						return 214;
					
					return 212;
				}
				if(uid[5]==0x03)
				{
					if(uid[4]!=0)
						return 215;
					
					return 213;
				}
				return 4;
			case 0x05://infineon
				if(uid[7]==(byte)0x60)
					return 5;
				
				// Either condition returns 5, so with the global flag set, uid[7] no longer
				// matters; otherwise the result is 245.
				if(GlobalParameters.mMyD_CustomMode)
					return 5;
				
				return 245;
			case 0x07://Tag-it
				return 7;
			case 0x08:
				return 8;
			case 0x16:
				// The 0x1f mask keeps bits 2 to 6 and drops the sign extension of the byte shift;
				// uid[5] = 0x24 gives 9, returning 252, and 0x28 gives 10, returning 251; anything
				// else yields 22.
				switch((uid[5]>>2)&0x1f)
				{
				case 9:
					return 252;
				case 10:
					return 251;
				}
				return 22;
			case 0x36:
				return 54;
		}
		// Any unmatched manufacturer byte yields 7, the same code as 0x07.
		return 7;
	}
	
}
