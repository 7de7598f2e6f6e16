// Stand-in for the Zebra EMDK EMDKManager (vendor SDK not available here): only the members the app calls.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {
    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager manager);
        void onClosed();
    }

    public final BarcodeManager barcodeManager = new BarcodeManager();

    /** Like the device service: the request is accepted and onOpened follows on the main thread. */
    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        EMDKManager manager = new EMDKManager();
        new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(manager));
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    public Object getInstance(FEATURE_TYPE type) {
        return barcodeManager;
    }

    /**
     * Empty here, unlike the EMDK, where release frees the manager and its features.
     */
    public void release() {
    }
}
