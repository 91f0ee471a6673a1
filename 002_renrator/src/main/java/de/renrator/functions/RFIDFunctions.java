package de.renrator.functions;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.WINSER;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

/**
 * RFIDFunctions dispatches each call to the RFIDFunctions_v4/3000/LEGIC implementation
 * selected by the current protocol type.
 *
 */
public class RFIDFunctions implements RFIDFunctionsInterface
{
    /**
     * One connection is shared by all three protocol implementations, so switching the protocol
     * type needs no reconnect.
     */
    private CommunicationInterface communication;
    private RFIDFunctions_3000 functions3000;
    private RFIDFunctions_v4 functionsV4;
    private RFIDFunctions_LEGIC functionsLegic;

    /**
     * Set only after connect returns without throwing. Until then isConnected and isConnecting
     * report false, whatever the port's state.
     */
    private boolean	initialized = false;

    /**
     * The constructor of RFIDFunctions with the communication port type to use
     *
     * @param _portType the type of communication port to use
     */
    public RFIDFunctions(int _portType)
    {
        // Each implementation gets this same WINSER, so they all talk through one port and one set
        // of settings.
        communication = new WINSER(_portType);
        functions3000 = new RFIDFunctions_3000(communication);
        functionsV4 = new RFIDFunctions_v4(communication);
        functionsLegic = new RFIDFunctions_LEGIC(communication);
    }

    /**
     * Function to initialize the communication.
     *
     * @throws MssException
     */
    @Override
    public void initialize() throws MssException
    {
        if (communication != null) {
            // The port name is read at connect time, so setPortName must come before initialize. A
            // later change only affects the next connect. If connect throws, initialized keeps its
            // old value.
            communication.connect(GlobalParameters.mPortName);

            initialized = true;
        }
    }

    /**
     * Function to terminate the communication.
     */
    @Override
    public void terminate()
    {
        if (communication != null) {
            communication.disconnect();

            // Cleared after disconnect so the status queries report false until the next
            // initialize.
            initialized = false;
        }
    }

    /**
     * Function to get the communication handle
     *
     * @return the communication handle
     */
    @Override
    public CommunicationInterface getCommunicationHandle() { return communication; }

    /**
     * Function to check if the communication is connected
     *
     * @return true if connected, or false if not connect
     */
    @Override
    public boolean isConnected() {
        // Both the handle and a completed initialize are required before the port itself is asked.
        if ( (communication != null) && initialized ) {
            return communication.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Function to check if the communication is connecting
     *
     * @return true if is connecting, or false if not
     */
    @Override
    public boolean isConnecting() {
        if ( (communication != null) && initialized ) {
            return communication.isConnecting();
        } else {
            return false;
        }
    }

    /**
     * Function to set the name of the port to communication with the reader
     *
     * @param name the name of the port to use
     */
    @Override
    public void setPortName(String name) {
        // Stored in a static field, so the name is shared by every RFIDFunctions instance in the
        // process.
        GlobalParameters.mPortName = name;
    }

    /**
     * Function to get the name of the port used by the communication
     *
     * @return the name of the port
     */
    @Override
    public String getPortName() {
        return GlobalParameters.mPortName;
    }

    /**
     * Function to get the timeout used by the communication
     *
     * @return the timeout
     */
    @Override
    public int getTimeout() {
        return GlobalParameters.mFunctionsTimeout;
    }

    /**
     * Function to set the timeout used by the communication
     *
     * @param _timeout the timeout
     */
    @Override
    public void setTimeout(int _timeout) {
        // Only stored globally. Nothing in this class forwards it to the connection.
        GlobalParameters.mFunctionsTimeout = _timeout;
    }

    /**
     * Function to get the specified system mask
     *
     * @return the mask
     */
    @Override
    public long getSystemMask() {
        return GlobalParameters.mSystemMask;
    }

    /**
     * Function to set the system mask
     *
     * @param mask the mask
     */
    @Override
    public void setSystemMask(long mask) {
        GlobalParameters.mSystemMask = mask;
    }

    /**
     * Function to get the interface type (Frequency)
     *
     * @return the interface type (Frequency)
     */
    @Override
    public int getInterfaceType() {
        return GlobalParameters.mInterfaceType;
    }

    /**
     * Function to set the interface type (Frequency).
     *
     * @param frequency the interface type (Frequency)
     */
    @Override
    public void setInterfaceType(int frequency) {
        GlobalParameters.mInterfaceType = frequency;
    }

    /**
     * Function to get the protocol type (firmware type)
     *
     * @return the firmware type
     */
    @Override
    public int getProtocolType() {
        return GlobalParameters.mProtocolType;
    }

    /**
     * Function to set the protocol to use
     *
     * @param protocol the protocol type
     */
    @Override
    public void setProtocolType(int protocol)
    {
        // Stored before the baud rate changes. Every dispatching method below reads this global on
        // each call, so the switch affects all instances immediately.
        GlobalParameters.mProtocolType = protocol;

        if ((communication != null)) {
            // 4098 selects the LEGIC implementation at 115200 baud. Every other value, including
            // unsupported ones, sets 57600.
            if (GlobalParameters.mProtocolType == 4098 ) {
                communication.setBaudrate(115200);
            } else {
                communication.setBaudrate(57600);
            }
        }
    }

    /**
     * Function to activate/deactivate the reader Auto-off mode.
     *
     * @param value    the Auto-off value
     * @return true if the operation succeeded, or otherwise
     */
    @Override
    public boolean setAutoOff(int value)
    {
        // This is the dispatch pattern used below. 3, 4 and 4098 pick an implementation, and any
        // other protocol type returns false, null or 0 without contacting the reader or throwing.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.setAutoOff(value);

            case 4:
                return functionsV4.setAutoOff(value);

            case 4098:
                return functionsLegic.setAutoOff(value);

            default:
                return false;
        }
    }

    /**
     * Function to set the page number.
     *
     * @param page the page number
     */
    @Override
    public void setPage(int page) {
        GlobalParameters.mPage = page;
    }

    /**
     * Function to get the page number.
     *
     * @return the page number
     */
    @Override
    public int getPage() {
        return GlobalParameters.mPage;
    }

    /**
     * This function is used to get the parameters of the tag
     *
     * @return the current connected TAG parameters string
     */
    @Override
    public String getTagParameters()
    {
        // Returns null for an unknown protocol type, so callers must check before using the
        // string.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.getTagParameters();

            case 4:
                return functionsV4.getTagParameters();

            case 4098:
                return functionsLegic.getTagParameters();

            default:
                return null;
        }
    }

