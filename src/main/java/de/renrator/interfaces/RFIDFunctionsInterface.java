package de.renrator.interfaces;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.MssException;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

/**
 * Interface definition for RFID function groups.
 */
public interface RFIDFunctionsInterface
{
	/**
	 * This function establishes the connection to the port and initializes some parameters to default values.
	 * 
	 * @throws MssException
	 */
	public void initialize() throws MssException;

	/**
	 * This function terminates the communication of the port and settings so far.
	 */
	public void terminate();

	/**
	 * Gets a handle to the communication interface.
	 * 
	 * @return Handle to the communication interface.
	 */
	public CommunicationInterface getCommunicationHandle();

	/**
	 * Is connection established?
	 * 
	 * @return true if connected, else false.
	 */
	public boolean isConnected();

	/**
	 * Is connection active?
	 * 
	 * @return true if connection active, else false.
	 */
	public boolean isConnecting();

	/**
	 * Returns port type.
	 * 
	 * @return Port type.
	 */
	public int getPortType();

	/**
	 * Sets the port name to use for connecting.
	 * 
	 * @param _name
	 *            Port name.
	 */
	public void setPortName(String _name);

	/**
	 * Returns the port name that was used during connect.
	 * 
	 * @return Port name.
	 */
	public String getPortName();

	/**
	 * Returns the timeout of the port in milliseconds.
	 * 
	 * @return Timeout in milliseconds of the port.
	 */
	public int getTimeout();

	/**
	 * Sets the timeout value of the port in milliseconds.
	 * 
	 * @param _timeout
	 *            Milliseconds used for timeout.
	 */
	public void setTimeout(int _timeout);

	/**
	 * Function for setting the communication interface mask for the initialize function.
	 * 
	 * @param _interface
	 *            Mask containing mask values.
	 */
	public void setSystemMask(long _interface);

	/**
	 * Returns the communication interface mask.
	 * 
	 * @return Mask containing mask values.
	 */
	public long getSystemMask();

	/**
	 * Sets the interface type.
	 * 
	 * @param _interfaceType
	 *            Interface type.
	 */
	public void setInterfaceType(int _interfaceType);

	/**
	 * Returns the interface type.
	 * 
	 * @return Interface type.
	 */
	public int getInterfaceType();

	/**
	 * Sets the protocol type.
	 * 
	 * @param _protocolType
	 *            Protocol type.
	 */
	public void setProtocolType(int _protocolType);

	/**
	 * Returns the protocol type.
	 * 
	 * @return Protocol type.
	 */
	public int getProtocolType();

	/**
	 * Function for setting the auto Off mode of the reader.
	 * 
	 * @param _AutoOffMode
	 *            Parameter for setting the Auto Off Mode.
	 * 
	 * @return true if command successful, else false.
	 */
	public boolean setAutoOff(int _AutoOffMode);

	/**
	 * Function for setting the page value.
	 * 
	 * @param _page
	 *            Page value to set.
	 */
	public void setPage(int _page);

	/**
	 * Function for getting the page value.
	 * 
	 * @return Current page value.
	 */
	public int getPage();

	/**
	 * Returns the tag parameter settings.
	 * 
	 * @return String containing the parameter settings.
	 */
	public String getTagParameters();

	/**
	 * Returns the maximum length which can read or write to a tag.
	 * 
	 * @return Maximum bytes which can be read or written to tag.
	 */
	public int getTagMaxLength();

	/*
	 * Basic functions for communication with reader
	 */
	/**
	 * Returns all Reader information in one call.
	 * 
	 * @return Reader ID information.
	 */
	public ReaderIDInfo readReaderID();

	/**
	 * Reads the detected tag UID.
	 * 
	 * @return Detected UID in byte array format.
	 * 
	 * @throws MssException
	 */
	public byte[] identify() throws MssException;

	/**
	 * Function for reading arbitrary number of bytes from tagged RF IDs.
	 * 
	 * @param _UID
	 *            UID of the tag to read from.
	 * @param _startpos
	 *            Start position for read.
	 * @param _length
	 *            Number of bytes to read.
	 * 
	 * @return Array containing the read bytes or null in case of failure.
	 * 
	 * @throws MssException
	 */
	public byte[] readBytes(byte[] _UID, int _startpos, int _length) throws MssException;

	/**
	 * Function for writing arbitrary number of bytes from tagged RF IDs.
	 * 
	 * @param _UID
	 *            UID of tag to write to.
	 * @param _startpos
	 *            Start position for writing.
	 * @param _data
	 *            Array containing the bytes to write.
	 * @param _lock
	 *            Flag for locking the RF IDs data area(true) or not (false).
	 * 
	 * @return true if command successful, else false.
	 * 
	 * @throws MssException
	 */
	public boolean writeBytes(byte[] _UID, int _startpos, byte[] _data, boolean _lock) throws MssException;

	/**
	 * This function returns the latest sensor data received from the reader.
	 * 
	 * @param _timeout
	 *            Timeout in milliseconds.
	 * 
	 * @return Received sensor information.
	 * 
	 * @throws MssException
	 */
	public TELIDSensorInfo getSensorData(int _timeout) throws MssException;

	/**
	 * Returns TELID reader mode.
	 * 
	 * @return TELID reader mode.
	 * 
	 * @throws MssException
	 */
	public ReaderModeInfo getReaderMode() throws MssException;

	/**
	 * Sets TELID reader mode.
	 * 
	 * @param _readermode
	 *            new TELID reader mode.
	 * 
	 * @return true if changing the reader mode was successful, else false.
	 * 
	 * @throws MssException
	 */
	public boolean setReaderMode(ReaderModesEnum _readermode) throws MssException;

	/**
	 * This function returns the latest output data received from the reader.
	 * 
	 * @return Received data in byte array format, or null if no data was received or available at all.
	 */
	public byte[] receiveOutputData();

	/**
	 * This function returns the latest output data received from the reader.
	 * 
	 * @param _clear
	 *            If true, clear internal receive buffer before waiting for new data.<br>
	 * @return Received data in byte array format, or null if no data was received or available at all.
	 */
	public byte[] receiveOutputData(boolean _clear);

	/**
	 * Sends given binary data to the reader.
	 * 
	 * @param _data
	 *            Bytes to send to reader.
	 * @param _reply
	 *            Should reader reply with ACK?
	 * @return true if command successful, else false.
	 * @throws MssException
	 */
	public boolean sendScriptData(byte[] _data, boolean _reply) throws MssException;

	/**
	 * Reads TELID customer memory.
	 * 
	 * @return Contents of customer memory block as array of bytes.
	 * @throws MssException
	 */
	public byte[] readCustomUserMemory() throws MssException;

	/**
	 * Writes data into TELID customer memory.
	 * 
	 * @param _data
	 *            Bytes to be programmed into TELIDs customer memory.
	 * @return False if data could not be programmed, else true.
	 * @throws MssException
	 */
	public boolean programCustomUserMemory(byte[] _data) throws MssException;
};
