/*
 * Handles popup menu clicks for two host screens, chosen by mode: mode 0 treats the owner as
 * DexCommSettings and any other mode as MDex. The owner is cast without a check, so it must be the
 * screen that matches the mode. Several items start another screen through one of the owner's
 * ActivityResultLauncher fields with "ok_to_start" set to true, and others call owner methods
 * directly. Every path returns true, so each click counts as handled, including unknown ids.
 */
package app.bluetooth;

import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResultLauncher;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.BthCameraToPair;
import com.peltalia.android.VersatileDEX.BthDiscovery;
import com.peltalia.android.VersatileDEX.BthScanToPair;
import com.peltalia.android.VersatileDEX.BthTapToPair;
import com.peltalia.android.VersatileDEX.DX30Settings;
import com.peltalia.android.VersatileDEX.DexCommSettings;
import com.peltalia.android.VersatileDEX.DexUserSettings;
import com.peltalia.android.VersatileDEX.ELeashCfg;
import com.peltalia.android.VersatileDEX.MDex;
import com.peltalia.android.VersatileDEX.PrinterSetup;
import com.peltalia.android.VersatileDEX.R;

import androidx.appcompat.app.AppCompatActivity;

public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    public final AppCompatActivity owner;
    public final int mode;

    public MenuItemClickListener(AppCompatActivity owner,int mode)
    { this.mode=mode; this.owner=owner; }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        AppCompatActivity owner=this.owner;
        switch(mode) {
            default: {
                MDex dex=(MDex)owner;
                // The labeled block lets each matched item break out to the shared return.
                // Unmatched ids fall through to the same return.
                dexMenu:
                {
                    int i = item.getItemId();
                    if (i == R.id.openCommSettings) { dex.launchCommSettings(); break dexMenu; }
                    if (i == R.id.openGpsSettings) {
                        // GPS settings need a current stop. Without one, a sound plays and a
                        // dialog replaces any open message.
                        if (APP.settingsManager.currentStop == null) {
                            dex.playSound(2131689472);
                            APP.killMessage();
                            APP.messageDialog=Dialogs.showSimpleDialog(dex,"NO ROUTE LOADED","A Route must be loaded to use this feature.");
                        }
                        else {
                            // Among the MDex items, only this path sets bypassCommEvents before
                            // launching.
                            dex.bypassCommEvents =true;
                            Intent intent;
                            intent = new Intent(dex, DexUserSettings.class);
                            intent.putExtra("ok_to_start", true);
                            dex.userSettingsLauncher.launch(intent);
                        }
                        break dexMenu;
                    }
                    if (i == R.id.openPrinterSettings) {
                        Intent intent;
                        intent = new Intent(dex, PrinterSetup.class);
                        intent.putExtra("ok_to_start", true);
                        // Printer setup always receives comms mode 5, whereas the comm-settings
                        // items pass the owner's commsMode.
                        intent.putExtra("comms_mode", 5);
                        dex.printerSetupLauncher.launch(intent);
                        break dexMenu;
                    }
                    if (i == R.id.printSelected) {
                        Log.d("vmsMDex","onOptionSettings.PrinterSettings");
                        dex.tryPrintDex();
                        break dexMenu;
                    }
                    if (i == R.id.menuAbout) { dex.openAbout(); break dexMenu; }
                    // dbg_test only logs.
                    if (i == R.id.dbg_test) { Log.d("vmsMDex", "dbg_test"); break dexMenu; }
                }
                return true;
            }
            case 0: {
                DexCommSettings settings=(DexCommSettings)owner;
                int i2 = item.getItemId();
                // The pairing and discovery items share this launcher, while DX30 and e-leash
                // options use their own launchers.
                ActivityResultLauncher<Intent> launcher=settings.launcherBtDevice;
                if (i2 == R.id.dx30Options) {
                    Log.d("vmsDexCommSettings", "dx30Options");
                    Intent intent = new Intent(settings, DX30Settings.class);
                    intent.putExtra("ok_to_start", true);
                    intent.putExtra("comms_mode", settings.commsMode);
                    settings.launcherDx30.launch(intent);
                    return true;
                }
                // Two switches are tried in turn. An id not matched by the first falls to the
                // second, whose default returns true.
                switch(i2)
                {
                    case R.id.bthTapToPair: {
                        Log.d("vmsDexCommSettings","bthTapToPair");
                        Intent intent=new Intent(settings,BthTapToPair.class);
                        intent.putExtra("smartDex",settings.smartDex);
                        intent.putExtra("comms_mode",settings.commsMode);
                        intent.putExtra("ok_to_start",true);
                        launcher.launch(intent);
                        return true;
                    }
                    case R.id.bthScanToPair: {
                        Log.d("vmsDexCommSettings","bthScanToPair");
                        Intent intent;
                        // With smartDex the scan screen is used, otherwise the camera screen; both
                        // get the same extras.
                        if(settings.smartDex) { intent=new Intent(settings,BthScanToPair.class); }
                        else { intent=new Intent(settings,BthCameraToPair.class); }
                        // Only this item passes the caller's local class name as "parent".
                        intent.putExtra("parent",settings.getLocalClassName());
                        intent.putExtra("smartDex",settings.smartDex);
                        intent.putExtra("comms_mode",settings.commsMode);
                        intent.putExtra("ok_to_start",true);
                        Log.w("vmsDexCommSettings","bthScanToPair.mode:"+settings.commsMode);
                        launcher.launch(intent);
                        return true;
                    }
                }
                switch(i2)
                {
                    case R.id.eleashOptions: {
                        Log.d("vmsDexCommSettings","eleashOptions");
                        Intent intent = new Intent(settings,ELeashCfg.class);
                        intent.putExtra("ok_to_start", true);
                        settings.launcherEleash.launch(intent);
                        return true;
                    }
                    case R.id.bthDiscovery: {
                        Log.d("vmsDexCommSettings","bthDiscovery");
                        Log.d("vmsDexCommSettings","bthDiscovery.getBluetoothBond.launch");
                        Intent intent = new Intent(settings, BthDiscovery.class);
                        intent.putExtra("smartDex",settings.smartDex);
                        intent.putExtra("comms_mode",settings.commsMode);
                        intent.putExtra("ok_to_start", true);
                        launcher.launch(intent);
                        return true;
                    }
                    case R.id.unpairDevice: {
                        // Unpairing runs in place without opening another screen.
                        settings.unpairDevice();
                        return true;
                    }
                    default: {
                        return true;
                    }
                }
            }
        }
    }

    ////////////////////////// END CLASS ///////////////////////////
}
