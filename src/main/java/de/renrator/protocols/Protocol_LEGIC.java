/*
 * Frames commands for a LEGIC reader, where byte 0 holds the count of the bytes that follow it
 * instead of a version, and closes them with the shared CRC-16 written high byte first.
 * sendAndReceive passes a request to a CommunicationInterface and wraps the result code from byte
 * 2 and the data bytes into a CommandAnswerInfo. A null reply or any exception becomes a
 * CommunicationException.
 */
package de.renrator.protocols;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.ProtocolInterface;
import de.renrator.utils.CommandAnswerInfo;

public class Protocol_LEGIC implements ProtocolInterface {
	@Override
	public byte[] getCommandToSend(byte _CMDgroup, byte[] _CMDs, byte[] _params,
			byte[] _data) {
		int length = 2; // Len, CMDgroup
		if (_CMDs != null) {
			length += _CMDs.length;
		}
		if (_params != null) {
			length += _params.length;
		}
		if (_data != null) {
			length += _data.length;
		}
		length += 2; // crc

		byte[] result = new byte[length];
		// Example: the group byte plus 3 payload bytes give length 7, so byte 0 holds 6.
		result[0] = (byte) (length - 1); // Protocol version not used in case of legic reader, command length is used here
		result[1] = _CMDgroup;
		
		int k = 2;
		if (_CMDs != null)
		{
			for (byte b : _CMDs)
			{
				result[k++] = b;
			}
		}
		if (_params != null)
		{
			for (byte b : _params)
			{
				result[k++] = b;
			}
		}
		if (_data != null)
		{
			for (byte b : _data)
			{
				result[k++] = b;
			}
		}

		// calc check
		ProtocolFunctions.setCRC16(result, false);

		return result;
	}

	@Override
	public int getResultByte(byte[] _receivedBytes)
	{

		if (ProtocolFunctions.checkCRC16(_receivedBytes, false) == false)
		{
			return 63;
		}
		else
		{
			return 0x000000FF & _receivedBytes[2];
		}
	}

	@Override
	public byte[] getDataBytes(byte[] _receivedBytes)
	{
		if (ProtocolFunctions.checkCRC16(_receivedBytes, false) == false) {
			return null;
		}

		// Byte 0 counts everything after itself; removing the group, result and two CRC bytes
		// leaves the data. E.g. a value of 9 copies 5 bytes starting at index 3.
		byte[] dataBytes = new byte[(0x000000FF & _receivedBytes[0]) - 4];
		System.arraycopy(_receivedBytes, 3, dataBytes, 0, dataBytes.length);

		return dataBytes;
	}
	
	public CommandAnswerInfo sendAndReceive(CommunicationInterface _comm, byte[] _request) throws MssException
	{
		byte[] receivedBytes;
		
		try 
		{
			if ((receivedBytes = _comm.sendAndReceive(_request, false, true)) != null){
				return new CommandAnswerInfo(getResultByte(receivedBytes), getDataBytes(receivedBytes));
			}
		} 
		catch (Exception ex) 
		{
			// Any exception, including one raised while parsing the reply, is logged and then
			// replaced by the CommunicationException below.
			InternalDev.devLog(ex);
		}
		// Reached on a null reply or after a caught exception.
		throw new CommunicationException();	}
}
