/*
 * Click listener for a dialog's cancel button: it reports a cancel result to a
 * DialogResultListener when a request code was given, then dismisses the dialog.
 */
package app.bluetooth;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Cancel button for an AlertDialog.
 */
public final class CancelButtonListener implements View.OnClickListener {

    public final DialogResultListener callback;
    public final AlertDialog dialog;
    public final int requestCode;

    public CancelButtonListener(final int requestCode, final DialogResultListener callback, final AlertDialog dialog) {
        this.requestCode = requestCode;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(final View v) {
        // Sends resultCode 3, item -1 and no text only for a positive requestCode. The dialog
        // closes in every case.
        if (requestCode > 0) {
            callback.deliverResult(requestCode, 3, -1, null);
        }
        // Dismissal comes after the callback, so the listener runs while the dialog is still
        // showing.
        dialog.dismiss();
    }

}
