/*
 * Adapts a list of Stop objects to an expandable list. Each stop is a group whose child count
 * comes from its addresses, but every child row is drawn from the stop's main contact. A group row
 * shows the name, the company, a status taken from pendingCount, a status icon and, when the
 * address is long enough, a route icon. Icon clicks go through StopClickListener to listener.
 */
package app.bluetooth;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltalia.android.VersatileDEX.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.ActivityEventHandler;

public final class StopListAdapter extends BaseExpandableListAdapter {

    public final LayoutInflater inflater;
    /**
     * Raw list whose elements must be Stop. StopListFragment.updateList replaces it with a route's
     * stops.
     */
    public List stops;

    /**
     * Group rows alternate between these two backgrounds by position unless the stop is flagged.
     */
    public final int [] bgRes = {R.drawable.danger, R.drawable.app_bg_fade};

    /**
     * Must be set before any icon is clicked, because StopClickListener calls it directly.
     */
    public ActivityEventHandler listener;

    public StopListAdapter(Context context, ArrayList<Stop> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        stops = items;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {

        // Returns the address object, although getChildView does not read it.
        return ((Stop)(this.stops.get(groupPosition))).addresses.get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewgroup) {
        StopAddressViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.stops_list_address_row, null);
            holder = new StopAddressViewHolder();
            holder.phoneView = (TextView) view.findViewById(R.id.txtAddrPhone);
            holder.addressView = (TextView) view.findViewById(R.id.txtGeneralAddress);
            holder.cityView = (TextView) view.findViewById(R.id.txtGeneralPhone);
            holder.callIcon = (ImageView) view.findViewById(R.id.iconCall);
            view.setTag(holder);
        } else {
            holder = (StopAddressViewHolder) view.getTag();
        }

        // Each child row repeats the parent stop's phone and address, whatever childPosition is.
        Stop stop = (Stop)getGroup(groupPosition);
        if (stop == null) {
            Log.e("vmsStopListViewAdapter", "getChildView.stop=null");
            return null;
        }

        ContactInfo ci = (stop).contact;

        // The "PH: " prefix is always shown, so an empty phone shows just the prefix.
        String phoneLine = "PH: ";
        if (ci.phone.length() > 0) phoneLine += ci.phone;

        holder.phoneView.setText(phoneLine);

        String addressLine = "";

        PostalAddress address = ci.address;
        // line1 wins when it is non-empty. Otherwise the street is used, followed by ", " and the
        // suburb when there is one, so street "Main St" with suburb "Northside" gives "Main St,
        // Northside".
        if (address.line1.length() > 0)
            addressLine = address.line1;
        else if (address.street.length() > 0) {
            addressLine = address.street;
            if (address.suburb.length() > 0) addressLine += ", " + address.suburb;
        }

        holder.addressView.setText(addressLine);

        String cityLine = "";
        // With no city the line stays empty, even if state and postcode are set. City "Town",
        // state "ST" and postcode "1234" give "Town, ST  1234", with two spaces before the
        // postcode.
        if (address.city.length() > 0) {
            cityLine = address.city;

            if (address.state.length() > 0) cityLine += ", " + address.state;
            if (address.postcode.length() > 0) cityLine += "  " + address.postcode;
        }

        holder.cityView.setText(cityLine);

        // Measured on the displayed strings, separators included, so "Town, ST  1234" (14
        // characters) passes the city test.
        if (holder.addressView.getText().length() > 6 && holder.cityView.getText().length() > 10) {
            holder.callIcon.setImageResource(R.drawable.icon_call);
            holder.callIcon.setOnClickListener(new StopClickListener(this, groupPosition, 1));
            holder.callIcon.setVisibility(View.VISIBLE);
        } else {
            holder.callIcon.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        return ((Stop)(this.stops.get(groupPosition))).addresses.size();
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return this.stops.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return this.stops.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewgroup) {

        // The stop is looked up before any view is inflated, so a null stop returns without
        // building a row.
        Stop stop = (Stop)getGroup(groupPosition);
        if (stop == null) {
            Log.e("vmsStopListViewAdapter", "getGroupView.stop=null");
            return null;
        }

        StopViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.stops_list_stop_row, null);
            holder = new StopViewHolder();
            holder.nameView = view.findViewById(R.id.txtStopTitle);
            holder.subtitleView = view.findViewById(R.id.txtStopSubtitle);
            holder.statusView = view.findViewById(R.id.txtStopStatus);
            holder.actionIcon = view.findViewById(R.id.iconRoute);
            holder.statusIcon = view.findViewById(R.id.iconStatus);
            view.setTag(holder);
        } else {
            holder = (StopViewHolder) view.getTag();
        }

        ContactInfo ci = stop.contact;
        if(ci.name.length() > 0) {
            holder.nameView.setText(ci.name);
        }
        if(ci.company.length() > 0) {
            holder.subtitleView.setText(ci.company);
        }

        String text = "";

        // Status text follows pendingCount: 0 gives "pending", 1 gives "in progress..", 2 gives
        // "complete", and any other value gives an empty label.
        switch(stop.pendingCount) {

            case 0:
                text = "pending";
                break;
            case 1:
                text = "in progress..";
                break;
            case 2:
                text = "complete";
                break;
            default:
                break;
        }
        holder.statusView.setText(text);
        // Only pendingCount 2 gets the invoices icon, and every other value gets the map pin.
        if (stop.pendingCount == 2) {
            holder.statusIcon.setImageResource(R.drawable.icon_invoices);
        } else {
            holder.statusIcon.setImageResource(R.drawable.icon_map_pin);
        }

        // Unlike the child row, this counts raw part lengths without separators. line1 counts only
        // when it is longer than 6, and otherwise street and suburb count even if line1 is
        // non-empty.
        int len = 0;

        PostalAddress address = ci.address;
        if (address.line1.length() > 6) len += address.line1.length();
        else {
            if (address.street.length() > 0) {
                len += address.street.length();
                if (address.suburb.length() > 0)
                    len += address.suburb.length();
            }
        }

        boolean showIcon = (len > 6);

        len = 0;
        // State counts only after a city, and postcode only after a state. With street "Main St"
        // (7) the first test passes, but city "Town" (4), state "ST" (2) and postcode "1234" (4)
        // total 10, which is not more than 10, so no route icon appears.
        if (showIcon) {

            if (address.city.length() > 0) {
                len += address.city.length();
                if (address.state.length() > 0) {
                    len += address.state.length();
                    if (address.postcode.length() > 0) len += address.postcode.length();
                }
            }
            showIcon = (len > 10);
        }

        if (showIcon) {
            holder.actionIcon.setOnClickListener(new StopClickListener(this, groupPosition, 0));
            holder.actionIcon.setImageResource(R.drawable.icon_route);
        } else {
            // A reused row drops the icon and listener it showed for another stop.
            holder.actionIcon.setOnClickListener(null);
            holder.actionIcon.setImageDrawable(null);
        }

        // A flagged stop's highlight replaces the alternating background.
        if (stop.flagged) {
            view.setBackgroundResource(R.drawable.highlight);
        } else {
            // Even positions get bgRes[0] and odd positions get bgRes[1].
            view.setBackgroundResource(bgRes[groupPosition % bgRes.length]);
        }
        return view;
    }

    @Override
    public final boolean hasStableIds() {
        // Ids are positions, which shift whenever the stops list changes.
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows take no selection, and their only action is the call icon.
        return false;
    }
}
