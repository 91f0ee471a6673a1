package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * LEGIC DIRECT ISO 14443 Type A / (Advant) Commands for the OS 4.0x
 */
public class ISO14443A_LEGIC40
{
	/**
	 * This command seek for a tag in the field and get his UID.<br>
	 * Supports multitag application.
	 * 
	 * @param _comm
	 * @return
	 *        List with the UIDs (as byte arrays).
	 * @throws MssException
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException
	{
		List<byte[]> uidList = new ArrayList<byte[]>();
		byte[] data = null;
		int index = 0;
		byte[] uid;
		
		if((data = readUIDs_Bytes(_comm)) != null)
		{
			// Byte 0 is the tag count, and each UID follows as a length byte and then its bytes.
			index = 1;
			byte nbTags = data[0];
			
			try
			{
				for(int i=0 ; i<nbTags ; i++)
				{
					uid = new byte[data[index]];
					
					for(int j=0 ; j<uid.length ; j++)
						uid[j] = data[j+index+1];
					
					uidList.add(uid);
					index += data[index] + 1;
				}
			}
			catch (Exception e)
			{
				// A truncated or malformed answer is logged, and the UIDs parsed before the fault
				// are still returned.
				InternalDev.devLog(e);
			}
		}
		// Never null: when there is no tag the list is empty.
		return uidList;
	}
	
	/**
	 * This command seek for tags in the field and get their UIDs.
	 * 
	 * @param _comm
	 * @return
	 *        The raw answer data with the UIDs. Null, if no tag in the field.
	 * @throws MssException
	 */
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException
	{
		CommandAnswerInfo cai;
		if((cai = LEGIC_DIRECT_OS40.searchTxp(_comm, (byte)0x02)).getResult() == 0x00)
		{
			byte[] tmp = cai.getData();
			
			// A count of zero means no tag, so mTagType is set only when at least one tag was
			// found.
			if(tmp[0] == 0x00)
				return null;
			
			GlobalParameters.mTagType = 247;
			return cai.getData();
		}
		else
			return null;
	}
}
