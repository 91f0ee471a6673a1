/*
 * Receives parsed heartbeats and raw messages from SpcInterfaceControl's receive thread.
 */
package de.renrator.spc_control;

public interface SpcInterfaceCallback {
	void spcRawDataReceived(RawDataReceived _rawData);
	void spcReaderHeartbeatReceived(ReaderHeartbeat _readerData);
}
