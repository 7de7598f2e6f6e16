package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandleUSBTest {

    @Test
    public void aUsbAttachIsTakenInAndTheScreenCloses() {
        Intent attach = new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        assertTrue(Robolectric.buildActivity(HandleUSB.class, attach).create().get().isFinishing());
    }
}
