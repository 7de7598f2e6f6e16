// Stand-in for the USB-serial library's device-id lookup helper.
package android.support.v4.media.session;

import java.util.Arrays;

public final class b_2 {
   private b_2() {
   }

   /** True when vendorId/productId is in ids, a sorted table of (vendorId << 32 | productId). */
   public static boolean p(long[] ids, int vendorId, int productId) {
      return Arrays.binarySearch(ids, ((long) vendorId << 32) | productId) >= 0;
   }
}
