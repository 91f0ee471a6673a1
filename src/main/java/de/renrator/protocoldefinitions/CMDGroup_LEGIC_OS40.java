package de.renrator.protocoldefinitions;

/**
 * Several names here also exist in CMDGroup_LEGIC_OS50 with a different value: SEARCH_SEGMENT is
 * 0x03 here and 0x19 there. Take constants from the class that matches the reader.
 */
public class CMDGroup_LEGIC_OS40 {
	
	public static final byte APPL_STATE	    	= 0x00;
	public static final byte SEARCH_TXP	    	= 0x01;
	public static final byte SELECT_TXP	    	= 0x02;
	public static final byte SEARCH_SEGMENT		= 0x03;
	public static final byte WRITE	    		= 0x04; //WRITE_PHYSICAL for advant
	public static final byte READ	    		= 0x05; //READ_PHYSICAL  for advant
	public static final byte MAKE_CRC	    	= 0x06;
	public static final byte CHECK_CRC	    	= 0x07;	
	public static final byte ENVELOPE	        = 0x08; // only for non-ISO-7815-4-conform transponders (advant)
	public static final byte SET_IDB	    	= 0x09;
	public static final byte GET_IDB    		= 0x0A;	
	public static final byte SET_PORT	    	= 0x0B;
	public static final byte GET_PORT	    	= 0x0C;
	public static final byte SET_BUZZER	    	= 0x0D;
	public static final byte SET_MASTER_DATA_TIMEOUT	= 0x0E;
	public static final byte ADD_MASTER_DATA	= 0x0F;
	public static final byte GET_MASTER_DATA	= 0x10;
	public static final byte CLEAR_MASTER_DATA	= 0x11;
	public static final byte READ_AMp_DATA	    = 0x12; // only for Bluetooth stick
	public static final byte WRITE_AMp_DATA	    = 0x13; // only for Bluetooth stick	
	public static final byte GET_INFO	    	= 0x14;
	public static final byte ADD_SEGMENT	    = 0x15;
	public static final byte REMOVE_SEGMENT	    = 0x16;
	/**
	 * The _2 forms take a PCD ID. 0x17, 0x18 and 0x19 extend 0x01, 0x02 and 0x03.
	 */
	public static final byte SEARCH_TXP_2	    = 0x17; //Extended search (/w PCD ID as parameter)
	public static final byte SELECT_TXP_2	    = 0x18; //Extended select (/w PCD ID as parameter)
	public static final byte SEARCH_SEGMENT_2	= 0x19; //Extended search segment (/w PCD ID as parameter).
	public static final byte SET_USER_KEY	    = 0x1A;
	public static final byte GET_USER_KEY	    = 0x1B;
	public static final byte SELECT_USER_KEY	= 0x1C;
	public static final byte CONFIG_TXP	    	= 0x1D;
	public static final byte READ_DCF	    	= 0x1E;
	public static final byte WRITE_DCF	    	= 0x1F;
	public static final byte AUTHENTICATE_TXP = 0x20;
	/**
	 * ENVELOPE (0x08) and ENVELOPE_2 (0x21) split by transponder conformity. OS50 keeps only 0x21,
	 * under the name ENVELOPE.
	 */
	public static final byte ENVELOPE_2	    	= 0x21;   // only for ISO-7815-4-conform transponders (advant)
	public static final byte SWITCH_FS	    	= 0x22;
	public static final byte MIFARE	    		= 0x23;
	public static final byte LEGIC_CASH	    	= 0x24;
	/**
	 * 0x25 to 0x31 are unassigned here; codes resume at 0x32.
	 */
	public static final byte SEND_NDEF_MESSAGE	= 0x32;
	public static final byte POLL_NDEF_MESSAGE	= 0x33;
	

// Authentication methods
	
	// using UserKeys:
	public static final byte AUTH_A	    		= (byte) 0xF0;
	/**
	 * 0xF1 is stored as -15 in a Java byte; the 0xF0 to 0xF2 range needs the (byte) cast.
	 */
	public static final byte AUTH_B	    		= (byte) 0xF1;
	// using direct keys:
	public static final byte ENCRYPTED	    	= (byte) 0xF2;

	

}
