/*
 * Click listener for dialog buttons or list items that reports the click to a DialogResultListener
 * and then dismisses the dialog. Its mode picks what is reported: the clicked position, or the
 * same fixed values a cancel sends.
 */
package app.bluetooth;

import android.content.DialogInterface;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final int code;
    public final DialogResultListener callback;

    public ChoiceClickListener(int code, DialogResultListener callback, int mode) {
        this.mode = mode;
        this.code = code;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                {
                    int code = this.code;
                    if (code > 0) {
                        // Mode 0 passes the clicked position through, so a list choice reaches the
                        // callback as its index.
                        this.callback.deliverResult(code, 0, which, null);
                    }
                    dialogInterface.dismiss();
                    return;
                }
            default:
                {
                    int code = this.code;
                    if (code > 0) {
                        // Any other mode reports 3 and -1, the same values CancelOptionListener
                        // sends on cancel.
                        this.callback.deliverResult(code, 3, -1, null);
                    }
                    dialogInterface.dismiss();
                    return;
                }
        }
    }
}
