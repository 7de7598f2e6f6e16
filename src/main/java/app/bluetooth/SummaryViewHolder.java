package app.bluetooth;

import android.widget.TextView;

/**
 * Holds the label, value, total and note views of one summary row.
 */
public final class SummaryViewHolder {

    public TextView labelView, valueView, totalView;
    public TextView noteView;
}
