/*
 * Adapts a LEGIC-based reader to RFIDFunctionsInterface by owning one CommunicationInterface and
 * sending each tag operation to a LEGIC40 or LEGIC50 subfunction class, chosen by
 * GlobalParameters.mProtocolType. verifyReader checks once that the device answers as LEGIC and
 * may switch that protocol type to 12290. Port name, timeout, system mask, interface type, page
 * and tag type live in static GlobalParameters fields, so every instance shares them. initialize
 * connects with the port name currently stored there, so setPortName has to come first. identify,
 * readBytes, writeBytes and readPersonalBadgeID each poll until they get a result or their time
 * budget runs out.
 */
package de.renrator.functions;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.WINSER;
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
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.TagParameters;

import java.util.ArrayList;

public class RFIDFunctions_LEGIC implements RFIDFunctionsInterface
{
	// class variables
	public static Protocol_LEGIC mProtocol_LEGIC = new Protocol_LEGIC();
	// instance variables
	private CommunicationInterface communication;
	/**
	 * Set only by initialize and terminate. isConnected and isConnecting report false until
	 * initialize has run, whatever state the channel itself is in.
	 */
	private boolean connected = false;
	
	/**
	 * Builds a WINSER channel for the given port type at 115200 baud and stores 1356 as the
	 * interface type. That is a static field, so it also changes the interface type seen by other
	 * instances.
	 */
	public RFIDFunctions_LEGIC(int _portType)
	{
		this.communication = new WINSER(_portType);
		this.setInterfaceType(1356);
		this.communication.setBaudrate(115200);
	}
	
	/**
	 * Injects an existing channel and leaves the global interface type and baud rate untouched.
	 */
	RFIDFunctions_LEGIC(CommunicationInterface _comm)
	{
		this.communication = _comm;
	}
	
	@Override
	public void initialize() throws MssException {
		// With no channel this does nothing and connected stays false. If connect throws,
		// connected is not set either.
		if(communication != null) {
			communication.connect(GlobalParameters.mPortName);
			connected = true;
		}
		
	}
	
	@Override
	public boolean isConnected() {
		if(communication != null && connected)
			return communication.isConnected();
		else
			return false;
	}
	
	@Override
	public boolean isConnecting() {
		if(communication != null && connected)
			return communication.isConnecting();
		else
			return false;
	}
	
	@Override
	public void terminate() {
		if(communication != null) {
			communication.disconnect();
			connected = false;
		}
	}
	
	@Override
	public CommunicationInterface getCommunicationHandle() {
		return this.communication;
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
	
	@Override
	public long getSystemMask() {
		return GlobalParameters.mSystemMask;
	}
	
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
		// The value is fixed and does not follow GlobalParameters.mProtocolType, which
		// verifyReader may set to 12290. setProtocolType below ignores its argument.
		return 4098;
	}
	
	@Override
	public void setProtocolType(int protocol) {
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
			// Runs a full identify, so this can block for up to the function timeout. Any failure
			// is logged and turned into a null result.
			UID = identify();
		}
		catch(Exception e) {
			InternalDev.devLog(e);
		}
		
