/*
 * Carries one event, as code, arg and extra, to a target and applies it when run. Mode 0 handles
 * the outcome of an activation request on an Activation: it dismisses the progress dialog, then
 * finishes the activity or shows a result dialog. Mode 1 applies DX30 read events to DX30Settings
 * and saves the read values when the read ends. Any other mode forwards the event to the MDex
 * behind an ActionDispatcher. All fields are final and are set by one of the two constructors.
 */
package app.bluetooth;

import android.util.Log;

import app.ui.ActionDispatcher;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.Activation;
import com.peltalia.android.VersatileDEX.DX30Settings;
import com.peltalia.android.VersatileDEX.MDex;
import com.peltalia.android.VersatileDEX.R;

public final class TaskRunnable implements Runnable
{
  // tells run() how to deal with the target:
  // 0 = Activation, 1 = DX30Settings, anything else = ActionDispatcher
  // NOTE: it is up to the caller to ensure target IS of the matching type!!
  public final int mode;
  // context class passed by initiator
  public final Object target;
  // can be an actual code, or special os code to dispatch, etc..
  public final int code;
  // can be response TO the code, or just local identifier, etc..
  public final int arg;
  // can be result of the code, etc.
  public final Object extra;

  /**
   * Always builds mode 0, so the target is treated as an Activation.
   */
  public TaskRunnable(Activation activation, int code, int unused, int arg, Object obj)
  {
    this.mode = 0;
    this.target = activation;
    this.code = code;
    this.arg = arg;
    this.extra = obj;
  }

  /**
   * The parameter order differs from the field order: target, code, arg, extra, then mode.
   */
  public TaskRunnable(Object obj, int code, int arg, Object extra, int mode)
  {
    this.mode = mode;
    this.target = obj;
    this.code = code;
    this.arg = arg;
    this.extra = extra;
  }

