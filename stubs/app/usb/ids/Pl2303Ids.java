// Stand-in for the USB-serial library's PL2303 device-id table (a few common ids only).
package app.usb.ids;

public final class Pl2303Ids {
   public static final long[] IDS = {0x0000067B00002303L, 0x0000067B000023A3L};

   private Pl2303Ids() {
   }
}
