/*
 * Write-side communication failure; inherits the fixed message of CommunicationException's
 * toString.
 */
package de.renrator.exceptions;

public class WriteException extends CommunicationException
{
  private static final long serialVersionUID = -6014602967261239751L;
}
