/*
 * Runs one of several delayed Bluetooth steps against a shared BluetoothService, chosen by the
 * action code given at construction. Action 0 ends a pending connect, and 1 stops an LE scan and
 * reports either a failed connection or scan completion. Action 2 starts GATT service discovery
 * once the device is paired, and 3 cancels classic discovery. Any other code closes a showing
 * progress dialog through event 14. Most steps check the service flags first and do nothing once
 * those flags show the step no longer applies.
 */
package app.bluetooth;

import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;

public final class BleTask implements Runnable {
  public final int action;
  public final BluetoothService service;


  public BleTask(BluetoothService service, int action) {
    this.action = action;
    this.service = service;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0:
        // Only a connect still in progress is cancelled, and event 55 is skipped when state is 3.
        if (this.service.connecting.get()) {
          this.service.connecting.set(false);
          if (this.service.connectThread != null)
            ConnectThread.cancel(this.service.connectThread);
          if (this.service.state != 3)
            this.service.stateListener.onEvent(55,0,null);
        }
        return;
      case 1:
        // scanning is cleared before stopScan, so a second queued stop task finds it false and
        // does nothing.
        if (this.service.scanning && this.service.leScanner != null) {
          if (APP.debugTraceEnabled)
            Log.d("vmsBthService", "scanLeDevice.postDelay.stopScan");
          this.service.scanning = false;
          this.service.leScanner.stopScan(this.service.scanCallback);
          if (this.service.state != 3) {
            if (this.service.state == 2) {
              // In state 2, an ended scan counts as a failed connection only while aclConnected is unset.
              if (!this.service.aclConnected.get()) {
                Log.e("vmsBthService", "scanLeDevice.postdelay.scanning.connecting.failed");
                this.service.onConnectionFailed();
              } else {
                Log.d("vmsBthService", "scanLeDevice.waiting to connect...");
              }
            } else {
              Log.w("vmsBthService", "scanLeDevice.postdelay.set discovery:off, LE_SCAN_COMPLETE, state:"+ this.service.state);
              this.service.discoverMode.set(false);
              this.service.stateListener.onEvent(23, 0, null);
            }
          }
        }
        return;
      case 2:
        if (this.service.paired.get()) {
          // compareAndSet lets only one task start discovery while linkUp is false; any later task
          // logs busy instead.
          if (this.service.linkUp.compareAndSet(false, true)) {
            Log.d("vmsBthService", "discoverBLEServices.wait.bonded.discoverServices");
            this.service.gatt.discoverServices();
          } else {
            Log.w("vmsBthService", "discoverBLEServices.bSERVICE_DISCOVERY_BUSY");
          }
        }
        return;
      case 3:
        if (!this.service.closing.get() && this.service.adapter.isDiscovering())
          this.service.adapter.cancelDiscovery();
        return;
      default:
        this.service.getClass();
        if (!APP.prefs.getBoolean("bt_disc_pd_showing", false))
          return;
        Log.d("vmsBthService", "killProgress.is-showing");
        if (this.service.bonding.get()) {
          Log.w("vmsBthService", "killProgress.PAIRING");
          this.service.bonding.set(false);
        }
        this.service.stateListener.onEvent(14, 0, null);
        return;
    }
  }
}
