/*
 * Runs reader commands over protocol version 4 by passing the held communication channel to the
 * static helpers Reader_v4, ISO15693_v4, ISO14443A_v4 and ISO18000_6_v4. The port name, timeout,
 * system mask, interface type, page and tag type are static fields of GlobalParameters, so every
 * instance shares them. initialize must run before isConnected or isConnecting can report anything
 * but false. Tag operations retry in a loop until a helper succeeds or mFunctionsTimeout
 * milliseconds pass, taking the HF path when the interface type is 1356 and the UHF path when it
 * is 868.
 */
package de.renrator.functions;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.WINSER;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.subfunctions.ISO14443A_v4;
import de.renrator.functions.subfunctions.ISO15693_v4;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.protocols.Protocol_v4;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;
import de.renrator.utils.TagParameters;

import java.util.ArrayList;
import java.util.List;

public class RFIDFunctions_v4 implements RFIDFunctionsInterface
{
	/**
	 * Shared by all instances and used to pull the result byte and data bytes out of raw responses
	 * in receiveOutputData.
	 */
	public static Protocol_v4	mProtocol_v4 = new Protocol_v4();
	
	private CommunicationInterface	communication;
    /**
     * Set by initialize and cleared by terminate; while false, isConnected and isConnecting return
     * false without asking the channel.
     */
    private boolean initialized = false; 
    
    // Workaround 868MHz (in order to allow to receive multiple transponders)
  	private List<byte[]> pendingEpcCodes = new ArrayList<byte[]>();
  	
    
    public RFIDFunctions_v4(int _portType) 
    {
        this.communication = new WINSER(_portType);
        
        // Only this constructor sets the interface type, and because it is a static field the
        // change affects every instance; the other constructor keeps whatever value is already
        // set.
        setInterfaceType(868);
    }
    
    public RFIDFunctions_v4(CommunicationInterface _comm) 
    {
        this.communication = _comm;
    }
    
    @Override
    public void initialize() throws MssException 
    {
        if (communication != null)
        {
            // connect uses the shared port name, so setPortName has to be called before this for a
            // non-default port.
            communication.connect(GlobalParameters.mPortName);
            initialized = true;
        }
    }
    
    @Override
    public void terminate()
    {
        if (communication != null) 
        {
            communication.disconnect();
            initialized = false;
        }    
    }
    
    @Override
    public CommunicationInterface getCommunicationHandle()
    {
        return communication;        
    }
    
    @Override
    public boolean isConnected() 
    {
        if (communication != null && initialized) 
            return communication.isConnected();        
        return false;
    }

    @Override
    public boolean isConnecting() 
    {
        if (communication != null && initialized) 
            return communication.isConnecting();
        return false;
    }
    
    @Override
    public void setPortName(String name) 
    {
    	GlobalParameters.mPortName = name;
    }

    @Override
    public String getPortName() 
    {
        return GlobalParameters.mPortName;
    }
    
    @Override
    public int getTimeout() 
    {
        return GlobalParameters.mFunctionsTimeout;
    }

    @Override
    public void setTimeout(int _timeout) 
    {
    	GlobalParameters.mFunctionsTimeout = _timeout;
    }
    
    @Override
    public long getSystemMask() 
    {
        return GlobalParameters.mSystemMask;
    }

    @Override
    public void setSystemMask(long mask) 
    {
    	GlobalParameters.mSystemMask = mask;
    }
    
    @Override
    public int getInterfaceType() 
    {
        return GlobalParameters.mInterfaceType;
    }

    @Override
    public void setInterfaceType(int frequency) 
    {
    	GlobalParameters.mInterfaceType = frequency;
    }
    
    @Override
    public int getProtocolType() 
    {
    	return 4;
    }

    @Override
    public void setProtocolType(int protocol) 
    {
        // Protocol type cannot be changed
    	return;
    }
    
    @Override
    public boolean setAutoOff(int value)
    {
    	// Auto switch off feature not supported in Protocol_v4
    	return false;
    }
    
    @Override
    public void setPage(int page) 
    {
    	GlobalParameters.mPage = page;
    }

    @Override
    public int getPage()
    {
        return GlobalParameters.mPage;
    }
    
    @Override
    public String getTagParameters()
    {
    	// Parameters only available for HF tags
    	byte[] byUID = null;
    	
    	// Only HF tags are identified; any exception from identify is logged and treated like no
    	// tag, so the method returns null.
    	if(GlobalParameters.mInterfaceType == 1356)
    	{
    		try {byUID = this.identify();} catch (Exception e) {InternalDev.devLog(e);}
    		if(byUID != null)
    		{
    			// The parameters come from the shared tag type, not from the UID just read.
    			TagParameters lfTag = new TagParameters(GlobalParameters.mTagType);
	    		return (String)("UID: " + HelperFunctions.bytesToHexStr(byUID) + "\n\n" + lfTag.toString());
    		}
    	}
    	return null;
    }
    
