/*
 * Protocol type codes held as int constants of a plain class, so they are passed as bare ints.
 */
package de.renrator.utils;

public class ProtocolTypeEnum
{
	/**
	 * MSS-Protocol Version 3.0
	 */
	public final static int Protocol_3000 = 3;
		
	/**
	 * MSS-Protocol version 4.0
	 */
	public final static int Protocol_v4 = 4;
	
	public final static int Protocol_LEGIC = 0x1002;
	public final static int Protocol_LEGICOS50 = 0x3002;
}
