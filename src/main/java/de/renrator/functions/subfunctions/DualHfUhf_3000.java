/*
 * Sends command 0x9C with a one-byte flag through the 3000 protocol and turns the reply into data
 * bytes, null or an exception; read_UhfUid sends flag 0x01 and wraps the returned data in a
 * UHF_TagUII.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.UHF_TagUII;

public class DualHfUhf_3000
{
	public static byte[] read_UhfEPC(CommunicationInterface _comm, byte _bSingle) throws MssException
    {
	    byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
	    		(byte)0x9C, null, new byte[]{_bSingle}, null), _comm.isBtInterface(), false);
	    if(response != null)
	    {
	        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0x00) return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
	        // Result 0x24 returns null instead of throwing, and read_UhfUid passes that null on;
	        // any other nonzero result throws ReaderErrorException.
	        if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == (byte)0x24) return null;
	        throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
	    }
	    // No response at all is reported as a CommunicationException.
	    throw new CommunicationException();
    }
	
	public static UHF_TagUII read_UhfUid(CommunicationInterface _comm) throws MssException
    {
		byte[] response = read_UhfEPC(_comm, (byte)0x01);
	    if(response != null)
	    {
	        return new UHF_TagUII(response);
	    }
	    return null;
    }
}
