/*
 * Presents a stop's invoices as expandable groups whose children are each invoice's extras, read
 * as Charge objects. Every count and lookup reads items directly, so positions must be valid
 * indexes into it and into each invoice's extras. getGroupView sets the title, date, status label,
 * icon and colour for each invoice status, plus a long-click listener on the icon. It also sets a
 * background that depends on whether the row is last. getChildView shows a charge's DEBIT or
 * CREDIT label, code text and formatted amount.
 */
package app.bluetooth;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import app.ui.ActivityEventHandler;

// Expandable adapter listing a stop's invoices with their charges.
public final class InvoiceListAdapter extends BaseExpandableListAdapter {

    public final LayoutInflater inflater;
    /**
     * Not final, and read fresh by every method, so assigning a new list changes what later calls
     * report.
     */
    public List items;

    public static final int DEFAULT_VALUE = 0;
    public final Context context;
    public final boolean alternateRows;
    /**
     * Fixed drawable ids: readyIcon serves status 0 and 2, pendingIcon serves status 1, and
     * unknownIcon serves every other status.
     */
    public final int unknownIcon;
    public final int readyIcon;
    public final int pendingIcon;

    public ActivityEventHandler listener;

    /**
     * Groups are the stop's invoices and children are each invoice's extras; items refers to the
     * stop's own list, not a copy.
     */
    public InvoiceListAdapter(Context ctx, Stop stop, boolean alt) {
        this.context = ctx;
        // Same key as Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater) ctx.getSystemService("layout_inflater");
        this.items = stop.invoices;
        this.alternateRows = alt;
        this.unknownIcon = 2131230941;
        this.readyIcon = 2131230950;
        this.pendingIcon = 2131230948;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // List.get throws IndexOutOfBoundsException for a position outside items or outside that
        // invoice's extras.
        return ((Invoice) this.items.get(groupPosition)).extras.get(childPosition);
    }

