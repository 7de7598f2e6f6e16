// Stand-in for the USB-serial library's device-id lookup helper.
package app.usb.ids;

import java.util.Arrays;

public final class DeviceIds {
   private DeviceIds() {
   }

   /** True when vendorId/productId is in ids, a sorted table of (vendorId << 32 | productId). */
   public static boolean contains(long[] ids, int vendorId, int productId) {
      return Arrays.binarySearch(ids, ((long) vendorId << 32) | productId) >= 0;
   }
}
