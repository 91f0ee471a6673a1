package de.renrator.interfaces;

import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;

/**
 * Generic interface for communication to the reader class definition.
 */
public interface CommunicationInterface
{
	/**
	 * String constant for port type POCKET.
	 */
	public final static String POCKET = "POCKET";

	/**
	 * String constant for port type PEN.
	 */
	public final static String PEN = "PEN";

	/**
	 * Connects to the port.
	 * 
	 * @param _name
	 *            Port identification for using constant or name.
	 * 
	 * @throws MssException
	 */
	public void connect(String _name) throws MssException;

	/**
	 * Disconnects from the port.
	 */
	public void disconnect();

	/**
	 * Is connection established?
	 * 
	 * @return true if connected, else false.
	 */
	public boolean isConnected();

	/**
	 * Is still connecting?
	 * 
	 * @return true if connection active, else false.
	 */
	public boolean isConnecting();

	/**
	 * Returns current timeout value for communication in milliseconds.
	 * 
	 * @return Timeout value in milliseconds.
	 */
	public int getTimeout();

	/**
	 * Sets timeout value for communication.
	 * 
	 * @param _to
	 *            Timeout value in milliseconds.
	 */
	public void setTimeout(int _to);

	/**
	 * Return the state of DTR.
	 * 
	 * @return Returns the state of DTR.
	 */
	public boolean isDTR();

	/**
	 * Sets DTR.
	 */
	public void setDTR();

	/**
	 * Clears DTR.
	 */
	public void clearDTR();

	/**
	 * Return the state of RTS.
	 * 
	 * @return Returns the state of RTS.
	 */
	public boolean isRTS();

	/**
	 * Sets RTS.
	 */
	public void setRTS();

	/**
	 * Clears RTS.
	 */
	public void clearRTS();

	/**
	 * Returns current set baudrate.
	 * 
	 * @return Baudrate.
	 */
	public int getBaudrate();

	/**
	 * Sets the port baudrate.
	 * 
	 * @param _baudrate
	 *            Baudrate.
	 */
	public void setBaudrate(int _baudrate);

	/**
	 * Disables protocol check for devices not following protocol.
	 * 
	 * @param _disabled
	 *            Disable protocol check if true, enable if false.
	 */
	public void setDisableProtocolCheck(boolean _disabled);

	/**
	 * Sends the bytes to the reader and receives the response.
	 * 
	 * @param _data
	 *            Data to send to the reader within the command frame.
	 * @param _waitrx
	 *            Is waiting for receive allowed? For disallowing receive wait until timeout.
	 * @param _flush
	 *            Flag if receive buffer should be flushed before sending data (true), or not (false).
	 * 
	 * @return Received data, without communication frame data; null if no response received.
	 * 
	 * @throws CommunicationPortBusyException
	 */
	public byte[] sendAndReceive(byte[] _data, boolean _waitrx, boolean _flush) throws CommunicationPortBusyException;

	/**
	 * Sends the bytes to the reader and receives the response.
	 * 
	 * @param _data
	 *            Data to send to the reader within the command frame.
	 * @param _waitrx
	 *            Is waiting for receive allowed? For disallowing receive wait until timeout.
	 * @param _flush
	 *            Flag if receive buffer should be flushed before sending data (true), or not (false).
	 * @param _timeout
	 *            Timeout in milliseconds, for customized timeout.
	 * 
	 * @return Received data, without communication frame data; null if no response received.
	 * 
	 * @throws CommunicationPortBusyException
	 */
	public byte[] sendAndReceive(byte[] _data, boolean _waitrx, boolean _flush, int _timeout) throws CommunicationPortBusyException;

	/**
	 * Sends the bytes to the reader and does not wait for receiving a frame.
	 * 
	 * @param _data
	 *            Data to send to the reader.
	 * @param _flush
	 *            Flag if receive buffer should be flushed before sending data (true), or not (false).
	 * 
	 * @throws CommunicationPortBusyException
	 */
	public void sendOnly(byte[] _data, boolean _flush) throws CommunicationPortBusyException;

	/**
	 * Does not send anything but waits for receiving a frame from Reader.
	 * 
	 * @param _timeout
	 *            Timeout flag for the receive.
	 * 
	 * @return Received data, without communication frame data; null if no response received.
	 * 
	 * @throws CommunicationPortBusyException
	 */
	public byte[] receiveOnly(boolean _timeout) throws CommunicationPortBusyException;

	/**
	 * Is communication interface for Bluetooth?
	 * 
	 * @return True for Bluetooth communication interface; else false.
	 */
	public boolean isBtInterface();

	/**
	 * Port type as used in connect.
	 * 
	 * @return Port type.
	 */
	public int getPortType();
}
