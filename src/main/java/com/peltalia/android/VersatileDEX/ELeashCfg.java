/*
 * Shows a preference screen, loaded from an XML resource, in a fragment that replaces the
 * activity's content. Back always returns 77, whatever was changed.
 */
package com.peltalia.android.VersatileDEX;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import androidx.appcompat.app.AppCompatActivity;

public class ELeashCfg extends AppCompatActivity
{

    @Override
    public final void onBackPressed()
    {
        setResult(77);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, new SettingsFragment(), null);
        transaction.commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // rootKey is passed through unchanged, so a null key loads the root screen of the
            // resource.
            setPreferencesFromResource(2131951617, rootKey);
        }
    }
}
