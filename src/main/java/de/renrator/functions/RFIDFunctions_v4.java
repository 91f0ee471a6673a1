/*
 * Maps the RFIDFunctionsInterface onto the version 4 reader protocol, sending every command
 * through one CommunicationInterface via Reader_v4 and the ISO tag helpers. The port name,
 * timeout, system mask, interface type and page are static GlobalParameters fields, so every
 * instance shares them and tag operations read them at call time. initialize must run before
 * isConnected or isConnecting can report true. Tag reads and writes poll until they get a result
 * or mFunctionsTimeout milliseconds pass, and UHF identification buffers the EPC codes from one
 * inventory and hands them out one per call.
 */
package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.ISO14443A_v4;
import de.renrator.functions.subfunctions.ISO15693_v4;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_v4;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HardwareInfo;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.InterfaceTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.TagParameters;
import de.renrator.utils.android.DisableHotspotThread;

import java.util.ArrayList;
import java.util.List;

public class RFIDFunctions_v4 implements RFIDFunctionsInterface
{
	/**
	 * Shared by all instances; here it only splits received frames into a result byte and a data
	 * payload in receiveOutputData.
	 */
	public static final Protocol_v4 mProtocol_v4 = new Protocol_v4();
	/**
	 * Set by initialize and cleared by terminate; while false, isConnected and isConnecting return
	 * false whatever the handler reports.
	 */
	private boolean initialized = false;
	
	private final CommunicationInterface commInterface;
	private final Context appContext;
	
	/**
	 * EPC codes left from earlier inventories; identify drains it in order before reading the
	 * field again, and nothing here clears it otherwise.
	 */
	private final List<byte[]> epcCodeBuffer = new ArrayList<byte[]>();

	public RFIDFunctions_v4(Context _appContext, int _portType)
	{
		super();
		this.appContext = _appContext;
		this.commInterface = new AND_CommHandler(_appContext, _portType);
		// This writes the static global, so creating an instance switches every instance to UHF.
		this.setInterfaceType(InterfaceTypeEnum.UHF);
	}
	
	RFIDFunctions_v4(CommunicationInterface _comm, Context _appContext)
	{
		super();
		// Unlike the public constructor, this leaves the global interface type unchanged.
		this.commInterface = _comm;
		this.appContext = _appContext;
	}
	
	@Override
	public void initialize() throws MssException 
	{
		if (this.commInterface != null)
		{
			// connect uses the global port name, so setPortName must come first; if connect
			// throws, initialized stays false.
			this.commInterface.connect(GlobalParameters.mPortName);
			this.initialized = true;
		}
	}

	@Override
	public void terminate()
	{
		if(this.commInterface != null)
		{
			this.commInterface.disconnect();
			this.initialized = false;
		}
	}
	
	@Override
	public CommunicationInterface getCommunicationHandle()
	{
		return this.commInterface;
	}
	
	@Override
	public boolean isConnected()
	{
		if(this.commInterface == null || !this.initialized)
			return false;
		
		return this.commInterface.isConnected();
	}
	
	@Override
	public boolean isConnecting()
	{
		if(this.commInterface == null || !this.initialized)
			return false;
		
		return this.commInterface.isConnecting();
	}
	
	@Override
	public int getPortType()
	{
		// -1 means there is no handler.
		int portType = -1;
		
		if(this.commInterface != null)
			portType = this.commInterface.getPortType();
		
		return portType;
	}

	@Override
	public void setPortName(String _portName)
	{
		GlobalParameters.mPortName = _portName;
	}

	@Override
	public String getPortName()
	{
		return GlobalParameters.mPortName;
	}

	@Override
	public int getTimeout()
	{
		return GlobalParameters.mFunctionsTimeout;
	}
	
	@Override
	public void setTimeout(int _timeout)
	{
		GlobalParameters.mFunctionsTimeout = _timeout;
	}

	@Override
	public long getSystemMask()
	{
		return GlobalParameters.mSystemMask;
	}

	@Override
	public void setSystemMask(long _systemMask)
	{
		GlobalParameters.mSystemMask = _systemMask;
	}

	@Override
	public int getInterfaceType()
	{
		return GlobalParameters.mInterfaceType;
	}

