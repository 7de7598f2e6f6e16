package app.bluetooth;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import app.base.AppReceiver;
import app.io.ByteQueue;
import app.ui.ActionDispatcher;
import app.usb.ReadThread;
import app.usb.UsbPermissionRequest;
import app.usb.UsbSession;
import app.usb.ids.Ch34xIds;
import app.usb.ids.Cp210xIds;
import app.usb.ids.DeviceIds;
import app.usb.ids.FtdiMatcher;
import app.usb.ids.Pl2303Ids;
import app.sync.SyncBuffer;
import util.AppLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class provides the communication between the app and a serial device connected via USB.
 */
public final class UsbSerialService implements DeviceLink {
  public UsbDeviceConnection connection = null;
  public final UsbManager usbManager;
  public UsbSession serialDevice = null;
  public MDexUiCallback listener;
  public final Context context;
  public final boolean serialMode;
  public boolean listenersRegistered = false;
  /**
   * 1 after construction and after disconnect, 3 once connected; isConnected tests for 3.
   */
  public int state;
  /**
   * Static and volatile because it is shared across instances and threads. It is cleared before
   * each new permission thread starts.
   */
  public static volatile boolean permissionWaiting;
  public static Thread permissionThread;
  /**
   * Received bytes wait here. readByte takes from it and available reports its size.
   */
  public final ByteQueue readBuffer;
  /**
   * Stops close() from re-entering itself while it is already running.
   */
  public boolean closing = false;

  /**
   * Only discards buffered input.
   */
  @Override
  public void flushRx() { this.readBuffer.clear(); }

  @Override
  public void resume() {}

  @Override
  public void pause() {}

  @Override
  public synchronized void connect() {
    Log.d("vmsUsbSerialService", "connect");
    // Already connected: report 5 and skip the device scan.
    if (state == 3) {
      Log.d("vmsUsbSerialService", "tryConnecting.STATE_ALREADY_CONNECTED");
      notifyState(5, 0);
      return;
    }
    // Enumeration and permission requests run off the caller's thread, so the synchronized lock
    // covers only the state check and the thread start. Attached devices are tried in turn until
    // one connects.
    new Thread(() -> {
      // Initialize USB device list
      HashMap usbDevices = usbManager.getDeviceList();
      if(!usbDevices.isEmpty()) {
        // Request for USB permissions ...
        Iterator deviceIterator = usbDevices.values().iterator();
        while(deviceIterator.hasNext() && state != 3) {
          requestPermissionAndConnect((UsbDevice)deviceIterator.next());
        }
      }
    }).start();
  }

  /**
   * Accepts vendor 1027 only with product 24577 or 24597, and vendors 1204 and 4292 with any
   * product. Everything else is reported as 55 with detail 30.
   */
  public void connectDevice(Object usbDevice) {
    Log.d("vmsUsbSerialService", "connectDevice");
    UsbDevice device = (UsbDevice)usbDevice;

    if (device == null) {
      Log.e("vmsUsbSerialService", "connectDevice.usbdevice.null");
      notifyState(55, 0);
      return;
    }

    int productId = device.getProductId();
    int vendorId = device.getVendorId();
    Log.w("vmsUsbSerialService","connectDevice - vid:"+vendorId+", pid:"+productId);
    switch (vendorId) {
      case 1027: // FTDI
        Log.d("vmsUsbSerialService", "VID_FTDI.pid:"+productId);
        // An unlisted FTDI product breaks out here, so only the two listed IDs reach the shared
        // case below.
        if ((productId != 24577) && (productId != 24597)) {
          Log.e("vmsUsbSerialService","connectDevice.VID_FTDI.invalid devicePID");
          notifyState(55, 30);
          break;
        }
        // a valid FTDI device falls through
      case 1204:
        // Device must match one of these VID/PIDs, otherwise it's rejected as invalid
        connectFtdi(device);
        break;
      case 4292: // CP210x
        Log.d("vmsUsbSerialService", "VID_CP210.pid:"+productId);
        connectFtdi(device);
        break;
      default:
        Log.e("vmsUsbSerialService","connectDevice.default.invalid device");
        notifyState(55, 30);
    }
  }

