package de.renrator.utils;

import de.renrator.InternalDev;

/**
 * This class decodes and holds the Unique Identifier (UII) of a tag found by the reader.
 */
public class UHF_TagUII implements Cloneable
{
	private byte[] pcBytes;
	private byte[] xpcWord1; //Optional
	private byte[] xpcWord2; //Optional
	private byte[] uiiBytes;
	
	/**
	 * Layout: 2 PC bytes; XPC word 1 only if bit 0x02 of PC byte 0 is set; XPC word 2 only if bit
	 * 0x80 of word 1's first byte is set; the rest is the UII. Example: 32 00 80 00 12 34 AB CD
	 * gives PC 3200, XPC 8000 and 1234, UII ABCD.
	 */
	public UHF_TagUII(byte[] _pcEpcBytes)
	{
		// A null input throws NullPointerException here. A header cut short after a set XPC or XEB
		// bit throws IllegalArgumentException.
		if(_pcEpcBytes.length < 2)
			throw new IllegalArgumentException("Not enough bytes!");
		
		int pos = 0;
		
		this.pcBytes = new byte[]{_pcEpcBytes[0], _pcEpcBytes[1]};
		pos += 2;
		
		if((this.pcBytes[0] & 0x02) != 0) //XPC bit in PC set?
		{
			if(_pcEpcBytes.length < pos + 2)
				throw new IllegalArgumentException("Not enough bytes!");
			
			this.xpcWord1 = 
				new byte[]{_pcEpcBytes[pos],
				           _pcEpcBytes[pos + 1]};
			pos += 2;
			
			if((this.xpcWord1[0] & 0x80) != 0) //XEB bit set? If set XPC Word 2 is present
			{
				if(_pcEpcBytes.length < pos + 2)
					throw new IllegalArgumentException("Not enough bytes!");
				
				this.xpcWord2 =
					new byte[]{_pcEpcBytes[pos],
					           _pcEpcBytes[pos + 1]};
				pos += 2;
			}
		}
		
		// May be empty when the input holds only PC and XPC words.
		this.uiiBytes = new byte[_pcEpcBytes.length - pos];
		System.arraycopy(_pcEpcBytes, pos, this.uiiBytes, 0, _pcEpcBytes.length - pos);
	}

	/**
	 * Returns deep copy of this object.
	 */
	@Override
	public UHF_TagUII clone() throws CloneNotSupportedException 
	{
		UHF_TagUII copy = (UHF_TagUII)super.clone();
		// Every array is copied so the clone shares no state; absent XPC words stay null.
		copy.pcBytes = this.pcBytes.clone();
		if(this.xpcWord1 != null)
			copy.xpcWord1 = this.xpcWord1.clone();
		else
			copy.xpcWord1 = null;
		if(this.xpcWord2 != null)
			copy.xpcWord2 = this.xpcWord2.clone();
		else
			copy.xpcWord2 = null;
		copy.uiiBytes = this.uiiBytes.clone();
		return copy;
	}
	
