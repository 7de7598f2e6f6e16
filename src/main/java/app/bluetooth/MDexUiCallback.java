/*
 * Adapts MDex to several callback interfaces, with kind choosing which task code or request code
 * each callback uses. Response, event, result and status callbacks are wrapped in MDexEventTask,
 * MDexUpdateTask or PrinterEventTask and posted with runOnUiThread. onActivityResult and onCancel
 * act on MDex directly. One instance has one kind, so every callback on it branches on that same
 * value.
 */
package app.bluetooth;

import android.util.Log;
import android.widget.Toast;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.MDex;
import util.AppLog;

public final class MDexUiCallback implements
        androidx.activity.result.ActivityResultCallback,
        BluetoothEventListener,
        ResponseCallback,
        CancelCallback,
        ResultCallback {
    public final MDex mdex;
    public final int kind;

    public MDexUiCallback(MDex mdex, int kind) {
        this.kind = kind;
        this.mdex = mdex;
    }

    @Override
    public void onResponse(Object result, int id, int responseCode, int numBytes) {
        // Kind 7 posts event code 8 and kind 15 posts code 7; kinds 10 and 12 post update codes 1
        // and 0; any other kind logs the id and posts code 9.
        switch(this.kind) {
            case 7:
                mdex.runOnUiThread(
                        new MDexEventTask(mdex, id, responseCode, numBytes, result, 8));
                break;
            case 15:
                mdex.runOnUiThread(
                        new MDexEventTask(mdex, id, responseCode, numBytes, result, 7));
                break;
            case 10:
                mdex.runOnUiThread(
                        new MDexUpdateTask(mdex, id, responseCode, numBytes, result, 1));
                break;
            case 12:
                mdex.runOnUiThread(
                        new MDexUpdateTask(mdex, id, responseCode, numBytes, result, 0));
                break;
            default:
                Log.d("vmsMDex", "onHttpResult:" + id);
                mdex.runOnUiThread(
                        new MDexEventTask(mdex, id, responseCode, numBytes, result, 9));
                break;
        }
    }

    @Override
    public void onEvent(int id, int event, Object passback) {
        // Only kind 5 gets event code 3; every other kind gets 0.
        switch(this.kind) {
            case 5:
                mdex.runOnUiThread(
                        new MDexEventTask(mdex, id, event, passback, 3));
                break;
            default:
                mdex.runOnUiThread(
                        new MDexEventTask(mdex, id, event, passback, 0));
                break;
        }
    }

    @Override
    public void onCancel(int id) {
        // While the app is exiting no link or UI work is done, but the preference below is still
        // cleared.
        if (!APP.appExiting) {
            mdex.bypassCommEvents = false;
            switch (id) {
                case 1001:
                    Log.d("vmsMDex", "handlePDCancel.ID_BT_CONNECT");
                    // For 1001 the link is dropped with a sound and a toast only when no ACL
                    // connection formed; the progress dialog is hidden either way.
                    if (APP.dexLink != null && !APP.dexLink.isAclConnected()) {
                        APP.dexLink.disconnect();
                        mdex.playSound(2131689474);
                        Toast.makeText(mdex, "operation canceled by user!", Toast.LENGTH_LONG).show();
                    }
                    mdex.hideProgressDlg();
                    break;
                case 1003:
                    Log.w("vmsMDex", "handlePDCancel.ID_PRINT_CANCEL");
                    if (APP.printerLink != null) {
                        APP.printerLink.disconnect();
                    }
                    EdiTools.showToast(mdex, "operation cancelled", false);
                    break;
                case 1002:
                    Log.w("vmsMDex", "handlePDCancel.ID_DEX_BUSY.user_cancelled_operation");
                    if (APP.dexLink != null) {
                        APP.dexLink.disconnect();
                    }
                    mdex.playSound(2131689472);
                    EdiTools.showToast(mdex, "operation cancelled by user", true);
                    // Here the progress dialog is not hidden; a dialog that is still set is only
                    // logged.
                    if (mdex.progressDialog != null)
                        Log.e("vmsMDex", "handlePDCancel.ID_DEX_BUSY.PD!NULL");
                    break;
                default:
                    Log.w("vmsMDex", "handlePDCancel.default:" + id);
                    break;
            }
        }
        // Runs for every id and even during exit, so the stored showing flag never stays true
        // after a cancel.
        AppLog.putBoolean(APP.prefs, "mdex_pd_showing", false);
    }

    @Override
    public void onActivityResult(Object obj)
    {
        // Throws ClassCastException unless the caller passes an ActivityResult.
        androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) obj;
        // Maps kind to the request code handleActivityResult expects; default is written before
        // the other cases but only catches kinds not listed, so kind 5 gives 12.
        switch (this.kind) {
            case 9:
                mdex.handleActivityResult(1, result);
                break;
            default:
                mdex.handleActivityResult(12, result);
                break;
            case 0:
                mdex.handleActivityResult(13, result);
                break;
            case 1:
                mdex.handleActivityResult(18, result);
                break;
            case 18:
                mdex.handleActivityResult(17, result);
                break;
            case 14:
                mdex.handleActivityResult(10, result);
                break;
            case 22:
                mdex.handleActivityResult(3, result);
                break;
            case 20:
                mdex.handleActivityResult(11, result);
                break;
            case 19:
                mdex.handleActivityResult(20, result);
                break;
            case 21:
                mdex.handleActivityResult(19, result);
                break;
            case 23:
                mdex.handleActivityResult(14, result);
                break;
        }
    }
    

    @Override
    public void onResult(int id, int resultCode, Object textData)
    {
        // Kind 13 posts code 6, every other kind posts code 5.
        switch (this.kind) {
            case 13:
                mdex.runOnUiThread(new MDexEventTask(mdex, id, resultCode, textData, 6));
                break;
            default:
                mdex.runOnUiThread(new MDexEventTask(mdex, id, resultCode, textData, 5));
                break;
        }
    }

    /**
     * Posts id and status for the UI thread, as code 1 for kind 2 and code 2 otherwise.
     */
    public void postStatus(int id, int status) {
        switch (this.kind) {
            case 2:
                mdex.runOnUiThread(new MDexEventTask(mdex, id, status, 1));
                break;
            default:
                mdex.runOnUiThread(new MDexEventTask(mdex, id, status, 2));
                break;
        }
    }

    /**
     * NdefPrintTask reports print progress here: 100 before printing, the returned code afterwards
     * and 102 from onError.
     */
    public void postResult(int errorCode, String errorMessage)
    {
        mdex.runOnUiThread(new PrinterEventTask(mdex, errorCode, errorMessage));
    }
}
