/*
 * Names the one-byte command codes for LEGIC OS50 readers, covering search and select,
 * authentication, file and segment access, BLE link handling, VCP tags, port and test commands.
 * Many names share their value with CMDGroup_LEGIC_OS40, but some differ, so codes from the two
 * classes must not be mixed.
 */
package de.renrator.protocoldefinitions;

public class CMDGroup_LEGIC_OS50 
{
	
	public static final byte APPL_STATE	    	= 0x00;
	
	public static final byte SLEEP				= 0x4B;
		
	public static final byte SEARCH	    		= 0x3D;
	public static final byte SELECT	    		= 0x3E;
	public static final byte AUTHENTICATE	    = 0x20;
	/**
	 * 0x19 equals OS40's SEARCH_SEGMENT_2, not its SEARCH_SEGMENT (0x03); the search itself is
	 * 0x3D here against OS40's SEARCH_TXP (0x01).
	 */
	public static final byte SEARCH_SEGMENT		= 0x19;
	public static final byte CONNECTABLE		= 0x3C;
	
	public static final byte GET_FILE_INFO		= 0x3A;
	public static final byte SWITCH_FS			= 0x22;
	/**
	 * 0x21 matches OS40's ENVELOPE_2, not OS40's ENVELOPE (0x08).
	 */
	public static final byte ENVELOPE			= 0x21;
	public static final byte MIFARE				= 0x23;
	public static final byte INSIDE_SECURE		= 0x55;
	public static final byte GET_WAKEUP_REASON	= 0x59;
	
	public static final byte WRITE	    		= 0x04; //WRITE_PHYSICAL for advant
	public static final byte READ	    		= 0x05; //READ_PHYSICAL  for advant
	public static final byte MAKE_CRC	    	= 0x06;
	public static final byte CHECK_CRC	    	= 0x07;	
	public static final byte SELECT_USER_KEY	= 0x1C;
	public static final byte LC_MESSAGE			= 0x3B;
	public static final byte BLE_GET_DEVICE_INFO = 0x46;
	public static final byte BLE_GET_LINK_PARAMETER = 0x47;
	public static final byte BLE_SET_LINK_PARAMETER = 0x48;
	public static final byte BLE_SERVER			= 0x5B;
	public static final byte BLE_POLL_EVENT		= 0x5C;
	public static final byte BLE_ENVELOPE		= 0x49;
	public static final byte BLE_TERMINATE_LINK	= 0x4A;			
	public static final byte BLE_SECURITY		= 0x57;
	public static final byte SET_IDB	    	= 0x09;
	public static final byte GET_IDB    		= 0x0A;
	public static final byte SET_USER_KEY	    = 0x1A;
	public static final byte GET_USER_KEY	    = 0x1B;
	/**
	 * The cast stores 0xF3 as -13. The HST_ authentication codes 0xF0 to 0xF2 keep the values of
	 * OS40's AUTH_A, AUTH_B and ENCRYPTED.
	 */
	public static final byte GET_CHIP_ID		= (byte) 0xF3;	
	
	public static final byte VCP_LOAD_PARSE		= 0x43;
	public static final byte VCP_GET_TAG		= 0x58;
	public static final byte VCP_ACCEPT_TAG		= 0x45;
	
// Authentication methods
	
	// using UserKeys:
	public static final byte HST_AUTH_A	    	= (byte) 0xF0;
	public static final byte HST_AUTH_B	    	= (byte) 0xF1;
	// using direct keys:
	public static final byte HST_ENCRYPTED	   	= (byte) 0xF2;

// Port Commands for DeviceReader	
	public static final byte SET_PORT	    	= 0x0B;
	public static final byte GET_PORT	    	= 0x0C;

// Commands for BeBoxV2
	
	public static final byte TEST_MODE			= 0x42;
	public static final byte TWI_TRANSFER_DATA	= 0x4C;		
	
}
