/*
 * Pairs a Bluetooth device from a scanned barcode. A vendor scan service, chosen by the ordinal of
 * APP.oemType, or the CameraScan activity supplies the text, processScannedData turns it into an
 * upper-case colon-separated address and a PIN, and ScanResultTask takes over on the UI thread.
 * The lifecycle callbacks drive a chain of requests first: onResume asks for Bluetooth to be
 * switched on, the enable result creates the BluetoothService and asks for fine location, and the
 * camera menu item asks for camera permission. Pending flags keep each request from being launched
 * twice, and dialog answers return through deliverResult keyed by the code each dialog was shown
 * with. Most exit paths set resultCode and leave through exitActivity.
 */
package com.peltalia.android.VersatileDEX;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import util.StoredEnum;

import app.bluetooth.BluetoothService;
import app.bluetooth.SoundReadyListener;
import app.bluetooth.BondEventListener;
import app.bluetooth.Dialogs;
import app.bluetooth.EdiTools;
import app.bluetooth.HoneywellScanService;
import app.bluetooth.IntermecScanService;
import app.bluetooth.ProgressDialog;
import app.bluetooth.DialogResultListener;
import app.bluetooth.ScanResultTask;
import app.bluetooth.ScannerListener;
import app.bluetooth.ZebraScanService;
import app.bluetooth.SoundManager;

import util.AppLog;

/**
 * Suppresses lint's missing-permission warnings for the BluetoothAdapter calls below; the listener
 * interfaces let the scan services, sound manager and dialogs call back into this activity.
 */
@SuppressLint("MissingPermission")
public class BthCameraToPair extends AppCompatActivity implements SoundReadyListener, ScannerListener, DialogResultListener {
	private static final String TAG = "vmsBthCameraToPair";
	/**
	 * Compared with resultCode in onBackPressed; a granted location permission also sets
	 * resultCode to 0.
	 */
	public static final int NONE = 0;

	public TextView statusView;
	public boolean isSmartDex = false;
	public boolean bHasCamera = false;

	public boolean bEXITING = false;
	public boolean started = false;

	/**
	 * Each flag is set when a system request or rationale dialog goes out and cleared in its
	 * answer, so the onResume that follows the returning system screen does not launch a second
	 * request.
	 */
	public boolean btRequestPending = false;
	public boolean locationRequestPending = false;
	public boolean cameraRequestPending = false;
	public boolean hasLocationPermission = false;
	public boolean bluetoothEnabled = false;
	public boolean bPAUSED = true;

	/**
	 * Value that exitActivity hands to setResult; the default is reported only if no failure or
	 * grant path changed it first.
	 */
	public int resultCode = 81;
	/**
	 * Read from the comms_mode extra; 4 selects the DEV$DEX barcode layout in processScannedData,
	 * and it is passed to every BluetoothService created here.
	 */
	public int commsMode = 0;

	/**
	 * Filled by processScannedData, which clears all three before each parse so a failed scan
	 * keeps nothing from an earlier one.
	 */
	public String bda = "";
	public String device_name = "";
	public String pin = "";

	/**
	 * Held as Object because its class depends on APP.oemType, and each use casts it; null when no
	 * vendor service applies, leaving only the camera.
	 */
	public Object scanner=null;
	public ProgressDialog progressDialog = null;
	public BluetoothAdapter btAdapter = null;
	public BluetoothService pairer = null;
	public SoundManager soundPoolManager = null;
	public AlertDialog alertDialog = null;

