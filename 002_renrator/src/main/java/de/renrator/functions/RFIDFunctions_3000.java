package de.renrator.functions;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.WINSER;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.ISO14443A_3000;
import de.renrator.functions.subfunctions.ISO14443B_3000;
import de.renrator.functions.subfunctions.ISO15693_3000;
import de.renrator.functions.subfunctions.PICO_3000;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.functions.subfunctions.TELID200_3000;
import de.renrator.functions.subfunctions.iID_G_3000;
import de.renrator.functions.subfunctions.iID_L_3000;
import de.renrator.functions.subfunctions.iID_N_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_3000;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ISO14443A_UidSak;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.TagParameters;

/**
 * All settings (port name, timeout, system mask, interface type, page, tag type) live in static
 * GlobalParameters and are shared by every instance.
 */
public class RFIDFunctions_3000 implements RFIDFunctionsInterface
{
	// Members
	public static Protocol_3000 mProtocol_3000 = new Protocol_3000();

	private CommunicationInterface communication;

	private boolean connected = false;
	
	// *****************************************************************************
	// *****************************************************************************
	// IMPL. OF INTERFACE METHODS
	// ***************************************************************************** 
	// *****************************************************************************

	/**
	 * Creates a new RFIDFunctions_3000 object to use the 3000 protocol.
	 * This does not open a connection yet!
	 */
	public RFIDFunctions_3000(int _portType)
	{
		// The port name is not passed here. initialize reads it from GlobalParameters, so
		// setPortName must be called before initialize.
		this.communication = new WINSER(_portType);
		
		// set the HF interface type (1356)
		this.setInterfaceType(1356);
	}
	
	RFIDFunctions_3000(CommunicationInterface _comm)
	{
		// Unlike the public constructor, this leaves the shared interface type unchanged, so it
		// keeps whatever value was set last.
		this.communication = _comm;
	}
	
	/**
	 * Open communication connection to reader.
	 */
	@Override
	public void initialize() throws MssException
	{
		if (this.communication != null) 
		{
			// connected is set only if connect returns without throwing. On failure, isConnected
			// keeps reporting false.
			this.communication.connect(GlobalParameters.mPortName);
			this.connected = true;
		}
	}

	/**
	 * Check if there is a connection to the reader.
	 */
	@Override
	public boolean isConnected()
	{
		// Both this instance's flag and the link's own state must agree. A link that is still up
		// after terminate reads as not connected.
		return (this.communication != null && this.connected) ? this.communication.isConnected() : false;
	}
	
	@Override
	public boolean isConnecting()
	{
		return (this.communication != null && this.connected) ? this.communication.isConnecting() : false;  
	}

	/**
	 * Close communication connection to reader.
	 */
	@Override
	public void terminate()
	{
		if (this.communication != null) 
		{
			this.communication.disconnect();
			this.connected = false;
		}
	}

	// *****************************************************************************
	// *****************************************************************************
	// IMPL. OF COMMON INTERFACE METHODS
	// ***************************************************************************** 
	// *****************************************************************************
	
	/**
	 * Gets the underlying Com communication handle
	 * @return the communication interface used by this object
	 */
	@Override
	public CommunicationInterface getCommunicationHandle()
	{
		return communication;
	}
	
	/**
	 * Set COM port name.
	 */
	@Override
	public void setPortName(String name)
	{
		GlobalParameters.mPortName = name;
	}

	/**
	 * Get COM port name.
	 */
	@Override
	public String getPortName()
	{
		return GlobalParameters.mPortName;
	}
	
	/**
	 * Set communication timeout in [msec].
	 * It limits how long the identify, read, write and sensor methods keep retrying.
	 */
	@Override
	public void setTimeout(int _timeout)
	{
		GlobalParameters.mFunctionsTimeout = _timeout;
	}
	
	/**
	 * Returns the communication timeout.
	 */
	@Override
	public int getTimeout()
	{
		return GlobalParameters.mFunctionsTimeout;
	}

	/**
	 * Get the set system mask
	 */
	@Override
	public long getSystemMask()
	{
		return GlobalParameters.mSystemMask;
	}
	
	/**
	 * Set the system mask selecting which tag systems are used.
	 * @param mask
	 */
	@Override
	public void setSystemMask(long mask)
	{
		GlobalParameters.mSystemMask = mask;
	}
	
