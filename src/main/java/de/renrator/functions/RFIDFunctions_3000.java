package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.DualHfUhf_3000;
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
import de.renrator.utils.InterfaceTypeEnum;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.TagParameters;
import de.renrator.utils.android.DisableHotspotThread;

/**
 * This class implements all protocol-independent functions for Protocol 3000.
 */
public class RFIDFunctions_3000 implements RFIDFunctionsInterface
{
	/***************************************************************************
	 * Attributes
	 ***************************************************************************/

	// ----------------------------------------------------------------- Protocol specific --

	/** Protocol objects used in this class */
	public final static Protocol_3000	mProtocol_3000 = new Protocol_3000();

	/** Communication interface object */
	private final CommunicationInterface commInterface;

	/**
	 * Needed to start the thread that disables the hotspot on devices with
	 * hardware info "D3.22"
	 */
	private final Context				appContext;

	// --------------------------------------------------------------------------- Flags --

	private boolean						connected		= false;

	/***************************************************************************
	 * Generic Methods
	 ***************************************************************************/

	/**
	 * The constructor.
	 *
	 * @param _appContext
	 *            Activity's context
	 * @param _portType
	 *            One of the PORT_* fields from CommunicationInterface,
	 *            indicating the connection type
	 */
	public RFIDFunctions_3000(Context _appContext, int _portType)
	{
		appContext = _appContext;
		commInterface = new AND_CommHandler(_appContext, _portType);

		// Set the interface frequency (HF)
		setInterfaceType(InterfaceTypeEnum.HF);
	}

	/**
	 * Constructor using an already existing communication interface.
	 *
	 * @param _comm
	 *            A valid communication interface
	 * @param _appContext
	 *            Activity's context
	 */
	RFIDFunctions_3000(CommunicationInterface _comm, Context _appContext)
	{
		commInterface = _comm;
		appContext = _appContext;
	}

	/**
	 * This function establishes a connection with the reader
	 *
	 * @throws MssException
	 *             A device specific Exception which may indicate a specific Exit
	 *             Status of the device or a Port Status of a certain
	 *             Communication interface
	 */
	@Override
	public void initialize() throws MssException
	{
		if (commInterface != null)
		{
			// The port name comes from the shared GlobalParameters, so setPortName must be called
			// before this. If connect throws, connected stays false.
			commInterface.connect(GlobalParameters.mPortName);
			connected = true;
		}
	}

	/**
	 * Verify whether the device is connected or not
	 *
	 * @return true: if the connection is established false: if the port is not
	 *         connected
	 */
	@Override
	public boolean isConnected()
	{
		boolean mOpenFlag = false;
		// Both the local flag and the handler's own state must agree. Before initialize(), or
		// after terminate(), this reports false whatever the handler says.
		if (commInterface != null && connected)
		{
			mOpenFlag = commInterface.isConnected();
		}
		return mOpenFlag;
	}

	/**
	 * Verify whether the device is try to connect or not
	 *
	 * @return true: if the connection is establishing false: if the port is not
	 *         connecting
	 */
	@Override
	public boolean isConnecting()
	{
		boolean mConnectFlag = false;
		// Connecting is reported only after initialize() has set the flag, so a handler still
		// connecting before that reads as false.
		if (commInterface != null && connected)
		{
			mConnectFlag = commInterface.isConnecting();
		}
		return mConnectFlag;
	}

	/**
	 * @return The Port type as defined in the CommunicationInterface class
	 */
	@Override
	public int getPortType()
	{
		return commInterface.getPortType();
	}

	/**
	 * Terminates the connection with the reader
	 */
	@Override
	public void terminate()
	{
		if (commInterface != null)
		{
			commInterface.disconnect();
			// The flag is cleared after disconnect returns, so isConnected and isConnecting report
			// false afterwards.
			connected = false;
		}
	}

	/**
	 * Retrieves the communication handle
	 *
	 * @return the CommunicationInterface object used to interact with the reader device
	 */
	@Override
	public CommunicationInterface getCommunicationHandle()
	{
		return commInterface;
	}

