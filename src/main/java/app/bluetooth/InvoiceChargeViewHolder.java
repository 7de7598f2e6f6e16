/*
 * A plain holder for the icon and three text views of one charge child row in InvoiceListAdapter.
 */
package app.bluetooth;

import android.widget.ImageView;
import android.widget.TextView;

// Reusable row holder for child entries within an expandable list.
public final class InvoiceChargeViewHolder {
    /**
     * Views looked up once per inflated child row and kept in the row's tag.
     */
    public ImageView icon;
    public TextView typeLabel;
    public TextView amountText;
    public TextView descriptionText;
}
