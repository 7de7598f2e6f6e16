/*
 * Drives a BluetoothService of type 4 through Robolectric shadows. Setup fakes a scan result and a
 * GATT connection to a device offering three characteristics, and routes the shadow GATT callbacks
 * into the link's own gattCallback. Writes to characteristic 5d3b0002 go to peerReceives, which
 * records them, forwards them to an optional DexPeer and answers battery requests with a
 * notification on 5d3b0003. The tests then check chunked writes, notification reads, the battery
 * read through Dx30Protocol and a full DEX exchange.
 */
package app.bluetooth;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import com.peltalia.android.VersatileDEX.APP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** BLE link (type 4) to a DX30 adapter's GATT service; the peer answers DX30 command frames. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleLinkTest {
    private static final String BDA = "00:11:22:33:AA:BB";
    /**
     * Holds every chunk written to 5d3b0002, in order; the tests index it to check chunk sizes and
     * the last command frame.
     */
    private final List<byte[]> written = new ArrayList<>();
    private BluetoothService link;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    /**
     * Stays null except in the DEX test, which connects it to the DexPeer's input.
     */
    private java.io.PipedOutputStream toDexPeer;

    /**
     * Builds characteristic 5d3b000n on the shared base UUID, so n must be a single digit; each
     * one gets a client config descriptor so that a config write has a target.
     */
    private static BluetoothGattCharacteristic dx30(BluetoothGattService service, int n, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString("5d3b000" + n + "-a3f7-4560-b819-66e093b85be1"), properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(BluetoothService.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** The adapter: records each write to 5d3b0002 and answers command 01 with battery 87. */
    private void peerReceives(byte[] data) {
        written.add(data);
        if (toDexPeer != null) {
            try {
                toDexPeer.write(data);
                toDexPeer.flush();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        // A 7-byte frame that starts with 0x7e and has command byte 1 at index 5 is the battery
        // request. The reply's last byte is the sum of bytes 1 to 6, 5 + 1 + 87 = 93, which
        // matches the request frame 7e 04 00 00 00 01 05, where 4 + 1 = 5.
        if (data.length == 7 && data[0] == 0x7e && data[5] == 1) {
            notify.setValue(new byte[]{0x7e, 5, 0, 0, 0, 1, 87, (byte) (5 + 1 + 87)});
            link.gattCallback.onCharacteristicChanged(gatt, notify);
        }
    }

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        APP.prefs = app.getSharedPreferences("test", 0);
        APP.prefs.edit().putString("BLE_BDA", BDA).putString("BLE_NAME", "DX30").commit();

        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("5d3b0001-a3f7-4560-b819-66e093b85be1"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dx30(service, 2, PROPERTY_WRITE);
        notify = dx30(service, 3, PROPERTY_NOTIFY);
        dx30(service, 4, PROPERTY_NOTIFY | PROPERTY_WRITE);
        BluetoothDevice device = adapter.getRemoteDevice(BDA);
        shadowOf(device).setName("DX30");
        // When the link opens GATT, the interceptor keeps the handle for later notifications and
        // exposes the service for discovery.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    link.gattCallback.onConnectionStateChange(g, status, state);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    link.gattCallback.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    link.gattCallback.onDescriptorWrite(g, d, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    if (c.getUuid().toString().startsWith("5d3b0002")) {
                        // The value is cloned so that later setValue calls on the same
                        // characteristic cannot change a recorded chunk.
                        peerReceives(c.getValue().clone());
                    }
                    link.gattCallback.onCharacteristicWrite(g, c, status);
                }
            });
        });

        link = new BluetoothService(app, 4);
        // A no-op listener, so state changes need no receiver.
        link.stateListener = (event, info, data) -> { };
        APP.dexLink = link;
        link.connect();
        // The scan result is delivered by hand, and the GATT connection then completes through
        // simulateGattConnectionChange; state 3 is what the test treats as connected.
        link.scanCallback.onScanResult(1, new ScanResult(device, null, -40, 0L));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(3, link.getState());
    }

    @Test
    public void writesGoOutIn20ByteChunksAndNotificationsLandInTheReceiveQueue() throws Exception {
        byte[] data = new byte[45];
        Arrays.fill(data, (byte) 'D');
        // The 45 bytes leave as 20, 20 and 5, so each write carries at most 20 bytes; write
        // returns 0 here.
        assertEquals(0, link.write(data));
        assertEquals(Arrays.asList(20, 20, 5), Arrays.asList(written.get(0).length, written.get(1).length, written.get(2).length));

        notify.setValue(new byte[]{0x10, 0x30});
        // A notification is queued for the link's reader: available counts 2, and readByte returns
        // the bytes in order.
        link.gattCallback.onCharacteristicChanged(gatt, notify);
        assertEquals(2, link.available());
        assertArrayEquals(new byte[]{0x10, 0x30}, new byte[]{link.readByte(), link.readByte()});
    }

    @Test
    public void dx30BatteryLevelIsRead() {
        Dx30Protocol dx30 = new Dx30Protocol();
        // getBatteryLevel sends the command 01 frame through the link and returns the 87 that
        // peerReceives answers with.
        assertEquals(0, dx30.setControlMode(true));
        assertEquals(87, dx30.getBatteryLevel());
        assertArrayEquals(new byte[]{0x7e, 4, 0, 0, 0, 1, 5}, written.get(written.size() - 1));
    }

    /** The DEX send of the DEX link tests, over this BLE link: writes in, notifications out. */
    @Test
    public void dexSendAndReceiveRunOverBle() throws Exception {
        // Bytes the link writes reach the peer through toDexPeer and this pipe. Each flush of the
        // peer's output becomes one notification on 5d3b0003, so the peer's replies arrive as BLE
        // notifications.
        java.io.PipedInputStream fromApp = new java.io.PipedInputStream();
        toDexPeer = new java.io.PipedOutputStream(fromApp);
        devices.DexPeer peer = new devices.DexPeer(fromApp, new java.io.ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                notify.setValue(toByteArray());
                reset();
                link.gattCallback.onCharacteristicChanged(gatt, notify);
            }
        });
        peer.start();
        DexLinkTest.sendThenReceive(peer);
    }
}