	@Override
	public void setInterfaceType(int _interface)
	{
		GlobalParameters.mInterfaceType = _interface;
	}

	@Override
	public int getProtocolType()
	{
		// Fixed at 4; setProtocolType ignores its argument.
		return 4;
	}
	
	@Override
	public void setProtocolType(int _protocol)
	{
		// do nothing
	}
	
	@Override
	public boolean setAutoOff(int _minutes)
	{
		// no function in v4
		return false;
	}
	
	@Override
	public void setPage(int _page)
	{
		GlobalParameters.mPage = _page;
	}

	@Override
	public int getPage()
	{
		return GlobalParameters.mPage;
	}

	@Override
	public String getTagParameters()
	{
		String tagStr = null;
		TagParameters tag;
		byte[] uid = null;
		
		// Only HF produces a string; for UHF, or when identify fails or finds nothing, the result
		// is null and the error is only logged.
		if(GlobalParameters.mInterfaceType == InterfaceTypeEnum.HF)
		{
			try
			{
				uid = this.identify();
			}
			catch(MssException e)
			{
				InternalDev.devLog(e);
			}

			if(uid != null)
			{
				tag = new TagParameters(GlobalParameters.mTagType);
				tagStr = "UID: " + HelperFunctions.bytesToHexStr(uid) + "\n\n" + tag;
			}
		}

		return tagStr;
	}
	
	@Override
	public int getTagMaxLength()
	{
		int maxlen = 0;
		
		// Stays 0 for any interface type other than HF.
		if(GlobalParameters.mInterfaceType == InterfaceTypeEnum.HF)
		{
			TagParameters tag = new TagParameters(GlobalParameters.mTagType);
			maxlen = tag._imaxlength;
		}
		
		return maxlen;
	}

	@Override
	public ReaderIDInfo readReaderID()
	{
		// read the reader information and add the hardware information
		ReaderIDInfo readerInfo = null;
		HardwareInfo swInfo = null;

		try
		{
			// If this throws MssException, the whole result is null; a failure reading hardware
			// info below is ignored and keeps the reader info.
			readerInfo = Reader_v4.getReaderInformation(this.commInterface);
			try
			{
				swInfo = Reader_v4.getHardwareInformation(this.commInterface);
				readerInfo.setHwInfo(swInfo);
			}
			catch(Exception ex)
			{
			}

			// Disable hotspot for devices with D3.22 hardware
			if(readerInfo.getHwInfo().compareTo("D3.22") == 0)
			{
				// The thread is started and not waited for.
				DisableHotspotThread thread = new DisableHotspotThread(this.appContext);
				thread.start();
			}
		}
		catch(MssException e)
		{
			readerInfo = null;
			InternalDev.devLog(e);
		}
		
		return readerInfo;
	}

	@Override
	public byte[] identify() throws MssException
	{
		byte[] uid = null;
		
		long t0 = System.currentTimeMillis();
		long t1;
		
		// t1 is sampled at the start of each pass, so a pass that begins before the timeout always
		// runs to its end. With a timeout of 500 and passes of 300 ms, passes start at 0, 300 and
		// 600, and the loop exits after the third.
		do
		{
			t1 = System.currentTimeMillis();
			
			if(GlobalParameters.mInterfaceType == InterfaceTypeEnum.HF)
			{
				// ISO15693
				if((GlobalParameters.mSystemMask & 1L) != 0 || (GlobalParameters.mSystemMask & 0x10000000L) != 0)
				{
					uid = ISO15693_v4.readUID(this.commInterface);
					if(uid != null) return uid;
				}
				
				// ISO14443A
				if((GlobalParameters.mSystemMask & 0x100L) != 0)
				{
					uid = ISO14443A_v4.readUID(this.commInterface);
					if(uid != null) return uid;
				}
				
				// other HF systems are not supported
				if((GlobalParameters.mSystemMask & 2L) != 0)
				{
					throw new WrongParameterException("HF not supported in v4 Protocol");
				}
				
				if((GlobalParameters.mSystemMask & 8L) != 0 ||
					(GlobalParameters.mSystemMask & 0x200L) != 0)
				{
					throw new WrongParameterException("HF not supported in v4 Protocol");
				}
				
				if((GlobalParameters.mSystemMask & 0x800L) != 0)
				{
					throw new WrongParameterException("HF not supported in v4 Protocol");
				}
			}
			
			// Identify tags for 868MHz EPC ID
			if(GlobalParameters.mInterfaceType == InterfaceTypeEnum.UHF)
			{
				// get data from buffer at first
				if(this.epcCodeBuffer.size() > 0)
				{
					uid = this.epcCodeBuffer.get(0);
					this.epcCodeBuffer.remove(0);
					return uid;
				}
				
				List<byte[]> epcList = ISO18000_6_v4.readEPCCodes(this.commInterface);
				// All codes from one inventory are kept; with three tags, this call returns the
				// first and the next two calls take the rest from the buffer.
				this.epcCodeBuffer.addAll(epcList);
				if(this.epcCodeBuffer.size() > 0)
				{
					uid = this.epcCodeBuffer.get(0);
					this.epcCodeBuffer.remove(0);
					return uid;
				}
			}
		} while(t1-t0 < GlobalParameters.mFunctionsTimeout);
		
		// Null after the timeout, including for an interface type that is neither HF nor UHF.
		return null;
	}

