// Stand-in for the camera barcode view library (not served by any registry): the opened camera and its id.
package P0;

import android.hardware.Camera;

public final class e_2 {
    public final Camera a;
    public final int b;

    public e_2(Camera camera, int cameraId) {
        this.a = camera;
        this.b = cameraId;
    }
}
