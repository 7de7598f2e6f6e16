/*
 * Runs the settings screen for a DX30 reached through the shared link in APP.dexLink. It asks for
 * Bluetooth to be turned on and for fine-location permission, connects behind a progress dialog,
 * reads device information in a background task, and sends the auto power-down time. Dialog
 * answers come back by request code through deliverResult, and onSoundsReady starts either the
 * enable prompt or the read once sounds have loaded. onCreate puts its own state listener on the
 * BluetoothService, and onDestroy puts the previous one back. On leaving, exitActivity cancels any
 * read, closes the link, waits for serviceClosed, and turns exitCode into the activity result.
 */
package com.peltalia.android.VersatileDEX;

import app.ui.ActionDispatcher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.BluetoothEventListener;
import app.bluetooth.BluetoothService;
import app.bluetooth.SoundReadyListener;
import app.bluetooth.DX30EventHandler;
import app.bluetooth.DX30SwitchListener;
import app.bluetooth.Dialogs;
import app.bluetooth.DeviceLink;
import app.bluetooth.Dx30Protocol;
import app.bluetooth.EdiTools;
import app.bluetooth.MultiClickListener;
import app.bluetooth.ProgressDialog;
import app.bluetooth.ReadSettingsTask;
import app.bluetooth.DialogResultListener;
import app.bluetooth.SoundManager;

/**
 * Settings screen for a DX30 Bluetooth device. Dialog answers arrive through deliverResult,
 * readiness through onSoundsReady, and exitCode holds the value finally passed to setResult.
 */
public class DX30Settings extends AppCompatActivity implements SoundReadyListener, DialogResultListener
{
    public static final int NO_ERROR = 0;
    public SoundManager soundPoolMgr = null;
    public ProgressDialog progressDialog = null;
    public ReadSettingsTask readTask;
    public Dx30Protocol protocol = null;
    public String btName = "";
    public String dx30Firmware = "";
    public String dx30Serial = "";
    /**
     * Starts at 96 and is overwritten by failures, permission denials and setUartState replies.
     * exitActivity maps it on the way out: 0 becomes 77, -5 becomes 60, and 84 stays 84.
     */
    public int exitCode = 96;
    public int pwrDownIndex = 0;
    public int batteryPercent = 0;
    /**
     * Once set, exitActivity does nothing on a second call, onConnectFailed returns at once, and
     * onResume skips the interrupted-operation dialog.
     */
    public boolean finishing = false;
    public boolean autoConnect = false;
    public boolean pwrDownEnabled = false;
    public boolean uiEnabled = true;
    /**
     * True while a connection-failure dialog is up, so repeated failures raise only one dialog.
     * deliverResult case 104 clears it.
     */
    public boolean connectDialogShowing = false;
    /**
     * Makes onResume launch the Bluetooth enable request at most once per activity instance,
     * because onResume runs again when that request returns.
     */
    public boolean enableRequested = false;
    /**
     * True while a location request is pending. askBluetoothPermission does nothing while it is
     * set, and onRequestPermissionsResult clears it.
     */
    public boolean locationRequested = false;
    public boolean serviceClosed = false;
    /**
     * Taken in onCreate. It picks which branch onResume follows, so Bluetooth being turned on
     * later does not change it.
     */
    public boolean btEnabledAtStart = false;
    public boolean locationGranted = false;
    /**
     * Checked by exitActivity, onBackPressed and onResume. exitActivity polls it after cancelling
     * the read.
     */
    public boolean readingDx30 = false;

    public TextView statusText;
    public TextView batteryText;
    public TextView firmwareText;
    public TextView serialText;
    public Battery batteryView;
    public SwitchCompat pwrDownSwitch;
    public SwitchCompat autoConnectSwitch;
    public Button connectButton;
    public TextView pwrDownButtonText;
    public ImageView pwrDownIcon;
    public ActionBar actionBar;
    public BluetoothEventListener savedListener;

