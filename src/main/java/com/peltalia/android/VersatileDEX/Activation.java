/*
 * Collects a serial number, license key and checksum for activation, either typed in, read as
 * comma-separated text from a hardware scanner or camera scan, or passed in the start_activation
 * extra, and sends them as one request built by CrcTable.buildActivationRequest through a
 * SendRequestTask. The hardware scanner service is chosen by the ordinal of APP.oemType, created
 * on the first normal onResume, and then enabled or paused with each later resume and pause.
 * Dialogs carry request numbers from 100 to 105, and their answers come back through
 * deliverResult, which routes to activateNow, saveEntries or exitActivity. onStop stores whether
 * the progress dialog was showing, so the next onResume reports an interrupted operation instead
 * of carrying on.
 */
package com.peltalia.android.VersatileDEX;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import util.StoredEnum;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import util.AppLog;

import app.bluetooth.CrcTable;
import app.bluetooth.Dialogs;
import app.bluetooth.ProgressDialog;
import app.bluetooth.SendRequestTask;
import app.bluetooth.DialogResultListener;
import app.bluetooth.ActivationResultHandler;
import app.bluetooth.ActivationClickListener;
import app.bluetooth.MultiTextWatcher;
import app.bluetooth.EdiTools;
import app.bluetooth.HoneywellScanService;
import app.bluetooth.ScannerListener;
import app.bluetooth.SoundReadyListener;
import app.bluetooth.IntermecScanService;
import app.bluetooth.ZebraScanService;

