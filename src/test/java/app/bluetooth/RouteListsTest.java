package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A parsed route's stops and invoices in their lists, on a host that hands them over as MDex does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouteListsTest {

    public static class Host extends AppCompatActivity implements InvoiceStateListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout pane = new FrameLayout(this);
            pane.setId(1);
            setContentView(pane);
        }

        <T extends Fragment> T show(T fragment, String key, Parcelable value) {
            Bundle args = new Bundle();
            args.putParcelable(key, value);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(1, fragment).commitNow();
            return fragment;
        }
    }

    private static String groupText(View list, int listId, int group, int id) {
        ExpandableListView lv = list.findViewById(listId);
        View row = lv.getExpandableListAdapter().getGroupView(group, false, null, lv);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void parsedRouteShowsStopsAndInvoices() throws Exception {
        APP.settingsManager = new DeviceSettings();
        try (InputStream in = getClass().getResourceAsStream("route_two_stops.txt")) {
            APP.appVersionA = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(0, new RouteParser().parseRoute());
        APP.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lists", 0);
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        StopListFragment stops = host.show(new StopListFragment(), "route", APP.settingsManager);
        assertEquals(2, stops.adapter.getGroupCount());
        assertEquals("MAIN ST GROCERY", groupText(stops.getView(), R.id.stop_list, 1, R.id.txtStopTitle));

        Stop stop = (Stop) APP.settingsManager.entries.get(0);
        InvoiceListFragment invoices = host.show(new InvoiceListFragment(), "stop", stop);
        assertEquals("INV1001", groupText(invoices.getView(), R.id.expandableListView1, 0, R.id.ledgerTitle));
        assertTrue(invoices.actionButton.isEnabled());
        // once every invoice is closed the DEX button has nothing left to send
        for (Invoice invoice : stop.invoices) invoice.status = 3;
        assertFalse(invoices.checkPending());
    }
}
