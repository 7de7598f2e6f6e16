/*
 * Runnable that refreshes an invoice list screen on whichever thread runs it, optionally swapping
 * in a new stop's invoices before redrawing and recomputing the action button.
 */
package app.task;

import app.bluetooth.InvoiceListAdapter;
import app.bluetooth.InvoiceListFragment;
import app.bluetooth.Stop;

/**
 * Refreshes an InvoiceListFragment (kind 2) with an optional new stop as payload.
 */
public final class DispatchTask implements Runnable {
   public final Object payload;
   public final Object target;
   public final boolean flag;
   public final int kind;

   public DispatchTask(int kind, Object target, Object payload, boolean flag) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
      this.flag = flag;
   }

   @Override
   public final void run() {
      // With only a default branch, every kind value takes this same path.
      switch (this.kind) {
      default:
         InvoiceListFragment fragment = (InvoiceListFragment) this.target;
         InvoiceListAdapter adapter = fragment.adapter;
         if (adapter != null) {
            if (this.payload != null) {
               // Sets the fragment's stop and the adapter's items together.
               adapter.items = (fragment.stop = (Stop) this.payload).invoices;
               adapter.notifyDataSetChanged();
            }

            fragment.adapter.notifyDataSetChanged();
         }

         // Runs even without an adapter; checkPending is always called before flag is consulted.
         fragment.actionButton.setEnabled(fragment.checkPending() && this.flag);
      }

   }
}
