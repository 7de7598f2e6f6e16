/*
 * The four text views of one charge row, kept in the row's tag.
 */
package app.bluetooth;

import android.widget.TextView;

/**
 * Holds the views of one charge row of ChargeListAdapter.
 */
public final class ChargeViewHolder {

    public TextView codeView, kindView, lineNumberView;
    public TextView amountView;
}
