/*
 * Drives an HF reader over LEGIC-based subfunction classes through a CommunicationInterface, to
 * satisfy RFIDFunctionsInterface. Port name, timeout, system mask, interface type, page, tag type
 * and protocol type are static fields in GlobalParameters, so every instance shares them. Each tag
 * operation first calls ensureReaderReady, which queries the reader's identification block once
 * and stores either LEGIC or LEGICOS50 in mProtocolType. That value then picks the LEGIC50 or
 * LEGIC40 subfunction class in identify, readBytes, writeBytes and readPersonalBadgeID, which
 * retry until they get a result or pass a deadline built from mFunctionsTimeout.
 */
package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.ISO14443A_LEGIC40;
import de.renrator.functions.subfunctions.ISO14443A_LEGIC50;
import de.renrator.functions.subfunctions.ISO14443B_LEGIC40;
import de.renrator.functions.subfunctions.ISO14443B_LEGIC50;
import de.renrator.functions.subfunctions.ISO15693_LEGIC40;
import de.renrator.functions.subfunctions.ISO15693_LEGIC50;
import de.renrator.functions.subfunctions.LEGIC_FS_LEGIC40;
import de.renrator.functions.subfunctions.LEGIC_FS_LEGIC50;
import de.renrator.functions.subfunctions.LEGIC_RF_LEGIC40;
import de.renrator.functions.subfunctions.LEGIC_RF_LEGIC50;
import de.renrator.functions.subfunctions.Reader_LEGIC;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_LEGIC;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.InterfaceTypeEnum;
import de.renrator.utils.ProtocolTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.TagParameters;
import de.renrator.utils.android.DisableHotspotThread;

import java.util.ArrayList;
import java.util.List;

public class RFIDFunctions_LEGIC implements RFIDFunctionsInterface {

	/**
	 * Handle used for every reader exchange; lifecycle methods check it for null before use.
	 */
	private final CommunicationInterface comm;
	private final Context appContext;
	/**
	 * Set by initialize and cleared by terminate, so isConnected and isConnecting report false
	 * until initialize has succeeded, whatever the handle itself reports.
	 */
	private boolean connected = false;
	public final static Protocol_LEGIC mProtocol_LEGIC = new Protocol_LEGIC();
	
	/**
	 * Builds its own AND_CommHandler for the given port type. Setting the interface type to HF
	 * here changes the shared global value for all instances.
	 */
	public RFIDFunctions_LEGIC(Context _appContext, int _portType) {
		appContext = _appContext;
		comm = new AND_CommHandler(_appContext, _portType);
		setInterfaceType(InterfaceTypeEnum.HF);
		comm.setBaudrate(115200);
	}
	
	/**
	 * Takes a caller-supplied handle and leaves the global interface type and the baud rate
	 * untouched.
	 */
	RFIDFunctions_LEGIC(CommunicationInterface _comm, Context _appContext) {
		comm = _comm;
		appContext = _appContext;
	}
	
	@Override
	public void initialize() throws MssException {
		if(comm!=null){
			// If connect throws, connected stays false.
			comm.connect(GlobalParameters.mPortName);
			connected = true;
		}
	}

	@Override
	public boolean isConnected() {
		if(comm!=null && connected) {
			return comm.isConnected();
		}
		return false;
	}

	@Override
	public boolean isConnecting() {
		if(comm!=null && connected) {
			return comm.isConnecting();
		}
		return false;
	}

	@Override
	public int getPortType() {
		return comm.getPortType();
	}

	@Override
	public void terminate() {
		if(comm!=null){
			comm.disconnect();
			connected=false;
		}
	}

	@Override
	public CommunicationInterface getCommunicationHandle() {
		return comm;
	}

	@Override
	public void setPortName(String name) {
		GlobalParameters.mPortName = name;
	}

	@Override
	public String getPortName() {
		return GlobalParameters.mPortName;
	}

	@Override
	public void setTimeout(int _timeout) {
		GlobalParameters.mFunctionsTimeout = _timeout;
	}

	@Override
	public int getTimeout() {
		return GlobalParameters.mFunctionsTimeout;
	}

