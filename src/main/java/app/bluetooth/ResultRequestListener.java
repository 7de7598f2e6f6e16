/*
 * Activity result callback that forwards a result to DexCommSettings under a request code picked
 * by the index it was built with. Each index maps to one request code, so separate launchers can
 * share one handler.
 */
package app.bluetooth;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.peltalia.android.VersatileDEX.DexCommSettings;

public final class ResultRequestListener implements ActivityResultCallback {
    public final int index;
    public final DexCommSettings settings;

    public ResultRequestListener(DexCommSettings settings, int index) {
        this.index = index;
        this.settings = settings;
    }

    @Override
    public final void onActivityResult(Object o) {
        DexCommSettings settings = this.settings;
        int index = this.index;
        ActivityResult result = (ActivityResult) o;
        // Index 0, 1 and 2 map to codes 10, 11 and 12. Any other index maps to 13.
        switch (index) {
            case 0:
                {
                    settings.handleActivityResult(10, result);
                    return;
                }
            case 1:
                {
                    settings.handleActivityResult(11, result);
                    return;
                }
            case 2:
                {
                    settings.handleActivityResult(12, result);
                    return;
                }
            default:
                {
                    settings.handleActivityResult(13, result);
                    return;
                }
        }
    }
}
