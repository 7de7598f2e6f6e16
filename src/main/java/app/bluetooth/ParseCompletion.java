/*
 * Ends a communication session on MDex. It clears the handshake wait and progress dialog,
 * refreshes the current list, and picks the next step from hasFile and reloadRoute. With a file,
 * the reload flag is saved in r2rPending and the app checks whether to exit. Without one,
 * r2rPending is cleared, and when reloadRoute is set, option flag 3 or the current stop's
 * auto-accept may run instead of the exit check.
 */
package app.bluetooth;

import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.MDex;

/** Finishes a communication session and picks the next step. **/
public final class ParseCompletion {

    public final boolean hasFile; public final boolean reloadRoute; public final MDex dex;

    public ParseCompletion(MDex dex,boolean hasFile,boolean reloadRoute) { this.dex=dex; this.hasFile=hasFile; this.reloadRoute=reloadRoute; }

    public final void complete() {
        MDex dex=this.dex; dex.awaitingHandshake =false;
        dex.hideProgressDlg();
        boolean hasFile=this.hasFile; boolean reloadRoute=this.reloadRoute;
        if(hasFile) {
            // awaitingPermission is cleared only when a file was received.
            dex.awaitingPermission=false; dex.r2rPending=reloadRoute;
            // With debug trace on, both branches log the same fixed trace lines.
            if(APP.settingsManager.options.isDebugTrace()) {
                Log.d("DXCOMM", "VMS_ADV_TRACE_LOG (not for user interpretation)");
                Log.d("DXCOMM", "dex_recv_buffer: STATE_WAIT_FOR_SVR_DLE");
                Log.d("DXCOMM", "dex_recv_buffer: STATE_DLE");
                Log.d("DXCOMM", "dex_recv_buffer: block received, >DLEn");
                Log.d("DXCOMM", "dex_get_hdr_code[0]");
            }
            dex.currentFragment.updateList(null, true); dex.exitIfAllClosed();
        }
        else {
            dex.r2rPending=false;
            if(APP.settingsManager.options.isDebugTrace()) {
                Log.d("DXCOMM", "VMS_ADV_TRACE_LOG (not for user interpretation)");
                Log.d("DXCOMM", "dex_recv_buffer: STATE_WAIT_FOR_SVR_DLE");
                Log.d("DXCOMM", "dex_recv_buffer: STATE_DLE");
                Log.d("DXCOMM", "dex_recv_buffer: block received, >DLEn");
                Log.d("DXCOMM", "dex_get_hdr_code[0]");
            }
            dex.currentFragment.updateList(null, true);
            if(reloadRoute)
            {
                // Flag 3 takes precedence over auto-accept. Reaching the auto-accept test needs a
                // non-null currentStop.
                if(APP.settingsManager.options.hasFlag(3)) { dex.openNextPendingInvoice(); }
                else if (APP.settingsManager.currentStop.options.isAutoAccept()) { dex.autoAcceptRxAdjustments(); }
                else { dex.exitIfAllClosed(); }
            }
            else { dex.exitIfAllClosed(); }
        }
    }

}
