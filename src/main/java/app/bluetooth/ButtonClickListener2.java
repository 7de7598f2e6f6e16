package app.bluetooth;

import android.view.View;

public final class ButtonClickListener2 implements View.OnClickListener {


    /**
     * A click has no effect beyond reading LedgerAdapter.DEFAULT_VALUE.
     */
    @Override
    public final void onClick(final View view) {
        // the value is read but not used
        int value = LedgerAdapter.DEFAULT_VALUE;
    }
}