	/**
	 * Registered as field initializers because the Activity Result API requires registration
	 * before the activity is started; each lambda tags the result with a local code, 10 here and
	 * 11 for the camera.
	 */
	public final ActivityResultLauncher<Intent> enableBtLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
				handleActivityResult(10, result);
			});

	public final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
				handleActivityResult(11, result);
			});

	@Override
	public final void onCreate(Bundle instance) {
		Log.d(TAG, "onCreate");
		super.onCreate(instance);
		
		Intent intent=getIntent();
		// The caller must pass ok_to_start=true, or the activity finishes at once without setting
		// a result.
		if(!intent.getBooleanExtra("ok_to_start", false)) {
			Log.e(TAG, "onCreate.abort");
			finish();
			return;
		}
		isSmartDex=intent.getBooleanExtra("smartDex", false);
		commsMode=intent.getIntExtra("comms_mode", 0);
		
		setTheme(2131820970);
		setContentView(R.layout.activity_bluetooth_camera_pair);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayShowCustomEnabled(true);
			ab.setCustomView(R.layout.titlebar_show_down);
			TextView tvTitle = findViewById(R.id.titlebar_text);
			tvTitle.setText(R.string.app_bluetooth_pairing_activity);
			ab.setDisplayHomeAsUpEnabled(true);
		}

		btAdapter=EdiTools.getBluetoothAdapter(this);
		if(btAdapter==null) {
			String msg = getString(R.string.app_bluetooth_not_available);
			Log.e(TAG, msg);
			resultCode = 80;
			exitActivity();
			return;
		}
		
		// Ordinal 1 builds the Zebra service only when the EMDK service is installed, 2 Intermec,
		// 3 Honeywell; any other value leaves scanner null.
		switch(StoredEnum.ordinal(APP.oemType)) {
			case 1: {
				Log.i(TAG, "onCreate.ZEBRA");
				if (EdiTools.isEmdkServiceInstalled(this))
					scanner = new ZebraScanService(this);
				else
					Log.w(TAG, "onStart.ZEBRA.EMDK_SVC_NOT_INSTALLED");
				break;
			}
			case 2: {
				scanner = new IntermecScanService(this);
				break;
			}
			case 3: {
				scanner = new HoneywellScanService(this);
				break;
			}
			default: break;
		}

		// Also decides whether the camera menu item is shown.
		bHasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);

		// With neither a vendor scanner nor a camera no barcode can be read, so 89 is reported;
		// any earlier APP message dialog is closed first.
		if ((scanner == null) && !bHasCamera) {
			resultCode = 89;
			String msg = "Unsupported operation - no Scanner API or Camera";
			Log.e(TAG, msg);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			Log.d(TAG, "unsupportedOperation");

			APP.killMessage();

			APP.messageDialog = Dialogs.showCodedDialog(this,
					"SCAN API UNAVAILABLE",
					"A usable scanner api is not available on this device",
					0, 102);
			exitActivity();
			return;
		}

		statusView = findViewById(R.id.pairing_progress_text);

		// Read once here; later set by the enable-request result and by deliverResult code 100.
		bluetoothEnabled = btAdapter.isEnabled();
		hasLocationPermission=EdiTools.hasPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);


		if (progressDialog == null) {
			progressDialog = new ProgressDialog(BthCameraToPair.this);
			progressDialog.setCancelCode(104);
			progressDialog.setCancelListener(
					new BondEventListener(this, 3));
		}

			// Created only when Bluetooth is already on; otherwise handleActivityResult creates it
			// after the user enables Bluetooth.
			if (bluetoothEnabled) {
				pairer = new BluetoothService(this, commsMode);
				pairer.stateListener = new BondEventListener(this, 0);
			}

		Log.d(TAG, "onCreate.exit");
	}