    /**
     * Ids are plain positions; hasStableIds returns false, so the list does not keep them across
     * data changes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (long) childPosition;
    }

    @Override
    //retrieve child's view
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = convertView;
        InvoiceChargeViewHolder holder;
        // Only new rows are inflated and wired; recycled rows take the holder from their tag, so
        // every shown field is set again below.
        if (rowView == null) {
            // Inflated with a null parent, so the layout parameters on the row's XML root are not
            // applied.
            rowView = this.inflater.inflate(2131492921, (ViewGroup) null);
            holder = new InvoiceChargeViewHolder();
            holder.icon = (ImageView) rowView.findViewById(2131296472);
            holder.typeLabel = (TextView) rowView.findViewById(2131296699);
            holder.amountText = (TextView) rowView.findViewById(2131296700);
            holder.descriptionText = (TextView) rowView.findViewById(2131296701);
            rowView.setTag(holder);
            // One click listener per inflated row, kept across rebinds.
            rowView.setOnClickListener(new NoOpClickListener());
        } else {
            holder = (InvoiceChargeViewHolder) rowView.getTag();
        }
        // getChild is called only when the group has extras; an empty group leaves the row's
        // fields as they were.
        if (getChildrenCount(groupPosition) > 0) {
            Charge charge = (Charge) getChild(groupPosition, childPosition);
            // 4 is View.INVISIBLE: the icon keeps its space but is not drawn.
            holder.icon.setVisibility(4);
            // taxable true shows DEBIT, false shows CREDIT.
            holder.typeLabel.setText(charge.taxable ? "DEBIT" : "CREDIT");

            // Only values[1] goes into the format string.
            Object[] formatArgs = new Object[]{charge.values[1]};
            // The code in values[1] is formatted into a string resource, so values needs at least
            // two elements.
            String label = this.context.getString(2131755079, formatArgs);
            holder.amountText.setText(label);
            holder.descriptionText.setText(charge.formatAmount());
        }
        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Requires every invoice's extras to be non-null.
        return ((Invoice) this.items.get(groupPosition)).extras.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // An empty list gives no groups, so no group or child view is requested.
        return this.items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    //retrieve group's view
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView = convertView;
        InvoiceViewHolder holder;
        if (rowView == null) {
            rowView = this.inflater.inflate(2131492924, (ViewGroup) null);
            holder = new InvoiceViewHolder();
            holder.title = (TextView) rowView.findViewById(2131296458);
            holder.subtitle = (TextView) rowView.findViewById(2131296457);
            holder.statusText = (TextView) rowView.findViewById(2131296459);
            holder.statusIcon = (ImageView) rowView.findViewById(2131296460);
            rowView.setTag(holder);
        } else {
            holder = (InvoiceViewHolder) rowView.getTag();
        }
        // Fields are set on every bind, because a recycled row still shows the previous group's
        // values.
        Invoice invoice = (Invoice) this.items.get(groupPosition);
        holder.title.setText(invoice.name);
        holder.subtitle.setText(invoice.date);
        // Status 3 falls to the default branch here but also gets its own background below.
        switch (invoice.status) {
            case 0:
                // An unsent invoice with extras is labelled with adjustments and shown red;
                // without extras it is dark gray.
                String statusLabel = invoice.extras.isEmpty()
                        ? "UNSENT"
                        : "UNSENT, with Adj's";
                holder.statusText.setText(statusLabel + ", ready to SEND...");
                holder.statusIcon.setImageResource(this.readyIcon);
                holder.statusText.setTextColor(invoice.extras.isEmpty() ? Color.DKGRAY : Color.RED);
                break;
            case 1:
                // Status 1 takes its label from a string resource, not a literal.
                holder.statusText.setText(2131755120);
                holder.statusIcon.setImageResource(this.pendingIcon);
                holder.statusText.setTextColor(Color.BLUE);
                break;
            case 2:
                // The flag is true as soon as any item has non-empty adjustments. If none do, it
                // equals invoice.hasItems(). Items with adjustments {[], [x]} give true.
                boolean hasUnresolved = false;
                Iterator<LineItem> unresolvedSet = invoice.items.iterator();
                while (true) {
                    if (unresolvedSet.hasNext()) {
                        LineItem item = unresolvedSet.next();
                        if (!item.adjustments.isEmpty()) {
                            hasUnresolved = true;
                            break;
                        }
                    } else if (!invoice.hasItems()) {
                        hasUnresolved = false;
                        break;
                    } else {
                        hasUnresolved = true;
                        break;
                    }
                }
                // Example: two items whose adjustments are both empty, with hasItems() true, give
                // "RECEIVED, with Adj's, ready to SEND..." in red.
                String receivedStatus = (hasUnresolved ? "RECEIVED, with Adj's" : "RECEIVED") + ", ready to SEND...";
                holder.statusText.setText(receivedStatus);
                holder.statusIcon.setImageResource(this.readyIcon);
                // Blue only when nothing is unresolved and statusDetail is not 1; otherwise red.
                holder.statusText.setTextColor(!hasUnresolved && invoice.statusDetail != 1 ? Color.BLUE : Color.RED);
                break;
            default:
                holder.statusText.setText(2131755063);
                holder.statusIcon.setImageResource(this.unknownIcon);
                holder.statusText.setTextColor(-12303292 /*DKGRAY*/);
                break;
        }
        getChildrenCount(groupPosition);
        // A fresh listener on every bind, so a recycled row always reports its current group
        // position.
        holder.statusIcon.setOnLongClickListener(new InvoiceLongClickListener(this, groupPosition));
        // True only for the final group; with alternateRows, rows other than status 3 get one
        // background whether last or not.
        boolean last = this.items.size() == groupPosition + 1;
        // Status 3 picks between two backgrounds by last and ignores alternateRows; other statuses
        // use the last-row background only when alternateRows is false.
        if (invoice.status == 3) {
            rowView.setBackgroundResource(last ? 2131230845 : 2131230844);
        } else {
            if (this.alternateRows) {
                rowView.setBackgroundResource(2131230850);
            } else {
                // Example: with three invoices and alternateRows false, group 2 is last and gets
                // the last-row background, while groups 0 and 1 get the other.
                rowView.setBackgroundResource(last ? 2131230851 : 2131230850);
            }
        }
        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg1, int arg2) {
        // The list cannot select child rows, though each still has the click listener set in
        // getChildView.
        return false;
    }

}
