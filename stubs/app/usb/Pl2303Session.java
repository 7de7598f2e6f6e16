// Stand-in for the USB-serial library's PL2303 driver (CDC line coding 9600 8N1).
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public final class Pl2303Session extends BulkSession {
   public Pl2303Session(UsbDevice device, UsbDeviceConnection connection) {
      super(device, connection);
   }
}
