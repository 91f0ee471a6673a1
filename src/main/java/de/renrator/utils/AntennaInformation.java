/*
 * Decodes a select-antenna answer into an antenna count and a bit mask of selected antennas, which
 * getIsAntennaSelected tests bit by bit.
 */
package de.renrator.utils;

public class AntennaInformation
{
	private final int numberOfAntennas;
	private int selectedAntennaMask;
	
	public AntennaInformation(final byte[] _selectAntAnswerBytes)
	{
		selectedAntennaMask = 0;
		
		if(_selectAntAnswerBytes == null)
		{
			throw new NullPointerException();
		}
		if(_selectAntAnswerBytes.length < 2)
		{
			throw new IllegalArgumentException();
		}
		
		numberOfAntennas = _selectAntAnswerBytes[0]; 
		// Bits 0–6 come from byte 1; its bit 7 adds byte 2's low seven bits as mask bits 8–14.
		// Example: {4, 0x85, 0x01} gives 0x05 + 0x100 = 0x105, so antennas 0, 2 and 8 are
		// selected.
		selectedAntennaMask += _selectAntAnswerBytes[1] & 0x7F;
		if((_selectAntAnswerBytes[1] & 0x80) != 0)
		{
			selectedAntennaMask += (_selectAntAnswerBytes[2] & 0x7F) << 8;
		}
		
		return;
	}
	
	public int getNumberOfAntennas()
	{
		return numberOfAntennas;
	}
	
	public int getSelectedAntennaMask()
	{
		return selectedAntennaMask;
	}
	
	public boolean getIsAntennaSelected(int _antennaNumber)
	{
		if((selectedAntennaMask & (1 << _antennaNumber)) != 0)
		{
			return true;
		}
		return false;
	}
}
