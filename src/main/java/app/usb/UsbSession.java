/*
 * Base for USB serial sessions: open picks a subclass from the device's IDs or interfaces,
 * subclasses supply the line settings, and the shared buffer links a receive ByteBuffer used by
 * ReadThread with an outgoing byte ring drained by WriteThread. write and WriteThread synchronize
 * on the same queue object, so a write wakes a writer blocked on an empty ring. Reader and writer
 * threads are started lazily and stopped by aborting and dropping them.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.io.ByteRing;
import app.sync.SyncBuffer;
import app.usb.ids.Ch34xIds;
import app.usb.ids.Cp210xIds;
import app.usb.ids.DeviceIds;
import app.usb.ids.FtdiMatcher;
import app.usb.ids.Pl2303Ids;

public abstract class UsbSession {
   public ReadThread reader;
   public WriteThread writer;
   public final UsbDeviceConnection connection;
   public boolean asyncMode;
   /**
    * Its data is the receive ByteBuffer; its peer is another SyncBuffer whose data is the outgoing
    * ByteRing.
    */
   public final SyncBuffer buffer;

   public UsbSession(UsbDeviceConnection connection) {
      this.connection = connection;
      this.asyncMode = true;
      this.buffer = new SyncBuffer(6);
   }

   /**
    * Tried in order: FTDI, the CP210x table, the PL2303 table and the CH34x table. After
    * that, any interface of class 10 (CDC Data) is used. Returns null if nothing matches.
    */
   public static UsbSession open(UsbDevice device, UsbDeviceConnection connection) {
      int vendorId = device.getVendorId();
      int productId = device.getProductId();
      UsbSession session;
      if (FtdiMatcher.matches(device)) {
         session = new FtdiSession(device, connection);
      } else if (DeviceIds.contains(Cp210xIds.IDS, vendorId, productId)) {
         session = new Cp210xSession(device, connection);
      } else if (DeviceIds.contains(Pl2303Ids.IDS, vendorId, productId)) {
         session = new Pl2303Session(device, connection);
      } else {
         if (!DeviceIds.contains(Ch34xIds.IDS, vendorId, productId)) {
            int interfaceCount = device.getInterfaceCount();
            // Scanning stops at the first CDC Data interface found; that interface's index is not
            // passed on.
            for (int index = 0; index <= interfaceCount - 1; ++index) {
               if (device.getInterface(index).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                  return new CdcDataSession(device, connection);
               }
            }

            return null;
         }

         // CH34x devices use the connection-only constructor, start with all flags cleared
         // and bind interface 0.
         Cp210xSession ch34x = new Cp210xSession(connection);
         session = ch34x;
         ch34x.ready = false;
         ch34x.dispatching = false;
         ch34x.writable = false;
         ch34x.reading = false;
         ch34x.usbInterface = device.getInterface(0);
      }

      return session;
   }

   public final void stopReader() {
      Worker reader = this.reader;
      // Clearing the field lets a later startReader create a fresh thread.
      if (reader != null) {
         reader.abort();
         this.reader = null;
      }

   }

   public final void stopWriter() {
      Worker writer = this.writer;
      if (writer != null) {
         writer.abort();
         this.writer = null;
      }

   }

   public final void startReader() {
      if (this.reader == null) {
         (this.reader = new ReadThread(this, this)).start();

         // Spins until the new thread reports alive, so callers return only after the reader has
         // started; a second call does nothing while a reader exists.
         while (!this.reader.isAlive()) {
         }
      }

   }

   public final void startWriter() {
      if (this.writer == null) {
         (this.writer = new WriteThread(this)).start();

         while (!this.writer.isAlive()) {
         }
      }

   }

   /**
    * Ignored outside async mode. Null or empty arrays are dropped. Otherwise the bytes go to the
    * outgoing ring and a waiting writer is woken.
    */
   public final void write(byte[] data) {
      if (this.asyncMode) {
         SyncBuffer queue = (SyncBuffer) this.buffer.peer;
         // Locked on the same object WriteThread waits on, so notify reaches a writer blocked on
         // an empty ring.
         synchronized (queue) {
            if (data != null && data.length != 0) {
               ((SyncBuffer) queue.peer).getClass();
               ((ByteRing) queue.data).put(data);
               queue.notify();
            }
         }
      }

   }

   public abstract void setFlowControl();

   public abstract boolean open();

   public abstract void setParity();

   public abstract void close();

   public abstract void setBaudRate();

   public abstract void setDataBits();

   public abstract void setStopBits();
}
