package app.bluetooth;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.peltalia.android.VersatileDEX.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogsTest {

    /** A screen that takes dialog results, as every screen of the app does. */
    public static class Host extends AppCompatActivity implements ResultCallback2 {
        final List<String> results = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void deliverResult(int requestCode, int resultCode, int itemIndex, String itemText) {
            results.add(requestCode + "," + resultCode + "," + itemIndex + "," + itemText);
        }
    }

    private static Host host() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    @Test
    public void okPromptCanBeConfirmed() {
        Host host = host();
        AlertDialog dialog = Dialogs.showCodedDialog(host, "UNPAIR", "Select Ok to continue...", 5, 101);
        View ok = dialog.findViewById(R.id.btDialogNeg);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[101,0,0,null]", host.results.toString());
    }

    @Test
    public void pinKeypadClearsAndBacksUp() {
        Host host = host();
        AlertDialog dialog = Dialogs.showNumpadDialog(host, "PIN", 4, 105);
        for (int id : new int[] {R.id.bt7, R.id.bt_clear, R.id.bt1, R.id.bt2, R.id.bt_back, R.id.bt3}) {
            dialog.findViewById(id).performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[105,0,-1,13]", host.results.toString());
    }
}
