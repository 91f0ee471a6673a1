package de.renrator.exceptions;

/** Tag not found. */
public class TagNotFoundException extends MssException {
	
	/** Returns a string representation of this Exception. */
	@Override
	public String toString() {
		// Fixed text, whatever error number the reader reported.
		return "TAG could not be found! Error 0x24.";
	}
	
}
