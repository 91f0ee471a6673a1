/*
 * Parses a reader ID reply. Bytes 0 to 2 hold the ID LSB first, bytes 3 to 6 hold the hardware and
 * firmware versions, and byte 7 holds flags that choose a 2- or 3-byte ID. A HardwareInfo attached
 * later with setHwInfo replaces the two-part firmware string with its three-part one, while the
 * hardware string always comes from this reply.
 */
package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

/**
 * This class holds the information from a ReaderID command
 * 
 */
public class ReaderIDInfo
{	
	private int readerID;
	
	private final byte hwMajor;
	private final byte hwMinor;
	private final byte fwMajor;
	private final byte fwMinor;
	private final byte flags;
	
	private final byte[] rawBytes;
	
	/**
	 * Some devices do not have this information -> HW Info is preferred
	 */
	private HardwareInfo hwInformation = null;

	public ReaderIDInfo(final byte[] _inData) throws MssException
	{
		// Indexes 0 to 7 are read without further checks, so shorter input throws before any field
		// is set.
		if (_inData.length < 8)
			throw new CommunicationException();
		
		this.rawBytes = _inData;
		this.readerID = 0;
					
		this.hwMajor = _inData[3];
		this.hwMinor = _inData[4];
		this.fwMajor = _inData[5];
		this.fwMinor = _inData[6];
		this.flags = _inData[7];

		// Only when the top two bits are 10 is the ID 3 bytes: flags 0x80 or 0xBF qualify, while
		// 0xC0 or 0x00 do not.
		if ((this.flags & 0xC0) == 0x80) // bit 7: 1  bit 6: 0
		{
			/*
			 * ReaderID is 3 bytes long, LSB first
			 */
			this.readerID += _inData[0] & 0xFF;
			this.readerID += (_inData[1] & 0xFF) << 8;
			// E.g. bytes 0x34, 0x12, 0x01 give 0x011234 = 70196 here, but 4660 in the 2-byte case.
			this.readerID += (_inData[2] & 0xFF) << 16;
		}
		else 
		{
			/*
			 * ReaderID is 2 bytes long, LSB first
			 */
			this.readerID += _inData[0] & 0xFF;
			this.readerID += (_inData[1] & 0xFF) << 8;
		}
	}
	
	public void setHwInfo(HardwareInfo _hwInfo)
	{
		this.hwInformation = _hwInfo;
	}
	
	public int getReaderID()
	{
		return this.readerID;
	}
	
	public String getHwInfo()
	{
		String result = "";
		result += Integer.toString((this.hwMajor & 0xff) + 0x100, 16).substring(1).toUpperCase();
		result += '.' + Integer.toString((this.hwMinor & 0xff) + 0x100, 16).substring(1).toUpperCase();
		return result;
	}
	
	public String getFwInfo()
	{
		if(this.hwInformation != null)
			return this.hwInformation.getFwInfo();
		else  
		{
			String result = "";
			result += Integer.toString((this.fwMajor & 0xff) + 0x100, 16).substring(1).toUpperCase();
			result += '.' + Integer.toString((this.fwMinor & 0xff) + 0x100, 16).substring(1).toUpperCase();
			return result;
		}	
			
	}
	
	public byte[] getBytes()
	{
		return this.rawBytes;
	}
	
	public HardwareInfo getHwInformation()
	{
		return this.hwInformation;
	}
	
	public String toHexString()
	{
		return HelperFunctions.bytesToHexStr(this.rawBytes);
	}
	
	@Override
	public String toString()
	{
		String result = "";
		
		result += "ReaderID: " + this.readerID + "\n";
		result += "HW Info: " + this.getHwInfo() + "\n";
		result += "FW Info: " + this.getFwInfo();
		
		return result;
	}
}
