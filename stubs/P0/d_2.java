// Stand-in for the camera barcode view library (not served by any registry): the camera handler thread.
package P0;

import android.os.HandlerThread;

public final class d_2 extends HandlerThread {
    public a_2 b;

    public d_2(String name) {
        super(name);
    }
}
