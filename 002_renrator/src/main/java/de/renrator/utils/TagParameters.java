package de.renrator.utils;

/**
 * Helper class to keep all the known tag type primary specifications at a common place.
 */
public class TagParameters
{
	/** RF tag iID®-A */
	private static final int IIDA = TagTypesEnum.IIDA;
	
	/** RF tag iID®-D */
	private static final int IIDD = TagTypesEnum.IID2000;
	
	/** RF tag my-D in custom mode */
	private static final int MYD = TagTypesEnum.MYD_ONLY;
	
	/** RF tag my-D in ISO mode */
	private static final int MYD_ISO = TagTypesEnum.MYD_ISO;
	
	/** RF tag iID®-G */
	private static final int IIDG = TagTypesEnum.IIDG;
	
	/** RF tag iID®-Q1 */
	private static final int IIDQ1 = TagTypesEnum.IIDQ1;
	
	/** RF tag iID®-Q2 */
	private static final int IIDQ2 = TagTypesEnum.IIDQ2;
	
	/** RF tag I-Code® SLI */
	private static final int ICSLI = TagTypesEnum.ICODESLI;
	
	/** RF tag I-Code® SLI-S */
	private static final int ICSLIS = TagTypesEnum.ICODESLI_S;
	
	/** RF tag I-Code® SLI-L */
	private static final int ICSLIL = TagTypesEnum.ICODESLI_L;
	
	/** RF tag I-Code® SLI-X */
	private static final int ICSLIX = TagTypesEnum.ICODESLI_X;
	
	/** RF tag I-Code® SLI-X2 */
	private static final int ICSLIX2 = TagTypesEnum.ICODESLI_X2;
	
	/** RF tag I-Code® SLI-XS */
	private static final int ICSLIXS = TagTypesEnum.ICODESLI_XS;
	
	/** RF tag I-Code® SLI-XL */
	private static final int ICSLIXL = TagTypesEnum.ICODESLI_XL;
	
	/** RF tag I-Code® UID */
	private static final int ICUID = TagTypesEnum.ICODEUID;
	
	/** RF tag LEGIC® Prime */
	private static final int LEGIC = TagTypesEnum.LEGIC;
	
	/** RF tag iID®-H, ISO14443A */
	private static final int IIDH = TagTypesEnum.IIDH;
	
	/** RF tag iID®-L */
	private static final int IIDL = TagTypesEnum.IIDL;
	
	/** RF tag Tag-it™ */
	private static final int TAGIT = TagTypesEnum.TAGIT;
	
	/** RF tag ST25 */
	private static final int ST25 = TagTypesEnum.ST25_ISO15693;
	
	/** RF tag ISO14443 Type A Tags */
	private static final int ISO14443A = TagTypesEnum.ISO14443A;
	
	/** RF tag Mifare® Ultralight and compatible */
	private static final int MIFARE_UL = TagTypesEnum.MIFARE_UL;
	
	/** RF tag Mifare® Ultralight C and compatible */
	private static final int MIFARE_UL_C = TagTypesEnum.MIFARE_UL_C;
	
	/** RF tag Mifare® Standard 1K and compatible */
	private static final int MIFARE_STANDARD_1K = TagTypesEnum.MIFARE_STANDARD_1K;
	
	/** RF tag Mifare® Standard 4K and compatible */
	private static final int MIFARE_STANDARD_4K = TagTypesEnum.MIFARE_STANDARD_4K;
	
	/** RF tag Mifare® Classic 1K and compatible */
	private static final int MIFARE_CLASSIC_1K = TagTypesEnum.MIFARE_CLASSIC_1K;
	
	/** RF tag Mifare® Classic 4K and compatible */
	private static final int MIFARE_CLASSIC_4K = TagTypesEnum.MIFARE_CLASSIC_4K;
	
	/** RF tag Mifare® Mini and compatible */
	private static final int MIFARE_MINI = TagTypesEnum.MIFARE_MINI;
	
