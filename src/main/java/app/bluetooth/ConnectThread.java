/*
 * Opens a classic Bluetooth RFCOMM socket to one device on its own thread. On success, it starts a
 * BluetoothConnectedThread on that socket and stores it in service.connectedThread. A failure
 * while creating the socket is recorded in failed at construction, so run skips the connect and
 * goes straight to cleanup.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * Sub-Thread.  This Thread connects with a device and once the connection succeeds, starts a 'BluetoothConnectedThread'
 */
public final class ConnectThread extends Thread {

  private static final String TAG = "vmsBthService";

  public final BluetoothService service;
  public final BluetoothSocket socket;
  /**
   * Set by the constructor or by run. When it is true, run closes the socket and clears
   * service.connectThread instead of starting the connected thread.
   */
  public boolean failed = false;

  public ConnectThread(final BluetoothService service, final BluetoothDevice device) {
    this.service = service;
    BluetoothSocket tmp = null;
    try {
      tmp = device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
    } catch (final IOException e) {
      Log.e(TAG, "ConnectThread.rfcomm.create.IOException:" + e.getMessage());
      failed = true;
    }
    if (tmp == null) {
      Log.e(TAG, "ConnectThread.rfcomm.socket is null");
      failed = true;
    }
    this.socket = tmp;
  }

  /**
   * Interrupts whatever thread service.connectThread holds at that moment, which need not be the
   * argument. It locks the argument, and run locks the same object when it clears that field.
   */
  public static void cancel(final ConnectThread connectThread) {
    synchronized (connectThread) {
      try {
        Thread thread = connectThread.service.connectThread;
        if (thread != null) {
          thread.interrupt();
        }
      } catch (Exception ex) {
        Log.w(TAG, "ConnectThread.cancel.exception:" + ex.getMessage());
      }
    }
  }

  @Override
  public final void run() {
    setName("ConnectThread");
    if (!failed) {
      service.connecting.set(true);
      // Posts BleTask type 0 to run on uiHandler after 10 seconds, while socket.connect blocks
      // until it succeeds or throws.
      service.uiHandler.postDelayed(new BleTask(service, 0), 10000L);
      try {
        if (!socket.isConnected()) {
          Log.i(TAG, "ConnectThread.run.btSocket.!connected -> connect");
          socket.connect();
          Log.i(TAG, "ConnectThread.run.btSocket.connected - success");
        }
      } catch (final IOException connectException) {
        Log.e(TAG, "ConnectThread.mSocket.connect().IOException: " + connectException.getMessage());
        failed = true;
      }
    }
    // connecting is cleared whether the connect succeeded or failed.
    service.connecting.set(false);
    if (failed) {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          // ignored
        }
      }
      // onConnectionFailed is reported only when service.state is 2.
      if (service.state == 2) {
        service.onConnectionFailed();
      }
      synchronized (this) {
        service.connectThread = null;
      }
    } else {
      (service.connectedThread = new BluetoothConnectedThread(service, socket)).start();
    }
    Log.i(TAG, "ConnectThread.run.exit");
  }
}
