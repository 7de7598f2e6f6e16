/*
 * Runs the connection-settings screen, where the user picks how the app talks to its device: USB,
 * serial/mule, classic Bluetooth or Bluetooth LE. The choice is saved as "comms_mode" in
 * APP.prefs, and the screen shows any bonded device's details and can unpair it. onCreate hides
 * the options the hardware lacks. Once both the options menu and the sounds report ready through
 * addReadyFlag, the saved mode is applied to the radio buttons. Each radio click sets commsMode
 * and calls updateRadioButtons, which runs updateControls to redraw everything from the stored
 * preferences. Launched activities report through handleActivityResult into pendingResult, and
 * onResume acts on that value; tryExit decides whether the screen may close.
 */
package com.peltalia.android.VersatileDEX;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.lang.reflect.Method;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.SoundReadyListener;
import app.bluetooth.Dialogs;
import app.bluetooth.DeviceLink;
import app.bluetooth.MenuItemClickListener;
import app.bluetooth.SettingsEnabler;
import app.bluetooth.ResultRequestListener;
import app.bluetooth.DialogResultListener;
import app.bluetooth.SoundManager;
import app.bluetooth.EdiTools;

import util.AppLog;

@SuppressWarnings("ConstantConditions")
public class DexCommSettings extends AppCompatActivity
        implements SoundReadyListener, DialogResultListener
{
    public static final int DEFAULT_MODE_NONE = 0;

    // -- layout variables -- //
    public RadioButton rbUSB, rbMule, rbBT, rbBTLE;
    public Button conButton;
    public TextView infoBT, infoBTLE;
    public TextView txtBTName, txtBTAddress, txtBTLEName, txtBTLEAddress;
    public LinearLayout infoBTLayout, infoBTAddrLayout, infoDx30Sn, infoDx30Firmware;
    public TextView txtDx30Sn, txtDx30Fw;
    /**
     * Runs on the main looper; it is used to delay the control refresh after a classic Bluetooth
     * unbond.
     */
    public Handler handler;

    // -- general purpose variables -- //
    // comms modes: 0 = USB, 1 = RFID, 2 = mule, 3 = bluetooth, 4 = BTLE, 5 = ICU
    public int commsMode = 0;
    /**
     * The mode read from prefs in onCreate. It is restored when the user cancels the
     * invalid-selection dialog and is reset to 0 by doUnbond.
     */
    public int savedMode = 0;
    /**
     * Bit set checked by addReadyFlag: bit 1 comes from onCreateOptionsMenu and bit 2 from
     * onSoundsReady.
     */
    public int readyFlags = 0;
    /**
     * pendingResult holds the request code handleActivityResult wants handled, and onResume
     * consumes it. pendingRequest 202 marks an unpair that is waiting for Bluetooth to be switched
     * on.
     */
    public int pendingResult = 0, pendingRequest = 0;
    /**
     * busy stops overlapping radio-button handlers; updateControls also clears it. commsLoaded
     * makes addReadyFlag load the saved mode only once.
     */
    public boolean uiEnabled = true, smartDex = false, busy = false, commsLoaded = false;
    /**
     * True only in modes 3 or 4 when that mode's stored address has 17 characters. It drives the
     * menu icon, the popup entries and the connect button.
     */
    public boolean validBT = false;
    public boolean bIsCN51 = false, bIsFz1 = false, bHasBluetooth = false, hasNFC = false;
    /**
     * enabling stops a second enable-Bluetooth request from launching while one is open.
     * permissionPending is set by onClickBTLE so that a later permission grant goes on to
     * selectBle.
     */
    public boolean bIsDX30 = false, adminMode = false, enabling = false, permissionPending = false;

    // -- reference variables -- //
    public MenuItem miBluetooth = null;
    public BluetoothAdapter bluetoothAdapter = null;
    public SoundManager soundManager = null;
    public NfcAdapter mNfcAdapter = null;

    /**
     * The launchers are created as field initializers, so registration happens before the activity
     * starts, which the AndroidX Activity Result API requires.
     */
    public final ActivityResultLauncher<Intent> launcherEnableBt =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultRequestListener(this, 0));

    public final ActivityResultLauncher<Intent> launcherBtDevice =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultRequestListener(this, 1));

    public final ActivityResultLauncher<Intent> launcherDx30 =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultRequestListener(this, 2));

    public final ActivityResultLauncher<Intent> launcherEleash =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultRequestListener(this, 3));

    // ************************************************************************************ //
    //  ACTIVITY METHODS
    // ************************************************************************************ //

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // ("ok_to_start" false signals an abort)
        Log.d("vmsDexCommSettings","onCreate");

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // finish() does not return early, so when "ok_to_start" is absent or false the rest of
        // onCreate still runs and the layout and fields are still set up.
        if (!intent.getBooleanExtra("ok_to_start", false)) {
            Log.e("vmsDexCommSettings","onCreate.abort");
            finish();
        }

        smartDex = intent.getBooleanExtra("smartDex", false);
        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(R.style.AppThemeSettings);

        setContentView(R.layout.activity_connection_settings);

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setCustomView(R.layout.bt_settings_actionbar);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO);
            ab.setDisplayHomeAsUpEnabled(true);
            ((TextView) findViewById(R.id.txtActionbarTitle)).setText(R.string.connection_settings);
        }

        // Kept in savedMode as the fallback used when the user backs out of an invalid Bluetooth
        // selection.
        savedMode = APP.prefs.getInt("comms_mode", 0);
        commsMode = savedMode;

        // Writes false to BT_UNPAIRED only for mode 3. Every other saved mode, USB and serial
        // included, writes false to BLE_UNPAIRED.
        if (commsMode == 3)
            AppLog.putBoolean(APP.prefs, "BT_UNPAIRED", false);
        else
            AppLog.putBoolean(APP.prefs, "BLE_UNPAIRED", false);

        boolean hasUsbHost = getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        boolean bluetoothLEAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        bluetoothAdapter = EdiTools.getBluetoothAdapter(this);
        if (bluetoothAdapter != null) {
            bHasBluetooth = true;
        } else {
            Log.e("vmsDexCommSettings", "onCreate.mBluetoothAdapter.null!");
        }

        // In smartDex the BLE option is hidden even when the hardware reports Bluetooth LE
        // support.
        if (!smartDex) {
            Log.d("vmsDexCommSettings", "onCreate.!bIsSmartDEX");
        } else {
            bluetoothLEAvailable = false;
        }
        String model = Build.MODEL;
        // The mule/serial group is enabled only for these model strings. For the FZ-X1 model the
        // board must also contain FZ-X1VUC; other boards just log a warning and keep the group
        // hidden.
        if (model.contains("CN51")) {
            bIsCN51 = true;
        } else if (model.contains("FZ-X1")) {
            String board = Build.BOARD;
            if (board.contains("FZ-X1VUC"))
                bIsFz1 = true;
            else
                Log.w("vmsDexCommSettings", "onCreate.FZ-X1.INVALID_BOARD_TYPE");
        }

        // -- set allowed setups -- //
        //    group: USB
        LinearLayout usbLayout = findViewById(R.id.linearLayout_btnUSBSetup);
        // The USB row appears only when the device supports USB host mode.
        usbLayout.setVisibility(hasUsbHost ? View.VISIBLE : View.GONE);
        rbUSB = findViewById(R.id.radioBtnUSBSetup);
        findViewById(R.id.radioBtnGroupMule).setVisibility(bIsCN51||bIsFz1?View.VISIBLE:View.GONE);
        rbMule = findViewById(R.id.radioBtnICUSetup);
        rbMule.setVisibility(bIsCN51||bIsFz1?View.VISIBLE:View.GONE);
        //    group: BLUETOOTH
        LinearLayout btlayout = findViewById(R.id.linearLayout_btnBTSetup);
        // Without a Bluetooth adapter the classic Bluetooth row stays hidden.
        btlayout.setVisibility(bHasBluetooth ? View.VISIBLE : View.GONE);

        rbBT = findViewById(R.id.radioBtnBTSetup);
        txtBTName = findViewById(R.id.txtBT_Name);
        txtBTAddress = findViewById(R.id.txtBT_Address);
        txtDx30Sn = findViewById(R.id.txtBT_Dx30Sn);
        txtDx30Fw = findViewById(R.id.txtBT_Dx30Firmware);
        infoBT = findViewById(R.id.text_BT_hint);
        infoBTLayout = findViewById(R.id.linearLayout_BT_Name);
        infoBTAddrLayout = findViewById(R.id.linearLayout_BT_Addr);
        infoDx30Sn = findViewById(R.id.linearLayout_Dx30Sn);
        infoDx30Firmware = findViewById(R.id.linearLayout_Dx30Firmware);
        //    group: BLUETOOTH LE
        LinearLayout btlayoutle = findViewById(R.id.linearLayout_btnBTLESetup);
        // The BLE row follows the feature check, after smartDex may have turned it off.
        btlayoutle.setVisibility(bluetoothLEAvailable ? View.VISIBLE : View.GONE);
        rbBTLE = findViewById(R.id.radioBtnBTLESetup);
        infoBTLE = findViewById(R.id.text_BTLE_hint);
        txtBTLEName = findViewById(R.id.txtBTLE_Name);
        txtBTLEAddress = findViewById(R.id.txtBTLE_Address);
        conButton = findViewById(R.id.btnConnect);
        // Stays hidden until updateControls finds a valid address while a Bluetooth mode is
        // selected.
        conButton.setVisibility(View.GONE);

        // Admin mode, together with a device name containing DX3, makes the DX30 and eleash
        // entries appear in the Bluetooth popup.
        if (APP.oemType == 2) {
            adminMode = true;
        }
        handler = new Handler(Looper.getMainLooper());
        // The default result is 96 until exitActivity sets another. The invalid-selection cancel
        // path also exits with 96.
        setResult(96);

        if(soundManager==null)
            soundManager   = new SoundManager(this);

        // *** Get a Nfcadapter and if none found the Nfc is not supported on the device *** //
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }
        if (mNfcAdapter != null) {
            hasNFC = true;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.d("vmsDexCommSettings", "onResume");

        // The value is copied and cleared before the switch, so each stored result is handled on
        // one resume only. Example: an unpair with Bluetooth off sets pendingRequest 202, and the
        // enable result stores 10. This resume then sees the adapter on and calls unpairDevice
        // again.
        int prevResultId = pendingResult;
        pendingResult = 0;
        switch (prevResultId) {
            case 10: // enable bluetooth
                Log.d("vmsDexCommSettings", "onResume.REQUEST_ENABLE_BT");
                // If Bluetooth is still off, only a toast is shown. pendingRequest keeps 202 and
                // busy is left unchanged.
                if (!bluetoothAdapter.isEnabled())
                    Toast.makeText(this, "bluetooth unavailable", Toast.LENGTH_LONG).show();
                else {
                    boolean bUnpairBluetooth = (pendingRequest == 202);
                    pendingRequest = 0;
                    busy = false;
                    if (bUnpairBluetooth)
                        unpairDevice();
                }
                break;
            case 11: // get bluetooth device
                Log.d("vmsDexCommSettings", "onResume.REQUEST_GET_BT_DEVICE");
                if (commsMode == 3)
                    AppLog.putBoolean(APP.prefs, "BT_UNPAIRED", false);
                else
                    AppLog.putBoolean(APP.prefs, "BLE_UNPAIRED", false);
                break;
            case 13: // eleash settings
                Log.d("vmsDexCommSettings", "onResume.REQUEST_ELEASH_SETTINGS");
                // Sends the alert settings after the eleash screen returned result 77.
                eleashCfg();
                break;
            default:
                Log.d("vmsDexCommSettings", "onResume.default:" + pendingResult);
                break;
        }
        // Runs on every resume, whatever the pending result was, so the controls always reflect
        // the current prefs.
        updateControls();
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.d("vmsDexCommSettings", "onPause");
    }

    @Override
    public final void onDestroy() {
        // Stops playback and releases the SoundManager before the activity is destroyed. Clearing
        // the reference turns later playSound calls into no-ops.
        if (soundManager != null) {
            soundManager.stopAll();
            soundManager.release();
            soundManager = null;
        }

        super.onDestroy();
    }

    // ************************************************************************************ //
    //  MENU
    // ************************************************************************************ //

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_bt_settings, menu);
        // The Bluetooth item appears only in modes 3 and 4, and its icon shows blue when validBT
        // is true.
        miBluetooth = menu.findItem(R.id.menu_bt_options);
        if (miBluetooth != null) {
            if (commsMode == 3 || commsMode == 4) {
                miBluetooth.setIcon(validBT ? R.drawable.bluetooth_enabled_blue : R.drawable.bluetooth_disabled_grey);
                miBluetooth.setVisible(true);
            } else {
                miBluetooth.setIcon(R.drawable.bluetooth_disabled_grey);
                miBluetooth.setVisible(false);
            }
        } else {
            Log.w("vmsDexCommSettings","updateIcon.miBluetoothMenu==null");
        }

        // updateControls calls invalidateOptionsMenu, so this method runs again many times;
        // commsLoaded keeps those later calls from reloading the mode.
        addReadyFlag(1);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // While uiEnabled is false, every item selection is consumed and ignored.
        if (uiEnabled) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    tryExit();
                    return true;
                case R.id.menu_bt_options:
                    Log.d("vmsDexCommSettings", "bluetoothOptions");

                    // The popup is anchored to the on-screen view of the Bluetooth action item.
                    View v = findViewById(R.id.menu_bt_options);

                    PopupMenu bluetoothPopup = new PopupMenu(this, v);
                    MenuInflater inflater = bluetoothPopup.getMenuInflater();
                    Menu menu = bluetoothPopup.getMenu();
                    inflater.inflate(R.menu.menu_bt_options, menu);

                    // With a valid device bonded, only unpair and the settings entries are offered.
                    // The DX30 entries also need a DX3 device and admin mode. Without a valid device,
                    // discovery, scan to pair and tap to pair (when the device has NFC) are offered
                    // instead.
                    if(validBT) {
                        menu.findItem(R.id.bthDiscovery).setVisible(false);
                        menu.findItem(R.id.bthTapToPair).setVisible(false);
                        menu.findItem(R.id.bthScanToPair).setVisible(false);
                        menu.findItem(R.id.dx30Options).setVisible(bIsDX30 && adminMode);
                        menu.findItem(R.id.eleashOptions).setVisible(bIsDX30 && adminMode);
                    }
                    else
                    {
                        menu.findItem(R.id.bthDiscovery).setVisible(true);
                        menu.findItem(R.id.bthTapToPair).setVisible(hasNFC);
                        menu.findItem(R.id.bthScanToPair).setVisible(true);
                        menu.findItem(R.id.dx30Options).setVisible(false);
                        menu.findItem(R.id.eleashOptions).setVisible(false);
                    }
                    menu.findItem(R.id.unpairDevice).setVisible(validBT);

                    // Clicks on the popup entries go to MenuItemClickListener with index 0.
                    bluetoothPopup.setOnMenuItemClickListener(
                            new MenuItemClickListener(this, 0));
                    bluetoothPopup.show();
                    break;
                default:
                    break;
            }
            // The popup case also falls through to the superclass after showing the menu.
            return super.onOptionsItemSelected(item);
        } else {
            Log.d("vmsDexCommSettings", "onOptionsItemSelected.!bUIENABLED");
            return true;
        }
    }

    // ************************************************************************************ //
    //  FLOW CONTROL HELPERS
    // ************************************************************************************ //

    @Override
    public final void onBackPressed() {
        Log.d("vmsDexCommSettings","onBackPressed");

        // Back follows the same checks as the up button, so an unbonded Bluetooth mode shows the
        // alert instead of closing.
        tryExit();
    }

    // loads the saved mode once both the menu (1) and the enabled callback (2) are ready
    public final void addReadyFlag(int flag) {
        // Example: the menu arrives first (readyFlags 1), then the sounds (1 | 2 = 3), and the
        // saved mode is loaded. Until both have arrived, the radio buttons are not set from the
        // saved mode.
        readyFlags |= flag;
        if (readyFlags == 3 && !commsLoaded) {
            commsLoaded = true;
            // Rereads prefs rather than using savedMode, so a value already saved by doUnbond is
            // picked up.
            commsMode = APP.prefs.getInt("comms_mode", 0);
            updateRadioButtons();
            updateControls();
        }
    }

    // ************************************************************************************ //
    //  RADIO BUTTON EVENT-HANDLING
    // ************************************************************************************ //

    public void onClickUSB(View view) {
        Log.d("vmsDexCommSettings","onClickUSB");

        // A click while busy is true is dropped.
        if (!busy) {
            busy = true;
            commsMode = 0;
            updateRadioButtons();
            busy = false;
        }

    }

    public void onClickSerial(View view) {
        Log.d("vmsDexCommSettings","onClickSerial");

        if (!busy) {
            busy = true;
            // The serial option maps to mode 1 on the accepted FZ-X1 board and to mode 2
            // otherwise; both modes check the same rbMule button.
            commsMode = bIsFz1 ? 1 : 2;

            updateRadioButtons();
            busy = false;
        }

    }

    // BT flow...
    public void onClickBT(View view) {
        Log.d("vmsDexCommSettings","onClickBT");

        if (!busy) {
            busy = true;

            commsMode = 3;

            updateRadioButtons();

            // 17 characters is the length of a colon-separated Bluetooth address such as
            // 00:11:22:33:44:55. Here the result is only logged.
            String BT_ADDRESS = APP.prefs.getString("BT_BDA", "");
            if (BT_ADDRESS.length() == 17) {
                Log.d("vmsDexCommSettings", "selectBT.BT.paired:" + BT_ADDRESS);
            } else {
                Log.w("vmsDexCommSettings", "selectBT.BT.!paired");
            }

            // updateRadioButtons has already cleared busy through updateControls, so the guard
            // lasts only up to that call.
            busy = false;

            Log.d("vmsDexCommSettings", "selectBT.bypass off");

        }

    }

    // BTLE flow...
    public void onClickBTLE(View view) {
        Log.d("vmsDexCommSettings","onClickBTLE");

        // On Android 12 and later, the scan and connect permissions are requested one at a time;
        // earlier versions need fine location. Each request returns early, and the flow continues
        // in onRequestPermissionsResult under codes 203, 204 or 202.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!EdiTools.hasPermission(this, Manifest.permission.BLUETOOTH_SCAN)) {
                Log.w("vmsDexCommSettings","onClickBTLE.BLUETOOTH_SCAN.permission not granted");
                permissionPending = true;
                EdiTools.requestPermission(this,  Manifest.permission.BLUETOOTH_SCAN, 203);
                // Rechecks the radio for the unchanged commsMode, so the BLE button the user
                // tapped does not stay checked while the permission is pending.
                updateRadioButtons();
                return;
            } else if (!EdiTools.hasPermission(this,  Manifest.permission.BLUETOOTH_CONNECT)) {
                Log.w("vmsDexCommSettings","onClickBTLE.BLUETOOTH_CONNECT.permission not granted");
                permissionPending = true;
                EdiTools.requestPermission(this,  Manifest.permission.BLUETOOTH_CONNECT, 204);
                updateRadioButtons();
                return;
            }
        } else if (!EdiTools.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.w("vmsDexCommSettings", "onClickBTLE.ACCESS_FINE_LOCATION.permission not granted");
            permissionPending = true;
            EdiTools.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 202);
            updateRadioButtons();
            return;
        }

        selectBle();
    }

    // ************************************************************************************ //
    //  FLOW HELPERS
    // ************************************************************************************ //

    public final void updateRadioButtons() {

        // rbUSB is checked for mode 0. Modes 1 and 2 share rbMule.
        rbUSB.setChecked(commsMode==0);
        // Radio state always follows commsMode, never the clicked view itself.
        rbMule.setChecked((commsMode==2 || commsMode==1));
        rbBT.setChecked(commsMode==3);
        rbBTLE.setChecked(commsMode==4);

        updateControls();
    }

    public final void updateControls() {
        // snum starts empty and stays empty unless the device is a DX3; firmware is assigned on
        // both branches below.
        String name, bda, snum = "", firmware;
        boolean valid;

        bda = APP.prefs.getString("BT_BDA","");
        name = APP.prefs.getString("BT_NAME","");
        // The assignment records whether BT_BDA has 17 characters. If not, the classic name,
        // address and PIN are all erased. For example, a 12-digit address without colons is wiped
        // and the fields show blank.
        if(valid = (bda.length()==17))
        {
            Log.d("vmsDexCommSettings","updateControls.BT:"+bda);
        } else{
            APP.prefs.edit().putString("BT_BDA", "").putString("BT_NAME", "").putString("BT_PIN", "").apply();
            bda="";
            name="";
        }

        txtBTName.setText(name);
        txtBTAddress.setText(bda);

        // BLE values are shown as stored; unlike the classic values, they are not cleared when
        // invalid.
        String bleBda = APP.prefs.getString("BLE_BDA","");
        String bleName = APP.prefs.getString("BLE_NAME","");
        boolean btleValid = (bleBda.length() == 17);
        txtBTLEName.setText(bleName);
        txtBTLEAddress.setText(bleBda);

        switch (commsMode) {
            case 3:
                Log.d("vmsDexCommSettings", "updateControls.MODE_BLUETOOTH");
                // Classic names must start with DX3, while BLE names only need to contain it.
                // "DX30-1" matches both checks; "X-DX30" matches only the BLE check.
                bIsDX30 = name.startsWith("DX3");
                validBT = valid;
                infoBT.setVisibility(valid ? View.GONE : View.VISIBLE);
                infoBTLE.setVisibility(View.GONE);
                break;
            case 4:
                Log.d("vmsDexCommSettings","updateControls.MODE_BTLE");
                bIsDX30 = bleName.contains("DX3");
                validBT = btleValid;
                infoBT.setVisibility(View.GONE);
                infoBTLE.setVisibility(btleValid ? View.GONE : View.VISIBLE);
                break;
            default:
                bIsDX30 = false;
                validBT = false;
                break;
        }

        // The DX30 serial and firmware are read only for a DX3 device; otherwise both fields end
        // up empty and their rows hidden.
        if (bIsDX30) {
            snum = APP.prefs.getString("dx30_sn","");
            firmware = APP.prefs.getString("dx30_fw","");
            Log.d("vmsDexCommSettings", "updateControls.sn:"+snum+", fw:"+firmware);
        } else {
            firmware = "";
        }

        txtDx30Sn.setText(snum);
        txtDx30Fw.setText(firmware);

        // Each info row is hidden whenever its text is empty.
        infoBTLayout.setVisibility(txtBTName.length()>0 ? View.VISIBLE:View.GONE);
        infoBTAddrLayout.setVisibility(txtBTAddress.length()>0 ? View.VISIBLE:View.GONE);
        infoDx30Sn.setVisibility(bIsDX30 && !(snum.isEmpty()) ? View.VISIBLE:View.GONE);
        infoDx30Firmware.setVisibility(bIsDX30 && !(firmware.isEmpty()) ? View.VISIBLE:View.GONE);

        findViewById(R.id.linearLayout_BTLE_Name).setVisibility(txtBTLEName.length()>0 ? View.VISIBLE:View.GONE);
        findViewById(R.id.linearLayout_BTLE_Addr).setVisibility(txtBTLEAddress.length()>0 ? View.VISIBLE:View.GONE);

        // The connect button is shown and enabled only in a Bluetooth mode with a valid address.
        // Other modes also hide both hint texts.
        if(commsMode==3 || commsMode==4) {
            conButton.setEnabled(validBT);
            conButton.setVisibility(validBT ? View.VISIBLE : View.GONE);
        }
        else
        {
            conButton.setVisibility(View.GONE);
            infoBT.setVisibility(View.GONE);
            infoBTLE.setVisibility(View.GONE);
        }

        // Rebuilds the options menu so the Bluetooth icon and its visibility match the new
        // validBT.
        invalidateOptionsMenu();

        // Clears busy for every caller, including handlers that set it themselves.
        busy = false;

    }

    public final void selectBle()
    {
        Log.d("vmsDexCommSettings", "selectLE");
        // Reached from onClickBTLE once the permissions are held, and from
        // onRequestPermissionsResult after a grant.
        if (!busy) {
            busy = true;

            commsMode = 4;
            updateRadioButtons();

            busy = false;
            Log.d("vmsDexCommSettings", "selectLE.bypass off");

        }

    }

    // some entries in array and res/xml/alert_notifier LOOK LIKE Strings but are ints...
    protected void eleashCfg(){
        Log.d("vmsDexCommSettings", "eleashCfg");

        Log.d("vmsDexCommSettings", "eleashCfg.get-settings...");
        boolean audibleAlertEnable = APP.prefs.getBoolean("audible_alert", false);
        boolean vibrateAlertEnable = APP.prefs.getBoolean("vibrate_alert", false);
        Log.d("vmsDexCommSettings", "eleashCfg.gets.int1.."+audibleAlertEnable+","+vibrateAlertEnable);
        // The frequencies are stored as strings and parsed here, defaulting to "3". A non-numeric
        // stored value makes parseInt throw NumberFormatException.
        int audibleAlertFrequency = Integer.parseInt(APP.prefs.getString("audible_alert_freq", "3"));
        Log.d("vmsDexCommSettings", "eleashCfg.gets.int2..");
        int vibrateAlertFrequency = Integer.parseInt(APP.prefs.getString("vibrate_alert_freq", "3"));

        Intent intent = new Intent();
        // An implicit broadcast carrying the two enable flags and two integer frequencies.
        intent.setAction("com.zebra.dexsupervisor.alertConfiguration");
        intent.putExtra("audibleAlertEnable", audibleAlertEnable);
        intent.putExtra("audibleAlertFrequency", audibleAlertFrequency);
        intent.putExtra("vibrateAlertEnable", vibrateAlertEnable);
        intent.putExtra("vibrateAlertFrequency", vibrateAlertFrequency);
        Log.d("vmsDexCommSettings", "eleashCfg.sendBroadcast");
        // Sent with no package or permission set, so any receiver registered for this action gets
        // it.
        sendBroadcast(intent);
        Log.d("vmsDexCommSettings", "eleashCfg.exit");
    }

    // UNPAIR/UNBOND FLOW ...

    public void onUnPair(View view) {
        Log.d("vmsDexCommSettings","onUnPair");
        unpairDevice();
    }

    public final void unpairDevice() {
        Log.d("vmsDexCommSettings","unpairDevice");

        // With Bluetooth off, pendingRequest 202 is recorded and enabling is requested. onResume
        // calls this method again once the adapter is on.
        if (!bluetoothAdapter.isEnabled()) {
            Log.d("vmsDexCommSettings","unpairDevice.request BT ON...");
            pendingRequest = 202;
            enableBluetooth();
        } else {
            Log.d("vmsDexCommSettings","unpairDevice.show msg...");
            playSound(R.raw.warning);
            // Controls are disabled before the confirmation dialog. They are re-enabled on cancel
            // in deliverResult, or after the unbond in doUnbond.
            runOnUiThread(new SettingsEnabler(this, false));
            APP.killMessage();
            // The answer returns to deliverResult under dialog id 101.
            APP.messageDialog = Dialogs.showCodedDialog(this, "UNPAIR BT DEVICE", "Select Ok to continue with unpair...", 5, 101);
        }
    }

    protected void doUnpair() {
        Log.d("vmsDexCommSettings","doUnpair");

        runOnUiThread(new SettingsEnabler(this, false));

        // Any open link is disconnected before doUnbond clears the stored bond data.
        DeviceLink comm = APP.dexLink;
        if(comm==null)
        {
            Log.d("vmsDexCommSettings","doUnpair.COMM is null");
        }
        else
            comm.disconnect();

        doUnbond();
    }

    protected void doUnbond(){
        // The mode is read once, so both switches and the final check act on the same value.
        int mode = commsMode;

        Log.d("vmsDexCommSettings","clearBondInfo");

        String addressKey;
        switch (mode) {
            case 3:
                addressKey = "BT_BDA";
                break;
            case 4:
                addressKey = "BLE_BDA";
                break;
            case 5:
                addressKey = "BTP_BDA";
                break;
            default:
                addressKey = "";
                break;
        }
        // The address is read before the prefs are cleared, because removeBond needs it
        // afterwards. Mode 5 has an address key but is not cleared by the second switch.
        String deviceAddress = APP.prefs.getString(addressKey, "");

        SharedPreferences.Editor pref_editor = APP.prefs.edit();
        switch (mode) {
            case 3:
                pref_editor.putString("BT_NAME", "");
                pref_editor.putString("BT_BDA", "");
                pref_editor.putString("dx30_sn", "");
                pref_editor.putString("dx30_fw", "");
                pref_editor.putString("dx30_battery_level", "");
                // BT_UNPAIRED stays true until the next onCreate or a device-selection result
                // writes false.
                pref_editor.putBoolean("BT_UNPAIRED",true);
                pref_editor.apply();
                break;
            case 4:
                pref_editor.putString("BLE_NAME", "");
                pref_editor.putString("BLE_BDA", "");
                pref_editor.putBoolean("BLE_UNPAIRED",true);
                pref_editor.apply();
                break;
            default:
                Log.e("vmsDexCommSettings","clearBondInfo:NOP.ignore");
                break;
        }

        // Only the stored mode is reset to 0; the commsMode field is unchanged, so the radio
        // buttons still show the unpaired mode.
        savedMode = 0;
        APP.prefs.edit().putInt("comms_mode", savedMode).apply();

        // BLE ends here: controls are re-enabled and refreshed at once, and no system bond is
        // removed.
        if(mode==4) {
            runOnUiThread(new SettingsEnabler(this, true));
            updateRadioButtons();
            return;
        }

        // Mode 4 has already returned above, so only classic Bluetooth can reach removeBond here,
        // and only when the address read before it was cleared has the 17-character form.
        // removeBond is not part of the public BluetoothDevice API, so it is looked up by
        // reflection and any failure is logged and ignored.
        if (deviceAddress.length() == 17) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            try {
                // Passing null parameter types finds the no-argument removeBond. A missing method,
                // an access failure or an exception thrown inside it all land in the catch below.
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                AppLog.logException(e, new StringBuilder("unbond.Exception:"), "vmsDexCommSettings");
            }

            // free and refresh the controls after a short delay, as the BLE unpair above does
            handler.postDelayed(() -> {
                    // Posted only when the address had 17 characters. In modes 3 or 5 with any
                    // other address, the method ends after saving mode 0 without this refresh.
                    try {
                        runOnUiThread(new SettingsEnabler(this, true));
                        updateControls();
                    } catch (Exception e) {
                        Log.e("vmsDexCommSettings", "handler.Exception:" + e.getMessage());
                    }
                }, 500L);
        }
    }

    // ************************************************************************************ //
    //  GO/NO-GO FLOW
    // ************************************************************************************ //

    public final void tryExit() {
        Log.d("vmsDexCommSettings","tryExit");

        // Example: mode 3 with an empty BT_BDA shows the alert and stays open. Mode 0 exits with
        // 77 whatever addresses are stored.
        switch (commsMode) {
            case 3:
                if (APP.prefs.getString("BT_BDA", "").length() == 17)
                    exitActivity(77);
                else
                    showInvalidSelectionAlert();
                break;
            case 4:
                if (APP.prefs.getString("BLE_BDA", "").length() == 17)
                    exitActivity(77);
                else
                    showInvalidSelectionAlert();
                break;
            default:
                Log.d("vmsDexCommSettings","tryExit.!BT");
                exitActivity(77);
                break;
        }
    }

    /**
     * The dialog reports under id 102. Ok keeps the user on this screen; any other answer exits
     * without saving.
     */
    private void showInvalidSelectionAlert() {
        Log.w("vmsDexCommSettings","tryExit.show-invalid-bt-selection");
        playSound(R.raw.warning);

        APP.killMessage();
        // The warning icon depends on whether smartDex was requested by the launching intent.
        APP.messageDialog = Dialogs.showCodedDialogWithIcon(this, "INVALID SELECTION", "No Bluetooth adapter has been bonded for the currently selected method.<br>Select Ok to continue or choose another option.", 5, 102, smartDex ? R.drawable.smartsetup_warning:R.drawable.setup_warning);
    }

    // 77 saves the selected mode before exiting
    public final void exitActivity(int resultId) {
        Log.d("vmsDexCommSettings","exitActivity::"+resultId);

        // Any other result code leaves the saved mode untouched.
        if (resultId == 77) {
            APP.prefs.edit().putInt("comms_mode",commsMode).apply();
        }

        setResult(resultId);
        finish();
    }

    @Override
    public final void deliverResult(int dialog_ID, int which, int whichButton, String dialogTag) {
        // A which of 0 is handled as Ok; any other value as cancel.
        switch (dialog_ID) {
            case 102: // invalid selection
                if (which == 0) {
                    Log.d("vmsDexCommSettings", "onDlgResponse.INVALID_SELECTION.OK");
                } else {
                    Log.d("vmsDexCommSettings", "onDlgResponse.INVALID_SELECTION.CANCEL");
                    // Puts the field back to the mode loaded in onCreate; exit code 96 itself does
                    // not save anything.
                    commsMode = savedMode;
                    exitActivity(96);
                }
                break;
            case 101: // unpair bluetooth device
                if (which == 0) {
                    Log.d("vmsDexCommSettings", "onDlgResponse.UNBOND_DEVICE.OK");
                    // Confirmed unpair: disconnect, clear the stored bond data and remove the
                    // system bond.
                    doUnpair();
                } else {
                    runOnUiThread(new SettingsEnabler(this, true));
                    Log.d("vmsDexCommSettings", "onDlgResponse.UNBOND_DEVICE.CANCEL");
                }
                break;
        }
    }

    // ************************************************************************************ //
    //  PERMISSION MANAGER LISTENER
    // ************************************************************************************ //

    @SuppressLint("MissingPermission")
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant continues to selectBle only if permissionPending was set by onClickBTLE for this
        // request.
        switch (requestCode) {
            case 203: // bluetooth scan
                Log.d("vmsDexCommSettings","REQUEST_PERMISSION_BLUETOOTH_SCAN");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("vmsDexCommSettings","REQUEST_PERMISSION_BLUETOOTH_SCAN.PERMISSION_GRANTED");
                    if (permissionPending) {
                        permissionPending = false;
                        selectBle();
                    }
                    break;
                }
                Log.e("vmsDexCommSettings","REQUEST_PERMISSION_BLUETOOTH_SCAN.NOT_GRANTED");
                playSound(R.raw.error);
                // A denied scan or connect permission plays the error sound and shows this toast;
                // a denied location permission, code 202, is only logged.
                Toast.makeText(this, "Required permission was denied! You must now goto Settings | Apps | VersatileDEX | Permissions, and Allow the permission.", Toast.LENGTH_LONG).show();
                break;
            case 204: // bluetooth connect
                Log.d("vmsDexCommSettings","REQUEST_PERMISSION_BLUETOOTH_CONNECT");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("vmsDexCommSettings","REQUEST_PERMISSION_BLUETOOTH_CONNECT.PERMISSION_GRANTED");
                    if (permissionPending) {
                        permissionPending = false;
                        selectBle();
                    }
                    break;
                }
                Log.e("vmsDexCommSettings","REQUEST_PERMISSION_BLUETOOTH_CONNECT.NOT_GRANTED");
                playSound(R.raw.error);
                Toast.makeText(this, "Required permission was denied! You must now goto Settings | Apps | VersatileDEX | Permissions, and Allow the permission.", Toast.LENGTH_LONG).show();
                break;

            case 202: // fine location
                Log.d("vmsDexCommSettings","REQUEST_PERMISSION_ACCESS_FINE_LOCATION");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("vmsDexCommSettings","REQUEST_PERMISSION_ACCESS_FINE_LOCATION.PERMISSION_GRANTED");
                    if (permissionPending) {
                        permissionPending = false;
                        selectBle();
                    }
                } else {
                    Log.e("vmsDexCommSettings","REQUEST_PERMISSION_ACCESS_FINE_LOCATION.failed");
                }
                break;
        }
        // Cleared after every result, so a later grant on its own cannot trigger selectBle.
        permissionPending = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ************************************************************************************ //
    //  INTENT CALLBACK
    // ************************************************************************************ //

    @Override
    public final void onSoundsReady(boolean ready) {
        // Only the sounds becoming ready count toward readiness; their release does nothing.
        if (ready) {
            // Counts as ready flag 2 for addReadyFlag.
            addReadyFlag(2);
        }
    }

    public final void playSound(int soundResId) {
        // Plays nothing before the sounds are loaded or after onDestroy has cleared the manager.
        if(soundManager!=null && soundManager.loaded)
            soundManager.playSound(soundResId);
    }

    /**
     * Sorts results by request code, 10 to 13. Most outcomes are only stored in pendingResult for
     * onResume to act on.
     */
    public final void handleActivityResult(int requestCode, ActivityResult result) {
        int resultCode;

        Log.i("vmsDexCommSettings", "handleActivityResult");

        resultCode = result.getResultCode();

        switch (requestCode) {
            case 10: // enable bluetooth
                // A denial is only logged; onResume then checks the adapter state itself.
                if (resultCode != RESULT_OK) {
                    Log.w("vmsDexCommSettings","REQUEST_ENABLE_BT.DENIED");
                }
                // Set whether or not the user allowed it, so onResume always checks the adapter
                // state.
                pendingResult = 10;
                // Cleared so enableBluetooth can launch a new request later.
                enabling = false;
                break;
            case 11: // get bluetooth device
                Log.d("vmsDexCommSettings", "handleActivityResult.REQUEST_GET_BT_DEVICE");
                switch (resultCode) {
                    case 77:
                        Log.d("vmsDexCommSettings","REQUEST_GET_BT_DEVICE.ERR_SUCCESS");

                        // Both Bluetooth modes store 11 so the next resume clears the unpaired
                        // flag; other modes store nothing.
                        switch (commsMode) {
                            case 4:
                                Log.d("vmsDexCommSettings", "REQUEST_GET_BT_DEVICE.MODE_BTLE");
                                pendingResult = 11;
                                break;
                            case 3:
                                Log.d("vmsDexCommSettings", "REQUEST_GET_BT_DEVICE.MODE_BLUETOOTH");
                                pendingResult = 11;
                                break;
                            default:
                                break;
                        }
                        // A successful device selection closes this screen with 77, which also
                        // saves commsMode.
                        exitActivity(77);
                        break;
                    case 96:
                    case 97:
                        Log.d("vmsDexCommSettings", "ERR_USER_CANCELLED");
                        break;
                    case 84:
                        Toast.makeText(this, "bluetooth permission not granted", Toast.LENGTH_LONG).show();
                        break;
                    case 80:
                        Toast.makeText(this, "bluetooth unavailable", Toast.LENGTH_LONG).show();
                        break;
                    case 81:
                    case 82:
                    case 83:
                    case 99:
                        Log.w("vmsDexCommSettings", "REQUEST_GET_BT_DEVICE.exit_code:"+resultCode);
                        break;
                    default:
                        AppLog.logValue("REQUEST_GET_BT_DEVICE.default:", resultCode, "vmsDexCommSettings");
                        break;
                }
                break;
            case 12: // DX30 settings
                Log.d("vmsDexCommSettings", "REQUEST_DX30_SETTINGS");
                switch (resultCode) {
                    case 77:
                        Log.d("vmsDexCommSettings", "REQUEST_DX30_SETTINGS.OK");
                        // onResume has no case for 12, so this only leads to the usual control
                        // refresh.
                        pendingResult = 12;
                        break;
                    case 60:
                        Log.d("vmsDexCommSettings", "REQUEST_DX30_SETTINGS.ERR");
                        break;
                    default:
                        Log.d("vmsDexCommSettings", "REQUEST_DX30_SETTINGS.default");
                        break;
                }
                break;
            case 13: // eleash settings
                Log.d("vmsDexCommSettings", "REQUEST_ELEASH_SETTINGS");
                // Only a 77 result leads to eleashCfg on the next resume.
                if (resultCode == 77) {
                    pendingResult = 13;
                }
                break;
            default:
                break;
        }
    }

    void enableBluetooth() {
        Log.d("vmsDexCommSettings","enableBluetooth");

        // A request is launched only when none is open and the adapter is off; its outcome arrives
        // in handleActivityResult under request code 10.
        if (!enabling && !bluetoothAdapter.isEnabled()) {
            enabling = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            launcherEnableBt.launch(enableBtIntent);
        }
    }

}
