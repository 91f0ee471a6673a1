/*
 * Drives a serial link to a reader: a background thread polls the port, splits incoming text into
 * messages and passes each one to the registered callback. A message that parses as a heartbeat
 * ("H" or "26S" followed by hex) updates the current reader ID and is reported as a
 * ReaderHeartbeat. Any other message is reported as RawDataReceived, but only after a heartbeat
 * has been seen. In protocol mode each frame from the port is one message; otherwise messages are
 * cut from a running text buffer using the prefix and suffix markers. openCommunicationPort starts
 * the flow, and closeCommunicationPort stops the thread and silences the callback.
 */
package de.renrator.spc_control;

import de.renrator.InternalDev;
import de.renrator.communication.WINSER;
import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;

import java.util.regex.Pattern;

public class SpcInterfaceControl {
	/**
	 * This is the callback that events actually go to. closeCommunicationPort sets it to null, and
	 * openCommunicationPort restores it from registeredCallback.
	 */
	private SpcInterfaceCallback callback;
	private SpcInterfaceCallback registeredCallback;
	private CommunicationInterface communicationInterface;
	/**
	 * Raw data is only forwarded once this is true. Only parseHeartbeat sets it, and nothing here
	 * sets it back to false, so it stays true across a close and reopen.
	 */
	private boolean heartbeatSeen = false;
	/**
	 * Used only in text mode, by the receive thread. It holds text that is not yet a complete
	 * message until its suffix arrives.
	 */
	private String receiveBuffer = "";
	/**
	 * It is -1 until a heartbeat parses. After that it holds the ID from the most recent
	 * heartbeat, which is attached to each raw message.
	 */
	private int readerID = -1;
	/**
	 * It is volatile because closeCommunicationPort sets it on the caller's thread while the
	 * receive thread polls it.
	 */
	private volatile boolean stopRequested = false;
	private ReceiveThread receiveThread = null;
	private boolean useProtocol;
    /**
     * In protocol mode an empty marker is simply not stripped. In text mode an empty prefix
     * switches to suffix-only splitting.
     */
    private String dataPrefix = ":";
    private String dataSuffix = "@";
	private final String portName;
	
	/**
	 * A true _useProtocol sends requests through Reader_v4 and leaves the port's protocol check
	 * enabled.
	 */
	public SpcInterfaceControl(SpcInterfaceCallback _callback, int _portType, String _portName, boolean _useProtocol) {
		callback = _callback;
		registeredCallback = _callback;
		// Kept per instance, so openCommunicationPort connects to this port even when another
		// instance was made for another one.
		GlobalParameters.mPortName = _portName;
		portName = _portName;
		useProtocol = _useProtocol;
		communicationInterface = new WINSER(_portType);
		communicationInterface.setDisableProtocolCheck(!useProtocol);
	}
	/**
	 * This behaves like the four-argument constructor with protocol mode off.
	 */
	public SpcInterfaceControl(SpcInterfaceCallback _callback, int _portType, String _portName) {
		callback = _callback;
		registeredCallback = _callback;
		GlobalParameters.mPortName = _portName;
		portName = _portName;
		useProtocol = false;
		communicationInterface = new WINSER(_portType);
		communicationInterface.setDisableProtocolCheck(!useProtocol);
	}

    /**
     * @param _prefix the _prefix to set
     */
    public void setDataPrefix(String _prefix) {
        // The receive thread reads this for each chunk, so a new value applies from the next chunk
        // it processes.
        dataPrefix = _prefix;
    }
    public String getDataPrefix() {
        return dataPrefix;
    }
    /**
     * @param _sufix the _sufix to set
     */
    public void setDataSuffix(String _sufix) {
        dataSuffix = _sufix;
    }
    public String getDataSuffix() {
        return dataSuffix;
    }

	public boolean getIsCommunicationPortOpen(){
		if (communicationInterface != null)
			return communicationInterface.isConnected();
		else
			return false;
	}
	
	public boolean getIsCommunicationPortOpening(){
		if(communicationInterface != null)
			return communicationInterface.isConnecting();
		else
			return false;
	}

