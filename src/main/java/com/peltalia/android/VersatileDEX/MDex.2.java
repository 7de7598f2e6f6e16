package com.peltalia.android.VersatileDEX;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.activity.result.c_2;
import androidx.fragment.app.C_2;
import androidx.fragment.app.E_2;
import androidx.fragment.app.U_2;

import compat.ParcelUtil;
import ui.AppDialog;
import ui.BluetoothService;
import ui.ClickHost;
import util.AppLog;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.bluetooth.BackgroundCommTask;
import app.bluetooth.BooleanCallback;
import app.bluetooth.CrcTable;
import app.bluetooth.DeviceInfo;
import dex.DexPanel;
import app.bluetooth.DexSendTask;
import app.bluetooth.Dialogs;
import app.bluetooth.EdiTools;
import app.bluetooth.FlagSet;
import app.bluetooth.Invoice;
import app.bluetooth.InvoiceItemFragment;
import app.bluetooth.InvoiceListFragment;
import app.bluetooth.InvoiceStateListener;
import app.bluetooth.ListUpdatable;
import app.bluetooth.MDexUiCallback;
import app.bluetooth.MDexUiTask;
import app.bluetooth.ParseCompletion;
import app.bluetooth.ResultCallback2;
import app.bluetooth.SoundManager;
import app.bluetooth.Stop;
import app.bluetooth.VmsItem;

/**
 * Main screen of the DEX client: builds and sends DXS data, shows invoice
 * adjustments and handles the results of the screens it starts.
 */