	/**
	 * Get the selected interface type.
	 */
	@Override
	public int getInterfaceType()
	{
		return GlobalParameters.mInterfaceType;
	}

	/**
	 * Set the interface type.
	 * UHF (868) is not supported by identify(), readBytes() and writeBytes().
	 */
	@Override
	public void setInterfaceType(int frequency)
	{
		GlobalParameters.mInterfaceType = frequency;
	}
	
	/**
	 * Get the selected protocol. This is always 3 (3000 protocol).
	 * On creation this is the 3000 protocol and can't be changed here.
	 */
	@Override
	public int getProtocolType()
	{
		return 3;
	}

	/**
	 * Set interface type to 3000 or 4000/5000 protocol.
	 * On creation this is the 3000 protocol and can't be changed here.
	 */
	@Override
	public void setProtocolType(int protocol)
	{
		// nothing to do
	}
	
	/**
	 * Shutdown reader (standby mode) after a specified time.
	 * @param value Shutdown time passed to the reader.
	 * @return true on success, false if an error occurred.
	 */
	@Override
	public boolean setAutoOff(int value)
	{
		try
		{
			// Any exception is logged and turned into false, so callers cannot tell a failed
			// command from a lost link.
			return Reader_3000.setAutoOff(this.communication, value);
		}
		catch (Exception ex) 
		{
			InternalDev.devLog(ex);
			return false;
		}
	}
	
	/**
	 * Set the used page from the Reader or Tag. 
	 * @param page the page number
	 */
	@Override
	public void setPage(int page)
	{
		GlobalParameters.mPage = page;
	}
	
	/**
	 * Get the used page from the Reader or Tag. 
	 * @return the page number
	 */
	@Override
	public int getPage()
	{
		return GlobalParameters.mPage;
	}
	
	/**
	 * Gets detailed information about a RFID tag using UID/Serial Number. 
	 * 
	 * @return detailed information about a tag, or null if no tag was found.
	 */
	@Override
	public String getTagParameters()
	{
		byte[] uid = null;

		try
		{
			// read suid/sak if the parameter is used.
			if ((GlobalParameters.mSystemMask & 0x100L) != 0)
			{
				// Any exception here, including one from a null uidSak, is only logged, and the
				// identify fallback below runs instead.
				final ISO14443A_UidSak uidSak = ISO14443A_3000.readUidSak(this.communication);
				
				// cache the get Tag Type value to get the right tag parameters
				GlobalParameters.mTagType = uidSak.getTagType(this.communication);
				// The tag type is cached before the UID is taken, so it stays updated even if
				// getUid later fails.
				uid = uidSak.getUid();
			}
		}
		catch (Exception ex) 
		{
			InternalDev.devLog(ex);
		}
		
		// if not already done, read the uid using the identify function
		if (uid == null)
		{
			try
			{
				// identify throws WrongParameterException on UHF. That exception is caught and
				// logged, so on 868 this method returns null.
				uid = this.identify();
			}
			catch (Exception ex) 
			{
				InternalDev.devLog(ex);
			}
		}
		
		if (uid != null)
		{
			TagParameters params = new TagParameters(GlobalParameters.mTagType);
			
			String returnBytes = "UID: ";
			returnBytes += HelperFunctions.bytesToHexStr(uid);
			returnBytes += "\n\n";
		
			return returnBytes += params.toString();
		}
		else 
		{
			return null;
		}
	}
	
	/**
	 * Get the max bytes to read from a RFID tag.
	 * Having the correct value is important for using readBytes.
	 * @return the max length for the cached tag type
	 */
	@Override
	public int getTagMaxLength()
	{
		// Depends on mTagType cached by getTagParameters. Without a prior call, the length belongs
		// to the default or previously cached tag type.
		final TagParameters params = new TagParameters(GlobalParameters.mTagType);
		return params._imaxlength;
	}
	
	/**
	 * Read full reader and modem description.
	 * @return The ReaderID info with detailed information, or null if an error occurred. 
	 */
	@Override
	public ReaderIDInfo readReaderID()
	{
		try
		{
			// Errors are swallowed, and null covers both no reply and exceptions.
			return Reader_3000.readReaderID(this.communication);
		}
		catch (Exception ex)
		{
			InternalDev.devLog(ex);
			return null;
		}
	}

