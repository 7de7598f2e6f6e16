/*
 * Carries BarcodeReader's error codes with their text: -1 when registering fails, -3 without a
 * connected service, and -4 for a second reader.
 */
package scanservice;

/**
 * An error of the Intermec BarcodeReader, with its error code.
 * getMessage() stays null, and the text lives only in the message field.
 */
public final class BarcodeReaderException extends Exception
{
  public final int errorCode;
  public final String message;

  public BarcodeReaderException(int errorCode, String message)
  {
    this.errorCode = errorCode;
    this.message = message;
  }
}
