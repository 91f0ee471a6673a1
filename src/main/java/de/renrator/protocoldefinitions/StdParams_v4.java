/*
 * Single-byte and one-element array codes for get (1) and set (0) parameters.
 */
package de.renrator.protocoldefinitions;

public class StdParams_v4 {
    public final static byte Get = 1;
    public final static byte[] GET = new byte[]{1};
    public final static byte Set = 0;
    public final static byte[] SET = new byte[]{0};
}
