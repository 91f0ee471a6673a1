package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.EpcMaskHelper;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagUII;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class ISO18000_6_v4<br>
 * 
 * This class keeps the functions belonging to the ISO18000-6C command set
 * <br>
 * see <i>microAP API command list</i> for explanation of all commands
 * and parameters<br>
 * <br>
 * The responses returned by the reader are parsed here, so
 * elaborated results are returned
 * <br>
 */
public class ISO18000_6_v4
{

	// sensor type (1..4) used for the next automatic temperature read
	private static byte temperatureAttempt = 1;

	/**
	 * Reads the EPCNr. of found transponders<br>
	 * see <i>microAP API command list</i> for explanation<br>
	 * <br>
	 * 
	 * @param _comm
	 *            CommunicationInterface
	 * @return List&lt;byte[]&gt; with found EPC, empty if none found,<br>
	 *         includes varying amount of bytes as different types are possible
	 * @throws CommunicationException
	 *             if communication is not possible
	 * @throws ReaderErrorException
	 *             if the reader returns an error
	 */
	public static List<byte[]> readEPCCodes(CommunicationInterface _comm) throws MssException
	{
		// These filter arguments pass the "no mask" test of the five-argument overload, so no
		// select mask is sent.
		return readEPCCodes(_comm, (byte) 0xFF, -1, (byte) 0x00, null);
	}

	/**
	 * Reads the EPCNr. of found transponders<br>
	 * see <i>microAP API command list</i> for explanation<br>
	 * Returns the found EPCs in UII objects<br>
	 * <br>
	 * 
	 * @param _comm
	 * @return List&lt;UHF_TagUII&gt; with found EPC, empty if none found
	 * @throws CommunicationException
	 * @throws ReaderErrorException
	 */
	public static List<UHF_TagUII> readUIIs(CommunicationInterface _comm) throws MssException
	{
		return readUIIs(_comm, (byte) 0xFF, -1, (byte) 0x00, null);
	}

