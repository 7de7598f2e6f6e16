/*
 * Binds DiscoveredDevice entries to device_list_item rows, each showing the device's name and
 * address strings. getView inflates a row only when none is recycled. It keeps the two text views
 * in a holder in the row's tag and refills them on every call.
 */
package app.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peltalia.android.VersatileDEX.R;

import java.util.ArrayList;

/**
 * Shows DiscoveredDevice name and address rows in device_list_item.
 */
public final class DiscoveredDeviceAdapter extends ArrayAdapter {
    public final Context context;
    public final int layoutId;

    public DiscoveredDeviceAdapter(Context context, ArrayList devices) {
        super(context, R.layout.device_list_item, devices);
        this.context = context;
        this.layoutId = R.layout.device_list_item;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        DiscoveredDevice item = (DiscoveredDevice) getItem(position);
        // The inflater is fetched on every call, before the item is checked, so a null item still
        // gets an inflated row when none was recycled.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // Without an inflater, convertView is returned as given.
        if (inflater != null) {
            NameAddressViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, null);
                holder = new NameAddressViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.tvDevicesName);
                holder.address = (TextView) convertView.findViewById(R.id.tvDevicesAddress);
                convertView.setTag(holder);
            } else {
                holder = (NameAddressViewHolder) convertView.getTag();
            }
            // A null item leaves a recycled row showing its previous text.
            if (item != null) {
                // Only the stored strings are shown; the BluetoothDevice field is not read here.
                holder.name.setText(item.name);
                holder.address.setText(item.address);
            }
        }
        return convertView;
    }
}
