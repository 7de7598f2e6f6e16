/*
 * Five public view fields with no logic; each is null until the inflating code assigns it.
 */
package app.bluetooth;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of a stop's group row. It is stored in the row tag for reuse.
 */
public final class StopViewHolder {

    public TextView nameView, subtitleView;
    public TextView statusView;
    public ImageView actionIcon, statusIcon;
}