///// ON STOP /////
	@Override
	public final void onStop() {
		super.onStop();
		// Records whether the progress dialog was up when the activity stopped; onResume reads
		// this flag to show the interrupted-operation dialog instead of resuming.
		boolean showing = progressDialog != null && progressDialog.isShowing();
		APP.prefs.edit().putBoolean("bt_cam_pd_showing",showing).apply();
		hideProgressDlg();
	}

	/**
	 * Dismisses without clearing the field, so the same dialog can be shown again; does nothing
	 * while it is null.
	 */
	public final void hideProgressDlg() {
		Log.d(TAG, "hideProgressDlg");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		Log.d(TAG, "hideProgressDlg.exit");
	}

	@Override
	public final void onDestroy() {
		Log.d(TAG, "onDestroy()");
		
        if (progressDialog != null) {
        	progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		alertDialog = null;
		
		// bEXITING makes handleBondFailed ignore bond failures arriving after destruction.
		bPAUSED=true;
		bEXITING=true;
		
		// Each vendor service is shut down with its own call, picked by the same ordinal as in
		// onCreate.
		if(scanner != null) {
			switch(StoredEnum.ordinal(APP.oemType)) {
				case 1:{((ZebraScanService)scanner).release();break;}
				case 2:{((IntermecScanService)scanner).kill();break;}
                case 3:{((HoneywellScanService)scanner).pause();break;}
				default:break;
			}
		}
		
		// Cleared after release so playSound does nothing from here on.
		if (soundPoolManager != null) {
			Log.d(TAG, "releaseSoundPoolMgr.releasing...");
			soundPoolManager.stopAll();
			soundPoolManager.release();
			soundPoolManager = null;
		}	
		Log.d(TAG, "onDestroy.exit");
		super.onDestroy();
	}

	/**
	 * Sounds requested before onStart creates the manager or before its sounds are loaded are
	 * dropped silently.
	 */
	public final void playSound(int idx) {
		if (soundPoolManager != null) {
			if (soundPoolManager.loaded) {
				soundPoolManager.playSound(idx);
			}
		}
	}

	/**
	 * bEXITING is set before anything else so late bond callbacks are ignored, and the progress
	 * dialog is dismissed before finish.
	 */
	public final void exitActivity() {
		Log.d(TAG, "exitActivity");
		bEXITING = true;
		hideProgressDlg();
		// a result of 0 is reported as 77
		setResult(resultCode == 0 ? 77 : resultCode);
		Log.d(TAG,"exitActivity.exit:"+resultCode);
		finish();
	}

/////////// ACTIVITY RESULT //////////	
	public final void handleActivityResult(int requestCode, ActivityResult activityResult) {
		// requestCode is the local code supplied by the launcher lambda; rCode is the launched
		// activity's own result.
		int rCode = activityResult.getResultCode();
		switch (requestCode) {
			case 10:
				Log.d(TAG, "REQUEST_ENABLE_BT");
				btRequestPending = false;
				hideProgressDlg();

				// On success the BluetoothService that onCreate skipped is created, then location
				// permission is requested, continuing the chain onResume began.
				if (rCode == RESULT_OK) {
					Log.d(TAG, "REQUEST_ENABLE_BT.OK");
					bluetoothEnabled = true;
					AppLog.putBoolean(APP.prefs, "bt_pwr_granted", true);
					btRequestPending = false;
					if (bluetoothEnabled) {
						pairer = new BluetoothService(this, commsMode);
						pairer.stateListener = new BondEventListener(this, 0);
					}

					askBluetoothPermission();

				} else {
					// Refusing to switch Bluetooth on ends the activity with 80, as a missing
					// adapter does.
					Log.w(TAG, "REQUEST_ENABLE_BT.FAILED");
					bluetoothEnabled = false;
					AppLog.putBoolean(APP.prefs, "bt_pwr_granted", false);
					btRequestPending = false;
					resultCode = 80;
					exitActivity();
				}
				break;

			case 11: {
				Log.d(TAG, "onActivityResult.GET_SCAN_BARCODE_DATA");
				// Only a result of 77 with a non-empty data extra is parsed; anything else leaves
				// the screen open for another scan.
				if (rCode == 77) {
					Intent retIntent=activityResult.getData();
					if(retIntent != null) {
						String data=retIntent.getStringExtra("data");
						if((data==null) || (data.isEmpty())) {
							Log.d(TAG, "GET_SCAN_BARCODE_DATA.empty");
						} else {
							processScannedData(data);
						}
					}else {
						Log.d(TAG, "GET_SCAN_BARCODE_DATA.null");
					}
				} else {
					Log.d(TAG, "GET_SCAN_BARCODE_DATA.cancelled");
				}
				break;
			}
			default:
				AppLog.logValue("onActivityResult.default:", requestCode, TAG);
		}
	}

	public final void processScannedData(String data) {
		Log.d(TAG, "processScannedData");
		bda="";
		device_name="";
		pin="";

		// fields are separated by ';', the BDA field holds the address bytes in reverse order
		if(commsMode == 4) {
			// Without DEV$DEX in the text bda stays empty and the invalid path below runs; "//"
			// sequences are removed before splitting.
			if(data.contains("DEV$DEX")) {
				String[] dataSplit=data.replace("//","").split(";");
				for(String item : dataSplit) {
					Log.d(TAG, "processScannedData.split:" + item);
					if (item.startsWith("BDA")) {
						// substring(4) drops the tag and one separator, and the rest needs at
						// least 10 characters or substring throws. Example: "BDA:112233445566"
						// gives bda_rev "112233445566", rebuilt as "66:55:44:33:22:11".
						String bda_rev = item.substring(4);
						this.bda = bda_rev.substring(10) + ":";
						this.bda += bda_rev.substring(8, 10) + ":";
						this.bda += bda_rev.substring(6, 8) + ":";
						this.bda += bda_rev.substring(4, 6) + ":";
						this.bda += bda_rev.substring(2, 4) + ":";
						this.bda += bda_rev.substring(0, 2);
						Log.d(TAG, "processScannedData.bda:" + this.bda);
					} else if (item.startsWith("DEV")) {
						// Any DEV field sets this fixed name whatever its value.
						this.device_name = "DEXAdapter";
						Log.d(TAG, "processScannedData.name:" + this.device_name);
					} else if (item.startsWith("PIN")) {
						// device_name starts with DEX only if a DEV field came earlier, so field
						// order sets the PIN: after DEV, "PIN:12345678" keeps "123456" (fewer than
						// 10 characters throws); before it, "12345678".
						if(device_name.startsWith("DEX")){
							this.pin= item.substring(4, 10);
						}
						else {
							this.pin = item.substring(4);
						}
						Log.d(TAG, "processScannedData.pin:" + this.pin);
					}
				}
			}

		} else {
			// Twelve hex digits such as "a1b2c3d4e5f6" get a colon after each pair,
			// "a1:b2:c3:d4:e5:f6:", and substring(0, 17) drops the trailing one; the PIN defaults
			// to 1234.
			if(data.length()==12 && data.matches("([0-9a-fA-F]){12}")){
				if(!data.contains(":")){
					bda= data.replaceAll("(.{2})", "$1:").substring(0, 17);
				} else{
					bda = data;
				}
				pin = "1234";
			} else if(data.length() == 17 && data.matches("([0-9a-fA-F:]){17}")) {
				bda = data;
				pin = "1234";
			}
		}

		// Any length other than 17, including the empty string an unmatched format leaves, is
		// rejected.
		bda = bda.toUpperCase();
		if( bda.length() != 17) {
			Log.w(TAG, "processScannedData.invalid data:"+data);
			playSound(R.raw.mbeep);
			// This method is also reached from the scanner callback in onScanData, so the dialog is
			// posted to the UI thread.
			runOnUiThread(()->{
				if(isSmartDex) {
					Dialogs.showCodedDialog(this, "NO VALID SMARTDEX BARCODE FOUND", "Invalid Barcode Result", 0, 106);
				}else {
					Dialogs.showCodedDialog(this, "NO BARCODE", "Invalid Barcode Result", 0, 106);
				}
			});

			// After the beep and dialog, ZebraScanService.startScan is called when APP.oemType
			// equals 2 so another read can follow.
			Log.d(TAG, "startScanner");
			if (scanner != null) {
				if(APP.oemType == 2) {
					((ZebraScanService)scanner).startScan();
				}
			}

			return;
		}
		
		Log.d(TAG, "processScannedData.valid BDA:" + bda);

		// A valid address stops scanning, with the same oemType test, before handing over to
		// pairing.
		Log.d(TAG, "stopScanner");
		if (scanner != null) {
			if(APP.oemType == 2) {
				Log.d(TAG, "stopScanner.ZEBRA");
				((ZebraScanService)scanner).stopScan();
			}
		}
		Log.d(TAG, "stopScanner.exit");

		// ScanResultTask saves an already paired device or starts bonding with the scanned address.
		runOnUiThread(new ScanResultTask(this, 1));
	}


	/**
	 * The answer arrives in handleActivityResult as code 11; the extras allow the start and name
	 * this activity as parent.
	 */
	public final void startCameraScan() {
		Intent cameraScanIntent = new Intent(this, CameraScan.class);
		cameraScanIntent.putExtra("ok_to_start", true);
		cameraScanIntent.putExtra("parent", "BthCameraToPair");
		cameraScanIntent.putExtra("title", "");

		cameraLauncher.launch(cameraScanIntent);
	}

	///////// OPTIONS MENU //////////
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_serial_camera_scanner, menu);
		MenuItem cameraScanItem = menu.findItem(R.id.texting);
		// The camera item (id texting) is hidden without a camera, so onOptionsItemSelected meets
		// it only when camera scanning is possible.
		cameraScanItem.setVisible(bHasCamera);
		Log.d(TAG, "onCreateOptionsMenu.exit");
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.texting) {
			Log.d(TAG, "tryCameraScan");
			// With permission the scan starts directly; without it a rationale dialog (code 13) or
			// the system request is shown, and taps while a request is pending do nothing.
			if (EdiTools.hasPermission(this,Manifest.permission.CAMERA)) {
				startCameraScan();
			}
			else {
				Log.d(TAG, "askPermissionCamera");
				if(!cameraRequestPending) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
						Log.d(TAG, "askStoragePermission => displayReasonForRequest");
						Dialogs.showDialog(BthCameraToPair.this, "PERMISSION REQUIRED", "Application requires permission to use camera", "Ok", "Deny", 13, true);
					} else {
						Log.d(TAG, "askStoragePermission.requestPermissions");
						cameraRequestPending = true;
						EdiTools.requestPermission(this, Manifest.permission.CAMERA, 13);
					}
				}
			}
			return true;
		}
		Log.d(TAG, "onOptionsItemSelected.super");
		return super.onOptionsItemSelected(item);
	}

