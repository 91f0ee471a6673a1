/*
 * Searches for ISO 14443 B tags through the LEGIC_DIRECT_OS40 transponder search and splits its
 * count-prefixed answer into separate UIDs. A successful search also sets the global tag type to
 * 250.
 */
package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;

import java.util.ArrayList;
import java.util.List;

public class ISO14443B_LEGIC40{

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
			 // The answer starts with a UID count, followed by entries that each hold a length
			 // byte and then that many UID bytes. For example, {2, 3, a, b, c, 1, d} yields {a, b,
			 // c} and {d}.
			 byte numberOfUIDs=dataAnswer[0];  
			 int idx=1;
			 try{
				 for(int i=0;i<numberOfUIDs;i++){
					 byte[] actUID=new byte[dataAnswer[idx]];
					 for(int j=0;j<actUID.length;j++){
						 actUID[j]=dataAnswer[j+idx+1];
					 }
					 allUIDs.add(actUID);
				 	 idx=idx+dataAnswer[idx]+1;
				 }
			 }catch (Exception _e) {
				 InternalDev.devLog(_e);
			}
		 }
		 return allUIDs;
	}
	
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException{
		
		CommandAnswerInfo info=null;
		
		if((info=LEGIC_DIRECT_OS40.searchTxp(_comm,(byte)0x03)).getResult()==0){
			// A leading count of 0 means nothing was found, so the method returns null instead of
			// an empty answer.
			if(info.getData()[0]==0){
				return null;
			}
			GlobalParameters.mTagType=250;
			return info.getData();
		}
		return null;
	}
	
}
