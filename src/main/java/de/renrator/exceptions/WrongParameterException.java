package de.renrator.exceptions;

/**
 * Wrong Parameter Exception
 */
public class WrongParameterException extends MssException {
	
	/** Stripped reason string */
	private final String reason;
	
	
	/** Creates Exception instance */
	public WrongParameterException() {super(); reason=null;}
	
	/**
	 * Creates Exception instance and provides a reason for a Wrong Parameter error.
	 */
	public WrongParameterException(String _reason) {super(); reason=_reason;}
	
	
	/** Returns a string representation of this Exception */
	@Override
	public String toString() {
		// The reason lives in this class, and MssException gets none. A null reason therefore
		// falls through to the class name.
		if (reason!=null) return reason;
		else return super.toString();
	}
}
