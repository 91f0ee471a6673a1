package de.renrator.utils;

/**
 * Helper class for identifying tag types possible inside the magnetic field
 */
public class TagTypesEnum
{
	// ##################
	// ## ISO 15693 Tags ##
	/** RF-Tag Tag-it™ */
	public static final int TAGIT = 7;
	
	/** RF-Tag EM4135 */
	public static final int EM4135 = 22;
	
	/** RF-Tag my-D in custom mode */
	public static final int MYD_ONLY = 5;
	
	/** RF-Tag my-D in ISO15693 RF mode */
	public static final int MYD_ISO = 0xF5;
	
	/** RF-Tag I-Code® UID */
	public static final int ICODEUID = 65;
	
	/** RF-Tag iID®-2000 */
	public static final int IID2000 = 0xF0;	// = 240
	
	/** RF-Tag iCard®-1 */
	public static final int IC1 = 0xF1;
	
	/** RF-Tag iID®-N */
	public static final int ARIO = 0xF2;
	
	/** RF-Tag iID®-G */
	public static final int IIDG = 0xF3;	// = 243
	
	/** RF-Tag LEGIC® Prime */
	public static final int LEGIC = 0xF4;	// = 244
	
	/** RF-Tag iID®-L */
	public static final int IIDL = 0xF6;	// = 246;
	
	/** RF-Tag ISO14443A by NXP® */
	public static final int ISO14443A = 0xF7;	// = 247;
	
	/** RF-Tag PicoTag®-16 */
	public static final int PICOTAG_16K = 18;
	
	/** RF-Tag iID®-H */
	public static final int IIDH = 0xF8;
	
	/** RF-Tag PicoTag®-32 */
	public static final int PICOTAG_32K = 0xF9;
	
	/** RF-Tag iID®-P / IP-chip */
	public static final int IIDP = 0xFD;
	
	/** RF-Tag ISO14443B-SR */
	public static final int ISO14443B = 0xFA;
	
	/** RF-Tag iID®-A */
	public static final int IIDA = 54;
	
	/** RF-Tag iID®-Q1 */
	public static final int IIDQ1 = 0xFB;
	
	/** RF-Tag iID®-Q2 */
	public static final int IIDQ2 = 0xFC;
	
	/** RF-Tag I-Code® SLI */
	public static final int ICODESLI = 0x04;
	
	/** RF-Tag I-Code® SLI-S */
	public static final int ICODESLI_S = 0xD4;
	
	/** RF-Tag I-Code® SLI-L */
	public static final int ICODESLI_L = 0xD5;
	
	/** RF-Tag I-Code® SLI-XS */
	public static final int ICODESLI_XS = 0xD6;
	
	/** RF-Tag I-Code® SLI-XL */
	public static final int ICODESLI_XL = 0xD7;
	
	/** RF-Tag I-Code® SLI-X */
	public static final int ICODESLI_X = 0xD8;
	
	/** RF-Tag I-Code® SLI-X2 */
	public static final int ICODESLI_X2 = 0xD9;

	/** RF-Tag iID®-F */
	public static final int IIDF = 0x08;
	
	/** RF-Tag ST25 */
	public static final int ST25_ISO15693 = 0xA0;
	
	// ## NTAG tags ##
	/** RF-Tag NXP® NTAG 203 */
	public static final int NTAG_203 = 0xB0;
	
	/** RF-Tag NXP® NTAG 213 */
	public static final int NTAG_213 = 0xB1;
	
	/** RF-Tag NXP® NTAG 215 */
	public static final int NTAG_215 = 0xB2;
	
	/** RF-Tag NXP® NTAG 216 */
	public static final int NTAG_216 = 0xB3;
	
	/** RF-Tag NTAG I2C 1K */
	public static final int NTAG_I2C_1K = 0xB4;
	
	/** RF-Tag NTAG I2C 2K */
	public static final int NTAG_I2C_2K = 0xB5;
	
	/** RF-Tag NTAG NXP® 210 */
	public static final int NTAG_210 = 0xB6;
	
	/** RF-Tag NTAG 212 */
	public static final int NTAG_212 = 0xB7;
	
	/** RF-Tag NTAG 213F */
	public static final int NTAG_213F = 0xB8;
	
	/** RF-Tag NTAG 216F */
	public static final int NTAG_216F = 0xB9;


	// ## MIFARE tags ##
	/** RF-Tag Mifare® Ultralight and compatible */
	public static final int MIFARE_UL = 0xC0;
	
	/** RF-Tag Mifare® Ultralight C and compatible */
	public static final int MIFARE_UL_C = 0xC1;
	
	/** RF-Tag Mifare® Standard 1K and compatible */
	public static final int MIFARE_STANDARD_1K = 0xC2;
	
	/** RF-Tag Mifare® Standard 4K and compatible */
	public static final int MIFARE_STANDARD_4K = 0xC3;
	
	/** RF-Tag Mifare® Classic 1K and compatible */
	public static final int MIFARE_CLASSIC_1K = 0xC4;
	
	/** RF-Tag Mifare® Classic 4K and compatible */
	public static final int MIFARE_CLASSIC_4K = 0xC5;
	
	/** RF-Tag Mifare® Mini and compatible */
	public static final int MIFARE_MINI = 0xC6;
	
	/** RF-Tag Mifare® Plus SL1 2K and compatible */
	public static final int MIFARE_PLUS_2K = 0xC7;
	
	/** RF-Tag Mifare® Plus SL1 4K and compatible */
	public static final int MIFARE_PLUS_4K = 0xC8;
	
	/** RF-Tag Mifare® DESFire 2K */
	public static final int MIFARE_DESFIRE_2K = 0xC9;
	
	/** RF-Tag Mifare® DESFire 4K */
	public static final int MIFARE_DESFIRE_4K = 0xCA;
	
	/** RF-Tag Mifare® DESFire 8K */
	public static final int MIFARE_DESFIRE_8K = 0xCB;
}
