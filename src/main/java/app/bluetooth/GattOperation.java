/*
 * Holds one queued GATT operation: a type code and a characteristic. The value is set only by the
 * second constructor, which always uses type 1; the first constructor leaves value null.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

// Queued GATT operation on a characteristic, with an optional value.
public final class GattOperation {
    public final byte[] value;
    public final BluetoothGattCharacteristic characteristic;
    public final int type;

    public GattOperation(int type, BluetoothGattCharacteristic characteristic) {
        this.type = type;
        this.characteristic = characteristic;
        this.value = null;
    }

    public GattOperation(BluetoothGattCharacteristic characteristic, byte[] data) {
        this.type = 1;
        this.characteristic = characteristic;
        this.value = data;
    }
}
