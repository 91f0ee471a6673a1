/*
 * Exposes each command of a reader's LEGIC OS50 command set as a static method. Each method packs
 * its arguments into a parameter block and an optional payload, then passes them with a one-byte
 * command code to the shared protocol object `RFIDFunctions_LEGIC.mProtocol_LEGIC`. The block that
 * object builds is sent over the caller's interface, and the decoded answer is returned. No method
 * keeps state of its own; every method uses that one static protocol object, with null as its
 * second argument. Addresses and indexes wider than a byte are packed high byte first, and length
 * fields are narrowed to a single byte.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_LEGIC_OS50;
import de.renrator.utils.CommandAnswerInfo;

/**
 * This class is used for LEGIC DIRECT OS50 commands.
 * Each method builds the command block through the LEGIC protocol and sends it over the given interface.
 */
public class LEGIC_DIRECT_OS50
{
	/**
	 * The sub-command goes out as a one-byte parameter block under command code 0x00. No payload
	 * is attached, so all of the caller's choice travels in that single byte.
	 */
	public static CommandAnswerInfo applState(CommunicationInterface _comm, byte _subCmd) throws MssException
	{	
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x00, null, new byte[] {_subCmd}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * Like the other methods that take `_tlvParamBytes`, this passes the caller's bytes straight
	 * through as the parameter block. It does not check or copy them here, so their layout is
	 * entirely the caller's responsibility.
	 */
	public static CommandAnswerInfo sleep(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{	
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x4B, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * This only differs from `select` and `connectable` in its command code (0x3D against 0x3E and
	 * 0x3C). The caller must build a parameter block that suits each of them.
	 */
	public static CommandAnswerInfo search(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{	
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x3D, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo select(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{	
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x3E, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo authenticate(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{	
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x20, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * The parameter block is always three bytes: segment number, type and stamp length. The stamp
	 * bytes themselves ride as the payload rather than inside the parameter block.
	 */
	public static CommandAnswerInfo searchSegment(CommunicationInterface _comm, byte _num, byte _type, byte[] _stamps) throws MssException
	{
		// The third byte starts at zero so that a call with null stamps sends a length of 0 and no
		// payload. For example, `searchSegment(c, 1, 2, null)` sends {0x01, 0x02, 0x00}.
		byte[] params = { _num, _type, 0x00 }; // stamp length follows at [2]
		if (_stamps != null)
			params[2] = (byte) _stamps.length;
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x19, null, params, _stamps);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo connectable(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x3C, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo getFileInfo(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x3A, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * The file-system selector is the whole one-byte parameter block for command 0x22.
	 */
	public static CommandAnswerInfo switchFs(CommunicationInterface _comm, byte _fileSystem) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x22, null, new byte[] {_fileSystem}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo envelope(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x21, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo mifare(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x23, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo insideSecure(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x55, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * The command code comes from the `CMDGroup_LEGIC_OS50` constant instead of a literal. This is
	 * one of the places where the code's value lives outside this class.
	 */
	public static CommandAnswerInfo getWakeupReason(CommunicationInterface _comm) throws MssException
	{
		// On commands without additional parameters or payload, just pass null as the parameter block.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.GET_WAKEUP_REASON, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * Builds a three-byte block: address high byte, address low byte, then byte count. No payload
	 * is sent, since the data comes back in the answer.
	 */
	public static CommandAnswerInfo read(CommunicationInterface _comm, int _address, byte _length) throws MssException
	{
		byte[] addr = new byte[3];
		
		// Only the low 16 bits of `_address` reach the reader. For example, 0x01A4 with length
		// 0x10 gives {0x01, 0xA4, 0x10}, while 0x12345 would be sent as {0x23, 0x45}.
		addr[0] = (byte) (_address >> 8);
		addr[1] = (byte) (_address);
		addr[2] = _length;

		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x05, null, addr, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * Uses the same address layout as `read`, but the third byte is the data length and the data
	 * goes as the payload. A null `_data` throws a `NullPointerException` before anything is sent.
	 */
	public static CommandAnswerInfo write(CommunicationInterface _comm, int _address, byte[] _data) throws MssException
	{
		byte[] addr = new byte[3];
		addr[0] = (byte) (_address >> 8);
		addr[1] = (byte) (_address);
		// The length is narrowed to a byte, so for example 5 data bytes give 0x05. Any count above
		// 255 is sent modulo 256 while the full array is still attached.
		addr[2] = (byte) (_data.length);
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x04, null, addr, _data);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * The six-byte block is: CRC type, CRC address (high then low), data address (high then low),
	 * data length. For example, type 0x01, CRC at 0x0020, data at 0x0010, length 0x10 gives {0x01,
	 * 0x00, 0x20, 0x00, 0x10, 0x10}.
	 */
	public static CommandAnswerInfo makeCrc(CommunicationInterface _comm, byte _crcType, int _crcAddress, int _dataAddress,
		byte _dataLength) throws MssException
	{
		byte[] addr = new byte[6];
		addr[0] = _crcType;
		addr[1] = (byte) (_crcAddress >> 8);
		addr[2] = (byte) (_crcAddress);
		addr[3] = (byte) (_dataAddress >> 8);
		addr[4] = (byte) (_dataAddress);
		addr[5] = _dataLength;

		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x06, null, addr, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * The block layout is identical to `makeCrc`, and only the command code differs (0x07 instead
	 * of 0x06). Any change to one layout must be mirrored in the other.
	 */
	public static CommandAnswerInfo checkCrc(CommunicationInterface _comm, byte _crcType, int _crcAddress, int _dataAddress,
		byte _dataLength) throws MssException
	{
		byte[] addr = new byte[6];
		addr[0] = _crcType;
		addr[1] = (byte) (_crcAddress >> 8);
		addr[2] = (byte) (_crcAddress);
		addr[3] = (byte) (_dataAddress >> 8);
		addr[4] = (byte) (_dataAddress);
		addr[5] = _dataLength;

		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x07, null, addr, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * Sends the key index as a one-byte parameter block under 0x1C. Compare `getUserKey` (0x1B),
	 * which sends the same single byte under another code.
	 */
	public static CommandAnswerInfo selectUserKey(CommunicationInterface _comm, byte _index) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x1C, null, new byte[] {_index}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo lcMessage(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x3B, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	// ---------------------------------------------------------------------------
	//
	// BLE SPECIFIC COMMANDS
	//
	// ---------------------------------------------------------------------------

	public static CommandAnswerInfo bleGetDeviceInfo(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		// The BLE group follows the same pass-through pattern: the caller's parameter bytes are
		// sent unchanged, and only the command code picks the operation.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x46, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo bleGetLinkParameter(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x47, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo bleSetLinkParameter(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x48, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo bleServer(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x5B, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * Takes no parameter block or payload, so the whole request is the command code 0x5C.
	 */
	public static CommandAnswerInfo blePollEvent(CommunicationInterface _comm) throws MssException
	{
		// On commands without additional parameters or payload, just pass null as the parameter block.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x5C, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo bleEnvelope(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x49, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * Like `blePollEvent`, the request carries only its code, 0x4A.
	 */
	public static CommandAnswerInfo bleTerminateLink(CommunicationInterface _comm) throws MssException
	{
		// On commands without additional parameters or payload, just pass null as the parameter block.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x4A, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo bleSecurity(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x57, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	// ---------------------------------------------------------------------------
	//
	// IDB, USER KEY AND CHIP ID COMMANDS
	//
	// ---------------------------------------------------------------------------

	public static CommandAnswerInfo setIDB(CommunicationInterface _comm, byte _tagNum, byte[] _toWrite) throws MssException
	{
		// The parameter block is tag number and payload length, and the bytes to write follow as
		// the payload. A null `_toWrite` throws a `NullPointerException` while building the
		// parameters.
		byte[] params = { _tagNum, (byte) _toWrite.length };
		
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x09, null, params, _toWrite);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * The tag number alone is sent, under 0x0A, to fetch what `setIDB` (0x09) stores for that tag.
	 */
	public static CommandAnswerInfo getIDB(CommunicationInterface _comm, byte _tagNum) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x0A, null, new byte[] {_tagNum}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo setUserKey(CommunicationInterface _comm, byte _index, byte _type, byte _derivation, byte[] _key) throws MssException
	{
		// Unlike `setIDB`, no key length goes into the parameter block: it holds only index, type
		// and derivation. The key bytes are attached as the payload as given.
		byte[] params = { _index, _type, _derivation };
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x1A, null, params, _key);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo getUserKey(CommunicationInterface _comm, byte _index) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x1B, null, new byte[] {_index}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * The request is only the command code 0xF3, with neither parameters nor payload.
	 */
	public static CommandAnswerInfo getChipID(CommunicationInterface _comm) throws MssException
	{
		// On commands without additional parameters or payload, just pass null as the parameter block.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xF3, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	// ---------------------------------------------------------------------------
	//
	// VCP COMMANDS
	//
	// ---------------------------------------------------------------------------

	public static CommandAnswerInfo vcpLoadParse(CommunicationInterface _comm, byte _sliceType, byte[] _data) throws MssException
	{
		// The second byte holds the slice length and stays 0 when `_data` is null. For example,
		// slice type 0x02 with 8 data bytes sends {0x02, 0x08} plus those 8 bytes as payload.
		byte[] params = { _sliceType, 0x00 }; // slice length follows at [1]
		if (_data != null)
			params[1] = (byte) _data.length;

		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x43, null, params, _data);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	/**
	 * The caller's parameter bytes pass straight through under 0x58.
	 */
	public static CommandAnswerInfo vcpGetTag(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x58, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo vcpAcceptTag(CommunicationInterface _comm, int _index, byte[] _data) throws MssException
	{
		// The 16-bit index is split high byte first, then followed by the payload length. For
		// example, index 0x0102 with 3 bytes gives {0x01, 0x02, 0x03}; a null `_data` leaves the
		// length at 0.
		byte[] params = { (byte) (_index >> 8), (byte) _index, 0x00 }; // payload length follows at [2]
		if (_data != null)
			params[2] = (byte) _data.length;

		// As in `getWakeupReason`, the command code here is taken from `CMDGroup_LEGIC_OS50`
		// rather than written as a literal.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.VCP_ACCEPT_TAG, null, params, _data);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	// ---------------------------------------------------------------------------
	//
	// HOST COMMANDS
	//
	// ---------------------------------------------------------------------------

	public static CommandAnswerInfo hstAuth_A(CommunicationInterface _comm) throws MssException
	{
		// On commands without additional parameters or payload, just pass null as the parameter block.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xF0, null, null, null);
		// The first host step carries only its code, 0xF0, with no parameters or payload.
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo hstAuth_B(CommunicationInterface _comm, byte[] _encryptedData) throws MssException
	{
		// The parameter block is null and the encrypted bytes go only as the payload. This differs
		// from `hstEncrypted`, which also sends their length as a parameter.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xF1, null, null, _encryptedData);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo hstEncrypted(CommunicationInterface _comm, byte[] _encryptedData) throws MssException
	{
		// The single parameter byte is the payload length, narrowed to a byte. A null
		// `_encryptedData` throws a `NullPointerException` before the block is built.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xF2, null, new byte[] { (byte) _encryptedData.length }, _encryptedData);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo setPort(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		// Parameters set here through 0x0B pass through unchanged. `getPort` reads with 0x0C and
		// sends nothing but its code.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x0B, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo getPort(CommunicationInterface _comm) throws MssException
	{
		// On commands without additional parameters or payload, just pass null as the parameter block.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x0C, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	// ---------------------------------------------------------------------------
	//
	// Test mode COMMANDS
	//
	// ---------------------------------------------------------------------------

	public static CommandAnswerInfo testMode(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		// The test-mode parameter bytes are passed through unchanged under 0x42.
		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x42, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}

	public static CommandAnswerInfo twiTransferData(CommunicationInterface _comm, byte _address, byte[] _writeData, byte _readLength) throws MssException
	{
		// The three bytes are: device address, number of bytes to write, number of bytes to read.
		// The write count starts at 0, so a null `_writeData` asks for a read-only transfer.
		byte[] params = { _address, 0x00, _readLength };
		if (_writeData != null)
			params[1] = (byte) _writeData.length;

		byte[] rawCmdBlock = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x4C, null, params, _writeData);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, rawCmdBlock);
	}
}
