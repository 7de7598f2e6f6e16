// Stand-in for the USB-serial library's CP210x driver (9600 8N1); the connection-only form, which
// UsbSession.open uses for CH34x ids, keeps the CDC defaults.
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Only the device form sends vendor requests; the connection-only form gets no interface, so its
 * open returns false.
 */
public final class Cp210xSession extends BulkSession {
   public boolean ready = true;
   public boolean dispatching = true;
   public boolean writable = true;
   public boolean reading = true;
   private final boolean cp210x;

   public Cp210xSession(UsbDevice device, UsbDeviceConnection connection) {
      super(device, connection);
      cp210x = true;
   }

   public Cp210xSession(UsbDeviceConnection connection) {
      super(null, connection);
      cp210x = false;
   }

   @Override
   void enable() {
      if (cp210x) {
         control(0x41, 0x00, 1, null);
      }
   }

   @Override
   public void setBaudRate() {
      if (cp210x) {
         control(0x41, 0x1E, 0, new byte[]{(byte) 0x80, 0x25, 0, 0});
      } else {
         super.setBaudRate();
      }
   }

   @Override
   public void setDataBits() {
      if (cp210x) {
         control(0x41, 0x03, 0x0800, null);
      }
   }

   @Override
   public void setFlowControl() {
      if (!cp210x) {
         super.setFlowControl();
      }
   }
}