	/**
	 * Set the port's name
	 *
	 * @param name
	 *            The Port's name
	 */
	@Override
	public void setPortName(String name)
	{
		// GlobalParameters is static, so the port name, timeout, system mask, interface type and
		// page set here are shared by every instance in the process.
		GlobalParameters.mPortName = name;
	}

	/**
	 * Returns the port name
	 *
	 * @return name The port name
	 */
	@Override
	public String getPortName()
	{
		return GlobalParameters.mPortName;
	}

	/**
	 * Set the Function Timeout
	 *
	 * @param _timeout
	 *            The new timeout, in milliseconds
	 */
	@Override
	public void setTimeout(int _timeout)
	{
		// This single timeout bounds the retry loops in identify, readBytes, writeBytes and
		// getSensorData.
		GlobalParameters.mFunctionsTimeout = _timeout;
	}

	/**
	 * Returns the function time out in milliseconds
	 *
	 * @return mTimeOut The function's timeout
	 */
	@Override
	public int getTimeout()
	{
		return GlobalParameters.mFunctionsTimeout;
	}

	/**
	 * returns the current system mask
	 *
	 * @return long Representing the current system mask
	 */
	@Override
	public long getSystemMask()
	{
		return GlobalParameters.mSystemMask;
	}

	/**
	 * Set the system mask, which is used to address the Tag Technologies
	 *
	 * @param mask
	 *            The desired Mask
	 */
	@Override
	public void setSystemMask(long mask)
	{
		GlobalParameters.mSystemMask = mask;
	}

	/**
	 * Get frequency of interface used.
	 *
	 * @return 1356 (HF) or 868 (UHF)
	 */
	@Override
	public int getInterfaceType()
	{
		return GlobalParameters.mInterfaceType;
	}

	/**
	 * Set frequency of interface used.
	 *
	 * @param frequency
	 *            1356 (HF) or 868 (UHF)
	 *
	 */
	@Override
	public void setInterfaceType(int frequency)
	{
		GlobalParameters.mInterfaceType = frequency;
	}

	/**
	 * Get the protocol type.
	 *
	 * @return 3 (Protocol 3000)
	 */
	@Override
	public int getProtocolType()
	{
		return 3;
	}

	/**
	 * Set the protocol type. Has no effect in this class.
	 *
	 * @param protocol
	 *            the protocolType to set
	 */
	@Override
	public void setProtocolType(int protocol)
	{
		/*
		 * 3000 protocol is always Protocol 3000; this method only exists
		 * because the interface requires it.
		 */
	}

	/**
	 * Set the automatic Power Off Time. If 0, auto Power Off is disabled.
	 *
	 * @param value
	 *            The desired value
	 *
	 * @return True if successful, False if not
	 */
	@Override
	public boolean setAutoOff(int value)
	{
		/*
		 * This is a reader only function, hence only a commInterface is needed
		 * for this function
		 */
		try
		{
			// Reader errors are logged and reported as false instead of being thrown.
			return Reader_3000.setAutoOff(commInterface, value);
		} catch (MssException e)
		{
			InternalDev.devLog(e);
			return false;
		}
	}

	/**
	 * Set the User memory Page which shall be used to write/read
	 *
	 * @param page
	 *            The desired Page
	 */
	@Override
	public void setPage(int page)
	{
		GlobalParameters.mPage = page;
	}

	/**
	 * Retrieve the User memory Page which shall be used to write/read
	 *
	 * @return The desired Page
	 */
	@Override
	public int getPage()
	{
		return GlobalParameters.mPage;
	}

