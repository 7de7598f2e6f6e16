/*
 * Pairs a Bluetooth adapter from an NFC tag and from a device's built-in barcode scanner, checking
 * the preferences and the result code each screen leaves. The screens write P_BT_BDA when they
 * begin pairing and BT_BDA when the bond broadcast arrives, which bonded sends. The static
 * APP.oemType chooses which scanner path BthScanToPair takes, so each scanner test sets it before
 * starting the screen. tap builds a tag and delivers it through the screen's NFC foreground
 * dispatch. await waits for work done off the main thread.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.BooleanSupplier;

import com.symbol.emdk.barcode.BarcodeManager;

import intermec.DataCollectionServiceStandIn;

/** Pairing from an NFC tag (text or Bluetooth OOB record) and from the built-in scanners (Intermec, Honeywell). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TapScanPairTest {
    static final String BDA = "00:11:22:AA:BB:CC";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        APP.prefs = app.getSharedPreferences(app.getString(R.string.pref_key), 0);
        // Turning NFC on lets NfcAdapter.getDefaultAdapter return an adapter for the tag taps.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter().getRemoteDevice(BDA)).setCreatedBond(true); // the adapter accepts the bond request
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService("bluetooth")).getAdapter();
    }

    /** Idles the main looper until done holds (background tasks post back to it). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 20 ms, about two seconds; on timeout it returns quietly, and the
        // caller's assertion then fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The adapter reports the bond made: the screen's service saves the device. */
    void bonded(String name) {
        BluetoothDevice device = adapter().getRemoteDevice(BDA);
        // The name is set first so that the device reports it when the bond broadcast is handled.
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends android.app.Activity> ActivityController<T> start(Class<T> screen, boolean smartDex) {
        // Every screen here gets comms_mode 3; only the smartDex flag varies.
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("ok_to_start", true)
                .putExtra("smartDex", smartDex).putExtra("comms_mode", 3)).setup();
    }

    /** Taps an NDEF tag holding record: NFC dispatch fills the screen's foreground PendingIntent. */
    ActivityController<BthTapToPair> tap(NdefRecord record, String type) throws Exception {
        return tap(start(BthTapToPair.class, false), record, type);
    }

    ActivityController<BthTapToPair> tap(ActivityController<BthTapToPair> controller, NdefRecord record, String type) throws Exception {
        // The extras Android's Ndef technology reads from a tag, holding the message with record.
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", new NdefMessage(record));
        ndef.putInt("ndefmaxlength", 144);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        // Tag.createMockTag is a hidden factory, so it is called by reflection with the id bytes,
        // the NDEF technology and its extras.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[] {6}), // NDEF
                ClassParameter.from(Bundle[].class, new Bundle[] {ndef}), ClassParameter.from(long.class, 0L));
        // The screen must be resumed with foreground dispatch on, or the shadow holds no
        // PendingIntent to send; sending it records a started activity.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent().send(app, 0,
                new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(type).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // The recorded intent goes back to the same screen as a new intent, the way NFC dispatch
        // delivers it.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        return controller;
    }

    @Test
    public void tappedTagPairsTheAdapterItNames() throws Exception {
        // The address is written byte-reversed: CCBBAA221100 read from the end gives
        // 00:11:22:AA:BB:CC, the form BDA holds.
        BthTapToPair screen = tap(NdefRecord.createTextRecord("en-US", "BDA$CCBBAA221100;DEV$DX30;PIN$1234"), "text/plain").get();
        assertEquals("Tap to Pair", ((TextView) screen.findViewById(R.id.action_title)).getText().toString());
        // Pairing starts off the main thread, so the test waits until P_BT_BDA is written.
        await(() -> !APP.prefs.getString("P_BT_BDA", "").isEmpty());
        assertEquals(BDA, APP.prefs.getString("P_BT_BDA", ""));
        bonded("DX30");
        assertEquals(BDA, APP.prefs.getString("BT_BDA", ""));
        // Leaving by the home button after the bond sets result 77.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(77, shadowOf(screen).getResultCode());

        // Bluetooth OOB record: length, address (little-endian), complete local name
        APP.prefs.edit().clear().apply();
        // The address bytes run backwards, as in the text record; the name entry's length 6 counts
        // its type byte 0x09 and the five letters of DX309.
        byte[] oob = {14, 0, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA, 0x22, 0x11, 0x00, 6, 0x09, 'D', 'X', '3', '0', '9'};
        tap(NdefRecord.createMime("application/vnd.bluetooth.ep.oob", oob), "application/vnd.bluetooth.ep.oob");
        await(() -> !APP.prefs.getString("P_BT_BDA", "").isEmpty());
        assertEquals(BDA, APP.prefs.getString("P_BT_BDA", ""));

        // The adapter, now paired, tapped again with its class of device before its name: the name is saved
        shadowOf(adapter()).setBondedDevices(java.util.Collections.singleton(adapter().getRemoteDevice(BDA)));
        // The class entry's length 4 covers type 0x0D and three data bytes; the name after it is
        // still read, so each entry is stepped over by its own length.
        byte[] withClass = {19, 0, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA, 0x22, 0x11, 0x00,
                4, 0x0D, 0x04, 0x05, 0x00, 6, 0x09, 'D', 'X', '3', '0', '9'};
        tap(NdefRecord.createMime("application/vnd.bluetooth.ep.oob", withClass), "application/vnd.bluetooth.ep.oob");
        await(() -> !APP.prefs.getString("BT_NAME", "").isEmpty());
        assertEquals("DX309", APP.prefs.getString("BT_NAME", ""));
    }

    @Test
    public void malformedTagPairsNothing() throws Exception {
        // The BDA field holds four hex digits instead of twelve, so no address is taken.
        BthTapToPair screen = tap(NdefRecord.createTextRecord("en", "BDA$CCBB;PIN$1234"), "text/plain").get();
        // Waits the full two seconds, so any pairing work would have finished before the test
        // asserts that nothing was saved.
        await(() -> false);
        assertEquals("", APP.prefs.getString("P_BT_BDA", ""));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void tagOfAnotherTypeLeavesTheNextTapPairing() throws Exception {
        // A tag of a type the screen does not pair from must leave foreground dispatch working, so
        // the next tap on the same screen still pairs.
        ActivityController<BthTapToPair> controller = tap(NdefRecord.createMime("text/vcard", "BEGIN:VCARD".getBytes()), "text/vcard");
        tap(controller, NdefRecord.createTextRecord("en", "BDA$CCBBAA221100;DEV$DX30;PIN$1234"), "text/plain");
        await(() -> !APP.prefs.getString("P_BT_BDA", "").isEmpty());
        assertEquals(BDA, APP.prefs.getString("P_BT_BDA", ""));
    }

    @Test
    public void bondRefusedAfterTheLocationPromptIsNoPairing() throws Exception {
        // Location starts out denied, and the shadow device will refuse the bond.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter().getRemoteDevice(BDA)).setCreatedBond(false);
        ActivityController<BthTapToPair> controller = start(BthTapToPair.class, false);
        BthTapToPair screen = controller.get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // Allow on the prompt
        // Answers the screen's location prompt as allowed, matching the permission granted just
        // before.
        screen.onRequestPermissionsResult(BthTapToPair.REQUEST_PERMISSION_FINE_LOCATION,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        tap(controller, NdefRecord.createTextRecord("en", "BDA$CCBBAA221100;DEV$DX30;PIN$1234"), "text/plain");
        // The refused bond ends the screen with result 90.
        await(screen::isFinishing);
        assertEquals(90, shadowOf(screen).getResultCode());
    }

    @Test
    public void deviceWithoutScannerApiEndsWith89() {
        // oemType 5 gives the screen no scanner to use, so it finishes during setup with 89.
        APP.oemType = 5; // what APP picks on a Samsung
        BthScanToPair screen = start(BthScanToPair.class, true).get();
        assertEquals(89, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void honeywellReadPairsAndMalformedBarcodeIsRejected() {
        APP.oemType = 4;
        BthScanToPair screen = start(BthScanToPair.class, true).get();
        assertEquals("Scan to Pair", ((TextView) screen.getSupportActionBar().getCustomView()).getText().toString());
        assertEquals("Pair a Bluetooth adapter", screen.titleText.getText().toString());
        // The action button moves the screen to step 1 and its scan instructions.
        screen.actionButton.performClick();
        assertEquals(1, screen.screen);
        assertEquals("Scan the barcode on the DX30", screen.titleText.getText().toString());
        assertEquals("Press the scan trigger and aim at the barcode", screen.detailText.getText().toString());
        // Scan data arrives as a broadcast with a data extra; text that is not an adapter barcode
        // is ignored, and the screen stays open.
        app.sendBroadcast(new Intent("com.peltalia.BARCODE_DATA").putExtra("data", "NOT-AN-ADAPTER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", APP.prefs.getString("P_BT_BDA", ""));
        assertFalse(screen.isFinishing());

        // The barcode uses the same BDA$ and PIN$ fields as the NFC text record, with the address
        // reversed.
        app.sendBroadcast(new Intent("com.peltalia.BARCODE_DATA").putExtra("data", "BDA$CCBBAA221100;PIN$1234"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BDA, APP.prefs.getString("P_BT_BDA", ""));
        bonded("DX30");
        assertEquals(BDA, APP.prefs.getString("BT_BDA", ""));
        assertEquals(77, shadowOf(screen).getResultCode());
    }

    @Test
    public void intermecReadOfLowerCaseAddressPairs() throws Exception {
        APP.oemType = 3;
        DataCollectionServiceStandIn service = new DataCollectionServiceStandIn();
        // Binding to the data collection service intent with its package now reaches the service
        // object above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.intermec.datacollectionservice.DataCollectionService").setPackage("com.intermec.datacollectionservice"),
                new ComponentName("com.intermec.datacollectionservice", "DataCollectionService"), service);
        BthScanToPair screen = start(BthScanToPair.class, false).get();
        // Idling lets the bind complete and the screen register with the service before the scan.
        shadowOf(Looper.getMainLooper()).idle();
        // A plain lowercase address without separators, in normal byte order, is saved as BDA, in
        // upper case with colons.
        service.scan("001122aabbcc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BDA, APP.prefs.getString("P_BT_BDA", ""));
        bonded("DEXAdapter");
        assertEquals(77, shadowOf(screen).getResultCode());
    }

    @Test
    public void zebraTriggerReadPairs() {
        APP.oemType = 2; // what APP picks on a Zebra model
        // The scanner service package is installed so that the screen can find it.
        PackageInfo emdk = new PackageInfo();
        emdk.packageName = "com.symbol.emdk.emdkservice";
        emdk.applicationInfo = new ApplicationInfo();
        emdk.applicationInfo.packageName = emdk.packageName;
        shadowOf(app.getPackageManager()).installPackage(emdk);
        BthScanToPair screen = start(BthScanToPair.class, false).get();
        shadowOf(Looper.getMainLooper()).idle(); // the EMDK service opens the scanner
        // Fires a read into the scanner the screen opened; the screen handles it on the main
        // looper.
        assertTrue(BarcodeManager.scanner.trigger("BDA$CCBBAA221100;PIN$1234"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BDA, APP.prefs.getString("P_BT_BDA", ""));
        bonded("DX30");
        assertEquals(77, shadowOf(screen).getResultCode());
    }
}
