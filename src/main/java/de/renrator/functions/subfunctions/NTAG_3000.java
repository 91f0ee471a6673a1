package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.NTAG_VersionInfo;

/**
 * This class contains the sub-functions for NTAG tags using the 3000 protocol.
 */
public class NTAG_3000 {

    /**
     * Sends the NTAG GET_VERSION command (0x60) transparently, with the CRC sent and checked.
     *
     * @param _comm
     *            Communication interface instance for accessing the reader.
     * @return the tag's version information
     * @throws MssException
     *             no answer, or one shorter than the 8 version bytes
     */
    public static NTAG_VersionInfo NTAG_GetVersion(CommunicationInterface _comm) throws MssException {
        final byte[] bytes = {0x60};
        byte[] answer = Transparent_3000.execute(_comm, (byte) 0x02, (byte) 0x02, (byte) 0x02, (byte) 0x02, (byte) 0x00, (byte) 10, null, bytes);
        if (answer == null || answer.length < 8) {
            throw new CommunicationException();
        }
        return new NTAG_VersionInfo(answer);
    }
}
