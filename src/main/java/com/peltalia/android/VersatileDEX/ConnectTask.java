package com.peltalia.android.VersatileDEX;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import app.bluetooth.SerialReadThread;

/************************************************************************/
/*																		*/
/*	ConnectTask	--	open the serial port and start the read thread		*/
/*																		*/
/************************************************************************/

public final class	ConnectTask implements Runnable {

	public final SerialConnection	connection;

	/**
	 *	Constructor
	 *@param s	connection to open
	 */
	public ConnectTask(SerialConnection s) {
		connection = s;
		}

	/****************************************************************************/
	/*																			*/
	/*	run -- open the serial port and start the read thread					*/
	/*																			*/
	/****************************************************************************/

	@Override
	public void run() {
		// Cleared before opening so that disconnect() acts again after an earlier close() left this
		// flag set.
		connection.closing = false;
		// Registers the USB receiver again after close() removed it; setListeners skips this if it
		// is already registered.
		connection.setListeners(true);
		try {
			// The "rs232_device" setting can point the port at another device node.
			connection.port = new SerialPort(new File(APP.prefs.getString("rs232_device", "/dev/rs232_dex0")));
			if (false)
				throw new IOException();

// open serial in and out streams
			connection.outputStream = connection.port.outputStream;
			connection.inputStream = connection.port.inputStream;

// start the thread to read data on the input stream
			connection.readThread = new SerialReadThread(connection);

			// Started only after both streams are assigned, since the read thread reaches them
			// through connection.
			connection.readThread.start();

			}
		catch (IOException ex) {
			Log.d("vmsSerialService", "connect.IOException:" + ex.getMessage());
			Log.e("vmsSerialService", "connect.SerialPort-unavailable");
			// Any failure to open posts code 55 to the UI instead of throwing out of run().
			connection.notifyUi(55);
			}
		catch (Exception ex) {
			Log.e("vmsSerialService", "connect.SerialPort-unavailable");
			connection.notifyUi(55);
			}
		}

	}
