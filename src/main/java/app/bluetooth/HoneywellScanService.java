/*
 * Receives barcode scans by broadcast. resume registers a receiver for the scan action and
 * broadcasts a claim request asking the scanner to deliver its data as intents with that action.
 * pause unregisters the receiver and broadcasts a release. The registered flag keeps the two calls
 * paired, so a repeated resume or pause only sends a message to the listener. The constructor
 * reports ready and the action name to the listener, then calls resume, so a new instance starts
 * registered.
 */
package app.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Build;
import android.util.Log;

import app.base.AppReceiver;

/**
 * Claims the Honeywell scanner by broadcast and receives scans on "com.peltalia.BARCODE_DATA". The
 * context must implement ScannerListener, or the cast throws ClassCastException.
 */
public final class HoneywellScanService {
    public final Context context;
    public final ScannerListener listener;
    /**
     * True between resume and pause. It keeps the receiver from being registered twice or
     * unregistered while not registered, which unregisterReceiver would reject with an exception.
     */
    public boolean registered = false;
    public final AppReceiver receiver = new AppReceiver(5, this);

    public HoneywellScanService(Context context) {
        Log.d("acmehScanService", "cstor");
        this.context = context;
        listener = (ScannerListener) context;
        listener.onScannerReady();
        listener.onScannerMessage("com.peltalia.BARCODE_DATA");
        resume();
    }

    public final void pause() {
        Log.d("acmehScanService", "pause");
        if (registered) {
            listener.onScannerMessage("unregistering");
            registered = false;
            Context context = this.context;
            context.unregisterReceiver(receiver);
            context.sendBroadcast(new Intent("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER"));
            return;
        }
        listener.onScannerMessage("paused but !registered");
    }

    public final void resume() {
        Log.d("acmehScanService", "resume");
        if (!registered) {
            listener.onScannerMessage("registering");
            registered = true;
            IntentFilter filter = new IntentFilter("com.peltalia.BARCODE_DATA");
            Context context = this.context;
            // The scan intents come from the scanner service's package, so the receiver is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            else context.registerReceiver(receiver, filter);
            // These properties tell the imager scanner, under the default profile, to send scan
            // data as intents carrying the action registered above.
            Bundle properties = new Bundle();
            properties.putBoolean("DPR_DATA_INTENT", true);
            properties.putString("DPR_DATA_INTENT_ACTION", "com.peltalia.BARCODE_DATA");
            context.sendBroadcast(new Intent("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER")
                    .putExtra("com.honeywell.aidc.extra.EXTRA_SCANNER", "dcs.scanner.imager")
                    .putExtra("com.honeywell.aidc.extra.EXTRA_PROFILE", "DEFAULT")
                    .putExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES", properties));
            return;
        }
        listener.onScannerMessage("resume.but already registered");
    }
}
