/*
 * Uses the same request layout as the one-byte-checksum frames (0x01, group, payload length,
 * payload), but closes it with a two-byte CRC-16 stored low byte first. The CRC uses reflected
 * polynomial 0x8408, starts at 0xFFFF and has no final XOR. Responses are checked with the same
 * CRC; on a match getResultByte reads index 1 and getDataBytes copies the count given at index 2,
 * starting at index 3. sendAndReceive passes the frame to the communication interface and turns a
 * null answer or any exception into CommunicationException.
 */
package de.renrator.protocols;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.ProtocolInterface;
import de.renrator.utils.CommandAnswerInfo;

public class Protocol_3000 implements ProtocolInterface {

	@Override
	public byte[] getCommandToSend(byte _CMDgroup, byte[] _CMDs,
			byte[] _params, byte[] _data) {

		int l = 3;

		if (_CMDs != null)
			l += _CMDs.length;
		if (_params != null)
			l += _params.length;
		if (_data != null)
			l += _data.length;

		l += 2; // for crc

		byte[] r = new byte[l];

		r[0] = 0x01;
		r[1] = _CMDgroup;
		// Subtracts the three header bytes and two CRC bytes, leaving the payload count.
		r[2] = (byte) (l - 5);
		int i = 3;
		if (_CMDs != null) {
			for (byte b : _CMDs) {
				r[i] = b;
				i++;
			}
		}
		if (_params != null) {
			for (byte b : _params) {
				r[i] = b;
				i++;
			}
		}
		if (_data != null) {
			for (byte b : _data) {
				r[i] = b;
				i++;
			}
		}

		// Each byte is XORed into the low bits, then shifted right eight times, XORing in 0x8408
		// whenever the bit shifted out was 1.
		int crc = 0xFFFF;
		for (int ww = 0; ww < (r.length - 2); ww++) {
			int b = (r[ww] & 0xFF);
			crc ^= b;
			for (int i2 = 0; i2 < 8; i2++) {
				if ((crc & 0x0001) != 0)
					crc = (crc >> 1) ^ 0x8408;
				else
					crc = crc >> 1;
			}
		}
		// Low byte first; checkCRC compares in the same order.
		r[r.length - 2] = (byte) (crc);
		r[r.length - 1] = (byte) (crc >> 8);

		return r;
	}

	@Override
	public int getResultByte(byte[] _receivedBytes) {
		if (checkCRC(_receivedBytes))
			return (int) (_receivedBytes[1] & 0xFF);

		return 0x3F;
	}

	@Override
	public byte[] getDataBytes(byte[] _receivedBytes) {
		if (checkCRC(_receivedBytes)) {

			byte[] r = new byte[(int) (_receivedBytes[2] & 0xFF)];
			System.arraycopy(_receivedBytes, 0x03, r, 0,
					(int) (_receivedBytes[2] & 0xFF));
			return r;
		}
		return null;
	}

	@Override
	public CommandAnswerInfo getAnswerInfo(byte[] _receivedBytes) {
		return new CommandAnswerInfo(getResultByte(_receivedBytes),
				getDataBytes(_receivedBytes));
	}

	@Override
	public CommandAnswerInfo sendAndReceive(CommunicationInterface _comm,
			byte[] _request) throws MssException {
		try {
			// Passes the interface's own Bluetooth flag and false as the two extra arguments.
			byte[] ans = _comm.sendAndReceive(_request, _comm.isBtInterface(),
					false);
			// A frame that fails the CRC still returns an answer, with result 0x3F and null data,
			// rather than throwing.
			if (ans != null)
				return new CommandAnswerInfo(getResultByte(ans),
						getDataBytes(ans));
		} catch (Exception e) {
			// The exception is logged and swallowed, so the throw below is the only failure the
			// caller sees.
			InternalDev.devLog(e);
		}
		throw new CommunicationException();
	}

	@Override
	public boolean checkCRC(byte[] data) {
		int crc = 0xFFFF;
		for (int ww = 0; ww < (data.length - 2); ww++) {
			int b = (data[ww] & 0xFF);
			crc ^= b;
			for (int i2 = 0; i2 < 8; i2++) {
				if ((crc & 0x0001) != 0)
					crc = (crc >> 1) ^ 0x8408;
				else
					crc = crc >> 1;
			}
		}
		if ((byte) (crc) != data[data.length - 2])
			return false;
		if ((byte) (crc >> 8) != data[data.length - 1])
			return false;
		return true;
	}
}
