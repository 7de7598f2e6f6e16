/*
 * Edits a working copy of the current stop's option bits through checkboxes, and only writes them
 * back after confirmation. onCreate copies the stop's bits into originalCfg and into a FlagSet,
 * and each checkbox change saves the boxes to the bits and reloads them so dependent boxes
 * refresh. Back and home save the boxes, then compare the bits with originalCfg. Unchanged bits
 * exit with 96, while changed bits open dialog 100, whose answer reaches deliverResult and then
 * finishWithResult.
 */
package com.peltalia.android.VersatileDEX;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.Route;
import app.bluetooth.Dialogs;
import app.bluetooth.EdiTools;
import app.bluetooth.FlagSet;
import app.bluetooth.Invoice;
import app.bluetooth.DialogResultListener;

public class DexUserSettings extends AppCompatActivity implements DialogResultListener
{
    /**
     * The stop's bits as they were when the screen opened. This is the baseline that
     * confirmChanges compares against.
     */
    public long originalCfg = 0L;
    /**
     * Working copy of the bits. It reaches the route, stop and invoices only through
     * finishWithResult(0).
     */
    public FlagSet userDefaults;

    /**
     * Pushes the working bits into the boxes. Three boxes read through named accessors instead of
     * hasFlag.
     */
    public final void loadCheckboxes()
    {
        ((CheckBox)findViewById(2131296373)).setChecked(userDefaults.hasFlag(16));
        ((CheckBox)findViewById(2131296372)).setChecked(userDefaults.isAutoAccept());
        ((CheckBox)findViewById(2131296381)).setChecked(userDefaults.hasFlag(19));
        ((CheckBox)findViewById(2131296370)).setChecked(userDefaults.hasFlag(18));
        ((CheckBox)findViewById(2131296380)).setChecked(userDefaults.hasFlag(20));
        ((CheckBox)findViewById(2131296382)).setChecked(userDefaults.hasFlag(21));
        ((CheckBox)findViewById(2131296383)).setChecked(userDefaults.hasFlag(22));
        ((CheckBox)findViewById(2131296377)).setChecked(userDefaults.hasFlag(23));
        ((CheckBox)findViewById(2131296374)).setChecked(userDefaults.hasFlag(24));
        ((CheckBox)findViewById(2131296375)).setChecked(userDefaults.hasFlag(25));
        // The boxes for flags 25 and 26 are enabled only while flag 24 is set. Their checked state
        // is still shown when they are disabled.
        findViewById(2131296375).setEnabled(userDefaults.hasFlag(24));
        ((CheckBox)findViewById(2131296379)).setChecked(userDefaults.hasFlag(26));
        findViewById(2131296379).setEnabled(userDefaults.hasFlag(24));
        ((CheckBox)findViewById(2131296376)).setChecked(userDefaults.hasFlag(27));
        ((CheckBox)findViewById(2131296385)).setChecked(userDefaults.hasFlag(29));
        ((CheckBox)findViewById(2131296371)).setChecked(userDefaults.isDebugTrace());
        ((CheckBox)findViewById(2131296378)).setChecked(userDefaults.isPrintPrompt());
        ((CheckBox)findViewById(2131296384)).setChecked(userDefaults.hasFlag(31));
    }

    /**
     * Compares the whole bit value with originalCfg. For example, checking a box and then
     * unchecking it gives equal bits, so the screen exits with 96 and shows no dialog.
     */
    public final void confirmChanges()
    {
        if (originalCfg != userDefaults.flagBits)
        {
            APP.killMessage();
            APP.messageDialog = Dialogs.showCodedDialog(this, "USER DEFAULTS CHANGED", "Select Ok to Accept these changes, or Cancel to revert back to the original settings", 5, 100);
        } else {
            finishWithResult(96);
        }
    }

    /**
     * Only request code 100 is handled. Result 0 accepts and result 3 reverts. Any other result
     * leaves the screen open.
     */
    @Override
    public final void deliverResult(int requestCode, int resultCode, int key, String msg)
    {
        if (requestCode == 100)
        {
            if (resultCode == 0)
            {
                finishWithResult(0);
            }
            else if (resultCode == 3)
            {
                finishWithResult(96);
            }
        }
    }

    @Override
    public final void onBackPressed()
    {
        saveCheckboxes();
        confirmChanges();
    }

