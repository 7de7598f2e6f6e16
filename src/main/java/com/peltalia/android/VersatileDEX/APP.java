/*
 * Process-wide application object that keeps the app's shared state in static fields. It sets up
 * crash reporting before anything else runs. On creation it loads identifiers from private
 * preferences, starts a logcat process that writes tagged log lines to a file, registers lifecycle
 * and screen-off listeners, and picks a device-family code. The call order matters:
 * attachBaseContext runs first, then onCreate fills prefs and logFilePath, which initLogging and
 * the license and settings helpers rely on. initLogging and destroyProcess share logcatProcess,
 * and onTrimMemory relaunches the current activity when kiosk mode is on.
 */
package com.peltalia.android.VersatileDEX;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

import app.bluetooth.ActivityLifecycleTracker;
import app.bluetooth.AppBroadcastReceiver;
import app.bluetooth.BluetoothService;
import app.bluetooth.CrcTable;
import app.bluetooth.DeviceLink;
import app.bluetooth.Route;

import util.AppLog;

public class APP extends Application {

	/**
	 * Set in onCreate to activity_log.txt under the app's external files directory, and empty
	 * until then. logcat receives this path as its output file.
	 */
	public static String logFilePath = "";
	public static SharedPreferences prefs;
	/**
	 * The single logcat child process, or null when none is running. initLogging will not start
	 * another while it is non-null, and destroyProcess clears it.
	 */
	public static Process logcatProcess;
	
	public static int activeCommsMode = -1;
	
	public static boolean prefsLoaded, prefsDirty;
	public static boolean bluetoothAvailable, ignoreStartDex, licStageOnly;
	public static boolean saveResults, licenseSaved;
	public static int licenseStatus = -1, licenseState = -1;

	public static String appName = "";
	
	public static BluetoothService printerLink;
	public static DeviceLink dexLink;

	public static int lastActivityMode = -1;

	public static String licenseSerial = "", deviceId = "", userId = "", accountId = "";
	/**
	 * Starts true and is cleared in attachBaseContext and onMDexCreated. While it is true,
	 * onTrimMemory does nothing.
	 */
	public static boolean appExiting=true, parsingRoute;
	/**
	 * Guards initLogging against re-entry. Unlike the statics around it, this is an instance
	 * field.
	 */
	public boolean loggingInProgress=false;
	/**
	 * Copied from the route options in updateUserPrefs, and gates the extra trace log lines.
	 */
	public static boolean debugTraceEnabled;
	
	/**
	 * Device-family code chosen in onCreate from the build model and manufacturer, and 1 when
	 * nothing matches.
	 */
	public static int oemType;
	/**
	 * onTrimMemory returns at once while this is null.
	 */
	public Activity currentActivity=null;
	
	public static int licenseAttempts, commsMode;
	public static Route settingsManager;
	public static AlertDialog messageDialog;
	public static AlertDialog menuDialog;

	public static String appVersion="";
	public static String routeText="", deviceDescription="";
	public static int startCount;
	public static int screenStateA, commFailures, linkState,activeFragmentId;

	/**
	 * Creates a receiver with mode 1 and keeps no reference to it. Only the mode-0 receiver in
	 * onCreate is registered.
	 */
	public APP() {
		new AppBroadcastReceiver(this, 1);
	}

