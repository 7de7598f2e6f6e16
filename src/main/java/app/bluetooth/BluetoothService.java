/*
 * Keeps one Bluetooth link to a single saved device, using a socket connect thread for transport
 * types 3 and 5 and a GATT client for type 4. Each device's name, address and PIN, plus a pending
 * entry written while bonding, are stored in APP.prefs under keys chosen by transportType. connect
 * validates the saved address and the pairing, then either starts an LE scan filtered to that
 * address or starts a ConnectThread. Progress and errors go to stateListener.onEvent as integer
 * event codes, and setState also reports the previous state. State 3 is the only value treated as
 * connected. Writes go through writeClassic or writeLe under writeLock, and readByte, available
 * and flushRx consume rxBuffer.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.io.ByteQueue;
import com.peltalia.android.VersatileDEX.APP;
import util.AppLog;
import app.base.AppReceiver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Link to a Bluetooth device over classic sockets (transport types 3 and 5) or GATT (type 4).
 */
public final class BluetoothService implements DeviceLink {
    /**
     * Used to register and unregister eventReceiver and for the permission checks in connect.
     */
    public final Context context;
    public BluetoothAdapter adapter;
    /**
     * Stays null when there is no adapter or the adapter has no LE scanner. setLeScan then logs
     * instead of scanning, and scanSettings is never built.
     */
    public BluetoothLeScanner leScanner;
    public BluetoothGatt gatt;
    /**
     * Holds GattOperation items. runNextRequest polls one item per call, so at most one queued
     * GATT operation is started at a time.
     */
    public final LinkedList requestQueue;
    public ConnectThread connectThread;
    public BluetoothConnectedThread connectedThread;
    public final Object connectLock;
    /**
     * Guards the state check and the connectedThread read in writeClassic. It also guards the
     * whole chunk loop in writeLe, so the chunks of two concurrent LE writes cannot interleave.
     */
    public final Object writeLock;
    /**
     * 3 means connected for isConnected, writeClassic, writeLe and connect. 2 is set when a
     * connect begins. 1 is set after a connected link drops or by resetWithState. 0 is set by
     * close, closeGatt, setDiscovering and the pairing methods.
     */
    public int state;
    public int connectingCount;
    public boolean initialized;
    public boolean receiverRegistered;
    /**
     * Lets setLeScan ignore a second start while a scan runs and send the stop event only when a
     * scan was running.
     */
    public boolean scanning;
    /**
     * Cleared by getBatteryLevel just before a GATT read. The read value is used only if this is
     * true 200 ms later.
     */
    public boolean readComplete;
    /**
     * When runNextRequest finds the queue empty while this is set, it clears it and moves the link
     * to state 3.
     */
    public boolean requestInProgress;
    /**
     * Set true by setState only when the state changes to 3. dsddexBattery requires it and clears
     * it, so a fresh battery query happens at most once per connection.
     */
    public boolean readable;
    /**
     * Set by close and pause, cleared by resume and by the bonding path of pairDevice.
     */
    public final AtomicBoolean closeRequested;
    public final AtomicBoolean aclConnected;
    /**
     * connect sets it from isPaired for classic types and forces it true for LE. The pairing
     * methods set it after their check.
     */
    public final AtomicBoolean paired;
    /**
     * Set when createBond is about to be called. It is cleared when bonding fails to start and by
     * disconnect.
     */
    public final AtomicBoolean bonding;
    /**
     * Set just before a classic ConnectThread starts. connect only treats a call as a repeated
     * connect when this is set and state is 2.
     */
    public final AtomicBoolean connecting;
    /**
     * close claims this with compareAndSet so only one caller runs the teardown. connect and both
     * pairing methods return early while it is set.
     */
    public final AtomicBoolean closing;
    /**
     * Checked at the start of disconnect so a nested call during teardown does nothing. It is
     * cleared when the teardown ends.
     */
    public final AtomicBoolean disconnecting;
    /**
     * True while a user-requested LE discovery runs. While it is set, setLeScan skips the longer
     * timeout check. Every stop path of setLeScan clears it.
     */
    public final AtomicBoolean discoverMode;
    public final AtomicBoolean linkUp;
    public final AtomicBoolean started;
    public final AtomicInteger counter;
    /**
     * Received bytes waiting for readByte. close and flushRx empty it.
     */
    public final ByteQueue rxBuffer;
    /**
     * Runs on the main looper, so the BleTask timeouts posted by setLeScan and setDiscovering run
     * on the main thread.
     */
    public final Handler timeoutHandler;
    public final Handler uiHandler;
    /**
     * Used without null checks by setState, connect, close, the pairing methods and the setLeScan
     * start and stop paths, so it must be assigned before any of them run.
     */
    public BluetoothEventListener stateListener;
    /**
     * 3 and 5 select the classic socket path and 4 selects GATT. It also picks which preference
     * keys every save and load method uses.
     */
    public final int transportType;
    public final BluetoothManager bluetoothManager;
    public final BleGattCallback gattCallback;
    public ScanSettings scanSettings;
    public final BleScanCallback scanCallback;
    /**
     * Volatile because it is written outside the battery-reading thread. getBatteryLevel resets it
     * to GATT_SUCCESS before a read and accepts the result only if it still holds that value
     * afterwards.
     */
    public volatile int gattStatus;
    public final AppReceiver eventReceiver;
    /**
     * Replaced by connect with a single address filter before each LE connect. setLeScan
     * always passes the current list.
     */
    public ArrayList scanFilters;
    /**
     * Supplies writeCharacteristic for writeLe, batteryService for getBatteryLevel and deviceName
     * for getAddress. It is dereferenced without null checks on those LE paths.
     */
    public GattProfile profile;

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_NAME_UUID = UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_CHANGED_UUID = UUID.fromString("00002A05-0000-1000-8000-00805F9B34FB");
    public static final UUID SERIAL_NUMBER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    public static final UUID DEX_WRITE_UUID = UUID.fromString("f000c0e1-0451-4000-b000-000000000000");

    public static final UUID DX30_CHAR1_UUID = UUID.fromString("5d3b0002-a3f7-4560-b819-66e093b85be1");
    public static final UUID DX30_CHAR2_UUID = UUID.fromString("5d3b0003-a3f7-4560-b819-66e093b85be1");
    public static final UUID DX30_CHAR3_UUID = UUID.fromString("5d3b0004-a3f7-4560-b819-66e093b85be1");

    public static final UUID HM10_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public static final UUID VENDOR_B0_UUID = UUID.fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
    public static final UUID VENDOR_C0_UUID = UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");

