package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.Tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * LEGIC DIRECT ISO 14443 Type A / (Advant) Commands for the OS 5.0x
 */
public class ISO14443A_LEGIC50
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
		
		if((data = readUIDs_Bytes(_comm)) != null)
		{
			Tlv what, who;
			Tlv tlvList[] = Tlv.getTlvList(data);
			
			for(int i=0,n=tlvList.length ; i<n ; i++)
			{
				what = tlvList[i];
				// Only type-0 entries are used. Each holds a nested TLV list whose type-1 entry is
				// the UID, and entries without one are skipped.
				if(what.getT() == 0)
				{
					if((who = Tlv.findTlvWithType(Tlv.getTlvList(what.getV()), (byte)0x01)) != null)
						uidList.add(who.getV());
				}
			}
		}
		// Never null: no tag or no usable entry gives an empty list.
		return uidList;
	}
	
	/**
	 * This command seek for tags in the field and get their UIDs.
	 * 
	 * @param _comm
	 * @return
	 *        The raw answer data (TLV encoded). Null, if no tag in the field.
	 * @throws MssException
	 */
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException
	{
		CommandAnswerInfo cai;
		byte[] data = {0x00,
					   0x01,
					   0x02};
		
		if((cai = LEGIC_DIRECT_OS50.search(_comm, data)).getResult() == 0x00)
		{
			byte[] tmp = cai.getData();
			
			// An empty answer means no tag, so mTagType is set only when data came back.
			if(tmp.length == 0)
				return null;
			
			GlobalParameters.mTagType = 247;
			return cai.getData();
		}
		else
			return null;
	}
}
