/*
 * Acts as a single entry point that routes RFID reader operations to one of three
 * protocol-specific helpers, all built around one shared communication handler. Most operations
 * switch on the static GlobalParameters.mProtocolType and delegate. For an unrecognised protocol
 * they return null, false or 0 without contacting the reader. Settings such as port name, timeout,
 * system mask, page and interface type live in static GlobalParameters fields, so they are shared
 * by every instance. The port name must be set before initialize, which reads it. setProtocolType
 * should run before protocol-dependent calls, because it also picks the baud rate.
 */
package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

/**
 * The RFID Functions class -- can be extended
 *
 */
public class RFIDFunctions implements RFIDFunctionsInterface {
	
	/** Communication Handler: connection and communication with the Reader */
	private final CommunicationInterface communication;
	
	/**RFID Functions for 3000-Reader  */
	private final RFIDFunctions_3000 functions3000;
	
	/**RFID Functions for v4-Reader  */
	private final RFIDFunctions_v4 functionsV4;
	
	/**RFID Functions for LEGIC-Reader models */
	private final RFIDFunctions_LEGIC functionsLegic;
	
	/** prevent from calling functions without initializing class */
	private boolean initialized = false;
	
	
	/**
	 * This constructor creates an RFID Functions object with given parameters.
	 * 
	 * @param _appContext
	 * @param _portType
	 */
	public RFIDFunctions(Context _appContext, int _portType) {		
		// The handler is created first because each of the three helpers below receives it, so all
		// of them talk through the same connection.
		communication = new AND_CommHandler(_appContext, _portType);
		
		functions3000 = new RFIDFunctions_3000(communication,_appContext);
		
		functionsV4 = new RFIDFunctions_v4(communication,_appContext);
		
		functionsLegic = new RFIDFunctions_LEGIC(communication,_appContext);
	}
	
	
	@Override
	public void initialize() throws MssException {
		// Connects using whatever port name GlobalParameters holds at this moment; if connect
		// throws, the flag below is never set.
		communication.connect(GlobalParameters.mPortName);
		
		// Set only after connect returns normally, so isConnected and isConnecting report false
		// after a failed connect.
		initialized=true;
	}
	
	@Override
	public void terminate() {
		// Clearing the flag after disconnect makes isConnected and isConnecting short-circuit to
		// false without querying the handler.
		communication.disconnect();
		initialized=false;
	}
	
	@Override
	public CommunicationInterface getCommunicationHandle() {
		return communication;
	}
	
	@Override
	public boolean isConnected() {
		// Before initialize or after terminate the handler is not asked at all.
		if(initialized) {
			return communication.isConnected();
		} else return false;
	}

	@Override
	public boolean isConnecting() {
		if(initialized) {
			return communication.isConnecting();
		} else return false;
	}
	
	@Override
	public int getPortType() {
		// Unlike isConnected, this has no initialized check and reads the handler directly.
		return communication.getPortType();
	}
	
	@Override
	public void setPortName(String name){
		// The static field is shared across instances and only takes effect at the next initialize
		// call.
		GlobalParameters.mPortName=name;
	}
	
	@Override
	public String getPortName(){
		return GlobalParameters.mPortName;
	}
	
	@Override
	public int getTimeout() {
		return GlobalParameters.mFunctionsTimeout;
	}
	
	@Override
	public void setTimeout(int _timeout) {
		// Stored globally; nothing in this class reads it back except getTimeout.
		GlobalParameters.mFunctionsTimeout=_timeout;
	}
        
        @Override
        public long getSystemMask() {
            return GlobalParameters.mSystemMask;
        }
        
	@Override
	public void setSystemMask(long mask) {
		GlobalParameters.mSystemMask=mask;
	}	
	
	@Override
	public int getInterfaceType() {
		return GlobalParameters.mInterfaceType;
	}
	
	@Override
	public void setInterfaceType(int frequency) 
	{ 
		GlobalParameters.mInterfaceType = frequency;	
	}

