package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.ReaderIDInfo;

/**
 * This class contains useful function for the <b>Reader specific LEGIC chip commands</b>.<br>
 * These functions help using standard features with the readers and communication interfaces.<br>
 * <br>
 * The functions use the communication protocol defined in the CommunicationInterface 
 * to communicate with the reader.
 */
public class Reader_LEGIC {

	/**
	 * Reads the reader-ID from ID block 2 of the reader. The first two bytes of the block are skipped.
	 * 
	 * @param _comm
	 * @return the reader-ID from the reader.
	 * @throws MssException
	 */
	public static ReaderIDInfo readReaderID(CommunicationInterface _comm) throws MssException
	{
		byte[] idb = getIDB(_comm, (byte)2);
		// The first two bytes are dropped, so a 10-byte block gives an 8-byte ID. An answer
		// shorter than two bytes makes this length negative and throws NegativeArraySizeException.
		byte[] id = new byte[idb.length-2];
		System.arraycopy(idb, 2, id, 0, id.length);
		return new ReaderIDInfo(id);
	}

	/**
	 * Gets the actual state from the application on the reader.
	 * 
	 * @param _comm
	 * @return the first byte of the answer data.
	 * @throws MssException if the reader returned an error.
	 */
	public static byte getApplState(CommunicationInterface _comm) throws MssException
	{	
		//State 0 requests the current application state
		CommandAnswerInfo cai = LEGIC_DIRECT_OS40.applState(_comm, (byte)0);
		// Result 0 means success, and only the first data byte is returned. Empty answer data
		// would throw ArrayIndexOutOfBoundsException here.
		if(cai.getResult() == 0) return cai.getData()[0];
		else throw new ReaderErrorException(cai.getResult());
	}
	
	/**
	 * Sets the reader to an actual state of the application.
	 * 
	 * @param _comm
	 * @param _state the application state to set.
	 * @return true if the command was successfully executed on the reader.
	 * @throws MssException
	 */
	public static boolean setApplState(CommunicationInterface _comm, byte _state) throws MssException
	{	
		CommandAnswerInfo cai = LEGIC_DIRECT_OS40.applState(_comm, _state);
		// Unlike getIDB and getApplState, a nonzero result is reported as false and the error code
		// is lost.
		if(cai.getResult() == 0) return true;
		else return false;
	}
	
	/**
	 * Writes data to an IDBlock in the working memory of the reader.
	 * 
	 * @param _comm
	 * @param _tagNum the ID block to write.
	 * @param _toWrite the data to write to the ID block.
	 * @return true if the ID block was successfully written.
	 * @throws MssException
	 */
	public static boolean setIDB(CommunicationInterface _comm, byte _tagNum, byte[] _toWrite) throws MssException
	{
		CommandAnswerInfo cai = LEGIC_DIRECT_OS40.setIDB(_comm, _tagNum, _toWrite);
		if(cai.getResult() == 0) return true;
		else return false;
	}
	
	/**
	 * Reads an ID block from the working memory of the reader.
	 * 
	 * @param _comm
	 * @param _tagNum the ID block to read.
	 * @return the data of the ID block.
	 * @throws MssException if the reader returned an error.
	 */
	public static byte[] getIDB(CommunicationInterface _comm, byte _tagNum) throws MssException
	{
		CommandAnswerInfo cai = LEGIC_DIRECT_OS40.getIDB(_comm, _tagNum);
		// Any nonzero result becomes a ReaderErrorException carrying that code, so callers such as
		// readReaderID never get data from a failed read.
		if(cai.getResult() == 0) return cai.getData();
		else throw (new ReaderErrorException(cai.getResult()));
	}
}
