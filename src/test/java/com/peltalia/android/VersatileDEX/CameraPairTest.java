package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/** Camera pairing: a QR code made with zxing, fed as a preview frame, is decoded and the adapter paired. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraPairTest {
    static final String BDA = "00:11:22:AA:BB:CC";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        APP.prefs = app.getSharedPreferences(app.getString(R.string.pref_key), 0);
        APP.oemType = 0; // no built-in scanner: the camera reads
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService("bluetooth")).getAdapter();
    }

    /** Runs CameraScan on one NV21 frame showing text as a QR code; returns its result intent. */
    Intent cameraScan(String text) throws Exception {
        CameraScan scan = Robolectric.buildActivity(CameraScan.class,
                new Intent(app, CameraScan.class).putExtra("ok_to_start", true)).setup().get();
        shadowOf(scan.scannerView.f.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = scan.scannerView.b.a;
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(240, 240);
        camera.setParameters(params);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[240 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++)
                frame[y * 240 + x] = (byte) (qr.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(77, shadowOf(scan).getResultCode());
        return shadowOf(scan).getResultIntent();
    }

    BthCameraToPair pairScreen() {
        return Robolectric.buildActivity(BthCameraToPair.class, new Intent(app, BthCameraToPair.class)
                .putExtra("ok_to_start", true).putExtra("comms_mode", 3)).setup().get();
    }

    @Test
    public void scannedAdapterIsPairedAndSaved() throws Exception {
        Intent data = cameraScan(BDA.replace(":", "").toLowerCase());
        BthCameraToPair screen = pairScreen();
        screen.handleActivityResult(11, new ActivityResult(77, data));
        BluetoothDevice device = adapter().getRemoteDevice(BDA);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BDA, APP.prefs.getString("BT_BDA", ""));
        assertEquals(77, shadowOf(screen).getResultCode());
    }

    @Test
    public void malformedBarcodeIsRejected() throws Exception {
        Intent data = cameraScan("NOT-AN-ADAPTER");
        BthCameraToPair screen = pairScreen();
        screen.handleActivityResult(11, new ActivityResult(77, data));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", APP.prefs.getString("BT_BDA", ""));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutScannerOrCameraEndsWith89() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        APP.oemType = 1;
        BthCameraToPair screen = pairScreen();
        APP.messageDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(89, shadowOf(screen).getResultCode());
    }
}
