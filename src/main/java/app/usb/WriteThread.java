/*
 * Worker step that sends queued outgoing bytes to the USB endpoint in chunks of at most 16384
 * bytes, blocking while the session's byte ring is empty.
 */
package app.usb;

import android.hardware.usb.UsbEndpoint;

import java.io.EOFException;

import app.io.ByteRing;
import app.sync.SyncBuffer;

public final class WriteThread extends Worker {
   public UsbEndpoint endpoint;
   public final UsbSession session;

   public WriteThread(UsbSession session) {
      this.session = session;
   }

   @Override
   public final void process() {
      SyncBuffer queue = (SyncBuffer) this.session.buffer.peer;
      byte[] chunk;
      synchronized (queue) {
         if (((ByteRing) queue.data).size == 0L) {
            try {
               // Woken by UsbSession.write; after an interrupt the flag is restored and the
               // possibly empty ring is read anyway.
               queue.wait();
            } catch (InterruptedException e) {
               e.printStackTrace();
               Thread.currentThread().interrupt();
            }
         }

         ByteRing pending = (ByteRing) queue.data;
         long size = pending.size;
         try {
            // With 20000 bytes queued, 16384 go now and 3616 on the next call.
            if (size <= 16384L) {
               chunk = pending.take(size);
            } else {
               chunk = pending.take(16384L);
            }
         } catch (EOFException e) {
            e.printStackTrace();
            return;
         }

         ((SyncBuffer) queue.peer).getClass();
      }

      if (chunk.length > 0) {
         // A timeout of 0 makes the transfer wait without limit.
         this.session.connection.bulkTransfer(this.endpoint, chunk, chunk.length, 0);
      }

   }
}
