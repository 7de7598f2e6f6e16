// Stand-in for the camera barcode view library (not served by any registry): decodes each camera
// preview frame (NV21, luminance plane first) with zxing and hands the first result to the handler.
package Q0;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

public class b_2 extends P0.a_2 {
    public static final List<BarcodeFormat> w = new ArrayList<>(Arrays.asList(
            BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
            BarcodeFormat.ITF, BarcodeFormat.MAXICODE, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.UPC_EAN_EXTENSION));

    public MultiFormatReader t;
    private List<BarcodeFormat> formats;
    private a_2 handler;

    public b_2(Context context) {
        super(context);
    }

    public List<BarcodeFormat> getFormats() {
        return formats == null ? w : formats;
    }

    public void setFormats(List<BarcodeFormat> list) {
        formats = list;
        EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        t = new MultiFormatReader();
        t.setHints(hints);
    }

    public void setResultHandler(a_2 h) {
        handler = h;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (handler == null || data == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            result = t.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // no barcode in this frame: wait for the next one
        } finally {
            t.reset();
        }
        if (result == null) return;
        final a_2 h = handler;
        handler = null;
        final Result r = result;
        new Handler(Looper.getMainLooper()).post(() -> h.handleResult(r));
    }
}
