/*
 * Turns each Charge into a list_item_with_total row. getView reuses the row's ChargeViewHolder
 * when a row is recycled, then sets the prefix and the CHARGE or ALLOWANCE tag taken from the
 * numeric code in values[1]. It then sets the amount from formatAmount, the code text and finally
 * the alternating background. showPrefix is fixed at construction and applies to every row.
 */
package app.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peltalia.android.VersatileDEX.R;

import java.util.ArrayList;

/**
 * Adapter over Charge items. Each row shows an optional line-number prefix, a CHARGE or ALLOWANCE
 * tag, the formatted amount and the code, on alternating backgrounds.
 */
public final class ChargeListAdapter extends ArrayAdapter {
  public final Context context;
  public final int layoutRes;
  /**
   * When false, the prefix view is cleared to empty text, so a recycled row never shows an old
   * number.
   */
  public final boolean showPrefix;
  public final int[] itemBackgrounds = { R.color.row_bkg_light, R.color.row_bkg_dark };

  public ChargeListAdapter(Context context, ArrayList items, boolean drawPrefix) {
    super(context, R.layout.list_item_with_total, items);
    this.context = context;
    this.layoutRes = R.layout.list_item_with_total;
    this.showPrefix = drawPrefix;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater;
    ChargeViewHolder holder;
    final Charge charge = (Charge) getItem(position);

    // A null item returns convertView unchanged, which may itself be null.
    if (charge != null) {
      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // Recycled rows reuse the holder kept in the view tag, so the findViewById lookups run only
      // once per inflated view.
      if (convertView == null) {
        convertView = inflater.inflate(layoutRes, null);
        holder = new ChargeViewHolder();
        holder.lineNumberView = convertView.findViewById(R.id.valueLabel);
        holder.kindView = convertView.findViewById(R.id.totalLabel);
        holder.codeView = convertView.findViewById(R.id.itemLabel);
        holder.amountView = convertView.findViewById(R.id.itemNote);

        convertView.setTag(holder);
      } else {
        holder = (ChargeViewHolder)convertView.getTag();
      }

      // With lineNumberText "3", the prefix reads "3]".
      if (showPrefix) holder.lineNumberView.setText(charge.lineNumberText+"]");
      else holder.lineNumberView.setText("");

      // values[1] must hold an integer, or parseInt throws NumberFormatException. Codes above 499
      // show CHARGE; 499 and below, including negatives, show ALLOWANCE.
      if (Integer.parseInt(charge.values[1]) > 499) holder.kindView.setText("CHARGE");
      else holder.kindView.setText("ALLOWANCE");
      holder.amountView.setText(charge.formatAmount());
      // values[1] is shown raw after CODE:; for example, "500" shows "CODE:500" and also the
      // CHARGE tag, since 500 is above 499.
      holder.codeView.setText("CODE:"+charge.values[1]);

      // Two colours alternate by position: row 0 is light, row 1 dark, row 2 light.
      int index = position % itemBackgrounds.length;
      convertView.setBackgroundResource(itemBackgrounds[index]);
    }
    return convertView;
  }
}
