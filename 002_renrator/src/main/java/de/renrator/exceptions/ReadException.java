/*
 * Read-side communication failure; inherits the fixed message of CommunicationException's
 * toString.
 */
package de.renrator.exceptions;

public class ReadException extends CommunicationException
{
  private static final long serialVersionUID = -4817648002585950094L;
}
