package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.Tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads UIDs through the LEGIC DIRECT OS50 search command and extracts them from its TLV answer.
 */
public class ISO14443A_LEGIC50 {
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
			Tlv[] tlvs = Tlv.getTlvList(data);
			for (Tlv tlv : tlvs){
				// Only type-0 TLVs describe a tag. A tag entry without a type-1 UID TLV is
				// skipped.
				if (tlv.getT() == 0){
					Tlv uid = Tlv.findTlvWithType(Tlv.getTlvList(tlv.getV()), (byte)1);
					if (uid != null){
						uids.add(uid.getV());
					}
				}
			}
		}
		// Never null: no tag or a failed search gives an empty list.
		return uids;

	}
	
	/**
	 * Identical<br>
	 * to readUIDs but returns the raw answer of the search command.
	 * The answer is a list of TLVs; each TLV of type 0 describes one found tag
	 * and contains the UID as a TLV of type 1.
	 * @param _comm communication object
	 * @return Returns the TLV-encoded answer, null if no tag was found
	 * @throws MssException
	 */
	public static byte[] readUIDs_Bytes (CommunicationInterface _comm) throws MssException{
		
		CommandAnswerInfo caAnswer = LEGIC_DIRECT_OS50.search(_comm, new byte[]{0,1,2});
		
		if (caAnswer.getResult() == 0){
			// An empty answer means no tag and returns null, leaving mTagType unchanged.
			if (caAnswer.getData().length == 0)
				return null;
			
			GlobalParameters.mTagType = 247;
			return caAnswer.getData();
		}
		else
			return null;
	}
}
