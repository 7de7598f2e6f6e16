package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityLogTest {

    @Test
    public void showsTheActivityLog() throws Exception {
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "activity_log.txt");
        try (FileWriter w = new FileWriter(log)) { w.write("12-16 00:00:00.000 D/vmsMDex: onCreate"); }
        APP.logFilePath = log.getAbsolutePath();
        ViewActivityLog screen = Robolectric.buildActivity(ViewActivityLog.class).setup().get();
        assertEquals("12-16 00:00:00.000 D/vmsMDex: onCreate",
                ((TextView) screen.findViewById(R.id.text_print_preview)).getText().toString().trim());
    }
}