	/** RF tag Mifare® Plus SL1 2K and compatible */
	private static final int MIFARE_PLUS_2K = TagTypesEnum.MIFARE_PLUS_2K;
	
	/** RF tag Mifare® Plus SL1 4K and compatible */
	private static final int MIFARE_PLUS_4K = TagTypesEnum.MIFARE_PLUS_4K;
	
	/** RF tag Mifare® DESFire 2K and compatible */
	private static final int MIFARE_DESFIRE_2K = TagTypesEnum.MIFARE_DESFIRE_2K;
	
	/** RF tag Mifare® DESFire 4K and compatible */
	private static final int MIFARE_DESFIRE_4K = TagTypesEnum.MIFARE_DESFIRE_4K;
	
	/** RF tag Mifare® DESFire 8K and compatible */
	private static final int MIFARE_DESFIRE_8K = TagTypesEnum.MIFARE_DESFIRE_8K;
	
	/** RF tag NXP® NTAG 203 and compatible */
	private static final int NTAG_203 = TagTypesEnum.NTAG_203;
	
	/** RF tag NXP® NTAG 213 and compatible */
	private static final int NTAG_213 = TagTypesEnum.NTAG_213;
	
	/** RF tag NXP® NTAG 215 and compatible */
	private static final int NTAG_215 = TagTypesEnum.NTAG_215;
	
	/** RF tag NXP® NTAG 216 and compatible */
	private static final int NTAG_216 = TagTypesEnum.NTAG_216;
	
	/** RF tag NXP® NTAG I2C 1K and compatible */
	private static final int NTAG_I2C_1K = TagTypesEnum.NTAG_I2C_1K;
	
	/** RF tag NXP® NTAG I2C 2K and compatible */
	private static final int NTAG_I2C_2K = TagTypesEnum.NTAG_I2C_2K;
	
	/** RF tag NXP® NTAG 210 and compatible */
	private static final int NTAG_210 = TagTypesEnum.NTAG_210;
	
	/** RF tag PicoTag® (16KBit) */
	private static final int PICOTAG13 = TagTypesEnum.PICOTAG_16K;
	
	/**
	 * RF-tag Type, that represents the current tag, depending on its UID returned from <br>an ISO15693 getSsi or <br>an getUID.
	 * <br> {@link TagTypesEnum} must be viewed for the values to be checked.
	 */
	public final int _itagtype;
	
	/**
	 * Maximum number of Bytes that can be used for reading or writing the tag memory.<br>
	 * <b>!</b> Possibly it is necessary to subtract {@link #_offset} for the maximum memory.
	 */
	public final int _imaxlength;
	
	/**
	 * In ISO15693 certain RF-Tags write/read in blocks of 4 or 8 Bytes
	 * <br> Hint: It could be more useful to use {@link #_imaxlength} instead of this value.
	 */
	public final int _iblocklength;
	
	/**
	 * Indicates, if there is a Bytemap at the Beginning or the End of the available Memory space for the current tag type.
	 * <br> This offset must be reduced of the {@link TagParameters}.{@link #_imaxlength value} before writing a string onto the tag.
	 * <br> These Bytes must not be overwritten.
	 */
	public final int _offset;
	
	/**
	 * Name that describes the current tag as specific as possible.
	 */
	public final String Name;
	
	/**
	 * String with some additional information for the current tag's system.
	 */
	public final String System;
	
	/**
	 * RF manufacturer of the current tag.
	 */
	public final String Manufacturer;
	
