/*
 * Handles the camera-pairing screen's callbacks: Bluetooth events, the pairing dialog's cancel,
 * and activity results. onEvent turns each event code into work on the shared screen, such as
 * hiding the progress dialog, setting screen.resultCode and exiting, or showing a reset alert.
 * onCancel only clears the bt_cam_pd_showing preference. onActivityResult passes the result on
 * with a request code picked by mode.
 */
package app.bluetooth;

import android.os.Build;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.BthCameraToPair;
import com.peltalia.android.VersatileDEX.R;

import util.AppLog;

public final class BondEventListener implements BluetoothEventListener, ActivityResultCallback, CancelCallback {
  public final BthCameraToPair screen;
  /**
   * Read only by onActivityResult: 1 forwards request code 10, and any other value forwards 11.
   */
  public final int mode;

  public BondEventListener(BthCameraToPair screen, int mode) {
    this.mode = mode;
    this.screen = screen;
  }

  @Override
  public void onCancel(int code) {
    AppLog.putBoolean(APP.prefs, "bt_cam_pd_showing", false);
  }

  @Override
  public void onEvent(int event, int data, Object obj) {
    // Events that arrive while the screen is paused are dropped, and resultCode keeps its earlier
    // value.
    if (screen.bPAUSED) {
      Log.w("vmsBthCameraToPair", "onServiceEvent.ACTIVITY_PAUSED.ignore");
      return;
    }

    // we got a bluetooth event to handle
    screen.resultCode = 81;
    switch (event) {
      case 10:
        screen.hideProgressDlg();
        screen.statusView.setText(R.string.unable_to_connect);
        break;
      case 12:
        Log.d("vmsBthCameraToPair", "handleServiceEvent.BOND_BONDED");
        screen.hideProgressDlg();
        if (obj != null) Log.d("vmsBthCameraToPair", "handleServiceEvent.BOND_BONDED.we have a valid obj");
        // Set before exitActivity so the exit carries 0 rather than 81.
        screen.resultCode = 0;
        screen.exitActivity();
        break;
      case 3:
        Log.d("vmsBthCameraToPair", "handleBtServiceEvent.STATE_CONNECTED");
        // we got connected to the desired device
        // close progress dialog if any
        screen.hideProgressDlg();
        screen.resultCode = 0;
        screen.exitActivity();
        break;
      case 14:
        Log.e("vmsBthCameraToPair", "handleServiceEvent.BOND_FAILED");
        screen.hideProgressDlg();
        screen.handleBondFailed();
        break;
      case 86:
        // ignored
        break;
      case 17:
        Log.w("vmsBthCameraToPair", "handleServiceEvent.INVALID_BDA");
        screen.hideProgressDlg();
        screen.handleBondFailed();
        break;
      case 9:
        Log.e("vmsBthCameraToPair", "handleServiceEvent.RESET_DEVICE");
        screen.resultCode = 81;
        screen.hideProgressDlg();
        // The payload is cast to String, so a non-null obj of another type throws; null becomes
        // "".
        final String msg = obj == null ? "" : (String)obj;
        if (!screen.bEXITING) {
          // A message such as "timeout" becomes "timeout<br><br>" followed by the instruction; an
          // empty message adds no breaks.
          String hint = msg == null ? "" : (msg.isEmpty() ? "" : msg+"<br><br>");
          hint = hint + (screen.isSmartDex ? 
            "Please close the DX30 for 5 seconds to force reset the device,<br>then retry operation" :
            "Please power off/on device, then retry operation");
          screen.playSound(R.raw.okay_wav);

          // Only on API 31 and below is the adapter disabled and the flag cleared; newer releases
          // leave Bluetooth on.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            screen.btAdapter.disable();
            screen.bluetoothEnabled = false;
          }

          // Any open alert is dismissed first, so the screen holds at most one.
          if (screen.alertDialog != null) screen.alertDialog.dismiss();
          screen.alertDialog = null;
          screen.alertDialog = Dialogs.showCodedDialog(screen,
            "RESET BLUETOOTH DEVICE", hint, 0, 100);
        }
        break;
      default:
        Log.e("vmsBthCameraToPair", "handleServiceEvent.default:" + event + "," + data);
        screen.hideProgressDlg();
        break;
    }
  }

  @Override 
  public void onActivityResult(Object data) {
    final ActivityResult result = (ActivityResult)data;
    switch (mode) {
      case 1:
        screen.handleActivityResult(10, result);
        return;
      default:
        screen.handleActivityResult(11, result);
    }
  }
}
