/*
 * Runs once on a worker thread: it sends the system permission request for one USB device with a
 * broadcast PendingIntent, polls every 100 ms until an answer is in, and reports the result
 * through the callback's postStatus.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.bluetooth.MDexUiCallback;
import app.bluetooth.UsbSerialService;

/**
 * The USB permission request UsbSerialService runs on its own thread: asks for the device, waits
 * for the answer (permissionWaiting, set by the receiver, or the permission itself; 30 s at most)
 * and posts 300 with 1 when granted.
 */
public final class UsbPermissionRequest implements Runnable {
    private final UsbManager usb;
    private final UsbDevice device;
    private final MDexUiCallback target;

    public UsbPermissionRequest(UsbManager usb, UsbDevice device, MDexUiCallback target) {
        this.usb = usb;
        this.device = device;
        this.target = target;
    }

    @Override
    public void run() {
        Context context = target.mdex;
        Intent intent = new Intent("com.peltalia.android.VersatileDEX.USB_PERMISSION").setPackage(context.getPackageName());
        // The intent is limited to this package, and a test broadcasts the same action to end the
        // wait without a grant.
        usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        long end = System.currentTimeMillis() + 30000L;
        while (!UsbSerialService.permissionWaiting && !usb.hasPermission(device) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // An interrupt ends the request without posting anything.
                return;
            }
        }
        target.postStatus(300, usb.hasPermission(device) ? 1 : 0);
    }
}
