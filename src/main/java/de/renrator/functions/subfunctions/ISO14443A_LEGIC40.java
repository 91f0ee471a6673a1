package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads UIDs through the LEGIC DIRECT OS40 search command and unpacks its count/length-prefixed
 * answer.
 */
public class ISO14443A_LEGIC40 {
	/**
	 * reads the UID's of every ISO14443A transponder within range
	 * @param _comm communication object
	 * @return List of UIDs of tags in range
	 * @throws MssException
	 */
	public static List<byte[]> readUIDs (CommunicationInterface _comm) throws MssException{
		ArrayList<byte[]> uids = new ArrayList<byte[]>();
		byte[] data = readUIDs_Bytes(_comm);
		if (data != null){
			// The count and length bytes are read as signed Java bytes.
			int uidCount = (int)data[0];
			int ctr = 1;
			// A malformed answer stops parsing. The UIDs parsed so far are still returned and the
			// exception is only logged.
			try {
				
				for (int i = 0; i < uidCount; ++i){
					byte uidLength = data[ctr];
					byte[] curUid = new byte[uidLength];
					for (int j = 0; j < curUid.length; ++j){
						curUid[j] = data[j+ctr+1];
					}
					ctr += uidLength + 1;
					uids.add(curUid);
				}
			}
			catch (Exception ex){
				InternalDev.devLog(ex);
			}
			
		}
		// Never null: no tag or a failed search gives an empty list.
		return uids;
	}
	
	/**
	 * Identical<br>
	 * to readUIDs but returns the UIDs packed in an byte-array.
	 * The first byte of the array contains the number (byte) of found tags.
	 * Followed by the number (byte) of bytes of the first Tags UID and the first UID itself.
	 * Again followed by the second and maybe more UIDs in the same format. 
	 * @param _comm communication object
	 * @return Returns an byte array of the UIDs summarized as described, null if no tag was found
	 * @throws MssException
	 */
	public static byte[] readUIDs_Bytes (CommunicationInterface _comm) throws MssException{
		
		CommandAnswerInfo caAnswer = LEGIC_DIRECT_OS40.searchTxp(_comm, (byte)2);
		
		if (caAnswer.getResult() == 0){
			// A count byte of 0 means no tag and returns null, leaving mTagType unchanged.
			if (caAnswer.getData()[0] == 0)
				return null;
			
			GlobalParameters.mTagType = 247;
			return caAnswer.getData();
		}
		else
			return null;
	}
}
