/*
 * Handles group taps for three expandable lists, chosen by mode: the invoice list (0), the invoice
 * item list (1) and the stop list (any other mode). Each branch casts the host fragment to the
 * matching type. The two selection lists pass the tapped position to their MDex listener. Every
 * branch returns true, which tells ExpandableListView the click is handled, so its own
 * expand/collapse toggle does not run.
 */
package app.bluetooth;

import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.peltalia.android.VersatileDEX.MDex;

public final class GroupClickListener
        implements ExpandableListView.OnGroupClickListener {

    public final int mode;
    public final Fragment host;

    public GroupClickListener(final int mode, final Fragment host) {
        this.mode = mode;
        this.host = host;
    }

    @Override // ExpandableListView.OnGroupClickListener
    public final boolean onGroupClick(final ExpandableListView listView,
                                      final View clickedView, final int groupPosition, final long id) {
        switch (mode) {
            case 0:
                final InvoiceListFragment invoiceListFragment = (InvoiceListFragment) host;
                // A tapped invoice group is collapsed, never expanded, and then its position goes
                // to selectItem with 2.
                if (invoiceListFragment.listView.isGroupExpanded(groupPosition)) {
                    invoiceListFragment.listView.collapseGroup(groupPosition);
                }
                InvoiceStateListener listener = invoiceListFragment.listener;
                if (listener != null) {
                    ((MDex) listener).selectItem(groupPosition, 2);
                    return true;
                }
                return true;

            case 1:
                final InvoiceItemFragment invoiceItemFragment = (InvoiceItemFragment) host;
                // Groups without children are never expanded; for all others the tap toggles
                // expansion.
                if (invoiceItemFragment.itemList.getExpandableListAdapter().getChildrenCount(groupPosition) > 0) {
                    if (!invoiceItemFragment.itemList.isGroupExpanded(groupPosition)) {
                        invoiceItemFragment.itemList.expandGroup(groupPosition);
                        // When the newly expanded group sits at or past the last visible row, the
                        // list scrolls to bring it into view.
                        if (groupPosition >= invoiceItemFragment.itemList.getLastVisiblePosition()) {
                            invoiceItemFragment.itemList.setSelection(groupPosition);
                        }
                    } else {
                        invoiceItemFragment.itemList.collapseGroup(groupPosition);
                    }
                }
                return true;

            default:
                final StopListFragment stopListFragment = (StopListFragment) host;
                Log.d("vmsFragStopList", "initStopList.OnGroupClickListener:" + groupPosition + ", id:" + id);
                // Only one stop stays expanded. For example, tapping stop 5 while stop 2 is
                // selected and expanded collapses 2, and selectedIndex then becomes 5.
                int selected = stopListFragment.selectedIndex;
                if (groupPosition != selected && stopListFragment.stopList.isGroupExpanded(selected)) {
                    stopListFragment.stopList.collapseGroup(stopListFragment.selectedIndex);
                }
                // The tapped stop is also collapsed, so this branch leaves no group open.
                if (stopListFragment.stopList.isGroupExpanded(groupPosition)) {
                    stopListFragment.stopList.collapseGroup(groupPosition);
                }
                // The new index is recorded before selectItem(groupPosition, 1) is called. Unlike
                // mode 0, the listener is cast to MDex with no null check.
                stopListFragment.selectedIndex = groupPosition;
                Log.d("vmsFragStopList", "initStopList.OnGroupClickListener <-callback");
                ((MDex) stopListFragment.listener).selectItem(groupPosition, 1);
                break;
        }

        return true;
    }

}
