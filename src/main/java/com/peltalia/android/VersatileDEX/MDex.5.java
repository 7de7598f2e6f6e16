package com.peltalia.android.VersatileDEX;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.C_2;
import androidx.fragment.app.E_2;
import androidx.fragment.app.U_2;

import ui.AppDialog;
import ui.ClickHost;
import ui.BluetoothReceiver;
import java.io.IOException;
import java.net.URLEncoder;
import util.AppLog;
import app.bluetooth.Dialogs;
import app.bluetooth.MDexUiCallback;
import app.bluetooth.BtDevice;
import app.bluetooth.ReadSettingsTask;
import app.bluetooth.DeviceSettings;
import app.bluetooth.SendRequestTask;
import app.bluetooth.ServerTestTask;
import app.bluetooth.ResultCallback2;
import app.bluetooth.InvoiceItemFragment;
import app.bluetooth.StopListFragment;
import app.bluetooth.ListUpdatable;
import app.bluetooth.InvoiceStateListener;
import app.bluetooth.EdiTools;
import app.bluetooth.BooleanCallback;
import app.bluetooth.Invoice;
import app.bluetooth.CrcTable;

/**
 * Activity for the main DEX screen. Dialog answers from every prompt come back through
 * deliverResult, keyed by the request id that opened them.
 */
public class MDex extends ClickHost implements InvoiceStateListener, E_2, BooleanCallback, ResultCallback2 {

    private static final String TAG = "vmsMDex";

    /**
     * Static, so these flags are shared by every instance.
     */
    public static boolean debugMode = false;
    public static boolean debugLogging = false;
    public AppDialog alertDialog = null;
    public AppDialog alertDialog2 = null;

    public MenuItem dexMenuItem = null;
    public MenuItem adapterIconItem = null;
    public MenuItem aboutMenuItem = null;

    public StopListFragment cableListener = null;
    public InvoiceItemFragment commandSender = null;
    public ListUpdatable currentFragment = null;
    public BtDevice commListener = null;
    public boolean appStarted = false;
    public boolean appRunning = false;
    public boolean activityRunning = false;
    public boolean connectPending = false;
    public boolean btConnecting = false;
    public boolean bypassCommEvents = false;
    public boolean refreshFailedShowing = false;
    public boolean connectionLost = false;

    public boolean dataChanged = false;
    public boolean printDeclined = false;
    public boolean broadcastSent = false;
    public boolean permissionRequested = false;
    public boolean idMismatchRetried = false;
    public int retryCount = 0;
    /**
     * Read in case 133 as the invoice status before a manual change. Negative values suppress the
     * change log.
     */
    public int oldInvoiceStatus = 0;
    // action to resume once bluetooth has been enabled
    public int pendingAction = 0;
    public int connectRetryCount = 0;
    public String lastStatus = "";

    public static BluetoothAdapter bluetoothAdapter = null;


