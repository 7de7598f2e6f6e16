/*
 * Runs on the MDex screen to show the busy dialog with a ten-step progress bar reset to zero, or
 * else to refresh the DEX button.
 */
package app.bluetooth;

import android.view.View;

import com.peltalia.android.VersatileDEX.MDex;

public final class MDexUiTask implements Runnable {
    public final MDex dex;
    public final int mode;

    public MDexUiTask(MDex dex, int mode) { this.mode=mode; this.dex=dex; }

    @Override
    public final void run() {
        MDex dex=this.dex;
        switch(mode) {
            case 0: {
                // Modes 0 and 1 do the same work. Mode 0 sets up the bar before opening the
                // dialog, and mode 1 does so after.
                dex.progressBar.setMax(10);
                dex.progressBar.setProgress(0);
                dex.progressBar.setVisibility(View.VISIBLE); dex.showProgressDialog("BUSY - DO NOT DISCONNECT", 1002, "communicating with DEX server...");
                break;
            }
            case 1: {
                dex.showProgressDialog("BUSY - DO NOT DISCONNECT", 1002, "communicating with DEX server...");
                dex.progressBar.setMax(10); dex.progressBar.setProgress(0); dex.progressBar.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                // Any mode other than 0 and 1 only refreshes the DEX button.
                dex.updateDexButton();
                break;
            }
        }
    }
}
