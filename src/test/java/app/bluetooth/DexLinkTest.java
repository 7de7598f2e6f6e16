package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.MDex;
import com.peltalia.android.VersatileDEX.R;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import devices.DexPeer;
import devices.LinePrinter;

/** DEX send and receive over Bluetooth classic and RS-232 against the peer stand-in, and a print. */
@RunWith(RobolectricTestRunner.class)
public class DexLinkTest {
    /**
     * The address of the only bonded device; the DEX and printer links both look it up through the
     * preference keys the tests store.
     */
    static final String ADDR = "00:11:22:33:44:55";
    /**
     * This transcript is sent unchanged, so the peer's received bytes must equal it exactly.
     */
    static final String DXS = "DXS*1234567890*DX*004010UCS*1*9876543210\r\nDXE*1*1\r\n";
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        dxsRoute();
    }

    /** A route whose state holds the DXS transcript to send. */
    static void dxsRoute() {
        APP.settingsManager = new Route();
        // The peer sees this commId at the start of its header, as the Bluetooth test's
        // 1234567890SR01L01 shows.
        APP.settingsManager.header.commId = "1234567890";
        APP.settingsManager.currentStop.sendData = new StringBuilder(DXS);
    }

    /** Sends the DXS to the peer, then receives an 895 from it, as the main screen runs both. */
    static void sendThenReceive(DexPeer peer) throws Exception {
        // The route is rebuilt here because BleLinkTest calls this method without DexLinkTest's
        // setUp.
        dxsRoute();
        assertEquals(0, runDex(true));
        assertEquals(DXS, peer.received.toString("US-ASCII"));

        // The peer plays back whatever transcript holds, so it is set before the receive starts.
        peer.transcript = "ST*895*0001\r\nSE*2*0001\r\n".getBytes();
        assertEquals(0, runDex(false));
        assertEquals("ST*895*0001\r\nSE*2*0001\r\n", new String(APP.settingsManager.currentStop.receivedData, "US-ASCII"));
    }

    @After
    public void tearDown() {
        // Closing both links and clearing the fields keeps a later test from picking up this
        // test's links.
        if (APP.dexLink != null) APP.dexLink.close();
        if (APP.printerLink != null) APP.printerLink.close();
        APP.dexLink = null;
        APP.printerLink = null;
    }

    /** Starts the exchange as the main screen does and waits for its end event (301). */
    static int runDex(boolean send) {
        // A copy-on-write list, so the scan below can iterate while the listener adds events.
        List<int[]> events = new CopyOnWriteArrayList<>();
        DexSendTask task = new DexSendTask(APP.settingsManager.currentStop, send);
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
        // The device must be bonded and its address stored under key before connect; the loop then
        // waits up to 100 × 20 ms, 2 s, for the link to report a connection.
        BluetoothAdapter adapter = ctx.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDR);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        APP.prefs.edit().putString(key, ADDR).commit();
        link.stateListener = (event, arg, data) -> { };
        link.connect();
        for (int i = 0; i < 100 && !link.isConnected(); i++) EdiTools.sleepMs(20);
        assertTrue(link.isConnected());
        // The socket comes from the link's connectThread, whose streams the peer attaches to.
        return shadowOf(link.connectThread.socket);
    }

    DexPeer bluetoothPeer() throws Exception {
        // Type 3 is the Bluetooth classic DEX link; the peer reads what the app writes from the
        // output sink and answers through the input feeder.
        BluetoothService link = new BluetoothService(ctx, 3);
        APP.dexLink = link;
        ShadowBluetoothSocket socket = connectBluetooth(link, "BT_BDA");
        DexPeer peer = new DexPeer(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        peer.start();
        return peer;
    }

    DexPeer serialPeer() throws Exception {
        // The temp file gives a real path to store under rs232_device and to attach the pipes to.
        File port = File.createTempFile("rs232", "dev");
        APP.prefs.edit().putString("rs232_device", port.getPath()).commit();
        PipedInputStream fromApp = new PipedInputStream(), fromPeer = new PipedInputStream();
        // The pipes cross: the app writes to toPeer, which feeds fromApp for the peer, and the
        // peer writes to toApp, which feeds fromPeer for the app.
        PipedOutputStream toApp = new PipedOutputStream(fromPeer), toPeer = new PipedOutputStream(fromApp);
        SerialPortLibrary.attach(port.getAbsolutePath(), fromPeer, toPeer);
        DexPeer peer = new DexPeer(fromApp, toApp);
        // The peer starts before connect so that it is already reading when the link opens.
        peer.start();
        SerialConnection link = new SerialConnection(ctx);
        APP.dexLink = link;
        link.connect();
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

        // The received transcript must come back byte for byte in the stop's receivedData.
        peer.transcript = DXS.replace("DXE", "ST*895").getBytes();
        assertEquals(0, runDex(false));
        assertEquals(DXS.replace("DXE", "ST*895"), new String(APP.settingsManager.currentStop.receivedData, "US-ASCII"));
    }

    @Test
    public void sendAndReceiveOverRs232() throws Exception {
        DexPeer peer = serialPeer();
        // 478 bytes: two full blocks, the last one must close with ETX
        String big = new String(new char[478]).replace('\0', 'A');
        APP.settingsManager.currentStop.sendData = new StringBuilder(big);
        assertEquals(0, runDex(true));
        assertEquals(big, peer.received.toString("US-ASCII"));

        peer.transcript = (DXS + big).getBytes();
        assertEquals(0, runDex(false));
        assertEquals(DXS + big, new String(APP.settingsManager.currentStop.receivedData, "US-ASCII"));
    }

    /** A reply header over 32 bytes and a transcript over 10240 bytes are received whole. */
    @Test
    public void longReplyAndTranscriptAreReceived() throws Exception {
        DexPeer peer = serialPeer();
        // The header is 8 + 40 = 48 bytes and the transcript is 10400 bytes, past the 32 and 10240
        // limits named above.
        peer.replyHeader = "00R01L01" + new String(new char[40]).replace('\0', 'H');
        String big = new String(new char[10400]).replace('\0', 'B');
        peer.transcript = big.getBytes();
        assertEquals(0, runDex(false));
        assertEquals(big, new String(APP.settingsManager.currentStop.receivedData, "US-ASCII"));
    }

    @Test
    public void nakedBlockIsResentThenFails() throws Exception {
        DexPeer peer = serialPeer();
        // The peer would NAK up to 100 times, yet only 5 NAKs are sent before the exchange ends
        // with code 8, so the sender gives up after five.
        peer.naks = 100;
        assertEquals(8, runDex(true));
        assertEquals(5, peer.naksSent);
    }

    /** The main screen as the app starts it (no licence key is stored). */
    MDex launchMDex() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(ctx, MDex.class.getName());
        MDex dex = Robolectric.buildActivity(MDex.class, intent).setup().get();
        // Every sound is marked loaded and the main looper idled, so the startup work the activity
        // queued has run.
        for (int id : dex.soundManager.soundIds) shadowOf(dex.soundManager.pool).notifyResourceLoaded(id, true);
        shadowOf(Looper.getMainLooper()).idle();
        return dex;
    }

    @Test
    public void printReachesPrinter() throws Exception {
        MDex dex = launchMDex();
        BluetoothAdapter adapter = ctx.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDR)));
        APP.prefs.edit().putString("BTP_BDA", ADDR).commit();
        // the DEX link of comms mode 3, which the main screen holds beside the printer's
        BluetoothService dexLink = new BluetoothService(ctx, 3);
        dexLink.stateListener = (event, arg, data) -> { };
        APP.dexLink = dexLink;
        // The stop holds one invoice, whose name must appear in the printed output.
        Invoice invoice = new Invoice();
        invoice.name = "INV42";
        invoice.kind = "D";
        APP.settingsManager.currentStop.invoices.add(invoice);
        // "Print DEX" in the main screen's popup menu
        new MenuItemClickListener(dex, 1).onMenuItemClick(new RoboMenuItem(R.id.printSelected));
        LinePrinter printer = null;
        // The printer link exists only after the menu action starts it, so the LinePrinter is
        // attached inside the wait loop, once connectThread is set, to read the socket's output.
        // The loop waits up to 5 s for the print_complete preference.
        for (int i = 0; i < 100 && !APP.prefs.getBoolean("print_complete", false); i++) {
            if (printer == null && APP.printerLink.connectThread != null) {
                printer = new LinePrinter(shadowOf(APP.printerLink.connectThread.socket).getOutputStreamSink());
                printer.start();
            }
            shadowOf(Looper.getMainLooper()).idle();
            EdiTools.sleepMs(50);
        }
        assertTrue(APP.prefs.getBoolean("print_complete", false));
        // The printed text is polled for up to 40 × 50 ms, 2 s, after print_complete is set.
        for (int i = 0; i < 40 && !printer.printed().contains("INVOICE:INV42"); i++) EdiTools.sleepMs(50);
        assertTrue(printer.printed().contains("! U1 JOURNAL"));
        assertTrue(printer.printed().contains("INVOICE:INV42"));
    }

    /**
     * The DEX button needs a licence (no route is listed and no link is made without one), so this
     * starts at sendDxs, which builds the stop's DXS and hands it to DexSendTask over the link.
     */
    /** The route's first stop becomes the current one; returns its first invoice. */
    Invoice routeStop() throws Exception {
        // The route text comes from a test resource; parseRoute reads it from APP.routeText and
        // returns 0 on success.
        try (java.io.InputStream in = getClass().getResourceAsStream("route_two_stops.txt")) {
            APP.routeText = new String(in.readAllBytes(), "US-ASCII");
        }
        APP.settingsManager = new Route();
        assertEquals(0, new RouteParser().parseRoute());
        // its progress posts are for the route screen, which is not shown here
        AppExecutor.instance.mainHandler.removeCallbacksAndMessages(null);
        // Stop 0 is made current before the screen and the send code read it.
        APP.settingsManager.currentStop = (Stop) APP.settingsManager.stops.get(0);
        return APP.settingsManager.currentStop.invoices.get(0);
    }

    @Test
    public void mainScreenSendsTheStopsDxs() throws Exception {
        MDex dex = launchMDex();
        Invoice invoice = routeStop();
        DexPeer peer = bluetoothPeer();
        android.os.Bundle stop = new android.os.Bundle();
        // The stop is handed to the invoice list fragment as a parcelable in the Bundle.
        stop.putParcelable("stop", APP.settingsManager.currentStop);
        dex.switchFragment(dex.invoiceListFragment, stop);
        shadowOf(Looper.getMainLooper()).idle();
        dex.sendDxs();
        // DEX tapped again while the send runs: its progress is shown, no second DXS is built
        dex.invoiceListFragment.actionButton.performClick();
        assertTrue(dex.progressDialog.isShowing());
        // A completedCount of 1 after the second tap shows the DXS was built only once.
        assertEquals(1, APP.settingsManager.currentStop.completedCount);
        // Waits up to 200 × 50 ms, 10 s, for the invoice status to leave 0; 1 is the status after
        // a sent DXS.
        for (int i = 0; i < 200 && invoice.status == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            EdiTools.sleepMs(50);
        }
        String sent = peer.received.toString("US-ASCII");
        // The sent DXS is built from the route resource, so only its header, an 894 segment and
        // its DXE trailer are checked, not the full text.
        assertTrue(sent, sent.startsWith("DXS*ACME000001*DX*") && sent.contains("\r\nST*894*") && sent.endsWith("\r\nDXE*0*1\r\n"));
        assertEquals(1, invoice.status);
    }

    /** A DX30 adapter's battery level (command 01) under 20% holds the send back with a warning. */
    @Test
    public void lowDx30BatteryIsShownBeforeTheSend() throws Exception {
        MDex dex = launchMDex();
        Invoice invoice = routeStop();
        // The stored Bluetooth name and a peer battery of 15, below the 20% limit, set up the
        // warning case.
        APP.prefs.edit().putString("BT_NAME", "DX30-0042").commit();
        DexPeer peer = bluetoothPeer();
        peer.battery = 15;
        dex.sendDxs();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(APP.messageDialog.getWindow().getDecorView()).contains(ADDR + " BATTERY LOW"));
        // No block reached the peer and the invoice stays at 0, so the warning stopped the send.
        assertEquals(0, peer.blocksSeen);
        assertEquals(0, invoice.status);
    }

    static String texts(android.view.View view) {
        // Works depth-first: each TextView adds its text and a newline, and each ViewGroup adds
        // its children's text in child order.
        String text = view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            text += texts(((android.view.ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** The main screen's Test connection: ENQ out, the peer's DLE '0' is shown as a pass. */
    @Test
    public void serverTestPassesOverRs232() throws Exception {
        MDex dex = launchMDex();
        serialPeer();
        // Any open dialog is closed first, so the loop below waits for the test's own result
        // dialog.
        APP.killMessage();
        ServerTestTask test = new ServerTestTask();
        // The task reports through MDexUiCallback kind 4, which shows its result in
        // APP.messageDialog.
        test.listener = new MDexUiCallback(dex, 4);
        test.execute(null);
        for (int i = 0; i < 100 && APP.messageDialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            EdiTools.sleepMs(50);
        }
        String shown = texts(APP.messageDialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("TEST CONNECTION: PASS"));
    }

    /** A cable the user refuses: the permission answer reaches the main screen as its warning. */
    @Test
    public void refusedUsbPermissionIsShown() throws Exception {
        MDex dex = launchMDex();
        UsbSerialLinkTest.attach(false);
        UsbSerialService link = new UsbSerialService(dex, true);
        link.listener = new MDexUiCallback(dex, 3);
        APP.dexLink = link;
        link.connect();
        // Waits up to 2 s for the permission thread to start before the answer is broadcast.
        for (int i = 0; i < 100 && UsbSerialService.permissionThread == null; i++) EdiTools.sleepMs(20);
        // The broadcast carries no grant, so UsbPermissionRequest stops waiting, finds no
        // permission and posts 300 with 0, which the main screen shows as this toast.
        ctx.sendBroadcast(new Intent("com.peltalia.android.VersatileDEX.USB_PERMISSION").setPackage(ctx.getPackageName()));
        for (int i = 0; i < 100 && !"USB Permission not granted".equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            EdiTools.sleepMs(50);
        }
        assertEquals("USB Permission not granted", ShadowToast.getTextOfLatestToast());
        // State 1 is where the link is left after the refusal.
        assertEquals(1, link.getState());
    }
}
