/*
 * Holds a request code, a result callback and the dialog it belongs to; all three are fixed at
 * construction and read only when the button is clicked.
 */
package app.bluetooth;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * OK button for an AlertDialog.
 */
public final class OkButtonListener implements View.OnClickListener {

    public final DialogResultListener callback;
    public final AlertDialog dialog;
    public final int requestCode;

    /**
     * callback is never dereferenced when requestCode is zero or negative, so such a listener only
     * dismisses the dialog.
     */
    public OkButtonListener(final int requestCode, final DialogResultListener callback, final AlertDialog dialog) {
        this.requestCode = requestCode;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(final View v) {
        // Sends resultCode 0, item 0 and no text only for a positive requestCode. The dialog
        // closes in every case.
        if (requestCode > 0) {
            callback.deliverResult(requestCode, 0, 0, null);
        }
        dialog.dismiss();
    }

}
