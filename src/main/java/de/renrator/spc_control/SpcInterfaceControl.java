package de.renrator.spc_control;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;

import java.util.regex.Pattern;

/**
 * Class for retrieving SPC data over a communication port. <br><br>
 * The data retrieved is passed along via the callback on a organized way. <br>
 * The following types of data get returned: <br>
 * - Reader ID <br>
 * - Battery status <br>
 * - Raw data (all data that does not get interpreted) <br><br>
 * This control is also able to send SPC requests to the reader.
 */
public class SpcInterfaceControl {
    private final CommunicationInterface commInterface;

    /**
     * Indicates if a valid reader answer has been received
     */
    private boolean readerDetected;
    /**
     * Holds all received SPC data
     */
    private String receiveBuffer;
    /**
     * ID of the connected reader
     */
    private int readerId;
    /**
     * SPC packet data prefix
     */
    private String dataPrefix;
    /**
     * SPC packet data suffix
     */
    private String dataSuffix;
    /**
     * Flag to cancel polling thread
     */
    private volatile boolean closed;
    /**
     * Task that runs in the background to poll the reader for new SPC data
     */
    private PollingThread pollingThread;
    /**
     * True if the SPC data is exchanged using the reader protocol
     */
    private final boolean useProtocol;
    /**
     * Port name given at construction, opened by openCommunicationPort
     */
    private final String portName;
    /**
     * Object that is responsible to communicate with the main application
     */
    private SpcInterfaceCallback callback;
    /**
     * Callback given at construction, set again when the port is reopened
     */
    private final SpcInterfaceCallback appCallback;
    /**
     * Lock guarding the pending request
     */
    private final Object sendLock;
    /**
     * Request waiting to be sent by the polling thread
     */
    private byte[] pendingRequest;

    /**
     * Setting _useProtocol to false turns off the handler's reply check. openCommunicationPort
     * connects to _portName, also when another instance was made for another port.
     */
    public SpcInterfaceControl(Context _appContext,

                               SpcInterfaceCallback _callback,
                               int _portType,
                               String _portName,
                               boolean _useProtocol) {
        /**
         * Indicates if a valid reader answer has been received
         */
        readerDetected = false;

        /**
         * Holds all received SPC data
         */
        receiveBuffer = "";

        /**
         * ID of the connected reader
         */
        readerId = -1;

        /**
         * SPC packet data prefix
         */
        dataPrefix = ":";

        /**
         * SPC packet data suffix
         */
        dataSuffix = "@";

        /**
         * Flag to cancel polling thread
         */
        closed = false;

        /**
         * Task that runs in the background to poll the reader for new SPC data
         */
        pollingThread = null;

        /**
         * Lock guarding the pending request
         */
        sendLock = new Object();

        callback = _callback;
        appCallback = _callback;
        GlobalParameters.mPortName = _portName;
        portName = _portName;
        useProtocol = _useProtocol;
        commInterface = new AND_CommHandler(_appContext, _portType);
        commInterface.setTimeout(500);
        commInterface.setDisableProtocolCheck(!_useProtocol);
    }

    /**
     * Raw mode only: useProtocol is false and the reply check is disabled. Unlike the other
     * constructor, this one sets no timeout.
     */
    public SpcInterfaceControl(Context _appContext,

                               SpcInterfaceCallback _callback,
                               int _portType,
                               String _portName) {
        /**
         * Indicates if a valid reader answer has been received
         */
        readerDetected = false;

        /**
         * Holds all received SPC data
         */
        receiveBuffer = "";

        /**
         * ID of the connected reader
         */
        readerId = -1;

        /**
         * SPC packet data prefix
         */
        dataPrefix = ":";

        /**
         * SPC packet data suffix
         */
        dataSuffix = "@";

        /**
         * Flag to cancel polling thread
         */
        closed = false;

        /**
         * Task that runs in the background to poll the reader for new SPC data
         */
        pollingThread = null;

        /**
         * Lock guarding the pending request
         */
        sendLock = new Object();
        callback = _callback;
        appCallback = _callback;
        GlobalParameters.mPortName = _portName;
        portName = _portName;
        useProtocol = false;
        commInterface = new AND_CommHandler(_appContext, _portType);
        commInterface.setDisableProtocolCheck(true);
    }

