package app.bluetooth;

import android.widget.TextView;

/**
 * Views of one device_list_item row, kept in the row's tag by DiscoveredDeviceAdapter.
 */
public final class NameAddressViewHolder {
    public TextView name;
    public TextView address;
}