  /**
   * Opens the connection, checks support, opens a UsbSession and starts the first read. Each
   * failure posts 55 with its own detail: 34 open threw, 0 null connection or no driver, 37
   * session threw, 36 setup threw, 32 port not connected.
   */
  public void connectFtdi(UsbDevice device) {
    Log.d("vmsUsbSerialService", "connect_ftdi()");
    try {
      connection = usbManager.openDevice(device);
    } catch (Exception upe1) {
      AppLog.logException(upe1, new StringBuilder("connect_ftdi.openDevice.exception:"), "vmsUsbSerialService");
      notifyState(55, 34);
      return;
    }

    if (connection == null) {
      Log.e("vmsUsbSerialService","connect_ftdi.UsbDeviceConnection.null");
      notifyState(55, 0);
      return;
    }

    Log.d("vmsUsbSerialService", "connectDevice.mUsbDeviceConnection.OK");
    int vendorId = device.getVendorId();
    int productId = device.getProductId();

    // if it is known device type based on vid/pid, we can skip interface comparisons here...
    if (!FtdiMatcher.matches(device)) {
      // Checks run in order: known devices, three ID lists, then any CDC data interface. A device
      // passing none has its connection closed and returns here with no status posted.
      if (!DeviceIds.contains(
            Cp210xIds.IDS,
            vendorId,
            productId
      )) {
        if (!DeviceIds.contains(
              Pl2303Ids.IDS,
              vendorId,
              productId
        )) {
          if (!DeviceIds.contains(
                Ch34xIds.IDS,
                vendorId,
                productId
          )) {
            int interfaceCount = device.getInterfaceCount();
            boolean cdcFound = false;
            for (int i = 0; i <= interfaceCount - 1; i++) {
              UsbInterface iface = device.getInterface(i);
              // now check if device is a serial (CDC-class) device
              if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                cdcFound = true;
                break;
              }
            }
            // not a serial device: stop here
            if (!cdcFound) {
              connection.close();
              connection = null;
              return;
            }
          }
        }
      }
    }

    try {
      serialDevice = UsbSession.open(device, connection);
    } catch (Exception cusde) {
      AppLog.logException(cusde, new StringBuilder("connect_ftdi.createUsbSerialDevice.exception:"), "vmsUsbSerialService");
      connection.close();
      connection = null;
      notifyState(55, 37);
      return;
    }
    // A null session means no driver. The connection is closed and cleared so a later attempt
    // starts from nothing.
    if (serialDevice == null) {
      Log.e("vmsUsbSerialService","connect_ftdi.no driver found for this device");
      if (connection != null) connection.close();
      connection = null;
      notifyState(55, 0);
      return;
    }

