package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.Tlv;

/**
 * Function class for LEGIC card tags (ISO14443-B)
 * 
 *
 */
public class ISO14443B_LEGIC50 {

    /**
     * Read all neighbour UIDs of LEGIC card tags in the antenna field.
     * <p>Do not rely on this method for identifying a certain tag. A fixed tag might possibly not be in the field, even if
     * you don't get a "NO TAG" error. The UID list has to be filtered by SNR-compare. So the only safe information is that
     * only this tag is in the field and answered.
     * 
     * @param _comm
     *            = the communication-interface
     * @return a list of byte arrays with the found UIDs
     * @throws MssException
     */
    public static java.util.List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException {
	java.util.List<byte[]> result = new java.util.ArrayList<byte[]>();
	byte[] byteResult;
	Tlv[] t;
	// If there is no raw data, this returns an empty list, never null.
	if ((byteResult = readUIDs_Bytes(_comm)) != null) {
	    t = Tlv.getTlvList(byteResult);
	    for (int i = 0, count = t.length; i < count; i++) {
		Tlv ti = t[i];
		// the outer element must be sequence
		if (ti.getT() == 0) {
		    Tlv[] t2;
		    Tlv tt2;
		    // now find the tag element within the sequence. Watch out for more Tlvs, they are ignored.
		    if ((tt2 = Tlv.findTlvWithType((t2 = Tlv.getTlvList(ti.getV())), (byte) 0x1)) != null) {
			// found the nested byte tag element within the sequence: Add the inner v to the list - the id.
			result.add(tt2.getV());
		    }
		}
	    }
	}
	return result;
    }

    /**
     * Read all neighbour UIDs of LEGIC card tags in the antenna field.
     * <p>Do not rely on this method for identifying a certain tag. A fixed tag might possibly not be in the field, even if
     * you don't get a "NO TAG" error. The UID list has to be filtered by SNR-compare. So the only safe information is that
     * only this tag is in the field and answered.
     * 
     * @param _comm
     *            = the communication-interface
     * @return the raw TLV answer data with the found UIDs, or null if no tag was found
     * @throws MssException
     */
    public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException {
	CommandAnswerInfo info;

	// The parameter bytes are {0, 1, 3}, with byte 0 left at zero.
	byte[] readParams = new byte[3];
	readParams[1] = 1;
	readParams[2] = 3;

	if ((info = LEGIC_DIRECT_OS50.search(_comm, readParams)).getResult() == 0) {
	    // A successful search that returns no data counts as no tag, the same as a non-zero
	    // result.
	    if (info.getData().length == 0) {
		return null;
	    }
	    // save the tag type for further processes
	    GlobalParameters.mTagType = 250;
	    return info.getData();
	}
	return null;
    }
}