    /**
     * Click handler shared by the boxes. Saving and then reloading means that unchecking the
     * flag-24 box disables the 25 and 26 boxes straight away, while their bits stay as they were.
     */
    public void onChanged(View view)
    {
        saveCheckboxes();
        loadCheckboxes();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without the ok_to_start extra set to true, finish() is called.
        if (!getIntent().getBooleanExtra("ok_to_start", false))
        {
            Log.e("vmsDexUserSettings", "onCreate.abort");
            finish();
        }

        originalCfg = APP.settingsManager.currentStop.options.flagBits;
        Log.d("vmsDexUserSettings", "cfg:" + EdiTools.toBinaryString(originalCfg));
        setTheme(2131820970);
        setContentView(2131492904);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setCustomView(2131492973);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            TextView titleView = findViewById(2131296686);
            titleView.setText("DEX Settings");
        }
        else {
            Log.e("vmsDexUserSettings", "onCreate.ab.null");
        }

        // The copy is built from the raw bits, so edits leave the stop untouched until they are
        // accepted.
        userDefaults = new FlagSet();
        userDefaults.flagBits = originalCfg;
        // Flag 1 of the route options only chooses which info text is shown.
        boolean demo = APP.settingsManager.options.hasFlag(1);
        String info_text = demo ? "Any changes made below will affect ALL invoice transactions for this load of route data." :
                "Any changes made below will affect ALL invoice transactions for this currently selected STOP only, and are reset on every new load of route data.";
        TextView infoView = findViewById(2131296704);
        infoView.setText(info_text);
        loadCheckboxes();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            saveCheckboxes();
            confirmChanges();
            // Returns true after the same save-and-confirm path that back uses.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void finishWithResult(int exitCode)
    {
        // On 0, the bits go to the route's options, the current stop's options and every
        // invoice's pricing, and 77 is returned. Other codes are returned unchanged.
        if (exitCode == 0)
        {
            long udf = userDefaults.flagBits;
            Route sm = APP.settingsManager;
            sm.options.flagBits = udf;
            sm.currentStop.options.flagBits = udf;
            for (Invoice invoice : sm.currentStop.invoices) {
                invoice.pricing.flagBits = udf;
            }
            APP.debugTraceEnabled = userDefaults.isDebugTrace();
            setResult(77);
        } else
        {
            // A revert also takes back the trace flag that saveCheckboxes applied.
            APP.debugTraceEnabled = APP.settingsManager.options.isDebugTrace();
            setResult(exitCode);
        }
        finish();
    }

    /**
     * Every box, including a disabled one, writes its checked state into its bit.
     */
    public final void saveCheckboxes()
    {
        userDefaults.setFlag(((CheckBox)findViewById(2131296373)).isChecked(), 16);
        userDefaults.setFlag(((CheckBox)findViewById(2131296372)).isChecked(), 17);
        userDefaults.setFlag(((CheckBox)findViewById(2131296370)).isChecked(), 18);
        userDefaults.setFlag(((CheckBox)findViewById(2131296381)).isChecked(), 19);
        userDefaults.setFlag(((CheckBox)findViewById(2131296378)).isChecked(), 6L);
        userDefaults.setFlag(((CheckBox)findViewById(2131296380)).isChecked(), 20);
        userDefaults.setFlag(((CheckBox)findViewById(2131296382)).isChecked(), 21);
        userDefaults.setFlag(((CheckBox)findViewById(2131296383)).isChecked(), 22);
        userDefaults.setFlag(((CheckBox)findViewById(2131296377)).isChecked(), 23);
        userDefaults.setFlag(((CheckBox)findViewById(2131296374)).isChecked(), 24);
        userDefaults.setFlag(((CheckBox)findViewById(2131296375)).isChecked(), 25);
        userDefaults.setFlag(((CheckBox)findViewById(2131296379)).isChecked(), 26);
        userDefaults.setFlag(((CheckBox)findViewById(2131296376)).isChecked(), 27);
        userDefaults.setFlag(((CheckBox)findViewById(2131296385)).isChecked(), 29);
        userDefaults.setFlag(((CheckBox)findViewById(2131296371)).isChecked(), 30);
        userDefaults.setFlag(((CheckBox)findViewById(2131296378)).isChecked(), 6L);
        userDefaults.setFlag(((CheckBox)findViewById(2131296384)).isChecked(), 31);
        // The trace flag follows flag 30 on every save, ahead of the confirm dialog; finishWithResult
        // sets it back when the changes are reverted.
        APP.debugTraceEnabled = userDefaults.isDebugTrace();
    }
}
