package de.renrator.exceptions;

/** Read failed */
public class ReadException extends CommunicationException{}
