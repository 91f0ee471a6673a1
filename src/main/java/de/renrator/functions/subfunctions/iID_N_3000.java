package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.GlobalParameters;

/**
 * This class contains the sub-functions for iID N tags using the 3000 protocol.
 */
public class iID_N_3000
{
	/**
	 * Reads the tag's ROC and sets the global tag type.
	 * 
	 * @param _comm
	 *            Communication interface instance for accessing the reader.
	 * 
	 * @return Tag's ROC, or null if the reader reports result 36.
	 * 
	 * @throws MssException
	 */
	public static byte[] readROC(CommunicationInterface _comm) throws MssException
	{
		byte[] result = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_N_ReadROC, null, null, null), _comm.isBtInterface(),
				false);
		if (result != null)
		{
			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 0)
			{
				GlobalParameters.mTagType = 0xF2;
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(result);
			} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(result) == 36)
			{
				return null;
			} else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(result));
			}
		} else
		{
			throw new CommunicationException();
		}
	}
}
