/*
 * Runs a screen that scans for Bluetooth devices, pairs with one and hands a numeric result code
 * back to its caller. onCreate checks the launch extra and the adapter, then wires the views, the
 * device list, the progress dialog and, when Bluetooth is on, a BluetoothService. onResume then
 * requests permissions, asks to enable Bluetooth, or enables the scan button, in that order. Coded
 * dialogs report back through deliverResult, keyed by request code. Two shared preference flags,
 * bt_is_scanning and bt_disc_pd_showing, are saved in onStop so the next onResume can report an
 * interrupted scan or progress dialog; that dialog's code 108 clears them.
 */
package com.peltalia.android.VersatileDEX;

import app.ui.ActionDispatcher;

import util.AppLog;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import app.bluetooth.BluetoothService;
import app.bluetooth.SoundReadyListener;
import app.bluetooth.DiscoveredDeviceAdapter;
import app.bluetooth.Dialogs;
import app.bluetooth.DiscoveryEventHandler;
import app.bluetooth.EdiTools;
import app.bluetooth.ItemClickListener;
import app.bluetooth.MultiClickListener;
import app.bluetooth.ProgressDialog;
import app.bluetooth.DialogResultListener;
import app.bluetooth.SoundManager;

public class BthDiscovery extends AppCompatActivity implements SoundReadyListener, DialogResultListener {

    public Button discoverButton;
    public TextView statusText;
    
    public LinearLayout idleLayout;
    public LinearLayout detailLayout;
    public LinearLayout progressLayout;

    public String lastMessage = "";
    
    /**
     * Value handed to setResult on exit. The initializer, startScan and view state 0 set it to 81.
     * finishWithResult maps RESULT_NONE (0) to 77, and onBackPressed turns 0 into 96 first.
     */
    public int resultCode;
    /**
     * State 0 shows the idle and detail layouts, and state 1 shows only the progress layout.
     * onCreate picks 0 when smartDex is set and 1 otherwise.
     */
    public int viewState;

    /**
     * Read from the comms_mode extra. Modes 3 and 4 change the prompt wording, and mode 5 relabels
     * the scan button and starts discovery once from onResume.
     */
    public int commsMode;
    public SoundManager soundManager = null;

    public ProgressBar progressBar = null;
    public ProgressDialog progressDialog = null;
    
    /**
     * When true, beginDiscovery goes straight to startScan and skips the readiness dialog.
     */
    public boolean smartDex;
    /**
     * Makes the readiness dialog appear only on the first beginDiscovery call; later calls scan
     * directly.
     */
    public boolean dialogShown;
    public boolean finishing = false;
    /**
     * While true, onScanComplete leaves the progress bar showing and the button disabled.
     */
    public boolean bonding = false;
    /**
     * Keeps onResume from launching the enable-Bluetooth request more than once for this activity
     * instance.
     */
    public boolean enableRequested = false;
    /**
     * Set while the system permission prompt is open, so onResume does not re-enable the UI under
     * it. onRequestPermissionsResult clears it.
     */
    public boolean permissionRequesting = false;
    public boolean btEnabled = false;
    /**
     * Starts false and is set true only by a grant in onRequestPermissionsResult, so the first
     * onResume always goes through requestBluetoothPermissions.
     */
    public boolean accessGranted = false;
    public boolean scanning = false;
    public boolean autoStarted;
    public boolean paused = false;

    public boolean scanPermission;

    public BluetoothDevice device = null;
    public BluetoothAdapter adapter = null;
    public BluetoothService discoverer = null;
    public DiscoveredDeviceAdapter deviceAdapter = null;
    /**
     * Backing list shared with deviceAdapter. It is final so the adapter built in onCreate keeps
     * the same list.
     */
    public final ArrayList deviceItems = new ArrayList<>();
    /**
     * Emptied at the start of every scan in startScan.
     */
    public HashSet seenDevices = null;

