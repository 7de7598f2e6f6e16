/*
 * Runs a screen that pairs a Bluetooth device from a scanned barcode, using one of three OEM
 * scanner services chosen by StoredEnum.ordinal(APP.oemType). onCreate checks the launch intent,
 * the adapter and the device type; onStart then builds the scanner service once and posts a
 * delayed start runnable, while onPause, onResume and onDestroy pause, resume and release the
 * BluetoothService and the scanner in step. Scans arrive through onScanData, are turned into an
 * address by pairScanned and handed to BluetoothService.pairWithAddress under a progress dialog.
 * Coded dialogs answer through deliverResult, where the request code picks the next step, and
 * resultCode gathers the outcome that exitActivity hands back to the caller.
 */
package com.peltalia.android.VersatileDEX;

import app.ui.ActionDispatcher;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import util.StoredEnum;

import java.nio.charset.StandardCharsets;

import app.bluetooth.BluetoothService;
import app.bluetooth.Dialogs;
import app.bluetooth.EdiTools;
import app.bluetooth.MultiClickListener;
import app.bluetooth.PairEventHandler;
import app.bluetooth.ProgressDialog;
import app.bluetooth.DialogResultListener;
import app.bluetooth.SoundReadyListener;
import app.bluetooth.ScannerListener;
import app.bluetooth.SoundManager;
import app.bluetooth.HoneywellScanService;
import app.bluetooth.IntermecScanService;
import app.bluetooth.ScanToPairRunnable;
import app.bluetooth.ZebraScanService;

import util.AppLog;

public class BthScanToPair extends AppCompatActivity implements SoundReadyListener, ScannerListener, DialogResultListener {

    public static final int ZERO = 0;

    /**
     * Flags are public, so the runnables and handlers built with this activity see the same
     * values. destroyed guards onResume and bondFailed after onDestroy, okToStart lets onStart run
     * only when onCreate passed its checks, and scannerReady makes the scanner service be built
     * once.
     */
    public boolean
        smartDex = false,
        inProgress = false,
        serviceStarted = false,
        scannerReady = false,
        destroyed = false,
        okToStart = false,
        bluetoothEnabled = false,
        locationGranted = false,
        enableRequested = false,
        permissionRequested = false,
        paused = false;

    /**
     * resultCode is the activity result, and exitActivity turns 0 into 77. screen is 0 for the
     * intro view and 1 for the scanning view, as set by gotoScreen. commsMode comes from the
     * comms_mode extra and is passed to each BluetoothService built.
     */
    public int
        resultCode = 81,
        screen = 0,
        commsMode = ZERO;

    //Fields
    public ProgressDialog progressDlg = null;
    public AlertDialog pairingDlg = null,
            permissionDlg = null;

    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothService comms = null;
    public BluetoothDevice bluetoothDevice = null;
    public SoundManager soundPoolMgr = null;
    /**
     * Holds a ZebraScanService, IntermecScanService or HoneywellScanService. onPause, onResume and
     * onDestroy cast it with the same ordinal switch that built it in onStart.
     */
    public Object scannerApi = null;

    public TextView
        titleText,
        detailText;

    public ImageView iconView;
    public Button actionButton;

    @Override
    public final void onScannerUnavailable() {
        // SCANNER NOT AVAILABLE
        Log.e("vmsBthScanToPair", "scannerNotAvailable");
        noScannerApi();
    }

    @Override
    public final void onScannerReady() {
        // runOnUiThread executes runnable 0 at once when called on the UI thread and queues it
        // otherwise; onSoundsReady runs the same runnable, so it can run once for each source.
        runOnUiThread(new ScanToPairRunnable(this,0));
    }