	/**
	 * Helper class to get some generic information about the different tag types.
	 * @param TAG_TYPE	See: {@link TagTypesEnum}
	 */
	public TagParameters(int TAG_TYPE)
	{
		// Every branch must assign all seven final fields exactly once and end in break; a new
		// case that skips one fails to compile, since finals must be definitely assigned. Case
		// labels must be distinct constants, so two names for the same TagTypesEnum value cannot
		// both appear.
		switch (TAG_TYPE)
		{
		case IIDD:
			this.Name = "iID\u00c2\u00ae-D";
			this.Manufacturer = "renrator";
			// 2080 bytes in blocks of 0x10 (16) gives 130 blocks.
			this._imaxlength = 2080;
			this._iblocklength = 0x10;
			this._itagtype = IIDD;
			this.System = Name;
			this._offset = 0;
			break;

		case IIDL:
			this.Name = "iID\u00c2\u00ae-L";
			this.Manufacturer = "renrator";
			// 0x8000 is 32768 bytes; with 0x40 (64) byte blocks that is 512 blocks.
			this._imaxlength = 0x8000;
			this._iblocklength = 0x40;
			this._itagtype = IIDL;
			this.System = Name;
			this._offset = 0;
			break;

		case IIDG:
			this.Name = "iID\u00c2\u00ae-G";
			this.Manufacturer = "renrator";
			this._imaxlength = 2000;
			this._iblocklength = 16;
			this._itagtype = IIDG;
			this.System = Name;
			this._offset = 0;
			break;

		case TagTypesEnum.ARIO:
			this.Name = "iID\u00c2\u00ae-N";
			this.Manufacturer = "renrator";
			// A maximum and block length of zero report no accessible memory for this type; LEGIC
			// and the default branch do the same.
			this._imaxlength = 0;
			this._iblocklength = 0;
			this._itagtype = TagTypesEnum.ARIO;
			this.System = Name;
			this._offset = 0;
			break;
			
		case IIDH:
			this.Name = "iID\u00c2\u00ae-G";
			this.Manufacturer = "renrator";
			this._imaxlength = 4000;
			this._iblocklength = 16;
			this._itagtype = IIDH;
			this.System = Name;
			this._offset = 0;
			break;

		case IIDA:
			this.Name = "iID\u00c2\u00ae-A";
			this.Manufacturer = "renrator";
			this._imaxlength = 1024;
			this._iblocklength = 4;
			this._itagtype = IIDA;
			this.System = Name;
			this._offset = 0;
			break;

		case TagTypesEnum.EM4135:
			this.Name = "iID\u00c2\u00ae-M";
			this.Manufacturer = "renrator";
			this._imaxlength = 288;
			this._iblocklength = 8;
			this._itagtype = TagTypesEnum.EM4135;
			this.System = "ISO 15696 compatible";
			// Usable space is _imaxlength minus _offset: 288 - 13 = 275 bytes.
			this._offset = 13;
			break;

		case IIDQ1:
			this.Name = "iID\u00c2\u00ae-Q1";
			this.Manufacturer = "renrator";
			this._imaxlength = 208;
			this._iblocklength = 4;
			this._itagtype = IIDQ1;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;

		case IIDQ2:
			this.Name = "iID\u00c2\u00ae-Q2";
			this.Manufacturer = "renrator";
			this._imaxlength = 128;
			this._iblocklength = 4;
			this._itagtype = IIDQ2;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;

		case ICSLI:
			this.Name = "I-Code\u00e2\u201e\u00a2 SLI";
			this.Manufacturer = "NXP";
			this._imaxlength = 112;
			this._iblocklength = 4;
			this._itagtype = ICSLI;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;

		case ICSLIS:
			this.Name = "I-Code\u00e2\u201e\u00a2 SLI-S";
			this.Manufacturer = "NXP";
			// 0xA0 is 160 bytes, 40 blocks of 4; SLI-XS uses the same size.
			this._imaxlength = 0xA0;
			this._iblocklength = 4;
			this._itagtype = ICSLIS;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;

		case ICSLIX:
			this.Name = "I-Code\u00e2\u201e\u00a2 SLI-X";
			this.Manufacturer = "NXP";
			this._imaxlength = 112;
			this._iblocklength = 4;
			this._itagtype = ICSLIX;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;

		case ICSLIX2:
			this.Name = "I-Code\u00e2\u201e\u00a2 SLI-X2";
			this.Manufacturer = "NXP";
			this._imaxlength = 112;
			this._iblocklength = 4;
			this._itagtype = ICSLIX2;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;

		case ICSLIL:
			this.Name = "I-Code\u00e2\u201e\u00a2 SLI-L";
			this.Manufacturer = "NXP";
			this._imaxlength = 32;
			this._iblocklength = 4;
			this._itagtype = ICSLIL;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;

		case ICSLIXS:
			this.Name = "I-Code\u00e2\u201e\u00a2 SLI-XS";
			this.Manufacturer = "NXP";
			this._imaxlength = 0xA0;
			this._iblocklength = 4;
			this._itagtype = ICSLIXS;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;

		case ICSLIXL:
			this.Name = "I-Code\u00e2\u201e\u00a2 SLI-XL";
			this.Manufacturer = "NXP";
			this._imaxlength = 32;
			this._iblocklength = 4;
			this._itagtype = ICSLIXL;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;

		case ICUID:
			this.Name = "I-Code\u00e2\u201e\u00a2 UID";
			this.Manufacturer = "NXP";
			this._imaxlength = 12;
			// Block length equals the whole length here, so the memory is a single 12-byte block.
			this._iblocklength = 12;
			this._itagtype = ICUID;
			this.System = "ISO 15693 compatible";
			this._offset = 0;
			break;

		case MYD:
			this.Name = "my-D (custom-mode)";
			this.Manufacturer = "infineon";
			this._imaxlength = 1000;
			this._iblocklength = 8;
			this._itagtype = MYD;
			this.System = "ISO 15696 compatible";
			// 1000 - 3 = 997 bytes remain once the reserved bytes are excluded.
			this._offset = 3;
			break;

		case MYD_ISO:
			this.Name = "my-D (ISO-mode)";
			this.Manufacturer = "infineon";
			this._imaxlength = 992;
			this._iblocklength = 4;
			this._itagtype = MYD_ISO;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;

		case LEGIC:
			this.Name = "LEGIC\u00c2\u00ae Prime";
			this.Manufacturer = "LEGIC\u00c2\u00ae Identsystems";
			this._imaxlength = 0;
			this._iblocklength = 0;
			this._itagtype = LEGIC;
			this.System = "LEGIC\u00c2\u00ae Prime UID";
			this._offset = 0;
			break;

		case ISO14443A:
			this.Name = "ISO14443A";
			this.Manufacturer = "NXP";
			this._imaxlength = 48;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "ISO14443A";
			// 48 - 4 = 44 writable bytes; every MIFARE and NTAG branch below keeps this offset of
			// 4.
			this._offset = 4;
			break;

		case TagTypesEnum.ISO14443B:
			this.Name = "ISO14443B";
			this.Manufacturer = "renrator";
			this._imaxlength = 8192;
			this._iblocklength = 32;
			this._itagtype = TagTypesEnum.ISO14443B;
			this.System = "ISO14443B";
			this._offset = 0;
			break;
			
		case TAGIT:
			this.Name = "Tag-it";
			this.Manufacturer = "Texas Instruments";
			this._imaxlength = 0x100;
			this._iblocklength = 4;
			this._itagtype = TAGIT;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;
			
		case PICOTAG13:
			this.Name = "PicoTag\u00e2\u201e\u00a2";
			this.Manufacturer = "inside contactless";
			this._imaxlength = 2056;
			this._iblocklength = 8;
			this._itagtype = PICOTAG13;
			this.System = Name;
			this._offset = 3;
			break;
			
		case TagTypesEnum.PICOTAG_32K:
			this.Name = "PicoTag\u00e2\u201e\u00a2";
			this.Manufacturer = "inside contactless";
			this._imaxlength = 4112;
			this._iblocklength = 8;
			this._itagtype = TagTypesEnum.PICOTAG_32K;
			this.System = Name;
			this._offset = 3;
			break;

		case MIFARE_UL:
			this.Name = "MIFARE\u00c2\u00ae Ultralight";
			this.Manufacturer = "NXP";
			this._imaxlength = 48;
			this._iblocklength = 4;
			// All MIFARE and NTAG branches report ISO14443A as _itagtype, not their own constant.
			// Only Name, _imaxlength and _offset tell these subtypes apart, so code testing
			// _itagtype must compare against ISO14443A.
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
		case MIFARE_UL_C:
			this.Name = "MIFARE\u00c2\u00ae Ultralight C";
			this.Manufacturer = "NXP";
			this._imaxlength = 144;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
		case MIFARE_STANDARD_1K:
			this.Name = "MIFARE\u00c2\u00ae Standard 1K";
			this.Manufacturer = "NXP";
			this._imaxlength = 1024;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
		case MIFARE_STANDARD_4K:
			this.Name = "MIFARE\u00c2\u00ae Standard 4K";
			this.Manufacturer = "NXP";
			this._imaxlength = 4096;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
		case MIFARE_CLASSIC_1K:
			this.Name = "MIFARE\u00c2\u00ae Classic 1K";
			this.Manufacturer = "NXP";
			this._imaxlength = 1024;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
		case MIFARE_CLASSIC_4K:
			this.Name = "MIFARE\u00c2\u00ae Classic 4K";
			this.Manufacturer = "NXP";
			this._imaxlength = 4096;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
		case MIFARE_MINI:
			this.Name = "MIFARE\u00c2\u00ae Mini";
			this.Manufacturer = "NXP";
			this._imaxlength = 320;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
		case MIFARE_PLUS_2K:
			this.Name = "MIFARE\u00c2\u00ae Plus 2K";
			this.Manufacturer = "NXP";
			this._imaxlength = 0x0800;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
		case MIFARE_PLUS_4K:
			this.Name = "MIFARE\u00c2\u00ae Plus 4K";
			this.Manufacturer = "NXP";
			this._imaxlength = 0x1000;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
		case MIFARE_DESFIRE_2K:
			this.Name = "MIFARE\u00c2\u00ae DESFire\u00c2\u00ae 2K";
			this.Manufacturer = "NXP";
			this._imaxlength = 0x0800;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
		case MIFARE_DESFIRE_4K:
			this.Name = "MIFARE\u00c2\u00ae DESFire\u00c2\u00ae 4K";
			this.Manufacturer = "NXP";
			this._imaxlength = 0x1000;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
		case MIFARE_DESFIRE_8K:
			this.Name = "MIFARE\u00c2\u00ae DESFire\u00c2\u00ae 8K";
			this.Manufacturer = "NXP";
			this._imaxlength = 0x2000;
			this._iblocklength = 4;
			this._itagtype = ISO14443A;
			this.System = "MIFARE\u00c2\u00ae";
			this._offset = 4;
			break;
			
	    case NTAG_203:
	    	this.Name = "NTAG\u00c2\u00ae 203";
	    	this.Manufacturer = "NXP";
	    	// 0x90 is 144 bytes, 140 after the offset.
	    	this._imaxlength = 0x90;
	    	this._iblocklength = 4;
	    	this._itagtype = ISO14443A;
	    	this.System = "MIFARE\u00c2\u00ae";
	    	this._offset = 4;
	    	break;
		    
	    case NTAG_213:
	    	this.Name = "NTAG\u00c2\u00ae 213";
	    	this.Manufacturer = "NXP";
	    	this._imaxlength = 0x90;
	    	this._iblocklength = 4;
	    	this._itagtype = ISO14443A;
	    	this.System = "MIFARE\u00c2\u00ae";
	    	this._offset = 4;
	    	break;
	    	
	    case NTAG_215:
	    	this.Name = "NTAG\u00c2\u00ae 215";
	    	this.Manufacturer = "NXP";
	    	// 0x01F8 is 504 bytes.
	    	this._imaxlength = 0x01F8;
	    	this._iblocklength = 4;
	    	this._itagtype = ISO14443A;
	    	this.System = "MIFARE\u00c2\u00ae";
	    	this._offset = 4;
	    	break;
	    	
	    case NTAG_216:
	    	this.Name = "NTAG\u00c2\u00ae 216";
	    	this.Manufacturer = "NXP";
	    	// 0x0378 is 888 bytes; NTAG I2C 1K and 216F use the same size.
	    	this._imaxlength = 0x0378;
	    	this._iblocklength = 4;
	    	this._itagtype = ISO14443A;
	    	this.System = "MIFARE\u00c2\u00ae";
	    	this._offset = 4;
	    	break;
	    	
	    case NTAG_I2C_1K:
	    	this.Name = "NTAG\u00c2\u00ae I2C 1K";
	    	this.Manufacturer = "NXP";
	    	this._imaxlength = 0x0378;
	    	this._iblocklength = 4;
	    	this._itagtype = ISO14443A;
	    	this.System = "MIFARE\u00c2\u00ae";
	    	this._offset = 4;
	    	break;
	    	
	    case NTAG_I2C_2K:
	    	this.Name = "NTAG\u00c2\u00ae I2C 2K";
	    	this.Manufacturer = "NXP";
	    	// 0x06F0 is 1776 bytes.
	    	this._imaxlength = 0x06F0;
	    	this._iblocklength = 4;
	    	this._itagtype = ISO14443A;
	    	this.System = "MIFARE\u00c2\u00ae";
	    	this._offset = 4;
	    	break;
	    	
	    case NTAG_210:
	    	this.Name = "NTAG\u00c2\u00ae 210";
	    	this.Manufacturer = "NXP";
	    	this._imaxlength = 0x30;
	    	this._iblocklength = 4;
	    	this._itagtype = ISO14443A;
	    	this.System = "MIFARE\u00c2\u00ae";
	    	this._offset = 4;
	    	break;
	    	
	    case TagTypesEnum.NTAG_212:
	    	this.Name = "NTAG\u00c2\u00ae 212";
	    	this.Manufacturer = "NXP";
	    	this._imaxlength = 0x80;
	    	this._iblocklength = 4;
	    	this._itagtype = ISO14443A;
	    	this.System = "MIFARE\u00c2\u00ae";
	    	this._offset = 4;
	    	break;
	    	
	    // The literals 0xb8 and 0xb9 equal TagTypesEnum.NTAG_213F and TagTypesEnum.NTAG_216F.
	    case 0xb8:
	    	this.Name = "NTAG\u00c2\u00ae 213F";
	    	this.Manufacturer = "NXP";
	    	this._imaxlength = 0x90;
	    	this._iblocklength = 4;
	    	this._itagtype = ISO14443A;
	    	this.System = "MIFARE\u00c2\u00ae";
	    	this._offset = 4;
	    	break;
	    	
	    case 0xb9:
	    	this.Name = "NTAG\u00c2\u00ae 216F";
	    	this.Manufacturer = "NXP";
	    	this._imaxlength = 0x0378;
	    	this._iblocklength = 4;
	    	this._itagtype = ISO14443A;
	    	this.System = "MIFARE\u00c2\u00ae";
	    	this._offset = 4;
	    	break;
			
		case ST25:
			this.Name = "ST25";
			this.Manufacturer = "STMicroelectronics";
			this._imaxlength = 0x100;
			this._iblocklength = 4;
			this._itagtype = ST25;
			this.System = "ISO 15696 compatible";
			this._offset = 0;
			break;

		default:
			this.Name = "Unknown";
			this.Manufacturer = "";
			this._imaxlength = 0x0000;
			this._iblocklength = 0x00;
			// Unknown input yields _itagtype 0 rather than the value passed in, and no
			// TagTypesEnum constant is 0. Manufacturer is left empty.
			this._itagtype = 0x00;
			this.System = "Unknown";
			this._offset = 0;
			break;
		}
		
	}

	
	/**
     * Gives some general information about the current RFID tag: 
     * <li><b>Tag Manufacturer</b> (e.g. “Texas Instruments”);</li>
     * <li><b>Tag Name</b> (e.g. “Tag-it”)</li>
     * <li><b>Tag System</b> (e.g. “ISO 15696 compatible”)</li>
     * <li><b>Tag Memory</b> the maximum Memory space, that can be accessed</li>
	 */
	@Override
	public String toString()
	{
		// An unknown type prints an empty manufacturer and "Unknown" for type and system.
		String infoString = "Tag Parameters:";
		
		infoString += "\n   Manufacturer: " + Manufacturer;
		infoString += "\n   Tag Type: " + Name;
		infoString += "\n   Tag System: " + System;
		
		// This prints the raw _imaxlength; _offset is not subtracted here.
		infoString += "\n   Memory(RW): " + _imaxlength + " Bytes";
		
		return infoString;
	}
	
