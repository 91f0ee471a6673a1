package de.renrator.exceptions;

/**
 * This Exception will be thrown when the Reader reports an error code.
 */
public class ReaderErrorException extends MssException {
	
	/** the error number */
	private final int errorNumber;
	
	
	/** Creates Exception instance and provides Error Code as well */
	public ReaderErrorException(int _errorNumber) {super(); errorNumber=_errorNumber;}
	
	/** Creates Exception instance and provides Error Code as well */
	public ReaderErrorException(byte _errorNumber) {super(); errorNumber=_errorNumber;}
	
	
	/** returns the error code received from Reader */
	public int getErrorNumber() {return errorNumber;}
        
 
	/**
	 * Returns a string representation of this Exception.
	 * @see java.lang.Exception#toString()
	 */
	@Override
	public String toString() {
		// Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For example,
		// 5 gives "105", then "05", so the result is "Reader error: 0x05". Byte -1 becomes 0xFF
		// and gives "FF".
		return ""+"Reader error: 0x"+(Integer.toString((errorNumber&0xFF)+0x100, 16).substring(1)).toUpperCase();
	}

}
