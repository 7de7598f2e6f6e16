/*
 * Runs the main screen of a DEX client, which exchanges invoice data for a route stop with a DEX
 * receiver over USB, serial or Bluetooth and checks a device license before allowing that.
 * onCreate resets the shared APP statics and calls handleLaunchedIntent, which checks the start
 * mode and builds the layout once. onResume, tryStartingApp and resumeApp then validate the
 * license, parse route data, open the stop or invoice list and create the DeviceLink that matches
 * the saved comms mode. A DEX run goes through tryConnectAndDEX, startDexTransaction and
 * checkSpecialCase, then sendDxs or handleDexExchange, whose background tasks report through
 * numbered MDexUiCallback listeners; handleCommEvent advances invoice statuses when a task ends.
 * Nearly all state lives in static APP fields and the shared prefs, dialog answers return by
 * request code to deliverResult, and onDestroy closes the links and sends the result broadcast.
 */
package com.peltalia.android.VersatileDEX;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.bluetooth.BackgroundCommTask;
import app.bluetooth.BluetoothService;
import app.bluetooth.SoundReadyListener;
import app.bluetooth.BtDevice;
import app.bluetooth.Charge;
import app.bluetooth.CrcTable;
import app.bluetooth.ItemAdjustment;
import app.bluetooth.DeviceLink;
import app.bluetooth.Route;
import app.bluetooth.DexSendTask;
import app.bluetooth.Dialogs;
import app.bluetooth.EdiTools;
import app.bluetooth.FlagSet;
import app.bluetooth.IntHolder;
import app.bluetooth.Invoice;
import app.bluetooth.InvoiceItemFragment;
import app.bluetooth.InvoiceListFragment;
import app.bluetooth.InvoiceStateListener;
import app.bluetooth.LineItem;
import app.bluetooth.ListUpdatable;
import app.bluetooth.MDexDialogRunnable;
import app.bluetooth.MDexTestResultRunnable;
import app.bluetooth.MDexUiCallback;
import app.bluetooth.MDexUiTask;
import app.bluetooth.MenuItemClickListener;
import app.bluetooth.NdefPrintTask;
import app.bluetooth.ParseCompletion;
import app.bluetooth.ProgressDialog;
import app.bluetooth.ReadSettingsTask;
import app.bluetooth.DialogResultListener;
import app.bluetooth.RouteParser;
import app.bluetooth.SendRequestTask;
import app.bluetooth.ServerTestTask;
import app.bluetooth.SoundManager;
import app.bluetooth.Stop;
import app.bluetooth.StopListFragment;
import app.bluetooth.UsbSerialService;
import app.ui.ActionDispatcher;
import app.base.AppReceiver;
import util.AppLog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Main screen of the DEX client: license checks, startup, fragment switching and comms setup.
 * It builds and sends DXS data, shows invoice adjustments and handles the results of the screens
 * it starts.
 * <p>
 * It drives DEX send and receive for the current stop over USB/serial or Bluetooth. It reacts to
 * communication task events and moves the stop's invoices through their states once a transfer
 * ends. APP.commsMode selects the transport: 1 and 2 are USB/serial, 3 is Bluetooth and 4 is
 * Bluetooth LE. Once the activity is destroyed, it reports its results in one ACTION_DEX_FINISHED
 * broadcast.
 * <p>
 * Dialog answers from every prompt come back through deliverResult, keyed by the request id that
 * opened them. It also runs the exit checks, DEX printing, license refresh, start-up permissions
 * and Bluetooth status.
 */
public class MDex extends AppCompatActivity implements InvoiceStateListener, FragmentManager.OnBackStackChangedListener, SoundReadyListener, DialogResultListener {

    /**
     * Holds the same text as the literal tag used in most log calls of this class, so every line
     * filters under one tag whichever form a call uses.
     */
    private static final String TAG = "vmsMDex";

    /**
     * Static, so these flags are shared by every instance.
     */
    public static boolean debugLogging;
    // Set while the final cleanup runs, to block a second cleanup
    public static boolean cleanupRunning;
    /**
     * Looked up once by handleLaunchedIntent and, being static, shared by later instances.
     * handleLaunchedIntent derives APP.bluetoothAvailable from it, so a null adapter always comes
     * with bluetoothAvailable false.
     */
    public static BluetoothAdapter bluetoothAdapter;

    /**
     * Found in handleLaunchedIntent after setContentView. handleCommEvent and the route parse in
     * resumeApp use it without a null check, so both rely on that UI setup having run first.
     */
    public ProgressBar progressBar;
    public String setupMarker = null;
    /**
     * Created once by handleLaunchedIntent with a cancel listener and set to null in onDestroy.
     * showProgressDialog and hideProgressDlg check for null, so calls made before setup or after
     * destroy are skipped without error.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Created in onResume and released in onDestroy. playSound does nothing until its loaded flag
     * is set, and tryStartingApp waits for the same flag before running the one-time start.
     */
    public SoundManager soundManager = null;
    /**
     * Holds the dialog opened by showLicenseRefreshFailed, showLicenseWarning and several license
     * branches of resumeApp. dismissDialog closes and clears it, and deliverResult calls that
     * first for every answer, so at most one such dialog stays referenced.
     */
    public AlertDialog alertDialog = null;
    /**
     * Holds the rationale dialog from tryStartingApp or from the phone-state permission handler.
     * Each of those sites calls dismissPermissionDialog first, so an older dialog is closed before
     * this field is overwritten.
     */
    public AlertDialog permissionDialog = null;
    /**
     * Non-null while the device reminder from finalCleanup is on screen. finalCleanup will not
     * build a second reminder while it is set, and deliverResult case 125 dismisses and clears it
     * before finishing.
     */
    public AlertDialog reminderDialog = null;
    /**
     * MENU ITEMS
     */
    public MenuItem dexMenuItem = null;
    public MenuItem diagnosticMenuItem = null;
    /**
     * Cached from the options menu by onFragmentReady when fragment 2 is shown. updateAdapterIcon
     * only posts the link icon once this is non-null.
     */
    public MenuItem adapterIconItem = null;
    /**
     * Also cached by onFragmentReady; onOptionsItemSelected builds the about popup only when this
     * is non-null.
     */
    public MenuItem aboutMenuItem = null;
    /**
     * Set during UI setup only for start modes -1, 0 and 2. In other modes it stays null, and
     * displayHomeUp then only logs a warning.
     */
    public ActionBar actionBar = null;
    /**
     * Set during the one-time UI setup in handleLaunchedIntent. switchFragment begins transactions
     * on it without a null check, so no fragment may be switched before that setup has run.
     */
    public FragmentManager fragmentManager = null;
    /**
     * The three list fragments are created once during UI setup and then reused. switchFragment
     * compares them by identity with currentFragment, so replacing one of these fields with a new
     * instance would always force a fragment replace.
     */
    public InvoiceListFragment invoiceListFragment = null;
    public StopListFragment stopListFragment = null;
    public InvoiceItemFragment invoiceItemFragment = null;
    /**
     * The fragment last passed to switchFragment. Its tab index drives onBackPressed,
     * displayHomeUp and updateDexButton; going by onBackPressed, tab 2 is a stop's invoice list
     * and tab 3 the item view that returns to it.
     */
    public ListUpdatable currentFragment = null;
    /**
     * Filled by deliverResult case 110 before the settings of a device whose name starts with DX3
     * are read, and reset to null by case 128.
     */
    public BtDevice dx30Info = null;

    /**
     * Set once inside the one-time block of tryStartingApp. Until then onResume, switchFragment
     * and onSoundsReady keep calling tryStartingApp; afterwards onResume takes the pending-step
     * path instead.
     */
    public boolean appStarted = false;
    /**
     * Set by resumeApp once the app has started and route data is loaded. exitApp collects
     * warnings only while it is set, and resumeApp stops before the link and icon work while it is
     * false.
     */
    public boolean appRunning = false;
    /**
     * True from onStart, onRestart or onResume until onStop. onSoundsReady starts the app only
     * while it is true, so sounds that finish loading while the screen is stopped wait for the
     * next resume.
     */
    public boolean activityRunning = false;
    /**
     * Set when a DEX run had to start a connect first. The connected and already-connected events
     * in handleServiceEvent clear it and call tryConnectAndDEX again, which then finds the link up
     * and starts the transaction. Disconnect and connection-lost events clear it without retrying.
     */
    public boolean connectPending = false;
    public boolean transmissionPending = false;
    public boolean transmissionQueued = false;
    /**
     * Set right before a Bluetooth connect is started. handleServiceEvent clears it on connect,
     * and a failure event shows the connection-failed dialog only while it is still set, so one
     * attempt yields at most one dialog.
     */
    public boolean btConnecting = false;
    /**
     * tryConnectAndDEX clears this at entry and again before each Bluetooth connect attempt.
     */
    public boolean bypassCommEvents = false;
    /**
     * Set by tryPrintDex and cleared by every resumeApp. While set, a connected event with no
     * pending DEX connect starts printing, and onResume step 18 retries printing after printer
     * setup returns.
     */
    public boolean configPending = false;
    /**
     * Set for start mode 2 by handleLaunchedIntent and consumed once by tryStartingApp, which then
     * passes the activation extra to checkAccessKey instead of the normal start.
     */
    public boolean activatePending = false;
    public boolean browsePressed = false;
    public boolean restartPending = false;
    public boolean resumeRequested = false;
    public boolean stopsLoaded = false;
    public boolean permissionRequested = false;
    public boolean settingsChanged = false;
    public boolean actionPending = false;
    /**
     * Guard for tryRefreshLicense: while set, further refresh calls return false without sending.
     * handleHttpResponse clears it for opcode 200, and the silent no-network path clears it at
     * once.
     */
    public boolean licenseRequestPending = false;
    public boolean dexPending = false;
    public boolean refreshFailedShowing = false;
    public boolean printDeclined = false;
    /**
     * This class only reads and clears it. When true, the next resumeApp opens the first list
     * screen for the loaded route, the invoice list in embedded mode or the stop list otherwise.
     */
    public boolean routePending = false;
    /**
     * Lets tryStartingApp delete the results file at most once per instance.
     */
    public boolean resultsCleanupDone = false;
    /**
     * Set by the first simulated receive in handleDexExchange. Every later simulated receive in
     * this instance closes status-1 invoices directly instead of adding sample adjustments.
     */
    public boolean simulationApplied = false;
    /**
     * Set by handleLaunchedIntent when a peer launch carried non-empty route text. resumeApp
     * parses that text once and clears it.
     */
    public boolean routeParsePending = false;
    /**
     * Recomputed by startDexTransaction from the invoice statuses: R2S (awaitingPermission) for
     * status 0 or 2, R2R for status 1.
     */
    public boolean awaitingPermission = false;
    /**
     * Set by startDexTransaction when any invoice has status 1. checkSpecialCase runs
     * handleDexExchange while it is set, ahead of any send, and every receive result in
     * handleCommEvent clears it.
     */
    public boolean r2rPending = false;
    /**
     * True while a handshake or simulated exchange is outstanding. resumeApp returns early while
     * it is set, tryExit asks whether to abort, and a task-end event or a connection failure
     * clears it.
     */
    public boolean awaitingHandshake = false;
    public boolean progressUpdating = false;
    /**
     * Set when printer settings return without success; exitApp then skips the print prompt for
     * the rest of this instance.
     */
    public boolean printerSetupCancelled = false;
    /**
     * Makes onDestroy send the ACTION_DEX_FINISHED broadcast only once per instance.
     */
    public boolean broadcastSent = false;
    /**
     * Set when tryStartingApp hands off to a system permission request, so repeated onResume calls
     * do not ask again while that request is open. The storage permission handlers reset it before
     * retrying the start.
     */
    public boolean appStartAttempted = false;
    /**
     * Allows only one refresh retry on an ID mismatch per activity instance.
     */
    public boolean idMismatchRetried = false;
    /**
     * Set when resumeApp runs out of daily refresh attempts, and also by every HTTP reply that
     * handleHttpResponse handles. While set, resumeApp makes no further daily refresh attempt.
     */
    public boolean connectRetriesExhausted = false;

    /**
     * Set by handleActivityResult to the follow-up step. Mostly this is the request code itself
     * (3, 12, 17 to 20), 14 to 16 for activation outcomes and 1 after Bluetooth was refused.
     */
    public int retryCount = 0;
    /**
     * Read and reset to 0 when Bluetooth enabling succeeds. 3 means insert the cable next and 109
     * means connect.
     */
    // action to resume once bluetooth has been enabled
    public int pendingBtAction = 0;
    /**
     * Read in case 133 as the invoice status before a manual change. Negative values suppress the
     * change log.
     */
    public int previousInvoiceStatus = 0;
    // the new state chosen in case 105 (0 UNSENT, 1 CLOSED), applied in case 133
    public int stateOption = 0;
    /**
     * Counts daily licence-refresh attempts, from 0 to 3.
     */
    public int connectRetryCount = 0;
    public int serviceBound = 0;

    /**
     * Stage field of the silent activation input, kept so handleHttpResponse can store it after a
     * successful mode-4 activation.
     */
    public String lastStatus = "";
    /**
     * Code field of the silent activation input, stored the same way.
     */
    public String activationCode = "";
    /**
     * Third field of the silent activation input, stored under its own preference key after
     * activation succeeds.
     */
    public String activationSecret = "";

    /**
     * Opt-in from the optional fourth activation field. It is passed to APP.activateLicense, and
     * handleHttpResponse resets it to false outside mode 4 before activating.
     */
    public boolean activationOptIn = false;