	// -----------------------------------------------------------------------------------------------------------
	public void initLogging() {
		Log.d("vmsAPP", "initLogging");
		if(!loggingInProgress){
			loggingInProgress=true;
			// A running logcat is left alone, so destroyProcess must be called first to restart
			// logging.
			if(logcatProcess!=null) {
				Log.w("vmsAPP", "initLogging.process!null.ignore");
			} else {
				String state = Environment.getExternalStorageState();
				// Is External Storage Writable ??
				if (Environment.MEDIA_MOUNTED.equals(state)) {

					if(debugTraceEnabled) Log.d("vmsAPP", "initLogging.isExternalStorageWritable.true");
					try {
						Log.d("vmsAPP", "initLogging.clear-logcat");
						logcatProcess = Runtime.getRuntime().
							    exec(new String[]{"logcat", "-c"});
						// Waiting makes sure the buffer is empty before the writer starts, so the
						// file does not begin with old lines.
						int exitValue = logcatProcess.waitFor();

						if (exitValue != 0)
							Log.e("vmsAPP", "initLogging.process1.exitValue:" + exitValue);
						// The clear process has already exited. Dropping it sets logcatProcess
						// back to null, so the writer can take its place.
						destroyProcess();

					} catch (Exception e) {
						// If clearing fails, the writer is not started and the guard is released
						// before returning.
						AppLog.logException(e, new StringBuilder("initLogging.exception:"), "vmsAPP");
						loggingInProgress = false;
						Log.d("vmsAPP", "initLogging.exit");
						return;
					}

					try {
							Log.d("vmsAPP", "initLogging.cfg");

						// This process keeps running and stays in logcatProcess until
						// destroyProcess kills it.
						logcatProcess = Runtime.getRuntime().
								exec(new String[]{"logcat", "-f", logFilePath, "-v", "time", "-r", "128", "-n", "2"
								,"-s", "vmsAPP:D", "vmsMDex:D", "vmsUsbSerialService:D", "vmsBthService:D"
								,"vmsDexCommSettings:D", "vmsDXComm:D", "vmsDSD:D", "vmsActivation:D"
								,"*:E"});
					} catch (Exception e) {
						AppLog.logException(e, new StringBuilder("initLogging.set-cfg.exception:"), "vmsAPP");
					}

				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// we can only read the media
					Log.e("vmsAPP", "initLogging.ext-storage.READ_ONLY!");
				} else {
					// something else is wrong. it may be one of many other
					// states, but all we need to know is we can neither read nor
					// write
					Log.e("vmsAPP", "initLogging.NOT_ACCESSIBLE!");
				}
			}
			// Released on every path except the early return above, which releases it itself.
			loggingInProgress=false;
		} else {
			Log.w("vmsAPP", "initLogging.INIT_BUSY");
		}
		Log.d("vmsAPP", "initLogging.exit");
	}

	// -----------------------------------------------------------------------------------------------------------
	/** MDex starts a session: the app is no longer exiting and its log runs again. */
	public void onMDexCreated() {
		appExiting=false;
		initLogging();
	}

	// -----------------------------------------------------------------------------------------------------------
	public static void destroyProcess() {
		// If destroy throws, the failure is logged and logcatProcess keeps its old value.
		if(logcatProcess!=null) {
			try {
				Log.d("vmsAPP", "destroyProcess");
				logcatProcess.destroy();
				logcatProcess = null;
			} catch (Exception e) {
				AppLog.logException(e, new StringBuilder("destroyProcess.exception:"), "vmsAPP");
			}
		} else {
			Log.i("vmsAPP", "destroyProcess.process:null.ignore");
		}
	}

	// -----------------------------------------------------------------------------------------------------------
	public static void killMenu() {
		// The reference is cleared even when dismiss throws, so a stale dialog is never kept.
		if(menuDialog!=null) {
			try {
				menuDialog.dismiss();
			} catch(Exception e) { AppLog.logException(e, new StringBuilder("killMenu.exception:"), "vmsAPP"); }
		}
		menuDialog=null;
	}
	// -----------------------------------------------------------------------------------------------------------
	public static void killMessage() {
		// Same pattern as killMenu, applied to messageDialog.
		if(messageDialog!=null) {
			try {
				messageDialog.dismiss();
			} catch(Exception e) { AppLog.logException(e, new StringBuilder("killMsg.exception:"), "vmsAPP"); }
		}
		messageDialog=null;
	}

