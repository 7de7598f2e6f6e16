/*
 * Robolectric test that walks MDex from launch to the exit prompt and checks what the log screen
 * shows. With the flag and appRunning set, cancelling the launch dialog must bring up a prompt
 * offering the activity log. Answering Yes must start ViewActivityLog, which the test builds
 * itself from that Intent and reads through its print preview text.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The activity log as the app writes it with logcat, opened when it exits with warnings. */
@RunWith(RobolectricTestRunner.class)
public class ViewActivityLogTest {

    @Test
    public void exitWithWarningsShowsThisRunsLog() {
        MDex mdex = MDexTest.launch(new Intent(Intent.ACTION_MAIN)).get();
        // a run with the warnings option (flag 29) whose licence is found not active on a resume
        APP.settingsManager.options.setFlag(true, 29);
        mdex.appRunning = true;
        MDexTest.clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel");
        // Runs the work the Cancel posted to the main looper, so the next dialog exists before
        // getLatestDialog is read.
        ShadowLooper.idleMainLooper();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(MDexTest.texts(prompt.getWindow().getDecorView()).contains("VIEW ACTIVITY LOG"));
        assertTrue(MDexTest.clickButton(prompt.getWindow().getDecorView(), "Yes"));
        ShadowLooper.idleMainLooper();
        // Robolectric only records this Intent and starts nothing, which is why the screen is then
        // built by hand from it.
        Intent started = shadowOf(mdex).getNextStartedActivity();
        assertEquals(ViewActivityLog.class.getName(), started.getComponent().getClassName());
        ViewActivityLog screen = Robolectric.buildActivity(ViewActivityLog.class, started).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.text_print_preview)).getText().toString();
        // this run's lines from its start, of the tags that logcat's -s list keeps
        assertTrue(shown, shown.contains("I/vmsMDex: [DEX CLIENT STARTUP]"));
        assertTrue(shown, shown.contains("I/vmsMDex: [DEX CLIENT SHUTDOWN REQUEST]"));
        assertTrue(shown, shown.contains("D/vmsAPP: destroyProcess"));
        // vmsTools is not listed: its debug line, logged before the log was read, is left out
        assertFalse(shown, shown.contains("vmsTools"));
    }
}
