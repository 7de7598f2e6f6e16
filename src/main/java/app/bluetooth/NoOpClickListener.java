/*
 * Stateless click listener whose handler returns without touching the view or any field of this
 * class.
 */
package app.bluetooth;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {


    /**
     * A click has no effect beyond reading InvoiceListAdapter.DEFAULT_VALUE.
     */
    @Override
    public final void onClick(final View view) {
        // the value is read but not used
        int value = InvoiceListAdapter.DEFAULT_VALUE;
    }
}
