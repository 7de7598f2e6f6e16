package com.peltalia.android.VersatileDEX;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.c_2;
import androidx.fragment.app.C_2;
import androidx.fragment.app.E_2;
import androidx.fragment.app.H_2;
import androidx.fragment.app.U_2;
import androidx.fragment.app.t_2;

import ui.AppDialog;
import ui.BluetoothService;
import ui.ClickHost;
import java.io.File;
import java.util.ArrayList;
import app.bluetooth.CrcTable;
import app.bluetooth.Dialogs;
import app.bluetooth.MDexUiCallback;
import app.bluetooth.ProgressDialog;
import app.bluetooth.DeviceSettings;
import app.bluetooth.SendRequestTask;
import app.bluetooth.ResultCallback2;
import app.bluetooth.SoundManager;
import app.bluetooth.InvoiceListFragment;
import app.bluetooth.InvoiceItemFragment;
import app.bluetooth.StopListFragment;
import app.bluetooth.ListUpdatable;
import app.bluetooth.InvoiceStateListener;
import app.bluetooth.EdiTools;
import app.bluetooth.BooleanCallback;

public class MDex extends ClickHost implements InvoiceStateListener, E_2, BooleanCallback, ResultCallback2 {
	
	public static boolean debugLogging;
	public static boolean debugMode;
	public static BluetoothAdapter bluetoothAdapter;
	
	public ProgressBar progressBar;
	public String pendingKey = null;
	public ProgressDialog progressDialog = null;
	public SoundManager dexSession = null;
	public AppDialog alertDialog2 = null;
	public BluetoothService actionBar = null;
	public H_2 detailFragment = null;
	public InvoiceListFragment commHelper = null;
	public StopListFragment cableListener = null;
	public InvoiceItemFragment commandSender = null;
	public ListUpdatable currentFragment = null;
	
	public boolean connectRetriesExhausted = false;
	public boolean activityRunning = false;
	public boolean connectPending = false;
	public boolean btConnecting = false;
	public boolean bypassCommEvents = false;
	public boolean activatePending = false;
	public boolean licenseRequestPending = false;
	public boolean dexTestMode = false;
	public boolean awaitingPermission = false;
	public boolean r2rPending = false;
	public boolean awaitingHandshake = false;
	public boolean broadcastSent = false;
	public boolean configPending = false;
	public boolean dexPending = false;
	
	public String lastStatus = "";
	public String activationCode = "";
	public String activationSecret = "";
	public boolean activationOptIn = false;
	
	public final c_2 activityLauncher = m(new C_2(2), new MDexUiCallback(this, 9));
	public final c_2 bluetoothConnectLauncher;
	public final c_2 intentLauncher;

