/*
 * Drives the DX30Settings screen under Robolectric against a BluetoothService held in APP.dexLink.
 * While the screen is open it takes over that link's stateListener, and it hands the listener back
 * once destroyed. Each test first gets shared APP state from app(), then opens the screen with the
 * ok_to_start extra. It then acts on buttons, dialogs or result callbacks and checks views, fields
 * and saved preferences. Dialog buttons finish their work through the main looper, so tests idle
 * it before asserting.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.widget.TextView;

import app.bluetooth.BluetoothEventListener;
import app.bluetooth.BluetoothService;
import app.bluetooth.DX30EventHandler;
import app.bluetooth.EdiTools;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DX30SettingsTest {
    /**
     * A no-op listener kept in a field, so the last test can check by identity that this exact
     * instance is restored on the link.
     */
    private final BluetoothEventListener mainListener = (code, value, obj) -> { };
    private BluetoothService link;

    @Before
    public void app() {
        // Runs before every test. It marks Bluetooth available and installs a fresh link whose
        // listener is mainListener, so no test sees another test's link state.
        APP.bluetoothAvailable = true;
        link = new BluetoothService(RuntimeEnvironment.getApplication(), 0);
        link.stateListener = mainListener;
        APP.dexLink = link;
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so views
     * and listeners are live when a test acts on them.
     */
    private ActivityController<DX30Settings> open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DX30Settings.class).putExtra("ok_to_start", true);
        return Robolectric.buildActivity(DX30Settings.class, i).setup();
    }

    @Test
    public void okOnThePromptAsksTheLinkToConnect() {
        DX30Settings screen = open().get();
        // onSoundsReady(true) raises the connect prompt, whose btDialogNeg button is its Ok.
        screen.onSoundsReady(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btDialogNeg).performClick(); // "Ok"
        // The click's effects are posted to the main looper, and idling runs them before the
        // assertions.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.connectButton.isEnabled());
        assertEquals(81, screen.exitCode); // the link answered through the screen's listener
    }

    /** Connect to a bonded DX30: its events reach the screen on the UI thread and the read ends on its error path. */
    @Test
    public void connectReadsTheDx30() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants location and connect permissions, enables the shadow adapter and bonds one
        // device, so the link has a paired device to open.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        // The saved address must match the bonded device. BT_NAME supplies the name that appears
        // in the dialog titles, as in ENABLE DX30-7.
        APP.prefs.edit().putString("BT_BDA", "00:11:22:33:44:55").putString("BT_NAME", "DX30-7").commit();
        // A link built with 3 instead of 0 replaces the one from app(). mainListener is attached
        // again so the screen has it to take over and restore.
        link = new BluetoothService(app, 3);
        link.stateListener = mainListener;
        APP.dexLink = link;
        DX30Settings screen = open().get();
        screen.connectButton.performClick();
        TextView title = APP.messageDialog.findViewById(R.id.tvTitle);
        assertEquals("ENABLE DX30-7", title.getText().toString());
        APP.messageDialog.findViewById(R.id.btDialogNeg).performClick(); // "Ok"
        // Polls at most 600 times 50 ms, about 30 seconds, while the same title view is still
        // showing; a different tvTitle means a new message dialog replaced the prompt. Each pass
        // idles the main looper so events posted from the link's thread get delivered.
        for (int i = 0; i < 600 && APP.messageDialog.findViewById(R.id.tvTitle) == title; i++) {
            EdiTools.sleepMs(50);
            ShadowLooper.idleMainLooper();
        }
        // The status reaches CONNECTED before the read fails and its error dialog appears.
        assertEquals("CONNECTED", screen.statusText.getText().toString());
        assertEquals("DX30-7 - ERROR DETECTED", ((TextView) APP.messageDialog.findViewById(R.id.tvTitle)).getText().toString());
        screen.onBackPressed(); // leaving closes the link
        // One assert covers both conditions: the activity is finishing and the link reports it is
        // disconnected.
        assertTrue(screen.isFinishing() && !link.isConnected());
    }

    @Test
    public void readSettingsShowSerialFirmwareAndBattery() {
        DX30Settings screen = open().get();
        // The handler is fed results directly. The asserts show that 204, 205 and 206 carry
        // serial, firmware and battery, with the battery level in the int argument: 80 is shown as
        // 80%.
        DX30EventHandler reader = new DX30EventHandler(screen);
        reader.onResult(204, 0, "SN1234");
        reader.onResult(205, 0, "FW2.1");
        reader.onResult(206, 80, null);
        reader.onResult(201, 0, "");
        // Idling lets any view updates the handler posted to the main thread land before they are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("SN1234", ((TextView) screen.findViewById(R.id.dx30_serial_number)).getText().toString());
        assertEquals("FW2.1", ((TextView) screen.findViewById(R.id.dx30_firmware)).getText().toString());
        assertEquals("80%", screen.batteryText.getText().toString());
        // Besides being shown, the serial is stored under dx30_sn in APP.prefs.
        assertEquals("SN1234", APP.prefs.getString("dx30_sn", ""));
    }

    @Test
    public void autoConnectOpensThePowerDownChoice() {
        DX30Settings screen = open().get();
        // The power-down choice stays disabled until auto-connect is on. Checking the switch sets
        // autoConnect and enables it.
        assertFalse(screen.pwrDownButtonText.isEnabled());
        screen.autoConnectSwitch.setChecked(true);
        assertTrue(screen.autoConnect);
        assertTrue(screen.pwrDownButtonText.isEnabled());
        // deliverResult with code 101 and value 3 plays the picker's answer: index 3 is stored and
        // its label, 5 minutes, is shown.
        screen.deliverResult(101, 0, 3, null);
        assertEquals(3, screen.pwrDownIndex);
        assertEquals("5 minutes", screen.pwrDownButtonText.getText().toString());
    }

    @Test
    public void leavingGivesTheLinkListenerBack() {
        ActivityController<DX30Settings> c = open();
        // Back finishes the screen and destroy() runs its teardown. After that the link's
        // stateListener must again be the same mainListener object set in app().
        c.get().onBackPressed();
        c.destroy();
        assertSame(mainListener, link.stateListener);
    }
}
