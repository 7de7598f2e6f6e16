// Stand-in for the USB-serial library's FTDI driver (9600 8N1, no flow control).
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.ui.ActionDispatcher;

/**
 * Stop bits and parity send nothing, since BulkSession's empty methods are inherited.
 */
public final class FtdiSession extends BulkSession {
   public static final byte[] EMPTY = new byte[0];
   public final ActionDispatcher dispatcher = new ActionDispatcher(-1, this);
   public boolean waitingForData = true;

   public FtdiSession(UsbDevice device, UsbDeviceConnection connection) {
      super(device, connection);
   }

   @Override
   void enable() {
      control(0x40, 0, 0, null);
   }

   @Override
   public void setBaudRate() {
      control(0x40, 3, 0x4138, null);
   }

   @Override
   public void setDataBits() {
      control(0x40, 4, 0x0008, null);
   }

   @Override
   public void setFlowControl() {
      control(0x40, 2, 0, null);
   }
}
