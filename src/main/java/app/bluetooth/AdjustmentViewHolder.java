/*
 * A plain holder whose four views AdjustmentListAdapter fills in mode 0 and keeps in the row's
 * tag.
 */
package app.bluetooth;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of one adjustment row (device_list_devices, on EditLineitem) so a recycled row
 * skips findViewById.
 */
public final class AdjustmentViewHolder {
    public TextView title;
    public TextView subtitle;
    public TextView detail;
    public ImageView icon;
}