    /**
     * Sets the prefix string of the answer packets.
     *
     * @param _prefix Set data prefix (default is ':')
     */
    public void setDataPrefix(String _prefix) {
        dataPrefix = _prefix;
    }

    /**
     * Gets the prefix string of the answer packets.
     *
     * @return default is ':'
     */
    public String getDataPrefix() {
        return dataPrefix;
    }

    /**
     * Sets the suffix string of the answer packets.
     *
     * @param _suffix Set data suffix (default is '@')
     */
    public void setDataSuffix(String _suffix) {
        dataSuffix = _suffix;
    }

    /**
     * Gets the suffix string of the answer packets.
     *
     * @return default is '@'
     */
    public String getDataSuffix() {
        return dataSuffix;
    }

    /**
     * @return TRUE if the communication port is open and useable
     */
    public boolean getIsCommunicationPortOpen() {
        if (commInterface != null) {
            return commInterface.isConnected();
        }
        return false;
    }

    /**
     * @return TRUE if the communication port is in opening state
     */
    public boolean getIsCommunicationPortOpening() {
        if (commInterface != null) {
            return commInterface.isConnecting();
        }
        return false;
    }

    /**
     * Function to open communication port and start the polling thread.
     *
     * @throws MssException when open fails
     */
    public void openCommunicationPort() throws MssException {
        if (commInterface != null) {
            // Reset before starting so that a new polling thread does not exit at once after an
            // earlier close.
            closed = false;
            callback = appCallback;
            commInterface.connect(portName);
            // The earlier thread is only flagged to stop. It exits on its next pass, so only the
            // new thread keeps polling.
            if (pollingThread != null) {
                pollingThread.running = false;
            }
            pollingThread = new PollingThread();
            pollingThread.start();
        }
    }

    /**
     * Function to close communication port.
     */
    public void closeCommunicationPort() {
        // The callback is dropped first so nothing reaches the app after closing. The polling
        // thread ends on its next pass once it sees closed.
        callback = null;
        closed = true;
        if (commInterface != null) {
            commInterface.disconnect();
        }
    }

    /**
     * Function to get the internal CommunicationInterface object created by the SPC control.
     *
     * @return Internal CommunicationInterface object
     */
    public CommunicationInterface getCommunicationHandle() {
        return commInterface;
    }

    /**
     * Null and empty strings are ignored. getBytes uses the platform default charset.
     */
    public void sendSpcRequest(String _spcRequest) {
        if (_spcRequest == null) {
            return;
        }
        if (_spcRequest.isEmpty()) {
            return;
        }
        sendSpcRequest(_spcRequest.getBytes());
    }

    /**
     * Nothing is sent here. The request is stored for the polling thread, and a request not yet
     * picked up is overwritten by a newer one. In protocol mode a null argument clears the pending
     * request. In raw mode a null argument is ignored.
     */
    public void sendSpcRequest(byte[] _spcRequestBytes) {
        if (useProtocol) {
            synchronized (sendLock) {
                pendingRequest = _spcRequestBytes;
            }
        } else {
            if (_spcRequestBytes != null) {
                final byte[] sendBytes;
                // A leading 0x7E is added unless it is already present, so {0x31} becomes {0x7E,
                // 0x31}.
                if (_spcRequestBytes[0] != 0x7E) {
                    sendBytes = new byte[_spcRequestBytes.length + 1];
                    sendBytes[0] = 0x7E;
                    System.arraycopy(_spcRequestBytes, 0, sendBytes, 1, _spcRequestBytes.length);
                } else {
                    sendBytes = _spcRequestBytes;
                }
                synchronized (sendLock) {
                    pendingRequest = sendBytes;
                }
            }
        }
    }

