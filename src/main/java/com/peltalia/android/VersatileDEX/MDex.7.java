package com.peltalia.android.VersatileDEX;

import compat.ReceiverCompat;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.C_2;
import androidx.fragment.app.E_2;
import androidx.fragment.app.U_2;

import ui.AppDialog;
import ui.BluetoothReceiver;
import ui.BluetoothService;
import ui.ClickHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import app.bluetooth.FlagSet;
import app.bluetooth.Dialogs;
import app.bluetooth.MDexUiCallback;
import app.bluetooth.MDexDialogRunnable;
import app.bluetooth.LoadCallback;
import app.bluetooth.MenuItemClickListener;
import app.bluetooth.ProgressDialog;
import app.bluetooth.ResultCallback2;
import app.bluetooth.SoundManager;
import app.bluetooth.InvoiceListFragment;
import app.bluetooth.InvoiceStateListener;
import app.bluetooth.EdiTools;
import app.bluetooth.BooleanCallback;
import app.bluetooth.Invoice;

/**
 * Activity that drives a DEX transfer over USB/serial or Bluetooth. APP.licenseCounter selects the
 * transport: 1 and 2 are USB/serial, 3 is Bluetooth and 4 is Bluetooth LE. Once the activity is
 * destroyed, it reports its results in one ACTION_DEX_FINISHED broadcast.
 */
