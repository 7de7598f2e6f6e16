package com.peltalia.android.VersatileDEX;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.c_2;
import androidx.fragment.app.C_2;
import androidx.fragment.app.E_2;
import androidx.fragment.app.U_2;

import base.AppDialog;
import base.BluetoothReceiver;
import base.ClickHost;
import base.TitleBar;
import bluetooth.BluetoothService;
import app.bluetooth.BooleanCallback;
import bluetooth.CommListener;
import app.bluetooth.DeviceLink;
import app.bluetooth.DeviceSettings;
import bluetooth.DexSession;
import app.bluetooth.Dialogs;
import app.bluetooth.EdiTools;
import app.bluetooth.Invoice;
import app.bluetooth.InvoiceItemFragment;
import app.bluetooth.InvoiceStateListener;
import bluetooth.LicenseInfo;
import app.bluetooth.MDexTestResultRunnable;
import app.bluetooth.MDexUiCallback;
import app.bluetooth.ResultCallback2;
import app.bluetooth.SendRequestTask;
import app.bluetooth.Stop;
import content.PermissionStatus;
import support.ActivityNavigator;
import support.PermissionChecker;
import app.ui.ActionDispatcher;
import util.AppLog;
import java.net.URLEncoder;

/**
 * Screen controller for exit checks, DEX printing, license refresh, start-up permissions and
 * Bluetooth status.
 */
public class MDex extends ClickHost implements InvoiceStateListener, E_2, BooleanCallback, ResultCallback2 {

    /**
     * Static, so the value is shared by every MDex instance.
     */
    public static boolean debugMode;
    public static boolean debugLogging;

    public static BluetoothAdapter bluetoothAdapter;

    public DexSession dexSession = null;

    public AppDialog permissionDialog = null;

    /**
     * MENU ITEMS
     */
    public MenuItem adapterIconItem = null;
    public MenuItem aboutMenuItem = null;

    public TitleBar actionBar = null;

    public InvoiceItemFragment commandSender = null;

    public CommListener commListener = null;

    public boolean appStarted = false;
    public boolean connectPending = false;
    public boolean resultsCleanupDone = false;
    public boolean activatePending = false;
    public boolean licenseRefreshRunning = false;

    public boolean awaitingHandshake = false;
    public boolean configPending = false;
    public boolean broadcastSent = false;

    public boolean appStartAttempted = false;

    public int commsErrorCount = 0;

    public String lastStatus = "";
    public String activationCode = "";

    /**
     * Launchers are registered during construction, so registration happens before the activity
     * starts.
     */
    public final c_2 activityLauncher =
            registerLauncher(new C_2(2), new MDexUiCallback(this, 9));

    public final c_2 bluetoothConnectLauncher;
    public final c_2 bluetoothLauncher2;

    public final BluetoothReceiver permissionLauncher;

    public final c_2 bluetoothLauncher =
            registerLauncher(new C_2(2), new MDexUiCallback(this, 19));

    public final void tryExit() {
        // A running handshake always takes precedence: the user must confirm the abort before
        // anything else is checked.
        if (awaitingHandshake) {
            Dialogs.showCodedDialog(this, "DEX BUSY", "Abort process and Exit?", 6, 102);
            return;
        }
        // Pending stops are looked for only when licenseAttempts is 0. Any other value exits
        // without the warning.
        if (APP.licenseAttempts == 0) {
            DeviceSettings dm = APP.settingsManager;
            if (dm != null) {
                boolean hasPending = false;
                for (Stop stop : dm.entries) {
                    if (stop.hasPendingInvoices()) {
                        hasPending = true;
                        Log.w("vmsMDex", "tryExit.hasPending");
                        break;
                    }
                }
                if (hasPending) {
                    String message;
                    String title;
                    // Option 1 only changes the wording: invoices versus stops.
                    if (APP.settingsManager.options.isEnabled(1)) {
                        title = "UNCLOSED INVOICES EXIST";
                        message = "You have unclosed invoices pending.<br><br>Do you still wish to exit?";
                    } else {
                        title = "INCOMPLETE STOPS EXIST";
                        message = "You have incomplete stops pending.<br><br>Do you still wish to exit?";
                    }
                    showDialogById(2131689474);
                    Log.d("vmsMDex", "tryExit.show pending warning");
                    Dialogs.showCodedDialog(this, title, message, 6, 122);
                    return;
                }
            }
        }
        exitApp();
    }

