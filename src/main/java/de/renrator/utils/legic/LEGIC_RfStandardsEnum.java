package de.renrator.utils.legic;

/**
 * Enumeration of LEGIC - RF Standards.
 */
public class LEGIC_RfStandardsEnum 
{
	//RF Standards
	/**RF standard.*/
	public static final byte LEGIC_RF = 0;
	/**RF standard.*/
	public static final byte ISO15693 = 1;
	/**RF standard.*/
	public static final byte ISO14443A = 2;
	/**RF standard.*/
	public static final byte ISO14443B = 3;
	/**RF standard.*/
	public static final byte INSIDE_Secure = 4;
	/**RF standard.*/
	public static final byte SONY_FeliCa = 5;
}
