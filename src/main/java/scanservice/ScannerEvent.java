/*
 * Event object whose data field holds a scanned string.
 */
package scanservice;

import java.util.EventObject;

public final class ScannerEvent extends EventObject
{
  public String data;

  public ScannerEvent(Object source)
  {
    super(source);
  }
}
