/*
 * Serial-port implementation of DeviceLink that holds a state value (1 after construction and
 * teardown, 3 being the value isConnected tests), the port, its streams and a read thread. connect
 * hands the work to ConnectTask on a new thread, which opens the port, copies its streams here and
 * starts SerialReadThread. Writes then go out through that thread's connection, while readByte,
 * available and flushRx use the reader queue. close and disconnect both drop the thread and port
 * and put state back to 1, telling uiHost when the state changes; the closing flag keeps
 * disconnect inert from close until ConnectTask runs again.
 */
package com.peltalia.android.VersatileDEX;

import app.io.ByteQueue;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.base.AppReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.AppLog;
import app.bluetooth.DeviceLink;
import app.bluetooth.BluetoothEventListener;
import app.bluetooth.SerialReadThread;

/************************************************************************
*
*		SerialConnection --  serial port implementation of the device link
*
************************************************************************/

public final class SerialConnection implements DeviceLink {


	/**
	 * setListeners registers this receiver for USB attach and detach broadcasts, and it is built
	 * with this connection as its target.
	 */
	public final AppReceiver	usbReceiver;

	public final Context		context;
	/**
	 * notifyUi sends its status codes here; while this is null, those codes are dropped.
	 */
	public BluetoothEventListener	uiHost;
	public SerialPort				port;
	/**
	 * readByte takes from this queue, available reports its size and flushRx empties it.
	 */
	public final ByteQueue		reader;

//	read thread and port streams
	public SerialReadThread		readThread = null;
	public OutputStream		outputStream = null;
	public InputStream			inputStream = null;

	/**
	 * setListeners checks this flag so the receiver is never registered twice or unregistered
	 * while not registered.
	 */
	public boolean					receiverRegistered = false;
	/**
	 * Set by close() so that disconnect() does nothing while a close is under way, and teardown is not
	 * repeated.
	 */
	public boolean					closing = false;


	public int				state;

/**
 * Constructor
 *@param context	context used to register the USB receiver
 */
public SerialConnection(Context context) {
	this.context = context;
	port = null;
	reader = new ByteQueue();

	state = 1;
	usbReceiver = new AppReceiver(3, this);
	// Registration happens at construction, so the receiver is live before connect is called.
	setListeners(true);

	}


@Override
public void resume() {
}

@Override
public void close() {
	// Set first so that a disconnect triggered by a failing write during teardown does nothing.
	closing = true;

	setListeners(false);

	if (readThread != null) {
		readThread.interrupt();
		readThread = null;
		}

	// The UI is told only when the state actually changes, so a repeated close sends no extra
	// notification.
	if (1 != state) {
		state = 1;
		notifyUi(1);
		}

	if (port != null)
		port = null;

	state = 1;
	}

@Override
public void pause(){
	}

@Override
public boolean isPaired(String address){
	return false;
	}

@Override
public boolean isAclConnected(){
	return false;
	}

@Override
public byte readByte(){
	// On IOException the error is logged and 0 is returned instead of throwing.
	try {
		return reader.take();
		}
	catch (IOException ex) {
		Log.e("vmsSerialService", "getByte." + ex.getMessage());
		}
	return 0;
	}


@Override
public String getStatus() {
	return "serial";
	}


@Override
public int writeByte(byte b) throws IOException {
	// Locking on this serializes the three write methods, and nothing is sent unless state is 3.
	synchronized (this) {

		if (state != 3)
			throw new IOException("object not connected");
//     write the byte; on failure the link is reset
		if (readThread != null) {
			SerialConnection owner = readThread.connection;
			try {
				owner.outputStream.write(b);
				return 0;
				}
			catch (IOException ex) {
				// A failed byte write does not throw: the link is torn down through disconnect and
				// 87 is returned, where 0 means success.
				Log.e("vmsSerialService",
						"ReadThread.write(b).Exception: " + ex.getMessage() + "; disconnecting threads..");
				owner.disconnect();
				return 87;
				}
			}
		else
			throw new IOException("null thread");
		}
	}


@Override
public int write(byte[] data) throws IOException {
   synchronized (this) {
	   if (state != 3)
			throw new IOException("object not connected");
//     write the buffer
		if (readThread != null)
			return SerialReadThread.writeBytes(readThread, data);
		else
			throw new IOException("null thread");
		}
	}


@Override
public int write(int cnt, byte[] data) throws IOException {
	// Only the first cnt bytes are sent; a cnt larger than data.length makes arraycopy throw
	// IndexOutOfBoundsException, and the copy is made before the lock is taken.
	byte[] data2 = new byte[cnt];
	System.arraycopy(data, 0, data2, 0, cnt);

	synchronized (this) {

		if (state != 3)
			throw new IOException("object not connected");
//     write the buffer
		if (readThread != null)
			return SerialReadThread.writeBytes(readThread, data2);
		else
			throw new IOException("null thread");
		}
	}


@Override
public String getAddress() {
	return null;
	}

@Override
public String getSavedAddress() {
	return null;
	}

@Override
public boolean isEnabled(){
	return false;
	}

@Override
public boolean isConnected() {
	return state == 3;
	}

@Override
public int getState() {
	return state;
	}

@Override
public int getBatteryLevel(){
	return -1;
	}

@Override
public void resetConnectAttempts(){
	}

@Override
public void flushRx(){
	reader.clear();
	}

@Override
public int available(){
	return reader.size();
	}

	@Override
	public void disconnect() {

		// Nothing happens while a close is in progress; otherwise the thread and port are dropped
		// only if the read thread is still running, and state is forced back to 1 in either case.
		if (!closing) {

			if ((readThread != null) && (!readThread.stopped)) {


				if (readThread != null) {
					readThread.interrupt();
					readThread = null;
					}

				if (1 != state){
					state = 1;
					notifyUi(1);
					}

				if (port != null)
					port = null;

				state = 1;
				}

			if (1 != state) {
				state = 1;
				notifyUi(1);
				}
			}
		}


	/******************************************/
	/*											*/
	/*	connect -- start the connect task	*/
	/*				   on a new thread			*/
	/*											*/
	/******************************************/


	@Override
	public void connect() {
		// Returns at once; ConnectTask opens the port on its own thread and reports failure
		// through notifyUi(55).
		new Thread(new ConnectTask(this)).start();
		}



	@Override
	public void setListeners(boolean register){
		if (register) {
			if (!receiverRegistered){
				try {
					IntentFilter filter = new IntentFilter();
					filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
					filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
					context.registerReceiver(usbReceiver, filter);
					receiverRegistered = true;
					}
				catch (Exception ex) {
					// On failure receiverRegistered stays false, so a later setListeners(true)
					// tries again.
					AppLog.logException(ex, new StringBuilder("setListeners.Exception: "), "vmsSerialService");
					}
				}
			} 
		else {
			if (receiverRegistered) {
				context.unregisterReceiver(usbReceiver);
				receiverRegistered = false;
				}
			}
		}


	/****************************************************************************/
	/*																			*/
	/*	notifyUi -- post a status code to the UI thread							*/
	/*																			*/
	/****************************************************************************/

	public void notifyUi(int code) {
		// The code goes out with 0 and null as the other onEvent arguments; ConnectTask calls this
		// from its own thread.
		if (uiHost != null) {
			uiHost.onEvent(code, 0, null);
			}
		}



	}
