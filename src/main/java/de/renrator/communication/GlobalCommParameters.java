/*
 * Shared package-wide defaults: baud rate and the disconnect wait limit.
 */
package de.renrator.communication;

public class GlobalCommParameters {
	protected static int mBaudrate = 57600;
    protected final static int MAX_WAIT_DISCONNECTING = 10000;
}