    public final void tryPrintDex() {
        final String def = "";
        String printerId = APP.prefs.getString("BTP_BDA", def);
        configPending = true;
        // Any stored value shorter than 17 characters, including the empty default, counts as no
        // printer set up. configPending is already true on this path.
        if (printerId.length() < 17) {
            Log.e("vmsMDex", "tryPrintDEX.printer not setup");
            Dialogs.showCodedDialog(this, "PRINTER ERROR",
                    "A printer has not been setup<br><br>Select Ok to setup a printer now...",
                    5,
                    131);
            return;
        }
        if (APP.profileStore == null) {
            APP.profileStore = new BluetoothService(this, 5);
        }
        // The listener is replaced on every call, so only the latest MDex instance receives state
        // changes.
        APP.profileStore.stateListener = new ActionDispatcher(27, this);
        // Printing starts here only when the link is already connected. Otherwise the buffer is
        // cleared and nothing is printed in this call.
        if (!(APP.profileStore.isConnected())) {
            APP.profileStore.clearBuffer();
        } else {
            startDexPrint();
        }
    }

    public final boolean tryRefreshLicense(boolean silently) {
        String productCode = APP.productCode;
        String licenseExtra = APP.licenseExtra;
        String accountId = LicenseInfo.getAccountId(this, productCode, licenseExtra);
        String vurl = null;
        // Account ids shorter than 8 characters are treated as absent, and no URL is built.
        if (accountId == null || accountId.length() < 8) {
            Log.e("vmsVLS", "createUpdateUrl.NO_ACCT_ID");
        } else {
            String deviceInfo = LicenseInfo.getDeviceInfo(productCode, licenseExtra);
            if (deviceInfo == null || deviceInfo.length() < 1) {
                Log.e("vmsVLS", "createUpdateUrl.NO_DEVICE_INFO");
            } else {
                String deviceName = APP.prefs.getString(getString(2131755015), "");
                try {
                    // registration query: 1,account,device,name[,extra]
                    String reg = "1," + accountId + "," + deviceInfo + "," + deviceName;
                    if (licenseExtra != null && licenseExtra.length() > 0) {
                        reg = reg + "," + licenseExtra;
                    }
                    // The query is URL-encoded as a whole, so the commas become %2C and spaces
                    // become '+'. For example, "1,ACCT1234,DEV9,Van 2" is sent as
                    // "reg=1%2CACCT1234%2CDEV9%2CVan+2".
                    vurl = "reg=" + URLEncoder.encode(reg, "UTF-8");
                    Log.d("vmsVLS", "createUpdateUrl.exit");
                } catch (Exception e) {
                    AppLog.logException(e, new StringBuilder("createUpdateUrl.Exception: "), "vmsVLS");
                }
            }
        }
        // The URL check comes before the running guard, so a missing account or device id resets
        // licenseState and licenseStatus even while another refresh is in flight.
        if (vurl == null || vurl.isEmpty()) {
            Log.e("vmsMDex", "tryRefreshLicense.vls-create-url.null!");
            APP.licenseState = 41;
            APP.licenseStatus = 0;
            return false;
        }
        if (licenseRefreshRunning) {
            return false;
        }
        // This method does not clear the flag after sending. Until something else clears it, later
        // calls return false without sending.
        licenseRefreshRunning = true;
        if (EdiTools.hasNetworkConnection(this)) {
            Log.d("vmsMDex", "tryRefreshLicense.network available");
            if (!silently) {
                showProgressDialog("License Refresh in progress...",
                        0,
                        "(please wait)");
            }
            SendRequestTask task = new SendRequestTask(silently);
            task.callback = new MDexUiCallback(this, 7);
            task.send(vurl);
            return true;
        }
        Log.e("vmsMDex", "tryRefreshLicense. NO CONNECTION");
        if (!silently) {
            showLicenseRefreshFailed("Unable to refresh license." +
                    "<br><br>-no internet access-" +
                    "<br><br>Please check that the device can successfully access the internet.");
        } else {
            // Only the silent path clears the running flag here. In mode 1 the app exits after
            // marking licenseAttempts as 100.
            licenseRefreshRunning = false;
            if (APP.lastActivityMode == 1) {
                APP.licenseAttempts = 100;
                exitApp();
            }
        }
        return false;
    }


