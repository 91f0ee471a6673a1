/*
 * Builds and parses frames that begin with their own length instead of a start byte: length,
 * command group, payload, then the same reflected CRC-16 as the other protocols, stored high byte
 * first. In responses the result is at index 2 and the data starts at index 3. The data count is
 * derived from the leading length byte. sendAndReceive passes false and true to the communication
 * interface, and maps a null answer or an exception to CommunicationException.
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
	public byte[] getCommandToSend(byte _CMDgroup, byte[] _CMDs,
			byte[] _params, byte[] _data) {

		int l = 2;

		if (_CMDs != null)
			l += _CMDs.length;
		if (_params != null)
			l += _params.length;
		if (_data != null)
			l += _data.length;

		l += 2; // for crc

		byte[] r = new byte[l];

		// Counts every byte after itself: group 0x20 with CMDs {0x01,0x02} gives l=6 and r[0]=5.
		r[0] = (byte) (l - 1);
		r[1] = _CMDgroup;
		int i = 2;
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
		// High byte before low, the reverse of the 0x01-start frames; checkCRC compares in this
		// order.
		r[r.length - 1] = (byte) (crc);
		r[r.length - 2] = (byte) (crc >> 8);

		return r;
	}

	@Override
	public int getResultByte(byte[] _receivedBytes) {
		if (checkCRC(_receivedBytes))
			return (int) (_receivedBytes[2] & 0xFF);

		return 0x3F;
	}

	@Override
	public byte[] getDataBytes(byte[] _receivedBytes) {
		if (checkCRC(_receivedBytes)) {

			// Leading byte minus index 1, the result byte and the two CRC bytes. A length of 6
			// means 7 bytes in total and 2 data bytes at indices 3 and 4. A leading value below 4
			// gives a negative size and NegativeArraySizeException.
			byte[] r = new byte[((_receivedBytes[0] & 0xFF) - 4)];
			System.arraycopy(_receivedBytes, 0x03, r, 0, r.length);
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
			byte[] ans = _comm.sendAndReceive(_request, false, true);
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
		// Data shorter than two bytes makes these indices negative and throws.
		if ((byte) (crc) != data[data.length - 1])
			return false;
		if ((byte) (crc >> 8) != data[data.length - 2])
			return false;
		return true;
	}
}