	@Override
	public int getProtocolType() {
		// 12290 is reported as 4098
		if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50) {
			// Callers therefore cannot tell the two LEGIC variants apart, while the dispatch
			// switches in this class still use the raw stored value.
			return ProtocolTypeEnum.Protocol_LEGIC;
		} else return GlobalParameters.mProtocolType;
	}
	
	@Override
	public void setProtocolType(int protocol) {
		// Stored before the baud rate change, so every later dispatch switch sees the new
		// protocol.
		GlobalParameters.mProtocolType=protocol;

		if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50
			||GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGIC) {
			// Both LEGIC variants use 115200 baud and the LEGIC helper is told which variant is
			// active; every other value, including unknown ones, falls to 57600.
			communication.setBaudrate(115200);
			functionsLegic.setProtocolType(GlobalParameters.mProtocolType);
		} else {
			communication.setBaudrate(57600);
		}
	}
	
	
	@Override
	public boolean setAutoOff(int value) {
		// LEGIC and LEGICOS50 share one branch by case fall-through; an unknown protocol returns
		// false without touching the reader. The same pattern repeats in the methods below.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.setAutoOff(value);
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.setAutoOff(value);
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.setAutoOff(value);
			default: return false;
		}
	}
		
	@Override
	public void setPage(int page) {
		// Stored globally; this class does not pass it to any helper.
		GlobalParameters.mPage=page;
	}
	
	@Override
	public int getPage() {
		return GlobalParameters.mPage;
	}
		
	@Override
	public String getTagParameters() {
		// Returns null when no known protocol is selected.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.getTagParameters();
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.getTagParameters();
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.getTagParameters();
			default: return null;
		}
	}

	@Override
	public int getTagMaxLength() {
		// Returns 0 when no known protocol is selected.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.getTagMaxLength();
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.getTagMaxLength();
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.getTagMaxLength();
			default: return 0;
		}
	}	
        
	@Override
	public ReaderIDInfo readReaderID() {
		// Returns null for an unknown protocol rather than throwing.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.readReaderID();
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.readReaderID();
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.readReaderID();
			default: return null;
		}
	}	
	
	@Override
	public byte[] identify() throws MssException {
		// An unknown protocol yields null rather than an exception, so callers must check for
		// null.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.identify();
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.identify();
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.identify();
			default: return null;
		}
	}

	@Override
	public byte[] readBytes(byte[] UID, int from, int length) throws MssException {
		// UID, start offset and length are passed unchanged to the selected helper.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.readBytes(UID, from, length);
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.readBytes(UID, from, length);
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.readBytes(UID, from, length);
			default: return null;
		}
	}
	
	@Override
	public boolean writeBytes(byte[] UID, int from, byte[] data, boolean lock) throws MssException {
		
		// Returns false for an unknown protocol; exceptions from the helper propagate to the
		// caller.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.writeBytes(UID, from, data, lock);
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.writeBytes(UID, from, data, lock);
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.writeBytes(UID, from, data, lock);
			default: return false;
		}
	}

	@Override
	public TELIDSensorInfo getSensorData(int sensorType) throws MssException{

		// Returns null for an unknown protocol.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.getSensorData(sensorType);
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.getSensorData(sensorType);
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.getSensorData(sensorType);
			default: return null;
		}
	}

	@Override
	public ReaderModeInfo getReaderMode() throws MssException {
		// Returns null for an unknown protocol.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.getReaderMode();
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.getReaderMode();
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.getReaderMode();
			default: return null;
		}
	}

	@Override
	public boolean setReaderMode(ReaderModesEnum _mode) throws MssException {
		// Returns false for an unknown protocol.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.setReaderMode(_mode);
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.setReaderMode(_mode);
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.setReaderMode(_mode);
			default: return false;
		}
	}

	@Override
	public byte[] receiveOutputData() {
		try {
			// Behaves like the overload below called with true.
			byte[] response = communication.receiveOnly(true);
			
			// Checked before response[0] is read, so an absent response yields null instead of an
			// exception.
			if (response == null) return null;
			
			// first byte of the response identifies the protocol
			switch(response[0]) {
				// The parser is chosen from the response itself, not from mProtocolType. For
				// example, a response starting with 2 whose result byte is 0 returns the v4 data
				// bytes, and any first byte other than 1 or 2 goes to the LEGIC parser. A nonzero
				// result byte gives null, the same as no response.
				case 1: if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response)!=0) return null;
													else return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
				case 2: if (RFIDFunctions_v4.mProtocol_v4.getResultByte(response)!=0) return null;
								else return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
				
				default: if (RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(response)!=0) return null;
					else return RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(response);
				
			}
			
		}
		catch (CommunicationPortBusyException e) {InternalDev.devLog(e); return null;}
	}

	@Override
	public byte[] receiveOutputData(boolean _clearBuffer) {
		try {
			// The caller decides whether the buffer is cleared; the parsing below matches the
			// other overload.
			byte[] response = communication.receiveOnly(_clearBuffer);
			
			if (response == null) return null;
			
			// first byte of the response identifies the protocol
			switch(response[0]) {
				case 1: if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response)!=0) return null;
													else return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
				case 2: if (RFIDFunctions_v4.mProtocol_v4.getResultByte(response)!=0) return null;
								else return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
				
				default: if (RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(response)!=0) return null;
					else return RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(response);
				
			}
			
		}
		catch (CommunicationPortBusyException e) {InternalDev.devLog(e); return null;}
	}

	@Override
	public boolean sendScriptData(byte[] _scriptData, boolean _useProtocol) throws MssException {
		// Returns false for an unknown protocol; _useProtocol is forwarded unchanged.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.sendScriptData(_scriptData, _useProtocol);
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.sendScriptData(_scriptData, _useProtocol);
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.sendScriptData(_scriptData, _useProtocol);
			default: return false;
		}
	}
	
	@Override
	public byte[] readCustomUserMemory () throws MssException {
		// Returns null for an unknown protocol.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.readCustomUserMemory();
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.readCustomUserMemory();
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.readCustomUserMemory();
			default: return null;
		}
		
	}
	
	@Override
	public boolean programCustomUserMemory (byte[] _customUserMemory) throws MssException {
		// Returns false for an unknown protocol.
		switch(GlobalParameters.mProtocolType) {
			case ProtocolTypeEnum.Protocol_3000: return functions3000.programCustomUserMemory(_customUserMemory);
			case ProtocolTypeEnum.Protocol_v4: return functionsV4.programCustomUserMemory(_customUserMemory);
			case ProtocolTypeEnum.Protocol_LEGIC:
			case ProtocolTypeEnum.Protocol_LEGICOS50: return functionsLegic.programCustomUserMemory(_customUserMemory);
			default: return false;
		}
	}
	

	// ************************************************************************************
	// access to sub classes
	
	/**
	 * 
	 * General function.
	 *
	 * @return RFIDFunctions_3000 with general functions for 3000-reader protocol
	 */
	public RFIDFunctions_3000 getSubFunctions_3000() {
		// Returns the shared helper, so calls on it use the same communication handler whatever
		// mProtocolType is set to.
		return functions3000;
	}
	
	/**
	 * 
	 * General function.
	 *
	 * @return RFIDFunctions_v4 with general functions for v4-reader protocol
	 */
	public RFIDFunctions_v4 getSubFunctions_v4() {
		// Returns the shared helper, so calls on it use the same communication handler whatever
		// mProtocolType is set to.
		return functionsV4;
	}
	
	/**
	 * 
	 * General function.
	 *
	 * @return RFIDFunctions_LEGIC with general functions for LEGIC-reader protocol
	 */
	public RFIDFunctions_LEGIC getSubFunctions_LEGIC() {
		// Returns the shared helper; its protocol variant is whatever setProtocolType last passed
		// to it.
		return functionsLegic;
	}
	
}
