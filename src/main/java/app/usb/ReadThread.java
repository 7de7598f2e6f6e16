/*
 * Worker step that waits for one completed USB request, drains the session's receive buffer and
 * forwards the bytes to the serial service's read buffer. For FTDI sessions a non-empty read
 * clears the owner's waiting flag, and the two status bytes heading each 64-byte packet are
 * removed; other sessions forward the bytes unchanged. After each bulk IN completion the receive
 * buffer is cleared and the request is queued on it again.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbRequest;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.bluetooth.UsbSerialService;
import app.sync.SyncBuffer;
import app.ui.ActionDispatcher;

public final class ReadThread extends Worker {
   public ActionDispatcher listener;
   public UsbRequest request;
   public final UsbSession session;
   public final UsbSession device;

   public ReadThread(UsbSession session, UsbSession device) {
      this.session = session;
      this.device = device;
   }

   @Override
   public final void process() {
      // Blocks until some queued request on the connection completes.
      UsbRequest completed = this.session.connection.requestWait();
      // Only a bulk IN completion is handled. Other completions, or a null result, are ignored and
      // nothing is requeued.
      if (completed != null && completed.getEndpoint().getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && completed.getEndpoint().getDirection() == UsbConstants.USB_DIR_IN) {
         SyncBuffer buffer = this.session.buffer;
         int length;
         byte[] data;
         synchronized (buffer) {
            // The buffer's position equals the number of bytes received; those bytes are copied
            // out under the buffer's lock.
            length = ((ByteBuffer) buffer.data).position();
            data = new byte[length];
            ((Buffer) ((ByteBuffer) buffer.data)).position(0);
            ((ByteBuffer) buffer.data).get(data, 0, length);
         }

         if (this.session instanceof FtdiSession) {
            ActionDispatcher dispatcher = ((FtdiSession) this.device).dispatcher;
            if (length != 0) {
               FtdiSession owner = (FtdiSession) dispatcher.target;
               if (owner.waitingForData) {
                  owner.waitingForData = false;
               }
            }

            buffer = this.session.buffer;
            synchronized (buffer) {
               ((Buffer) ((ByteBuffer) buffer.data)).clear();
            }

            // Two bytes or fewer are only status, so nothing is forwarded.
            if (length > 2) {
               byte[] payload;
               if (length > 64) {
                  // Every 64-byte packet starts with two status bytes; strip them.
                  int packets = 1;
                  // Counts packets as length divided by 64, rounded up: 100 bytes gives 2 packets
                  // and a 96-byte payload.
                  for (int end = 64; end < length; end = packets * 64) {
                     ++packets;
                  }

                  payload = new byte[length - packets * 2];
                  int source = 2;
                  int target = 0;
                  // Copies 62 data bytes per full packet; for 100 bytes one pass copies bytes 2 to
                  // 63 and leaves source at 66.
                  while (source - 2 <= length - 64) {
                     System.arraycopy(data, source, payload, target, 62);
                     source += 64;
                     target += 62;
                  }

                  // The tail of the last partial packet, 34 bytes in that example, fills the rest
                  // of the payload.
                  int remaining = length - source;
                  if (remaining + 2 > 0) {
                     System.arraycopy(data, source, payload, target, remaining);
                  }
               } else if (length == 2) {
                  payload = FtdiSession.EMPTY;
               } else {
                  payload = Arrays.copyOfRange(data, 2, length);
               }

               ActionDispatcher listener = this.listener;
               if (listener != null && payload.length > 0) {
                  ((UsbSerialService) listener.target).readBuffer.append(payload);
               }
            }
         } else {
            buffer = this.session.buffer;
            synchronized (buffer) {
               ((Buffer) ((ByteBuffer) buffer.data)).clear();
            }

            ActionDispatcher listener = this.listener;
            if (listener != null && length > 0) {
               ((UsbSerialService) listener.target).readBuffer.append(data);
            }
         }

         // Requeues the request on the same, now cleared, buffer with a 16384-byte length so that
         // the next read can complete.
         UsbRequest pending = this.request;
         buffer = this.session.buffer;
         ByteBuffer receiveBuffer;
         synchronized (buffer) {
            receiveBuffer = (ByteBuffer) buffer.data;
         }

         pending.queue(receiveBuffer, 16384);
      }

   }
}