	// -----------------------------------------------------------------------------------------------------------
	public static void activateLicense(String code, boolean isStaging) {

		// Stores the code, the device id as the second serial and the current day number. It then
		// resets the attempt count, records the staging flag and sets licenseState to 41.
		int rdate= CrcTable.currentDay();
		prefs.edit().putString("LIC", code).putString("SN2", deviceId).putInt("LAST_REG", rdate).apply();
		licenseSerial=deviceId;
		APP.licenseAttempts = 0;
		licStageOnly = isStaging;
		APP.licenseState = 41;
		// prefsDirty is set and prefsLoaded is cleared alongside the writes.
		prefsDirty = true;
		prefsLoaded = false;
		// save to flag settings
		if(lastActivityMode!= 4) {
			AppLog.putBoolean(prefs, "lic_stage_only", isStaging);
		}
	}

	// -----------------------------------------------------------------------------------------------------------
	public static void updateUserPrefs(boolean overwrite) {

		// Syncs four option flags between preferences and settingsManager.options, so
		// settingsManager must be non-null. With overwrite true, the current options are written
		// out. Otherwise each stored boolean, defaulting to false, is written into flags 16, 17, 6
		// and 29.
		Log.d("vmsAPP", "updateUserPrefs.overwrite:" + overwrite);

		if(overwrite) {

			prefs.edit().putBoolean("enable_auto_exit", settingsManager.options.hasFlag(16))
					.putBoolean("enable_auto_accept", settingsManager.options.isAutoAccept())
					.putBoolean("enable_print_prompt", settingsManager.options.isPrintPrompt())
					.putBoolean("enable_warning_notifications", settingsManager.options.hasFlag(29)).apply();
		} else {
			// get from SharedPreference
			settingsManager.options.setFlag(prefs.getBoolean("enable_auto_exit",false), 16);
			settingsManager.options.setFlag(prefs.getBoolean("enable_auto_accept",false), 17);
			settingsManager.options.setFlag(prefs.getBoolean("enable_print_prompt",false), 6);
			settingsManager.options.setFlag(prefs.getBoolean("enable_warning_notifications",false), 29);
		}
		// The current stop, if any, receives the same four values, so it follows the global
		// settings.
		if(settingsManager.currentStop!=null) {
			settingsManager.currentStop.options.setFlag(settingsManager.options.hasFlag(16), 16);
			settingsManager.currentStop.options.setFlag(settingsManager.options.isAutoAccept(), 17);
			settingsManager.currentStop.options.setFlag(settingsManager.options.isPrintPrompt(), 6);
			settingsManager.currentStop.options.setFlag(settingsManager.options.hasFlag(29), 29);
		}
		// Refreshed on both paths, so tracing follows the route options after every sync.
		debugTraceEnabled=APP.settingsManager.options.isDebugTrace();
		if(debugTraceEnabled) Log.i("vmsAPP", "DEBUG_TRACE_ENABLED");
	}

