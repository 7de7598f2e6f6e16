/*
 * UsbRequest subclass whose queue writes the buffer and length into UsbRequest's private mBuffer
 * and mLength fields by reflection, then delegates to the normal queue.
 */
package app.usb.request;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public final class RequestCompat extends UsbRequest {
   @Override
   public final boolean queue(ByteBuffer buffer, int length) {
      // Fill the hidden request fields directly before queueing.
      try {
         Field bufferField = UsbRequest.class.getDeclaredField("mBuffer");
         Field lengthField = UsbRequest.class.getDeclaredField("mLength");
         bufferField.setAccessible(true);
         lengthField.setAccessible(true);
         bufferField.set(this, buffer);
         lengthField.set(this, length);
      } catch (Exception e) {
         // A missing or inaccessible field surfaces as an unchecked exception rather than a false
         // return.
         throw new RuntimeException(e);
      }

      return super.queue(buffer, length);
   }
}
