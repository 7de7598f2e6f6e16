package com.peltalia.android.VersatileDEX;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a serial device at 9600 baud through the serial_port library and exposes its two streams.
 * Both streams are null when opening fails.
 */
class SerialPort
{
    public final InputStream  inputStream;
    public final OutputStream outputStream;

	public SerialPort(File device)
	{
		String tag = "vmsSerialPort";
		
		int brate = 9600;
		
		Log.i(tag, "cstor - device.path:" + device.getPath() + ", baud:" + brate);
		
		boolean needGiveRoot = false;
		
		if(!device.canRead())
		{
			Log.e(tag, "cstor.no read access!");
			needGiveRoot = true;
		}
		if(!device.canWrite())
		{
			Log.e(tag, "cstor.no write access!");
			needGiveRoot = true;
		}
		
		// Missing access is granted by running chmod 666 through su. A non-zero exit, or access
		// still missing afterwards, throws SecurityException.
		if(needGiveRoot)
		{
			try 
			{ 
		        Process proc = Runtime.getRuntime().exec("/system/bin/su");
		        // quote the path so the shell takes it as a single argument
		        String cmds = "chmod 666 '" + device.getAbsolutePath().replace("'", "'\\''") + "'\n"+ "exit\n"; 
		        proc.getOutputStream().write(cmds.getBytes());
		        proc.getOutputStream().close();
		
		        if( (proc.waitFor()!= 0) || !device.canRead() || !device.canWrite() ) 
		        { 
		            throw new SecurityException(); 
		        } 
			} catch(Exception e)
			{
				Log.e(tag, "cstor.exception(handled):"+ e.getMessage());
				e.printStackTrace();
		        // Any failure in the root step, including su being absent, reaches the caller as
		        // SecurityException.
		        throw new SecurityException();
			}
		}

		InputStream in = null;
		OutputStream out = null;
		try
		{
			SerialPortLibrary.Port descriptor = SerialPortLibrary.open(device.getAbsolutePath(), brate, 0);
			if(descriptor == null) throw new IOException();

			in = descriptor.inputStream;
			out = descriptor.outputStream;
		} catch(Exception e)
		{
			// the streams stay null when the port cannot be opened
		}
		inputStream = in;
		outputStream = out;
	}
}
