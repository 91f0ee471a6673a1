package de.renrator.exceptions;

/** Write failed */
public class WriteException extends CommunicationException {}