	/**
	 * Reads the EPCs of found transponders and returns the used antenna as well<br>
	 * see <i>microAP API command list</i> for explanation<br>
	 * <br>
	 * 
	 * @param _comm
	 *            CommunicationInterface
	 * @return UHF_ScanResults containing the found EPCs and the antennaNr
	 * @throws CommunicationException
	 *             if communication is not possible
	 * @throws ReaderErrorException
	 *             if the reader returns an error
	 */
	public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _comm) throws MssException
	{
		return readUIIs_Antenna(_comm, (byte) 0xFF, -1, (byte) 0x00, null);
	}
	
	/**
	 * Reads the EPCs of found transponders and returns the used antenna and the RSSI as well<br>
	 * see <i>microAP API command list</i> for explanation<br>
	 * <br>
	 * 
	 * @param _comm
	 *            CommunicationInterface
	 * @return UHF_ScanResults containing the found EPCs, the antennaNr and rssi
	 * @throws CommunicationException
	 *             if communication is not possible
	 * @throws ReaderErrorException
	 *             if the reader returns an error
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _comm) throws MssException
	{
		return readUIIs_AntennaRssi(_comm, (byte) 0xFF, -1, (byte) 0x00, null);
	}

	/**
	 * Reads the UIIs and antenna numbers of transponders matching the given AFI value<br>
	 * (filter on memory bank 1, starting at bit 24, 8 bits long)
	 * 
	 * @param _comm
	 *            CommunicationInterface
	 * @param _afiValue
	 *            byte to filter for as afi
	 * @return UHF_ScanResults containing found transponders
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _comm, byte _afiValue) throws MssException
	{
		// The filter covers bank 1 from bit 0x18 = 24 for 8 bits. Word 1 of that bank starts at
		// bit 16, so this is its low byte.
		return readUIIs_Antenna(_comm, (byte) 0x01, 0x18, (byte) 0x08, new byte[]
		{ _afiValue });
	}

	/**
	 * Reads the UIIs, antenna numbers and RSSI of transponders matching the given AFI value<br>
	 * (filter on memory bank 1, starting at bit 24, 8 bits long)
	 * 
	 * @param _comm
	 *            CommunicationInterface
	 * @param _afiValue
	 *            byte to filter for as afi
	 * @return UHF_ScanResults containing found transponders
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _comm, byte _afiValue) throws MssException
	{
		return readUIIs_AntennaRssi(_comm, (byte) 0x01, 0x18, (byte) 0x08, new byte[]
		{ _afiValue });
	}

	/**
	 * Reads the EPC Codes of found transponders
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _memBank MemBank to apply filter to
	 * @param _pointerInBits point to apply filter from
	 * @param _maskLengthInBits length for filter mask
	 * @param _selectMaskLeftAdjusted mask to filter for
	 * @return EPC codes of found transponders
	 * @throws MssException 
	 */
	public static List<byte[]> readEPCCodes(CommunicationInterface _comm, byte _memBank, int _pointerInBits,
			byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException
	{
		List<byte[]> UIIFound = new ArrayList<byte[]>();

		byte[] retMessage;
		// The unfiltered command is used only when there is neither a positive mask length nor a
		// mask array. The one-argument overloads pass (0xFF, -1, 0, null) to land here.
		if (_maskLengthInBits <= 0 && _selectMaskLeftAdjusted == null)
		{
			retMessage = readEPCCodes_Bytes(_comm);
		}
		else
		{
			retMessage = readEPCCodes_Bytes(_comm, _memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		}
		// A null data block (result 0x24) yields an empty list rather than null.
		if (retMessage != null)
		{
			// The data block holds one count byte, then for each code one length byte followed by
			// that many bytes. Example: 02 04 AA BB CC DD 02 11 22 yields {AA BB CC DD} and {11
			// 22}. The count and the lengths are read as signed bytes.
			int singleCodesInRet = retMessage[0];
			int i = 1;
			// first byte is the number of codes, each code is 1 length byte followed by the data bytes
			try
			{
				for (int singleCodeCntr = 0; singleCodeCntr < singleCodesInRet; singleCodeCntr++)
				{
					byte[] currentSingleCode = new byte[retMessage[i]];
					for (int currentSingleCodeByteCnt = 0; currentSingleCodeByteCnt < currentSingleCode.length; currentSingleCodeByteCnt++)
					{
						currentSingleCode[currentSingleCodeByteCnt] = retMessage[currentSingleCodeByteCnt + i + 1];
					}
					UIIFound.add(currentSingleCode);
					// Skip the length byte plus the code just copied to reach the next length
					// byte.
					i = i + retMessage[i] + 1;
				}
			}
			catch (Exception e)
			{
				// A malformed or truncated block is only logged. The codes parsed before the
				// failure are still returned.
				InternalDev.devLog(e);
			}
		}
		return UIIFound;
	}

	/**
	 * Reads the EPCs of found transponders and returns them as UIIs
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _memBank MemBank to apply filter to
	 * @param _pointerInBits point to apply filter from
	 * @param _maskLengthInBits length for filter mask
	 * @param _selectMaskLeftAdjusted mask to filter for
	 * @return UIIs of found transponders
	 * @throws MssException
	 */
	public static List<UHF_TagUII> readUIIs(CommunicationInterface _comm, byte _memBank, int _pointerInBits,
			byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException
	{
		ArrayList<UHF_TagUII> UIIFound = new ArrayList<UHF_TagUII>();

		byte[] retMessage;
		if (_maskLengthInBits <= 0 && _selectMaskLeftAdjusted == null)
		{
			retMessage = readEpc_PcEpc_Bytes(_comm);
		}
		else
		{
			retMessage = readEpc_PcEpc_Bytes(_comm, _memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		}

		if (retMessage != null)
		{
			// This uses the same layout as readEPCCodes: a count byte, then length-prefixed
			// entries. Each entry is handed whole to UHF_TagUII.
			int singleCodesInRet = retMessage[0];
			int i = 1;
			// first byte is the number of codes, each code is 1 length byte followed by the data bytes
			try
			{
				for (int singleCodeCntr = 0; singleCodeCntr < singleCodesInRet; singleCodeCntr++)
				{
					byte[] currentSingleCode = new byte[retMessage[i]];
					for (int currentSingleCodeByteCnt = 0; currentSingleCodeByteCnt < currentSingleCode.length; currentSingleCodeByteCnt++)
					{
						currentSingleCode[currentSingleCodeByteCnt] = retMessage[currentSingleCodeByteCnt + i + 1];
					}
					UIIFound.add(new UHF_TagUII(currentSingleCode));
					i = i + retMessage[i] + 1;
				}
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
		}
		return UIIFound;
	}
	
	/**
	 * Reads the EPCs of found transponders and returns UIIs and antenna number
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _memBank MemBank to apply filter to
	 * @param _pointerInBits point to apply filter from
	 * @param _maskLengthInBits length for filter mask
	 * @param _selectMaskLeftAdjusted mask to filter for
	 * @return UHF_ScanResults containing the found UIIs and antenna number
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _comm, byte _memBank, int _pointerInBits,
			byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException
	{		
		byte[] retMessage;
		if (_maskLengthInBits <= 0 && _selectMaskLeftAdjusted == null)
		{
			retMessage = readEpc_AntennaPcEpc_Bytes(_comm);
		}
		else
		{
			retMessage = readEpc_AntennaPcEpc_Bytes(_comm, _memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		}		

		// The parser in newInstance_PcEpcAntenna must match the parameter bytes sent by
		// readEpc_AntennaPcEpc_Bytes, so changing one means changing the other. A null data block
		// is passed on as it is.
		return UHF_ScanResults.newInstance_PcEpcAntenna(retMessage);
	}
	
	/**
	 * Reads the EPCs of found transponders and returns UIIs, antenna number and RSSI
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _memBank MemBank to apply filter to
	 * @param _pointerInBits point to apply filter from
	 * @param _maskLengthInBits length for filter mask
	 * @param _selectMaskLeftAdjusted mask to filter for
	 * @return UHF_ScanResults containing the found UIIs, antenna number and RSSI
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _comm, byte _memBank, int _pointerInBits,
			byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException
	{		
		byte[] retMessage;
		if (_maskLengthInBits <= 0 && _selectMaskLeftAdjusted == null)
		{
			retMessage = readEpc_AntennaPcEpcRssi_Bytes(_comm);
		}
		else
		{
			retMessage = readEpc_AntennaPcEpcRssi_Bytes(_comm, _memBank, _pointerInBits, _maskLengthInBits, _selectMaskLeftAdjusted);
		}		

		// This parser is paired with the parameter bytes of readEpc_AntennaPcEpcRssi_Bytes in the
		// same way.
		return UHF_ScanResults.newInstance_PcEpcAntennaRssi(retMessage);
	}
	
	/**
	 * Reads the EPCNr. of found transponders<br>
	 * see microAP API command list for explanation<br>
	 * <br>
	 * 
	 * @param _comm  CommunicationInterface
	 * @return byte[] with found EPC or null if no tag detected
	 * 
	 * @throws CommunicationException 
	 * @throws ReaderErrorException 
	 */
	public static byte[] readEPCCodes_Bytes(CommunicationInterface _comm) throws MssException
	{
		byte[] retMessage;
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
				(byte) 0x30, CMDList_v4.UHF_ReadEPC, StdParams_v4.GET, null), 
				_comm.isBtInterface(),
				false)) != null)
		{
			// Result 0x00 returns the data block and 0x24 returns null (no tag). Any other result
			// is raised as ReaderErrorException, and a null reply from the interface becomes
			// CommunicationException. The other reader commands in this class follow the same
			// mapping.
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(retMessage);
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Reads the EPCs of found transponders including the PC word<br>
	 * see microAP API command list for explanation<br>
	 * <br>
	 * 
	 * @param _comm  CommunicationInterface
	 * @return data bytes of the response, null if no tag detected
	 * 
	 * @throws CommunicationException 
	 * @throws ReaderErrorException 
	 */
	public static byte[] readEpc_PcEpc_Bytes(CommunicationInterface _comm) throws MssException
	{
		byte[] retMessage;
		// The read-EPC variants differ only in these parameter bytes, which decide the response
		// layout the caller then parses.
		byte[] params = { 
				1, 
				(byte) 0x01
				};
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
				CMDList_v4.UHF_ReadEPC, params, null), 
				_comm.isBtInterface(),
				false)) != null)
		{
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(retMessage);
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	} 
	
	/**
	 * Reads the EPCs of found transponders including PC word and antenna number<br>
	 * see microAP API command list for explanation<br>
	 * <br>
	 * 
	 * @param _comm  CommunicationInterface
	 * @return data bytes of the response, null if no tag detected
	 * 
	 * @throws CommunicationException 
	 * @throws ReaderErrorException 
	 */
	public static byte[] readEpc_AntennaPcEpc_Bytes(CommunicationInterface _comm) throws MssException
	{
		byte[] retMessage;
		byte[] params = {
				9,
				(byte) 0x01,
				(byte) 0x01
				};
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
				CMDList_v4.UHF_ReadEPC, params, null),
				_comm.isBtInterface(),
				false)) != null)
		{
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(retMessage);
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Reads the EPCs of found transponders including PC word, antenna number and RSSI<br>
	 * see microAP API command list for explanation<br>
	 * <br>
	 * 
	 * @param _comm  CommunicationInterface
	 * @return data bytes of the response, null if no tag detected
	 * 
	 * @throws CommunicationException 
	 * @throws ReaderErrorException 
	 */
	public static byte[] readEpc_AntennaPcEpcRssi_Bytes(CommunicationInterface _comm) throws MssException
	{
		byte[] retMessage;
		byte[] params = {
				9,
				(byte) 0x01,
				(byte) 0x05
				};
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
				CMDList_v4.UHF_ReadEPC, params, null),
				_comm.isBtInterface(),
				false)) != null)
		{
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(retMessage);
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Reads the EPC Codes of found transponders matching the given filter
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _memBank MemBank to apply filter to
	 * @param _pointerInBits point to apply filter from
	 * @param _maskLengthInBits length for filter mask
	 * @param _selectMaskLeftAdjusted mask to filter for
	 * @return EPC codes of found transponders
	 * @throws MssException 
	 */
	public static byte[] readEPCCodes_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits,
            byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException
	{
		byte[] retMessage;
		byte[] params = {
				1,
				8
				};
		// The select mask is built from bank, bit pointer, bit length and left-adjusted mask
		// bytes. It is sent as the command's data block.
		byte[] selectMask = EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits,
				_maskLengthInBits, _selectMaskLeftAdjusted);
		
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
				CMDList_v4.UHF_ReadEPC, params, selectMask), 
				_comm.isBtInterface(),
				false)) != null)
		{
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(retMessage);
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Reads the EPC-Codes and PC word of found transponders matching the given filter
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _memBank MemBank to apply filter to
	 * @param _pointerInBits point to apply filter from
	 * @param _maskLengthInBits length for filter mask
	 * @param _selectMaskLeftAdjusted mask to filter for
	 * @return EPC codes and PC word of found transponders
	 * @throws MssException 
	 */
	public static byte[] readEpc_PcEpc_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits,
            byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException
	{
		byte[] retMessage;
		byte[] params = {
				1,
				9
				};
		byte[] selectMask = EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits,
				_maskLengthInBits, _selectMaskLeftAdjusted);
		
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
				CMDList_v4.UHF_ReadEPC, params, selectMask), 
				_comm.isBtInterface(),
				false)) != null)
		{
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(retMessage);
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Reads the EPC-Codes, PC word and antenna number of found transponders matching the given filter
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _memBank MemBank to apply filter to
	 * @param _pointerInBits point to apply filter from
	 * @param _maskLengthInBits length for filter mask
	 * @param _selectMaskLeftAdjusted mask to filter for
	 * @return EPC codes, PC word and antenna nr. of found transponders
	 * @throws MssException 
	 */
	public static byte[] readEpc_AntennaPcEpc_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits,
            byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException
	{
		byte[] retMessage;
		byte[] params = {
				9,
				(byte) 0x01,
				(byte) 0x09
				};
		byte[] selectMask = EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits,
				_maskLengthInBits, _selectMaskLeftAdjusted);
		
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
				CMDList_v4.UHF_ReadEPC, params, selectMask), 
				_comm.isBtInterface(),
				false)) != null)
		{
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(retMessage);
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Reads the EPC-Codes, PC word, antenna number and RSSI of found transponders matching the given filter
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _memBank MemBank to apply filter to
	 * @param _pointerInBits point to apply filter from
	 * @param _maskLengthInBits length for filter mask
	 * @param _selectMaskLeftAdjusted mask to filter for
	 * @return EPC codes, PC word, antenna nr. and RSSI of found transponders
	 * @throws MssException 
	 */
	public static byte[] readEpc_AntennaPcEpcRssi_Bytes(CommunicationInterface _comm, byte _memBank, int _pointerInBits,
            byte _maskLengthInBits, byte[] _selectMaskLeftAdjusted) throws MssException
	{
		byte[] retMessage;
		byte[] params = {
				9,
				(byte) 0x01,
				(byte) 0x0D
				};
		byte[] selectMask = EpcMaskHelper.getEpcFilterBytes(_memBank, _pointerInBits,
				_maskLengthInBits, _selectMaskLeftAdjusted);
		
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
				CMDList_v4.UHF_ReadEPC, params, selectMask), 
				_comm.isBtInterface(),
				false)) != null)
		{
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(retMessage);
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Reads Data words from transponder memory 
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _page The memory bank
	 * @param _address Address of word to read
	 * @param _numberOfWords Number of words to read
	 * @param _selectedEPC Transponder to read data from
	 * @return byte[] containing all data words, null if not found 
	 * @throws MssException 
	 */
	public static byte[] readWords(CommunicationInterface _comm, int _page,
			int _address, int _numberOfWords, byte[] _selectedEPC) throws MssException
	{
		byte[] retMessage;
		// The address is sent as 3 big-endian bytes, with bits above 23 dropped, and the word
		// count as one byte, so a count above 255 wraps. Example: address 0x012345 is sent as 01
		// 23 45.
		byte[] params = {
				1,
				(byte) _page,
				(byte) (_address >> 16),
				(byte) (_address >> 8),
				(byte) _address,
				(byte) _numberOfWords};
		
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
				CMDList_v4.UHF_ReadWords, params, _selectedEPC), 
				_comm.isBtInterface(),
				false)) != null)
		{
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(retMessage);
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Writes a data word in transponder memory 
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _page The memory bank
	 * @param _address Address of word to write
	 * @param _wordToWrite The two bytes which should be written to the given address
	 * @param _selectedEPC Transponder to write data to
	 * @return <i>true</i> if word has been written, <i>false</i> if not 
	 * @throws MssException
	 */
	public static boolean writeWord(CommunicationInterface _comm, int _page,
			int _address, byte[] _wordToWrite, byte[] _selectedEPC) throws MssException
	{
		byte[] retMessage;
		// Only the first two bytes of _wordToWrite are sent, so it must hold at least two. The
		// address uses the same 3-byte encoding as readWords.
		byte[] params = {
				0,
				(byte) _page,
				(byte) (_address >> 16),
				(byte) (_address >> 8),
				(byte) _address,
				_wordToWrite[0],
				_wordToWrite[1]};
		
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
				CMDList_v4.UHF_WriteWord, params, _selectedEPC), 
				_comm.isBtInterface(),
				false)) != null)
		{
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				return true;
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return false;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}

	/**
	 * Allows sending a direct command to the transponder according to ISO18000-6C. 
	 * E.g. access protected tags for secured access.
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _type Type of direct command
	 * @param _cmdData Data to send to transponder
	 * @return Data as read from transponder, null if no tag detected
	 * @throws IllegalArgumentException if _cmdData exceeds length of 31 bytes
	 * @throws MssException
	 */
	public static byte[] executeDirectCommand(CommunicationInterface _comm,
			byte _type, byte[] _cmdData) throws MssException
	{
		// Direct command data is limited to 31 (0x1F) bytes. Null data skips the check and is
		// allowed.
		if (_cmdData != null &&
				_cmdData.length > 0x1F)
		{
			throw new IllegalArgumentException("CMD Data cannot be longer than 31 bytes"); 
		}
		
		byte[] retMessage;
		byte[] params = {
				0,
				_type
				};
		
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
				(byte) 0x30, CMDList_v4.UHF_ISO18000_6C_Direct,
				params, _cmdData)
				, _comm.isBtInterface(),
				false)) != null)
		{
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(retMessage);
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}
	}
	
	/**
	 * Reads the temperature of the selected transponder
	 * 
	 * see microAP API command list for explanation
	 * 
	 * @param _comm CommunicationInterface
	 * @param _sensorNr 0x00 = use the sensor type of the current attempt (1..4); if it fails, the next
	 * 					call tries the next sensor type.
	 * 					0x01-0x04 sensor type to read
	 * @param _selectedEPC EPC of transponder to read from
	 * @return TELIDSensorInfo containing EPC and measured temperature, null if no tag detected or unknown sensor type
	 * @throws MssException
	 */
	public static TELIDSensorInfo readTemperature(CommunicationInterface _comm,
			byte _sensorNr, byte[] _selectedEPC) throws MssException
	{		
		byte[] params;
		byte[] retMessage;
		
		// Sensor number 0 delegates to the sensor type held in temperatureAttempt. That static
		// value is shared by every caller in the process.
		switch (_sensorNr)
		{
		case (byte) 0x00:
			{
				try
				{
					TELIDSensorInfo result = readTemperature(_comm, temperatureAttempt, _selectedEPC);
					// if the attempt failed - use the next sensor type next time
					if (result == null)
					{	
						// The attempt counter advances after a null result and wraps from 4 back
						// to 1. The next sensor type is tried on the next call, not within this
						// one.
						temperatureAttempt++;
						if (temperatureAttempt > 4)
						{
							temperatureAttempt = 1;
						}
					}
					
					return result;
				}
				catch (MssException ex)
				{
					// The counter advances the same way as in the null case, before rethrowing, so
					// the caller still receives the exception.
					temperatureAttempt++;
					if (temperatureAttempt > 4)
					{
						temperatureAttempt = 1;
					}
					
					throw ex;
				}
			}
		case (byte) 0x01:
		case (byte) 0x03:
			{
				// Sensor types 1 and 3 send two parameter bytes; types 2 and 4 below append one
				// extra 0 byte.
				params = new byte[]
					{
						1,
						_sensorNr
					};
				break;
			}
		case (byte) 0x02:
		case (byte) 0x04:
			{
				params = new byte[]
					{
						1,
						_sensorNr,
						0
					};
				break;
			}
		default:
			{	
				// Any other sensor number returns null without sending a command.
				return null;
			}
		}
		
		if ((retMessage = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x30,
				CMDList_v4.UHF_ReadTemperature, params, _selectedEPC),
				_comm.isBtInterface(),
				false)) != null)
		{
			if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x00)
			{
				TELIDSensorInfo tmInfo = new TELIDSensorInfo(
						HelperFunctions.from6bitASCII_ToASCII(_selectedEPC, 0)
						);
				long tmVal = 0;
				// Returned word is always 2 bytes
				byte[] tmRet = RFIDFunctions_v4.mProtocol_v4.getDataBytes(retMessage);
				
				// The first two data bytes form a big-endian 16-bit raw value, so the response
				// must carry at least two bytes. Example: 0x19 0x10 gives 0x1910.
				tmVal |= ((tmRet[0] & 0xFF) << 8);
				tmVal |= (tmRet[1] & 0xFF);
				
				// Every sensor branch cuts the value to one decimal by truncating toward zero
				// through an int cast, not by rounding. So 25.25 becomes 25.2 and -1.37 becomes
				// -1.3.
				double result = 0;
				
				switch (_sensorNr)
				{
				// Sensor type 1 returns a 9-bit two's-complement value in quarter degrees in bits
				// 0..8, and bit 15 flags a missing measurement. Example: raw 0x0065 is 101, which
				// gives 25 + 1 * 0.25 = 25.25, cut to 25.2.
				case 0x01:
					{
						// The pattern 0x100 (bit 8 alone) is rejected as a measurement error
						// rather than being converted to -64.0.
						if (tmVal == 0x100)
						{
							throw new WrongParameterException("Measurement error from sensor");
						}
						
						// If Bit 15 = 1 -> no measurement/out of reach
						if ((tmVal & 0x8000) != 0)
						{
							throw new WrongParameterException("Measurement error from sensor");
						}
						
						int sign = 1;
						if ((tmVal & 0x100) > 0)
						{
							// A negative reading is negated after sign-extending the 9-bit value
							// through bit 31. Together with the 0x1FF mask below, raw 0x01FC
							// becomes 4, so the result is -(4 * 0.25) = -1.0.
							sign = -1;
							// correct for 2-complement
							tmVal = ~(0xFFFFFE00L | tmVal) + 1; // bits 9..15 are not part of the integer 
						}
						
						// Only bits 0..8 carry the magnitude. This mask drops any bits the
						// negation set above bit 8.
						tmVal &= 0x1FF;
						
						// always positive here
						result = sign * ((double) (tmVal & 0x3) * 0.25 + (double) (tmVal >> 2));
						// cut to first decimal place
						result = (int) (result * 10) / 10d;
						break;
					}
				case 0x02:
					{
						// Sensor type 2 uses only the low 10 bits in a linear formula. Example:
						// raw 500 gives 0.18 * 500 - 89.3 = 0.7.
						result = 0.18 * (tmVal & 0x3FF) - 89.3;
						// cut to first decimal place
						result = (int) (result * 10) / 10d;
						break;
					}
				// Sensor type 3 requires bit 0 to be 0 (standard format). The temperature is a
				// 12-bit two's-complement value in bits 4..15 at 0.0625 degrees per step. Example:
				// raw 0x1910 gives 0x191 = 401, and 401 * 0.0625 = 25.06, cut to 25.0.
				case 0x03:
					{
						// If bit 0 = 1 -> Extended
						if ((tmVal & 0x1) != 0)
						{
							throw new WrongParameterException("Requested STANDARD. Received EXTENDED");
						}
						
						if ((tmVal & 0x8000) != 0)
						{
							// For a negative standard reading, bits 4..14 minus 0x800 restore the
							// sign. Example: raw 0xFF00 gives 0x7F0 - 0x800 = -16, and -16 *
							// 0.0625 = -1.0.
							result = (int) ((((tmVal >> 4) & 0x7FF) - 0x800) * 0.0625 * 10);
						}
						else
						{
							result = (int) ((tmVal >> 4) * 0.0625 * 10);
						}
	
						// cut to 1 decimal place
						result = result / 10;
						
						break;
					}
				// Sensor type 4 requires bit 0 to be 1 (extended format). The value is a 13-bit
				// two's-complement number in bits 3..15 at 0.0625 degrees per step. Example: raw
				// 0x0C81 gives 0x190 = 400, which is 25.0.
				case 0x04:
					{
						// If bit 0 = 0 -> Standard
						if ((tmVal & 0x1) != 0x1)
						{
							throw new WrongParameterException("Requested EXTENDED. Received STANDARD");
						}
						
						// For a negative extended reading, bits 3..14 minus 0x1000 restore the
						// sign. Example: raw 0xFF81 gives 0xFF0 - 0x1000 = -16, which is -1.0.
						if ((tmVal & 0x8000) != 0)
						{
							// negative conversion the 2-complement way
							result = (int) ((((tmVal >> 3) & 0xFFF) - 0x1000) * 0.0625 * 10);
						}
						else
						{
							result = (int) ((tmVal >> 3) * 0.0625 * 10);
						}
	
						// cut to 1 decimal place
						result = (int) (result) / 10d;
						
						break;
					}
				default:
					{
						throw new WrongParameterException("Sensor not supported");
					}
				}
				
				tmInfo.addSensorValue("T = ", result, "\u00B0C");
				return tmInfo;
			}
			else if ((RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage)) == 0x24)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(retMessage));
			}
		}
		else
		{
			throw new CommunicationException();
		}		
	}

	/**
	 * Read byte arrays from a transponder using word reads<br>
	 * memory bank, memory address and length can be freely set
	 * 
	 * This method will check whether the selected transponder is found by EPC<br>
	 * if not, an exception is thrown
	 * 
	 * @param _comm CommunicationInterface
	 * @param _selectedEPC EPC of transponder to be read from
	 * @param _memBank memory bank to be read
	 * @param _address address to start to read from
	 * @param _length length of data to read
	 * @return byte array containing all read data, null if a read failed
	 * @throws MssException
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _selectedEPC,
			int _memBank, int _address, int _length) throws MssException
	{
		byte[] readBytes;
		
		int alignError = 0;
		int dataCntr = 0;
		
		int currentAdr = 0, dataBytesLength = 0;

		// prepare the result array
		readBytes = new byte[_length];
		
		// look for the EPC and bail out if not found
		boolean found = false;
		List<byte[]> foundTranspponders;
		// An inventory runs first, and the EPC must match one found tag byte for byte, or else
		// WrongParameterException is thrown. The EPC is then passed as the data block of every
		// readWords call.
		foundTranspponders = ISO18000_6_v4.readEPCCodes(_comm);
		for (byte[] epc : foundTranspponders) 
		{			
			if (epc.length == _selectedEPC.length)
			{
				found = true;
				for (int i = 0; i < epc.length; i++)
				{
					if (epc[i] != _selectedEPC[i])
					{
						found = false;
						break;
					}
				}
				
				if (found)
				{
					break;
				}
			}
		}
		
		if (!found)
		{
			throw new WrongParameterException("Wrong EPC");
		}

		// reads return 2 bytes per address hence, we need to get the even address
		if (_address % 2 != 0)
		{	
			// Memory is addressed in 16-bit words, so an odd byte address starts one byte into a
			// word. That leading byte is read and then dropped.
			alignError = (_address % 2);
		}
		
		// Up to 64 bytes go in a single readWords call. A 64-byte read at an odd address still
		// takes this path and asks for 33 words.
		if (_length <= 64)
		{	
			// special case for small reads
			byte[] readWords;
			
			dataBytesLength = _length;
			if (alignError != 0)
			{	
				dataBytesLength++;
			}
			
			// Example: _address 5 and _length 10 need one extra leading byte, making 11 bytes,
			// rounded up to 6 words from word 2 (bytes 4..15). Byte 4 is dropped, bytes 5..14 are
			// kept and byte 15 is ignored.
			int wordCount = (dataBytesLength / 2); // returned # of words is # of bytes divided by two rounded up
			if (dataBytesLength % 2 != 0)
			{	
				wordCount++;
			}

			currentAdr = _address / 2; // transponder address space is on double-bytes (16bits)
			
			if ((readWords = readWords(_comm, _memBank, currentAdr, wordCount, _selectedEPC)) == null)
			{
				// A null result from any word read makes the whole call return null; partial data
				// is never returned.
				return null;
			}
			else
			{
				for (byte tmpR : readWords)
				{
					if (alignError > 0)
					{				
						// we need to discard _address % 2 bytes from the beginning
						alignError--;
					}
					else
					{
						// Bytes beyond _length, left over from rounding up to whole words, are
						// counted but not stored.
						if (dataCntr < _length)
						{
							readBytes[dataCntr] = tmpR;
						}
						dataCntr++;
					}
				}
			}
		}
		else
		{
			// long reads are split in chunks of 32 words

			dataBytesLength = _length;
			
			if (alignError != 0)
			{	
				dataBytesLength++;
			}

			// # of 64-value blocks
			int lengthChunks = dataBytesLength / 64;
			
			// Example: _length 100 at _address 1 gives 101 bytes, which makes two chunks: one full
			// 32-word read, then a last read of 37 bytes rounded up to 19 words.
			if (dataBytesLength % 64 != 0)
			{	
				// adjust for last bytes
				lengthChunks++;
			}

			byte[] readWords;
			
			// transponder address space is on double-bytes (16bits)
			currentAdr = _address / 2; 
			
			// Every chunk but the last reads exactly 32 words. The alignment byte is dropped only
			// from the first chunk, because alignError reaches 0 there.
			for (int chunkNr = 0; chunkNr < (lengthChunks - 1); chunkNr++)
			{
				if ((readWords = readWords(_comm, _memBank, currentAdr, 32, _selectedEPC)) == null)
				{
					return null;
				}
				else
				{
					for (byte tmpR : readWords)
					{
						if (alignError > 0)
						{
							// we need to discard _address % 2 bytes from the beginning
							alignError--;
						}
						else
						{
							if (dataCntr < _length)
							{
								//if we are running over expected length, just ignore
								readBytes[dataCntr] = tmpR;
							}
							dataCntr++;
						}

					}
				}
				
				// next chunk: totally aligned
				currentAdr += 32; // full 64b
			}
			
			// last chunk, may not be 64 bytes. Round if odd number of bytes
			int remainingBytes = dataBytesLength - ((lengthChunks - 1) * 64);
			// The remaining bytes are rounded up to whole words for the last request.
			int requestLength = remainingBytes / 2;
			if (remainingBytes % 2 != 0)
				requestLength++;

			if ((readWords = readWords(_comm, _memBank, currentAdr, requestLength, _selectedEPC)) == null)
			{
				return null;
			}
			else
			{
				for (byte tmpR : readWords)
				{
					if (alignError > 0)
					{
						// we need to discard _address % 2 bytes from the beginning
						alignError--;
					}
					else
					{
						if (dataCntr < _length)
						{							
							readBytes[dataCntr] = tmpR;
						}
						dataCntr++;
					}
				}
			}
		}

		return readBytes;
	}
	
	/**
	 * Read byte arrays from a transponder via CMD_UHF_ISO18000_6C_Direct using the access password<br>
	 * memory bank, memory address and length can be freely set
	 * 
	 * @param _comm CommunicationInterface
	 * @param _selectedEPC EPC of transponder to be read from
	 * @param _memBank memory bank to be read
	 * @param _address address to start to read from
	 * @param _length length of data to read
	 * @param _accessPassword access password for transponder, null if none
	 * @return byte array containing all read data, null if a read failed
	 * @throws MssException
	 */
	public static byte[] readBytes_secure(CommunicationInterface _comm, byte[] _selectedEPC,
			int _memBank, int _address, int _length, byte[] _accessPassword) throws MssException
	{
		byte[] readBytes, readWords;
		
		int alignError = 0;
		int dataCntr = 0;
		
		int dataBytesLength = 0;
		
		// prepare the result array
		readBytes = new byte[_length];
		
		// look for the EPC and bail out if not found
		byte[] cmdResult;
		
		// The sequence is select, optional access, then reads. Every exit after the select sends
		// the release command (type 0x01). A failing release is only logged, so it never replaces
		// the original outcome.
		try
		{
			// select by EPC
			cmdResult = executeDirectCommand(_comm, (byte) 0x00, _selectedEPC);
		}
		catch (Exception e)
		{
			// release the transponder, errors while releasing are only logged
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e1)
			{
				InternalDev.devLog(e1);
			}
			throw e;
		}
		if (cmdResult == null)
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
			throw new WrongParameterException("Wrong EPC");
		}
		
		// authenticate with the access password
		try
		{
			if (_accessPassword != null)
			{
				// The access password needs at least 4 bytes. Only the first four are sent, after
				// the first two bytes of the select response.
				cmdResult = executeDirectCommand(_comm, (byte) 0xA3,
						new byte[] { cmdResult[0], cmdResult[1], _accessPassword[0],  _accessPassword[1],
							 _accessPassword[2],  _accessPassword[3] } );
			}
		}
		catch (Exception e)
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e1)
			{
				InternalDev.devLog(e1);
			}
			throw e;
		}
		
		// From here on, the first two bytes of the latest select or access response lead every
		// command as PC_1/PC_2.
		if (cmdResult != null)	
		{
			//from here release when done
			try
			{
				int currentAdr = 0;
				
				// reads return 2 bytes per address hence, we need to get the even address
				if (_address % 2 != 0)
				{	
					alignError = (_address % 2);
				}
				
				// The layout is 2 PC bytes, the bank, a 4-byte big-endian word address and a
				// 2-byte big-endian word count.
				byte[] mbParams = new byte[] {
						cmdResult[0],	// PC_1
						cmdResult[1],	// PC_2
						(byte) _memBank,// memory bank
						0,				// word address 
						0,				// word address
						0,				// word address
						0,				// word address
						0,				// number of words
						0 };			// number of words
							
				if (_length <= 64)
				{
					dataBytesLength = _length;
					if (alignError != 0)
					{	
						dataBytesLength++;
					}
					
					int wordCount = (dataBytesLength / 2); // returned # of words is # of bytes divided by two rounded up
					if (dataBytesLength % 2 != 0)
					{	
						wordCount++;
					}
					
					currentAdr = _address / 2; // transponder address space is on double-bytes (16bits)
					
					// the chunk will contain the max wanted data, no need for iterative copy
					mbParams[3] = (byte) (currentAdr >> 24);
					// Example: _address 9 and _length 6 need 7 bytes with the alignment byte, so 4
					// words are read from word 4. Copying starts at response offset 2 + 1 = 3.
					mbParams[4] = (byte) (currentAdr >> 16);
					mbParams[5] = (byte) (currentAdr >> 8);
					mbParams[6] = (byte) currentAdr;
					mbParams[7] = (byte) (wordCount >> 8);
					mbParams[8] = (byte) wordCount;
											
					try 
					{
						cmdResult = executeDirectCommand(_comm, (byte) 0xA1, mbParams);
					}
					catch (Exception e)
					{
						try
						{
							executeDirectCommand(_comm, (byte) 0x01, null);
						}
						catch (Exception e1)
						{
							InternalDev.devLog(e1);
						}
						throw e;
					}
					// A null read releases the tag and returns null.
					if (cmdResult == null)
					{	
						try
						{
							executeDirectCommand(_comm, (byte) 0x01, null);
						}
						catch (Exception e)
						{
							InternalDev.devLog(e);
						}
						return null;
					}
					else
					{
						// return value contains _length bytes
						System.arraycopy(cmdResult, 2 + alignError,
								readBytes, 0, readBytes.length); 
					}
				}
				else
				{
					// long reads are split in chunks of 32 words
		
					dataBytesLength = _length;
					
					if (alignError != 0)
					{	
						dataBytesLength++;
					}
					
					// # of 64-value blocks
					int lengthChunks = dataBytesLength / 64;
					
					if (dataBytesLength % 64 != 0)
					{	
						// adjust for last bytes
						lengthChunks++;
					}
					
					// transponder address space is on double-bytes (16bits)
					int readAddress = _address / 2;
					int chunkNr = 0;

					// Each chunk reads 32 words at consecutive word addresses, the same split as
					// in readBytes.
					for (chunkNr = 0; chunkNr < (lengthChunks - 1); chunkNr++)
					{
						mbParams[3] = (byte) (readAddress >> 24);
						mbParams[4] = (byte) (readAddress >> 16);
						mbParams[5] = (byte) (readAddress >> 8);
						mbParams[6] = (byte) readAddress;
						mbParams[7] = 0;
						mbParams[8] = (byte) 32;
					
						try 
						{
							readWords = executeDirectCommand(_comm, (byte) 0xA1, mbParams);
						}
						catch (Exception e)
						{
							try
							{
								executeDirectCommand(_comm, (byte) 0x01, null);
							}
							catch (Exception e1)
							{
								InternalDev.devLog(e1);
							}
							throw e;
						}
						
						if (readWords == null)
						{
							try
							{
								executeDirectCommand(_comm, (byte) 0x01, null);
							}
							catch (Exception e)
							{
								InternalDev.devLog(e);
							}
							return null;
						}
						
						// dataCntr is the byte position in readBytes; the first chunk skips the
						// alignment byte and so fills 64 - alignError bytes
						System.arraycopy(readWords, 2 + alignError,
								readBytes, dataCntr, 64 - alignError);
						dataCntr += 64 - alignError;
						
						if (alignError > 0)
						{
							// only the first word is affected by an alignment error
							alignError = 0;
						}
						
						readAddress += 32;
					}
					
					// last chunk, may not be 64 bytes. Round if odd number of bytes
					int remainingBytes = dataBytesLength - ((lengthChunks - 1) * 64);
					int requestLength = remainingBytes / 2;
					if (remainingBytes % 2 != 0)
					{
						requestLength++;
					}
		
					mbParams[3] = (byte) (readAddress >> 24);
					mbParams[4] = (byte) (readAddress >> 16);
					mbParams[5] = (byte) (readAddress >> 8);
					mbParams[6] = (byte) readAddress;
					mbParams[7] = (byte) (requestLength >> 8);
					mbParams[8] = (byte) requestLength;
					
					try
					{
						readWords = executeDirectCommand(_comm, (byte) 0xA1, mbParams);
					}
					catch (Exception e)
					{
						// An exception on the last chunk releases the tag and is rethrown, as for
						// the other chunks.
						try
						{
							executeDirectCommand(_comm, (byte) 0x01, null);
						}
						catch (Exception e1)
						{
							InternalDev.devLog(e1);
						}
						throw e;
					}
					
					if (readWords == null)
					{
						try
						{
							executeDirectCommand(_comm, (byte) 0x01, null);
						}
						catch (Exception e)
						{
							InternalDev.devLog(e);
						}
						return null;
					}
					else
					{
						System.arraycopy(readWords, 2 + alignError,
									readBytes, dataCntr, _length - dataCntr);				
					}
				}
			}
			catch (Exception e)
			{
				try
				{
					executeDirectCommand(_comm, (byte) 0x01, null);
				}
				catch (Exception e1)
				{
					InternalDev.devLog(e1);
				}
				throw e;
			}
			
			//from here release
			try
			{
				// The tag is released after a successful read. A failure here is logged and the
				// data is still returned.
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
		}
		else
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
			// This branch is reached when the access step returned null. The tag is released and
			// the call fails with CommunicationException rather than returning null.
			throw new CommunicationException();
		}
		
		return readBytes;
	}
	
	/**
	 * Write byte arrays to a transponder using word writes<br>
	 * memory bank and memory address can be freely set<br>
	 * !The memory where the data is to be written has to be unlocked and write-able
	 * 
	 * @param _comm CommunicationInterface
	 * @param _selectedEPC EPC of transponder to be written to
	 * @param _memBank memory bank to be written
	 * @param _address address to start to write to
	 * @param _data byte array to write to transponder
	 * @param _useLock must be false, locking is not supported
	 * @return true if write process was successful, false if not
	 * @throws MssException
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _selectedEPC, int _memBank, 
			int _address, byte[] _data, boolean _useLock) throws MssException
	{	
		// Locking is refused before any radio command is sent.
		if (_useLock)
		{
			throw new WrongParameterException("Lock not supported.");
		}
		
		byte[] writeData = _data, readData;
		
		List<byte[]> foundTranspponders;
		
		// look for the EPC and bail out if not found
		boolean found = false;
		// This is the same inventory check as in readBytes: the EPC must be in the field, matched
		// byte for byte.
		foundTranspponders = ISO18000_6_v4.readEPCCodes(_comm);
		for (byte[] epc : foundTranspponders) 
		{			
			if (epc.length == _selectedEPC.length)
			{
				found = true;
				for (int i = 0; i < epc.length; i++)
				{
					if (epc[i] != _selectedEPC[i])
					{
						found = false;
						break;
					}
				}
				
				if (found)
				{
					break;
				}
			}
		}
		
		if (!found)
		{
			throw new WrongParameterException("Wrong EPC");
		}
		
		// for odd _address change this to even and put the old data before it in front of writeData
		if ((_address % 2) != 0)
		{	
			// Example: _address 5 gives word start 4. The byte at 4 is read back and put in front
			// of _data, so the first word write keeps it.
			int memBankWordStartAddress = (_address / 2) << 1; // must be even, ISO18000-6C address space is on double-bytes (16bits)
			// readBytes runs its own inventory and EPC check, so each alignment read costs another
			// inventory round.
			readData = readBytes(_comm, _selectedEPC, _memBank, memBankWordStartAddress, _address - memBankWordStartAddress);
			if (readData == null)
			{
				// failed read !
				return false;
			}
			else
			{
				//readData has already written data before _address, concat.
				writeData = new byte[readData.length + _data.length];
				System.arraycopy(readData, 0, writeData, 0, readData.length);
				System.arraycopy(_data, 0, writeData, readData.length, _data.length);
				
				_address = memBankWordStartAddress;
			}
		}
		
		// For odd data length get the old data from after the data to fill up the last word
		if (writeData.length % 2 != 0)
		{
			// Example: 3 bytes of writeData at address 4 round up to 4 bytes. The byte at address
			// 7 is read and appended, so the last word keeps its old second byte.
			int resultByteLength = 2 * (writeData.length / 2 + 1); // odd length is increased by 1
			int addAddressbytes = resultByteLength - writeData.length;
			
			readData = readBytes(_comm, _selectedEPC, _memBank, (_address + writeData.length), addAddressbytes);
			
			if (readData == null)
			{
				// failed read !
				return false;
			}
			else
			{
				//readData contains now what is behind data to write. Need to concat together
				byte[] tmpData = new byte[resultByteLength];
				System.arraycopy(writeData, 0, tmpData, 0, writeData.length);
				System.arraycopy(readData, 0, tmpData, writeData.length, readData.length);
				writeData = tmpData;
			}
		}

		// The word address is half the byte address, which is even at this point.
		int currentAdr = _address / 2; // ISO18000-6C address space is on double-bytes (16bits)
		int i = 0;
		// one word (2 bytes) per write
		byte[] writeToBytes = new byte[2];
		
		// There is one writeWord call per 2 bytes. The first word that is not written (result
		// 0x24) ends the loop with false, and the earlier words stay written.
		do
		{
			for (int j = 0; j < writeToBytes.length; j++)
			{
				if (i < writeData.length)
				{
					writeToBytes[j] = writeData[i];
				}
				else
				{	
					// pad with 0x00 if there is no data left
					writeToBytes[j] = (byte) 0x00;
				}
				
				i++;
			}

			// writeWord also throws on reader or communication errors; words written before that
			// stay written.
			if (!ISO18000_6_v4.writeWord(_comm, _memBank, currentAdr, writeToBytes, _selectedEPC))
			{
				return false;
			}
			
			currentAdr++;
		}
		while (i < writeData.length);
		
		return true;
	}

	/**
	 * Write byte arrays to a transponder via CMD_UHF_ISO18000_6C_Direct using the access password<br>
	 * memory bank and memory address can be freely set<br>
	 * !The memory where the data is to be written has to be unlocked and write-able
	 * 
	 * @param _comm CommunicationInterface
	 * @param _selectedEPC EPC of transponder to be written to
	 * @param _memBank memory bank to be written
	 * @param _address address to start to write to
	 * @param _data byte array to write to transponder
	 * @param _accessPassword access password for transponder, null if none
	 * @return true if write process was successful, false if not
	 * @throws MssException
	 */
	public static boolean writeBytes_secure(CommunicationInterface _comm, byte[] _selectedEPC, int _memBank, 
			int _address, byte[] _data, byte[] _accessPassword) throws MssException
	{	
		byte[] writeData = _data, selectAndPublicBytes;
		
		// look for the EPC and bail out if not found
		byte[] cmdResult;
		
		try
		{
			// select by EPC
			cmdResult = executeDirectCommand(_comm, (byte) 0x00, _selectedEPC);
		}
		catch (Exception e)
		{
			// release the transponder, errors while releasing are only logged
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e1)
			{
				InternalDev.devLog(e1);
			}
			throw e;
		}
		if (cmdResult == null)
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
			throw new WrongParameterException("Wrong EPC");
		}
		
		// authenticate with the access password
		try
		{
			if (_accessPassword != null)
			{
				cmdResult = executeDirectCommand(_comm, (byte) 0xA3,
						new byte[] { cmdResult[0], cmdResult[1], _accessPassword[0],  _accessPassword[1],
							 _accessPassword[2],  _accessPassword[3] } );
			}
		}
		catch (Exception e)
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e1)
			{
				InternalDev.devLog(e1);
			}
			throw e;
		}
		
		if (cmdResult != null)
		{
			//from here
			try
			{		
				// This is a one-word 0xA1 read request. Bytes 3..6 receive the word address
				// whenever a read is needed.
				selectAndPublicBytes = new byte[] {
						cmdResult[0],	// PC_1
						cmdResult[1],	// PC_2
						(byte) _memBank,// memory bank
						0,				// word address 
						0,				// word address
						0,				// word address
						0,				// word address
						0,				// number of words
						1 };			// number of words

				// for odd _address change this to even and put the old byte before it in front of writeData
				if ((_address % 2) != 0)
				{
					// Example: _address 5 reads word 2 (bytes 4 and 5). Response byte 2 holds byte
					// 4, which is put before _data, and writing restarts at byte address 4.
					int memBankWordStartAddress = (_address / 2) << 1; // must be even, ISO18000-6C address space is on double-bytes (16bits)
		
					selectAndPublicBytes[3] = (byte) ((_address / 2) >> 24);
					selectAndPublicBytes[4] = (byte) ((_address / 2) >> 16);
					selectAndPublicBytes[5] = (byte) ((_address / 2) >> 8);
					selectAndPublicBytes[6] = (byte) ((_address / 2));
		
					try
					{
						cmdResult = executeDirectCommand(_comm, (byte) 0xA1, selectAndPublicBytes);
					}
					catch (Exception e)
					{
						try
						{
							executeDirectCommand(_comm, (byte) 0x01, null);
						}
						catch (Exception e1)
						{
							InternalDev.devLog(e1);
						}
						throw e;
					}
					if (cmdResult == null)
					{
						// failed read !
						try
						{
							executeDirectCommand(_comm, (byte) 0x01, null);
						}
						catch (Exception e)
						{
							InternalDev.devLog(e);
						}
						return false;
					}
					else
					{
						writeData = new byte[1 + _data.length];
						System.arraycopy(cmdResult, 2, writeData, 0, 1);
						System.arraycopy(_data, 0, writeData, 1, _data.length);
						
						_address = memBankWordStartAddress;
					}
				}
		
				// For odd data length get the old byte from after the data to fill up the last word
				if (writeData.length % 2 != 0)
				{
					int resultByteLength = 2 * (writeData.length / 2 + 1); // odd length is increased by 1
					
					// After the odd-address step _address is even, so the byte after the data is
					// the second byte of word (_address + length) / 2, taken from response byte 3.
					// Example: 3 bytes at address 4 read word 3 and keep byte 7.
					selectAndPublicBytes[3] = (byte) ((_address + writeData.length) / 2 >> 24);
					selectAndPublicBytes[4] = (byte) ((_address + writeData.length) / 2 >> 16);
					selectAndPublicBytes[5] = (byte) ((_address + writeData.length) / 2 >> 8);
					selectAndPublicBytes[6] = (byte) ((_address + writeData.length) / 2);
					
					try
					{
						cmdResult = executeDirectCommand(_comm, (byte) 0xA1, selectAndPublicBytes);
					}
					catch (Exception e)
					{
						try
						{
							executeDirectCommand(_comm, (byte) 0x01, null);
						}
						catch (Exception e1)
						{
							InternalDev.devLog(e1);
						}
						throw e;
					}
					
					if (cmdResult == null)
					{
						// failed read !
						try
						{
							executeDirectCommand(_comm, (byte) 0x01, null);
						}
						catch (Exception e)
						{
							InternalDev.devLog(e);
						}
						return false;
					}
					else
					{
						//cmdResult contains now what is behind data to write. Need to concat together
						byte[] tmpData = Arrays.copyOf(writeData, resultByteLength);
						System.arraycopy(cmdResult, 3, tmpData, writeData.length, 1);
						writeData = tmpData;
					}
				}
				
				int currentAdr = _address / 2; // ISO18000-6C address space is on double-bytes (16bits)
				int i = 0;
				byte[] response;
				byte[] writeWordBytes = new byte[] {
						cmdResult[0],	// PC_1
						cmdResult[1],	// PC_2
						(byte) _memBank,// memory bank
						0,				// word address 
						0,				// word address
						0,				// word address
						0,				// word address
						0,				// W0
						0,				// W1
						1 };
					
				// Each pass sends one 0xA2 word write with a 4-byte big-endian word address and
				// two data bytes, padded with 0x00 past the end of the data.
				do
				{
					writeWordBytes[3] = (byte) (currentAdr >> 24);
					writeWordBytes[4] = (byte) (currentAdr >> 16);
					writeWordBytes[5] = (byte) (currentAdr >> 8);
					writeWordBytes[6] = (byte) (currentAdr);
									
					if (i < writeData.length)
					{
						writeWordBytes[7] = writeData[i];
					}
					else
					{	
						// pad with 0x00 if there is no data left
						writeWordBytes[7] = (byte) 0x00;
					}
					
					i++;
					
					if (i < writeData.length)
					{
						writeWordBytes[8] = writeData[i];
					}
					else
					{	
						// pad with 0x00 if there is no data left
						writeWordBytes[8] = (byte) 0x00;
					}
					
					i++;
					
					try
					{
						response = executeDirectCommand(_comm, (byte) 0xA2, writeWordBytes);
					}
					catch (Exception e)
					{
						// A failed word write is logged, not thrown. The tag is released and false
						// is returned, and earlier words stay written.
						InternalDev.devLog(e);
						response = null;
					}
		
					if (response == null)
					{
						try
						{
							executeDirectCommand(_comm, (byte) 0x01, null);
						}
						catch (Exception e)
						{
							InternalDev.devLog(e);
						}
						return false;
					}
					
					currentAdr++;
				}
				while (i < writeData.length);
				
				//release
				try
				{
					executeDirectCommand(_comm, (byte) 0x01, null);
				}
				catch (Exception e)
				{
					InternalDev.devLog(e);
				}
				// After a complete write, a release failure is only logged and the result stays
				// true.
				return true;
			}
			catch (Exception e)
			{
				try
				{
					executeDirectCommand(_comm, (byte) 0x01, null);
				}
				catch (Exception e1)
				{
					InternalDev.devLog(e1);
				}
				throw e;
			}
		}
		else
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
			throw new CommunicationException();
		}
	}

	/**
	 * lock memory bank
	 * 
	 * @param _comm CommunicationInterface
	 * @param _selectedEPC EPC of transponder to be locked
	 * @param _maskKill mask of Kill password to be locked
	 * @param _actionKill action of Kill password to be locked
	 * @param _maskAccess mask of Access password to be locked
	 * @param _actionAccess action of Access password to be locked
	 * @param _maskEpc mask of EPC memory to be locked
	 * @param _actionEpc action of EPC memory to be locked
	 * @param _maskTid mask of TID-memory to be locked
	 * @param _actionTid action of TID-memory to be locked
	 * @param _maskUser mask of User-memory to be locked
	 * @param _actionUser action of User-memory to be locked
	 * @param _accessPassword AccessPassword of transponder to be locked.
	 * @return true if lock successful, false if not
	 * @throws MssException
	 */
	public static boolean lock_secure(CommunicationInterface _comm, byte[] _selectedEPC,
			int _maskKill, int _actionKill,
			int _maskAccess, int _actionAccess,
			int _maskEpc, int _actionEpc,
			int _maskTid, int _actionTid,
			int _maskUser, int _actionUser,
			byte[] _accessPassword) throws MssException
	{
		byte[] lockPayload;
		lockPayload = new byte[3];
		
		// The 20-bit lock payload is packed left-adjusted into 3 bytes: first the five 2-bit masks
		// (kill, access, EPC, TID, user), then the five 2-bit actions in the same order. Only the
		// low two bits of each argument are used.
		lockPayload[0] = (byte) (((_maskKill & 0x3) << 6) +
				((_maskAccess & 0x3) << 4) +
				((_maskEpc & 0x3) << 2) +
				(_maskTid & 0x3));

		lockPayload[1] = (byte) (((_maskUser & 0x3) << 6) +
				((_actionKill & 0x3) << 4) +
				((_actionAccess & 0x3) << 2) +
				(_actionEpc & 0x3));

		// The low four bits of the last byte stay 0. Example: EPC mask 3 and EPC action 2, with
		// all other fields 0, give 0C 02 00.
		lockPayload[2] = (byte) (((_actionTid & 0x3) << 6) +
				((_actionUser & 0x3) << 4));
		
		return lock_secure(_comm, _selectedEPC, lockPayload, _accessPassword);
	}
	
	/**
	 * lock memory bank
	 * 
	 * The first three bytes of the lock payload are used
	 * 
	 * @param _comm CommunicationInterface
	 * @param _selectedEPC EPC of transponder to be locked
	 * @param _lockPayload data to lock transponder
	 * @param _accessPassword AccessPassword of transponder to be locked.
	 * @return true if lock successful, false if not
	 * @throws MssException
	 */
	public static boolean lock_secure(CommunicationInterface _comm, byte[] _selectedEPC,
			byte[] _lockPayload,
			byte[] _accessPassword) throws MssException
	{		
		// look for the EPC and bail out if not found
		byte[] cmdResult;
		
		try
		{
			// select by EPC
			cmdResult = executeDirectCommand(_comm, (byte) 0x00, _selectedEPC);
		}
		catch (Exception e)
		{
			// release the transponder, errors while releasing are only logged
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e1)
			{
				InternalDev.devLog(e1);
			}
			throw e;
		}
		if (cmdResult == null)
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
			throw new WrongParameterException("Wrong EPC");
		}
		
		// authenticate with the access password
		try
		{
			if (_accessPassword != null)
			{
				cmdResult = executeDirectCommand(_comm, (byte) 0xA3,
						new byte[] { cmdResult[0], cmdResult[1], _accessPassword[0],  _accessPassword[1],
							 _accessPassword[2],  _accessPassword[3] } );
			}
		}
		catch (Exception e)
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e1)
			{
				InternalDev.devLog(e1);
			}
			throw e;
		}
		
		// prepare byte array
		if (cmdResult != null)
		{	
			// Only _lockPayload[0..2] are sent, after the two PC bytes from the select or access
			// response.
			byte[] lockBytes = new byte[] {
					cmdResult[0],	// PC_1
					cmdResult[1],	// PC_2
					_lockPayload[0],// lock payload
					_lockPayload[1],// lock payload
					_lockPayload[2] };// lock payload
			
			// Send Lock command
			try
			{
				cmdResult = executeDirectCommand(_comm, (byte) 0xA4, lockBytes);
			}
			catch (Exception e)
			{
				try
				{
					executeDirectCommand(_comm, (byte) 0x01, null);
				}
				catch (Exception e1)
				{
					InternalDev.devLog(e1);
				}
				throw e;
			}
			finally
			{
				// The finally block releases the tag after every lock attempt. On an exception the
				// catch block has already released once, so the release is sent twice.
				try
				{
					executeDirectCommand(_comm, (byte) 0x01, null);
				}
				catch (Exception e)
				{
					InternalDev.devLog(e);
				}
			}
			
			// A null lock response returns false; the tag has already been released above.
			if (cmdResult == null)
			{
				return false;
			}
		}
		else
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
			throw new CommunicationException();
		}
		
		return true;
	}

	/**
	 * kill transponder if you know the kill-password<br>
	 * 
	 * @param _comm CommunicationInterface
	 * @param _selectedEPC EPC of transponder to be killed
	 * @param _killPassword kill password for transponder to be killed, 4 bytes
	 * @return true if kill step was successful, false if not
	 * @throws MssException
	 */
	public static boolean kill(CommunicationInterface _comm, byte[] _selectedEPC, byte[] _killPassword) throws MssException
	{
		if (_killPassword == null)
		{
			throw new WrongParameterException("_killPassword");
		}
		
		// The kill password must be exactly 4 bytes, and this is checked before any command is
		// sent.
		if (_killPassword.length != 4)
		{
			throw new WrongParameterException("_killPassword");
		}
		
		// look for the EPC and bail out if not found
		byte[] cmdResult;
		
		try
		{
			// select by EPC
			cmdResult = executeDirectCommand(_comm, (byte) 0x00, _selectedEPC);
		}
		catch (Exception e)
		{
			// release the transponder, errors while releasing are only logged
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e1)
			{
				InternalDev.devLog(e1);
			}
			throw e;
		}
		
		if (cmdResult == null)
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
			throw new WrongParameterException("Wrong EPC");
		}
		
		// prepare byte array for the kill command
		cmdResult = new byte[] {
				cmdResult[0],	// PC_1
				cmdResult[1],	// PC_2
				_killPassword[0],
				_killPassword[1],
				_killPassword[2],
				_killPassword[3],
				0x00
				};
		// Kill is sent straight after the select, with no access step. The payload is the 2 PC
		// bytes, the 4 password bytes and a trailing 0x00.
		try
		{
			cmdResult = executeDirectCommand(_comm, (byte) 0xA5, cmdResult);
		}
		catch (Exception e)
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e1)
			{
				InternalDev.devLog(e1);
			}
			throw e;
		}
		finally
		{
			// The release runs in every case, including after a successful kill.
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
		}
		
		if (cmdResult == null)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Write EPC code and PC word to transponder via CMD_UHF_ISO18000_6C_Direct<br>
	 * Old EPC code must match actual transponder EPC code<br>
	 * 
	 * @param _comm CommunicationInterface
	 * @param _currentEpc EPC of transponder to be written
	 * @param _newPc new PC word of transponder
	 * @param _newEpc new EPC code of transponder
	 * @param _password access password for transponder, null if none
	 * @return true if write process was successful, false if not
	 * @throws MssException
	 */
	public static boolean writeEpc(CommunicationInterface _comm, byte[] _currentEpc, byte[] _newPc, byte[] _newEpc,
			byte[] _password) throws MssException
	{
		// look for the EPC and bail out if not found
		byte[] cmdResult;
		
		try
		{
			// select by EPC
			cmdResult = executeDirectCommand(_comm, (byte) 0x00, _currentEpc);
		}
		catch (Exception e)
		{
			// release the transponder, errors while releasing are only logged
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e1)
			{
				InternalDev.devLog(e1);
			}
			throw e;
		}
		
		if (cmdResult == null)
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e)
			{
				InternalDev.devLog(e);
			}
			throw new WrongParameterException("Wrong EPC");
		}
		
		//Send password
		try
		{
			if (_password != null)
			{
				// _password needs at least 4 bytes; only the first four are sent.
				cmdResult = executeDirectCommand(_comm, (byte) 0xA3,
						new byte[] { cmdResult[0], cmdResult[1], _password[0],  _password[1],
							 _password[2],  _password[3] } );
			}
		}
		catch (Exception e)
		{
			try
			{
				executeDirectCommand(_comm, (byte) 0x01, null);
			}
			catch (Exception e1)
			{
				InternalDev.devLog(e1);
			}
			throw e;
		}
		
		// The PC word goes to word 1 of bank 1 before any EPC word. If it is not written, the
		// method releases the tag and returns false.
		if (cmdResult != null)
		{
			// write PC word first, the same array is used for the EPC words afterwards
			byte[] epcWriteBytes = new byte[] {
					cmdResult[0], // PC_1
					cmdResult[1], // PC_2
					(byte) 1, // Memory bank (EPC)
					(byte) 0x00, // Address ByteH
					(byte) 0x00, // Address ByteHM
					(byte) 0x00, // Address ByteLM
					(byte) 0x01, // Address ByteL
					_newPc[0], // W0
					_newPc[1], // W1
					(byte) 0x01
					};
			byte[] writeResult;
			try
			{
				writeResult = executeDirectCommand(_comm, (byte) 0xA2, epcWriteBytes);
			}
			catch (Exception e)
			{
				try
				{
					executeDirectCommand(_comm, (byte) 0x01, null);
				}
				catch (Exception e1)
				{
					InternalDev.devLog(e1);
				}
				throw e;
			}
			
			if (writeResult != null)
			{
				// EPC words start at word address 2
				long wordAddress = 2;
				// EPC words go to word addresses 2, 3 and onward. _newEpc must have an even
				// length, because two bytes are taken per step.
				for (int i = 0; i < _newEpc.length; i += 2)
				{
					epcWriteBytes[3] = (byte) ((wordAddress & 0xFF000000L) >> 24);
					epcWriteBytes[4] = (byte) ((wordAddress & 0x00FF0000L) >> 16);
					epcWriteBytes[5] = (byte) ((wordAddress & 0x0000FF00L) >> 8);
					epcWriteBytes[6] = (byte) (wordAddress & 0x000000FFL);
					
					epcWriteBytes[7] = _newEpc[i];
					epcWriteBytes[8] = _newEpc[i + 1];
					epcWriteBytes[9] = 1;
					
					try
					{
						writeResult = executeDirectCommand(_comm, (byte) 0xA2, epcWriteBytes);
					}
					catch (Exception e)
					{
						try
						{
							executeDirectCommand(_comm, (byte) 0x01, null);
						}
						catch (Exception e1)
						{
							InternalDev.devLog(e1);
						}
						throw e;
					}
					if (writeResult == null)
					{
						break;
					}
					// wordAddress advances only after a successful write, so it reaches
					// _newEpc.length / 2 + 2 only when every word was written. Example: a 12-byte
					// EPC writes words 2..7 and ends at 8.
					wordAddress++;
				}
				
				// all words written
				if (wordAddress == _newEpc.length / 2 + 2)
				{
					try
					{
						executeDirectCommand(_comm, (byte) 0x01, null);
					}
					catch (Exception e)
					{
						InternalDev.devLog(e);
					}
					return true;
				}
			}
		}
		
		// Send release
		try
		{
			executeDirectCommand(_comm, (byte) 0x01, null);
		}
		catch (Exception ex)
		{
			InternalDev.devLog(ex);
		}
		
		// This is reached when the access step, the PC write or any EPC word write returned null.
		// The tag is released and false is returned.
		return false;
	}
}
