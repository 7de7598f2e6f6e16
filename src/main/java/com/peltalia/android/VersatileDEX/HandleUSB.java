/*
 * Closes itself whenever its intent action is USB_DEVICE_ATTACHED, checked on creation, on start
 * and on each new intent; any other action is only logged and the activity stays open.
 */
package com.peltalia.android.VersatileDEX;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * HANDLE USB activity closes itself when its intent action is a USB device attach.
 */
public class HandleUSB extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Prefixing "" turns a null action into the text "null", so equals is never called on
		// null.
		String action = "" + this.getIntent().getAction();
		if(action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED"))
		{
			Log.d("vmsHandleUSB", "onCreate.ACTION_USB_DEVICE_ATTACHED.ignore");
			finish();
		}
		else 
			Log.d("vmsHandleUSB", "onCreate." + action);
		Log.d("vmsHandleUSB", "onCreate.exit");
	}

	@Override
	public void onNewIntent(Intent i)
	{
		// The new intent is checked directly, because getIntent() still returns the launch intent
		// here.
		super.onNewIntent(i);
		Log.d("vmsHandleUSB", "onNewIntent:" + i.getAction());
		String action = "" + i.getAction();
		if(action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED"))
		{
			Log.d("vmsHandleUSB", "onNewIntent.ACTION_USB_DEVICE_ATTACHED.ignore");
			finish();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("vmsHandleUSB", "onStart");
		String action = "" + this.getIntent().getAction();
		if(action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED"))
		{
			Log.d("vmsHandleUSB", "onStart.ACTION_USB_DEVICE_ATTACHED.ignore");
			finish();
		}
		Log.d("vmsHandleUSB", "onCreate.exit");
	}
}