	/**
	 * Read and display the tag's UID And TagType based on GlobalParameters.mTagType
	 *
	 * @return String Representing UID/identification parameters
	 */
	@Override
	public String getTagParameters()
	{
		byte[] uid = null;
		try
		{
			// ISO14443A is queried first because only this path updates GlobalParameters.mTagType,
			// via getTagType. If identify() supplies the UID instead, TagParameters is built from
			// whatever mTagType last held.
			if ((GlobalParameters.mSystemMask & 0x100L) != 0L)
			{
				ISO14443A_UidSak idsak = ISO14443A_3000.readUidSak(commInterface);
				GlobalParameters.mTagType = idsak.getTagType(commInterface);
				uid = idsak.getUid();
			}
		} catch (MssException e)
		{
			InternalDev.devLog(e);
		}

		// Only if there was no ISO14443A Tag in the system mask or no such Tag in
		// the field, continue with normal identify()
		if (uid == null)
		{
			try
			{
				uid = identify();
			} catch (MssException e)
			{
				InternalDev.devLog(e);
			}
		}

		if (uid != null)
		{
			TagParameters par = new TagParameters(GlobalParameters.mTagType);
			return "UID: " + HelperFunctions.bytesToHexStr(uid) + "\n\n" + par;
		} else
		{
			return null;
		}
	}

	/**
	 * Returns the maximum size of the tag in bytes
	 *
	 * @return the maximum tag size in byte
	 */
	@Override
	public int getTagMaxLength()
	{
		TagParameters par;
		par = new TagParameters(GlobalParameters.mTagType);
		// This reflects the last stored tag type, not a fresh read from the tag.
		return par._imaxlength;
	}

	/**
	 * Reader function: Retrieves the ReaderId and tries to add the hardware
	 * information. If the hardware information equals "D3.22", a
	 * {@link DisableHotspotThread} is started.
	 *
	 * @return Class {@link ReaderIDInfo} containing the required information,
	 * 		or null, if the retrieval of the Reader ID is not successful.
	 */
	@Override
	public ReaderIDInfo readReaderID()
	{
		try
		{
			ReaderIDInfo readerID = Reader_3000.readReaderID(commInterface);
			try
			{
				// Firmware that does not answer the hardware-information query still yields a
				// reader ID, without HwInfo.
				readerID.setHwInfo(Reader_v4.getHardwareInformation(commInterface));
			} catch (Exception e)
			{
				// Firmware doesn't respond to this command
				// HwInfo isn't set then
			}

			// Devices with this hardware info must have the hotspot disabled
			if (readerID.getHwInfo().compareTo("D3.22") == 0)
			{
				// A new DisableHotspotThread is started on every call that reads this hardware
				// info, not only the first.
				new DisableHotspotThread(appContext).start();
			}
			return readerID;
		} catch (MssException e)
		{
			InternalDev.devLog(e);
			// Only a failure of the reader ID query itself returns null; a failure of the hardware
			// query does not.
			return null;
		}
	}

