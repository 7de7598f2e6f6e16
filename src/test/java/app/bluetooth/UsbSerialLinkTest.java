/*
 * Drives UsbSerialService over a USB device attached through Robolectric's UsbManager shadow, with
 * two custom shadows taking over the bulk IN side. Bytes the test peer sends are cut into
 * FTDI-style packets and placed on the static incoming queue. InConnection.requestWait takes each
 * packet, copies it into the buffer queued by the most recently initialized request, and returns
 * that request as completed. What the service writes collects in the stock connection shadow's
 * outgoing stream, which the peer reads, so both directions of the DEX exchange pass through the
 * service.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import com.peltalia.android.VersatileDEX.APP;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** USB-serial link to a stand-in FTDI cable: Robolectric's USB shadows plus a bulk IN peer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {UsbSerialLinkTest.InRequest.class, UsbSerialLinkTest.InConnection.class})
public class UsbSerialLinkTest {
    // These two are shared between the shadows and the test: packets wait in the queue until
    // requestWait takes them, and pending is the request they fill. pending is volatile because
    // initialize and requestWait may run on different threads.
    static final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    static volatile InRequest pending;

    /** A bulk IN request that completes when the test hands the cable bytes. */
    @Implements(UsbRequest.class)
    public static class InRequest {
        @RealObject UsbRequest real;
        UsbEndpoint endpoint;
        ByteBuffer buffer;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.endpoint = endpoint;
            // Every initialize replaces pending, so only the latest request receives data.
            pending = this;
            return true;
        }

        @Implementation
        protected UsbEndpoint getEndpoint() {
            return endpoint;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            // requestWait writes into this buffer, so queue must have been called on the pending
            // request before a packet arrives.
            this.buffer = buffer;
            return true;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class InConnection extends ShadowUsbDeviceConnection {
        @Implementation
        protected UsbRequest requestWait() {
            try {
                // Blocks until the test side adds a packet. An interrupt ends the wait with null
                // instead of a request.
                byte[] data = incoming.take();
                synchronized (pending.buffer) {
                    pending.buffer.put(data);
                }
                // The real UsbRequest is returned, as the platform's requestWait returns the
                // request that completed.
                return pending.real;
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /** Attaches an FTDI cable, with or without the user's permission. */
    static void attach(boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        UsbInterface iface = new UsbInterface(0, 0, null, 255, 255, 255);
        // Under the USB standard, address 0x81 has the IN direction bit set and 0x02 is OUT.
        // Attribute 2 marks a bulk endpoint, and both use 64-byte packets.
        iface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[]{iface});
        UsbDevice cable = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R",
                "1.0", new UsbConfiguration[]{config}, "A1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The permitted flag is handed to the shadow as the device's permission state.
        shadowOf(usb).addOrUpdateUsbDevice(cable, permitted);
    }

    /** An FTDI cable attached with permission; the link finds and opens it. */
    static UsbSerialService cable() throws Exception {
        attach(true);
        UsbSerialService link = new UsbSerialService(RuntimeEnvironment.getApplication(), true);
        link.connect();
        // The state may reach 3 only after connect returns, so it is polled every 100 ms for up to
        // 50 tries, about five seconds, before 3 is required.
        for (int i = 0; i < 50 && link.getState() != 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, link.getState());
        return link;
    }

    /** The DEX send and receive of the DEX link tests, over this cable. */
    @Test
    public void dexSendAndReceiveRunOverTheCable() throws Exception {
        UsbSerialService link = cable();
        APP.dexLink = link;
        // The peer reads what the service wrote to the connection and answers through the stream
        // below, whose flush turns each answer into packets.
        devices.DexPeer peer = new devices.DexPeer(((ShadowUsbDeviceConnection) shadowOf(link.connection)).getOutgoingDataStream(),
                new java.io.ByteArrayOutputStream() {
                    @Override
                    public synchronized void flush() {
                        // FTDI packets of 64 bytes, each led by two status bytes
                        byte[] data = toByteArray();
                        // The buffer is emptied before the packets are queued, so the next flush
                        // sends only new bytes.
                        reset();
                        // Each piece holds at most 62 bytes, so a packet with its two leading
                        // bytes is at most 64. For example, 130 bytes become packets of 64, 64 and
                        // 8. An empty flush queues nothing.
                        for (int pos = 0; pos < data.length; pos += 62) {
                            byte[] packet = new byte[2 + Math.min(62, data.length - pos)];
                            packet[0] = 0x01;
                            packet[1] = 0x60;
                            System.arraycopy(data, pos, packet, 2, packet.length - 2);
                            incoming.add(packet);
                        }
                    }
                });
        peer.start();
        DexLinkTest.sendThenReceive(peer);
        link.close();
    }
}
