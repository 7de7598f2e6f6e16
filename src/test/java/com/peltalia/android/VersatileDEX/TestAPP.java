package com.peltalia.android.VersatileDEX;

import android.provider.Settings;

/**
 * The app as Robolectric creates it for tests (its Test-prefixed application): a device always has
 * an ANDROID_ID, the stand-in device has none, so one is set before APP starts.
 */
public class TestAPP extends APP {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}
