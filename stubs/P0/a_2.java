// Stand-in for the camera barcode view library (not served by any registry): the scanner view that
// holds the camera, its preview and the view finder.
package P0;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

import java.util.List;

public abstract class a_2 extends FrameLayout implements Camera.PreviewCallback {
    public e_2 b;
    public f_2 c;
    public i_2 d;
    public d_2 f;
    public boolean h, i, j, p, r;
    public int k, l, m, n, o, q;
    public float s;
    private boolean flash;
    private boolean autoFocus = true;

    public a_2(Context context) {
        super(context);
    }

    /** Called on the main thread once the camera is open. */
    public final void setupCameraPreview(e_2 camera) {
        b = camera;
        removeAllViews();
        c = new f_2(getContext(), camera, this);
        addView(c);
        if (d != null) addView(d);
        setFlash(flash);
        setAutoFocus(autoFocus);
    }

    public final void setFlash(boolean on) {
        flash = on;
        if (b == null) return;
        Camera.Parameters params = b.a.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            b.a.setParameters(params);
        }
    }

    public final void setAutoFocus(boolean on) {
        autoFocus = on;
    }
}
