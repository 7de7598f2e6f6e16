/*
 * Handles Android GATT callbacks for one BLE link and drives its setup through the shared
 * BluetoothService. A connection-state change either retries, resets or tears down the link on an
 * error status; after a successful connect on a bonded device it starts service discovery.
 * Discovery finds the data service by UUID, records the battery, device-info and generic-access
 * services in a fresh GattProfile, and fills service.requestQueue with notification enables and
 * reads. Each completion callback for a descriptor write, characteristic write or characteristic
 * read calls BluetoothService.runNextRequest, which moves the queue forward while
 * requestInProgress is set. Incoming notifications go into service.rxBuffer only while
 * requestInProgress is false.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;

import java.util.UUID;

import util.AppLog;

import static app.bluetooth.BluetoothService.BATTERY_LEVEL_UUID;
import static app.bluetooth.BluetoothService.BATTERY_SERVICE_UUID;
import static app.bluetooth.BluetoothService.CLIENT_CONFIG_UUID;
import static app.bluetooth.BluetoothService.DEVICE_NAME_UUID;
import static app.bluetooth.BluetoothService.DEX_WRITE_UUID;
import static app.bluetooth.BluetoothService.DSD_CTRL_UUID;
import static app.bluetooth.BluetoothService.DSD_DATA_UUID;
import static app.bluetooth.BluetoothService.DX30_CHAR1_UUID;
import static app.bluetooth.BluetoothService.DX30_CHAR2_UUID;
import static app.bluetooth.BluetoothService.DX30_CHAR3_UUID;
import static app.bluetooth.BluetoothService.HM10_CHAR_UUID;
import static app.bluetooth.BluetoothService.VENDOR_C0_UUID;
import static app.bluetooth.BluetoothService.VENDOR_B0_UUID;
import static app.bluetooth.BluetoothService.SERIAL_NUMBER_UUID;
import static app.bluetooth.BluetoothService.SERVICE_CHANGED_UUID;

/**
 * Keeps only a reference to the service. Every piece of connection state that these callbacks read
 * or change is held in that service's fields.
 */
public final class BleGattCallback extends BluetoothGattCallback {

    /**
     * Same tag value as ConnectThread, so log messages from both classes can be filtered together.
     */
    private static final String TAG = "vmsBthService";

    /**
     * Service UUIDs as lowercase strings. onServicesDiscovered compares them with UUID.toString(),
     * which returns lowercase hex, so they must stay lowercase to match.
     */
    private static final String BLUDEX_SERVICE_UUID_STRING = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String BLE_SPP_SERVICE_UUID_STRING = "f000c0e0-0451-4000-b000-000000000000";
    private static final String DSD_DEX_SERVICE_UUID_STRING = "29dd0001-ad0c-422f-9ad5-084bfdf957d6";
    private static final String BATTERY_SERVICE_UUID_STRING = "0000180f-0000-1000-8000-00805f9b34fb";
    private static final String SERIALIO_SERVICE_UUID_STRING = "175f8f23-a570-49bd-9627-815a6a27de2a";
    private static final String DEVICE_INFO_SERVICE_UUID_STRING = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String GIMME_GATT_SERVICE_UUID_STRING = "5d3b0001-a3f7-4560-b819-66e093b85be1";
    private static final String GENERIC_ACCESS_SERVICE_UUID_STRING = "00001800-0000-1000-8000-00805f9b34fb";

    /**
     * UUIDs of the characteristics whose notifications carry received data, used in
     * onCharacteristicChanged. They are also compared as strings, so they too must stay lowercase.
     */
    private static final String HM10_CHAR_STRING = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private static final String DEX_WRITE_STRING = "f000c0e1-0451-4000-b000-000000000000";
    private static final String DX30_CHAR2_STRING = "5d3b0003-a3f7-4560-b819-66e093b85be1";
    private static final String SERIALIO_WRITE_STRING = "cacc07ff-ffff-4c48-8fae-a9ef71b75e26";
    private static final String DSD_DATA_STRING = "29dd0002-ad0c-422f-9ad5-084bfdf957d6";

    /**
     * Operation codes given to GattOperation to mark a queued read or a queued notification
     * enable.
     */
    private static final int OP_CHARACTERISTIC_READ = 2;
    private static final int OP_CHARACTERISTIC_NOTIFICATION = 3;

