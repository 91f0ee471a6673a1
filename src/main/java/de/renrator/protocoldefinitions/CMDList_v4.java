package de.renrator.protocoldefinitions;

/** List of command descriptions
 */
public class CMDList_v4 {
	
	// unspecified parameters have value 0xFF
	public static final byte DEFAULT = (byte)0xFF;		
	
	// ####################################################################################################
	// "Reader" group - 0x10
	// ####################################################################################################
	
	
	public static final byte[] Reader_GetReaderInformation	 	= {0x10,DEFAULT}; // GET only
	/* Reader */
	public static final byte[] Reader_Baudrate 					= {0x12,DEFAULT};  // BD
	/**
	 * final fixes only the reference. The elements of each array can still be overwritten, and
	 * every user shares the same array, so copy before changing a byte. Each entry is {code,
	 * DEFAULT}, and DEFAULT (0xFF) is stored as -1.
	 */
	public static final byte[] Reader_RFState 					= {0x14,DEFAULT};  // RS
	public static final byte[] Reader_Power 					= {0x16,DEFAULT};  // TP
	public static final byte[] Reader_RFFrequency 				= {0x18,DEFAULT};  // FQ
	public static final byte[] Reader_Q 						= {0x1A,DEFAULT};  // QM
	public static final byte[] Reader_AutoHop					= {0x1C,DEFAULT};  // AH  	
	/**
	 * Codes here mostly step by 2; HoppingStep takes the odd 0x1D right after AutoHop's 0x1C.
	 */
	public static final byte[] Reader_HoppingStep 				= {0x1D,DEFAULT};  // HC   	
	public static final byte[] Reader_FilterProfile 			= {0x1E,DEFAULT};  // FP   	
	public static final byte[] Reader_OptionFlag 				= {0x20,DEFAULT};  // OF
	public static final byte[] Reader_Antenna 					= {0x22,DEFAULT};  // AM
	public static final byte[] Reader_ConfigEEPROM 				= {0x24,DEFAULT};
	public static final byte[] Reader_SoftReset 				= {0x26,DEFAULT};
	public static final byte[] Reader_GetHardwareInformation 	= {0x28,DEFAULT}; // GET only
	public static final byte[] Reader_DeviceOff 				= {0x2A,DEFAULT};
	/* Dataway */
	public static final byte[] Reader_DataMemory 				= {0x2C,DEFAULT};  
	public static final byte[] Reader_Output 					= {0x2E,DEFAULT}; 
	/* Panorama */
	public static final byte[] Reader_Buzzer 					= {0x30,DEFAULT}; 
	public static final byte[] Reader_LED 						= {0x32,DEFAULT}; 
	public static final byte[] Reader_Display 					= {0x34,DEFAULT}; 
	public static final byte[] Reader_TimeDate 					= {0x36,DEFAULT}; 
	public static final byte[] Reader_StopScript 				= {0x38,DEFAULT}; 
	public static final byte[] Reader_Bluetooth 				= {0x3A,DEFAULT}; 
	public static final byte[] Reader_Battery 					= {0x3C,DEFAULT}; 
	/* Trigger and Sensors */
	public static final byte[] Reader_GetTrigger 				= {0x3E,DEFAULT}; 
	public static final byte[] Reader_AutoOffUHF 				= {0x40,DEFAULT};
	public static final byte[] Reader_GetInternalSensor 		= {0x42,DEFAULT};
	public static final byte[] Reader_SpcTrigger 				= {0x44,DEFAULT};


	// ####################################################################################################
	// "UHF" group - 0x30
	// ####################################################################################################
	