  @Override
  public void run()
  {
    switch (mode)
    {
      case 0:

        int requestCode;
        Activation activation = (Activation) target;
        // The dialog is dismissed and bActInProgress cleared for every code, including codes 50
        // and 96, which do nothing further.
        if (activation.progressDialog != null)
        {
          activation.progressDialog.dismiss();
        }
        Log.d("vmsActivation", "onPostHttp");
        activation.nResultCode = code;
        activation.bActInProgress = false;
        switch (code)
        {
          case 0:
            Log.d("vmsActivation", "onPostHttp.http ok");
            // extra must be a comma-separated string whose first field parses as an int. For
            // example, "0,..." gives nResultCode 0 and activates with the whole string.
            String[] extras = ((String) extra).split(",");
            activation.nResultCode = Integer.parseInt(extras[0]);
            // Only a zero first field clears bChanged, passes the whole string and bOnlyStage to
            // APP.activateLicense and saves the entries.
            if (activation.nResultCode == 0)
            {
              activation.bChanged = false;
              APP.activateLicense((String) extra, activation.bOnlyStage);
              activation.saveEntries();
            }
            // A non-zero first field, such as "31000,...", becomes the result code, while 0
            // becomes 77; the activity finishes either way.
            requestCode = activation.nResultCode != 0 ? activation.nResultCode : 77;
            activation.setResult(requestCode);
            activation.finish();
            break;
          case 50:
            // nothing to report for this code
            break;
          // Case order does not matter in a switch, so the codes listed below still reach their
          // own cases and only other codes land here.
          default:
            Log.w("vmsActivation", "onPostHttp.DEFAULT:" + code);
            activation.setResult(0);
            String err = (String) extra;
            // When extra is given it is the error text; otherwise EdiTools.errorMessage(code)
            // supplies the text for the dialog.
            if (err != null)
              Log.e("vmsActivation", "onPostHttp.http failed: " + err);
            else
            {
              err = EdiTools.errorMessage(code);
              Log.e("vmsActivation", "onPostHttp.http failed: " + activation.nResultCode);
            }
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialogWithIcon(activation, "REGISTRATION UNSUCCESSFUL", "Returned:" + err, 0, 0, R.drawable.ic_warning_red_400_48dp);
            break;
          case 96:
            Log.w("vmsActivation", "onPostHttp.ERR_USER_CANCELLED");
            break;
          case 31010:
            // license pool is exhausted
            APP.killMessage();
            APP.messageDialog = Dialogs.showButtonsDialog(activation, "REGISTRATION UNSUCCESSFUL", "License pool is exhausted<br><br>No license entitlement available", 0, 104, 0, -1, 1, false);
            break;
          case 31015:
            // build version not supported
            APP.killMessage();
            APP.messageDialog = Dialogs.showButtonsDialog(activation, "REGISTRATION UNSUCCESSFUL", "The build version of this installed package is not supported<br><br>Contact your Systems Administrator", 0, 104, 0, -1, 1, false);
            break;
          case 31019:
            // device has been DISABLED
            APP.killMessage();
            APP.messageDialog = Dialogs.showButtonsDialog(activation, "REGISTRATION UNSUCCESSFUL", "Device has been DISABLED<br><br>Contact your Systems Administrator", 0, 104, 0, -1, 1, false);
            break;
          case 31000:
          case 31001:
            APP.killMessage();
            // The dialog code is 104 only when bForceActivate is set, and 0 otherwise.
            APP.messageDialog = Dialogs.showButtonsDialog(activation, "REGISTRATION UNSUCCESSFUL", "Operation failed due to invalid input<br><br>Please check that the correct information is properly entered.<br>(AccountID is case sensitive)", 0, activation.bForceActivate ? 104 : 0, 0, -1, 1, false);
            break;
          case 31025:
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialog(activation, "OPERATION SUCCESSFUL", "Device has been ADDED to the vmuser list, and will no longer consume account licenses until REMOVED", 0, 104);
            break;
          case 31026:
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialog(activation, "OPERATION SUCCESSFUL", "Device has been REMOVED from the vmuser list, and will now consume account licenses when registered", 0, 104);
            break;
          case 31027:
            // arg holds the number of days the device stays locked out
            int excluded = arg;
            // For example, an arg of 3 reads "Try again after 3 days."
            String content = "Device is temporarily locked out due to a previous MANUAL UNREGISTRATION<br><br>Try again after " + excluded + " days.";
            APP.killMessage();
            APP.messageDialog = Dialogs.showButtonsDialog(activation, "REGISTRATION UNSUCCESSFUL", content, 0, 104, 0, -1, 1, false);
            break;
        }
        break;
      case 1:
        // Codes 202 to 207 each store one read value, 200 starts a read, 208 cancels it and 201
        // ends it.
        DX30Settings settings = (DX30Settings) target;
        switch (code)
        {
          case 203:
            settings.pwrDownIndex = arg;
            break;
          case 202:
            // Any positive arg means enabled; 0 or a negative arg means disabled.
            settings.pwrDownEnabled = arg > 0;
            break;
          case 204:
            // extra must be a String here and for code 205; a null extra stores null.
            settings.dx30Serial = (String) extra;
            break;
          case 205:
            settings.dx30Firmware = (String) extra;
            break;
          case 206:
            settings.batteryPercent = arg;
            break;
          case 207:
            settings.autoConnect = arg > 0;
            break;
          case 208:
            Log.d("vmsDX30Settings", "DX30_READ_CANCELLED");
            settings.actionBar.setDisplayHomeAsUpEnabled(true);
            settings.readingDx30 = false;
            break;
          case 200:
            // Display option 4 is ActionBar.DISPLAY_HOME_AS_UP; clearing it hides the up arrow
            // while reading, and codes 201 and 208 turn it back on.
            settings.actionBar.setDisplayOptions(0, 4);
            settings.readingDx30 = true;
            break;
          case 201:

            settings.readingDx30 = false;
            String errors = (String) extra;
            settings.actionBar.setDisplayHomeAsUpEnabled(true);
            // arg 0 means the read succeeded. Only then are serial, firmware and battery saved, so
            // 204–206 must arrive before 201.
            if (arg == 0)
            {
              settings.playSound(R.raw.msg);
              settings.setConnectEnabled(false);
              Log.d("vmsDX30Settings", "saveDX30Values");
              // The battery percentage is stored as text, so 85 becomes "85".
              APP.prefs.edit()
                      .putString("dx30_sn", settings.dx30Serial)
                      .putString("dx30_fw", settings.dx30Firmware)
                      .putString("dx30_battery_level", settings.batteryPercent + "")
                      .apply();
              settings.updateInfoViews(true);
              settings.updateUI(true);
            }
            else
            {
              Log.e("vmsDX30Settings", "readDX30Info.getDX30Settings.err:" + arg);
              settings.updateInfoViews(false);
              settings.updateUI(false);

              // For example, errors "timeout" gives the generic sentence, a line break and
              // "timeout"; null or empty gives the sentence alone.
              if (errors != null && errors.length() > 0)
                errors = "Errors were detected while accessing the DX30<br><br>" + errors;
              else
                errors = "Errors were detected while accessing the DX30";

              settings.playSound(R.raw.err);
              APP.killMessage();
              // The dialog title starts with the device's btName.
              APP.messageDialog = Dialogs.showCodedDialog(settings, settings.btName +
                      " - ERROR DETECTED", errors, 0, 103);
            }
            settings.updateUI(arg == 0);
            break;
          default:
            Log.w("vmsDX30Settings", "handleOnEventListener.default:" + code);
            break;
        }
        break;
      default:
        ActionDispatcher dispatcher = (ActionDispatcher) target;
        ((MDex) dispatcher.target).handleServiceEvent(code, arg, extra);
        break;
    }
  }
}