public class Activation extends AppCompatActivity implements ScannerListener, DialogResultListener, SoundReadyListener
{
  /**
   * Read by onResume when resumeStep is 11, and cleared by startCameraScan before each camera
   * launch.
   */
  public String pendingScanData = "";
  public static final int NONE = 0;
  public int resumeStep = NONE;
  // 96 is reported when the activity is left without changes
  public int nResultCode = 96;
  /**
   * Counted in deliverResult case 102: only the first denial asks again, and a later denial
   * finishes the activity.
   */
  public int nCameraDenyCnt = 0;
  /**
   * When true, onBackPressed offers to save before leaving; saveEntries and the end of onCreate
   * clear it.
   */
  public boolean bChanged = false;
  /**
   * Stage-only mode, set by the Stage Only choice or by a fourth payload field of "Y"; it is sent
   * with the request and saved under pref_key5.
   */
  public boolean bOnlyStage = false;
	public boolean bOkToWatch = false;
  public boolean bScannerReady = false;
  /**
   * True when the start_activation extra has at least 29 characters; onResume then calls
   * activateNow once.
   */
  public boolean bForceActivate = false;
	public boolean bAutoActRequested = false;
	/**
	 * Set just before the request task runs; activateNow returns at once while it is set.
	 */
	public boolean bActInProgress = false;
	public ProgressDialog progressDialog = null;
  /**
   * Holds whichever service the oemType ordinal selected; each lifecycle method casts it back
   * using the same ordinal, so the ordinal and the stored type must match.
   */
  public Object scanner = null;
	public EditText serialEdit;
	public EditText keyEdit;
	public EditText checkEdit;
	public Button scanButton;
	public Button activateButton;
	/**
	 * Registered as a field initializer because the Activity Result API requires registration
	 * before the activity is started; camera results go to an ActivationResultHandler.
	 */
	public final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult (new ActivityResultContracts.StartActivityForResult(), new ActivationResultHandler (this));
  /**
   * Splits the scan on commas and needs at least two fields: "SERIAL,KEY,CHK" fills all three
   * boxes, while "SERIAL,KEY" fills two and clears the checksum. When the lengths then pass
   * isInputValid, the activation method dialog (request 100) is shown.
   */
  public final void processScannedData (String scanData)
  {
    if (scanData.length() > 0)
    {
      String[] data = scanData.split (",");
      if (data.length > 1)
      {
        // set while the fields are filled in from the scan
        bOkToWatch = true;
        serialEdit.setText (data[0]);
        keyEdit.setText (data[1]);
        if (data.length > 2)
          checkEdit.setText (data[2]);
				else checkEdit.setText("");
        // Cleared again once all three fields are written, so it stays true only while the scanned
        // values are being filled in.
        bOkToWatch = false;
        // isInputValid also enables or disables the activate button as a side effect.
        if (isInputValid())
        {
					APP.killMenu();
          // Button order matters: "Activate Now" returns button_code 0 and "Stage Only" returns 1
          // in deliverResult case 100.
          APP.menuDialog = Dialogs.showBaseDialog
					(
							this,
							"ACTIVATION METHOD",
							"There are 2 methods available:<br><br>" +
							"<b>Activate Now</b> - consumes a license immediately.<br><br>" +
							"<b>Stage Only</b> - used to stage the device without consuming a license. The license will require a refresh before DEX operations are accessible",
							"Activate Now,Stage Only",
							null,
							null,
							100,
							0,
                            -1, true,
							0
					);
        }
        else Log.w ("vmsActivation", "processScannedData.validateInput.not-complete");
      }
      else Log.w ("vmsActivation", "processScannedData.invalid_scan");
    }
    // Runs on every path, including empty or malformed scans, so the scan button is never left
    // disabled.
    scanButton.setEnabled(true);
  }
  @Override
  public final void onNewIntent (Intent intent)
  {
    super.onNewIntent(intent);
    Log.w ("vmsActivation", "onNewIntent");
    nResultCode = 96;
  } // onNewIntent
  @Override
  public final void onDestroy()
  {
    Log.i ("vmsActivation", "onDestroy");
    if (scanner != null)
    {
      // Only the Zebra and Intermec services get a release step here; the Honeywell ordinal and
      // any other ordinal leave the scanner as it is.
      switch (StoredEnum.ordinal (APP.oemType))
      {
        case 1: // Zebra
          ((ZebraScanService)scanner).release();
          break;
        case 3: // Honeywell
          break;
        case 2: // Intermec
          ((IntermecScanService)scanner).kill();
          break;
        default:
          break;
      }
    }
  	// Hidden, dismissed and set to null so it does not outlive this activity; activateNow builds a
  	// new one if it is needed again.
  	if (progressDialog != null)
		{
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		}
    super.onDestroy();
  } // onDestroy
  @Override
  public final void onStop()
  {
    super.onStop();
		// Records whether an operation was showing progress when the activity stopped; onResume
		// reads this flag and deliverResult case 105 clears it.
		boolean PD = (progressDialog != null) ? progressDialog.isShowing() : false;
		AppLog.putBoolean (APP.prefs,"activity_pd_showing", PD);
		if (progressDialog != null)
			progressDialog.dismiss();
  } // onStop
  @Override
  public final void onPause ()
  {
    super.onPause();
    Log.i ("vmsActivation", "onPause");
    if (scanner != null)
    {
      switch (StoredEnum.ordinal (APP.oemType))
      {
        case 3: // Honeywell
          ((HoneywellScanService) scanner).pause();
          break;
        case 2: // Intermec
          ((IntermecScanService)scanner).enable (false);
          break;
        case 1: // Zebra
          ((ZebraScanService) scanner).setEnabled (false);
          break;
        default:
          break;
      }
    }
	} // onPause
  @Override
	public final void onResume ()
  {
    super.onResume();

    Log.i ("vmsActivation", "onResume");
    // A stored true flag shows dialog 105. Acknowledging it clears the flag and calls onResume
    // again, which then takes the normal path.
    if (APP.prefs.getBoolean ("activity_pd_showing", false))
    {
      APP.killMessage();
      APP.messageDialog = Dialogs.showCodedDialogWithIcon
			(
          this,
          "OPERATION ABORTED",
          "An unexpected interruption was detected<br><br>" +
              "please retry last operation",
          0,
          105,
					R.drawable.error
      );
		}
		else if (bForceActivate && !bAutoActRequested)
		{	bAutoActRequested = true;
			activateNow();
		}
    else
    {
      // On the first normal resume the service is created. For Zebra this happens only when the
      // EMDK service is installed; otherwise, and for ordinals 4 to 6 or any unknown ordinal,
      // scanner stays null.
      if (! bScannerReady)
      {
        bScannerReady = true;
        switch (StoredEnum.ordinal (APP.oemType))
        {
          case 1: // Zebra
            if (EdiTools.isEmdkServiceInstalled (this))
            {
              Log.d ("vmsActivation", "onResume.ZEBRA.EMDK.exists");
              scanner = new ZebraScanService (this);
            }
            else Log.e ("vmsActivation", "onResume.ZEBRA.EMDK.!exists");
            break;
          case 2: // Intermec
            scanner = new IntermecScanService (this);
            break;
          case 3: // Honeywell
            scanner = new HoneywellScanService (this);
            break;
          case 4:
            break;
          case 5:
            break;
          case 6:
            break;
          default:
            Log.d ("vmsActivation", "onResume.OEM UNDEFINED");
            break;
        }
      }
      else if (scanner != null)
      {
        switch (StoredEnum.ordinal (APP.oemType))
        {
          case 1: // Zebra
            ((ZebraScanService) scanner).setEnabled (true);
            break;
          case 3: // Honeywell
            ((HoneywellScanService) scanner).resume();
            break;
          case 2: // Intermec
            ((IntermecScanService) scanner).enable (true);
            break;
        }
      }
      // scanned data waiting to be processed
      if (resumeStep == 11)
      { resumeStep = NONE;
				processScannedData (pendingScanData);
      }
  	}
	} // onResume
	@Override
	public final void onScannerUnavailable() { Log.e ("vmsActivation", "scannerNotAvailable"); }
	@Override
	public final void onScannerReady()
	{
		// Enables the service the same way a later onResume does, once it reports itself ready.
		if (scanner != null)
		{
			switch (StoredEnum.ordinal (APP.oemType))
			{
				case 1: // Zebra
					Log.d ("vmsActivation", "scannerIsReady.ZEBRA");
					((ZebraScanService) scanner).setEnabled (true);
					break;
				case 2: // Intermec
					Log.d ("vmsActivation", "scannerIsReady.INTERMEC");
					((IntermecScanService) scanner).enable (true);
					break;
				case 3: // Honeywell
					Log.d ("vmsActivation", "scannerIsReady.HONEYWELL");
					((HoneywellScanService) scanner).resume();
					break;
			}
		}
	} // scannerIsReady
	@Override
	public final void onScannerMessage (String msg) { Log.w ("vmsActivation", "scannerMsg:".concat (msg)); }
	@Override
	public final void onScanData (final String msg) { runOnUiThread (() -> processScannedData (msg)); }
	@Override
	public final void onSoundsReady (boolean enabled) { }

