/*
 * Runs a pairing screen where an NFC tap pairs a Bluetooth device, then returns a result code to
 * the activity that started it. onCreate checks the start extra, the Bluetooth adapter and NFC,
 * and builds the views, sound manager and Bluetooth service. onResume turns on NFC foreground
 * dispatch and asks for Bluetooth or fine location permission. The first step is shown once, by
 * whichever of onResume, onSoundsReady or the permission grant comes first. A tapped tag arrives
 * in onNewIntent and goes to an NdefPrintTask; a bond failure comes back through handleBondFailed,
 * and dialog answers come back through deliverResult, keyed by call id.
 */
package com.peltalia.android.VersatileDEX;

import app.ui.ActionDispatcher;
import app.ui.ActivityEventHandler;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.bluetooth.BluetoothService;
import app.bluetooth.SoundReadyListener;
import app.bluetooth.Dialogs;
import app.bluetooth.EdiTools;
import app.bluetooth.NdefPrintTask;
import app.bluetooth.DialogResultListener;
import app.bluetooth.SoundManager;

/**
 * Activity that pairs a Bluetooth device from an NFC tap and reports the outcome to its caller
 * through setResult. The sound manager reports its readiness in onSoundsReady, and dialog and
 * service results arrive in deliverResult.
 */
public class BthTapToPair extends AppCompatActivity implements SoundReadyListener, DialogResultListener {
    public TextView messageView = null;
    public NfcAdapter nfcAdapter = null;
    public PendingIntent mPendingIntent = null;
    public Button actionButton = null;
    public BluetoothService bthService = null;
    /**
     * Step 0 is the smartDex intro, which waits for Next, and step 1 waits for a tag; onCreate
     * sets 1 when smartDex is false.
     */
    public int step = 0;
    /**
     * Stays 81 unless a permission grant sets 0 or a failure path sets its own code;
     * finishWithResult passes every value except 0 through unchanged.
     */
    public int resultCode = 81;
    public int commsMode = 0;
    public boolean smartDex = false;
    public boolean stepStarted = false;
    /**
     * Set by finishWithResult and onDestroy; once true, handleBondFailed returns at once, so a
     * late failure callback shows no message or dialog.
     */
    public boolean finishing = false;
    public boolean isTc5x = false;
    /**
     * True from a tag with an accepted MIME type until deliverResult 100 or 101, or
     * finishWithResult. While it is true, onNewIntent ignores further taps, and only then does
     * handleBondFailed play a sound and show the retry dialog.
     */
    public boolean pairingInProgress = false;
    /**
     * Snapshot of the adapter state taken in onCreate; onResume branches on it, and no shown code
     * updates it later.
     */
    public boolean bluetoothEnabled;
    public boolean paused = true;

    /**
     * The same value serves as the permission request code and as the rationale dialog's call id,
     * so both onRequestPermissionsResult and deliverResult switch on it.
     */
    public static final int REQUEST_PERMISSION_FINE_LOCATION = 11;

