/*
 * Signals that no tag was found; toString returns one fixed message quoting code 0x24.
 */
package de.renrator.exceptions;

public class TagNotFoundException extends MssException
{
  private static final long serialVersionUID = 8744120432210486992L;

  @Override
  public String toString() {
    return "TAG could not be found! Error 0x24.";
  }
}
