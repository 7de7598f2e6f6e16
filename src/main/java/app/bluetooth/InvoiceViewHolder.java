/*
 * Plain holder of four view references for an invoice group row; it has no logic, and each field
 * is null until the inflating code assigns it.
 */
package app.bluetooth;

import android.widget.ImageView;
import android.widget.TextView;

// Reusable row holder for group (invoice) entries within an expandable list.
public final class InvoiceViewHolder {
    /**
     * Views looked up once per inflated group row and kept in the row's tag.
     */
    public TextView title;
    public TextView subtitle;
    public TextView statusText;
    public ImageView statusIcon;
}