	/**
	 * Informs whether a EPC UII (<b>false</b>) or a UID UII (<b>true</b>) <br />
	 * is read.
	 * 
	 * @see #getIsEpc()
	 * 
	 * @return <b>true</b> if the read Tag is a UID Tag
	 */
	public boolean getIsUid() 
	{
		// Bit 0x01 of PC byte 0 alone decides UID versus EPC. The EPC getters, getUid and toString
		// all follow it.
		if((this.pcBytes[0] & 0x01) != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Informs whether a EPC UII (<b>true</b>) or a UID UII (<b>false</b>) <br />
	 * is read.
	 * 
	 * @see #getIsUid()
	 * 
	 * @return <b>true</b> if the read Tag is a EPC Tag
	 */
	public boolean getIsEpc() 
	{
		return this.getIsUid() ? false : true;
	}
	
	/**
	 * Returns one byte long Application Family Identifier.
	 */
	public byte getAFI()
	{
		// Returned for UID and EPC tags alike.
		return this.pcBytes[1];
	}
	
	/**
	 * Returns EPC attribute bits (0 if not an EPC).
	 */
	public byte GetEpcAttributeBits()
	{
		// The mask promotes to int first, so there is no sign extension: 0xFF gives 0x7F, range 0
		// to 127.
		if(this.getIsEpc())
			return (byte)((this.pcBytes[1] & 0xFE) >> 1);
		else
			return 0;
	}
	
	/**
	 * Informs whether the Tag is a HazMat Tag or not.
	 * 
	 * @return <b>true</b> if the read Tag is a HazMat Tag
	 */
	public boolean getIsEpcHazMat() 
	{
		if(this.getIsEpc())
		{
			if((this.pcBytes[1] & 0x01) != 0)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Informs whether a QC UID UII (<b>true</b>) or not (<b>false</b>) <br />
	 * is read.
	 * 
	 * @return <b>true</b> if the read Tag is a QC UID Tag
	 */
	public boolean getIsUid_QC()
	{
		// Any exception from getUid is logged and reported as false. toString makes the same call
		// without catching.
		try
		{
			if(!this.getIsUid())
				return false;
			
			return this.getUid().getIsQcUid();
		}
		catch(Exception ex)
		{
			InternalDev.devLog(ex);
			return false;
		}
	}
	
	/**
	 * Informs whether a MSS UID UII (<b>true</b>) or not (<b>false</b>) <br />
	 * is read.
	 * 
	 * @return <b>true</b> if the read Tag is a MSS UID Tag
	 */
	public boolean getIsUid_Mss()
	{
		try
		{
			if(!this.getIsUid())
				return false;
			
			return this.getUid().getIsMssUid();
		}
		catch(Exception ex)
		{
			InternalDev.devLog(ex);
			return false;
		}
	}
	
	/**
	 * Returns Protocol Control (PC) word as two-byte array.
	 */
	public byte[] getPcBytes()
	{
		// The internal array is returned directly, so writing to it changes this object.
		return pcBytes;
	}
	
	/**
	 * Returns Extended Protocol Control (XPC) words as four-byte array (<b>null</b> if not available).
	 */
	public byte[] getXpcBytes()
	{
		// Always 4 bytes when word 1 exists; without word 2 the last two bytes stay 0.
		byte[] xpc = null;
		
		byte[] xpcw1 = xpcWord1;
		if(this.xpcWord1 != null)
		{
			xpc = new byte[4];
			System.arraycopy(xpcw1, 0, xpc, 0, xpcw1.length);
			
			if(this.xpcWord2 != null)
				System.arraycopy(xpcWord2, 0, xpc, xpcw1.length, xpcWord2.length);
		}
		
		return xpc;
	}
	
	/**
	 * Returns Unique Identifier (UII) section, i.e. the bytes following the PC and XPC words.
	 * 
	 * @see #getUid()
	 */
	public byte[] getUiiBytes()
	{
		return uiiBytes;
	}
	
	/**
	 * Returns a string describing the UII in EPC or UID manner.<br />
	 * Can be used for example in order to achieve a unique way to display the tag in a list.
	 * 
	 * @see #getUid()
	 */
	@Override
	public String toString()
	{
		//XPC, UII (UID or EPC)
		String desc = "";
		//PC-bits (+ XPC)
		desc += "PC: 0x" + Integer.toString(((int)pcBytes[0] & 0xFF) + 0x100, 16).substring(1).toUpperCase()
		                 + Integer.toString(((int)pcBytes[1] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
		if(xpcWord1 != null)
		{
			//XPC W1
			desc += ", XPC: 0x" + Integer.toString(((int)xpcWord1[0] & 0xFF) + 0x100, 16).substring(1).toUpperCase()
			                    + Integer.toString(((int)xpcWord1[1] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
			//XPC W2
			if(xpcWord2 != null)
			{
				// Each byte is padded to two hex digits by adding 0x100 and dropping the leading
				// digit: 0x0A becomes "10a", then "0A". Word 2 follows word 1 with no separator.
				desc += Integer.toString(((int)xpcWord2[0] & 0xFF) + 0x100, 16).substring(1).toUpperCase()
			                    + Integer.toString(((int)xpcWord2[1] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
			}
		}
		//UII
		desc += " | UII: ";
		if(this.getIsUid())
			desc += this.getUid().getUidString();
		else
			desc += HelperFunctions.bytesToHexStr(uiiBytes);
		
		return desc;
	}
	
	/**
	 * Returns DIN15459 UID object (<b>null</b> if UII does not contain UID).
	 * 
	 * @see #getUiiBytes()
	 */
	public DIN15459_UID getUid()
	{
		// Returns the most specific type: an MSS UID inside a QC UID, else the QC UID, else the
		// plain UID. A new object is built on each call.
		if(!this.getIsUid())
			return null;
		
		DIN15459_UID uid = new DIN15459_UID(uiiBytes);
		if(uid.getIsQcUid())
		{
			DIN15459_UID_QC qcUid = uid.getQcUid();
			if(qcUid.getIsMssUid())
				return qcUid.getMssUid();
			else
				return qcUid;
		}
		else
			return uid;
	}
}
