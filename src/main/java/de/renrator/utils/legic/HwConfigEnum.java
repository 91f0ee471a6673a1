package de.renrator.utils.legic;

/**
 * Enumeration of LEGIC - hardware configuration numbers. Determines the used LEGIC(R) reader/s and RF setup in general (specially TransportConfigNumber).
 */
public class HwConfigEnum 
{
	//General
	/**Transport configuration number.*/
	public static final byte PENmotion          = (byte)0xA1;
	/**Transport configuration number.*/
	public static final byte POCKETsmart        = (byte)0xA7;
	/**Transport configuration number.*/
	public static final byte POCKETwork         = (byte)0xA8;
	/**Transport configuration number.*/
	public static final byte IT_800             = (byte)0xA9;
	/**Transport configuration number.*/
	public static final byte PENmini700         = (byte)0xAA;
	/**Transport configuration number.*/
	public static final byte IND_0906           = (byte)0xAB;
	/**Transport configuration number.*/
	public static final byte UHF300011          = (byte)0xAC;
	/**Transport configuration number.*/
	public static final byte UNI13_700          = (byte)0xAD;
	/**Transport configuration number.*/
	public static final byte M30_HEAD_700       = (byte)0xAE;
	/**Transport configuration number.*/
	public static final byte DESKTOPsmart_LEGIC = (byte)0xAF;
	/**Transport configuration number.*/
	public static final byte M18_HEAD_700       = (byte)0xB0;
	/**Transport configuration number.*/
	public static final byte IKA_2_Reader       = (byte)0xB3;
	/**Transport configuration number.*/
	public static final byte Q10_I2C            = (byte)0xB5;
	/**Transport configuration number.*/
	public static final byte DESKTOPsmart700    = (byte)0xB6;
	/**Transport configuration number.*/
	public static final byte PENsolid_UHF       = (byte)0xB8;
	/**Transport configuration number.*/
	public static final byte PENsolid_HF        = (byte)0xB9;
	/**Transport configuration number.*/
	public static final byte IKA_1_Reader       = (byte)0xBC;
	/**Transport configuration number.*/
	public static final byte IKA_3_Reader       = (byte)0xBD;
	/**Transport configuration number.*/
	public static final byte U70_Module         = (byte)0xBF;
	/**Transport configuration number.*/
	public static final byte Q11_Module         = (byte)0xC0;
	/**Transport configuration number.*/
	public static final byte IT_G500_BM         = (byte)0xC2;
	/**Transport configuration number.*/
	public static final byte IT_G500_BML        = (byte)0xC3;
	/**Transport configuration number.*/
	public static final byte UNI13_500          = (byte)0xC4;
	/**Transport configuration number.*/
	public static final byte Multiantena_UHF    = (byte)0xC7;
	/**Transport configuration number.*/
	public static final byte INDUSTRYpro8_UHF   = (byte)0xC8;
	/**Transport configuration number.*/
	public static final byte MTD_Module         = (byte)0xC9;
	/**Transport configuration number.*/
	public static final byte POCKETwork_v2_2017 = (byte)0xCA;
	/**Transport configuration number.*/
	public static final byte IND_0906_128 =       (byte)0xCB;
	/**Transport configuration number.*/
	public static final byte M5580HF_700 =        (byte)0xCC;
	/**Transport configuration number.*/
	public static final byte U80_Module =         (byte)0xCE;
	/**Transport configuration number.*/
	public static final byte Wearable =           (byte)0xCF;
	/**Transport configuration number.*/
	public static final byte BeeReader =          (byte)0xD0;
	/**Transport configuration number.*/
	public static final byte TC77_Module =        (byte)0xD3;
}
