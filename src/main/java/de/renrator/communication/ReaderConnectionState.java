package de.renrator.communication;

/**
 * Package-private contract for the connection state flags and the DTR line. The disconnecting flag
 * is kept separate from the connected flag.
 */
interface ReaderConnectionState {
	/** set state flag, that symbolizes, if the reader is connected or not */
	void setReaderConnected(boolean _connected);

	/** set DTR signal */
	void setDTR();

	/** get state flag, that symbolizes, if the connection is in the disconnecting process */
	boolean getIsDisconnecting();

	/** clear DTR signal */
	void clearDTR();

	/** get state flag, that symbolizes, if the reader is connected or not */
	boolean getIsReaderConnected();

	/** set state flag, that symbolizes, if the connection is in the disconnecting process */
	void setDisconnecting(boolean disconnecting);

	/** get flag that signalizes, if protocol check should be executed or not */
	boolean getDisableProtocolCheck();

}