	@Override
	public byte[] readBytes(byte[] _tagID, int _offset, int _length) throws MssException 
	{
		byte[] data = null;
		
		long t0 = System.currentTimeMillis();
		long t1;
		
		do
		{
			t1 = System.currentTimeMillis();
			
			// Read bytes not supported for HF
			if(GlobalParameters.mInterfaceType == InterfaceTypeEnum.HF)
			{
				// Thrown on the first pass, before any polling.
				throw new WrongParameterException("HF not supported in v4 Protocol");
			}
			
			// Read bytes 868MHz EPC ID
			if(GlobalParameters.mInterfaceType == InterfaceTypeEnum.UHF)
			{
				// The page comes from setPage, not from a parameter; a null result is retried
				// until the timeout.
				data = ISO18000_6_v4.readBytes(this.commInterface, _tagID, GlobalParameters.mPage, _offset, _length);
				if(data != null) return data;
			}
		}while(t1-t0 < GlobalParameters.mFunctionsTimeout);
		
		return null;
	}

	@Override
	public boolean writeBytes(byte[] _tagID, int _offset, byte[] _data, boolean _isPasswordProtected) throws MssException 
	{
		long t0 = System.currentTimeMillis();
		long t1;
		
		do
		{
			t1 = System.currentTimeMillis();
			
			// Write bytes not supported for HF
			if(GlobalParameters.mInterfaceType == InterfaceTypeEnum.HF)
			{
				throw new WrongParameterException("HF not supported in v4 Protocol");
			}
			
			// Write bytes 868MHz EPC ID
			if(GlobalParameters.mInterfaceType == InterfaceTypeEnum.UHF)
			{
				// A false result is retried until the timeout; exceptions propagate at once.
				if(ISO18000_6_v4.writeBytes(this.commInterface, _tagID, GlobalParameters.mPage, _offset, _data, _isPasswordProtected))
					return true;
			}
		}while(t1-t0 < GlobalParameters.mFunctionsTimeout);
		
		return false;
	}

	@Override
	public TELIDSensorInfo getSensorData(int _channel) throws MssException 
	{
		TELIDSensorInfo sensorData = null;
		byte[] uid = null;

		long t0 = System.currentTimeMillis();
		long t1;

		MssException savedException = null;
		do
		{
			t1 = System.currentTimeMillis();

			// identify a tag first
			if((uid = this.identify()) != null)
			{
				// read the sensor data by using readTemperature(channel, uid)
				try
				{
					sensorData = ISO18000_6_v4.readTemperature(this.commInterface, (byte)_channel, uid);
					// Clearing it means only a failure on the last attempt is rethrown after the
					// loop.
					savedException = null;
					if (sensorData != null)
						return sensorData;
				}
				catch(MssException e)
				{
					// save MssException
					savedException = e;
					
					// do nothing for _channel == 0, throw MssException if a specific channel was requested
					if (_channel != 0)
						throw e;
				}
			}
		}while(t1-t0 < GlobalParameters.mFunctionsTimeout);
		
		// For channel 0 the last exception is rethrown only if the final readTemperature attempt
		// threw; otherwise null is returned.
		if (savedException != null)
			throw savedException;

		return sensorData;
	}

