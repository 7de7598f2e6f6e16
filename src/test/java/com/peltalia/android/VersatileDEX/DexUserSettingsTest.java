/*
 * Checks that DexUserSettings changes the Route in APP.settingsManager only when its leave prompt
 * is confirmed. Each test ticks option 16 and presses back to raise the prompt, then picks a
 * button. btDialogNeg (Ok) gives result 77 and sets flag 16, while btDialogPos (Cancel) gives 96
 * and leaves the flag clear.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.bluetooth.Route;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DexUserSettingsTest {

    @Before
    public void route() {
        // A fresh Route reset to defaults, so flag 16 starts clear in every test and the cancel
        // test's assertFalse shows something.
        APP.settingsManager = new Route();
        APP.settingsManager.resetDefaults();
    }

    private DexUserSettings open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DexUserSettings.class).putExtra("ok_to_start", true);
        return Robolectric.buildActivity(DexUserSettings.class, i).setup().get();
    }

    @Test
    public void okAppliesTheTickedOption() {
        DexUserSettings screen = open();
        // Ticking the checkbox alone leaves the route untouched until the prompt is answered.
        screen.findViewById(R.id.cb_option_16).performClick();
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btDialogNeg).performClick(); // "Ok"
        assertEquals(77, shadowOf(screen).getResultCode());
        assertTrue(APP.settingsManager.options.hasFlag(16));
    }

    @Test
    public void cancelKeepsTheRouteOptions() {
        DexUserSettings screen = open();
        screen.findViewById(R.id.cb_option_16).performClick();
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btDialogPos).performClick(); // "Cancel"
        assertEquals(96, shadowOf(screen).getResultCode());
        assertFalse(APP.settingsManager.options.hasFlag(16));
    }
}