	/**
	 * Selects one tag in field of all chosen transponder-systems.
	 * 
	 * @return  The UID of the selected transponder. Null means "no tag found".
	 * @throws MssException 
	 */
	@Override
	public byte[] identify() throws MssException
	{
		// 868 = UHF
		if (GlobalParameters.mInterfaceType == 868) throw new WrongParameterException("UHF not supported in 3000 Protocol");
		
		// set the start time
		final long begin = System.currentTimeMillis();
		long currentTime;
		
		// run as long as configured in timeout
		do
		{
			// The time is sampled at the start of each pass, so the do-while always makes at least
			// one full pass, even with a timeout of 0. A pass that starts just before the deadline
			// can run past it by the time all enabled probes take.
			currentTime = System.currentTimeMillis();
			
			// Bit 0x10000000 also enables this ISO15693 inventory probe, although readBytes and
			// writeBytes route that bit to the addressed transparent calls instead.
			final boolean iISO15693_Mask_Set = ((GlobalParameters.mSystemMask & 1L) != 0 || (GlobalParameters.mSystemMask & 0x10000000L) != 0);
			
			// Probes run in a fixed order and the first non-null UID wins. If several tag types
			// are in the field, the one earlier in this sequence is returned, so reordering
			// changes which tag is selected.
			if (iISO15693_Mask_Set)
			{
				// look for a tag
				byte[] uid = ISO15693_3000.readUID(communication);
				
				if (uid != null)
					return uid;
			}
			
			if ((GlobalParameters.mSystemMask & 2L) != 0)
			{
				// look for an iID L tag
				byte[] uid = iID_L_3000.readROC(communication);
				
				if (uid != null)
					return uid;
			}
			
			if ((GlobalParameters.mSystemMask & 0x10L) != 0)
			{
				// look for an iID N tag
				byte[] uid = iID_N_3000.readROC(communication);
				
				if (uid != null)
					return uid;
			}
			
			// look for a ISO14443A
			if ((GlobalParameters.mSystemMask & 0x100L) != 0)
			{
				byte[] uid = ISO14443A_3000.readUID(communication);
				
				if (uid != null)
					return uid;
			}
			
			// PICO is probed when either bit 8 or bit 0x200 is set. In readBytes and writeBytes,
			// bit 8 selects iID G and only 0x200 selects PICO.
			if ((GlobalParameters.mSystemMask & 8L) != 0 || (GlobalParameters.mSystemMask & 0x200L) != 0)
			{
				// look for a PICO
				byte[] uid = PICO_3000.readUID(communication);
				
				if (uid != null)
					return uid;
			}
			
			// look for some ISO14443B
			if ((GlobalParameters.mSystemMask & 0x800L) != 0)
			{
				byte[] uid = ISO14443B_3000.readUID(communication);
				
				if (uid != null)
					return uid;
			}
			
			// if nothing has been found yet after this time we'll break. If it was found return the tag back 
		} while ((currentTime - begin) < GlobalParameters.mFunctionsTimeout);
		
		return null;
	}
	
