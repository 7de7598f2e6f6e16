/*
 * Each byte is boxed into an ArrayDeque. append adds a whole array under one lock, so a take or
 * size on another thread sees none of it or all of it. take never waits: on an empty queue it
 * throws, so callers check size first or handle the IOException.
 */
package app.io;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Receive FIFO of a device link: the reader thread appends what comes in, the protocol code takes
 * it one byte at a time. All members are synchronized, so the two sides may run on different
 * threads.
 */
public final class ByteQueue {
    private final ArrayDeque<Byte> bytes = new ArrayDeque<>();

    /** Appends data and returns the number of bytes appended. */
    public synchronized int append(byte[] data) {
        // A null data array throws NullPointerException before anything is added.
        for (byte b : data) {
            bytes.addLast(b);
        }
        return data.length;
    }

    /** Removes and returns the oldest byte; throws IOException when the queue is empty. */
    public synchronized byte take() throws IOException {
        Byte b = bytes.pollFirst();
        if (b == null) {
            throw new IOException("rx buffer empty");
        }
        return b;
    }

    public synchronized int size() {
        return bytes.size();
    }

    public synchronized void clear() {
        bytes.clear();
    }
}
