package com.peltalia.android.VersatileDEX;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Barcode scanning activity. The camera and its handler thread are created in onResume and
 * released in onPause.
 */
public class CameraScan extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    public ZXingScannerView scannerView;
    public boolean flashOn;
    public boolean autoFocus;
    public int cameraId = -1;
    public ArrayList formats;
    public String parentName = "";
    private static final String TAG = "vmsCameraScan";

    @Override
    public final Intent getParentActivityIntent () {
        Log.i(TAG, "getParentActivityIntentImpl");
      // if called from Activation then return to that
        Intent intent;
        // Up navigation goes back to Activation when the caller said so, otherwise to
        // BthCameraToPair. CLEAR_TOP with SINGLE_TOP reuses the existing parent instance.
        if (parentName.startsWith("Activation")) {
            intent = new Intent(this, Activation.class);
        }
        else {
            intent = new Intent(this, BthCameraToPair.class);
        }
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        intent.setFlags(flags);
        return intent;
    }

    @Override
    public final void onCreate (Bundle state) {
        super.onCreate(state);
        Log.d(TAG, "onCreate");

        // Restores the values from onSaveInstanceState. On a fresh start the defaults are flash
        // off, autofocus on, no format list and camera -1.
        if (state != null) {
            flashOn = state.getBoolean("FLASH_STATE", false);
            autoFocus = state.getBoolean("AUTO_FOCUS_STATE", true);
            formats = state.getIntegerArrayList("SELECTED_FORMATS");
            cameraId = state.getInt("CAMERA_ID", -1);
        } else {
            flashOn = false;
            autoFocus = true;
            formats = null;
            cameraId = -1;
        }

        // get intent extras and start camera, but use format list if possible
        Intent intent = getIntent();
        if (!intent.getBooleanExtra("ok_to_start", false)) {
            Log.e(TAG, "onCreate.abort");
            finish();
        }
        String title = intent.getStringExtra("title");
        // A null or empty title falls back to the default text.
        if ((title == null) || title.isEmpty()) {
            title = "Scan Barcode Image";
        }
        parentName = intent.getStringExtra("parent");
        Log.i(TAG, "called from:"+parentName);

        setTitle(title);

        // The view builds its view finder (the library's colours and border sizes) and a reader
        // for all formats; setFormats below narrows the reader to the chosen ones.
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);

        // setup the formats
        Log.d(TAG, "setupFormats");
        ArrayList<BarcodeFormat> formatList = new ArrayList<BarcodeFormat>();
        // formats holds indices into ZXingScannerView.ALL_FORMATS. If there is no saved list, every
        // index is used; for example, a size of 3 gives [0, 1, 2].
        if ((formats == null) || formats.isEmpty()) {
            this.formats = new ArrayList();  // create a default list
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++)
                this.formats.add(i);
        }
        if (!this.formats.isEmpty()) {  // add formats from stored settings, saved state, or just added
            for (Object format : this.formats) {
                formatList.add(ZXingScannerView.ALL_FORMATS.get((Integer) format));
            }
        } else {
            Log.e(TAG, "setupFormats.empty!");
        }

        if (scannerView != null) {
            scannerView.setFormats(formatList);
        } else {
            Log.e(TAG, "setupFormats.mScannerView.null!");
        }

        Log.d(TAG, "onCreate.exit");
    }

    @Override
    public final void onDestroy () {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public final void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // check intent action
        Log.d(TAG, "onNewIntent");
        if (intent != null) {
            Log.d(TAG, "onNewIntent.action:"+intent.getAction());
        }
    }

    @Override
    public final void onPause () {
        super.onPause();
        Log.i(TAG, "onPause");
        // Releases the camera and quits its thread, so that onResume opens it again from scratch.
        scannerView.stopCamera();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    @Override
    public final void onResume () {
        super.onResume();
        Log.i(TAG, "onResume");
        scannerView.setResultHandler(this);

        // use the first back facing camera, otherwise the last one checked
        int cam2use = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Picks the first back-facing camera. If there is none, the last index checked is used,
        // and with no cameras at all cam2use stays -1.
        for (int i = 0, n = Camera.getNumberOfCameras(); i < n; i++) {
            cam2use = i;
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        // The camera is opened on the view's handler thread, off the UI thread; the thread is
        // created once and reused until onPause quits it.
        scannerView.startCamera(cam2use);

        scannerView.setFlash(flashOn);
        scannerView.setAutoFocus(autoFocus);
    }

    @Override
    public final void onSaveInstanceState (Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Log.d(TAG, "onSaveInstanceState");
        bundle.putBoolean("FLASH_STATE", flashOn);
        bundle.putBoolean("AUTO_FOCUS_STATE", autoFocus);
        // Saves the format indices so onCreate can rebuild the same format list.
        bundle.putIntegerArrayList("SELECTED_FORMATS", formats);
        bundle.putInt("CAMERA_ID", cameraId);
    }

    /**
     * The decoded text goes back to the caller as result 77 with the "data" extra.
     */
    @Override
    public final void handleResult (Result result) {
        Log.d(TAG, "handleResult:" + result.getBarcodeFormat());
        Intent data = new Intent();
        data.putExtra("data", result.getText());
        setResult(77, data);
        finish();
    }

    @Override
    public final void onStop () {
        super.onStop();
        Log.i(TAG, "onStop");
    }
}