	/**
	 * Command readBytes  ...  Read bytes from a RFID tag.
	 * 
	 * @param ID
	 * 		Unique Identifier.
	 * @param from
	 * 		Start reading from this position of the transponder memory.
	 * @param length
	 * 		Number of bytes that have to be read.
	 * @return Read data block as a byte array. Null = no response.
	 */
	@Override
	public byte[] readBytes(byte[] ID, int from, int length) throws MssException
	{
		// 868 = UHF
		if (GlobalParameters.mInterfaceType == 868) throw new WrongParameterException("UHF not supported in 3000 Protocol");
	
		// create timeout and use function timeout and 100 ms per 4 bytes read
		final long timeout = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout + ((length / 4) * 100);
		long currentTime;
		
		// run as long as configured in timeout
		do
		{
			// Same first-hit rule as identify: the first tag system that returns data ends the
			// loop, so the order decides which system answers.
			currentTime = System.currentTimeMillis();
			
			if ((GlobalParameters.mSystemMask & 1L) != 0)
			{
				// look for a tag
				byte[] data = ISO15693_3000.readBytes(communication, ID, from, length);
				
				if (data != null)
					return data;
			}
			
			if ((GlobalParameters.mSystemMask & 2L) != 0)
			{
				// look for an iID L tag
				byte[] data = iID_L_3000.readBytes(communication, ID, from, length);
			
				if (data != null)
					return data;
			}
			
			if ((GlobalParameters.mSystemMask & 8L) != 0)
			{
				// look for an iID G tag
				byte[] data = iID_G_3000.readBytes(communication, ID, from, length);
			
				if (data != null)
					return data;
			}

			if ((GlobalParameters.mSystemMask & 0x200L) != 0)
			{
				// look for a PICO
				byte[] data = PICO_3000.readBytes(communication, ID, from, length);
				
				if (data != null)
					return data;
			}
			
			if ((GlobalParameters.mSystemMask & 0x100L) != 0)
			{
				// look for a ISO14443A
				byte[] data = ISO14443A_3000.readBytes(communication, ID, from, length);
				
				if (data != null)
					return data;
			}
			
			if ((GlobalParameters.mSystemMask & 0x800L) != 0)
			{
				// look for some ISO14443B
				byte[] data = ISO14443B_3000.readBytes(communication, ID, from, length);
				
				if (data != null)
					return data;
			}
			
			if ((GlobalParameters.mSystemMask & 0x10000000L) != 0)
			{
				// look for some ISO15693
				byte[] data = ISO15693_3000.readBytesAddressed_transp(communication, ID, from, length);
				
				if (data != null)
					return data;
			}
			
		} while (currentTime < timeout);
		
		return null;
	}

	 /**
     * Command writeBytes  ...  Write bytes to RFID tag.
     * 
     * @param ID
     * 		Unique Identifier.
     * @param from
     * 		Start writing at this position of the transponder memory.
     * @param data
     * 		Array of bytes that have to be written.
     * @param lock
     * 		Passed on to the write function of the tag system.
     * @return true if data has been written successively.
     */
	@Override
	public boolean writeBytes(byte[] ID, int from, byte[] data, boolean lock)throws MssException
	{
		// 868 = UHF
		if (GlobalParameters.mInterfaceType == 868) throw new WrongParameterException("UHF not supported in 3000 Protocol");
	
		// create timeout and use function timeout and 100 ms per 4 bytes written
		final long timeout = System.currentTimeMillis() + GlobalParameters.mFunctionsTimeout + ((data.length / 4) * 100);
		long currentTime;
		
		// run as long as configured in timeout
		do
		{
			currentTime = System.currentTimeMillis();
			
			if ((GlobalParameters.mSystemMask & 1L) != 0)
			{
				// Returns as soon as any enabled system reports success. A false result from one
				// system falls through to the next, and the whole sequence repeats until the
				// deadline.
				if (ISO15693_3000.writeBytes(communication, ID, from, data, lock))
					return true;
			}
			
			if ((GlobalParameters.mSystemMask & 8L) != 0)
			{
				if (iID_G_3000.writeBytes(communication, ID, from, data, lock))
					return true;
			}
			
			if ((GlobalParameters.mSystemMask & 0x200L) != 0)
			{
				if (PICO_3000.writeBytes(communication, ID, from, data, lock))
					return true;
			}
			
			if ((GlobalParameters.mSystemMask & 0x100L) != 0)
			{
				if (ISO14443A_3000.writeBytes(communication, ID, from, data, lock))
					return true;
			}
			
			if ((GlobalParameters.mSystemMask & 0x800L) != 0)
			{
				if (ISO14443B_3000.writeBytes(communication, ID, from, data, lock))
					return true;
			}
			
			if ((GlobalParameters.mSystemMask & 0x10000000L) != 0)
			{
				if (ISO15693_3000.writeBytesAddressed_transp(communication, ID, from, data, lock))
					return true;
			}
			
		} while (currentTime < timeout);
		
		return false;
	}

	/**
	 * Read sensor data from TELID sensor tags
	 * 
	 * @param sensorType the sensor type to read
	 * @return The TELID sensor information, or null if nothing was found within the timeout.
	 */
	@Override
	public TELIDSensorInfo getSensorData(int sensorType) throws MssException
	{
		// set the start time
		final long begin = System.currentTimeMillis();
		long currentTime;
		
		// run as long as configured in timeout
		do
		{
			currentTime = System.currentTimeMillis();
			
			// The int is narrowed to a byte, so only the low 8 bits of sensorType reach the
			// reader.
			final TELIDSensorInfo sensorData = TELID200_3000.getSensor(communication, (byte)sensorType);
			
			if (sensorData != null)
				return sensorData;
			
			// if nothing has been found yet after this time we'll break, If it was found return the tag back 
		} while ((currentTime - begin) < GlobalParameters.mFunctionsTimeout);
		
		return null;
	}

