package app.bluetooth;

import android.view.View;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.MDex;

/**
 * A long click listener bound to a specific invoice index.
 *
 * When the user long-presses an invoice row, this listener:
 *   - Selects that invoice as the active invoice,
 *   - Notifies the MDex controller of the change,
 *   - Pops up a "state change" confirmation dialog,
 *   - Consumes the long click event (returns true).
 */
public final class InvoiceLongClickListener implements View.OnLongClickListener {

    public final InvoiceListAdapter host;
    public final int position;

    public InvoiceLongClickListener(InvoiceListAdapter host, int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View v) {

        // Assumes the host's listener fragment is an InvoiceListFragment, or this throws
        // ClassCastException.
        InvoiceListFragment fragment = (InvoiceListFragment) host.listener.target;

        // Ignore if the activity is finishing
        if (fragment.activity.isFinishing()) return true;

        // position is the row index, used unchecked for selection and stored under "invc_pos".
        Stop stop = fragment.stop;

        // Update selection in model layer
        stop.selectInvoice(position);

        // Persist last selected invoice index
        APP.prefs.edit()
                .putInt("invc_pos", position)
                .apply();

        // Notify controller/listener
        InvoiceStateListener listener = fragment.listener;
        if (listener != null) {

            // The listener must be an MDex. selectInvoice is static, so the instance only serves
            // its field and the dialog.
            MDex controller = (MDex) listener;

            // Runs before config.status is read below.
            MDex.selectInvoice(position);

            // Read current invoice state
            int invcState = APP.settingsManager.currentInvoice.status;
            controller.previousInvoiceStatus = invcState;

            // Convert state code to label
            String currentState = MDex.getStatusName(invcState);

            // Build the list of selectable states
            String newState = "";

            // Options come out as: state 0 gives "CLOSED", state 3 gives "UNSENT", and any other
            // state gives "UNSENT,CLOSED".
            if (invcState != 0) {
                newState += "UNSENT";
            }

            if (invcState == 3) {
                // State 3 gets no CLOSED option
            } else {
                if (!newState.isEmpty()) {
                    newState += ",";
                }
                newState += "CLOSED";
            }

            // Warning message for user
            String message = "Manually changing the invoice state may cause confusion or unexpected results during subsequent transactions within the DSD system.";

            message += "<br><br>Please do not continue unless you fully understand how this change will be handled.";
            message += "<br><br>Change invoice state from<br><br>'" + currentState + "' to:";

            // Display dialog to confirm or cancel the state change
            APP.killMenu();
            controller.playSound(2131689472);
            // newState is passed as the comma-separated option list, and the message uses <br>
            // markup. The long click is consumed in every path, including when there is no
            // listener.
            APP.menuDialog = Dialogs.showBaseDialog(
                    controller,
                    "INVOICE STATE CHANGE",
                    message,
                    newState,
                    null,
                    null,
                    105,
                    2131230939,
                    -1,
                    false,
                    1
            );
        }

        // Consume long click
        return true;
    }
}
