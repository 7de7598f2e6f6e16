// Stand-in for the store's DEX/UCS receiver at the far end of the link (a device that can't be
// had here): answers ENQ with DLE '0', acks SOH/STX blocks with DLE '1'/'0' after checking their
// CRC-16, NAKs a bad block, replies to the header with its own header block, and in receive mode
// sends its transcript as STX blocks (239 bytes, ETB, last one ETX), then EOT. With a battery
// level set it is also a DX30 adapter: it answers the battery command frame (7E 04 00 00 00 01 05)
// with 7E 05 00 00 00 01 LEVEL CHK.
package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class DexPeer extends Thread {
    static final int SOH = 1, STX = 2, ETX = 3, EOT = 4, ENQ = 5, DLE = 16, NAK = 21, ETB = 23;

    private final InputStream in;
    private final OutputStream out;
    /** Data blocks that get a NAK instead of an ack, counted down. */
    public volatile int naks;
    /** The reply header block: its byte 1 is the response code, '0' for OK. */
    public String replyHeader = "00R01L01";
    /** What the peer sends when the app receives. */
    public byte[] transcript = new byte[0];
    /** The app's last header block, and the data of the STX blocks it sent. */
    public volatile String header;
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public volatile int blocksSeen, naksSent;
    /** The DX30 battery level it reports, or -1 when it is no DX30. */
    public volatile int battery = -1;
    private byte toggle = '1';

    public DexPeer(InputStream fromApp, OutputStream toApp) {
        super("DexPeer");
        in = fromApp;
        out = toApp;
        setDaemon(true);
    }

    public static int crc(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    @Override
    public void run() {
        try {
            boolean headerTurn = false;
            int b;
            while ((b = read()) >= 0) {
                if (b == 0x7e && battery >= 0) {
                    byte[] frame = new byte[6];
                    for (int i = 0; i < 6; i++) frame[i] = (byte) read();
                    if (frame[4] == 1) send(0x7e, 5, 0, 0, 0, 1, battery, 5 + 1 + battery);
                } else if (b == ENQ) {
                    send(DLE, '0');
                    toggle = '1';
                } else if (b == DLE) {
                    int start = read();
                    if (start == SOH || start == STX) {
                        headerTurn = receiveBlock(start) == SOH || headerTurn;
                    }
                } else if (b == EOT && headerTurn) {
                    // The app's header is in: answer with ours, then send data if it receives.
                    headerTurn = false;
                    sendSession(SOH, replyHeader.getBytes(StandardCharsets.US_ASCII));
                    if (header != null && header.length() > 7 && header.charAt(header.length() - 7) == 'R') {
                        sleep(700);
                        sendSession(STX, transcript);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link went away
        }
    }

    private int receiveBlock(int start) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int b;
        while ((b = read()) != DLE) {
            if (b < 0) throw new IOException("eof");
            data.write(b);
        }
        data.write(read());
        byte[] block = data.toByteArray();
        int crc = read() | (read() << 8);
        blocksSeen++;
        if (crc != crc(block, block.length) || (start == STX && naks-- > 0)) {
            naksSent++;
            send(NAK);
            return 0;
        }
        if (start == SOH) {
            header = new String(block, 0, block.length - 1, StandardCharsets.US_ASCII);
        } else {
            received.write(block, 0, block.length - 1);
        }
        send(DLE, toggle);
        toggle = (byte) (toggle == '0' ? '1' : '0');
        return start;
    }

    private void sendSession(int start, byte[] payload) throws IOException {
        send(ENQ);
        awaitAck('0');
        byte ack = '1';
        int pos = 0;
        do {
            int len = Math.min(239, payload.length - pos);
            boolean last = pos + len == payload.length;
            byte[] block = new byte[len + 1];
            System.arraycopy(payload, pos, block, 0, len);
            block[len] = (byte) (last ? ETX : ETB);
            int crc = crc(block, block.length);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(DLE);
            frame.write(start);
            frame.write(block, 0, len);
            frame.write(DLE);
            frame.write(block[len]);
            frame.write(crc & 0xFF);
            frame.write(crc >> 8);
            out.write(frame.toByteArray());
            out.flush();
            awaitAck(ack);
            ack = (byte) (ack == '0' ? '1' : '0');
            pos += len;
        } while (pos < payload.length);
        send(EOT);
    }

    private void awaitAck(int ack) throws IOException {
        int b;
        do {
            while ((b = read()) != DLE) {
                if (b < 0) throw new IOException("eof");
            }
        } while (read() != ack);
    }

    private int read() throws IOException {
        return read(in);
    }

    /** Reads one byte; a pipe reader is only woken once a second, so it first polls a while. */
    static int read(InputStream in) throws IOException {
        for (int i = 0; i < 500 && in.available() == 0; i++) {
            try {
                sleep(1);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return in.read();
    }

    private void send(int... bytes) throws IOException {
        for (int b : bytes) {
            out.write(b);
        }
        out.flush();
    }
}
