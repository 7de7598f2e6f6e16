/*
 * Dialog button listener that passes the outcome to a DialogResultListener and then dismisses the
 * dialog. The constructor used fixes the mode: a keypad dialog returns the keypad's value, and a
 * list dialog returns the chosen index and its string.
 */
package app.bluetooth;

import android.content.DialogInterface;

public final class ListItemClickListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    public final DialogResultListener listener;
    /**
     * Holds either a String[] or a NumericKeypad depending on mode, and onClick casts it to match.
     */
    public final Object items;
    public final int requestCode;

    // Mode 1: items is the list of choices shown in the dialog.
    public ListItemClickListener(final int requestCode, final DialogResultListener listener, final String[] items) {
        this.mode = 1;
        this.requestCode = requestCode;
        this.listener = listener;
        this.items = items;
    }

    // Mode 0: items is the keypad whose value is delivered.
    public ListItemClickListener(final int requestCode, final NumericKeypad items, final DialogResultListener listener) {
        this.mode = 0;
        this.requestCode = requestCode;
        this.items = items;
        this.listener = listener;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(final DialogInterface dialog, final int which) {
        final boolean hasEditText = mode == 0;
        if (hasEditText) {
            final int requestCode = this.requestCode;
            // A request code of zero or less stops delivery, but the dialog is still dismissed
            // below.
            if (requestCode > 0) {
                final String result = ((NumericKeypad) items).getValue();
                // The result code is always 0 here, and item index -1 marks a value that did not
                // come from a list.
                this.listener.deliverResult(requestCode, 0, -1, result);
            }
        } else {
            final int requestCode2 = this.requestCode;
            if (requestCode2 > 0) {
                // which is the position of the tapped entry, so picking the third item delivers
                // index 2 and items[2].
                final String selected = ((String[]) items)[which];
                this.listener.deliverResult(requestCode2, 0, which, selected);
            }
        }
        dialog.dismiss();
    }
}
