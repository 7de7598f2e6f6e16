// Stand-in for the USB-serial library's CDC driver: uses the CDC Data (class 10) interface.
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public final class CdcDataSession extends BulkSession {
   public CdcDataSession(UsbDevice device, UsbDeviceConnection connection) {
      super(device, connection);
      for (int i = 0; i < device.getInterfaceCount(); i++) {
         if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
            usbInterface = device.getInterface(i);
         }
      }
   }
}
