package de.renrator.exceptions;

/** Throws when Communication Port is busy. */
public class CommunicationPortBusyException extends MssException {}
