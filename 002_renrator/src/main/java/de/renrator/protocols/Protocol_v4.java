/*
 * Builds and parses frames made of start byte 0x02, a rolling sequence number, a 16-bit big-endian
 * length, the command group and the payload. Each frame ends in the reflected CRC-16 (0x8408,
 * start 0xFFFF), stored low byte first. The instance holds the sequence number, so every
 * getCommandToSend call advances it whether or not the frame is sent. Responses are CRC-checked
 * before the result byte at index 4 and the data from index 5 are read. sendAndReceive forwards to
 * the communication interface and maps null or exceptions to CommunicationException.
 */
package de.renrator.protocols;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.ProtocolInterface;
import de.renrator.utils.CommandAnswerInfo;

public class Protocol_v4 implements ProtocolInterface {

	@Override
	public byte[] getCommandToSend(byte _CMDgroup, byte[] _CMDs,
			byte[] _params, byte[] _data) {

		// Five header bytes: start, sequence, two length bytes and the group.
		int l = 5;

		if (_CMDs != null)
			l += _CMDs.length;
		if (_params != null)
			l += _params.length;
		if (_data != null)
			l += _data.length;

		l += 2; // for crc

		byte[] r = new byte[l];

		r[0] = 0x02;
		// Incremented before it is read, so the first frame of a new instance carries 0x11.
		incSeqNum();
		r[1] = getSeqNum();
		// The length field covers group, payload and CRC: a group plus one command gives l=8 and a
		// field of 4, stored as 0x00, 0x04.
		l -= 4;
		r[2] = (byte) (l >> 8);
		r[3] = (byte) l;
		r[4] = _CMDgroup;
		int i = 5;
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
		r[r.length - 2] = (byte) (crc);
		r[r.length - 1] = (byte) (crc >> 8);

		return r;
	}

	@Override
	public int getResultByte(byte[] _receivedBytes) {

		if (checkCRC(_receivedBytes))
			return (int) (_receivedBytes[4] & 0xFF);

		return 0x3F;
	}

	@Override
	public byte[] getDataBytes(byte[] _receivedBytes) {
		if (checkCRC(_receivedBytes)) {

			int l = ((int) (_receivedBytes[2] & 0xFF) << 8)
					+ (int) (_receivedBytes[3] & 0xFF);
			// Removes the result byte and the two CRC bytes from the length field, so a field of 5
			// means 2 data bytes at indices 5 and 6.
			l -= 3;
			byte[] r = new byte[l];
			System.arraycopy(_receivedBytes, 0x05, r, 0, l);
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
			byte[] ans = _comm.sendAndReceive(_request, _comm.isBtInterface(),
					false);
			if (ans != null)
				return new CommandAnswerInfo(getResultByte(ans),
						getDataBytes(ans));
		} catch (Exception e) {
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

	// sequence number
	private int seqNum = 0x10;
	private final int seqNumLimit = 0xE0;

	/**
	 * Keeps seqNum within 0x10 to 0xDF: reaching 0xE0 resets it to 0x10, and the lower check
	 * clamps any value under 0x10.
	 */
	public void incSeqNum() {
		seqNum++;
		if (seqNum >= seqNumLimit)
			seqNum = 0x10;
		if (seqNum < 0x10)
			seqNum = 0x10;
	}

	public byte getSeqNum() {
		return (byte) seqNum;
	}

}