	/**
	 * Restores the callback, connects, then tells any earlier receive thread to stop and starts a
	 * new one. If connect throws, no new thread is started.
	 */
	public void openCommunicationPort() throws MssException{
		if(communicationInterface != null) {
			stopRequested = false;
			callback = registeredCallback;
			communicationInterface.connect(portName);
			
			// The old thread only sees this at its next loop check, so it may still handle one
			// more chunk.
			if(receiveThread != null)
				receiveThread.running = false;
			receiveThread = new ReceiveThread();
			receiveThread.start();
		}
	}
	public void closeCommunicationPort(){
		// The callback is cleared first so no event reaches the caller during or after disconnect.
		// Opening the port again restores it.
		callback = null;
		// The receive thread exits on its next pass. After disconnect it would also exit through
		// its isConnected check.
		stopRequested = true;
		if(communicationInterface != null) {
			communicationInterface.disconnect();
		}
	}
	public CommunicationInterface getCommunicationHandle(){
		return communicationInterface;
	}

	/**
	 * Null or empty requests are ignored. In text mode a '~' is prepended only if it is missing:
	 * "ABC" is sent as "~ABC", and "~ABC" is sent unchanged. The bytes use the platform default
	 * charset.
	 */
	public void sendSpcRequest(String _spcRequest) throws MssException {
		if(_spcRequest == null) return;
		if(_spcRequest.isEmpty()) return;
		byte[] spcBytes = _spcRequest.getBytes();
		
		if(useProtocol)
			Reader_v4.sendSpcTrigger(communicationInterface, spcBytes);
		else {
			if(spcBytes == null) return;
			byte[] triggerBytes;
			if(spcBytes[0] != '~') {
				triggerBytes = new byte[spcBytes.length +1];
				triggerBytes[0] = '~';
				System.arraycopy(spcBytes, 0, triggerBytes, 1, spcBytes.length);
			}
			else
				triggerBytes = spcBytes;
			communicationInterface.sendOnly(triggerBytes, false);
		}
	}

    /**
     * Returns true only when the message starts with a heartbeat tag and its hex payload converts
     * to bytes. In that case it stores the reader ID, notifies the callback and opens the gate for
     * raw data. Example: if the payload of "26S010203" converts to 01 02 03, the reader ID is
     * 0x030201. A payload that fails to convert is logged and gives false, so the caller treats it
     * as raw data.
     */
    private boolean parseHeartbeat(String _data) {
		//#########################################  Parse RealHeartbeat #################################################
		if(_data.startsWith("H")) {
			try {
				byte[] heartbeatBytes = HelperFunctions.hexStrToBytes(_data.substring(1));
				if(heartbeatBytes == null) return false;
				ReaderHeartbeat rb = new ReaderHeartbeat(heartbeatBytes);
				// readerID is set before heartbeatSeen, so raw data is never tagged with the
				// starting value of -1.
				readerID = rb.getReaderID();
				if(callback != null)
					callback.spcReaderHeartbeatReceived(rb);
				heartbeatSeen = true;
				return true;
			}catch(Exception e) {
				InternalDev.devLog(e);
			}
		}
		if(_data.startsWith("26S")) {
			try {
				byte[] heartbeatBytes = HelperFunctions.hexStrToBytes(_data.substring(3));
				if(heartbeatBytes == null) return false;
				ReaderHeartbeat rb = new ReaderHeartbeat(heartbeatBytes);
				readerID = rb.getReaderID();
				if(callback != null)
					callback.spcReaderHeartbeatReceived(rb);
				heartbeatSeen = true;
				return true;
			}catch(Exception e) {
				InternalDev.devLog(e);
				return false;
			}
		}
		//#########################################  Parse RealHeartbeat END ##############################################

		return false;
    }