    /**
     * Only the first call does any work. The steps run in order: drop the dialog and sounds,
     * normalise exitCode, stop a running read, close the link, then set the result and finish.
     */
    public final void exitActivity()
    {
        Log.d("vmsDX30Settings", "exitActivity");
        if (readingDx30)
        {
            Log.d("vmsDX30Settings", "exitActivity.reading_dx30:" + readingDx30);
        }
        if (!finishing)
        {
            finishing = true;
            dismissProgressDialog();
            if (soundPoolMgr != null)
            {
                Log.d("vmsDX30Settings", "releaseSoundPoolMgr");
                soundPoolMgr.release();
                soundPoolMgr = null;
            }
            // Only these six negative codes collapse to 60. Any other negative passes through
            // unchanged, for example -4 stays -4.
            if ((exitCode == -9) || (exitCode == -6) || (exitCode == -5) || (exitCode == -3) || (exitCode == -2) || (exitCode == -1))
            {
                exitCode = 60;
                Log.d("vmsDX30Settings", "exitActivity.exit_code:" + exitCode);
            }
            // A running read forces exitCode to 96 whatever it held before. The loop then polls
            // every 10 ms and returns only after readingDx30 is cleared elsewhere.
            if (readingDx30)
            {
                Log.d("vmsDX30Settings", "exitActivity.bREADING_DX30.cancel");
                readTask.cancelled = true;
                exitCode = 96;
                Log.d("vmsDX30Settings", "exitActivity.bREADING_DX30.wait..");
                while (readingDx30) EdiTools.sleepMs(10);
            }
            // The link is closed first, then this thread polls every 100 ms until serviceClosed
            // becomes true.
            DeviceLink dexLink = APP.dexLink;
            if (dexLink != null) { dexLink.close(); }
            Log.d("vmsDX30Settings", "exitActivity.bSERVICE_CLOSED.wait..");
            while (!serviceClosed) { EdiTools.sleepMs(100); }
            Log.d("vmsDX30Settings", "exitActivity.setResult");
            setResult(exitCode == 0 ? 77 : exitCode);
            finish();
        }
    }

    /**
     * Synchronized on the activity. The field is not nulled, so the same dialog can be shown again
     * later.
     */
    public final synchronized void dismissProgressDialog()
    {
        if (progressDialog != null) { progressDialog.dismiss(); }
    }

