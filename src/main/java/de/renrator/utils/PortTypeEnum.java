package de.renrator.utils;

/**
 * Plain int constants with gaps between values, not an ordered sequence; compare against the
 * names.
 */
public class PortTypeEnum
{
	/**
	 * Serial Port
	 */
	public final static int Serial = 0;
	
	/**
	 * Bluetooth (legacy)
	 */
	public final static int Bluetooth = 2;
	
	/**
	 * USB
	 */
	public final static int USB = 4;
	
	public final static int BluteoothLE = 5;
	
	/**
	 * Serial Port of an ITG600
	 */
	public final static int Serial_ITG600 = 52;
}
