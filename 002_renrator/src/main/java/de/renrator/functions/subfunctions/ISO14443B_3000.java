package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagParameters;

/**
 * Function class for the ISO14443-B chip OS3000.
 * 
 */
public class ISO14443B_3000 {

    /**
     * Activates the ISO14443 tag in the antenna field.
     * 
     * @param _comm
     *            = the communication-interface
     * @return true = if a tag is in the antenna field, false = if no tag is in the antenna field
     * @throws MssException
     */
    public static boolean activate(CommunicationInterface _comm) throws MssException {
	byte[] readerAnswer;

	// send the activate command and get the response in the answerData byte array
	if ((readerAnswer = _comm.sendAndReceive(
		RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xCC, null, null,
			null), _comm.isBtInterface(), false)) != null) {
	    // Result 0 means success. Result 0x24 is returned as false rather than thrown. Any other
	    // result code becomes a ReaderErrorException, and a null answer becomes a
	    // CommunicationException.
	    if (RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer) == 0) {
		return true;
	    } else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer) == 0x24) {
		return false;
	    } else {
		throw new de.renrator.exceptions.ReaderErrorException(
			RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer));
	    }

	} else {
	    throw new de.renrator.exceptions.CommunicationException();
	}

    }

    /**
     * Selects a zone in the ISO14443 tag.
     * 
     * @param _comm
     *            = the communication-interface
     * @param _zone
     *            = zone number
     * @return true if the zone has selected successfully; otherwise false.
     * @throws MssException
     */
    public static boolean setActiveZone(CommunicationInterface _comm, int _zone) throws MssException {
	// The (byte) cast keeps only the low 8 bits, so a zone above 255 wraps.
	byte[] parameters = new byte[1];
	parameters[0] = (byte) _zone;
	byte[] readerAnswer;
	// send the select zone command and get the response in the answerData byte array
	if ((readerAnswer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
		(byte) 0xCD, null, parameters, null), _comm.isBtInterface(), false)) != null) {
	    if (RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer) == 0) {
		return true;
	    } else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer) == 0x24) {
		return false;
	    } else {
		throw new de.renrator.exceptions.ReaderErrorException(
			RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer));
	    }
	} else {
	    throw new de.renrator.exceptions.CommunicationException();
	}
    }

    /**
     * Reads the UID of an ISO14443-B tag.
     * 
     * @param _comm
     *            = the communication-interface
     * @return UID internal byte array
     * @throws MssException
     */
    public static byte[] readUID(CommunicationInterface _comm) throws MssException {
	byte[] readerAnswer;
	// The read-UID command is sent with one parameter byte left at zero.
	byte[] parameter = new byte[1];

	// send the read UID command and get the response in the answerData byte array
	if ((readerAnswer = _comm.sendAndReceive(
		RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xCB, null, parameter,
			null), _comm.isBtInterface(), false)) != null) {

	    // On success the global tag type is set to 250. readBytes and writeBytes call this first
	    // and build their TagParameters from that value.
	    if (RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer) == 0) {
		// save the tag type for further processes
		GlobalParameters.mTagType = 250;
		return RFIDFunctions_3000.mProtocol_3000.getDataBytes(readerAnswer);
	    } else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer) == 0x24) {
		return null;
	    } else {
		throw new de.renrator.exceptions.ReaderErrorException(
			RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer));
	    }

	} else {
	    throw new de.renrator.exceptions.CommunicationException();
	}
    }

    /**
     * Reads a block with 32 byte from selected zone
     * 
     * @param _comm
     *            = the communication-interface
     * @param _zone
     *            = the zone number
     * @param _blockAddr
     *            = the block number
     * @param _optionsParam
     *            = additional option bits (bit 0 set => no auto-off setting, bit 1 set => no activate, bit 2 set =>
     *            no zone selection; 255 => all of it has been done before)
     * @param _readerParam
     *            = the reader option field
     * @param _pwIndx
     *            = the number of the password in the reader
     * @param _pw
     *            = the password (only for external passwords)
     * @return a byte array with the data length of one block.
     * @throws MssException
     */
    public static byte[] readBlock32(CommunicationInterface _comm, int _zone, int _blockAddr, int _optionsParam,
	    int _readerParam, byte _pwIndx, byte[] _pw) throws MssException {
	byte[] readerAnswer;

	// Each setup step runs only when its option bit is clear. The byte-level methods pass 0xFF, so
	// all three steps are skipped for every block.
	if ((_optionsParam & 0x01) == 0) {
	    Reader_3000.setAutoOff(_comm, (byte) 0x25);
	}
	if ((_optionsParam & 0x02) == 0) {
	    activate(_comm);
	}
	if ((_optionsParam & 0x04) == 0) {
	    // If the zone select fails, the call returns null and the read command is never sent.
	    if (!setActiveZone(_comm, _zone)) {
		return null;
	    }
	}

	// Layout is [0] reader option, [1] password index, [2..4] left zero, [5] zone, [6] block. Zone
	// and block are cut to 8 bits.
	byte[] parameters = new byte[2 + 5];
	parameters[0] = (byte) _readerParam;
	parameters[1] = _pwIndx;
	parameters[5 + 0] = (byte) _zone;
	parameters[5 + 1] = (byte) _blockAddr;

	// send the read command and get the response in the answerData byte array
	if ((readerAnswer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
		(byte) 0xD1, null, parameters, null), _comm.isBtInterface(), false)) != null) {
	    // Results map the same way as in activate: 0 gives the data, 0x24 gives null, any other
	    // code throws.
	    if (RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer) == 0) {
		return RFIDFunctions_3000.mProtocol_3000.getDataBytes(readerAnswer);
	    } else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer) == 0x24) {
		return null;
	    } else {
		throw new de.renrator.exceptions.ReaderErrorException(
			RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer));
	    }

	} else {
	    throw new de.renrator.exceptions.CommunicationException();
	}

    }

    /**
     * Writes a block with 32 byte in a selected zone
     * 
     * @param _comm
     *            = the communication-interface
     * @param _zone
     *            = the zone number
     * @param _blockAddr
     *            = the block number
     * @param _optionsParam
     *            = additional option bits (bit 0 set => no auto-off setting, bit 1 set => no activate, bit 2 set =>
     *            no zone selection; 255 => all of it has been done before)
     * @param _readerParam
     *            = the reader option field
     * @param Data
     *            = a byte array with the data length of one block.
     * @param _pwIndx
     *            = the number of the password in the reader
     * @param _pw
     *            = the password (only for external passwords)
     * @return true = if the block has written successfully, false = if the block has not written
     * @throws MssException
     */
    public static boolean writeBlock32(CommunicationInterface _comm, int _zone, int _blockAddr, int _optionsParam,
	    int _readerParam, byte[] Data, byte _pwIndx, byte[] _pw) throws MssException {
	byte[] readerAnswer;

	if ((_optionsParam & 0x01) == 0) {
	    Reader_3000.setAutoOff(_comm, (byte) 0x25);
	}
	if ((_optionsParam & 0x02) == 0) {
	    activate(_comm);
	}
	if ((_optionsParam & 0x04) == 0) {
	    if (!setActiveZone(_comm, _zone)) {
		return false;
	    }
	}

	// This uses the same 7-byte layout as readBlock32. The block data is passed as a separate
	// argument to the command builder.
	byte[] parameters = new byte[2 + 5];
	parameters[0] = (byte) _readerParam;
	parameters[1] = _pwIndx;
	parameters[5 + 0] = (byte) _zone;
	parameters[5 + 1] = (byte) _blockAddr;

	// send the write command and get the response in the answerData byte array
	if ((readerAnswer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(
		(byte) 0xD0, null, parameters, Data), _comm.isBtInterface(), false)) != null) {
	    if (RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer) == 0) {
		return true;
	    } else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer) == 0x24) {
		return false;
	    } else {
		throw new de.renrator.exceptions.ReaderErrorException(
			RFIDFunctions_3000.mProtocol_3000.getResultByte(readerAnswer));
	    }

	} else {
	    throw new de.renrator.exceptions.CommunicationException();
	}

    }

    /**
     * Reads a block with 32 byte in linear mode
     * 
     * @param _comm
     *            = the communication-interface
     * @param _blockAddr
     *            = the linear block address for reading
     * @param _optionsParam
     *            = additional option bits (bit 0 set => no auto-off setting, bit 1 set => no activate, bit 2 set =>
     *            no zone selection; 255 => all of it has been done before)
     * @param _readerParam
     *            = the reader option field
     * @param _pwIndx
     *            = the number of the password in the reader
     * @param _pw
     *            = the password (only for external passwords)
     * @return the byte array of the data block or null if it fails.
     * @throws MssException
     */
    public static byte[] readLinear(CommunicationInterface _comm, int _blockAddr, int _optionsParam,
	    int _readerParam, byte _pwIndx, byte[] _pw) throws MssException {
	// A zone holds 480 bytes, which is 15 blocks of 32. For example, linear block 20 gives zone
	// 20*32/480 = 1 and block 20 % 15 = 5.
	int zoneNumber = (_blockAddr * 32) / 480;
	int blockNumber = _blockAddr % 15;
	return readBlock32(_comm, zoneNumber, blockNumber, _optionsParam, _readerParam, _pwIndx, _pw);
    }

    /**
     * Writes a block with 32 byte in linear mode
     * 
     * @param _comm
     *            = the communication-interface
     * @param _blockAddr
     *            = the block address for writing
     * @param _optionsParam
     *            = additional option bits (bit 0 set => no auto-off setting, bit 1 set => no activate, bit 2 set =>
     *            no zone selection; 255 => all of it has been done before)
     * @param _readerParam
     *            = the reader option field
     * @param Data
     *            = a byte array with the data length of one block.
     * @param _pwIndx
     *            = the number of the password in the reader
     * @param _pw
     *            = the password (only for external passwords)
     * @return true if the write command has done successfully; otherwise false.
     * @throws MssException
     */
    public static boolean writeLinear(CommunicationInterface _comm, int _blockAddr, int _optionsParam,
	    int _readerParam, byte[] Data, byte _pwIndx, byte[] _pw) throws MssException {
	// Same zone and block split as readLinear, e.g. linear block 31 gives zone 2, block 1.
	int zoneNumber = (_blockAddr * 32) / 480;
	int blockNumber = _blockAddr % 15;
	return writeBlock32(_comm, zoneNumber, blockNumber, _optionsParam, _readerParam, Data, _pwIndx, _pw);
    }

    /**
     * Reads a sequence of bytes from the ISO14443B-Tag.
     * <i> BEWARE: The selection of the right tag type is not supported by this function!!!</i>
     * 
     * @param _comm
     *            = the communication-interface
     * @param _UID
     *            = the UID to identify the right tag. One of the UID bytes is at first position (0).
     * @param _from
     *            = the position in byte number to start the reading
     * @param _length
     *            = the number of bytes to read
     * @return a byte array with the data sequence or null if it fails.
     * @throws MssException
     */
    public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, int _from, int _length)
	    throws MssException {
	// The buffer holds exactly _length bytes. A negative _length throws here before the tag is
	// touched.
	byte[] returnByteArray = new byte[_length];
	int i = 0, k = 0;

	// read the UID
	byte[] uidResult;

	// If no tag is present, this returns null. A tag whose UID differs in length or in any byte
	// throws WrongParameterException instead.
	if ((uidResult = ISO14443B_3000.readUID(_comm)) == null) {
	    return null;
	}

	if (_UID.length != uidResult.length) {
	    throw new de.renrator.exceptions.WrongParameterException("Wrong UID");
	}

	for (i = 0; i < _UID.length; i++) {
	    if (_UID[i] != uidResult[i]) {
		throw new de.renrator.exceptions.WrongParameterException("Wrong UID");
	    }
	}

	// calculate the parameter
	TagParameters tp = new TagParameters(GlobalParameters.mTagType);

	// Bytes before _from in the first block are skipped, and the block index adds the tag-type
	// offset. With 32-byte blocks, _from 40 gives startBlock 1 + offset and 8 bytes to omit.
	int bytesToOmit = 0;
	if ((_from % tp._iblocklength) != 0) {
	    bytesToOmit = _from % tp._iblocklength;
	}

	int startBlock = (_from / tp._iblocklength) + tp._offset;

	// read the blocks
	byte[] readResult;
	k = 0;

	// Reading continues until _length bytes are gathered. If a block read fails before then,
	// everything read so far is discarded and null is returned.
	while ((readResult = ISO14443B_3000.readLinear(_comm, startBlock, 0xFF, 0, (byte) 0, null)) != null) {
	    startBlock++;

	    for (byte b : readResult) {
		if (bytesToOmit > 0) {
		    bytesToOmit--;
		} else {
		    // Bytes past _length in the last block are counted but dropped.
		    if (k < returnByteArray.length) {
			returnByteArray[k] = b;
		    }
		    k++;
		}
	    }

	    // With _length 0, the first successful block read returns the empty array.
	    if (k >= _length) {
		return returnByteArray;
	    }
	}
	return null;
    }

    /**
     * Writes a sequence of bytes to the tag.
     * <i> BEWARE: The selection of the right tag type is not supported by this function!!!</i>
     * 
     * @param _comm
     *            = the communication-interface
     * @param _UID
     *            = the UID to identify the right tag. One of the UID bytes is at first position (0).
     * @param _from
     *            = the position in byte number to start the writing
     * @param _data
     *            = the byte array with the sequence to write.
     * @param _lock
     *            = <i> not supported </i>. lock pages after writing.
     * @return true if the data has written successfully; otherwise false.
     * @throws MssException
     */
    public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock)
	    throws MssException {
	// startAdr, len and dataToWrite are widened below to whole blocks by reading the neighbouring
	// tag bytes. This means bytes outside the requested range are written back with their current
	// contents.
	int startAdr = _from;
	int len = _data.length;
	byte[] dataToWrite = _data;

	// read the UID
	byte[] uidResult;

	if ((uidResult = ISO14443B_3000.readUID(_comm)) == null) {
	    return false;
	}

	if (_UID.length != uidResult.length) {
	    throw new de.renrator.exceptions.WrongParameterException("Wrong UID");
	}

	for (int i = 0; i < _UID.length; i++) {
	    if (_UID[i] != uidResult[i]) {
		throw new de.renrator.exceptions.WrongParameterException("Wrong UID");
	    }
	}

	// read the first block
	TagParameters tp = new TagParameters(GlobalParameters.mTagType);

	// For an unaligned start, the head of the first block (from alignAddr up to _from) is read and
	// prepended. With 32-byte blocks, _from 40 reads 8 bytes at 32, and writing starts at 32.
	if ((_from % tp._iblocklength) != 0) {
	    byte[] readResult;
	    int alignAddr = (_from / tp._iblocklength) * tp._iblocklength;

	    // readBytes reads and checks the UID again before reading the head bytes.
	    if ((readResult = ISO14443B_3000.readBytes(_comm, _UID, alignAddr, _from - alignAddr)) == null) {
		return false;
	    }

	    byte[] complData = new byte[readResult.length + _data.length];
	    System.arraycopy(readResult, 0, complData, 0, readResult.length);
	    System.arraycopy(_data, 0, complData, readResult.length, _data.length);
	    dataToWrite = complData;

	    startAdr = alignAddr;
	    len = complData.length;
	}

	// read the last block to bring the data in the right size
	if ((len % tp._iblocklength) != 0) {
	    byte[] readResult;
	    // For an unaligned end, the tail up to the next block boundary is read and appended.
	    // Continuing the example, 10 data bytes give len 18 and alignLen 32, so 14 bytes are read
	    // from address 50.
	    int alignLen = ((len / tp._iblocklength) + 1) * tp._iblocklength;

	    if ((readResult = ISO14443B_3000.readBytes(_comm, _UID, startAdr + len, alignLen - len)) == null) {
		return false;
	    }
	    byte[] complData = new byte[alignLen];
	    System.arraycopy(dataToWrite, 0, complData, 0, dataToWrite.length);
	    System.arraycopy(readResult, 0, complData, dataToWrite.length, readResult.length);
	    dataToWrite = complData;
	    len = alignLen;
	}

	// write the blocks
	int actualAdr = (startAdr / tp._iblocklength) + tp._offset;

	// counter walks through dataToWrite. After the padding above, len is a whole number of blocks,
	// so each pass fills exactly one block.
	int counter = 0;
	byte[] blockBytes = new byte[tp._iblocklength];

	while (counter < len) {
	    for (int k = 0; k < blockBytes.length; k++) {
		if (counter < dataToWrite.length) {
		    blockBytes[k] = dataToWrite[counter];
		} else {
		    blockBytes[k] = 0;
		}
		counter++;
	    }

	    // A failed block write returns false at once, and blocks already written are not restored.
	    if (!ISO14443B_3000.writeLinear(_comm, actualAdr, 0xFF, 0, blockBytes, (byte) 0, null)) {
		return false;
	    }
	    actualAdr++;
	}

	return true;
    }

}
