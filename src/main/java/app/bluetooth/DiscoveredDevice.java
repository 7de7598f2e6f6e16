/*
 * A plain record of one found Bluetooth device; all fields start null.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Pairs a Bluetooth device with its name and address strings.
 */
public final class DiscoveredDevice {

    public String name, address;
    public BluetoothDevice device;
}
