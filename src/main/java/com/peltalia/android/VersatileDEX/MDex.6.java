package com.peltalia.android.VersatileDEX;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.activity.result.c_2;
import androidx.fragment.app.C_2;
import androidx.fragment.app.E_2;
import androidx.fragment.app.H_2;
import androidx.fragment.app.U_2;
import androidx.fragment.app.a_2;
import androidx.fragment.app.q_2;

import ui.AppDialog;
import ui.ClickHost;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import util.AppLog;
import app.bluetooth.BluetoothService;
import app.bluetooth.DayCounter;
import app.bluetooth.Dialogs;
import app.bluetooth.MDexUiCallback;
import app.bluetooth.MDexTestResultRunnable;
import app.bluetooth.DeviceLink;
import app.bluetooth.NdefPrintTask;
import app.bluetooth.RouteParser;
import app.bluetooth.DeviceSettings;
import app.bluetooth.ResultCallback2;
import app.bluetooth.SoundManager;
import app.bluetooth.InvoiceListFragment;
import app.bluetooth.Stop;
import app.bluetooth.StopListFragment;
import app.bluetooth.ListUpdatable;
import app.bluetooth.InvoiceStateListener;
import app.bluetooth.EdiTools;
import app.bluetooth.UsbSerialService;
import app.bluetooth.BooleanCallback;

// Main screen of the DEX app: license checks, startup, fragment switching and comms setup.
public class MDex extends ClickHost implements InvoiceStateListener, E_2, BooleanCallback, ResultCallback2 {
    public static BluetoothAdapter bluetoothAdapter;
    public static boolean debugLogging;
    public static boolean debugMode;
    public AppDialog alertDialog = null;
    public boolean appRunning = false;
    public boolean appStartAttempted = false;
    public boolean appStarted = false;
    public boolean activityRunning = false;
    public SoundManager soundManager = null;
    public String activationCode = "";
    public String activationSecret = "";
    public boolean activationOptIn = false;
    public final c_2 activityLauncher = m(new C_2(2), new MDexUiCallback(this, 9));
    public final c_2 aboutResultLauncher = m(new C_2(2), new MDexUiCallback(this, 18));
    public boolean awaitingHandshake = false;
    public boolean bypassCommEvents = false;
    public final c_2 bluetoothConnectLauncher;
    public boolean configPending = false;
    public boolean connectPending = false;
    /**
     * Counts daily licence-refresh attempts, from 0 to 3.
     */
    public int connectRetryCount = 0;
    public boolean connectRetriesExhausted = false;
    public StopListFragment cableListener = null;
    public H_2 detailFragment = null;
    public MenuItem dexMenuItem = null;
    public boolean dexTestMode = false;
    public int errorCount = 0;
    public final c_2 bluetoothLauncher2;
    public InvoiceListFragment commHelper = null;
    public ListUpdatable currentFragment = null;
    public MenuItem adapterIconItem = null;
    public MenuItem aboutMenuItem = null;
    public int commsErrorCount = 0;
    public boolean routePending = false;
    public ProgressBar progressBar;
    /**
     * Allows only one refresh retry on an ID mismatch per activity instance.
     */
    public boolean idMismatchRetried = false;
    public String lastStatus = "";
    public int retryCount = 0;

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.i("vmsMDex", "onConfigurationChanged");
        // Orientation value 1 is Android's portrait constant, and any configuration change
        // re-asserts it.
        if (getRequestedOrientation() != 1) {
            Log.i("vmsMDex", "onConfigurationChanged.set-portrait");
            setRequestedOrientation(1);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("vmsMDex", "onCreate");
        // These statics live in APP and outlive the activity within the same process, so each
        // create resets them to start-up values.
        APP.licenseSaved = false;
        APP.prefsLoaded = false;
        APP.lastActivityMode = -1;
        APP.licenseCounter = 0;
        APP.appExiting = false;
        APP.emptyTextA = "7.34.214";
        this.bypassCommEvents = false;
        Log.d("vmsMDex", "setStartupDefaults");
        APP.settingsManager = new DeviceSettings();
        boolean z = APP.prefs.getBoolean("first_run", false);
        // These per-launch values are reset on every create: list positions, the last DSD readings
        // and the progress-dialog "showing" flags.
        APP.prefs.edit().putBoolean("enable_advanced_trace_log", false).putString("last_cust_id", "0").putInt("stop_pos", 0).putInt("invc_pos", 0).putInt("item_pos", 0).putInt("LAST_DSD_READ", 0).putInt("LAST_DSD_BAT_PCT", 0).putBoolean("print_complete", false).putBoolean("mdex_pd_showing", false).putBoolean("activity_pd_showing", false).putBoolean("bt_scan_pd_showing", false).putBoolean("bt_disc_pd_showing", false).putBoolean("bt_cam_pd_showing", false).putBoolean("dx30_pd_showing", false).apply();
        if (!z) {
            Log.i("vmsMDex", "***SETTING FIRST TIME RUN FLAG***");
            // On first run, the default comms mode is 2 when the device model contains "CN51" and
            // 0 otherwise. The same value is stored as comms_mode.
            APP.licenseCounter = Build.MODEL.contains("CN51") ? 2 : 0;
            APP.prefs.edit().putBoolean("first_run", true).putBoolean("enable_warning_notifications", true).putString("BT_NAME", "").putString("BT_BDA", "").putString("BT_PIN", "").putString("BLE_NAME", "").putString("BLE_BDA", "").putString("BLE_PIN", "").putString("BTP_NAME", "").putString("BTP_BDA", "").putString("BTP_PIN", "").putInt("comms_mode", APP.licenseCounter).apply();
        }
        String string = APP.prefs.getString("app_version", "");
        // The version change is logged only when an earlier version was recorded and differs from
        // the current one.
        if (!string.isEmpty() && !string.equals(APP.emptyTextA)) {
            Log.i("vmsMDex", "setStartupDefaults.APP_VERSION_CHG:" + string + " to " + APP.emptyTextA);
        }
        // The current version is written on every start, so the next launch compares against it.
        APP.prefs.edit().putString("app_version", APP.emptyTextA).apply();
        handleLaunchedIntent("onCreate", getIntent());
        debugLogging = APP.debugTraceEnabled;
        Log.d("vmsMDex", "onCreate.exit");
    }

