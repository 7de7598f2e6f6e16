/*
 * Checks that HandleUSB closes whenever it receives the USB_DEVICE_ATTACHED action. This holds
 * whether it is launched with that action or, already open from ACTION_MAIN, gets it as a new
 * intent. The first test only runs create(), which shows the finish happens at creation.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HandleUSBTest {

    @Test
    public void aUsbAttachIsTakenInAndTheScreenCloses() {
        Intent attach = new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        assertTrue(Robolectric.buildActivity(HandleUSB.class, attach).create().get().isFinishing());
    }

    @Test
    public void aUsbAttachReachingTheOpenScreenClosesIt() {
        // Opened with ACTION_MAIN the screen stays up, and newIntent delivers the attach to that
        // running instance.
        ActivityController<HandleUSB> controller = Robolectric.buildActivity(HandleUSB.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertFalse(controller.get().isFinishing());
        controller.newIntent(new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        assertTrue(controller.get().isFinishing());
    }
}