    /**
     * Turns one received chunk into zero or more messages, and sends each through parseHeartbeat
     * or the raw-data callback. _this is always the enclosing instance passed in by ReceiveThread.
     */
    private void processReceivedData(SpcInterfaceControl _this, byte[] _receiveBytes) {
        //####### process spc data (only protocol) #######
        if(_this.useProtocol) {
            String receiveString;
            receiveString = new String(_receiveBytes);
            // In protocol mode the whole chunk is one message, with the prefix and suffix each
            // stripped once if present. Example: ":H0102@" becomes "H0102".
            if(_this.dataPrefix.length() > 0) {
				if(receiveString.startsWith(_this.dataPrefix))
					receiveString = receiveString.substring(_this.dataPrefix.length());
			}
            if(_this.dataSuffix.length() > 0) {
                if(receiveString.endsWith(_this.dataSuffix))
					receiveString = receiveString.substring(0,receiveString.length() - _this.dataSuffix.length());
            }
			// Messages that are not heartbeats and arrive before the first heartbeat are dropped.
			if(!parseHeartbeat(receiveString)){
				// The callback is copied to a local so that a concurrent close cannot set it to
				// null between the check and the call.
				SpcInterfaceCallback cb = _this.callback;
				if(heartbeatSeen && (cb != null))
					cb.spcRawDataReceived(new RawDataReceived(readerID, receiveString));
			}
        }
        else {//extract data ourselves
            if(_this.receiveBuffer.length() > 1932735282)
				_this.receiveBuffer = _this.receiveBuffer.substring(1932735281);
            // The chunk is appended as text, so a message split across chunks is joined here
            // before it is cut out.
            _this.receiveBuffer += new String(_receiveBytes);

            if(_this.dataPrefix.length() > 0) { //if we use prefixes, get only the data after the prefix
                // If no prefix appears anywhere in the buffer, all buffered text is discarded;
                // only text from a prefix onward is kept.
                if(_this.receiveBuffer.indexOf(_this.dataPrefix) < 0) {
                    _this.receiveBuffer = "";
                    return;
                }
                String parts[];
                // Pattern.quote makes the prefix match literally, so markers such as "." or "|"
                // are not read as regex. split drops trailing empty parts.
                parts = _this.receiveBuffer.split(Pattern.quote(_this.dataPrefix));
                // A single part means the only prefix is at the end. For example, "ab@:" splits
                // into ["ab@"], so "ab" is reported and the buffer keeps ":" for the next message.
                if(parts.length == 1) {
					int idxSufix = parts[0].indexOf(_this.dataSuffix);
                    // Requiring idxSufix > 0 skips both a missing suffix and an empty message, and
                    // that text stays in the buffer.
                    if(idxSufix > 0) {
						_this.receiveBuffer = _this.receiveBuffer.substring(parts[0].length());
						if(!parseHeartbeat(parts[0].substring(0,idxSufix))){
							SpcInterfaceCallback cb = _this.callback;
							if(heartbeatSeen && (cb != null))
								cb.spcRawDataReceived(new RawDataReceived(readerID, parts[0].substring(0,idxSufix)));
						}
					}
                }
                else {
                    //skip an empty first part caused by a leading prefix
                    for(int idxParts = 0;idxParts < parts.length;idxParts++) {
						// Example: ":ab@:cd" splits into ["", "ab@", "cd"]. The empty first part
						// is skipped, "ab" is reported, and the buffer is cut by 3+1 chars to
						// ":cd", where "cd" waits for its suffix.
						if(!((idxParts == 0) && (_this.receiveBuffer.startsWith(_this.dataPrefix)) && (parts[idxParts].length() == 0))) {
							int idxSufix = parts[idxParts].indexOf(_this.dataSuffix);

							if(idxSufix > 0) {

								// This removes the part plus one prefix from the front of the
								// buffer. If that length reaches the end, the buffer is emptied
								// instead: for ":abc@", 4+1 is not less than 5, so the buffer
								// becomes "".
								if(parts[idxParts].length() + _this.dataPrefix.length() < _this.receiveBuffer.length())
									_this.receiveBuffer = _this.receiveBuffer.substring(parts[idxParts].length() + _this.dataPrefix.length());
								else
									_this.receiveBuffer = "";

								if(!parseHeartbeat(parts[idxParts].substring(0,idxSufix))){
									SpcInterfaceCallback cb = _this.callback;
									if(heartbeatSeen && (cb != null))
										cb.spcRawDataReceived(new RawDataReceived(readerID, parts[idxParts].substring(0,idxSufix)));
								}
							}
						}
                    }
                }
            }
            else { //if we don't use prefixes we just search for suffixes
                // Without a prefix, every text before a suffix is one message. Example: "a@b@c"
                // reports "a" and "b" and keeps "c" until its suffix arrives. An empty message
                // before a suffix is skipped.
                int idxFirstSufix = _this.receiveBuffer.indexOf(_this.dataSuffix);
                // The length check is needed because indexOf of an empty suffix is always 0, which
                // would loop forever. With an empty suffix, nothing is parsed.
                while(idxFirstSufix >= 0 && _this.dataSuffix.length() > 0){
					if(idxFirstSufix > 0 && !parseHeartbeat(_this.receiveBuffer.substring(0,idxFirstSufix))) {
						SpcInterfaceCallback cb = _this.callback;
						if (heartbeatSeen && (cb != null))
							cb.spcRawDataReceived(new RawDataReceived(readerID, _this.receiveBuffer.substring(0, idxFirstSufix)));
					}
					if(idxFirstSufix + _this.dataSuffix.length() < _this.receiveBuffer.length())
						_this.receiveBuffer = _this.receiveBuffer.substring(idxFirstSufix + _this.dataSuffix.length());
					else
						_this.receiveBuffer = "";

					idxFirstSufix = _this.receiveBuffer.indexOf(_this.dataSuffix);
                }
            }
        }
    }
    /**
     * A polling loop that handles all reading. Once running is false, an instance never resumes,
     * so openCommunicationPort starts a new thread each time.
     */
    private final class ReceiveThread extends Thread {
        private SpcInterfaceControl _this;
        /**
         * It is volatile so that openCommunicationPort can stop an old thread from another thread.
         */
        volatile boolean running = true;

