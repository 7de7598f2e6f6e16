package com.peltalia.android.VersatileDEX;

import P0.d_2;
import P0.f_2;
import P0.i_2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * Barcode scanning activity. The camera and its handler thread are created in onResume and
 * released in onPause.
 */
public class CameraScan extends AppCompatActivity implements Q0.a_2 {
    public Q0.b_2 scannerView;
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
        String str = intent.getStringExtra("title");
        // A null or empty title falls back to the default text.
        if ((str == null) || str.isEmpty()) {
            str = "Scan Barcode Image";
        }
        parentName = intent.getStringExtra("parent");
        Log.i(TAG, "called from:"+parentName);

        setTitle(str);

        Q0.b_2 scannerView = new Q0.b_2(this);

        // The scanner fields must be set before the finder below is built, because the finder
        // copies them.
        scannerView.h = true;
        scannerView.i = true;
        scannerView.j = true;
        scannerView.k = scannerView.getResources().getColor(R.color.viewfinder_laser);
        scannerView.l = scannerView.getResources().getColor(R.color.viewfinder_border);
        scannerView.m = scannerView.getResources().getColor(R.color.viewfinder_mask);
        scannerView.n = scannerView.getResources().getInteger(R.integer.viewfinder_border_width);
        scannerView.o = scannerView.getResources().getInteger(R.integer.viewfinder_border_length);
        scannerView.p = false;
        scannerView.q = 0;
        scannerView.r = false;
        scannerView.s = 0.1f;

        Context context = scannerView.getContext();
        i_2 finder = new i_2(context);
        finder.setBorderColor(scannerView.l);
        finder.setLaserColor(scannerView.k);
        finder.setLaserEnabled(scannerView.j);
        finder.setBorderStrokeWidth(scannerView.n);
        finder.setBorderLineLength(scannerView.o);
        finder.setMaskColor(scannerView.m);

        finder.setBorderCornerRounded(scannerView.p);
        finder.setBorderCornerRadius(scannerView.q);
        finder.setSquareViewFinder(scannerView.r);
        finder.setViewFinderOffset(0);
        scannerView.d = finder;

        EnumMap<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // The reader hints take scannerView.getFormats() as it is here, before setFormats is
        // called further down.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, scannerView.getFormats());
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        scannerView.t = reader;

        this.scannerView = scannerView;
        setContentView(scannerView);

        // setup the formats
        Log.d(TAG, "setupFormats");
        ArrayList<BarcodeFormat> formatList = new ArrayList<BarcodeFormat>();
        // formats holds indices into Q0.b_2.w. If there is no saved list, every index is used; for
        // example, a size of 3 gives [0, 1, 2].
        if ((formats == null) || formats.isEmpty()) {
            this.formats = new ArrayList();  // create a default list
            for (int i = 0; i < Q0.b_2.w.size(); i++)
                this.formats.add(i);
        }
        if (!this.formats.isEmpty()) {  // add formats from stored settings, saved state, or just added
            for (Object format : this.formats) {
                formatList.add((BarcodeFormat) Q0.b_2.w.get((Integer) format));
            }
        } else {
            Log.e(TAG, "setupFormats.empty!");
        }

        scannerView = this.scannerView;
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
        P0.a_2 scanner = scannerView;
        // Releases the camera and clears the references so that onResume opens it again from
        // scratch.
        if (scanner.b != null) {
            f_2 cameraHandler = scanner.c;
            cameraHandler.d();
            cameraHandler.b = null;
            cameraHandler.h = null;
            scanner.b.a.release();
            scanner.b = null;
        }
        HandlerThread thread = scannerView.f;
        // Quits the camera thread and clears it, so onResume starts a fresh one.
        if (thread != null) {
            thread.quit();
            scannerView.f = null;
        }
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
        P0.a_2 scanner = scannerView;

        // use the first back facing camera, otherwise the last one checked
        int cameraBack = 0;
        int cam2use = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Picks the first back-facing camera. If there is none, the last index checked is used,
        // and with no cameras at all cam2use stays -1.
        for (int i = cameraBack, n = Camera.getNumberOfCameras(); i < n; i++) {
            cam2use = i;
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        // The handler thread is created once and reused until onPause quits it.
        if (scanner.f == null) {
            d_2 mThread = new d_2("CameraHandlerThread");
            mThread.b = scanner;
            mThread.start();
            scanner.f = mThread;
        }
        d_2 mThread = scanner.f;
        Handler handler = new Handler(mThread.getLooper());
        P0.c_2 startTask = new P0.c_2(mThread, cam2use);
        // The camera is opened on the handler thread, off the UI thread.
        handler.post(startTask);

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
