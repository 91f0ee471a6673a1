package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagParameters;

/**
 * PICO®3000 compatible tag family methods<br>
 *
 * @see de.renrator.functions.RFIDFunctions_3000
 *      <br/>
 */
public class PICO_3000 {

	/**
	 * Reads the UID of the tag in antenna's field.<br>
	 * <br>
	 * The tag type is determined from block 1 of the tag and stored in
	 * {@link GlobalParameters#mTagType}.
	 *
	 * @param _comm Communication Interface to the Reader
	 * @return UID of the tag in the field, null if no tag is found
	 * @throws MssException ReaderException, CommunicationException or WrongParameterException
	 */
	public static byte[] readUID(final CommunicationInterface _comm) throws MssException {

		// The UID is returned only after block 1 was also read. If block 1 gives no answer, the
		// UID is dropped and a CommunicationException is thrown below.
		byte[] cResp;
		if ((cResp = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) -79,
				null, null, null), _comm.isBtInterface(), false)) != null) {

			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(cResp) == 0) {

				final byte[] tmp = RFIDFunctions_3000.mProtocol_3000.getDataBytes(cResp);

				// to determine the tagtype
				byte[] cTagTypeResp = readBlock(_comm, (byte) 0x00, (byte) 0x01);
				// readBlock applies its 0x08 rule with mTagType from the previous call, because
				// the type is only updated here. Bit 0x20 of byte 5 picks one of two types per
				// system. If both mask bits are set, the 0x8 branch runs last and wins.
				if (cTagTypeResp != null) {
					if ((GlobalParameters.mSystemMask & 0x200L) != 0) {
						if ((cTagTypeResp[5] & 0x20) == 0) {
							GlobalParameters.mTagType = 18;
						} else {
							GlobalParameters.mTagType = 249;
						}
					}

					if ((GlobalParameters.mSystemMask & 8L) != 0) {
						if ((cTagTypeResp[5] & 0x20) == 0) {
							GlobalParameters.mTagType = 243;
						} else {
							GlobalParameters.mTagType = 248;
						}
					}
					return tmp;
				}
			} else {
				// Result 36 is treated as no tag answering and gives null. Any other nonzero code
				// throws ReaderErrorException.
				if (RFIDFunctions_3000.mProtocol_3000.getResultByte(cResp) == 36) {
					return null;
				} else {
					throw new ReaderErrorException(
							RFIDFunctions_3000.mProtocol_3000.getResultByte(cResp));
				}
			}
		}
		throw new CommunicationException();
	}

	/**
	 * Reads data from a block of a PICO®3000 compatible tag.<br>
	 * <br>
	 * 
	 * @param _comm : Communication Interface to the Reader
	 * @param _opt : Options
	 * @param _blnr : Blocknumber to read data from
	 * @return Data within a block as a byte array, null if no tag answered
	 * @throws MssException ReaderException,CommunicationException,WrongParameterException
	 * 
	 */
	public static byte[] readBlock(final CommunicationInterface _comm, final byte _opt, final byte _blnr) throws MssException {
				
		byte[] cParam = new byte[] { _opt, _blnr };
		byte cOpt = _opt;

		// For tag type 249, bit 0x08 is always added to the options, whatever the caller passed.
		// writeBlock does the same.
		if ((GlobalParameters.mTagType == 249) && (_opt & 8) == 0) {
			cOpt |= 8;
			cParam = new byte[] { cOpt, _blnr };
		}
		
		byte[] cResp;
		if ((cResp = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) -73,
				null, cParam, null), _comm.isBtInterface(), false)) != null) {

			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(cResp) == 0) {
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(cResp);
			} else {
				if (RFIDFunctions_3000.mProtocol_3000.getResultByte(cResp) == 36) {
					return null;
				} else {
					throw new ReaderErrorException(
							RFIDFunctions_3000.mProtocol_3000.getResultByte(cResp));
				}
			}
		}
		throw new CommunicationException();
	}

	/**
	 * Writes data to a block of a PICO®3000 compatible tag.<br>
	 * <br>
	 * 
	 * @param _comm : Communication Interface to the Reader
	 * @param _opt : Options
	 * @param _blnr : Blocknumber to write data to
	 * @param _data : Data to write, needs to fit the datablocksize of the tag
	 * @return true if data were successfully written, false if no tag answered
	 * @throws MssException ReaderException,CommunicationException,WrongParameterException
	 */
	public static boolean writeBlock(final CommunicationInterface _comm, final byte _opt, final byte _blnr, final byte[] _data)
			throws MssException {
		byte[] cParam = new byte[] { _opt, _blnr };
		byte cOpt = _opt;

		if ((GlobalParameters.mTagType == 249) && (_opt & 8) == 0) {
			cOpt |= 8;
			cParam = new byte[] { cOpt, _blnr };
		}

		byte[] cResp;
		if ((cResp = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) -74,
				null, cParam, _data), _comm.isBtInterface(), false)) != null) {

			if (RFIDFunctions_3000.mProtocol_3000.getResultByte(cResp) == 0) {
				return true;
			} else {
				if (RFIDFunctions_3000.mProtocol_3000.getResultByte(cResp) == 36) {
					return false;
				} else {
					throw new ReaderErrorException(
							RFIDFunctions_3000.mProtocol_3000.getResultByte(cResp));
				}
			}
		}
		throw new CommunicationException();
	}

	/**
	 * Reads data from the user memory on a tag with the specified UID, begins from a custom byteposition and reads a custom
	 * number of bytes.
	 *
	 * @param _comm Communication Interface to the Reader
	 * @param _UID UID of the tag to be read. A {@link WrongParameterException} is thrown if it differs from the UID of the tag in the field
	 * @param _from Byteposition to begin reading from
	 * @param _length Number of bytes to be read
	 * @return Byte array including requested number of bytes, null if no tag is found
	 *         or the first block could not be read
	 * @throws MssException ReaderException, WrongParameterException or CommunicationException
	 */
	public static byte[] readBytes(final CommunicationInterface _comm, final byte[] _UID, final int _from,
			final int _length) throws MssException {
		final byte[] cData = new byte[_length];

		// Reading the UID also refreshes mTagType, which TagParameters below depends on. A
		// different tag throws WrongParameterException.
		byte[] currUID = readUID(_comm);
		if(currUID == null){
			return null;
			}
		
		if(_UID.length != currUID.length){
			throw new WrongParameterException("Wrong UID");
		}
		for(int i = 0; i < _UID.length; i++){
			if(_UID[i] != currUID[i]){
				throw new WrongParameterException("Wrong UID");
			}
		}
		
		int cNumOfJunkBytes = 0;
		int cCurBytePos = 0;
		int cCurBlockNo;
		byte cOpt = 0;

		TagParameters cTagParams = new TagParameters(GlobalParameters.mTagType);

		// Bytes of the first block before _from are skipped. Example: with block length 4 and
		// _from 6 there are 2 junk bytes, and reading starts at block 1 + _offset.
		if (_from % cTagParams._iblocklength != 0) {
			cNumOfJunkBytes = (_from % cTagParams._iblocklength);
		}

		cCurBlockNo = _from / cTagParams._iblocklength + cTagParams._offset;

		do {
			byte[] cCurrBlock;
			// block numbers above 255 are addressed with option 0x40
			if (cCurBlockNo > 255) {
				if ((cOpt & 0x40) == 0) {
					cOpt |= 0x40;
				}
				cCurrBlock = readBlock(_comm, cOpt, (byte) (cCurBlockNo - 256 + 3));
			} else {
				cCurrBlock = readBlock(_comm, cOpt, (byte) cCurBlockNo);
			}

			if (cCurrBlock != null) {
				// Bit 0x10 is set after the first block that answered and is kept for the
				// following blocks.
				if ((cOpt & 0x10) == 0) {
					cOpt |= 0x10;
				}

				for (byte bCurrByte : cCurrBlock) {
					if (cNumOfJunkBytes > 0) {
						cNumOfJunkBytes--;
					} else {
						// The last block may run past the requested length. The surplus bytes are
						// counted but dropped.
						if (cCurBytePos < cData.length) {
							cData[cCurBytePos] = bCurrByte;
						}
						cCurBytePos++;
					}
				}
				cCurBlockNo++;
			} else {
				// A missing answer before any block was read returns null. After that, the options
				// are cleared and the same block number is requested again.
				if ((cOpt & 0x10) == 0) {
					return null;
				} else {
					cOpt = 0;
				}
			}

		} while (cCurBytePos < cData.length);

		return cData;

	}

	/**
	 * Writes data to the user memory on a tag with the specified UID, begins from a custom byteposition and writes a custom
	 * number of bytes.
	 *
	 * @param _comm Communication Interface to the Reader,
	 * @param _UID UID of the tag to be written, must match the UID of the tag in the field
	 * @param _from Byteposition to begin writing to
	 * @param _data Bytes to be written
	 * @param _lock False to write only, true not supported
	 * @return true if data were successfully written
	 * @throws MssException ReaderException,CommunicationException,WrongParameterException
	 */
	public static boolean writeBytes(final CommunicationInterface _comm, final byte[] _UID, int _from, final byte[] _data, final boolean _lock)
			throws MssException {
		
		if(_lock){
			throw new WrongParameterException("Lock not supported.");
		}
		
		int cBytesLength = _data.length;
		byte[] cBuffer = _data;
		
		byte[] currUID = readUID(_comm);
		if(currUID == null){
			return false;
		}
		
		if(_UID.length != currUID.length){
			throw new WrongParameterException("Wrong UID");
		}
		for(int i = 0; i < _UID.length; i++){
			if(_UID[i] != currUID[i]){
				throw new WrongParameterException("Wrong UID");
			}
		}
		
		TagParameters cTagParams = new TagParameters(GlobalParameters.mTagType);

		// prepend the existing bytes of the first block if the start is not block aligned
		if ((_from % cTagParams._iblocklength) != 0) {
			int cBfrom = (_from / cTagParams._iblocklength) * cTagParams._iblocklength;
			byte[] cBisData;

			if ((cBisData = readBytes(_comm, _UID, cBfrom, _from - cBfrom)) == null) {
				return false;
			}

			cBuffer = new byte[cBisData.length + _data.length];
			System.arraycopy(cBisData, 0, cBuffer, 0, cBisData.length);
			System.arraycopy(_data, 0, cBuffer, cBisData.length, _data.length);

			cBytesLength = cBuffer.length;

			_from = cBfrom;
		}

		// append the existing bytes of the last block if the end is not block aligned
		if ((cBytesLength % cTagParams._iblocklength) != 0) {
			int cBfrom = (_from + cBytesLength);
			int cBends = ((cBytesLength / cTagParams._iblocklength) + 1) * cTagParams._iblocklength;
			

			int cNBytes = cBends - cBytesLength;
			byte[] cBisData;

			if ((cBisData = readBytes(_comm, _UID, cBfrom, cNBytes)) == null) {
				return false;
			}

			byte[] cPadded = new byte[cBends];
			System.arraycopy(cBuffer, 0, cPadded, 0, cBuffer.length);
			System.arraycopy(cBisData, 0, cPadded, cBuffer.length, cBisData.length);
			cBuffer = cPadded;

			cBytesLength = cBends;
		}

		int cCurBytePos = 0;
		int cWrittenBytePos = 0;
		int cCurBlockNo;
		byte cOpt = 0;
		byte[] cCurrBlock = new byte[cTagParams._iblocklength];
		boolean cCurrBlockFilled = false;

		cCurBlockNo = _from / cTagParams._iblocklength + cTagParams._offset;

		while (cWrittenBytePos < cBytesLength) {
			// After a failed write the block stays filled, so the same data is retried on the same
			// block number.
			if (!cCurrBlockFilled) {
				for (int i = 0; i < cCurrBlock.length; i++) {
					if (cCurBytePos < cBuffer.length) {
						cCurrBlock[i] = cBuffer[cCurBytePos];
					} else {
						cCurrBlock[i] = 0;
					}
					cCurBytePos++;
				}
			}

			cCurrBlockFilled = true;

			boolean cResult = false;

			// block numbers above 255 are addressed with option 0x40
			if (cCurBlockNo > 255) {
				if ((cOpt & 0x40) == 0) {
					cOpt |= 0x40;
				}
				cResult = writeBlock(_comm, cOpt, (byte) (cCurBlockNo - 256 + 3), cCurrBlock);

			} else {
				cResult = writeBlock(_comm, cOpt, (byte) cCurBlockNo, cCurrBlock);
			}

			if (cResult) {
				if ((cOpt & 0x10) == 0) {
					cOpt |= 0x10;
				}

				cCurrBlockFilled = false;
				cWrittenBytePos = cCurBytePos;
				cCurBlockNo++;
			} else {
				// As in readBytes, a failure on the first block returns false. Later failures
				// clear the options and retry.
				if ((cOpt & 0x10) == 0) {
					return false;
				} else {
					cOpt = 0;
				}
			}
		}

		return true;
	}
}
