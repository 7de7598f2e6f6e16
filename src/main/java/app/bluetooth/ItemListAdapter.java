/*
 * Feeds an expandable Android list in which each top-level row shows one LineItem and each nested
 * row shows one of that item's charges or adjustments. The framework asks getGroupCount and
 * getChildrenCount for sizes, then calls getGroupView and getChildView for the visible rows. It
 * passes back recycled views whose tag holds a view holder, so the lookups by id run only once per
 * inflated view. Group rows also depend on the dexVersion setting, which is read each time a row
 * is drawn, and on the highlighted flag, which picks the row backgrounds.
 */
package app.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.R;

import util.AppLog;

import java.util.List;
import java.util.Locale;

/**
 * Groups are LineItems. With mode 0, children are the item's charges; otherwise they are
 * its adjustments. getChild, getChildrenCount and getChildView must all branch on mode the same way.
 */
public final class ItemListAdapter extends BaseExpandableListAdapter {

    public Context context;
    public LayoutInflater inflater;

    /**
     * Each element must be a LineItem, since every accessor casts it. The adapter keeps the
     * caller's list reference, so changes the caller makes to that list are seen on the next
     * render.
     */
    public List items;

    /**
     * When true, rows never get the last-item background variant; see the background choice in
     * getGroupView.
     */
    public boolean highlighted;
    public int mode;

    public ItemListAdapter(Context context, List items, int mode, boolean highlighted) {
        this.context = context;
        // The inflater is taken once from the context so that every getChildView and getGroupView
        // call can reuse it.
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.mode = mode;
        this.highlighted = highlighted;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        if((mode == 0))
        {
            return ((LineItem)this.items.get(groupPosition)).charges.get(childPosition);
        }
        else
        {
            return ((LineItem)this.items.get(groupPosition)).adjustments.get(childPosition);
        }
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are just child positions, so they are unique only within one group and shift when
        // children are added or removed.
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A view is inflated and its holder attached only when the framework has none to recycle;
        // later calls fetch the same holder from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_details, null);
            ItemDetailViewHolder holder = new ItemDetailViewHolder();
            holder.icon = convertView.findViewById(R.id.ItemRowStatus);
            holder.typeText = convertView.findViewById(R.id.detail_text_1);
            holder.codeText = convertView.findViewById(R.id.detail_text_2);
            holder.valueText = convertView.findViewById(R.id.detail_text_3);
            convertView.setTag(holder);
        }

        ItemDetailViewHolder holder = (ItemDetailViewHolder)convertView.getTag();

