package de.renrator.utils.legic;

/**
 * Enumeration of LEGIC - sub commands for ApplState.
 */
public class LEGIC_ApplStateSubCmdEnum 
{
	/**Sub command for application state.*/
	public static final byte GET_STATE    = 0x00;
	/**Sub command for application state.*/
	public static final byte SET_RESET    = 0x01;
	/**Sub command for application state.*/
	public static final byte SET_IDLE     = 0x02;
	/**Sub command for application state.*/
	public static final byte SET_STOP     = 0x03;
	/**Sub command for application state.*/
	public static final byte SET_WATCH    = 0x04;
	/**Sub command for application state.*/
	public static final byte SET_HandleSAM  = 0x05;
	/**Sub command for application state.*/
	public static final byte SET_AcceptSAM  = 0x06;
	/**Sub command for application state.*/
	public static final byte SET_DeclineSAM = 0x07;
	/**Sub command for application state.*/
	public static final byte SET_AcceptOTP  = 0x08;
}
