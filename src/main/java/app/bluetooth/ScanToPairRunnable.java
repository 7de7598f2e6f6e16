/*
 * Runs one of three actions on a BthScanToPair screen, chosen by the mode given at construction.
 * Modes 0 and 1 both start the screen's activity, with mode 1 also logging a warning. Any other
 * mode marks the screen in progress and enables its action button.
 */
package app.bluetooth;

import android.util.Log;

import com.peltalia.android.VersatileDEX.BthScanToPair;

public final class ScanToPairRunnable implements Runnable {
    public final int mode;
    public final BthScanToPair screen;

    public ScanToPairRunnable(BthScanToPair screen, int mode) {
        this.mode = mode;
        this.screen = screen;
    }

    @Override
    public final void run() {
        BthScanToPair scanToPair = this.screen;
        switch (mode) {
            case 0:
                scanToPair.startThisActivity();
                break;
            case 1:
                Log.w("acmeBthScanToPair", "onStart.startThisActivity");
                scanToPair.startThisActivity();
                break;
            default:
                scanToPair.inProgress = true;
                scanToPair.actionButton.setEnabled(true);
                break;
        }
    }
}
