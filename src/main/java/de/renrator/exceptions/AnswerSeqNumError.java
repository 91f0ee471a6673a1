package de.renrator.exceptions;

/** This Exception will be thrown if any Sequence Number problem occurs */
public class AnswerSeqNumError extends Exception {
}