	/**
	 * Read current reader mode: SPC or DOC.
	 */
	@Override
	public ReaderModeInfo getReaderMode() throws MssException
	{
		// mode byte at EEPROM address 30, 16 bytes at address 4720
		byte modeByte = Reader_3000.readEEPROM(this.communication, 30);
		byte[] licKeys = Reader_3000.readEEPROM(this.communication, 4720, (byte)16);
		
		return new ReaderModeInfo(modeByte, licKeys);
	}
	
	/**
	 * Set reader to SPC or DOC mode.
	 */
	@Override
	public boolean setReaderMode(ReaderModesEnum _mode) throws MssException
	{
		boolean result = false;
		
		switch(_mode)
		{
			// SPC mode: write 1 to the mode byte
			case SPC:
			{
				// SPC is written directly without stopping the running script first.
				result = Reader_3000.writeEEPROM(this.communication, 30, (byte)1);
			}
			break;
				
			// Every mode other than SPC takes this path.
			default:
			{
				// stop the current script first, then write 0 to the mode byte
				result = Reader_v4.stopScript(this.communication);
				
				if (result)
					result = Reader_3000.writeEEPROM(this.communication, 30, (byte)0);
			}
		};
		
		return result;
	}
	
	/**
	 * Waiting for a message. Command receiveOutputData waits for a telegram send from the reader. 
	 * 
	 * @return The data bytes read from the Reader, or null on no response or error.
	 */
	@Override
	public byte[] receiveOutputData()
	{
		// Always clears the buffer before receiving. Use the overload to keep already buffered
		// data.
		byte[] response = this.communication.receiveOnly(true);
		
		// no response without data bytes or also if an error occurred
		if (response == null || mProtocol_3000.getResultByte(response) != 0)
			return null;
		
		return mProtocol_3000.getDataBytes(response);
	}
	
	/**
	 * Waiting for a message. Command receiveOutputData waits for a telegram send from the reader. 
	 * 
	 * @param _clearBuffer Passed on to the receive function of the communication interface.
	 * @return The data bytes read from the Reader, or null on no response or error.
	 */
	@Override
	public byte[] receiveOutputData(boolean _clearBuffer)
	{
		byte[] response = this.communication.receiveOnly(_clearBuffer);
		
		// no response without data bytes or also if an error occurred
		if (response == null || mProtocol_3000.getResultByte(response) != 0)
			return null;
		
		return mProtocol_3000.getDataBytes(response);
	}
	
	
	/**
	 * Send data bytes to the reader. With this method can send data into the running SPC. 
	 * 
	 * @param _scriptData The data bytes to send to the reader
	 * @param _useProtocol True to send the data as an SPC trigger command, false to send it raw with a leading 0x7E.
	 * @return true if data was send successfully.
	 */
	@Override
	public boolean sendScriptData(byte[] _scriptData, boolean _useProtocol) throws MssException
	{
		if (_useProtocol)
		{
			return Reader_v4.sendSpcTrigger(this.communication, _scriptData);
		}
		else
		{
			if (_scriptData != null)
			{
				// Raw frame is 0x7E followed by the data, so {0x01, 0x02} is sent as {0x7E, 0x01,
				// 0x02}.
				byte[] spcTrigger = new byte[1 + _scriptData.length];
				
				spcTrigger[0] = (byte)0x7E;
				System.arraycopy(_scriptData, 0, spcTrigger, 1, _scriptData.length);
				
				// True is returned whenever sendOnly returns without throwing. No reply from the
				// reader is awaited.
				this.communication.sendOnly(spcTrigger, false);
				return true;
			}
			
			// Only the raw path rejects null. With _useProtocol set, null is passed on to
			// sendSpcTrigger.
			return false;
		}
	}
	
	@Override
	public byte[] readCustomUserMemory() throws MssException
	{
		return Reader_3000.readCustomMemory(this.communication);
	}
	
	@Override
	public boolean programCustomUserMemory(byte[] _customUserMemory) throws MssException
	{
		return Reader_3000.writeCustomMemory(this.communication, _customUserMemory);
	}
}
