/*
 * Shows the Bluetooth printer stored in preferences under BTP_NAME and BTP_BDA, and lets the user
 * either look for one to pair or forget the stored one. onCreate stops unless the ok_to_start
 * extra is set, and leaves with result 80 when no Bluetooth adapter is available. Otherwise it
 * fills the view through refreshPrinterInfo, which also sets printerPaired. onClick branches on
 * that flag: it opens a coded confirmation whose answer comes back to deliverResult as request 13,
 * or it launches BthDiscovery through pairLauncher. resultCode is the value that back navigation
 * hands to the caller.
 */
package com.peltalia.android.VersatileDEX;

import app.ui.ActionDispatcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.Dialogs;
import app.bluetooth.DialogResultListener;
import app.bluetooth.EdiTools;
import app.bluetooth.SoundReadyListener;

import java.lang.reflect.Method;

import util.AppLog;

public class PrinterSetup extends AppCompatActivity implements DialogResultListener, SoundReadyListener
{
	private static final String TAG = "vmsPrinterSetup";
	/**
	 * Result code returned when nothing has changed.
	 */
	public static final int defaultCode = 0;
    
    public boolean printerPaired    = false;
    public int resultCode      = defaultCode;
    /**
     * Read and cleared on each onResume; 10 and 11 are the values that onResume acts on.
     */
    public int pendingRequest  = 0;
    
    public BluetoothAdapter bluetoothAdapter = null;

    public TextView nameText;
    public TextView addressText;
    public Button actionButton;

	/**
	 * Results from the discovery activity go to an ActionDispatcher built with 28 and this
	 * activity.
	 */
	public final ActivityResultLauncher<Intent> pairLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActionDispatcher(28, this));

    @Override
    public void deliverResult(int requestCode, int resultCode, int itemRef, String notUsed)
	{
        // request 13 is the unpair confirmation opened from onClick
        if(requestCode == 13 && resultCode == 0)
        {
	    	// The confirmation is only offered when refreshPrinterInfo found a 17-character stored
	    	// address.
	    	String address = APP.prefs.getString("BTP_BDA", "");
	    	
	    	BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
			
			try
	    	{
				// removeBond is looked up by reflection; if that fails, the exception is logged
				// and the stored printer is still cleared below.
				Method m = device.getClass().getMethod("removeBond", (Class[]) null);
	    	    m.invoke(device, (Object[]) null);
	    	} catch (Exception e)
	    	{
	    	    AppLog.logException(e, new StringBuilder("doUnpair.Exception:"), "vmsPrinterSetup");
	    	}
			
			// Half a second after the unpair call the stored printer is forgotten and the view refreshed.
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				APP.prefs.edit().putString("BTP_NAME", "").putString("BTP_BDA", "").apply();
				refreshPrinterInfo();
			}, 500L);
        }
    }

    @Override
    public void onSoundsReady(boolean ready)
	{
    }

    @Override
    public void onBackPressed()
	{
    	// Hands the caller 0 by default, or 77 after a successful pairing was seen in onResume.
    	setResult(resultCode);
        finish();
    }
    
    public void onClick(View v)
	{
    	Log.d(TAG, "onClick.PRINTER_IS_SETUP:" + printerPaired);
    	if(printerPaired)
    	{
    		Log.d(TAG, "tryUnPair");
    		APP.killMessage();
    		// 13 is the request code that deliverResult checks; the dialog is kept in
    		// APP.messageDialog.
    		APP.messageDialog = Dialogs.showCodedDialog(this, "UNPAIR PRINTER", "Are you sure you want to forget this printer?", 6, 13);
    	} else
    	{
    		Log.d(TAG, "goDiscovery");
        	// discover devices and pair things we want to talk to...
        	final Intent intent = new Intent(this, BthDiscovery.class);
    		intent.putExtra("comms_mode", 5);
    		intent.putExtra("ok_to_start", true);
    		pairLauncher.launch(intent);
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
    	
    	final Intent intent = getIntent();
    	
    	boolean okToStart = intent.getBooleanExtra("ok_to_start", false);
    	if(!okToStart)
    	{
			Log.e(TAG,"onCreate.abort");
			finish();
			return;
    	}
    	
    	setTheme(R.style.AppTheme);
        setContentView(R.layout.printer_setup);        
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
		{
    		actionBar.setCustomView(R.layout.action_app_bar_title); 
    		actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false); 
            // Clears only the use-logo option and leaves the other display options as they are.
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO);            
            actionBar.setDisplayHomeAsUpEnabled(true); 
            
            TextView actionTitle = findViewById(R.id.action_bar_title);
            actionTitle.setText(getString(R.string.string_title_printer_setup));
        }
        
        //initialize the bluetooth adapter
        bluetoothAdapter = EdiTools.getBluetoothAdapter(this);
    	if(bluetoothAdapter == null)
    	{
			Log.e(TAG, getString(R.string.string_msg_bt_unavailable));
			// Result 80 tells the caller that Bluetooth is unavailable.
			resultCode = 80;
			setResult(resultCode);
			finish();
			return;
    	}
    	
    	nameText = findViewById(R.id.text_printer_name);
    	addressText = findViewById(R.id.text_printer_address);
    	actionButton = findViewById(R.id.action_button);
    	
    	refreshPrinterInfo();
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if(android.R.id.home == item.getItemId())
    	{
    		onBackPressed();
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume()
	{
        super.onResume();
        
        // The request is copied and cleared first, so each pending request is handled on one
        // resume only.
        int request = pendingRequest;
		pendingRequest = 0;
        
        if(request == 10)
        {
        	Log.d(TAG, "onResume.REQUEST_ENABLE_BT");
            // After request 10 the adapter is checked and a toast is shown if it is still
            // disabled.
            if(!bluetoothAdapter.isEnabled())
            	EdiTools.showToast(this, "bluetooth unavailable", false);
        } else if(request == 11)
        {
        	// 77 becomes the result that back navigation returns, which tells the caller the
        	// printer changed.
        	resultCode = 77;
    		refreshPrinterInfo();
        	String msg = "pairing was successful!";        	
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.show();
		} else
		{
			Log.i(TAG, "onResume.default:" + request);
		}
    }
    
    public void refreshPrinterInfo()
    {
    	String address = APP.prefs.getString("BTP_BDA", "");
    	String name = APP.prefs.getString("BTP_NAME", "");
    	
    	nameText.setText(name);
    	addressText.setText(address);
    	
    	// A colon-separated Bluetooth address has 12 hex digits plus 5 colons, so 17 characters;
    	// the empty default counts as not paired.
    	printerPaired = (address.length() == 17);
    	
        String buttonCaption = (printerPaired ? "FORGET PRINTER" : "SCAN FOR PRINTERS");
    	actionButton.setText(buttonCaption);
    }
}
