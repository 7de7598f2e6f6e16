// Stand-in for the USB-serial library's CP210x device-id table (a few common ids only).
package app.usb.ids;

public final class Cp210xIds {
   public static final long[] IDS = {0x000010C40000EA60L, 0x000010C40000EA61L, 0x000010C40000EA70L,
         0x000010C40000EA71L, 0x000010C40000EA80L};

   private Cp210xIds() {
   }
}
