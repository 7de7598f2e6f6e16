/*
 * Holds the five views of one adjustment_item row, filled by AdjustmentListAdapter outside mode 0
 * and kept in the row's tag so recycled rows reuse them.
 */
package app.bluetooth;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * This holds the views of one adjustment row (adjustment_item, on ViewItemAdjustments, which lists
 * the adjustments of all the invoice's items). Every field stays null until assigned.
 */
public final class InvoiceAdjustmentViewHolder {
  public TextView lineNumberView;
  public TextView typeView;
  public TextView statusView;
  public ImageView iconView;
  public TextView extraInfoView;

  public InvoiceAdjustmentViewHolder() {
  }
}
