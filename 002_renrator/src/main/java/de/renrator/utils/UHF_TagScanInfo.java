package de.renrator.utils;

import java.util.Arrays;

/**
 * Class holding information about a scanned tag. Apart from the UII object and the antenna number, the RSSI value is provided.
 */
public class UHF_TagScanInfo implements Cloneable
{
	// Instance members
	private UHF_TagUII uii;
	private int antennaNumber;
	private double rssi;
	
	/**
	 * Creates info object for a tag found by a scan or lookup operation.
	 * 
	 * @param _pcEpcBytes The PC+EPC bytes as returned by the reader.
	 * 
	 * @param _antNumber The reader's antenna number the tag was found at.
	 * 
	 * @param _rssi The RSSI measured at the given antenna (_antNumber). Use {@link Double#NEGATIVE_INFINITY} if RSSI is not
	 * available.
	 */
	public UHF_TagScanInfo(byte[] _pcEpcBytes, int _antNumber, double _rssi)
	{
		this.antennaNumber = _antNumber;
		this.uii = new UHF_TagUII(_pcEpcBytes);
		this.rssi = _rssi;
	}
	
	/**
	 * Returns object representing the tag's UII.
	 * 
	 * @return UII object.
	 */
	public UHF_TagUII getUII()
	{
		// Returns the held instance, not a copy.
		return uii;
	}
	
	/**
	 * Returns reader's antenna number.
	 * 
	 * @return Number of antenna the tag was found at.
	 */
	public int getAntennaNumber()
	{
		return antennaNumber;
	}
	
	/**
	 * Returns tag's measured RSSI.
	 * 
	 * @return RSSI value (dBm); or {@link Double#NEGATIVE_INFINITY} if not available.
	 */
	public double getRSSI()
	{
		return rssi;
	}
	
	@Override
	public String toString() 
	{
		String desc = "";
		desc += "Ant: " + antennaNumber + " - ";
		desc += uii.toString();
		// NEGATIVE_INFINITY marks a missing RSSI, so the RSSI part is omitted.
		if (rssi > Double.NEGATIVE_INFINITY)
			desc += ", RSSI = " + Double.toString(rssi);
		
		return desc;
	}

	/**
	 * Returns deep copy of this object.
	 */
	@Override
	public UHF_TagScanInfo clone() throws CloneNotSupportedException 
	{
		UHF_TagScanInfo copy = (UHF_TagScanInfo)super.clone();
		// super.clone copies fields shallowly, so the UII is cloned to keep the copy from sharing
		// byte arrays with this one.
		copy.uii = this.uii.clone();
		copy.antennaNumber = this.antennaNumber;
		copy.rssi = this.rssi;
		return copy;
	}

	/**
	 * Creates info object for a tag found by a scan or lookup operation.
	 * 
	 * @param _pcEpcRssiBytes RSSI followed by PC+EPC bytes as returned by the reader. RSSI takes 2 bytes if the length is even,
	 * else 3 bytes.
	 * 
	 * @param _antNumber The reader's antenna number the tag was found at.
	 * 
	 * @return Info object or <b>null</b> if <i>_pcEpcRssiBytes</i> is <b>null</b>.
	 */
	public static UHF_TagScanInfo initializeNew_PcEpcAntennaRssi(byte[] _pcEpcRssiBytes, int _antNumber)
	{
		if(_pcEpcRssiBytes == null) return null;
		
		// The parity of the whole buffer picks the RSSI prefix: even means 2 bytes, odd means 3.
		// Inputs under 4 bytes throw, either from a negative array size or from UHF_TagUII
		// rejecting fewer than 2 PC bytes.
		if(_pcEpcRssiBytes.length % 2 == 0) //RSSI is given in 2 bytes
		{
			byte[] val = new byte[_pcEpcRssiBytes.length - 2];
			System.arraycopy(_pcEpcRssiBytes, 2, val, 0, val.length);
			double rssi = parseRssi(Arrays.copyOf(_pcEpcRssiBytes, 2));
			return new UHF_TagScanInfo(val, _antNumber, rssi);
		}
		else //RSSI is given in 3 bytes
		{
			byte[] val = new byte[_pcEpcRssiBytes.length - 3];
			System.arraycopy(_pcEpcRssiBytes, 3, val, 0, val.length);
			double rssi = parseRssi(Arrays.copyOf(_pcEpcRssiBytes, 3));
			return new UHF_TagScanInfo(val, _antNumber, rssi);
		}
	}
	