	// -----------------------------------------------------------------------------------------------------------
	@Override
	public void attachBaseContext(Context base) {
		// attachBaseContext runs before onCreate, so ACRA also covers crashes in the rest of
		// start-up. Reports are sent as JSON with the listed fields over an HTTP PUT with basic
		// auth. A themed dialog appears first and lets the user add a comment.
		super.attachBaseContext(base);
		appExiting=false;
		ACRA.init(this,
				new CoreConfigurationBuilder()
				.withBuildConfigClass(CrcTable.class)
				.withReportFormat(StringFormat.JSON)
				.withReportContent(
						ReportField.ANDROID_VERSION,
						ReportField.APP_VERSION_CODE,
						ReportField.APP_VERSION_NAME,
						ReportField.BRAND,
						ReportField.CUSTOM_DATA,
						ReportField.INSTALLATION_ID,
						ReportField.LOGCAT,
						ReportField.PACKAGE_NAME,
						ReportField.PHONE_MODEL,
						ReportField.STACK_TRACE,
						ReportField.USER_APP_START_DATE,
						ReportField.USER_COMMENT,
						ReportField.USER_CRASH_DATE
						)
				.withPluginConfigurations(
						new HttpSenderConfigurationBuilder()
								.withUri("https://register.example:5984/acra-vdex/_design/acra-storage/_update/report")
								.withHttpMethod(HttpSender.Method.PUT)
								.withBasicAuthLogin("reporter")
								.withBasicAuthPassword("REPORT_PASSWORD")
								.withEnabled(true)
								.build(),
						new DialogConfigurationBuilder()
								.withResTheme(R.style.vmsAlertDialogStyle)
								.withTitle(getString(R.string.crash_dialog_title))
								.withText(getString(R.string.crash_dialog_text))
								.withPositiveButtonText(getString(R.string.crash_dialog_ok))
								.withNegativeButtonText(getString(R.string.crash_dialog_cancel))
								.withResIcon(R.drawable.vms_sb_icon)
								.withCommentPrompt(getString(R.string.crash_dialog_comment_prompt))
							.withEnabled(true)
							.build())
				);
	}

	// -----------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {

		super.onCreate();
		Log.i("vmsAPP", "onCreate");

		APP.appName="AcmeDEX";
		// The ANDROID_ID is reported as SN1 and written to preferences below.
		APP.deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

		APP.licenseSerial=prefs.getString(getString(R.string.pref_ser2), "");
		APP.accountId=prefs.getString(getString(R.string.pref_acctid), "");
		APP.userId=prefs.getString(getString(R.string.pref_userid), "");
		// In ACRA's separate sender process only the identifiers are loaded. Logging, receivers
		// and device detection are skipped there.
		if (ACRA.isACRASenderServiceProcess()) {
				Log.w("vmsAPP", "ACRA BUSY - ignore...");
			return;
		}

		// set deviceId to prefs
		prefs.edit().putString(getString(R.string.pref_ser1), APP.deviceId ).apply();
		// Forced to true on every start, and onTrimMemory reads it.
		prefs.edit().putBoolean("kiosk_mode", true).apply();

		// These values are attached to every crash report.
		ACRA.getErrorReporter().putCustomData("SN1",APP.deviceId);
		ACRA.getErrorReporter().putCustomData("SN2", APP.licenseSerial);
		ACRA.getErrorReporter().putCustomData("AcctID", APP.accountId);
		ACRA.getErrorReporter().putCustomData("UserID", APP.userId);
		
			// Must be set before initLogging, which hands this path to logcat.
			logFilePath = new File(getExternalFilesDir(null), "activity_log.txt").getAbsolutePath();
			
			Log.d("vmsAPP","onCreate:" + logFilePath);

		initLogging();
		
		// -------------------------------------------------------------------------------------------------
		registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
		
		// ========== START: OnScreenOff callback ===================================================
		IntentFilter filter=new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Registered only for ACTION_SCREEN_OFF.
		BroadcastReceiver mReceiver=new AppBroadcastReceiver(this, 0);
		registerReceiver(mReceiver, filter);
		// ========== END: OnScreenOff callback =====================================================

