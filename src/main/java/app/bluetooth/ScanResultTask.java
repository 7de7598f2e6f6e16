package app.bluetooth;

import android.util.Log;
import android.widget.Toast;

import com.peltalia.android.VersatileDEX.BthCameraToPair;

/**
 * Applies a scan result on the pairing screen. Mode 0 means the scanned data was invalid; any
 * other mode processes the scanned address.
 */
public final class ScanResultTask implements Runnable {
  public final BthCameraToPair papa;
  public final int mode;

  public ScanResultTask(BthCameraToPair screen, int actionCode) {
    mode = actionCode;
    papa = screen;
  }

  public void run() {
    switch (mode) {
      case 0:
        Toast.makeText(papa, "invalid data scanned", Toast.LENGTH_LONG).show();
        return;
      default:
        // When the address is already paired, the device is stored with its PIN and the screen
        // exits with result 0, without bonding.
        if (papa.pairer.pair(papa.bda)) {
          papa.hideProgressDlg();
          papa.pairer.saveDevice(papa.device_name, papa.bda, papa.pin);
          papa.resultCode = 0;
          papa.exitActivity();
          break;
        }
        switch (papa.commsMode) {
          case 3:
            String msg = "BONDING ["+papa.bda+"]\n(please wait...)";
            papa.statusView.setText(msg);
            Log.d("vmsBthCameraToPair", msg);
            Log.d("vmsBthCameraToPair", "showProgressDlg");
            // The dialog is created only once and then reused. Cancelling it reports code 104 to a
            // BondEventListener in mode 3.
            if (papa.progressDialog == null) {
              papa.progressDialog = new ProgressDialog(papa);
              papa.progressDialog.setCancelCode(104);
              papa.progressDialog.setCancelListener(new BondEventListener(papa, 3));
            }

            // The dialog is not shown while the screen is exiting, but pairing below still starts.
            if (!papa.bEXITING) {
              if (papa.progressDialog != null) {
                papa.progressDialog.hide();
                papa.progressDialog.setTitleText(msg);
                papa.progressDialog.setDetailText("(do not disturb)");
                papa.progressDialog.show();
              }
            }

            Log.d("vmsBthCameraToPair", "showProgressDlg.exit");
            Log.d("vmsBthCameraToPair", "processScannedData.pairDevice...");
            papa.pairer.pairWithAddress(papa.device_name, papa.bda);
            break;
          case 4:
            // Exits only when the pairer's current name differs from the scanned address.
            // getSavedAddress() must not return null here.
            if (!papa.pairer.getSavedAddress().equals(papa.bda)) {
              papa.pairer.saveDevice("", papa.bda, "");
              papa.resultCode = 0;
              papa.exitActivity();
            }
        }
    }
  }
}