///// ON PAUSE/ONRESUME /////
	@Override
	public final void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		bPAUSED = true;
		// onResume reverses each of these steps with the matching resume or enable call.
		if (pairer != null) {
			pairer.pause();
		}

		if (scanner != null) {
			switch(StoredEnum.ordinal(APP.oemType)) {
				case 1: {
					((ZebraScanService) scanner).setEnabled(false);
					break;
				}
				case 2: {
					((IntermecScanService)scanner).enable(false);
					break;
				}
				case 3: {
					((HoneywellScanService)scanner).pause();
					break;
				}
				default:break;
			}

		}
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		bPAUSED = false;

		// If onStop saw the progress dialog up, the aborted dialog (code 105) is shown and the
		// rest of resume skipped until deliverResult 105 clears the flag and calls onResume again.
		if (APP.prefs.getBoolean("bt_cam_pd_showing",false) && !bEXITING) {
			Log.w(TAG,"onResume.pd_showing.bEXITING");
	    	playSound(R.raw.mbeep);
	        
			APP.killMessage();

			APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "OPERATION ABORTED", "An unexpected interruption was detected<br><br>please retry last operation",
					0, 105, R.drawable.io_alert_red);
			return;
		}
		
		if (pairer != null)
			pairer.resume();

		if (scanner != null) {
			switch(StoredEnum.ordinal(APP.oemType)){
				case 1: {
					Log.i(TAG,"onResume.ZEBRA");
					((ZebraScanService) scanner).setEnabled(true);
					break;
				}
				case 2: {
					((IntermecScanService)scanner).enable(true);
					break;
				}
				case 3: {
					((HoneywellScanService)scanner).resume();
					break;
				}
			}
		}

		// Bluetooth comes first: the enable request is launched at most once while pending, and
		// location is asked only when Bluetooth is on and the permission is not yet held.
		if (!bluetoothEnabled) {
			if ((!btRequestPending) && (!bluetoothEnabled)) {
				btRequestPending = true;
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBtLauncher.launch(enableBtIntent);
			}
		}else {
			if(!hasLocationPermission)
				askBluetoothPermission();
		}
	}
	
	///// ON BACK PRESSED /////
	@Override
	public final void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		setResult(RESULT_CANCELED);
		// exitActivity sets its own result: a granted permission (0) is no pairing, so back
		// reports it as 96, as the other pairing screens do, not as 77.
		if (resultCode == NONE) resultCode = 96;
		exitActivity();
	}
	
