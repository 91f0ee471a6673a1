/*
 * Signals an invalid parameter, carrying an optional reason that toString returns.
 */
package de.renrator.exceptions;

public class WrongParameterException extends MssException
{
  private static final long serialVersionUID = 2091211328637428156L;
  private final String reason;

  public WrongParameterException() {
    reason = null;
  }

  public WrongParameterException(String _reason) {
    reason = _reason;
  }

  @Override
  public String toString()
  {
    if (this.reason != null) {
      return this.reason;
    } else {
      // MssException's own reason is always null here, so this yields Throwable's default
      // class-name text.
      return super.toString();
    }
  }
}
