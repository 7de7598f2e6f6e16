package app.bluetooth;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of a stop's child row. It is stored in the row tag for reuse.
 */
public final class StopAddressViewHolder {

    public TextView nameView;
    public TextView addressView;
    public TextView phoneView;
    public ImageView callIcon;
}
