package de.renrator.exceptions;

/** generic Exception for communication problems */
public class CommunicationException extends MssException {

	/**
	 * Fixed text that ignores any reason string. ReadException and WriteException inherit this
	 * text.
	 */
	@Override
	public String toString() {
		return "There is something wrong with the response received from Reader.";
	}

}
