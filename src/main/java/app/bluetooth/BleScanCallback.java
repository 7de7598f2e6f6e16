/*
 * Receives BLE scan callbacks for BluetoothService and turns them into service actions. Batch
 * results and scan failures are only logged. Each single result is checked against the service's
 * state and flags. State 3 drops it, as does a device without an address or a name. Discover mode
 * forwards the device to the state listener as event 21. State 2 starts one GATT connection,
 * guarded by the shared connecting flag that BleTask action 0 clears when it cancels a pending
 * connect.
 */
package app.bluetooth;

import util.AppLog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;

import java.util.List;

public final class BleScanCallback extends ScanCallback {
  public final BluetoothService service;

  public BleScanCallback(BluetoothService service) {
    this.service = service;
  }

  @Override
  public final void onBatchScanResults(List<ScanResult> list) {
    if (list.isEmpty()) {
      Log.i("vmsBthService", "ScanResult.empty");
    }

    if (list.size() > 1) {
      for (ScanResult result : list) {
        Log.i("ScanResult - Results", result.toString());
      }
    } else {
      Log.d("vmsBthService", "mScanCallback.onBatchScanResults.empty");
    }
  }

  @Override
  public final void onScanFailed(int err) {
    AppLog.logValue("Error Code: ", err, "Scan Failed");
  }

  @Override
  public final void onScanResult(int callbackType, ScanResult result) {
    result.toString();
    if (this.service.state == 3) {
      return;
    }
    BluetoothDevice dvc = result.getDevice();
    if (dvc == null) {
      return;
    }
    String bda = dvc.getAddress();
    if (bda == null || bda.isEmpty()) {
      Log.e("vmsBthService", "onScanResult.dvc_bda.null!");
      return;
    }

    String name = dvc.getName();
    if (name == null || name.isEmpty()) {
      Log.e("vmsBthService", "onScanResult.dvc_name.null!");
      return;
    }

    // Discover mode only reports devices and never connects, even in state 2.
    if (this.service.discoverMode.get()) {
      this.service.stateListener.onEvent(21, 0, dvc);
      return;
    }

    if (this.service.state == 2) {
      if (APP.debugTraceEnabled) {
        Log.d("vmsBthService", "bleConnect");
      }
      // Scan results keep arriving for the same device, so this flag lets only the first one reach
      // connectGatt until the flag is cleared again.
      if (!this.service.connecting.get()) {
        Log.d("vmsBthService", "bleConnect!bCONNECTING...");
        this.service.connecting.set(true);
        this.service.setState(2);
        // Event 4 is sent only when counter is above zero.
        if (this.service.counter.get() > 0) {
          if (APP.debugTraceEnabled) {
            Log.d("vmsBthService", "bleConnect->STATE_RETRY_CONNECT");
          }
          this.service.stateListener.onEvent(4, 0, null);
        }
        EdiTools.sleepMs(100);
        this.service.connectingCount++;
        Log.d("vmsBthService", "bleConnect.connectGatt:" + dvc.getName() + ", SDK:" + Build.VERSION.SDK_INT
            + ", auto:" + this.service.initialized);
        // The initialized flag is passed as connectGatt's autoConnect argument, and the returned
        // gatt is stored on the service for later calls such as discoverServices.
        this.service.gatt = dvc.connectGatt(this.service.context, this.service.initialized, this.service.gattCallback, BluetoothDevice.TRANSPORT_LE);
      } else {
        Log.d("vmsBthService", "bleConnect.bCONNECTING.ignore...");
      }
    }
  }
}