  @Override
  public final void deliverResult (final int nReqNum, final int nResultCode2, final int button_code, final String data)
  {
    // In each case, nResultCode2 of 0 is taken as the confirming answer and any other value
    // follows the cancel path.
    switch (nReqNum)
    {
  		case 105: // interrupted operation acknowledged
				APP.prefs.edit().putBoolean ("activity_pd_showing", false).apply();
				onResume();
				break;
			case 100: // activation method chosen
				if (nResultCode2 == 0)
				{
					if (button_code == 0)
	        {
						// ActivateNow
	  				Log.d ("vmsActivation", "ACTIVATE_CHOICE.user selected: ACTIVATE NOW");
	          activateNow();
	        }
	        else if (button_code == 1)
					{
	          // StageOnly
	  				Log.d ("vmsActivation", "ACTIVATE_CHOICE.user selected: STAGE_ONLY");
	          // Stage-only is set before the shared activateNow call, which reads the flag.
	          bOnlyStage = true;
	          activateNow();
	        }
				}
        else Log.d ("vmsActivation", "ACTIVATE_CHOICE.user cancelled");
        break;
      case 101: // open Wi-Fi settings
        if (nResultCode2 == 0)
          startActivity (new Intent (Settings.ACTION_WIFI_SETTINGS));
        break;
      // On confirm, entries are saved and 0 is reported, which exitActivity turns into 77;
      // otherwise 96 is reported and nothing is saved.
      case 103: // save changes before leaving
        if (nResultCode2 == 0)
        {
          nResultCode = 0;
          saveEntries();
          exitActivity();
        }
				else
				{	nResultCode = 96;
					exitActivity();
				}
				break;
      case 104: // exit activity
        if (nResultCode2 == 0)
        {
					nResultCode = 0;
          exitActivity();
        }
        else Log.w ("vmsActivation", "onDlgResponse.EXIT_ACTIVITY.default");
        break;
      case 102: // camera permission explanation
        // Request code 12 is handled in onRequestPermissionsResult.
        if (nResultCode2 == 0)
        { EdiTools.requestPermission (this, Manifest.permission.CAMERA, 12);
        }
        else
        {
          Log.e ("vmsActivation", "onDlgResponse.CAMERA_PERMISSION.denied");
          // The counter is checked before it is incremented, so only the first denial retries,
          // either by showing the rationale dialog or by asking for permission again. Later
          // denials call finish directly, bypassing exitActivity.
          if (nCameraDenyCnt++ < 1)
          {
            if (ActivityCompat.shouldShowRequestPermissionRationale (this,Manifest.permission.CAMERA))
            {
              Dialogs.showDialog
              (
                  this,
                  "PERMISSION REQUIRED",
                  "Application requires permission to use camera",
                  "Ok",
                  "Deny",
                  102,
                  true
              );
            }
            else EdiTools.requestPermission (this, Manifest.permission.CAMERA, 12);
          }
          else finish();
        }
        break;
      default:
        break;
    }
  } // deliverResult
	@Override
  public final void onBackPressed()
  {	Log.d ("vmsActivation", "onBackPressed");
  	// Any pending change leads to dialog 103, whose answer is handled in deliverResult.
  	if (bChanged)
    {   APP.killMessage();
        APP.messageDialog = Dialogs.showCodedDialog
        (
            this,
            "SAVE CHANGES",
            "<p> Account information has been changed.</p>" +
                "<p>Select Ok to save the changes, or Cancel to disregard",
            5,
            103
        );
    }
		else exitActivity();
  } // onBackPressed
  /**
   * The serial has its spaces removed, the key is uppercased and has its spaces removed ("ab 12
   * cd" becomes "AB12CD"), and the checksum is stored as typed. The pref_key5 value written here
   * is the one activateNow checks.
   */
  public final void saveEntries()
	{
		String serial = serialEdit.getText().toString().replace (" ", "");
		String key = keyEdit.getText().toString().toUpperCase().replace (" ", "");
		String checksum = checkEdit.getText().toString();
		APP.prefs.edit()
				.putString (getString (R.string.vls_stage), serial)
				.putString (getString (R.string.vls_code), key)
				.putString (getString (R.string.vls_off_code), checksum)
				.putBoolean (getString (R.string.pref_key5), bOnlyStage)
				.apply();
    bChanged = false;
	} // saveEntries
  @Override
  public final void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    boolean bHasCamera;
    String APnote;
    Intent intent = getIntent();
		// The activity finishes unless it was started with ok_to_start set to true.
		if (! intent.getBooleanExtra("ok_to_start", false))
		{	Log.e ("vmsActivation", "onCreate.abort");
			finish();
		}
		APnote = intent.getStringExtra ("start_activation");
    // A null extra, or one shorter than 29 characters, leaves forced activation off.
    bForceActivate = (APnote != null) ? (APnote.length() >= 29) : false;
		if (bForceActivate)
			Log.d ("vmsActivation", "onCreate.act_payload-valid");
    bHasCamera = getPackageManager().hasSystemFeature (PackageManager.FEATURE_CAMERA_ANY);
    setTheme (R.style.AppTheme_LightActionBar);
    setContentView (R.layout.activity_activate);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{	actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView (R.layout.action_empty_bar_lim);
			TextView tv = (TextView) findViewById (R.id.abTitleTextView);
			tv.setText (R.string.activate_title);
			actionBar.setDisplayHomeAsUpEnabled (true);
		}
    TextView textView = (TextView) findViewById (R.id.activateText);
    textView.setText ("If you've received an activation barcode, " +
        "Scan it now to activate\n\nOtherwise, enter your activation code below:");
	  nResultCode = 96;
    // When the tablet string resource is "sw320", the text size is set in pixels from text_medium.
    if (getString (R.string.tablet).equals ("sw320"))
      textView.setTextSize (TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize (R.dimen.text_medium));
    Button backButton = (Button)findViewById(R.id.backButton);
    // The listener index tells the views apart: 0 is back, 1 is camera scan, 2 is camera help and
    // 3 is activate.
    backButton.setOnClickListener (new ActivationClickListener (this, 0));
    backButton.setEnabled (true);
    scanButton = (Button)findViewById(R.id.cameraButton);
    // INVISIBLE hides the button but keeps its space in the layout.
    scanButton.setVisibility (bHasCamera ? View.VISIBLE : View.INVISIBLE);
    if (bHasCamera)
    {
      scanButton.requestFocus();
      scanButton.setOnClickListener (new ActivationClickListener (this, 1));
			ImageView camera_help = (ImageView) findViewById (R.id.taiCameraHelp);
			if (camera_help != null)
			{	camera_help.setBackgroundResource (R.drawable.ic_help_outline);
				camera_help.setVisibility (View.VISIBLE);
				camera_help.setOnClickListener (new ActivationClickListener (this, 2));
			}
    }
    else Log.w ("vmsActivation", "camera is NOT supported");
    activateButton = (Button)findViewById(R.id.activateButton);
    activateButton.setOnClickListener (new ActivationClickListener (this, 3));
    serialEdit = (EditText)findViewById (R.id.serial_number);
    // Watcher indexes 0, 1 and 2 match the serial, key and checksum fields.
    serialEdit.addTextChangedListener (new MultiTextWatcher (this, 0));
    keyEdit = (EditText)findViewById (R.id.license_key);
    keyEdit.addTextChangedListener (new MultiTextWatcher (this, 1));
    checkEdit = (EditText)findViewById (R.id.checksum);
    checkEdit.addTextChangedListener (new MultiTextWatcher (this, 2));
	 	if (bForceActivate)
		{	Log.d ("vmsActivation","getLastEntries");
			// serial, license key, checksum and optional stage flag
			String[] parts = APnote.split (",");
			// At least three parts are needed: "S,K,C,Y" also turns on stage-only. Fewer parts
			// report result 43 through exitActivity, and the fields are then filled from prefs.
			if (parts.length >= 3)
			{
				serialEdit.setText (parts[0]);
				keyEdit.setText (parts[1]);
				checkEdit.setText (parts[2]);
				if (parts.length > 3)
					bOnlyStage = parts[3] .equalsIgnoreCase("Y");
			}
			else
			{
				Log.e ("vmsActivation", "getLastEntries.bForceActivate.ERR_LIC_BADFORMAT");
				nResultCode = 43;
				exitActivity();
				serialEdit.setText (APP.prefs.getString (getString (R.string.vls_stage), ""));
				keyEdit.setText (APP.prefs.getString (getString (R.string.vls_code), ""));
				checkEdit.setText (APP.prefs.getString (getString (R.string.vls_off_code), ""));
			}
		}
		else
		{
			// Without a forced payload, the fields show the values last saved by saveEntries.
			serialEdit.setText (APP.prefs.getString (getString (R.string.vls_stage), ""));
			keyEdit.setText (APP.prefs.getString (getString (R.string.vls_code), ""));
			checkEdit.setText (APP.prefs.getString (getString (R.string.vls_off_code), ""));
		}
		// Cancel code 1002 and its handler are set here; activateNow repeats the same setup if
		// onDestroy has already nulled the dialog.
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog (this);
			progressDialog.setCancelCode (1002);
			progressDialog.setCancelListener (new ActivationResultHandler (this));
		}
		// Cleared after all the fields have been filled, so the form starts out unchanged.
		bChanged = false;
  } // onCreate
  /**
   * Minimum lengths are 8 for the serial, 16 for the key and 3 for the checksum; for example, an
   * 8-character serial with a 15-character key returns false and disables the activate button.
   */
  public final boolean isInputValid()
  {
    boolean check = (serialEdit.getText().length() >= 8)
    		&& (keyEdit.getText().length() >= 16)
    		&& (checkEdit.getText().length() >= 3);
    activateButton.setEnabled (check);
    return check;
  } // isInputValid
  @Override
  public final boolean onOptionsItemSelected (MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {	nResultCode = 96;
			exitActivity();
      return true;
    }
    return super.onOptionsItemSelected(item);
  } // onOptionsItemSelected
  public final void startCameraScan()
  { Intent intent;
    Log.d ("vmsActivation", "scanUsingCamera");
    // Cleared so that data from an earlier scan is not processed after this launch.
    pendingScanData = "";
  	intent = new Intent (Activation.this, CameraScan.class);
  	intent.putExtra ("parent","Activation");
  	intent.putExtra ("title","Scan Activation Tag");
    intent.putExtra ("ok_to_start", true);
		cameraLauncher.launch (intent);
  }
  @Override
  public final void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
  {
    // Code 12 matches the requests made in deliverResult case 102. A refusal shows dialog 102
    // again, and its answer goes through the deny counter.
    if (requestCode == 12)
    {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        startCameraScan();
      else
      {
        Log.e ("vmsActivation", "onRequestPermissionsResult.DENIED");
        Dialogs.showDialog
        (
            this,
            "PERMISSION REQUIRED",
            "Application requires permission to use camera",
            "Ok",
            "Deny",
            102,
            true
        );
      }
    }
    else super.onRequestPermissionsResult (requestCode, permissions, grantResults);
  }
	public final void activateNow()
	{
		String serial_num, license_key, checksum, payload;
		Log.d ("vmsActivation", "activateNow");
		// Blocks a second request while one is already running.
		if (bActInProgress) return;
    // Stage-only is refused when pref_key4 holds more than 20 characters and the stored pref_key5
    // flag is false; the dialog text treats this as a device that is already activated.
    if ((APP.prefs.getString (getString (R.string.pref_key4), "").length() > 20) && bOnlyStage && ! APP.prefs.getBoolean (getString (R.string.pref_key5), false))
    {
      APP.killMessage();
      APP.messageDialog = Dialogs.showSimpleDialog
      (
          this,
          "INVALID OPERATION",
          "This device has already been activated.<br><br>" +
              "You will need to first de-activate it before it can be configured for STAGE ONLY"
      );
      return;
    }
		// The device ID and the prior serial are read fresh on each call; licenseSerial is null
		// when pref_ser2 has never been stored.
		APP.deviceId = Settings.Secure.getString (Activation.this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		APP.licenseSerial = APP.prefs.getString (getString (R.string.pref_ser2),null);
		// Spaces are removed from all three values, but unlike saveEntries the key is not
		// uppercased.
		serial_num = serialEdit.getText().toString().replace(" ", "");
		license_key = keyEdit.getText().toString().replace(" ", "");
		checksum = checkEdit.getText().toString().replace(" ","");
		payload = CrcTable.buildActivationRequest
				(
						APP.deviceId,		// device_id
						serial_num,
						license_key,
						checksum,
						bOnlyStage,
						APP.licenseSerial	// priorSerial
				);
		// Without a network connection only a dialog is shown, and bActInProgress stays false, so
		// the user can try again.
		if (EdiTools.hasNetworkConnection (this))
		{
      Log.d ("vmsActivation", "activateNow.http");
      if (progressDialog == null)
      {
        progressDialog = new ProgressDialog (Activation.this);
        progressDialog.setCancelCode (1002);
        progressDialog.setCancelListener (new ActivationResultHandler (this));
      }
      // The dialog is hidden before its texts change, then shown again with the new detail.
      progressDialog.hide();
      progressDialog.setTitleText("");
      progressDialog.setDetailText("Communicating with licensing server...\n(30 second timeout)");
      progressDialog.setCanceledOnTouchOutside (true);
      progressDialog.show();
			SendRequestTask task = new SendRequestTask (false);
      task.listener = new ActivationResultHandler (Activation.this);
			// Set before execute, so a second tap during the request is ignored by the guard
			// above.
			bActInProgress = true;
			task.execute (payload);
		}
		else
    {
      Log.w ("vmsActivation", "activateNow.no connections");
      APP.killMessage();
      APP.messageDialog = Dialogs.showSimpleDialog
      (
      		this,
          "NO CONNECTIONS AVAILABLE",
          "A connection to the internet could not be found"
      );
    }
	} // activateNow
	public final void exitActivity()
	{	// a result of 0 is reported as 77
		setResult ((nResultCode == 0) ? 77 : nResultCode);
		finish();
	}
}
