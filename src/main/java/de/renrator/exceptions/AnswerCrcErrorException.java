/*
 * Checked exception with no message or cause, so callers must declare or catch it.
 */
package de.renrator.exceptions;

/*******************************************************************************
 * Exception definition for answer CRC errors.
 *******************************************************************************/
public class AnswerCrcErrorException extends Exception {
    public AnswerCrcErrorException() {
        super();
    }
}
