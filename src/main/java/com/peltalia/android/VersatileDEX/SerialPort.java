package com.peltalia.android.VersatileDEX;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opens a serial device at 9600 baud through the native library and exposes one descriptor as both
 * streams. Both streams are null when opening fails.
 */
class SerialPort
{
    public final FileInputStream  input;
    public final FileOutputStream output;
	static 
	{
		System.loadLibrary("serial_port");
	}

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

		FileInputStream in = null;
		FileOutputStream out = null;
		try
		{
			FileDescriptor descriptor = open(device.getAbsolutePath(), brate, 0);
			if(descriptor == null) throw new IOException();

			in = new FileInputStream(descriptor);
			out = new FileOutputStream(descriptor);
		} catch(Exception e)
		{
			// the streams stay null when the port cannot be opened
		}
		input = in;
		output = out;
	}

	private static native FileDescriptor open(String path, int baudrate, int flags);
}
