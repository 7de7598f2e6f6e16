/*
 * On dialog cancel, passes the ProgressDialog's cancelCode to its cancelListener if one is set;
 * both are read at cancel time, so later changes take effect.
 */
package app.bluetooth;

import android.content.DialogInterface;

public final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    public final ProgressDialog dialog;

    public ProgressCancelListener(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        ProgressDialog dialog = this.dialog;
        CancelCallback listener = dialog.cancelListener;
        if (listener != null) {
            listener.onCancel(dialog.cancelCode);
        }
    }
}
