package de.renrator.exceptions;

/** Generic Exception */
public class MssException extends Exception {
	
	/** Stripped reason string */
	private final String reason;
	
	
	/** Creates Exception instance */
	public MssException() {super(); reason=null;}
	
	/**
	 * Creates Exception instance and provides reason for MssException Exceptions.
	 */
	public MssException(String _reason) {super(); reason=_reason;}
	
	
	@Override
	public String toString() {
		// No reason was given, and super() got no message, so this falls back to Throwable's text:
		// the class name.
		if (reason!=null) return reason;
		else return super.toString();
	}
}
