package app.bluetooth;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of one device row so a recycled row skips findViewById.
 */
public final class DeviceItemViewHolder {
    public TextView title;
    public TextView subtitle;
    public TextView detail;
    public ImageView icon;
}