    /**
     * Function to get the maximum TAG memory length
     *
     * @return the maximum TAG memory length
     */
    @Override
    public int getTagMaxLength()
    {
        // Here 0 can mean an unknown protocol type, not only an empty tag.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.getTagMaxLength();

            case 4:
                return functionsV4.getTagMaxLength();

            case 4098:
                return functionsLegic.getTagMaxLength();

            default:
                return 0;
        }
    }

    /**
     * Function to read the Reader ID
     *
     * @return ReaderIDInfo structure object
     */
    @Override
    public ReaderIDInfo readReaderID()
    {
        // null signals an unknown protocol type.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.readReaderID();

            case 4:
                return functionsV4.readReaderID();

            case 4098:
                return functionsLegic.readReaderID();

            default:
                return null;
        }
    }

    /**
     * Function to identify the connected transponder.
     *
     * @return the UID of the found transponder
     * @throws MssException
     */
    @Override
    public byte[] identify() throws MssException
    {
        // An unknown protocol type yields null rather than an exception, so null alone does not
        // mean no transponder was found.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.identify();

            case 4:
                return functionsV4.identify();

            case 4098:
                return functionsLegic.identify();

            default:
                return null;
        }
    }

    /**
     * Function to read a byte array from the specified position
     *
     * @param UID     byte array representation of the UID
     * @param from    start position
     * @param length  length of data to read
     * @return  the read array
     * @throws MssException
     */
    @Override
    public byte[] readBytes(byte[] UID, int from, int length) throws MssException
    {
        // UID, start and length are not checked here, so any validation is left to the chosen
        // implementation.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.readBytes(UID, from, length);

            case 4:
                return functionsV4.readBytes(UID, from, length);

            case 4098:
                return functionsLegic.readBytes(UID, from, length);

            default:
                return null;
        }
    }

    /**
     * Function to write a byte array to the specified position
     *
     * @param UID  byte array representation of the UID
     * @param from the start position, where to write the data
     * @param data what to write at the specified position
     * @param lock lock flag passed to the protocol implementation
     * @return true if the operation was successful, or false if not
     * @throws MssException
     */
    @Override
    public boolean writeBytes(byte[] UID, int from, byte[] data, boolean lock) throws MssException
    {
        // false is returned both for an unknown protocol type and for a failed write reported by
        // the implementation.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.writeBytes(UID, from, data, lock);

            case 4:
                return functionsV4.writeBytes(UID, from, data, lock);

            case 4098:
                return functionsLegic.writeBytes(UID, from, data, lock);

            default:
                return false;
        }
    }

    /**
     * Function to get the sensor data according to the sensor type chosen
     *
     * @param sensorType the type of sensor to use
     * @return the sensor data
     * @throws MssException
     */
    @Override
    public TELIDSensorInfo getSensorData(int sensorType) throws MssException
    {
        // The sensor type is passed through unchecked. An unknown protocol type returns null.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.getSensorData(sensorType);

            case 4:
                return functionsV4.getSensorData(sensorType);

            case 4098:
                return functionsLegic.getSensorData(sensorType);

            default:
                return null;
        }
    }

    /**
     * Function to get the current reader work mode
     *
     * @return ReaderModeInfo structure object or null
     * @throws MssException
     */
    @Override
    public ReaderModeInfo getReaderMode() throws MssException
    {
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.getReaderMode();

            case 4:
                return functionsV4.getReaderMode();

            case 4098:
                return functionsLegic.getReaderMode();

            default:
                return null;
        }
    }

    /**
     * Function to set the reader work mode
     *
     * @param _mode mode to set
     * @return true if the operation succeeded, or false if not
     * @throws MssException
     */
    @Override
    public boolean setReaderMode(ReaderModesEnum _mode) throws MssException
    {
        // false for an unknown protocol type. Otherwise the implementation's result is passed
        // through.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.setReaderMode(_mode);

            case 4:
                return functionsV4.setReaderMode(_mode);

            case 4098:
                return functionsLegic.setReaderMode(_mode);

            default:
                return false;
        }
    }

    /**
     * Function to receive only data sent from the reader without sending anything first
     *
     * @return byte array of the output data
     */
    @Override
    public byte[] receiveOutputData()
    {
        byte[] response;

        // Passes true to clear the receive buffer first. A null from receiveOnly returns null, and
        // an empty array would fail when byte 0 is read.
        if ( (response = communication.receiveOnly(true)) != null )
        {
            // the first byte selects the protocol used to decode the response
            switch (response[0]) {
                // This choice ignores mProtocolType. 1 selects the 3000 decoder and 2 the v4
                // decoder.
                case 1:
                    // A non-zero result byte gives null, the same value as no response, so callers
                    // cannot tell a reader error from silence.
                    if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0) {
                        return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
                    }
                    break;

                case 2:
                    if (RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0) {
                        return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
                    }
                    break;

                // Every other first byte, including unknown ones, is decoded as LEGIC.
                default:
                    if (RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(response) == 0)
                    {
                        return RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(response);
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * Function to receive only data sent from the reader without sending anything first
     *
     * @param _clearBuffer	flag passed to the communication to clear the receive buffer
     *
     * @return byte array of the output data
     */
    @Override
    public byte[] receiveOutputData(boolean _clearBuffer)
    {
        byte[] response;

        // Decoding matches receiveOutputData(), except that the caller chooses whether the buffer
        // is cleared first.
        if ( (response = communication.receiveOnly(_clearBuffer)) != null )
        {
            // the first byte selects the protocol used to decode the response
            switch (response[0]) {
                case 1:
                    if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0) {
                        return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
                    }
                    break;

                case 2:
                    if (RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0) {
                        return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
                    }
                    break;

                default:
                    if (RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(response) == 0)
                    {
                        return RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(response);
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * Function to send script data to the reader and handle its response.
     *
     * @param _scriptData the script data to send.
     * @param _useProtocol flag to specify if to use Protocol functions or not.
     * @return true if all was successfully transmitted and response received, or otherwise.
     * @throws MssException
     */
    @Override
    public boolean sendScriptData(byte[] _scriptData, boolean _useProtocol) throws MssException
    {
        // Returns false for an unknown protocol type without sending any script bytes.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.sendScriptData(_scriptData, _useProtocol);

            case 4:
                return functionsV4.sendScriptData(_scriptData, _useProtocol);

            case 4098:
                return functionsLegic.sendScriptData(_scriptData, _useProtocol);

            default:
                return false;
        }
    }

    /**
     * Function to read the custom user memory
     *
     * @return the data array of the custom user memory
     * @throws MssException
     */
    @Override
    public byte[] readCustomUserMemory() throws MssException
    {
        // null signals an unknown protocol type here as well.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.readCustomUserMemory();

            case 4:
                return functionsV4.readCustomUserMemory();

            case 4098:
                return functionsLegic.readCustomUserMemory();

            default:
                return null;
        }
    }

    /**
     * Function to program the custom user memory with the specified data array
     *
     * @param _customUserMemory the data array to program the custom user memory with
     * @return true if the operation was successful, or false if not
     * @throws MssException
     */
    @Override
    public boolean programCustomUserMemory(byte[] _customUserMemory) throws MssException
    {
        // An unknown protocol type returns false before anything is programmed.
        switch (GlobalParameters.mProtocolType)
        {
            case 3:
                return functions3000.programCustomUserMemory(_customUserMemory);

            case 4:
                return functionsV4.programCustomUserMemory(_customUserMemory);

            case 4098:
                return functionsLegic.programCustomUserMemory(_customUserMemory);

            default:
                return false;
        }
    }
}
