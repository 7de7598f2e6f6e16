/*
 * Turns Bluetooth service events into updates on the discovery screen it holds. onEvent first
 * drops any event while the screen is paused or finishing, then dispatches on the event code. A
 * found device is filtered by name prefix, communications mode and device type, then added as a
 * new row or used to refresh an existing one. Scan end, bond results, PIN requests and reset
 * requests drive the screen's dialogs, result code and bonding flag. onCancel runs when the
 * pairing progress dialog is cancelled; it clears a stored preference and the discoverer's bonding
 * flag, and shares state with onEvent only through the screen object.
 */
package app.bluetooth;

import util.AppLog;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.widget.Toast;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.BthDiscovery;
import com.peltalia.android.VersatileDEX.R;

import java.util.Iterator;

public final class DiscoveryEventHandler implements BluetoothEventListener, CancelCallback {
    /**
     * Set once in the constructor; every handler below reads and updates this screen's fields and
     * calls its methods.
     */
    public final BthDiscovery discovery;

    public DiscoveryEventHandler(BthDiscovery activity) {
        this.discovery = activity;
    }

    /**
     * Clears the stored "bt_disc_pd_showing" preference and the discoverer's bonding flag. It
     * leaves the screen's own bonding field as it is; onEvent codes 9, 10 and 20 and the click
     * listener manage that one.
     */
    @Override
    public void onCancel(int tag) {
        BthDiscovery btactivity = this.discovery;
        Log.d("acmeBthDiscovery", "handleProgressCancelEvent");
        AppLog.putBoolean(APP.prefs, "bt_disc_pd_showing", false);
        Log.d("acmeBthService", "cancelPairing");
        btactivity.discoverer.bonding.set(false);
    }

