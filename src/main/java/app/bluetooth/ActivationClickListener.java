/*
 * Handles taps on the activation screen, with mode fixing what each listener instance does. Mode 0
 * shows a help dialog, modes 1 and 2 both lead to a camera scan once camera permission is held,
 * and any other mode opens the dialog that chooses between activating now and staging only. The
 * dialogs opened here are kept in APP fields so that the previous one can be closed before a new
 * one replaces it.
 */
package app.bluetooth;

import android.Manifest;
import android.view.View;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.Activation;

import androidx.core.app.ActivityCompat;

public final class ActivationClickListener implements View.OnClickListener {

    public final Activation activation;
    public final int mode;

    public ActivationClickListener(final Activation activation, final int mode) {
        super();
        this.mode = mode;
        this.activation = activation;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View view) {
        switch (mode) {
            case 0:
                // Closes any message dialog that is still open, so the help dialog stored in
                // APP.messageDialog is the only one showing.
                APP.killMessage();
                APP.messageDialog = Dialogs.showSimpleDialog(this.activation, "ACTIVATION HELP", "Please contact your Systems Administrator for activation support.");
                return;

            case 1:
                // Without camera permission the scan is not started and the tap ends here. Either
                // a rationale dialog with request code 102 is shown, or the system permission
                // request with request code 12.
                if (!EdiTools.hasPermission(this.activation, Manifest.permission.CAMERA)) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this.activation, Manifest.permission.CAMERA)) {
                        Dialogs.showDialog(this.activation, "PERMISSION REQUIRED", "Application requires permission to use camera", "Ok", "Deny", 102, true);
                        return;
                    }
                    EdiTools.requestPermission(this.activation, Manifest.permission.CAMERA, 12);
                    return;
                }
                this.activation.startCameraScan();
                return;

            case 2:
                // Mode 2 runs the same permission check and scan as mode 1.
                if (!EdiTools.hasPermission(this.activation, Manifest.permission.CAMERA)) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this.activation, Manifest.permission.CAMERA)) {
                        Dialogs.showDialog(this.activation, "PERMISSION REQUIRED", "Application requires permission to use camera", "Ok", "Deny", 102, true);
                        return;
                    }
                    EdiTools.requestPermission(this.activation, Manifest.permission.CAMERA, 12);
                    return;
                }
                this.activation.startCameraScan();
                return;
        }

        // any other mode: choose the activation method
        APP.killMenu();
        String mText = "There are 2 methods available:<br><br><b>Activate Now</b> - consumes a license immediately.<br><br><b>Stage Only</b> - used to stage the device without consuming a license. The license will require a refresh before DEX operations are accessible";
        // Both options go in as one comma-separated string, "Activate Now,Stage Only", and the
        // dialog reports back under request code 100.
        APP.menuDialog = Dialogs.showBaseDialog(this.activation, "ACTIVATION METHOD", mText, "Activate Now,Stage Only", null, null, 100, 0, -1, true, 0);
    }

}
