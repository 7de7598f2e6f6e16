/*
 * Receives results, cancellations and link events for the DX30 settings screen and applies them to
 * that screen. Results and events arrive off the UI thread, so each is posted with runOnUiThread:
 * results go to a TaskRunnable and events go to handleEvent. handleEvent first sets exitCode to 81
 * and clears it to 0 only on the connected event. Any other event therefore leaves the screen
 * marked with 81. A cancel only stores a preference flag.
 */
package app.bluetooth;

import android.app.Activity;
import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.DX30Settings;

/** Listens for events from the DX30 service. **/
public final class DX30EventHandler implements BluetoothEventListener, ResultCallback, CancelCallback {

    public final DX30Settings settings;

    public DX30EventHandler(DX30Settings settings) {
        this.settings=settings;
    }

    /**
     * Results are passed to the UI thread as a TaskRunnable in mode 1, with the settings
     * activity as host.
     */
    @Override
    public void onResult(int code,int value1,Object obj2) {
        Activity activity=this.settings;
        activity.runOnUiThread(new TaskRunnable(activity,code,value1,obj2,1));
    }

    @Override
    public void onCancel(int code) {
        // Clears the saved progress-dialog flag. apply() writes the preference without blocking
        // this thread.
        APP.prefs.edit().putBoolean("dx30_pd_showing", false).apply();
    }

    /**
     * Events come on the link's threads, so they are passed to the UI thread as results are.
     */
    @Override
    public void onEvent(int code,int value1,Object obj2) {
        settings.runOnUiThread(() -> handleEvent(code, value1, obj2));
    }

    public void handleEvent(int code,int value1,Object obj2) {
        // A finishing activity ignores the event, so no view is touched after the screen starts
        // closing.
        if(settings.isFinishing()) { Log.d("vmsDX30Settings","handleServiceEvent.isFinishing"); return; }
        settings.exitCode=81;
        // Every event except connecting (2) closes the progress dialog, so the dialog stays up
        // while a connect is in progress.
        if(code!=2) { settings.dismissProgressDialog(); }
        switch(code) {
            case 86: {
                Log.d("vmsDX30Settings","SERVICE_CLOSED");
                settings.serviceClosed=true;
                break;
            }
            case 2: {
                settings.actionBar.setDisplayOptions(0, 4);
                Log.d("vmsDX30Settings","STATE_CONNECTING");
                settings.setStatus("CONNECTING");
                break;
            }
            case 3: {
                settings.setConnectEnabled(false);
                settings.setStatus("CONNECTED");
                // Connected is the only case that resets the 81 set above, so only a successful
                // connect leaves exitCode at 0.
                settings.exitCode=0;
                settings.readDx30Info();
                break;
            }
            case 1: {
                Log.d("vmsDX30Settings","STATE_DISCONNECTED");
                settings.actionBar.setDisplayHomeAsUpEnabled(true);
                // A disconnect with value1 of 3 is reported as a failed connect with code 1. Any
                // other value only shows DISCONNECTED.
                if(value1==3) { settings.onConnectFailed(1); }
                else { settings.setStatus("DISCONNECTED"); }
                break;
            }
            case 55: {
                // This tests the screen's own finishing field, not isFinishing(). Failures are
                // skipped while that field is set.
                if(!settings.finishing)
                {
                    Log.d("vmsDX30Settings","MESSAGE_CONNECTION_FAILED"); settings.onConnectFailed(55);
                }
                break;
            }
            case 56: {
                if(!settings.finishing)
                {
                    Log.d("vmsDX30Settings","MESSAGE_CONNECTION_LOST"); settings.onConnectFailed(56);
                }
                break;
            }
            case 9: {
                Log.d("vmsDX30Settings","MESSAGE_RESET_DEVICE");
                settings.actionBar.setDisplayHomeAsUpEnabled(true);
                String s=(String)obj2;
                settings.setStatus("DISCONNECTED");
                settings.setConnectEnabled(true);
                // A non-empty message is kept and followed by two HTML breaks, and null or empty
                // becomes "". The reset advice is then appended, so "timeout" becomes
                // "timeout<br><br>Please close the DX30...".
                if(s!=null && s.length()>0) { s+="<br><br>"; } else { s=""; }
                s+="Please close the DX30 for 5 seconds to force reset the device,<br>then retry operation";
                settings.playSound(2131689475);
                // Any open message dialog is closed first, so the new one replaces it in
                // APP.messageDialog.
                APP.killMessage();
                APP.messageDialog=Dialogs.showSimpleDialog(settings,"RESET BLUETOOTH DEVICE",s);
                break;
            }
            case 17: {
                Log.d("vmsDX30Settings","INVALID_BDA");
                break;
            }
            default: {
                Log.d("vmsDX30Settings","handleServiceEvent.default:"+code);
                break;
            }
        }
    }

}