        // When the group has no children, the holder is left as it is and the new or recycled view
        // is returned unchanged.
        int childCount = this.getChildrenCount(groupPosition);
        if(childCount > 0)
        {
            if((mode == 0))
            {
                final Charge charge = (Charge)(this.getChild(groupPosition, childPosition));

                holder.icon.setVisibility(View.INVISIBLE);

                // A taxable charge is labeled DEBIT and any other charge CREDIT.
                holder.typeText.setText(charge.taxable ? "DEBIT" : "CREDIT");

                // Shows the second entry of the charge's values array after a CODE: prefix, so
                // that array must have at least two entries.
                holder.codeText.setText("CODE:" + charge.values[1]);

                holder.valueText.setText(charge.formatAmount());
            }
            else
            {
                ItemAdjustment adjustment = (ItemAdjustment)this.getChild(groupPosition, childPosition);

                // Visibility is set in both cases because a recycled row may carry the opposite
                // state from an earlier child.
                holder.icon.setVisibility((adjustment.enabled ? View.VISIBLE : View.INVISIBLE));

                holder.typeText.setText(AppLog.typeLabel(adjustment.type));

                holder.codeText.setText(adjustment.status);

                // extraInfo is passed as the single format argument of the settings_prop_text
                // string resource.
                String tmp = this.context.getString(R.string.settings_prop_text, new Object[] { adjustment.extraInfo });
                holder.valueText.setText(tmp);
            }
        }
        return convertView;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // This must pick the same list as getChild; otherwise the framework would ask getChild for
        // positions past the end of the list it actually reads.
        int pos = 0;
        if((mode == 0))
        {
            pos = ((LineItem)this.items.get(groupPosition)).charges.size();
        }
        else
            pos = (((LineItem)this.items.get(groupPosition)).adjustments.size());
        return pos;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return this.items.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return this.items.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LineItem item = (LineItem)this.items.get(groupPosition);
        LineItemViewHolder holder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.product_row_pager, null);
            holder = new LineItemViewHolder();
            holder.lineNumberText = convertView.findViewById(R.id.text_name);
            holder.quantityText = convertView.findViewById(R.id.text_qty);
            holder.unitText = convertView.findViewById(R.id.entry_mode);
            holder.packSizeText = convertView.findViewById(R.id.pack_size);
            holder.codeText = convertView.findViewById(R.id.text_code);
            holder.priceText = convertView.findViewById(R.id.text_price);
            holder.amountText = convertView.findViewById(R.id.text_amount);
            holder.shortDescriptionText = convertView.findViewById(R.id.text_memo1);
            holder.lineTotalText = convertView.findViewById(R.id.line_number);

            convertView.setTag(holder);

        } else {
            holder = (LineItemViewHolder)convertView.getTag();
        }
        // Every field is set on each call, whether the view is new or recycled, so no text from an
        // earlier item can stay on the row.
        holder.lineNumberText.setText(item.lineNumberText);
        holder.quantityText.setText(item.getQuantityText());
        holder.unitText.setText(item.unitCode);
        holder.packSizeText.setText(item.packSizeText);

        // unit index 8 shows no unit total; unit index 1 counts packs
        int qty = 0;
        // For example, quantity 3 with unit index 1, packSize 12 and packCount 2 gives 3 * 12 * 2
        // = 72. With packCount 0 it gives 36, and with packSize 0 the pack count is ignored and
        // the total stays 3.
        StringBuilder sb = new StringBuilder();
        if(item.unitMeasureIndex != 8) {
            qty = item.quantity;
            if(item.unitMeasureIndex == 1) {
                if(item.packSize > 0) {
                    qty *= item.packSize;
                    if(item.packCount > 0)
                        qty *= item.packCount;
                }
            }
        }
        sb.append(qty);
        holder.lineTotalText.setText(sb.toString());

        // Chooses the code column. For "CA" (case-insensitive) with profile 5010, it shows
        // caseCode, or else gtin. For "CA" otherwise, it shows caseUpc, or else
        // upc. For other units with profile 5010, it shows gtin, or else upc.
        // Otherwise it shows upc. The fields tested with isEmpty must be non-null.
        boolean bCS = item.unitCode.equalsIgnoreCase("CA");
        // Because the setting is read on every call, changing it affects the rows drawn after the
        // change. For example, unit "ca" with version 5010 and an empty caseCode shows gtin, even
        // when gtin is empty too.
        boolean bSwap = (APP.settingsManager.dexVersion == 5010);
        if(bCS) {
            if(bSwap) {
                if (!item.caseCode.isEmpty()) {
                    holder.codeText.setText(item.caseCode);
                } else
                    holder.codeText.setText(item.gtin);
            } else if (!item.caseUpc.isEmpty()) {
                holder.codeText.setText(item.caseUpc);
            } else
                holder.codeText.setText(item.upc);
        }
        else {
            if (bSwap) {
                if (!item.gtin.isEmpty()) {
                    holder.codeText.setText(item.gtin);
                } else
                    holder.codeText.setText(item.upc);
            } else
                holder.codeText.setText(item.upc);
        }
        holder.priceText.setText(item.formattedPrice);
        double amount = item.getTotal();
        // Locale.US keeps a period as the decimal separator whatever the device locale; a total of
        // 12.5 shows as 12.5000.
        holder.amountText.setText(String.format(Locale.US, "%.4f", amount));
        holder.shortDescriptionText.setText(item.shortDescription);


        // Every branch below sets a background, because a recycled row would otherwise keep its
        // old one. Rows with children use the l1 and l2 styles and rows without children use the
        // plain styles. The last-row variant (l1, or list_item_style_last_item) is used only when
        // the row is the final group and highlighted is false.
        boolean isLast = (this.items.size() == (groupPosition + 1));
        boolean expandable = (this.getChildrenCount(groupPosition) > 0);
        if(expandable) {
            if(highlighted)
                convertView.setBackgroundResource(R.drawable.list_item_style_l2);
            else {
                if(isLast)
                    convertView.setBackgroundResource(R.drawable.list_item_style_l1);
                else
                    convertView.setBackgroundResource(R.drawable.list_item_style_l2);
            }
        }
        else {
            if(highlighted)
                convertView.setBackgroundResource(R.drawable.list_item_style);
            else {
                if(isLast)
                    convertView.setBackgroundResource(R.drawable.list_item_style_last_item);
                else
                    convertView.setBackgroundResource(R.drawable.list_item_style);
            }
        }
        return convertView;
    }

    @Override
    public final boolean hasStableIds() {
        // False because group and child ids are positions, which change whenever items move.
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are display-only, so none of them can be selected.
        return false;
    }

}
