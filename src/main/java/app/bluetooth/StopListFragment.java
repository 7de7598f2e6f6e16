/*
 * Shows a route's stops as an expandable list and reports itself to the host as tab 1. onAttach
 * takes the hosting activity as the InvoiceStateListener. onCreateView reads the "route" argument
 * and finds the list view. onViewStateRestored then builds a StopListAdapter over the route's
 * stops, with an ActivityEventHandler for icon clicks. Turning on the options menu leads to
 * onCreateOptionsMenu, which signals the host.
 */
package app.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.peltalia.android.VersatileDEX.MDex;
import com.peltalia.android.VersatileDEX.R;

import app.ui.ActivityEventHandler;

public class StopListFragment extends androidx.fragment.app.Fragment implements ListUpdatable {

    public Activity activity;
    public InvoiceStateListener listener = null;
    public StopListAdapter adapter = null;
    public ExpandableListView stopList = null;
    /**
     * Comes from the "route" argument or from updateList, and its stops list is the same object
     * the adapter holds.
     */
    public Route route = null;

    /**
     * Reset to 0 every time onCreateView builds a new view.
     */
    public int selectedIndex;

    public StopListFragment() {
        super();
        selectedIndex = 0;
    }

    @Override
    public final int getTabIndex() {
        // Tab 1 is the same number sent to onFragmentReady.
        return 1;
    }

    /**
     * A non-null dataObject must be a Route, and its stops become the adapter's stops.
     * With null, the list is only re-notified.
     */
    @Override
    public final void updateList(Object dataObject, boolean notify) {

        Log.d("vmsFragStopList","updateList");
        if (adapter != null) {
            Log.d("vmsFragStopList","updateList.cont");
            if (dataObject != null) {
                Log.d("vmsFragStopList","updateList.notifyDataSetInvalidated");
                // A non-Route object throws ClassCastException here.
                route = (Route) dataObject;

                // The adapter now holds a reference to the route's own list rather than a copy.
                adapter.stops = route.stops;
                adapter.notifyDataSetChanged();

            }
            adapter.notifyDataSetChanged();

        } else {
            Log.w("vmsFragStopList","updateList.mInvoiceListViewAdapter = NULL !!!");
        }
    }

    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);

        Log.d("vmsFragStopList", "_onAttach(context)");
        Log.d("vmsFragStopList", "_onAttach");

        this.activity = null;
        if (activity instanceof Activity) {
            this.activity = (Activity) activity;
        }

        if (this.activity != null) {
            try {

                Log.d("vmsFragStopList", "_onAttach.activity...");
                this.listener = (InvoiceStateListener) this.activity;
            } catch (ClassCastException cce) {
                Log.e("vmsFragStopList", "_onAttach.ClassCastException: " + cce.getMessage());
                throw new ClassCastException(this.activity.toString() + " must implement FragmentListeners");
            } catch (Exception e) {
                Log.e("vmsFragStopList", "_onAttach.exception: " + e.getMessage());
            }
        } else {
            Log.e("vmsFragStopList", "_onAttach.activity.null");
        }

        Log.d("vmsFragStopList", "_onAttach.exit");
        Log.d("vmsFragStopList", "_onAttach(context).exit");
    }

    /**
     * The list gets its adapter and click listeners only when route is non-null.
     * setHasOptionsMenu(true) runs in either case.
     */
    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);

        Log.d("vmsFragStopList", "initStopList");

        if (route == null) {
            Log.e("vmsFragStopList", "initStopList route IS NULL");
        } else {

            if(activity != null) {
                Context context = activity.getBaseContext();

                if (context != null) {
                    // The adapter keeps a reference to route.stops, so later changes to that list
                    // show after a notify.
                    adapter = new StopListAdapter(context, route.stops);

                    // Receives the codes 4 and 5 that StopClickListener sends through
                    // handleStopListAction.
                    ActivityEventHandler sal = new ActivityEventHandler(this);
                    adapter.listener = sal;
                }
                else Log.e("vmsFragStopList", "initInvcList.getBaseContext.null");
            } else {
                Log.e("vmsFragStopList", "initInvcList.getActivity.null");
            }

            // stopList was found in onCreateView, which runs before onViewStateRestored.
            stopList.setAdapter(adapter);
            stopList.setItemsCanFocus(false);
            stopList.setSelector(android.R.color.holo_blue_light);

            stopList.setOnItemLongClickListener(new ItemLongClickListener(1, this));

            Log.d("vmsFragStopList", "initStopList setting onGroupClick..");
            stopList.setOnGroupClickListener(new GroupClickListener(2, this));

            adapter.notifyDataSetChanged();

            Log.d("vmsFragStopList", "initStopList.exit");
        }

        // Turning on the menu is what leads to onCreateOptionsMenu and so to the ready signal.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onDetach() {
        Log.d("vmsFragStopList","onDetach");
        super.onDetach();
        // Cleared on detach, so the stored listener does not outlive the attachment.
        listener = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("vmsFragStopList","onCreateView");

        View view = inflater.inflate(R.layout.frag_stop_list, container, false);

        if (getArguments() != null) {
            // API 33 and later use the typed getParcelable overload, and older versions use the
            // untyped call with a cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                route = getArguments().getParcelable("route", Route.class);
            else
                route = (Route)getArguments().getParcelable("route");
        }

        if (route == null) {
            Log.d("vmsFragStopList","onCreateView.mRoute is null!");
        } else {
            Log.d("vmsFragStopList","onCreateView.mRoute.Stops:" + route.stops.size());
        }

        stopList = view.findViewById(R.id.stop_list);

        selectedIndex = 0;
        Log.d("vmsFragStopList","onCreateView.exit");
        return view;
    }

    /**
     * Each time the menu is created, the host, which must be an MDex, is told that tab 1 is ready.
     * InvoiceItemFragment sends its signal from onViewStateRestored instead.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Log.d("vmsFragStopList", "onCreateOptionsMenu");

        ((MDex) listener).onFragmentReady(1, null);

        Log.d("vmsFragStopList", "onCreateOptionsMenu [exit]");
    }


}
