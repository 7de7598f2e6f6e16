// Stand-in for the USB-serial library's CH34x device-id table (a few common ids only).
package app.usb.ids;

public final class Ch34xIds {
   public static final long[] IDS = {0x00001A8600005523L, 0x00001A8600007523L};

   private Ch34xIds() {
   }
}
