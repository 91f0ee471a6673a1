package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagParameters;

/**
 * RF high frequency ISO 15693 Commands
 */
public class ISO15693_v4
{
	/**
	 * This command seek for a tag in the field and get his UID.
	 * 
	 * @param _comm
	 * @return
	 *        The UID of the tag is a byte array. Null, if no tag in the field.
	 * @throws MssException
	 */
	public static byte[] readUID(CommunicationInterface _comm) throws MssException
	{
		byte[] returnedbytes = null;
		
		if((returnedbytes = _comm.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x50, CMDList_v4.HF_ISO15693_UID, StdParams_v4.GET, null), _comm.isBtInterface(), false)) != null)
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(returnedbytes) == (byte)0x00)
			{
				GlobalParameters.mTagType = TagParameters.identifyTagISO15693Type(RFIDFunctions_v4.mProtocol_v4.getDataBytes(returnedbytes), false);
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