    public final BluetoothService service;

    public BleGattCallback(final BluetoothService service) {
        this.service = service;
    }

    /**
     * Any non-success status is handled first and returns without looking at newState. Only
     * GATT_SUCCESS reaches the switch on connected and disconnected states.
     */
    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, ".onConnectionStateChange:" + status + ", " + newState);
            switch (status) {
                // Status 133 retries only while connectingCount is 1 or 2: it disconnects and
                // closes the current client, then calls connect again. At 0, or at 3 and above, it
                // reports the failure instead. Example: connectingCount 2 retries, while
                // connectingCount 3 calls onConnectionFailed.
                case 133 /* GATT_ERROR */:
                    if ((service.connectingCount > 0) && (service.connectingCount < 3)) {
                        Log.w(TAG, ".onConnectionStateChange.err:133.retry");
                        // The client is disconnected and then closed before connect() is called
                        // again, in that order.
                        service.disconnectGatt();
                        service.closeGatt();
                        service.initialized = true;
                        service.connect();
                    } else {
                        Log.w(TAG, ".onConnectionStateChange.err:133");
                        service.onConnectionFailed();
                    }
                    break;
                // All of these link-loss codes end the same way: the service is reset with state
                // 56.
                case 8 /* GATT_CONN_TIMEOUT */:
                case 14:
                case 22 /* GATT_CONN_TERMINATE_LOCAL_HOST */:
                case 34 /* GATT_CONN_LMP_TIMEOUT */:
                case 19 /* GATT_CONN_TERMINATE_PEER_USER */:
                    Log.e(TAG, "connectionLost");
                    service.resetWithState(56);
                    break;
                // Status 62 uses the same connectingCount window of 1 to 2 as 133. Before
                // reconnecting it also stops the LE scan and clears the connecting flag. Outside
                // the window it resets the service with state 55.
                case 62 /* GATT_CONN_FAIL_ESTABLISH */:
                    Log.e(TAG, ".onConnectionStateChange." + status);
                    if ((service.connectingCount > 0) && (service.connectingCount < 3)) {
                        service.setLeScan(false);
                        service.disconnectGatt();
                        service.closeGatt();
                        service.connecting.set(false);
                        service.initialized = true;
                        service.connect();
                    } else {
                        Log.e(TAG, "deviceNotFound");
                        service.resetWithState(55);
                    }
                    break;
                // Any other status only stops scanning and releases the client. No failure is
                // reported and no reset is made here.
                default:
                    Log.w(TAG, ".onConnectionStateChange.default:" + status);
                    service.setLeScan(false);
                    service.disconnectGatt();
                    service.closeGatt();
                    break;
            }
            return;
        }
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                Log.i(TAG, ".onConnectionStateChange.STATE_CONNECTED");
                // A repeated STATE_CONNECTED is ignored while linkUp is already set, so discovery
                // is not started twice.
                if (service.linkUp.get()) break;
                service.bonding.set(false);
                service.counter.set(0);
                try {
                    // Fixed 600 ms pause on the callback thread before discovery starts. An
                    // interrupt only cuts the pause short and is logged.
                    Thread.sleep(600L);
                } catch (InterruptedException e) {
                    Log.e(TAG, "onConnectionStateChange.STATE_CONNECTED.ERR:" + e.getMessage());
                }
                Log.d(TAG, "discoverBLEServices");
                // Discovery proceeds only while a connect is still in progress. If the connect was
                // abandoned during the pause, nothing more happens.
                if (!service.connecting.get()) {
                    Log.w(TAG, "discoverBLEServices.interrupted");
                } else if (!service.paired.get()) {
                    Log.w(TAG, "discoverBLEServices.!BONDED");
                    // When the device is not yet paired, discovery is not started now. Instead,
                    // BleTask type 2 is scheduled on timeoutHandler to run after 4000 ms.
                    service.timeoutHandler.postDelayed(new BleTask(service, 2), 4000L);
                } else {
                    Log.d(TAG, "discoverBLEServices.BONDED");
                    // compareAndSet makes linkUp a one-shot gate: only the caller that flips it
                    // from false to true starts discoverServices. onServicesDiscovered clears it
                    // again.
                    if (service.linkUp.compareAndSet(false, true)) {
                        Log.d(TAG, "discoverBLEServices.bonded->discoverServices");
                        service.gatt.discoverServices();
                    } else if (service.aclConnected.get()) {
                        Log.d(TAG, "discoverBLEServices.bonded->acl_connected");
                        if (!service.linkUp.get()) {
                            service.linkUp.set(true);
                            Log.d(TAG, "discoverBLEServices.bonded->acl_connected.discoverServices");
                            service.gatt.discoverServices();
                        }
                    } else {
                        Log.w(TAG, "discoverBLEServices.bSERVICE_DISCOVERY_BUSY");
                    }
                }
                break;
            // On disconnect, the connecting and ACL flags are cleared and the client is released
            // before the listener is told with event 1. A later connect therefore starts from
            // cleared flags.
            case BluetoothProfile.STATE_DISCONNECTED:
                Log.w(TAG, ".onConnectionStateChange.STATE_DISCONNECTED");
                service.connecting.set(false);
                service.aclConnected.set(false);
                service.disconnectGatt();
                service.closeGatt();
                service.stateListener.onEvent(1, 0, null);
                break;
            default:
                Log.w(TAG, ".onConnectionStateChange.default:" + newState);
                break;
        }
    }


    /**
     * Nothing happens when discovery fails: the profile is not replaced, no queue is built and no
     * request is run.
     */
    @Override
    public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            UUID uuid;
            String ble_mode = "";
            BluetoothGattService dataService = null;
            boolean result = true;// initially assume success, set false if errors
            // Clears the gate set in onConnectionStateChange, so a later STATE_CONNECTED can start
            // discovery again.
            service.linkUp.set(false);
            EdiTools.sleepMs(100);
            // requestInProgress is raised before the queue is rebuilt. While it is true,
            // completion callbacks move the queue forward and onCharacteristicChanged ignores
            // incoming data.
            service.requestInProgress = true;
            service.requestQueue.clear();
            // A new profile replaces the previous one, so characteristics found on an earlier
            // connection do not carry over into this one.
            GattProfile profilex = new GattProfile();
            profilex.controlCharacteristic = null;
            profilex.writeCharacteristic = null;
            profilex.notifyCharacteristic = null;
            profilex.batteryService = null;
            profilex.deviceInfoService = null;
            profilex.deviceName = null;
            service.profile = profilex;

            if (gatt != null) {
                // A single pass over all services. If more than one data service matches, the last
                // one wins both ble_mode and dataService. The battery, device-info and
                // generic-access services are recorded whatever order they come in.
                for (BluetoothGattService item : gatt.getServices()) {
                    uuid = item.getUuid();
                    // Matching on the string form works because UUID.toString() returns lowercase
                    // hex, the same case as the constants.
                    switch (uuid.toString()) {
                        case BLUDEX_SERVICE_UUID_STRING:
                            Log.i(TAG, "getDeviceServices.BLUDEX_SERVICE");
                            ble_mode = BLUDEX_SERVICE_UUID_STRING;
                            dataService = item;
                            break;
                        case BLE_SPP_SERVICE_UUID_STRING:
                            Log.i(TAG, "getDeviceServices.BLE_SPP_SERVICE");
                            ble_mode = BLE_SPP_SERVICE_UUID_STRING;
                            dataService = item;
                            break;
                        case DSD_DEX_SERVICE_UUID_STRING:
                            Log.i(TAG, "getDeviceServices.DSD_DEX_SERVICE");
                            ble_mode = DSD_DEX_SERVICE_UUID_STRING;
                            dataService = item;
                            break;
                        case SERIALIO_SERVICE_UUID_STRING:
                            Log.i(TAG, "getDeviceServices.SERIALIO_DB9_SERVICE");
                            ble_mode = SERIALIO_SERVICE_UUID_STRING;
                            dataService = item;
                            break;

                        case GIMME_GATT_SERVICE_UUID_STRING:
                            Log.i(TAG, "getDeviceServices.GIMME_GATT_SERVICE");
                            ble_mode = GIMME_GATT_SERVICE_UUID_STRING;
                            dataService = item;
                            break;

                        case BATTERY_SERVICE_UUID_STRING: {
                            Log.i(TAG, "getDeviceServices.BATTERY_SERVICE");
                            service.profile.batteryService = item;
                            // getCharacteristic returns null when the service lacks that
                            // characteristic. Here that is only logged; the null is checked again
                            // where the characteristic is used.
                            service.profile.batteryLevelCharacteristic = item.getCharacteristic(BATTERY_LEVEL_UUID);
                            if (service.profile.batteryLevelCharacteristic == null) {
                                Log.w(TAG, "getDeviceServices.ble.bgcBattery.null");
                            }
                            break;
                        }
                        case DEVICE_INFO_SERVICE_UUID_STRING: {
                            Log.i(TAG, "getDeviceServices.DEVICE_INFO_SERVICE");
                            service.profile.deviceInfoService = item;
                            service.profile.serialNumberCharacteristic = item.getCharacteristic(SERIAL_NUMBER_UUID);
                            if (service.profile.serialNumberCharacteristic == null) {
                                Log.w(TAG, "getDeviceServices.ble.bgcSN.null");
                            }
                            break;
                        }
                        case GENERIC_ACCESS_SERVICE_UUID_STRING: {
                            Log.i(TAG, "getDeviceServices.GENERIC_ACCESS_SERVICE");
                            service.profile.genericAccessService = item;
                            // No null log for this one. The device-name read below is queued only
                            // when both the service and the characteristic are present.
                            service.profile.deviceNameCharacteristic = item.getCharacteristic(DEVICE_NAME_UUID);
                            break;
                        }
                        default:
                            break;
                    }
                }
                Log.i(TAG, "getDeviceServices.init..");
                // For each data service, this picks the write and notify characteristics and
                // queues operations in a fixed order: notification enable first, then the
                // serial-number read, then the device-name read. If no data service matched,
                // ble_mode stays empty, no case applies and nothing is queued.
                switch (ble_mode) {
                    case BLUDEX_SERVICE_UUID_STRING:
                        service.requestQueue.clear();
                        // A single characteristic serves as both the write target and the notify
                        // source in this mode.
                        service.profile.notifyCharacteristic = service.profile.writeCharacteristic = dataService.getCharacteristic(HM10_CHAR_UUID);
                        if (service.profile.notifyCharacteristic != null) {
                            service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_NOTIFICATION, service.profile.notifyCharacteristic));
                        } else {
                            // A missing data characteristic only sets result to false and logs.
                            // The optional reads are still queued, and the queue is still started
                            // at the end of the method.
                            result = false;
                            Log.e(TAG, "initBluDex.ble.bgcWrite.null");
                        }
                        if (service.profile.deviceInfoService != null) {
                            Log.i(TAG, "initBluDex.bgsDeviceInfo");
                            if (service.profile.serialNumberCharacteristic != null) {
                                service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_READ, service.profile.serialNumberCharacteristic));
                            }
                        }
                        if ((service.profile.genericAccessService != null) && (service.profile.deviceNameCharacteristic != null)) {
                            service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_READ, service.profile.deviceNameCharacteristic));
                        }
                        if (!result) {
                            Log.e(TAG, "getDeviceServices.initBluDex.failed");
                        }

                        break;
                    case BLE_SPP_SERVICE_UUID_STRING:
                        // As in the previous mode, one characteristic is used for both writing and
                        // notifications.
                        service.profile.notifyCharacteristic = service.profile.writeCharacteristic = dataService.getCharacteristic(DEX_WRITE_UUID);
                        service.requestQueue.clear();
                        if (service.profile.notifyCharacteristic != null) {
                            service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_NOTIFICATION, service.profile.notifyCharacteristic));
                        } else {
                            result = false;
                            Log.e(TAG, "initBLE.null-characteristic");
                        }
                        if (service.profile.deviceInfoService != null) {
                            Log.i(TAG, "initBLE.bgsDeviceInfo");
                            if (service.profile.serialNumberCharacteristic != null) {
                                Log.i(TAG, "initBLE.bgcSN");
                                service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_READ, service.profile.serialNumberCharacteristic));
                            }
                        }
                        if ((service.profile.genericAccessService != null) && (service.profile.deviceNameCharacteristic != null)) {
                            Log.i(TAG, "initBLE.bgcName");
                            service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_READ, service.profile.deviceNameCharacteristic));
                        }
                        if (!result) {
                            Log.e(TAG, "getDeviceServices.initBLE.failed");
                        }
                        break;
                    case SERIALIO_SERVICE_UUID_STRING:
                        // This mode splits the roles: writes go to VENDOR_B0 and notifications
                        // come from VENDOR_C0. Only the notify side is checked for null.
                        service.profile.writeCharacteristic = dataService.getCharacteristic(VENDOR_B0_UUID);
                        service.profile.notifyCharacteristic = dataService.getCharacteristic(VENDOR_C0_UUID);
                        service.requestQueue.clear();
                        if (service.profile.notifyCharacteristic != null) {
                            service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_NOTIFICATION, service.profile.notifyCharacteristic));
                        } else {
                            result = false;
                            Log.e(TAG, "initSerialio.null-characteristic");
                        }
                        if (service.profile.deviceInfoService != null) {
                            Log.i(TAG, "initSerialio.bgsDeviceInfo");
                            if (service.profile.serialNumberCharacteristic != null) {
                                Log.i(TAG, "initSerialio.bgcSN");
                                service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_READ, service.profile.serialNumberCharacteristic));
                            }
                        }
                        if ((service.profile.genericAccessService != null) && (service.profile.deviceNameCharacteristic != null)) {
                            Log.i(TAG, "initSerialio.bgcName");
                            service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_READ, service.profile.deviceNameCharacteristic));
                        }
                        if (!result) {
                            Log.e(TAG, "getDeviceServices.initSerialio.failed");
                        }
                        break;
                    // Only the notification enable is queued in this mode; no serial-number or
                    // device-name reads are added.
                    case DSD_DEX_SERVICE_UUID_STRING:
                        service.requestQueue.clear();
                        service.profile.writeCharacteristic = dataService.getCharacteristic(DSD_CTRL_UUID);
                        service.profile.notifyCharacteristic = dataService.getCharacteristic(DSD_DATA_UUID);
                        if (service.profile.notifyCharacteristic != null) {
                            service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_NOTIFICATION, service.profile.notifyCharacteristic));
                        } else {
                            Log.e(TAG, "initDsdDex.null-characteristic");
                            Log.e(TAG, "getDeviceServices.initDsdDex.failed");
                        }
                        break;
                    case GIMME_GATT_SERVICE_UUID_STRING:
                        // Three characteristics are used, but only the control one is checked for
                        // null. When it is null, the queue stays empty because it was cleared at
                        // the start of the method, and nothing is queued.
                        service.profile.writeCharacteristic = dataService.getCharacteristic(DX30_CHAR1_UUID);
                        service.profile.notifyCharacteristic = dataService.getCharacteristic(DX30_CHAR2_UUID);
                        service.profile.controlCharacteristic = dataService.getCharacteristic(DX30_CHAR3_UUID);
                        if (service.profile.controlCharacteristic == null) {
                            Log.e(TAG, "initGimme.ctrl.null");
                            Log.e(TAG, "getDeviceServices.initGimme.failed");
                            break;
                        }
                        service.requestQueue.clear();
                        // Both characteristics get a notification enable, followed by the control
                        // write and then the optional serial-number and device-name reads.
                        service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_NOTIFICATION, service.profile.notifyCharacteristic));
                        service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_NOTIFICATION, service.profile.controlCharacteristic));
                        // One-byte write to controlCharacteristic, queued after notifications are
                        // enabled on both characteristics.
                        service.requestQueue.add(new GattOperation(service.profile.controlCharacteristic, new byte[]{84}));
                        if (service.profile.deviceInfoService != null) {
                            Log.i(TAG, "initGimme.bgsDeviceInfo");
                            if (service.profile.serialNumberCharacteristic != null) {
                                Log.i(TAG, "initGimme.bgcSN");
                                service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_READ, service.profile.serialNumberCharacteristic));
                            }
                        }
                        if ((service.profile.genericAccessService != null) && (service.profile.deviceNameCharacteristic != null)) {
                            Log.i(TAG, "initGimme.bgcName");
                            service.requestQueue.add(new GattOperation(OP_CHARACTERISTIC_READ, service.profile.deviceNameCharacteristic));
                        }

                        break;
                }
            } else {
                Log.e(TAG, "getDeviceServices.gatt.null");
            }

            // Event 80 is reported and the queue is started even when gatt was null or nothing was
            // queued, so runNextRequest may get an empty queue.
            service.stateListener.onEvent(80, 0, null);
            BluetoothService.runNextRequest(service);
        } // end Success
    }

    /**
     * Reads the battery level, or enables its notification when the characteristic cannot be read.
     *
     * @return true when a GATT request was started
     */
    private boolean readBatteryServiceLevel() {
        boolean result = false;
        // Looks up the battery service on the live client rather than reading it from
        // service.profile.
        BluetoothGatt gatt = service.gatt;
        if (gatt == null) {
            Log.w(TAG, "readBatteryServiceLevel.gatt.null");
        } else {
            BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
            if (batteryService == null) {
                Log.w(TAG, "readBatteryServiceLevel.batteryService.null");
            } else {
                BluetoothGattCharacteristic batteryLevelCharacteristic = batteryService.getCharacteristic(BATTERY_LEVEL_UUID);
                if (batteryLevelCharacteristic == null) {
                    Log.w(TAG, "readBatteryServiceLevel.batteryLevelCharacteristic.null");
                } else if ((batteryLevelCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                    Log.w(TAG, "readBatteryServiceLevel.PROPERTY_READ=0");
                    BluetoothGatt notifyGatt = service.gatt;
                    if (notifyGatt != null) {
                        BluetoothGattService notifyService = notifyGatt.getService(BATTERY_SERVICE_UUID);
                        if (notifyService != null) {
                            BluetoothGattCharacteristic notifyCharacteristic = notifyService.getCharacteristic(BATTERY_LEVEL_UUID);
                            if (notifyCharacteristic != null && (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                // Turning notification on locally and writing
                                // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor
                                // are separate steps, and both happen here. result reports only
                                // whether the descriptor write was started.
                                service.gatt.setCharacteristicNotification(notifyCharacteristic, true);
                                BluetoothGattDescriptor cccDescriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                                if (cccDescriptor != null) {
                                    cccDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    result = service.gatt.writeDescriptor(cccDescriptor);
                                }
                            }
                        }
                    }
                } else {
                    Log.i(TAG, "readBatteryServiceLevel.readCharacteristic");
                    BluetoothGatt readGatt = service.gatt;
                    if ((batteryLevelCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                        Log.e(TAG, "readCharacteristic.PROPERTY_READ.not-supported");
                    } else {
                        // result tells whether the read request was accepted. The value itself
                        // arrives later in onCharacteristicRead, which then moves the queue
                        // forward.
                        result = readGatt.readCharacteristic(batteryLevelCharacteristic);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Moves the request queue forward after a descriptor write, but only while requestInProgress
     * is set. Outside setup, a successful write does nothing further.
     */
    @Override
    public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        boolean enable = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (service.requestInProgress) {
                // After the service-changed descriptor is written, this tries to start a battery
                // read or subscription. If one was started, its own completion callback moves the
                // queue forward; if none was, the queue is moved forward here so setup does not
                // stall.
                if (SERVICE_CHANGED_UUID.equals(descriptor.getUuid())) {
                    Log.i(TAG, "onDescriptorWrite.UUID_SERVICE_CHANGED");
                    enable = readBatteryServiceLevel();
                    if (!enable) {
                        BluetoothService.runNextRequest(service);
                    }
                } else if (BATTERY_LEVEL_UUID.equals(descriptor.getUuid())) {
                    byte[] value = descriptor.getValue();
                    // The queue moves forward only when the first written byte is 1. A null value,
                    // an empty value or any other first byte leaves the queue waiting.
                    if ((value != null) && (value.length > 0) && (value[0] == 1)) {
                        Log.i(TAG, "onDescriptorWrite.UUID_BATTERY_LEVEL.enabled");
                        BluetoothService.runNextRequest(service);
                    } else {
                        Log.i(TAG, "onDescriptorWrite.UUID_BATTERY_LEVEL.disabled");
                    }
                } else {
                    BluetoothService.runNextRequest(service);
                }
            }
        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
            int bondstate = gatt.getDevice().getBondState();
            if (bondstate != BluetoothDevice.BOND_NONE) {
                Log.w(TAG, "ERROR_AUTH_ERROR_WHILE_BONDED");
            }
        } else {
            // Any other failure is recorded in service.gattStatus, and the queue does not move
            // forward.
            AppLog.logValue("onDescriptorWrite.status:", status, TAG);
            service.gattStatus = status;
        }
    }


    /**
     * Ignored entirely while requestInProgress is set. Once it is clear, notifications from the
     * known data characteristics are appended to rxBuffer, and any other UUID is only logged.
     */
    @Override
    public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if (!service.requestInProgress) {
            byte[] buf;
            int bytes;
            switch (characteristic.getUuid().toString()) {
                case HM10_CHAR_STRING:
                case DEX_WRITE_STRING:
                case SERIALIO_WRITE_STRING:
                case DX30_CHAR2_STRING:
                case DSD_DATA_STRING:
                    buf = characteristic.getValue();
                    // The append happens while holding service.connectLock, so other code holding
                    // that lock sees each chunk added whole.
                    synchronized (service.connectLock) {
                        if (buf.length > 0) {
                            // Empty notifications are skipped. bytes is the count returned by
                            // append, and it bounds the trace loop below.
                            bytes = service.rxBuffer.append(buf);
                            // The per-byte hex dump happens only when APP.debugTraceEnabled is set.
                            if (APP.debugTraceEnabled) {
                                Log.i(TAG, "rx_ble:" + bytes + " bytes");
                                for (int i = 0; i < bytes; i++) {
                                    Log.i(TAG, String.format("RX:%02Xh", buf[i]));
                                }
                            }
                        }
                    }
                    break;
                default:
                    Log.w(TAG, ".onCharacteristicChanged.default:" + characteristic.getUuid().toString());
                    break;
            }
        }
    }


    /**
     * A successful write moves the queue forward only during setup. A failed write stores its
     * status in gattStatus and does not move the queue forward.
     */
    @Override
    public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (service.requestInProgress) {
                BluetoothService.runNextRequest(service);
            }
        } else {
            AppLog.logValue("onCharacteristicWrite.status:", status, TAG);
            service.gattStatus = status;
        }
    }


    /**
     * Each successful read sets readComplete and, during setup, moves the queue forward, whichever
     * characteristic was read. Failures are handled as in onDescriptorWrite.
     */
    @Override
    public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        int value;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
                if (APP.debugTraceEnabled) {
                    Log.i(TAG, "onCharacteristicRead.UUID_BATTERY_LEVEL");
                }
                // The battery level is decoded as an unsigned byte at offset 0. Example: a value
                // byte of 0x5A gives 90.
                value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                service.readComplete = true;
                if (service.requestInProgress) {
                    BluetoothService.runNextRequest(service);
                }
            } else if (characteristic.getUuid().equals(SERIAL_NUMBER_UUID)) {
                if (APP.debugTraceEnabled) {
                    Log.i(TAG, "onCharacteristicRead.UUID_SERIAL_NUMBER");
                }
                service.readComplete = true;
                byte buf[] = characteristic.getValue();
                // The serial-number read fills profile.deviceName, decoded from the raw bytes with
                // the platform default charset.
                service.profile.deviceName = new String(buf);
                if (service.requestInProgress) {
                    BluetoothService.runNextRequest(service);
                }
            } else if (characteristic.getUuid().equals(DEVICE_NAME_UUID)) {
                if (APP.debugTraceEnabled) {
                    Log.i(TAG, "onCharacteristicRead.UUID_GENERIC_NAME");
                }
                service.readComplete = true;
                byte buf[] = characteristic.getValue();
                // An empty device name is only logged; nothing from this read is stored.
                if (buf.length == 0) {
                    Log.w(TAG, "onCharacteristicRead.UUID_GENERIC_NAME.empty");
                }
                if (service.requestInProgress) {
                    BluetoothService.runNextRequest(service);
                }
            } else {
                Log.i(TAG, "onCharacteristicRead.other:" + characteristic.getUuid().toString());
                if (service.requestInProgress) {
                    BluetoothService.runNextRequest(service);
                }
            }
        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
            // Authentication failure is handled as in onDescriptorWrite: it is logged only when
            // bonded and does not move the queue forward.
            int bondstate = gatt.getDevice().getBondState();
            if (bondstate != BluetoothDevice.BOND_NONE) {
                Log.w(TAG, "ERROR_AUTH_ERROR_WHILE_BONDED");
            }
        } else {
            // The failure status is kept in gattStatus, and the queue does not move forward.
            AppLog.logValue("onCharacteristicRead.error:", status, TAG);
            service.gattStatus = status;
        }
    }
}
