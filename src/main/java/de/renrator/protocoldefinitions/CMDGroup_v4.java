/*
 * Command group bytes; CMDList_v4 codes repeat between groups, with 0x10 appearing in the Reader,
 * UHF, LEGIC and Script lists.
 */
package de.renrator.protocoldefinitions;

public class CMDGroup_v4 
{
	// MSS: CommandGroups
	public static final byte Reader				= (byte) 0x10;
	public static final byte UHF				= (byte) 0x30;
	public static final byte HF					= (byte) 0x50;
	public static final byte LEGIC				= (byte) 0x70;
	public static final byte SCRIPT				= (byte) 0xD0;
	public static final byte SERVICE			= (byte) 0xF0;
}