    public static final UUID DSD_DATA_UUID = UUID.fromString("29dd0002-ad0c-422f-9ad5-084bfdf957d6");
    public static final UUID DSD_CTRL_UUID = UUID.fromString("29dd0003-ad0c-422f-9ad5-084bfdf957d6");

    // Permissions
    public static final String[] LOCATION_PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    public static final String[] SCAN_PERMISSIONS = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};

    static {
        // parsed at class load, values are not kept
        UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        UUID.fromString("f000c0e0-0451-4000-b000-000000000000");
        UUID.fromString("5d3b0001-a3f7-4560-b819-66e093b85be1");
        UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    }

    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Constructor
    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public BluetoothService(Context c, int t) {
        this.adapter = null;
        this.leScanner = null;
        this.gatt = null;
        this.requestQueue = new LinkedList();
        this.connectThread = null;
        this.connectedThread = null;
        this.connectLock = new Object();
        this.writeLock = new Object();
        this.state = 0;
        this.connectingCount = 0;
        this.initialized = false;
        this.receiverRegistered = false;
        this.scanning = false;
        this.readComplete = false;
        this.requestInProgress = false;
        // Starts true so the first dsddexBattery call can query the device even before any state
        // change.
        this.readable = true;

        this.closeRequested = new AtomicBoolean(false);
        this.aclConnected = new AtomicBoolean(false);
        this.discoverMode = new AtomicBoolean(false);
        this.bonding = new AtomicBoolean(false);
        this.linkUp = new AtomicBoolean(false);
        this.closing = new AtomicBoolean(false);
        this.connecting = new AtomicBoolean(false);
        this.disconnecting = new AtomicBoolean(false);
        this.paired = new AtomicBoolean(false);
        this.started = new AtomicBoolean(false);

        this.counter = new AtomicInteger(0);
        this.rxBuffer = new ByteQueue();
        // Both handlers are bound to the main looper regardless of which thread builds the
        // service.
        this.timeoutHandler = new Handler(Looper.getMainLooper());
        this.uiHandler = new Handler(Looper.getMainLooper());

        this.gattCallback = new BleGattCallback(this);
        this.context = c;
        this.transportType = t;
        if (APP.debugTraceEnabled) {
            Log.i("vmsBthService", "DEBUG_TRACE_ENABLED");
        }

        // With no BluetoothManager, adapter stays null. connect then reports event 24 and
        // isEnabled returns false.
        this.bluetoothManager = (BluetoothManager)c.getSystemService("bluetooth");
        if (this.bluetoothManager != null) {
            this.adapter = this.bluetoothManager.getAdapter();
        } else {
            Log.e("vmsBthService", "NO BLUETOOTH ADAPTER");
        }

        if (this.adapter != null) {
            this.leScanner = this.adapter.getBluetoothLeScanner();
        }

        if (this.leScanner != null) {

            // Low-latency, aggressive matching with one advertisement and no report delay, so a
            // matching device is reported as soon as it is first heard.
            ScanSettings.Builder settings = new ScanSettings.Builder();
            settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            settings.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
            settings.setReportDelay(0);
            this.scanSettings = settings.build();

        } else {
            Log.e("vmsBthService", "mBluetoothLeScanner.null!");
        }

        this.scanCallback = new BleScanCallback(this);
        this.scanFilters = new ArrayList();
        // Built before setListeners below, because setListeners registers this exact instance.
        this.eventReceiver = new AppReceiver(1, this);
        // The broadcast receiver is registered as soon as the object is built. close() and
        // pause() unregister it, and resume() registers it again.
        this.setListeners(true);
    }

    /**
     * Starting arms a timeout BleTask 1 and begins a scan with the current scanFilters. Stopping
     * halts the scan and reports event 23 only if a scan was marked running. Either way, stopping
     * leaves scanning and discoverMode false.
     */
    public final void setLeScan(boolean start) {
        if (APP.debugTraceEnabled) {
            Log.d("vmsBthService", "scanLeDevice:" + start);
        }

        // Outside discover mode, a saved name containing the checked substring doubles the timeout
        // from 10000 to 20000 ms. In discover mode, it stays at 10000 ms.
        long discoveryTmo = 10000;
        if (!this.discoverMode.get()) {
            if (this.getSavedName().contains("Gimme")) {
                if (APP.debugTraceEnabled) {
                    Log.d("vmsBthService", "scanLeDevice.extend_tmo(Gimme)");
                }
                discoveryTmo = 20000;
            }
        } else {
            Log.w("vmsBthService", "scanLeDevice.bDISCOVER_MODE");
        }
        final BluetoothLeScanner scanner = this.leScanner;
        final BleScanCallback scanCb = this.scanCallback;
        
        if (start) {
            if (!this.scanning) {
                if (APP.debugTraceEnabled) {
                    Log.d("vmsBthService", "scanLeDevice. set scanning=true");
                }

                this.scanning = true;
                // The timeout task is posted before the scanner check, so BleTask 1 still runs
                // after discoveryTmo ms even when no scan could start.
                this.timeoutHandler.postDelayed(new BleTask(this, 1), discoveryTmo);
                if (APP.debugTraceEnabled) {
                    Log.d("vmsBthService", "scanLeDevice.startScan");
                }

                if (scanner != null) {
                    this.scanning = true;
                    // Event 20 is sent before startScan, so the listener sees the start even if
                    // the first result arrives at once.
                    this.stateListener.onEvent(20, 0, null);
                    scanner.startScan(this.scanFilters, this.scanSettings, scanCb);
                } else {
                    Log.e("vmsBthService", "scanLeDevice.mBluetoothLeScanner.null!");
                }
            } else {
                Log.w("vmsBthService", "scanLeDevice.already in progress");
            }
        } else {
            if (this.scanning) {
                this.scanning = false;
                if (APP.debugTraceEnabled) {
                    Log.d("vmsBthService", "scanLeDevice.stopScan");
                }

                if (scanner != null) {
                    scanner.stopScan(scanCb);
                }

                this.discoverMode.set(false);
                this.stateListener.onEvent(23, 0, null);
            }

            // These repeat outside the check so a stop request always leaves both flags cleared,
            // even if no scan was running.
            this.scanning = false;
            this.discoverMode.set(false);
        }
    }


    /**
     * Records the time of the last socket connect or ACL disconnect. connect reads
     * "acl_disconnected" to hold off DX3 reconnects.
     */
    public static void saveLinkTimestamp(boolean bConnected) {
        SharedPreferences.Editor ed = APP.prefs.edit();
        long now = System.currentTimeMillis();
        if (bConnected) {
            // getBatteryLevel waits until 3500 ms past this time before talking to a type-3
            // device. For example, a connect at time T means the query starts no earlier than
            // T+3500.
            ed.putLong("btsock_connected", now);
        } else {
            ed.putLong("acl_disconnected", now);
        }

        ed.apply();
    }

    /**
     * Starts at most one queued GATT operation per call, and only the head of the queue. An empty
     * queue with requestInProgress set ends the batch by clearing the flag and calling
     * setState(3).
     */
    public static void runNextRequest(BluetoothService bles) {
        GattOperation op = (GattOperation) bles.requestQueue.poll();
        boolean written = false;
        if (op == null) {
            if (bles.requestInProgress) {
                bles.requestInProgress = false;
                Log.i("vmsBthService", "nextRequest.complete!");
                bles.setState(3);
            }
        } else {
            // Ordinal 0 writes the characteristic, 1 reads it and 2 enables notifications. Any
            // other ordinal is polled and dropped without starting anything.
            switch (util.StoredEnum.ordinal(op.type)) {
                case 0:
                    // The value is stored in the characteristic before the property check, so it
                    // is set even when the write is then refused.
                    op.characteristic.setValue(op.value);

                    final BluetoothGatt g1 = bles.gatt;

                    Log.i("vmsBthService", "writeCharacteristic");
                    int prop = op.characteristic.getProperties();
                    // Either PROPERTY_WRITE_NO_RESPONSE or PROPERTY_WRITE allows the write.
                    if ((prop & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)) == 0) {
                        Log.e("vmsBthService", "writeCharacteristic.write-not-supported");
                    } else {
                        g1.writeCharacteristic(op.characteristic);
                    }
                    break;
                case 1:

                    final BluetoothGatt g2 = bles.gatt;
                    // A characteristic without PROPERTY_READ is only logged, and that operation is
                    // consumed from the queue without a read.
                    if ((BluetoothGattCharacteristic.PROPERTY_READ & op.characteristic.getProperties()) == 0) {
                        Log.e("vmsBthService", "readCharacteristic.PROPERTY_READ.not-supported");
                    } else {
                        g2.readCharacteristic(op.characteristic);
                    }
                    break;
                case 2:
                    final BluetoothGatt g3 = bles.gatt;
                    int prop2 = op.characteristic.getProperties();
                    // Indication support is only logged and is never enabled.
                    if ((prop2 & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                        Log.e("vmsBthService", "setCharacteristicNotification.PROPERTY_NOTIFY.not-supported");
                        if ((prop2 & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                            Log.e("vmsBthService", "setCharacteristicNotification.PROPERTY_INDICATE.not-supported");
                        } else {
                            Log.e("vmsBthService", "setCharacteristicNotification.PROPERTY_INDICATE.is-supported");
                        }
                    } else {
                        // Enabling a notification takes two steps: the local
                        // setCharacteristicNotification and a write of ENABLE_NOTIFICATION_VALUE
                        // to the client-config descriptor. Without the descriptor, only the local
                        // step happens and written stays false.
                        g3.setCharacteristicNotification(op.characteristic, true);
                        BluetoothGattDescriptor d = op.characteristic.getDescriptor(BluetoothService.CLIENT_CONFIG_UUID);
                        if (d != null) {
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            written = g3.writeDescriptor(d);
                        }

                        Log.i("vmsBthService", "setCharacteristicNotification.exit:" + written);
                    }
                    break;
                default:
                    break;
            }

        }
    }


    /**
     * Type 4 discovery is an LE scan marked as discover mode. Other types use the adapter's
     * classic discovery with a 10 s BleTask 3. Stopping classic discovery only cancels a discovery
     * already in progress.
     */
    public final void setDiscovering(boolean startDiscovery) {
        if (this.transportType == 4) {

            // LE discovery resets state to 0 directly, without setState, so no state event is
            // sent.
            this.state = 0;
            this.discoverMode.set(startDiscovery);
            this.setLeScan(startDiscovery);

        } else if (this.adapter != null) {

            if (this.adapter.isDiscovering()) {
                this.adapter.cancelDiscovery();
                // The 500 ms pause after cancelDiscovery happens before startDiscovery is asked
                // for again.
                EdiTools.sleepMs(500);
            }

            if (startDiscovery) {
                this.adapter.startDiscovery();
                this.timeoutHandler.postDelayed(new BleTask(this, 3), 10000L);
            }
        } else {
            Log.e("vmsBthService", "discovery.mBluetoothAdapter.null");
        }

    }

    /**
     * Reads the saved device name for the transport type. The default is empty when nothing is
     * stored.
     */
    public final String getSavedName() {
        String tag = "";
        switch (this.transportType) {
            case 3:
                tag = "BT_NAME";
                break;
            case 4:
                tag = "BLE_NAME";
                break;
            case 5:
                tag = "BTP_NAME";
                break;
        }

        return APP.prefs.getString(tag, "");
    }

    /**
     * Reads the pending PIN keys (P_*), not the saved ones. saveDevice uses this as its fallback
     * PIN.
     */
    public final String getSavedPin() {
        String tag = "";
        switch (this.transportType) {
            case 3:
                tag = "P_BT_PIN";
                break;
            case 4:
                tag = "P_BLE_PIN";
                break;
            case 5:
                tag = "P_BTP_PIN";
                break;
        }

        return APP.prefs.getString(tag, "");
    }

    /**
     * Pairs with device. When isPaired() already accepts its address, the device is saved and event 12
     * is reported. Otherwise it is stored as pending and bonding starts, with BleTask 4 scheduled
     * 10 s later. Nothing happens while close() is running.
     */
    public final void pairDevice(BluetoothDevice device) {
        if (this.closing.get()) {
            return;
        }

        // Discovery is stopped before checking or creating a bond.
        this.setDiscovering(false);
        this.state = 0;
        if (device == null) {
            Log.e("vmsBthService", "pairDevice.null object(device)");
        } else {
            String mac;
            String name;
            boolean rc;
            mac = device.getAddress();
            name = device.getName();
            rc = isPaired(mac);

            if (rc) {
                if (name == null || name.isEmpty()) {
                    Log.e("vmsBthService", "pairDevice.paired.invalid-name");
                }

                String savedAddress = this.getSavedAddress();

                // The stored address is compared case-sensitively here, while isPaired() ignores case.
                // An address that differs only in case is therefore rewritten.
                if (savedAddress.isEmpty() || !mac.equals(savedAddress)) {
                    saveDevice(name, mac, null);
                }
                this.paired.set(true);
                this.stateListener.onEvent(12, 0, null);
            } else {
                // The pending entry is written and the receiver registered before createBond, so
                // the bond-state broadcasts can find the pending device.
                savePendingDevice(name, mac);
                this.setListeners(true);
                this.closeRequested.set(false);
                this.paired.set(false);
                this.bonding.set(true);

                try {
                    this.stateListener.onEvent(11, 0, null);

                    // A false return is turned into an exception so that one catch block reports
                    // event 14 and clears bonding.
                    if (!device.createBond()) {
                        throw new IOException("createBond.false");
                    }
                    Handler h = new Handler(Looper.getMainLooper());
                    // BleTask 4 runs 10 s after bonding starts.
                    h.postDelayed(new BleTask(this, 4), 10000L);

                } catch (Exception e) {
                    AppLog.logException(e, new StringBuilder("pairDevice.exception:"), "vmsBthService");
                    this.stateListener.onEvent(14, 0, null);
                    bonding.set(false);
                }
            }
        }
    }

    /**
     * Same decision as pairDevice but starts from a name and address. name must be non-null, and
     * the unpaired path needs a non-null adapter to build the device.
     */
    public final void pairWithAddress(String name, String mac) {
        if (this.closing.get()) {
            return;
        }

        this.setDiscovering(false);
        this.state = 0;
        final boolean rc = isPaired(mac);
        if (rc) {
            if (name.isEmpty()) {
                Log.e("vmsBthService", "pairDevice.paired.invalid-name");
            }

            String savedAddress = this.getSavedAddress();
            // Like pairDevice, a stored address that differs only in letter case from mac is
            // rewritten.
            if (savedAddress.isEmpty() || !mac.equals(savedAddress)) {
                saveDevice(name, mac, null);
            }

            this.paired.set(true);
            this.stateListener.onEvent(12, 0, null);
        } else {
            this.savePendingDevice(name, mac);
            BluetoothDevice dev = this.adapter.getRemoteDevice(mac);
            // pairDevice writes the pending entry again using the device object's own name, which
            // replaces the name passed in here.
            this.pairDevice(dev);
        }

    }

    /**
     * Stores the name, address and PIN under the keys for the transport type. Unknown types apply
     * an empty edit.
     */
    public final void saveDevice(String name, String mac, String pin) {
        SharedPreferences prefs = APP.prefs;
        // A null PIN or one under 4 characters is replaced by the pending PIN. For example,
        // saveDevice(n, m, "12") stores the value of P_BT_PIN for type 3.
        if (pin == null || pin.length() < 4) {
            pin = this.getSavedPin();
        }

        SharedPreferences.Editor ed = prefs.edit();
        switch (this.transportType) {
            case 3:
                ed.putString("BT_NAME", name);
                ed.putString("BT_BDA", mac);
                ed.putString("BT_PIN", pin);
                break;
            case 4:
                ed.putString("BLE_NAME", name);
                ed.putString("BLE_BDA", mac);
                ed.putString("BLE_PIN", pin);
                break;
            case 5:
                ed.putString("BTP_NAME", name);
                ed.putString("BTP_BDA", mac);
                ed.putString("BTP_PIN", pin);
                break;
        }

        ed.apply();
    }

    /**
     * Records the device being bonded and resets its pending PIN to an empty string. pairDevice
     * and pairWithAddress call this before or during bonding.
     */
    public final void savePendingDevice(String name, String mac) {
        SharedPreferences prefs = APP.prefs;
        SharedPreferences.Editor ed = prefs.edit();
        switch (this.transportType) {
            case 3:
                ed.putString("P_BT_NAME", name);
                ed.putString("P_BT_BDA", mac);
                ed.putString("P_BT_PIN", "");
                break;
            case 4:
                ed.putString("P_BLE_NAME", name);
                ed.putString("P_BLE_BDA", mac);
                ed.putString("P_BLE_PIN", "");
                break;
            case 5:
                ed.putString("P_BTP_NAME", name);
                ed.putString("P_BTP_BDA", mac);
                ed.putString("P_BTP_PIN", "");
        }

        ed.apply();
    }

    /**
     * Synchronized so the state update and the listener call are not interleaved by concurrent
     * callers. readable changes only on a real change.
     */
    public final synchronized void setState(int nextState) {
        Log.d("vmsBthService", "setState:" + nextState);
        if (nextState != this.state) {
            Log.d("vmsBthService", "setState.changed from " + this.state + " to " + nextState);
            this.readable = nextState == 3;
        }

        int previousState = this.state;
        this.state = nextState;
        // The listener is called even when nextState equals the current state. For example,
        // setState(3) while already at 3 sends onEvent(3, 3, null).
        this.stateListener.onEvent(nextState, previousState, null);
    }

    /**
     * Returns 0 after a successful stream write or 85 after a failed one. It throws IOException
     * when not in state 3 or when no connected thread exists.
     */
    public final int writeClassic(byte[] outbytes) throws IOException {
        int rc;
        BluetoothConnectedThread ctClone;

        synchronized (this.writeLock) {
            if (this.state != 3) {
                throw new IOException("write_bt obj!connected");
            }

            // The thread reference is copied inside the lock so the later write uses the thread
            // seen during the state check.
            ctClone = this.connectedThread;
            if (ctClone == null) {
                Log.e("vmsBthService", "writeByte.mConnectedThread.null");
                throw new IOException("write_bt obj=null");
            }

        }

        // Perform the write unsynchronized
        try {
            ctClone.btOutStream.write(outbytes);
            rc = 0;
        } catch (IOException e) {
            Log.e("vmsBthService", "ConnectedThread.write([]).Exception: " + e.getMessage());
            try {
                // On a write failure, the thread currently stored in the service is interrupted,
                // reached through ctClone.service, which may be a newer thread than ctClone.
                Thread worker = ctClone.service.connectedThread;
                if (worker != null) {
                    worker.interrupt();
                }
            } catch (Exception e2) {
                Log.w("vmsBthService", "ConnectedThread.write.exception:" + e2.getMessage());
            }
            rc = 85;
        }

        return rc;
    }

    public final void writeLe(byte[] outbytes) throws IOException {
        // Each characteristic write carries at most 20 bytes.
        final int chunk_len = 20;
        if (APP.debugTraceEnabled) {
            Log.i("vmsBthService", "write_le");
        }

        if (this.gatt == null) {
            Log.e("vmsBthService", "write_le([]).bgc.null");
            throw new IOException("write_le.bgc.null");
        }

        if (this.state != 3) {
            Log.e("vmsBthService", "write_le.state.not-connected");
            throw new IOException("write_le.mBluetoothGatt-not-connected");
        }

        // The GATT handle, state 3 and the profile's write characteristic are all checked before
        // any bytes are sent.
        if (this.profile.writeCharacteristic == null) {
            Log.e("vmsBthService", "write_le.mBluetoothGatt-not-connected");
            throw new IOException("write_le.mBluetoothGatt-not-connected");
        }

        byte[] chunk = new byte[chunk_len];
        final ByteArrayInputStream bais = new ByteArrayInputStream(outbytes);

        // send in chunks of at most 20 bytes
        synchronized (this.writeLock) {

            try {
                while (bais.available() > 0) {

                    Arrays.fill(chunk, (byte) 0);
                    // For example, 45 bytes produce chunks of 20, 20 and 5. The last read returns
                    // 5, so chunk is shortened to 5 bytes and the characteristic gets exactly 5
                    // bytes.
                    int sz = bais.read(chunk, 0, chunk_len);
                    if (sz < chunk_len) {
                        chunk = Arrays.copyOf(chunk, sz);
                    }

                    if (!this.profile.writeCharacteristic.setValue(chunk)) {
                        Log.e("vmsBthService", "write_le([]).setValue.failed!");
                        throw new IOException("write_le.setValue.failed!");
                    }

                    if (APP.debugTraceEnabled) {
                        Log.i("vmsBthService", "write_le:" + sz);
                    }
                    // A 15 ms pause comes before every chunk write, so sending n chunks takes at
                    // least n×15 ms while writeLock is held.
                    Thread.sleep(15L);
                    if (!this.gatt.writeCharacteristic(this.profile.writeCharacteristic)) {
                        Log.e("vmsBthService", "write_le([]).writeCharacteristic.failed!");
                        throw new IOException("write_le.send.failed!");
                    }

                    Arrays.fill(chunk, (byte) 0);
                }
            } catch (InterruptedException e) {
                Log.e("vmsBthService", "write_le([]).InterruptedException:" + e.getMessage());
                throw new IOException("write_le.InterruptedException" + e.getMessage());
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e("vmsBthService", "write_le([]).ArrayIndexOutOfBoundsException:" + e.getMessage());
                throw new IOException("write_le.ArrayIndexOutOfBoundsException:" + e.getMessage());
            } catch (Exception e) {
                Log.e("vmsBthService", "write_le([]).Exception:" + e.getMessage());
                throw new IOException("write_le.Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Sends outbytes over the active transport. Returns 0 on success and 85 on failure.
     */
    @Override
    public final int write(byte[] outbytes) {

        // An LE write reports 0 once every chunk has been handed to GATT. A classic write passes
        // through writeClassic's 0 or 85. An IOException from either path becomes 85.
        try {
            if (this.transportType == 4) {
                this.writeLe(outbytes);
            } else {
                return this.writeClassic(outbytes);
            }
        } catch (IOException e) {
            Log.e("vmsBthService", "write.exception:" + e.getMessage());
            return 85;
        }

        return 0;
    }

    /**
     * Returns the number of buffered received bytes.
     */
    @Override
    public final int available() {
        return this.rxBuffer.size();
    }

    @Override
    public final String getStatus() {
        // Builds "name [address]" from the saved name and address for the transport type, not from
        // the live connection.
        String s = this.getSavedName();
        s = s + " [";
        s = s + this.getSavedAddress();
        return s + "]";
    }

    @Override
    public final void close() {
        if (APP.debugTraceEnabled) {
            Log.d("vmsBthService", "close");
        }
        this.closeRequested.set(true);

        if (this.closing.compareAndSet(false, true)) {
            if (APP.debugTraceEnabled) {
                Log.d("vmsBthService", "close.bCLOSING");
            }

            this.setListeners(false);
            // disconnect itself clears closing when it finishes, so closing blocks connect and
            // pairing only until disconnect returns.
            this.disconnect();
            this.rxBuffer.clear();
            this.state = 0;
            this.stateListener.onEvent(86, 0, null);
        }

        this.state = 0;
        this.closing.set(false);
    }

    @Override
    public final String getAddress() {
        String mac = null;

        if (this.transportType == 4) {
            if (this.profile.deviceName != null && !this.profile.deviceName.isEmpty()) {
                mac = this.profile.deviceName;
            }
        }

        return mac;
    }

    @Override
    public final boolean isConnected() {
        return this.state == 3;
    }

    @Override
    public final void disconnect() {
        Log.d("vmsBthService", "disconnect");
        if (!this.disconnecting.get()) {
            disconnecting.set(true);
            connectedFlagsOff();

            // LE stops scanning, disconnects and then closes the GATT client. Classic cancels both
            // threads and records the ACL-disconnect time that connect later uses to hold off
            // reconnects.
            if (this.transportType == 4) {
                this.setLeScan(false);
                this.disconnectGatt();
                this.closeGatt();
            } else {
                if (this.connectThread != null) {
                    ConnectThread.cancel(this.connectThread);
                }
                if (this.connectedThread != null) {
                    this.connectedThread.cancel();
                }

                saveLinkTimestamp(false);
            }

            // Only a link that was in state 3 sends the listener onEvent(1, 3). Every other state
            // drops to 0 without an event.
            if (this.state == 3) {
                this.setState(1);
            }

            this.state = 0;
            this.bonding.set(false);
            this.closing.set(false);
            this.disconnecting.set(false);

        }
    }

    /**
     * Clears the link and connecting flags. disconnect calls this first so no connect path still
     * looks active during teardown.
     */
    private void connectedFlagsOff(){
        linkUp.set(false);
        connecting.set(false);
    }

    @Override
    public final void connect() {
        if (APP.debugTraceEnabled) {
            Log.d("vmsBthService", "connect");
        }

        if (this.closing.get()) {
            Log.e("vmsBthService", "connect.bCLOSING=TRUE > bypass");
            this.stateListener.onEvent(58, 0, null);
            return;
        }

        if (this.adapter == null) {
            Log.w("vmsBthService", "BluetoothAdapter not initialized or unspecified address.");
            this.stateListener.onEvent(24, 0, null);
            return;
        }

        if (!this.adapter.isEnabled()) {
            Log.w("vmsBthService", "Bluetooth not enabled");
            this.stateListener.onEvent(25, 0, null);
            return;
        }

        if (this.state == 3) {
            Log.e("vmsBthService", "connect.already connected");
            this.stateListener.onEvent(5, 0, null);
            return;
        }

        if (!receiverRegistered) {
            this.setListeners(true);
        }

        // connectingCount is only compared here and reset by resetConnectAttempts().
        if (this.state == 2 && this.connecting.get()) {
            //Trying to connect again
            Log.d("vmsBthService", "connect.STATE_CONNECTING-bCONNECTING...");

            // A repeat is refused only while state is 2, connecting is set and connectingCount is
            // above 1. The refusal also resets state to 0.
            if (this.connectingCount > 1) {
                Log.e("vmsBthService", "connect.connecting_cnt>1.return");
                this.state = 0;
                this.stateListener.onEvent(55, 0, null);
                return;
            }
        }

        String savedDevice = this.getSavedAddress();

        // A colon-separated address has 6 two-digit pairs plus 5 colons, 12 + 5 = 17 characters.
        // Any other length clears the saved device.
        if (savedDevice.length() != 17) {
            Log.e("vmsBthService", "connect.INVALID_BDA[" + savedDevice + "]");
            this.clearSavedDevice();
            this.stateListener.onEvent(17, 0, null);
            return;
        }

        // only classic transports check the bond; the others count as paired
        if ((this.transportType == 3 || this.transportType == 5)) {
            this.paired.set(this.isPaired(savedDevice));
            if (!this.paired.get()) {
                this.clearSavedDevice();
                this.stateListener.onEvent(18, 0, null);
                return;
            }
        } else {
            this.paired.set(true);
        }

        // stop scan mode before anything else
        this.setDiscovering(false);

        if (this.transportType == 4) {

            // From Android 12 (API 31), LE scanning needs BLUETOOTH_SCAN. Earlier versions need
            // fine location instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!EdiTools.hasPermission(context, "android.permission.BLUETOOTH_SCAN")) {
                    Log.w("vmsBthService", "connect.BT_NO_SCAN_PERMISSION");
                    this.stateListener.onEvent(26, 0, null);
                    return;
                }
            } else if (!EdiTools.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                Log.w("vmsBthService", "connect.BT_NO_FINE_LOCATION_PERMISSION");
                this.stateListener.onEvent(27, 0, null);
                return;
            }

            Log.d("vmsBthService", "scanForKnownBleDevice:" + savedDevice);
            this.scanFilters = new ArrayList();
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            filterBuilder.setDeviceAddress(savedDevice);
            ScanFilter f = filterBuilder.build();
            this.scanFilters.add(f);
            // State 2 is reported before the scan starts. What happens after a match depends on
            // the scan callback, not on this method.
            this.setState(2);
            //start le scan
            this.setLeScan(true);

        } else {
            BluetoothDevice dev = this.adapter.getRemoteDevice(savedDevice);
            if (dev == null) {
                Log.w("vmsBthService", "Device not found.  Unable to connect.");
                this.stateListener.onEvent(58, 0, null);
                return;
            }

            boolean dxCheck = false;
            Log.i("vmsBthService", "connect.bond:" + dev.getBondState());
            // A leftover connect thread is cancelled, then given 500 ms before a new one is
            // created.
            if (this.connectThread != null) {
                Log.e("vmsBthService", "tryConnecting.mConnectThread !null <- invalid state");
                ConnectThread.cancel(this.connectThread);
                EdiTools.sleepMs(500);
            }

            // The name prefix comes from the device when it reports a name. Otherwise it comes
            // from the saved name, used only if the device address equals the saved one.
            if (dev.getName() != null && !dev.getName().isEmpty()) {
                dxCheck = dev.getName().startsWith("DX3");
            } else if (savedDevice.equals(dev.getAddress())) {
                dxCheck = this.getSavedName().startsWith("DX3");
            }

            // DX3 devices need 6 s after the last ACL disconnect
            if (dxCheck) {
                SharedPreferences prefs = APP.prefs;
                long acl_disc = prefs.getLong("acl_disconnected", 0L);
                if (acl_disc > 0L) {
                    long dly = acl_disc + 6000L;
                    // This blocks the calling thread in 100 ms sleeps. For example, a disconnect
                    // 2000 ms ago makes the loop wait about 4000 ms more. With no stored time (0),
                    // there is no wait.
                    while (dly > System.currentTimeMillis()) {
                        EdiTools.sleepMs(100);
                    }
                }
            }

            this.connecting.set(true);
            // connecting is set before setState(2), so a repeated connect call sees both
            // conditions together.
            this.setState(2);

            this.connectThread = new ConnectThread(this, dev);
            this.connectThread.start();
        }
    }

    /**
     * Discards all buffered received bytes.
     */
    @Override
    public final void flushRx() {
        String msg;
        if (this.rxBuffer.size() > 0) {
            msg = "flushRx.dumped:" + this.rxBuffer.size();
            Log.d("vmsBthService", msg);
        }

        this.rxBuffer.clear();
    }

    @Override
    public final int write(int len, byte[] byteArray) {
        return this.write(Arrays.copyOfRange(byteArray, 0, len));
    }

    @Override
    public final boolean isEnabled() {
        if (this.adapter != null) {
            return this.adapter.isEnabled();
        }

        return false;
    }

    @Override
    public final void resume() {
        this.closeRequested.set(false);
        this.setListeners(true);
    }

    @Override
    public final void pause() {
        this.closeRequested.set(true);
        if (this.transportType == 4) {
            this.setLeScan(false);
        }

        this.setListeners(false);
    }

    /**
     * Only a 17-character address can match. Classic types 3 and 5 look it up case-insensitively
     * among the adapter's bonded devices, which requires a non-null adapter. LE type 4 matches only
     * the saved BLE_BDA.
     */
    @Override
    public final boolean isPaired(String address) {
        if (address != null && address.length() == 17) {
            if (this.transportType != 4) {
                if (this.adapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = this.adapter.getBondedDevices();
                    if (!pairedDevices.isEmpty()) {
                        try {
                            for (BluetoothDevice device : pairedDevices) {
                                if (device.getAddress().equalsIgnoreCase(address)) {
                                    return true;
                                }
                            }
                        } catch (Exception e) {
                            AppLog.logException(e, new StringBuilder("isPaired.Exception:"), "vmsBthService");
                        }
                    }
                } else {
                    Log.d("vmsBthService", "isPaired.mBluetoothAdapter.!enabled");
                }
            } else {
                // LE has no bond lookup here. An address equal to the saved BLE_BDA, ignoring
                // case, counts as paired.
                if (APP.prefs.getString("BLE_BDA", "").equalsIgnoreCase(address)) {
                    return true;
                }
            }
        } else {
            Log.e("vmsBthService", "isPaired.invalid input string");
        }

        if (APP.debugTraceEnabled) {
            Log.d("vmsBthService", "isPaired.exit ");
        }

        return false;
    }

    @Override
    public final int getBatteryLevel() {

        int iChargeLevel = -1; // start as error

        switch (this.transportType) {
            case 3:
                if (!this.getSavedName().startsWith("DX3")) {
                    Log.w("vmsBthService", "getBatteryLevel.not-supported");
                    return iChargeLevel;
                }
                // Else process as a DX3 device
                Dx30Protocol dx30proto = new Dx30Protocol();

                // ensure that the device has settled connection
                long btc_cdel = 3500;
                SharedPreferences prefs = APP.prefs;
                long last_btc_con = prefs.getLong("btsock_connected", 0L);
                // With a socket-connect time T, the wait runs until T+3500. With no stored time,
                // dly stays 0 and the loop is skipped.
                long dly = last_btc_con > 0L ? last_btc_con + btc_cdel : last_btc_con;

                while (dly > System.currentTimeMillis()) {
                    EdiTools.sleepMs(100);
                }

                // Enter control mode
                int rc = dx30proto.setControlMode(true);
                if (rc < 0) {
                    AppLog.logValue("battery_level_dx30.setControlMode(true).err:", rc, "vmsBthService");
                } else {
                    EdiTools.sleepMs(250);

                    // Read battery level
                    rc = dx30proto.getBatteryLevel();

                    if (rc < 0) {
                        AppLog.logValue("battery_level_dx30.dx30_get_battery_level.err:", rc, "vmsBthService");
                    }

                    // Send control command to disable control mode
                    int offRc = dx30proto.setControlMode(false);
                    // A failure to leave control mode replaces even a successful level reading
                    // with its negative code.
                    if (offRc < 0) {
                        rc = offRc;
                    }
                }

                return rc;

            case 4:

                if (this.getSavedName().startsWith("DSD-DEX")) {
                    return dsddexBattery();
                } else {

                    if (APP.debugTraceEnabled) {
                        Log.d("vmsBthService", "battery_level_le");
                    }

                    // Reset first so a status left over from an earlier read cannot hide or fake
                    // this one.
                    this.gattStatus = BluetoothGatt.GATT_SUCCESS;
                    // The battery level characteristic is looked up in profile.batteryService.
                    BluetoothGattService svc = this.profile.batteryService;

                    if (svc != null) {
                        if (this.gatt != null) {
                            BluetoothGattCharacteristic chr = svc.getCharacteristic(BATTERY_LEVEL_UUID);
                            if (chr != null) {

                                //go do a read
                                EdiTools.sleepMs(200);
                                this.readComplete = false;
                                // The read result arrives asynchronously. After 200 ms, only a
                                // true readComplete together with GATT_SUCCESS makes the unsigned
                                // byte at offset 0 count, giving 0 to 255.
                                if (!this.gatt.readCharacteristic(chr)) {
                                    Log.e("vmsBthService", "battery_level_le.readCharacteristic.failed");
                                } else {
                                    EdiTools.sleepMs(200);
                                    if (this.readComplete && this.gattStatus == BluetoothGatt.GATT_SUCCESS) {
                                        return chr.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                                    } else {
                                        Log.e("vmsBthService", "battery_level_le.error:" + this.gattStatus + "," + this.readComplete);
                                    }
                                }
                            } else {
                                Log.e("vmsBthService", "battery_level_le.bgc.null");
                            }
                        } else {
                            Log.e("vmsBthService", "battery_level_le.mBluetoothGatt not connected");
                        }
                    } else {
                        Log.d("vmsBthService", "battery_level_le.no-service");
                    }

                    return iChargeLevel;
                }

            default:
                break;
        }

        Log.w("vmsBthService", "getBatteryLevel.not-supported");
        return iChargeLevel;
    }

    /**
     * Returns a cached percentage unless this session has no reading yet and readable is still
     * true. In that case it sends byte 1, collects a 20-byte reply and converts it. A short reply
     * returns 0 without updating the cache.
     */
    private int dsddexBattery() {
        ByteQueue rx = this.rxBuffer;
        if (APP.debugTraceEnabled) {
            Log.d("vmsBthService", "dsddexBattery() readable:" + this.readable);
        }

        int percent = 0;
        int lastRead = APP.prefs.getInt("LAST_DSD_READ", 0);
        int stamp = SessionStamp.current();
        // LAST_DSD_READ holds the session stamp of the last good reading, so each stamp value
        // triggers at most one device query.
        if (lastRead != stamp && this.readable) {
            Log.d("vmsBthService", "dsddexBattery.pre-op");
            this.flushRx();
            this.writeByte((byte) 1);
            // readable becomes true again only when setState next moves into state 3, so later
            // calls in the same connection use the cached value.
            this.readable = false;
            byte[] response = new byte[20];
            // The 1000 ms deadline counts from before the 100 ms sleep, so about 900 ms remain for
            // collecting bytes.
            long deadline = System.currentTimeMillis() + 1000L;
            int count = 0;
            readLoop: {
                try {
                    Thread.sleep(100L);
                    if (APP.debugTraceEnabled) {
                        Log.d("vmsBthService", "dsddexBattery.post wait");
                    }
                    count = 0;
                    do {
                        if (count >= 20) {
                            break readLoop;
                        }
                        // Busy-polls rxBuffer and stops early once 20 bytes are in. Reaching the
                        // deadline with fewer logs RX_TMO.
                        if (rx.size() > 0) {
                            response[count] = rx.take();
                            count++;
                        }
                    } while (System.currentTimeMillis() <= deadline);
                    Log.e("vmsBthService", "dsddexBattery.RX_TMO");
                } catch (Exception e) {
                    AppLog.logException(e, new StringBuilder("dsddexBattery.exception:"), "vmsBthService");
                }
            }

            if (count < 20) {
                AppLog.logValue("dsddexBattery.len too short:", count, "vmsBthService");
            } else {
                StringBuilder hex = new StringBuilder(40);
                for (int k = 0; k < 20; k++) {
                    hex.append(String.format("%02x", Byte.valueOf(response[k])));
                }
                // the last two bytes carry the raw battery value
                int rawValue = Integer.parseInt(hex.substring(32), 16);
                int level = 100;
                // At or below 3000 the level is 0, and 3270 or more gives 100. Between them the
                // level drops 1 per 2.5 units. For example, 3170 gives 100 − 100/2.5 = 60.
                if (rawValue <= 3000) {
                    level = 0;
                } else if (rawValue < 3270) {
                    level = (int) (100.0 - (3270 - rawValue) / 2.5);
                }
                SharedPreferences.Editor ed = APP.prefs.edit();
                ed.putInt("LAST_DSD_READ", stamp);
                ed.putInt("LAST_DSD_BAT_PCT", level);
                ed.apply();
                percent = level;
            }
        } else {
            if (APP.debugTraceEnabled) {
                Log.d("vmsBthService", "dsddexBattery.LAST_DSD_BAT_PCT");
            }
            percent = APP.prefs.getInt("LAST_DSD_BAT_PCT", 0);
        }

        Log.d("vmsBthService", "dsddexBattery.percent:" + percent);
        return percent;
    }

    @Override
    public final void resetConnectAttempts() {
        Log.d("vmsBthService", "initConnect.reset");
        this.initialized = false;
        this.connectingCount = 0;
    }

    /**
     * Returns the connection state.
     */
    @Override
    public final int getState() {
        return this.state;
    }

    @Override
    public final void setListeners(boolean register) {
        if (register) {
            if (!this.receiverRegistered) {
                IntentFilter af = new IntentFilter();
                af.addAction("android.bluetooth.device.action.ACL_CONNECTED");
                af.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                af.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
                af.addAction("android.bluetooth.device.action.FOUND");
                af.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                af.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
                af.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
                // Priority 999 places this receiver early for ordered broadcasts such as the
                // pairing request.
                af.setPriority(999);

                try {
                    this.context.registerReceiver(this.eventReceiver, af);
                    this.receiverRegistered = true;
                } catch (IllegalArgumentException e) {
                    Log.w("vmsBthService", "setListeners.registerReceiver.IllegalArgumentException.ignore");
                }
            }
        } else if (this.receiverRegistered) {
            try {
                this.context.unregisterReceiver(this.eventReceiver);
            } catch (IllegalArgumentException e) {
                Log.w("vmsBthService", "setListeners.unregisterReceiver.IllegalArgumentException.ignore");
            }

            // The flag is cleared even if unregisterReceiver threw, so a later register call tries
            // again.
            this.receiverRegistered = false;
        }

    }

    /**
     * Sends one byte through write(). Returns 0 or 85.
     */
    @Override
    public final int writeByte(byte by) {
        byte[] obyte = new byte[]{by};
        int rc = this.write(obyte);
        return rc;
    }

    @Override
    public final synchronized byte readByte() {
        try {
            byte rx_byte = this.rxBuffer.take();
            return rx_byte;
        } catch (IOException e) {
            Log.e("vmsBthService", "getByte." + e.getMessage());
            return 0;
        }

    }

    /**
     * Reports the aclConnected flag.
     */
    @Override
    public final boolean isAclConnected() {
        return this.aclConnected.get();
    }

    /**
     * Returns the saved device address for this transport type.
     */
    @Override
    public final String getSavedAddress() {
        String tag = "";
        switch (this.transportType) {
            case 3:
                tag = "BT_BDA";
                break;
            case 4:
                tag = "BLE_BDA";
                break;
            case 5:
                tag = "BTP_BDA";
                break;
        }

        return APP.prefs.getString(tag, "");

    }

    /**
     * Clears the saved name and address for the transport type. Type 3 also clears the cached dx30
     * serial, firmware and battery entries. The saved PIN and the pending entry are kept.
     */
    public final void clearSavedDevice() {
        SharedPreferences prefs = APP.prefs;
        SharedPreferences.Editor ed = prefs.edit();
        switch (this.transportType) {
            case 3:
                ed.putString("BT_NAME", "");
                ed.putString("BT_BDA", "");
                ed.putString("dx30_sn", "");
                ed.putString("dx30_fw", "");
                ed.putString("dx30_battery_level", "");
                break;
            case 4:
                ed.putString("BLE_NAME", "");
                ed.putString("BLE_BDA", "");
                break;
            case 5:
                ed.putString("BTP_NAME", "");
                ed.putString("BTP_BDA", "");
        }

        ed.apply();
    }

    /**
     * Reports cmd with the state from before any teardown. The state is then set to 1 directly,
     * without setState, so readable is unchanged. For LE, closeGatt first sets it to 0, which is
     * then overwritten.
     */
    public final void resetWithState(int cmd) {
        int mPr = this.state;
        if (this.transportType == 4) {
            this.setLeScan(false);
            this.disconnectGatt();
            this.closeGatt();
        }

        this.connecting.set(false);
        this.linkUp.set(false);

        this.state = 1;
        this.stateListener.onEvent(cmd, mPr, null);
    }

    /**
     * Closes and forgets the GATT client. The state is set to 0 even when no client existed.
     */
    public final void closeGatt() {
        if (this.gatt != null) {
            try {
                this.gatt.close();
            } catch (Exception e) {
                AppLog.logException(e, new StringBuilder("closeGatt.exception:"), "vmsBthService");
            }

            this.gatt = null;
        }

        this.state = 0;
    }

    /**
     * Reports a failed connection attempt to the listener.
     */
    public final void onConnectionFailed() {
        Log.e("vmsBthService", "connectionFailed");
        // Sends onEvent(55, previous state) and leaves the state at 1.
        this.resetWithState(55);
    }

    /**
     * Does not close the client. disconnect and resetWithState call closeGatt right after this.
     */
    public final void disconnectGatt() {
        if (this.gatt != null) {
            Log.d("vmsBthService", "disconnectGatt");

            try {
                //clear any cache data
                if (this.gatt != null) {
                    // refresh is found by reflection because BluetoothGatt exposes no public
                    // method for it. If it is missing or fails, the error is logged and disconnect
                    // still runs.
                    Method localMethod = this.gatt.getClass().getMethod("refresh");
                    localMethod.invoke(this.gatt);
                }
            } catch (Exception e) {
                AppLog.logException(e, new StringBuilder("refresh.exception:"), "vmsBthService");
            }

            try {
                this.gatt.disconnect();
            } catch (Exception e) {
                AppLog.logException(e, new StringBuilder("disconnectGatt.exception:"), "vmsBthService");
            }
        }

    }

}