    public BluetoothAdapter mBthAdapter = null;
    public SoundManager soundManager = null;
    public TextView titleView = null;
    public ImageView iconView = null;
    /**
     * Registered as a field initializer, which AndroidX requires to happen before the activity
     * starts; the enable-Bluetooth result goes to an ActionDispatcher built with 25 and this
     * activity.
     */
    public final ActivityResultLauncher<Intent> enableBtLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActionDispatcher(25, this));

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_FINE_LOCATION: {
                // Clearing the flag lets askBluetoothPermission ask again on a later resume.
                locationRequested = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasLocation = true;
                    // 0 is turned into 77 by finishWithResult, so after a grant, leaving through
                    // finishWithResult reports 77.
                    resultCode = 0;
                    // stepStarted makes sure the first step starts only once, whichever of
                    // onResume, onSoundsReady or this grant gets there first.
                    if (!stepStarted) {
                        stepStarted = true;
                        setStep(step);
                    }
                } else {
                    Log.e("vmsBthTapToPair", "onRequestPermissionsResult.REQUEST_PERMISSION_FINE_LOCATION.DENIED");
                    resultCode = 84;
                    finishWithResult();
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override public final void deliverResult (int callId, int answer, int itemIndex, String message) {
        String text;
        switch (callId) {
            case 100: {
                pairingInProgress = false;
                // The smartDex flow returns to its intro step 0, and the others return to tap step
                // 1, ready for another tap.
                step = (smartDex) ? 0 : 1;
                setStep(step);
                text = getString(2131755135);
                // Queued after the showStep that setStep posts, so this failure text replaces the
                // step's message; in the other order, showStep would overwrite it.
                runOnUiThread(() -> showMessage(text));
                break;
            }

            case 101: {
                pairingInProgress = false;  // do not touch UI, might be running
                setStep(step = (smartDex) ? 0 : 1);
                break;
            }

            // Answer to the dialog that onCreate shows when there is no NFC adapter; this case
            // sets 80 with a MSG extra directly, without going through finishWithResult.
            case 102: {
                Intent intent = new Intent();
                intent.putExtra("MSG", "BLUETOOTH NFC NOT SUPPORTED");
                setResult(80, intent);
                finish();
                break;
            }

            case 103: {
                resultCode = 81;
                finishWithResult();
                break;
            }

            case REQUEST_PERMISSION_FINE_LOCATION: {
                // answer 0 means the dialog was accepted. Any other value finishes with 84.
                if (answer == 0) {
                    // Set before requesting, so an onResume that runs while the system prompt is
                    // up does not ask a second time.
                    locationRequested = true;
                    EdiTools.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSION_FINE_LOCATION);
                }
                else {
                    Log.e("vmsBthTapToPair", "hReason.default.denied");
                    resultCode = 84;
                    finishWithResult();
                }
                break;
            }
        }
    }

    @Override public final void onSoundsReady (boolean ready) {
        // mBthAdapter is non-null here because onCreate returns before creating the sound manager
        // when there is no adapter.
        if (ready && mBthAdapter.isEnabled() && !stepStarted) {
            stepStarted = true;
            setStep(step);
        }
    }

    @Override public final void onBackPressed () {
        // Step 0 finishes below; step 1 in smartDex with commsMode other than 4 goes back to the
        // intro; any other step finishes at once with resultCode as it is.
        switch (step) {
            case 0:
                break;
            case 1:
                if ((commsMode != 4) && smartDex) {
                    setStep(0);
                    return;
                }
                break;
            default:
                finishWithResult();
                return;
        }
        // For example, back pressed at step 0 after a grant changes resultCode from 0 to 96, so
        // the caller gets 96 instead of 77.
        if (resultCode == 0) {
            resultCode = 96;
        }
        finishWithResult();
    }

    @Override public final void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays false when ok_to_start is missing, and onNewIntent then ignores every intent.
        created = false;

        Intent intent = getIntent();
        if (!intent.getBooleanExtra("ok_to_start", false)) {
            Log.e("vmsBthTapToPair", "onCreate.abort");
            finish();
            return;
        }
        created = true;

        smartDex = intent.getBooleanExtra("smartDex", false);
        commsMode = intent.getIntExtra("comms_mode", 3);

        if (!smartDex) {
            step = 1;
        }

    // check Bluetooth availability
        mBthAdapter = EdiTools.getBluetoothAdapter(this);
        if (mBthAdapter == null) {
            String s = getString(R.string.NOT_AVAILABLE);
            Log.e("vmsBthTapToPair", s);
            resultCode = 80;
            finishWithResult();
            return;
        }

        // Set before setContentView so that the inflated layout uses the theme.
        setTheme(R.style.VmsTheme);

        // check NFC availability
        PackageManager pm = this.getPackageManager();
        boolean hasNfc = pm.hasSystemFeature(PackageManager.FEATURE_NFC);
        if (hasNfc) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }

        setContentView(R.layout.bth_tap_to_pair);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.activity_actionbar);
            TextView actionTitle = findViewById(R.id.action_title);
            actionTitle.setText(getString(2131755099));

            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        iconView = findViewById(R.id.iconView);
        iconView.setVisibility(View.INVISIBLE);

        titleView = findViewById(R.id.titleView);

        messageView = findViewById(R.id.messageView);

        actionButton = findViewById(R.id.actionButton);

        isTc5x = false;
        String model = Build.MODEL;
        if (model.contains("TC55") || model.contains("TC56")) {
            isTc5x = true;
        }

        // With SINGLE_TOP, an NFC intent reaches onNewIntent of this instance instead of starting
        // a new one; FLAG_MUTABLE lets the system add the tag extras to it.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()). addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        hasLocation = EdiTools.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        bluetoothEnabled = mBthAdapter.isEnabled();
        if (soundManager == null) {
            soundManager = new SoundManager(this);
        }

        // The service is built only if Bluetooth is already on at creation; otherwise it stays
        // null, which onPause and onResume check.
        if (bluetoothEnabled) {
            bthService = new BluetoothService(this, commsMode);
            bthService.stateListener = new ActivityEventHandler(this);
        }

        if (nfcAdapter == null) {
            String s = getString(R.string.NO_NFC);
            Log.e("vmsBthTapToPair", s);
            Toast.makeText(this, R.string.NO_NFC, Toast.LENGTH_SHORT).show();
            Log.d("vmsBthTapToPair", "noNFC");
            APP.killMessage();
            // The answer returns to deliverResult with call id 102, which finishes with 80.
            APP.messageDialog = Dialogs.showCodedDialog(this, "OPERATION UNAVAILABLE", "Bluetooth NFC is not supported on this device", 0, 102);
        }
    }

    @Override public final void onDestroy () {
        finishing = true;
        if (soundManager != null) {
            soundManager.stopAll();
            soundManager.release();
            soundManager = null;
        }
        super.onDestroy();
    }

    @Override public final void onNewIntent (Intent intent) {
    // NFC intent has arrived
        super.onNewIntent(intent);
        if (created) {
            // Taps that arrive while a pairing runs are dropped, so one tag is handled at a time.
            if (!pairingInProgress) {
                String action = intent.getAction();
                if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                    setStep(1);
                    final String name = getString(R.string.PAIRING_IN_PROGRESS);
                    runOnUiThread(() -> showMessage(name));
                    // hand the tag over to the Bluetooth service
                    Log.i("vmsBthService", "onIntent");
                    String type = intent.getType();
                    // Other MIME types still show step 1 and the pairing message but start no
                    // pairing.
                    if ("text/plain".equals(type) || "application/vnd.bluetooth.ep.oob".equals(type)) {
                        pairingInProgress = true;
                        // From API 33 the untyped getParcelableExtra is deprecated, so the tag is
                        // read through the typed form instead.
                        Tag tag = (Build.VERSION.SDK_INT >= 33) ? intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class)
                                : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        NdefPrintTask task = new NdefPrintTask();
                        // The task's callback wraps the Bluetooth service, so the task reports to
                        // the service and not to this activity.
                        task.callback = new ActivityEventHandler(bthService);
                        task.execute(tag);
                    }
                }
            }
        }
        else {
            Log.e("vmsBthTapToPair", "onNewIntent.invalid.ignore");
        }
    }

    public void onNext (View v) {
        setStep(1);
    }

    @Override public final boolean onOptionsItemSelected (MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override public final void onPause () {
        super.onPause();
        paused = true;
        if (bthService != null) {
            bthService.pause();
        }
        if (nfcAdapter != null) {
            // Android allows foreground dispatch only while the activity is resumed, so it is
            // paired with the enable call in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    public boolean enableRequested = false;
    public boolean locationRequested = false;
    public boolean hasLocation = false;

    @Override public final void onResume () {
        super.onResume();
        paused = false;
        if (bthService != null) {
            bthService.resume();
        }
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }

        // If Bluetooth was off at creation, the first resume launches the enable request; a later
        // resume that finds the adapter on goes on to the permission check or the first step.
        if (!bluetoothEnabled) {
            // enableRequested makes sure the enable request is launched only once, even though onResume
            // runs again when that request returns.
            if (!enableRequested) {
                if (!mBthAdapter.isEnabled()) {
                    enableRequested = true;
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBtLauncher.launch(enableIntent);
                } else {
                    if (!EdiTools.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        askBluetoothPermission();
                    } else {
                        if (!stepStarted) {
                            stepStarted = true;
                            setStep(step);
                        }
                    }
                }
            }
        } else if (!hasLocation) {
            // When Bluetooth was on at creation and permission is held, nothing starts here, and
            // the first step waits for onSoundsReady.
            askBluetoothPermission();
        }
    }

    public final void askBluetoothPermission () {
        Log.d("vmsBthTapToPair", "askBluetoothPermission");
        // locationRequested keeps a request from being made twice while one is pending;
        // onRequestPermissionsResult clears it.
        if (!locationRequested) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The Ok or Deny answer comes back to deliverResult with call id 11, where Ok
                // makes the real request and Deny finishes with 84.
                Dialogs.showDialog(this, "LOCATION PERMISSION REQUIRED", "for Bluetooth pairing", "Ok", "Deny", REQUEST_PERMISSION_FINE_LOCATION, true);
            }
            else {
                locationRequested = true;
                EdiTools.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSION_FINE_LOCATION);
            }
        }
    }

    public final void setStep (final int step) {   //  0..n
        this.step = step;
        // runOnUiThread runs at once on the UI thread and queues otherwise, so callbacks from
        // other threads can call setStep.
        runOnUiThread(this::showStep);
    }

    /**
     * Step 0 (smartDex only) explains the tap and waits for Next; step 1 waits for the tag.
     */
    public final void showStep () {
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(smartDex ? R.drawable.scan_pair_smartdex : R.drawable.scan_pair_adapter);
        titleView.setText(step == 0 ? R.string.scan_pair_step0_title : R.string.tap_pair_title);
        messageView.setText(step == 0 ? R.string.scan_pair_step0_info : R.string.tap_pair_tap_again);
        actionButton.setVisibility(step == 0 ? View.VISIBLE : View.GONE);
    }

    public final void showMessage (String text) {
        messageView.setText(text);
    }

    public final void finishWithResult () {
        finishing = true;
        pairingInProgress = false;
        // For example, 84 after a denial, 80 without an adapter, 90 after a bond failure or 96
        // after a back press pass through unchanged, while 0 becomes 77.
        setResult((resultCode == 0) ? 77 : resultCode);
        finish();
    }

    public boolean created = false;

    public final void handleBondFailed () {
        if (finishing) {
            return;
        }
        // The code is recorded even without a pairing in progress, so a later finish reports 90.
        resultCode = 90;
        String text = getString(2131755134);
        runOnUiThread(() -> showMessage(text));
        String message = getString(R.string.PAIRING_FAILED) + getString(R.string.PLEASE_TRY_AGAIN);
        // The sound and the retry dialog, whose answer comes back as call id 100, appear only
        // during a pairing started in onNewIntent.
        if (pairingInProgress) {
            if ((soundManager != null) && soundManager.loaded) {
                soundManager.playSound(R.raw.bad_tap);
            }
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialog(this, "PAIRING FAILED", message, 0, 100);
        }
    }
}
