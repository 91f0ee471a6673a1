/*
 * Searches for ISO 14443 B tags through LEGIC_DIRECT_OS50 and takes UIDs out of its TLV-encoded
 * answer. A successful non-empty search sets the global tag type to 250.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.Tlv;

import java.util.ArrayList;
import java.util.List;

public class ISO14443B_LEGIC50{

	/**
	 * 
	 * @param _comm connection used for executing the command.
	 * @return List of the found UIDs
	 * @throws MssException
	 * 
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException{
		
		 List<byte[]>  allUIDs=new ArrayList<byte[]> ();
		 
		 byte[] dataAnswer=null;
		 if((dataAnswer=readUIDs_Bytes(_comm))!=null){
			 Tlv outputTlv=null;
			 Tlv uidTlv=null;
			 for(Tlv actTlv:Tlv.getTlvList(dataAnswer)){
				 // Each top-level TLV of type 0x00 holds nested TLVs, and the value of the nested
				 // type 0x01 is taken as one UID. Entries without that nested TLV are skipped.
				 if(actTlv.getT()==0x00){
					 outputTlv=actTlv;
					 if((uidTlv=Tlv.findTlvWithType(Tlv.getTlvList(outputTlv.getV()), (byte)0x01))!=null){
						 allUIDs.add(uidTlv.getV());
					 }
				 }
			 }
			 
		 }
		 return allUIDs;
	}
	
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException{
		
		CommandAnswerInfo info=null;
		
		if((info=LEGIC_DIRECT_OS50.search(_comm, new byte[]{0x00,0x01,0x03})).getResult()==0){
			// An empty answer with result 0 is treated as no tag and returns null.
			if(info.getData().length==0){
				return null;
			}
			GlobalParameters.mTagType=250;
			return info.getData();
		}
		return null;
	}
}
