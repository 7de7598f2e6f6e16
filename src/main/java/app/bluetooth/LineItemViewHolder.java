/*
 * Nine public TextView fields with no logic; every field is null until the inflating code assigns
 * it.
 */
package app.bluetooth;

import android.widget.TextView;

/**
 * Caches the views of an item's group row. It is stored in the row tag for reuse.
 */
public final class LineItemViewHolder {

    public TextView lineNumberText, quantityText, unitText, packSizeText, codeText;
    public TextView priceText, amountText, shortDescriptionText, lineTotalText;
}
