// Stand-in for the byte buffer the USB-serial library queues outgoing bytes in.
package app.io;

import java.io.EOFException;
import java.util.Arrays;

/** A growing FIFO of bytes; callers lock it themselves. */
public final class ByteRing {
   public long size;
   private byte[] bytes = new byte[256];

   public void put(byte[] data) {
      if (size + data.length > bytes.length) {
         bytes = Arrays.copyOf(bytes, (int) (size + data.length) * 2);
      }
      System.arraycopy(data, 0, bytes, (int) size, data.length);
      size += data.length;
   }

   public byte[] take(long count) throws EOFException {
      if (count > size) {
         throw new EOFException();
      }
      byte[] out = Arrays.copyOf(bytes, (int) count);
      System.arraycopy(bytes, (int) count, bytes, 0, (int) (size - count));
      size -= count;
      return out;
   }
}
