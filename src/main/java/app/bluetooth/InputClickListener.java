/*
 * Click listener for a text-entry dialog that hides the soft keyboard, sends the typed text to a
 * DialogResultListener and then dismisses the dialog. Both constructors fix the request code at
 * 102 and differ only in argument order and in the mode they store, 0 or 1. Both switch branches
 * do the same steps, so the mode does not change behaviour.
 */
package app.bluetooth;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

public final class InputClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Context context;
    public final View view;
    public final int code;
    public final EditText input;
    public final DialogResultListener callback;

    public InputClickListener(Context context, View view, EditText input, DialogResultListener callback) {
        this.mode = 0;
        this.context = context;
        this.view = view;
        this.code = 102;
        this.input = input;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                {
                    // The keyboard is hidden before the dialog is dismissed, while the view that
                    // holds focus is still attached.
                    Dialogs.hideKeyboard(this.context, this.view);
                    int code = this.code;
                    if (code > 0) {
                        // The text is read at click time, so it is whatever the field holds at
                        // that moment, and it may be empty.
                        String text = this.input.getText().toString();
                        this.callback.deliverResult(code, 0, 0, text);
                    }
                    dialogInterface.dismiss();
                    return;
                }
            default:
                {
                    Dialogs.hideKeyboard(this.context, this.view);
                    int code = this.code;
                    if (code > 0) {
                        String text = this.input.getText().toString();
                        this.callback.deliverResult(code, 0, 0, text);
                    }
                    dialogInterface.dismiss();
                    return;
                }
        }
    }

    /**
     * This overload differs from the first only in argument order and stores mode 1. Swapping the
     * last two arguments selects a different constructor.
     */
    public InputClickListener(Context context, View view, DialogResultListener callback, EditText input) {
        this.mode = 1;
        this.context = context;
        this.view = view;
        this.code = 102;
        this.callback = callback;
        this.input = input;
    }
}
