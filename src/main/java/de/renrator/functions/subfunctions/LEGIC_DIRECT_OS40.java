/*
 * Static wrappers, one per reader command, each sending one request and returning the parsed
 * reply. Every method passes a fixed one-byte command code, a parameter array and an optional data
 * array to getCommandToSend on the protocol object shared through
 * RFIDFunctions_LEGIC.mProtocol_LEGIC, always with null as the second argument. It then hands the
 * resulting frame and the caller's CommunicationInterface to sendAndReceive on that same object.
 * The class keeps no state of its own, and multi-byte numbers are packed into the parameters high
 * byte first.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;

/**
 * Holds only static methods, and every call goes through the single shared protocol object, so any
 * framing change in getCommandToSend affects all of them at once.
 */
public class LEGIC_DIRECT_OS40
{
	/**
	 * Sends command code 0x00 with the caller's sub-command as its only parameter byte and no data
	 * block.
	 */
	public static CommandAnswerInfo applState(CommunicationInterface _comm,
			byte _subCmd) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x00, null, new byte[] { _subCmd }, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Same one-byte parameter layout as searchTxp2; the two differ only in command code, 0x01 here
	 * and 0x17 there.
	 */
	public static CommandAnswerInfo searchTxp(CommunicationInterface _comm,
			byte _rfStd) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x01, null, new byte[] { _rfStd }, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}

	/**
	 * Twin of searchTxp, differing only in command code 0x17.
	 */
	public static CommandAnswerInfo searchTxp2(CommunicationInterface _comm,
			byte _rfStd) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x17, null, new byte[] { _rfStd }, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	public static CommandAnswerInfo selectTxp(CommunicationInterface _comm,
			byte _rfStd, byte _index, byte _mode, byte _speed) throws MssException {
		// The order of the four bytes (standard, index, mode, speed) is the wire order; selectTxp2
		// builds exactly the same array.
		byte[] para = new byte[] { _rfStd, _index, _mode, _speed }; 
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x02, null, para, null );
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Identical to selectTxp apart from command code 0x18.
	 */
	public static CommandAnswerInfo selectTxp2(CommunicationInterface _comm,
			byte _rfStd, byte _index, byte _mode, byte _speed) throws MssException {
		byte[] para = new byte[] { _rfStd, _index, _mode, _speed }; 
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x18, null, para, null );
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Builds three parameter bytes (segment, case, list length) and passes the list itself as the
	 * data block.
	 */
	public static CommandAnswerInfo searchSegment(CommunicationInterface _comm,
			byte _segment, byte _case, byte[] _list) throws MssException {
		byte[] para = new byte[3]; 
		byte[] cmd;
		
		para[0] = _segment;
		para[1] = _case;
		para[2] = 0x00;
		// A null list is sent as length 0 with no data block, so callers can search without a
		// list.
		if (_list != null) 
		{
			// The byte cast keeps only the low 8 bits of the length, so a 300-byte list would
			// announce 44 (300 - 256).
			para[2] = (byte)_list.length;
		}
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x03, null, para, _list);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Same layout as searchSegment, differing only in command code 0x19.
	 */
	public static CommandAnswerInfo searchSegment2(CommunicationInterface _comm,
			byte _segment, byte _case, byte[] _list) throws MssException {
		byte[] para = new byte[3]; 
		byte[] cmd;
		
		para[0] = _segment;
		para[1] = _case;
		para[2] = 0x00;
		if (_list != null) 
		{
			para[2] = (byte)_list.length;
		}
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x19, null, para, _list);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends code 0x1C with the key index as the single parameter byte.
	 */
	public static CommandAnswerInfo selectUserKey(CommunicationInterface _comm,
			byte _userKey) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x1C, null, new byte[] { _userKey }, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends code 0x22 with one caller-supplied parameter byte.
	 */
	public static CommandAnswerInfo switchFs(CommunicationInterface _comm,
			byte _res) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x22, null, new byte[] { _res }, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * The int address is split into two bytes, high then low, followed by the length. Bits above
	 * 16 are dropped, so 0x1234 becomes 0x12, 0x34.
	 */
	public static CommandAnswerInfo read(CommunicationInterface _comm,
			int _address, byte _length) throws MssException {
		byte[] para = new byte[3]; 
		byte[] cmd;
		
		para[0] = (byte)(_address >> 8);
		para[1] = (byte)(_address);
		para[2] = _length;
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x05, null, para, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Parameters mirror read (address high, address low, length), but the length comes from the
	 * array, which is then sent as the data block. A null array throws NullPointerException before
	 * anything is sent.
	 */
	public static CommandAnswerInfo write(CommunicationInterface _comm,
			int _address, byte[] _toWrite) throws MssException {
		byte[] para = new byte[3]; 
		byte[] cmd;
		
		para[0] = (byte)(_address >> 8);
		para[1] = (byte)(_address);
		para[2] = (byte)_toWrite.length;
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x04, null, para, _toWrite);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Six parameter bytes: CRC type, CRC address high and low, data address high and low, and
	 * length. Each address is cut to 16 bits, so 0x0105 and 0x0020 become 01 05 00 20.
	 */
	public static CommandAnswerInfo makeCrc(CommunicationInterface _comm,
			byte _crcType, int _crcAddress, int _dataAddress, byte _length) throws MssException {
		byte[] para = new byte[6]; 
		byte[] cmd;
		
		para[0] = _crcType;
		para[1] = (byte)(_crcAddress >> 8);
		para[2] = (byte)(_crcAddress);
		para[3] = (byte)(_dataAddress >> 8);
		para[4] = (byte)(_dataAddress);
		para[5] = _length;
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x06, null, para, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Identical parameter layout to makeCrc; only the command code differs (0x07 instead of 0x06).
	 */
	public static CommandAnswerInfo checkCrc(CommunicationInterface _comm,
			byte _crcType, int _crcAddress, int _dataAddress, byte _length) throws MssException {
		byte[] para = new byte[6]; 
		byte[] cmd;
		
		para[0] = _crcType;
		para[1] = (byte)(_crcAddress >> 8);
		para[2] = (byte)(_crcAddress);
		para[3] = (byte)(_dataAddress >> 8);
		para[4] = (byte)(_dataAddress);
		para[5] = _length;
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x07, null, para, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends code 0x1E with neither parameters nor data.
	 */
	public static CommandAnswerInfo readDcf(CommunicationInterface _comm) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x1E, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * The value goes out as a 16-bit big-endian pair, so 0xABCD becomes 0xAB, 0xCD and higher bits
	 * are discarded.
	 */
	public static CommandAnswerInfo writeDcf(CommunicationInterface _comm,
			int _writeDcf) throws MssException {
		byte[] para = new byte[2];
		byte[] cmd;
		
		para[0] = (byte)(_writeDcf >> 8);
		para[1] = (byte)(_writeDcf);
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x1F, null, para, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends the selector and the array length as parameters and the array as data; _toWrite must
	 * be non-null because its length is read.
	 */
	public static CommandAnswerInfo setIDB(CommunicationInterface _comm,
			byte _selectGet, byte[] _toWrite) throws MssException {
		byte[] para = new byte[2]; 
		byte[] cmd;
		
		para[0] = _selectGet;
		para[1] = (byte)_toWrite.length;
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x09, null, para, _toWrite);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends code 0x0A with only the selector byte.
	 */
	public static CommandAnswerInfo getIDB(CommunicationInterface _comm,
			byte _selectGet) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x0A, null, new byte[] { _selectGet }, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Direction byte comes first and output byte second in the parameters.
	 */
	public static CommandAnswerInfo setPort(CommunicationInterface _comm,
			byte _setDirection, byte _setOut) throws MssException {
		byte[] para = new byte[2]; 
		byte[] cmd;
		
		para[0] = _setDirection;
		para[1] = _setOut;
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x0B, null, para, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends code 0x0C with no parameters.
	 */
	public static CommandAnswerInfo getPort(CommunicationInterface _comm) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x0C, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Frequency and time each become two big-endian bytes; for example, 2000 and 100 produce 07 D0
	 * 00 64.
	 */
	public static CommandAnswerInfo setBuzzer(CommunicationInterface _comm,
			int _freq, int _time) throws MssException {
		byte[] para = new byte[4];
		byte[] cmd;
		
		para[0] = (byte)(_freq >> 8);
		para[1] = (byte)(_freq);
		para[2] = (byte)(_time >> 8);
		para[3] = (byte)(_time);
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x0D, null, para, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * The three descriptor bytes go as parameters and the key bytes as data. Unlike write, no
	 * length byte is added for the key.
	 */
	public static CommandAnswerInfo setUserKey(CommunicationInterface _comm,
			byte _keyNumber, byte _keyType, byte _derivation, byte[] _userKey) throws MssException {
		byte[] para = new byte[3];
		byte[] cmd;
		
		para[0] = _keyNumber;
		para[1] = _keyType;
		para[2] = _derivation;
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x1A, null, para, _userKey);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends code 0x1B with the key number as its only parameter.
	 */
	public static CommandAnswerInfo getUserKey(CommunicationInterface _comm,
			byte _keyNumber) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x1B, null, new byte[] { _keyNumber }, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * The long is packed as four big-endian bytes, and masking keeps only the low 32 bits. A
	 * length of 0x00012345 produces 00 01 23 45, and the payload follows as data.
	 */
	public static CommandAnswerInfo sendNdefMessage(CommunicationInterface _comm,
			long _ndefLen, byte[] _writeData) throws MssException {
		byte[] para = new byte[4];
		byte[] cmd;
		
		para[0] = (byte)((_ndefLen & 0xFF000000L) >> 24);
		para[1] = (byte)((_ndefLen & 0x00FF0000L) >> 16);
		para[2] = (byte)((_ndefLen & 0x0000FF00L) >> 8);
		para[3] = (byte)(_ndefLen & 0x000000FFL);
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x32, null, para, _writeData);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends code 0x33 with no parameters.
	 */
	public static CommandAnswerInfo pollNdefMessage(CommunicationInterface _comm) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x33, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends code 0xF0 with no parameters or data.
	 */
	public static CommandAnswerInfo auth_A(CommunicationInterface _comm) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0xF0, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends the bytes as the data block with no parameter bytes and no length prefix.
	 */
	public static CommandAnswerInfo auth_B(CommunicationInterface _comm,
			byte[] _encryptedData) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0xF1, null, null, _encryptedData);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Prefixes the data with its length as one parameter byte, which holds only the low 8 bits; a
	 * null array throws before sending.
	 */
	public static CommandAnswerInfo encrypted(CommunicationInterface _comm,
			byte[] _encryptedData) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0xF2, null, new byte[] { (byte)_encryptedData.length }, _encryptedData);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * The authentication bytes go as data with no parameters.
	 */
	public static CommandAnswerInfo authenticateTxp(CommunicationInterface _comm,
			byte[] _authInformation) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x20, null, null, _authInformation);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * The bytes are passed unchanged as the data block under code 0x23.
	 */
	public static CommandAnswerInfo mifare(CommunicationInterface _comm,
			byte[] _mifareLvl) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x23, null, null, _mifareLvl);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}

	/**
	 * Same length-prefix pattern as encrypted, under code 0x08; the wrapped command goes as data.
	 */
	public static CommandAnswerInfo envelope(CommunicationInterface _comm,
			byte[] _transparentCmd) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x08, null, new byte[] {(byte) _transparentCmd.length}, _transparentCmd);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Unlike envelope, no length byte is added; the stream goes directly as data under code 0x21.
	 */
	public static CommandAnswerInfo envelope_2(CommunicationInterface _comm,
			byte[] tlvStream) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x21, null, null, tlvStream);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Info type comes first and segment second in the two parameter bytes.
	 */
	public static CommandAnswerInfo getInfo(CommunicationInterface _comm,
			byte _infoType, byte _segment) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x14, null, new byte[] { _infoType, _segment }, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends code 0x0E with the minutes value as one byte.
	 */
	public static CommandAnswerInfo setMasterDataTimeout(CommunicationInterface _comm,
			byte _minutes) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x0E, null, new byte[] { _minutes }, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}

	/**
	 * With counting, five parameter bytes are sent: 0x01, then 0x03 (matching the three counting
	 * bytes that follow), then the count as 24 bits, high byte first. A count of 0x012345 produces
	 * 01 03 01 23 45, and bits above 24 are dropped. Without counting, two zero bytes are sent.
	 */
	public static CommandAnswerInfo addMasterData(CommunicationInterface _comm,
			boolean _withCounting, int _counting) throws MssException {
		byte[] para;
		byte[] cmd;
		
		if (_withCounting)
		{
			para = new byte[5];
			para[0] = 0x01;
			para[1] = 0x03;
			para[2] = (byte)(_counting >> 16);
			para[3] = (byte)(_counting >> 8);
			para[4] = (byte)(_counting);
		} else
		{
			para = new byte[2];
			para[0] = 0x00;
			para[1] = 0x00;
		}
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x0F, null, para, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Note the mapping of the flag: true sends 0x00 in the second byte and false sends 0x01.
	 */
	public static CommandAnswerInfo getMasterData(CommunicationInterface _comm,
			byte _place, boolean _withCounting) throws MssException {
		byte[] para = new byte[2];
		byte[] cmd;
		
		para[0] = _place;
		if (_withCounting)
		{
			para[1] = 0x00;
		} else
		{
			para[1] = 0x01;
		}
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x10, null, para, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Sends code 0x11 with the place as the single parameter.
	 */
	public static CommandAnswerInfo clearMasterData(CommunicationInterface _comm,
			byte _place) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x11, null, new byte[] { _place }, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}

	/**
	 * The segment number is the only parameter byte, and the definition goes as data without a
	 * length prefix.
	 */
	public static CommandAnswerInfo addSegment(CommunicationInterface _comm,
			byte _segmentNr, byte[] _segmentDef) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x15, null, new byte[] { _segmentNr }, _segmentDef);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}

	/**
	 * Sends code 0x16 with the segment number alone.
	 */
	public static CommandAnswerInfo removeSegment(CommunicationInterface _comm,
			byte _segmentNr) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x16, null, new byte[] { _segmentNr }, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}

	/**
	 * Sends code 0x12 with no parameters.
	 */
	public static CommandAnswerInfo readAmpData(CommunicationInterface _comm) throws MssException {
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x12, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}

	/**
	 * Uses the same counting layout as addMasterData, shifted by one leading byte that is 0x00 for
	 * master and 0x01 otherwise. The array size chosen here (6 or 3) must match the indices
	 * written below; with counting false, only indices 0 to 2 are filled.
	 */
	public static CommandAnswerInfo writeAmpData(CommunicationInterface _comm,
			boolean _isMaster, boolean _withCounting, int _counting) throws MssException {
		byte[] para;
		byte[] cmd;
		
		if (_withCounting)
		{
			para = new byte[6];
		} else
		{
			para = new byte[3];
		}
		if (_isMaster)
		{
			para[0] = 0x00;
		} else
		{
			para[0] = 0x01;
		}
		if (_withCounting)
		{
			para[1] = 0x01;
			para[2] = 0x03;
			para[3] = (byte)(_counting >> 16);
			para[4] = (byte)(_counting >> 8);
			para[5] = (byte)(_counting);
		} else
		{
			para[1] = 0x00;
			para[2] = 0x00;
		}
		cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x13, null, para, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * Always sends the fixed parameter pair 00 00 under code 0x1D.
	 */
	public static CommandAnswerInfo configTxp(CommunicationInterface _comm) throws MssException {
		byte[] para = new byte[] { 0x00, 0x00 };
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x1D, null, para, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
	
	/**
	 * The sub-command byte and the data length form the parameters, and the data follows. The
	 * length keeps only its low 8 bits, and _cashParam must be non-null.
	 */
	public static CommandAnswerInfo legicCash(CommunicationInterface _comm,
			byte _cmd, byte[] _cashParam) throws MssException {
		byte[] para = new byte[] { _cmd, (byte)_cashParam.length };
		byte[] cmd = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte)0x24, null, para, _cashParam );
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, cmd);
	}
}