    /**
     * Created as a field initializer, so registration happens before the activity starts, which
     * registerForActivityResult requires. The result is handed to an ActionDispatcher built with
     * code 26.
     */
    public final ActivityResultLauncher<Intent> enableBtLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActionDispatcher(26, this));

    /**
     * Dispatches on the request code the dialog was opened with. In cases 11, 100 and 101 a
     * resultCode of 0 is the positive answer. Unlisted request codes are ignored.
     */
    @Override
    public final void deliverResult(int requestCode, int resultCode, int key, String msg)
    {
        switch (requestCode)
        {
            // Answer to the rationale dialog from askBluetoothPermission. Ok starts the real
            // request. Any other answer exits with code 84.
            case 11:
            {
                if (resultCode == 0)
                {
                    Log.d("vmsDX30Settings", "hReason.YES");
                    locationRequested = true;
                    EdiTools.requestPermission(this, "android.permission.ACCESS_FINE_LOCATION", 11);
                } else
                {
                    Log.e("vmsDX30Settings", "hReason.default.denied");
                    exitCode = 84;
                    exitActivity();
                }
                break;
            }
            // Answer to promptEnableDx30. A positive answer disables the connect button and shows
            // the progress dialog before connect() is called. The dialog is rebuilt here if it is
            // null, with the same cancel code and listener as in onCreate.
            case 100:
            {
                if (resultCode == 0)
                {
                    Log.d("vmsDX30Settings", "connectDX30");
                    setConnectEnabled(false);
                    Log.d("vmsDX30Settings", "connectDX30->setProgress..");
                    Log.d("vmsDX30Settings", "connectDX30 > mBluetoothService.connect");
                    Log.d("vmsDX30Settings", "showProgressDlg");
                    if (progressDialog == null)
                    {
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setCancelCode(105);
                        progressDialog.setCancelListener(new DX30EventHandler(this));
                    }
                    progressDialog.hide();
                    progressDialog.setTitleText("CONNECT DX30");
                    progressDialog.setDetailText("establishing BT connection");
                    // Back presses and outside taps cannot close the dialog while the connection
                    // is being made.
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    Log.w("vmsDX30Settings", "showProgressDlg.exit:" + progressDialog.isShowing());
                    APP.dexLink.connect();
                } else
                {
                    setConnectEnabled(true);
                }
                break;
            }
            // key is the index picked in the editPwrDn list, where index 0 is "2 minutes". So key
            // 3 sends 5 minutes.
            case 101:
            {
                if (resultCode == 0)
                {
                    pwrDownIndex = key;
                    setPwrDownValue(key + 2, autoConnect);
                }
                break;
            }
            case 103:
            {
                Log.d("vmsDX30Settings", "onDlgResponse.HANDLE_ERRORS");
                setConnectEnabled(true);
                break;
            }
            // Answer to the onConnectFailed dialog. Clearing the flag lets the next failure show a
            // dialog again.
            case 104:
            {
                connectDialogShowing = false;
                setConnectEnabled(true);
                break;
            }
            // The preference has to be cleared before onResume is called again. Otherwise onResume
            // would find it still set and show the same aborted dialog over and over.
            case 106:
            {
                APP.prefs.edit().putBoolean("dx30_pd_showing", false).apply();
                onResume();
                break;
            }
        }
    }

    /**
     * The failure code is stored in exitCode, so leaving afterwards returns it, for example 2
     * stays 2. Codes other than 1, 2 and 55 leave the title and message empty. The controls and
     * the connect button are disabled until case 104 re-enables the button.
     */
    public final void onConnectFailed(int code)
    {
        if (finishing)
        {
            return;
        }
        if (!connectDialogShowing)
        {
            connectDialogShowing = true;
            exitCode = code;
            String dlgtitle = "";
            String msgtext = "";
            switch (code)
            {
                case 1:
                {
                    dlgtitle = "DISCONNECTED";
                    msgtext = "The DX30 Bluetooth disconnected";
                    break;
                }
                case 2:
                {
                    dlgtitle = "FAILED";
                    msgtext = "Unable to connect to " + btName + "<br><br>Check that the DX30 is still powered ON, and is the correct paired device...";
                    break;
                }
                case 55:
                {
                    dlgtitle = "FAILED";
                    msgtext = "Unable to connect to " + btName + "<br><br>Check that the DX30 is still powered ON, and is the correct paired device...";
                    break;
                }
            }
            setStatus(dlgtitle);
            updateUI(false);
            setConnectEnabled(false);
            playSound(2131689472);
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialog(this, dlgtitle, msgtext, 0, 104);
        }
    }

    /**
     * Does nothing until the SoundManager reports loaded, and does nothing after exitActivity or
     * onDestroy has released it.
     */
    public final void playSound(int soundResId)
    {
        if ((soundPoolMgr != null) && (soundPoolMgr.loaded))
        {
            soundPoolMgr.playSound(soundResId);
        }
    }

    /**
     * The answer to this dialog arrives in deliverResult as request code 100.
     */
    public final void promptEnableDx30()
    {
        playSound(2131689474);
        APP.killMessage();
        String msgtext = "Confirm the DX30 is open and ready to use";
        APP.messageDialog = Dialogs.showCodedDialog(this, "ENABLE " +
                btName, msgtext, 5, 100);
    }

    /**
     * The stored socket connect time defaults to 0 when absent. The 500 ms pause runs on the calling
     * thread before the read task starts.
     */
    public final void readDx30Info()
    {
        Log.d("vmsDX30Settings", "readDX30Info");
        updateUI(false);
        // Falls back to 0 when no connect time has been stored.
        long connectedAt = APP.prefs.getLong("btsock_connected", 0L);
        EdiTools.sleepMs(500);
        Log.d("vmsDX30Settings", "readDX30Info.begin");
        readTask = new ReadSettingsTask(this, btName, connectedAt);
        readTask.listener = new DX30EventHandler(this);
        readTask.execute(null);
        Log.d("vmsDX30Settings", "readDX30Info.exit");
    }

    /**
     * The setting is sent only when getState() returns 3, and a non-zero reply is kept in
     * exitCode. The label is built from pwrDownIndex, not from minutes, so callers set pwrDownIndex
     * first, as case 101 does.
     */
    public final void setPwrDownValue(int minutes, boolean enabled)
    {
        Log.d("vmsDX30Settings", "setPwrDownValue");
        if (APP.dexLink.getState() == 3)
        {
            Log.d("vmsDX30Settings", "setPwrDownValue -> setUartState:" + enabled + "," + minutes);
            int result = protocol.setUartState(enabled, minutes, false, true);
            if (result != 0)
            {
                exitCode = result;
                Log.e("vmsDX30Settings", "setUartState.err:" + result);
            }
        } else
        {
            Log.d("vmsDX30Settings", "setPwrDownValue.dx30.not.connected");
        }
        // The label is updated even when nothing was sent because the link was not in state 3.
        pwrDownButtonText.setText(getString(2131755111, pwrDownIndex + 2));
        Log.d("vmsDX30Settings", "setPwrDownValue.exit");
    }

    /**
     * The match ignores case, so "connected" also gets the first colour, and any other text gets
     * the second. txt must not be null.
     */
    public final void setStatus(String txt)
    {
        int color = ContextCompat.getColor(this, txt.equalsIgnoreCase("CONNECTED") ? 2131099776 : 2131099778);
        statusText.setTextColor(color);
        statusText.setText(txt);
    }

    /**
     * When disabled, battery and power-down show "?" and both switches are unchecked. The firmware
     * and serial texts keep whatever they last showed.
     */
    public final void updateInfoViews(boolean uiEnabled)
    {
        if (uiEnabled)
        {
            batteryText.setText(getString(2131755051, batteryPercent));
            batteryView.setPercent(batteryPercent);
            firmwareText.setText(dx30Firmware);
            serialText.setText(dx30Serial);
            pwrDownSwitch.setChecked(pwrDownEnabled);
            autoConnectSwitch.setChecked(autoConnect);
            int color = ContextCompat.getColor(this, 2131099779);
            pwrDownButtonText.setBackgroundColor(color);
            pwrDownButtonText.setText(getString(2131755111, pwrDownIndex + 2));
        } else
        {
            batteryText.setText("?");
            batteryView.setPercent(0);
            pwrDownSwitch.setChecked(false);
            autoConnectSwitch.setChecked(false);
            int color = ContextCompat.getColor(this, 2131099777);
            pwrDownButtonText.setBackgroundColor(color);
            pwrDownButtonText.setText("?");
        }
    }

    /**
     * The label and the icon always share one background colour, chosen from the enabled flag.
     */
    public final void updatePwrDnState(boolean enabled)
    {
        Log.d("vmsDX30Settings", "updatePwrDnState");
        pwrDownButtonText.setEnabled(enabled);
        pwrDownIcon.setEnabled(enabled);
        int color = ContextCompat.getColor(this, enabled ? 2131099685 : 2131099714);
        pwrDownButtonText.setBackgroundColor(color);
        pwrDownIcon.setBackgroundColor(color);
    }

    /**
     * Enables or disables only the two switches and the power-down controls. The connect button is
     * handled by setConnectEnabled, and the texts by updateInfoViews.
     */
    public final void updateUI(boolean enabled)
    {
        Log.d("vmsDX30Settings", "updateUI(" + enabled + ")");
        uiEnabled = (!enabled);
        pwrDownSwitch.setEnabled(enabled);
        autoConnectSwitch.setEnabled(enabled);
        updatePwrDnState(enabled);
    }

    /**
     * Click handler that only acts when the link is connected and autoConnect is true. It builds
     * 14 choices, from "2 minutes" to "15 minutes", with pwrDownIndex preselected. The choice
     * returns as request code 101.
     */
    public void editPwrDn(View view)
    {
        if ((APP.dexLink.isConnected()) && (autoConnect))
        {
            String selvalues = "2 minutes";
            for (int i = 3; i <= 15; i++)
            {
                selvalues = selvalues + "," + i + " minutes";
            }
            Dialogs.showSelectDialog(this, "Power Down After Minutes", selvalues, pwrDownIndex, 101);
        }
    }

    /**
     * A false readiness value does nothing. Otherwise an unconnected link leads to the enable
     * prompt and a connected one to readDx30Info.
     */
    @Override
    public final void onSoundsReady(boolean ready)
    {
        Log.d("vmsDX30Settings", "spmIsReady:" + ready);
        if (ready)
        {
            if (!APP.dexLink.isConnected())
            {
                promptEnableDx30();
            } else
            {
                readDx30Info();
            }
        }
        Log.d("vmsDX30Settings", "spmIsReady.exit");
    }

    /**
     * While a read runs, back only shows a toast so the read can finish. The up button instead
     * goes straight to exitActivity, which cancels the read.
     */
    @Override
    public final void onBackPressed()
    {
        Log.d("vmsDX30Settings", "onBackPressed");
        if (!readingDx30)
        {
            exitActivity();
        } else
        {
            Toast.makeText(this, "please wait until task completes", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without the ok_to_start extra set to true, finish() is called. The switches are given
     * DX30SwitchListener with indexes 0 and 1. The connect button starts disabled until onResume
     * or a permission grant enables it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("vmsDX30Settings", "onCreate");
        Intent intent = getIntent();
        boolean ok_to_start = intent.getBooleanExtra("ok_to_start", false);
        if (!ok_to_start)
        {
            Log.e("vmsDX30Settings", "onCreate.abort");
            finish();
        }
        getIntent().getIntExtra("comms_mode", 0);
        setTheme(2131820970);
        setContentView(2131492914);
        actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setCustomView(2131492973);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            ((TextView)findViewById(2131296686)).setText(2131755075);
        }
        // With no Bluetooth, the activity exits with code 81.
        if (!APP.bluetoothAvailable)
        {
            exitCode = 81;
            Log.e("vmsDX30Settings", "Bluetooth is not available");
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            exitActivity();
        }
        statusText = findViewById(2131296259);
        batteryText = findViewById(2131296257);
        firmwareText = findViewById(2131296265);
        serialText = findViewById(2131296262);
        batteryView = findViewById(2131296342);
        pwrDownSwitch = findViewById(2131296650);
        pwrDownSwitch.setOnCheckedChangeListener(new DX30SwitchListener(this, 0));
        autoConnectSwitch = findViewById(2131296651);
        autoConnectSwitch.setOnCheckedChangeListener(new DX30SwitchListener(this, 1));
        connectButton = findViewById(2131296579);
        connectButton.setOnClickListener(new MultiClickListener(3, this));
        connectButton.setEnabled(false);
        pwrDownButtonText = findViewById(2131296570);
        pwrDownIcon = findViewById(2131296571);
        // The device controls stay disabled until the device information has been read.
        updateUI(false);
        btName = APP.prefs.getString("BT_NAME", "");
        btEnabledAtStart = APP.dexLink.isEnabled();
        locationGranted = EdiTools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelCode(105);
            progressDialog.setCancelListener(new DX30EventHandler(this));
        }
        if (soundPoolMgr == null)
        {
            Log.d("vmsDX30Settings", "initSoundPoolMgr");
            soundPoolMgr = new SoundManager(this);
        }
        // The cast expects APP.dexLink to be a BluetoothService at this point. The old listener is
        // saved before the swap so it can be put back later.
        savedListener = ((BluetoothService)APP.dexLink).stateListener;
        ((BluetoothService)APP.dexLink).stateListener = new DX30EventHandler(this);
        protocol = new Dx30Protocol();
        Log.d("vmsDX30Settings", "onCreate.exit");
    }

    @Override
    public final void onDestroy()
    {
        Log.d("vmsDX30Settings", "onDestroy");

        // The dialog is nulled here, unlike in dismissProgressDialog, so case 100 would build a
        // new one.
        if (progressDialog != null)
        {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (soundPoolMgr != null)
        {
            Log.d("vmsDX30Settings", "releaseSoundPoolMgr");
            soundPoolMgr.release();
            soundPoolMgr = null;
        }
        // The device link's listener goes back to the screen that held it before this one.
        if (APP.dexLink instanceof BluetoothService) { ((BluetoothService)APP.dexLink).stateListener = savedListener; }
        Log.d("vmsDX30Settings", "onDestroy.exit");
        super.onDestroy();
    }

    /**
     * The home button leaves through exitActivity and returns false. Other items go to the
     * superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            Log.d("vmsDX30Settings", "onOptionsItemSelected.home");
            exitActivity();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        Log.d("vmsDX30Settings", "onPause");
    }

    /**
     * Only request code 11 is handled here. A grant resets exitCode to NO_ERROR and enables
     * connecting, and a denial exits with 84.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 11:
            {
                locationRequested = false;
                // Granted only when a first result exists and is PERMISSION_GRANTED. An empty result array
                // counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    Log.d("vmsDX30Settings", "onRequestPermissionsResult.REQUEST_PERMISSION_FINE_LOCATION=TRUE");
                    locationGranted = true;
                    exitCode = NO_ERROR;
                    setConnectEnabled(true);
                } else
                {
                    Log.e("vmsDX30Settings", "onRequestPermissionsResult.REQUEST_PERMISSION_FINE_LOCATION.DENIED");
                    exitCode = 84;
                    exitActivity();
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Runs in order: first the check for an interrupted operation, then the Bluetooth and
     * permission steps, then enabling the connect button. If Bluetooth was on at start and
     * permission is held, nothing is prompted here, and onSoundsReady does the prompting.
     */
    @Override
    public final void onResume()
    {
        super.onResume();
        Log.d("vmsDX30Settings", "onResume");

        // The return skips the rest of onResume. Case 106 later clears the flag and calls onResume
        // again.
        if ((APP.prefs.getBoolean("dx30_pd_showing", false)) && (!finishing))
        {
            playSound(2131689472);
            APP.killMessage();
            String msg = "An unexpected interruption was detected<br><br>please retry last operation";
            APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "OPERATION ABORTED", msg, 0, 106,
                                                           2131230937);
            return;
        }
        if (!btEnabledAtStart)
        {
            // Bluetooth off at start: the first resume asks to turn it on. After that, the
            // permission request or the enable prompt comes from a later resume.
            if (!enableRequested)
            {
                if (!APP.dexLink.isEnabled())
                {
                    enableRequested = true;
                    Intent enableRequest = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                    enableBtLauncher.launch(enableRequest);
                } else if (!EdiTools.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION"))
                {
                    askBluetoothPermission();
                } else
                {
                    Log.d("vmsDX30Settings", "storagePermissionCheck.HAS_STORAGE_PERMISSION=TRUE");
                    promptEnableDx30();
                }
            }
        } else if (!locationGranted)
        {
            askBluetoothPermission();
        }
        if (!readingDx30)
        {
            Log.i("vmsDX30Settings", "onResume!READING_DX30");
            if (!APP.dexLink.isConnected())
            {
                setConnectEnabled(true);
            } else
            {
                Log.i("vmsDX30Settings", "onResume.btsvc.connected");
            }
        }
    }

    /**
     * A progress dialog still showing when the screen stops means an operation was cut off. The
     * link is dropped and the flag is saved so the next onResume reports the abort. For example:
     * connecting, then the home button, then return gives the OPERATION ABORTED dialog.
     */
    @Override
    public final void onStop()
    {
        super.onStop();
        boolean showing = (progressDialog != null) && (progressDialog.isShowing());
        if ((showing) && (APP.dexLink != null))
        {
            Log.d("vmsDX30Settings", "onStop->comms.disconnect");
            APP.dexLink.disconnect();
        }
        APP.prefs.edit().putBoolean("dx30_pd_showing", showing).apply();
        Log.i("vmsDX30Settings", "onStop.wasShowing:" + showing);
        dismissProgressDialog();
    }

    /**
     * When the platform asks for a rationale, a dialog is shown first and its answer arrives as
     * request code 11 in deliverResult. Otherwise the request goes out directly and its result
     * reaches onRequestPermissionsResult.
     */
    public final void askBluetoothPermission()
    {
        Log.d("vmsDX30Settings", "askBluetoothPermission");
        if (!locationRequested)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION"))
            {
                Log.d("vmsDX30Settings", "askBluetoothPermission => displayReasonForRequest");
                Dialogs.showDialog(this, "LOCATION PERMISSION REQUIRED", "for Bluetooth pairing", "Ok", "Deny", 11, true);
            } else
            {
                Log.d("vmsDX30Settings", "askBluetoothPermission.requestPermission.ACCESS_FINE_LOCATION");
                locationRequested = true;
                EdiTools.requestPermission(this, "android.permission.ACCESS_FINE_LOCATION", 11);
            }
        }
    }

    public final void setConnectEnabled(boolean enabled)
    {
        connectButton.setEnabled(enabled);
    }

}
