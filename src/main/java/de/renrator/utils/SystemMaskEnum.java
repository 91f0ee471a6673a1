package de.renrator.utils;

/**
 * Helper-class to specify values that can be used as {@literal SystemMask} for identifying tags.
 */
public class SystemMaskEnum
{
	/** System mask to include ISO 15693 tags into the identify command */
	public static final int GROUP_ISO15693 = 0x00000001;
	
	/** System mask to include iID®-L tags into the identify command */
	public static final int GROUP_IID_L = 0x00000002;
	
	/** System mask to include iID®-D tags into the identify command */
	public static final int GROUP_IID_D = 0x00000004;
	
	/** System mask to include iID®-G tags into the identify command */
	public static final int GROUP_IID_G = 0x00000008;
	
	/** System mask to include 64Bit read-only tags into the identify command */
	public static final int GROUP_64BITRO = 0x00000010;
	
	/** System mask to include I-Code® UID Tags into the identify command */
	public static final int GROUP_ICODEUID = 0x00000020;
	
	/** System mask to include LEGIC® Prime UID tags into the identify command */
	public static final int GROUP_LEGIC_UID = 0x00000040;
	
	/** System mask to include I-Code®-1 Tags into the identify command */
	public static final int GROUP_ICODE1 = 0x00000080;
	
	/** System mask to include ISO 14443 A Type tags into the identify command */
	public static final int GROUP_ISO14443A = 0x00000100;
	
	/** System mask to include PicoTag® tags into the identify command */
	public static final int GROUP_PICOTAG = 0x00000200;
	
	/** System mask to include iID®-P tags into the identify command */
	public static final int GROUP_IIDP = 0x00000400;
	
	/** System mask to include ISO 14443 B Type tags into the identify command */
	public static final int GROUP_ISO14443B = 0x00000800;
	
	/** System mask to include ISO 15693 Transparent tags into the identify command */
	public static final int GROUP_ISO15693_TRANSP = 0x10000000;
	
	/** System mask to include ISO 15693 R/W block protected tags into the identify command */
	public static final int GROUP_ISO15693_RWblocks = 0x20000000;
	
	/** System mask to include LEGIC® Fast Seek tags into the identify command */
	public static final int GROUP_LEGIC_FS = 0x40000000;
	
	/** System mask to include Dual Echo tags into the identify command */
	public static final int GROUP_DUALECHO = 0x80000000;
}
