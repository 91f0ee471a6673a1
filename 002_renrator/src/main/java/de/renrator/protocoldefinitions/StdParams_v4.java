/*
 * Get (1) and Set (0) command options, each also wrapped as a one-byte array for byte[] option
 * arguments.
 */
package de.renrator.protocoldefinitions;

/** Parameter options of commands
 */
public class StdParams_v4 {
	public static final byte Get    = 0x01;
    public static final byte[] GET = {Get};                     //            { 0x01 }
  
    public static final byte Set    = 0;
    public static final byte[] SET = {Set};
}
