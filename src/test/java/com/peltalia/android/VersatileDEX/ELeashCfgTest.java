/*
 * Follows an alert setting from the ELeashCfg preference page to the broadcast that
 * DexCommSettings sends. Turning on audible_alert saves it in APP.prefs along with
 * audible_alert_freq set to "3", and leaving the page returns 77. eleashCfg() then reads those
 * preferences and broadcasts them as audibleAlertEnable and the integer audibleAlertFrequency.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ELeashCfgTest {

    @Test
    public void aChosenAlertIsSavedWhereTheBroadcastReadsIt() {
        ELeashCfg screen = Robolectric.buildActivity(ELeashCfg.class).setup().get();
        // The preferences live in a PreferenceFragmentCompat placed in the activity's content
        // container, so it is found by that container's id.
        PreferenceFragmentCompat page = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((TwoStatePreference) page.findPreference("audible_alert")).performClick();
        assertTrue(APP.prefs.getBoolean("audible_alert", false));
        // The frequency is saved as the string "3" but reaches the broadcast as the int 3.
        assertEquals("3", APP.prefs.getString("audible_alert_freq", ""));

        screen.onBackPressed();
        assertEquals(77, shadowOf(screen).getResultCode());

        // what DexCommSettings does with ELeashCfg's 77
        DexCommSettings comms = Robolectric.buildActivity(DexCommSettings.class,
                new Intent().putExtra("ok_to_start", true)).setup().get();
        comms.eleashCfg();
        // The last recorded broadcast is the one eleashCfg() has just sent.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("audibleAlertEnable", false));
        assertEquals(3, sent.get(sent.size() - 1).getIntExtra("audibleAlertFrequency", 0));
    }
}