    /**
     * AndroidX requires registerForActivityResult before the activity is started, so launchers are
     * created as fields. The MDexUiCallback number tells the shared callback which launcher
     * returned.
     */
    public final ActivityResultLauncher<Intent> enableBluetoothLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new MDexUiCallback(this, 9));
    public final ActivityResultLauncher<Intent> aboutResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new MDexUiCallback(this, 18));
    public final ActivityResultLauncher<Intent> activityLogLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new MDexUiCallback(this, 19));
    public final ActivityResultLauncher<Intent> adjustmentsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new MDexUiCallback(this, 20));
    /**
     * Declared final without a value, so every constructor must assign it exactly once.
     */
    public final ActivityResultLauncher<Intent> insertCableLauncher;
    public final ActivityResultLauncher<Intent> activationLauncher;
    public final ActivityResultLauncher<Intent> commSettingsLauncher;
    public final ActivityResultLauncher<Intent> userSettingsLauncher;
    public final ActivityResultLauncher<Intent> printerSetupLauncher;
    public final ActivityResultLauncher<Intent> editLineItemLauncher;
    public final ActivityResultLauncher<Intent> splashLauncher;
    /**
     * Receives USB attach, detach and permission broadcasts while setUsbListener has it
     * registered.
     */
    public final AppReceiver usbReceiver;

    /**
     * Registers the remaining launchers here rather than in field initialisers. Constructor time
     * is still before the activity starts, which registerForActivityResult requires, and each
     * final field is assigned exactly once.
     */
    public MDex() {
        splashLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MDexUiCallback(this, 21));
        insertCableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MDexUiCallback(this, 22));
        activationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MDexUiCallback(this, 23));
        commSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MDexUiCallback(this, 24));
        userSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MDexUiCallback(this, 0));
        printerSetupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MDexUiCallback(this, 1));
        editLineItemLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MDexUiCallback(this, 14));
        usbReceiver = new AppReceiver(2, this);
    }

    /**
     * Picks the saved address key for the current transport: BLE_BDA in mode 4 and BT_BDA in every
     * other mode, so modes 0 to 3 all read the classic key. An address never saved comes back as
     * an empty string.
     */
    public static String getBluetoothAddress() {
        final String bdaKey = APP.commsMode == 4 ? "BLE_BDA" : "BT_BDA";
        return APP.prefs.getString(bdaKey, "");
    }

    /**
     * Same key choice as getBluetoothAddress, for the device name: BLE_NAME in mode 4 and BT_NAME
     * otherwise, with an empty string when unset.
     */
    public static String getBluetoothName() {
        final String bdnKey = APP.commsMode == 4 ? "BLE_NAME" : "BT_NAME";
        return APP.prefs.getString(bdnKey, "");
    }

    /**
     * Maps invoice status codes to log text: 1 is SENT, 2 RECEIVED, 3 CLOSED, and 0 or any unknown
     * value UNSENT. deliverResult case 133 uses it to log a manual status change.
     */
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

    /**
     * Persists a running flag so that the next start can tell whether the previous run ended
     * normally. onDestroy stores false outside modes 1 and 4, so finding true when setting true
     * means the last run never got that far.
     */
    public static void setRunningState(boolean state) {
        if (state && APP.prefs.getBoolean("running", false))
        {
            Log.e("vmsMDex", "WARNING: CLIENT PREVIOUSLY SHUTDOWN UNEXPECTEDLY");
            // -1 never matches a saved comms mode, so the next resumeApp closes the old device
            // link and builds a new one.
            APP.activeCommsMode = -1;
        }
        AppLog.putBoolean(APP.prefs, "running", state);
    }

    /**
     * Makes the given position current on the stop, in the route and in prefs under invc_pos. An
     * index outside the invoice list makes List.get throw after the stop has already been asked to
     * select it.
     */
    public static void selectInvoice(int index) {
        APP.settingsManager.currentStop.selectInvoice(index);
        APP.settingsManager.currentInvoice = APP.settingsManager.currentStop.invoices.get(index);
        APP.prefs.edit().putInt("invc_pos", index).apply();
    }

    /**
     * Removes dex_results.txt from the app's external files directory. A missing file is fine; a
     * failed delete is only logged.
     */
    public final void deleteResultsFile() {
        File file = new File(getExternalFilesDir(null), "dex_results.txt");
        if (file.exists() && !file.delete()) {
            Log.e("vmsMDex", "deleteResultsFile" + ".delete" + ".failed!");
        }
    }

    /**
     * Refreshes the list only while the invoice tab (2) is shown. The DEX button is enabled when
     * option flag 0 is set, when commsMode is neither 0 nor 1, or when the DEX link reports
     * connected; for example commsMode 3 enables it even while disconnected.
     */
    public final void updateDexButton() {
        if (currentFragment != null) {
            if ((currentFragment.getTabIndex() == 2)) {
                final boolean enabled = APP.settingsManager.options.hasFlag(0) || APP.commsMode != 0 && APP.commsMode != 1 || APP.dexLink != null && APP.dexLink.isConnected();
                currentFragment.updateList(APP.settingsManager.currentStop, enabled);
            }
        } else
            Log.w("vmsMDex", "updateDEXButton" + ".mCurrentFrag" + ".null");
    }

    /**
     * Chooses the next DEX step after startDexTransaction or a successful send: with r2rPending
     * set it runs handleDexExchange, otherwise with awaitingPermission set it runs sendDxs, and
     * otherwise it clears the handshake wait and checks for exit. A one-time branch applies when
     * the pref_key6 preference holds a fixed value, the mode is 3, the saved name starts with DX3,
     * and neither dx30_tmo_set nor special_case_handled is set.
     */
    public final void checkSpecialCase() {
        if (debugLogging) Log.d("vmsMDex", "specialCase-check");
        String specialCode = APP.prefs.getString(getString(R.string.pref_key6), "");
        if (specialCode.length() >= 8 && specialCode.equals("zm1FDvms") && APP.commsMode == 3) {
            final String btName = APP.prefs.getString("BT_NAME", "");
            if (btName.startsWith("DX3") && !APP.prefs.getBoolean("dx30_tmo_set", false) && !APP.prefs.getBoolean("special_case_handled", false)) {
                // process event
                APP.prefs.edit().putBoolean("special_case_handled", true).apply();
                Log.d("vmsMDex", "specialCase.event.acquired");
                if (debugLogging) Log.d("vmsMDex", "processSpecialCase");
                // the event is now marked as handled, so this call takes the regular path
                checkSpecialCase();
                if (debugLogging) Log.d("vmsMDex", "processSpecialCase.exit");
            } else {
                if (debugLogging) Log.d("vmsMDex", "specialCase-ignore");
                // The order matters: a pending receive runs before a pending send, so a stop with
                // both sent and unsent invoices receives first.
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

    /**
     * Checks the stored license key against this device and returns a state: 49 valid, 40 key for
     * another device, 41 no key, 42 no device id, 43 malformed key, 44 today before the issue day,
     * 45 lease over, 46 past the hard lock day. It also sets APP.licenseStatus to days remaining
     * and, when prefs need loading, applies the config bits carried by the key. The internal value
     * 0 only marks a parsed key and is always replaced before returning.
     */
    public final int validateLicenseKey() {
        int retval = 41;
        // Starts from state 41 with 0 days, so an early failure leaves APP.licenseStatus at 0
        // unless a later branch sets it.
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
            // A stored value containing a comma keeps only its second field; for example
            // "ABC,KEYTEXT" is checked as "KEYTEXT".
            if (key.contains(",")) key = key.split(",")[1];

            String expString = "";
            String configString = "";
            String e3String = "";
            final String sKey = APP.deviceId;
            if (sKey.length() < 1) {
                Log.e("vmsVLS", "INVALID INPUT");
                retval = 42;
            } else if (key.length() >= 1) {
                // Keys shorter than 64 characters are rejected as malformed before any decryption
                // is tried.
                if (key.length() < 64) {
                    Log.e("vmsVLS", "parseKeyElements" + ".INVALID KEY");
                    retval = 43;
                } else {
                    final String decrypted = Dialogs.decrypt(sKey, key);
                    // Dialogs.decrypt is keyed with the device id. A result that does not contain
                    // that id is treated as a key issued for another device and gives 40.
                    if (!decrypted.contains(sKey)) {
                        Log.w("vmsVLS", "parseKeyElements" + "!SN-MATCH");
                        retval = 40;
                    } else {
                        // The decrypted text must split on '-' into at least four fields:
                        // expString, the device id, the hex config field and the date field
                        // e3String. The second field must equal the device id exactly, not just
                        // appear somewhere in the text.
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
                // Minimum field lengths are 8 for expString, 8 for configString and 12 for
                // e3String; anything shorter is malformed (43). expString is only length-checked
                // here.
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
                            // Config bits are applied only while prefs are dirty or not yet
                            // loaded, and prefsLoaded is set at the end, so later calls in the
                            // same run skip this block.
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
                                            for (final Stop record : (ArrayList<Stop>) APP.settingsManager.stops) {
                                                record.options.flagBits = cfgBits;
                                            }

                                            // re-stamp pref
                                            APP.prefs.edit().putInt("force_update_code", 214).apply();
                                        }
                                    } else {
                                        Log.d("vmsMDex", "updateCfgBits" + ".normal-update");
                                        APP.updateUserPrefs(false);
                                    }
                                }

                                // Flag 7 selects the short app name with startCount 0; otherwise
                                // the full name and a fixed value are used. updateAppNameLogo
                                // later shows appName as the title and passes startCount as the
                                // image resource.
                                APP.appName = APP.settingsManager.options.hasFlag(7) ? "DEX" : "VersatileDEX";
                                APP.startCount = APP.settingsManager.options.hasFlag(7) ? 0 : 2131623936;
                                APP.prefsLoaded = true;
                                {
                                    // Copies the route's option bits onto the current stop, if one
                                    // exists, so the stop's options match the route's after a
                                    // license change.
                                    final long cfgBits1 = APP.settingsManager.options.flagBits;
                                    if (debugLogging)
                                        Log.d("vmsMDex", "updateRouteCfgOptions" + ".RTE" + ".Cfg:" + EdiTools.toBinaryString(cfgBits1));
                                    if (APP.settingsManager != null) {
                                        if (APP.settingsManager.currentStop != null) {
                                            if (debugLogging)
                                                Log.d("vmsMDex", "updateRouteCfgOptions" + ".currentStop");
                                            APP.settingsManager.currentStop.options.flagBits = cfgBits1;
                                        }
                                    } else {
                                        Log.e("vmsMDex", "updateRouteCfgOptions" + ".RTE" + " is null!");
                                    }
                                }
                                APP.prefsDirty = false;
                            } // end of updating routeCfg

                            // Dates are compared as day numbers from CrcTable.currentDay. e3String
                            // holds three hex fields: characters 0 to 3 give the issue day xs, 4
                            // to 7 the lease end and the rest the hard lock day. For example
                            // "1F401F5A0000" gives xs 8000, leased_to 8026 and hard lock 0.
                            final int td = CrcTable.currentDay();
                            final int xs = Integer.parseInt(e3String.substring(0, 4), 16);
                            final int leased_to = Integer.parseInt(e3String.substring(4, 8), 16);
                            final int hard_lock_dt = Integer.parseInt(e3String.substring(8), 16);
                            if (td < xs) {
                                Log.e("vmsMDex", "INVALID LICENSE KEY OR DATE");
                                Log.i("vmsMDex", "td:" + td + ", xs:" + xs);
                                retval = 44;
                            } else {
                                // A lease sets days remaining to leased_to minus today; with today
                                // 8020 and leased_to 8026 that is 6. Once today passes the lease
                                // end the method returns 45 at once, leaving a negative day count
                                // and skipping the provisioned flag.
                                if (leased_to > 0) {
                                    APP.licenseStatus = leased_to - td;
                                    Log.d("vmsMDex", "LEASED:" + APP.licenseStatus);
                                    if (td > leased_to) {
                                        Log.e("vmsMDex", "LICENSE SESSION EXPIRED");
                                        return 45;
                                    }
                                } else {
                                    Log.d("vmsMDex", "!LEASED");
                                    // Without a lease, days remaining become 255 only with option
                                    // flag 2; otherwise they stay at the 0 set on entry.
                                    if (APP.settingsManager.options.hasFlag(2)) {
                                        APP.licenseStatus = 255;
                                    }
                                }

                                // A hard lock day already passed returns 46 with 0 days. Otherwise
                                // a leased key with no days left takes the days to the hard lock
                                // instead; for example today 8026, lease end 8026 and hard lock
                                // 8030 give 4.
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

                                // Only a fully valid key reaches this point, so the provisioned
                                // preference is set true only on the path that returns 49.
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

    /**
     * Runs the receive half of a DEX exchange. With option flag 0 no device is used: status-1
     * invoices are moved forward locally with sample adjustments and a simulated comm task reports
     * the result. Otherwise it starts a DexSendTask with false on the real link and waits for the
     * handshake.
     */
    public final void handleDexExchange() {
        if (APP.settingsManager.options.hasFlag(0)) {
            try {
                boolean adjusted = false;
                for (final Invoice invoice : APP.settingsManager.currentStop.invoices) {
                    // Each status-1 invoice goes to status 2. The first one handled since this
                    // activity was created also gets sample adjustments; every later one, in this
                    // or any later call, goes straight to status 3.
                    if (invoice.status == 1) {
                        // increment status
                        invoice.status = 2;

                        if (simulationApplied) {
                            invoice.status = 3;
                            adjusted = false;
                        } else {
                            simulationApplied = true;
                            invoice.statusDetail = 2;
                            invoice.modified = true;
                            invoice.computeTotal();

                            // simulate quantity change
                            final LineItem item = invoice.items.get(0);
                            int qty = item.quantity;
                            final List<ItemAdjustment> adjustments = item.adjustments;
                            // A quantity change is recorded only for quantities above 1, as the
                            // current quantity text and one less; for example quantity 5 records 4
                            // as the new value.
                            if (qty > 1) {
                                final ItemAdjustment adjustment = new ItemAdjustment();
                                adjustment.type = 2;
                                adjustment.setCode(item.gtinQualifier);
                                adjustment.status = item.getQuantityText();
                                adjustment.extraInfo = "" + (--qty);
                                adjustments.add(adjustment);
                                Dialogs.logResult(this, invoice.name, "ADJ_QTY " + adjustment.code + " " + adjustment.status + "  " + adjustment.extraInfo, true, true, APP.settingsManager.options.hasFlag(1));
                            }

                            // change price
                            final ItemAdjustment adjustment = new ItemAdjustment();
                            adjustment.type = 3;
                            adjustment.setCode(item.gtinQualifier);
                            // Locale.US with four decimals keeps the old price in a fixed form;
                            // for example a unitPrice of 3.5 is stored as "3.5000", and the new
                            // price is always 4.2500.
                            adjustment.status = String.format(Locale.US, "%.4f", item.unitPrice);
                            adjustment.extraInfo = "4.2500";
                            adjustments.add(adjustment);
                            Dialogs.logResult(this, invoice.name, "ADJ_PRICE " + adjustment.code + " " + adjustment.status + "  " + adjustment.extraInfo, true, true, APP.settingsManager.options.hasFlag(1));

                            // add discount (item)
                            Charge charge = new Charge();
                            charge.calcMode = 1;
                            charge.setLineNumber(item.lineNumber);
                            charge.setLabel("3");
                            charge.setFixedAmount(-0.1);
                            item.charges.add(charge);
                            Dialogs.logResult(this, invoice.name, "ALLOWANCE " + charge.formatAmount() + "  " + charge.values[1], true, true, APP.settingsManager.options.hasFlag(1));

                            // adjust next item
                            if (invoice.items.size() > 1) {
                                final LineItem nextItem = invoice.items.get(1);
                                qty = nextItem.quantity;
                                if (qty > 1) {
                                    final ItemAdjustment nextAdjustment = new ItemAdjustment();
                                    nextAdjustment.type = 2;
                                    nextAdjustment.setCode(nextItem.gtinQualifier);
                                    nextAdjustment.status = nextItem.getQuantityText();
                                    nextAdjustment.extraInfo = "" + (--qty);
                                    nextItem.adjustments.add(nextAdjustment);
                                    Dialogs.logResult(this, invoice.name, "ADJ_QTY " + nextAdjustment.code + " " + nextAdjustment.status + "  " + nextAdjustment.extraInfo, true, true, APP.settingsManager.options.hasFlag(1));
                                }

                                // add allowance
                                charge = new Charge();
                                charge.setLineNumber(nextItem.lineNumber);
                                charge.calcMode = 1;
                                charge.setLabel("3");
                                charge.setFixedAmount(-0.1);
                                nextItem.charges.add(charge);
                                Dialogs.logResult(this, invoice.name, "ALLOWANCE " + charge.formatAmount() + "  " + charge.values[1], true, true, APP.settingsManager.options.hasFlag(1));
                            }

                            // clear invoice level allowances and charges before adding new ones
                            invoice.extras.clear();

                            Dialogs.logResult(this, invoice.name, "ADJ_INVC_KILL_PREVIOUS_ALLOW_CHG", true, true, APP.settingsManager.options.hasFlag(1));
                            // add invc allowance
                            charge = new Charge();
                            charge.calcMode = 1;
                            charge.setLabel("499");
                            // charge.values[1] must hold an integer string after setLabel, or
                            // parseInt throws into the catch below. The charge is taxable when
                            // that value is above 499.
                            charge.taxable = Integer.parseInt(charge.values[1]) > 499;
                            charge.setFixedAmount(-1.23);
                            invoice.extras.add(charge);
                            Dialogs.logResult(this, invoice.name, "INVC_ALLOWANCE " + charge.formatAmount() + "  " + charge.values[1], true, true, APP.settingsManager.options.hasFlag(1));

                            // add invc charge
                            charge = new Charge();
                            charge.calcMode = 1;
                            charge.setLabel("999");
                            charge.taxable = Integer.parseInt(charge.values[1]) > 499;
                            charge.setFixedAmount(1.0);
                            invoice.extras.add(charge);
                            Dialogs.logResult(this, invoice.name, "INVC_CHARGE " + charge.formatAmount() + "  " + charge.values[1], true, true, APP.settingsManager.options.hasFlag(1));

                            // close invc
                            invoice.closed = true;
                            adjusted = true;
                        }
                    } else {
                        adjusted = false;
                    }
                }

                // adjusted is passed to ParseCompletion as hasAdjustments, and simulateComms sets
                // pendingCount so exitIfAllClosed can act afterwards.
                simulateComms("Simulating comms with DEX server (RX)...", false, adjusted);
            } catch (final Exception e) {
                AppLog.logException(e, new StringBuilder("dex_recv.EXCEPTION: "), "vmsMDex");
                awaitingHandshake = false;
                hideProgressDlg();
                AppLog.logException(e, new StringBuilder("EXCEPTION: "), "dex_recv");
                // 999 is outside the clean exit codes 0 and 95, so exitApp later lists this
                // failure as a warning.
                APP.licenseAttempts = 999;
                exitIfAllClosed();
            }
        } else {

            // On a real link, a low-battery warning shown today stops this receive before the
            // handshake starts.
            if (warnLowBattery()) return;

            runOnUiThread(new MDexUiTask(this, 1));

            Log.d("vmsMDex", "HNDSHK.RCV." + APP.deviceDescription + "," + APP.userId);
            Log.d("vmsMDex", "HNDSHK.RCV.CUST:" + APP.settingsManager.currentStop.contact.name + ", NUM:" + APP.settingsManager.currentStop.contact.number + ", DUNS:" + APP.settingsManager.currentStop.contact.duns + ", COMMID:" + APP.settingsManager.currentStop.contact.commId + ", LOCID:" + APP.settingsManager.currentStop.contact.location);

            // Set before the task starts so that tryExit and resumeApp already see the wait when
            // the task's callback runs.
            awaitingHandshake = true;

            // sendHandshake builds the same task with true; this call passes false and listener
            // number 12 to tell the receive apart.
            final DexSendTask sendTask = new DexSendTask(APP.settingsManager.currentStop, false);
            sendTask.listener = new MDexUiCallback(this, 12);
            sendTask.execute(null);
        }
    }

    /**
     * Accepts a 4-digit entry equal to today's month and day written as MMDD, for example "0307"
     * on 7 March. A null entry or one of any other length is refused with a toast. Both the
     * unregister and the activation password prompts use this test.
     */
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

            // Each two-digit part is read with parseInt, so "03" and "3" compare alike, but the
            // length check above requires exactly four characters.
            final int pm = Integer.parseInt(password.substring(0, 2));
            final int pd = Integer.parseInt(password.substring(2, 4));

            if (pm != cm) monthMatch = false;
            if (pd != cd) dayMatch = false;

            if (monthMatch && dayMatch) retval = true;
        }

        return retval;
    }

    /**
     * Builds the DXS transmission for the current stop into stop.sendData and then either
     * simulates the exchange (option flag 0) or starts the handshake on the link.
     * awaitingPermission is cleared first, so checkSpecialCase cannot choose this method again for
     * the same run.
     */
    public final void sendDxs() {
        awaitingPermission = false;
        int errorCode = 0;
    // The labelled block lets any build error leave at once with errorCode set, skipping the
    // trailer and the send.
    build: {
            Stop stop = APP.settingsManager.currentStop;
            if (stop == null) {
                Log.e("vmsEDI", "createDXS.stop.null!");
                errorCode = 56;
            } else {
                FlagSet options = stop.options;
                EdiTools.debugEnabled = options.isDebugTrace();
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
                        // DEX version, e.g. 4010 becomes "004010". The last field is 'T' when
                        // option flag 31 is set, otherwise 'P'.
                        EdiTools.updateCrc(0,
                            String.format(Locale.US,
                                "DXS*%s*DX*%06dUCS*%d*%s*%c",
                                APP.settingsManager.header.commId, Integer.valueOf(stop.dexVersion),
                                Integer.valueOf(stop.completedCount), stop.contact.commId,
                                Character.valueOf(options.hasFlag(31) ? 'T' : 'P')));

                        // Counts only the invoices a transaction set was written for. Stages 1 and
                        // 3 are skipped by the continue and do not add to the count written in the
                        // DXE trailer.
                        int count = 0;
                        Iterator iterator = invoices.iterator();
                        while (iterator.hasNext()) {
                            Invoice invoice = (Invoice) iterator.next();
                            int stage = invoice.status;
                            // Status 0 invoices get an 894 transaction set and status 2 invoices
                            // an 895 set, after the X12 transaction numbers with those names. Each
                            // call returns 0 on success or an error code.
                            if (stage == 0) {
                                errorCode = EdiTools.createSt894(invoice, stop);
                            } else if (stage == 2) {
                                errorCode = EdiTools.createSt895(invoice, stop);
                            } else if (stage == 1 || stage == 3) {
                                continue;
                            }

                            if (errorCode != 0) {
                                // The first nonzero code leaves the whole build block. The trailer
                                // is not written, stop.sendData is not replaced and completedCount
                                // does not advance.
                                break build;
                            }

                            ++count;
                        }

                        // The post-increment puts the current completedCount in the trailer, then
                        // advances the stop's counter. With completedCount 5, header and trailer
                        // both carry 5 and the stop holds 6 afterwards. This only happens on a run
                        // with no error.
                        EdiTools.updateCrc(0, "DXE*" + stop.completedCount++ + "*" + count);
                        // The transcript is copied into a fresh StringBuilder, so the next build,
                        // which replaces EdiTools.transcript, leaves the stored send data alone.
                        stop.sendData = new StringBuilder(EdiTools.transcript.toString());
                        if (EdiTools.transcript == null) Log.e("vmsEDI", "sb_dxs.null");
                        if (stop.sendData == null) Log.e("vmsEDI", "stop.sb_data.null");
                    }
                } catch (Exception e) {
                    EdiTools.logError("createDXS.Exception: " + e.getMessage());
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
            playSound(2131689472);
            APP.killMessage();
            // Request code 102 sends any answer to deliverResult case 102, which calls exitApp.
            APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, AppLog.concat(errorCode, "DXS ERR:"), lastError, 0, 102, 2131230828);
            return;
        }

        // With option flag 0 no server exchange takes place. Stage 0 invoices become 1. Stage 2
        // invoices become 1 and are marked simulated if any item has an enabled option, otherwise
        // they become 3. Their items are cleared either way.
        if (APP.settingsManager.options.hasFlag(0)) {
            // No server exchange: mark the invoices as if they had been sent
            try {
                Iterator iterator = APP.settingsManager.currentStop.invoices.iterator();
                boolean simulated = false;
                while (iterator.hasNext()) {
                    Invoice invoice = (Invoice) iterator.next();
                    int stage = invoice.status;
                    if (stage == 0) {
                        invoice.status = 1;
                        continue;
                    }
                    if (stage == 2) {
                        boolean enabledFound = false;
                        Iterator itemIterator = invoice.items.iterator();
                        // Scanning stops at the first enabled option found in any item.
                        while (!enabledFound && itemIterator.hasNext()) {
                            LineItem item = (LineItem) itemIterator.next();
                            if (item.adjustments.isEmpty()) {
                                continue;
                            }
                            Iterator adjustmentIterator = item.adjustments.iterator();
                            while (adjustmentIterator.hasNext()) {
                                if (((ItemAdjustment) adjustmentIterator.next()).enabled) {
                                    enabledFound = true;
                                    break;
                                }
                            }
                        }
                        if (enabledFound) {
                            invoice.adjustmentsApplied = true;
                            invoice.status = 1;
                            simulated = true;
                        } else {
                            invoice.status = 3;
                        }
                        // Items are cleared whichever status the stage-2 invoice ends with, as a
                        // real successful send also does.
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
        // A null invoice is ignored. The screen opens only if some item has adjustments or
        // charges, or the invoice has extras.
        if (invoice != null) {
            boolean eligible = false;
            Iterator lineItemIter = invoice.items.iterator();
            while (lineItemIter.hasNext()) {
                if (!((LineItem) lineItemIter.next()).adjustments.isEmpty()) {
                    eligible = true;
                    break;
                }
            }
            if (!eligible) {
                Iterator lineItemIter2 = invoice.items.iterator();
                while (lineItemIter2.hasNext()) {
                    if (!((LineItem) lineItemIter2.next()).charges.isEmpty()) {
                        eligible = true;
                        break;
                    }
                }
            }
            if (!eligible && invoice.extras.isEmpty()) {
                return;
            }

            // The invoice travels as a Parcelable in a nested bundle, the same "bundle" and
            // "invoice" keys that handleActivityResult case 11 reads back.
            Intent intent = new Intent(this, ViewItemAdjustments.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("invoice", invoice);
            intent.putExtra("bundle", bundle);
            intent.putExtra("ok_to_start", true);
            // Set before launching; every activity result clears it at the start of
            // handleActivityResult.
            this.bypassCommEvents = true;
            this.adjustmentsLauncher.launch(intent);
        }
    }

    /**
     * Returns whether a dialog was open; resumeApp plays its sound only when nothing was
     * dismissed.
     */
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
        // Reads APP.dexLink without a null check, so callers must already have a link; a
        // disconnected link never warns.
        if (!APP.dexLink.isConnected()) {
            return false;
        }
        int battLevel = APP.dexLink.getBatteryLevel();
        Log.i("vmsMDex", "warnLowBattery.check:" + battLevel);
        // A negative level is treated as unknown and never warns; only levels 0 to 19 do.
        if (battLevel >= 0 && battLevel < 20) {
            int warnBattery = APP.prefs.getInt("low_battery", 0);
            int today = CrcTable.currentDay();
            if (warnBattery != today) {
                Log.d("vmsMDex", "warnLowBattery.!warned-today");
                // The day is stored before the dialog is shown, so later checks on the same day
                // return false even if the dialog was dismissed at once.
                APP.prefs.edit().putInt("low_battery", today).apply();
                String battMsg = APP.dexLink.getSavedAddress() + " BATTERY LOW";
                this.playSound(2131689474);
                APP.killMessage();
                // Request code 107 sends any answer to deliverResult case 107, which calls
                // sendHandshake.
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

    /**
     * Adjusts the action bar only after the app has started and a fragment is shown.
     * setDisplayOptions(0, DISPLAY_HOME_AS_UP) clears only the up bit and (DISPLAY_USE_LOGO,
     * DISPLAY_USE_LOGO) sets only the logo bit, leaving the other options unchanged.
     */
    public final void displayHomeUp() {
        if (APP.debugTraceEnabled) Log.d("vmsMDex", "displayHomeUp");
        if (this.appStarted && this.currentFragment != null) {
            int tabIndex = this.currentFragment.getTabIndex();
            switch (tabIndex) {
                case 1:
                case 2:
                    if (this.actionBar != null) {
                        this.actionBar.setDisplayOptions(0, ActionBar.DISPLAY_HOME_AS_UP);
                        this.actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
                        // The view is shown on tabs 1 and 2 and hidden on tab 3.
                        this.findViewById(2131296683).setVisibility(View.VISIBLE);
                    } else Log.w("vmsMDex", "displayHomeUp.FRAG_INVOICES.THIS_ACTIONBAR is null");
                    break;
                case 3:
                    if (this.actionBar != null) {
                        this.actionBar.setDisplayHomeAsUpEnabled(true);
                        this.actionBar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO);
                        this.findViewById(2131296683).setVisibility(View.GONE);
                    } else Log.w("vmsMDex", "displayHomeUp.FRAG_ITEMS.THIS_ACTIONBAR is null");
                    break;
            }
        }
    }

    // Launch activation screen with optional payload.
    public final void startActivation(String payload) {
        // Every screen launched here gets ok_to_start true.
        Intent intent = new Intent(this, Activation.class);
        intent.putExtra("ok_to_start", true);
        // A null payload still starts the activation screen, just without the start_activation
        // extra.
        if (payload != null) {
            intent.putExtra("start_activation", payload);
        } else {
            Log.d("vmsMDex", "doActivation.payload.null");
        }
        // Comm events are ignored while the activation screen is open; handleActivityResult clears
        // the flag when any result comes back.
        this.bypassCommEvents = true;
        this.activationLauncher.launch(intent);
    }

    // Starts the handshake and DEX send for the current stop.
    public final void sendHandshake() {
        // Needs an already connected link; it never starts a connect itself, and without a link it
        // shows the interface error instead.
        if (APP.dexLink.isConnected()) {
            this.runOnUiThread(new MDexUiTask(this, 0));
            Log.d("vmsMDex", "HNDSHK.SND." + APP.deviceDescription + "," + APP.userId);
            Log.d("vmsMDex",
                    AppLog.builder(AppLog.builder(AppLog.builder(AppLog.builder("HNDSHK.SND.CUST:" + APP.settingsManager.currentStop.contact.name, ", NUM:").append(APP.settingsManager.currentStop.contact.number)
                    .toString(), ", DUNS:").append(APP.settingsManager.currentStop.contact.duns).toString(), ", COMMID:").append(APP.settingsManager.currentStop.contact.commId).toString(),
                    ", LOCID:").append(APP.settingsManager.currentStop.contact.location).toString());
            Log.d("vmsMDex", "using:" + APP.dexLink.getSavedAddress());
            // Set before the send task starts, so the wait is already flagged when its callback
            // runs.
            this.awaitingHandshake = true;
            // true and listener number 10 mark this task as the send, apart from the receive task
            // built by handleDexExchange.
            DexSendTask sendTask = new DexSendTask(APP.settingsManager.currentStop, true);
            sendTask.listener = new MDexUiCallback(this, 10);
            sendTask.execute(null);
        } else {
            Log.e("vmsMDex", "do_dex_send.isConnected.FALSE");
            playSound(2131689472);
            APP.killMessage();
            APP.messageDialog = Dialogs.showSimpleDialog(this, "DEX ERROR", "NO CONNECTED INTERFACE");
        }
    }

    // Request BT enable via system intent.
    public final void enableBluetooth() {
        // Callers that need a follow-up step set pendingBtAction first; handleActivityResult case
        // 1 reads and clears it when the user answers.
        Log.d("vmsMDex", "enableBluetooth");
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        this.enableBluetoothLauncher.launch(intent);
    }

    /**
     * Decides how the client shuts down: it may show the print prompt, a log prompt with the
     * collected warnings, the device reminder through finalCleanup, or finish at once. Warnings
     * come from licenseAttempts, licenseState and the comm failure counters.
     */
    public final void exitApp() {
        Log.i("vmsMDex", "[DEX CLIENT SHUTDOWN REQUEST]");
        boolean hasWarnings = false;
        // Clears the cleanup guard so the finalCleanup call below is not blocked by a stale flag.
        cleanupRunning = false;
        // Activity modes 1 and 3 skip the print prompt and the warning checks and finish directly.
        if (APP.lastActivityMode != 1 && APP.lastActivityMode != 3) {
            if (APP.settingsManager != null && APP.settingsManager.options.isPrintPrompt()) {
                Log.d("vmsMDex", "exitApp.EnablePrintPrompt=true");
                // The print prompt appears only if printing is not yet complete, the stop has no
                // pending invoices and printerSetupCancelled is false. Cancelling printer settings sets
                // printerSetupCancelled. The return leaves the app open until the dialog is answered.
                if (!APP.prefs.getBoolean("print_complete", false)) {
                    Stop stop = APP.settingsManager.currentStop;
                    if (stop != null && !stop.hasPendingInvoices()) {
                        if (!this.printerSetupCancelled) {
                            Log.d("vmsMDex", "exitApp.!IGNORE_PRINT_DEX.show dlg");
                            // Request code 130 sends the answer to deliverResult case 130: Ok
                            // starts tryPrintDex, any other answer sets printDeclined and calls
                            // exitApp again.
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
            if (APP.commFailures > 0 && APP.screenStateA != 0) {
                Log.e("vmsMDex", "COMM FAILURES:" + APP.commFailures + ", " + EdiTools.errorMessage(APP.screenStateA));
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
                    Dialogs.showCodedDialog(this, "VIEW ACTIVITY LOG", AppLog.concat(warnings, "<br>Do you wish to view the activity detail"), 6, 120);
                    return;
                }
            }
        }

        if (APP.debugTraceEnabled) {
            Log.d("vmsMDex", "finalExit->finish");
        }

        // finish is overridden to set APP.appExiting and remove the task as well.
        this.finish();
    }

    public final void exitIfAllClosed() {
        // Requires option flag 1, a nonzero pendingCount from a completed exchange and no invoice
        // still pending.
        if (APP.settingsManager != null && APP.settingsManager.options.hasFlag(1) && APP.settingsManager.currentStop != null && APP.settingsManager.currentStop.pendingCount != 0 && !APP.settingsManager.currentStop.hasPendingInvoices()) {
            // 2 marks that the all-closed state has been handled.
            APP.settingsManager.currentStop.pendingCount = 2;
            if (APP.settingsManager.options.hasFlag(16)) {
                // Zeroed so the auto exit is not reported as an exit with warnings.
                APP.licenseAttempts = 0;
                Log.d("vmsMDex", "exitIfAllClosed:TRUE");
                this.exitApp();
            } else {
                this.playSound(2131689474);
                Log.d("vmsMDex", "exitIfAllClosed.show message");
                // Request code 117 sends the answer to deliverResult case 117: Ok runs tryExit,
                // any other answer resumes the app.
                Dialogs.showCodedDialog(this, "ALL INVOICES CLOSED", "Select Yes to exit DEX Client...", 6, 117);
            }
        } else {
            this.playSound(2131689474);
            this.hideProgressDlg();
            Log.d("vmsMDex", "exitIfAllClosed.toast.success");
            // This branch runs whenever the stop is not found all closed, including paths reached
            // after a simulated exchange.
            EdiTools.showToast(this, "DEX status: success", false);
            if (APP.debugTraceEnabled) Log.d("vmsMDex", "exitIfAllClosed.exit");
        }

    }

    /**
     * Starts a BackgroundCommTask that stands in for a real transfer when option flag 0 is set.
     * ParseCompletion receives the direction and whether adjustments were made.
     */
    public final void simulateComms(String message, boolean isTx, boolean hasAdjustments) {
        // A nonzero pendingCount is what lets exitIfAllClosed treat the stop as finished.
        APP.settingsManager.currentStop.pendingCount = 1;
        // Cancel code 0 is the same one that sendDxs and tryConnectAndDEX use for their plain
        // progress messages.
        this.showProgressDialog(message, 0, null);
        BackgroundCommTask task = new BackgroundCommTask();
        task.completion = new ParseCompletion(this, isTx, hasAdjustments);
        task.execute(null);
    }

    public final void finalCleanup() {
        Log.i("vmsMDex", "finalCleanup");
        // The guard is reset at the end of this same call, so it only blocks a cleanup started
        // while this one is still running.
        if (!cleanupRunning) {
            cleanupRunning = true;
            // From 3 upward a reminder dialog is shown instead of finishing. Only one reminder
            // exists at a time, because it is skipped while reminderDialog is set.
            if (APP.commsMode >= 3) {
                Log.i("vmsMDex", "reminderBeforeExit");
                if (this.reminderDialog == null) {
                    String deviceName = getBluetoothName();
                    // Any name starting with "DX3" is shown as "DX30", e.g. "DX3-A" becomes
                    // "DX30".
                    if (deviceName.startsWith("DX3")) {
                        deviceName = "DX30";
                    }

                    String title = AppLog.concat("WHERE IS MY ", deviceName, "?");
                    String message = "Do not forget to take your " + deviceName + " with you...";
                    this.playSound(2131689474);
                    // Request code 125 sends any answer to deliverResult case 125, which dismisses
                    // the reminder and finishes.
                    this.reminderDialog = Dialogs.showCodedDialog(this, title, message, 0, 125);
                }

            } else {
                if (APP.debugTraceEnabled) {
                    Log.d("vmsMDex", "finalExit->finish");
                }

                this.finish();
            }
            cleanupRunning = false;
        } else {
            Log.e("vmsMDex", "finalCleanup.REPORT_CLEANUP_BUSY.blocked_operation");
        }
    }

    /**
     * Called after a receive that returned adjustments when config flag 3 is set. It shows the
     * first open adjusted invoice, or auto-accepts when no such invoice is left.
     */
    public final void openNextPendingInvoice() {
        Invoice pendingInvoice = null;
        Iterator it = APP.settingsManager.currentStop.invoices.iterator();
        Invoice inv;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            inv = (Invoice) it.next();
            // Picks the first status 2 invoice with statusDetail 2 that is not closed. Without one,
            // adjustments are auto-accepted only when detail flag 17 is set.
            if (inv.status == 2 && inv.statusDetail == 2 && !inv.closed) {
                pendingInvoice = inv;
                break;
            }
        }
        if (pendingInvoice != null) {
            this.viewAdjustments(pendingInvoice);
        } else if (APP.settingsManager.currentStop.options.isAutoAccept()) {
            this.autoAcceptRxAdjustments();
        }
    }

    /**
     * Called with a list position and list type to switch between the stop list and the invoice
     * view. Positions are passed straight to List.get, so they must be inside the list.
     */
    public final void selectItem(int position, int listType) {
        // List type 1 selects a stop and 2 selects an invoice; any other type does nothing.
        if (listType != 1) {
            if (listType == 2) {
                selectInvoice(position);
                // List.get throws for a position outside the invoice list.
                APP.settingsManager.currentInvoice = APP.settingsManager.currentStop.invoices.get(position);
                Bundle bundle = new Bundle();
                bundle.putParcelable("invoice", APP.settingsManager.currentInvoice);
                this.switchFragment(this.invoiceItemFragment, bundle);
            }

        } else {
            // All entry flags are cleared first, so only the newly selected stop stays flagged.
            APP.settingsManager.clearStopFlags();
            // The stop is taken from the route's stop list, so a position outside that list throws
            // here.
            Stop stop = (Stop) APP.settingsManager.stops.get(position);
            // On a null entry the previous stop stays current and is what the fragment receives.
            if (stop != null) {
                APP.settingsManager.currentStop = stop;
                stop.flagged = true;
            } else Log.w("vmsMDex", "setSelectedStop.null!!!");

            Bundle bundle = new Bundle();
            bundle.putParcelable("stop", APP.settingsManager.currentStop);
            this.switchFragment(this.invoiceListFragment, bundle);
        }
    }

    /**
     * Receives every result forwarded from the launched screens, keyed by a request code. Most
     * cases only record a follow-up step in retryCount, which onResume reads and runs once the
     * launched screen has closed. Going by the log labels, result code 77 means success and 96
     * means the user cancelled.
     */
    public final void handleActivityResult(int requestCode, ActivityResult result) {
        Intent intent;
        int resultCode;
        // Cleared for every result, whichever screen set it.
        if (this.bypassCommEvents) {
            this.bypassCommEvents = false;
            Log.d("vmsMDex", "handleActivityResult.BYPASS_COMM_EVENTS.clear");
        }

        intent = result.getData();
        resultCode = result.getResultCode();

        switch (requestCode) {
            case 10: // edit line item
                // Anything other than success with data leaves the current item unchanged.
                if (resultCode != 77 || intent == null) break;
                Bundle editLineBundle = intent.getBundleExtra("bundle");
                if (editLineBundle != null) {
                    // From API 33 the bundle is read with the typed getParcelable; older releases use the
                    // untyped getParcelable.
                    if (Build.VERSION.SDK_INT >= 33) {
                        APP.settingsManager.currentItem = editLineBundle.getParcelable("item", LineItem.class);
                    } else {
                        APP.settingsManager.currentItem = (LineItem) editLineBundle.getParcelable("item");
                    }
                    // A missing item in the returned bundle leaves the invoice as it was.
                    if (APP.settingsManager.currentItem != null) {
                        // lineNumber is a 1-based item position, e.g. lineNumber 3 replaces items[2].
                        APP.settingsManager.currentInvoice.items.set(APP.settingsManager.currentItem.lineNumber - 1,
                                APP.settingsManager.currentItem);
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
                                adjInvoice = adjBundle.getParcelable("invoice", Invoice.class);
                            } else {
                                adjInvoice = (Invoice) adjBundle.getParcelable("invoice");
                            }
                            if (adjInvoice != null) {
                                // Only the item list of the selected invoice is replaced; its
                                // other fields are kept.
                                APP.settingsManager.currentInvoice.items = adjInvoice.items;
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
                // Success resets the failure codes, so exitApp no longer reports an earlier comm
                // error.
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
                    APP.commFailures++;
                } else if (resultCode == 60 || (resultCode >= 80 && resultCode <= 83)) {
                    this.retryCount = 12;
                    APP.licenseAttempts = 101;
                    APP.screenStateA = resultCode;
                    APP.commFailures++;
                }
                break;

            case 13:
                if (resultCode == 77) {
                    // Saves the current option flags as preferences only when the settings screen
                    // reports success.
                    APP.prefs.edit().putBoolean("enable_auto_exit", APP.settingsManager.options.hasFlag(16))
                            .putBoolean("enable_auto_accept", APP.settingsManager.options.isAutoAccept())
                            .putBoolean("enable_print_prompt", APP.settingsManager.options.isPrintPrompt())
                            .putBoolean("enable_warning_notifications", APP.settingsManager.options.hasFlag(29)).apply();
                }
                break;

            // Activation results map to follow-up steps: success gives 15, a cancel gives 14, a
            // disabled device (31019) removes the key with its account fields and gives 14, and
            // every other code gives 16. onResume resets licenseAttempts for 15 and resumes for
            // all of them.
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
                        // retryCount 3 makes the next onResume call tryConnectAndDEX, so the DEX
                        // run continues once the cable screen closes.
                        if (resultCode == 77) {  // ERR_SUCCESS
                            Log.d("vmsMDex", "handleActivityResult.REQUEST_INSERT_CABLE.OK");
                            this.retryCount = 3;
                        } else if (resultCode != 96) {  // ERR_USER_CANCELLED
                            APP.screenStateA = resultCode;
                            APP.commFailures++;
                            Log.e("vmsMDex", "handleActivityResult.REQUEST_INSERT_CABLE.err:" + EdiTools.errorMessage(resultCode));
                        }
                        this.bypassCommEvents = false;
                        break;

                    case 17:
                        // Only success with learn_more set schedules step 17, which opens the
                        // intro pages on resume.
                        if (resultCode == 77 && intent != null) {
                            if (intent.getBooleanExtra("learn_more", false)) {
                                this.retryCount = 17;
                            }
                        }
                        break;

                    case 18: // printer settings
                        if (resultCode == 77) {
                            Log.w("vmsMDex", "handleActivityResult.PRINTER_SETTINGS.OK");
                            // Step 18 makes onResume retry tryPrintDex, but only while
                            // configPending from tryPrintDex is still set.
                            this.retryCount = 18;
                        } else {
                            Log.w("vmsMDex", "handleActivityResult.PRINTER_SETTINGS.ignore");
                            this.printerSetupCancelled = true;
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
                            // Step 20 makes the next onResume run finalCleanup instead of
                            // resuming.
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
                // Any progress dialog from tryConnectAndDEX is hidden whatever the answer.
                this.hideProgressDlg();
                if (resultCode == RESULT_OK) {
                    if (debugLogging) {
                        Log.d("vmsMDex", "handleActivityResult.REQUEST_ENABLE_BT - RESULT_OK");
                    }
                    int action = this.pendingBtAction;
                    // The pending step is cleared before it runs, so it runs only once. 3
                    // continues with the cable insert and 109 with the Bluetooth connect.
                    this.pendingBtAction = 0;
                    if (action != 3) {
                        if (action == 109) {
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
                    // Step 1 has no case of its own in onResume, so the next resume just refreshes
                    // the adapter icon and runs resumeApp.
                    this.retryCount = 1;
                    this.playSound(2131689474);
                    APP.killMessage();
                    APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "NO BLUETOOTH", "Bluetooth is not enabled", 0, 0, 2131230937);
                }
                break;
        }
    }

    /**
     * Handles an event from the DEX communication task. event selects it (300 init, 301 end,
     * 302 maximum, 303 progress, 304 error). code is the result code or progress value, and taskKind
     * picks send or receive handling when a task ends. This touches views, so it has to run on the
     * UI thread.
     */
    public final void handleCommEvent(Object object, int event, int code, int taskKind) {
        String eventText = "";
        // A non-null event object must be a String, or the cast fails. Null becomes "".
        String obj = object != null ? (String) object : "";
        // Only 301 changes state; 300 and 304 are only logged and 302 and 303 drive the progress
        // bar.
        switch (event) {
            case 300:
                Log.d("vmsMDex", "handleCommListener.TASK_INIT");
                return;
            case 301:
                Log.d("vmsMDex", "handleCommListener.TASK_END(" + code + ") " + obj);
                // The progress dialog is hidden before anything else, so error alerts shown below
                // are never hidden behind it.
                hideProgressDlg();
                // The progress bar is hidden whenever a task ends, even while the
                // app is exiting.
                progressBar.setVisibility(View.GONE);
                awaitingHandshake = false;
                // While the app is exiting, only the progress UI is hidden and awaitingHandshake
                // cleared.
                if (!APP.appExiting) {
                    // The adapter icon is refreshed first, so it matches the link state after the
                    // task.
                    updateAdapterIcon();
                    awaitingHandshake = false;
                    // These are defaults for the shared alert at the end of the failure branch.
                    // Code 1 keeps this title, and code 5 keeps this body.
                    String alertTitle = "BAD COMMID";
                    String alertMessage = "<br>The DEX server is returning an undefined response:5<br>";
                    // taskKind 1 is a send, and every other value is handled as a receive.
                    if (taskKind == 1) {
                        awaitingPermission = false;
                        if (code == 0) {
                            Log.d("vmsMDex", "DEX_SEND - OK");
                            // Success resets the failure counters. Every failed send or receive
                            // sets licenseAttempts to 91, stores the code in screenStateA and
                            // increments commFailures, so commFailures counts failures since the
                            // last success.
                            APP.commFailures = 0;
                            APP.screenStateA = 0;
                            APP.licenseAttempts = 0;
                            playSound(2131689474);

                            Stop stop = APP.settingsManager.currentStop;
                            // pendingCount 1 marks a completed exchange, which exitIfAllClosed
                            // requires before it offers to exit.
                            stop.pendingCount = 1;
                            // A successful send moves statuses as follows. 0 goes to 1. 2 goes to
                            // 3 unless the invoice is closed or adjusted, in which case it returns
                            // to 1. 1 and 3 are left alone. Items are cleared only for 0 and 2.
                            for (Invoice invi : stop.invoices) {
                                switch (invi.status) {
                                    case 0:
                                        invi.status = 1;
                                        invi.clearItems();
                                        break;
                                    case 1:
                                        Log.i("vmsMDex", "postDexSend[SENT|CLOSED].ignore");
                                        break;
                                    case 2:
                                        // statusDetail is reset first, so only an adjusted invoice
                                        // leaves this case with detail 2.
                                        invi.statusDetail = 0;
                                        invi.clearItems();
                                        if (!invi.closed && !invi.adjustmentsApplied) {
                                            Log.d("vmsMDex", "postDexSend.invc:CLOSED:" + invi.name);
                                            invi.status = 3;
                                        } else {
                                            invi.status = 1;
                                            if (invi.adjustmentsApplied)
                                                invi.statusDetail = 2;
                                        }
                                        break;
                                    case 3:
                                        Log.i("vmsMDex", "postDexSend[SENT|CLOSED].ignore");
                                        break;
                                    default:
                                        Log.w("vmsMDex", "postDexSend.UNHANDLED_STATUS:" + invi.status);
                                        break;
                                }
                            }
                            updateDexButton();
                            // For example, when every invoice had status 0, startDexTransaction
                            // left r2rPending false, so after this send checkSpecialCase only
                            // clears the handshake wait and checks for exit. A stop that also had
                            // status-1 invoices would have received first.
                            checkSpecialCase();
                        } else {
                            APP.licenseAttempts = 91;
                            APP.screenStateA = code;
                            APP.commFailures++;
                            if (object != null) {
                                eventText = (String) object;
                            }
                            Log.e("vmsMDex", "DEX_SEND - FAILED:" + EdiTools.errorMessage(code));
                            // Codes 1, 2 and 3 raise their own alert here as well as the shared
                            // one below. Codes not listed, other than 14 and 15, get the generic
                            // "DEX SEND ERROR" title with a retry prompt.
                            if (code != 1) {
                                if (code != 2) {
                                    if (code != 3) {
                                        if (code != 5) {
                                            if (code != 7) {
                                                if (code != 19) {
                                                    if (code != 79) {
                                                        if (code == 14) {
                                                            // Only a write failure (14) closes the DEX link.
                                                            APP.dexLink.close();
                                                            Log.e("vmsMDex", "onDXCommTaskEnd.ERR_WRITE_FAILED");
                                                            alertTitle = "WRITE ERROR";
                                                            alertMessage = "An unexpected write error occurred during DEX communications.<br><br>The connection has been closed";
                                                        } else if (code != 15) {
                                                            Log.w("vmsMDex", "onDXCommTaskEnd.SEND.default(" + code + ")");
                                                            StringBuilder sb = new StringBuilder("DEX SEND ERROR: ");
                                                            sb.append(EdiTools.errorMessage(code));
                                                            alertTitle = sb.toString();
                                                            Log.e("vmsMDex", "onDXCommTaskEnd." + alertTitle);
                                                            alertMessage = "<br>Retry Operation?<br>";
                                                        } else if (APP.commsMode > 2) {
                                                            alertTitle = "BLUETOOTH DISCONNECTED";
                                                            alertMessage = "Please ensure device is still functioning, and ready to connect";
                                                        } else {
                                                            alertTitle = "USB NOT READY";
                                                            alertMessage = "Please remove/re-insert cable, and retry again?";
                                                        }
                                                    } else {
                                                        // For 79 the event's string is appended. It is empty
                                                        // when the event carried none.
                                                        StringBuilder sb2 = new StringBuilder("UNEXPECTED BYTE RECEIVED:");
                                                        sb2.append(eventText);
                                                        alertTitle = sb2.toString();
                                                        alertMessage = "Please remove/re-insert cable, and retry again?";
                                                    }
                                                } else {
                                                    alertTitle = "USB DEVICE NOT INITIALIZED";
                                                    alertMessage = "Please remove/re-insert cable, and retry again?";
                                                }
                                            } else {
                                                alertTitle = "DEX SERVER NOT RESPONDING";
                                                alertMessage = "<br>Check all connections<br>cables / adapters<br>";
                                            }
                                        } else {
                                            alertTitle = "UNDEFINED SVR ERROR";
                                        }
                                    } else {
                                        showAlertMsg(7, 101, "BAD OPERATION", "Wait until Receiver is ready for request, then Retry...");
                                        alertTitle = "BAD OPERATION";
                                        alertMessage = "Wait until Receiver is ready for request, then Retry...";
                                    }
                                } else {
                                    showAlertMsg(0, 102, "BAD REVISION LEVEL", "Unable to talk to this server");
                                    alertTitle = "BAD REVISION LEVEL";
                                    alertMessage = "Unable to talk to this server";
                                }
                            } else {
                                showAlertMsg(0, 102, "BAD COMMID", "Unable to talk to this server");
                                alertMessage = "Unable to talk to this server";
                            }
                            // Request code 100 sends the answer to deliverResult case 100, which
                            // on Ok sends again when still connected or reconnects with
                            // tryConnectAndDEX.
                            showAlertMsg(7, 100, alertTitle, alertMessage);
                        }
                    } else {
                        Log.d("vmsMDex", "onDXCommTaskEnd.DEX_RECV:" + code);
                        // r2rPending is cleared on every receive result, success or not.
                        r2rPending = false;
                        if (code == 0) {
                            Log.d("vmsMDex", "DEX_RECV - OK");
                            APP.commFailures = 0;
                            APP.screenStateA = 0;
                            APP.licenseAttempts = 0;
                            playSound(2131689474);
                            Log.d("vmsMDex", "postDexRecv()");
                            Stop stop = APP.settingsManager.currentStop;
                            // Marks a completed exchange for exitIfAllClosed, as a successful send
                            // does.
                            stop.pendingCount = 1;
                            int parseResult = 0;
                            int parseError = 0;
                            boolean hasAdjustments = false;
                            boolean hasG88Only = false;
                            // Only invoices in status 1 are parsed. Their items are cleared first,
                            // and then the whole stored reply is searched for the block that
                            // belongs to each invoice.
                            for (Invoice invi : stop.invoices) {
                                if (invi.status == 1) {
                                    invi.clearItems();
                                    Stop currentStop = APP.settingsManager.currentStop;
                                    if (EdiTools.debugEnabled) {
                                        Log.d("vmsEDI", "dex_parse_895_data(" + invi.name + ")");
                                    }
                                    int dexVersion = currentStop.dexVersion;
                                    byte[] receivedData = currentStop.receivedData;
                                    // Stop option flag 1 is read once per invoice and passed to
                                    // every segment parser.
                                    boolean hasDetailFlag = currentStop.options.hasFlag(1);
                                    // indexHolder is passed to the segment parsers as a shared
                                    // position, -1 meaning none; the structural lines below reset
                                    // it.
                                    IntHolder indexHolder = new IntHolder();
                                    indexHolder.value = -1;
                                    // The whole stored response is decoded with the platform
                                    // default charset and parsed again from its start for every
                                    // invoice in status 1. Only ST blocks whose G87 line parseG872
                                    // accepts for this invoice feed parsed data into it.
                                    String response = new String(receivedData);
                                    int lineNumber = 0;
                                    String nextLine = "";
                                    try {
                                        // readLine accepts \n, \r or \r\n line endings.
                                        BufferedReader stReader = new BufferedReader(new StringReader(response));
                                        String failureLabel = "";
                                        boolean bExpectG72 = false;
                                        boolean bInsideST = false;
                                        boolean bSegmentSession = false;
                                        boolean hasG87Header = false;
                                        boolean bExtrasOnly = false;
                                        boolean bAdjustments = false;
                                        // Example: for the lines ST*, a G87* that parseG872
                                        // accepts for this invoice, LS*, G89*, LE* and SE*, the
                                        // G89 sets bAdjustments and the SE ends the loop. The
                                        // result is 32, so the invoice becomes status 2 with
                                        // detail 2.
                                        parseResult = 0;

                                        // read the response line by line until the end or an error
                                        while (true) {
                                            nextLine = stReader.readLine();
                                            if (nextLine == null) {
                                                failureLabel = "";
                                                break;
                                            }
                                            lineNumber++;
                                            // This is set only after parseG892 returned 29. The
                                            // line right after that G89 must start with G72*, else
                                            // parsing stops with 28. A matching G72 line then goes
                                            // through the normal dispatch below.
                                            if (bExpectG72) {
                                                if (!nextLine.startsWith("G72*")) {
                                                    failureLabel = "MISSING G72";
                                                    parseResult = 28;
                                                    break;
                                                }
                                                bExpectG72 = false;
                                            }

                                            // Outside an ST block only two lines matter. ST* opens
                                            // a block and resets the per-block state, and DXE ends
                                            // parsing as if input had run out. Every other line is
                                            // skipped.
                                            if (!bInsideST) {
                                                if (nextLine.startsWith("ST*")) {
                                                    if (bSegmentSession) {
                                                        Log.w("vmsEDI", "found ST*, but bInsideLS is TRUE?");
                                                    }
                                                    indexHolder.value = -1;
                                                    bInsideST = true;
                                                    bSegmentSession = false;
                                                    hasG87Header = false;
                                                    continue;
                                                }
                                                if (nextLine.startsWith("DXE")) {
                                                    failureLabel = "";
                                                    break;
                                                }
                                                continue;
                                            }

                                            // Segment lines are parsed only after this invoice's
                                            // G87 was accepted in the current ST block. Otherwise
                                            // they fall through to the structural checks and are
                                            // skipped.
                                            if (hasG87Header) {
                                                // G72, G89 and LE count only between LS and LE. G89
                                                // is the only segment that starts the index at 0,
                                                // and every structural line resets it to -1.
                                                if (bSegmentSession) {
                                                    if (nextLine.startsWith("G72*")) {
                                                        // An error from the parser stops the whole pass with
                                                        // the label kept for the error log.
                                                        parseResult = EdiTools.parseG722(this, nextLine, invi, indexHolder, false, hasDetailFlag);
                                                        bAdjustments = true;
                                                        if (parseResult != 0) {
                                                            failureLabel = "parseG72";
                                                            break;
                                                        }
                                                        continue;
                                                    }
                                                    if (nextLine.startsWith("G89*")) {
                                                        indexHolder.value = 0;
                                                        parseResult = EdiTools.parseG892(this, dexVersion, nextLine, invi, indexHolder, hasDetailFlag);
                                                        // 29: the next line has to be a G72 segment
                                                        if (parseResult == 29) {
                                                            Log.d("vmsEDI", "G89.bExpectG72->TRUE");
                                                            bExpectG72 = true;
                                                            parseResult = 0;
                                                        }
                                                        bAdjustments = true;
                                                        if (parseResult != 0) {
                                                            Log.e("vmsEDI", "dex_parse_895_data.parseG89.err");
                                                            failureLabel = "parseG89";
                                                            break;
                                                        }
                                                        continue;
                                                    }
                                                    if (nextLine.startsWith("LE*")) {
                                                        indexHolder.value = -1;
                                                        bSegmentSession = false;
                                                        continue;
                                                    }
                                                }
                                                // G88 is accepted only outside an LS block. One
                                                // inside a block yields BAD FORMAT (13).
                                                if (nextLine.startsWith("G88*")) {
                                                    Log.d("vmsEDI", "found G88*");
                                                    if (!bSegmentSession) {
                                                        // Any return value of parseG882 is ignored, and
                                                        // parseResult is reset to 0 after it.
                                                        EdiTools.parseG882(this, nextLine, invi, hasDetailFlag);
                                                        indexHolder.value = -1;
                                                        bExtrasOnly = true;
                                                        parseResult = 0;
                                                        continue;
                                                    }
                                                    failureLabel = "BAD FORMAT";
                                                    parseResult = 13;
                                                    break;
                                                }
                                                // A G72 outside an LS block passes true as the fifth
                                                // argument, while one inside LS passes false.
                                                if (nextLine.startsWith("G72*")) {
                                                    Log.d("vmsEDI", "found G72*");
                                                    parseResult = EdiTools.parseG722(this, nextLine, invi, indexHolder, true, hasDetailFlag);
                                                    bAdjustments = true;
                                                    if (parseResult != 0) {
                                                        failureLabel = "parseG72";
                                                        break;
                                                    }
                                                    continue;
                                                }
                                                if (nextLine.startsWith("G86*")) {
                                                    indexHolder.value = -1;
                                                    continue;
                                                }
                                                if (nextLine.startsWith("G85*")) {
                                                    // At least two fields are required, and the second
                                                    // becomes the invoice reference.
                                                    String[] parts = EdiTools.splitFields(nextLine, 42, false);
                                                    if (parts.length >= 2) {
                                                        // The second field is stored as checksumText on the
                                                        // invoice; a G85 with a single field is rejected as
                                                        // BAD FORMAT.
                                                        invi.checksumText = parts[1];
                                                        indexHolder.value = -1;
                                                        continue;
                                                    }
                                                    failureLabel = "BAD FORMAT";
                                                    parseResult = 13;
                                                    break;
                                                }
                                            }

                                            // SE, G87 and LS are rejected as BAD FORMAT (13) while
                                            // an LS block is still open, that is, before its LE.
                                            // Any other unrecognised line is skipped.
                                            if (nextLine.startsWith("SE*")) {
                                                // SE closes the ST block. If this invoice's G87 was
                                                // accepted in it, parsing ends here, so later ST
                                                // blocks are never read for this invoice.
                                                if (!bSegmentSession) {
                                                    indexHolder.value = -1;
                                                    bInsideST = false;
                                                    if (hasG87Header) {
                                                        failureLabel = "";
                                                        break;
                                                    }
                                                    continue;
                                                }
                                            } else if (nextLine.startsWith("G87*")) {
                                                // The invoice's extras are emptied as soon as its
                                                // G87 is accepted, before any G88 of the same block
                                                // is parsed.
                                                if (!bSegmentSession) {
                                                    hasG87Header = EdiTools.parseG872(nextLine, invi);
                                                    if (hasG87Header) {
                                                        invi.extras.clear();
                                                    }
                                                    indexHolder.value = -1;
                                                    continue;
                                                }
                                            } else if (nextLine.startsWith("LS*")) {
                                                // LS opens a segment session only after an accepted
                                                // G87. For other blocks it is skipped, so their G72,
                                                // G89 and LE lines are ignored too.
                                                if (!bSegmentSession) {
                                                    if (hasG87Header) {
                                                        indexHolder.value = -1;
                                                        bSegmentSession = true;
                                                    }
                                                    continue;
                                                }
                                            } else {
                                                continue;
                                            }
                                            failureLabel = "BAD FORMAT";
                                            parseResult = 13;
                                            break;
                                        }

                                        // An error-free pass is then classified in this order.
                                        // Still inside ST or LS gives 13, any G72 or G89 gives 32,
                                        // G88 alone gives 33, no accepted G87 gives 30, and
                                        // anything else stays 0. Example: a block holding both a
                                        // G88 and a G72 reports 32, not 33.
                                        if (parseResult == 0) {
                                            // A clean pass clears the stored last error, so the
                                            // error dialog below shows no message left from an
                                            // earlier build.
                                            APP.prefs.edit().putString("dxs_last_error", "").apply();
                                            // Input that ends cleanly with ST or LS still open is
                                            // still BAD FORMAT (13), although no error stopped the
                                            // loop.
                                            if (bInsideST || bSegmentSession) {
                                                if (bInsideST) {
                                                    EdiTools.logError("dex_parse_895_data.BAD FORMAT - still inside ST BLOCK");
                                                }
                                                if (bSegmentSession) {
                                                    EdiTools.logError("dex_parse_895_data.BAD FORMAT - still inside LS BLOCK");
                                                }
                                                parseResult = 13;
                                            } else if (bAdjustments) {
                                                parseResult = 32;
                                            } else if (bExtrasOnly) {
                                                parseResult = 33;
                                            } else if (!hasG87Header) {
                                                parseResult = 30;
                                            }
                                        } else {
                                            EdiTools.logError("dex_parse_895_data.ERR: " + parseResult + ", " + failureLabel + " at line:" + lineNumber);
                                        }
                                    } catch (Exception e) {
                                        EdiTools.logError("dex_parse_895_data.EXCEPTION at line " + lineNumber + " [" + nextLine + "] " + e.getMessage());
                                        parseResult = 999;
                                    }
                                    // 0 means the invoice's block was found with no G72, G89 or
                                    // G88 lines, so the invoice is closed as is. 30 leaves the
                                    // invoice untouched.
                                    switch (parseResult) {
                                        case 0:
                                            Log.d("vmsMDex", "postDexRecv.CLOSED:" + invi.name);
                                            invi.status = 3;
                                            invi.statusDetail = 0;
                                            break;
                                        case 30:
                                            Log.d("vmsMDex", "postDexRecv.ERR_PARSE_INVC_NOT_FOUND - no changes made");
                                            break;
                                        case 32:
                                            Log.d("vmsMDex", "postDexRecv.PARSE_INVC_HAS_ADJ:" + invi.name);
                                            // Adjusted invoices keep status 2 with detail 2, which
                                            // openNextPendingInvoice and autoAcceptRxAdjustments
                                            // look for afterwards.
                                            invi.applyUpdates();
                                            invi.status = 2;
                                            invi.statusDetail = 2;
                                            hasAdjustments = true;
                                            break;
                                        case 33:
                                            Log.d("vmsMDex", "postDexRecv.PARSE_INVC_HAS_G88_ONLY:" + invi.name);
                                            // Stop option flag 18 decides whether a G88-only
                                            // result keeps the invoice open (status 2, detail 1)
                                            // or closes it.
                                            if (APP.settingsManager.currentStop.options.hasFlag(18)) {
                                                invi.status = 2;
                                                invi.statusDetail = 1;
                                                hasG88Only = true;
                                            } else {
                                                invi.status = 3;
                                                invi.statusDetail = 0;
                                            }
                                            break;
                                        // Any other code, 13, 28 and 999 among them, still closes
                                        // the invoice but ends the loop below. Invoices after it
                                        // keep status 1, and the error dialog takes the place of
                                        // the usual follow-up.
                                        default:
                                            Log.e("vmsMDex", "postDexRecv.UNHANDLED_STATUS:" + parseResult + ", " + APP.prefs.getString("dxs_last_error", ""));
                                            invi.status = 3;
                                            invi.statusDetail = 0;
                                            parseError = parseResult;
                                            break;
                                    }
                                    if (parseError != 0) {
                                        break;
                                    }
                                }
                            }
                            // parseError becomes nonzero only right before the loop is left, so
                            // parseResult still holds the same code here.
                            if (parseError != 0) {
                                // The stored last error, if any, is appended to the generic text
                                // for the parse code.
                                String errorMsg = AppLog.concat(EdiTools.errorMessage(parseResult), "<br>") + APP.prefs.getString("dxs_last_error", "");
                                APP.killMessage();
                                Log.d("vmsMDex", "handleError.show");
                                APP.messageDialog = Dialogs.showSimpleDialog(this, "ERROR DETECTED", errorMsg);
                            } else {
                                updateDexButton();
                                // When adjustments came back, config flag 3 takes priority over
                                // auto-accept. For G88-only results only auto-accept is checked.
                                if (hasAdjustments) {
                                    if (APP.settingsManager.options.hasFlag(3)) {
                                        openNextPendingInvoice();
                                    } else {
                                        if (APP.settingsManager.currentStop.options.isAutoAccept()) {
                                            autoAcceptRxAdjustments();
                                        } else {
                                            // Without config flag 3 or auto-accept, the adjusted
                                            // invoices stay open and only the exit check runs.
                                            exitIfAllClosed();
                                        }
                                    }
                                } else {
                                    if (hasG88Only) {
                                        if (APP.settingsManager.currentStop.options.isAutoAccept()) {
                                            autoAcceptRxAdjustments();
                                        } else {
                                            exitIfAllClosed();
                                        }
                                    } else {
                                        exitIfAllClosed();
                                    }
                                }
                            }
                        } else if (code == 4) {
                            // With a permission request pending, "no messages" (4) is not counted
                            // as a failure. The counters stay unchanged and checkSpecialCase runs
                            // instead.
                            if (awaitingPermission) {
                                checkSpecialCase();
                            } else {
                                Log.d("vmsMDex", "onDXCommTaskEnd.NO MESSAGES");
                                APP.licenseAttempts = 91;
                                APP.screenStateA = code;
                                APP.commFailures++;
                                // Request code 101 sends the answer to deliverResult case 101,
                                // which on Ok receives again when still connected or reconnects
                                // otherwise.
                                showAlertMsg(7, 101, "NO SERVER MESSAGES", "Wait until Receiver is ready for request, then Retry...");
                            }
                        } else {
                            Log.d("vmsMDex", "DEX_RECV - FAIL");
                            if (object != null) {
                                eventText = (String) object;
                            }
                            String failText = "DEX RECV ERROR:" + EdiTools.errorMessage(code);
                            // The event's string is added to the log and to the generic alert only
                            // when non-empty.
                            Log.d("vmsMDex", !eventText.isEmpty() ? failText + ", " + eventText : failText);
                            APP.licenseAttempts = 91;
                            APP.screenStateA = code;
                            APP.commFailures++;
                            // Receive failures map 1, 2, 3 and 5 as sends do. Code 15 tells USB
                            // (commsMode 0), serial adaptor (1 or 2) and Bluetooth (above 2)
                            // apart, and 88 asks for the cable to be re-inserted.
                            if (code != 1) {
                                if (code != 2) {
                                    if (code != 3) {
                                        if (code != 5) {
                                            if (code != 15) {
                                                if (code != 88) {
                                                    String recvTitle = "DEX RECV ERROR [ " + code + "]";
                                                    Log.e("vmsMDex", "onDXCommTaskEnd." + recvTitle);
                                                    String codeText = EdiTools.errorMessage(code);
                                                    // Unlisted receive codes show the code text, plus
                                                    // the event string when there is one, and also use
                                                    // request code 101 for the retry.
                                                    showAlertMsg(7, 101, recvTitle, AppLog.concat(!eventText.isEmpty() ? codeText + " " + eventText : codeText, "<br><br>Retry Operation?"));
                                                } else {
                                                    showAlertMsg(7, 101, " DEX RECV ERROR: " + EdiTools.errorMessage(code), "Please remove/re-insert cable, and retry again?");
                                                }
                                            } else if (APP.commsMode > 2) {
                                                showAlertMsg(7, 101, "BLUETOOTH NOT READY", "Please ensure device is still connected, retry?");
                                            } else {
                                                showAlertMsg(7, 101, (APP.commsMode == 0 ? "USB" : "SERIAL ADAPTOR") + " NOT READY", "Please remove/re-insert cable, retry?");
                                            }
                                        } else {
                                            showAlertMsg(7, 101, "UNDEFINED SVR ERROR", "<br>The DEX server is returning an undefined response:5<br>");
                                        }
                                    } else {
                                        showAlertMsg(7, 101, "BAD OPERATION", "Wait until Receiver is ready for request, then Retry...");
                                    }
                                } else {
                                    // Request code 102 ends in exitApp whatever the user answers,
                                    // so a revision or comm id mismatch always closes the client.
                                    showAlertMsg(0, 102, "BAD REVISION LEVEL", "Unable to talk to this server");
                                }
                            } else {
                                showAlertMsg(0, 102, "BAD COMMID", "Unable to talk to this server");
                            }
                        }
                    }
                    return;
                } else {
                    return;
                }
            case 302:
                // 302 sets the progress maximum and 303 the current value, both taken from code.
                progressBar.setMax(code);
                return;
            case 303:
                progressBar.setProgress(code);
                return;
            case 304:
                // A task error is only logged. The progress UI stays until the 301 end event.
                Log.e("vmsMDex", "handleCommListener.TASK_ERROR:" + event + "," + code);
                return;
            default:
                return;
        }
    }

	/**
	 * Handles the replies of license requests sent by SendRequestTask. opCode 116 is the
	 * unregister reply and 200 a license refresh or activation. errorCode 0 is success and 96 a
	 * cancel; flag separates a silent refresh from a reported one for the exception code.
	 */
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
					// A successful unregister drops the stored key together with its account
					// fields; any other code except a cancel is kept in screenStateA. The app
					// resumes either way.
					removeLicenseKey(true);
				}else if(errorCode != 96){
					APP.screenStateA = errorCode;
				}
				resumeApp();
				break;

			case 200:
				// Clearing this lets the next tryRefreshLicense send again.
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
						// Returning leaves the failure dialog on screen; its code makes
						// deliverResult case 123 resume the app when it closes.
						showLicenseRefreshFailed("Invalid argument");
						return;
					}
				}else if(errorCode == 31010){
					Log.e("vmsMDex", "handleHttpResponse.ERR_VLS_LICENSE_UNAVAILABLE");
					if(APP.lastActivityMode != 1 && APP.lastActivityMode != 4){
						showLicenseRefreshFailed("License unavailable");
						return;
					}	
				}else if(errorCode == 31017){
					Log.e("vmsMDex", "handleHttpResponse.ERR_VLS_SYSTEM");
					if(APP.lastActivityMode != 1 && APP.lastActivityMode != 4){
						showLicenseRefreshFailed((String)responseObj);
						return;
					}
				}else if(errorCode == 31029){
					Log.w("vmsMDex", "handleHttpResponse.ERR_VLS_RECORD_NOT_FOUND");
					// A missing record drops the stored key but keeps the account fields, so the
					// account need not be entered again.
					removeLicenseKey(false);
					if(APP.lastActivityMode != 1 && APP.lastActivityMode != 4){
						showLicenseRefreshFailed("invalid operation - record not found");
						return;
					}
				}else if(errorCode == 31019){
					Log.e("vmsMDex", "handleHttpResponse.DEVICE_DISABLED");
					// A disabled device drops the key with its account fields and, unlike the
					// other errors, goes on to resume or exit below without a failure dialog.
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
					// The key may have just been stored or removed, so the state is recomputed
					// before exitApp adds any warning.
					APP.licenseState = validateLicenseKey();
					exitApp();
				}
				break;

				
		}
	}
	/**
	 * Handles state events from the DEX link service. going by the log names, 0 is none, 1
	 * disconnected, 2 connecting, 3 connected and 5 already connected, while higher codes report
	 * pairing, permission, battery and USB conditions; info carries the previous state, a battery
	 * level or an error detail, depending on the event.
	 */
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
		// Refreshed from the DEX link on every event; individual cases may override it.
		APP.linkState = APP.dexLink.getState();
		// commsMode holds the comms_mode preference. In modes 0 to 2 every event dismisses
		// the progress dialog; above 2 it stays until a case hides it.
		if(APP.commsMode < 3){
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
			APP.linkState = 1;
			Log.d("vmsMDex", "handleServiceEvent.STATE_DISCONNECTED.was:"+info);
			hideProgressDlg();
			APP.killMessage();
			updateAdapterIcon();
			// A disconnect cancels any connect that was waiting to start a DEX run.
			connectPending = false;
			// Disconnect dialogs appear only in comms modes above 2, and only when the previous
			// state in info was 2 or 3.
			if(APP.commsMode > 2){
				if(info == 3){
					playSound(2131689474);
					EdiTools.showToast(MDex.this, "Bluetooth is disconnected", false);
				} else if(info == 2){
					playSound(2131689474);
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
				// The link is now up, so tryConnectAndDEX goes straight to startDexTransaction.
				tryConnectAndDEX();
			}else if(configPending){
				// Printing starts here only when tryPrintDex has set configPending and no DEX
				// connect was waiting.
				startDexPrint();
			}
			break;
		case 4:
			// Cancel code 1001 is the same one used by the Bluetooth connect progress dialogs.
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
				// Request code 104 sends the answer to deliverResult case 104: Ok opens the comm
				// settings and any other answer hides the progress dialog.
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
			// 83 is kept in screenStateA, so exitApp later lists this connection failure as a
			// warning.
			APP.screenStateA = 83;
			// Counts connection failures across events.
			APP.commFailures++;
			updateAdapterIcon();
			hideProgressDlg();
			if(APP.commsMode > 2){
				Log.d("vmsMDex", "> APP.COMMSMODE_RS232");
				
				// The failure dialog is shown only while btConnecting is set. Clearing it keeps
				// later failure events from showing it again.
				if(btConnecting){
					Log.d("vmsMDex", "> APP.>COMMSMODE_RS232.bCONNECT.connection failed!");
					
					btConnecting = false;
					
					String msg = "Could not connect to:"+"<br><br>"+getBluetoothName()+" ["+getBluetoothAddress()+"]";
					msg = AppLog.concat(msg, "<br><br>Make sure device is ready, then try again...");
					msg = msg+"<br>(pwr off/on)";
					
					APP.killMessage();
					playSound(2131689472);
					// Request code 0 has no case in deliverResult, so this dialog only informs.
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
						errInfo = AppLog.concat(info, "CONNECTION_FAILED.default:");
					}
					errInfo = "error connecting cable:" +errInfo;
					Log.e("vmsMDex", errInfo);

					Log.e("vmsMDex", "CONNECTION_FAILED.toast..");
					EdiTools.showToast(MDex.this, errInfo, false);
				}else{
					// Info 301 without a handshake wait is only logged.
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
			// The enable request is made without setting pendingBtAction, so no step follows
			// automatically once Bluetooth is on.
			enableBluetooth();
			break;
		case 26:
			Log.d("vmsMDex", "handleServiceEvent.BT_NO_SCAN_PERMISSION");
			EdiTools.requestPermission(MDex.this, "android.permission.BLUETOOTH_SCAN", 33);
			break;
		case 27:
			Log.d("vmsMDex", "handleServiceEvent.BT_NO_FINE_LOCATION_PERMISSION");
			// Code 34 is handled in onRequestPermissionsResult, which retries connectBT or
			// tryConnectAndDEX once the permission is granted.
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
			// A lost read thread closes the link, so the next DEX run has to connect again.
			APP.dexLink.disconnect();
			break;
		case 86:
			Log.d("vmsMDex", "handleServiceEvent.SERVICE_CLOSED");
			break;
		case 300:
			Log.d("vmsMDex", "USB_PERMISSION");
			// Any info other than 1 is treated as permission not granted.
			if(info == 1){
				// Only after USB permission is granted is the connect attempted again.
				APP.dexLink.connect();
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
		// source only appears in the log, telling onCreate and onNewIntent calls apart.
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
		
		// Every break out of this block reaches the toast and finish at the end of the method.
		launch: {
			if(!action.isEmpty()){
				// USB attach launches go straight to finish().
				if(action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")){
					Log.w("vmsMDex", "handleLaunchedIntent.USB_DEVICE_ATTACHED.ignore > exit");
					break launch;
				}
				
				if(action.equalsIgnoreCase(Intent.ACTION_SEND)){
					Log.d("vmsMDex", "handleLaunchedIntent.ACTION_SEND.setting LAUNCHED_FROM_PEER=TRUE");
					
					// save_results decides whether onDestroy rewrites the results file before
					// sending the broadcast.
					APP.saveResults = intent.getBooleanExtra("save_results", false);
					
					if("text/dex_route_data".equals(intent.getType())){
						Log.d("vmsMDex", "handleLaunchedIntent.FROM PEER");
						// Objects.toString turns a missing text extra into an empty string, so
						// routeParsePending below stays false for it.
						APP.routeText = Objects.toString(intent.getStringExtra(Intent.EXTRA_TEXT), "");
						Log.d("vmsAPP", "resetAppVars");
						// A fresh Route drops any stops from a previous run before the new route
						// text is parsed.
						APP.settingsManager = new Route();
						
						APP.activeFragmentId = 0;
						// Reset to -1 first, then replaced by the mode extra, which also defaults
						// to -1.
						APP.lastActivityMode = -1;
						APP.licenseState = 41;
						APP.licenseStatus = -1;
						APP.commsMode = 0;
								
						APP.screenStateA = 0;
						APP.commFailures = 0;
						APP.linkState = 0;
						
						routeParsePending = !APP.routeText.isEmpty();

						// Marks a peer launch; together with ACTION_MAIN this is what passes the
						// launch check below.
						APP.licenseSaved = true;               

						APP.lastActivityMode = intent.getIntExtra("mode", -1);

						APP.killMessage();
						APP.killMenu();
						dismissDialog();
						AppLog.putBoolean(APP.prefs, "mdex_pd_showing", false);
						
						bypassCommEvents = false;
						
						// -1 never matches a saved comms mode, so resumeApp builds a new device
						// link for this launch.
						APP.activeCommsMode = -1;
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
			
			if(routeParsePending){
				if(APP.licenseSaved){
					Log.d("vmsMDex", "handleLaunchedIntent.has valid route data");
				}
			}
			
			// Static, so the adapter is looked up once and shared by later instances.
			if(bluetoothAdapter == null){
				bluetoothAdapter = EdiTools.getBluetoothAdapter(MDex.this);
			}
			
			APP.bluetoothAvailable = bluetoothAdapter != null;
			// The saved comms mode replaces the 0 set for peer launches, so the transport always
			// follows the stored setting.
			APP.commsMode = APP.prefs.getInt("comms_mode", 0);
			
			APP.appVersion = "7.34.214";
			APP.deviceDescription = "DVC:"+Build.MANUFACTURER+","+Build.MODEL+","+ Build.ID+","+Build.VERSION.RELEASE+","+Build.VERSION.SDK_INT+","+APP.deviceId;
			APP.deviceDescription = AppLog.concat(new StringBuilder().append(APP.deviceDescription).append(",APP:"), APP.appVersion, "(214)");
			
			Log.i("vmsMDex", "[DEX CLIENT STARTUP] VersatileDEX");
			Log.i("vmsMDex", APP.deviceDescription);
			Log.i("vmsMDex", "START_MODE: "+APP.lastActivityMode);
			Log.i("vmsMDex", "COMMS MODE: "+APP.commsMode);
			
			// Device ids shorter than 5 characters record code 42 and go to finish(). The toast
			// there shows only in mode -1.
			if(APP.deviceId.length() < 5){
				Log.e("vmsMDex", "INVALID SN > exit");
				APP.licenseAttempts = 42;
			}else{
				//Handle the starting mode
				if(APP.lastActivityMode != -1){
					// Modes 1, 3 and 4 keep the default theme, as they show no normal screen.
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
				// The static cleanup guard is also cleared, in case an earlier instance left it
				// set.
				cleanupRunning = false;
				
				if(APP.lastActivityMode == 0 && routeParsePending){
					Log.i("vmsMDex", "ACTION_STARTUP - PEER");
				}else{
					Log.i("vmsMDex", "ACTION_STARTUP - DIRECT");
				}
				
				Log.d("vmsMDex", "handleLaunchedIntent.mode...");
				
				// Only peer launches or ACTION_MAIN get past here; any other action finishes.
				if(APP.licenseSaved || action.equalsIgnoreCase(Intent.ACTION_MAIN)){
					
					Log.d("vmsMDex", "handleLaunchedIntent.valid launch");
					// The license is checked before the start mode is examined, so mode 3 exits
					// with an up-to-date state and days remaining.
					APP.licenseState = validateLicenseKey();
					
					APP.settingsManager.options.setFlag(false, 31);
					// Clearing flag 31 makes every DXS header built in this run end with 'P'
					// unless something sets it again.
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
						
						// Start-up continues normally, and tryStartingApp then runs the activation
						// instead of resuming.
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
						// For example "STAGE1,ACTIVATIONCODE01,SECRET99,Y" has at least 29
						// characters and four fields, so the request is sent with opt-in set.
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
						APP.licenseSerial = APP.prefs.getString(getString(R.string.pref_ser2), null);
						
						String data = CrcTable.buildActivationRequest(APP.deviceId, params[0], params[1], params[2], activationOptIn, APP.licenseSerial);
						
						// The request is sent asynchronously, and this launch continues into UI
						// setup while the reply is pending.
						SendRequestTask task = new SendRequestTask(true);
						// Listener number 15 marks the reply as the silent activation, which
						// handleHttpResponse receives with opcode 200.
						task.listener = new MDexUiCallback(this, 15);
						task.execute(data);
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
						// Listener number 11 handles a cancel of the progress dialog.
						progressDialog.setCancelListener(new MDexUiCallback(this, 11));
					}
					
					// setupMarker marks setup as done: null before the first full init, "" after. A
					// later launch of the same instance still runs the mode handling above but
					// skips the UI rebuild.
					if(setupMarker != null){
						Log.d("vmsMDex", "initApp.already-setup.ignore");
						return;
					}
					Log.d("vmsMDex", "initApp.continue initialization...");
					setupMarker = "";
					
					Log.d("vmsMDex", "initApp.ui...");

					setContentView(R.layout.bluetooth_fragment);
					Log.i("vmsMDex", "initApp.screensize:"+getString(R.string.vms_screen_size));

					progressBar = findViewById(R.id.progressBar);
					// 10 is only a starting maximum; comm task events and the route parse set
					// their own maximum.
					progressBar.setMax(10);				
					
					// Modes -1, 0 and 2 show a normal screen with the custom action bar and a
					// visible progress bar.
					if(APP.lastActivityMode == -1 || APP.lastActivityMode == 0 || APP.lastActivityMode == 2){
						actionBar = getSupportActionBar();
						if(actionBar == null){
							Log.e("vmsMDex", "initApp.actionbar.null");
						}else{
							actionBar.setDisplayShowCustomEnabled(true);
							actionBar.setDisplayShowTitleEnabled(false);
							actionBar.setCustomView(R.layout.vms_actionbar_layout);
							actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
							updateAppNameLogo();
						}
						progressBar.setVisibility(View.VISIBLE);
					}

					invoiceItemFragment = new InvoiceItemFragment();
					invoiceListFragment = new InvoiceListFragment();
					stopListFragment = new StopListFragment();
					
					// register this activity as a listener on the fragment manager
					FragmentManager fragmentManager = getSupportFragmentManager();
					this.fragmentManager = fragmentManager;
					// The setupMarker guard above means this instance is added only once.
					fragmentManager.addOnBackStackChangedListener(this);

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

    /**
     * Opens the cable insert screen for the current transport, enabling Bluetooth first when a
     * Bluetooth mode has it switched off.
     */
    public final void insertDexCable() {
        Log.d(TAG, "insertDexCable");
        // The adapter is only touched when commsMode is 3 or more, because && stops at a
        // false first test. Lower comm modes never dereference the static bluetoothAdapter, so it
        // may still be null for them.
        boolean needsBt = APP.commsMode >= 3 && !bluetoothAdapter.isEnabled();

        if (needsBt) {
            // Mode 3 or 4 with the adapter off: the cable screen waits for Bluetooth to be
            // enabled.
            this.pendingBtAction = 3;
            enableBluetooth();
            return;
        }

        Intent intent = new Intent(this, InsertCable.class);
        intent.putExtra("ok_to_start", true);
        intent.putExtra("comms_mode", APP.commsMode);
        // The selected comms mode is passed so the cable screen can match the transport.
        this.insertCableLauncher.launch(intent);
    }

    /**
     * Shows the license refresh failure with an optional detail. It replaces any dialog held in
     * alertDialog and stores this one there.
     */
    public final void showLicenseRefreshFailed(String errorMsg) {
        dismissDialog();
        String detail = "";
        if (errorMsg != null) {
            // detail stays empty for a null or empty message. Otherwise the message is joined with
            // line breaks before and after.
            detail = errorMsg.isEmpty() ? "" : AppLog.concat("<br>", errorMsg, "<br><br>");
        }

        playSound(2131689474);

        // Code 0x7b is 123. Closing this dialog therefore lands in case 123 of deliverResult,
        // which clears refreshFailedShowing and resumes the app.
        AlertDialog dlg = Dialogs.showCodedDialog(this, "LICENSE REFRESH FAILED", detail, 0, 0x7b);
        this.alertDialog = dlg;
    }

    /**
     * Warns about a license that is expiring, expired or only in stage mode. For example,
     * licenseStatus 2 gives "will expire in 2 days", and -1 gives the expired or stage text.
     */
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
                msg = AppLog.concat(msg, "s");
            }
            iconRes = 2131230937;
        }

        // Records the current CRC under license_warning_displayed each time this warning is built.
        int crc = CrcTable.currentDay();
        // resumeApp compares this stored day with today, so a warning for 1 to 3 days left appears
        // once a day, while a negative count shows it on every resume.
        APP.prefs.edit().putInt("license_warning_displayed", crc).apply();

        if (APP.licStageOnly) {
            msg = AppLog.concat(msg, "<br><br>Press <b>Ok</b> to ACTIVATE license now");
        } else {
            msg = AppLog.concat(msg, "<br><br>Press <b>Ok</b> to REFRESH license now");
        }

        // Expired or stage keys get a different sound from a warning that still has days left.
        int layoutId = expired ? 2131689472 : 2131689474;
        playSound(layoutId);

        // Code 0x77 is 119, so Ok on this warning lands in case 119 and calls
        // tryRefreshLicense(false).
        AlertDialog dlg = Dialogs.showCodedDialogWithIcon(this, "WARNING", msg, 5, 0x77, iconRes);
        this.alertDialog = dlg;
    }

    /**
     * Called when a fragment has built its view and menu. It updates the title, caches the menu
     * items and may resume the app.
     */
    public final void onFragmentReady(int activeFragId, Menu menu) {
        boolean resumeAfter = false;
        if (APP.activeFragmentId != activeFragId) {
            // The app resumes only when the screen changes into fragment 2 from a different one. A
            // repeated call for fragment 2 just refreshes the title and menu items.
            resumeAfter = (activeFragId == 2);
        }

        // The new id is stored before the switch, so ids 1 and unknown ids are recorded even
        // though they change nothing on screen.
        APP.activeFragmentId = activeFragId;
        TextView tv = findViewById(R.id.TextView1);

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
        Intent intent = new Intent(this, About.class);
        intent.putExtra("dbg_enabled", APP.settingsManager.options.isDebugTrace());
        // The device id goes to the About screen under a key read from a string resource.
        intent.putExtra(getString(2131755008), APP.deviceId);
        // Raised with every launch of the About or log screens (see case 120).
        this.bypassCommEvents = true;
        this.aboutResultLauncher.launch(intent);
    }

    /**
     * Receives the answers of coded dialogs. requestId is the code the dialog was built with,
     * resultCode 0 is the Ok answer going by the logs, option is the chosen list entry and detail
     * any text that was typed.
     */
    @Override
    public final void deliverResult(int requestId, int resultCode, int option, String detail) {
        dismissDialog();

        switch (requestId) {
            case 30:
                // Answer to the write-storage rationale: Ok requests the permission with code 30
                // and any other answer exits.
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

            // Retry answer after a failed send: the DXS is rebuilt and sent when the link is still
            // up, otherwise a reconnect runs the whole transaction again.
            case 100:
                if (resultCode == 0) {
                    Log.d(TAG, "RETRY_SEND.OK");
                    if (APP.dexLink.isConnected()) {
                        sendDxs();
                    } else {
                        tryConnectAndDEX();
                    }
                } else {
                    Log.d(TAG, "RETRY_SEND.CANCEL");
                }
                break;

            // Retry answer after a failed receive, following the same rule as case 100 but calling
            // handleDexExchange.
            case 101:
                if (resultCode == 0) {
                    if (APP.dexLink.isConnected()) {
                        handleDexExchange();
                    } else {
                        tryConnectAndDEX();
                    }
                }
                break;

            // Any answer exits here, including cancel, so every dialog built with 102 is an exit
            // notice.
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

            // Answer to the not-paired prompt: Ok opens comm settings so the device can be paired,
            // any other answer just hides the progress dialog.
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
                    // The chosen option is kept until the confirmation answer arrives in case 133.
                    this.stateOption = option;
                    APP.killMessage();
                    // Code 0x85 is 133. Only the answer to this second "Are you sure?" dialog
                    // applies the status change chosen here, in case 133.
                    APP.messageDialog = Dialogs.showCodedDialog(this, "CONFIRM CHANGE", "Are you sure?", 5, 0x85);
                }
                break;

            // Answer to the missing-pairing or no-Bluetooth prompts; only Ok opens comm settings.
            case 106:
                if (resultCode == 0) {
                    launchCommSettings();
                }
                break;

            // Follows the low-battery warning: the handshake starts whatever the answer.
            case 107:
                sendHandshake();
                break;

            // Answer to the paused auto send: Proceed builds and sends the DXS, cancel leaves the
            // adjusted invoices open.
            case 108:
                if (resultCode == 0) {
                    sendDxs();
                }
                break;

            // Answer to the connect prompt from connectBT. Bluetooth is enabled first if needed
            // and the permission matching the platform level is checked; then the connect starts
            // with a progress dialog.
            case 109:
                if (resultCode == 0) {
                    if (!APP.bluetoothAvailable) {
                        // pendingBtAction is set to this request id before each detour (enabling
                        // Bluetooth or asking for a permission), so the connect can be picked up
                        // again at this case afterwards.
                        this.pendingBtAction = 109;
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
                            this.pendingBtAction = 109;
                            // The BLUETOOTH_CONNECT request uses 0x20 (32) and the location
                            // request uses 0x22 (34).
                            EdiTools.requestPermission(this, "android.permission.BLUETOOTH_CONNECT", 0x20);
                            return;
                        }
                    } else {
                        hasPermission = EdiTools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
                        if (!hasPermission) {
                            Log.w(TAG, "CONNECT_BLUETOOTH.ACCESS_FINE_LOCATION required");
                            this.pendingBtAction = 109;
                            EdiTools.requestPermission(this, "android.permission.ACCESS_FINE_LOCATION", 0x22);
                            return;
                        }
                    }

                    String connMsg = "establishing BT connection:\n" + getBluetoothName()
                            + " [" + getBluetoothAddress() + "]\n";
                    // Cancel code 1001 ties this dialog to the Bluetooth connect.
                    showProgressDialog("CONNECTING BT", 1001, connMsg + "(please wait...)");
                    // btConnecting is raised before resetConnectAttempts and connect run, so
                    // the flag is already set when connection events come in.
                    this.btConnecting = true;
                    APP.dexLink.resetConnectAttempts();
                    APP.dexLink.connect();
                } else {
                    Log.i(TAG, "CONNECT_BLUETOOTH->hideProgressDlg");
                    hideProgressDlg();
                }
                break;

            // Answer to the serial testing menu: option 0 writes the app name as raw bytes, option
            // 1 starts a server test, and option 2 shows adapter details. Options 0 and 1 first
            // check the link and report a not-connected message naming the transport.
            case 110:
                Log.d(TAG, "SERIAL_TESTS:" + resultCode);
                if (resultCode == 0) {
                    switch (option) {
                        case 0:
                            if (APP.dexLink == null) {
                                return;
                            }

                            String nameUpper = APP.appName.toUpperCase();

                            if (!APP.dexLink.isConnected()) {
                                String connType;
                                // Comm mode labels are 2 = SERIAL, 3 = BLUETOOTH, 4 = BLUETOOTH LE
                                // and anything else = USB-CABLE. The same mapping is repeated for
                                // option 1, so the two must be kept in step.
                                switch (APP.commsMode) {
                                    case 2:
                                        connType = "SERIAL";
                                        break;
                                    case 3:
                                    case 4:
                                        if (APP.commsMode == 4) {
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
                                playSound(2131689474);
                                return;
                            }

                            try {
                                Log.d(TAG, "testSerial.sending..");
                                // getBytes() with no argument encodes with the platform default
                                // charset.
                                APP.dexLink.write(nameUpper.length(), nameUpper.getBytes());
                                playSound(2131689474);
                                EdiTools.showToast(this, "data sent", false);
                            } catch (IOException e) {
                                Log.e(TAG, "testSerial.IOException:" + e.getMessage());
                                String errMsg = getString(2131755077);
                                playSound(2131689474);
                                APP.killMessage();
                                APP.messageDialog = Dialogs.showCodedDialogWithIcon(this,
                                        " ERROR DETECTED", errMsg, 0, 0, 2131230828);
                                return;
                            }
                            return;

                        case 1:
                            if (APP.dexLink.isConnected()) {
                                showProgressDialog("DEX SERVER TEST", 0, "waiting for server response...");

                                // Listener number 4 receives the server test result while the
                                // progress dialog waits.
                                ServerTestTask srvTest = new ServerTestTask();
                                srvTest.state = 0;
                                srvTest.listener = new MDexUiCallback(this, 4);
                                srvTest.execute(null);
                                return;
                            }

                            String connType;
                            switch (APP.commsMode) {
                                case 2:
                                    connType = "SERIAL";
                                    break;
                                case 3:
                                case 4:
                                    if (APP.commsMode == 4) {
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
                            playSound(2131689474);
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
                    if (APP.commsMode == 3) {
                        // A mode-3 device without the DX3 prefix only gets its name and link
                        // status in a toast.
                        if (!getBluetoothName().startsWith("DX3")) {
                            Toast.makeText(this,
                                    AppLog.builder(getBluetoothName(), " [").append(APP.dexLink.getStatus()).append("]").toString(), Toast.LENGTH_LONG).show();
                        } else {
                            String devName = getBluetoothName();
                            this.dx30Info = new BtDevice();
                            this.dx30Info.name = devName;
                            this.dx30Info.address = "";
                            this.dx30Info.details = "";
                            this.dx30Info.state = 0;
                            // connectedAt is 0 when btsock_connected was never stored.
                            long connectedAt = APP.prefs.getLong("btsock_connected", 0L);
                            // Blocks the calling thread for 500 ms before the settings read is
                            // started.
                            EdiTools.sleepMs(500);
                            ReadSettingsTask settingsTask = new ReadSettingsTask(this, devName, connectedAt);
                            settingsTask.listener = new MDexUiCallback(this, 17);
                            settingsTask.execute(null);
                        }
                    } else if (APP.commsMode == 4) {
                        String devName = getBluetoothName();
                        int battery = APP.dexLink.getBatteryLevel();

                        // Battery is appended only when above 0, giving for example "name,
                        // BATTERY: 85 %". Zero or a negative reading leaves it out.
                        if (battery > 0) {
                            devName = devName + ", BATTERY: " + battery + " %";
                        }

                        // getSavedAddress is shown after the name, for example "name, BATTERY: 85
                        // %, address".
                        String specialName = APP.dexLink.getSavedAddress();
                        if (specialName != null && !specialName.isEmpty()) {
                            devName = devName + ", " + specialName;
                        }

                        Toast.makeText(this, devName, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Answer to the license menu from the options item. Option 0 refreshes, 1 edits the
            // account and 2 removes the license; in state 41 the menu offers only the first two. A
            // cancel resumes the app.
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

            // Answer to the expired-account menu from resumeApp state 46: option 0 registers to
            // another account through checkAccessKey, and option 1 unregisters.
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

            // Answer to the invalid or inactive license dialogs from resumeApp: Ok goes on to
            // enter an activation key.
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

            // Answer to the invalid date dialog: Refresh License retries, and Exit leaves with
            // code 44.
            case 114:
                if (resultCode == 0) {
                    tryRefreshLicense(false);
                } else {
                    APP.licenseAttempts = 44;
                    exitApp();
                }
                break;

            // Answer to the lease-expired menu from resumeApp state 45, with the same three
            // options as the options-menu license list.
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

            // Answer to the unregister confirmation. With network access it builds a delete
            // request from the account and device parts and sends it with listener 16;
            // handleHttpResponse handles the reply with opcode 116.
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
                        playSound(2131689474);
                        Dialogs.showSimpleDialog(this,
                                "Server unreachable",
                                "Please verify that a valid connection to the internet can be made");
                    }
                } else {
                    Log.d(TAG, "MANUAL_UNREG.cancel");
                    resumeApp();
                }
                break;

            // Answer to the all-closed prompt from exitIfAllClosed: Ok goes through tryExit, and
            // any other answer stays in the app.
            case 117:
                if (resultCode == 0) {
                    tryExit();
                } else {
                    resumeApp();
                }
                break;

            // Answer to the restricted mode menu. Options 0 to 4 follow the menu order built in
            // showRestrictedModeWarning; the fifth entry, refresh or activate, appears only in
            // some states. Any other option or a cancel exits with 93.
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

            // Ok on the license warning refreshes; any other answer keeps the app where it was.
            case 119:
                if (resultCode == 0) {
                    tryRefreshLicense(false);
                }
                break;

            // Answer to the warnings prompt from exitApp: Ok opens the activity log with comm
            // events bypassed, and any other answer finishes through finalCleanup.
            case 120:
                if (resultCode == 0) {
                    Intent logIntent = new Intent(this, ViewActivityLog.class);
                    this.activityLogLauncher.launch(logIntent);
                    this.bypassCommEvents = true;
                } else {
                    finalCleanup();
                }
                break;

            // Answer to the pending-invoices warning from tryExit; only Ok leads to exit.
            case 122:
                if (resultCode != 0) {
                    return;
                }
                Log.w(TAG, "EXIT_PROMPT.user selected OK");

                int exitReason = 95;
                // Exit reason is 95 when settings flag 1 is set, otherwise 0. A non-zero
                // resultCode returns before anything changes.
                if (!APP.settingsManager.options.hasFlag(1)) {
                    exitReason = 0;
                }

                APP.licenseAttempts = exitReason;
                exitApp();
                break;

            // Closing the refresh failure dialog always resumes, whatever was chosen.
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

            // Answer to the device reminder from finalCleanup; any answer finishes the activity.
            case 125:
                // reminderDialog is closed and cleared before finish.
                if (this.reminderDialog != null) {
                    this.reminderDialog.dismiss();
                    this.reminderDialog = null;
                }
                if (APP.debugTraceEnabled) {
                    Log.d(TAG, "finalExit->finish");
                }
                this.finish();
                break;

            // Answer to the access password prompt from promptRemoveLicense: a correct entry shows
            // the unregister confirmation, and a wrong or missing one resumes.
            case 127:
                if (resultCode == 0 && detail != null) {
                    if (checkDateEntry(detail)) {
                        APP.killMessage();
                        playSound(2131689472);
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

            // Any answer from the DX30 settings dialog releases the device info.
            case 128:
                this.dx30Info = null;
                break;

            // Answer to the access password prompt from checkAccessKey: a correct entry starts
            // activation without a payload.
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

            // Answer to the print prompt from exitApp.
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

            // Answer to the printer-missing dialog from tryPrintDex: Ok opens printer setup, and
            // any other answer gives up printing and exits.
            case 131:
                Log.w(TAG, "onDlgResponse.SETUP_PRINTER");
                if (resultCode == 0) {
                    Intent setupIntent = new Intent(this, PrinterSetup.class);
                    setupIntent.putExtra("ok_to_start", true);
                    // Printer setup always passes comms_mode 5, unlike insertDexCable, which
                    // passes commsMode.
                    setupIntent.putExtra("comms_mode", 5);
                    this.printerSetupLauncher.launch(setupIntent);
                } else {
                    Log.w(TAG, "SETUP_PRINTER.default");
                    this.printDeclined = true;
                    exitApp();
                }
                break;

            // Answer to the operation-aborted alert shown by onResume.
            case 132:
                Log.d(TAG, "HANDLE_KIOSK_MODE");
                // The flag is cleared before onResume is called directly, so that resume sees it
                // as false.
                APP.prefs.edit().putBoolean("mdex_pd_showing", false).apply();
                onResume();
                break;

            // Applies the manual status change confirmed in the second dialog, recomputes the
            // stop's pendingCount and logs the change. For example an invoice in status 2 with
            // stateOption 1 becomes 3; one in status 0 becomes 3 whatever was chosen.
            case 133:
                if (resultCode == 0) {
                    Log.d(TAG, "STATUS_CHANGE_CONFIRMATION.OK");

                    // Statuses 0 and 3 toggle into each other with no choice asked, and going back
                    // to 0 also clears statusDetail. Only other statuses use the option chosen in
                    // case 105: 0 resets to 0 with statusDetail cleared, 1 sets 3, and anything
                    // else leaves the invoice unchanged.
                    Invoice cur = APP.settingsManager.currentInvoice;
                    int status = cur.status;
                    if (status == 0) {
                        cur.status = 3;
                    } else if (status == 3) {
                        cur.status = 0;
                        cur.statusDetail = 0;
                    } else {
                        switch (this.stateOption) {
                            case 0:
                                if (debugLogging) {
                                    Log.d(TAG, "changeInvoiceState.OK.arg1=0(unsent)");
                                }
                                Invoice inv = APP.settingsManager.currentInvoice;
                                inv.status = 0;
                                inv.statusDetail = 0;
                                break;
                            case 1:
                                if (debugLogging) {
                                    Log.d(TAG, "changeInvoiceState.OK.arg1=1(closed)");
                                }
                                APP.settingsManager.currentInvoice.status = 3;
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
                    if (APP.settingsManager.currentStop.hasPendingInvoices()) {
                        // pendingCount 0 with open invoices keeps exitIfAllClosed from offering an
                        // exit until an exchange completes; 2 marks the all-closed state as
                        // handled.
                        APP.settingsManager.currentStop.pendingCount = 0;
                    } else {
                        APP.settingsManager.currentStop.pendingCount = 2;
                    }

                    // previousInvoiceStatus is read here, so it must hold the status from before this
                    // change. A negative value skips the log entry, and the logResult flag is true
                    // whenever the old status was not 0.
                    int oldStatus = this.previousInvoiceStatus;
                    if (oldStatus >= 0) {
                        String logDetail = AppLog.builder("INVOICE_STATUS_MANUALLY_CHANGED ".concat(getStatusName(oldStatus)), " ").append(getStatusName(APP.settingsManager.currentInvoice.status)).toString();
                        Route app = APP.settingsManager;
                        Dialogs.logResult(this, app.currentInvoice.name, logDetail, this.previousInvoiceStatus != 0, false, app.options.hasFlag(1));
                    }

                    updateDexButton();
                }
                break;

            // Answer to the phone-state rationale: Ok requests the permission with code 35 and
            // Deny exits.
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

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // Portrait is forced so a rotation does not change the layout.
        super.onConfigurationChanged(configuration);
        Log.i("vmsMDex", "onConfigurationChanged");
        // Any configuration change re-asserts portrait orientation.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            Log.i("vmsMDex", "onConfigurationChanged.set-portrait");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Resets shared statics and launch prefs, records first-run defaults and the app version, and
     * hands the launch intent to handleLaunchedIntent, which builds the UI or finishes.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("vmsMDex", "onCreate");
        // These statics live in APP and outlive the activity within the same process, so each
        // create resets them to start-up values.
        APP.licenseSaved = false;
        APP.prefsLoaded = false;
        APP.lastActivityMode = -1;
        APP.commsMode = 0;
        APP.appExiting = false;
        APP.appVersion = "7.34.214";
        this.bypassCommEvents = false;
        Log.d("vmsMDex", "setStartupDefaults");
        // A fresh Route drops any stops kept in the static from an earlier instance in the same
        // process.
        APP.settingsManager = new Route();
        boolean firstRunDone = APP.prefs.getBoolean("first_run", false);
        // These per-launch values are reset on every create: list positions, the last DSD readings
        // and the progress-dialog "showing" flags.
        APP.prefs.edit().putBoolean("enable_advanced_trace_log", false).putString("last_cust_id", "0").putInt("stop_pos", 0).putInt("invc_pos", 0).putInt("item_pos", 0).putInt("LAST_DSD_READ", 0).putInt("LAST_DSD_BAT_PCT", 0).putBoolean("print_complete", false).putBoolean("mdex_pd_showing", false).putBoolean("activity_pd_showing", false).putBoolean("bt_scan_pd_showing", false).putBoolean("bt_disc_pd_showing", false).putBoolean("bt_cam_pd_showing", false).putBoolean("dx30_pd_showing", false).apply();
        if (!firstRunDone) {
            Log.i("vmsMDex", "***SETTING FIRST TIME RUN FLAG***");
            // On first run, the default comms mode is 2 when the device model contains "CN51" and
            // 0 otherwise. The same value is stored as comms_mode.
            APP.commsMode = Build.MODEL.contains("CN51") ? 2 : 0;
            APP.prefs.edit().putBoolean("first_run", true).putBoolean("enable_warning_notifications", true).putString("BT_NAME", "").putString("BT_BDA", "").putString("BT_PIN", "").putString("BLE_NAME", "").putString("BLE_BDA", "").putString("BLE_PIN", "").putString("BTP_NAME", "").putString("BTP_BDA", "").putString("BTP_PIN", "").putInt("comms_mode", APP.commsMode).apply();
        }
        String lastVersion = APP.prefs.getString("app_version", "");
        // The version change is logged only when an earlier version was recorded and differs from
        // the current one.
        if (!lastVersion.isEmpty() && !lastVersion.equals(APP.appVersion)) {
            Log.i("vmsMDex", "setStartupDefaults.APP_VERSION_CHG:" + lastVersion + " to " + APP.appVersion);
        }
        // The current version is written on every start, so the next launch compares against it.
        APP.prefs.edit().putString("app_version", APP.appVersion).apply();
        handleLaunchedIntent("onCreate", getIntent());
        // debugLogging is copied only after handleLaunchedIntent, so debug lines inside that call
        // follow the value left by an earlier instance, false in a fresh process.
        debugLogging = APP.debugTraceEnabled;
        Log.d("vmsMDex", "onCreate.exit");
    }

    // Called by the SoundManager once its sounds have loaded (and when it is released); starts the
    // app if it has not started yet.
    @Override
    public final void onSoundsReady(boolean ready) {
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

    /**
     * Starts the license removal path: any state other than 41 asks for the access password
     * (request 127), and state 41 shows the unregister confirmation (request 116) directly.
     */
    public final void promptRemoveLicense() {
        // When the state is anything but 41, the access password is asked for first. In state 41
        // the unregister confirmation is shown directly.
        if (APP.licenseState != 41) {
            APP.killMessage();
            // The numpad dialog takes 4 digits, which checkDateEntry then checks in deliverResult
            // case 127.
            APP.messageDialog = Dialogs.showNumpadDialog(this, "Enter Access Password:", 4, 127);
            return;
        }
        APP.killMessage();
        playSound(2131689472);
        APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "REMOVE CLIENT LICENSE", "Manually unregistering a device license will automatically enforce a 3 day LOCK-OUT before it can be re-licensed - you will not be able to DEX for 3 days.<br><br>Choose 'Ok' to continue with un-registration, or 'Cancel' to exit this operation.", 5, 116, 2131230937);
    }

    /**
     * Starts activation with the given key, or asks for the access password first. For example, a
     * 30-character key starts activation directly, while a null key in state 45 shows the password
     * prompt with request code 129.
     */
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

    /**
     * Drops the stored license key and resets the license state in memory. z also clears the
     * account fields that identify the device's account for later refreshes.
     */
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
        // 92 makes exitApp list the removal as a warning until a later success resets it.
        APP.licenseAttempts = 92;
        // Resetting the counter allows another round of daily refresh attempts in resumeApp.
        this.connectRetryCount = 0;
    }

    /**
     * Shows the restricted mode menu with the device id, the configured mode and the license
     * options. Its answer comes back in deliverResult case 118.
     */
    public final void showRestrictedModeWarning() {
        String modeText;
        if (debugLogging) {
            Log.d("vmsMDex", "restrictedAppModeWarning");
        }
        StringBuilder serialLine = new StringBuilder();
        serialLine.append("[ SN:");
        String str = AppLog.concat(serialLine, APP.deviceId, " ]<br><br>");
        if (!APP.licenseSaved) {
            // A missing saved licence is reported as a start from the launch icon.
            str = AppLog.concat(str, "(started from launch icon)<br><br>");
        }
        if (debugLogging) {
            Log.d("vmsMDex", "restrictedAppModeWarning.1");
        }
        if (APP.licStageOnly) {
            modeText = AppLog.concat(str, "DEX client was configured for:<br><br>STAGE_ONLY MODE");
        } else {
            StringBuilder modeBuilder = new StringBuilder(AppLog.builder(str, "DEX client is configured for:<br><br>"));
            // 1 << 0 is just 1, the same flag hasFlag(1) tests elsewhere in this class.
            modeBuilder.append(APP.settingsManager.options.hasFlag(1 << 0 ) ? "EMBEDDED MODE" : "STANDALONE MODE");
            modeText = modeBuilder.toString();
        }
        if (debugLogging) {
            Log.d("vmsMDex", "restrictedAppModeWarning.2");
        }
        String message = AppLog.concat(modeText, "<br><br>DEX operations are suspended while in Restricted Mode");
        // Stage-only mode adds "Activate license now". States 45 and 0 add a refresh option that
        // shows the remaining days.
        String options = APP.licStageOnly ? "Comm Settings,Edit Activation,Unregister device,About,Activate license now" : (APP.licenseState != 45 && APP.licenseState != 0) ? "Comm Settings,Edit Activation,Unregister device,About" : "Comm Settings,Edit Activation,Unregister device,About,Refresh license (" + APP.licenseStatus + " days remaining)";
        if (debugLogging) {
            Log.d("vmsMDex", "restrictedAppModeWarning.3");
        }
        APP.killMenu();
        playSound(2131689474);
        // Request code 118 is handled in deliverResult, which maps the option index to the same
        // order as the options string above.
        APP.menuDialog = Dialogs.showBaseDialog(this, " RESTRICTED MODE", message, options, null, null, 118, 2131230937, -1, false, 1);
    }

    /**
     * Brings the screen back to its working state after any interruption. It revalidates the
     * license, handles invalid keys and mode mismatches, parses pending route data, opens the
     * first list, runs the daily refresh and expiry warning, sets the license icon, and rebuilds
     * or reconnects the device link when the comms mode has changed.
     */
    public final void resumeApp() {
        // parsingRoute is set while route data is being parsed, and every resume is ignored until
        // it clears.
        if (APP.parsingRoute) {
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
                        // This nested call runs with idMismatchRetried already set, so it falls
                        // through to the invalid-license dialogs instead of retrying.
                        resumeApp();
                    }
                    return;
                }
            }
            StringBuilder idBuilder = new StringBuilder();
            idBuilder.append("<p><small>ID:");
            String idLine = AppLog.concat(idBuilder, APP.deviceId, "</small></p>");
            String message = AppLog.concat(idLine, "This application requires a valid DEX license from Example Software Co to enable DEX operations.");
            // The sound plays only when no dialog was dismissed.
            if (!dismissDialog()) {
                playSound(2131689472);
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
                    this.alertDialog = Dialogs.showCodedDialogWithIcon(this, "INVALID REFRESH OP", AppLog.concat(message, "<br><br>Select <b>Ok</b> to Register now..."), 5, 113, 2131230828);
                    return;
                case 40:
                case 43:
                    // A mismatch that already had its refresh retry (40) and a malformed key (43)
                    // both offer registration through deliverResult case 113.
                    this.alertDialog = Dialogs.showCodedDialog(this, "LICENSE INVALID", AppLog.concat(message, "<br><br>Select <b>Ok</b> to Register now..."), 5, 113);
                    return;
                case 44:
                    // Request 114 offers Refresh License or Exit, and exit records code 44.
                    this.alertDialog = Dialogs.showDialog(this, "INVALID DATE SETTING", AppLog.concat(AppLog.concat(message, "<br>DEX client operations require correct <b>DATE</b> and <b>TIME</b> values for proper EDI implementation."), "<br><br>Please goto your device <b>Settings | System</b>, and ensure your Date/Time/Timezone settings are set correctly for your location."), "Refresh License", "Exit", 114, false);
                    return;
                case 45:
                    Log.w("vmsMDex", "handleInvalidLicense.LIC_KEY_EXPIRED");
                    APP.killMenu();
                    // Request 115 handles the three options of the lease-expired menu.
                    APP.menuDialog = Dialogs.showBaseDialog(this, "LICENSE EXPIRED", message, "Refresh Client License,Edit Account Detail,Remove Client License", null, null, 115, 2131230870, -1, false, 1);
                    return;
                case 46:
                    String title = APP.settingsManager.options.hasFlag(0) ? "DEX TRIAL ACCOUNT EXPIRED" : "DEX LICENSE ACCOUNT EXPIRED";
                    String expiredMessage = AppLog.concat(message, "<br>The account that this device is currently linked to has <b>EXPIRED</b> and will remain <b>DISABLED<b> until the service contract has been renewed.") + "<br><br>Please choose from selection below, or contact Example Software Co for further assistance.<br>PH: 800-555-0199";
                    APP.killMenu();
                    // Request 112 offers registering to another account or unregistering; a cancel
                    // exits with 92.
                    APP.menuDialog = Dialogs.showBaseDialog(this, title, expiredMessage, "Register device to other account,Unregister this device", null, null, 112, 0, -1, false, 1);
                    return;
                default:
                    APP.killMessage();
                    // Unknown states, for example 42 when no device id exists, can only be
                    // acknowledged, and request 102 exits.
                    APP.messageDialog = Dialogs.showCodedDialog(this, "LIC ERROR:" + APP.licenseState, AppLog.concat(message + "<br>UNDEFINED ERR STATUS:" + APP.licenseState, "<br>(cannot continue)"), 0, 102);
                    return;
            }
            if (debugLogging) {
                Log.d("vmsMDex", "handleInvalidLicense.LIC_KEY_NULL");
            }
            this.alertDialog = Dialogs.showCodedDialogWithIcon(this, "LICENSE NOT ACTIVE", AppLog.concat(message, "<br><br>Select <b>Ok</b> to Register now..."), 5, 113, 2131230828);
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
        // parse again. parsingRoute stays set so resumeApp ignores calls while the parse is
        // running.
        if (this.routeParsePending) {
            this.routeParsePending = false;
            Log.d("vmsMDex", "parseRouteData (" + APP.routeText.length() + " bytes)");
            this.routePending = false;
            this.routeParsePending = false;
            APP.parsingRoute = true;
            // The previous route is reset before parsing, so parsed stops do not mix with old
            // ones.
            APP.settingsManager.resetDefaults();
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.VISIBLE);
            // The progress maximum is the route string's length in chars. For example, 5000 chars
            // of route data gives a 0..5000 bar.
            this.progressBar.setMax(APP.routeText.length());
            Log.d("vmsMDex", "parseRouteData.archive route...");
            String routeData = APP.routeText;
            Log.d("vmsTools", "writeToPrivate.content:" + routeData.length());
            // The raw route text is archived to route.bak, overwriting any earlier copy. A write
            // failure is only logged, and parsing still goes ahead.
            File file = new File(getExternalFilesDir(null), "route.bak");
            if (APP.debugTraceEnabled) {
                Log.d("vmsTools", "writeToPrivate:" + file.getPath());
            }
            // try-with-resources closes the writer even when the write throws.
            try (FileWriter fileWriter = new FileWriter(file, false)) {
                fileWriter.write(routeData);
                Log.d("vmsMDex", "parseRouteData.route archived");
            } catch (IOException e) {
                Log.e("vmsTools", "writeToPrivate.Exception: " + e.getMessage());
                Log.e("vmsMDex", "parseRouteData.writeToPrivate.route.bak.failed!");
            }
            showProgressDialog("READING ROUTE DATA", 0, "Please wait...");
            RouteParser routeParser = new RouteParser();
            // Listener number 13 receives the parse result, and parsingRoute keeps resumeApp idle
            // until it is cleared.
            routeParser.callback = new MDexUiCallback(this, 13);
            routeParser.execute(null);
            return;
        }
        // In embedded mode the first entry becomes the current stop and its invoice list opens
        // directly, so the route must hold at least one stop here. The results file is deleted only
        // when no fragment has been shown yet.
        if (this.routePending) {
            this.routePending = false;
            boolean noFragment = this.currentFragment == null;
            if (APP.settingsManager.options.hasFlag(1 << 0 )) {
                if (noFragment) {
                    deleteResultsFile();
                }
                Route route = APP.settingsManager;
                route.currentStop = (Stop) route.stops.get(0);
                Bundle bundle = new Bundle();
                bundle.putParcelable("stop", APP.settingsManager.currentStop);
                switchFragment(this.invoiceListFragment, bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putParcelable("route", APP.settingsManager);
                switchFragment(this.stopListFragment, bundle);
            }
            return;
        }
        if (this.appStarted) {
            // Without route data and without a running app, a dialog is shown and appRunning stays
            // false.
            if (!this.appRunning && !APP.settingsManager.loaded) {
                Log.w("vmsMDex", "noRoute");
                playSound(2131689472);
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
                    if (CrcTable.currentDay() != warningDay) {
                        showLicenseWarning();
                        return;
                    }
                }
                // The licence is refreshed at most once per day. Each new day allows up to 3
                // attempts per instance. A refresh that cannot start sets the count to 3, so the
                // next resume marks retries exhausted. From then on this instance stops trying,
                // and it warns only when fewer than 1 day remains.
                int statusDay = APP.prefs.getInt(getString(2131755013), 0);
                // statusDay comes from the stored key data, so a successful refresh that stores
                // today's day ends the daily attempts; removeLicenseKey clears it and allows
                // another round.
                if (CrcTable.currentDay() != statusDay && !this.connectRetriesExhausted) {
                    int retries = this.connectRetryCount;
                    if (retries < 3) {
                        this.connectRetryCount = retries + 1;
                        // For example, with no account id stored the URL cannot be built, so the
                        // count jumps to 3 and the next resume marks retries as exhausted.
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
        // The saved comms_mode is the one chosen in comm settings, which may differ from the
        // transport now running in activeCommsMode.
        int commsMode = APP.prefs.getInt("comms_mode", 0);
        boolean unpaired;
        // APP.activeCommsMode holds the comms mode that is currently running. It is -1 when none
        // has been started, and the new mode is stored in it below. A Bluetooth (3) or BLE (4)
        // mode flagged as unpaired is rebuilt even when the mode is unchanged.
        if (commsMode == APP.activeCommsMode) {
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
        int currentMode = APP.activeCommsMode;
        if (commsMode == currentMode && !unpaired) {
            // When the mode is unchanged, only mode 1 reconnects, and only when linkState is
            // not 3. Other modes just refresh the adapter icon.
            if (APP.commsMode == 1 && APP.linkState != 3) {
                Log.d("vmsMDex", "updateDexComms.no change > connectUSB");
                Log.d("vmsMDex", "connectUSB");
                DeviceLink deviceLink = APP.dexLink;
                if (deviceLink != null) {
                    // A USB serial link that is not connected (state other than 3) is asked to
                    // connect again on each resume.
                    deviceLink.connect();
                }
                return;
            }
        } else {
            if (currentMode != -1) {
                Log.i("vmsMDex", "updateDexComms.comms mode changed");
            }
            // The previous service is closed, then there is a 200 ms pause before a new one is
            // created in its place.
            if (APP.dexLink != null) {
                Log.d("vmsMDex", "updateDexComms.stop-service(" + APP.activeCommsMode + ")");
                APP.dexLink.close();
                // The pause gives the closed service time to release the port before a new one is
                // created.
                EdiTools.sleepMs(200);
            }
            // APP.commsMode and APP.activeCommsMode both take the new comms mode. The UsbSerialService
            // flag below is therefore false in mode 0 and true in mode 1.
            APP.commsMode = commsMode;
            APP.activeCommsMode = commsMode;
            APP.screenStateA = 0;
            int newMode = APP.commsMode;
            // Modes 0 and 1 start their service and return before updateAdapterIcon. Mode 2 starts
            // its connection and falls through. Modes 3 and 4 only create the Bluetooth service
            // here, without starting it.
            if (newMode == 0) {
                Log.d("vmsMDex", "updateDexComms.MODE_USB.connect");
                // The second argument is false here because this branch runs only in mode 0.
                UsbSerialService usbService = new UsbSerialService(this, APP.commsMode == 1);
                APP.dexLink = usbService;
                usbService.listener = new MDexUiCallback(this, 2);
                usbService.connect();
                return;
            }
            if (newMode == 1) {
                Log.d("vmsMDex", "updateDexComms.MODE_USB_SERIAL.connect");
                UsbSerialService usbSerialService = new UsbSerialService(this, APP.commsMode == 1);
                APP.dexLink = usbSerialService;
                usbSerialService.listener = new MDexUiCallback(this, 3);
                usbSerialService.connect();
                return;
            }
            if (newMode == 2) {
                Log.d("vmsMDex", "updateDexComms.MODE_RS232.connect");
                // Mode 2 uses a separate SerialConnection with its own UI callback number 4.
                SerialConnection serialConnection = new SerialConnection(this);
                APP.dexLink = serialConnection;
                serialConnection.uiHost = new MDexUiCallback(this, 4);
                serialConnection.connect();
            } else if (newMode == 3) {
                Log.d("vmsMDex", "updateDexComms.MODE_BLUETOOTH");
                // The Bluetooth services start with no connection; connectBT or tryConnectAndDEX
                // starts one later.
                BluetoothService bluetoothService = new BluetoothService(this, APP.commsMode);
                APP.dexLink = bluetoothService;
                bluetoothService.stateListener = new MDexUiCallback(this, 5);
            } else if (newMode == 4) {
                Log.d("vmsMDex", "updateDexComms.MODE_BTLE");
                BluetoothService bleService = new BluetoothService(this, APP.commsMode);
                APP.dexLink = bleService;
                bleService.stateListener = new MDexUiCallback(this, 6);
            }
        }
        updateAdapterIcon();
    }

    /**
     * Starts printing the current stop's DEX detail in the background; listener number 8 receives
     * the result and the progress dialog uses cancel code 1003.
     */
    public final void startDexPrint() {
        showProgressDialog("DEX PRINT", 1003, "BUSY, please wait..");
        // Printing uses the stop that is currently selected.
        NdefPrintTask ndefPrintTask = new NdefPrintTask(APP.settingsManager.currentStop);
        ndefPrintTask.callback = new MDexUiCallback(this, 8);
        ndefPrintTask.execute(null);
    }

    /**
     * Opens the comm settings screen; its result is handled by handleActivityResult case 12.
     */
    public final void launchCommSettings() {
        // Comm events are bypassed while the settings screen is open. onCreate clears this flag
        // again.
        this.bypassCommEvents = true;
        Intent intent = new Intent(this, DexCommSettings.class);
        intent.putExtra("ok_to_start", true);
        this.commSettingsLauncher.launch(intent);
    }

    /**
     * Used for every exit in this class, including the failed launches in handleLaunchedIntent, so
     * appExiting is always set before the activity goes.
     */
    @Override
    public final void finish() {
        // appExiting is set before finishing. finishAndRemoveTask also removes the task from
        // recents.
        APP.appExiting = true;
        super.finishAndRemoveTask();
    }

    // Plays the given sound resource when sounds are enabled.
    public final void playSound(int resId) {
        SoundManager soundManager = this.soundManager;
        if (soundManager == null || !soundManager.loaded) {
            return;
        }
        soundManager.playSound(resId);
    }

    /**
     * Shows the given fragment in the content pane with the given arguments, then updates the
     * action bar and, before the app has started, tries to start it.
     */
    public final void switchFragment(ListUpdatable fragment, Bundle bundle) {
        // The fragment is replaced only when it changes. Repeating the same fragment on tab 2 just
        // refreshes the DEX button, and only when a stop is selected.
        if (fragment != this.currentFragment) {
            this.currentFragment = fragment;
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            ((Fragment) fragment).setArguments(bundle);
            transaction.replace(R.id.content_pane, (Fragment) fragment, null);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // throws IllegalStateException if the transaction is already being added to the back stack
            transaction.disallowAddToBackStack();
            transaction.commit();
        } else if (fragment.getTabIndex() == 2 && APP.settingsManager.currentStop != null) {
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

    /**
     * Handles back by tab index rather than by the fragment back stack, which switchFragment never
     * fills.
     */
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
                        bundle.putParcelable("stop", APP.settingsManager.currentStop);
                        switchFragment(this.invoiceListFragment, bundle);
                        return;
                    }
                    return;
                }
                if (APP.settingsManager.options.hasFlag(1 << 0 )) {
                    Log.d("vmsMDex", "onBackPressed.FRAG_INVOICES");
                    tryExit();
                    return;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("route", APP.settingsManager);
                    switchFragment(this.stopListFragment, bundle);
                    return;
                }
            }
        }
        tryExit();
    }

	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Only logs; no start-up work depends on this callback.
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
			if (soundManager != null) {
				try {
					// Any exception is ignored so shutdown continues. If release throws,
					// soundManager keeps its reference.
					soundManager.release();
					soundManager = null;
				} catch (Exception ignored) {
				}
			}
			// Storing false here is what lets setRunningState tell a normal end from a crash on
			// the next start.
			setRunningState(false);
			if (APP.dexLink != null) {
				Log.d("vmsMDex", "onDestroy.COMM.close");
				APP.dexLink.close();
			}
		}
		// The printer link is static in APP, so it is closed even in modes that skip the DEX link.
		if (APP.printerLink != null) {
			Log.d("vmsMDex", "onDestroy.PTR.close");
			APP.printerLink.close();
		}
		// -----------------------------------------------------------------------------------------------
		// -   SYSTEM EVENT BROADCAST (ACTION_DEX_FINISHED)
		// -----------------------------------------------------------------------------------------------
		if (!broadcastSent) {
			// Modes 1 and 3 skip the invoice log and results collection, so "results" and
			// "activity" are sent empty.
			if ((APP.lastActivityMode != 1) && (APP.lastActivityMode != 3)) {
				if (APP.settingsManager.options.hasFlag(1)) {
					if (APP.settingsManager.currentStop != null) {
						String inv_status;
						// Logs one line per invoice. Statuses 0 to 3 get their own text, and any
						// other value logs "INVC_STATUS ?".
						for (Invoice invc : APP.settingsManager.currentStop.invoices) {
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
						// The buffer holds 1024 chars per read, so a larger file is simply read in
						// several passes into the StringWriter.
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
					// Whatever was written before an exception is kept, so a read that fails
					// partway still reports the text read so far.
					fileText = writer.toString();
				}
				result_txt += fileText;
				Log.d("vmsMDex", "[LAST LOG ENTRY]");
				Log.d("vmsMDex", "***");
				// -------------------------------------------------------------------------------------------------------
				activity = "" + EdiTools.readActivityLog(this);
				// -------------------------------------------------------------------------------------------------------
				if (!result_txt.isEmpty()) {
					// Rewrites only when the file produced text and the peer asked for save_results. The
					// file is deleted, then written again with the collected text.
					if (APP.saveResults) {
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
			// The action string ties this broadcast to the calling app; mode echoes the start mode
			// so the caller can tell which request finished.
			backToMain.setAction("com.peltalia.android.VersatileDEX.ACTION_DEX_FINISHED");
			backToMain.putExtra("results", result_txt);
			backToMain.putExtra("activity", activity);
			backToMain.putExtra("mode", APP.lastActivityMode);
			// "status" carries APP.licenseAttempts, "lic_days_remaining" carries APP.licenseStatus
			// and "comm_status" carries APP.screenStateA.
			backToMain.putExtra("status", APP.licenseAttempts);
			// lic_status is 0 for a valid key and otherwise the raw state, for example 45 for an
			// expired lease.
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
		// A new launch intent reruns the mode handling, while setupMarker keeps the layout from
		// being built twice.
		handleLaunchedIntent("onNewIntent.nop", intent);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handles the home arrow, the license menu, the adapter menu and the about popup; anything
		// else goes to the superclass.
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		if (id == R.id.menuitem_dex) {
			String txt1 = "Edit Account Detail";
			// License state 41 omits the "Remove Client License" option.
			if (APP.licenseState != 41) {
				txt1 = "Refresh Client License," + txt1 + "," + "Remove Client License";
			} else {
				txt1 = "Refresh Client License,Edit Account Detail";
			}
			// The title turns to expired only below 0 days, while the icon already shows as
			// expired at 0.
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
			// Request code 111 makes deliverResult map the options to refresh, edit account and
			// remove license.
			APP.menuDialog = Dialogs.showBaseDialog(this, title, summaryString, txt1, null, null, 111, imageId, -1, false, 1);
			return true;
		}
		if (id == R.id.menuitem_adapter) {
			// While connected, the settings item opens the serial test dialog. Otherwise it starts
			// a connect for the selected transport.
			if (APP.dexLink != null) {
				if (APP.dexLink.isConnected()) {
					APP.killMenu();
					APP.menuDialog = Dialogs.showBaseDialog(this,
							"OPTIONAL SERIAL TESTING",
							"<br>The following options are provided to help test and confirm that " +
									"SERIAL data can be successfully communicated using the current hardware configuration.<br>",
							AppLog.concat("1) Send the data: '" + APP.appName.toUpperCase() + "',2) Request Server Response",
									",3) Adapter detail"),
							null, null, 110, 0, -1, true, 0);
					return true;
				}
			}
			// USB modes only clear the buffer here, while Bluetooth modes go through connectBT. An
			// unset transport shows the no-connection message.
			switch (APP.commsMode) {
				case 1:
				case 2:
					Log.d("vmsMDex", "connectUSB");
					if (APP.dexLink != null) {
						APP.dexLink.connect();
					}
					break;
				case 3:
				case 4:
					// connectBT asks the user to prepare the device, and the connect starts from
					// deliverResult case 109.
					connectBT();
					break;
				default:
					playSound(2131689474);
					APP.killMessage();
					APP.messageDialog = Dialogs.showSimpleDialog(this, "NO CONNECTION", "DEX Cable is not detected or connected!");
					break;
			}
			return true;
		}
		if (id == R.id.menuitem_about_mdex) {
			if ((aboutMenuItem != null)) {
				View v = findViewById(R.id.menuitem_about_mdex);
				if ((v != null)) {
					PopupMenu popupMenu = new PopupMenu(this, v);
					MenuInflater inflater = popupMenu.getMenuInflater();
					if (inflater != null) {
						Menu menu = popupMenu.getMenu();
						if (menu != null) {
							inflater.inflate(R.menu.menu_popup_about, menu);
							// "Clear" is offered only when detail flag 6 is set and no invoices
							// are pending.
							boolean canClear = (APP.settingsManager.currentStop.options.isPrintPrompt() && (!APP.settingsManager.currentStop.hasPendingInvoices()));
							menu.findItem(R.id.menu_about_clear).setVisible(canClear);
							// -   OPTIONS
							menu.findItem(R.id.menu_help_options).setVisible(false);
							// MenuItemClickListener with 1 handles the popup choices.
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
		// Pausing the Bluetooth link keeps it from delivering events while the screen is hidden;
		// onResume resumes it.
		super.onPause();
		// For Bluetooth transports the DEX link is paused as well, but only after the app has
		// started. The USB listener is always removed.
		if (appStarted) {
			if (APP.dexLink != null) {
				if (APP.commsMode == 3 || APP.commsMode == 4) {
					APP.dexLink.pause();
				}
			}
		}
		setUsbListener(false);

	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles the results of permissions requested with codes 30 to 35; other codes go to the
		// superclass.
		switch (requestCode) {
			case 30: // WRITE_EXTERNAL_STORAGE
				// An empty result array means the request was cancelled and counts as denied.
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
					// After a Bluetooth permission grant, pendingBtAction 109 retries connectBT.
					// Otherwise the DEX connect resumes only if one was already pending.
					if (pendingBtAction == 109) {
						// pendingBtAction is not cleared here, so a later grant with the same
						// value retries connectBT again.
						connectBT();
					} else if (connectPending) {
						tryConnectAndDEX();
					}
				} else {
					Log.w("vmsMDex", "onRequestPermissionsResult.REQUEST_PERMISSION_BLUETOOTH_CONNECT=FALSE");
				}
				// Only codes 32, 34 and the default branch pass the result to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			case 34: // ACCESS_FINE_LOCATION
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("vmsMDex", "onRequestPermissionsResult.REQUEST_PERMISSION_ACCESS_FINE_LOCATION=TRUE");
					if (pendingBtAction == 109) {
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
		// A restart marks the activity as running so that onSoundsReady may start the app.
		activityRunning = true;
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Any state restore is treated as unexpected and always reported with a dialog.
		Log.e("vmsMDex", "onRestoreInstanceState > unexpected_restore");
		APP.killMessage();
		// Request code 102 means the alert ends the client when closed.
		APP.messageDialog = Dialogs.showCodedDialog(this, "UNEXPECTED RESTORE", "Please notify admin", 0, 102);
	}

	@Override
	public final void onResume() {
		// Runs on every return to the screen: sets up the USB listener, the sound manager and the
		// link, shows an interruption alert if one was flagged, and then either starts the app or
		// runs the step left by handleActivityResult.
		super.onResume();
		if ((APP.debugTraceEnabled)) Log.i("vmsMDex", "onResume");
		activityRunning = true;
		if (APP.appExiting) {
			return;
		}
		// Mode 1 stays idle: no USB listener, no sound manager and no DEX link resumed.
		if ((APP.lastActivityMode == 1)) {
			if (APP.debugTraceEnabled) Log.d("vmsMDex", "onResume.MODE_SILENT_REFRESH.idle...");
			return;
		}
		// -----------------------------------------------------------------------------------------------
		// -   MONITOR USB EVENTS - USING SYSTEM BROADCAST LISTENER
		// -----------------------------------------------------------------------------------------------
		setUsbListener(true);
		// The sound manager is created once and reused across resumes until onDestroy releases it.
		if (soundManager == null) {
			soundManager = new SoundManager(this);
		}
		if (APP.dexLink != null) {
			APP.dexLink.resume();
		}
		// -----------------------------------------------------------------------------------------------
		// -   SHOW OPERATION ABORTED ?
		// -----------------------------------------------------------------------------------------------
		if (APP.prefs.getBoolean("mdex_pd_showing", false)) {
			Log.w("vmsMDex", "showAlertMsg.OPERATION ABORTED");
			// Request code 132 makes deliverResult clear the flag and call onResume again, which
			// then continues normally.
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
			int step = retryCount;
			// The step is cleared before it runs, so a step that leads to another resume does not
			// run twice.
			retryCount = 0;
			if (step == 3) {
				Log.d("vmsMDex", "onResume.post.REQUEST_INSERT_CABLE");
				tryConnectAndDEX();
				return;
			}
			// Codes 12 and 14 only resume. Codes 15 and 19 reset licenseAttempts and call
			// resumeApp in the branch, then reach resumeApp again below. Code 18 without a pending
			// config falls through to resumeApp.
			if (step != 12 && step != 14) {
				if (step != 15) {
					switch (step) {
						case 17: // About's "learn more": the intro pages
							// The intro pages start at page 0.
							splashLauncher.launch(new Intent(this, Splash.class).putExtra("ok_to_start", true).putExtra("page", 0));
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
							Log.d("vmsMDex", "onResume.default:" + step);
							updateAdapterIcon();
						}
						break;
					}
				} else {
					APP.licenseAttempts = 0;
					resumeApp();
				}
			}
			// Steps 15 and 19 call resumeApp twice: once in their branch and once here.
			resumeApp();
		}
		if ((APP.debugTraceEnabled)) Log.i("vmsMDex", "onResume.exit");
	}

	@Override
	public final void onStart() {
		// Marks the activity running so a sound load finishing after this may start the app.
		super.onStart();
		Log.i("vmsMDex", "onStart");
		activityRunning = true;
	}

	@Override
	public final void onStop() {
		super.onStop();
		Log.i("vmsMDex", "onStop");
		// Captured before hideProgressDlg closes the dialog. A transfer cut off by stop disconnects
		// the DEX link and is flagged for the next resume.
		String showing = ((progressDialog != null) && (progressDialog.isShowing()))
				? "1" : "0";
		if ("1".equals(showing)) {
			if (APP.dexLink != null) {
				Log.d("vmsMDex", "onStop->comms.disconnect");
				// Disconnecting drops a half-finished transfer instead of leaving it running in
				// the background.
				APP.dexLink.disconnect();
			}
		}
		// The stored flag outlives the process, so onResume can report the interruption even after
		// a restart.
		APP.prefs.edit().putBoolean("mdex_pd_showing", showing.equals("1")).apply();
		hideProgressDlg();
		activityRunning = false;
	}

	/**
	 * True while the USB receiver is registered. It keeps setUsbListener from registering twice or
	 * unregistering when nothing is registered.
	 */
	public boolean usbReceiverRegistered = false;

	/**
	 * true registers the USB attach, detach and permission receiver; false removes it. Both
	 * directions are idempotent.
	 */
	public final void setUsbListener(boolean register) {
		// The receiver is registered before the flag check passes only once; a registration that
		// throws is logged, but the flag stays set.
		if (register) {
			// ADD BROADCAST LISTENER
			if (!usbReceiverRegistered) {
				usbReceiverRegistered = true;
				IntentFilter filter = new IntentFilter();
				// BROADCAST ACTION EVENTS
				filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				filter.addAction("com.peltalia.android.VersatileDEX.USB_PERMISSION");
				try {
					// From API 26 registration passes the export flag. Older versions use
					// plain registerReceiver.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which
						// includes the custom USB permission action.
						registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
					} else {
						registerReceiver(usbReceiver, filter);
					}
				} catch (IllegalArgumentException ignored) {
					Log.e("vmsMDex", "setUsbListener.TRUE.exception.ignored");
				}
			}
		} else if (usbReceiverRegistered) {
			usbReceiverRegistered = false;
			try {
				unregisterReceiver(usbReceiver);
			} catch (IllegalArgumentException ignored) {
				Log.e("vmsMDex", "setUsbListener.FALSE.exception.ignored");
			}
		}
	}

	/**
	 * Does nothing once shutdown has started. Otherwise the dialog is built on the UI thread.
	 */
	public final void showAlertMsg(int kind, int requestCode, String titleTxt, String messageTxt) {
		// Alerts are posted to the UI thread, so comm callbacks on other threads can call this.
		if (!APP.appExiting) {
			playSound(2131689472);
			runOnUiThread(new MDexDialogRunnable(this, titleTxt, messageTxt, kind, requestCode));
		}
	}

	/**
	 * Reuses the single progress dialog with a new title, detail and cancel code. The codes seen
	 * in this class are 0 for plain waits, 1001 for Bluetooth connects and 1003 for printing.
	 */
	public final void showProgressDialog(String title, int cancelCode, String message) {
		if (progressDialog != null) {
			// progressUpdating is a re-entrancy guard: a call made while an update is in progress is
			// dropped. Nothing is shown if no progress dialog exists. A null message is shown as
			// empty text.
			if (!progressUpdating) {
				progressUpdating = true;
				// Hiding before changing the texts and showing again makes a dialog that is
				// already showing redraw with the new content.
				progressDialog.hide();
				progressDialog.setTitleText(title);
				progressDialog.setDetailText((message == null) ? "" : message);
				progressDialog.setCancelCode(cancelCode);
				progressDialog.show();
				progressUpdating = false;
			}
		}
	}

	/**
	 * Decides which DEX halves are needed from the invoice statuses and hands over to
	 * checkSpecialCase. For example statuses 0, 1 and 3 set both flags, so the receive runs first
	 * and the send follows once the receive is done.
	 */
	public final void startDexTransaction() {
		// All three flags are cleared first, so values from a previous run never carry over.
		connectPending = false;
		awaitingPermission = false;
		r2rPending = false;
		// -----------------------------------------------------------------------------------------------
		for (Invoice invc : APP.settingsManager.currentStop.invoices) {
			Log.d("vmsMDex", "startDexTransaction.invc:" + invc.name + ", status:" + invc.status);
			// Status 3 and unknown statuses set neither flag.
			switch (invc.status) {
				case 0:
				case 2:
					awaitingPermission = true;
					break;
				case 1:
					r2rPending = true;
					break;
			}
		}
		Log.d("vmsMDex", "startDexTransaction.R2S:" + awaitingPermission + " R2R:" + r2rPending);
		// -----------------------------------------------------------------------------------------------
		checkSpecialCase();
	}

	/**
	 * Either starts the transaction at once or sets connectPending and starts a connect. Flag 0 in
	 * the options skips all connection checks.
	 */
	public final void tryConnectAndDEX() {
		bypassCommEvents = false;
		if (APP.dexLink != null) {
			if (APP.commsMode > 2) {
				// BLUETOOTH (3) / BLUETOOTH LE (4)
				Log.d("vmsMDex", "tryConnectAndDEX.".concat((APP.commsMode == 3) ?
						"BT" : "BTLE"));
				if ((bluetoothAdapter != null)) {
					// The pairing check runs only for classic Bluetooth (3) with a
					// license-checked, enabled adapter. If there is no adapter, the code falls
					// through to the checks below.
					if (APP.bluetoothAvailable && (bluetoothAdapter.isEnabled())) {
						if (debugLogging) Log.d("vmsMDex", "tryConnectAndDEX.cont");
						String addr = getBluetoothAddress();
						if (APP.commsMode == 3) {
							if (debugLogging) {
								Log.d("vmsMDex", "tryConnectAndDEX.cont.BT");
							}
							// Pairing is checked only for classic Bluetooth (mode 3); BLE devices
							// go on without this check.
							if (!APP.dexLink.isPaired(addr)) {
								Log.w("vmsMDex", "tryConnectAndDEX.!PAIRED");
								// 101 is sent later as "comm_status"; commFailures counts these
								// failures.
								APP.screenStateA = 101;
								APP.commFailures++;
								playSound(2131689472);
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
				// Flag 0 skips the device completely, so the counters are cleared and the
				// simulated transaction starts.
				if (cfg.hasFlag(0)) {
					APP.commFailures = 0;
					APP.screenStateA = 0;
					startDexTransaction();
				} else if (!APP.bluetoothAvailable) {
					APP.commFailures++;
					APP.screenStateA = 80;
					playSound(2131689472);
					APP.killMessage();
					APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "SYSTEM ERROR",
							"Bluetooth not available<br><br>Goto Comm Settings?", 6, 106, 2131230937);
				} else if (!bluetoothAdapter.isEnabled()) {
					// Enables Bluetooth and returns without connecting.
					showProgressDialog("", 0, "Turning on Bluetooth...");
					enableBluetooth();
				} else if (APP.dexLink.isConnected()) {
					APP.commFailures = 0;
					APP.screenStateA = 0;
					// Already connected, so the transaction starts directly over a secure link.
					APP.dexLink.setListeners(true);
					startDexTransaction();
				} else {
					// From API 31 BLUETOOTH_CONNECT must be granted first. The grant handler (code
					// 32) re-enters here only if a connect was already pending or pendingBtAction is
					// 109.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						if (!EdiTools.hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT)) {
							Log.d("vmsMDex", "tryConnectAndDEX.requestPermission.BLUETOOTH_CONNECT...");
							// Code 32 in onRequestPermissionsResult calls this method again only
							// while connectPending is set, which has not happened yet on this
							// path.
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
					APP.dexLink.resetConnectAttempts();
					APP.dexLink.connect();
				}
			} else {
				Log.d("vmsMDex", "tryConnectAndDEX - using USB/SERIAL");
				if (APP.settingsManager != null) {
					FlagSet cfg = APP.settingsManager.options;
					if (cfg != null) {
						if (cfg.hasFlag(0)) {
							APP.commFailures = 0;
							APP.screenStateA = 0;
							startDexTransaction();
						} else if (APP.dexLink.isConnected()) {
							APP.commFailures = 0;
							APP.screenStateA = 0;
							startDexTransaction();
						} else {
							// No cable yet, so the transfer waits with connectPending set.
							showProgressDialog("", 0, "checking USB/SERIAL cable...");
							connectPending = true;
							// The connected event later sees connectPending and calls this method
							// again to start the transaction.
							APP.dexLink.connect();
						}
					}
				}
			}
		} else {
			// Without a device link nothing happens and no dialog is shown.
			Log.e("vmsMDex", "tryConnectAndDEX.COMM is NULL!");
		}
	}

	// -----------------------------------------------------------------------------------------------

    public final void tryExit() {
        // A running handshake always takes precedence: the user must confirm the abort before
        // anything else is checked.
        if (awaitingHandshake) {
            // Request code 102 makes any answer end in exitApp.
            Dialogs.showCodedDialog(this, "DEX BUSY", "Abort process and Exit?", 6, 102);
            return;
        }
        // Pending stops are looked for only when licenseAttempts is 0. Any other value exits
        // without the warning.
        if (APP.licenseAttempts == 0) {
            Route dm = APP.settingsManager;
            if (dm != null) {
                boolean hasPending = false;
                // All stops of the route are checked, not only the current one.
                for (Stop stop : (ArrayList<Stop>) dm.stops) {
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
                    if (APP.settingsManager.options.hasFlag(1)) {
                        title = "UNCLOSED INVOICES EXIST";
                        message = "You have unclosed invoices pending.<br><br>Do you still wish to exit?";
                    } else {
                        title = "INCOMPLETE STOPS EXIST";
                        message = "You have incomplete stops pending.<br><br>Do you still wish to exit?";
                    }
                    playSound(2131689474);
                    Log.d("vmsMDex", "tryExit.show pending warning");
                    // Request code 122 sends the answer to deliverResult case 122, where Ok exits.
                    Dialogs.showCodedDialog(this, title, message, 6, 122);
                    return;
                }
            }
        }
        exitApp();
    }

    /**
     * Starts printing the DEX detail to the saved Bluetooth printer, connecting it first when
     * needed. configPending marks that printing was asked for, so the connected event or onResume
     * step 18 can continue it.
     */
    public final void tryPrintDex() {
        String printerId = APP.prefs.getString("BTP_BDA", "");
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
        if (APP.printerLink == null) {
            // Comms mode 5 is passed for the printer link, the same value printer setup receives.
            APP.printerLink = new BluetoothService(this, 5);
        }
        // The listener is replaced on every call, so only the latest MDex instance receives state
        // changes.
        APP.printerLink.stateListener = new ActionDispatcher(27, this);
        // Printing starts here only when the link is already connected. Otherwise the buffer is
        // cleared and nothing is printed in this call.
        if (!(APP.printerLink.isConnected())) {
            // The connected event in handleServiceEvent starts printing once the link is up,
            // because configPending is set.
            APP.printerLink.connect();
        } else {
            startDexPrint();
        }
    }

    /**
     * Sends a license refresh request built from the stored account and device parts. It returns
     * true only when a request was sent; silently suppresses the progress and failure dialogs. The
     * reply arrives in handleHttpResponse with opcode 200.
     */
    public final boolean tryRefreshLicense(boolean silently) {
        String productCode = APP.deviceId;
        String licenseExtra = APP.licenseSerial;
        String accountId = CrcTable.accountPart(this, productCode, licenseExtra);
        String vurl = null;
        // Account ids shorter than 8 characters are treated as absent, and no URL is built.
        if (accountId == null || accountId.length() < 8) {
            Log.e("vmsVLS", "createUpdateUrl.NO_ACCT_ID");
        } else {
            String deviceInfo = CrcTable.devicePart(productCode, licenseExtra);
            if (deviceInfo == null || deviceInfo.length() < 1) {
                Log.e("vmsVLS", "createUpdateUrl.NO_DEVICE_INFO");
            } else {
                // The device name comes from a stored preference; an unset name leaves an empty
                // last field.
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
        if (licenseRequestPending) {
            return false;
        }
        // This method does not clear the flag after sending. Until something else clears it, later
        // calls return false without sending.
        licenseRequestPending = true;
        if (EdiTools.hasNetworkConnection(this)) {
            Log.d("vmsMDex", "tryRefreshLicense.network available");
            if (!silently) {
                showProgressDialog("License Refresh in progress...",
                        0,
                        "(please wait)");
            }
            SendRequestTask task = new SendRequestTask(silently);
            // Listener number 7 receives the refresh reply.
            task.listener = new MDexUiCallback(this, 7);
            task.execute(vurl);
            return true;
        }
        Log.e("vmsMDex", "tryRefreshLicense. NO CONNECTION");
        if (!silently) {
            // The failure dialog resumes the app through deliverResult case 123 when it closes,
            // although licenseRequestPending stays set.
            showLicenseRefreshFailed("Unable to refresh license." +
                    "<br><br>-no internet access-" +
                    "<br><br>Please check that the device can successfully access the internet.");
        } else {
            // Only the silent path clears the running flag here. In mode 1 the app exits after
            // marking licenseAttempts as 100.
            licenseRequestPending = false;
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
        // NavUtils decides from the target intent whether going up should start a new task.
        return NavUtils.shouldUpRecreateTask(this, targetIntent);
    }

    /**
     * Starts the app once storage permissions are in place and the sounds have loaded, then
     * resumes. It is called from several places and returns early while something is missing, so
     * it is retried until it gets through.
     */
    public final void tryStartingApp() {
        Log.d("vmsMDex", "tryStartingApp");
        // Modes 1 and 4 run without a normal screen and never start the UI flow here.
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
            if (ContextCompat.checkSelfPermission(this, pr) != PackageManager.PERMISSION_GRANTED) {
                Log.d("vmsMDex", "askPermissionStorageRead");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, pr)) {
                    Log.d("vmsMDex", "displayReasonForPermissionStorageReadRequest");
                    dismissPermissionDialog();
                    // Request code 31 makes deliverResult ask for the permission on Ok or exit
                    // otherwise.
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
            if (ContextCompat.checkSelfPermission(this, pr) != PackageManager.PERMISSION_GRANTED) {
                Log.d("vmsMDex", "askPermissionStorageWrite");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, pr)) {
                    Log.d("vmsMDex", "displayReasonForPermissionStorageWriteRequest");
                    dismissPermissionDialog();
                    // Request code 30 handles the write permission rationale the same way.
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
        // Nothing happens until the sounds have loaded. The one-time start block is guarded by
        // appStarted, but resumeApp runs on every call.
        if (soundManager != null && soundManager.loaded) {
            if (!appStarted) {
                Log.d("vmsMDex", "startThisActivity.go");
                appStarted = true;
                if (APP.lastActivityMode != 1) {
                    // Mode 1 does not mark the run as running, which matches onDestroy leaving the
                    // flag alone in that mode.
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
                        // checkAccessKey starts activation directly because the key has at least
                        // 29 characters.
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
                    if (APP.settingsManager.options.hasFlag(1))
                        deleteResultsFile();
                }
            }
            resumeApp();
        }
    }

    /**
     * Sends the adjustments back automatically after a receive when auto-accept is on. Invoices in
     * status 2 with detail 1 or 2 are sent, either after confirmation (flag 19) or at once.
     */
    public final void autoAcceptRxAdjustments() {
        Log.d("vmsMDex", "autoAcceptRxAdjustments");
        boolean hasRXPL = false;
        for (Invoice invoice : APP.settingsManager.currentStop.invoices) {
            // Only invoices with status 2 and adjustment 1 or 2 trigger a send. With none, the app
            // exits if everything is closed.
            if (invoice.status == 2 && (invoice.statusDetail == 1 || invoice.statusDetail == 2)) {
                hasRXPL = true;
            }
        }
        if (hasRXPL) {
            // Flag 19 makes the user confirm before sending. Otherwise the send follows after a
            // 200 ms sleep on the calling thread.
            if (APP.settingsManager.currentStop.options.hasFlag(19)) {
                playSound(2131689474);
                Log.d("vmsMDex", "autoAcceptRxAdjustments.show PAUSED message");
                // Request code 108 makes deliverResult send on Proceed; Cancel leaves the invoices
                // open.
                Dialogs.showDialog(this,
                        "DEX AUTO SEND PAUSED",
                        "Press 'Proceed' when the receiver is ready to RECV data...",
                        "Proceed",
                        "Cancel",
                        108,
                        false);
            } else {
                // The 200 ms pause blocks the calling thread before the DXS is built and sent.
                EdiTools.sleepMs(200);
                sendDxs();
            }
        } else {
            exitIfAllClosed();
        }
    }

    /**
     * Updates APP.linkState from the link and sets the adapter icon for the transport and link
     * state, then refreshes the DEX button.
     */
    public final void updateAdapterIcon() {
        int iconRes;
        DeviceLink link = APP.dexLink;
        if (link != null) {
            APP.linkState = link.getState();
        } else {
            // Without a device link the state is forced to 1, so the icon shows as not connected.
            // Only state 3 counts as connected.
            APP.linkState = 1;
        }
        if (adapterIconItem != null) {
            boolean connected = APP.linkState == 3;
            // commsMode of 3 or more selects the first icon pair.
            if (APP.commsMode >= 3) {
                iconRes = connected ? 2131230808 : 2131230809;
            } else {
                iconRes = connected ? 2131230931 : 2131230932;
            }
            // The icon is set on the UI thread, so this method may be called from any thread.
            runOnUiThread(new MDexTestResultRunnable(this, iconRes, 0));
        } else {
            Log.w("vmsMDex", "updateAdapterIcon - menu not inflated at this time");
        }
        // The DEX button is refreshed even when the menu is not inflated yet.
        updateDexButton();
    }

    /**
     * Asks the user to prepare the saved Bluetooth device before connecting. The connect itself
     * starts in deliverResult case 109 when the user presses Ok.
     */
    public final void connectBT() {
        Log.d("vmsMDex", "connectBT");
        if (APP.dexLink != null) {
            String name;
            // Only exactly 3 reads BT_NAME; every other value, including values above 3, reads
            // BLE_NAME.
            if (APP.commsMode == 3) {
                name = APP.prefs.getString("BT_NAME", "");
            } else {
                name = APP.prefs.getString("BLE_NAME", "");
            }
            // An unset name is shown as a generic device in the prompt.
            if (name.isEmpty()) {
                name = "Bluetooth device";
            }
            // Names starting with "DX3" get the LED blink instructions, and all others get the
            // generic power-on hint.
            String txt = name.startsWith("DX3")
                    ? AppLog.concat(AppLog.concat("<br>Make sure the '", name,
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

    /**
     * Sets the title view and logo from APP.appName and APP.startCount, which validateLicenseKey
     * chooses from option flag 7.
     */
    public final void updateAppNameLogo() {
        if (debugLogging) Log.d("vmsMDex", "updateAppNameLogo");
        // Mode 4 leaves the title and logo unchanged. APP.startCount is passed as the image
        // resource id.
        if (APP.lastActivityMode != 4) {
            final TextView appTitle = findViewById(R.id.appTitle);
            // The views are used without a null check, so this must run only after the custom
            // action bar layout is set.
            appTitle.setText(APP.appName);
            ImageView imageView = findViewById(R.id.appImage);
            imageView.setImageResource(APP.startCount);
        }
    }

    // The back stack is not used for the lists (switchFragment disallows adding to it), so a
    // change needs no action here.
    @Override
    public final void onBackStackChanged() {
    }
}
