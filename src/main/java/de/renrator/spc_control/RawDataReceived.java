/*
 * An immutable pair: the reader ID from the latest heartbeat and the text of one message.
 */
package de.renrator.spc_control;

public class RawDataReceived {
	private final int readerID;
	private final String dataReceived;

	RawDataReceived(int _readerID, String _dataReceived) {
		readerID = _readerID;
		dataReceived = _dataReceived;
	}

	public int getReaderID() {
		return readerID;
	}

	public String getDataReceived() {
		return dataReceived;
	}
}
