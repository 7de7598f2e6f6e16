package com.peltalia.android.VersatileDEX;

import K.s_2;
import K.w_2;
import K.x_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.H_2;
import androidx.fragment.app.t_2;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import f.j_2;

/**
 * Hosts one preference fragment; leaving by back always returns 77.
 */
public class ELeashCfg extends j_2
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
        H_2 fm = ((t_2)j.c_3).g;
        fm.getClass();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fm);
        // Added into android.R.id.content, the activity's root view, so no layout of its own is
        // set.
        transaction.e(android.R.id.content, new SettingsFragment(), null, 2);
        transaction.d(false);
    }

    public static class SettingsFragment extends s_2
    {
        /**
         * Inflates the preference XML and optionally narrows it to the sub-screen named by
         * rootKey.
         */
        @Override
        public final void S(String rootKey)
        {
            PreferenceScreen root_preference_screen;
            x_2 prefMgr = this.W;
            if (prefMgr == null)
            {
                throw new RuntimeException("This should be called after super.onCreate.");
            }
            Context context = M();
            // Set for the duration of inflation. Any pending editor is applied before it is
            // cleared again.
            prefMgr.e = true;
            w_2 inflater = new w_2(context, prefMgr);
            XmlResourceParser parser = context.getResources().getXml(2131951617);
            PreferenceGroup xmlRoot;
            try
            {
                xmlRoot = inflater.c(parser);
            }
            finally
            {
                parser.close();
            }
            PreferenceScreen screen = (PreferenceScreen) xmlRoot;
            screen.j(prefMgr);
            SharedPreferences.Editor editor = prefMgr.d;
            if (editor != null)
            {
                editor.apply();
            }
            prefMgr.e = false;
            // rootKey must name a PreferenceScreen, otherwise IllegalArgumentException.
            if (rootKey != null)
            {
                Preference preference = screen.x(rootKey);
                if (preference instanceof PreferenceScreen)
                {
                    root_preference_screen = (PreferenceScreen) preference;
                }
                else
                {
                    throw new IllegalArgumentException("Preference object with key " + rootKey + " is not a PreferenceScreen");
                }
            }
            else
            {
                root_preference_screen = screen;
            }
            x_2 prefMgr3 = this.W;
            PreferenceGroup oldScreen = prefMgr3.g;
            // Nothing changes when the same screen is set again; the old screen's m() runs before
            // it is replaced.
            if (root_preference_screen != oldScreen)
            {
                if (oldScreen != null)
                {
                    oldScreen.m();
                }
                prefMgr3.g = root_preference_screen;
                if (root_preference_screen != null)
                {
                    this.Y = true;
                    if (this.Z)
                    {
                        Handler handler = this.b0;
                        // Message 1 is posted only when none is queued, so repeated calls do not
                        // stack messages.
                        if (!handler.hasMessages(1))
                        {
                            handler.obtainMessage(1).sendToTarget();
                        }
                    }
                }
            }
        }
    }
}
