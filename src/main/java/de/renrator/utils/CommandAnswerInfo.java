package de.renrator.utils;

/**
 * Result code and data of a command answer
 */
public class CommandAnswerInfo {
	private final int resultCode;
	private final byte[] dataBytes;

	public CommandAnswerInfo(int _resultByte, byte[] _dataBytes)
	{
		resultCode = _resultByte;
		// The array is stored as passed, so later changes by the caller show through getData.
		dataBytes = _dataBytes;
	}

	/**
	 * @return result code
	 */
	public int getResult(){
		return resultCode;
	}

	/**
	 * @return data from command answer
	 */
	public byte[] getData() {
		return dataBytes;
	}
}
