/*
 * Reacts to Bluetooth service events on behalf of the scan-to-pair screen. Events are dropped
 * while the screen is paused; otherwise the result code becomes 81 before the finishing check, and
 * a finishing screen handles nothing more. A bonded event replaces the code with 0 and closes the
 * screen, and failure events hide the progress dialog and report the failure. A key request opens
 * a PIN entry dialog, and a reset event tells the user to restart the device. Cancelling clears
 * the stored scan-progress-showing preference.
 */
package app.bluetooth;

import util.AppLog;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.BthScanToPair;

public final class PairEventHandler implements BluetoothEventListener, CancelCallback {
  public final BthScanToPair pairScreen;
  public PairEventHandler(BthScanToPair screen) {
    this.pairScreen = screen;
  }
  @Override
  public void onEvent(int event, int arg1, Object obj) {
    final BthScanToPair screen = pairScreen;
    final String TAG = "vmsBthScanToPair";
    if (screen.paused) {
      Log.w(TAG, "onServiceEvent.ACTIVITY_PAUSED.ignore");
      return;
    }
    String msg;
    screen.resultCode = 81;
    if (screen.isFinishing()) {
      return;
    }
    switch (event) {
      case 11:
        Log.d(TAG, "handleServiceEvent.BOND_BONDING");
        break;
      case 12:
        Log.d(TAG, "handleServiceEvent.BOND_BONDED");
        screen.hideProgressDlg();
        screen.resultCode = 0;
        screen.exitActivity();
        break;
      case 14:
        Log.e(TAG, "handleServiceEvent.BOND_FAILED");
        screen.hideProgressDlg();
        screen.bondFailed();
        break;
      case 15:
        Log.w(TAG, "handleServiceEvent.BOND_GET_KEY");
        // Without a device in obj there is nothing to pair, so no PIN dialog is opened.
        if (obj != null) {
          Log.w(TAG, "handleServiceEvent.BOND_GET_KEY.obj.ok");
          screen.bluetoothDevice = (BluetoothDevice) obj;
          Log.d(TAG, "getBtPin");
          APP.killMessage();
          APP.messageDialog = Dialogs.showNumpadDialog(screen, "Enter PIN:", 6, 105);
        } else {
          Log.e(TAG, "handleServiceEvent.BOND_GET_KEY.obj.null");
        }
        break;
      case 17:
        Log.w(TAG, "handleServiceEvent.INVALID_BDA");
        screen.hideProgressDlg();
        screen.bondFailed();
        break;
      case 9:
        Log.e(TAG, "handleServiceEvent.RESET_DEVICE");
        screen.hideProgressDlg();
        screen.resultCode = 81;
        screen.hideProgressDlg();
        // A nonempty obj text leads the message, followed by two line breaks. For example,
        // "Timeout" gives "Timeout<br><br>Please power off/on device, then retry operation" when
        // smartDex is false.
        msg = (obj == null) ? "" :((String) obj).isEmpty() ? "" : (((String) obj) +"<br><br>");
        msg += (screen.smartDex) ? "Please close the DX30 for 5 seconds to force reset the device,<br>then retry operation" : "Please power off/on device, then retry operation";
        if (screen.soundPoolMgr != null && screen.soundPoolMgr.loaded) {
          screen.soundPoolMgr.playSound(2131689475);
        }
        // Newer Android releases no longer let apps switch the adapter off, so disable is called
        // only up to API level S.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S)
          screen.bluetoothAdapter.disable();
        // Any pairing dialog already shown is dismissed before the reset dialog takes its place.
        if (screen.pairingDlg != null) {
          screen.pairingDlg.dismiss();
          screen.pairingDlg = null;
        }
        screen.pairingDlg = Dialogs.showCodedDialog(screen, "RESET BLUETOOTH DEVICE",msg, 0, 103);
        break;

      default:
        Log.e(TAG, "handleServiceEvent.default:" + event);
        screen.hideProgressDlg();
        break;
    }
  }
  @Override
  public void onCancel(int n) {
    this.pairScreen.getClass();
    AppLog.putBoolean(APP.prefs, "bt_scan_pd_showing", false);
  }
}