	public static final byte[] UHF_ReadEPC						= {0x10,DEFAULT}; /* uNZK						*/
	/**
	 * UHF codes restart at 0x10, the same value as Reader_GetReaderInformation. Only the group
	 * byte (0x30 here, 0x10 there) tells them apart.
	 */
	public static final byte[] UHF_ReadWords					= {0x12,DEFAULT}; /* uWORD					*/
	public static final byte[] UHF_WriteWord					= {0x14,DEFAULT}; /* uLESW					*/
	public static final byte[] UHF_Kill							= {0x16,DEFAULT}; /* uKlll					*/
	public static final byte[] UHF_Lock							= {0x18,DEFAULT}; /* uLOCK					*/
	public static final byte[] UHF_Access						= {0x1A,DEFAULT}; /* uCACS					*/
	public static final byte[] UHF_BlockWrite					= {0x1C,DEFAULT}; /* uBLSW					*/
	public static final byte[] UHF_BlockErase					= {0x1E,DEFAULT}; /* uBLER					*/
	/**
	 * The cast is needed above 0x7F: 0xD0 is 208, stored as -48. LEGIC_Transparent uses the same
	 * 0xD0 under another group.
	 */
	public static final byte[] UHF_DirectCustom					= {(byte)0xD0,DEFAULT}; /* uRMEM					*/
	public static final byte[] UHF_ExtDirectCustom				= {(byte)0xD2,DEFAULT}; /* uRMEW					*/
	public static final byte[] UHF_ISO18000_6C_Direct			= {(byte)0xD4,DEFAULT}; /* uCMD 					*/
	public static final byte[] UHF_ReadTemperature				= {(byte)0xB0,DEFAULT};
	public static final byte[] UHF_GetSensorUhf					= {(byte)0xC0,DEFAULT}; /* uSELR					*/

	// ####################################################################################################
	// "HF" group - 0x50
	// ####################################################################################################

	public static final byte[] HF_ISO15693_UID					= {0x20,DEFAULT}; /* hNZK						*/
	/**
	 * HF codes are written as 0x20 plus an offset: 0x20+2 is 0x22, and the last, 0x20+0x4C, is
	 * 0x6C. All of them stay below 0x80, so none needs a cast.
	 */
	public static final byte[] HF_iID_G_UID						= {0x20+2,DEFAULT}; /* hNZK						*/
	public static final byte[] HF_ISO14443A_UID					= {0x20+4,DEFAULT}; /* hNZK						*/
	public static final byte[] HF_ISO14443B_UID					= {0x20+6,DEFAULT}; /* hNZK						*/
	/**
	 * The ROC codes start at offset 0x10 (0x30), leaving 0x28 to 0x2F unused after the UID codes.
	 */
	public static final byte[] HF_iID_L_ROC						= {0x20+0x10,DEFAULT};/* hLSTS 					*/
	public static final byte[] HF_iID_G_ROC						= {0x20+0x12,DEFAULT};/* hLSTS 					*/
	public static final byte[] HF_ISO15693_WriteBlock			= {0x20+0x20,DEFAULT};/* hLESW					*/
	public static final byte[] HF_ISO15693_ReadBlock			= {0x20+0x22,DEFAULT};/* hBLST					*/
	public static final byte[] HF_ISO15693_LockBlock      		= {0x20+0x24,DEFAULT};/* hBLSL					*/
	public static final byte[] HF_ISO15693_Transparent			= {0x20+0x26,DEFAULT};/* hCMD 					*/
	public static final byte[] HF_iID_G_ReadBlock				= {0x20+0x30,DEFAULT};/* hBLSP					*/
	public static final byte[] HF_iID_G_WriteBlock				= {0x20+0x32,DEFAULT};/* hBLSW					*/
	public static final byte[] HF_iID_G_ReadBlock16				= {0x20+0x34,DEFAULT};/* hBLRP					*/	
	public static final byte[] HF_iID_G_WriteBlock16			= {0x20+0x36,DEFAULT};/* hBLRW					*/
	public static final byte[] HF_iID_G_SetLockBit				= {0x20+0x38,DEFAULT};/* hBTLS					*/
	public static final byte[] HF_iID_L_ReadBlock				= {0x20+0x40,DEFAULT};/* hBLTP					*/
	public static final byte[] HF_iID_L_WriteBlock				= {0x20+0x42,DEFAULT};/* hBLTW					*/
	public static final byte[] HF_iID_L_WriteConfig				= {0x20+0x44,DEFAULT};/* hBTWC					*/
	public static final byte[] HF_iID_L_ReadBlockI2C			= {0x20+0x46,DEFAULT};/* hBLRP					*/
	public static final byte[] HF_iID_L_WriteBlockI2C			= {0x20+0x48,DEFAULT};/* hI2CW					*/
	public static final byte[] HF_iID_L_ReadI2C					= {0x20+0x4A,DEFAULT};/* hI2CT					*/
	public static final byte[] HF_iID_L_WriteI2C				= {0x20+0x4C,DEFAULT};/* hI2CP					*/
	