    @Override
    public void onEvent(int event, int arg1, Object obj) {
        // Serves as a log prefix and stays empty, except in code 9, where it is reused to carry
        // the reset detail text.
        String logsig = "";

        BthDiscovery btactivity = this.discovery;
        // The three guards run in order. A paused screen drops the event with a warning, and a
        // finishing activity drops it silently. If the screen's own finishing flag is set, the
        // progress dialog is hidden before the event is dropped.
        if (btactivity.paused) {
            Log.w("acmeBthDiscovery", logsig + "onServiceEvent.ACTIVITY_PAUSED.ignore");
            return;
        }
        if (btactivity.isFinishing()) {
            return;
        }
        if (btactivity.finishing) {
            btactivity.hideProgressDialog();
            return;
        }
        BluetoothDevice btdevice;

        switch (event) {
            case 21: { // DISCOVERY_FOUND
                if (obj == null) {
                    Log.e("acmeBthDiscovery", logsig + "handleServiceEvent.DISCOVERY_FOUND.obj.null");
                    return;
                }
                btdevice = (BluetoothDevice) obj;
                String deviceName;
                // getName may throw; its message is then logged and shown as a toast, and the
                // device is skipped. A null name becomes "", so the prefix checks below never see
                // null.
                try {
                    deviceName = btdevice.getName();
                    if (deviceName == null) {
                        deviceName = "";
                    }
                } catch (Exception exc1) {
                    String name = exc1.getMessage();
                    Log.e("acmeBthDiscovery", logsig + "handleDiscoveryFound.exception:" + name);
                    Toast.makeText(btactivity, name, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The address is the key for seenDevices and for matching existing rows.
                // Concatenating with "" gives "null" for a null address instead of throwing.
                String deviceTag = "" + btdevice.getAddress();
                int type = btdevice.getType();
                // Names with these three prefixes are dropped in every mode. In mode 5, only names
                // starting with "XX" go on.
                if (deviceName.startsWith("Wind") || deviceName.startsWith("Roku") || deviceName.startsWith("App")) {
                    return;
                }
                if (btactivity.commsMode == 5 && !deviceName.startsWith("XX")) {
                    return;
                }
                // Mode 4 needs LE or dual plus one of the listed prefixes. Other modes need
                // classic or dual, except names starting with "DX30", which pass whatever their
                // type.
                if (btactivity.commsMode == 4) {
                    // Example: in mode 4, an LE device named "Gimme 2" passes. A classic device
                    // with that name returns here, and so does an LE device named "Foo".
                    if ((type != BluetoothDevice.DEVICE_TYPE_LE && type != BluetoothDevice.DEVICE_TYPE_DUAL) || !(deviceName.startsWith("DEXAdapter") || deviceName.startsWith("Gimme") || deviceName.startsWith("Blu") || deviceName.startsWith("BLU") || deviceName.startsWith("VMS") || deviceName.startsWith("DX31") || deviceName.startsWith("DSD-") || deviceName.startsWith("DB9"))) {
                        return;
                    }
                } else if (!deviceName.startsWith("DX30")) {
                    if (type != BluetoothDevice.DEVICE_TYPE_CLASSIC && type != BluetoothDevice.DEVICE_TYPE_DUAL) {
                        Log.w("acmeBthDiscovery", logsig + "handleDiscoveryFound.ignore.type-not-classic:" + deviceName + ", type:" + type);
                        return;
                    }
                    if (!deviceName.startsWith("Blu")) {
                        // result is not used
                        deviceName.startsWith("BLU");
                    }
                }
                // add returns true only the first time an address is seen. A new address then
                // becomes one new row, even with an empty name, and the status text changes. A
                // repeat falls through to refresh its row.
                if (btactivity.seenDevices.add(deviceTag)) {
                    DiscoveredDevice discoveredDevice = new DiscoveredDevice();
                    discoveredDevice.name = deviceName;
                    discoveredDevice.address = "" + btdevice.getAddress();
                    discoveredDevice.device = btdevice;
                    btactivity.deviceAdapter.add(discoveredDevice);
                    btactivity.deviceAdapter.notifyDataSetChanged();
                    btactivity.statusText.setText(btactivity.getString(R.string.test_device));
                    return;
                }
                // A repeat sighting without a name leaves the stored row untouched, so an empty
                // name never overwrites a name found earlier.
                if (deviceName.isEmpty()) {
                    return;
                }
                // Looks for the row with this address and replaces its name and device.
                // lastMessage holds the last address logged, so consecutive updates for one device
                // log once. If no row matches, nothing changes.
                Iterator iterator = btactivity.deviceItems.iterator();
                while (iterator.hasNext()) {
                    DiscoveredDevice discoveredDevice = (DiscoveredDevice) iterator.next();
                    if (discoveredDevice.address.equals(deviceTag)) {
                        if (!deviceTag.equals(btactivity.lastMessage)) {
                            Log.i("acmeBthDiscovery", logsig + "handleDiscoveryFound.BDA updated:" + deviceName + " [" + deviceTag + "]");
                            btactivity.lastMessage = deviceTag;
                        }
                        discoveredDevice.name = deviceName;
                        discoveredDevice.device = btdevice;
                        btactivity.deviceAdapter.notifyDataSetChanged();
                        return;
                    }
                }
                return;
            }
            // Codes 22 and 23 both end the scan through onScanComplete.
            case 22:
                btactivity.onScanComplete();
                return;

            case 23:
                btactivity.onScanComplete();
                return;

            // A code with no case of its own hides the progress dialog and is logged. Code 11 does
            // nothing.
            default:
                btactivity.hideProgressDialog();
                Log.w("acmeBthDiscovery", logsig + "handleServiceEvent.CONNECTION_MSG.default:" + event);
                return;

            case 11:
                return;

            // Code 12 finishes the screen with result 0.
            case 12:
                btactivity.resultCode = 0;
                btactivity.finishWithResult();
                return;

            // Bond failure, invalid PIN and invalid address are handled alike: the dialog is
            // hidden, then onBondFailed runs.
            case 14: // BOND_FAILED
                Log.w("acmeBthDiscovery", logsig + "handleServiceEvent.BOND_FAILED");
                btactivity.hideProgressDialog();
                btactivity.onBondFailed();
                return;

            case 15: // BOND_GET_KEY
                Log.w("acmeBthDiscovery", logsig + "handleServiceEvent.BOND_GET_KEY");
                // The device is kept on the screen so the PIN dialog (code 105) can refer to it.
                // Any earlier message dialog is dismissed first through killMessage.
                if (obj != null) {
                    btactivity.device = (BluetoothDevice) obj;
                    APP.killMessage();
                    APP.messageDialog = Dialogs.showNumpadDialog(btactivity, "Enter PIN:", 6, 105);
                    return;
                }
                Log.e("acmeBthDiscovery", logsig + "handleServiceEvent.BOND_GET_KEY.obj.null");
                return;

            case 16: // INVALID_PIN
                Log.w("acmeBthDiscovery", logsig + "handleServiceEvent.INVALID_PIN");
                btactivity.hideProgressDialog();
                btactivity.onBondFailed();
                return;

            case 17: // INVALID_BDA
                Log.w("acmeBthDiscovery", logsig + "handleServiceEvent.INVALID_BDA");
                btactivity.hideProgressDialog();
                btactivity.onBondFailed();
                return;

            case 19: // SET_PASSKEY_CONFIRMATION
                Log.w("acmeBthDiscovery", logsig + "handleServiceEvent.SET_PASSKEY_CONFIRMATION.tbd");
                return;

            case 9: // RESET_DEVICE
                // Clearing bonding and setting result 81 come before any check, so both hold even
                // when no dialog follows. Without a device nothing more happens. Without
                // BLUETOOTH_CONNECT a toast shows instead, because getName needs that permission
                // on recent Android.
                Log.w("acmeBthDiscovery", logsig + "handleServiceEvent.MESSAGE_RESET_DEVICE");
                btactivity.bonding = false;
                btactivity.hideProgressDialog();
                btactivity.resultCode = 81;
                if (btactivity.device != null) {
                    if (EdiTools.hasPermission(btactivity, "android.permission.BLUETOOTH_CONNECT")) {
                        // Only devices named "DX3…" get the reset dialog; a device whose name is
                        // not known gets none. A non-empty string in obj is put in front of the
                        // message, followed by two line breaks. Otherwise logsig is still "".
                        if (("" + btactivity.device.getName()).startsWith("DX3")) {
                            if (obj != null) {
                                // obj must be a String or null here. Example: obj "Timeout" gives
                                // "Timeout<br><br>Please close the DX30…".
                                String detail = (String) obj;
                                if (!detail.isEmpty()) {
                                    logsig = detail + "<br><br>";
                                }
                            }
                            String text = logsig + "Please close the DX30 for 5 seconds to force reset the device,<br>then retry operation";
                            // The pairing error sound plays, then the reset dialog opens with code
                            // 103.
                            btactivity.playSound(R.string.pairing_error);
                            APP.killMessage();
                            APP.messageDialog = Dialogs.showCodedDialog(btactivity, "RESET BLUETOOTH DEVICE", text, 0, 103);
                            return;
                        }
                        return;
                    }
                    Toast.makeText(btactivity, "missing BT permission", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;

            // Code 10 hides the dialog and clears bonding. Code 20 clears bonding without touching
            // the dialog.
            case 10:
                btactivity.hideProgressDialog();
                btactivity.bonding = false;
                return;

            case 20:
                btactivity.bonding = false;
        }
    }
}
