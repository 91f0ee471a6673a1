package de.renrator.utils.legic;

/**
 * Enumeration of LEGIC - Transponder modes.
 */
public class LEGIC_SelectTxpModeEnum 
{
	/**Transponder mode.*/
	public static final byte LEGIC_RF = 0;
	/**Transponder mode.*/
	public static final byte Transparent = 1;
	/**Subcommand of SelectTransponder command. */
	public static final byte Transparent_NfcType3_4 = 2;
	/**Subcommand of SelectTransponder command. */
	public static final byte Force_Transparent4 = 4;
	/**Subcommand of SelectTransponder command. */
	public static final byte Force_Transparent3 = 5;
	
	/**
	 * Same value as {@link #Force_Transparent3}.
	 */
	public static final byte NfcP2P = 5;
}
