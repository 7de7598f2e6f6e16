package com.peltalia.android.VersatileDEX;

import android.provider.Settings;

/** APP on a device that has an ANDROID_ID, as every real device does (Robolectric's has none). */
public class TestApp extends APP {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c3b9d2f7e41");
        super.onCreate();
    }
}
