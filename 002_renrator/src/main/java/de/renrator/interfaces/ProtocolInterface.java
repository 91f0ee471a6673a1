package de.renrator.interfaces;

import de.renrator.exceptions.MssException;
import de.renrator.utils.CommandAnswerInfo;

/**
 * This interface class defines the protocol related methods.
 * This includes methods like sending data or forming command messages.
 */
public interface ProtocolInterface {
	
	
	
	/**
	 * The group byte comes apart from the cmd array, matching a CMDGroup_v4 value plus a
	 * CMDList_v4 entry.
	 */
	public byte[] getCommandToSend(byte cmdGroup, byte[] cmd,byte[] data,byte[] option);
	
	
	public int getResultByte(byte[] answer);
	
	
	public byte[] getDataBytes(byte[] answer);
	
	
	public boolean checkCRC(byte[] answer);
	
	
	public CommandAnswerInfo getAnswerInfo(byte[] answer);
	
	
	/**
	 * Takes the link on each call and declares MssException, which
	 * CommunicationInterface.sendAndReceive does not.
	 */
	public CommandAnswerInfo sendAndReceive(CommunicationInterface commInterface, byte[] sendBuf) throws MssException;
	
}
