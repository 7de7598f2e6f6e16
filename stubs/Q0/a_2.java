// Stand-in for the camera barcode view library (not served by any registry): receives a decoded barcode.
package Q0;

import com.google.zxing.Result;

public interface a_2 {
    void handleResult(Result result);
}