    /**
     * AndroidX requires registerForActivityResult before the activity is started, so launchers are
     * created as fields. The MDexUiCallback number tells the shared callback which launcher
     * returned.
     */
    public final ActivityResultLauncher activityLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 9));

    public final ActivityResultLauncher aboutResultLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 18));

    public final ActivityResultLauncher activityLogLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 19));

    /**
     * Declared final without a value, so every constructor must assign it exactly once.
     */
    public final ActivityResultLauncher insertCableLauncher;

    public final ActivityResultLauncher settingsLauncher;

    public final ActivityResultLauncher printerSetupLauncher;

    public final ActivityResultLauncher licenseLauncher;

    public final BluetoothReceiver permissionLauncher;

    public final void insertDexCable() {
        Log.d(TAG, "insertDexCable");
        // The adapter is only touched when licenseCounter is 3 or more, because && stops at a
        // false first test. Lower comm modes never dereference the static bluetoothAdapter, so it
        // may still be null for them.
        boolean needsBt = APP.licenseCounter >= 3 && !bluetoothAdapter.isEnabled();

        if (needsBt) {
            // Mode 3 or 4 with the adapter off: the cable screen waits for Bluetooth to be
            // enabled.
            this.pendingAction = 3;
            enableBluetooth();
            return;
        }

        Intent intent = new Intent(this, (Class<?>) InsertCable.class);
        intent.putExtra("ok_to_start", true);
        intent.putExtra("comms_mode", APP.licenseCounter);
        this.insertCableLauncher.launch(intent);
    }

    public final void showLicenseRefreshFailed(String errorMsg) {
        dismissDialog();
        String detail = "";
        if (errorMsg != null) {
            // detail stays empty for a null or empty message. Otherwise the message is joined with
            // line breaks before and after.
            detail = errorMsg.isEmpty() ? "" : AppLog.joinParts("<br>", errorMsg, "<br><br>");
        }

        showDialogById(2131689474);

        // Code 0x7b is 123. Closing this dialog therefore lands in case 123 of deliverResult,
        // which clears refreshFailedShowing and resumes the app.
        AppDialog dlg = Dialogs.showCodedDialog(this, "LICENSE REFRESH FAILED", detail, 0, 0x7b);
        this.alertDialog = dlg;
    }

    public final void showLicenseWarning() {
        dismissDialog();

        boolean expired = APP.licenseStatus < 0;
        String msg;
        int iconRes;

        if (expired) {
            if (APP.licStageOnly) {
                msg = "DEX Client license is in <b>STAGE</b> mode, and not activated";
            } else {
                msg = "DEX Client license has <b>EXPIRED</b>";
            }
            iconRes = 2131230828;
        } else {
            msg = "DEX Client license will expire in " + APP.licenseStatus + " day";
            // "s" is added only above 1, so 1 reads "1 day" and 0 reads "0 day".
            if (APP.licenseStatus > 1) {
                msg = U_2.d(msg, "s");
            }
            iconRes = 2131230937;
        }

        // Records the current CRC under license_warning_displayed each time this warning is built.
        int crc = CrcTable.currentCrc();
        APP.prefs.edit().putInt("license_warning_displayed", crc).apply();

        if (APP.licStageOnly) {
            msg = U_2.d(msg, "<br><br>Press <b>Ok</b> to ACTIVATE license now");
        } else {
            msg = U_2.d(msg, "<br><br>Press <b>Ok</b> to REFRESH license now");
        }

        int layoutId = expired ? 2131689472 : 2131689474;
        showDialogById(layoutId);

        // Code 0x77 is 119, so Ok on this warning lands in case 119 and calls
        // tryRefreshLicense(false).
        AppDialog dlg = Dialogs.showCodedDialogWithIcon(this, "WARNING", msg, 5, 0x77, iconRes);
        this.alertDialog = dlg;
    }

    public final void onFragmentReady(int activeFragId, Menu menu) {
        boolean resumeAfter = false;
        if (APP.screenStateD != activeFragId) {
            // The app resumes only when the screen changes into fragment 2 from a different one. A
            // repeated call for fragment 2 just refreshes the title and menu items.
            resumeAfter = (activeFragId == 2);
        }

        // The new id is stored before the switch, so ids 1 and unknown ids are recorded even
        // though they change nothing on screen.
        APP.screenStateD = activeFragId;
        TextView tv = (TextView) findViewById(R.id.TextView1);

        switch (activeFragId) {
            case 1:
            default:
                break;
            case 2:
                if (tv != null) {
                    tv.setText(APP.appName);
                } else {
                    Log.w(TAG, "onFragmentReady.FRAG_INVOICES.tv is null");
                }
                if (menu != null) {
                    // Menu items are cached only for fragment 2. A null menu keeps whatever items
                    // were cached before.
                    this.dexMenuItem = menu.findItem(R.id.menuitem_dex);
                    this.adapterIconItem = menu.findItem(R.id.menuitem_adapter);
                    this.aboutMenuItem = menu.findItem(R.id.menuitem_about_mdex);
                    break;
                } else {
                    Log.e(TAG, "onFragmentReady.null menu");
                    break;
                }
            case 3:
                if (tv != null) {
                    tv.setText(2131755080);
                    break;
                } else {
                    Log.w(TAG, "onFragmentReady.FRAG_ITEMS.tv is null");
                    break;
                }
        }

        if (resumeAfter) {
            resumeApp();
        }
    }

    public final void openAbout() {
        Intent intent = new Intent(this, (Class<?>) About.class);
        intent.putExtra("dbg_enabled", APP.settingsManager.flags.isDebugEnabled());
        intent.putExtra(getString(2131755008), APP.deviceId);
        // Raised with every launch of the About or log screens (see case 120).
        this.bypassCommEvents = true;
        this.aboutResultLauncher.launch(intent);
    }

    @Override
    public final void deliverResult(int requestId, int resultCode, int option, String detail) {
        dismissDialog();

        switch (requestId) {
            case 30:
                if (resultCode == 0) {
                    this.permissionRequested = true;
                    // Permission request codes equal the case ids that ask for them: 0x1e is 30,
                    // 0x1f is 31.
                    EdiTools.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 0x1e);
                } else {
                    Log.e(TAG, "REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE.default.user chose DENY!");
                    exitApp();
                }
                break;

            case 31:
                if (resultCode == 0) {
                    this.permissionRequested = true;
                    EdiTools.requestPermission(this, "android.permission.READ_EXTERNAL_STORAGE", 0x1f);
                } else {
                    Log.e(TAG, "REQUEST_PERMISSION_READ_EXTERNAL_STORAGE.default.user chose DENY!");
                    exitApp();
                }
                break;

            case 200:
                Log.d(TAG, "LICENSE_ACTIVATION.");
                break;

            case 100:
                if (resultCode == 0) {
                    Log.d(TAG, "RETRY_SEND.OK");
                    if (APP.deviceStore.isConnected()) {
                        sendDxs();
                    } else {
                        tryConnectAndDEX();
                    }
                } else {
                    Log.d(TAG, "RETRY_SEND.CANCEL");
                }
                break;

            case 101:
                if (resultCode == 0) {
                    if (APP.deviceStore.isConnected()) {
                        handleDexExchange();
                    } else {
                        tryConnectAndDEX();
                    }
                }
                break;

            case 102:
                exitApp();
                break;

            case 103:
                // licenseAttempts is set to 200 whether the app is started fresh or resumed.
                APP.licenseAttempts = 200;
                if (!this.appStarted) {
                    Log.d(TAG, "onDlgResponse.NOT_CERTIFIED.!APP_STARTED -> tryStartingApp");
                    tryStartingApp();
                } else {
                    resumeApp();
                }
                break;

            case 104:
                if (resultCode == 0) {
                    launchCommSettings();
                } else {
                    hideProgressDlg();
                }
                break;

            case 105:
                if (resultCode == 0) {
                    Log.d(TAG, "changeInvoiceState.OK");
                    APP.killMessage();
                    // Code 0x85 is 133. Only the answer to this second "Are you sure?" dialog
                    // applies the status change, in case 133.
                    APP.messageDialog = Dialogs.showCodedDialog(this, "CONFIRM CHANGE", "Are you sure?", 5, 0x85);
                }
                break;

            case 106:
                if (resultCode == 0) {
                    launchCommSettings();
                }
                break;

            case 107:
                sendHandshake();
                break;

            case 108:
                if (resultCode == 0) {
                    sendDxs();
                }
                break;

            case 109:
                if (resultCode == 0) {
                    if (!APP.licenseChecked) {
                        // pendingAction is set to this request id before each detour (enabling
                        // Bluetooth or asking for a permission), so the connect can be picked up
                        // again at this case afterwards.
                        this.pendingAction = 109;
                        enableBluetooth();
                        return;
                    }

                    boolean hasPermission;

                    // API 31 (Android 12) and later need BLUETOOTH_CONNECT at runtime. Older
                    // releases are checked for ACCESS_FINE_LOCATION instead. Either way, a missing
                    // permission stops the connect here and requests it first.
                    if (Build.VERSION.SDK_INT >= 31) {
                        hasPermission = EdiTools.hasPermission(this, "android.permission.BLUETOOTH_CONNECT");
                        if (!hasPermission) {
                            Log.w(TAG, "CONNECT_BLUETOOTH.OS12.permission required");
                            this.pendingAction = 109;
                            // The BLUETOOTH_CONNECT request uses 0x20 (32) and the location
                            // request uses 0x22 (34).
                            EdiTools.requestPermission(this, "android.permission.BLUETOOTH_CONNECT", 0x20);
                            return;
                        }
                    } else {
                        hasPermission = EdiTools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
                        if (!hasPermission) {
                            Log.w(TAG, "CONNECT_BLUETOOTH.ACCESS_FINE_LOCATION required");
                            this.pendingAction = 109;
                            EdiTools.requestPermission(this, "android.permission.ACCESS_FINE_LOCATION", 0x22);
                            return;
                        }
                    }

                    String connMsg = "establishing BT connection:\n" + getBluetoothName()
                            + " [" + getBluetoothAddress() + "]\n";
                    showProgressDialog("CONNECTING BT", 1001, connMsg + "(please wait...)");
                    // btConnecting is raised before prepareConnection and startConnection run, so
                    // the flag is already set when connection events come in.
                    this.btConnecting = true;
                    APP.deviceStore.prepareConnection();
                    APP.deviceStore.startConnection();
                } else {
                    Log.i(TAG, "CONNECT_BLUETOOTH->hideProgressDlg");
                    hideProgressDlg();
                }
                break;

            case 110:
                Log.d(TAG, "SERIAL_TESTS:" + resultCode);
                if (resultCode == 0) {
                    switch (option) {
                        case 0:
                            if (APP.deviceStore == null) {
                                return;
                            }

                            String nameUpper = APP.appName.toUpperCase();

                            if (!APP.deviceStore.isConnected()) {
                                String connType;
                                // Comm mode labels are 2 = SERIAL, 3 = BLUETOOTH, 4 = BLUETOOTH LE
                                // and anything else = USB-CABLE. The same mapping is repeated for
                                // option 1, so the two must be kept in step.
                                switch (APP.licenseCounter) {
                                    case 2:
                                        connType = "SERIAL";
                                        break;
                                    case 3:
                                    case 4:
                                        if (APP.licenseCounter == 4) {
                                            connType = "BLUETOOTH LE";
                                        } else {
                                            connType = "BLUETOOTH";
                                        }
                                        break;
                                    default:
                                        connType = "USB-CABLE";
                                        break;
                                }

                                APP.killMessage();
                                APP.messageDialog = Dialogs.showSimpleDialog(this,
                                        connType.concat(" NOT CONNECTED"),
                                        getString(2131755076));
                                showDialogById(2131689474);
                                return;
                            }

                            try {
                                Log.d(TAG, "testSerial.sending..");
                                // getBytes() with no argument encodes with the platform default
                                // charset.
                                APP.deviceStore.sendBytes(nameUpper.getBytes());
                                showDialogById(2131689474);
                                EdiTools.showToast(this, "data sent", false);
                            } catch (IOException e) {
                                Log.e(TAG, "testSerial.IOException:" + e.getMessage());
                                String errMsg = getString(2131755077);
                                showDialogById(2131689474);
                                APP.killMessage();
                                APP.messageDialog = Dialogs.showCodedDialogWithIcon(this,
                                        " ERROR DETECTED", errMsg, 0, 0, 2131230828);
                                return;
                            }
                            return;

                        case 1:
                            if (APP.deviceStore.isConnected()) {
                                showProgressDialog("DEX SERVER TEST", 0, "waiting for server response...");

                                ServerTestTask srvTest = new ServerTestTask();
                                srvTest.state = 0;
                                srvTest.listener = new MDexUiCallback(this, 4);
                                srvTest.execute(null);
                                return;
                            }

                            String connType1;
                            switch (APP.licenseCounter) {
                                case 2:
                                    connType1 = "SERIAL";
                                    break;
                                case 3:
                                case 4:
                                    if (APP.licenseCounter == 4) {
                                        connType1 = "BLUETOOTH LE";
                                    } else {
                                        connType1 = "BLUETOOTH";
                                    }
                                    break;
                                default:
                                    connType1 = "USB-CABLE";
                                    break;
                            }

                            APP.killMessage();
                            APP.messageDialog = Dialogs.showSimpleDialog(this,
                                    connType1.concat(" NOT CONNECTED"),
                                    getString(2131755076));
                            showDialogById(2131689474);
                            return;

                        case 2:
                            break;
                        default:
                            Log.w(TAG, "optionalSerialTests.OK.default");
                            return;
                    }

                    // Option 2 reaches this point: in mode 3 a device whose name starts with "DX3"
                    // has its settings read, other mode-3 devices only get a status toast, and
                    // modes other than 3 and 4 show nothing.
                    if (APP.licenseCounter == 3) {
                        if (!getBluetoothName().startsWith("DX3")) {
                            Toast.makeText(this,
                                    AppLog.beginWith(getBluetoothName(), " [").append(APP.deviceStore.getStatusText()).append("]").toString(), 1).show();
                        } else {
                            String devName = getBluetoothName();
                            this.commListener = new BtDevice();
                            this.commListener.name = devName;
                            this.commListener.address = "";
                            this.commListener.details = "";
                            this.commListener.state = 0;
                            // connectedAt is 0 when btsock_connected was never stored.
                            long connectedAt = APP.prefs.getLong("btsock_connected", 0L);
                            // Blocks the calling thread for 500 ms before the settings read is
                            // started.
                            EdiTools.sleepMs(500);
                            ReadSettingsTask settingsTask = new ReadSettingsTask(this, devName, connectedAt);
                            settingsTask.listener = new MDexUiCallback(this, 17);
                            settingsTask.execute(null);
                        }
                    } else if (APP.licenseCounter == 4) {
                        String devName = getBluetoothName();
                        int battery = APP.deviceStore.getBatteryLevel();

                        // Battery is appended only when above 0, giving for example "name,
                        // BATTERY: 85 %". Zero or a negative reading leaves it out.
                        if (battery > 0) {
                            devName = devName + ", BATTERY: " + battery + " %";
                        }

                        String specialName = APP.deviceStore.getDeviceName();
                        if (specialName != null && !specialName.isEmpty()) {
                            devName = devName + ", " + specialName;
                        }

                        Toast.makeText(this, devName, 1).show();
                    }
                }
                break;

            case 111:
                if (resultCode == 0) {
                    switch (option) {
                        case 0:
                            tryRefreshLicense(false);
                            break;
                        case 1:
                            checkAccessKey(null);
                            break;
                        case 2:
                            promptRemoveLicense();
                            break;
                    }
                } else {
                    resumeApp();
                }
                break;

            case 112:
                if (resultCode == 0) {
                    switch (option) {
                        case 0:
                            checkAccessKey(null);
                            break;
                        case 1:
                            promptRemoveLicense();
                            break;
                        default:
                            break;
                    }
                } else {
                    // On cancel licenseAttempts is written before exitApp, as in the other license
                    // menus (92, 93 or 44).
                    APP.licenseAttempts = 92;
                    exitApp();
                }
                break;

            case 113:
                switch (resultCode) {
                    case 0:
                        Log.d(TAG, "INVALID_LICENSE.user selected Ok");
                        checkAccessKey(null);
                        break;
                    // resultCode 3 is the cancel answer here. Other non-zero codes are only logged
                    // and leave the app as it is.
                    case 3:
                        Log.d(TAG, "INVALID_LICENSE.user cancelled");
                        APP.licenseAttempts = 92;
                        exitApp();
                        break;
                    default:
                        Log.e(TAG, "INVALID_LICENSE.default?");
                        break;
                }
                break;

            case 114:
                if (resultCode == 0) {
                    tryRefreshLicense(false);
                } else {
                    APP.licenseAttempts = 44;
                    exitApp();
                }
                break;

            case 115:
                if (resultCode == 0) {
                    switch (option) {
                        case 0:
                            Log.d(TAG, "EXPIRED_LICENSE.user selected Refresh License");
                            tryRefreshLicense(false);
                            break;
                        case 1:
                            Log.d(TAG, "EXPIRED_LICENSE.user selected Edit License account");
                            checkAccessKey(null);
                            break;
                        case 2:
                            Log.d(TAG, "EXPIRED_LICENSE.user selected Deactivate License");
                            promptRemoveLicense();
                            break;
                    }
                } else {
                    APP.licenseAttempts = 92;
                    exitApp();
                }
                break;

            case 116:
                if (resultCode == 0) {
                    Log.d(TAG, "tryUnregisterLicense");
                    if (EdiTools.hasNetworkConnection(this)) {
                        String deviceId = APP.deviceId;
                        String acctId = CrcTable.accountPart(this, deviceId, null);
                        String url = null;

                        if (acctId == null) {
                            Log.e("vmsVLS", "createDeleteUrl.NO_ACCT_ID");
                        } else {
                            String devPart = CrcTable.devicePart(deviceId, null);
                            if (devPart == null) {
                                Log.e("vmsVLS", "createDeleteUrl.NO_DEVICE_INFO");
                            } else {
                                try {
                                    String payload = "6," + acctId + "," + devPart;
                                    // The payload is URL-encoded as UTF-8 and sent as the reg
                                    // parameter. For account "A1" and device part "D 2" the
                                    // payload "6,A1,D 2" becomes "reg=6%2CA1%2CD+2", since
                                    // URLEncoder turns a comma into %2C and a space into +.
                                    url = "reg=" + URLEncoder.encode(payload, "UTF-8");
                                } catch (Exception ex) {
                                    StringBuilder sb = new StringBuilder("createDeleteUrl.Exception: ");
                                    AppLog.logException(ex, sb, "vmsVLS");
                                }
                            }
                        }

                        // A missing account id, a missing device part or an encoding failure
                        // leaves url null. Then no request is sent and no dialog is shown; only a
                        // log line records it.
                        if (url != null) {
                            SendRequestTask reqTask = new SendRequestTask(false);
                            reqTask.listener = new MDexUiCallback(this, 16);
                            reqTask.execute(url);
                        }
                    } else {
                        showDialogById(2131689474);
                        Dialogs.showSimpleDialog(this,
                                "Server unreachable",
                                "Please verify that a valid connection to the internet can be made");
                    }
                } else {
                    Log.d(TAG, "MANUAL_UNREG.cancel");
                    resumeApp();
                }
                break;

            case 117:
                if (resultCode == 0) {
                    tryExit();
                } else {
                    resumeApp();
                }
                break;

            case 118:
                if (resultCode == 0) {
                    switch (option) {
                        case 0:
                            launchCommSettings();
                            break;
                        case 1:
                            checkAccessKey(null);
                            break;
                        case 2:
                            promptRemoveLicense();
                            break;
                        case 3:
                            openAbout();
                            break;
                        case 4:
                            tryRefreshLicense(false);
                            break;
                        default:
                            APP.licenseAttempts = 93;
                            exitApp();
                            break;
                    }
                } else {
                    APP.licenseAttempts = 93;
                    exitApp();
                }
                break;

            case 119:
                if (resultCode == 0) {
                    tryRefreshLicense(false);
                }
                break;

            case 120:
                if (resultCode == 0) {
                    Intent logIntent = new Intent(this, ViewActivityLog.class);
                    this.activityLogLauncher.launch(logIntent);
                    this.bypassCommEvents = true;
                } else {
                    finalCleanup();
                }
                break;

            case 122:
                if (resultCode != 0) {
                    return;
                }
                Log.w(TAG, "EXIT_PROMPT.user selected OK");

                int exitReason = 95;
                // Exit reason is 95 when settings flag 1 is set, otherwise 0. A non-zero
                // resultCode returns before anything changes.
                if (!APP.settingsManager.flags.isSet(1)) {
                    exitReason = 0;
                }

                APP.licenseAttempts = exitReason;
                exitApp();
                break;

            case 123:
                this.refreshFailedShowing = false;
                resumeApp();
                break;

            case 124:
                if (resultCode == 0) {
                    this.permissionRequested = true;
                    EdiTools.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 0x1e);
                } else {
                    Log.e(TAG, "STORAGE_PERMISSION.default.user chose DENY");
                    exitApp();
                }
                break;

            case 125:
                // alertDialog2 is closed and cleared before finish.
                if (this.alertDialog2 != null) {
                    this.alertDialog2.dismiss();
                    this.alertDialog2 = null;
                }
                if (APP.debugTraceEnabled) {
                    Log.d(TAG, "finalExit->finish");
                }
                this.finish();
                break;

            case 127:
                if (resultCode == 0 && detail != null) {
                    if (checkDateEntry(detail)) {
                        APP.killMessage();
                        showDialogById(2131689472);
                        // Code 116 sends the answer to case 116, which performs the unregistration
                        // only on Ok.
                        APP.messageDialog = Dialogs.showCodedDialogWithIcon(this,
                                "REMOVE CLIENT LICENSE",
                                "Manually unregistering a device license will automatically enforce a 3 day LOCK-OUT before it can be re-licensed - you will not be able to DEX for 3 days.<br><br>Choose 'Ok' to continue with un-registration, or 'Cancel' to exit this operation.",
                                5, 116, 2131230937);
                    } else {
                        Log.w(TAG, "onDlgResponse.GET_UNREG_PWD.INVALID-ENTRY");
                        EdiTools.showToast(this, "invalid entry - access denied", false);
                        // Waits one second after the toast before resuming.
                        EdiTools.sleepMs(1000);
                        resumeApp();
                    }
                } else {
                    Log.w(TAG, "onDlgResponse.GET_UNREG_PWD.IGNORE");
                    resumeApp();
                }
                break;

            case 128:
                this.commListener = null;
                break;

            case 129:
                if (resultCode == 0 && detail != null) {
                    // Both password answers use the same checkDateEntry test. A null detail counts
                    // as no entry.
                    if (checkDateEntry(detail)) {
                        startActivation(null);
                    } else {
                        Log.w(TAG, "onDlgResponse.GET_ACTIVATION_PWD.INVALID-ENTRY");
                        EdiTools.showToast(this, "invalid entry - access denied", false);
                        // A rejected entry resumes the app only while no license is saved.
                        if (!APP.licenseSaved) {
                            resumeApp();
                        }
                    }
                } else {
                    Log.w(TAG, "onDlgResponse.GET_ACTIVATION_PWD.IGNORE");
                    resumeApp();
                }
                break;

            case 130:
                if (resultCode == 0) {
                    Log.d(TAG, "PRINT_DEX_DETAIL.user=OK");
                    tryPrintDex();
                } else {
                    Log.w(TAG, "PRINT_DEX_DETAIL.default");
                    // printDeclined is set before exitApp so the decline is already recorded
                    // during exit.
                    this.printDeclined = true;
                    exitApp();
                }
                break;

            case 131:
                Log.w(TAG, "onDlgResponse.SETUP_PRINTER");
                if (resultCode == 0) {
                    Intent setupIntent = new Intent(this, PrinterSetup.class);
                    setupIntent.putExtra("ok_to_start", true);
                    // Printer setup always passes comms_mode 5, unlike insertDexCable, which
                    // passes licenseCounter.
                    setupIntent.putExtra("comms_mode", 5);
                    this.printerSetupLauncher.launch(setupIntent);
                } else {
                    Log.w(TAG, "SETUP_PRINTER.default");
                    this.printDeclined = true;
                    exitApp();
                }
                break;

            case 132:
                Log.d(TAG, "HANDLE_KIOSK_MODE");
                // The flag is cleared before onResume is called directly, so that resume sees it
                // as false.
                APP.prefs.edit().putBoolean("mdex_pd_showing", false).apply();
                onResume();
                break;

            case 133:
                if (resultCode == 0) {
                    Log.d(TAG, "STATUS_CHANGE_CONFIRMATION.OK");

                    // Statuses 0 and 3 toggle into each other with no choice asked, and going back
                    // to 0 also clears subStatus. Only other statuses use option: 0 resets to 0
                    // with subStatus cleared, 1 sets 3, and anything else leaves the invoice
                    // unchanged.
                    Invoice cur = APP.settingsManager.invoice;
                    int status = cur.status;
                    if (status == 0) {
                        cur.status = 3;
                    } else if (status == 3) {
                        cur.status = 0;
                        cur.subStatus = 0;
                    } else {
                        switch (option) {
                            case 0:
                                if (debugLogging) {
                                    Log.d(TAG, "changeInvoiceState.OK.arg1=0(unsent)");
                                }
                                Invoice inv = APP.settingsManager.invoice;
                                inv.status = 0;
                                inv.subStatus = 0;
                                break;
                            case 1:
                                if (debugLogging) {
                                    Log.d(TAG, "changeInvoiceState.OK.arg1=1(closed)");
                                }
                                APP.settingsManager.invoice.status = 3;
                                break;
                            default:
                                if (debugLogging) {
                                    Log.d(TAG, "changeInvoiceState.OK.arg1=default");
                                }
                                break;
                        }
                    }

                    // The session state is set after every confirmed change: 0 when the session is
                    // valid, otherwise 2.
                    if (APP.settingsManager.session.isValid()) {
                        APP.settingsManager.session.state = 0;
                    } else {
                        APP.settingsManager.session.state = 2;
                    }

                    // oldInvoiceStatus is read here, so it must hold the status from before this
                    // change. A negative value skips the log entry, and the logResult flag is true
                    // whenever the old status was not 0.
                    int oldStatus = this.oldInvoiceStatus;
                    if (oldStatus >= 0) {
                        String logDetail = AppLog.beginWith("INVOICE_STATUS_MANUALLY_CHANGED ".concat(statusName(oldStatus)), " ").append(statusName(APP.settingsManager.invoice.status)).toString();
                        DeviceSettings app = APP.settingsManager;
                        Dialogs.logResult(this, app.invoice.name, logDetail, this.oldInvoiceStatus != 0, false, app.flags.isSet(1));
                    }

                    updateDexButton();
                }
                break;

            case 134:
                if (resultCode == 0) {
                    EdiTools.requestPermission(this, "android.permission.READ_PHONE_STATE", 0x23);
                } else {
                    Log.e(TAG, "PHONE_STATE_PERMISSION.default.user chose DENY");
                    exitApp();
                }
                break;
        }
    }

}