		String modelCode=Build.MODEL;
		// The rules are checked in order: the exact model list first, then substring tests on
		// model and manufacturer. A device matching several rules gets the first match, so a CN51
		// model gets 3 even if its manufacturer would give 4.
		if (modelCode.equalsIgnoreCase("TC700H") || modelCode.equalsIgnoreCase("ET5X")
				|| modelCode.equalsIgnoreCase("ET40") || modelCode.equalsIgnoreCase("TC20")
				|| modelCode.equalsIgnoreCase("TC25") || modelCode.equalsIgnoreCase("TC52")
				|| modelCode.equalsIgnoreCase("TC55") || modelCode.equalsIgnoreCase("TC56")
				|| modelCode.equalsIgnoreCase("TC57") || modelCode.equalsIgnoreCase("TC70")
				|| modelCode.equalsIgnoreCase("TC70x") || modelCode.equalsIgnoreCase("TC72")
				|| modelCode.equalsIgnoreCase("TC75") || modelCode.equalsIgnoreCase("TC75x")
				|| modelCode.equalsIgnoreCase("TC77") || modelCode.equalsIgnoreCase("MC33")) {
			oemType=2;
			Log.i("vmsAPP","getOEM:ZEBRA");
		} else if (modelCode.contains("CN51")) {
			oemType=3;
			Log.i("vmsAPP","getOEM:INTERMEC");
		} else if (Build.MANUFACTURER.contains("honeywell")) {
			oemType=4;
			Log.i("vmsAPP","getOEM:HONEYWELL");
		} else if (modelCode.contains("RT7")) {
			oemType=6;
			Log.i("vmsAPP","getOEM:HANDHELD");
		} else if (modelCode.contains("FZ-X1")) {
			oemType=7;
			Log.i("vmsAPP","getOEM:PANASONIC");
		} else if (Build.MANUFACTURER.contains("samsung")) {
			oemType=5;
			Log.i("vmsAPP","getOEM:SAMSUNG");
		} else {
			oemType=1;
			Log.i("vmsAPP","getOEM:?:" + modelCode);
		}
		
	}
	// -----------------------------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// do nothing - for now
		Log.w("vmsAPP", "onConfigurationChanged");
	}
	// -----------------------------------------------------------------------------------------------------------
	@Override
	public void onTrimMemory(int level) {
		// Acts on every trim level. It acts only while an activity is current, the app is not
		// exiting, kiosk_mode is set and lastActivityMode is not -1.
		super.onTrimMemory(level);

		if(APP.debugTraceEnabled) Log.i("vmsAPP", "onTrimMemory:" + level);

		if(currentActivity==null) {
			return;
		}

		if(APP.appExiting!=false) {
			Log.i("vmsAPP", "onTrimMemory.APP_EXITING.ignore");
			return;
		}
		if(prefs.getBoolean("kiosk_mode", false)) {
			if(APP.debugTraceEnabled)
				Log.i("vmsAPP", "notifyKiosk --- "+APP.lastActivityMode+","+APP.appExiting);
			if(APP.lastActivityMode!=-1 && !APP.appExiting) {
				// The relaunch happens only below API 28, and never for About.
				if(Build.VERSION.SDK_INT<28) {
					// TODO exclude starting all but the top intent?
					if(!currentActivity.getLocalClassName().equals("About")) {
						Log.w("vmsAPP", "notifyKiosk.pop-stack:" + currentActivity.getLocalClassName());
						// The activity is started from the application context, which requires
						// FLAG_ACTIVITY_NEW_TASK.
						Intent restartIntent=new Intent(APP.this, currentActivity.getClass());
						restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Uses request code 0 with FLAG_IMMUTABLE. A later call with an equal
						// intent reuses the same PendingIntent.
						PendingIntent intent=PendingIntent.getActivity(APP.this, 0, restartIntent, PendingIntent.FLAG_IMMUTABLE);

						try {
							Log.w("vmsAPP", "notifyKiosk.pop-stack-send");
							intent.send();
						} catch(Exception e) {
							AppLog.logException(e, new StringBuilder("notifyKiosk.exception:"), "vmsAPP");
						}
						Log.w("vmsAPP", "notifyKiosk.pop-stack.exit");
						return;
					} else {
						Log.w("vmsAPP", "notifyKiosk.ignored-for-About");
					}
				} else {
					Log.w("vmsAPP", "notifyKiosk.ignored-for-sdk28+ (" + Build.VERSION.SDK_INT + ")");
				}
			}
			Log.w("vmsAPP", "notifyKiosk.exit");
		}
	}
}
