package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.GlobalParameters;

/**
 * RF high frequency ISO 14443 Type A Commands
 */
public class ISO14443A_v4
{
	/**
	 * This command seek for a tag in the field and get his UID.
	 * ISO 14443 A : Has to be only one tag in the field.
	 * 
	 * @param _comm
	 * @return
	 *        The UID of the tag is a byte array. Null, if no tag in the field.
	 * @throws MssException
	 */
	public static byte[] readUID(CommunicationInterface _comm) throws MssException
	{
		byte[] returnedbytes = null;
		
		// No reply means a link failure and ends in CommunicationException. Result 0x24 means no
		// tag and returns null.
		if((returnedbytes = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x50, CMDList_v4.HF_ISO14443A_UID, StdParams_v4.GET, null), _comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(returnedbytes) == (byte)0x00)
			{
				// As on the 3000 reader, the tag type is fixed. Later TagParameters lookups read
				// mTagType.
				GlobalParameters.mTagType = 247;
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(returnedbytes);	// UID
			}
			else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(returnedbytes) == (byte)0x24)
				return null;														// no Tag
			else
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(returnedbytes));
		}
		throw new CommunicationException();
	}
}
