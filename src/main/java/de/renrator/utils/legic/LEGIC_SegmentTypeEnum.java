package de.renrator.utils.legic;

/**
 * Enumeration of LEGIC - Segment Types.
 */
public class LEGIC_SegmentTypeEnum 
{
	/**
	 * Segment type to ignore.
	 */
	public static final byte TypeIgnore       = (byte)0x00;
	/**
	 * Master token for GAM.
	 */
	public static final byte MasterTokenGAM   = (byte)0x01;
	/**
	 * Master token for SAM.
	 */
	public static final byte MasterTokenSAM   = (byte)0x02;
	/**
	 * Master token for IAM.
	 */
	public static final byte MasterTokenIAM   = (byte)0x03;
	/**
	 * Master token for XAM.
	 */
	public static final byte MasterTokenXAM   = (byte)0x04;
	/**
	 * Data segment.
	 */
	public static final byte Data             = (byte)0x40;
	/**
	 * Access segment.
	 */
	public static final byte Access           = (byte)0x50;
	/**
	 * Master token plus.
	 */
	public static final byte MasterTokenPlus  = (byte)0xC0;
}
