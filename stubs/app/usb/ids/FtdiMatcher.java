// Stand-in for the USB-serial library's FTDI device-id table (a few common ids only).
package app.usb.ids;

import android.hardware.usb.UsbDevice;

public final class FtdiMatcher {
   private static final long[] IDS = {0x0000040300006001L, 0x0000040300006010L, 0x0000040300006011L,
         0x0000040300006014L, 0x0000040300006015L};

   private FtdiMatcher() {
   }

   public static boolean matches(UsbDevice device) {
      return DeviceIds.contains(IDS, device.getVendorId(), device.getProductId());
   }
}
