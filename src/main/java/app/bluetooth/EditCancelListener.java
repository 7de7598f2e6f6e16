/*
 * Runs when an edit dialog is cancelled, for example by the back key, with the same steps as
 * EditCancelClickListener. It calls Dialogs.hideKeyboard on the stored view, reports result code 3
 * with item index 0 under request code 102, and then dismisses the dialog.
 */
package app.bluetooth;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class EditCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final Context context;
    public final View view;
    public final int code;
    public final DialogResultListener callback;

    public EditCancelListener(Context context, View view, DialogResultListener callback, int mode) {
        this.mode = mode;
        this.context = context;
        this.view = view;
        // Fixed at 102, so onCancel always delivers a result.
        this.code = 102;
        this.callback = callback;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Mode chooses between two identical branches.
        switch (this.mode) {
            case 0:
                {
                    Dialogs.hideKeyboard(this.context, this.view);
                    int code = this.code;
                    if (code > 0) {
                        this.callback.deliverResult(code, 3, 0, null);
                    }
                    dialogInterface.dismiss();
                    return;
                }
            default:
                {
                    Dialogs.hideKeyboard(this.context, this.view);
                    int code = this.code;
                    if (code > 0) {
                        this.callback.deliverResult(code, 3, 0, null);
                    }
                    dialogInterface.dismiss();
                    return;
                }
        }
    }
}