    Log.d("vmsUsbSerialService", "connectDevice.mUsbSerialDevice.OK");
    if (serialDevice.open()) {
      Log.d("vmsUsbSerialService", "connect_ftdi.mUsbSerialDevice is open");

      try {
        Log.d("vmsUsbSerialService", "connect_ftdi.setBaudRate");
        // These session calls run in a fixed order before reading is set up. The first exception
        // skips the rest, closes the session, releases it and its connection and reports detail 36.
        serialDevice.setBaudRate();
        Log.d("vmsUsbSerialService", "connect_ftdi.setDataBits");
        serialDevice.setDataBits();
        Log.d("vmsUsbSerialService", "connect_ftdi.setStopBits");
        serialDevice.setStopBits();
        Log.d("vmsUsbSerialService", "connect_ftdi.setParity");
        serialDevice.setParity();
        Log.d("vmsUsbSerialService", "connect_ftdi.setFlowControl");
        serialDevice.setFlowControl();
        Log.d("vmsUsbSerialService", "connect_ftdi.setRead");
        UsbSession session = serialDevice;
        ActionDispatcher callback = this.readCallback;
        // Only in async mode with a read thread. The callback is attached before the request is
        // queued, so the first completed read has a handler. The buffer content is fetched under
        // the buffer's own lock.
        if (session.asyncMode) {
          ReadThread readThread = session.reader;
          if (readThread != null) {
            readThread.listener = callback;
            UsbRequest request = readThread.request;
            SyncBuffer buffer = session.buffer;
            ByteBuffer data;
            synchronized (buffer) {
              data = (ByteBuffer) buffer.data;
            }
            // queue the first read request
            request.queue(data, 16384);
          }
        }
      } catch (Exception wex) {
        AppLog.logException(wex, new StringBuilder("connect_ftdi.exception:"), "vmsUsbSerialService");
        try {
          serialDevice.close();
        } catch (Exception pex) {
          // ignore error
        }
        serialDevice = null;
        connection.close();
        connection = null;
        notifyState(55, 36);
        return;
      }

      Log.d("vmsUsbSerialService", "connect_ftdi.is connected");
      setState(3);
      Log.d("vmsUsbSerialService", "connect_ftdi.msg.posted");
    } else {
      serialDevice = null;
      if (connection != null) connection.close();
      connection = null;
      Log.e("vmsUsbSerialService", "connect_ftdi.could not open port");
      notifyState(55, 32);
    }
  }

  /**
   * With permission granted, connects on the current thread. Otherwise any running permission
   * thread is interrupted and replaced by a new one.
   */
  public void requestPermissionAndConnect(UsbDevice device) {
    Log.d("vmsUsbSerialService", "connectUsbDevice");

    // check if we have permission to access the selected device
    if (usbManager.hasPermission(device)) {
      // if we already have permission, try to connect
      connectDevice(device);
    } else {
      Log.w("vmsUsbSerialService", "connectUsbDevice.USB permission not granted yet, requesting permission...");
      // if we don't have permission, request it
      MDexUiCallback permissionTarget = this.listener;
      UsbManager usb = this.usbManager;
      Log.d("vmsUsbSerialService", "usbPermissionEventEmitter");
  
      if ((permissionThread != null) && (permissionThread.isAlive())) {
        permissionThread.interrupt();
      }
  
      permissionWaiting = false;
      permissionThread = new Thread(new UsbPermissionRequest(usb,device,permissionTarget));
      permissionThread.start();
    }
  }

  @Override
  public boolean isConnected() { return this.state == 3; }

  @Override
  public boolean isEnabled() { return false; }

  @Override
  public int getBatteryLevel() { return -1; }

  @Override
  public boolean isAclConnected() { return false; }

  @Override
  public boolean isPaired(String address) { return false; }

  /**
   * true registers usbReceiver once for the permission, attach and detach actions; false
   * unregisters it. listenersRegistered makes both calls idempotent.
   */
  @Override
  public void setListeners(boolean register) {
    if (register) {
      if (!listenersRegistered) {
        try {
          // Create a new intent and attach the USB action to the filter
          IntentFilter usbFilter = new IntentFilter();
          usbFilter.addAction("com.peltalia.android.VersatileDEX.USB_PERMISSION");
          usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
          usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
          usbFilter.addAction("permission");

          // register the broadcast receiver to the filter
          int sdk = android.os.Build.VERSION.SDK_INT;
          Log.d("vmsUsbSerialService", "setListeners.SDK:" + sdk);
          // From API 26, registration passes the not-exported flag; older releases call
          // registerReceiver directly.
          if (sdk >= 26) {
            context.registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
          } else {
            context.registerReceiver(usbReceiver, usbFilter);
          }
          listenersRegistered = true;
        } catch (Exception e) {
          AppLog.logException(e, new StringBuilder("setListeners.Exception: "), "vmsUsbSerialService");
        }
      }
    } else if (listenersRegistered) {
      try {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. It is
        // ignored so shutdown can continue.
        context.unregisterReceiver(usbReceiver);
      } catch (IllegalArgumentException iae) {
        // ignore exception
      }
      listenersRegistered = false;
    }
  }

  @Override
  public void close() {
    Log.d("vmsUsbSerialService", "close"); 
    // if already in close mode then skip this call
    if (closing) return;
    closing = true; // we're stopping service
    setListeners(false);
    disconnect();
    closing = false;
  }

  @Override
  public void resetConnectAttempts() {}

  /**
   * Releases the session and the connection, then moves to state 1. The listener hears of it only
   * if the state actually changed.
   */
  @Override
  public void disconnect() {
    Log.d("vmsUsbSerialService", "disconnect");
    if (serialDevice != null) {
      serialDevice.close();
      serialDevice = null;
    }
    if (connection != null) {
      connection.close();
      connection = null;
    }
    setState(1);
  }

  public final ActionDispatcher readCallback =
    new ActionDispatcher(29, this);

  /**
   * Field initializers run before the constructor body, so usbReceiver exists when the
   * constructor's setListeners(true) registers it.
   */
  public final AppReceiver usbReceiver =
    new AppReceiver(4, this);

  /**
   * Constructor. Prepares a new VMS session.
   * @param context The UI Activity Context
   * @param usbMode true for a USB serial adapter, false for a USB cable
   */
  public UsbSerialService(final Context context, boolean usbMode) {
    this.context = context;
    this.serialMode = usbMode;
    readBuffer = new ByteQueue();
    state = 1;

    // Go get our device manager
    usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
    new ArrayList<>();

    // register the USB broadcast receiver
    setListeners(true);

    // Indicate a successful initialization
    Log.d("vmsUsbSerialService", "UsbSerialService.cstor.exit");
  }

  /**
   * The tracked link state; isConnected() tests it for 3.
   */
  @Override
  public int getState() { return state; }

  /**
   * Write the first bytes of a buffer to the serial device
   * @param noOfBytes The number of bytes to write
   * @param buffer The bytes to write
   * @return 0 if operation is successful, -1 if no device is open
   */
  @Override
  public int write(int noOfBytes, byte[] buffer) {
      if (serialDevice != null) {
        // A buffer no longer than noOfBytes is sent whole. With 10 bytes and noOfBytes 4, only the
        // first 4 are sent.
        if (buffer.length > noOfBytes) {
          byte[] packet = new byte[noOfBytes];
          System.arraycopy(buffer,0,packet,0,noOfBytes);
          serialDevice.write(packet);
        } else serialDevice.write(buffer);
        return 0;
      } else return -1;
  }

  @Override
  public String getSavedAddress() { return null; }

  @Override
  public String getAddress() { return null; }

  @Override
  public int available() { return readBuffer.size(); }

  @Override
  public int write(byte[] buf) {
    if (serialDevice != null) {
      Log.d("vmsUsbSerialService", "write([])");
      serialDevice.write(buf);
      return 0;
    } else return -1;
  }

  @Override
  public int writeByte(byte b) {
    byte[] buf = new byte[1];
    buf[0] = b;
    if (serialDevice != null) {
      serialDevice.write(buf);
      return 0;
    } else return -1;
  }

  /**
   * Read a byte from the buffer
   * @return one byte, or 0 if got an error while reading from stream
   */
  @Override
  public byte readByte() {
    byte rc = 0;
    try {
      rc = readBuffer.take();
    } catch (IOException ioe) {
      Log.e("vmsUsbSerialService","getByte."+ioe.getMessage());
    }

    return rc;
  }

  @Override
  public String getStatus() { return serialMode ? "usb-serial" : "usb-cable"; }

  /**
   * Set the current state of the connection service
   * @param state An integer defining the current connection state
   */
  public void setState(int state) {
    Log.d("vmsUsbSerialService", "setState:"+state);
    // Only a change is posted, with the new state passed as both arguments.
    if (state != this.state) {
      this.state = state;
      // Give the new state to the Handler so the UI Activity can update
      notifyState(state, state);
    }
  }

  /**
   * Status posts are dropped while no listener is set.
   */
  public void notifyState(int state, int extra) {
    MDexUiCallback sink = this.listener;
    
    if (sink != null) {
      // send a message to the UI
      sink.postStatus(state, extra);
    }
  }
}