	/**
	 * Gets the current system mask
	 * 
	 * @return The system mask
	 */
	@Override
	public long getSystemMask() {
		return GlobalParameters.mSystemMask;
	}

	/**
	 * Sets the system mask
	 * 
	 * @param mask The system mask
	 */
	@Override
	public void setSystemMask(long mask) {
		GlobalParameters.mSystemMask = mask;
	}

	@Override
	public int getInterfaceType() {
		return GlobalParameters.mInterfaceType;
	}

	@Override
	public void setInterfaceType(int frequency) {
		GlobalParameters.mInterfaceType = frequency;
	}

	@Override
	public int getProtocolType() {
		// Reports plain LEGIC even when ensureReaderReady has stored LEGICOS50 in the global
		// protocol type.
		return ProtocolTypeEnum.Protocol_LEGIC;
	}

	@Override
	public void setProtocolType(int protocol) {
		// The argument is not read; clearing protocolReady makes the next tag operation query the
		// identification block again and redetect LEGIC40 versus LEGIC50.
		protocolReady = false;
	}

	@Override
	public boolean setAutoOff(int value) {
		return false;
	}

	@Override
	public void setPage(int page) {
		GlobalParameters.mPage = page;
	}

	@Override
	public int getPage() {
		return GlobalParameters.mPage;
	}

	@Override
	public String getTagParameters() {
		byte[] UID = null;
		try {
			// identify can block for up to the global timeout; a thrown MssException is logged and
			// leads to a null return.
			UID = identify();
		} catch (MssException e) {
			InternalDev.devLog(e);
		}
		
		if(UID != null){
			// Uses the tag type that the identify call above stored globally.
			TagParameters tp = new TagParameters(GlobalParameters.mTagType);
			return "UID: "+HelperFunctions.bytesToHexStr(UID)+"\n\n"+tp.toString();
		}else{
			return null;
		}
	}

	@Override
	public int getTagMaxLength() {
		// Depends on the tag type left by the most recent successful identify.
		TagParameters tp = new TagParameters(GlobalParameters.mTagType);
		return tp._imaxlength;
	}

	/**
	 * Reads the readers ID
	 * 
	 * @return a ReaderIDInfo object
	 */
	@Override
	public ReaderIDInfo readReaderID() {
		ReaderIDInfo info = null;
	    try {
			ensureReaderReady();
			info = Reader_LEGIC.readReaderID(comm);
			// these hardware versions report their detailed hardware information separately
			switch (info.getHwInfo()) {
				case "A8.11":				
				case "A8.15":				
				case "A9.51":				
				case "A9.52":
				case "AB.11":				
				case "AB.15":				
				case "AB.19":				
				case "AB.1D":				
				case "C3.01":				
				case "C3.02":				
				case "CD.11":				
				case "D3.11":				
				case "D3.12":				
				case "D3.21":				
				case "D3.22":				
				case "A8.53":				
				case "A8.57":				
				case "CA.15":				
				case "CA.57":				
				case "CB.11":				
				case "CB.15":				
				case "CB.19":				
				case "CB.1D":				
				case "CB.31":				
				case "CB.35":				
				case "CB.39":				
				case "CB.3D":				
				case "D3.01": {
					try {
						info.setHwInfo( Reader_v4.getHardwareInformation(comm) );
					}catch (Exception e1) {}
					break;
				}
				default: {
					if (info.getHwInfo().startsWith("C4")) {
						try {
							info.setHwInfo( Reader_v4.getHardwareInformation(comm) );
						}catch (Exception e1) {}
					}
					break;
				}
			}
			
			// Compares the possibly replaced string, so this only matches when the value is still
			// exactly "D3.22".
			if(info.getHwInfo().compareTo("D3.22")==0) {
				DisableHotspotThread dht = new DisableHotspotThread(appContext);
				dht.start();
			}
		} catch (MssException e) {
			info = null;
			InternalDev.devLog(e);
		}
		return info;
	}