	public final void handleHttpResponse(Object responseObj, int opCode, int errorCode, int flag) {
		hideProgressDlg();
		if(APP.appExiting){
			Log.d("vmsMDex", "handleHttpResponse.EXITING_APP.ignore");
			return;
		}
		
		// Set on every reply, including opcodes the switch below ignores.
		connectRetriesExhausted = true;
		// In silent activation mode (4) any nonzero error, cancellation 96 included, records code
		// 102 before the opcode is examined.
		if(errorCode != 0){
			if(APP.lastActivityMode == 4){
				APP.licenseAttempts = 102;
			}
		}
		switch(opCode){
			case 116:
				if(errorCode == 0){
					removeLicenseKey(true);
				}else if(errorCode != 96){
					APP.screenStateA = errorCode;
				}
				resumeApp();
				break;

			case 200:
				licenseRequestPending = false;

				dismissDialog();
				if(errorCode == 0){
					
					if(APP.lastActivityMode != 1 && APP.lastActivityMode != 4){
						EdiTools.showToast(MDex.this, "license was successfully refreshed", false);
					}
					
					// Outside mode 4 the opt-in and stage-only flags are reset before activation,
					// so only silent activation can activate with opt-in set.
					if(APP.lastActivityMode != 4){
						activationOptIn = false;
						APP.licStageOnly = false;
					}
					
					// On success responseObj must be a String holding the license data.
					APP.activateLicense((String)responseObj, activationOptIn);
					
					// Mode 4 stores the stage, code, secret and opt-in parsed in
					// handleLaunchedIntent, after activation.
					if(APP.lastActivityMode == 4){
						APP.prefs.edit()
						.putString(getString(R.string.vls_stage), lastStatus)
						.putString(getString(R.string.vls_code), activationCode)
						.putString(getString(R.string.vls_off_code), activationSecret)
						.putBoolean(getString(R.string.vls_opt_in), activationOptIn)
						.apply();
					}
					
				} else if(errorCode == 96){
					Log.d("vmsMDex", "handleHttpResponse.OPERATION_CANCELLED");
				}else if(errorCode == 31001){
					Log.e("vmsMDex", "handleHttpResponse.ERR_VLS_INVALID_ARGUMENT");
					if(APP.lastActivityMode != 1 && APP.lastActivityMode != 4){
						showLicenseRefreshFailed("Invalid argument");
					}
				}else if(errorCode == 31010){
					Log.e("vmsMDex", "handleHttpResponse.ERR_VLS_LICENSE_UNAVAILABLE");
					if(APP.lastActivityMode != 1 && APP.lastActivityMode != 4){
						showLicenseRefreshFailed("License unavailable");
					}	
				}else if(errorCode == 31017){
					Log.e("vmsMDex", "handleHttpResponse.ERR_VLS_SYSTEM");
					if(APP.lastActivityMode != 1 && APP.lastActivityMode != 4){
						showLicenseRefreshFailed((String)responseObj);
						return;
					}
				}else if(errorCode == 31029){
					Log.w("vmsMDex", "handleHttpResponse.ERR_VLS_RECORD_NOT_FOUND");
					removeLicenseKey(false);
					if(APP.lastActivityMode != 1 && APP.lastActivityMode != 4){
						showLicenseRefreshFailed("invalid operation - record not found");
						return;
					}
				}else if(errorCode == 31019){
					Log.e("vmsMDex", "handleHttpResponse.DEVICE_DISABLED");
					removeLicenseKey(true);
					if(APP.lastActivityMode != 1 && APP.lastActivityMode != 4){
						EdiTools.showToast(MDex.this, "device state disabled", false);
					}
				}else if(errorCode == 999){
					Log.e("vmsMDex", "handleHttpResponse.ERR_EXCEPTION");
					
					// Flag 0 reports the error. A nonzero flag is a silent refresh that shows
					// nothing and falls through to resume or exit.
					if(flag == 0) {
						// Only modes 0 and 2 show the error; modes -1 and 3 fall through to
						// resumeApp without a message.
						if(APP.lastActivityMode == 0 || APP.lastActivityMode == 2){
							showLicenseRefreshFailed((String)responseObj);
							return;
						}
						
					} else {
						Log.e("vmsMDex", "handleHttpResponse.ERR_EXCEPTION.silentRefresh");
					}

				}else{
					// These three codes drop the stored key with false, while 31019 and opcode 116
					// success pass true.
					if(errorCode == 31006 || errorCode == 31021 || errorCode == 31022){
						removeLicenseKey(false);
					}
					if(APP.lastActivityMode != 1 && APP.lastActivityMode != 4){
						showLicenseRefreshFailed( EdiTools.errorMessage(errorCode)+"<br><br>verify activation code");
						return;
					}
				}

				// Modes 1 and 4 run without UI, so they revalidate the key and exit instead of
				// resuming. Branches above that return have already shown a failure dialog and
				// skip this.
				if(APP.lastActivityMode != 1 && APP.lastActivityMode != 4){
					resumeApp();
				}else{
					APP.licenseState = validateLicenseKey();
					exitApp();
				}
				break;

				
		}
	}
	public final void handleServiceEvent(int event, int info, Object obj) {
		// Events are dropped while exiting or while bypassCommEvents is set, before any state or
		// UI is touched.
		if(APP.appExiting){
			if(MDex.debugLogging){
				Log.i("vmsMDex", "handleServiceEvent.EXITING_APP.exit");
			}
			
			return;
		}
		
		if(bypassCommEvents){
			if(MDex.debugLogging){
				Log.w("vmsMDex", "handleServiceEvent.BYPASS_COMM_EVENTS:"+event);
			}
			
			return;
		}
		// Refreshed from the device store on every event; individual cases may override it.
		APP.screenStateC = APP.deviceStore.getState();
		// licenseCounter holds the comms_mode preference. In modes 0 to 2 every event dismisses
		// the progress dialog; above 2 it stays until a case hides it.
		if(APP.licenseCounter < 3){
			hideProgressDlg();
		}
		updateAdapterIcon();
		switch (event) {
		case 0:
			if(MDex.debugLogging){
				Log.d("vmsMDex", "handleServiceEvent.STATE_NONE");
			}
			break;
		case 1:
			// Forced to 1 here, overriding the value read above.
			APP.screenStateC = 1;
			Log.d("vmsMDex", "handleServiceEvent.STATE_DISCONNECTED.was:"+info);
			hideProgressDlg();
			APP.killMessage();
			updateAdapterIcon();
			connectPending = false;
			// Disconnect dialogs appear only in comms modes above 2, and only when the previous
			// state in info was 2 or 3.
			if(APP.licenseCounter > 2){
				if(info == 3){
					showDialogById(2131689474);
					EdiTools.showToast(MDex.this, "Bluetooth is disconnected", false);
				} else if(info == 2){
					showDialogById(2131689474);
					EdiTools.showToast(MDex.this, "Bluetooth connection failed!", false);
				}
			}
			break;
		case 2:
			if(MDex.debugLogging){
				Log.d("vmsMDex", "handleServiceEvent.STATE_CONNECTING");					
			}
			break;
		case 3:
			Log.d("vmsMDex", "handleServiceEvent.STATE_CONNECTED");
			hideProgressDlg(); 
			btConnecting = false;
			// A pending connect takes priority; configPending is acted on only when no connect was
			// pending.
			if(connectPending){
				connectPending = false;
				tryConnectAndDEX();
			}else if(configPending){
				startDexPrint();
			}
			break;
		case 4:
			showProgressDialog("Retrying to connect...", 1001, getBluetoothAddress());
			break;
		case 5:
			Log.w("vmsMDex", "handleServiceEvent.STATE_ALREADY_CONNECTED");
			if(connectPending){
				connectPending = false;
				tryConnectAndDEX();
			}
			break;
		case 10:
			Log.i("vmsMDex", "handleServiceEvent.BOND_NONE");
			// obj must be a String device name here; only names starting with DX3 get the pairing
			// prompt.
			if(obj != null && ((String)obj).startsWith("DX3")){
				APP.killMessage();
				APP.messageDialog = Dialogs.showCodedDialog(MDex.this, "ALERT", "The Bluetooth adapter you are trying to connect with is not currently paired<br><br>Would you like to try to pair this device now?", 6, 104);
			}
			break;
		case 11:
			break;
		case 14:
			if(MDex.debugLogging){
				Log.i("vmsMDex", "handleServiceEvent.BOND_FAILED...");
			}
			// falls through to the connection failure handling
		case 55:
			Log.e("vmsMDex", "handleServiceEvent.CONNECTION_FAILED");
			APP.screenStateA = 83;
			// Counts connection failures across events.
			APP.screenStateB++;
			updateAdapterIcon();
			hideProgressDlg();
			if(APP.licenseCounter > 2){
				Log.d("vmsMDex", "> APP.COMMSMODE_RS232");
				
				// The failure dialog is shown only while btConnecting is set. Clearing it keeps
				// later failure events from showing it again.
				if(btConnecting){
					Log.d("vmsMDex", "> APP.>COMMSMODE_RS232.bCONNECT.connection failed!");
					
					btConnecting = false;
					
					String msg = "Could not connect to:"+"<br><br>"+getBluetoothName()+" ["+getBluetoothAddress()+"]";
					msg = U_2.d(msg, "<br><br>Make sure device is ready, then try again...");
					msg = msg+"<br>(pwr off/on)";
					
					APP.killMessage();
					showDialogById(2131689472);
					APP.messageDialog = Dialogs.showCodedDialogWithIcon(MDex.this,
							"CONNECTION FAILED", 
							msg, 0, 0, R.drawable.cs007);				
				}
			}else{
				// Only the first failure after awaitingHandshake was set produces a toast. Codes
				// 30 to 37 map to fixed text; any other info value is appended as a number.
				if(awaitingHandshake){
					awaitingHandshake = false;
					String errInfo = "";
					switch(info){
					case 30:
						errInfo = "device invalid";
						break;
					case 31:
						errInfo = "device unavailable";
						break;

					case 32:
						errInfo = "open failed";
						break;
					case 33:
						errInfo = "endpoint error";
						break;

					case 34:
						errInfo = "connection error";
						break;
					case 35:
						errInfo = "interface not claimed";
						break;

					case 36:
						errInfo = "device init error";
						break;

					case 37:
						errInfo = "create error";
						break;

					default:
						errInfo = P.AppLog.appendInt(info, "CONNECTION_FAILED.default:");
					}
					errInfo = "error connecting cable:" +errInfo;
					Log.e("vmsMDex", errInfo);

					Log.e("vmsMDex", "CONNECTION_FAILED.toast..");
					EdiTools.showToast(MDex.this, errInfo, false);
				}else{
					if(info == 301){
						Log.i("vmsMDex", "REQUEST_USB_PERMISSION");
						
					}
				}
			}
			break;
		case 15:
		case 20:
		case 23:
		case 41:
		case 80:
			break;
		case 17:
			Log.i("vmsMDex", "handleServiceEvent.INVALID_BDA");
			hideProgressDlg();
			break;
		case 18:
			Log.i("vmsMDex", "handleServiceEvent.NOT_PAIRED");
			hideProgressDlg();
			APP.killMessage();
			APP.messageDialog = Dialogs.showCodedDialog(MDex.this, "ALERT", "The Bluetooth adapter you are trying to connect with is not currently paired<br><br>Would you like to try to pair this device now?", 6, 104);
			break;
		case 25:
			Log.d("vmsMDex", "handleServiceEvent.BT_NOT_ENABLED");
			requestBluetoothEnable();
			break;
		case 26:
			Log.d("vmsMDex", "handleServiceEvent.BT_NO_SCAN_PERMISSION");
			EdiTools.requestPermission(MDex.this, "android.permission.BLUETOOTH_SCAN", 33);
			break;
		case 27:
			Log.d("vmsMDex", "handleServiceEvent.BT_NO_FINE_LOCATION_PERMISSION");
			EdiTools.requestPermission(MDex.this, "android.permission.ACCESS_FINE_LOCATION", 34);
			break;
		case 44: 
			Log.i("vmsMDex", "BATTERY_VALUE:"+info);
			// -1 suppresses the toast; any other value is shown as the battery level.
			if(info != -1){
				EdiTools.showToast(MDex.this, " Bluetooth battery level:"+info, true);
			}
			break;
		case 56:
			Log.e("vmsMDex", "handleServiceEvent.CONNECTION_LOST");
			hideProgressDlg();
			updateAdapterIcon();
			APP.killMessage();
			Toast.makeText(MDex.this, "connection lost", Toast.LENGTH_SHORT).show();
			connectPending = false;
			break;
		case 57:
			Log.e("vmsMDex", "usb serial read thread lost");
			EdiTools.showToast(MDex.this, "usb serial read thread lost", false);
			APP.deviceStore.onReadThreadLost();
			break;
		case 86:
			Log.d("vmsMDex", "handleServiceEvent.SERVICE_CLOSED");
			break;
		case 300:
			Log.d("vmsMDex", "USB_PERMISSION");
			// Any info other than 1 is treated as permission not granted.
			if(info == 1){
				APP.deviceStore.onUsbPermissionGranted();
				break;
			}
			Log.e("vmsMDex", "USB_PERMISSION.not granted..");
			Toast.makeText(MDex.this, "USB Permission not granted", Toast.LENGTH_LONG).show();
			break;
		default:
			Log.i("vmsMDex", "handleServiceEvent.default:"+event);
		}
	}

