package app.bluetooth;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * This holds one row's views. Every field stays null until assigned.
 */
public final class ItemViewHolder {
  public TextView nameView;
  public TextView priceView;
  public TextView qtyView;
  public ImageView iconView;
  public TextView totalView;

  public ItemViewHolder() {
  }
}