	/**
	 * Identifies tags
	 * 
	 * @return the tags UID
	 */
	@Override
	public byte[] identify() throws MssException {
		// UHF is rejected before the reader is touched.
		if(GlobalParameters.mInterfaceType==InterfaceTypeEnum.UHF)
			throw new WrongParameterException("UHF not supported in LEGIC Protocol");
	
		try {
			// A reader that is not ready gives a null UID rather than an exception.
			ensureReaderReady();
		} catch (Exception e) {
			InternalDev.devLog(e);
			return null;
		}
		List<byte[]> idList = new ArrayList<byte[]>();
		
		// Tracks which interface family was used last. Switching between the ISO families and
		// LEGIC RF first sends setApplState 0x02.
		boolean ISOEnabled = false , RFEnabled = false;
		long timeStart = System.currentTimeMillis();
		long timeNow;
		byte[] uid = null;
		
		// Each pass tries the enabled families in a fixed order: ISO15693 (mask 0x1 or
		// 0x10000000), ISO14443A (0x100), ISO14443B (0x800), then LEGIC RF (0x40). The first UID
		// found stops the loop. timeNow is sampled at the start of a pass, so one full pass runs
		// even with a timeout of 0.
		do {
			timeNow = System.currentTimeMillis();
		    // Cleared only at the start of a pass, so index 0 always holds the first UID found in
		    // this pass.
		    idList.clear();

			
			if( ((GlobalParameters.mSystemMask & 0x1L) != 0) ||
					((GlobalParameters.mSystemMask & 0x10000000L) != 0) ) {
				
				// disable the RF interface if enabled
				if(RFEnabled){
					try {
						Reader_LEGIC.setApplState(comm, (byte) 0x02);
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					RFEnabled = false;
				}
				
				ISOEnabled = true;
				
				if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50)
					idList.addAll(ISO15693_LEGIC50.readUIDs(comm));
				else
					idList.addAll(ISO15693_LEGIC40.readUIDs(comm));
				
				if(!idList.isEmpty())
					uid = idList.get(0);
				
				if(uid != null){
					// ISO15693 is the only family whose tag type is derived from the UID itself;
					// the other families store fixed codes.
					GlobalParameters.mTagType = TagParameters.identifyTagISO15693Type(uid, false);
					break;
				}
			}
			
			if( (GlobalParameters.mSystemMask & 0x100L) != 0 ) {
				
				// disable the RF interface if enabled
				if(RFEnabled){
					try {
						Reader_LEGIC.setApplState(comm, (byte) 0x02);
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					RFEnabled = false;
				}
				
				ISOEnabled = true;
				
				if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50)
					idList.addAll(ISO14443A_LEGIC50.readUIDs(comm));
				else
					idList.addAll(ISO14443A_LEGIC40.readUIDs(comm));
				
				if(!idList.isEmpty())
					uid = idList.get(0);
				
				if(uid != null){
					GlobalParameters.mTagType = 247;
					break;
				}
			}
			
			if( (GlobalParameters.mSystemMask & 0x800L) != 0 ) {
				
				// disable the RF interface if enabled
				if(RFEnabled){
					try {
						Reader_LEGIC.setApplState(comm, (byte) 0x02);
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					RFEnabled = false;
				}
				
				ISOEnabled = true;
				
				if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50)
					idList.addAll(ISO14443B_LEGIC50.readUIDs(comm));
				else
					idList.addAll(ISO14443B_LEGIC40.readUIDs(comm));
				
				if(!idList.isEmpty())
					uid = idList.get(0);
				
				if(uid != null){
					GlobalParameters.mTagType = 250;
					break;
				}
			}
			
			if( (GlobalParameters.mSystemMask & 0x40L) != 0 ) {
				
				// disable the ISO interface if enabled
				if(ISOEnabled){
					try {
						Reader_LEGIC.setApplState(comm, (byte) 0x02);
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					ISOEnabled = false;
				}
				
				RFEnabled = true;
				
				if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50)
					idList.addAll(LEGIC_RF_LEGIC50.readUIDs(comm));
				else
					idList.addAll(LEGIC_RF_LEGIC40.readUIDs(comm));
				
				if(!idList.isEmpty())
					uid = idList.get(0);
				
				if(uid != null){
					GlobalParameters.mTagType = 244;
					break;
				}
			}
			
		} while (timeNow-timeStart < GlobalParameters.mFunctionsTimeout);
		
		// Sent after every search, whether or not it succeeded; a failure here is only logged.
		try {
			Reader_LEGIC.setApplState(comm, (byte) 0x02);
		} catch (Exception e) {
			InternalDev.devLog(e);
		}
		// Null when no enabled family answered before the timeout.
		return uid;
	}

