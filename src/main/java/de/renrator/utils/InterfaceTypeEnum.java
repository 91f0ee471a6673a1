package de.renrator.utils;

/**
 * Each value is the frequency's digits without the decimal point, e.g. 13.56 MHz is 1356.
 */
public class InterfaceTypeEnum
{
	/**
	 * Low frequency (125 kHz)
	 */
	public final static int LF = 125;

	/**
	 * High frequency (13.56 MHz)
	 */
	public final static int HF = 1356;
	
	/**
	 * Ultra high frequency (868 MHz)
	 */
	public final static int UHF = 868;
}
