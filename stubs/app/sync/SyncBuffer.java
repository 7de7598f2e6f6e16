// Stand-in for the USB-serial library's serial buffer (read buffer plus write queue).
package app.sync;

import java.nio.ByteBuffer;

import app.io.ByteRing;

/**
 * Kind 6: data is the 16 KiB read buffer and peer the write queue. The write queue's data is a
 * ByteRing and its peer points back at the read side.
 */
public final class SyncBuffer {
   public Object data;
   public Object peer;

   public SyncBuffer(int kind) {
      if (kind == 6) {
         data = ByteBuffer.allocate(16384);
         SyncBuffer queue = new SyncBuffer(0);
         queue.peer = this;
         peer = queue;
      } else {
         data = new ByteRing();
      }
   }
}
