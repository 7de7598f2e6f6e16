/*
 * Runs the Bluetooth pairing screen and the activation screen through a camera scan. Each screen
 * starts CameraScan for a result, and cameraScan feeds that activity's ZXing view one generated
 * preview frame, then hands its result back to the waiting screen. setUp gives every test a back
 * camera, granted permissions, an enabled Bluetooth adapter and oemType 0. APP.prefs is where a
 * paired adapter's address is saved. The tests cover a valid address, an unreadable code, leaving
 * after a permission prompt, an activation tag, and a device with neither scanner nor camera.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera scans from the pairing and activation screens: a QR code made with zxing is shown to the camera
 * view that CameraScan opens as an NV21 preview frame, and its text goes back to the screen that asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraPairTest {
    static final String BDA = "00:11:22:AA:BB:CC";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The screens read and write APP.prefs, so it is pointed at the app's preferences before
        // any screen is built.
        APP.prefs = app.getSharedPreferences(app.getString(R.string.pref_key), 0);
        APP.oemType = 0; // no built-in scanner: the camera reads
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as facing back so the scanner view has a camera to open.
        ShadowCamera.addCameraInfo(0, info);
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService("bluetooth")).getAdapter();
    }

    /**
     * Runs the CameraScan that the screen started: its camera shows one preview frame with text as a QR
     * code, and the scan's result goes back to the screen, paused meanwhile as under a started activity.
     */
    void cameraScan(ActivityController<? extends Activity> screen, String text) throws Exception {
        Intent started = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(CameraScan.class.getName(), started.getComponent().getClassName());
        screen.pause();
        CameraScan scan = Robolectric.buildActivity(CameraScan.class, started).setup().get();
        ZXingScannerView view = scan.scannerView;
        // the camera opens on the view's thread, then the view lays out its preview and finder
        shadowOf(((HandlerThread) ReflectionHelpers.getField(view, "mCameraHandlerThread")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // the host's SurfaceView has no Surface, whose creation starts the preview on a device
        view.resumeCameraPreview(scan);
        Camera camera = ((CameraWrapper) ReflectionHelpers.getField(view, "mCameraWrapper")).mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only the finder's part of a frame is decoded, so the code is drawn there as a square as
        // wide as the finder's shorter side.
        Rect finder = view.getFramingRectInPreview(size.width, size.height); // the part of a frame that is read
        int side = Math.min(finder.width(), finder.height());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // A 640 by 480 preview, for instance, takes 307200 luminance bytes and 153600 chroma
        // bytes, 460800 in all.
        byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21: luminance, then chroma
        // The value 128 leaves the chroma neutral; every luminance byte is overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) {
                // Coordinates are shifted so the code's top-left corner lies side/2 up and left of
                // the finder's centre. With centre x 320 and side 200, columns 220 to 419 carry
                // the code.
                int cx = x - finder.centerX() + side / 2, cy = y - finder.centerY() + side / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                // Dark modules become 0 and every other luminance byte becomes 255, which leaves a
                // white margin around the code.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        // The frame goes to the preview callback the view registered, which decodes it. Idling the
        // main looper afterwards lets the scan set its result.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(77, shadowOf(scan).getResultCode());
        // The result is delivered to the screen by hand, with the same intent that started
        // CameraScan.
        shadowOf(screen.get()).receiveResult(started, 77, shadowOf(scan).getResultIntent());
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pairing screen as the link settings' Scan to Pair opens it for a Bluetooth link. */
    ActivityController<BthCameraToPair> pairScreen() {
        DexCommSettings settings = Robolectric.buildActivity(DexCommSettings.class,
                new Intent(app, DexCommSettings.class).putExtra("ok_to_start", true)).setup().get();
        settings.findViewById(R.id.radioBtnBTSetup).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the menu is rebuilt with the Bluetooth icon
        LinkSettingsTest.chooseBtOption(settings, R.id.bthScanToPair);
        // Scan to Pair starts BthCameraToPair for a result. The test builds that activity from the
        // same intent, so it keeps the extras the settings screen put on it.
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(BthCameraToPair.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BthCameraToPair.class, started).setup();
    }

    @Test
    public void scannedAdapterIsPairedAndSaved() throws Exception {
        ActivityController<BthCameraToPair> controller = pairScreen();
        BthCameraToPair screen = controller.get();
        // This menu item is what starts CameraScan here, and cameraScan asserts that it did.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.texting));
        // The scanned text is the address as twelve lowercase hex digits without colons.
        cameraScan(controller, BDA.replace(":", "").toLowerCase());
        BluetoothDevice device = adapter().getRemoteDevice(BDA);
        // The saved address and the result are checked only after a bonded broadcast for that same
        // device.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BDA, APP.prefs.getString("BT_BDA", ""));
        assertEquals(77, shadowOf(screen).getResultCode());
    }

    @Test
    public void malformedBarcodeIsRejected() throws Exception {
        ActivityController<BthCameraToPair> controller = pairScreen();
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.texting));
        cameraScan(controller, "NOT-AN-ADAPTER");
        // Nothing is saved, and the screen stays open.
        assertEquals("", APP.prefs.getString("BT_BDA", ""));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void backAfterGrantingLocationIsNoPairing() {
        // Location starts out denied so the screen has to ask. The grant is then delivered by
        // calling onRequestPermissionsResult directly with request code 12.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BthCameraToPair screen = pairScreen().get();
        screen.onRequestPermissionsResult(12, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED}); // the location prompt's Allow
        screen.onBackPressed();
        assertEquals(96, shadowOf(screen).getResultCode());
    }

    @Test
    public void scannedActivationTagFillsActivation() throws Exception {
        ActivityController<Activation> controller = Robolectric.buildActivity(Activation.class,
                new Intent(app, Activation.class).putExtra("ok_to_start", true)).setup();
        Activation screen = controller.get();
        // The scan button starts CameraScan for Activation, as the texting menu item does on the
        // pairing screen.
        assertTrue(screen.scanButton.performClick());
        // The tag's three comma-separated fields go to the serial, key and check fields, in that
        // order.
        cameraScan(controller, "ACCOUNT1,0123456789ABCDEF,123");
        assertEquals("ACCOUNT1", screen.serialEdit.getText().toString());
        assertEquals("0123456789ABCDEF", screen.keyEdit.getText().toString());
        assertEquals("123", screen.checkEdit.getText().toString());
        assertTrue(APP.menuDialog.isShowing()); // Activate Now / Stage Only
    }

    @Test
    public void withoutScannerOrCameraEndsWith89() {
        // With no camera feature and oemType 1, the screen sets result 89 during setup, before any
        // scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        APP.oemType = 1;
        BthCameraToPair screen = pairScreen().get();
        assertEquals(89, shadowOf(screen).getResultCode()); // set as it finishes: its dialog goes with it
    }
}
