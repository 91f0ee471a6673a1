/*
 * Carries the error code a reader reported; getErrorNumber returns it unmasked, as stored.
 */
package de.renrator.exceptions;

public class ReaderErrorException extends MssException
{
  private static final long serialVersionUID = -246926407128791215L;
  private final int errorNumber;
  
  public ReaderErrorException(int _errorNumber) {
    errorNumber = _errorNumber;
  }
  
  /**
   * Java sign-extends the byte, so (byte)0xE4 is stored as -28; toString masks it back to E4.
   */
  public ReaderErrorException(byte _errorNumber) {
    errorNumber = _errorNumber;
  }
  
  public int getErrorNumber() {
    return errorNumber;
  }
  
  @Override
  public String toString() {
    // two-digit upper-case hex representation of the error byte
    return "" +
    "Reader error: 0x" +
    Integer.toString((errorNumber & 0xFF) + 0x100, 16)
      .substring(1).toUpperCase() 
    ;
    
  }
}
