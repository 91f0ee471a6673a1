/*
 * Signals a faulty reader response; toString always returns one fixed message, ignoring any
 * reason.
 */
package de.renrator.exceptions;

public class CommunicationException extends MssException
{
  private static final long serialVersionUID = 6621264346786075832L;

  @Override
  public String toString()
  {
    return "There is something wrong with the response received from Reader.";
  }

}
