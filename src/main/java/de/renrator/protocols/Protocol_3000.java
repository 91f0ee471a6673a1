/*
 * Builds and parses the same type 1 layout as the checksum variant, but closes frames with the
 * shared CRC-16 written low byte first. Answers that fail this CRC give result 63 or null data.
 */
package de.renrator.protocols;

import de.renrator.interfaces.ProtocolInterface;

public class Protocol_3000 implements ProtocolInterface
{
	public Protocol_3000()
	{
	}

	@Override
	public byte[] getCommandToSend(byte _CMDgroup, byte[] _CMDs, byte[] _params, byte[] _data)
	{

		int length = 3; // AirProtvers, CMDgroup, Len
		if (_CMDs != null)
			length += _CMDs.length;
		if (_params != null)
			length += _params.length;
		if (_data != null)
			length += _data.length;
		length += 2; // crc

		// The array is sized with two trailing CRC bytes, which setCRC16 fills once the payload
		// has been copied in.
		byte[] result = new byte[length];
		result[0] = 1;
		result[1] = _CMDgroup;
		// Subtracting 5 removes the three header bytes and the two CRC bytes, leaving the payload
		// count; e.g. 4 payload bytes give length 9 and store 4.
		result[2] = (byte) (length - 5);

		// fill command to send
		int k = 3;
		if (_CMDs != null)
			for (byte b : _CMDs)
				result[k++] = b;
		if (_params != null)
			for (byte b : _params)
				result[k++] = b;
		if (_data != null)
			for (byte b : _data)
				result[k++] = b;

		// calc check
		ProtocolFunctions.setCRC16(result);

		return result;
	}

	@Override
	public int getResultByte(byte[] _receivedBytes)
	{

		if (ProtocolFunctions.checkCRC16(_receivedBytes) == false)
			return 63;
		else
			return (0x000000FF & _receivedBytes[1]);
	}

	@Override
	public byte[] getDataBytes(byte[] _receivedBytes)
	{

		if (ProtocolFunctions.checkCRC16(_receivedBytes) == false)
			return null;

		byte[] dataBytes = new byte[(0x000000FF & _receivedBytes[2])];
		System.arraycopy(_receivedBytes, 3, dataBytes, 0, (0x000000FF & _receivedBytes[2]));

		return dataBytes;
	}

}
