package app.bluetooth;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a detail row's views so that recycled rows skip findViewById.
 */
public final class ItemRowHolder {
    public ImageView icon;
    public TextView typeText;
    public TextView codeText;
    public TextView valueText;

    public ItemRowHolder() {
    }
}
