/*
 * Names the one-byte command codes for Protocol 3000 iID readers: reader programming and system
 * commands first, then tag commands per transponder family. Each value appears only once, so a
 * code read back maps to at most one name.
 */
package de.renrator.protocoldefinitions;

/* command values used for iID readers using Protocol 3000 */
public class CMDGroup_3000 
{	
	// Programming-Commands
	public static final byte GetReaderID		= 0x17;
	public static final byte LoadKey			= 0x18;
	public static final byte SetOption			= 0x21;	
	/**
	 * Codes above 0x7F need a byte cast because Java bytes are signed: 0xE2 is stored as -30, so
	 * mask a received value with & 0xFF before comparing it.
	 */
	public static final byte WriteEEPROM_Ext	= (byte) 0xE2;
	public static final byte ReadEEPROM_Ext		= (byte) 0xE3;
	
	// System-Commands
	public static final byte Service			= (byte) 0xEB;	// Service-Command for diverse functions
	public static final byte FlashAccess		= (byte) 0xEC;	// Service-Command for Flash-Access
	
	public static final byte SendTest			= (byte) 0xF0;
	public static final byte SearchOn			= (byte) 0xF1;	// Turns Reader from ready into continuous Search-Mode
	public static final byte SearchOff			= (byte) 0xF2;	// Turns Reader from Search- into ready-Mode
	public static final byte SleepOn			= (byte) 0xF3;	// Turns Reader from ready into Sleep-Mode

	public static final byte LedControl			= (byte) 0xF4;
	public static final byte SetAutoOff			= (byte) 0xF5;
	/**
	 * ReadReaderID (0xF6) and GetReaderID (0x17) are separate codes, not aliases of each other.
	 */
	public static final byte ReadReaderID		= (byte) 0xF6;		
	
	public static final byte Restart			= (byte) 0xF8;

	/**
	 * The read code follows the write code by one, 0xFA after 0xF9, as with the extended pair 0xE2
	 * and 0xE3.
	 */
	public static final byte WriteEEPROM		= (byte) 0xF9;	// Locking Commands
	public static final byte ReadEEPROM			= (byte) 0xFA;
	public static final byte SetRFID			= (byte) 0xFB;	// activation of RFID-Typ (1-MB, 2-WIS, 4-EMP)
	
    /**
     * Addressed variants sit above the plain codes, 0x43 against 0x41 for reading and 0x65 against
     * 0x61 for writing.
     */
    public static final byte ISO15693_UID                 	= 0x20;
    public static final byte ISO15693_ReadBlock           	= 0x41;
    public static final byte ISO15693_ReadBlockAddressed  	= 0x43;
    public static final byte ISO15693_WriteBlock          	= 0x61;
    public static final byte ISO15693_LockBlock           	= 0x62;
    public static final byte ISO15693_WriteBlockAddressed 	= 0x65;
    public static final byte ISO15693_Transparent         	= 0x7E;

    public static final byte ISO15693_RWBlocks        =		0x64;
    
    public static final byte iID_G_ReadROC             		= (byte) 0x90;
    /**
     * In the iID families the read code is the write code plus one: 0x92/0x93 here, 0xA2/0xA3,
     * 0xD2/0xD3, 0xDA/0xDB and 0xDE/0xDF for iID_L, and 0xD0/0xD1 for iID_K.
     */
    public static final byte iID_G_WriteBlock16        		= (byte) 0x92;
    public static final byte iID_G_ReadBlock16         		= (byte) 0x93;
    public static final byte iID_G_SetLockBit          		= (byte) 0x94;
    
    public static final byte EM4423_ReadEpc             	= (byte) 0x9C;

    public static final byte iID_L_ReadROC              	= (byte) 0xA1;
    public static final byte iID_L_WriteBlock           	= (byte) 0xA2;
    public static final byte iID_L_ReadBlock            	= (byte) 0xA3;
    public static final byte iID_L_ProgProtectCode      	= (byte) 0xA6;
    public static final byte iID_L_SendProtectCode      	= (byte) 0xA7;
    public static final byte iID_L_WriteConfig          	= (byte) 0xA8;
    public static final byte iID_L_SetProtection        	= (byte) 0xAA;
    public static final byte iID_L_WriteBlock16         	= (byte) 0xD2;
    public static final byte iID_L_ReadBlock16          	= (byte) 0xD3;
    public static final byte iID_L_SetOut2              	= (byte) 0xD6;
    public static final byte iID_L_ReadIn2              	= (byte) 0xD7;
    public static final byte iID_L_WriteBlock64         	= (byte) 0xDE;
    public static final byte iID_L_ReadBlock64          	= (byte) 0xDF;
    /**
     * The 128 pair (0xDA/0xDB) lies below the 64 pair (0xDE/0xDF), so these codes are not ordered
     * by block size.
     */
    public static final byte iID_L_WriteBlock128        	= (byte) 0xDA;
    public static final byte iID_L_ReadBlock128         	= (byte) 0xDB;
    public static final byte iID_L_GetSensor          		= (byte) 0xBD;
	
    public static final byte iID_N_ReadROC            		= (byte) 0x8C;
	
    public static final byte iID_K_ReadUID            		= (byte) 0xCB;
    public static final byte iID_K_Activate           		= (byte) 0xCC;
    public static final byte iID_K_SetActiveZone      		= (byte) 0xCD;
    public static final byte iID_K_WriteBlock32				= (byte) 0xD0;
    public static final byte iID_K_ReadBlock32        		= (byte) 0xD1;
	
    /**
     * MIFARE read and write are 0xC9 and 0xCA, so read comes before write here, the reverse of the
     * iID pairing.
     */
    public static final byte LEGIC_ReadUID					= (byte) 0x71;
    public static final byte ISO14443A_ReadAllUIDs    		= (byte) 0xC0;
    public static final byte ISO14443A_Command            	= (byte) 0xC1;
    public static final byte MIFARE_ReadUID          		= (byte) 0xC8;
    public static final byte MIFARE_ReadBlock                = (byte) 0xC9;
    public static final byte MIFARE_WriteBlock        		= (byte) 0xCA;

	
	public static final byte PICO_ReadUID             		= (byte) 0xB1;
	public static final byte PICO_WriteBlock8         		= (byte) 0xB6;
	public static final byte PICO_ReadBlock8          		= (byte) 0xB7;
			
	// CTE, User defnied Transparent commands
	public static final byte Transparent_RC663            	= 0x7D;
	
	  
}
