package app.bluetooth;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListsTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void itemListShowsLinesWithTheirCharges() {
        APP.settingsManager = new DeviceSettings();
        LineItem item = new LineItem();
        item.description = "COLA 12OZ";
        item.unitCode = "CA";
        item.unitMeasureIndex = 1;
        item.setAmount("2");
        item.setPackSizeText("24");
        item.setUnitPrice("12.00");
        Charge charge = new Charge();
        charge.setLabel("97");
        charge.setFixedAmount(-1.0);
        item.ledgerEntries.add(charge);
        List<LineItem> items = new ArrayList<>();
        items.add(item);

        Context context = RuntimeEnvironment.getApplication();
        ItemListAdapter adapter = new ItemListAdapter(context, items, 0, false);
        FrameLayout parent = new FrameLayout(context);
        View row = adapter.getGroupView(0, false, null, parent);
        assertEquals("COLA 12OZ", text(row, R.id.text_name));
        assertEquals("48", text(row, R.id.line_number));
        assertEquals("23.0000", text(row, R.id.text_amount));
        View child = adapter.getChildView(0, 0, true, null, parent);
        assertEquals("CODE:97", text(child, R.id.detail_text_2));
        assertEquals("-1.00", text(child, R.id.detail_text_3));
    }
}
