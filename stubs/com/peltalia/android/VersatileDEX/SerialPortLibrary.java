// Stand-in for the native serial_port library (JNI open of a tty at a baud rate), which can't be
// had here: a device path opens the stream pair that a peer attached under that path.
package com.peltalia.android.VersatileDEX;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SerialPortLibrary {
    /** The two directions of an open port: what the far end sends, and the way to it. */
    public static final class Port {
        public final InputStream inputStream;
        public final OutputStream outputStream;

        public Port(InputStream inputStream, OutputStream outputStream) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
        }
    }

    private static final Map<String, Port> ports = new ConcurrentHashMap<>();

    /** Puts a peer on the line at path; the next open of path gets its streams. */
    public static void attach(String path, InputStream fromPeer, OutputStream toPeer) {
        ports.put(path, new Port(fromPeer, toPeer));
    }

    /** Like the native open: null when nothing answers at path. */
    public static Port open(String path, int baudrate, int flags) {
        // Ignores baudrate and flags, which the native open applies to the tty; repeated opens of
        // a path share one Port.
        return ports.get(path);
    }
}
