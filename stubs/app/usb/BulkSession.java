// Stand-in for the USB-serial library's chip drivers: the open/close they share, CDC line coding
// by default (9600 8N1), chip-specific requests in the subclasses.
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.usb.request.RequestCompat;

public abstract class BulkSession extends UsbSession {
   public UsbInterface usbInterface;

   BulkSession(UsbDevice device, UsbDeviceConnection connection) {
      super(connection);
      if (device != null && device.getInterfaceCount() > 0) {
         usbInterface = device.getInterface(0);
      }
   }

   final int control(int type, int request, int value, byte[] data) {
      return connection.controlTransfer(type, request, value, 0, data, data == null ? 0 : data.length, 0);
   }

   /** Chip setup right after the interface is claimed. */
   void enable() {
   }

   /** Open: claims the interface, finds the bulk endpoints, starts the reader and the writer. */
   @Override
   public boolean open() {
      if (usbInterface == null || !connection.claimInterface(usbInterface, true)) {
         return false;
      }
      UsbEndpoint in = null;
      UsbEndpoint out = null;
      for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
         UsbEndpoint endpoint = usbInterface.getEndpoint(i);
         if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
               in = endpoint;
            } else {
               out = endpoint;
            }
         }
      }
      if (in == null || out == null) {
         return false;
      }
      enable();
      RequestCompat request = new RequestCompat();
      request.initialize(connection, in);
      startReader();
      startWriter();
      reader.request = request;
      writer.endpoint = out;
      return true;
   }

   /** Close: stops the threads and releases the interface. */
   @Override
   public void close() {
      stopReader();
      stopWriter();
      connection.releaseInterface(usbInterface);
   }

   /** Baud rate; CDC sets 9600 8N1 in one SET_LINE_CODING. */
   @Override
   public void setBaudRate() {
      control(0x21, 0x20, 0, new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8});
   }

   /** Data bits (set with the baud rate here). */
   @Override
   public void setDataBits() {
   }

   /** Stop bits (set with the baud rate here). */
   @Override
   public void setStopBits() {
   }

   /** Parity (set with the baud rate here). */
   @Override
   public void setParity() {
   }

   /** Flow control off; DTR and RTS on. */
   @Override
   public void setFlowControl() {
      control(0x21, 0x22, 3, null);
   }
}