	/**
	 * Identify the RF technology of an ISO15693 tag depending on its UID.
	 * @param UID		Unique Identifier of the ISO15693 RF-Technology Tag.
	 * @param _invertUid	If true, then the UID will be inverted before it is evaluated.
	 * @return	RF-type of the Tag (see {@link TagTypesEnum}); {@link TagTypesEnum#TAGIT} for unknown manufacturers.
	 */
	public static int identifyTagISO15693Type(byte[] UID, boolean _invertUid)
	{
	    byte[] workByte;

		// The evaluated array must hold at least 7 bytes, and 8 for the my-D branch, which reads
		// index 7. A shorter array throws ArrayIndexOutOfBoundsException.
		if (_invertUid)
			workByte = HelperFunctions.getInverted(UID);
		else
			workByte = UID;
		
	    // Byte 6 of the evaluated UID selects the branch. Every branch returns, so no case falls
	    // through into the next.
	    switch (workByte[6])
	    {
		case 4:		// NXP (I-Code) ->
		    // Bits 3 and 4 of byte 4 pick the SLI variant: 0x10 gives (0x10 & 0x18) >> 3 = 2,
		    // SLI-X. The value 3 matches no inner case and reaches the final return below.
		    if (workByte[5] == 1)
				switch ((((workByte[4]) & 0x18) >> 3))
				{
				case 0:
				    return TagTypesEnum.ICODESLI;
				case 1:
				    return TagTypesEnum.ICODESLI_X2;
				case 2:
				    return TagTypesEnum.ICODESLI_X;
				}
		    else if (workByte[5] == 2)
			if (workByte[4] != 0)
			    return TagTypesEnum.ICODESLI_XS;
			else
			    return TagTypesEnum.ICODESLI_S;
		    else if (workByte[5] == 3)
			if (workByte[4] != 0)
			    return TagTypesEnum.ICODESLI_XL;
			else
			    return TagTypesEnum.ICODESLI_L;
		    // Reached for byte 5 values other than 1, 2 or 3, and for variant bits equal to 3; all
		    // of these are reported as plain SLI.
		    return TagTypesEnum.ICODESLI;
		    
	    case 22: 	//Renrator Values -> iID-M / iID-Q
	    	// This reads bits 2 to 6 of byte 5; the 0x1F mask drops the sign bits a negative byte
	    	// carries after promotion. For example, 0x28 >> 2 = 10 gives iID-Q1, and 0x24 gives 9,
	    	// iID-Q2.
	    	switch ((workByte[5] >> 2) & 0x1F)
	    	{
			case 10:
				return TagTypesEnum.IIDQ1;
			case 9:
				return TagTypesEnum.IIDQ2;
				
			default:
				return TagTypesEnum.EM4135;
		    }
		    
	    case 2:
	    	return TagTypesEnum.ST25_ISO15693;

		case 5:		// Infineon (my-d)
		    // Only a byte 7 equal to 0x60 selects custom mode; any other value is treated as ISO
		    // mode.
		    if (workByte[7] == (byte) 0x60)
			return TagTypesEnum.MYD_ONLY;
		    else
			return TagTypesEnum.MYD_ISO;

		case 7:		// TI (TagIt)->
		    return TagTypesEnum.TAGIT;

		case 54: 	//Renrator Values for iID-A
		    return TagTypesEnum.IIDA;

		// Unrecognised byte 6 values are reported as Tag-it, the same as the TI branch, so the
		// result never signals an unknown tag.
		default:
		    return TagTypesEnum.TAGIT; // New Types can be Implemented Here
	    }
	}

}
