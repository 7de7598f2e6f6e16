/*
 * Shows the invoices of one stop in an expandable list, with a header panel of route and stop
 * details and an action button. onAttach takes the host activity as the InvoiceStateListener, and
 * onCreate makes menuPending. onCreateView reads the stop and smartDex from the arguments and
 * selects the saved invoice. onViewStateRestored builds the adapter, wires up the list and arms
 * the menu report. updateList runs a DispatchTask on the UI thread, and checkPending decides
 * whether the action button is enabled.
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
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.task.DispatchTask;
import app.ui.ActivityEventHandler;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.MDex;
import com.peltalia.android.VersatileDEX.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class InvoiceListFragment extends Fragment implements ListUpdatable
{
  /**
   * Read from the "smartDex" argument; true hides the location panel and is also passed to the
   * adapter.
   */
  public boolean smartDex = false;
  public Activity activity;
  public InvoiceStateListener listener = null;
  public ExpandableListView listView = null;
  public InvoiceListAdapter adapter = null;
  /**
   * Last result of checkPending; it keeps its old value when the stop is null.
   */
  public boolean hasPending = false;
  public AtomicBoolean menuPending = null;
  // track the current stop we show info for...
  public Stop stop = null;
  public Button actionButton;
  public boolean verbose = false;

  @Override
  public final int getTabIndex()
  {
    // Fixed tab index; the same 2 is passed to DispatchTask and to onFragmentReady to identify
    // this fragment.
    return 2;
  }

  @Override
  public final void updateList(Object object, boolean must)
  {
    if (verbose)
      Log.d("vmsFragInvcList", "updateList");

    // runOnUiThread runs the DispatchTask at once when already on the UI thread and posts it
    // otherwise; while there is no activity the update is dropped and only logged.
    if (activity != null)
      activity.runOnUiThread(new DispatchTask(2, this, object, must));
    else
      Log.e("vmsFragInvcList", "updateList.activity.null");
  }

  @Override
  public final void onAttach(Context context)
  {
    super.onAttach(context);
    // A context that is not an Activity leaves both activity and listener null, and later code
    // checks for that before using them.
    activity = context instanceof Activity ? (Activity) context : null;
    if (activity != null)
    {
      try
      {
        // The host must implement InvoiceStateListener; a failed cast is logged and rethrown, so
        // attaching to any other activity fails.
        listener = (InvoiceStateListener) activity;
      }
      catch (ClassCastException e)
      {
        Log.d("vmsFragInvcList", "_onAttach.ClassCastException: " + e.getMessage());
        throw new ClassCastException(activity.toString() + " must implement FragmentListeners");
      }
      catch (Exception e)
      {
        Log.d("vmsFragInvcList", "_onAttach.exception: " + e.getMessage());
      }
    }
    else
    {
      Log.e("vmsFragInvcList", "_onAttach.activity.null");
    }
  }

  @Override
  public final void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Created here; onCreateOptionsMenu and onViewStateRestored both dereference menuPending, so
    // they must run after this.
    menuPending = new AtomicBoolean(false);
  }

  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.mnu_dex, menu);
    // This is a one-shot report: onViewStateRestored arms it and this clears it, so repeated menu
    // inflations report the fragment only once.
    if (menuPending.get())
    {
      menuPending.set(false);
      if (listener != null)
        ((MDex) listener).onFragmentReady(2, menu);
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view;
    int index;
    Bundle args;

    // Needed for onCreateOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);

    view = inflater.inflate(R.layout.frg_invc_list, container, false);

    args = getArguments();
    if (args != null)
    {
      smartDex = args.getBoolean("smartDex", false);
      // API 33 and later use the typed getParcelable overload; earlier versions use the untyped
      // one and cast.
      if (Build.VERSION.SDK_INT >= 33)
        stop = (Stop) args.getParcelable("stop", Stop.class);
      else
        stop = (Stop) args.getParcelable("stop");
    }

    /*
     * fetch current invoice position we track from prefs
     */
    index = APP.prefs.getInt("invc_pos", 0);

    if (stop != null)
    {
      // The saved "invc_pos" value (0 when unset) picks the stop's selected invoice, and the
      // stop's debug-trace option turns on the verbose log in updateList.
      stop.selectInvoice(index);
      verbose = stop.options.isDebugTrace();
    }
    else
      Log.e("vmsFragInvcList", "onCreateView.mStop.null <-BAD NEWS");

    // smartDex hides the location panel; otherwise the panel is filled from the route info and the
    // current stop, when there is one.
    if (smartDex)
    {
      view.findViewById(R.id.rl_location_view).setVisibility(View.GONE);
    }
    else if (stop != null)
    {
      // with route and stop info...
      ((TextView) view.findViewById(R.id.w_id)).setText(APP.settingsManager.header.route);
      ((TextView) view.findViewById(R.id.w_emp)).setText(APP.settingsManager.header.name);
      ((TextView) view.findViewById(R.id.w_ord)).setText(APP.settingsManager.header.location);
      ((TextView) view.findViewById(R.id.w_del)).setText(APP.settingsManager.header.duns);
      ((TextView) view.findViewById(R.id.w_fdr)).setText(APP.settingsManager.header.commId);
      ((TextView) view.findViewById(R.id.w_designation)).setText(stop.contact.company);
      ((TextView) view.findViewById(R.id.w_name)).setText(stop.contact.name);
      ((TextView) view.findViewById(R.id.w_route_id)).setText(stop.contact.number);
      ((TextView) view.findViewById(R.id.w_route_name)).setText(stop.contact.location);
      ((TextView) view.findViewById(R.id.status_text_view)).setText(stop.dexVersionText);
    }

    // Both views are kept in fields because onViewStateRestored, which runs after this method,
    // uses them.
    listView = (ExpandableListView) view.findViewById(R.id.expandableListView1);
    actionButton = (Button) view.findViewById(R.id.action1);

    if (listener != null)
    {
      // The click handler is attached only when onAttach found a listener; otherwise tapping the
      // button does nothing.
      actionButton.setOnClickListener(new MultiClickListener(4, this));
    }

    return view;
  }

  @Override
  public final void onViewStateRestored(Bundle bundle)
  {
    super.onViewStateRestored(bundle);

    Log.d("vmsFragInvcList", "onViewStateRestored");
    if (stop != null)
    {
      if (activity != null)
      {
        Context context = activity.getBaseContext();
        if (context != null)
        {
          // The adapter is built from the activity's base context, the current stop and smartDex,
          // and it reports events through an ActivityEventHandler that wraps this fragment.
          adapter = new InvoiceListAdapter(context, stop, smartDex);
          adapter.listener = new ActivityEventHandler(this);
        }
        else
        {
          Log.e("vmsFragInvcList", "initInvcList.getBaseContext.null");
        }
      }
      else
      {
        Log.e("vmsFragInvcList", "initInvcList.getActivity.null");
      }

      listView.setAdapter(adapter);
      listView.setItemsCanFocus(false);
      listView.setOnGroupClickListener(new GroupClickListener(0, this));
      adapter.notifyDataSetChanged();
    }
    else
      Log.e("vmsFragInvcList", "initInvcList currentStop IS NULL");

    // Enabled only while checkPending finds an invoice not in status 3: statuses 3, 3, 1 enable
    // it, while all 3 or no invoices disable it.
    actionButton.setEnabled(checkPending());
    // Arms the ready report for the next menu creation in onCreateOptionsMenu.
    menuPending.set(true);
  }

  // true while any invoice of the stop is not in state 3
  public final boolean checkPending()
  {
    if (stop != null)
    {
      // Reset before each scan so the flag reflects the current invoices; the loop stops at the
      // first match.
      hasPending = false;
      for (Object item : stop.invoices)
      {
        if (((Invoice) item).status != 3)
        {
          hasPending = true;
          break;
        }
      }
    }
    // A null stop returns the stored flag unchanged.
    return hasPending;
  }

  @Override
  public final void onDetach()
  {
    super.onDetach();
    // With the listener cleared, onCreateOptionsMenu no longer reports readiness to the host.
    listener = null;
  }

}