	/* Legic */
	public static final byte[] LEGIC_UID						= {0x10,DEFAULT}; /* NID: Transpondr-UID		*/
	/**
	 * Shares 0xD0 with UHF_DirectCustom; the group byte, 0x70 against 0x30, keeps them apart.
	 */
	public static final byte[] LEGIC_Transparent				= {(byte)0xD0,DEFAULT}; /* TRNS: Direktbefehl zum Transpondr	*/
	
	
	/* Script-Befehle */
	public static final byte[] Script_GetTrigger				= {0x10,DEFAULT}; /*  ** Test-Befehl ** ( Eingangszustand-Abfrage ) - Runtime- und Script-Befehl */
	/**
	 * Script codes are 0x10 plus an offset, stepping by 2 from 0x10 to 0x32. Script_GetTrigger at
	 * 0x10 reuses the value of several other first entries.
	 */
	public static final byte[] Script_Wait						= {0x10+2,DEFAULT}; /* sWAIT - Wartezeit					*/
	public static final byte[] Script_Sleep						= {0x10+4,DEFAULT}; /* sSLEEP - 
											  			 Wartezeit mit Ausgang (A1) für Spannungsversorgung der Peripherie	*/
	public static final byte[] Script_Branch					= {0x10+6,DEFAULT}; /* sBRA - Verzweigung					*/
	public static final byte[] Script_IfBranch					= {0x10+8,DEFAULT}; /* sBIF - Bedingte Verzweigung		*/
	public static final byte[] Script_SetWorkingRegister		= {0x10+0x0A,DEFAULT}; /* sSREG - Register setzen		*/
	public static final byte[] Script_ModifyWorkingRegister		= {0x10+0x0C,DEFAULT}; /* sMREG - Register verändern	*/
	public static final byte[] Script_HostOutput				= {0x10+0x0E,DEFAULT}; /* sHOUT - Ausgabe an Host		*/
	public static final byte[] Script_HostIntput				= {0x10+0x10,DEFAULT}; /* sHIN - Eingabe von Host		*/
	public static final byte[] Script_ExecuteHostInput			= {0x10+0x12,DEFAULT}; /* sHEXI - Script-Daten vom Host ausführen	*/
	public static final byte[] Script_DisplayMenu				= {0x10+0x14,DEFAULT}; /* sDSP - Menü anzeigen oder Text-Ausgabe auf dem Display	*/
	public static final byte[] Script_SetSelectedMenuIndex		= {0x10+0x16,DEFAULT}; /* sSMI - Menüselektion setzen	*/
	public static final byte[] Script_WriteMPC					= {0x10+0x18,DEFAULT}; /* sWMPC - ac:kunda Masterdaten Komponente schreiben	*/
	public static final byte[] Script_Stack						= {0x10+0x1A,DEFAULT}; /* sSTACK - 
												             API-Kommando an Readerfirmware in das Reader-Script einbauen (nicht im ISO-Prokoll)	*/
	public static final byte[] Script_Convert					= {0x10+0x1C,DEFAULT}; /* sCONV - Konvertierung Dez/Hex		*/
	public static final byte[] Script_Replace					= {0x10+0x1E,DEFAULT}; /* sREP - ASCII Rep. einer Speicherstelle	*/
	/**
	 * 0x10+0x1F is 0x2F, the one odd code in this list, between Replace (0x2E) and BtEject (0x30).
	 */
	public static final byte[] Script_Separator					= {0x10+0x1F,DEFAULT};
	public static final byte[] Script_BtEject					= {0x10+0x20,DEFAULT}; /*  sBT_EJECT         */
	public static final byte[] Script_FindAndReplace			= {0x10+0x22,DEFAULT}; /*  sFIND         */
	
	
}
