package scanservice;

/**
 * getMessage() stays null, and the text lives only in the message field.
 */
public final class ServiceNotConnectedException extends Exception
{
  public final String message;

  public ServiceNotConnectedException(String message)
  {
    this.message = message;
  }
}
