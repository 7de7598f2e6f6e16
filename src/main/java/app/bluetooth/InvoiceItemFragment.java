/*
 * Shows one invoice's line items in an expandable list, with a title, a cash total, an item count,
 * an amount and a tax row. onAttach takes the hosting activity as the InvoiceStateListener.
 * onCreateView reads "smartDex" and "invoice" from the arguments, finds the views and decides
 * whether the action button is shown. onViewStateRestored then calls initItemList to build the
 * adapter and fill the summary rows, and tells the host that tab 3 is ready. Later, updateList can
 * swap in another invoice's items.
 */
package app.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.peltalia.android.VersatileDEX.MDex;
import com.peltalia.android.VersatileDEX.R;

import java.util.Locale;

public class InvoiceItemFragment extends androidx.fragment.app.Fragment implements ListUpdatable {

    public Activity activity;
    public InvoiceStateListener listener;

    public TextView titleView, cashTotalView, itemCountView, amountView, taxView;
    public ItemListAdapter adapter;
    public ExpandableListView itemList;
    public Button actionButton;

    public Invoice invoice;
    /**
     * Passed to ItemListAdapter when the adapter is built, and read from the "smartDex" argument.
     */
    public boolean smartDexEnabled;

    public InvoiceItemFragment() {
        super();
        invoice = null;
        itemList = null;
        adapter = null;
        listener = null;
        smartDexEnabled = false;
    }

    /**
     * Needs invoice and the views from onCreateView. Without an invoice it returns before touching
     * any view.
     */
    private void initItemList() {

        if (invoice == null) {
            Log.e("vmsFragItemList", "initItemList currentStop IS NULL");
            return;
        }

        // If there is no activity or no base context, no new adapter is set, but the listeners and
        // summary rows are still filled.
        if(activity != null) {
            Context context = activity.getBaseContext();
            if (context != null) {
                // The adapter gets the invoice's items list and status as they are at this moment.
                adapter = new ItemListAdapter(context, invoice.items, invoice.status, smartDexEnabled);
                itemList.setAdapter(adapter);
            }
            else Log.e("vmsFragItemList", "initInvcList.getBaseContext.null");
        }

        itemList.setItemsCanFocus(false);

        itemList.setOnGroupClickListener(new GroupClickListener(1, this));
        itemList.setOnItemLongClickListener(new ItemLongClickListener(0, this));

        // invoice.name becomes the title text.
        titleView.setText(invoice.name);

        //  Cash total row
        String cash = "";
        int cashQ = 0;
        // Sums quantity over the items whose unitCode is "CA", so two CA items with quantities 3
        // and 2 show "5".
        for(LineItem vi: invoice.items) {
            if(vi.unitCode.equals("CA"))
                cashQ+=vi.quantity;
        }
        cash = ""+cashQ;
        cashTotalView.setText(cash);

        //  Item count row (excl. LB)
        String items = "";
        int itemQ = 0;
        // Items coded "LB" are skipped, and a non-positive quantity adds nothing. Otherwise
        // packSize multiplies the quantity when it is positive, and packCount multiplies it again
        // only when packSize is also positive. Quantity 2, packSize 6 and packCount 4 add 48,
        // while packSize 0 adds just 2.
        for(LineItem vi : invoice.items) {
            if(!vi.unitCode.equals("LB"))
            itemQ += (vi.quantity > 0 ?
                    (vi.packSize > 0 ?
                     (vi.packCount > 0 ? vi.quantity*vi.packSize*vi.packCount :
                      vi.quantity*vi.packSize) :
                     vi.quantity) :
                    0);
        }
        items = ""+itemQ;
        itemCountView.setText(items);

        // Total amount row
        String amountText = String.format(Locale.US, "$ %.2f", invoice.total());
        amountView.setText(amountText);

        // Tax row (if nonzero tax amount)
        if(invoice.computeTotal().doubleValue() != 0) {
            String taxText = String.format(Locale.US, "$ %.2f", invoice.computeTotal());
            taxView.setText(taxText);
        } else {
            taxView.setText("");
        }
    }

    @Override
    public final int getTabIndex() {
        // Tab 3 is the same number passed to onFragmentReady.
        return 3;
    }

    @Override
    public final void updateList(Object dataContainer, boolean recursive) {
        //rebuilds list views
        if (adapter != null) {
            // A non-null dataContainer must be an Invoice, or the cast throws. Only the adapter's
            // items change here, and the title and summary rows keep the values set by
            // initItemList.
            if (dataContainer != null) {
                invoice = (Invoice) dataContainer;
                adapter.items = invoice.items;
                adapter.notifyDataSetChanged();
            }
            // Runs in both cases, so a null dataContainer just redraws the current items.
            adapter.notifyDataSetChanged();
        } else {
            Log.w("vmsFragItemList","updateList.mInvoiceListViewAdapter is null");
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // Reset first, so a context that is not an Activity leaves activity null.
        this.activity = null;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }

        if (this.activity != null) {
            try {
                // A failed cast is rethrown with the activity's name in the message, while any
                // other exception is only logged.
                this.listener = (InvoiceStateListener) this.activity;
            } catch (ClassCastException cce) {
                Log.d("vmsFragItemList", "_onAttach.ClassCastException: " + cce.getMessage());
                throw new ClassCastException(activity.toString() + " must implement FragmentListeners");
            } catch (Exception e) {
                Log.d("vmsFragItemList", "_onAttach.exception: " + e.getMessage());
            }
        } else {
            Log.e("vmsFragItemList", "_onAttach.activity.null");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so that a later onViewStateRestored skips the onFragmentReady call.
        this.listener = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reads the "smartDex" and "invoice" entries only when there are arguments.
        if (getArguments() != null) {
            // getBoolean yields false when the key is missing.
            smartDexEnabled = getArguments().getBoolean("smartDex");
            invoice = (Invoice)getArguments().getParcelable("invoice");
        }

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.frag_item_list, container, false);
        if (v != null ) {
            itemList = v.findViewById(R.id.item_list);
            titleView = v.findViewById(R.id.txtItemList);
            cashTotalView = v.findViewById(R.id.txtCashTotal);
            itemCountView = v.findViewById(R.id.txtItemCount);
            amountView = v.findViewById(R.id.txtItemListTotal);
            taxView = v.findViewById(R.id.txtItemListTax);

            actionButton = v.findViewById(R.id.btn_action);
            actionButton.setOnClickListener(new MultiClickListener(5, this));

            // invoice must be non-null here, because status is read without a check.
            int status = invoice.status;
            // The button shows only for status 0 or 2 when the invoice has items. Any other status
            // hides it.
            boolean enabled = (status == 0 || status == 2);
            if(enabled)
                enabled = invoice.hasItems();

            actionButton.setVisibility(enabled ? View.VISIBLE : View.GONE);

        }
        return v;
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // initItemList uses itemList and the text views found in onCreateView.
        initItemList();

        setHasOptionsMenu(false);

        // The listener is cast to MDex, so the host must be an MDex as well as an
        // InvoiceStateListener.
        if (listener != null)
            ((MDex) listener).onFragmentReady(3, null);
    }
}
