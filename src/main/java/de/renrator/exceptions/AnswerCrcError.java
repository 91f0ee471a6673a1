package de.renrator.exceptions;

/** This Exception will be thrown if any Checksum problem occurs */
public class AnswerCrcError extends Exception {
}
