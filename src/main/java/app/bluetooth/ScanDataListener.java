/*
 * Passes decoded barcode text from the scanner to the service's callback. Only successful,
 * non-null results are forwarded, and only the first scan data entry of each collection is used.
 */
package app.bluetooth;

import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerResults;

public final class ScanDataListener implements Scanner.DataListener {
  public final ZebraScanService service;

  public ScanDataListener(ZebraScanService s) {
    this.service = s;
  }

  @Override
  public final void onData(ScanDataCollection data) {
    if (data != null && data.getResult() == ScannerResults.SUCCESS) {
      String barcodeString = data.getScanData().get(0).getData();
      this.service.callback.onScanData(barcodeString);
    }
  }
}
