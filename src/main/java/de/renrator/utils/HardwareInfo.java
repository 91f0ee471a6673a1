/*
 * Parses a reader's hardware information reply into a device type, hardware and firmware versions,
 * a protocol flag byte and a list of ASICInfo entries, and keeps the received array for getBytes
 * and toHexString. Indexes 0 to 8 form the fixed header, and index 8 gives how many
 * length-prefixed ASIC entries follow it. The getters show each version byte as two uppercase hex
 * digits joined by dots, and toString joins them with the set protocol flags and each ASIC's own
 * text.
 */
package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

/**
 * This class holds information about the hardware of a reader, including ASIC information.
 *
 */
public class HardwareInfo
{
	
	private final byte[] deviceType;
	
	private final byte hwMajor;
	
	private final byte hwMinor;

	private final byte fwMajor;
	
	private final byte fwMinor;
	
	private final byte fwPatch;
	
	/**
	 *     bit0 (0x01): Device communicates with 2000 Protocol
	 *     bit1 (0x02): Device communicates with 3000 Protocol
	 *     bit2 (0x04): Device communicates with 4.1 Protocol
	 */
	private final byte supportedProtocols;
	
	private ASICInfo[] asicInfos;
	
	private final byte[] rawBytes;

	public HardwareInfo(final byte[] _inData) throws MssException
	{
		// Indexes 0 to 8 are read without further checks, so shorter input is rejected before any
		// field is set.
		if (_inData.length < 9)
			throw new CommunicationException();
		
		this.rawBytes = _inData;
		
		this.deviceType = new byte[2];
		this.deviceType[0] = _inData[0];
		this.deviceType[1] = _inData[1];
		this.hwMajor = _inData[2];
		this.hwMinor = _inData[3];
		this.fwMajor = _inData[4];
		this.fwMinor = _inData[5];
		this.fwPatch = _inData[6];
		
		this.supportedProtocols = _inData[7];
		
		// Only a positive count creates the array; otherwise asicInfos stays null and toString
		// lists no ASICs.
		if (_inData[8] > 0)
		{
			this.asicInfos = new ASICInfo[_inData[8]];
			
			// each ASIC entry is a length byte followed by its data
			byte offset = 9;
			for (int index = 0; index < this.asicInfos.length; index++)
			{
				// Example: if the bytes from index 9 are 03 AA BB CC 02 DD EE, the first entry is
				// AA BB CC and offset moves from 9 to 13, then the second is DD EE and offset
				// moves to 16.
				byte[] asicInfoData = new byte[_inData[offset]];
				for (int k = 0; k < asicInfoData.length; k++)
				{
					asicInfoData[k] = _inData[offset + 1 + k];
				}
				offset += (asicInfoData.length + 1);
				this.asicInfos[index] = new ASICInfo(asicInfoData);
			}
		}
	}
	
	public String getDeviceType()
	{
		String result = "";
		// Adding 0x100 forces three hex digits, so substring(1) keeps two with any leading zero:
		// bytes 0x1A and 0x05 become 11a and 105, giving "1A.05".
		result += Integer.toString((deviceType[0] & 0xff) + 0x100, 16).substring(1).toUpperCase();
		result += '.' + Integer.toString((deviceType[1] & 0xff) + 0x100, 16).substring(1).toUpperCase();
		return result;
	}
	
	public String getHwInfo()
	{
		String result = "";
		result += Integer.toString((hwMajor & 0xff) + 0x100, 16).substring(1).toUpperCase();
		result += '.' + Integer.toString((hwMinor & 0xff) + 0x100, 16).substring(1).toUpperCase();
		return result;
	}
	
	public String getFwInfo()
	{
		String result = "";
		result += Integer.toString((fwMajor & 0xff) + 0x100, 16).substring(1).toUpperCase();
		result += '.' + Integer.toString((fwMinor & 0xff) + 0x100, 16).substring(1).toUpperCase();
		result += '.' + Integer.toString((fwPatch & 0xff) + 0x100, 16).substring(1).toUpperCase();
		return result;
	}
	
	public byte[] getBytes()
	{
		return this.rawBytes;
	}
	
	public String toHexString()
	{
		return HelperFunctions.bytesToHexStr(this.rawBytes);
	}
	
	@Override
	public String toString()
	{
		String result = "";
		
		result += "Device Type: " + this.getDeviceType() + "\n";
		result += "HW Info: " + this.getHwInfo() + "\n";
		result += "FW Info: " + this.getFwInfo() + "\n";
		
		result += "Supported Protocol(s):\n";
		// Each flag bit is tested on its own, so a byte of 0x05 lists both Protocol 2000 and
		// Protocol 4.1.
		if ((this.supportedProtocols & 0x01) != 0)
		{
			result += "   Protocol 2000\n";
		}
		if ((this.supportedProtocols & 0x02) != 0)
		{
			result += "   Protocol 3000\n";
		}
		if ((this.supportedProtocols & 0x04) != 0)
		{
			result += "   Protocol 4.1\n";
		}
		
		
		result += "ASIC(s):\n";
		StringBuilder asicInfosStringBuilder = new StringBuilder(result);
		if (this.asicInfos != null)
		{
			for (ASICInfo asic : this.asicInfos)
			{
				asicInfosStringBuilder.append(asic.toString());
				asicInfosStringBuilder.append("\n");
			}
		}
		return asicInfosStringBuilder.toString();
	}
}
