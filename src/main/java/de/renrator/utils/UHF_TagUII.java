package de.renrator.utils;

import de.renrator.InternalDev;

/** Helper to interpret the UII bytes of an UHF tag */
public class UHF_TagUII implements Cloneable
{
	private byte[] pcBytes;
	private byte[] xpcBytes;
	private byte[] xpcExtBytes;
	private byte[] uiiBytes;
	
	/** Create a helper object based on PC/EPC bytes
	* Use this method for all taginfos a tag gives, EPC memory is 
	* interpreted as PC, XPC and UII correctly               */
	public UHF_TagUII(byte[] _pcEpcBytes)
	{
		// The PC word is always two bytes, so shorter input, including an empty array, is
		// rejected.
		if (_pcEpcBytes.length < 2) throw new IllegalArgumentException("Not enough bytes!");
		int uiiStart = 2;
		pcBytes = new byte[]{_pcEpcBytes[0], _pcEpcBytes[1]};
		// Bit 0x02 of the first PC byte means an XPC word follows the PC, moving the UII start to
		// offset 4.
		if ((pcBytes[0] & 0x02) != 0) // XPC bits?
		{
			if (_pcEpcBytes.length < 4) throw new IllegalArgumentException("Not enough bytes!");
			xpcBytes = new byte[]{_pcEpcBytes[2], _pcEpcBytes[3]};
			uiiStart += 2;
			// Bit 0x80 of the first XPC byte means a second XPC word follows, moving the UII start
			// to offset 6.
			if ((xpcBytes[0] & 0x80) != 0) // XPC_EXT bit ?
			{
				if (_pcEpcBytes.length < 6) throw new IllegalArgumentException("Not enough bytes!");
				xpcExtBytes = new byte[]{_pcEpcBytes[4], _pcEpcBytes[5]};
				uiiStart += 2;
			}		
		}
		// All remaining bytes form the UII, which may be empty; for example, a two-byte input
		// without XPC gives a zero-length UII.
		uiiBytes = new byte[_pcEpcBytes.length-uiiStart];
		System.arraycopy(_pcEpcBytes, uiiStart, uiiBytes, 0, _pcEpcBytes.length - uiiStart);
	} // UHF_TagUII()
	
    
	/** Generate a deep copy of this object                           */
	public UHF_TagUII clone() throws CloneNotSupportedException
	{
		UHF_TagUII c = null;
		c = (UHF_TagUII) super.clone();
		// Each array is cloned so the copy and the original never share byte storage. Absent XPC
		// words stay null.
		c.pcBytes = this.pcBytes.clone();
		if (this.xpcBytes != null)
		{
			c.xpcBytes = this.xpcBytes.clone();
		}
		else
		{
			c.xpcBytes = null;
		}
		if (this.xpcExtBytes != null)
		{
			c.xpcExtBytes = this.xpcExtBytes.clone();
		}
		else
		{
			c.xpcExtBytes = null;
		}
		c.uiiBytes = this.uiiBytes.clone();
		return c;	
	}
	
	
	/** Retrieve flag if this UII is an ISO UID     */
	public boolean getIsUid() { if ((this.pcBytes[0] & 0x01) != 0) return true; return false; }
	/** Retrieve flag if this UII is an EPC         */
	public boolean getIsEpc() { if (!this.getIsUid()) return true; return false; }
	/** Retrieve AFI byte (only valid if getIsUid() returns true)  */
	public byte getAFI() 
	{
		if (!this.getIsUid()) throw new IllegalStateException("Object does not represent "+
															  "an ISO UID");
		// For an ISO UID, the second PC byte holds the AFI.
		return this.pcBytes[1]; 
	}
	
	/** Retrieve EPC attribute byte (only valid if getIsEpc() returns true) */
	public byte GetEpcAttributeBits()
	{
		if (!this.getIsEpc()) throw new IllegalStateException("Object does not represent "+
															  "an EPC");
		// This keeps the upper seven bits of the second PC byte; for example, 0x85 gives 0x42.
		return (byte)((this.pcBytes[1] & 0xFE) >> 1);
	}
	/** Retrieve flag if this EPC is a hazardous material (only valid if getIsEpc() 
	 *  returns true) */
	public boolean getIsEpcHazMat()
	{
		if (!this.getIsEpc()) throw new IllegalStateException("Object does not represent "+
															  "an EPC");
		// The lowest bit of the second PC byte is the hazardous-material flag.
		if ((this.pcBytes[1] & 0x01) != 0) return true; 
		return false;
	}
	