	/**
	 * Tag function: Identify the Tag in the reader's field. Before calling the
	 * function, the correct frequency range must be set with setInterfaceType()
	 * and the desired system mask is set with setSystemMask(). Returns an
	 * UID/ROC if available, or null
	 *
	 * @return the recognized DeviceID, or null if the identification was not
	 *         successful
	 * @throws MssException
	 *             Regular exit codes triggered by the devices
	 */
	@Override
	public byte[] identify() throws MssException
	{
		byte[] identify = null;
		long tickStart, tickEnd;
		// UHF (868) is rejected before any command is sent. Any other value is treated as HF.
		if (GlobalParameters.mInterfaceType == InterfaceTypeEnum.UHF)
		{
			throw new WrongParameterException("UHF not supported in 3000 Protocol");
		} else
		{
			// HF: all technologies activated in the system mask are tried
			tickStart = System.currentTimeMillis();
			// tickEnd is sampled at the top of each pass, so the loop always makes at least one
			// full pass over the enabled technologies, even with a timeout of 0. A pass that
			// starts before the timeout runs to its end, so the real duration can exceed
			// mFunctionsTimeout.
			do
			{
				tickEnd = System.currentTimeMillis();

				// ----------------------------------------- ISO15693
				if ((GlobalParameters.mSystemMask & 1L) != 0L
					| (GlobalParameters.mSystemMask & 0x10000000L) != 0L
					| (GlobalParameters.mSystemMask & 0x20000000L) != 0L)
				{
					identify = ISO15693_3000.readUID(commInterface);
					if (null != identify)
					{
						return identify;
					}
				}
				// ------------------------------------------ iID L
				if ((GlobalParameters.mSystemMask & 2L) != 0L)
				{
					identify = iID_L_3000.readROC(commInterface);
					if (null != identify)
					{
						return identify;
					}
				}
				// ------------------------------------------ iID N
				if ((GlobalParameters.mSystemMask & 0x10L) != 0L)
				{
					identify = iID_N_3000.readROC(commInterface);
					if (null != identify)
					{
						return identify;
					}
				}
				// ----------------------------------- Dual HF/UHF: UHF EPC
				if ((GlobalParameters.mSystemMask & 0x80000000L) != 0L)
				{
					identify = DualHfUhf_3000.read_UhfEPC(commInterface, (byte) 1);
					if (null != identify)
					{
						return identify;
					}
				}
				// ----------------------------------------- ISO14443A
				if ((GlobalParameters.mSystemMask & 0x100L) != 0L)
				{
					identify = ISO14443A_3000.readUID(commInterface);
					if (null != identify)
					{
						return identify;
					}
				}
				// ----------------------------------------- PICO
				if (((GlobalParameters.mSystemMask & 8L) != 0L) |
						((GlobalParameters.mSystemMask & 0x200L) != 0L))
				{
					identify = PICO_3000.readUID(commInterface);
					if (null != identify)
					{
						return identify;
					}
				}
				// ----------------------------------------- ISO14443B
				if ((GlobalParameters.mSystemMask & 0x800L) != 0L)
				{
					identify = ISO14443B_3000.readUID(commInterface);
					if (null != identify)
					{
						return identify;
					}
				}
			}
			while ((tickEnd - tickStart) < GlobalParameters.mFunctionsTimeout);
		}
		// In case of a timeout reached: return null;
		return null;
	}

	/**
	 * Tag Function: Read a certain number of bytes from a given address of a
	 * certain tag with previously known device ID
	 *
	 * @param ID
	 *            Device-ID array of the tag from which the data shall be read
	 * @param address
	 *            Start memory address in tag
	 * @param size
	 *            Number of bytes to be read
	 * @return Array containing the Tag data, or null, if the tag has reported
	 *         an error or not responded (regarding address, size...)
	 * @throws MssException
	 *             Regular exit codes triggered by the devices
	 */
	@Override
	public byte[] readBytes(byte[] ID, int address, int size) throws MssException
	{
		byte[] readBytes = null;
		if (GlobalParameters.mInterfaceType == InterfaceTypeEnum.UHF)
		{
			throw new WrongParameterException("UHF not supported in 3000 Protocol");
		} else
		{
			// HF tag operation
			final long msTimeout = System.currentTimeMillis() + //
					GlobalParameters.mFunctionsTimeout + //
					100L * (size / 4);
			long tick;
			do
			{
				tick = System.currentTimeMillis();
				// ---------------------------------------------------------- ISO15693
				if ((GlobalParameters.mSystemMask & 1L) != 0L
					| (GlobalParameters.mSystemMask & 0x10000000L) != 0L
					| (GlobalParameters.mSystemMask & 0x20000000L) != 0L)
				{
					if ((GlobalParameters.mSystemMask & 0x10000000L) != 0L)
					{
						// Transparent addressed read; a tag it cannot serve goes on to the next mode
						try
						{
							readBytes = ISO15693_3000.readBytesAddressed_transp(commInterface, ID,
									address, size);
						} catch (MssException e)
						{
							InternalDev.devLog(e);
						}
						if (readBytes != null)
						{
							return readBytes;
						}
					}
					if ((GlobalParameters.mSystemMask & 0x20000000L) != 0L)
					{
						readBytes = ISO15693_3000.readBytes_rwBlocks(commInterface, ID, address,
								size);
						if (readBytes != null)
						{
							return readBytes;
						}
					}
					if ((GlobalParameters.mSystemMask & 1L) != 0L)
					{
						readBytes = ISO15693_3000.readBytes(commInterface, ID, address, size);
						if (readBytes != null)
						{
							return readBytes;
						}
					}
				}
				// ----------------------------------------- iID L
				if ((GlobalParameters.mSystemMask & 2L) != 0L)
				{
					readBytes = iID_L_3000.readBytes(commInterface, ID, address, size);
					if (readBytes != null)
					{
						return readBytes;
					}
				}
				// ----------------------------------------- iID G
				if ((GlobalParameters.mSystemMask & 8L) != 0L)
				{
					readBytes = iID_G_3000.readBytes(commInterface, ID, address, size);
					if (readBytes != null)
					{
						return readBytes;
					}
				}
				// ----------------------------------------- PICO
				if ((GlobalParameters.mSystemMask & 0x200L) != 0L)
				{
					readBytes = PICO_3000.readBytes(commInterface, ID, address, size);
					if (readBytes != null)
					{
						return readBytes;
					}
				}
				// ----------------------------------------- ISO14443A
				if ((GlobalParameters.mSystemMask & 0x100L) != 0L)
				{
					readBytes = ISO14443A_3000.readBytes(commInterface, ID, address, size);
					if (readBytes != null)
					{
						return readBytes;
					}
				}
				// ----------------------------------------- ISO14443B
				if ((GlobalParameters.mSystemMask & 0x800L) != 0L)
				{
					readBytes = ISO14443B_3000.readBytes(commInterface, ID, address, size);
					if (readBytes != null)
					{
						return readBytes;
					}
				}
			} while (tick < msTimeout);
		}
		// If no result has been reported after having used all possibly
		// activated technologies, return null
		return null;
	}

