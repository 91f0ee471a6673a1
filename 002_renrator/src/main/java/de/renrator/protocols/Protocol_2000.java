/*
 * Builds and parses frames that end in a one-byte additive checksum. getCommandToSend writes start
 * byte 0x01, the command group, the payload length and the payload, then the checksum. The parse
 * methods check that checksum before reading the result byte at index 1 or the data whose count
 * sits at index 2. sendAndReceive throws CommunicationException without using the communication
 * interface.
 */
package de.renrator.protocols;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.ProtocolInterface;
import de.renrator.utils.CommandAnswerInfo;

public class Protocol_2000 implements ProtocolInterface {
	@Override
	public byte[]	getCommandToSend(byte _CMDgroup, byte[] _CMDs, byte[] _params, byte[] _data) {
		// Three header bytes; the payload sizes are added below and one checksum byte after them.
		int		l	= 3;

		if (_CMDs != null)
			l	+= _CMDs.length;
		if (_params != null)
			l	+= _params.length;
		if (_data != null)
			l	+= _data.length;

		l++;	//	for crc

		byte[]	r	= new byte[l];

		r[0]	= 0x01;
		r[1]	= _CMDgroup;
		// Holds the payload count only: group 0x10 with CMDs {0x02} gives l=5 and r[2]=1; counts
		// above 255 are truncated by the cast.
		r[2]	= (byte)(l - 4);
		int		i	= 3;
		if (_CMDs != null) {
			for (byte b:_CMDs) {
				r[i]	= b;
				i++;
			}
		}
		if (_params != null) {
			for (byte b:_params) {
				r[i]	= b;
				i++;
			}
		}
		if (_data != null) {
			for (byte b:_data) {
				r[i]	= b;
				i++;
			}
		}

		// Sums every byte except the last, modulo 256 through byte overflow; for the example above
		// 0x01+0x10+0x01+0x02 gives 0x14.
		byte	crc	= 0;
		for (int ww= 0; ww < (r.length - 1); ww++) {
			crc	+= (byte)r[ww];
		}
		r[r.length - 1]	= crc;

		return r;
	}

	@Override
	public int	getResultByte(byte[] _receivedBytes) {
		if (checkCRC(_receivedBytes))
			return	(int)(_receivedBytes[1] & 0xFF);

		return 0x3F;
	}
	@Override
	public byte[]	getDataBytes(byte[] _receivedBytes) {
		if (checkCRC(_receivedBytes)) {

			// The count comes from index 2 and the copy starts after the three header bytes; a
			// frame shorter than 3 plus that count throws from arraycopy.
			byte[]	r	= new byte[(int)(_receivedBytes[2] & 0xFF)];
			System.arraycopy(_receivedBytes, 0x03, r, 0, (int)(_receivedBytes[2] & 0xFF));
			return r;
		}
		return null;
	}

	@Override
	public CommandAnswerInfo getAnswerInfo(byte[] _receivedBytes) {
		return new CommandAnswerInfo(getResultByte(_receivedBytes), getDataBytes(_receivedBytes));
	}

	@Override
	public CommandAnswerInfo sendAndReceive(CommunicationInterface _comm, byte[] _request) throws MssException {
		throw new CommunicationException();
	}

	@Override
	public boolean checkCRC(byte[] _receivedBytes) {
		byte	crc	= 0;
		// An empty array makes the last index -1 and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < _receivedBytes.length - 1; i++)
			crc	+= (byte)_receivedBytes[i];
		if (crc != _receivedBytes[_receivedBytes.length - 1])
			return false;
		return true;
	}
}