	/**
	 * A null progressDialog makes this a no-op.
	 */
	public final void hideProgressDlg() {
		if(progressDialog != null){
			if(progressDialog.isShowing() && MDex.debugLogging){
				Log.d("vmsMDex", "hideProgressDlg.hide");
			}
			// dismiss is called whether or not the dialog is showing. The second check only logs,
			// when debugLogging is set, a dialog that stayed visible.
			progressDialog.dismiss();
			if(progressDialog.isShowing() && MDex.debugLogging){
				Log.e("vmsMDex", "hideProgressDlg.stillShowing!");
			}
		}
		
	}
	/**
	 * Validates the launching intent and start mode, then builds the UI once. Every path that does
	 * not return ends in finish().
	 */
	public final void handleLaunchedIntent(String source, Intent intent) {
		Log.d("vmsMDex", "initApp.from:".concat(source));
		String action = "";			   	
		if(intent != null){
			// An intent without an action gives the string "null" here, so only a null intent
			// leaves action empty.
			action = "" + intent.getAction();
		}
		if(MDex.debugLogging){
			Log.d("vmsMDex", "handleLaunchedIntent.action:"+action);
		}
		
		launch: {
			if(!action.isEmpty()){
				// USB attach launches go straight to finish().
				if(action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")){
					Log.w("vmsMDex", "handleLaunchedIntent.USB_DEVICE_ATTACHED.ignore > exit");
					break launch;
				}
				
				if(action.equalsIgnoreCase(Intent.ACTION_SEND)){
					Log.d("vmsMDex", "handleLaunchedIntent.ACTION_SEND.setting LAUNCHED_FROM_PEER=TRUE");
					
					APP.licenseExpired = intent.getBooleanExtra("save_results", false);
					
					if(intent.getType().equals("text/dex_route_data")){
						Log.d("vmsMDex", "handleLaunchedIntent.FROM PEER");
						APP.appVersionA = "" + intent.getStringExtra(Intent.EXTRA_TEXT);
						Log.d("vmsAPP", "resetAppVars");
						APP.settingsManager = new DeviceSettings();
						
						APP.screenStateD = 0;
						// Reset to -1 first, then replaced by the mode extra, which also defaults
						// to -1.
						APP.lastActivityMode = -1;
						APP.licenseState = 41;
						APP.licenseStatus = -1;
						APP.licenseCounter = 0;
								
						APP.screenStateA = 0;
						APP.screenStateB = 0;
						APP.screenStateC = 0;
						
						dexTestMode = !APP.appVersionA.isEmpty();

						// Marks a peer launch; together with ACTION_MAIN this is what passes the
						// launch check below.
						APP.licenseSaved = true;               

						APP.lastActivityMode = intent.getIntExtra("mode", -1);

						APP.killMessage();
						APP.killMenu();
						dismissDialog();
						P.AppLog.putBoolean(APP.prefs, "mdex_pd_showing", false);
						
						bypassCommEvents = false;
						
						APP.lastLicenseDay = -1;
					}
					// Cleared for any ACTION_SEND, whether or not the data type matched.
					APP.prefsLoaded = false;
				}else if(action.equalsIgnoreCase(Intent.ACTION_MAIN)){
					Log.d("vmsMDex", "handleLaunchedIntent.ACTION_MAIN");
					
					if(APP.appExiting){
						// A main launch arriving while exiting starts in restricted mode -1.
						APP.lastActivityMode = -1;
					}
				}
			}
			
			if(dexTestMode){
				if(APP.licenseSaved){
					Log.d("vmsMDex", "handleLaunchedIntent.has valid route data");
				}
			}
			
			// Static, so the adapter is looked up once and shared by later instances.
			if(bluetoothAdapter == null){
				bluetoothAdapter = EdiTools.getBluetoothAdapter(MDex.this);
			}
			
			APP.licenseChecked = bluetoothAdapter != null;
			APP.licenseCounter = APP.prefs.getInt("comms_mode", 0);
			
			APP.emptyTextA = "7.34.214";
			APP.appVersionB = "DVC:"+Build.MANUFACTURER+","+Build.MODEL+","+ Build.ID+","+Build.VERSION.RELEASE+","+Build.VERSION.SDK_INT+","+APP.deviceId;
			APP.appVersionB = P.AppLog.join(new StringBuilder().append(APP.appVersionB).append(",APP:"), APP.emptyTextA, "(214)");
			
			Log.i("vmsMDex", "[DEX CLIENT STARTUP] VersatileDEX");
			Log.i("vmsMDex", APP.appVersionB);
			Log.i("vmsMDex", "START_MODE: "+APP.lastActivityMode);
			Log.i("vmsMDex", "COMMS MODE: "+APP.licenseCounter);
			
			// Device ids shorter than 5 characters record code 42 and go to finish(). The toast
			// there shows only in mode -1.
			if(APP.deviceId.length() < 5){
				Log.e("vmsMDex", "INVALID SN > exit");
				APP.licenseAttempts = 42;
			}else{
				//Handle the starting mode
				if(APP.lastActivityMode != -1){
					if(APP.lastActivityMode == 0 || APP.lastActivityMode == 2){
						setTheme(R.style.Theme_VersatileDEX_FixedSize);
					}
				}else{
					setTheme(R.style.Theme_VersatileDEX_FixedSize);
				}
				
				// A leftover rotated activity log is deleted on every launch with a valid id.
				File f = new File(getExternalFilesDir(null), "activity_log.txt.1");
				if(f.exists()){
					if(f.delete()){
						Log.d("vmsTools", "deletePrivateFile.success:activity_log.txt.1");
					}else{
						Log.e("vmsTools", "deletePrivateFile.failed:activity_log.txt.1");
					}
				}
				
				activatePending = false;
				awaitingPermission = false;
				r2rPending = false;
				awaitingHandshake = false;
				debugMode = false;
				
				if(APP.lastActivityMode == 0 && dexTestMode){
					Log.i("vmsMDex", "ACTION_STARTUP - PEER");
				}else{
					Log.i("vmsMDex", "ACTION_STARTUP - DIRECT");
				}
				
				Log.d("vmsMDex", "handleLaunchedIntent.mode...");
				
				// Only peer launches or ACTION_MAIN get past here; any other action finishes.
				if(APP.licenseSaved || action.equalsIgnoreCase(Intent.ACTION_MAIN)){
					
					Log.d("vmsMDex", "handleLaunchedIntent.valid launch");
					APP.licenseState = validateLicenseKey();
					
					APP.settingsManager.options.setFlag(false, 31);
					APP.settingsManager.options.setFlag(false, 30);
					
					switch(APP.lastActivityMode){
					case -1://MODE_START_RESTRICTED
						Log.i("vmsMDex", "ACTION_SEND.MODE_START_RESTRICTED");
						break;
					case 0://START_NORMAL
						Log.i("vmsMDex", "ACTION_SEND.START_NORMAL");
						break;
						
					case 1://START_REFRESH
						Log.i("vmsMDex", "ACTION_SEND.START_REFRESH");
						
						// A failed refresh records code 100. After exitApp, break launch still
						// reaches finish().
						if(!tryRefreshLicense(true)){
							Log.e("vmsMDex", "ACTION_SEND.START_REFRESH.ERR_REFRESH_FAILED");
							
							APP.licenseAttempts = 100;
							
							exitApp();
							break launch;
						}
						break;
					case 2://START_ACTIVATE
						Log.i("vmsMDex", "ACTION_SEND.START_ACTIVATE");
						
						activatePending = true;
						break;
					case 3: //GET_REMAINING
						Log.i("vmsMDex", "ACTION_SEND.GET_REMAINING");
						
						// Mode 3 never builds UI; it exits once the license state above is
						// computed.
						exitApp();
						break launch;

					case 4: //SILENT_ACTIVATE
						Log.i("vmsMDex", "ACTION_SEND.SILENT_ACTIVATE");
						Log.d("vmsMDex", "trySilentActivation");
						// Silent activation needs network access first; without it, code 102 and
						// screenStateA 50 are recorded.
						if(!EdiTools.hasNetworkConnection(this)){
							Log.e("vmsMDex", "trySilentActivation.no-inet-access");
							APP.licenseAttempts = 102;
							APP.screenStateA = 50;
							
							exitApp();
							break launch;
						}else{
							Log.d("vmsMDex", "trySilentActivation.has-inet-access");
						}
						
						Intent i = getIntent();
						String info = i.getStringExtra("activation");
						// Needs at least 29 characters and at least three comma-separated fields:
						// stage, code, secret. An optional fourth field enables opt-in when it is
						// Y in any case, so "y" also sets it.
						if(info == null || info.length() < 29){
							Log.e("vmsMDex", "trySilentActivation.invalid-input!");
							APP.licenseAttempts = 102;
							exitApp();
							break launch;
						}
						
						String[] params = info.split(",");
						if(params.length < 3){
							Log.e("vmsMDex", "trySilentActivation.invalid-format!");
							APP.licenseAttempts = 102;
							exitApp();
							break launch;
						}
						activationOptIn = false;
						
						// Kept in fields so the success path of handleHttpResponse can store them
						// in prefs.
						lastStatus = params[0];
						activationCode = params[1];
						activationSecret = params[2];
						
						if(params.length > 3){
							activationOptIn = params[3].equalsIgnoreCase("Y");
						}
						
						// ANDROID_ID replaces deviceId before the request is built.
						APP.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
						APP.licenseSerial = APP.prefs.getString(getString(R.string.vls_serial), null);
						
						String data = CrcTable.buildActivationRequest(APP.deviceId, params[0], params[1], params[2], activationOptIn, APP.licenseSerial);
						
						// The request is sent asynchronously, and this launch continues into UI
						// setup while the reply is pending.
						SendRequestTask task = new SendRequestTask(true);
						task.listener = new MDexUiCallback(this, 15);
						task.send(data);
						break;
						
					// Unknown modes finish without calling exitApp.
					default:
						Log.e("vmsMDex", "INVALID STARTUP MODE > exit");
						break launch;
					}
					// Cleared only after the start mode was accepted.
					APP.appExiting = false;
					
					// Created once and kept across relaunches of this instance.
					if(progressDialog == null){													
						Log.d("vmsMDex", "initPD.create");
						progressDialog = new ProgressDialog(MDex.this);
						progressDialog.setCancelListener(new MDexUiCallback(this, 11));
					}
					
					// pendingKey marks setup as done: null before the first full init, "" after. A
					// later launch of the same instance still runs the mode handling above but
					// skips the UI rebuild.
					if(pendingKey != null){
						Log.d("vmsMDex", "initApp.already-setup.ignore");
						return;
					}
					Log.d("vmsMDex", "initApp.continue initialization...");
					pendingKey = "";
					
					Log.d("vmsMDex", "initApp.ui...");

					setContentView(R.layout.bluetooth_fragment);
					Log.i("vmsMDex", "initApp.screensize:"+getString(R.string.vms_screen_size));

					progressBar = (ProgressBar)findViewById(R.id.progressBar);
					progressBar.setMax(10);				
					
					if(APP.lastActivityMode == -1 || APP.lastActivityMode == 0 || APP.lastActivityMode == 2){
						actionBar = getSupportActionBar();
						if(actionBar == null){
							Log.e("vmsMDex", "initApp.actionbar.null");
						}else{
							actionBar.enableCustomView();
							actionBar.hideTitle();
							actionBar.setCustomView(R.layout.vms_actionbar_layout);
							actionBar.setDisplayOptions(1, 1);
							updateAppNameLogo();
						}
						progressBar.setVisibility(View.VISIBLE);
					}

					commandSender = new InvoiceItemFragment();
					commHelper = new InvoiceListFragment();
					cableListener = new StopListFragment();
					
					// register this activity as a listener on the fragment manager
					H_2 fragmentManager = ((t_2) j.c_3).g;
					detailFragment = fragmentManager;
					// The list is created on first use. The pendingKey guard above means this
					// instance is added only once.
					if(fragmentManager.l == null){
						fragmentManager.l = new ArrayList<>();
					}
					fragmentManager.l.add(this);

					return;
					
				}else{
					Log.e("vmsMDex", "INVALID LAUNCH");
				}
				
			}
		}
		Log.w("vmsMDex", "initApp.handleLaunchedIntent->false.finish");
		// The serial-number toast shows only in mode -1, whichever check failed.
		if(APP.lastActivityMode == -1){
			Toast.makeText(MDex.this, "INVALID OR NULL SERIAL NUMBER", Toast.LENGTH_LONG).show();
		}		
		finish();
	}
}
