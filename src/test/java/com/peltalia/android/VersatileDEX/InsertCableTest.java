/*
 * Checks InsertCable's sliding cable image: the slide starts once the layout pass gives the image
 * a width, and the OK button then leaves with result 77. The activity is brought up in steps so
 * that an extra layout listener can be added between start and the first layout.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InsertCableTest {

    @Test
    public void cableSlidesOnceLaidOutAndOkReturns77() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InsertCable.class).putExtra("ok_to_start", true);
        // Stops after start so the extra listener is registered before any layout pass.
        ActivityController<InsertCable> c = Robolectric.buildActivity(InsertCable.class, i).create().start();
        InsertCable screen = c.get();
        // runs after the screen's LayoutListener; lets the slide end instead of looping forever
        screen.cableImage.getViewTreeObserver().addOnGlobalLayoutListener(() -> screen.animating = false);
        // visible() attaches the window and triggers layout, which fires both global layout
        // listeners.
        c.postCreate(null).resume().visible();
        // A positive cableWidth shows the image was measured before the slide began.
        assertTrue(screen.cableWidth > 0);
        assertTrue(screen.slideStarted);

        screen.findViewById(R.id.helpOKButton).performClick();
        assertEquals(77, shadowOf(screen).getResultCode());
    }
}
