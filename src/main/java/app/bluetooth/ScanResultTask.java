/*
 * Runs on the pairing screen once a scan finishes. Mode 0 only shows an invalid-data toast. Any
 * other mode checks screen.bda against the pairer and then acts by the screen's commsMode. In mode
 * 3 it shows a bonding progress dialog and starts pairing; the result comes back later, not from
 * this run. In mode 4 it saves the scanned address and exits.
 */
package app.bluetooth;

import android.util.Log;
import android.widget.Toast;

import com.peltalia.android.VersatileDEX.BthCameraToPair;

public final class ScanResultTask implements Runnable {
  public final BthCameraToPair screen;
  /**
   * 0 means the scan was invalid; any other value processes screen.bda.
   */
  public final int mode;

  public ScanResultTask(BthCameraToPair screen, int mode) {
    this.mode = mode;
    this.screen = screen;
  }

  public void run() {
    switch (mode) {
      case 0:
        Toast.makeText(screen, "invalid data scanned", Toast.LENGTH_LONG).show();
        return;
      default:
        // When the address is already paired, the device is stored with its PIN and the screen
        // exits with result 0, without bonding.
        if (screen.pairer.isPaired(screen.bda)) {
          screen.hideProgressDlg();
          screen.pairer.saveDevice(screen.device_name, screen.bda, screen.pin);
          screen.resultCode = 0;
          screen.exitActivity();
          break;
        }
        // A commsMode other than 3 or 4 does nothing, and the screen stays open.
        switch (screen.commsMode) {
          case 3:
            String msg = "BONDING ["+screen.bda+"]\n(please wait...)";
            screen.statusView.setText(msg);
            Log.d("vmsBthCameraToPair", msg);
            Log.d("vmsBthCameraToPair", "showProgressDlg");
            // The dialog is built once and reused; its cancel listener is a BondEventListener with
            // mode 3, whose onCancel clears the showing preference.
            if (screen.progressDialog == null) {
              screen.progressDialog = new ProgressDialog(screen);
              screen.progressDialog.setCancelCode(104);
              screen.progressDialog.setCancelListener(new BondEventListener(screen, 3));
            }

            // No dialog is shown on a screen that is exiting; hide before show lets the new texts
            // appear on a dialog that may already be visible.
            if (!screen.bEXITING) {
              if (screen.progressDialog != null) {
                screen.progressDialog.hide();
                screen.progressDialog.setTitleText(msg);
                screen.progressDialog.setDetailText("(do not disturb)");
                screen.progressDialog.show();
              }
            }

            Log.d("vmsBthCameraToPair", "showProgressDlg.exit");
            Log.d("vmsBthCameraToPair", "processScannedData.pairDevice...");
            // Returns without waiting for the bond; resultCode is not set on this path.
            screen.pairer.pairWithAddress(screen.device_name, screen.bda);
            break;
          case 4:
            // Exits only when the pairer's saved address differs from the scanned address.
            // getSavedAddress() must not return null here.
            if (!screen.pairer.getSavedAddress().equals(screen.bda)) {
              screen.pairer.saveDevice("", screen.bda, "");
              screen.resultCode = 0;
              screen.exitActivity();
            }
        }
    }
  }
}
