/*
 * Click handler for a stop row's icons. When built with action 0 it forwards groupPosition to the
 * adapter's listener with code 4, and any other action sends code 5. StopListAdapter uses 0 for
 * the route icon and 1 for the call icon. adapter.listener is read at click time, so it must be
 * set by then.
 */
package app.bluetooth;

import android.view.View;

public final class StopClickListener implements View.OnClickListener {

    public final StopListAdapter adapter;
    public final int groupPosition;
    public final int action;

    public StopClickListener(final StopListAdapter adapter,
                             final int groupPosition,
                             final int action) {

        this.action=action;
        this.adapter=adapter;
        this.groupPosition=groupPosition;
    }

    @Override
    public final void onClick(View v) {

        switch (action) {

            case 0:
                adapter.listener.handleStopListAction(4, groupPosition);
                break;

            default:
                adapter.listener.handleStopListAction(5, groupPosition);
                break;
        }
    }
}