	/**
	 * Creates info object for a tag found by a scan or lookup operation.
	 * 
	 * @param _pcEpcBytes Value as returned by the reader. Must be at least 2-bytes long
	 * 
	 * @param _antNumber The reader's antenna number the tag was found at.
	 * 
	 * @return Info object or <b>null</b> if <i>_pcEpcBytes</i> is <b>null</b>.
	 */
	public static UHF_TagScanInfo initializeNew_PcEpcAntenna(byte[] _pcEpcBytes, int _antNumber)
	{
		if(_pcEpcBytes == null) return null;
		
		return new UHF_TagScanInfo(_pcEpcBytes, _antNumber, Double.NEGATIVE_INFINITY);
	}
	
	/**
	 * Helper function to convert RSSI to double value.
	 * 
	 * @param _rssiBytes RSSI bytes as exact provided by reader.
	 */
	private static double parseRssi(byte[] _rssiBytes)
	{
		// Only a 3-byte value starting with 0x00 is a signed 16-bit count of tenths. Every other
		// value, including all 2-byte ones, goes through the nibble formula using bytes 0 and 1.
		if(_rssiBytes.length == 3 && _rssiBytes[0] == 0x00) //RSSI is 2 byte in 1/10 dB.
		{
			// Rebuilds the two's-complement value from 15 bits plus a sign bit: 00 FF 01 gives
			// 32513 - 32768 = -255, i.e. -25.5.
			int rssiTenth = ((_rssiBytes[1] & 0x7F) << 8) + (_rssiBytes[2] & 0xFF);
			if((_rssiBytes[1] & 0x80) != 0)
				rssiTenth -= 0x7FFF + 1;
			
			return rssiTenth / 10.0; //RSSI in 1/10 dB, e.g. rssiTenth=-255 means RSSI=-25.5
		}
		else
		{
			// Error range 3 yields Integer.MIN_VALUE, which becomes NEGATIVE_INFINITY, the same
			// "no RSSI" marker that toString leaves out.
			int offset = decodeRssiByte(_rssiBytes[1]);
			if(offset == Integer.MIN_VALUE)
				return Double.NEGATIVE_INFINITY;
			
			// Example: byte 0 = 0x55 and byte 1 = 0x00 (offset 71) give 5*2.1 + 10*log10(2) - 71 -
			// 3, about -60.49.
			double a = (_rssiBytes[0] & 0xF0) >> 4; // A = upper nibble (2.1 dB step)
			double b = _rssiBytes[0] & 0x0F;        // B = lower nibble (2.1 dB step)
			
			//RSSI = max(A,B) * 2.1 + 10 * log10(1 + 10^(-|B-A| / 10)) - Offset - 3 dB
			return Math.max(a, b) * 2.1 + 10 * Math.log10(1 + Math.pow(10, -Math.abs(b - a) / 10)) - offset - 3;
		}
	}
	
	// Helper function to decode offset value
	private static int decodeRssiByte(byte b)
	{
		// extract position and sign
        int position = ((b & 0xC0) >> 6) * 3;
        int sign;
        if (32 == (b & 0x20))
        {
        	sign = 1;
        }
        else
        {
        	sign = -1;
        }
        // extract base values for power
        int power = 3 * ((b & 0x1C) >> 2);

        // adjust base values for error range
        int offset = 70;
        // Example 0xA5: position 2*3 = 6, sign +1, power 3*1 = 3, and error range 1 gives 70 - 8 =
        // 62, so offset = 62 + 3 + 6 = 71.
        byte errorRange = (byte)(b & 0x03);
        switch (errorRange)
        {
            case 0:
                offset += 1;
                break;
            case 1:
                offset -= 8;
                break;
            case 2:
                offset += 10;
                break;
            default:
                return Integer.MIN_VALUE;
        }

        return offset + power + (sign * position);
	}
}