    @Override
    public int getTagMaxLength()
    {
    	if(GlobalParameters.mInterfaceType == 1356)
    	{
    		TagParameters lfTag = new TagParameters(GlobalParameters.mTagType);
    		return lfTag._imaxlength;
    	}
    	return 0;
    }
    
    @Override
    public ReaderIDInfo readReaderID()
    {
        ReaderIDInfo readerID = null;
        try 
        {
        	// Exceptions are logged and swallowed, so a null result covers both a failed read and
        	// an error.
        	readerID = Reader_v4.getReaderInformation(communication);
        } 
        catch (Exception e) 
        {
        	InternalDev.devLog(e);
        }
        return readerID;            
    }
    
    @Override
    public byte[] identify() throws MssException
    {
    	byte[] byRes = null;
        // now is sampled at the top of each pass, so at least one pass always runs, even with a
        // timeout of 0, and the last pass may finish after the timeout.
        long startTime = System.currentTimeMillis();
        long now = 0;
        do
        {
    		// HF
            now = System.currentTimeMillis();
            if(GlobalParameters.mInterfaceType == 1356)
            {
            	// Bit 0x1 or 0x10000000 enables ISO15693, which is tried before ISO14443A, so when
            	// both readers answer the ISO15693 UID is returned.
            	if((((GlobalParameters.mSystemMask & 0x00000001L)!=0) | ((GlobalParameters.mSystemMask & 0x10000000L)!=0)))
            	{
    	            byRes = ISO15693_v4.readUID(communication);
    	            if(byRes != null) return byRes;
            	}
            	if(((GlobalParameters.mSystemMask & 0x00000100L)!=0))
            	{
    	            byRes = ISO14443A_v4.readUID(communication); 
    	            if(byRes != null) return byRes;
            	}
            	// Bits 0x2, 0x8, 0x200 and 0x800 throw on the first pass, but only after every
            	// enabled ISO15693 and ISO14443A read has returned nothing.
            	if(((GlobalParameters.mSystemMask & 0x00000002L)!=0))
    	        {
            		throw new WrongParameterException("HF not supported in v4 Protocol");
    	        }
            	if((((GlobalParameters.mSystemMask & 0x00000008L)!=0) | ((GlobalParameters.mSystemMask & 0x00000200L)!=0)))
    	        {
            		throw new WrongParameterException("HF not supported in v4 Protocol");
    	        }
            	if(((GlobalParameters.mSystemMask & 0x00000800L)!=0))
    	        {
            		throw new WrongParameterException("HF not supported in v4 Protocol");
    	        }
            }
            
            // UHF
            if(GlobalParameters.mInterfaceType == 868)
            {
        		// EPCs left from an earlier inventory are returned before the reader is queried
        		// again; for example, an inventory that finds three tags answers this call and the
        		// next two without any new radio request.
        		if(pendingEpcCodes.size() > 0)
    			{
        			byRes = pendingEpcCodes.get(0);
        			pendingEpcCodes.remove(0);
        			return byRes;
    			}
    			// An empty inventory leaves the list empty, so the loop queries again until the
    			// timeout.
    			pendingEpcCodes.addAll(ISO18000_6_v4.readEPCCodes(communication));
    			if(pendingEpcCodes.size() > 0)
    			{
    				byRes = pendingEpcCodes.get(0);
    				pendingEpcCodes.remove(0);
    				return byRes;
    			}
            }    
        } while((now - startTime) < GlobalParameters.mFunctionsTimeout);
        // Also reached when the interface type is neither 1356 nor 868; the loop then runs empty
        // passes until the timeout.
        return null;
    }
    
    @Override
    public byte[] readBytes(byte[] byUID, int byPage, int byNrBytesToRead) throws MssException
    {
    	byte[] byRes = null;
        long startTime = System.currentTimeMillis();
        long now = 0;
        do
        {
    		// HF
            now = System.currentTimeMillis();
            if(GlobalParameters.mInterfaceType == 1356)
            {
            	// Reading is supported only for UHF; with interface type 1356 the first pass
            	// throws.
            	throw new WrongParameterException("HF not supported in v4 Protocol");
            }
            
            // UHF
            if(GlobalParameters.mInterfaceType == 868)
            {
            	// The shared page from setPage is passed along with the byPage argument.
            	byRes = ISO18000_6_v4.readBytes(communication, byUID, GlobalParameters.mPage, byPage, byNrBytesToRead);
            	if(byRes != null) return byRes;
            }
            
        } while((now - startTime) < GlobalParameters.mFunctionsTimeout);
        
        return null;
    }