    public static final int RESULT_NONE = 0;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches the started state.
     */
    public final ActivityResultLauncher<Intent> enableBtLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActionDispatcher(23, this));

    {
        // 81 is the default result until something else overrides it.
        resultCode = 81;

        viewState = 0;
        commsMode = 0;
        // Chained assignment: all three flags start false.
        smartDex =
        dialogShown =
        autoStarted = false;
    }

    /**
     * Static helper that records the adapter state both in the given instance and in the
     * bt_pwr_granted preference. It does not refresh the UI; a later updateUI call reads
     * btEnabled.
     */
    public static void setBluetoothState(BthDiscovery b, boolean enabled){
        Log.i("vmsBthDiscovery", "setBluetoothState:" + enabled);
        b.btEnabled = enabled;
        AppLog.putBoolean(APP.prefs, "bt_pwr_granted", enabled);
    }

    /**
     * Clears the scanning flag in memory and in preferences, so a later onResume does not report
     * the finished scan as interrupted.
     */
    public final void onScanComplete() {
        scanning = false;
        AppLog.putBoolean(APP.prefs, "bt_is_scanning", scanning);

        // The message is chosen by the list count, so an empty list after the scan shows the
        // no-devices text.
        if (deviceAdapter.getCount() > 0) {         // SUCCESS
            statusText.setText(getString(R.string.str_bthdialog_devices_found));
        }
        else{                                       // FAILED
            statusText.setText(getString(R.string.str_bthdialog_no_devices_found));
        }
        if (!bonding) {
            Log.d("vmsBthDiscovery", "discoveryScanComplete->updateUI(1)");
            updateUI(true);
        }
    }

    /**
     * Disables the UI first: the progress bar shows and the button turns off. Without access it
     * asks for permissions and does not scan.
     */
    public final void startScan() {
        updateUI(false);
        if (!accessGranted) {
            requestBluetoothPermissions();
        }
        else {
            // Resets the result to 81 for the new scan and forgets devices seen by any earlier
            // scan.
            resultCode = 81;
            seenDevices.clear();
            EdiTools.sleepMs(100);
            scanning = true;
            // The persisted flag is what onResume checks to show the SCANNING ABORTED dialog.
            APP.prefs.edit().putBoolean("bt_is_scanning", scanning).apply();

            setTitle("scanning for bondedDevices...");
            // Emptying the list before discovery starts makes it show only devices from this scan.
            deviceAdapter.clear();
            discoverer.setDiscovering(true);
        }
    }

    /**
     * Sets finishing first so onResume stops showing the abort dialogs. Example: a resultCode of 0
     * is returned as 77, while 84 is returned unchanged.
     */
    public final void finishWithResult() {
        finishing = true;
        hideProgressDialog();
        setResult(resultCode == RESULT_NONE ? 77 : resultCode);
        finish();
    }

    /**
     * Values other than 0 and 1 store the state but change no views. State 0 also resets the
     * result code to 81.
     */
    public final void setViewState(int state){
        viewState = state;
        switch (viewState){
            case 0:
                idleLayout.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                resultCode = 81;
                break;

            case 1:
                idleLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Both preference flags are cleared only when a progress dialog object exists; with none, they
     * are left as they were.
     */
    public final void hideProgressDialog()
    {
        Log.d("vmsBthDiscovery", "hideProgressDlg");
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            APP.prefs.edit()
                    .putBoolean("bt_disc_pd_showing", false)
                    .putBoolean("bt_is_scanning", false)
                    .apply();
        }
    }

    public final void playSound(int resId) {
        // Plays the given raw sound only once the sound manager has finished loading; otherwise
        // does nothing.
        if (soundManager != null && soundManager.loaded) {
            soundManager.playSound(resId);
        }
    }

    /**
     * On API 31+ it asks for SCAN_PERMISSIONS with code 13 unless access is already granted, in
     * which case it only enables the UI. Below API 31 it always asks for LOCATION_PERMISSIONS with
     * code 10. Answers arrive in onRequestPermissionsResult.
     */
    public final void requestBluetoothPermissions() {
        Log.d("vmsBthDiscovery", "requestBluetoothPermissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {                                               // SDK:31+
            Log.d("vmsBthDiscovery", "requestBluetoothPermissions.12..>=31");
            if (!accessGranted) {
                Log.d("vmsBthDiscovery", "requestBluetoothPermissions.12.requesting...");
                permissionRequesting = true;
                ActivityCompat.requestPermissions(this, BluetoothService.SCAN_PERMISSIONS, 13);
            }
            else    // granted
            {
                Log.d("vmsBthDiscovery", "requestBluetoothPermissions->updateUI(1)");
                updateUI(true);
            }
        }
        else                                                        // API < 31
        {
            Log.d("vmsBthDiscovery", "requestBluetoothPermissions.legacy.requesting...");
            permissionRequesting = true;
            ActivityCompat.requestPermissions(this, BluetoothService.LOCATION_PERMISSIONS, 10);
        }
    }

    /**
     * Without smartDex, the first call shows a dialog with code 102; deliverResult starts the scan
     * when that dialog returns result 0.
     */
    public final void beginDiscovery() {
        if (smartDex) {
            startScan();
        } else if (!dialogShown){
            dialogShown = true;

            // Example: commsMode 3 gives "Ensure Bluetooth device is powered ON and ready,<br><br>
            // then select Ok"; any mode other than 3 or 4 says "printer".
            String prompt = switch (commsMode) {
                case 3, 4 -> "Ensure Bluetooth device";
                default -> "Ensure Bluetooth printer";
            };

            prompt += " is powered ON and ready,<br><br>" +
                    "    then select Ok";

            APP.killMessage();
            // The new dialog is stored in APP.messageDialog.
            APP.messageDialog = Dialogs.showCodedDialog(this, "DEVICE READY?", prompt, 5, 102);
        }
        else startScan();
    }

    /**
     * false shows the progress bar and disables the button. true hides the bar but enables the
     * button only when Bluetooth is on and access is granted. Example: updateUI(true) with
     * btEnabled false leaves the button disabled.
     */
    public final void updateUI(boolean enabled){
        Log.i("vmsBthDiscovery", "updateUI:" + enabled);
        Log.w("vmsBthDiscovery", "bBT_ENABLED:" + btEnabled + ", BT_ACCESS_GRANTED:"  + accessGranted);

        progressBar.setVisibility( enabled ? View.GONE : View.VISIBLE );

        final boolean enableScanBtn = enabled && btEnabled && accessGranted;
        discoverButton.setEnabled( enableScanBtn );
    }

    /**
     * Request codes match those given to the dialog helpers here: 102 for readiness, 104 for bond
     * failure, 108 for the abort dialogs. A result of 0 is treated as confirmation.
     */
    @Override
    public void deliverResult(int requestCode, int result, int itemIndex, String param) {
        switch (requestCode) {
            // Result 0 retries the permission request; any other result ends the screen with 84.
            case 100:
                if (result == 0) {
                    requestBluetoothPermissions();
                }
                else {
                    Log.e("vmsBthDiscovery", "GET_BLUETOOTH_PERMISSIONS.default.denied");
                    resultCode = 84;
                    finishWithResult();
                }
                return;

            case 101:
                if (isFinishing()){
                    return;
                }

                // Code 101 sets result 80 with a MSG extra directly, not through finishWithResult.
                Intent intent = new Intent();
                intent.putExtra("MSG", "BLUETOOTH NOT SUPPORTED");
                setResult(80, intent);
                finish(); // must call to end activity

                break;

            case 102:
                if (isFinishing()){
                    return;
                }
                if (result == 0) {
                    startScan();
                }
                break;

            case 103:
                 setViewState(0);
                 break;

            case 104:
                updateUI(true);
                break;

            case 105:
                // A PIN shorter than 4 characters, or a null one, is ignored. Failures from setPin
                // are only logged.
                if (result == 0 && param != null && param.length() >= 4){
                    try {
                        device.setPin(param.getBytes(StandardCharsets.UTF_8));
                    }
                    catch(Exception e){
                        AppLog.logException(e, new StringBuilder("setPairingInfo.bt_set_pin:exception:"), "vmsBthDiscovery");
                    }
                }
                break;

            case 107:
                if (result == 0)
                {
                    // Pairs the device held in the device field.
                    discoverer.pairDevice(device);
                }
                break;

            case 108:
                Log.d("vmsBthDiscovery", "HANDLE_KIOSK_MODE");
                // Clears both interruption flags before calling onResume again, so that pass skips
                // the abort dialogs and continues with permissions, enabling Bluetooth or the UI.
                scanning = false;
                APP.prefs.edit()
                        .putBoolean("bt_disc_pd_showing", false)
                        .putBoolean("bt_is_scanning", false).apply();
                onResume();
                break;
        }
    }

    @Override
    public void onSoundsReady(boolean ready) {}

    @Override
    public void onBackPressed() {
        // A back press with no result yet reports 96. A result already set, such as 81, is kept.
        if (resultCode == RESULT_NONE) {
            resultCode = 96;
        }
        finishWithResult();
    }
    
    public void onClickDiscovery(View v) {
        Log.d("vmsBthDiscovery", "onClickDiscovery");
        beginDiscovery();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchingIntent = getIntent();

        // Without the ok_to_start extra the screen finishes at once without setting a result.
        boolean allowed = launchingIntent.getBooleanExtra("ok_to_start", false);
        if (!allowed){
            Log.e("vmsBthDiscovery", "onCreate.abort");
            finish();
            return;
        }

        smartDex = launchingIntent.getBooleanExtra("smartDex", false);
        commsMode = launchingIntent.getIntExtra("comms_mode", 0); // Set comms mode, if set

        setTheme(R.style.AppTheme);
        setContentView(R.layout.layout_scan_bth_dialog);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_text);
            TextView bartitle = findViewById(R.id.barTitle1);
            bartitle.setText(getString(R.string.str_bthdialog_title));
            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        adapter = EdiTools.getBluetoothAdapter(this);
        // Without an adapter the activity ends with result 80. Everything after this, including
        // the views used by updateUI(), stays unset.
        if (adapter == null) {
            Log.e("vmsBthDiscovery", getString(R.string.str_bthdialog_unsupported));
            resultCode = 80;
            finishWithResult();
            return;
        }

        // Snapshot of the adapter state taken at creation. It also decides whether discoverer gets
        // built below.
        btEnabled = adapter.isEnabled();

        boolean hasFineLoc = EdiTools.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        scanPermission = EdiTools.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN);
        boolean hasCnxnPerm = EdiTools.hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT);

        Log.d("vmsBthDiscovery","LOC:"+hasFineLoc+", SCAN:"+scanPermission+",CONN:"+hasCnxnPerm+"************************");

        progressBar = findViewById(R.id.toolbar_progress_bar);

        discoverButton = findViewById(R.id.btn_start_scan);
        // Stays disabled until updateUI finds Bluetooth on and access granted.
        discoverButton.setEnabled(false);

        if (commsMode == 5)
        {
            discoverButton.setText(R.string.str_scan_btn_title_xl110);
        }

        statusText = findViewById(R.id.bth_status_text);

        idleLayout = findViewById(R.id.bth_idle_layout);
        detailLayout = findViewById(R.id.bth_detail_layout);

        progressLayout = findViewById(R.id.bth_progress_layout);
        progressLayout.setVisibility(View.GONE);

        findViewById(R.id.btn_bth_rescan_cancel).setOnClickListener(
                new MultiClickListener(1, this));


        // Initialize device list container
        deviceItems.clear();
        ListView deviceListView = findViewById(R.id.bth_discovery_listview);
        deviceAdapter = new DiscoveredDeviceAdapter(this, deviceItems);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new ItemClickListener(this, 0));

        seenDevices = new HashSet();

        viewState = smartDex ? 0 : 1;

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelCode(106);
            progressDialog.setCancelListener( new DiscoveryEventHandler(this));
        }


        setViewState(viewState);

        // If Bluetooth is off here, discoverer stays null. onPause, onResume, onStop and onDestroy
        // check for that.
        if (btEnabled) {
            discoverer = new BluetoothService(this, commsMode);
            discoverer.stateListener = new DiscoveryEventHandler(this);
        }
    }

    /**
     * Stops any discovery and closes the service, then waits 150 ms before the sound manager is
     * released and the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (progressBar != null) progressBar.setVisibility(View.GONE);
        finishing = true;

        if (discoverer != null) {
            discoverer.setDiscovering(false);
            discoverer.close();
            EdiTools.sleepMs(150);
        }

        if (soundManager != null) {
            soundManager.release();
            soundManager = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;

        if (discoverer != null) {
            discoverer.pause();
        }
    }

    /**
     * Only the first grant result is checked. A legacy denial (code 10) ends the screen with 84,
     * while an API 31+ denial (code 13) only logs, leaving the screen open with the button
     * disabled.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        permissionRequesting = false;

        switch (requestCode) {
            case 10:
                Log.d("vmsBthDiscovery", "REQUEST_PERMISSION_BLUETOOTH_LEGACY");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("vmsBthDiscovery", "REQUEST_PERMISSION_BLUETOOTH_LEGACY.PERMISSION_GRANTED");
                    accessGranted = true;
                    scanPermission = true;
                    updateUI(true);
                } else {
                    Log.e("vmsBthDiscovery", "REQUEST_PERMISSION_BLUETOOTH_LEGACY.failed");
                    resultCode = 84;
                    finishWithResult();
                }
                break;

            case 13:
                Log.d("vmsBthDiscovery", "REQUEST_PERMISSION_BLUETOOTH_12");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("vmsBthDiscovery", "REQUEST_PERMISSION_BLUETOOTH_12.PERMISSION_GRANTED");
                    accessGranted = true;
                    scanPermission = true;
                    updateUI(true);
                } else {
                    Log.e("vmsBthDiscovery", "REQUEST_PERMISSION_BLUETOOTH_12.PERMISSION_DENIED");
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // The progress-dialog flag is checked before the scanning flag, so only one abort dialog
        // appears. Returning early skips resuming the service and all permission and enable steps.
        if (APP.prefs.getBoolean("bt_disc_pd_showing", false) && !finishing)
        {
            playSound(R.raw.fanfare);
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "OPERATION ABORTED",
                    "An unexpected interruption was detected<br>" +
                            "<br>please retry last operation", 0, 108, R.drawable.ic_action_cancel);
            return;
        }
        else if (APP.prefs.getBoolean("bt_is_scanning", false) && !finishing)
        {
            Log.w("vmsBthDiscovery", "onResume->mScanning.showAlert");
            playSound(R.raw.fanfare);
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "SCANNING ABORTED",
                    "An unexpected interruption was detected<br>" +
                            "<br>please retry last operation", 0, 108, R.drawable.ic_action_cancel);
            return;
        }

        if (discoverer != null) {
            discoverer.resume();
        }

        // Order matters: access first, then enabling Bluetooth, then the UI, so each step runs
        // only once the previous one has succeeded.
        if (!accessGranted) {
            requestBluetoothPermissions();
        }
        else if (!btEnabled) {
            Log.i("vmsBthDiscovery", "enableBluetooth");
            // Rechecks the live adapter state, so no request is launched if Bluetooth was turned
            // on elsewhere.
            if (!enableRequested && !adapter.isEnabled()) {
                Log.i("vmsBthDiscovery", "enableBluetooth.go");
                enableRequested = true;
                Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtLauncher.launch(i);
            }
        }
        else {
            if(!permissionRequesting && !scanning) {
                Log.d("vmsBthDiscovery", "onResume.!bRequestingPermission&&!mScanning->updateUI(1)");
                updateUI(true);

                // Mode 5 starts discovery automatically, but only on the first resume that reaches
                // here.
                if (commsMode == 5 && !autoStarted) {
                    autoStarted = true;
                    beginDiscovery();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Created once and kept across stop and start; onDestroy releases it.
        if (soundManager == null) {
            soundManager = new SoundManager(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Captured before hideProgressDialog dismisses the dialog, so the saved flag reflects
        // whether it was visible.
        boolean showing = progressDialog != null && progressDialog.isShowing();

        // The flags are written after hideProgressDialog() runs, because that call clears both of
        // them whenever a dialog exists. Reversed, onResume() would never see an interrupted scan
        // or an interrupted progress dialog. A finishing screen leaves them cleared.
        hideProgressDialog();
        if (!isFinishing()) APP.prefs.edit()
                .putBoolean("bt_disc_pd_showing", showing)
                .putBoolean("bt_is_scanning", scanning).apply();

        // Discovery is stopped whenever the screen stops, and scanning is cleared after the flag
        // above has been saved.
        if (scanning && discoverer != null) {
            discoverer.setDiscovering(false);
        }
        scanning = false;
    }

    /**
     * The failure dialog appears only while discoverer still reports bonding. Its code 104
     * re-enables the UI through deliverResult.
     */
    public final void onBondFailed(){
        Log.w("vmsBthDiscovery", "bondFailedMsg");
        bonding = false;

        if (discoverer.bonding.get())
        {
            playSound(R.raw.fanfare);
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialog(this, "OPERATION FAILED",
                    "Device could not be paired", 0, 104);
        }
    }
}
