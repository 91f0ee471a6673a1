package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

/**
 * Class to create ASICInfo object to show HW/Frequency/Chip information of the reader
 *
 */
public class ASICInfo
{
	/**
	 * Index of the device<br>
	 */
	private final byte index;
	
	/**
	 * Array holding all frequency flags of the HW<br>
	 */
	private final byte[] frequencyFlags;
	
	/**
	 * ASIC type of the HW<br>
	 */
	private final byte asicType;
	
	/**
	 * Array holding the chip version of the ASIC of the HW<br>
	 */
	private final byte[] chipVersionBytes;
	
	/**
	 * Create an ASICInfo object from received data bytes and init members with the received data<br><br>
	 * Byte order and meaning of the bytes: <br>
	 * index; freqFlags (+Ext); asicType; ChipVersion byte array
	 * @param _inData The received answer of the interface to request ASIC info
	 * @throws MssException thrown if not enough data is available
	 */
	public ASICInfo(final byte[] _inData) throws MssException
	{
		// Fewer than 4 bytes cannot hold an index, a flag byte, the ASIC type and chip version
		// data.
		if (_inData.length < 4)
		{
			throw new CommunicationException();
		}
		index = _inData[0];
		// Starts at one flag byte. Each byte of the leading run from index 1 with bit 7 set adds
		// one more to the count; the first byte without it ends the run.
		int freqFlagNum = 1;
		for (int i = 1; i < _inData.length; i++)
		{
			if ((_inData[i] & 0x80) ==  0)
			{
				break;
			}
			freqFlagNum ++;
		}

		// For {idx, 0x84, 0x01, type, v0, v1}, where only 0x84 has bit 7 set, there are 2 flag
		// bytes, the type is at index 3 and the chip version is v0 v1.
		frequencyFlags = new byte[freqFlagNum];
		System.arraycopy(_inData, 1, frequencyFlags, 0, frequencyFlags.length);
		asicType = _inData[frequencyFlags.length + 1];
		chipVersionBytes = new byte[_inData.length - frequencyFlags.length - 2];
		for (int i = 0; i < chipVersionBytes.length; i++)
		{
			chipVersionBytes[i] = _inData[i + frequencyFlags.length + 2];
		}
	}

	/**
	 * Function to get descriptive String to show ASIC info
	 * @return ASIC info
	 */
	@Override
	public String toString()
	{
		String returnString = "";
		returnString += ("Index: " + index + "\n");
		if ((frequencyFlags[0] & 1) != 0) {
			returnString += ("Freq: 125kHz" + "\n");
		}
		if ((frequencyFlags[0] & 2) != 0) {
			returnString += ("Freq: 13.56MHz" + "\n");
		}
		// With a second flag byte, its bits 0 and 1 select the EU and US bands. Without one, only
		// 868MHz is reported.
		if ((frequencyFlags[0] & 4) != 0) {
			if (frequencyFlags.length > 1) {
				if ((frequencyFlags[1] & 1) != 0) {
					returnString += ("Freq: 868MHz EU" + "\n");
				}
				if ((frequencyFlags[1] & 2) != 0) {
					returnString += ("Freq: 915MHz US" + "\n");
				}
			} else {
				returnString += ("Freq: 868MHz" + "\n");
			}
		}
		// Unknown ASIC types add no line.
		switch (asicType)
		{
			case 1:
			{
				returnString += ("ASIC: UHF" + "\n");
			} break;
			case 2:
			{
				returnString += ("ASIC: LEGIC" + "\n");
			} break;
			case 3:
			{
				returnString += ("ASIC: HF" + "\n");
			} break;
			case 4:
			{
				returnString += ("ASIC: HF(4049)" + "\n");
			} break;
			default:
			{
			} break;
		}
		returnString += ("ChipVersion: " + HelperFunctions.bytesToHexStr(chipVersionBytes) + "\n");
		return returnString;
	}
}
