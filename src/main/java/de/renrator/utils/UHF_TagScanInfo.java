package de.renrator.utils;

import java.util.Arrays;

/**
 * Contains general UHF-tag data, such as the PC/EPC-info, the RSSI value and antenna number. This is what comes out
 * from a normal UHF-scan.
 */
public class UHF_TagScanInfo implements Cloneable {

	private UHF_TagUII tagUii;
	private int antennaNumber;
	/**
	 * Double.NEGATIVE_INFINITY means no RSSI was given; toString then leaves it out.
	 */
	private double rssi;

	public UHF_TagScanInfo(byte[] _pcEpcBytes, int _antNumber, double _rssi) {
		this.antennaNumber = _antNumber;
		// Create new UII
		this.tagUii = new UHF_TagUII(_pcEpcBytes);
		this.rssi = _rssi;
	}

	public UHF_TagUII getUII() {
		return this.tagUii;
	}

	public int getAntennaNumber() {
		return this.antennaNumber;
	}

	public double getRSSI() {
		return this.rssi;
	}

	@Override
	public String toString() {
		String str = "";
		str += "Ant: " + this.antennaNumber + " - ";
		str += this.tagUii.toString();
		if (this.rssi > Double.NEGATIVE_INFINITY) {
			str += ", RSSI = " + Double.toString(this.rssi);
		}
		return str;
	}

	@Override
	public UHF_TagScanInfo clone() throws CloneNotSupportedException {
		UHF_TagScanInfo info = (UHF_TagScanInfo) super.clone();
		// super.clone() copies only the reference, so the UII is replaced by its own clone instead
		// of being shared.
		info.tagUii = this.tagUii.clone();
		info.antennaNumber = this.antennaNumber;
		info.rssi = this.rssi;
		return info;
	}

	public static UHF_TagScanInfo initializeNew_PcEpcAntennaRssi(byte[] _pcEpcRssiBytes, int _antNumber) {
		if (_pcEpcRssiBytes == null)
			return null;
		// Even length: two leading RSSI bytes, odd length: three leading RSSI bytes
		byte pcEpcBytes[] = null;
		byte rssiDataBytes[] = null;
		// Input shorter than the RSSI prefix gives a negative array size and throws. For example,
		// 14 bytes split into 2 RSSI and 12 PC/EPC bytes, and 15 bytes into 3 and 12.
		if ((_pcEpcRssiBytes.length % 2) == 0) {
			pcEpcBytes = new byte[_pcEpcRssiBytes.length - 2];
			// Extract EPC/PC bits
			System.arraycopy(_pcEpcRssiBytes, 2, pcEpcBytes, 0, pcEpcBytes.length);
			// Extract two RSSI bytes
			rssiDataBytes = Arrays.copyOf(_pcEpcRssiBytes, 2);
		} else {
			pcEpcBytes = new byte[_pcEpcRssiBytes.length - 3];
			// Extract EPC/PC bits
			System.arraycopy(_pcEpcRssiBytes, 3, pcEpcBytes, 0, pcEpcBytes.length);
			// Extract three RSSI bytes
			rssiDataBytes = Arrays.copyOf(_pcEpcRssiBytes, 3);
		}
		// Create Instance
		return new UHF_TagScanInfo(pcEpcBytes, _antNumber, decodeRssi(rssiDataBytes));
	}

	public static UHF_TagScanInfo initializeNew_PcEpcAntenna(byte[] _pcEpcBytes, int _antNumber) {
		if (_pcEpcBytes == null)
			return null;
		// Create Instance
		return new UHF_TagScanInfo(_pcEpcBytes, _antNumber, Double.NEGATIVE_INFINITY);
	}

	private static double decodeRssi(byte[] FreqRssi) {
		// Two-byte input always takes this branch. Three-byte input takes it only when its first
		// byte is nonzero, and its last byte is then ignored.
		if (FreqRssi.length != 3 || FreqRssi[0] != 0) {
			// 8/4bit partly logarithmic notation
			int dBm = decodeRssiByte(FreqRssi[1]);
			if (dBm == Integer.MIN_VALUE)
				return Double.NEGATIVE_INFINITY;
			// calculate valid value within range of table
			double bigMSB = (FreqRssi[0] & 0xf0) >> 4;
			double smallLSB = (FreqRssi[0] & 0x0f);
			double max = Math.max(smallLSB, bigMSB);
			// Example: bytes 00 00 give 71 from decodeRssiByte, so 10*log10(2) + 0 - 71 - 3 is
			// about -70.99.
			double rssi = 10.0 * Math.log10(1.0 + Math.pow(10.0, -Math.abs(smallLSB - bigMSB) / 10.0)) + max * (1.05 + 1.05) - dBm - 3.0;
			// return rssi
			return rssi;
		} else {
			// signed 16 bit value in tenths of dBm
			int rssi_i = ((FreqRssi[1] & 0x7f) << 8) + (FreqRssi[2] & 0xff);
			if ((FreqRssi[1] & 0x80) != 0)
				rssi_i -= 0x8000; // negative value
			// Example: 00 FF 38 gives 0x7F38 - 0x8000 = -200, so -20.0.
			double RSSI = (double) rssi_i / 10.0;
			return RSSI;
		}
	}

	/**
	 * Bits 7-6 give the exponent times 3, bit 5 the sign (set means plus), and bits 4-2 the
	 * mantissa times 3. Bits 1-0 select 71, 62 or 80; the value 3 returns Integer.MIN_VALUE, which
	 * decodeRssi turns into negative infinity. Example: 0x25 gives 62 + 3 + 0 = 65.
	 */
	private static int decodeRssiByte(byte rssi) {
		// get the exponent
		int exp = ((rssi & 0xc0) >> 6) * 3;
		// get the sign
		int sign = ((rssi & 0x20) == 0x20 ? 1 : -1);
		// get the mantissa
		int base = ((rssi & 0x1c) >> 2) * 3;
		// default returnvalue
		int ret = 0;
		// get the table index (variable)
		switch (rssi & 0x03) {
			case 0:
				ret = 70 + 1;
				break;
			case 1:
				ret = 70 - 8;
				break;
			case 2:
				ret = 70 + 10;
				break;
			default:
				return Integer.MIN_VALUE;
		}
		// summarize defaultvalue, base, exponent and sign
		return (ret + base + sign * exp);
	}

}
