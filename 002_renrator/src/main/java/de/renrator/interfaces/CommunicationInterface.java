package de.renrator.interfaces;

import de.renrator.exceptions.MssException;

/**
 * Link-level access to one reader: connection state, timeout, DTR and RTS lines, and raw byte
 * exchange. ProtocolInterface receives an object of this type in its own sendAndReceive.
 */
public interface CommunicationInterface {

	
	
	// ########################################################################
	// Public Constants
	// ########################################################################	

	/** Value, if connection is to tescan via bluetooth */
	public static final String PEN = "PEN";
	
	/** Value, if connection is a pocketreader (extended USB) */
	public static final String POCKET = "POCKET";

	
		
	// ########################################################################
	// Public Methods
	// ########################################################################	
	
	/**	Connect to device via portname
	 * 	@param portname  Name of COM-Port (e.g. COM5, COM7)
	 *	@throws MssException, if the connection cannot be established
	 */
	public abstract void connect(String portname) throws MssException;
	
	
	/**	Disconnect from Device. Disconnect will close the COM-Port.
	 */
	public abstract void disconnect();	
	
	
	/** Returns true, if a connection to a device is present. */
	public abstract boolean isConnected();
	
	
	/**	Returns true, if currently a connection to the device is established. */	
	public abstract boolean isConnecting();
	
	
	/** Returns the current Timeout in ms */
	public abstract int getTimeout();


	/** Set Timeout for communication in ms 
	 * @param timeout in ms
	 * */
	public abstract void setTimeout(int timeout);
	
	
	/** Evaluates the state of the DTR signal, if a COM-Port is open. */
	public abstract boolean isDTR();
	
	
	/** Sets the DTR signal, if a COM-Port is open. */
	public abstract void setDTR();
	
	
	/** Clears the DTR signal, if a COM-Port is open. */
	public abstract void clearDTR();
	
	
	/** Evaluates the state of the RTS signal, if a COM-Port is open. */
	public abstract boolean isRTS();
	
	
	/** Sets the RTS signal, if a COM-Port is open. */
	public abstract void setRTS();
	
	
	/** Clears the RTS signal, if a COM-Port is open. */
	public abstract void clearRTS();
	
		
	/**	Allows to set the baudrate of a connection to a COM-Port. */
	public abstract void setBaudrate(int baudrate);
	
	
	/**	Allows to disable the protocol check.
	 */
	public abstract void setDisableProtocolCheck(boolean disable);
	
	
	/**
	 * Declares no checked exception, unlike connect, so a failed exchange cannot surface as
	 * MssException here. checkAnswer and evaluateCRC are chosen per call.
	 */
	public abstract byte[] sendAndReceive(byte[] sendBuf, boolean checkAnswer, boolean evaluateCRC);
	
	
	/**
	 * Same exchange, with the timeout passed on each call; the three-argument form takes none.
	 */
	public abstract byte[] sendAndReceive(byte[] sendBuf, boolean checkAnswer,	boolean evaluateCRC, int timeout);
	
	
	/**
	 * One-way half of sendAndReceive; pair it with receiveOnly when the send and the reply must be
	 * split.
	 */
	public abstract void sendOnly(byte[] sendBuf, boolean addlengthbyte);
	
	
	/**
	 * Reads without sending, and takes no CRC switch and no timeout argument.
	 */
	public abstract byte[] receiveOnly(boolean checkAnswer);


	public abstract boolean isBtInterface();
}