	/** Retrieve flag if this UII is a DIN 15459 QC UID     */
	public boolean getIsUid_QC()
    {
        try
        {
            if (!this.getIsUid()) return false;
            return this.getUid().getIsQcUid();
        }
        catch (Exception ex)
        {
            // Any failure while reading the UID is logged and reported as false rather than
            // thrown.
            InternalDev.devLog(ex);
        }
        return false;
    }
	/** Retrieve flag if this UII is a DIN 15459 micro sensys UID     */
	public boolean getIsUid_Mss()
    {
        try
        {
            if (!this.getIsUid()) return false;
            return this.getUid().getIsMssUid();
        }
        catch (Exception ex)
        {
            InternalDev.devLog(ex);
        }
        return false;
    }
	
    /** Get the PC bytes */
    public byte[] getPcBytes()
    {
    	// This returns the internal array, so changes by the caller alter this object.
    	return pcBytes;
    }
    
    /** Get the xpc and xpcExt bytes as a 4 bytes array (null without xpc; 0 0 without xpcExt) */
    public byte[] getXpcBytes()
    {
    	if (xpcBytes == null) return null;
    	byte[] xpc = new byte[4];
    	System.arraycopy(xpcBytes, 0, xpc, 0, xpcBytes.length);
    	if (xpcExtBytes != null) System.arraycopy(xpcExtBytes, 0, xpc, xpcBytes.length, xpcExtBytes.length);
    	return xpc;
    }

    /** Get the UII bytes */
    public byte[] getUiiBytes()
    {
    	return uiiBytes;
    }

	/** Generate a string representation (hex bytes) of the current element  */
	public String toString()
	{
		String retStr = "";
		retStr += "PC: 0x";
		// Adding 0x100 and dropping the first digit keeps a leading zero; for example, 0x05 gives
		// "105" and then "05".
		retStr += Integer.toString((this.pcBytes[0] & 0xFF)+0x100, 16).substring(1).toUpperCase();
		retStr += Integer.toString((this.pcBytes[1] & 0xFF)+0x100, 16).substring(1).toUpperCase();
		if (this.xpcBytes != null)
		{
			retStr += ", XPC: 0x";
			retStr += Integer.toString((this.xpcBytes[0] & 0xFF)+0x100, 16).substring(1).toUpperCase();
			retStr += Integer.toString((this.xpcBytes[1] & 0xFF)+0x100, 16).substring(1).toUpperCase();
			if (this.xpcExtBytes != null)
			{
				retStr += Integer.toString((this.xpcExtBytes[0] & 0xFF)+0x100, 16).substring(1).toUpperCase();
				retStr += Integer.toString((this.xpcExtBytes[1] & 0xFF)+0x100, 16).substring(1).toUpperCase();
			}
		}
		retStr += " | UII: ";
		if (this.getIsUid())
		{
			retStr += this.getUid().getUidString();
		}
		else
		{
			retStr += HelperFunctions.bytesToHexStr(this.uiiBytes);	
		}
		return retStr;
	} // toString()
	
	/** Retrieve UID of this UII object 
	  * @remarks CAREFULL: When this object does not contain an ISO UID, the returned value is null! */
	public DIN15459_UID getUid()
    {
        if (!this.getIsUid()) return null;
        // This returns the most specific form: the MSS UID inside a QC UID, else the QC UID, else
        // the plain UID.
        DIN15459_UID ret = new DIN15459_UID(this.uiiBytes);
        if (ret.getIsQcUid())
        {
            DIN15459_UID_QC qcUid = ret.getQcUid();
            if (qcUid.getIsMssUid())
            {
                ret = qcUid.getMssUid(); 
            }
            else
            {
                ret = qcUid;
            }
        }
        return ret;
    } // getUid()
} // UHF_TagUII