    @Override
    public final void deliverResult(int requestCode, int resultCode, int itemIndex, String itemText) {
        // Here resultCode is the dialog's button code and shadows the field, which is reached as
        // this.resultCode. For codes 11 and 105, 0 is the positive answer.
        switch (requestCode) {
            case 11:
                if (resultCode == 0) {
                    Log.d("vmsBthScanToPair", "onDlgRespons.REQUEST_PERMISSION_FINE_LOCATION.OK");
                    // go ask permission
                    permissionRequested = true;
                    // The answer comes back to onRequestPermissionsResult under the same code 11,
                    // which clears permissionRequested.
                    EdiTools.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 11);
                } else {
                    Log.e("vmsBthScanToPair", "REQUEST_PERMISSION_FINE_LOCATION.default.denied");
                    this.resultCode = 84;
                    exitActivity();
                }
                break;
            case 105:
                Log.d("vmsBthScanToPair", "onDlgResponse.GET_BOND_KEY");
                // setPin is skipped for a cancel, for null text or for a PIN of three characters
                // or fewer: "1234" passes and "123" does not.
                if (resultCode == 0 && itemText != null && itemText.length() > 3) {
                    Log.d("vmsBthScanToPair", "onDlgResponse.GET_BOND_KEY:<hidden>");
                    try {
                        Log.d("vmsBthScanToPair", "onDlgResponse.GET_BOND_KEY.setPin");
                        bluetoothDevice.setPin(itemText.getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        // An exception from setPin is only logged, and the dialog result is
                        // otherwise ignored.
                        AppLog.logException(e, new StringBuilder("setPairingInfo.bt_set_pin:exception:"), "vmsBthScanToPair");
                    }
                }

                break;
            case 100:
                this.resultCode = 81;
                exitActivity();
                break;
            case 101: {
                Intent intent = new Intent();
                intent.putExtra("MSG", "SCANNER API UNAVAILABLE");
                // This finishes directly rather than through exitActivity, so the result is 89
                // with the MSG extra whatever the resultCode field holds.
                setResult(89, intent);
                finish();
                break;
            }
            case 103:
                Log.d("vmsBthScanToPair", "onDlgRespons.RESET_DEVICE");
                gotoScreen(0);
                break;
            case 107:
                APP.prefs.edit().putBoolean("bt_scan_pd_showing", false).apply();
                // Clearing the flag first lets the repeated onResume get past its abort check and
                // resume comms and the scanner, which the first call skipped.
                onResume();
                break;
            case 102:
                // An invalid barcode and a pairing failure both end up here. A smartDex run
                // returns to the intro screen and any other run to the scanning screen, and the
                // detail text set next replaces the one that gotoScreen chose.
                gotoScreen(smartDex ? 0 : 1);
                detailText.setText( getString(2131755139));

                Log.d("vmsBthScanToPair", "startScan");
                if (scannerApi != null) {
                    if (APP.oemType == 2)
                        ((ZebraScanService) scannerApi).startScan();

                }
                break;
        }

    }

    //Events
    @Override
    public final void onSoundsReady(boolean ready) {
        Log.d("vmsBthScanToPair", "spmIsReady:" + ready);
        // Only sounds becoming ready re-run runnable 0. Their release does nothing here.
        if (ready) runOnUiThread(new ScanToPairRunnable(this,0));
    }

    @Override
    public final void onScannerMessage(String message) {
        Log.d("vmsBthScanToPair", "scannerMsg");
    }

    @Override
    public final void onScanData(String scanData) {
        Log.d("vmsBthScanToPair", "scanDataReady");
        runOnUiThread(() -> pairScanned(scanData));
    }

    @Override
    public final void onBackPressed() {
        Log.d("vmsBthScanToPair", "onBackPressed");

        // Back from the scanning screen returns to the intro instead of leaving.
        if ( screen > 0 ) {
            Log.d("vmsBthScanToPair", "onBackPressed.goto screen 0");
            gotoScreen(0);
        } else {
            // A 0 result becomes 96 here, so leaving by back never reports the 77 that
            // exitActivity would give for 0.
            if ( resultCode == 0 ) resultCode = 96;
            exitActivity();
        }
    }