	/**
	 * Tag Function: Write a certain number of bytes to a given address of a
	 * certain tag with previously known device ID
	 *
	 * @param ID
	 *            Device-ID array of the tag on which the data shall be written
	 * @param address
	 *            Start memory address in tag
	 * @param data
	 *            Data to be written
	 * @param lockFlag
	 *            Lock flag
	 * @return 'true' if the tag has reported successful writing, else, if the
	 *         tag has reported an error or not responded (regarding address,
	 *         size, page...), 'false'
	 * @throws MssException
	 *             Regular exit codes triggered by the devices
	 */
	@Override
	public boolean writeBytes(byte[] ID, int address, byte[] data, boolean lockFlag)
			throws MssException
	{
		if (GlobalParameters.mInterfaceType == InterfaceTypeEnum.UHF)
		{
			throw new WrongParameterException("UHF not supported in 3000 Protocol");
		} else
		{
			// HF Writing functions
			final long msTimeout = System.currentTimeMillis() + //
					GlobalParameters.mFunctionsTimeout + //
					100L * (data.length / 4);
			long tick;
			do
			{
				tick = System.currentTimeMillis();
				// ---------------------------------------------------------- ISO15693
				if ((GlobalParameters.mSystemMask & 1L) != 0L
					| (GlobalParameters.mSystemMask & 0x10000000L) != 0L
					| (GlobalParameters.mSystemMask & 0x20000000L) != 0L)
				{
					if ((GlobalParameters.mSystemMask & 0x10000000L) != 0L)
					{
						// Transparent addressed write; a tag it cannot serve goes on to the next mode
						try
						{
							if (ISO15693_3000.writeBytesAddressed_transp(commInterface, ID, address,
									data, lockFlag))
							{
								return true;
							}
						} catch (MssException e)
						{
							InternalDev.devLog(e);
						}
					}
					if ((GlobalParameters.mSystemMask & 0x20000000L) != 0L)
					{
						// The block write takes no lock flag, so it is only used for unlocked
						// writes. A locked write goes on to the plain ISO15693 write.
						if (!lockFlag)
						{
							if (ISO15693_3000.writeBytes_rwBlocks(commInterface, ID, address, data))
							{
								return true;
							}
						}
					}
					if ((GlobalParameters.mSystemMask & 1L) != 0L)
					{
						if (ISO15693_3000.writeBytes(commInterface, ID, address, data, lockFlag))
						{
							return true;
						}
					}
				}

				// ---------------------------------------------------------- iID G
				if ((GlobalParameters.mSystemMask & 8L) != 0L)
				{
					if (iID_G_3000.writeBytes(commInterface, ID, address, data, lockFlag))
					{
						return true;
					}
				}

				// ---------------------------------------------------------- PICO
				if ((GlobalParameters.mSystemMask & 0x200L) != 0L)
				{
					if (PICO_3000.writeBytes(commInterface, ID, address, data, lockFlag))
					{
						return true;
					}
				}

				// ---------------------------------------------------------- ISO14443A
				if ((GlobalParameters.mSystemMask & 0x100L) != 0L)
				{
					if (ISO14443A_3000.writeBytes(commInterface, ID, address, data, lockFlag))
					{
						return true;
					}
				}

				// ----------------------------------------- ISO14443B
				if ((GlobalParameters.mSystemMask & 0x800L) != 0L)
				{
					if (ISO14443B_3000.writeBytes(commInterface, ID, address, data, lockFlag))
					{
						return true;
					}
				}
			} while (tick < msTimeout);
		}
		// If no result has been reported after having used all possibly
		// activated technologies, return false
		return false;
	}

