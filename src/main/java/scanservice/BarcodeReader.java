/*
 * Wraps the bound service held in ScannerService.service. The constructor registers a listener
 * stub with it, setEnabled sends an ISCP command for the internal reader, and onBarcodeEvent turns
 * the service's JSON callback into a ScannerEvent for each registered listener.
 */
package scanservice;

import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;

import app.bluetooth.ScanListenerWrapper;
import app.ipc.DataCollectionServiceProxy;

/**
 * Barcode reader on the bound data collection service: registers a listener binder for scanner
 * events and switches the internal imager on and off. One instance at a time.
 */
public final class BarcodeReader
{
  /**
   * Counts constructed readers; the constructor refuses with -4 once the count is above 0, and the
   * count rises only after registerCallback has succeeded.
   */
  public static int instanceCount = 0;
  public final Vector listeners = new Vector();
  public DataCollectionListenerStub listener;
  public Object owner;

  public BarcodeReader(int kind) throws BarcodeReaderException
  {
    if (ScannerService.service == null)
      throw new BarcodeReaderException(-3, "The dataCollectionService is not connected.");
    if (instanceCount > 0)
      throw new BarcodeReaderException(-4, ScannerService.getErrorMessage(-4));
    listener = new DataCollectionListenerStub(this);
    try
    {
      ((DataCollectionServiceProxy) ScannerService.service).registerCallback(listener);
    }
    catch (RemoteException e)
    {
      throw new BarcodeReaderException(-1, "registerCallback: " + e.getMessage());
    }
    instanceCount++;
  }

  public final void setEnabled(boolean enable) throws RemoteException, JSONException
  {
    ScannerService.sendIscpCommand("Internal", enable);
  }

  public static void onBarcodeEvent(BarcodeReader reader, JSONObject params)
  {
    ScannerEvent event = new ScannerEvent(reader);
    event.data = params.optString("data", "");
    Log.d("vmsiScanService", "onBarcodeEvent");
    Object[] copy;
    // The listener list is copied under its lock, so listeners can be added or removed while
    // events are being delivered.
    synchronized (reader.listeners)
    {
      copy = reader.listeners.toArray();
    }
    for (Object l : copy)
      ((ScanListenerWrapper) l).onBarcodeRead(event);
  }
}
