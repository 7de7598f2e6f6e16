package com.peltalia.android.VersatileDEX;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.C_2;
import androidx.fragment.app.E_2;
import androidx.fragment.app.H_2;

import app.bluetooth.BooleanCallback;
import app.bluetooth.Charge;
import app.bluetooth.CommListener;
import app.bluetooth.CrcTable;
import app.bluetooth.DeviceInfo;
import app.bluetooth.DexSendTask;
import app.bluetooth.Dialogs;
import app.bluetooth.EdiTools;
import app.bluetooth.Invoice;
import app.bluetooth.InvoiceItemFragment;
import app.bluetooth.InvoiceListFragment;
import app.bluetooth.InvoiceStateListener;
import app.bluetooth.ListUpdatable;
import app.bluetooth.MDexUiCallback;
import app.bluetooth.MDexUiTask;
import app.bluetooth.ProgressDialog;
import app.bluetooth.ResultCallback2;
import app.bluetooth.SoundManager;
import app.bluetooth.Stop;
import app.bluetooth.StopListFragment;
import app.bluetooth.VmsItem;
import ui.AppDialog;
import ui.BluetoothReceiver;
import ui.BluetoothService;
import ui.ClickHost;
import util.AppLog;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MDex extends ClickHost implements InvoiceStateListener, E_2, BooleanCallback, ResultCallback2 {

    public static boolean debugLogging;
    public static boolean debugMode;
    public static BluetoothAdapter bluetoothAdapter;

    public ProgressBar progressBar;
    public String pendingKey = null;
    public ProgressDialog progressDialog = null;
    public SoundManager dexSession = null;
    public AppDialog alertDialog = null;
    public AppDialog permissionDialog = null;
    public AppDialog alertDialog2 = null;
    public MenuItem dexMenuItem = null;
    public MenuItem adapterIconItem = null;
    public MenuItem aboutMenuItem = null;
    public BluetoothService actionBar = null;
    public H_2 detailFragment = null;
    public InvoiceListFragment commHelper = null;
    public StopListFragment cableListener = null;
    public InvoiceItemFragment commandSender = null;
    public ListUpdatable currentFragment = null;
    public CommListener commListener = null;

    public boolean appStarted = false;
    public boolean appRunning = false;
    public boolean activityRunning = false;
    public boolean connectPending = false;
    public boolean transmissionPending = false;
    public boolean transmissionQueued = false;
    public boolean btConnecting = false;
    public boolean bypassCommEvents = false;
    public boolean configPending = false;
    public boolean activatePending = false;
    public boolean browsePressed = false;
    public boolean restartPending = false;
    public boolean simulationApplied = false;
    public boolean dexTestMode = false;
    public boolean awaitingPermission = false;
    public boolean r2rPending = false;
    public boolean awaitingHandshake = false;
    public boolean dataChanged = false;
    public boolean connectionLost = false;
    public boolean broadcastSent = false;
    public boolean appStartAttempted = false;
    public boolean idMismatchRetried = false;
    public boolean connectRetriesExhausted = false;

    public int retryCount = 0;
    public int commsErrorCount = 0;
    public int connectRetryCount = 0;
    public int serviceBound = 0;

    public String lastStatus = "";
    public String activationCode = "";
    public String activationSecret = "";

    public boolean activationOptIn = false;

    public final ActivityResultLauncher activityLauncher = registerForActivityResult(
            new C_2(2),
            new MDexUiCallback(this, 9));
    public final ActivityResultLauncher aboutResultLauncher = registerForActivityResult(
            new C_2(2),
            new MDexUiCallback(this, 18));
    public final ActivityResultLauncher bluetoothLauncher = registerForActivityResult(
            new C_2(2),
            new MDexUiCallback(this, 19));
    public final ActivityResultLauncher adjustmentsLauncher = registerForActivityResult(
            new C_2(2),
            new MDexUiCallback(this, 20));
    public final ActivityResultLauncher cameraLauncher;
    public final ActivityResultLauncher activationLauncher;
    public final ActivityResultLauncher bluetoothConnectLauncher;
    public final ActivityResultLauncher enableBtLauncher;
    public final ActivityResultLauncher intentLauncher;
    public final ActivityResultLauncher bluetoothLauncher2;
    public final BluetoothReceiver permissionLauncher;

    public MDex() {
        // registered without keeping the launcher
        registerForActivityResult(new C_2(2), new MDexUiCallback(this, 21));
        cameraLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 22));
        activationLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 23));
        bluetoothConnectLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 24));
        enableBtLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 0));
        intentLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 1));
        bluetoothLauncher2 = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 14));
        permissionLauncher = new BluetoothReceiver(2, this);
    }

    public static String getBluetoothAddress() {
        final String bdaKey = APP.licenseCounter == 4 ? "BLE_BDA" : "BT_BDA";
        final String addr = APP.prefs.getString(bdaKey, "");
        return addr;
    }

    public static String getBluetoothName() {
        final String bdnKey = APP.licenseCounter == 4 ? "BLE_NAME" : "BT_NAME";
        return APP.prefs.getString(bdnKey, "");
    }

    public static String getStatusName(final int status) {
        final String retval;
        switch (status) {
            case 1: {
                retval = "SENT";
                break;
            }
            case 2: {
                retval = "RECEIVED";
                break;
            }
            case 3: {
                retval = "CLOSED";
                break;
            }
            default: {
                retval = "UNSENT";
            }
        }
        return retval;
    }

    public static void setRunningState(boolean state) {
        if (state && APP.prefs.getBoolean("running", false))
        {
            Log.e("vmsMDex", "WARNING: CLIENT PREVIOUSLY SHUTDOWN UNEXPECTEDLY");
            APP.lastLicenseDay = -1;
        }
        AppLog.putBoolean(APP.prefs, "running", state);
    }

    public static void selectInvoice(int index) {
        APP.settingsManager.state.setPosition(index);
        APP.settingsManager.config = APP.settingsManager.state.invoices.get(index);
        APP.prefs.edit().putInt("invc_pos", index).apply();
    }

    public final void deleteResultsFile() {
        File file = new File(getExternalFilesDir(null), "dex_results.txt");
        if (file.exists() && !file.delete()) {
            Log.e("vmsMDex", "deleteResultsFile" + ".delete" + ".failed!");
        }
    }

    public final void updateDexButton() {
        if (currentFragment != null) {
            if ((currentFragment.getTabIndex() == 2)) {
                final boolean enabled = APP.settingsManager.options.hasFlag(0) || APP.licenseCounter != 0 && APP.licenseCounter != 1 || APP.deviceStore != null && APP.deviceStore.isConnected();
                currentFragment.updateList(APP.settingsManager.state, enabled);
            }
        } else
            Log.w("vmsMDex", "updateDEXButton" + ".mCurrentFrag" + ".null");
    }

    public final void checkSpecialCase() {
        if (debugLogging) Log.d("vmsMDex", "specialCase-check");
        String mac = APP.prefs.getString(getString(R.string.pref_key6), "");
        if (mac.length() >= 8 && mac.equals("zm1FDvms") && APP.licenseCounter == 3) {
            final String dx = APP.prefs.getString("BT_NAME", "");
            if (dx.startsWith("DX3") && !APP.prefs.getBoolean("dx30_tmo_set", false) && !APP.prefs.getBoolean("special_case_handled", false)) {
                // process event
                APP.prefs.edit().putBoolean("special_case_handled", true).apply();
                Log.d("vmsMDex", "specialCase.event.acquired");
                if (debugLogging) Log.d("vmsMDex", "processSpecialCase");
                // the event is now marked as handled, so this call takes the regular path
                checkSpecialCase();
                if (debugLogging) Log.d("vmsMDex", "processSpecialCase.exit");
            } else {
                if (debugLogging) Log.d("vmsMDex", "specialCase-ignore");
                if (r2rPending) {
                    handleDexExchange();
                }
                else if (awaitingPermission) {
                    sendDxs();
                } else {
                    awaitingHandshake = false;
                    exitIfAllClosed();
                }
            }
        } else {
            if (debugLogging) Log.d("vmsMDex", "specialCase-ignore");

            if (r2rPending) {
                handleDexExchange();
            }
            else if (awaitingPermission) {
                sendDxs();
            } else {
                awaitingHandshake = false;
                exitIfAllClosed();
            }
        }
    }

    public final int validateLicenseKey() {
        int retval = 41;
        APP.licenseState = retval;
        APP.licenseStatus = 0;

        Log.d("vmsMDex", "validateKey");
        final boolean stageLicense = APP.prefs.getBoolean(getString(R.string.pref_key5), false);
        APP.licStageOnly = stageLicense;

        String key = APP.prefs.getString(getString(R.string.pref_key4), "");
        if (key.isEmpty()) {
            Log.e("vmsMDex", "validateKey" + ":ERR_LIC_NULL");
            retval = 41;
        } else {
            if (key.contains(",")) key = key.split(",")[1];

            String expString = "";
            String configString = "";
            String e3String = "";
            final String sKey = APP.serialNumber;
            if (sKey.length() < 1) {
                Log.e("vmsVLS", "INVALID INPUT");
                retval = 42;
            } else if (key.length() >= 1) {
                if (key.length() < 64) {
                    Log.e("vmsVLS", "parseKeyElements" + ".INVALID KEY");
                    retval = 43;
                } else {
                    final String decrypted = Dialogs.decrypt(sKey, key);
                    if (!decrypted.contains(sKey)) {
                        Log.w("vmsVLS", "parseKeyElements" + "!SN-MATCH");
                        retval = 40;
                    } else {
                        final String[] sa = decrypted.split("-");
                        final int length = sa.length;
                        if (length < 4) {
                            Log.w("vmsVLS", "INVALID LICENSE KEY [SEGS:" + length + "]");
                            retval = 43;
                        } else {
                            if (sKey.equals(sa[1])) {
                                expString = sa[0];
                                configString = sa[2];
                                e3String = sa[3];
                                retval = 0;
                            } else {
                                Log.w("vmsVLS", "INVALID LICENSE KEY [SN2]");
                                retval = 43;
                            }
                        }
                    }
                }
            } else {
                Log.e("vmsVLS", "parseKeyElements" + ".key is null");
            }

            if (retval == 0) {
                final int alLen = expString.length();
                if (alLen < 8) {
                    Log.e("vmsMDex", "INVALID LICENSE KEY [AL:" + alLen + "]");
                    retval = 43;
                } else {
                    final int cfgLen = configString.length();
                    if (cfgLen < 8) {
                        Log.e("vmsMDex", "INVALID LICENSE KEY [CL:" + cfgLen + "]");
                        retval = 43;
                    } else {
                        final int e3Len = e3String.length();
                        if (e3Len < 12) {
                            Log.e("vmsMDex", "INVALID LICENSE KEY [EL:" + e3Len + "]");
                            retval = 43;
                        } else {
                            if (APP.prefsDirty || !APP.prefsLoaded) {
                                Log.d("vmsMDex", "updateCfgBits()");
                                // extract config bits from license spec
                                final long cfgBits = Integer.parseInt(configString, 16);
                                final long lastCfgBits = APP.prefs.getLong("CFG_BITS", 0);
                                APP.settingsManager.options.flagBits = cfgBits;

                                // check existence of lastCfgBits first
                                if (lastCfgBits == 0) {
                                    Log.d("vmsMDex", "updateCfgBits" + ".initializing-1st-time");
                                    APP.prefs.edit().putLong("CFG_BITS", cfgBits).putInt("force_update_code", 214).apply();
                                    APP.updateUserPrefs(true);
                                } else {
                                    // process update using existing lastCfgBits
                                    final long mask = 1L << 15;
                                    final boolean flagSet = (mask & cfgBits) != 0;
                                    if (flagSet) {
                                        Log.d("vmsMDex", "updateCfgBits" + ".ForceUpdateSettings" + " is set");

                                        // check code
                                        if (APP.prefs.getInt("force_update_code", 0) == 214) {
                                            Log.d("vmsMDex", "updateCfgBits" + ".normal-update");
                                            APP.updateUserPrefs(false);
                                        } else {
                                            Log.w("vmsMDex", "updateCfgBits" + ".ForceUpdateSettings" + ".version_code-changed");
                                            Log.d("vmsMDex", "updateCfgBits" + ".forceUpdate!");
                                            APP.updateUserPrefs(true);

                                            // apply updated config bits to each record
                                            for (final Stop record : APP.settingsManager.entries) {
                                                record.details.flagBits = cfgBits;
                                            }

                                            // re-stamp pref
                                            APP.prefs.edit().putInt("force_update_code", 214).apply();
                                        }
                                    } else {
                                        Log.d("vmsMDex", "updateCfgBits" + ".normal-update");
                                        APP.updateUserPrefs(false);
                                    }
                                }

                                APP.appName = APP.settingsManager.options.hasFlag(7) ? "DEX" : "VersatileDEX";
                                APP.startCount = APP.settingsManager.options.hasFlag(7) ? 0 : 2131623936;
                                APP.prefsLoaded = true;
                                {
                                    final long cfgBits1 = APP.settingsManager.options.flagBits;
                                    if (debugLogging)
                                        Log.d("vmsMDex", "updateRouteCfgOptions" + ".RTE" + ".Cfg:" + EdiTools.toBinaryString(cfgBits1));
                                    if (APP.settingsManager != null) {
                                        if (APP.settingsManager.state != null) {
                                            if (debugLogging)
                                                Log.d("vmsMDex", "updateRouteCfgOptions" + ".currentStop");
                                            APP.settingsManager.state.details.flagBits = cfgBits1;
                                        }
                                    } else {
                                        Log.e("vmsMDex", "updateRouteCfgOptions" + ".RTE" + " is null!");
                                    }
                                }
                                APP.prefsDirty = false;
                            } // end of updating routeCfg

                            final int td = CrcTable.currentDay();
                            final int xs = Integer.parseInt(e3String.substring(0, 4), 16);
                            final int leased_to = Integer.parseInt(e3String.substring(4, 8), 16);
                            final int hard_lock_dt = Integer.parseInt(e3String.substring(8), 16);
                            if (td < xs) {
                                Log.e("vmsMDex", "INVALID LICENSE KEY OR DATE");
                                Log.i("vmsMDex", "td:" + td + ", xs:" + xs);
                                retval = 44;
                            } else {
                                if (leased_to > 0) {
                                    APP.licenseStatus = leased_to - td;
                                    Log.d("vmsMDex", "LEASED:" + APP.licenseStatus);
                                    if (td > leased_to) {
                                        Log.e("vmsMDex", "LICENSE SESSION EXPIRED");
                                        return 45;
                                    }
                                } else {
                                    Log.d("vmsMDex", "!LEASED");
                                    if (APP.settingsManager.options.hasFlag(2)) {
                                        APP.licenseStatus = 255;
                                    }
                                }

                                if (hard_lock_dt > 0) {
                                    if (td > hard_lock_dt) {
                                        Log.e("vmsMDex", "PAST EXPIRED DATE [" + td + ":" + hard_lock_dt + "]");
                                        APP.licenseStatus = 0;
                                        return 46;
                                    } else {
                                        if (leased_to > 0) {
                                            if (APP.licenseStatus <= 0) {
                                                APP.licenseStatus = hard_lock_dt - td;
                                            }
                                        }
                                    }
                                }

                                APP.prefs.edit().putBoolean(getString(R.string.provisioned), true).apply();
                                Log.d("vmsMDex", "validateKey" + ".exit:" + APP.licenseStatus);
                                retval = 49;
                            }
                        }
                    }
                }
            } else {
                AppLog.logValue("validateKey.failed:", retval, "vmsMDex");
            }
        }
        return retval;
    }

    public final void handleDexExchange() {
        if (APP.settingsManager.options.hasFlag(0)) {
            try {
                boolean adjusted = false;
                for (final Invoice loadStop : APP.settingsManager.state.invoices) {
                    if (loadStop.status == 1) {
                        // increment status
                        loadStop.status = 2;

                        if (simulationApplied) {
                            loadStop.status = 3;
                            adjusted = false;
                        } else {
                            simulationApplied = true;
                            loadStop.feedType = 2;
                            loadStop.modified = true;
                            loadStop.refresh();

                            // simulate quantity change
                            final VmsItem item = loadStop.items.get(0);
                            int qty = item.quantity;
                            final List<DeviceInfo> cmds = item.adjustments;
                            if (qty > 1) {
                                final DeviceInfo command = new DeviceInfo();
                                command.type = 2;
                                command.setItemCode(item.itemCode);
                                command.oldValue = item.getQuantityText();
                                command.newValue = "" + (--qty);
                                cmds.add(command);
                                Dialogs.logResult(this, loadStop.invoiceNumber, "ADJ_QTY " + command.itemCode + " " + command.oldValue + "  " + command.newValue, true, true, APP.settingsManager.options.hasFlag(1));
                            }

                            // change price
                            final DeviceInfo command = new DeviceInfo();
                            command.type = 3;
                            command.setItemCode(item.itemCode);
                            command.oldValue = String.format(Locale.US, "%.4f", item.unitPrice * item.priceFactor);
                            command.newValue = "4.2500";
                            cmds.add(command);
                            Dialogs.logResult(this, loadStop.invoiceNumber, "ADJ_PRICE " + command.itemCode + " " + command.oldValue + "  " + command.newValue, true, true, APP.settingsManager.options.hasFlag(1));

                            // add discount (item)
                            Charge charge = new Charge();
                            charge.type = 1;
                            charge.setItemCode(item.itemCode);
                            charge.setCode("3");
                            charge.setAmount(-0.1);
                            item.allowances.add(charge);
                            Dialogs.logResult(this, loadStop.invoiceNumber, "ALLOWANCE " + charge.getDescription() + "  " + charge.codes[1], true, true, APP.settingsManager.options.hasFlag(1));

                            // adjust next item
                            if (loadStop.items.size() > 1) {
                                final VmsItem item2 = loadStop.items.get(1);
                                qty = item2.quantity;
                                if (qty > 1) {
                                    final DeviceInfo command2 = new DeviceInfo();
                                    command2.type = 2;
                                    command2.setItemCode(item2.itemCode);
                                    command2.oldValue = item2.getQuantityText();
                                    command2.newValue = "" + (--qty);
                                    item2.adjustments.add(command2);
                                    Dialogs.logResult(this, loadStop.invoiceNumber, "ADJ_QTY " + command2.itemCode + " " + command2.oldValue + "  " + command2.newValue, true, true, APP.settingsManager.options.hasFlag(1));
                                }

                                // add allowance
                                charge = new Charge();
                                charge.setItemCode(item2.itemCode);
                                charge.type = 1;
                                charge.setCode("3");
                                charge.setAmount(-0.1);
                                item2.allowances.add(charge);
                                Dialogs.logResult(this, loadStop.invoiceNumber, "ALLOWANCE " + charge.getDescription() + "  " + charge.codes[1], true, true, APP.settingsManager.options.hasFlag(1));
                            }

                            // clear invoice level allowances and charges before adding new ones
                            loadStop.charges.clear();

                            Dialogs.logResult(this, loadStop.invoiceNumber, "ADJ_INVC_KILL_PREVIOUS_ALLOW_CHG", true, true, APP.settingsManager.options.hasFlag(1));
                            // add invc allowance
                            charge = new Charge();
                            charge.type = 1;
                            charge.setCode("499");
                            charge.isCharge = Integer.parseInt(charge.codes[1]) > 499;
                            charge.setAmount(-1.23);
                            loadStop.charges.add(charge);
                            Dialogs.logResult(this, loadStop.invoiceNumber, "INVC_ALLOWANCE " + charge.getDescription() + "  " + charge.codes[1], true, true, APP.settingsManager.options.hasFlag(1));

                            // add invc charge
                            charge = new Charge();
                            charge.type = 1;
                            charge.setCode("999");
                            charge.isCharge = Integer.parseInt(charge.codes[1]) > 499;
                            charge.setAmount(1.0);
                            loadStop.charges.add(charge);
                            Dialogs.logResult(this, loadStop.invoiceNumber, "INVC_CHARGE " + charge.getDescription() + "  " + charge.codes[1], true, true, APP.settingsManager.options.hasFlag(1));

                            // close invc
                            loadStop.close();
                            adjusted = true;
                        }
                    } else {
                        adjusted = false;
                    }
                }

                simulateComms("Simulating comms with DEX server (RX)...", false, adjusted);
            } catch (final Exception e) {
                AppLog.logException(e, new StringBuilder("dex_recv.EXCEPTION: "), "vmsMDex");
                awaitingHandshake = false;
                hideProgressDlg();
                AppLog.logException(e, new StringBuilder("EXCEPTION: "), "dex_recv");
                APP.licenseAttempts = 999;
                exitIfAllClosed();
            }
        } else {

            if (warnLowBattery()) return;

            runOnUiThread(new MDexUiTask(this, 1));

            Log.d("vmsMDex", "HNDSHK.RCV." + APP.appVersionB + "," + APP.userId);
            Log.d("vmsMDex", "HNDSHK.RCV.CUST:" + APP.settingsManager.state.contact.name + ", NUM:" + APP.settingsManager.state.contact.number + ", DUNS:" + APP.settingsManager.state.contact.duns + ", COMMID:" + APP.settingsManager.state.contact.commId + ", LOCID:" + APP.settingsManager.state.contact.locationId);

            awaitingHandshake = true;

            final DexSendTask sendTask = new DexSendTask(APP.settingsManager.state, false);
            sendTask.listener = new MDexUiCallback(this, 12);
            sendTask.execute(null);
        }
    }

    public final boolean checkDateEntry(final String password) {
        boolean retval = false;
        if (password == null || password.length() != 4) {
            EdiTools.showToast(this, "access denied - invalid entry", false);
        } else {
            // get current date
            final Date date = new Date();
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // Calendar.MONTH is zero based
            final int cm = cal.get(Calendar.MONTH) + 1;
            final int cd = cal.get(Calendar.DATE);

            boolean monthMatch = true;
            boolean dayMatch = true;

            final int pm = Integer.parseInt(password.substring(0, 2));
            final int pd = Integer.parseInt(password.substring(2, 4));

            if (pm != cm) monthMatch = false;
            if (pd != cd) dayMatch = false;

            if (monthMatch && dayMatch) retval = true;
        }

        return retval;
    }
}
