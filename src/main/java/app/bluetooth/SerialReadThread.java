/*
 * Background reader for a SerialConnection that copies incoming bytes into the connection's
 * reader, then disconnects. It stops when interrupted, on an error, or when the input stream is
 * null. Starting the thread sets the connection to state 3 and tells the UI. A static helper
 * writes through the same connection and disconnects it when a write fails.
 */
package app.bluetooth;

import android.util.Log;

import com.peltalia.android.VersatileDEX.SerialConnection;

import java.io.IOException;
import java.io.InputStream;

import util.AppLog;

public final class SerialReadThread extends Thread {
    public final SerialConnection connection;
    /**
     * The loop sets this itself on a null stream or an exception; the loop also ends on interrupt.
     */
    public boolean stopped = false;

    public SerialReadThread(final SerialConnection connection) {
        super();
        this.connection = connection;
    }

    // Writes the bytes to the connection; returns 0 on success or 87 on failure.
    public static int writeBytes(final SerialReadThread thread, final byte[] data) {
        final SerialConnection connection = thread.connection;
        int result;
        try {
            connection.outputStream.write(data);
            result = 0;
        } catch (IOException e) {
            Log.e("vmsSerialService", "ReadThread.write([]).Exception: " + e.getMessage());
            // A failed write disconnects the connection that the read thread is also using.
            connection.disconnect();
            result = 87;
        }
        return result;
    }

    @Override // java.lang.Thread
    public final void run() {
        super.run();
        final SerialConnection connection = this.connection;
        // The UI is notified only when the state actually changes to 3.
        if (3 != connection.state) {
            connection.state = 3;
            connection.notifyUi(3);
        }
        while (!this.isInterrupted() && !this.stopped) {
            try {
                final InputStream inputStream = connection.inputStream;
                if (inputStream == null) {
                    this.stopped = true;
                    Log.e("vmsSerialService", "ReadThread.mInputStream.is.null!!");
                } else {
                    // available() is checked first, so read() gets a buffer sized to the bytes
                    // already waiting. With nothing waiting, the loop polls again at once.
                    final int byteCount = inputStream.available();
                    if (byteCount > 0) {
                        final byte[] data = new byte[byteCount];
                        final int bytesRead = connection.inputStream.read(data);
                        if (bytesRead > 0) {
                            connection.reader.append(data);
                        }
                    }
                }
            } catch (IOException e) {
                Log.d("vmsSerialService", "ReadThread.run.disconnect:" + e.getMessage());
                this.stopped = true;
            } catch (Exception e2) {
                AppLog.logException(e2, new StringBuilder("ReadThread.run.Exception: "), "vmsSerialService");
                this.stopped = true;
            }
        }
        // Reached on every exit from the loop, so the connection is disconnected however reading
        // stops.
        connection.disconnect();
    }
}