public class MDex
		extends ClickHost
		implements InvoiceStateListener, E_2,	BooleanCallback, ResultCallback2
{
	// -----------------------------------------------------------------------------------------------
	// -   STATIC RUNTIME VARIABLES
	// -----------------------------------------------------------------------------
	public  static BluetoothAdapter bluetoothAdapter;
	public  static boolean debugMode;
	public  static boolean debugLogging   = false;
	// -   ACTIVITY RUNTIME VARIABLES
	// -----------------------------------------------------------------------------
	public  BluetoothService actionBar  		 = null;
	public  InvoiceListFragment commHelper   	 = null;
	public  LoadCallback commListener   		 = null;
	public  boolean configPending  		 = false;
	public  boolean dataChanged    		 = false;
	public  SoundManager dexSession 	 = null;
	public  ProgressDialog progressDialog 		 = null;
	// -   APP RUNTIME VARIABLES
	// -----------------------------------------------------------------------------
	public boolean activityRunning   	 = false;
	public boolean appStarted        	 = false;
	public boolean broadcastSent     	 = false;
	public boolean connectPending    	 = false;
	public boolean btConnecting      	 = false;
	// -   ATTEMPTS / COUNTERS / FLAGS ...
	// -----------------------------------------------------------------------------
	public int retryCount   	 	 = 0;
	public int errorCount   	 	 = 0;
	public boolean appStartAttempted 	 = false;
	public String lastStatus     	 = "";
	/**
	 * tryConnectAndDEX clears this at entry and again before each Bluetooth connect attempt.
	 */
	public boolean bypassCommEvents 	 = false;
	/**
	 * Recomputed by startDexTransaction from the invoice statuses: R2S for status 0 or 2, R2R for
	 * status 1.
	 */
	public boolean r2sPending       = false;
	public boolean r2rPending   	 = false;
	// -----------------------------------------------------------------------------------------------
	public final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 9));
	public final ActivityResultLauncher<Intent> intentLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 19));
	public final ActivityResultLauncher<Intent> cameraLauncher;
	public final ActivityResultLauncher<Intent> activationLauncher;
	public final ActivityResultLauncher<Intent> bluetoothLauncher;
	public final ActivityResultLauncher<String> bluetoothConnectLauncher;
	public final ActivityResultLauncher<Intent> enableBtLauncher;
	public final BluetoothReceiver permissionLauncher;
	public MenuItem aboutMenuItem = null;
	public AppDialog permissionDialog = null;
	public MenuItem adapterIconItem = null;

	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.i("vmsMDex", "onPostCreate.nop");
	}

	/**
	 * Runs the shutdown steps in this order: mark the app as exiting, close any dialog, close
	 * comms, send the result broadcast once, then clear the cache.
	 */
	@Override
	public final void onDestroy() {
		String activity = "";
		String result_txt = "";
		int i;
		if (!APP.appExiting) {
			Log.e("vmsMDex", "onDestroy.UNEXPECTED_SHUTDOWN");
		}
		// Set first, so that onResume and showAlertMsg do nothing once shutdown has begun.
		APP.appExiting = true;
		// -----------------------------------------------------------------------------------------------
		// -   CLOSE DIALOG IF ANY
		// -----------------------------------------------------------------------------------------------
		if (progressDialog != null) {
			Log.d("vmsMDex", "onDestroy.PD");
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		}
		// -----------------------------------------------------------------------------------------------
		// -   CLOSE COMMUNICATIONS CHANNEL
		// -----------------------------------------------------------------------------------------------
		if (!((APP.lastActivityMode == 1) || (APP.lastActivityMode == 4))) {
			setUsbListener(false);
			if (dexSession != null) {
				try {
					// Any exception is ignored so shutdown continues. If release throws,
					// dexSession keeps its reference.
					dexSession.release();
					dexSession = null;
				} catch (Exception ignored) {
				}
			}
			setRunningState(false);
			if (APP.deviceStore != null) {
				Log.d("vmsMDex", "onDestroy.COMM.close");
				APP.deviceStore.close();
			}
		}
		if (APP.profileStore != null) {
			Log.d("vmsMDex", "onDestroy.PTR.close");
			APP.profileStore.close();
		}
		// -----------------------------------------------------------------------------------------------
		// -   SYSTEM EVENT BROADCAST (ACTION_DEX_FINISHED)
		// -----------------------------------------------------------------------------------------------
		if (!broadcastSent) {
			// Modes 1 and 3 skip the invoice log and results collection, so "results" and
			// "activity" are sent empty.
			if ((APP.lastActivityMode != 1) && (APP.lastActivityMode != 3)) {
				if (APP.settingsManager.options.hasFlag(1)) {
					if (APP.settingsManager.state != null) {
						String inv_status;
						// Logs one line per invoice. Statuses 0 to 3 get their own text, and any
						// other value logs "INVC_STATUS ?".
						for (Invoice invc : (ArrayList<Invoice>) APP.settingsManager.state.invoices) {
							switch (invc.status) {
								case 3: inv_status = "INVC_STATUS 3";
									break;
								case 2: inv_status = "INVC_STATUS 2";
									break;
								case 1: inv_status = "INVC_STATUS 1";
									break;
								case 0: inv_status = "INVC_STATUS 0";
									break;
								default: inv_status = "INVC_STATUS ?";
									break;
							}
							Dialogs.logResult(this, invc.name, inv_status, true, false, APP.settingsManager.options.hasFlag(1));
						}
					}
				}
				// --< Results >--------------------------------------------------------
				Writer writer = new StringWriter();
				File file = new File(getExternalFilesDir(null), "dex_results.txt");
				String fileText;
				if (!file.exists()) {
					Log.w("vmsTools", "readPvtFileToString.file!exist");
					fileText = "";
				} else {
					try {
						char[] buffer = new char[1024];
						FileInputStream stream = new FileInputStream(file);
						Reader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
						int read;
						// Reads the results file as UTF-8 in 1024-char chunks. If reading throws,
						// the text read before the failure is still used.
						while ((read = reader.read(buffer)) != -1) {
							writer.write(buffer, 0, read);
						}
						writer.close();
						stream.close();
					} catch (Exception e) {
						Log.e("vmsTools", "readPvtFileToString EXCEPTION<" + e.getMessage() + ">");
					}
					fileText = writer.toString();
				}
				result_txt += fileText;
				Log.d("vmsMDex", "[LAST LOG ENTRY]");
				Log.d("vmsMDex", "***");
				// -------------------------------------------------------------------------------------------------------
				activity = "" + EdiTools.readActivityLog(this);
				// -------------------------------------------------------------------------------------------------------
				if (!result_txt.isEmpty()) {
					// Rewrites only when the file produced text and the license is expired. The
					// file is deleted, then written again with the collected text.
					if (APP.licenseExpired) {
						// rewrite the results file with the collected text
						synchronized (EdiTools.class) {
							File resultsFile = new File(getExternalFilesDir(null), "dex_results.txt");
							Log.d("vmsTools", "saveResults:" + resultsFile.getAbsolutePath());
							if (resultsFile.exists() && !resultsFile.delete()) {
								Log.e("vmsTools", "saveResults.delete.failed:" + resultsFile.getAbsolutePath());
							}
							try {
								Writer fileWriter = new FileWriter(resultsFile, false);
								fileWriter.write(result_txt);
								fileWriter.close();
							} catch (Exception e) {
								Log.e("vmsTools", "saveFileAt.exception:" + e.getMessage());
							}
						}
					}
				}
			}
			Intent backToMain = new Intent();
			// Lets receivers in stopped packages get the broadcast too.
			backToMain.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// A license state of 49 is reported as 0; every other state is passed through
			// unchanged.
			if (APP.licenseState != 49) {
				i = APP.licenseState;
			} else {
				i = 0;
			}
			backToMain.setAction("com.peltalia.android.VersatileDEX.ACTION_DEX_FINISHED");
			backToMain.putExtra("results", result_txt);
			backToMain.putExtra("activity", activity);
			backToMain.putExtra("mode", APP.lastActivityMode);
			// "status" carries APP.licenseAttempts, "lic_days_remaining" carries APP.licenseStatus
			// and "comm_status" carries APP.screenStateA.
			backToMain.putExtra("status", APP.licenseAttempts);
			backToMain.putExtra("lic_status", i);
			backToMain.putExtra("lic_days_remaining", APP.licenseStatus);
			backToMain.putExtra("comm_status", APP.screenStateA);
			sendBroadcast(backToMain);
			broadcastSent = true;
			Log.d("vmsMDex", "BROADCAST SENT: ACTION_DEX_FINISHED");
		}
		// -----------------------------------------------------------------------------------------------
		// -   DELETE TEMPORARY CACHE FOLDER CONTENTS
		// -----------------------------------------------------------------------------------------------
		try {
			// Clears the cache folder in every mode. Failures are only logged, so super.onDestroy
			// always runs.
			if (EdiTools.deleteDir(getCacheDir())) {
				Log.d("vmsTools", "deleteCache.ok");
			} else {
				Log.d("vmsTools", "deleteCache.no");
			}
		} catch (Exception e) {
			Log.e("vmsTools", "deleteCache.exception:" + e.getMessage());
			e.printStackTrace();
		}
		Log.d("vmsMDex", "[DEX CLIENT SHUTDOWN]");
		super.onDestroy();
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleLaunchedIntent("onNewIntent.nop", intent);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		if (id == R.id.menu_license_settings) {
			String txt1 = "Edit Account Detail";
			// License state 41 omits the "Remove Client License" option.
			if (APP.licenseState != 41) {
				txt1 = "Refresh Client License," + txt1 + "," + "Remove Client License";
			} else {
				txt1 = "Refresh Client License,Edit Account Detail";
			}
			String title = APP.licenseStatus < 0 ? "LICENSE IS EXPIRED" : "LICENSE IS ACTIVE";
			String summaryString = "<i>" + APP.licenseStatus + " days remaining</i>";
			int imageId = R.drawable.wof_normal;
			// Icon by days remaining. For example, 5 gives the normal icon, 2 gives the warning
			// icon, and 0 or less gives the expired icon. The title switches to expired only below
			// 0.
			if (APP.licenseStatus <= 3) {
				if (APP.licenseStatus > 0) {
					imageId = R.drawable.wof_warning;
				} else {
					imageId = R.drawable.wof_expired;
				}
			}
			APP.killMenu();
			APP.menuDialog = Dialogs.showBaseDialog(this, title, summaryString, txt1, null, null, 111, imageId, -1, false, 1);
			return true;
		}
		if (id == R.id.menu_settings) {
			// While connected, the settings item opens the serial test dialog. Otherwise it starts
			// a connect for the selected transport.
			if (APP.deviceStore != null) {
				if (APP.deviceStore.isConnected()) {
					APP.killMenu();
					APP.menuDialog = Dialogs.showBaseDialog(this,
							"OPTIONAL SERIAL TESTING",
							"<br>The following options are provided to help test and confirm that " +
									"SERIAL data can be successfully communicated using the current hardware configuration.<br>",
							U_2.d("1) Send the data: '" + APP.appName.toUpperCase() + "',2) Request Server Response",
									",3) Adapter detail"),
							null, null, 110, 0, -1, true, 0);
					return true;
				}
			}
			// USB modes only clear the buffer here, while Bluetooth modes go through connectBT. An
			// unset transport shows the no-connection message.
			switch (APP.licenseCounter) {
				case 1:
				case 2:
					Log.d("vmsMDex", "connectUSB");
					if (APP.deviceStore != null) {
						APP.deviceStore.clearBuffer();
					}
					break;
				case 3:
				case 4:
					connectBT();
					break;
				default:
					showDialogById(2131689474);
					APP.killMessage();
					APP.messageDialog = Dialogs.showSimpleDialog(this, "NO CONNECTION", "DEX Cable is not detected or connected!");
					break;
			}
			return true;
		}
		if (id == R.id.menu_about) {
			if ((aboutMenuItem != null)) {
				View v = findViewById(R.id.menu_about);
				if ((v != null)) {
					PopupMenu popupMenu = new PopupMenu(this, v);
					MenuInflater inflater = popupMenu.getMenuInflater();
					if (inflater != null) {
						Menu menu = popupMenu.getMenu();
						if (menu != null) {
							inflater.inflate(R.menu.menu_popup_about, menu);
							// "Clear" is offered only when detail flag 6 is set and no invoices
							// are pending.
							boolean i = (APP.settingsManager.state.details.isFlag6() && (!APP.settingsManager.state.hasPendingInvoices()));
							menu.findItem(R.id.menu_about_clear).setVisible(i);
							// -   OPTIONS
							menu.findItem(R.id.menu_help_options).setVisible(false);
							popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this, 1));
						}
					}
					popupMenu.show();
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onPause() {
		super.onPause();
		// For Bluetooth transports the device store is told to connect on pause, but only after
		// the app has started. The USB listener is always removed.
		if (appStarted) {
			if (APP.deviceStore != null) {
				if (APP.licenseCounter == 3 || APP.licenseCounter == 4) {
					APP.deviceStore.connect();
				}
			}
		}
		setUsbListener(false);

	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 30: // WRITE_EXTERNAL_STORAGE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("vmsMDex", "REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE=TRUE");
					dismissPermissionDialog();
					// Resets the start guard so that tryStartingApp runs again after storage
					// access is granted.
					appStartAttempted = false;
					tryStartingApp();
				} else {
					Log.e("vmsMDex", "REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE.DENIED");
					Dialogs.showSimpleDialog(this, "PERMISSION REQUEST DENIED", "Unable to request WRITE permission");
				}
				break;
			case 31: // READ_EXTERNAL_STORAGE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("vmsMDex", "REQUEST_PERMISSION_READ_EXTERNAL_STORAGE.GRANTED");
					Log.d("vmsMDex", "REQUEST_PERMISSION_READ_EXTERNAL_STORAGE=TRUE");
					dismissPermissionDialog();
					appStartAttempted = false;
					tryStartingApp();
				} else {
					Log.e("vmsMDex", "REQUEST_PERMISSION_READ_EXTERNAL_STORAGE.DENIED");
					Dialogs.showSimpleDialog(this, "PERMISSION REQUEST DENIED", "Unable to request READ permission");
				}
				break;
			case 32: // BLUETOOTH_CONNECT
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("vmsMDex", "onRequestPermissionsResult.REQUEST_PERMISSION_BLUETOOTH_CONNECT=TRUE");
					// After a Bluetooth permission grant, errorCount 109 retries connectBT.
					// Otherwise the DEX connect resumes only if one was already pending.
					if (errorCount == 109) {
						connectBT();
					} else if (connectPending) {
						tryConnectAndDEX();
					}
				} else {
					Log.w("vmsMDex", "onRequestPermissionsResult.REQUEST_PERMISSION_BLUETOOTH_CONNECT=FALSE");
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			case 34: // ACCESS_FINE_LOCATION
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("vmsMDex", "onRequestPermissionsResult.REQUEST_PERMISSION_ACCESS_FINE_LOCATION=TRUE");
					if (errorCount == 109) {
						connectBT();
					} else if (connectPending) {
						tryConnectAndDEX();
					}
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				} else {
					Log.w("vmsMDex", "onRequestPermissionsResult.REQUEST_PERMISSION_ACCESS_FINE_LOCATION=FALSE");
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			case 35: { // READ_PHONE_STATE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("vmsMDex", "onRequestPermissionsResult.HAS_PHONE_PERMISSION=TRUE");
					dismissPermissionDialog();
				} else {
					Log.e("vmsMDex", "onRequestPermissionsResult.PERMISSIONS_REQUEST_READ_PHONE_STATE.DENIED");
					Log.d("vmsMDex", "displayReasonForPhoneStateRequest");
					dismissPermissionDialog();
					// Dialog code 134 handles the user's choice: the message states that denying
					// exits the application.
					permissionDialog = Dialogs.showDialog(this, "PERMISSION REQUIRED", "DEX client requires this " +
							"permission to obtain device ID<br>Deny will exit application", "Ok", "Deny", 134, true);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public final void onRestart() {
		super.onRestart();
		Log.i("vmsMDex", "onRestart");
		activityRunning = true;
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Any state restore is treated as unexpected and always reported with a dialog.
		Log.e("vmsMDex", "onRestoreInstanceState > unexpected_restore");
		APP.killMessage();
		APP.messageDialog = Dialogs.showCodedDialog(this, "UNEXPECTED RESTORE", "Please notify admin", 0, 102);
	}

	@Override
	public final void onResume() {
		super.onResume();
		if ((APP.debugTraceEnabled)) Log.i("vmsMDex", "onResume");
		activityRunning = true;
		boolean result;
		if (APP.appExiting) {
			return;
		}
		// Mode 1 stays idle: no USB listener, no session and no store open.
		if ((APP.lastActivityMode == 1)) {
			if (APP.debugTraceEnabled) Log.d("vmsMDex", "onResume.MODE_SILENT_REFRESH.idle...");
			return;
		}
		// -----------------------------------------------------------------------------------------------
		// -   MONITOR USB EVENTS - USING SYSTEM BROADCAST LISTENER
		// -----------------------------------------------------------------------------------------------
		setUsbListener(true);
		// The sound session is created once and reused across resumes until onDestroy releases it.
		result = dexSession == null;
		if ((result)) {
			dexSession = new SoundManager(this);
		}
		if (APP.deviceStore != null) {
			APP.deviceStore.open();
		}
		// -----------------------------------------------------------------------------------------------
		// -   SHOW OPERATION ABORTED ?
		// -----------------------------------------------------------------------------------------------
		result = APP.prefs.getBoolean("mdex_pd_showing", false);
		if ((result)) {
			Log.w("vmsMDex", "showAlertMsg.OPERATION ABORTED");
			showAlertMsg(0, 132, "OPERATION ABORTED", "An unexpected interruption was detected<br><br>please retry last operation");
			return;
		}
		if (!appStarted) {
			// appStartAttempted keeps repeated resumes from retrying the start. The storage
			// permission handlers reset it.
			if (!appStartAttempted) {
				Log.d("vmsMDex", "onResume.!APP_STARTED -> tryStartingApp");
				tryStartingApp();
			}
		} else {
			// take the request code left pending before the activity was paused
			int i = retryCount;
			retryCount = 0;
			if (i == 3) {
				Log.d("vmsMDex", "onResume.post.REQUEST_INSERT_CABLE");
				tryConnectAndDEX();
				return;
			}
			// Codes 12 and 14 only resume. Codes 15 and 19 reset licenseAttempts and call
			// resumeApp in the branch, then reach resumeApp again below. Code 18 without a pending
			// config falls through to resumeApp.
			if (i != 12 && i != 14) {
				if (i != 15) {
					switch (i) {
						case 17:
							return;
						case 18:
							if (configPending) {
								Log.d("vmsMDex", "onResume.PRINTER_SETTINGS");
								tryPrintDex();
								return;
							}
							break;
						case 19:
							if (APP.debugTraceEnabled) Log.d("vmsMDex", "onResume.post.MARKET_MODE");
							APP.licenseAttempts = 0;
							resumeApp();
							break;
						case 20:
							finalCleanup();
							return;
						default: {
							Log.d("vmsMDex", "onResume.default:" + i);
							updateAdapterIcon();
						}
						break;
					}
				} else {
					APP.licenseAttempts = 0;
					resumeApp();
				}
			}
			resumeApp();
		}
		if ((APP.debugTraceEnabled)) Log.i("vmsMDex", "onResume.exit");
	}

	@Override
	public final void onStart() {
		super.onStart();
		Log.i("vmsMDex", "onStart");
		activityRunning = true;
	}

	@Override
	public final void onStop() {
		super.onStop();
		Log.i("vmsMDex", "onStop");
		// Captured before hideProgressDlg closes the dialog. A transfer cut off by stop resets the
		// device store and is flagged for the next resume.
		String str = ((progressDialog != null) && (progressDialog.isShowing()))
				? "1" : "0";
		if ("1".equals(str)) {
			if (APP.deviceStore != null) {
				Log.d("vmsMDex", "onStop->comms.disconnect");
				APP.deviceStore.reset();
			}
		}
		APP.prefs.edit().putBoolean("mdex_pd_showing", str.equals("1")).apply();
		hideProgressDlg();
		activityRunning = false;
	}

	/**
	 * True while the USB receiver is registered. It keeps setUsbListener from registering twice or
	 * unregistering when nothing is registered.
	 */
	public boolean flagM = false;

	/**
	 * true registers the USB attach, detach and permission receiver; false removes it. Both
	 * directions are idempotent.
	 */
	public final void setUsbListener(boolean flagA) {
		BluetoothReceiver mUsbReceiverFinal = permissionLauncher;
		if (flagA) {
			// ADD BROADCAST LISTENER
			if (!flagM) {
				flagM = true;
				IntentFilter filter = new IntentFilter();
				// BROADCAST ACTION EVENTS
				filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				filter.addAction("com.peltalia.android.VersatileDEX.USB_PERMISSION");
				try {
					// From API 26 registration goes through ReceiverCompat. Older versions use
					// plain registerReceiver.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						ReceiverCompat.register(this, mUsbReceiverFinal, filter);
					} else {
						registerReceiver(mUsbReceiverFinal, filter);
					}
				} catch (IllegalArgumentException ignored) {
					Log.e("vmsMDex", "setUsbListener.TRUE.exception.ignored");
				}
			}
		} else if (flagM) {
			flagM = false;
			try {
				unregisterReceiver(mUsbReceiverFinal);
			} catch (IllegalArgumentException ignored) {
				Log.e("vmsMDex", "setUsbListener.FALSE.exception.ignored");
			}
		}
	}

	/**
	 * Does nothing once shutdown has started. Otherwise the dialog is built on the UI thread.
	 */
	public final void showAlertMsg(int i, int btnConfig, String titleTxt, String messageTxt) {
		if (!APP.appExiting) {
			showDialogById(2131689472);
			runOnUiThread(new MDexDialogRunnable(this, titleTxt, messageTxt, i, btnConfig));
		}
	}

	public final void showProgressDialog(String title, int cancelCode, String message) {
		if (progressDialog != null) {
			// dataChanged is a re-entrancy guard: a call made while an update is in progress is
			// dropped. Nothing is shown if no progress dialog exists. A null message is shown as
			// empty text.
			if (!dataChanged) {
				dataChanged = true;
				progressDialog.hide();
				progressDialog.setTitleText(title);
				progressDialog.setDetailText((message == null) ? "" : message);
				progressDialog.setCancelCode(cancelCode);
				progressDialog.show();
				dataChanged = false;
			}
		}
	}

	public final void startDexTransaction() {
		// All three flags are cleared first, so values from a previous run never carry over.
		connectPending = false;
		r2sPending = false;
		r2rPending = false;
		// -----------------------------------------------------------------------------------------------
		for (Invoice invc : (ArrayList<Invoice>) APP.settingsManager.state.invoices) {
			Log.d("vmsMDex", "startDexTransaction.invc:" + invc.name + ", status:" + invc.status);
			// Status 3 and unknown statuses set neither flag.
			switch (invc.status) {
				case 0:
				case 2:
					r2sPending = true;
					break;
				case 1:
					r2rPending = true;
					break;
			}
		}
		Log.d("vmsMDex", "startDexTransaction.R2S:" + r2sPending + " R2R:" + r2rPending);
		// -----------------------------------------------------------------------------------------------
		checkSpecialCase();
	}

	/**
	 * Either starts the transaction at once or sets connectPending and starts a connect. Flag 0 in
	 * the options skips all connection checks.
	 */
	public final void tryConnectAndDEX() {
		bypassCommEvents = false;
		if (APP.deviceStore != null) {
			if (APP.licenseCounter > 2) {
				// BLUETOOTH (3) / BLUETOOTH LE (4)
				Log.d("vmsMDex", "tryConnectAndDEX.".concat((APP.licenseCounter == 3) ?
						"BT" : "BTLE"));
				if ((bluetoothAdapter != null)) {
					// The pairing check runs only for classic Bluetooth (3) with a
					// license-checked, enabled adapter. If there is no adapter, the code falls
					// through to the checks below.
					if (APP.licenseChecked && (bluetoothAdapter.isEnabled())) {
						if (debugLogging) Log.d("vmsMDex", "tryConnectAndDEX.cont");
						String addr = getBluetoothAddress();
						if (APP.licenseCounter == 3) {
							if (debugLogging) {
								Log.d("vmsMDex", "tryConnectAndDEX.cont.BT");
							}
							if (!APP.deviceStore.pair(addr)) {
								Log.w("vmsMDex", "tryConnectAndDEX.!PAIRED");
								// 101 is sent later as "comm_status"; screenStateB counts these
								// failures.
								APP.screenStateA = 101;
								APP.screenStateB++;
								showDialogById(2131689472);
								APP.killMessage();
								APP.messageDialog = Dialogs.showCodedDialog(this, "NO PAIRED BLUETOOTH DEVICE",
										"You need to setup and pair Bluetooth comms" + "<br><br>Goto Comm Settings?",
										6, 106);
								return;
							}
						}
					}
				} else {
					if (debugLogging) Log.e("vmsMDex", "tryConnectAndDEX.mBluetoothAdapter.null");
				}
				// -----------------------------------------------------------------------------------------------
				if (APP.settingsManager == null) {
					Log.e("vmsMDex", "tryConnectAndDEX.route is null");
					return;
				}
				FlagSet cfg = APP.settingsManager.options;
				if (cfg == null) {
					Log.e("vmsMDex", "tryConnectAndDEX.route.cfg is null");
					return;
				}
				if (cfg.hasFlag(0)) {
					APP.screenStateB = 0;
					APP.screenStateA = 0;
					startDexTransaction();
				} else if (!APP.licenseChecked) {
					APP.screenStateB++;
					APP.screenStateA = 80;
					showDialogById(2131689472);
					APP.killMessage();
					APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "SYSTEM ERROR",
							"Bluetooth not available<br><br>Goto Comm Settings?", 6, 106, 2131230937);
				} else if (!bluetoothAdapter.isEnabled()) {
					// Enables Bluetooth and returns without connecting.
					showProgressDialog("", 0, "Turning on Bluetooth...");
					enableBluetooth();
				} else if (APP.deviceStore.isConnected()) {
					APP.screenStateB = 0;
					APP.screenStateA = 0;
					// Already connected, so the transaction starts directly over a secure link.
					APP.deviceStore.setSecure(true);
					startDexTransaction();
				} else {
					// From API 31 BLUETOOTH_CONNECT must be granted first. The grant handler (code
					// 32) re-enters here only if a connect was already pending or errorCount is
					// 109.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						if (!EdiTools.hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT)) {
							Log.d("vmsMDex", "tryConnectAndDEX.requestPermission.BLUETOOTH_CONNECT...");
							EdiTools.requestPermission(this, Manifest.permission.BLUETOOTH_CONNECT, 32);
							return;
						}
					}
					// -   try to connect the bluetooth device
					APP.screenStateA = 82;
					// Marks the connect as in progress. The progress dialog shows the target
					// address with cancel code 1001.
					btConnecting = true;
					connectPending = true;
					showProgressDialog("Connecting Bluetooth device", 1001, getBluetoothAddress());
					bypassCommEvents = false;
					APP.deviceStore.cancel();
					APP.deviceStore.clearBuffer();
				}
			} else {
				Log.d("vmsMDex", "tryConnectAndDEX - using USB/SERIAL");
				if (APP.settingsManager != null) {
					FlagSet cfg = APP.settingsManager.options;
					if (cfg != null) {
						if (cfg.hasFlag(0)) {
							APP.screenStateB = 0;
							APP.screenStateA = 0;
							startDexTransaction();
						} else if (APP.deviceStore.isConnected()) {
							APP.screenStateB = 0;
							APP.screenStateA = 0;
							startDexTransaction();
						} else {
							// No cable yet, so the transfer waits with connectPending set.
							showProgressDialog("", 0, "checking USB/SERIAL cable...");
							connectPending = true;
							APP.deviceStore.clearBuffer();
						}
					}
				}
			}
		} else {
			Log.e("vmsMDex", "tryConnectAndDEX.COMM is NULL!");
		}
	}

	// -----------------------------------------------------------------------------------------------

}