	@Override
	public byte[] readBytes(byte[] ID, int offset, int numBytes) throws MssException {
		if(GlobalParameters.mInterfaceType==InterfaceTypeEnum.UHF)
			throw new WrongParameterException("UHF not supported in LEGIC Protocol");
				
		try {
				ensureReaderReady();
		} catch (Exception e) {
				InternalDev.devLog(e);
				return null;
		}
		
		// The deadline grows by 100 ms for every whole 4 bytes requested. For example, a timeout
		// of 1000 and numBytes 32 give 1000 + 100*8 = 1800 ms. Because of integer division,
		// numBytes 3 adds nothing.
		long maxtime = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout + 100L*(numBytes/4);
		long timenow = 0;
		
		do {
			byte[] result = null;
			timenow = System.currentTimeMillis();
			
			// The file-system path (mask 0x40000000) is tried before ISO15693. A null result from
			// either one means try again on the next pass.
			if( (GlobalParameters.mSystemMask & 0x40000000L) != 0 ){

				if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50)
					result = LEGIC_FS_LEGIC50.readBytes(comm, ID, offset, numBytes);
				else
					result = LEGIC_FS_LEGIC40.readBytes(comm, ID, offset, numBytes);
				
				if (result != null)	return result;
			}
			
			if( ((GlobalParameters.mSystemMask & 0x1L) != 0) || ((GlobalParameters.mSystemMask & 0x10000000L) != 0) ){

					if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50)
						result = ISO15693_LEGIC50.readBytes(comm, ID, offset, numBytes);
					else
						result = ISO15693_LEGIC40.readBytes(comm, ID, offset, numBytes);
					
					if(result != null)  return result;
			}
		} while (timenow < maxtime);
		
		return null;
	}

	@Override
	public boolean writeBytes(byte[] ID, int offset, byte[] data, boolean blockwrite) throws MssException {
		if(GlobalParameters.mInterfaceType==InterfaceTypeEnum.UHF)
			throw new WrongParameterException("UHF not supported in LEGIC Protocol");
				
		try {
				ensureReaderReady();
		} catch (Exception e) {
				InternalDev.devLog(e);
				return false;
		}
		
		// Same deadline formula as readBytes, based on data.length.
		long maxtime = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout + 100L*(data.length/4);
		long timenow = 0;
		
		do {
			timenow = System.currentTimeMillis();
			
			// Returns true on the first successful write. After the deadline passes, the result is
			// false with no indication of which path failed.
			if( (GlobalParameters.mSystemMask & 0x40000000L) != 0 ){

				if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50){ 
					if (LEGIC_FS_LEGIC50.writeBytes(comm, ID, offset, data))  return true;
				}else{
					if (LEGIC_FS_LEGIC40.writeBytes(comm, ID, offset, data))  return true;
				}
			}
			
			if( ((GlobalParameters.mSystemMask & 0x1L) != 0) || ((GlobalParameters.mSystemMask & 0x10000000L) != 0) ){

				if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50){ 
					// blockwrite is passed only to the ISO15693 path; the file-system write
					// ignores it.
					if (ISO15693_LEGIC50.writeBytes(comm, ID, offset, data, blockwrite))  return true;
				}else{
					if (ISO15693_LEGIC40.writeBytes(comm, ID, offset, data, blockwrite))  return true;
				}
			}
		} while (timenow < maxtime);
		
		return false;
	}

	/**
	 * This and the following overrides are not supported here and return null, false or a fixed
	 * value without contacting the reader.
	 */
	@Override
	public TELIDSensorInfo getSensorData(int mode) {
		return null;
	}

	@Override
	public ReaderModeInfo getReaderMode() {
		// Fixed answer with mode byte 0 and a null second argument.
		return new ReaderModeInfo((byte) 0, null);
	}

	@Override
	public boolean setReaderMode(ReaderModesEnum _mode) {
		return false;
	}

	@Override
	public byte[] receiveOutputData() {
		return null;
	}

	@Override
	public byte[] receiveOutputData(boolean blockMode) {
		return null;
	}

	@Override
	public boolean sendScriptData(byte[] _scriptData, boolean _flagOnDemand) {
		return false;
	}
	
	@Override
	public byte[] readCustomUserMemory() {
		return null;
	}

	@Override
	public boolean programCustomUserMemory(byte[] _customUserMemory) {
		return false;
	}
	
	/**
	 * Volatile because it can be cleared by setProtocolType while another thread is running an
	 * operation. It is set only after a successful identification-block query.
	 */
	private volatile boolean protocolReady = false;

	private void ensureReaderReady() throws CommunicationException {
		// Once ready, later calls skip the query and reuse the protocol type already stored.
		if(!protocolReady) try {
			// query the reader's identification block
			comm.setBaudrate(115200);
			// A first byte of 0 is treated as success. LEGICOS50 is chosen only when the block is
			// longer than 9 bytes and bytes 2 and 3 both equal 4; otherwise plain LEGIC is chosen.
			byte[] idb=Reader_LEGIC.getIDB(comm, (byte)0);
			if(idb != null && idb[0] == 0) {
				// check if we use LEGIC50
				if(idb.length>9 && idb[2]==4 && idb[3]==4)
					GlobalParameters.mProtocolType = ProtocolTypeEnum.Protocol_LEGICOS50;
				else
					GlobalParameters.mProtocolType = ProtocolTypeEnum.Protocol_LEGIC;
				protocolReady = true;
			}
		} catch (Exception e) { InternalDev.devLog(e); }
		if(!protocolReady)
			throw new CommunicationException();
	}

	/**
	 * Retries the LEGIC file-system badge read until it returns a non-null ID or the timeout
	 * passes. Exceptions are swallowed and count as a failed attempt.
	 */
	public String readPersonalBadgeID() {
		try {
			ensureReaderReady();
		} catch (Exception e) {
			InternalDev.devLog(e);
			return null;
		}
		
		long maxtime = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout;
		long timenow = 0;
			
		do {
			timenow = System.currentTimeMillis();
			try {
				String mediaID;
				if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50){ 
					mediaID = LEGIC_FS_LEGIC50.readPersonalBadgeID(comm);
				}else{
					mediaID = LEGIC_FS_LEGIC40.readPersonalBadgeID(comm);
				}
				// In a do-while loop, continue jumps to the deadline check, so a null result still
				// ends the loop once the timeout has passed.
				if( mediaID == null ) continue;
				return mediaID;
			} catch (Exception e) { /* ignore */ }		
		} while (timenow < maxtime);
		
		return null;
	}
	
	/**
	 * Same retry loop as the no-argument variant, but passes the given UID through to the
	 * subfunction.
	 */
	public String readPersonalBadgeID(byte[] _UID) {
		try {
			ensureReaderReady();
		} catch (Exception e) {
			InternalDev.devLog(e);
			return null;
		}
		
		long maxtime = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout;
		long timenow = 0;
			
		do {
			timenow = System.currentTimeMillis();
			try {
				String mediaID;
				if(GlobalParameters.mProtocolType==ProtocolTypeEnum.Protocol_LEGICOS50){ 
					mediaID = LEGIC_FS_LEGIC50.readPersonalBadgeID(comm, _UID);
				}else{
					mediaID = LEGIC_FS_LEGIC40.readPersonalBadgeID(comm,_UID);
				}
				if( mediaID == null ) continue;
				return mediaID;
			} catch (Exception e) { /* ignore */ }		
		} while (timenow < maxtime);
		
		return null;
	}
}
