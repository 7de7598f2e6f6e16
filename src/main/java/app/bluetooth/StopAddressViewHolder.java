/*
 * Four public view fields with no logic; each stays null until the inflating code assigns it.
 */
package app.bluetooth;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of a stop's child row. It is stored in the row tag for reuse.
 */
public final class StopAddressViewHolder {

    public TextView phoneView;
    public TextView addressView;
    public TextView cityView;
    public ImageView callIcon;
}
