package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.Tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * LEGIC(R) RF tag family functions based on the LEGIC50 search command.
 */
public class LEGIC_RF_LEGIC50 {

	/**
	 * Searches for tags of this tag family and returns a {@link List} with all found UIDs.
	 *
	 * @param _comm
	 *            : Communicationinterface to the reader
	 * @return UIDs, empty list if no tag is found
	 * @throws MssException
	 *             If an error occurs
	 */
	public static List<byte[]> readUIDs(final CommunicationInterface _comm) throws MssException {
		final List<byte[]> cUIDs = new ArrayList<>();
		final byte[] cUidList = readUIDs_Bytes(_comm);

		if (cUidList != null) {
			// Only TLVs of type 0 count as tags. A tag whose inner list has no type 1 entry is
			// skipped, so the list can be shorter than the number of tags found.
			for (final Tlv cCurrTLV : Tlv.getTlvList(cUidList)) {
				if (cCurrTLV.getT() == 0) { // Tag-TLV
					// search for DATA (type = 1), else invalid!
					final Tlv cTLV = Tlv.findTlvWithType(Tlv.getTlvList(cCurrTLV.getV()), (byte) 1);

					if (cTLV != null) {
						cUIDs.add(cTLV.getV());
					}
				}
			}
		}
		return cUIDs;
	}

	/**
	 * Returns the raw TLV answer of the search. A nonzero result code or an empty answer gives
	 * null, never an exception, and the tag type is set only when data came back.
	 */
	public static byte[] readUIDs_Bytes(final CommunicationInterface _comm) throws MssException {
		final CommandAnswerInfo cCmd = LEGIC_DIRECT_OS50.search(_comm, new byte[] { 0x00, 0x01, (byte) 0x00 });
		if (cCmd.getResult() == 0) {
			if (cCmd.getData().length != 0) {
				GlobalParameters.mTagType = 0xF4;
				return cCmd.getData();
			}
		}
		return null;
	}
}
