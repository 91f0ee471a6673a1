package de.renrator.interfaces;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.MssException;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

/**
 * Tag- and reader-level operations. getCommunicationHandle exposes the CommunicationInterface
 * underneath for lower-level calls.
 */
public interface RFIDFunctionsInterface {

// ########################################################################
// Global Methods (Administrative Methods)
// ########################################################################	
	
	
	/** Initializes the the function module library and creates all the necessary handles. */
	public abstract void initialize() throws MssException;
	
	
	/** Terminates the function module and therefore destroys any handles and disconnects 
	 * from devices.
	 */
	public abstract void terminate();
	

// ########################################################################
// Configuration Methods 
// ########################################################################	
	/** Returns the communication interface object, which can be used to access 
	 * lower level functionality.
	 */
	public abstract CommunicationInterface getCommunicationHandle();
	
	/**	This method must be used to ensure, that the connection to the reader is established.
	 *	A negative feedback to this question is equal to a closed connection. 
	 */
	public abstract boolean isConnected();
	
	
	/** Returns true, if a connection to the reader is currently being established. */
	public abstract boolean isConnecting();
	
	
	public abstract void setPortName(String portName);
	
	public abstract String getPortName();
	
	
	/**	Set Timeout for communication 
	 *	@param timeout Timeout in ms
	 */
	public abstract void setTimeout(int timeout);
	
	public abstract int getTimeout();

	
	/** Sets the system mask that can be used to identify devices.
	 *  
	 *  @param mask Combination of system masks
	 */	
	public abstract void setSystemMask(long mask);
		
	/** Returns the system mask that is currently set. */
	public abstract long getSystemMask();
	
	public abstract void setInterfaceType(int itype);
	
	public abstract int getInterfaceType();
	
	public abstract void setProtocolType(int ptype);
	
	public abstract int getProtocolType();
	
	/**
	 * Reports the outcome as a boolean and declares no MssException, unlike the tag access methods
	 * below.
	 */
	public abstract boolean setAutoOff(int time);
	
	/**	Sets the current active page in the reader.
	 *	@param page   Page to be used.
	 */
	public abstract void setPage(int page);
	
	public abstract int getPage();

	
 //#######################################################################
 // Basic Methods (Tag Access Methods)
 //#######################################################################	
	
	/** Performs an identification of currently active transponders and returns
	 *	their UIDs.
	 */
	public abstract byte[] identify()throws MssException;
	
	/**
	 * sUID has the same byte[] type that identify() returns.
	 */
	public abstract byte[] readBytes(byte[] sUID, int iBlock, int iLen)throws MssException;
	/**
	 * Can fail two ways, by returning false or by throwing MssException, so callers need to handle
	 * both.
	 */
	public abstract boolean writeBytes(byte[] sUID, int iAddr, byte[] Data, boolean bIsBlock)throws MssException;
	
	public abstract TELIDSensorInfo getSensorData(int SensorID)throws MssException;
	
//	*******************************************************************************
//	 Getter, Setter
//	*******************************************************************************
	public abstract String getTagParameters();
	public abstract int getTagMaxLength();
	/**
	 * Declares no checked exception, unlike getReaderMode, so a failed read cannot surface as
	 * MssException here.
	 */
	public abstract ReaderIDInfo readReaderID();

	public abstract ReaderModeInfo getReaderMode() throws MssException;
	/**
	 * Like writeBytes, this can fail by returning false or by throwing MssException.
	 */
	public abstract boolean setReaderMode(ReaderModesEnum sMode) throws MssException;
	/**
	 * One overload takes waitAnswer and the other leaves that choice to the implementation.
	 * Neither declares MssException.
	 */
	public abstract byte[] receiveOutputData(boolean waitAnswer);
	public abstract byte[] receiveOutputData();
	public abstract boolean sendScriptData(byte[] data, boolean waitAnswer) throws MssException;
	
	public abstract byte[] readCustomUserMemory() throws MssException;
	/**
	 * Like writeBytes, this can fail by returning false or by throwing MssException.
	 */
	public abstract boolean programCustomUserMemory(byte[] Data) throws MssException;	
	
	
}