    @Override
    public boolean writeBytes(byte[] byUID, int byPage, byte[] byBytesToWrite, boolean blCheck) throws MssException
    {
        long startTime = System.currentTimeMillis();
        long now = 0;
        do
        {
    		// HF
            now = System.currentTimeMillis();
            if(GlobalParameters.mInterfaceType == 1356)
            {
            	throw new WrongParameterException("HF not supported in v4 Protocol");
            }
            
            // UHF
            if(GlobalParameters.mInterfaceType == 868)
            {
            	// The write is repeated until the helper returns true; blCheck is passed through
            	// unchanged.
            	if(ISO18000_6_v4.writeBytes(communication, byUID, GlobalParameters.mPage, byPage, byBytesToWrite, blCheck)) return true;
            }
        } while((now - startTime) < GlobalParameters.mFunctionsTimeout);
        
        return false;
    }
    
    @Override
    public TELIDSensorInfo getSensorData(int bySensor) throws MssException
    {
    	TELIDSensorInfo info = null;
        long startTime = System.currentTimeMillis();
        long now = 0;
        MssException mssEx = null;
        byte[] byUid;
        do
        {
        	now = System.currentTimeMillis();
        	// Get UID first of TELID tag
        	byUid = identify();
        	// In a do-while, continue jumps to the timeout test, so a missing UID just starts
        	// another pass.
        	if(byUid == null) {continue;}
        	try
        	{
        		info = ISO18000_6_v4.readTemperature(communication, (byte)bySensor, byUid);
        		// A null reading clears any earlier exception, so a timeout after it returns null
        		// instead of throwing.
        		if(info == null) {mssEx = null;continue;}
        		return info;
        	}
        	catch(MssException ex)
        	{
	        	mssEx = ex;
	        	// For sensor 0, errors are kept and retried, and the last one is rethrown after
	        	// the timeout; for any other sensor the first error is thrown at once.
	        	if (bySensor != 0) throw mssEx;
        	}
        	
        } while((now - startTime) < GlobalParameters.mFunctionsTimeout);
        if(mssEx != null) throw mssEx;
        
        return null;
    }
    
    @Override
    public ReaderModeInfo getReaderMode() throws MssException
    {
        byte btMode;
        byte[] bySerial;
        
        // The mode byte and a 16-byte serial are read from fixed EEPROM addresses; setReaderMode
        // writes the same address 30.
        btMode = Reader_v4.readEEPROM(communication, (byte)0, 30);
        bySerial = Reader_v4.readEEPROM(communication, (byte)0, 4720, (byte)16);
        
        return new ReaderModeInfo(btMode,bySerial);
    }
    
    @Override
    public boolean setReaderMode(ReaderModesEnum _mode) throws MssException
    {
        boolean result = false;
        
        switch (_mode)
        {
            case SPC:
                result = Reader_v4.writeEEPROM(communication, (byte)0, 30, (byte)0x01);
                break;
            
            default:
                // The script is stopped first, and 0x00 is written only if that succeeds; a failed
                // stop leaves the stored mode unchanged and returns false.
                result = Reader_v4.stopScript(communication);
                if(result) result = Reader_v4.writeEEPROM(communication, (byte)0, 30, (byte)0x00);
                break;
        }
        
        return result;
    }
    
    @Override
    public byte[] receiveOutputData() 
    {
        // The receive buffer is always cleared here. Data is returned only when the result byte is
        // 0, so null means either no data or a reader error.
        byte[] data = communication.receiveOnly(true);
        if(data != null)
        {
            if (mProtocol_v4.getResultByte(data) == 0)
            {
                return mProtocol_v4.getDataBytes(data);
            }
        }
        return null;
    }
    
    @Override
    public byte[] receiveOutputData(boolean _clearBuffer) 
    {
        byte[] data = communication.receiveOnly(_clearBuffer);
        if(data != null)
        {
            if (mProtocol_v4.getResultByte(data) == 0)
            {
                return mProtocol_v4.getDataBytes(data);
            }
        }
        return null;
    }
    
    @Override
    public boolean sendScriptData(byte[] _scriptData, boolean _useProtocol) throws MssException 
    {
        if(_useProtocol)
        {
            // With the protocol, the data is sent as an SPC trigger; without it, the bytes go out
            // raw and no reply is awaited.
            return Reader_v4.sendSpcTrigger(communication, _scriptData);
        }
        else
        {
            if(_scriptData != null)
            {
                // Prepend '~' start character
                byte[] buffer = new byte[_scriptData.length+1];
                buffer[0] = 0x7e;
                // For example, {0x41, 0x42} is sent as {0x7e, 0x41, 0x42}.
                System.arraycopy(_scriptData, 0, buffer, 1, _scriptData.length);
                communication.sendOnly(buffer, false);
                return true;
            }
        }
        // Reached only when raw sending is chosen and the script data is null.
        return false;
    }
    
    @Override
    public byte[] readCustomUserMemory() throws MssException 
    {
        return Reader_v4.readCustomMemory(communication);
    }
    
    @Override
    public boolean programCustomUserMemory(byte[] _customUserMemory) throws MssException 
    {
        return Reader_v4.writeCustomMemory(communication, _customUserMemory);
    }
}