    // OVERRIDE
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("vmsBthScanToPair", "onCreate");

        Intent intent = getIntent();
        // Without the ok_to_start extra the activity finishes before okToStart is set, so onStart
        // returns early.
        if ( !intent.getBooleanExtra("ok_to_start", false) ) {
            Log.e("vmsBthScanToPair", "onCreate.abort");
            finish();
            return;

        }
        smartDex = intent.getBooleanExtra("smartDex", false);
        commsMode = intent.getIntExtra( "comms_mode", 0);

        // The theme is set before setContentView so that the layout is inflated with it.
        setTheme(2131820970);
        setContentView(2131492913);

        // setup the tool bar
        ActionBar titlebar = getSupportActionBar();

        if ( titlebar != null) {
            titlebar.setDisplayShowTitleEnabled(false);
            titlebar.setDisplayShowCustomEnabled(true);
            titlebar.setCustomView(2131492973);
            ((TextView) titlebar.getCustomView()).setText(getString(2131755097));
            titlebar.setDisplayHomeAsUpEnabled(true);
        }

        bluetoothAdapter = EdiTools.getBluetoothAdapter(this);
        // With no adapter, nothing else is built and okToStart stays false.
        if ( bluetoothAdapter == null) {
            Log.e("vmsBthScanToPair", getString(2131755053));
            this.resultCode = 80; //unable to proceed
            exitActivity();
            return;
        }
        // Only types that map to 1, 2 or 3 (Zebra, Intermec, Honeywell) pass this check. Any other
        // type shows the toast and the no-scanner dialog and finishes with 89.
        switch ( StoredEnum.ordinal(APP.oemType) ) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                this.resultCode = 89; //unable to proceed
                Log.e("vmsBthScanToPair", "Unsupported device - Scanner API is not available");
                Toast.makeText(this,"Unsupported device - Scanner not available",Toast.LENGTH_LONG).show();
                noScannerApi();
                exitActivity();
                return;

        }

        // create control references
        // icon view
        this.iconView = this.findViewById(R.id.btscan_to_pair_iv);
        // title text
        this.titleText = this.findViewById(R.id.btscanpair_title);
        // detail text
        this.detailText = this.findViewById(R.id.btscanpair_info);


        // action button
        this.actionButton = this.findViewById(R.id.btscanpair_action_button);
        this.actionButton.setOnClickListener(new MultiClickListener(2,this));
        this.actionButton.setEnabled(false);


        // check if bluetooth is enabled
        this.bluetoothEnabled = this.bluetoothAdapter.isEnabled();


        // check if location permission is granted
        this.locationGranted = EdiTools.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        // This is set only after every check above has passed.
        this.okToStart = true;

        // The progress dialog is built once and kept; hideProgressDlg only dismisses it, so
        // pairScanned can show it again. A cancel reports code 106 to a PairEventHandler.
        if(progressDlg == null) {
            progressDlg = new ProgressDialog(this);
            progressDlg.setCancelCode(106);
            progressDlg.setCancelListener( new PairEventHandler(this));
        }

        // This builds a BluetoothService only if Bluetooth was on at this point, and onStart calls
        // initComms again to replace it.
        this.initComms();
        Log.d("vmsBthScanToPair", "onCreate.exit");
    }

    @Override
    public final void onDestroy() {
        Log.d("vmsBthScanToPair", "onDestroy()");
        if ( progressDlg != null) {
            progressDlg.hide();
            progressDlg.dismiss();
            progressDlg=null;
        }
        // Set before anything is released so that bondFailed and onResume stop touching the UI.
        destroyed = true;

        if ( comms != null) {
            comms.close();
            // Blocks the UI thread for 150 ms after close, before the scanner and the sounds are
            // released.
            EdiTools.sleepMs(150);
        }

        if ( scannerApi != null) {
            // Each OEM service is shut down with its own call; Honeywell only gets pause, the same
            // call onPause makes.
            switch (StoredEnum.ordinal(APP.oemType)) {
                case 1: //ZEBRA
                    ((ZebraScanService) scannerApi).release();
                    break;
                case 2: //INTERMEC
                    ((IntermecScanService) scannerApi).kill();
                    break;
                case 3: //HONEYWELL
                    ((HoneywellScanService) scannerApi).pause();
            }
        }

        if ( soundPoolMgr != null) {
            Log.d("vmsBthScanToPair", "releaseSoundPoolMgr.releaseing...");
            soundPoolMgr.stopAll();
            soundPoolMgr.release();
            soundPoolMgr = null;
        }

        Log.d("vmsBthScanToPair", "onDestroy [exit]");
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Log.d("vmsBthScanToPair", "onOptionsItemSelected");
        // The up arrow enabled in onCreate leaves with the current resultCode, unlike back, which
        // first goes from screen 1 to screen 0 and maps 0 to 96.
        if ( item.getItemId() == android.R.id.home ) {
            Log.d("vmsBthScanToPair", "onOptionsItemSelected.home");
            exitActivity();
            return true;
        } else {
            Log.d("vmsBthScanToPair", "onOptionsItemSelected.default");
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.d("vmsBthScanToPair", "onPause");
        paused = true;
        // The comms pause and scanner disable here are undone by the matching calls in onResume.
        if ( comms != null) {
            comms.pause();
        }

        if ( scannerApi != null) {
            switch (StoredEnum.ordinal(APP.oemType)) {
                case 1: //ZEBRA
                    ((ZebraScanService) scannerApi).setEnabled(false);
                    break;
                case 2: //INTERMEC
                    ((IntermecScanService) scannerApi).enable(false);
                    break;
                case 3: //HONEYWELL
                    ((HoneywellScanService) scannerApi).pause();
            }
        }

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only request code 11 is handled here, and clearing permissionRequested lets
        // askBluetoothPermission ask again.
        if (requestCode != 11 ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        permissionRequested=false;
        // An empty grantResults, as from a cancelled request, counts as a denial and exits with
        // 84.
        if ((grantResults.length > 0) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

            Log.d("vmsBthScanToPair", "onRequestPermissionsResult.PERMISSION_GRANTED");
            locationGranted = true;
            // With 0 here, exitActivity reports 77 until gotoScreen(0) sets 81 again.
            resultCode = 0;
            if ( permissionDlg != null) {
                permissionDlg.dismiss();
                permissionDlg=null;
            }
        }
        else {

            Log.e("vmsBthScanToPair", "onRequestPermissionsResult.REQUEST_PERMISSION_FINE_LOCATION.DENIED");
            resultCode = 84;
            exitActivity();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.d("vmsBthScanToPair", "onResume");
        paused = false;
        // onStop stores whether the progress dialog was up. If it was, the bonding was cut off, so
        // this resume shows an abort dialog with code 107 and skips resuming comms and the scanner
        // until the dialog is answered.
        boolean wasShowing = APP.prefs.getBoolean("bt_scan_pd_showing",false);

        if ( wasShowing && !destroyed) {
            // abort
            if ( soundPoolMgr != null) {
                if (soundPoolMgr.loaded) {
                    soundPoolMgr.playSound(2131689472);
                }
            }
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "OPERATION ABORTED",
                    "An unexpected interruption was detected<br><br>please retry last operation", 0,
                    107, 2131230937);
            return;
        }

        if ( comms != null) {
            comms.resume();
        }


        if ( scannerApi != null) {
            switch (StoredEnum.ordinal(APP.oemType)) {
                case 1: //ZEBRA
                    ((ZebraScanService) scannerApi).setEnabled(true);
                    break;
                case 2: //INTERMEC
                    ((IntermecScanService) scannerApi).enable(true);
                    break;
                case 3: //HONEYWELL
                    ((HoneywellScanService) scannerApi).resume();
            }
        }

        // go ask permission if we dont have it already
        if (!bluetoothEnabled) {
            enableBluetooth();
        } else {
            if (!locationGranted) {
                askBluetoothPermission();
                return;
            }
        }

    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.d("vmsBthScanToPair", "onStart");

        if (!okToStart) {
            Log.d("vmsBthScanToPair", "onStart.!OKTOSTART");
            return;
        }

        // Each start replaces the BluetoothService, so the one from onCreate or from an earlier
        // start is paused and dropped.
        initComms();

        // default to 100ms delay
        int delay = 100;

        // initialize the scanner
        if ( !scannerReady) {
            switch (StoredEnum.ordinal(APP.oemType)) {
                case 1: //ZEBRA
                    Log.d("vmsBthScanToPair", "onStart.ZEBRA");
                    // Without the EMDK service no Zebra object is made, so scannerApi stays null
                    // and the no-scanner dialog follows.
                    if (!EdiTools.isEmdkServiceInstalled(this)) {
                        Log.e("vmsBthScanToPair", "onStart.ZEBRA.EMDK_SVC_NOT_INSTALLED");
                    } else {
                        delay=2000;
                        scannerApi = new ZebraScanService(this);
                    }
                    break;
                case 2: //INTERMEC
                    delay=2000;
                    scannerApi = new IntermecScanService(this);
                    break;
                case 3: //HONEYWELL
                    delay=2000;
                    scannerApi = new HoneywellScanService(this);
                    break;
            }

            // unable to proceed if no scanner api is available
            if (scannerApi == null) {
                Log.e("vmsBthScanToPair", "onStart.no scanner api available");
                noScannerApi();
                return;
            }

            this.scannerReady = true;
            if (soundPoolMgr == null)
                soundPoolMgr = new SoundManager(this);

        }
        if ( !bluetoothAdapter.isEnabled() ) {
            // The enable request is skipped while a permission dialog is up.
            if (permissionDlg == null) enableBluetooth();
        }
        else {
            Log.d("vmsBthScanToPair", "onStart.delay.startThisActivity");
            // Runnable 1 runs on the main thread after delay ms.
            new Handler(Looper.getMainLooper()).postDelayed(new ScanToPairRunnable(this,1), delay);
        }

    }

    @Override
    public final void onStop() {
        super.onStop();

        // The flag goes to shared preferences rather than a field, so the abort check in onResume
        // also sees it in a new instance of the activity.
        boolean wasShowing = progressDlg != null && progressDlg.isShowing();
        if (wasShowing) {
            if (comms != null) {
                Log.d("vmsBthScanToPair", "onStop->comms.disconnect");
                // Stopping while the dialog is up disconnects comms, because onResume treats the
                // bonding as aborted.
                comms.disconnect();
            }
        }
        APP.prefs.edit().putBoolean("bt_scan_pd_showing", wasShowing).apply();
        Log.i("vmsBthScanToPair", "onStop.wasShowing:" + wasShowing);
        hideProgressDlg();
    }

    public final void enableBluetooth() {
        // While enableRequested is true, later calls send nothing, so onStart and onResume cannot
        // stack system enable prompts.
        if (!enableRequested && !this.bluetoothAdapter.isEnabled()) {
            Log.i("vmsBthScanToPair", "enableBluetooth.go");
            enableRequested = true;
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.enableBtLauncher.launch(enableIntent);
        }
    }

    /**
     * This is registered as a field initializer, which runs before onCreate, because an
     * ActivityResultLauncher must be registered before the activity starts. The system's answer
     * goes to an ActionDispatcher with code 24.
     */
    public final ActivityResultLauncher enableBtLauncher = this.registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActionDispatcher(24, this)
    );

    public final void exitActivity() {
        Log.d("vmsBthScanToPair", "exitActivity");
        hideProgressDlg();
        // A 0 result is reported as 77 and any other code as it is, for example 84 after a
        // location denial.
        setResult(this.resultCode == 0 ? 77 : this.resultCode);
        Log.d("vmsBthScanToPair", "exitActivity.exit");
        finish();
    }

    public final void gotoScreen(int screenNo) {

        Log.d("vmsBthScanToPair", "gotoScreen(" + screenNo + ")");
        // Only 0 and 1 have views; any other number is just stored.
        this.screen = screenNo;
        Log.d("vmsBthScanToPair", "updateView:"+this.screen );

        switch ( this.screen ) {
            case 0:
                this.iconView.setImageResource(2131230837);
                this.titleText.setText(getString(2131755125));
                this.detailText.setText(getString(2131755127));
                this.detailText.setGravity(Gravity.CENTER_VERTICAL);
                this.actionButton.setVisibility(View.VISIBLE);
                // Returning to the intro resets the outcome to 81, which also replaces a 0 left by
                // a permission grant.
                this.resultCode = 81;
                break;

            case 1:
                if (smartDex) {
                    this.iconView.setImageResource(2131230838);
                    this.titleText.setText(getString(2131755133));

                } else {
                    this.iconView.setImageResource(2131230805);
                    this.titleText.setText(getString(2131755132));
                }
                this.detailText.setGravity( Gravity.CENTER);
                // 83 selects the alternative detail text; any other result, including 90 from
                // bondFailed, gets the default one.
                if ( this.resultCode == 83)
                    this.detailText.setText(getString(2131755137));
                else
                    this.detailText.setText(getString(2131755139));

                this.actionButton.setVisibility(View.GONE);
                break;
        }


    }

    public final void hideProgressDlg() {
        Log.d("vmsBthScanToPair", "hideProgressDlg");
        // This only dismisses the dialog. The object stays for the next pairScanned, and onDestroy
        // drops it.
        if (progressDlg != null)
            progressDlg.dismiss();
        Log.d("vmsBthScanToPair", "hideProgressDlg.exit");
    }

    public final void initComms() {
        // Nothing is built while bluetoothEnabled is false, so comms can stay null and pairScanned
        // then rejects scans as invalid.
        if ( bluetoothEnabled) {
            // The replaced service lets go of its receiver, as onPause does.
            if (comms != null) comms.pause();
            comms = new BluetoothService(this, commsMode);
            comms.stateListener = new PairEventHandler(this);
        }
    }

    public final void noScannerApi() {
        Log.d("vmsBthScanToPair", "noScannerAPI");
        // The error sound plays only when the SoundManager has finished loading. Any earlier
        // message dialog is closed first, and answering code 101 finishes with 89.
        if ( soundPoolMgr != null && soundPoolMgr.loaded)
            soundPoolMgr.playSound(2131689472);
        APP.killMessage();
        APP.messageDialog = Dialogs.showCodedDialog(this,
                 "SCAN API UNAVAILABLE"
                , "A usable scanner api is not available on this device",
                0,
                101
        );
    }

    /**
     * A scanned label names the adapter by a "BDA$" field holding the address bytes in reverse
     * order, by 12 hex digits or by the 17-character address. Anything else gets the invalid
     * barcode dialog, whose answer (102) restarts the scan.
     */
    public final void pairScanned(String data) {
        String bda = "";
        // Each ";" field that starts with BDA and has at least 16 characters adds six byte pairs
        // read backwards from index 14 to 4, skipping the fourth character: "BDA$112233445566"
        // gives "66:55:44:33:22:11". Two such fields would produce 34 characters and fail the
        // length test.
        for (String item : data.split(";")) {
            if (item.startsWith("BDA") && item.length() >= 16) {
                for (int i = 14; i >= 4; i -= 2) bda += item.substring(i, i + 2) + (i > 4 ? ":" : "");
            }
        }
        // Twelve hex digits get a colon after every pair except the last, because the lookahead
        // (?!$) forbids one at the end: "112233445566" becomes "11:22:33:44:55:66".
        if (bda.isEmpty() && data.matches("[0-9a-fA-F]{12}")) bda = data.replaceAll("(..)(?!$)", "$1:");
        // A 17-character string of hex digits and colons is taken as it stands; only the final
        // length is checked, not where the colons sit.
        if (bda.isEmpty() && data.matches("[0-9a-fA-F:]{17}")) bda = data;
        // Anything that does not yield exactly 17 characters, or that arrives while comms is null,
        // gets the invalid barcode dialog.
        if (bda.length() != 17 || comms == null) {
            Log.w("vmsBthScanToPair", "scanDataReady.invalid:" + data);
            if (soundPoolMgr != null && soundPoolMgr.loaded) soundPoolMgr.playSound(2131689472);
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialog(this, "NO BARCODE", "Invalid Barcode Result", 0, 102);
            return;
        }
        progressDlg.setTitleText("BONDING [" + bda + "]");
        progressDlg.setDetailText("(do not disturb)");
        progressDlg.show();
        // The address is upper-cased before pairing, and the first argument is "DX30" for a
        // smartDex run and an empty string otherwise.
        comms.pairWithAddress(smartDex ? "DX30" : "", bda.toUpperCase());
    }

    public final void startThisActivity() {
        Log.d("vmsBthScanToPair", "startThisActivity");
        // While serviceStarted is set, repeat calls do nothing.
        if (!this.serviceStarted) {
            Log.d("vmsBthScanToPair", "startThisActivity.init.BthService");
            this.serviceStarted = true;
            // Called on the UI thread, runOnUiThread runs runnable 2 at once, before
            // gotoScreen(0); called from another thread, the runnable is queued and the order is
            // not fixed.
            runOnUiThread(new ScanToPairRunnable(this,2));
            // goto screen 0
            gotoScreen(0);

        }
    }

    public final void bondFailed() {
        Log.d("vmsBthScanToPair", "bondFailed");
        // Skipped after onDestroy, once the views and dialogs are gone.
        if ( !destroyed) {
            hideProgressDlg();
            // 90 remains the outcome unless a later step changes it; on a smartDex run the
            // dialog's 102 answer leads to gotoScreen(0), which resets it to 81.
            resultCode = 90;
            detailText.setText(getString( 2131755137 ));
            String msg;
            msg = getString(2131755059) +
                    getString(2131755061);
            // An earlier pairing dialog is dismissed so that only the newest failure dialog stays
            // open, and its answer, 102, goes back to scanning.
            if (pairingDlg != null) {
                pairingDlg.dismiss();
                pairingDlg = null;
            }
            pairingDlg = Dialogs.showCodedDialog(this, "PAIRING FAILED", msg, 0, 102);
        }
    }
    public final void askBluetoothPermission() {
        // permissionRequested stops a second request while one is still pending.
        if( !permissionRequested ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                       this,
                       Manifest.permission.ACCESS_FINE_LOCATION
            )) {
                Log.d("vmsBthScanToPair", "askBluetoothPermission => displayReasonForBthRequest");

                if (permissionDlg != null) {
                    permissionDlg.dismiss();
                    permissionDlg = null;
                }
                // The rationale dialog answers deliverResult with code 11, where Ok requests the
                // permission and Deny exits with 84.
                permissionDlg = Dialogs.showDialog(this,
                        "LOCATION PERMISSION REQUIRED",
                        "for Bluetooth pairing",
                        "Ok", "Deny",
                        11,
                        true
                );

            } else {
                Log.d("vmsBthScanToPair", "askStoragePermission.requestPermission:ACCESS_FINE_LOCATION");
                permissionRequested = true;
                EdiTools.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 11);
            }
        }

    }


}
