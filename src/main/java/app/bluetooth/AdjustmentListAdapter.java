/*
 * Binds ItemAdjustment rows to one of two row layouts, chosen once by mode. The constructor fixes
 * the layout for both ArrayAdapter and layoutId. getView inflates layoutId only when no row is
 * recycled, keeps a view holder in the row's tag and refills every shown field on each call. Mode
 * 0 shows the type label, status and bracketed extra info, and other modes add a padded line
 * number. Both modes colour rows alternately and hide the icon of disabled items.
 */
package app.bluetooth;

import util.AppLog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peltalia.android.VersatileDEX.R;

import java.util.ArrayList;

/**
 * Shows ItemAdjustment rows. Mode 1 inflates adjustment_item; every other mode inflates
 * device_list_devices.
 */
public final class AdjustmentListAdapter extends ArrayAdapter {
    public final Context context;
    /**
     * Two background colour ids, indexed by position modulo 2.
     */
    public final int[] colors;
    public final int layoutId;
    /**
     * The constructor tests it against 1 and getView tests it against 0.
     */
    public final int mode;

    public AdjustmentListAdapter(Context context, ArrayList items, int mode) {
        // The layout passed to super and layoutId must agree. Both branches use the same two
        // colours.
        super(context, mode == 1 ? R.layout.adjustment_item : R.layout.device_list_devices, items);
        this.mode = mode;
        // The switch repeats the layout choice made in the super call; the branches differ in
        // nothing else.
        switch (mode) {
            case 1:
                this.colors = new int[]{R.color.alernate_background1, R.color.alernate_background2};
                this.context = context;
                this.layoutId = R.layout.adjustment_item;
                return;
            default:
                this.colors = new int[]{R.color.alernate_background1, R.color.alernate_background2};
                this.context = context;
                this.layoutId = R.layout.device_list_devices;
                return;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Mode 0 fills AdjustmentViewHolder. Every other mode, including 1, fills
        // InvoiceAdjustmentViewHolder.
        switch (mode) {
            case 0:
                // getItem reads the list passed to the constructor; the cast assumes every element
                // is an ItemAdjustment.
                ItemAdjustment item = (ItemAdjustment) getItem(position);
                if (item != null) {
                    // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
                    AdjustmentViewHolder holder;//device_list_devices.xml
                    // The holder lives in the view's tag. A recycled view must come from an
                    // adapter of the same mode, or the cast fails.
                    if (convertView == null) {
                        // Inflated with a null parent, so the layout parameters on the row's XML
                        // root are not applied.
                        convertView = inflater.inflate(layoutId, null);
                        holder = new AdjustmentViewHolder();
                        holder.title = convertView.findViewById(R.id.textViewTitle);
                        holder.subtitle = convertView.findViewById(R.id.textViewSubTitle);
                        holder.detail = convertView.findViewById(R.id.textViewComPort);
                        holder.icon = convertView.findViewById(R.id.imageView100);
                        convertView.setTag(holder);
                    } else {
                        holder = (AdjustmentViewHolder) convertView.getTag();
                    }
                    // The title comes from AppLog.typeLabel applied to the numeric type; the
                    // detail is built by AppLog.concat from "(", extraInfo and ")".
                    holder.title.setText(AppLog.typeLabel(item.type));
                    holder.subtitle.setText(item.status);
                    holder.detail.setText(AppLog.concat(new StringBuilder("("), item.extraInfo, ")"));
                    // INVISIBLE keeps the icon's space, so row layout does not shift.
                    holder.icon.setVisibility(item.enabled ? View.VISIBLE : View.INVISIBLE);
                    // Even positions get the first colour and odd positions the second.
                    convertView.setBackgroundResource(colors[position % colors.length]);
                    break;
                }
                // A null item leaves convertView as it was given.
                break;
            default:
                // Same steps as mode 0 with the other holder, plus the line number column.
                ItemAdjustment item2 = (ItemAdjustment) getItem(position);
                if (item2 != null) {
                    LayoutInflater inflater2 = (LayoutInflater) context.getSystemService("layout_inflater");
                    InvoiceAdjustmentViewHolder holder;  //ajustment_item.xml
                    if (convertView == null) {
                        convertView = inflater2.inflate(layoutId, null);
                        holder = new InvoiceAdjustmentViewHolder();
                        holder.lineNumberView = convertView.findViewById(R.id.AdjustmentItemNez);
                        holder.typeView = convertView.findViewById(R.id.textViewPrice);
                        holder.statusView = convertView.findViewById(R.id.textViewQTY);
                        holder.extraInfoView = convertView.findViewById(R.id.textViewTotal);
                        holder.iconView = convertView.findViewById(R.id.imageViewAdjustmentIcon);
                        convertView.setTag(holder);
                    } else {
                        holder = (InvoiceAdjustmentViewHolder) convertView.getTag();
                    }
                    // "%3s" left-pads to width 3: "7" becomes "  7" and then "  7]". Longer values
                    // are not cut.
                    String text = String.format("%3s", item2.lineNumber);
                    holder.lineNumberView.setText(text + "]");
                    holder.typeView.setText(AppLog.typeLabel(item2.type));
                    holder.statusView.setText(item2.status);
                    holder.extraInfoView.setText(AppLog.concat(new StringBuilder("("), item2.extraInfo, ")"));
                    holder.iconView.setVisibility(item2.enabled ? View.VISIBLE : View.INVISIBLE);
                    convertView.setBackgroundResource(colors[position % colors.length]);
                    break;
                } else {
                    break;
                }
        }
        // A null item returns convertView untouched, which is null when no row was recycled.
        return convertView;
    }
}
