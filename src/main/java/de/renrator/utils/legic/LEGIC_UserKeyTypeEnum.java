package de.renrator.utils.legic;

/**
 * Enumeration of LEGIC - User Key Types.
 */
public class LEGIC_UserKeyTypeEnum 
{
	//Key Types
	/**
	 * Defines the userkey as empty key.
	 */
	public static final byte Empty          = 0x00;
	/**
	 * User key with DES.
	 */
	public static final byte DES            = 0x01;
	/**
	 * User key with 2K3DES / 3DES.
	 */
	public static final byte DES_2K3DES_3DES= 0x02;
	/**
	 * User key with 3K3DES.
	 */
	public static final byte DES_3K3DES     = 0x03;
	/**
	 * User key with AES128.
	 */
	public static final byte AES128         = 0x04;
	/**
	 * User key with AES256.
	 */
	public static final byte AES256         = 0x05;
	
	/**
	 * MIFARE Crypto1 user key.
	 */
	public static final byte MIFARE_Crypto1 = 0x06;
}
