/*
 * Logs the barcode scanner's state changes and keeps continuous scanning going. When the scanner
 * turns idle while the service is both scanning and initialized, it calls read again so the next
 * scan can start. A failed read is logged and not retried here.
 */
package app.bluetooth;

import android.util.Log;

import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.StatusData;

public final class ScanStatusListener implements Scanner.StatusListener {
  public final ZebraScanService service;

  public ScanStatusListener(ZebraScanService s) {
    this.service = s;
  }

  @Override
  public final void onStatus(StatusData statusData) {
    StatusData.ScannerStates state = statusData.getState();
    ZebraScanService s = this.service;
    switch (state) {
      case IDLE:
        Log.d("vmszScanService", "mStatusListener.IDLE");
        // A read covers one scan, so restarting it on each idle state gives continuous scanning;
        // if either flag is off, the scanner stays idle.
        if (s.scanning && s.initialized) {
          try {
            s.scanner.read();
          } catch (ScannerException e) {
            Log.e("vmszScanService", "mStatusListener.IDLE.ScannerException:"+ e.getMessage());
          }
        } else {
          Log.e("vmszScanService", "mStatusListener.IDLE.!(bContinuousMode && bActive)?");
        }
        break;
      case WAITING:
        Log.i("vmszScanService", "mStatusListener.WAITING");
        break;
      case SCANNING:
        Log.i("vmszScanService", "mStatusListener.SCANNING");
        break;
      case DISABLED:
        Log.w("vmszScanService", "mStatusListener.DISABLED");
        break;
      case ERROR:
        Log.e("vmszScanService", "mStatusListener.ERROR");
        break;
      default:
        Log.e("vmszScanService", "mStatusListener.default:"+ state);
        break;
    }
  }
}
