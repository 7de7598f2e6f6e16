package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The Zebra scanner wrapper, on the EMDK stand-in: a hard-trigger read reaches the screen's callback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZebraScanTest {
    public static class Screen extends Activity implements ScanService {
        final ArrayList<String> scans = new ArrayList<>();
        boolean ready;
        @Override public void release() { }
        @Override public void init() { ready = true; }
        @Override public void log(String message) { }
        @Override public void logError(String message) { scans.add(message); }
        @Override public void onEnabledChanged(boolean enabled) { }
    }

    @Test
    public void triggerReadReachesTheScreen() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ScanService2 service = new ScanService2(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.ready);
        assertTrue(BarcodeManager.scanner.trigger("BDA$CCBBAA221100;PIN$1234"));
        assertEquals("BDA$CCBBAA221100;PIN$1234", screen.scans.get(0));
        // continuous mode: the IDLE status armed the next read
        assertTrue(BarcodeManager.scanner.isReadPending());
        service.setEnabled(false);
        assertTrue(!BarcodeManager.scanner.trigger("ignored"));
        assertEquals(1, screen.scans.size());
    }
}
