/*
 * Test application that gives Robolectric's fake device the state set below and then starts APP as
 * usual.
 */
package com.peltalia.android.VersatileDEX;

import android.os.Environment;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * APP on a device that has an ANDROID_ID, as every real device does (Robolectric's has none), its
 * external storage mounted and a time on each line of its log, as logcat keeps it.
 */
public class TestApp extends APP {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c3b9d2f7e41");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowLog.setTimeSupplier(() -> new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date()));
        // Called last, so the ANDROID_ID, mounted storage and log time supplier are already set
        // when APP's own onCreate starts.
        super.onCreate();
    }
}
