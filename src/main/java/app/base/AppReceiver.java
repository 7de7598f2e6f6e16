/*
 * Routes every broadcast the app registers to one owner object, chosen by kind when the receiver
 * is built. Bluetooth link, discovery and bonding actions update flags on a BluetoothService and
 * become numbered events on its stateListener. USB permission answers set
 * UsbSerialService.permissionWaiting, and USB attach and detach connect or drop a DeviceLink. Scan
 * intents pass their data extra to a scan service's listener. The owner is cast for its kind on
 * each broadcast, so it must be the type that kind expects, or onReceive throws
 * ClassCastException.
 */
package app.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.bluetooth.BluetoothService;
import app.bluetooth.DeviceLink;
import app.bluetooth.UsbSerialService;

/**
 * The app's broadcast receiver; kind picks the owner it reports to: 1 BluetoothService (ACL,
 * discovery, bond and pairing-request actions), 2 MDex (USB permission), 3 SerialConnection and
 * 4 UsbSerialService (USB attach/detach, permission), 5 HoneywellScanService (scan data).
 */
public final class AppReceiver extends BroadcastReceiver {
    /**
     * Picks the branch in onReceive; values outside 1 to 5 are only logged.
     */
    public final int kind;
    public final Object owner;

    public AppReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every branch compares the action, so an intent without one is dropped before dispatch.
        if (action == null) {
            return;
        }
        switch (kind) {
            case 1:
                onBluetoothEvent((BluetoothService) owner, action, intent);
                break;
            case 2:
                // MDex's receiver: the answer to a permission request ends the request thread's wait.
                if ("com.peltalia.android.VersatileDEX.USB_PERMISSION".equals(action)) {
                    UsbSerialService.permissionWaiting = true;
                }
                break;
            case 3:
            case 4:
                // The permission answer is handled as in kind 2 and stops here; any other action
                // goes on to the cable checks.
                if ("com.peltalia.android.VersatileDEX.USB_PERMISSION".equals(action)) {
                    UsbSerialService.permissionWaiting = true;
                    break;
                }
                // A cable plugged in starts a connect; a cable pulled out drops the link.
                DeviceLink link = (DeviceLink) owner;
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    // Attach connects only when the link is not already connected, so a repeated
                    // attach broadcast starts no second connect.
                    if (!link.isConnected()) {
                        link.connect();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // Detach disconnects whatever the link's current state.
                    link.disconnect();
                }
                break;
            case 5:
                ((app.bluetooth.HoneywellScanService) owner).listener.onScanData(intent.getStringExtra("data"));
                break;
            default:
                Log.d("vmsReceiver", "onReceive." + kind + ":" + action);
                break;
        }
    }

    /**
     * Maps one Bluetooth broadcast onto the service. ACL actions set aclConnected, and discovery
     * actions emit events 20 to 22. Bond changes emit 10, 11, 12 or 14 and update bonding and
     * paired. Pairing requests emit 15 or 19 with the variant as the second argument. Unknown
     * actions do nothing.
     */
    private static void onBluetoothEvent(BluetoothService service, String action, Intent intent) {
        // Read once for all actions; discovery start and finish carry no device, so it is null
        // there, and only the bonded branch checks it.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                service.aclConnected.set(true);
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                service.aclConnected.set(false);
                // Runs on every ACL disconnect of any device, after the flag is cleared.
                BluetoothService.saveLinkTimestamp(false);
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                service.stateListener.onEvent(20, 0, null);
                break;
            case BluetoothDevice.ACTION_FOUND:
                service.stateListener.onEvent(21, 0, device);
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                service.stateListener.onEvent(22, 0, null);
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                // Example: bond BOND_NONE with previous BOND_BONDING gives event 14 and clears
                // bonding; BOND_NONE with previous BOND_NONE gives event 10 and leaves bonding and
                // paired untouched.
                if (bond == BluetoothDevice.BOND_BONDING) {
                    service.stateListener.onEvent(11, 0, device);
                } else if (bond == BluetoothDevice.BOND_BONDED) {
                    // The device being paired becomes the saved device of this transport.
                    if (device != null) {
                        service.saveDevice(device.getName(), device.getAddress(), null);
                    }
                    // Both flags change before the event, so a listener reacting to 12 already
                    // sees bonding false and paired true.
                    service.bonding.set(false);
                    service.paired.set(true);
                    service.stateListener.onEvent(12, 0, device);
                } else if (previous == BluetoothDevice.BOND_BONDING) {
                    service.bonding.set(false);
                    service.stateListener.onEvent(14, 0, device);
                } else {
                    service.stateListener.onEvent(10, 0, device);
                }
                break;
            case BluetoothDevice.ACTION_PAIRING_REQUEST:
                // -1 stands for a missing variant extra and is reported as event 19.
                int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
                // A PIN request goes to the screen, which asks the user; other variants only report.
                service.stateListener.onEvent(variant == BluetoothDevice.PAIRING_VARIANT_PIN ? 15 : 19, variant, device);
                break;
            default:
                break;
        }
    }
}