///// ON START /////
	@Override
	public final void onStart() {
		super.onStart();

		// The sound manager is created on the first start only; onDestroy releases it.
		if (!started) {
			started = true;
			if (soundPoolManager == null) {
				soundPoolManager = new SoundManager(this);
			}
		}
	}


/////////////////////////////////////////////
	//////////	PERMISSION	/////////////////
	/////////////////////////////////////////
	public final void askBluetoothPermission() {
		Log.d(TAG,"askBluetoothPermission");
		// Nothing is asked while a request is outstanding. When Android advises a rationale, a
		// dialog with code 12 appears and deliverResult requests on Ok; otherwise the system
		// request goes out directly.
		if(!locationRequestPending) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(BthCameraToPair.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				Log.d(TAG, "askBluetoothPermission => displayReasonForRequest");
				Dialogs.showDialog(BthCameraToPair.this, "LOCATION PERMISSION REQUIRED", "for Bluetooth pairing", "Ok", "Deny",
						12, true);
			} else {
				Log.d(TAG, "askBluetoothPermission.requestPermission.ACCESS_FINE_LOCATION");
				locationRequestPending = true;
				EdiTools.requestPermission(BthCameraToPair.this, Manifest.permission.ACCESS_FINE_LOCATION,
						12);
			}
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 12: {
				locationRequestPending = false;
				// An empty grantResults, delivered when the request is interrupted, counts as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "onRequestPermissionsResult.REQUEST_PERMISSION_FINE_LOCATION=TRUE");

					hasLocationPermission=true;
					resultCode = 0;// PERMISSION GRANTED
				} else {
					Log.e(TAG, "onRequestPermissionsResult.REQUEST_PERMISSION_FINE_LOCATION.DENIED");
					resultCode = 84;// PERMISSION DENIED
					exitActivity();
				}

				break;
			}
			case 13: {
				cameraRequestPending=false;
				if (grantResults.length > 0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A denial shows the rationale dialog again, so the user can retry through
					// deliverResult code 13.
					startCameraScan();
				} else {
					Log.e(TAG, "onRequestPermissionsResult.DENIED");
					Dialogs.showDialog(BthCameraToPair.this, "PERMISSION REQUIRED", "Application requires permission to use camera",
							"Ok", "Deny",
							13,
							true);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	public final void handleBondFailed() {
		Log.d(TAG, "bondFailed");
		// Ignored once exiting; otherwise the previous alert is replaced by the failure dialog,
		// code 101, whose answer restarts the scanner, and resultCode becomes 90.
		if(!bEXITING) {
			hideProgressDlg();
			String msg = getString(R.string.app_bluetooth_bond_failed);
			msg += getString(R.string.please_try_again);

			if (alertDialog != null) {
				alertDialog.dismiss();
			}
			alertDialog = null;
			resultCode = 90;
			statusView.setText(R.string.app_bluetooth_enable_text);
			playSound(R.raw.mbeep);

			alertDialog = Dialogs.showCodedDialog(this, "PAIRING FAILED", msg, 0, 101);
		}
	}

///////	ScannerListener	///////////////
	@Override
	public final void deliverResult(int requestCode, int status, int itemIndex, String itemText) {
		// requestCode is the id given to the dialog that produced the answer. For the rationale
		// dialogs 12 and 13, a status of 0 means the user chose Ok.
		switch(requestCode) {
			case 12://PERMISSIONS	GRANT FINE LOCATION
				if (status == 0) {
					// Ok re-issues the system request and marks it pending; any other status exits
					// with 84, as a system denial does.
					locationRequestPending=true;
					EdiTools.requestPermission(BthCameraToPair.this,Manifest.permission.ACCESS_FINE_LOCATION,12);
				}
				else {
					resultCode=84;
					exitActivity();
				}
				break;
			case 13://PERMISSIONS	CAMERA
				// Ok asks the system for camera permission; any other answer only logs, leaving
				// hardware scanning available.
				if(status==0){
					Log.d(TAG,"hReason.YES");
					EdiTools.requestPermission(this,Manifest.permission.CAMERA, 13);
				}else{
					Log.e(TAG,"hReason.default.denied");
				}
				break;

			case 100: {
				// Up to API 31 (S) the adapter is switched on directly; newer versions launch the
				// system enable request, whose answer returns to handleActivityResult.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
					btAdapter.enable();
					bluetoothEnabled=true;
				} else {
					if ((!btRequestPending) && (!bluetoothEnabled)) {
						btRequestPending = true;
						Intent enableBtIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						enableBtLauncher.launch(enableBtIntent);
					}
				}
				break;
			}
			case 101: {
				Log.d(TAG, "startScanner");
				if (scanner != null) {
					if(APP.oemType == 2) {
						((ZebraScanService)scanner).startScan();
					}
				}
				break;
			}
			case 102: {
				// Reports 89 with a MSG extra and finishes directly, not through exitActivity.
				final Intent returnIntent = new Intent();
				returnIntent.putExtra("MSG", "NO SCANNER API OR CAMERA");
				setResult(89, returnIntent);
				finish();
				break;
			}
			case 103:
				resultCode=80;
				exitActivity();
				break;
			case 105://INTERRUPTED
				// Clearing the flag first lets this direct onResume call pass its interrupted
				// check and run the normal resume steps.
				APP.prefs.edit().putBoolean("bt_cam_pd_showing",false).apply();
				onResume();
				break;
		}
	}

	@Override
	public final void onScannerReady() {
		Log.d(TAG, "scannerIsReady");
	}

	@Override
	public final void onScannerUnavailable() {
		Log.e(TAG, "scannerNotAvailable");

		Log.d(TAG, "unsupportedOperation");

		// Same dialog as onCreate's no-scanner path; its code 102 answer finishes with result 89.
		APP.killMessage();

		APP.messageDialog = Dialogs.showCodedDialog(this,
				"SCAN API UNAVAILABLE",
				"A usable scanner api is not available on this device",
				0, 102);
	}

	@Override
	public final void onSoundsReady(boolean ready) {
		Log.d(TAG, "spmIsReady:"+ready);
	}

	@Override
	public final void onScanData(String scanData) {
		Log.d(TAG, "scanDataReady");
		// Hardware scanner reads go through the same parser as camera results.
		processScannedData(scanData);
	}

	@Override
	public final void onScannerMessage(String comments) {
		Log.d(TAG, "scannerMsg");
	}
}
