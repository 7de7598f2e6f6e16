/*
 * Four public view fields with no logic; each stays null until the code that inflates the row
 * assigns it.
 */
package app.bluetooth;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of a line item's detail row (list_row_details: one of its charges or
 * adjustments) so that recycled rows skip findViewById.
 */
public final class ItemDetailViewHolder {
    public ImageView icon;
    public TextView typeText;
    public TextView codeText;
    public TextView valueText;

    public ItemDetailViewHolder() {
    }
}
