/*
 * Binding callback that stores the data collection service in ScannerService.service. It uses the
 * in-process object when one exists and otherwise wraps the binder in a
 * DataCollectionServiceProxy. If a service arrived and ScannerService.scanner is set, it gives the
 * holder's service object a new BarcodeReader with a listener wrapper. It then adds a VirtualWedge
 * and turns the wedge off if it was on. Finally it marks that object connected, enables it and
 * signals onScannerReady. Disconnect clears the service and resets BarcodeReader.instanceCount.
 */
package scanservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import java.util.Vector;

import app.bluetooth.IntermecServiceHolder;
import app.bluetooth.IntermecScanService;
import app.bluetooth.ScanListenerWrapper;
import app.ipc.DataCollectionService;
import app.ipc.DataCollectionServiceProxy;

public final class ScannerServiceConnection
  implements ServiceConnection
{
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    DataCollectionService remoteService;
    if (binder == null) {
      remoteService = null;
    } else {
      // A non-null result means the service lives in this process and can be called directly.
      IInterface localInterface = binder.queryLocalInterface("com.intermec.datacollectionservice.IDataCollectionService");
      if (localInterface != null && localInterface instanceof DataCollectionService) {
        remoteService = (DataCollectionService) localInterface;
      } else {
        DataCollectionServiceProxy proxy = new DataCollectionServiceProxy();
        remoteService = proxy;
        proxy.remote = binder;
      }
    }
    ScannerService.service = remoteService;
    int connected = 0;
    if (remoteService != null)
      connected = 1;

    IntermecServiceHolder scanner = ScannerService.scanner;
    // Each flag is 1 or 0, so the AND is nonzero only when a service was obtained and a scanner
    // holder exists.
    if ((connected & (scanner != null ? 1 : 0)) != 0) {
      Log.d("vmsiScanService", "iScanService.onConnect");

      // Register a listener on a new barcode reader
      IntermecScanService readerService = (IntermecScanService) scanner.content;
      try {
        // If this throws BarcodeReaderException, the error is logged and wedge setup still runs.
        BarcodeReader reader = new BarcodeReader(7);
        readerService.reader = reader;
        ScanListenerWrapper listener = new ScanListenerWrapper(readerService);
        Vector listeners = reader.listeners;
        // Holding the vector's lock keeps the contains check and the add together, so an equal
        // listener is never added twice.
        synchronized (listeners) {
          if (!reader.listeners.contains(listener)) {
            reader.listeners.addElement(listener);
          }
        }
      } catch (BarcodeReaderException e) {
        Log.e("vmsiScanService", "doBarcodeReader.exception:" + e.errorCode + ", " + e.message);
      }

      // Set up the virtual wedge and turn it off if it is enabled
      IntermecScanService wedgeService = (IntermecScanService) scanner.content;
      try {
        VirtualWedge wedge = new VirtualWedge(13);
        // A null service skips the wedge setup with a logged message instead of a failed call.
        if (ScannerService.service == null) {
          throw new ServiceNotConnectedException("The dataCollectionService is not connected.");
        }
        wedgeService.wedge = wedge;
        // The prior wedge state is stored in wedgeWasEnabled, and setDeviceEnabled(false) runs
        // only when that state was true.
        if (wedgeService.wedgeWasEnabled = VirtualWedge.isDeviceEnabled()) {
          VirtualWedge.setDeviceEnabled(false);
        }
      } catch (ServiceNotConnectedException e) {
        Log.e("vmsiScanService", "doVirtualWedge.exception:" + e.message);
        e.printStackTrace();
      }

      IntermecScanService scanService = (IntermecScanService) scanner.content;
      // Reached even when reader or wedge setup failed, because both exceptions are caught above.
      scanService.connected = true;
      scanService.enable(true);
      ((IntermecScanService) scanner.content).listener.onScannerReady();
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    ScannerService.service = null;
    // The BarcodeReader instance count is reset together with the service.
    BarcodeReader.instanceCount = 0;
    Log.d("vmsiScanService", "iScanService.onDisconnect");
  }
}