	/**
	 * Read the iID TELID sensor data stored on the tag
	 *
	 * @param model
	 *            The Sensor's type
	 * @return the object one can read all the Data from
	 * @throws MssException
	 *             Regular exit codes triggered by the devices
	 */
	@Override
	public TELIDSensorInfo getSensorData(int model) throws MssException
	{

		final long tickStart = System.currentTimeMillis();
		long tick;
		TELIDSensorInfo result;
		do
		{
			tick = System.currentTimeMillis();
			// model is narrowed to a byte, so only its low 8 bits reach the reader. The query
			// repeats until a non-null result or the timeout, and always runs at least once.
			result = TELID200_3000.getSensor(commInterface, (byte) model);
			if (result != null)
			{
				return result;
			}
		} while (tick - tickStart < GlobalParameters.mFunctionsTimeout);
		return null;
	}

	/**
	 * Get the current Reader mode <code>readerMode</code>
	 * <p>
	 * this method will return the current reader mode
	 *
	 * @return A <code>ReaderModeInfo</code> object
	 * @throws MssException
	 *             device exception
	 */
	@Override
	public ReaderModeInfo getReaderMode() throws MssException
	{
		// Reads the mode byte from the same EEPROM address that setReaderMode writes, plus 16
		// bytes starting at 4720 that ReaderModeInfo takes as the SPC text.
		byte modeMask = Reader_3000.readEEPROM(commInterface, 0x1e);
		byte[] spcText = Reader_3000.readEEPROM(commInterface, 4720, (byte) 16);
		return (new ReaderModeInfo(modeMask, spcText));
	}

	/**
	 * Sets the current Reader mode <code>readerMode</code> to the given mode.
	 * <p>
	 * To activate the SPC script you have to set the parameter to
	 * {@link ReaderModesEnum#SPC}. Any other mode stops the script first.
	 *
	 * @param _mode
	 *            A <code>ReaderModesEnum</code> element
	 *
	 * @return <code>true</code> if the given reader mode could be set
	 * @throws MssException
	 *             device exception
	 */
	@Override
	public boolean setReaderMode(ReaderModesEnum _mode) throws MssException
	{
		boolean result;
		switch (_mode)
		{
			case SPC:
				// Switching to SPC only writes the mode byte; it does not stop a running script.
				// Every other mode first stops the script and writes the byte only if stopping
				// succeeded. A failed stop returns false and leaves the stored mode unchanged.
				result = Reader_3000.writeEEPROM(commInterface, 0x1e, (byte) 0x01);
				break;
			default:
				result = Reader_v4.stopScript(commInterface);
				if (result)
				{
					result = Reader_3000.writeEEPROM(commInterface, 0x1e, (byte) 0x00);
				}
		}
		return result;
	}

