/*
 * Broadcast receiver used in two modes fixed at construction: mode 0 reacts to screen-off
 * broadcasts, and any other mode to the app's global broadcasts. Both paths only write log lines
 * and change no state.
 */
package app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;

public final class AppBroadcastReceiver extends BroadcastReceiver {

    public final int mode;
    public final APP app;

    public AppBroadcastReceiver(final APP app, final int mode) {
        this.mode = mode;
        this.app = app;
    }

    @Override
    public final void onReceive(final Context c, final Intent intent) {
        if (mode == 0) {
            // screen off
            Log.i("vmsAPP", "onReceive.ACTION_SCREEN_OFF");
            // The warning is logged when an activity mode is recorded (not -1) and the app is not
            // exiting. Otherwise the screen-off event is logged as ignored.
            if (APP.lastActivityMode != -1 && !APP.appExiting) {
                Log.w("vmsAPP", "notifyKioskScreen.ignore");
            } else {
                Log.i("vmsAPP", "onReceive.ACTION_SCREEN_OFF.ignore");
            }
        } else {
            // gblReceiver
            final String action = intent.getAction();
            if (action.equals("vms.com.close_app")) {
                Log.w("vmsAPP", "ACTION_CLOSE_APP");
                Log.d("vmsAPP", "closeApp");
            } else {
                Log.i("vmsAPP", "gblReceiver.default:" + action);
            }
        }
    }
}
