/*
 * Runnable that replaces the app's current message dialog with a coded dialog built from the
 * stored title, message, kind and flags, using a fixed icon resource.
 */
package app.bluetooth;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.MDex;

public final class MDexDialogRunnable implements Runnable {
    public final MDex mdex;
    public final String title;
    public final String message;
    public final int kind;
    public final int flags;

    public MDexDialogRunnable(MDex mdex, String title, String message, int kind, int flags)
    {
        this.mdex = mdex;
        this.title = title;
        this.message = message;
        this.kind = kind;
        this.flags = flags;
    }

    @Override
    public final void run() {
        // killMessage runs first, so APP.messageDialog ends up holding only the new dialog.
        APP.killMessage();
        APP.messageDialog = Dialogs.showCodedDialogWithIcon(
                mdex, this.title, this.message, this.kind, flags, 2131230937);
    }
}
