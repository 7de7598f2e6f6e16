package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.bluetooth.BluetoothEventListener;
import app.bluetooth.BluetoothService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DX30SettingsTest {
    private final BluetoothEventListener mainListener = (code, value, obj) -> { };
    private BluetoothService link;

    @Before
    public void app() {
        APP.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dex_prefs", 0);
        APP.licenseChecked = true;
        link = new BluetoothService(RuntimeEnvironment.getApplication(), 0);
        link.stateListener = mainListener;
        APP.deviceStore = link;
    }

    private ActivityController<DX30Settings> open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DX30Settings.class).putExtra("ok_to_start", true);
        return Robolectric.buildActivity(DX30Settings.class, i).setup();
    }

    @Test
    public void okOnThePromptAsksTheLinkToConnect() {
        DX30Settings screen = open().get();
        screen.onEnabledChanged(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btDialogNeg).performClick(); // "Ok"
        ShadowLooper.idleMainLooper();
        assertFalse(screen.connectButton.isEnabled());
        assertEquals(81, screen.exitCode); // the link answered through the screen's listener
    }

    @Test
    public void powerDownChoiceShowsItsMinutes() {
        DX30Settings screen = open().get();
        screen.deliverResult(101, 0, 3, null);
        assertEquals(3, screen.pwrDownIndex);
        assertEquals("5 minutes", screen.pwrDownButtonText.getText().toString());
    }

    @Test
    public void leavingGivesTheLinkListenerBack() {
        ActivityController<DX30Settings> c = open();
        c.get().onBackPressed();
        c.destroy();
        assertSame(mainListener, link.stateListener);
    }
}
