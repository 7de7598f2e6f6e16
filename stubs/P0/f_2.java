// Stand-in for the camera barcode view library (not served by any registry): the camera preview surface.
package P0;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class f_2 extends SurfaceView implements SurfaceHolder.Callback {
    public e_2 b;
    public Camera.PreviewCallback h;
    private boolean previewing;

    public f_2(Context context, e_2 camera, Camera.PreviewCallback callback) {
        super(context);
        this.b = camera;
        this.h = callback;
        getHolder().addCallback(this);
        b.a.setPreviewCallback(h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (b == null) return;
        try {
            b.a.setPreviewDisplay(holder);
            b.a.setPreviewCallback(h);
            b.a.startPreview();
            previewing = true;
        } catch (Exception e) {
            previewing = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        d();
    }

    /** Stops the preview and the frame callback. */
    public void d() {
        if (b == null) return;
        previewing = false;
        b.a.cancelAutoFocus();
        b.a.setPreviewCallback(null);
        b.a.stopPreview();
    }
}
