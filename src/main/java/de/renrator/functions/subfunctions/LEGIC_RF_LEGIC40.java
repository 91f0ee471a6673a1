package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides basic methods for LEGIC RF System tags.
 *
 */

public class LEGIC_RF_LEGIC40
{

    /**
     * This method searches for tags and returns a List with all read UIDs.
     *
     * @param _comm Interface to use
     * @return List of read UIDs
     */
    public static List<byte[]> readUIDs( CommunicationInterface _comm) throws MssException
    {
        ArrayList<byte[]> list = new ArrayList();
        byte[] result = null;
        if ( ( result = readUIDs_Bytes(_comm) ) != null )
        {
            // first byte is the number of UIDs, each UID is prefixed by its length
            byte numElements = result[0];
            // Entries start at position 1, each as a length byte followed by that many bytes. For
            // example, 2, 4, a b c d, 2, e f gives two UIDs of 4 and 2 bytes.
            int position = 1;
            // A malformed or truncated answer is logged. UIDs parsed before the fault stay in the
            // list, and the list is never null.
            try
            {
                for ( int n = 0; n < numElements; n++)
                {
                    byte[] element = new byte[ result[position]];
                    int cs = 0;
                    for ( cs = 0; cs < element.length; cs++)
                    {
                        element[cs] = result[position + cs +1];
                    }
                    list.add(element);
                    position += (result[position] +1);
                }
            }
            catch ( Exception e)
            {
                InternalDev.devLog(e);
            }
        }
        return list;
    }


    /**
     *
     * This method searches for tags and returns a byte array with all read UIDs.
     *
     * @param _comm Interface to use
     *
     * @return Array of read UIDs, null if no tag was found or on error
     */
    public static byte[] readUIDs_Bytes( CommunicationInterface _comm) throws MssException
    {
        CommandAnswerInfo answers;
        // Result 0 with a zero first data byte means no tag answered. When tags answered, mTagType
        // is set to 0xF4 and the raw data, starting with the count byte, is returned.
        if ((answers = LEGIC_DIRECT_OS40.searchTxp(_comm, (byte)0)).getResult() == 0)
        {
            if ( ( answers.getData()[0] == 0 ) ) return null;
            GlobalParameters.mTagType = 0xF4;
            return answers.getData();
        }
        return null;
    }




}
