/*
 * Taps the About screen's logo five times and checks that a dialog appears only on the fifth tap.
 * It then checks that leaving with Back sets result code 96.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void fifthTapOnTheLogoShowsTheAboutText() {
        About screen = Robolectric.buildActivity(About.class).setup().get();
        for (int i = 0; i < 4; i++) screen.findViewById(R.id.logo).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        screen.findViewById(R.id.logo).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());

        // Back goes through the screen's own onBackPressed, so the result code is the one the
        // screen sets.
        screen.onBackPressed();
        assertEquals(96, shadowOf(screen).getResultCode());
    }
}