        private ReceiveThread(){
            super();
            _this = SpcInterfaceControl.this;
        }

        @Override
        public final void run(){
            byte[] receiveBytes = null;
            // Each pass checks, in order: a stop request, a missing interface, a port still
            // connecting (wait 200 ms and retry), and a port that is not connected (exit).
            while(running) { //runs until stopped or disconnected
                if(_this.stopRequested) {
                    running = false;
                    continue;
                }
                if(_this.communicationInterface == null) {
                    running = false;
                    continue;
                }

                // While the port is still connecting, the thread waits instead of exiting;
                // otherwise the isConnected check below would end it before the link is up.
                if(_this.communicationInterface.isConnecting()) {
                    try{
                        Thread.sleep(200);
                    }catch(Exception e) {
                        InternalDev.devLog(e);
                    }
                    continue;
                }
                if(!_this.communicationInterface.isConnected()){
                    running = false;
                    continue;
                }
                //####### get raw bytes from communicationInterface (whole protocol response) #######
                receiveBytes = _this.communicationInterface.receiveOnly(false);
                // A null result is skipped, and the loop goes straight to the 100 ms pause.
                if(receiveBytes != null) {

                    if(_this.useProtocol) {
                        //####### extract protocol data and check result #######
                        int result = RFIDFunctions_v4.mProtocol_v4.getResultByte(receiveBytes);
                        // Frames with a nonzero result byte are dropped; only a result of 0 passes
                        // its data bytes on.
                        if(result == 0){
							byte[] dataBytes = RFIDFunctions_v4.mProtocol_v4.getDataBytes(receiveBytes);
                            processReceivedData(_this, dataBytes);
                        }
                    }
                    else
                        processReceivedData(_this, receiveBytes);
                }
                try {
                    // This pause sets the polling rate and keeps the loop from spinning.
                    Thread.sleep(100);
                }catch(Exception e) {
                    InternalDev.devLog(e);
                }
            }
        }
    }
}
