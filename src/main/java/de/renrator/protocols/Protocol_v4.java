/*
 * Builds and parses type 2 frames: byte 0 is 2, byte 1 is 68, bytes 2-3 hold a big-endian length
 * and byte 4 the command group. Command, parameter and data bytes follow, closed by a CRC-16
 * written low byte first. For type 2 frames, ProtocolFunctions.getSeqNumUpdatedCmd overwrites byte
 * 1 with the sequence number and recomputes the CRC.
 */
package de.renrator.protocols;

import de.renrator.interfaces.ProtocolInterface;

public class Protocol_v4 implements ProtocolInterface {

	@Override
	public byte[] getCommandToSend(byte _CMDgroup, byte[] _CMDs, byte[] _params, byte[] _data) {
		int length = 5; // AirProtvers, CMDtyp, Len, CMDgroup
		if (_CMDs != null)
			length += _CMDs.length;
		if (_params != null)
			length += _params.length;
		if (_data != null)
			length += _data.length;
		length += 2; // crc

		byte[] result = new byte[length];
		result[0] = 2;
		result[1] = 68;
		// The length excludes the four leading bytes but includes the group and CRC; e.g. 3
		// payload bytes give 10 bytes in total and 6 stored as 0x00 0x06.
		result[2] = (byte) ((length - 4) >> 8);
		result[3] = (byte) (length - 4); 
		result[4] = _CMDgroup;

		// fill command to send
		int k = 5;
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
		ProtocolFunctions.setCRC16(result);

		return result;
	}

	@Override
	public int getResultByte(byte[] _receivedBytes) {

		// A CRC failure reports 63; otherwise the result code sits in byte 4, right after the
		// 16-bit length.
		if (ProtocolFunctions.checkCRC16(_receivedBytes) == false) {
			return 63;
		} else {
			return (0x000000FF & _receivedBytes[4]);
		}
	}

	@Override
	public byte[] getDataBytes(byte[] _receivedBytes) {

		if (!ProtocolFunctions.checkCRC16(_receivedBytes) ) {
			return null;
		}
		
		int dataLen = ((0x000000FF & _receivedBytes[2]) << 8) + (0x000000FF & _receivedBytes[3]);
		dataLen = dataLen - 3;  // subtract from length: result byte + CRC
		byte[] dataBytes = new byte[dataLen];
		// Data starts at index 5, right after the result byte; e.g. a stored length of 7 copies 4
		// bytes.
		System.arraycopy(_receivedBytes, 5, dataBytes, 0, dataLen);

		return dataBytes;
	}
}
