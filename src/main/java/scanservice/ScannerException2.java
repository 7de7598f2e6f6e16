package scanservice;

/**
 * getMessage() stays null, and the text lives only in the message field.
 */
public final class ScannerException2 extends Exception
{
  public final int errorCode;
  public final String message;

  public ScannerException2(int errorCode, String message)
  {
    this.errorCode = errorCode;
    this.message = message;
  }
}
