/*
 * Builds and parses type 1 frames with a one-byte additive checksum. A frame holds version 1, the
 * command group, a length byte, then command, parameter and data bytes, and finally the sum of all
 * previous bytes modulo 256. Answers are checked with checkCRC before result byte 1 or the data
 * bytes are read; byte 2 gives the data count.
 */
package de.renrator.protocols;

import de.renrator.interfaces.ProtocolInterface;

public class Protocol_2000 implements ProtocolInterface {
	public Protocol_2000() {

	}

	@Override
	public byte[] getCommandToSend(byte _CMDgroup, byte[] _CMDs, byte[] _params,
			byte[] _data) {
		int length = 3; // AirProtvers, CMDgroup, Len
		if (_CMDs != null)
			length += _CMDs.length;
		if (_params != null)
			length += _params.length;
		if (_data != null)
			length += _data.length;
		length++; // checksum

		byte[] result = new byte[length];
		result[0] = 1;
		result[1] = _CMDgroup;
		// The length counts command, parameter and data bytes only; e.g. 2 command bytes and 1
		// parameter give a 7-byte frame with 3 stored here.
		result[2] = (byte) (length - 4);

		// fill command to send
		int k = 3;
		if (_CMDs != null) {
			for (byte b : _CMDs)
				result[k++] = b;
		}
		if (_params != null) {
			for (byte b : _params)
				result[k++] = b;
		}
		if (_data != null) {
			for (byte b : _data)
				result[k++] = b;
		}

		// calc check
		byte sum = 0;
		for (int i = 0; i < result.length - 1; i++)
			sum = (byte) (sum + result[i]);

		result[result.length - 1] = sum;

		return result;
	}

	@Override
	public int getResultByte(byte[] _receivedBytes) {

		// A failed checksum is reported as result code 63 rather than as an exception.
		if (!checkCRC(_receivedBytes))
			return 63;
		else
			return (0x000000FF & _receivedBytes[1]);
	}

	@Override
	public byte[] getDataBytes(byte[] _receivedBytes) {

		if (!checkCRC(_receivedBytes))
			return null;

		byte[] dataBytes = new byte[(0x000000FF & _receivedBytes[2])];
		System.arraycopy(_receivedBytes, 3, dataBytes, 0, (0x000000FF & _receivedBytes[2]));

		return dataBytes;
	}

	public boolean checkCRC(byte[] _receivedBytes)
	{

		// calc check
		byte sum = 0;
		for (int i = 0; i < _receivedBytes.length - 1; i++)
			sum = (byte) (sum + _receivedBytes[i]);

		if (sum == _receivedBytes[_receivedBytes.length - 1])
			return true;
		else
			return false;
	}
}
