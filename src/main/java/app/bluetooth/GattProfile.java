/*
 * Holds one device's GATT services and characteristics as public, mutable fields with no logic, so
 * whatever code fills them must handle any field still being null.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public final class GattProfile {
    public BluetoothGattService batteryService;
    public BluetoothGattCharacteristic controlCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic batteryLevelCharacteristic;
    public BluetoothGattService genericAccessService;
    public BluetoothGattCharacteristic deviceNameCharacteristic;
    public BluetoothGattService deviceInfoService;
    public BluetoothGattCharacteristic serialNumberCharacteristic;
    /**
     * Kept as a plain string, apart from deviceNameCharacteristic; nothing here keeps the two in
     * step.
     */
    public String deviceName;
}