public class MDex extends ClickHost
    implements InvoiceStateListener, E_2,
        BooleanCallback, ResultCallback2 {

    public static boolean debugLogging;
    // Set while the final cleanup runs, to block a second cleanup
    public static boolean debugMode;
    public SoundManager dexSession = null;
    public AppDialog alertDialog = null;
    public AppDialog permissionDialog = null;
    public AppDialog diagnosticDialog = null;
    public MenuItem dexMenuItem = null;
    public MenuItem diagnosticMenuItem = null;
    public BluetoothService actionBar = null;
    public InvoiceListFragment commHelper = null;
    public InvoiceItemFragment commandSender = null;
    public ListUpdatable currentFragment = null;
    public DexPanel dexPanel = null;
    public boolean connectRetriesExhausted = false;
    public boolean appStarted = false;
    public boolean appRunning = false;
    public boolean activityRunning = false;
    public boolean connectPending = false;
    public boolean resumeRequested = false;
    public boolean stopsLoaded = false;
    public boolean btConnecting = false;
    public boolean bypassCommEvents = false;
    public boolean permissionRequested = false;
    public boolean settingsChanged = false;
    public boolean dexTestMode = false;
    public boolean awaitingPermission = false;
    public boolean awaitingHandshake = false;
    public boolean dataChanged = false;
    public boolean connectionLost = false;
    /**
     * Set by handleActivityResult to the follow-up step. Mostly this is the request code itself
     * (3, 12, 17 to 20), 14 to 16 for activation outcomes and 1 after Bluetooth was refused.
     */
    public int retryCount = 0;
    /**
     * Read and reset to 0 when Bluetooth enabling succeeds. 3 means insert the cable next and 109
     * means connect.
     */
    public int errorCount = 0;
    public String lastStatus = "";
    public String activationSecret = "";
    /**
     * Launchers are registered as field initializers because androidx requires registration before
     * the activity reaches STARTED.
     */
    public final c_2 activityLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 9));
    public final c_2 bluetoothConnectLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 18));
    public final c_2 adjustmentsLauncher = registerForActivityResult(new C_2(2), new MDexUiCallback(this, 20));
    public final c_2 activationLauncher;
    public final c_2 aboutResultLauncher;

    public final void sendDxs() {
        awaitingPermission = false;
        int errorCode = 0;
    build: {
            Stop stop = APP.settingsManager.state;
            if (stop == null) {
                Log.e("vmsEDI", "createDXS.stop.null!");
                errorCode = 56;
            } else {
                FlagSet details = stop.details;
                EdiTools.debugEnabled = details.isFlag30();
                // Clears the stored last error before building, so the report below shows no
                // message left over from an earlier run.
                APP.prefs.edit().putString("dxs_last_error", "").apply();
                // Control number and transcript restart for every build, so each DXS starts from
                // the same numbering and an empty buffer.
                EdiTools.controlNumber = 1000;
                EdiTools.transcript = new StringBuilder();
                List invoices = stop.invoices;
                try {
                    if (invoices.isEmpty()) {
                        errorCode = 27;
                    } else {
                        // Header line. Locale.US keeps the digits ASCII, and %06d zero-pads the
                        // port, e.g. port 42 becomes "000042". The last field is 'T' when detail
                        // flag 31 is set, otherwise 'P'.
                        EdiTools.updateCrc(0,
                            String.format(Locale.US,
                                "DXS*%s*DX*%06dUCS*%d*%s*%c",
                                APP.settingsManager.info.senderId, Integer.valueOf(stop.port),
                                Integer.valueOf(stop.completedCount), stop.contact.commId,
                                Character.valueOf(details.hasFlag(31) ? 'T' : 'P')));

                        // Counts only the invoices a transaction set was written for. Stages 1 and
                        // 3 are skipped by the continue and do not add to the count written in the
                        // DXE trailer.
                        int count = 0;
                        Iterator iterator = invoices.iterator();
                        while (iterator.hasNext()) {
                            Invoice invoice = (Invoice) iterator.next();
                            int stage = invoice.stage;
                            if (stage == 0) {
                                errorCode = EdiTools.createSt894(invoice, stop);
                            } else if (stage == 2) {
                                errorCode = EdiTools.createSt895(invoice, stop);
                            } else if (stage == 1 || stage == 3) {
                                continue;
                            }

                            if (errorCode != 0) {
                                // The first nonzero code leaves the whole build block. The trailer
                                // is not written, stop.notes is not replaced and completedCount
                                // does not advance.
                                break build;
                            }

                            ++count;
                        }

                        Locale locale = Locale.US;
                        // The post-increment puts the current completedCount in the trailer, then
                        // advances the stop's counter. With completedCount 5, header and trailer
                        // both carry 5 and the stop holds 6 afterwards. This only happens on a run
                        // with no error.
                        EdiTools.updateCrc(0, "DXE*" + stop.completedCount++ + "*" + count);
                        stop.notes = new StringBuilder(EdiTools.transcript.toString());
                        if (EdiTools.transcript == null) Log.e("vmsEDI", "sb_dxs.null");
                        if (stop.notes == null) Log.e("vmsEDI", "stop.sb_data.null");
                    }
                } catch (Exception e) {
                    EdiTools.setLastError("createDXS.Exception: " + e.getMessage());
                    // Any exception during the build is reported as code 999, with its message
                    // stored as the last error.
                    errorCode = 999;
                }
            }
        }

        if (errorCode != 0) {
            // A stored error message takes precedence over the generic text for the numeric code.
            String lastError = APP.prefs.getString("dxs_last_error", "");
            if (!lastError.isEmpty()) Log.e("vmsMDex", "dex_send.".concat(lastError));
            else Log.e("vmsMDex", "dex_send:" + EdiTools.errorMessage(errorCode));
            // A code other than 0 or 95 here makes exitApp list this failure as a warning when the
            // client shuts down.
            APP.licenseAttempts = 18;
            Log.e("dex_send", "DXS ERR:" + errorCode);
            showDialogById(2131689472);
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, AppLog.appendInt(errorCode, "DXS ERR:"), lastError, 0, 102, 2131230828);
            return;
        }

        // With option flag 0 no server exchange takes place. Stage 0 invoices become 1. Stage 2
        // invoices become 1 and are marked simulated if any item has an enabled option, otherwise
        // they become 3. Their items are cleared either way.
        if (APP.settingsManager.options.hasFlag(0)) {
            // No server exchange: mark the invoices as if they had been sent
            try {
                Iterator iterator = APP.settingsManager.state.invoices.iterator();
                boolean simulated = false;
                while (iterator.hasNext()) {
                    Invoice invoice = (Invoice) iterator.next();
                    int stage = invoice.stage;
                    if (stage == 0) {
                        invoice.stage = 1;
                        continue;
                    }
                    if (stage == 2) {
                        boolean enabledFound = false;
                        Iterator itemIterator = invoice.items.iterator();
                        // Scanning stops at the first enabled option found in any item.
                        while (!enabledFound && itemIterator.hasNext()) {
                            VmsItem item = (VmsItem) itemIterator.next();
                            if (item.options.isEmpty()) {
                                continue;
                            }
                            Iterator optionIterator = item.options.iterator();
                            while (optionIterator.hasNext()) {
                                if (((DeviceInfo) optionIterator.next()).enabled) {
                                    enabledFound = true;
                                    break;
                                }
                            }
                        }
                        if (enabledFound) {
                            invoice.simulated = true;
                            invoice.stage = 1;
                            simulated = true;
                        } else {
                            invoice.stage = 3;
                        }
                        invoice.clearItems();
                    }
                }

                // Whether any invoice was simulated is passed on as hasAdjustments.
                this.simulateComms("Simulating comms with DEX server (TX)...", true, simulated);
            } catch (Exception e) {
                // A failure while simulating only clears the handshake wait; no dialog is shown.
                this.awaitingHandshake = false;
            }
        } else {
            // If the once-a-day battery warning is shown, this send is abandoned. The next attempt
            // on the same day goes ahead because the warning is not repeated.
            if (this.warnLowBattery()) {
                return;
            }

            this.sendHandshake();
        }
    }

    public final void viewAdjustments(Invoice invoice) {
        // A null invoice is ignored. The screen opens only if some item has options or ledger
        // entries, or the invoice has extras.
        if (invoice != null) {
            boolean eligible = false;
            Iterator lineItemIter = invoice.items.iterator();
            while (lineItemIter.hasNext()) {
                if (!((VmsItem) lineItemIter.next()).options.isEmpty()) {
                    eligible = true;
                    break;
                }
            }
            if (!eligible) {
                Iterator lineItemIter2 = invoice.items.iterator();
                while (lineItemIter2.hasNext()) {
                    if (!((VmsItem) lineItemIter2.next()).ledgerEntries.isEmpty()) {
                        eligible = true;
                        break;
                    }
                }
            }
            if (!eligible && invoice.extras.isEmpty()) {
                return;
            }

            Intent intent = new Intent(this, ViewItemAdjustments.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("invoice", invoice);
            intent.putExtra("bundle", bundle);
            intent.putExtra("ok_to_start", true);
            // Set before launching; every activity result clears it at the start of
            // handleActivityResult.
            this.bypassCommEvents = true;
            this.adjustmentsLauncher.V(intent);
        }
    }

    public final boolean dismissDialog() {
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
            return true;
        } else {
            return false;
        }
    }

    // Shows a low battery warning at most once a day; true if it was shown.
    public final boolean warnLowBattery() {
        if (!APP.deviceStore.isConnected()) {
            return false;
        }
        int battLevel = APP.deviceStore.getBatteryLevel();
        Log.i("vmsMDex", "warnLowBattery.check:" + battLevel);
        // A negative level is treated as unknown and never warns; only levels 0 to 19 do.
        if (battLevel >= 0 && battLevel < 20) {
            int warnBattery = APP.prefs.getInt("low_battery", 0);
            int today = CrcTable.today();
            if (warnBattery != today) {
                Log.d("vmsMDex", "warnLowBattery.!warned-today");
                // The day is stored before the dialog is shown, so later checks on the same day
                // return false even if the dialog was dismissed at once.
                APP.prefs.edit().putInt("low_battery", today).apply();
                String battMsg = APP.deviceStore.getDeviceName() + " BATTERY LOW";
                this.showDialogById(2131689474);
                APP.killMessage();
                APP.messageDialog = Dialogs.showCodedDialog(this, battMsg,
                        "Please charge as soon as possible", 0, 107);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final void dismissPermissionDialog() {
        if (APP.debugTraceEnabled) Log.d("vmsMDex", "dismissPermissionMsg");
        if (this.permissionDialog != null) {
            if (APP.debugTraceEnabled) Log.d("vmsMDex", "dismissPermissionMsg!null-dismiss...");
            this.permissionDialog.dismiss();
        }
        this.permissionDialog = null;
        if (APP.debugTraceEnabled) Log.d("vmsMDex", "dismissPermissionMsg.exit");
    }

    public final void displayHomeUp() {
        if (APP.debugTraceEnabled) Log.d("vmsMDex", "displayHomeUp");
        if (this.appStarted && this.currentFragment != null) {
            int tabIndex = this.currentFragment.getTabIndex();
            switch (tabIndex) {
                case 1:
                case 2:
                    if (this.actionBar != null) {
                        this.actionBar.setDisplayOptions(0, 4);
                        this.actionBar.setDisplayOptions(1, 1);
                        // 0 is View.VISIBLE. The view is shown on tabs 1 and 2 and hidden with
                        // View.GONE (8) on tab 3.
                        this.findViewById(2131296683).setVisibility(0);
                    } else Log.w("vmsMDex", "displayHomeUp.FRAG_INVOICES.THIS_ACTIONBAR is null");
                    break;
                case 3:
                    if (this.actionBar != null) {
                        this.actionBar.setHomeAsUpEnabled(true);
                        this.actionBar.setDisplayOptions(0, 1);
                        this.findViewById(2131296683).setVisibility(8);
                    } else Log.w("vmsMDex", "displayHomeUp.FRAG_ITEMS.THIS_ACTIONBAR is null");
                    break;
            }
        }
    }

    // Launch activation screen with optional payload.
    public final void startActivation(String payload) {
        Intent intent = new Intent(this, Activation.class);
        intent.putExtra("ok_to_start", true);
        // A null payload still starts the activation screen, just without the start_activation
        // extra.
        if (payload != null) {
            intent.putExtra("start_activation", payload);
        } else {
            Log.d("vmsMDex", "doActivation.payload.null");
        }
        this.bypassCommEvents = true;
        this.activationLauncher.V(intent);
    }

    // Starts the handshake and DEX send for the current stop.
    public final void sendHandshake() {
        if (APP.deviceStore.isConnected()) {
            this.runOnUiThread(new MDexUiTask(this, 0));
            Log.d("vmsMDex", "HNDSHK.SND." + APP.appVersionB + "," + APP.userId);
            Log.d("vmsMDex",
                    AppLog.builder(AppLog.builder(AppLog.builder(AppLog.builder("HNDSHK.SND.CUST:" + APP.settingsManager.state.contact.customer, ", NUM:").append(APP.settingsManager.state.contact.number)
                    .toString(), ", DUNS:").append(APP.settingsManager.state.contact.duns).toString(), ", COMMID:").append(APP.settingsManager.state.contact.commId).toString(),
                    ", LOCID:").append(APP.settingsManager.state.contact.locationId).toString());
            Log.d("vmsMDex", "using:" + APP.deviceStore.getDeviceName());
            // Set before the send task starts, so the wait is already flagged when its callback
            // runs.
            this.awaitingHandshake = true;
            DexSendTask sendTask = new DexSendTask(APP.settingsManager.state, true);
            sendTask.listener = new MDexUiCallback(this, 10);
            sendTask.execute(null);
        } else {
            Log.e("vmsMDex", "do_dex_send.isConnected.FALSE");
            showDialogById(2131689472);
            APP.killMessage();
            APP.messageDialog = Dialogs.showSimpleDialog(this, "DEX ERROR", "NO CONNECTED INTERFACE");
        }
    }

    // Request BT enable via system intent.
    public final void enableBluetooth() {
        Log.d("vmsMDex", "enableBluetooth");
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        this.activityLauncher.V(intent);
    }

    public final void exitApp() {
        Log.i("vmsMDex", "[DEX CLIENT SHUTDOWN REQUEST]");
        boolean hasWarnings = false;
        // Clears the cleanup guard so the finalCleanup call below is not blocked by a stale flag.
        debugMode = false;
        // Activity modes 1 and 3 skip the print prompt and the warning checks and finish directly.
        if (APP.lastActivityMode != 1 && APP.lastActivityMode != 3) {
            if (APP.settingsManager != null && APP.settingsManager.options.isFlag6()) {
                Log.d("vmsMDex", "exitApp.EnablePrintPrompt=true");
                // The print prompt appears only if printing is not yet complete, the stop has no
                // pending invoices and connectionLost is false. Cancelling printer settings sets
                // connectionLost. The return leaves the app open until the dialog is answered.
                if (!APP.prefs.getBoolean("print_complete", false)) {
                    Stop stop = APP.settingsManager.state;
                    if (stop != null && !stop.hasPendingInvoices()) {
                        if (!this.connectionLost) {
                            Log.d("vmsMDex", "exitApp.!IGNORE_PRINT_DEX.show dlg");
                            Dialogs.showCodedDialog(this, "PRINT INVOICE", "Send DEX detail to printer?", 6, 130);
                            return;
                        }
                        Log.w("vmsMDex", "exit.print-dex.ignore");
                    } else
                        Log.w("vmsMDex", "exit.print-dex.skipped due to open invoice");
                } else Log.w("vmsMDex", "exit.print-dex-complete.ignore");
            }

            String warnings = "";
            // 0 and 95 count as clean exit codes; any other value is listed as a warning.
            if (APP.licenseAttempts != 0 && APP.licenseAttempts != 95) {
                Log.e("vmsMDex", "EXIT CODE:" + APP.licenseAttempts + ", " + EdiTools.errorMessage(APP.licenseAttempts));
                warnings = EdiTools.errorMessage(APP.licenseAttempts) + "<br>";
                hasWarnings = true;
            }

            // 49 is the only license state that adds no warning.
            if (APP.licenseState != 49) {
                Log.e("vmsMDex", "LIC STS:" + APP.licenseState + ", " + EdiTools.errorMessage(APP.licenseState));
                warnings = warnings + EdiTools.errorMessage(APP.licenseState) + "<br>";
                hasWarnings = true;
            }

            // Comm failures are reported only when a failure code was also recorded.
            if (APP.screenStateB > 0 && APP.screenStateA != 0) {
                Log.e("vmsMDex", "COMM FAILURES:" + APP.screenStateB + ", " + EdiTools.errorMessage(APP.screenStateA));
                warnings = warnings + EdiTools.errorMessage(APP.screenStateA) + "<br>";
                hasWarnings = true;
            }

            // When the app is not running, warnings are dropped and the activity finishes.
            if (this.appRunning) {
                if (!hasWarnings) {
                    this.finalCleanup();
                    return;
                }

                warnings = "exit with warnings due to:<br><br>" + warnings;
                // The log prompt appears only with option flag 29. Otherwise an exit with warnings
                // falls through to finish() without finalCleanup.
                if ((APP.licenseAttempts != 95 || APP.licenseState != 0 || APP.screenStateA != 0) && APP.settingsManager.options.hasFlag(29)) {
                    Dialogs.showCodedDialog(this, "VIEW ACTIVITY LOG", U_2.d(warnings, "<br>Do you wish to view the activity detail"), 6, 120);
                    return;
                }
            }
        }

        if (APP.debugTraceEnabled) {
            Log.d("vmsMDex", "finalExit->finish");
        }

        this.finish();
    }

    public final void exitIfAllClosed() {
        // Requires option flag 1, a nonzero pendingCount from a completed exchange and no invoice
        // still pending.
        if (APP.settingsManager != null && APP.settingsManager.options.hasFlag(1) && APP.settingsManager.state != null && APP.settingsManager.state.pendingCount != 0 && !APP.settingsManager.state.hasPendingInvoices()) {
            // 2 marks that the all-closed state has been handled.
            APP.settingsManager.state.pendingCount = 2;
            if (APP.settingsManager.options.hasFlag(16)) {
                // Zeroed so the auto exit is not reported as an exit with warnings.
                APP.licenseAttempts = 0;
                Log.d("vmsMDex", "exitIfAllClosed:TRUE");
                this.exitApp();
            } else {
                this.showDialogById(2131689474);
                Log.d("vmsMDex", "exitIfAllClosed.show message");
                Dialogs.showCodedDialog(this, "ALL INVOICES CLOSED", "Select Yes to exit DEX Client...", 6, 117);
            }
        } else {
            this.showDialogById(2131689474);
            this.hideProgressDlg();
            Log.d("vmsMDex", "exitIfAllClosed.toast.success");
            EdiTools.showToast(this, "DEX status: success", false);
            if (APP.debugTraceEnabled) Log.d("vmsMDex", "exitIfAllClosed.exit");
        }

    }

    public final void simulateComms(String message, boolean isTx, boolean hasAdjustments) {
        // A nonzero pendingCount is what lets exitIfAllClosed treat the stop as finished.
        APP.settingsManager.state.pendingCount = 1;
        this.showProgressDialog(message, 0, null);
        BackgroundCommTask task = new BackgroundCommTask();
        task.completion = new ParseCompletion(this, isTx, hasAdjustments);
        task.execute(null);
    }

    public final void finalCleanup() {
        Log.i("vmsMDex", "finalCleanup");
        // The guard is reset at the end of this same call, so it only blocks a cleanup started
        // while this one is still running.
        if (!debugMode) {
            debugMode = true;
            // From 3 upward a reminder dialog is shown instead of finishing. Only one reminder
            // exists at a time, because it is skipped while diagnosticDialog is set.
            if (APP.licenseCounter >= 3) {
                Log.i("vmsMDex", "reminderBeforeExit");
                if (this.diagnosticDialog == null) {
                    String deviceName = getBluetoothName();
                    // Any name starting with "DX3" is shown as "DX30", e.g. "DX3-A" becomes
                    // "DX30".
                    if (deviceName.startsWith("DX3")) {
                        deviceName = "DX30";
                    }

                    String title = AppLog.concat("WHERE IS MY ", deviceName, "?");
                    String message = "Do not forget to take your " + deviceName + " with you...";
                    this.showDialogById(2131689474);
                    this.diagnosticDialog = Dialogs.showCodedDialog(this, title, message, 0, 125);
                }

            } else {
                if (APP.debugTraceEnabled) {
                    Log.d("vmsMDex", "finalExit->finish");
                }

                this.finish();
            }
            debugMode = false;
        } else {
            Log.e("vmsMDex", "finalCleanup.REPORT_CLEANUP_BUSY.blocked_operation");
        }
    }

    public final void openNextPendingInvoice() {
        Invoice pendingInvoice = null;
        Iterator it = APP.settingsManager.state.invoices.iterator();
        Invoice inv;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            inv = (Invoice) it.next();
            // Picks the first stage 2 invoice with subStage 2 that is not closed. Without one,
            // adjustments are auto-accepted only when detail flag 17 is set.
            if (inv.stage == 2 && inv.subStage == 2 && !inv.closed) {
                pendingInvoice = inv;
                break;
            }
        }
        if (pendingInvoice != null) {
            this.viewAdjustments(pendingInvoice);
        } else if (APP.settingsManager.state.details.isFlag17()) {
            this.autoAcceptRxAdjustments();
        }
    }

    public final void selectItem(int position, int listType) {
        // List type 1 selects a stop and 2 selects an invoice; any other type does nothing.
        if (listType != 1) {
            if (listType == 2) {
                selectInvoice(position);
                // List.get throws for a position outside the invoice list.
                APP.settingsManager.config = (Invoice) APP.settingsManager.state.invoices.get(position);
                Bundle bundle = new Bundle();
                bundle.putParcelable("invoice", APP.settingsManager.config);
                this.switchFragment(this.commandSender, bundle);
            }

        } else {
            // All entry flags are cleared first, so only the newly selected stop stays flagged.
            APP.settingsManager.clearEntryFlags();
            Stop stop = (Stop) APP.settingsManager.entries.get(position);
            // On a null entry the previous stop stays current and is what the fragment receives.
            if (stop != null) {
                APP.settingsManager.state = stop;
                stop.flagged = true;
            } else Log.w("vmsMDex", "setSelectedStop.null!!!");

            Bundle bundle = new Bundle();
            bundle.putParcelable("stop", APP.settingsManager.state);
            this.switchFragment(this.commHelper, bundle);
        }
    }

    public final void handleActivityResult(int requestCode, androidx.activity.result.a_2 result) {
        Intent intent;
        int resultCode;
        // Cleared for every result, whichever screen set it.
        if (this.bypassCommEvents) {
            this.bypassCommEvents = false;
            Log.d("vmsMDex", "handleActivityResult.BYPASS_COMM_EVENTS.clear");
        }

        intent = result.b;
        resultCode = result.a;

        switch (requestCode) {
            case 10: // edit line item
                if (resultCode != 77 || intent == null) break;
                Bundle editLineBundle = intent.getBundleExtra("bundle");
                if (editLineBundle != null) {
                    // From API 33 the bundle is read through ParcelUtil; older releases use the
                    // untyped getParcelable.
                    if (Build.VERSION.SDK_INT >= 33) {
                        APP.settingsManager.status = (VmsItem) ParcelUtil.getItem(editLineBundle);
                    } else {
                        APP.settingsManager.status = (VmsItem) editLineBundle.getParcelable("item");
                    }
                    if (APP.settingsManager.status != null) {
                        // typeCode is a 1-based item position, e.g. typeCode 3 replaces items[2].
                        APP.settingsManager.config.items.set(APP.settingsManager.status.typeCode - 1,
                                APP.settingsManager.status);
                        this.runOnUiThread(new MDexUiTask(this, 2));
                    }
                } else {
                    Log.e("vmsMDex", "EDIT_LINEITEM.bundle.null!");
                }
                break;

            case 11: // view adjustments
                if (resultCode == 77) {
                    if (intent != null) {
                        Bundle adjBundle = intent.getBundleExtra("bundle");
                        if (adjBundle != null) {
                            Invoice adjInvoice = null;
                            if (Build.VERSION.SDK_INT >= 33) {
                                adjInvoice = (Invoice) ParcelUtil.getInvoice(adjBundle);
                            } else {
                                adjInvoice = (Invoice) adjBundle.getParcelable("invoice");
                            }
                            if (adjInvoice != null) {
                                // Only the item list of the selected invoice is replaced; its
                                // other fields are kept.
                                APP.settingsManager.config.items = adjInvoice.items;
                                this.runOnUiThread(new MDexUiTask(this, 2));
                            }
                        } else {
                            Log.e("vmsMDex", "VIEW_ADJUSTMENTS.bundle.null!");
                        }
                    } else {
                        Log.w("vmsMDex", "VIEW_ADJUSTMENTS.no data");
                    }
                }
                break;

            case 12: // DEX comm settings
                // Without a saved license the result is not examined, only the retry step is set.
                if (!APP.licenseSaved) {
                    this.retryCount = 12;
                    Log.w("vmsMDex", "handleActivityResult.DEX_COMM_SETTINGS.!EMBEDDED_MODE.return");
                    return;
                }
                if (resultCode == 77) {
                    this.retryCount = 12;
                    APP.screenStateA = 0;
                    APP.licenseAttempts = 0;
                } else if (resultCode == 96) {
                    if (!APP.licenseSaved) {
                        Log.w("vmsMDex", "handleActivityResult.DEX_COMM_SETTINGS.ERR_USER_CANCELLED.!EMBEDDED_MODE");
                        this.exitApp();
                    }
                } else if (resultCode == 97) {
                    APP.screenStateA = resultCode;
                    APP.screenStateB++;
                } else if (resultCode == 60 || (resultCode >= 80 && resultCode <= 83)) {
                    this.retryCount = 12;
                    APP.licenseAttempts = 101;
                    APP.screenStateA = resultCode;
                    APP.screenStateB++;
                }
                break;

            case 13:
                if (resultCode == 77) {
                    // Saves the current option flags as preferences only when the settings screen
                    // reports success.
                    APP.prefs.edit().putBoolean("enable_auto_exit", APP.settingsManager.options.hasFlag(16))
                            .putBoolean("enable_auto_accept", APP.settingsManager.options.isFlag17())
                            .putBoolean("enable_print_prompt", APP.settingsManager.options.isFlag6())
                            .putBoolean("enable_warning_notifications", APP.settingsManager.options.hasFlag(29)).apply();
                }
                break;

            case 14: // activation
                Log.d("vmsMDex", "handleActivityResult.ACTIVATION.resultCode:" + EdiTools.errorMessage(resultCode));
                if (resultCode == 77) {
                    this.retryCount = 15;
                } else if (resultCode == 96) {
                    this.retryCount = 14;
                } else if (resultCode == 31019) {
                    this.removeLicenseKey(true);
                    this.retryCount = 14;
                } else {
                    Log.e("vmsMDex", "handleActivityResult.ACTIVATION.default:" + EdiTools.errorMessage(resultCode));
                    this.retryCount = 16;
                }
                break;

            default:
                switch (requestCode) {
                    case 3: // insert cable
                        if (resultCode == 77) {  // ERR_SUCCESS
                            Log.d("vmsMDex", "handleActivityResult.REQUEST_INSERT_CABLE.OK");
                            this.retryCount = 3;
                        } else if (resultCode != 96) {  // ERR_USER_CANCELLED
                            APP.screenStateA = resultCode;
                            APP.screenStateB++;
                            Log.e("vmsMDex", "handleActivityResult.REQUEST_INSERT_CABLE.err:" + EdiTools.errorMessage(resultCode));
                        }
                        this.bypassCommEvents = false;
                        break;

                    case 17:
                        if (resultCode == 77 && intent != null) {
                            if (intent.getBooleanExtra("learn_more", false)) {
                                this.retryCount = 17;
                            }
                        }
                        break;

                    case 18: // printer settings
                        if (resultCode == 77) {
                            Log.w("vmsMDex", "handleActivityResult.PRINTER_SETTINGS.OK");
                            this.retryCount = 18;
                        } else {
                            Log.w("vmsMDex", "handleActivityResult.PRINTER_SETTINGS.ignore");
                            this.connectionLost = true;
                        }
                        break;

                    case 19: // market mode
                        if (resultCode == 77) {
                            Log.d("vmsMDex", "MARKET_MODE.ERR_SUCCESS");
                            if (intent != null && intent.getBooleanExtra("activated", false)) {
                                Log.d("vmsMDex", "MARKET_MODE.license.activated");
                                this.retryCount = 19;
                            }
                        } else if (APP.licenseState != 0) {
                            Log.w("vmsMDex", "MARKET_MODE.CANCELLED");
                            APP.licenseAttempts = 92;
                            this.exitApp();
                            return;
                        }
                        break;

                    case 20:
                        if (resultCode == 77) {
                            this.retryCount = 20;
                        }
                        // Resumes whether or not the screen succeeded.
                        this.resumeApp();
                        break;

                    default:
                        break;
                }
                break;

            case 1: // enable Bluetooth
                this.hideProgressDlg();
                // -1 is Activity.RESULT_OK.
                if (resultCode == -1  /* RESULT_OK */) {
                    if (debugLogging) {
                        Log.d("vmsMDex", "handleActivityResult.REQUEST_ENABLE_BT - RESULT_OK");
                    }
                    int savedError = this.errorCount;
                    // The pending step is cleared before it runs, so it runs only once. 3
                    // continues with the cable insert and 109 with the Bluetooth connect.
                    this.errorCount = 0;
                    if (savedError != 3) {
                        if (savedError == 109) {
                            this.connectBT();
                        }
                    } else {
                        this.insertDexCable();
                    }
                } else {
                    if (debugLogging) {
                        Log.d("vmsMDex", "handleActivityResult.REQUEST_ENABLE_BT - BT could not be enabled!");
                    }
                    // 80 is later reported as a comm failure code by exitApp when failures were
                    // counted.
                    APP.screenStateA = 80;
                    this.retryCount = 1;
                    this.showDialogById(2131689474);
                    APP.killMessage();
                    APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "NO BLUETOOTH", "Bluetooth is not enabled", 0, 0, 2131230937);
                }
                break;
        }
    }

}
