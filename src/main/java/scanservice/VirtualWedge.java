/*
 * Forwards wedge reads and writes to ScannerService and catches every exception, so callers never
 * see one.
 */
package scanservice;

import android.util.Log;

/**
 * The keyboard wedge of the data collection service. Failures are logged and reported as
 * "not enabled".
 */
public final class VirtualWedge
{
  public VirtualWedge(int kind)
  {
  }

  public static boolean isDeviceEnabled()
  {
    try
    {
      return ScannerService.isDeviceEnabled();
    }
    catch (Exception e)
    {
      Log.e("vmsiScanService", "wedge.isDeviceEnabled:" + e.getMessage());
      return false;
    }
  }

  public static void setDeviceEnabled(boolean enable)
  {
    try
    {
      ScannerService.setDeviceEnabled(enable);
    }
    catch (Exception e)
    {
      Log.e("vmsiScanService", "wedge.setDeviceEnabled:" + e.getMessage());
    }
  }

  /** Gives the wedge back in the state it had before the app switched it off. */
  public static void release(boolean wasEnabled)
  {
    // Without a bound service nothing is sent, and a wedge that was off stays off.
    if (wasEnabled && ScannerService.service != null)
      setDeviceEnabled(true);
  }
}
