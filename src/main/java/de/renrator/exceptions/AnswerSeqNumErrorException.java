package de.renrator.exceptions;

/*******************************************************************************
 * Exception definition for wrong answers sequence number.
 *******************************************************************************/
public class AnswerSeqNumErrorException extends Exception {
    /**
     * Carries no message or cause; the type alone signals the sequence number error.
     */
    public AnswerSeqNumErrorException() {
        super();
    }
}
