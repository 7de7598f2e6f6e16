/*
 * Runnable that turns the DexCommSettings connection controls on or off together: the four
 * connection-type radio buttons, the connect button and the uiEnabled flag. The flag is stored
 * first, then each control gets the value captured at construction.
 */
package app.bluetooth;

import com.peltalia.android.VersatileDEX.DexCommSettings;

public final class SettingsEnabler implements Runnable {
    public final DexCommSettings settings;
    public final boolean enabled;

    public SettingsEnabler(DexCommSettings settings, boolean enabled) {
        this.settings = settings;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        DexCommSettings settings = this.settings;
        boolean enabled = this.enabled;
        settings.uiEnabled = enabled;
        settings.rbUSB.setEnabled(enabled);
        settings.rbMule.setEnabled(enabled);
        settings.rbBT.setEnabled(enabled);
        settings.rbBTLE.setEnabled(enabled);
        settings.conButton.setEnabled(enabled);
    }
}
