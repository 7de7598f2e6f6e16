/*
 * Pumps bytes from a Bluetooth socket into the service's receive buffer on its own thread, then
 * tears the connection down. The constructor captures the socket streams. run() sets the service
 * state, records a link timestamp and polls the input stream, appending whatever arrives to
 * service.rxBuffer. The loop stops when a stream is missing, service.connectedThread is null or
 * interrupted, cancel() has been called, or a read fails. Teardown closes both streams and the
 * socket, sets the service state again and clears service.connectedThread last.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This thread runs during a connection with a remote device. It reads all
 * incoming data and hands it to the service.
 */
public final class BluetoothConnectedThread extends Thread {

    public final BluetoothService service;
    public final BluetoothSocket bthSocket;

    public final InputStream btInStream ;
    public final OutputStream btOutStream;

    public static final int STATE_NONE = 0;

    /**
     * Stream lookup failures are only logged, and the stream fields then stay null; run() then
     * goes straight to its teardown.
     */
    public BluetoothConnectedThread(BluetoothService service, BluetoothSocket socket) {
        this.service = service;
        bthSocket = socket;

        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the BluetoothSocket input and output stream
        try {
            tmpIn = bthSocket.getInputStream();
            tmpOut = bthSocket.getOutputStream();
        } catch (IOException e) {
            Log.e("vmsBthService","ConnectedThread: temp sockets not created: " + e.getMessage());
        }

        btInStream = tmpIn;
        btOutStream = tmpOut;
    }

    public boolean isCancelled = false;

    public void cancel() {
        isCancelled = true;
        try {
            // Interrupts the thread the service currently holds as connectedThread, which the run
            // loop checks after each poll.
            Thread t = service.connectedThread;
            if (t != null)
                t.interrupt();
        } catch (Exception e) {
            Log.w("vmsBthService","ConnectedThread.cancel.exception:"+e.getMessage());
        }

    }

    @Override
    public void run() {
        this.setName("ConnectedThread.run");
        service.setState(3);
        BluetoothService.saveLinkTimestamp(true);
        while (btInStream != null && service.connectedThread != null && !isCancelled) {
            try {
                // Read from the InputStream
                int bytesAvailable = btInStream.available();
                // Reading only what available() reports keeps read() from waiting for more; with
                // nothing waiting, the loop polls again at once.
                if(bytesAvailable>0) {
                    byte[] buffer = new byte[bytesAvailable];
                    int byteRead = btInStream.read(buffer);
                    if (byteRead > 0) {
                        // Trims to byteRead because read() may fill fewer bytes than requested,
                        // e.g. 5 of 8 gives a 5-byte copy.
                        service.rxBuffer.append(Arrays.copyOf(buffer, byteRead));
                    }
                }
            } catch (IOException e) {
                Log.e("vmsBthService","ConnectedThread.Exception: " + e.getMessage());
                Log.e("vmsBthService", "connectionLost");
                // A read failure is treated as a lost link: the service is reset and the loop
                // exits to teardown.
                service.resetWithState(56);
                break;
            }
            if(service.connectedThread.isInterrupted()){
                isCancelled = true;
            }
        }

        try {
            if (btInStream != null) btInStream.close();
            if (btOutStream != null) btOutStream.close();
        }catch(IOException e){
            Log.e("vmsBthService","ConnectedThread.run.closeStreams.Exception.ignore: " + e.getMessage());
        }
        Log.i("vmsBthService", "ConnectedThread->setState.STATE_DISCONNECTED");
        service.setState(1) ;
        if (bthSocket != null) {
            try {
                bthSocket.close();
            } catch (IOException e) {
                // ignored while tearing down the connection
            }
        }
        synchronized (BluetoothConnectedThread.this) {
            service.connectedThread =null ;
        }

    }
}