    @Override
    public final boolean supportShouldUpRecreateTask(Intent targetIntent) {
        Log.w("vmsMDex", "supportShouldUpRecreateTask");
        return ActivityNavigator.shouldUpRecreateTask(this, targetIntent);
    }

    public final void tryStartingApp() {
        Log.d("vmsMDex", "tryStartingApp");
        if (APP.lastActivityMode == 1 || APP.lastActivityMode == 4) {
            return;
        }
        if (APP.debugTraceEnabled) Log.d("vmsTools", "hasStorageReadPermission?");
        // Storage permissions are checked only below Android Q. Read is checked before write, and
        // a missing one returns early, so start-up needs another call once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (APP.debugTraceEnabled) Log.d("vmsTools", "hasStorageReadPermission.>=Q.ok");
        } else {
            if (APP.debugTraceEnabled) Log.d("vmsTools", "hasStorageWritePermission.>=M.checking..");
            String pr = Manifest.permission.READ_EXTERNAL_STORAGE;
            if (PermissionStatus.check(this, pr) != 0) {
                Log.d("vmsMDex", "askPermissionStorageRead");
                if (PermissionChecker.shouldShowRationale(this, pr)) {
                    Log.d("vmsMDex", "displayReasonForPermissionStorageReadRequest");
                    dismissPermissionDialog();
                    permissionDialog = Dialogs.showDialog(this,
                            "PERMISSION REQUIRED",
                            "VersatileDEX needs permission to READ data.",
                            "Ok",
                            "Deny",
                            31,
                            true);
                } else {
                    Log.d("vmsMDex", "askPermissionStorageRead->requestPermissions...");
                    // appStartAttempted is set only when the system request is made, not when the
                    // rationale dialog is shown.
                    appStartAttempted = true;
                    EdiTools.requestPermission(this, pr, 31);
                }
                return;
            }
        }
        if (APP.debugTraceEnabled) Log.d("vmsTools", "hasStorageWritePermission?");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (APP.debugTraceEnabled) Log.d("vmsTools", "hasStorageWritePermission.>=Q.ok");
        } else {
            if (APP.debugTraceEnabled) Log.d("vmsTools", "hasStorageWritePermission.>=M.checking..");
            String pr = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (PermissionStatus.check(this, pr) != 0) {
                Log.d("vmsMDex", "askPermissionStorageWrite");
                if (PermissionChecker.shouldShowRationale(this, pr)) {
                    Log.d("vmsMDex", "displayReasonForPermissionStorageWriteRequest");
                    dismissPermissionDialog();
                    permissionDialog = Dialogs.showDialog(this,
                            "PERMISSION REQUIRED",
                            "VersatileDEX needs permission to WRITE data.",
                            "Ok",
                            "Deny",
                            30,
                            true);
                } else {
                    if (APP.debugTraceEnabled)
                        Log.d("vmsMDex", "askPermissionStorageWrite->requestPermissions...");
                    appStartAttempted = true;
                    EdiTools.requestPermission(this, pr, 30);
                }
                return;
            }
        }
        // Nothing happens until the DEX session has loaded. The one-time start block is guarded by
        // appStarted, but resumeApp runs on every call.
        if (dexSession != null && dexSession.loaded) {
            if (!appStarted) {
                Log.d("vmsMDex", "startThisActivity.go");
                appStarted = true;
                if (APP.lastActivityMode != 1) {
                    setRunningState(true);
                }
                if (APP.lastActivityMode == 4) {
                    return;
                }
                if (activatePending) {
                    activatePending = false;
                    Log.d("vmsMDex", "startThisActivity.STARTACTIVATION");
                    String activation = getIntent().getStringExtra("activation");
                    // An activation extra that is absent or shorter than 29 characters ends the
                    // app instead of starting activation.
                    if (activation != null && activation.length() >= 29) {
                        checkAccessKey(activation);
                        return;
                    }
                    Log.e("vmsMDex", "startThisActivity.failed!");
                    exitApp();
                    return;
                }
                // The results file is deleted at most once per instance, and only when option 1 is
                // enabled.
                if (!resultsCleanupDone) {
                    resultsCleanupDone = true;
                    if (APP.settingsManager.options.isEnabled(1))
                        deleteResultsFile();
                }
            }
            resumeApp();
        }
    }

    public final void autoAcceptRxAdjustments() {
        Log.d("vmsMDex", "autoAcceptRxAdjustments");
        boolean hasRXPL = false;
        for (Invoice invoice : APP.settingsManager.state.lines) {
            // Only invoices with status 2 and adjustment 1 or 2 trigger a send. With none, the app
            // exits if everything is closed.
            if (invoice.status == 2 && (invoice.adjustment == 1 || invoice.adjustment == 2)) {
                hasRXPL = true;
            }
        }
        if (hasRXPL) {
            // Flag 19 makes the user confirm before sending. Otherwise the send follows after a
            // 200 ms sleep on the calling thread.
            if (APP.settingsManager.state.flags.isEnabled(19)) {
                showDialogById(2131689474);
                Log.d("vmsMDex", "autoAcceptRxAdjustments.show PAUSED message");
                Dialogs.showDialog(this,
                        "DEX AUTO SEND PAUSED",
                        "Press 'Proceed' when the receiver is ready to RECV data...",
                        "Proceed",
                        "Cancel",
                        108,
                        false);
            } else {
                EdiTools.sleepMs(200);
                sendDxs();
            }
        } else {
            exitIfAllClosed();
        }
    }

    public final void updateAdapterIcon() {
        int devLevel;
        DeviceLink link = APP.deviceStore;
        if (link != null) {
            APP.screenStateC = link.available();
        } else {
            // Without a device link the state is forced to 1, so the icon shows as not connected.
            // Only state 3 counts as connected.
            APP.screenStateC = 1;
        }
        if (adapterIconItem != null) {
            boolean connected = APP.screenStateC == 3;
            // licenseCounter of 3 or more selects the first icon pair.
            if (APP.licenseCounter >= 3) {
                devLevel = connected ? 2131230808 : 2131230809;
            } else {
                devLevel = connected ? 2131230931 : 2131230932;
            }
            int finalDevLevel = devLevel;
            // The icon is set on the UI thread, so this method may be called from any thread.
            runOnUiThread(new MDexTestResultRunnable(this, finalDevLevel, 0));
        } else {
            Log.w("vmsMDex", "updateAdapterIcon - menu not inflated at this time");
        }
        // The DEX button is refreshed even when the menu is not inflated yet.
        updateDexButton();
    }

    public final void connectBT() {
        Log.d("vmsMDex", "connectBT");
        if (APP.deviceStore != null) {
            String name;
            // Only exactly 3 reads BT_NAME; every other value, including values above 3, reads
            // BLE_NAME.
            if (APP.licenseCounter == 3) {
                name = APP.prefs.getString("BT_NAME", "");
            } else {
                name = APP.prefs.getString("BLE_NAME", "");
            }
            if (name.isEmpty()) {
                name = "Bluetooth device";
            }
            // Names starting with "DX3" get the LED blink instructions, and all others get the
            // generic power-on hint.
            String txt = name.startsWith("DX3")
                    ? U_2.d(AppLog.concat("<br>Make sure the '", name,
                    "' is open and that the Blue LED double-blinks every 5 seconds..."),
                    "<br><br>(if LED does not blink, close/open...)<br>")
                    : AppLog.concat("<br>Make sure the '", name, "' is ready and powered ON<br>");
            // Any earlier message is dismissed first, so messageDialog refers to one dialog at a
            // time.
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialog(this,
                    "CONNECT BLUETOOTH DEVICE",
                    txt,
                    5,
                    109);
        } else {
            Log.e("vmsMDex", "connectBT.APP.COMM.null");
        }
    }

    public final void updateAppNameLogo() {
        if (debugLogging) Log.d("vmsMDex", "updateAppNameLogo");
        // Mode 4 leaves the title and logo unchanged. APP.startCount is passed as the image
        // resource id.
        if (APP.lastActivityMode != 4) {
            final TextView b = findViewById(R.id.appTitle);
            b.setText(APP.appName);
            ImageView imageView = findViewById(R.id.appImage);
            imageView.setImageResource(APP.startCount);
        }
    }
}
