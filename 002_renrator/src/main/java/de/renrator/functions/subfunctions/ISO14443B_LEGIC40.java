package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;

/**
 * Raw UID search for LEGIC IP-Base tags, using LEGIC_DIRECT_OS40.searchTxp.
 */
public class ISO14443B_LEGIC40 {

    /**
     * Read all neighbour UIDs of LEGIC IP-Base tags in the antenna field.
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
	byte[] uidsNavigate;
	java.util.List<byte[]> uidBytesList = new java.util.ArrayList<byte[]>();
	if ((uidsNavigate = readUIDs_Bytes(_comm)) != null) {
	    // Answer layout: byte 0 is the UID count, then each UID is a length byte followed by that
	    // many bytes, e.g. {2, 4, u0..u3, 7, u0..u6}.
	    int navigatePos = 1;
	    // Truncated or inconsistent data is logged, and the UIDs parsed so far are returned. This
	    // includes a length byte above 127, which is negative as a Java byte.
	    try {
		// first byte is the UID count, then each UID is prefixed by its length
		for (int i = 0; i < uidsNavigate[0]; i++) {
		    byte[] currentUID = new byte[uidsNavigate[navigatePos]];
		    for (int k = 0; k < currentUID.length; k++) {
			currentUID[k] = uidsNavigate[k + navigatePos + 1];
		    }
		    uidBytesList.add(currentUID);
		    navigatePos += uidsNavigate[navigatePos] + 1;
		}
	    } catch (Exception e) {
		InternalDev.devLog(e);
	    }
	}
	// This never returns null; when no tag is found the list is empty.
	return uidBytesList;
    }

    /**
     * Read all neighbour UIDs of LEGIC IP-Base tags in the antenna field.
     * <p>Do not rely on this method for identifying a certain tag. A fixed tag might possibly not be in the field, even if
     * you don't get a "NO TAG" error. The UID list has to be filtered by SNR-compare. So the only safe information is that
     * only this tag is in the field and answered.
     * 
     * @param _comm
     *            = the communication-interface
     * @return the raw answer data with the found UIDs, or null if no tag was found
     * @throws MssException
     */
    public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException {
	CommandAnswerInfo info;
	// get the Tag-Info for type determining
	if ((info = LEGIC_DIRECT_OS40.searchTxp(_comm, (byte) 0x03)).getResult() == 0) {
	    if (info.getData()[0] == 0) {
		return null;
	    }
	    // save the tag type for further processes
	    GlobalParameters.mTagType = 250;
	    return info.getData();
	}
	return null;
    }

}