    // Called when the port manager is ready; starts the app if it has not started yet.
    @Override
    public final void f(boolean z) {
        // Guards against starting twice, because both this callback and switchFragment can trigger
        // tryStartingApp.
        if (this.appStarted || this.appStartAttempted) {
            return;
        }
        if (this.activityRunning) {
            Log.d("vmsMDex", "spmIsReady.!APP_STARTED->tryStartingApp");
            tryStartingApp();
        } else {
            Log.w("vmsMDex", "spmIsReady.ACTIVITY_RUNNING=false");
        }
    }

    public final void promptRemoveLicense() {
        // When the state is anything but 41, the access password is asked for first. In state 41
        // the unregister confirmation is shown directly.
        if (APP.licenseState != 41) {
            APP.killMessage();
            APP.messageDialog = Dialogs.showNumpadDialog(this, "Enter Access Password:", 4, 127);
            return;
        }
        APP.killMessage();
        showDialogById(2131689472);
        APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "REMOVE CLIENT LICENSE", "Manually unregistering a device license will automatically enforce a 3 day LOCK-OUT before it can be re-licensed - you will not be able to DEX for 3 days.<br><br>Choose 'Ok' to continue with un-registration, or 'Cancel' to exit this operation.", 5, 116, 2131230937);
    }

    public final void checkAccessKey(String str) {
        // A key of at least 29 characters goes on to activation. In state 41 any input, even null,
        // is passed on. Anything else re-prompts for the access password.
        if (str != null && str.length() >= 29 || APP.licenseState == 41) {
            startActivation(str);
        } else {
            APP.killMessage();
            APP.messageDialog = Dialogs.showNumpadDialog(this, "Enter Access Password:", 4, 129);
        }
    }

    public final void removeLicenseKey(boolean z) {
        if (debugLogging) {
            Log.d("vmsMDex", "removeLicenseKeyFromDevice");
        }
        // The stored key fields and CFG_BITS are always cleared. This includes the day value that
        // resumeApp compares with today. Passing true also clears the account fields.
        APP.prefs.edit().putString(getString(2131755012), "").putInt(getString(2131755013), 0).putLong("CFG_BITS", 0L).putBoolean(getString(2131755016), false).apply();
        if (z) {
            APP.prefs.edit().putString(getString(2131755010), "").putString(getString(2131755011), "").putString(getString(2131755015), "").putBoolean(getString(2131755014), false).apply();
        }
        // State 41 is what promptRemoveLicense and checkAccessKey test to skip the access
        // password.
        APP.licenseState = 41;
        APP.prefsLoaded = false;
        APP.prefsDirty = false;
        APP.licStageOnly = false;
        APP.licenseAttempts = 92;
        // Resetting the counter allows another round of daily refresh attempts in resumeApp.
        this.connectRetryCount = 0;
    }

    public final void showRestrictedModeWarning() {
        String modeText;
        if (debugLogging) {
            Log.d("vmsMDex", "restrictedAppModeWarning");
        }
        StringBuilder serialLine = new StringBuilder();
        serialLine.append("[ SN:");
        String str = AppLog.appendAndBuild(serialLine, APP.deviceId, " ]<br><br>");
        if (!APP.licenseSaved) {
            // A missing saved licence is reported as a start from the launch icon.
            str = U_2.d(str, "(started from launch icon)<br><br>");
        }
        if (debugLogging) {
            Log.d("vmsMDex", "restrictedAppModeWarning.1");
        }
        if (APP.licStageOnly) {
            modeText = U_2.d(str, "DEX client was configured for:<br><br>STAGE_ONLY MODE");
        } else {
            StringBuilder modeBuilder = new StringBuilder(AppLog.startBuilder(str, "DEX client is configured for:<br><br>"));
            modeBuilder.append(APP.settingsManager.options.hasFlag(1 << 0 ) ? "EMBEDDED MODE" : "STANDALONE MODE");
            modeText = modeBuilder.toString();
        }
        if (debugLogging) {
            Log.d("vmsMDex", "restrictedAppModeWarning.2");
        }
        String message = U_2.d(modeText, "<br><br>DEX operations are suspended while in Restricted Mode");
        // Stage-only mode adds "Activate license now". States 45 and 0 add a refresh option that
        // shows the remaining days.
        String options = APP.licStageOnly ? "Comm Settings,Edit Activation,Unregister device,About,Activate license now" : (APP.licenseState != 45 && APP.licenseState != 0) ? "Comm Settings,Edit Activation,Unregister device,About" : "Comm Settings,Edit Activation,Unregister device,About,Refresh license (" + APP.licenseStatus + " days remaining)";
        if (debugLogging) {
            Log.d("vmsMDex", "restrictedAppModeWarning.3");
        }
        APP.killMenu();
        showDialogById(2131689474);
        APP.menuDialog = Dialogs.showBaseDialog(this, " RESTRICTED MODE", message, options, null, null, 118, 2131230937, -1, false, 1);
    }

    public final void resumeApp() {
        // kioskEnabled is set while route data is being parsed, and every resume is ignored until
        // it clears.
        if (APP.kioskEnabled) {
            Log.d("vmsMDex", "resumeApp.PARSE_BUSY.ignore");
            return;
        }
        this.configPending = false;
        this.retryCount = 0;
        // configPending and retryCount are reset even when the method then returns to wait for the
        // handshake.
        if (this.awaitingHandshake) {
            return;
        }
        Log.d("vmsMDex", "resumeApp > validateKey");
        // The licence is revalidated on every resume, before any mode or route handling.
        APP.licenseState = validateLicenseKey();
        int activityMode = APP.lastActivityMode;
        // Activity modes 1 and 4 stop after validation, with no dialogs or comms changes.
        if (activityMode == 1 || activityMode == 4) {
            Log.w("vmsMDex", "resumeApp.silent-op.ignore");
            return;
        }
        if (APP.licenseState != 49) {
            Log.d("vmsMDex", "handleInvalidLicense");
            if (APP.licenseState == 40) {
                Log.w("vmsMDex", "handleInvalidLicense.id-mismatch");
                // A licence ID mismatch gets a single refresh attempt per activity instance. If
                // the refresh cannot start, the recursive resumeApp call sees idMismatchRetried
                // set and shows the invalid-licence dialog, so the recursion goes only one level
                // deep.
                if (!this.idMismatchRetried) {
                    this.idMismatchRetried = true;
                    if (debugLogging) {
                        Log.d("vmsMDex", "handleInvalidLicense -> tryRefreshLicense");
                    }
                    if (!tryRefreshLicense(true)) {
                        Log.w("vmsMDex", "handleInvalidLicense.tryRefreshLicense-failed.resumeApp");
                        resumeApp();
                    }
                    return;
                }
            }
            StringBuilder idBuilder = new StringBuilder();
            idBuilder.append("<p><small>ID:");
            String idLine = AppLog.appendAndBuild(idBuilder, APP.deviceId, "</small></p>");
            String message = U_2.d(idLine, "This application requires a valid DEX license from Example Software Co to enable DEX operations.");
            // The sound plays only when no dialog was dismissed.
            if (!dismissDialog()) {
                showDialogById(2131689472);
            }
            // States 0 and 41 break out of the switch into the "LICENSE NOT ACTIVE" dialog below.
            // Every other state shows its own dialog and returns.
            switch (APP.licenseState) {
                case 0:
                    if (debugLogging) {
                        Log.d("vmsMDex", "handleInvalidLicense.0");
                    }
                    break;
                case 41:
                    break;
                case 31029:
                    this.alertDialog = Dialogs.showCodedDialogWithIcon(this, "INVALID REFRESH OP", U_2.d(message, "<br><br>Select <b>Ok</b> to Register now..."), 5, 113, 2131230828);
                    return;
                case 40:
                case 43:
                    this.alertDialog = Dialogs.showCodedDialog(this, "LICENSE INVALID", U_2.d(message, "<br><br>Select <b>Ok</b> to Register now..."), 5, 113);
                    return;
                case 44:
                    this.alertDialog = Dialogs.showDialog(this, "INVALID DATE SETTING", U_2.d(U_2.d(message, "<br>DEX client operations require correct <b>DATE</b> and <b>TIME</b> values for proper EDI implementation."), "<br><br>Please goto your device <b>Settings | System</b>, and ensure your Date/Time/Timezone settings are set correctly for your location."), "Refresh License", "Exit", 114, false);
                    return;
                case 45:
                    Log.w("vmsMDex", "handleInvalidLicense.LIC_KEY_EXPIRED");
                    APP.killMenu();
                    APP.menuDialog = Dialogs.showBaseDialog(this, "LICENSE EXPIRED", message, "Refresh Client License,Edit Account Detail,Remove Client License", null, null, 115, 2131230870, -1, false, 1);
                    return;
                case 46:
                    String title = APP.settingsManager.options.hasFlag(0) ? "DEX TRIAL ACCOUNT EXPIRED" : "DEX LICENSE ACCOUNT EXPIRED";
                    String expiredMessage = U_2.d(message, "<br>The account that this device is currently linked to has <b>EXPIRED</b> and will remain <b>DISABLED<b> until the service contract has been renewed.") + "<br><br>Please choose from selection below, or contact Example Software Co for further assistance.<br>PH: 800-555-0199";
                    APP.killMenu();
                    APP.menuDialog = Dialogs.showBaseDialog(this, title, expiredMessage, "Register device to other account,Unregister this device", null, null, 112, 0, -1, false, 1);
                    return;
                default:
                    APP.killMessage();
                    APP.messageDialog = Dialogs.showCodedDialog(this, "LIC ERROR:" + APP.licenseState, U_2.d(message + "<br>UNDEFINED ERR STATUS:" + APP.licenseState, "<br>(cannot continue)"), 0, 102);
                    return;
            }
            if (debugLogging) {
                Log.d("vmsMDex", "handleInvalidLicense.LIC_KEY_NULL");
            }
            this.alertDialog = Dialogs.showCodedDialogWithIcon(this, "LICENSE NOT ACTIVE", U_2.d(message, "<br><br>Select <b>Ok</b> to Register now..."), 5, 113, 2131230828);
            return;
        }
        updateAppNameLogo();
        // The embedded option flag must agree with licenseSaved. Embedded mode needs licenseSaved
        // true, and standalone mode needs it false. A mismatch either way ends in restricted mode.
        if (!APP.licenseSaved && APP.settingsManager.options.hasFlag(1 << 0 )) {
            Log.e("vmsMDex", "INVALID STARTUP FOR EMBEDDED MODE, PEER:" + APP.licenseSaved);
            Log.e("vmsMDex", "INVALID STARTUP FOR EMBEDDED MODE, EMD:" + APP.settingsManager.options.hasFlag(1 << 0 ));
            showRestrictedModeWarning();
            return;
        }
        if (APP.licenseSaved && !APP.settingsManager.options.hasFlag(1 << 0 )) {
            Log.e("vmsMDex", "INVALID STARTUP FOR STANDALONE MODE.PEER:" + APP.licenseSaved);
            Log.e("vmsMDex", "INVALID STARTUP FOR STANDALONE MODE.EMB:" + APP.settingsManager.options.hasFlag(1 << 0 ));
            showRestrictedModeWarning();
            return;
        }
        // This is a one-shot route parse, cleared before any work so that a later resume does not
        // parse again. kioskEnabled stays set so resumeApp ignores calls while the parse is
        // running.
        if (this.dexTestMode) {
            this.dexTestMode = false;
            Log.d("vmsMDex", "parseRouteData (" + APP.appVersionA.length() + " bytes)");
            this.routePending = false;
            this.dexTestMode = false;
            APP.kioskEnabled = true;
            APP.settingsManager.resetDefaults();
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(0);
            // The progress maximum is the route string's length in chars. For example, 5000 chars
            // of route data gives a 0..5000 bar.
            this.progressBar.setMax(APP.appVersionA.length());
            Log.d("vmsMDex", "parseRouteData.archive route...");
            String routeData = APP.appVersionA;
            Log.d("vmsTools", "writeToPrivate.content:" + routeData.length());
            // The raw route text is archived to route.bak, overwriting any earlier copy. A write
            // failure is only logged, and parsing still goes ahead.
            File file = new File(getExternalFilesDir(null), "route.bak");
            if (APP.debugTraceEnabled) {
                Log.d("vmsTools", "writeToPrivate:" + file.getPath());
            }
            try {
                FileWriter fileWriter = new FileWriter(file, false);
                fileWriter.write(routeData);
                fileWriter.close();
                Log.d("vmsMDex", "parseRouteData.route archived");
            } catch (IOException e) {
                Log.e("vmsTools", "writeToPrivate.Exception: " + e.getMessage());
                Log.e("vmsMDex", "parseRouteData.writeToPrivate.route.bak.failed!");
            }
            showProgressDialog("READING ROUTE DATA", 0, "Please wait...");
            RouteParser routeParser = new RouteParser();
            routeParser.callback = new MDexUiCallback(this, 13);
            routeParser.execute(null);
            return;
        }
        // In embedded mode the first entry becomes the current stop and its invoice list opens
        // directly, so entries must hold at least one stop here. The results file is deleted only
        // when no fragment has been shown yet.
        if (this.routePending) {
            this.routePending = false;
            boolean noFragment = this.currentFragment == null;
            if (APP.settingsManager.options.hasFlag(1 << 0 )) {
                if (noFragment) {
                    deleteResultsFile();
                }
                DeviceSettings deviceSettings = APP.settingsManager;
                deviceSettings.state = (Stop) deviceSettings.entries.get(0);
                Bundle bundle = new Bundle();
                bundle.putParcelable("stop", APP.settingsManager.state);
                switchFragment(this.commHelper, bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putParcelable("route", APP.settingsManager);
                switchFragment(this.cableListener, bundle);
            }
            return;
        }
        if (this.appStarted) {
            // Without route data and without a running app, a dialog is shown and appRunning stays
            // false.
            if (!this.appRunning && !APP.settingsManager.enabled) {
                Log.w("vmsMDex", "noRoute");
                showDialogById(2131689472);
                Dialogs.showCodedDialog(this, "NO ROUTE FILE LOADED", "There is no route data to process.", 0, 102);
                return;
            }
            this.appRunning = true;
            // When option flag 2 is set, the stage-only, expiry-warning and daily-refresh checks
            // are all skipped.
            if (!APP.settingsManager.options.hasFlag(2)) {
                if (APP.licStageOnly) {
                    showRestrictedModeWarning();
                    return;
                }
                // Fewer than 4 days left triggers a warning. Below 0 it is forced on every resume.
                // Otherwise it appears whenever the stored warning day differs from today.
                if (APP.licenseState == 49 && APP.licenseStatus < 4) {
                    if (APP.debugTraceEnabled) {
                        Log.d("vmsMDex", "licenseWarningDisplayedToday");
                    }
                    if (APP.licenseStatus < 0) {
                        Log.w("vmsMDex", "licenseWarningDisplayedToday.DAYS_REMAINING<1.force-warning");
                        showLicenseWarning();
                        return;
                    }
                    int warningDay = APP.prefs.getInt("license_warning_displayed", 0);
                    if (DayCounter.getCurrentDay() != warningDay) {
                        showLicenseWarning();
                        return;
                    }
                }
                // The licence is refreshed at most once per day. Each new day allows up to 3
                // attempts per instance. A refresh that cannot start sets the count to 3, so the
                // next resume marks retries exhausted. From then on this instance stops trying,
                // and it warns only when fewer than 1 day remains.
                int statusDay = APP.prefs.getInt(getString(2131755013), 0);
                if (DayCounter.getCurrentDay() != statusDay && !this.connectRetriesExhausted) {
                    int retries = this.connectRetryCount;
                    if (retries < 3) {
                        this.connectRetryCount = retries + 1;
                        if (!tryRefreshLicense(true)) {
                            this.connectRetryCount = 3;
                        } else {
                            dismissDialog();
                        }
                    } else {
                        Log.w("vmsMDex", "resumeApp - max connect retry");
                        this.connectRetriesExhausted = true;
                        if (APP.licenseStatus < 1) {
                            showLicenseWarning();
                            return;
                        }
                    }
                }
            }
        } else {
            Log.d("vmsMDex", "resumeApp.!APP_STARTED");
        }
        if (!this.appRunning) {
            Log.d("vmsMDex", "resumeApp.!APP_IS_RUNNING");
            return;
        }
        if (debugLogging) {
            Log.d("vmsMDex", "updateLicenseIcon:" + APP.licenseStatus);
        }
        if (APP.lastActivityMode == 1) {
            if (debugLogging) {
                Log.i("vmsMDex", "updateLicenseIcon.ignored");
            }
        } else if (this.dexMenuItem != null) {
            // The licence icon has three states: more than 3 days left, 1 to 3 days, or 0 and
            // below.
            runOnUiThread(new MDexTestResultRunnable(this, APP.licenseStatus > 3 ? 2131230869 : APP.licenseStatus > 0 ? 2131230871 : 2131230870, 1));
        } else if (debugLogging) {
            Log.w("vmsMDex", "updateLicenseIcon menu not inflated at this time");
        }
        int commsMode = APP.prefs.getInt("comms_mode", 0);
        boolean unpaired;
        // APP.lastLicenseDay holds the comms mode that is currently running. It is -1 when none
        // has been started, and the new mode is stored in it below. A Bluetooth (3) or BLE (4)
        // mode flagged as unpaired is rebuilt even when the mode is unchanged.
        if (commsMode == APP.lastLicenseDay) {
            if (commsMode == 3) {
                unpaired = APP.prefs.getBoolean("BT_UNPAIRED", false);
            } else if (commsMode == 4) {
                unpaired = APP.prefs.getBoolean("BLE_UNPAIRED", false);
            } else {
                unpaired = false;
            }
        } else {
            unpaired = false;
        }
        int currentMode = APP.lastLicenseDay;
        if (commsMode == currentMode && !unpaired) {
            // When the mode is unchanged, only mode 1 reconnects, and only when connectionState is
            // not 3. Other modes just refresh the adapter icon.
            if (APP.licenseCounter == 1 && APP.connectionState != 3) {
                Log.d("vmsMDex", "updateDexComms.no change > connectUSB");
                Log.d("vmsMDex", "connectUSB");
                DeviceLink deviceLink = APP.deviceStore;
                if (deviceLink != null) {
                    deviceLink.start();
                }
                return;
            }
        } else {
            if (currentMode != -1) {
                Log.i("vmsMDex", "updateDexComms.comms mode changed");
            }
            // The previous service is closed, then there is a 200 ms pause before a new one is
            // created in its place.
            if (APP.deviceStore != null) {
                Log.d("vmsMDex", "updateDexComms.stop-service(" + APP.lastLicenseDay + ")");
                APP.deviceStore.close();
                EdiTools.sleepMs(200);
            }
            // licenseCounter and lastLicenseDay both take the new comms mode. The UsbSerialService
            // flag below is therefore false in mode 0 and true in mode 1.
            APP.licenseCounter = commsMode;
            APP.lastLicenseDay = commsMode;
            APP.screenStateA = 0;
            int newMode = APP.licenseCounter;
            // Modes 0 and 1 start their service and return before updateAdapterIcon. Mode 2 starts
            // its connection and falls through. Modes 3 and 4 only create the Bluetooth service
            // here, without starting it.
            if (newMode == 0) {
                Log.d("vmsMDex", "updateDexComms.MODE_USB.connect");
                UsbSerialService usbService = new UsbSerialService(this, APP.licenseCounter == 1);
                APP.deviceStore = usbService;
                usbService.listener = new MDexUiCallback(this, 2);
                usbService.start();
                return;
            }
            if (newMode == 1) {
                Log.d("vmsMDex", "updateDexComms.MODE_USB_SERIAL.connect");
                UsbSerialService usbSerialService = new UsbSerialService(this, APP.licenseCounter == 1);
                APP.deviceStore = usbSerialService;
                usbSerialService.listener = new MDexUiCallback(this, 3);
                usbSerialService.start();
                return;
            }
            if (newMode == 2) {
                Log.d("vmsMDex", "updateDexComms.MODE_RS232.connect");
                SerialConnection serialConnection = new SerialConnection(this);
                APP.deviceStore = serialConnection;
                serialConnection.uiHost = new MDexUiCallback(this, 4);
                serialConnection.start();
            } else if (newMode == 3) {
                Log.d("vmsMDex", "updateDexComms.MODE_BLUETOOTH");
                BluetoothService bluetoothService = new BluetoothService(this, APP.licenseCounter);
                APP.deviceStore = bluetoothService;
                bluetoothService.stateListener = new MDexUiCallback(this, 5);
            } else if (newMode == 4) {
                Log.d("vmsMDex", "updateDexComms.MODE_BTLE");
                BluetoothService bleService = new BluetoothService(this, APP.licenseCounter);
                APP.deviceStore = bleService;
                bleService.stateListener = new MDexUiCallback(this, 6);
            }
        }
        updateAdapterIcon();
    }

    public final void startDexPrint() {
        showProgressDialog("DEX PRINT", 1003, "BUSY, please wait..");
        // Printing uses the stop that is currently selected.
        NdefPrintTask ndefPrintTask = new NdefPrintTask(APP.settingsManager.state);
        ndefPrintTask.callback = new MDexUiCallback(this, 8);
        ndefPrintTask.execute(null);
    }

    public final void launchCommSettings() {
        // Comm events are bypassed while the settings screen is open. onCreate clears this flag
        // again.
        this.bypassCommEvents = true;
        Intent intent = new Intent(this, DexCommSettings.class);
        intent.putExtra("ok_to_start", true);
        this.bluetoothConnectLauncher.V(intent);
    }

    @Override
    public final void finish() {
        // appExiting is set before finishing. finishAndRemoveTask also removes the task from
        // recents.
        APP.appExiting = true;
        super.finishAndRemoveTask();
    }

    // Plays the given sound resource when sounds are enabled.
    public final void showDialogById(int i) {
        SoundManager soundManager = this.soundManager;
        if (soundManager == null || !soundManager.enabled) {
            return;
        }
        soundManager.play(i);
    }

    public final void switchFragment(ListUpdatable fragment, Bundle bundle) {
        // The fragment is replaced only when it changes. Repeating the same fragment on tab 2 just
        // refreshes the DEX button, and only when a stop is selected.
        if (fragment != this.currentFragment) {
            this.currentFragment = fragment;
            a_2 transaction = new a_2(this.detailFragment);
            ((q_2) fragment).P(bundle);
            transaction.e(R.id.content_pane, (q_2) fragment, null, 2);
            transaction.f = 4099;
            if (transaction.g) {
                throw new IllegalStateException("This transaction is already being added to the back stack");
            }
            transaction.h = false;
            transaction.q.v(transaction, false);
        } else if (fragment.getTabIndex() == 2 && APP.settingsManager.state != null) {
            updateDexButton();
        }
        displayHomeUp();
        // Showing a fragment is also a start trigger while the app has not started.
        if (this.appStarted) {
            return;
        }
        Log.d("vmsMDex", "setFragment.!APP_STARTED -> tryStartingApp");
        tryStartingApp();
    }

    @Override
    public final void onBackPressed() {
        // Back is ignored in activity mode 1. With no fragment, or on tab 1, it exits. Tab 2 exits
        // in embedded mode and otherwise returns to the route list. Tab 3 returns to the current
        // stop's invoices. Other tabs ignore back.
        if (APP.lastActivityMode == 1) {
            return;
        }
        if (this.currentFragment != null) {
            int tabIndex = this.currentFragment.getTabIndex();
            if (tabIndex != 1) {
                if (tabIndex != 2) {
                    if (tabIndex == 3) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("stop", APP.settingsManager.state);
                        switchFragment(this.commHelper, bundle);
                        return;
                    }
                    return;
                }
                if (APP.settingsManager.options.hasFlag(1 << 0 )) {
                    Log.d("vmsMDex", "onBackPressed.FRAG_INVOICES");
                    tryExit();
                    return;
                } else {
                    Bundle bundle2 = new Bundle();
                    bundle2.putParcelable("route", APP.settingsManager);
                    switchFragment(this.cableListener, bundle2);
                    return;
                }
            }
        }
        tryExit();
    }
}
