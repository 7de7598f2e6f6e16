/*
 * Drives the link settings screen, the Bluetooth discovery screen and the printer setup screen
 * under Robolectric, checking what each writes to the shared preferences and which result code it
 * sets. setUp points the static APP.prefs at the preference file the screens use, grants the
 * Bluetooth and location permissions and enables the shadow adapter, so every test starts past
 * those checks. start launches a screen through its whole setup with ok_to_start and a comms_mode
 * extra. broadcast and idle deliver adapter events and run whatever the main looper has queued.
 * discover walks a discovery screen up to a tapped device, and both the pairing test and the
 * printer test use it.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Collections;

import app.bluetooth.BluetoothService;

/** Link settings, Bluetooth discovery with PIN pairing, and the printer screen, on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LinkSettingsTest {
    /**
     * Address of the device every test expects to be paired and saved; discover gives the other
     * found device a different address.
     */
    static final String BDA = "00:11:22:AA:BB:CC";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Assigned before any screen starts, so the screens and the assertions read and write one
        // preference file.
        APP.prefs = app.getSharedPreferences(app.getString(R.string.pref_key), 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Devices and bonds made through adapter() live in this shadow adapter, which the screens
        // also see.
        shadowOf(adapter()).setEnabled(true);
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService("bluetooth")).getAdapter();
    }

    static void idle() {
        // Runs every task already queued on the main looper, such as broadcast receivers and work
        // posted by dialog clicks, before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a coded dialog's Ok. */
    /** Comm Settings' Bluetooth menu item opens its popup, and item is chosen in it. */
    static void chooseBtOption(DexCommSettings settings, int item) {
        // The popup only exists after the options item is handled, and the latest popup is the one
        // just built, so these steps must stay in this order.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bt_options));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static void ok(AlertDialog dialog) {
        // The dialog's Ok is the view with id btDialogNeg; idling afterwards lets the work it
        // posts finish.
        dialog.findViewById(R.id.btDialogNeg).performClick();
        idle();
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen, int mode) {
        // setup() takes the screen through create, start and resume, so assertions can follow at
        // once.
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("ok_to_start", true)
                .putExtra("comms_mode", mode)).setup();
    }

    void broadcast(String action, BluetoothDevice device, String extra, int value) {
        // One device and one int extra per broadcast covers the found, pairing and bond events;
        // idling delivers it before the caller asserts.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(extra, value));
        idle();
    }

    @Test
    public void chosenLinkIsSavedWithItsDevice() {
        ShadowBuild.setModel("CN51");
        DexCommSettings settings = start(DexCommSettings.class, 0).get();
        settings.findViewById(R.id.radioBtnICUSetup).performClick();
        // Back is what stores the chosen link: the ICU radio saves mode 2 here, USB saves 0, and
        // further down BLE saves 4 and Bluetooth 3.
        settings.onBackPressed();
        assertEquals(2, APP.prefs.getInt("comms_mode", -1));

        settings = start(DexCommSettings.class, 0).get();
        settings.findViewById(R.id.radioBtnUSBSetup).performClick();
        settings.onBackPressed();
        assertEquals(0, APP.prefs.getInt("comms_mode", -1));

        // BLE: refused without a paired adapter, saved with one
        settings = start(DexCommSettings.class, 0).get();
        settings.findViewById(R.id.radioBtnBTLESetup).performClick();
        settings.onBackPressed();
        // With no BLE_BDA saved, back keeps the earlier mode 0 and leaves the screen open.
        assertEquals(0, APP.prefs.getInt("comms_mode", -1));
        assertTrue(!settings.isFinishing());
        APP.prefs.edit().putString("BLE_BDA", BDA).apply(); // as a BLE pairing saves it
        // The second back, now with an address saved, stores mode 4.
        settings.onBackPressed();
        assertEquals(4, APP.prefs.getInt("comms_mode", -1));

        // Bluetooth: discovery from the popup menu, its 77 saves mode 3 with the device it saved
        settings = start(DexCommSettings.class, 0).get();
        settings.findViewById(R.id.radioBtnBTSetup).performClick();
        idle(); // the menu is rebuilt with the Bluetooth icon
        chooseBtOption(settings, R.id.bthDiscovery);
        // Choosing discovery starts BthDiscovery for a result and passes it mode 3.
        Intent discovery = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(BthDiscovery.class.getName(), discovery.getComponent().getClassName());
        assertEquals(3, discovery.getIntExtra("comms_mode", 0));
        APP.prefs.edit().putString("BT_BDA", BDA).apply();
        // Delivering result 77 makes the screen store mode 3 and pass 77 on as its own result.
        shadowOf(settings).receiveResult(discovery, 77, null);
        assertEquals(3, APP.prefs.getInt("comms_mode", -1));
        assertEquals(77, shadowOf(settings).getResultCode());
    }

    /** Runs discovery to the list: permission granted, prompt answered, one device of each name found. */
    BthDiscovery discover(int mode, String name) {
        ActivityController<BthDiscovery> controller = start(BthDiscovery.class, mode);
        BthDiscovery screen = controller.get();
        // Both scan permissions are answered as granted (0 is PERMISSION_GRANTED).
        screen.onRequestPermissionsResult(13, BluetoothService.SCAN_PERMISSIONS, new int[] {0, 0});
        if (mode == 5) controller.pause().resume(); // the permission prompt closing resumes the screen
        else LicenceTest.tap(screen, screen.findViewById(R.id.btn_start_scan)); // the button the screen opens with
        // Presses Ok on the message shown before the scan begins; discovery is only running after
        // it.
        ok(APP.messageDialog);
        assertTrue(adapter().isDiscovering());
        // Two devices are reported, but only the one named name, at BDA, is listed, so the list
        // holds 1 and position 0 is that device.
        for (String found : new String[] {"Roku TV", name}) {
            BluetoothDevice device = adapter().getRemoteDevice(found.equals(name) ? BDA : "00:11:22:33:44:55");
            shadowOf(device).setName(found);
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
            // With a created bond set, createBond on this device succeeds when the screen calls
            // it.
            shadowOf(device).setCreatedBond(true);
            broadcast(BluetoothDevice.ACTION_FOUND, device, BluetoothDevice.EXTRA_RSSI, -40);
        }
        assertEquals(1, screen.deviceAdapter.getCount());
        // Tapping position 0 chooses the named device; callers then answer the pairing or the bond
        // that follows.
        shadowOf((ListView) screen.findViewById(R.id.bth_discovery_listview)).performItemClick(0);
        return screen;
    }

    @Test
    public void scanStoppedMidwayIsReportedOnReturn() {
        ActivityController<BthDiscovery> controller = start(BthDiscovery.class, 3);
        BthDiscovery screen = controller.get();
        screen.onRequestPermissionsResult(13, BluetoothService.SCAN_PERMISSIONS, new int[] {0, 0});
        LicenceTest.tap(screen, screen.findViewById(R.id.btn_start_scan));
        ok(APP.messageDialog); // device ready
        assertTrue(adapter().isDiscovering());
        // A full pause, stop, restart and resume while discovering must bring up the abort
        // message.
        controller.pause().stop().restart().start().resume();
        assertEquals("SCANNING ABORTED", ((TextView) APP.messageDialog.findViewById(R.id.tvTitle)).getText().toString());
        APP.messageDialog.cancel(); // back: the only way out of it
        idle();
        // Once the abort message is gone, the scan can be started again.
        assertTrue(screen.findViewById(R.id.btn_start_scan).isEnabled());
    }

    @Test
    public void discoveredDeviceIsPairedWithPinAndSaved() {
        BthDiscovery screen = discover(3, "DX30-7");
        BluetoothDevice device = adapter().getRemoteDevice(BDA);
        // A PIN-variant pairing request makes the screen show its keypad dialog as
        // APP.messageDialog.
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, device, BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        AlertDialog pin = APP.messageDialog;
        // The keys 7, clear, 1, 2, 9, back, 3, 4 leave 1234: clear empties the field after the 7,
        // and back drops the 9 from 129.
        for (int key : new int[] {R.id.bt7, R.id.bt_clear, R.id.bt1, R.id.bt2, R.id.bt9, R.id.bt_back, R.id.bt3, R.id.bt4}) pin.findViewById(key).performClick();
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button hands the typed digits to the device as its PIN.
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
        // Only the bonded event saves the address and the name and sets result 77.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        assertEquals(BDA, APP.prefs.getString("BT_BDA", ""));
        assertEquals("DX30-7", APP.prefs.getString("BT_NAME", ""));
        assertEquals(77, shadowOf(screen).getResultCode());
    }

    @Test
    public void printerIsFoundPairedShownAndForgotten() {
        ActivityController<PrinterSetup> controller = start(PrinterSetup.class, 5);
        PrinterSetup setup = controller.get();
        // With no printer saved, the action button starts discovery in mode 5.
        setup.findViewById(R.id.action_button).performClick();
        Intent discovery = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(5, discovery.getIntExtra("comms_mode", 0));

        // A separate discovery screen is driven to the printer; the intent captured above only
        // serves to return its result to setup.
        BthDiscovery screen = discover(5, "XXPrinter");
        ok(APP.messageDialog); // pairing information
        // P_BTP_BDA is written as soon as the printer is tapped, before the bond event; BTP_BDA is
        // written only after that event.
        assertEquals(BDA, APP.prefs.getString("P_BTP_BDA", ""));
        BluetoothDevice device = adapter().getRemoteDevice(BDA);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState()); // the tapped printer bonds
        // The adapter's bonded set now holds the printer, as after a real bond.
        shadowOf(adapter()).setBondedDevices(Collections.singleton(device));
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        assertEquals(BDA, APP.prefs.getString("BTP_BDA", ""));
        assertEquals(77, shadowOf(screen).getResultCode());

        shadowOf(setup).receiveResult(discovery, 77, null);
        // Pausing and resuming after the result makes setup show the saved printer's name and
        // address.
        controller.pause().resume();
        assertEquals(77, setup.resultCode);
        assertEquals("XXPrinter", ((TextView) setup.findViewById(R.id.text_printer_name)).getText().toString());
        assertEquals(BDA, ((TextView) setup.findViewById(R.id.text_printer_address)).getText().toString());
        // With a printer saved, the same button asks to forget it; its Yes is the btDialogNeg
        // view.
        setup.findViewById(R.id.action_button).performClick();
        APP.messageDialog.findViewById(R.id.btDialogNeg).performClick(); // "Yes"
        // The bond is removed by delayed work, so the looper clock is advanced one second before
        // the bond, the cleared BTP_BDA and the empty address are checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(BluetoothDevice.BOND_NONE, adapter().getRemoteDevice(BDA).getBondState());
        assertEquals("", APP.prefs.getString("BTP_BDA", "x"));
        assertEquals("", ((TextView) setup.findViewById(R.id.text_printer_address)).getText().toString());
    }

    @Test
    public void withoutAdapterDiscoveryEndsWith80() {
        // With Bluetooth unsupported the shadow gives no adapter, and the screen finishes during
        // setup with result 80.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<BthDiscovery> controller = start(BthDiscovery.class, 3);
        assertEquals(80, shadowOf(controller.get()).getResultCode());
        controller.destroy();
    }

    @Test
    public void bondedDeviceIsUnpairedFromTheMenu() {
        // The preferences as an earlier Bluetooth pairing leaves them.
        APP.prefs.edit().putInt("comms_mode", 3).putString("BT_BDA", BDA).putString("BT_NAME", "DX30-7").apply();
        shadowOf(adapter().getRemoteDevice(BDA)).setCreatedBond(true);
        // createBond with a created bond set leaves the device bonded in the shadow adapter.
        adapter().getRemoteDevice(BDA).createBond(); // bonded earlier
        DexCommSettings settings = start(DexCommSettings.class, 3).get();
        assertEquals(BDA, ((TextView) settings.findViewById(R.id.txtBT_Address)).getText().toString());
        chooseBtOption(settings, R.id.unpairDevice);
        // Confirming the unpair clears BT_BDA and resets the mode to 0 at once; the bond itself
        // goes only after the delayed step below.
        ok(APP.messageDialog);
        assertEquals("", APP.prefs.getString("BT_BDA", "x"));
        assertEquals(0, APP.prefs.getInt("comms_mode", -1));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(BluetoothDevice.BOND_NONE, adapter().getRemoteDevice(BDA).getBondState());
        assertEquals("", ((TextView) settings.findViewById(R.id.txtBT_Address)).getText().toString());
        // With the Bluetooth link gone, the USB option can be chosen again.
        assertTrue(settings.findViewById(R.id.radioBtnUSBSetup).isEnabled());
    }
}