	@Override
	public ReaderModeInfo getReaderMode() throws MssException 
	{
		// The mode byte and a 16-byte block at 0x1270 are combined into ReaderModeInfo.
		byte mode = Reader_v4.readEEPROM(this.commInterface, (byte)0, 0x1E);	// SPC mode is stored @ 0x1E
		byte version [] = Reader_v4.readEEPROM(this.commInterface, (byte)0, 0x1270, (byte)16);

		ReaderModeInfo modeInfo = new ReaderModeInfo(mode, version);
		
		return modeInfo;
	}
	
	@Override
	public boolean setReaderMode(ReaderModesEnum _mode) throws MssException 
	{
		boolean ret = false;
		
		switch(_mode)
		{
			case SPC:
				// SPC stores 1 at 0x1E; every other mode stores 0, so the EEPROM cannot tell the
				// non-SPC modes apart.
				ret = Reader_v4.writeEEPROM(this.commInterface, (byte)0, 0x1E, (byte)1);
				break;
				
			default:
				// stop script before mode change!
				ret = Reader_v4.stopScript(this.commInterface);
				// If the script cannot be stopped, the EEPROM is left unchanged and false is
				// returned.
				if(ret)
				{
					// store mode in EEPROM
					ret = Reader_v4.writeEEPROM(this.commInterface, (byte)0, 0x1E, (byte)0);
				}
				break;
		}
		
		return ret;
	}	

	@Override
	public byte[] receiveOutputData()
	{
		byte[] data = null;
		
		try
		{
			// Same as receiveOutputData(true); a result byte other than 0 gives null.
			byte[] resultData = this.commInterface.receiveOnly(true);
			if(resultData != null)
			{
				if(mProtocol_v4.getResultByte(resultData) == 0)
				{
					data = mProtocol_v4.getDataBytes(resultData);
				}
			}
		}
		catch (CommunicationPortBusyException e) 
		{
			InternalDev.devLog(e);
		}
		
		return data;
	}
	
	@Override
	public byte[] receiveOutputData(boolean _clearBuffer)
	{
		byte[] data = null;
		
		try
		{
			// Null is returned if nothing is received, the result byte is not 0, or the port is
			// busy.
			byte[] resultData = this.commInterface.receiveOnly(_clearBuffer);
			if(resultData != null)
			{
				if(mProtocol_v4.getResultByte(resultData) == 0)
				{
					data = mProtocol_v4.getDataBytes(resultData);
				}
			}
		}
		catch (CommunicationPortBusyException e) 
		{
			InternalDev.devLog(e);
		}
		
		return data;
	}

	@Override
	public boolean sendScriptData(byte[] _scriptData, boolean _useProtocol) throws MssException 
	{
		if(_useProtocol)
		{
			// With the protocol, the data goes in an SPC trigger frame; otherwise it goes raw
			// below.
			return Reader_v4.sendSpcTrigger(this.commInterface, _scriptData);
		}
		else
		{
			if(_scriptData != null)
			{
				// Three script bytes become four, with '~' first; null script data returns false.
				byte[] scriptData = new byte[_scriptData.length + 1];
				scriptData[0] = (byte)'~';	// add SPC trigger char by hand
				System.arraycopy(_scriptData, 0, scriptData, 1, _scriptData.length);

				// sendOnly does not wait for a reply, so true only means the bytes were handed to
				// the port without an exception.
				this.commInterface.sendOnly(scriptData, false);
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public byte[] readCustomUserMemory() throws MssException
	{
		// Passes straight through to the reader; exceptions propagate.
		return Reader_v4.readCustomMemory(this.commInterface);
	}

	@Override
	public boolean programCustomUserMemory(byte[] _customUserMemory) throws MssException
	{
		return Reader_v4.writeCustomMemory(this.commInterface, _customUserMemory);
	}
}