    /**
     * Replies starting with "H" or "26S" carry a heartbeat as hex after the prefix. A decoded
     * heartbeat updates readerId, notifies the callback and marks the reader as detected. Anything
     * else, or a failed decode, returns false so the caller treats the reply as raw data.
     */
    private boolean parseReply(final String _reply) {
        if (_reply.startsWith("H")) {
            try {
                byte[] hbBytes;
                if ((hbBytes = HelperFunctions.hexStrToBytes(_reply.substring(1))) != null) {
                    ReaderHeartbeat rh = new ReaderHeartbeat(hbBytes);
                    readerId = rh.getReaderID();
                    SpcInterfaceCallback cb = callback;
                    if (cb != null) {
                        cb.spcReaderHeartbeatReceived(rh);
                    }
                    readerDetected = true;
                    return true;
                }
            } catch (Exception ex) {
                //ignore, not valid
            }
        }
        if (_reply.startsWith("26S")) {
            try {
                byte[] hbBytes;
                if ((hbBytes = HelperFunctions.hexStrToBytes(_reply.substring(3))) == null) {
                    return false;
                }
                ReaderHeartbeat rh = new ReaderHeartbeat(hbBytes);
                readerId = rh.getReaderID();
                SpcInterfaceCallback cb = callback;
                if (cb != null) {
                    cb.spcReaderHeartbeatReceived(rh);
                }
                readerDetected = true;
                return true;
            } catch (Exception ex) {
                //ignore, not valid
            }
        }
        return false;
    }