	/**
	 * Receive an unacknowledged Data string from the reader.
	 *
	 * @return <code>byte[]</code> containing the received string or
	 *         <code>null</code> on error
	 */
	@Override
	public byte[] receiveOutputData()
	{
		byte[] receiveOD = null;
		try
		{
			// The no-argument form always clears the receive buffer first, the same as calling
			// receiveOutputData(true).
			receiveOD = commInterface.receiveOnly(true);

			// check if reception was successful
			if (receiveOD != null)
			{
				// receive function executed
				if (mProtocol_3000.getResultByte(receiveOD) == 0)
				{
					// no error
					receiveOD = mProtocol_3000.getDataBytes(receiveOD);
					return receiveOD;
				}
				return null;
			}
			return null;
		} catch (CommunicationPortBusyException e)
		{
			InternalDev.devLog(e);
			return null;
		}
	}

	/**
	 * Receive an unacknowledged Data string and set the receive Buffer empty
	 * depending on the given flag.
	 *
	 * @param _clearBuffer
	 *            <code>true</code> to delete the internal receiver buffer
	 *            before executing the next receive function
	 * @return <code>byte[]</code> containing the received string or
	 *         <code>null</code> on error
	 */
	@Override
	public byte[] receiveOutputData(boolean _clearBuffer)
	{
		byte[] receiveOD = null;
		try
		{
			receiveOD = commInterface.receiveOnly(_clearBuffer);

			// check if reception was successful
			if (receiveOD != null)
			{
				// receive function executed
				if (mProtocol_3000.getResultByte(receiveOD) == 0)
				{
					// no error
					receiveOD = mProtocol_3000.getDataBytes(receiveOD);
					return receiveOD;
				}
				return null;
			}
			return null;
		} catch (CommunicationPortBusyException e)
		{
			InternalDev.devLog(e);
			return null;
		}
	}

	/**
	 * Sends a trigger to the reader to start a script and send along the
	 * optional data to the script. This command works either with or without
	 * using the protocol (trigger byte <code>0x7E</code>).
	 *
	 * @param _scriptData
	 *            Containing the (optional) data to be used in the script.
	 * @param _useProtocol
	 *            <code>true</code> to send the trigger using the protocol.
	 *            <code>false</code> to send the trigger byte <code>0x7E</code>
	 *            followed by the raw data
	 * @return <code>true</code> if trigger was sent successful
	 * @throws MssException
	 *             device exception
	 */
	@Override
	public boolean sendScriptData(byte[] _scriptData, boolean _useProtocol) throws MssException
	{
		if (_useProtocol)
		{
			return Reader_v4.sendSpcTrigger(commInterface, _scriptData);
		} else
		{
			if (_scriptData != null)
			{
				// Raw mode prepends the trigger byte. For example, {0x01, 0x02} is sent as {0x7E,
				// 0x01, 0x02}, and an empty array sends the single byte 0x7E. The method returns
				// true once the bytes are handed to sendOnly; no reply is awaited.
				byte[] trigger = new byte[_scriptData.length + 1];
				trigger[0] = 0x7E;
				System.arraycopy(_scriptData, 0, trigger, 1, _scriptData.length);
				commInterface.sendOnly(trigger, false);
				return true;
			}
			// A null payload sends nothing in raw mode. The protocol path above passes it on
			// unchanged.
			return false;
		}
	}

	/**
	 * Read custom user memory of the reader
	 *
	 * @return the requested byte array
	 * @throws MssException
	 *             device exception
	 */
	@Override
	public byte[] readCustomUserMemory() throws MssException
	{
		return Reader_3000.readCustomMemory(commInterface);
	}

	/**
	 * Program custom user memory of the reader
	 *
	 * @param _customUserMemory
	 *            the custom user memory content
	 * @return <code>true</code> if the memory could be programmed successful
	 * @throws MssException
	 *             device exception
	 */
	@Override
	public boolean programCustomUserMemory(byte[] _customUserMemory) throws MssException
	{
		return Reader_3000.writeCustomMemory(commInterface, _customUserMemory);
	}
}
