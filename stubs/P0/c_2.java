// Stand-in for the camera barcode view library (not served by any registry): opens the camera on the
// handler thread and hands it to the view on the main thread.
package P0;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class c_2 implements Runnable {
    public final d_2 a;
    public final int b;

    public c_2(d_2 thread, int cameraId) {
        this.a = thread;
        this.b = cameraId;
    }

    @Override
    public void run() {
        Camera camera = null;
        try {
            camera = b == -1 ? Camera.open() : Camera.open(b);
        } catch (Exception e) {
            Log.e("CameraHandlerThread", "open camera " + b + ": " + e.getMessage());
        }
        final e_2 wrapper = camera == null ? null : new e_2(camera, b);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (wrapper != null) a.b.setupCameraPreview(wrapper);
        });
    }
}