    /**
     * Function to handle incoming raw data. Because the connected device is not guaranteed to
     * send always full messages it is necessary to extract packets from the data stream.
     *
     * @param _rawData The received raw data
     */
    private static void handleReceivedData(SpcInterfaceControl _sic, final byte[] _rawData) {
        if (!_sic.useProtocol) {
            if (_sic.receiveBuffer.length() > (Integer.MAX_VALUE * .9)) {
                _sic.receiveBuffer = _sic.receiveBuffer.substring(1932735281);
            }
            _sic.receiveBuffer = _sic.receiveBuffer + new String(_rawData);
            if (_sic.dataPrefix.length() > 0) {
                if (_sic.receiveBuffer.indexOf(_sic.dataPrefix) >= 0) {
                    // The prefix is quoted so regex characters in it are taken literally. Each
                    // piece is a packet body up to the first suffix.
                    String[] split = _sic.receiveBuffer.split(Pattern.quote(_sic.dataPrefix));
                    int endIndex;
                    if (split.length == 1) {
                        if ((endIndex = split[0].indexOf(_sic.dataSuffix)) > 0) {
                            _sic.receiveBuffer = _sic.receiveBuffer.substring(split[0].length());
                            if (!_sic.parseReply(split[0].substring(0, endIndex))) {
                                if (_sic.readerDetected == true) {
                                    SpcInterfaceCallback cb = _sic.callback;
                                    if (cb != null) {
                                        cb.spcRawDataReceived(new RawDataReceived(_sic.readerId, split[0].substring(0, endIndex)));
                                    }
                                }
                            }
                        }
                        return;
                    }
                    String received = _sic.receiveBuffer;
                    int pieceEnd = -_sic.dataPrefix.length();
                    for (int i = 0; i < split.length; i++) {
                        pieceEnd += _sic.dataPrefix.length() + split[i].length();
                        // Skips the empty first piece that split yields when the buffer begins
                        // with the prefix.
                        if ((i != 0) || !(_sic.receiveBuffer.startsWith(_sic.dataPrefix)) || (split[i].length() != 0)) {
                            // Pieces without a suffix after position 0 are not consumed, so an
                            // incomplete packet stays buffered until more data arrives.
                            if ((endIndex = split[i].indexOf(_sic.dataSuffix)) > 0) {
                                // The buffer is cut through the end of the piece, with whatever
                                // stood before it. For example, "x:A@:B" becomes ":B" after handling "A".
                                _sic.receiveBuffer = received.substring(pieceEnd);
                                if (!_sic.parseReply(split[i].substring(0, endIndex))) {
                                    if (_sic.readerDetected == true) {
                                        SpcInterfaceCallback cb = _sic.callback;
                                        if (cb != null) {
                                            cb.spcRawDataReceived(new RawDataReceived(_sic.readerId, split[i].substring(0, endIndex)));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                // When a prefix is set, data that contains no prefix at all is discarded.
                _sic.receiveBuffer = "";
                return;
            }
            // With an empty prefix, packets are delimited by the suffix alone. Each complete
            // packet is consumed and any trailing remainder stays buffered.
            int endIndex = _sic.receiveBuffer.indexOf(_sic.dataSuffix);
            while ((endIndex >= 0) && (_sic.dataSuffix.length() > 0)) {
                if ((endIndex > 0) && !_sic.parseReply(_sic.receiveBuffer.substring(0, endIndex))) {
                    if (_sic.readerDetected == true) {
                        SpcInterfaceCallback cb = _sic.callback;
                        if (cb != null) {
                            cb.spcRawDataReceived(new RawDataReceived(_sic.readerId, _sic.receiveBuffer.substring(0, endIndex)));
                        }
                    }
                }

                if ((endIndex + _sic.dataSuffix.length()) < _sic.receiveBuffer.length()) {
                    _sic.receiveBuffer = _sic.receiveBuffer.substring(endIndex + _sic.dataSuffix.length());
                } else {
                    _sic.receiveBuffer = "";
                }
                endIndex = _sic.receiveBuffer.indexOf(_sic.dataSuffix);
            }
        } else {
            // In protocol mode each payload is one complete packet. The prefix and suffix are
            // stripped only if present.
            String sData = new String(_rawData);
            if ((_sic.dataPrefix.length() > 0) && (sData.startsWith(_sic.dataPrefix))) {
                sData = sData.substring(_sic.dataPrefix.length());
            }
            if ((_sic.dataSuffix.length() > 0) && (sData.endsWith(_sic.dataSuffix))) {
                sData = sData.substring(0, sData.length() - (_sic.dataSuffix.length()));
            }
            if (!_sic.parseReply(sData)) {
                if (_sic.readerDetected == true) {
                    SpcInterfaceCallback cb = _sic.callback;
                    if (cb != null) {
                        cb.spcRawDataReceived(new RawDataReceived(_sic.readerId, sData));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Each pass sends at most one pending request, reads once, then sleeps 100 ms. The thread
     * exits when closed is set, when its running flag is cleared, or when the port is neither
     * connecting nor connected.
     */
    private final class PollingThread extends Thread {
		/*
			Flag to cancel polling thread
			*/
        volatile boolean running;
        private SpcInterfaceControl sic;

        {
            /**
             * Flag to cancel polling thread
             */
            running = true;
            sic = SpcInterfaceControl.this;
        }

        @Override
        public final void run() {
            byte[] receivedData;
            while (running) {
                if (sic.closed) {
                    running = false;
                } else {
                    // While the port is still connecting, wait 200 ms and retry without sending or
                    // reading.
                    if (sic.commInterface.isConnecting()) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            InternalDev.devLog(e);
                        }
                        continue;
                    }
                    if (sic.commInterface.isConnected()) {
                        try {
                            byte[] sendBuffer = null;
                            // The request is taken and cleared under the lock, so a request stored
                            // at the same moment is either sent now or kept for the next pass.
                            synchronized (sic.sendLock) {
                                sendBuffer = sic.pendingRequest;
                                sic.pendingRequest = null;
                            }
                            if (sendBuffer != null) {
                                if (sic.useProtocol) {
                                    Reader_v4.sendSpcTrigger(sic.commInterface, sendBuffer);
                                } else {
                                    sic.commInterface.sendOnly(sendBuffer, false);
                                }
                            }
                        } catch (Exception e) {
                            InternalDev.devLog(e);
                        }
                        try {
                            // A busy port is logged and the pass goes on. In protocol mode only
                            // frames with result byte 0 are passed on, and only their data bytes
                            // are handed over.
                            if ((receivedData = sic.commInterface.receiveOnly(false)) != null) {
                                if (sic.useProtocol) {
                                    if (RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0) {
                                        SpcInterfaceControl.handleReceivedData(sic, RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData));
                                    }
                                } else {
                                    SpcInterfaceControl.handleReceivedData(sic, receivedData);
                                }
                            }
                        } catch (CommunicationPortBusyException ex) {
                            InternalDev.devLog(ex);
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            InternalDev.devLog(e);
                        }
                    } else {
                        // A dropped connection ends the thread. openCommunicationPort must be
                        // called again to resume polling.
                        running = false;
                    }

                }
            }
        }
    }
}
