package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;


import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.MDex;
import com.peltalia.android.VersatileDEX.SerialConnection;
import com.peltalia.android.VersatileDEX.SerialPortLibrary;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import devices.DexPeer;
import devices.LinePrinter;

/** DEX send and receive over Bluetooth classic and RS-232 against the peer stand-in, and a print. */
@RunWith(RobolectricTestRunner.class)
public class DexLinkTest {
    static final String ADDR = "00:11:22:33:44:55";
    static final String DXS = "DXS*1234567890*DX*004010UCS*1*9876543210\r\nDXE*1*1\r\n";
    Context ctx;
    final List<int[]> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        APP.settingsManager = new DeviceSettings();
        APP.settingsManager.info.commId = "1234567890";
        APP.settingsManager.state.notes = new StringBuilder(DXS);
    }

    @After
    public void tearDown() {
        if (APP.deviceStore != null) APP.deviceStore.close();
        if (APP.profileStore != null) APP.profileStore.close();
        APP.deviceStore = null;
        APP.profileStore = null;
    }

    /** Starts the exchange as the main screen does and waits for its end event (301). */
    int runDex(boolean send) {
        DexSendTask task = new DexSendTask(APP.settingsManager.state, send);
        task.listener = (response, id, code, mode) -> events.add(new int[]{id, code});
        task.execute(null);
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int[] e : events) {
                if (e[0] == 301) return e[1];
            }
            EdiTools.sleepMs(50);
        }
        throw new AssertionError("no end event");
    }

    /** A Bluetooth classic link of the given type to a bonded device, connected; returns its socket. */
    ShadowBluetoothSocket connectBluetooth(BluetoothService link, String key) {
        BluetoothAdapter adapter = ctx.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDR);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        APP.prefs.edit().putString(key, ADDR).commit();
        link.stateListener = (event, arg, data) -> { };
        link.clearBuffer();
        for (int i = 0; i < 100 && !link.isConnected(); i++) EdiTools.sleepMs(20);
        assertTrue(link.isConnected());
        return shadowOf(link.connectThread.socket);
    }

    DexPeer bluetoothPeer() throws Exception {
        BluetoothService link = new BluetoothService(ctx, 3);
        APP.deviceStore = link;
        ShadowBluetoothSocket socket = connectBluetooth(link, "BT_BDA");
        DexPeer peer = new DexPeer(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        peer.start();
        return peer;
    }

    DexPeer serialPeer() throws Exception {
        File port = File.createTempFile("rs232", "dev");
        APP.prefs.edit().putString("rs232_device", port.getPath()).commit();
        PipedInputStream fromApp = new PipedInputStream(), fromPeer = new PipedInputStream();
        PipedOutputStream toApp = new PipedOutputStream(fromPeer), toPeer = new PipedOutputStream(fromApp);
        SerialPortLibrary.attach(port.getAbsolutePath(), fromPeer, toPeer);
        DexPeer peer = new DexPeer(fromApp, toApp);
        peer.start();
        SerialConnection link = new SerialConnection(ctx);
        APP.deviceStore = link;
        link.clearBuffer();
        for (int i = 0; i < 100 && !link.isConnected(); i++) EdiTools.sleepMs(20);
        assertTrue(link.isConnected());
        return peer;
    }

    @Test
    public void sendAndReceiveOverBluetooth() throws Exception {
        DexPeer peer = bluetoothPeer();
        assertEquals(0, runDex(true));
        assertEquals("1234567890SR01L01", peer.header);
        assertEquals(DXS, peer.received.toString("US-ASCII"));

        events.clear();
        peer.transcript = DXS.replace("DXE", "ST*895").getBytes();
        assertEquals(0, runDex(false));
        assertEquals(DXS.replace("DXE", "ST*895"), new String(APP.settingsManager.state.signature, "US-ASCII"));
    }

    @Test
    public void sendAndReceiveOverRs232() throws Exception {
        DexPeer peer = serialPeer();
        // 478 bytes: two full blocks, the last one must close with ETX
        String big = new String(new char[478]).replace('\0', 'A');
        APP.settingsManager.state.notes = new StringBuilder(big);
        assertEquals(0, runDex(true));
        assertEquals(big, peer.received.toString("US-ASCII"));

        events.clear();
        peer.transcript = (DXS + big).getBytes();
        assertEquals(0, runDex(false));
        assertEquals(DXS + big, new String(APP.settingsManager.state.signature, "US-ASCII"));
    }

    @Test
    public void nakedBlockIsResentThenFails() throws Exception {
        DexPeer peer = serialPeer();
        peer.naks = 100;
        assertEquals(8, runDex(true));
        assertEquals(5, peer.naksSent);
    }
}
