/*
 * Base checked exception for reader operations; toString returns the optional reason, or
 * Throwable's default text when none was given.
 */
package de.renrator.exceptions;

public class MssException extends Exception
{
  private static final long serialVersionUID = -8113909240730500259L;
  private final String reason;
  
  public MssException() {
    reason = null;
  }
  
  public MssException(String _reason) {
    reason = _reason;
  }

  @Override
  public String toString()
  {
    if (this.reason != null) {
      return this.reason;
    } else {
      return super.toString();
    }
  }
}
