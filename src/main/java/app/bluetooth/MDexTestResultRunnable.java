/*
 * Applies a result to an MDex screen: kind 0 or 1 sets the adapter or DEX menu icon to code, and
 * any other kind treats code as a connection test outcome, hiding the progress dialog, playing a
 * sound and showing a pass or fail dialog.
 */
package app.bluetooth;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.MDex;

public final class MDexTestResultRunnable implements Runnable {
    public final MDex mdex;
    public final int code;
    public final int kind;

    public MDexTestResultRunnable(MDex mdex, int code, int kind)
    {
        this.kind = kind;
        this.mdex = mdex;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                mdex.adapterIconItem.setIcon(this.code);
                break;
            case 1:
                mdex.dexMenuItem.setIcon(this.code);
                break;
            default:
                String message = "";
                mdex.hideProgressDlg();
                mdex.playSound(2131689474);
                // Code 1 passes, 14 reports a write error and disconnects APP.dexLink before the
                // dialog, and any other code fails with the code shown in brackets.
                switch (this.code) {
                    case 14:
                        message = "a write error occurred<br>connection has been closed";
                        APP.dexLink.disconnect();
                        // killMessage clears the current dialog before the new one is stored in
                        // APP.messageDialog.
                        APP.killMessage();
                        APP.messageDialog = Dialogs.showSimpleDialog(
                                mdex, "TEST CONNECTION: FAILED", message);
                        break;
                    case 1:
                        message = "Server response: GOOD";
                        APP.killMessage();
                        APP.messageDialog = Dialogs.showSimpleDialog(
                                mdex, "TEST CONNECTION: PASS", message);
                        break;
                    default:
                        message = "[" + this.code + "] No Server Response detected";
                        APP.killMessage();
                        APP.messageDialog = Dialogs.showSimpleDialog(
                                mdex, "TEST CONNECTION: FAILED", message);
                        break;
                }
                break;
        }
    }
}