		if(UID != null) {
			// Uses the tag type that the identify call just stored in GlobalParameters.
			TagParameters params = new TagParameters(GlobalParameters.mTagType);
			return "UID: " + HelperFunctions.bytesToHexStr(UID) + "\n\n"  + params.toString();
		}
		else {
			return null;
		}
	}
	
	@Override
	public int getTagMaxLength() {
		// Does not scan, so the result depends on the tag type left by the last successful
		// identify.
		TagParameters params = new TagParameters(GlobalParameters.mTagType);
		return params._imaxlength;
	}
	
	@Override
	public ReaderIDInfo readReaderID() {
		ReaderIDInfo ridInfo = null;
		
		try {
			// Throws CommunicationException for a non-LEGIC device; the outer catch turns that
			// into a null result.
			verifyReader();
			
			if((ridInfo = Reader_LEGIC.readReaderID(communication)) != null) {
				// for these hardware versions (and any C4.xy) the detailed hardware information is requested
				boolean getDetailedHwInformation = false;
				switch(ridInfo.getHwInfo()) {
					case "A8.11":
					case "A8.15":
					case "A8.53":
					case "A8.57":
					case "A9.51":
					case "A9.52":
					case "AB.11":
					case "AB.15":
					case "AB.19":
					case "AB.1D":
					case "C3.01":
					case "C3.02":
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
					case "CD.11":
					case "D3.01":
					case "D3.11":
					case "D3.12":
					case "D3.21":
					case "D3.22":
						getDetailedHwInformation = true;
						break;
					default:
						// Any hardware string starting with C4 is also treated as a listed
						// version.
						if(ridInfo.getHwInfo().startsWith("C4")) {
							getDetailedHwInformation = true;
						}
				}
				
				if(getDetailedHwInformation) {
					try {
						// Replaces the LEGIC-reported hardware string with the detailed one from
						// the v4 query.
						ridInfo.setHwInfo(Reader_v4.getHardwareInformation(communication));
					}
					catch(Exception e) {
						// keep the hardware information reported by the LEGIC reader
						InternalDev.devLog(e);
					}
				}
			}
		}
		catch(Exception e) {
			InternalDev.devLog(e);
			return null;
		}
		
		return ridInfo;
	}
	
	@Override
	public byte[] identify() throws MssException
	{
		byte[] UID = null;
		
		// Interface type 868 is refused, while 1356 (set by the public constructor) passes.
		if(GlobalParameters.mInterfaceType == 868)
			throw new WrongParameterException("UHF not supported in LEGIC Protocol");
		
		// verify that a LEGIC reader is connected
		verifyReader();
		
		long startIdentifyTick     = System.currentTimeMillis();
		long actualIdentifyTick    = 0;
		// remember which kind of scan ran last, the application state is reset when switching between them
		boolean legicScanDone = false;
		boolean isoScanDone   = false;
		ArrayList<byte[]> UIDs = new ArrayList<byte[]>();
		
		// do-while guarantees one full pass even with a zero timeout: elapsed 0 < 0 is false, so
		// the loop ends after the first pass.
		do {
			actualIdentifyTick = System.currentTimeMillis();
			
			// Cleared at the start of each pass so UIDs from an earlier pass are never reused.
			UIDs.clear();
			
			// ISO15693 tags
			if(((GlobalParameters.mSystemMask & 0x1L) != 0) | ((GlobalParameters.mSystemMask & 0x10000000L) != 0)) {
				// When the previous scan was LEGIC RF, the application state is reset before any
				// ISO scan.
				if(legicScanDone) {
					Reader_LEGIC.setApplState(communication, (byte)2);
					legicScanDone = false;
				}
				isoScanDone = true;
				
				if(GlobalParameters.mProtocolType == 12290)
				{
					UIDs.addAll(ISO15693_LEGIC50.readUIDs(communication));
				}
				else {
					UIDs.addAll(ISO15693_LEGIC40.readUIDs(communication));
				}
				
				if(!UIDs.isEmpty())
					UID = UIDs.get(0);
				
				if(UID != null) {
					// The ISO15693 tag type is derived from the UID itself; the other systems
					// store fixed codes.
					GlobalParameters.mTagType = TagParameters.identifyTagISO15693Type(UID, false);
					break;
				}
			}
			
			// ISO14443A tags
			if((GlobalParameters.mSystemMask & 0x100L) != 0) {
				if(legicScanDone) {
					Reader_LEGIC.setApplState(communication, (byte)2);
					legicScanDone = false;
				}
				isoScanDone = true;
				
				if(GlobalParameters.mProtocolType == 12290)
				{
					UIDs.addAll(ISO14443A_LEGIC50.readUIDs(communication));
				}
				else {
					UIDs.addAll(ISO14443A_LEGIC40.readUIDs(communication));
				}
				
				if(!UIDs.isEmpty())
					UID = UIDs.get(0);
				
				if(UID != null) {
					// Fixed tag type code for ISO14443A results, read later through TagParameters
					// in getTagParameters and getTagMaxLength.
					GlobalParameters.mTagType = 0xF7;
					break;
				}
			}
		
			// ISO14443B tags
			if((GlobalParameters.mSystemMask & 0x800L) != 0) {
				if(legicScanDone) {
					Reader_LEGIC.setApplState(communication, (byte)2);
					legicScanDone = false;
				}
				isoScanDone = true;
				
				if(GlobalParameters.mProtocolType == 12290)
				{
					UIDs.addAll(ISO14443B_LEGIC50.readUIDs(communication));
				}
				else {
					UIDs.addAll(ISO14443B_LEGIC40.readUIDs(communication));
				}
				
				if(!UIDs.isEmpty())
					UID = UIDs.get(0);
				
				if(UID != null) {
					GlobalParameters.mTagType = 0xFA;
					break;
				}
			}
			
			// LEGIC RF tags
			if((GlobalParameters.mSystemMask & 0x40L) != 0) {
				// Mirrors the ISO branches: the application state is reset when switching from an
				// ISO scan to LEGIC RF.
				if(isoScanDone) {
					Reader_LEGIC.setApplState(communication, (byte)2);
					isoScanDone = false;
				}
				legicScanDone = true;
				
				if(GlobalParameters.mProtocolType == 12290)
				{
					UIDs.addAll(LEGIC_RF_LEGIC50.readUIDs(communication));
				}
				else {
					UIDs.addAll(LEGIC_RF_LEGIC40.readUIDs(communication));
				}
				
				if(!UIDs.isEmpty())
					UID = UIDs.get(0);
				
				if(UID != null) {
					GlobalParameters.mTagType = 0xF4;
					break;
				}
			}
		} while((actualIdentifyTick - startIdentifyTick) <  GlobalParameters.mFunctionsTimeout);
		
		// reset the application state when done
		Reader_LEGIC.setApplState(communication, (byte)2);

		// Null when no system returned a UID before the timeout. The application state reset above
		// runs in both cases, including after a break.
		return UID;		
	}
	

	@Override
	public byte[] readBytes(byte[] ID, int from, int length) throws MssException {
		if(GlobalParameters.mInterfaceType == 868)
			throw new WrongParameterException("UHF not supported in LEGIC Protocol");
		
		// verify that a LEGIC reader is connected
		verifyReader();
		
		long actualReadTick = 0;
		// Despite the name, this is an absolute deadline: now + timeout + 100 ms for every whole 4
		// bytes requested. With timeout 1000 and length 32 that is 1000 + 800 = 1800 ms. Because
		// of integer division, a length of 3 adds nothing.
		long startReadTick = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout + 100 * (length / 4);
		
		do {
			actualReadTick = System.currentTimeMillis();
			
			// LEGIC FS file read
			if((GlobalParameters.mSystemMask & 0x40000000L) != 0)
			{
				// A LEGIC FS read is tried before the ISO15693 read on each pass. A null buffer
				// means retry until the deadline.
				byte[] buffer = null;
				if(GlobalParameters.mProtocolType == 12290)
				{ 
					buffer = LEGIC_FS_LEGIC50.readBytes(communication, ID, from, length);
				}
				else {
					buffer = LEGIC_FS_LEGIC40.readBytes(communication, ID, from, length);
				}
				
				if(null != buffer)
					return buffer;
			}
			// ISO15693 byte read
			if((GlobalParameters.mSystemMask & 0x1L) != 0
			   | (GlobalParameters.mSystemMask & 0x10000000L) != 0 )
			{
				byte[] buffer = null;
				if(GlobalParameters.mProtocolType == 12290)
				{ 
					buffer = ISO15693_LEGIC50.readBytes(communication, ID, from, length);
				}
				else {
					buffer = ISO15693_LEGIC40.readBytes(communication, ID, from, length);
				}
				
				if(null != buffer)
					return buffer;
			}
		} while(actualReadTick < startReadTick);
		
		// Reached only when every attempt returned null until the deadline passed.
		return null;
	}

	@Override
	public boolean writeBytes(byte[] ID, int from, byte[] data, boolean lock) throws MssException {
		if(GlobalParameters.mInterfaceType == 868)
			throw new WrongParameterException("UHF not supported in LEGIC Protocol");
		
		// verify that a LEGIC reader is connected
		verifyReader();
		
		long actualWriteTick = 0;
		// Same deadline rule as readBytes, based on data.length. For 10 bytes, 10 / 4 = 2, which
		// adds 200 ms.
		long startWriteTick = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout + 100 * (data.length / 4);
		
		do {
			actualWriteTick = System.currentTimeMillis();
			
			// LEGIC FS file write
			if((GlobalParameters.mSystemMask & 0x40000000L) != 0)
			{			
				// The lock flag is passed only to the ISO15693 write, not to the LEGIC FS write.
				if(GlobalParameters.mProtocolType == 12290)
				{ 
					if(LEGIC_FS_LEGIC50.writeBytes(communication, ID, from, data))
						return true;
				}
				else {
					if(LEGIC_FS_LEGIC40.writeBytes(communication, ID, from, data))
						return true;
				}
			}
			// ISO15693 byte write
			if((GlobalParameters.mSystemMask & 0x1L) != 0 |
			   (GlobalParameters.mSystemMask & 0x10000000L) != 0)
			{
				if(GlobalParameters.mProtocolType == 12290)
				{ 
					if(ISO15693_LEGIC50.writeBytes(communication, ID, from, data, lock))
						return true;
				}
				else {
					if(ISO15693_LEGIC40.writeBytes(communication, ID, from, data, lock))
						return true;
				}
			}
		} while(actualWriteTick < startWriteTick);
		

		// False once the deadline passes without any subfunction reporting success.
		return false;
	}

	@Override
	public TELIDSensorInfo getSensorData(int sensorType) throws MssException {
		return null;
	}
	
	@Override
	public ReaderModeInfo getReaderMode() throws MssException {
		// Always reports mode byte 0 with a null payload, without asking the reader.
		return new ReaderModeInfo((byte)0x00, null);
	}

	@Override
	public boolean setReaderMode(ReaderModesEnum _mode) throws MssException {
		return false;
	}

	@Override
	public byte[] receiveOutputData() {
		return null;
	}
	
	@Override
	public byte[] receiveOutputData(boolean _clearBuffer) {
		return null;
	}
	
	@Override
	public boolean sendScriptData(byte[] _scriptData, boolean _useProtocol) throws MssException {
		return false;
	}

	@Override
	public byte[] readCustomUserMemory() throws MssException {
		return null;
	}

	@Override
	public boolean programCustomUserMemory(byte[] _customUserMemory) throws MssException {
		return false;
	}
	
	/**
	 * Once set, it stays true for the lifetime of the instance; terminate does not clear it, so
	 * verification is not repeated after reconnecting.
	 */
	private volatile boolean initialized = false;
	
	/**
	 * Asks the reader for its IDB with argument 0x00 and accepts the device only if the first byte
	 * is 0. Query exceptions are logged and swallowed, so any failure ends in
	 * CommunicationException.
	 */
	private void verifyReader() throws CommunicationException {
		// check if the reader has been verified before, if not, we have to throw an exception in case of a non
		// LEGIC reader
		if(!initialized) {
			try {
				byte[] IDB = null;
				if((IDB = Reader_LEGIC.getIDB(communication, (byte)0x00)) != null
						&& IDB[0] == 0) {
					// LEGIC reader found, mark reader as ready for function call
					if(IDB.length > 9 && IDB[2] == 0x04 && IDB[3] == 0x04) {
						// An IDB longer than 9 bytes with 0x04 at indices 2 and 3 selects the
						// LEGIC50 subfunctions everywhere else. Otherwise mProtocolType keeps its
						// current value.
						GlobalParameters.mProtocolType = 12290;
					}
					initialized = true;
				}
			}
			catch(Exception e) {
				InternalDev.devLog(e);
			}
		}
		
		// if the reader is not yet verified as being LEGIC, throw an exception
		if(!initialized)
			 throw new CommunicationException();
	}
	
	/**
	 * Retries the LEGIC FS badge read until it returns a non-null ID or the deadline passes.
	 * Subfunction exceptions are logged and retried, but a failed verifyReader propagates to the
	 * caller.
	 */
	public String readPersonalBadgeID() throws MssException 
	{
		String ID = null;
		verifyReader();
		
		long actualWriteTick = 0;
		// Absolute deadline of now + timeout, with no allowance based on data length, unlike
		// readBytes and writeBytes.
		long startWriteTick = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout;
		do {
			actualWriteTick = System.currentTimeMillis();
			try {
				if(GlobalParameters.mProtocolType == 12290)
				{
					ID = LEGIC_FS_LEGIC50.readPersonalBadgeID(communication);
				}
				else {
					ID = LEGIC_FS_LEGIC40.readPersonalBadgeID(communication);
				}
				
				// If we've successfully executed this call, any retry can be skipped
				if(ID != null)
					break;
			}
			catch(Exception e) {
				InternalDev.devLog(e);
			}
		} while(actualWriteTick < startWriteTick);
		
		return ID;
	}
	
	/**
	 * Same retry loop as the overload above, but hands the given UID to the LEGIC FS subfunction.
	 */
	public String readPersonalBadgeID(byte[] _UID) throws MssException 
	{
		String ID = null;
		verifyReader();
		
		long actualWriteTick = 0;
		long startWriteTick = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout;
		do {
			actualWriteTick = System.currentTimeMillis();
			try {
				if(GlobalParameters.mProtocolType == 12290)
				{
					ID = LEGIC_FS_LEGIC50.readPersonalBadgeID(communication, _UID);
				}
				else {
					ID = LEGIC_FS_LEGIC40.readPersonalBadgeID(communication, _UID);
				}
				
				// If we've successfully executed this call, any retry can be skipped
				if(ID != null)
					break;
			}
			catch(Exception e) {
				InternalDev.devLog(e);
			}
		} while(actualWriteTick < startWriteTick);
		
		// Null when no attempt produced an ID before the deadline.
		return ID;
	}
}
