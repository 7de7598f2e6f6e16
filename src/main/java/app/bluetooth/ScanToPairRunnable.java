package app.bluetooth;

import android.util.Log;

import com.peltalia.android.VersatileDEX.BthScanToPair;

public final class ScanToPairRunnable implements Runnable {
    public final int mode;
    public final BthScanToPair pair;

    public ScanToPairRunnable(BthScanToPair btScanToPair, int mode) {
        this.mode = mode;
        this.pair = btScanToPair;
    }

    @Override
    public final void run() {
        BthScanToPair scanToPair = this.pair;
        // Modes 0 and 1 both start the activity; mode 1 also logs. Other modes mark the pairing in
        // progress and enable the button.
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
