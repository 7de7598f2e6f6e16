package app.task;

import java.util.Calendar;

import org.acra.startup.StartupProcessorExecutor;

import app.bluetooth.InvoiceAdapter;
import app.bluetooth.InvoiceListFragment;
import app.bluetooth.Stop;

/**
 * Runs one of three actions chosen by kind. Target and payload types depend on that kind.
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
      switch (this.kind) {
      // Kinds 0 and 1 expect a StartupProcessorExecutor target and a Calendar payload.
      case 0:
         StartupProcessorExecutor.a((StartupProcessorExecutor) this.target, (Calendar) this.payload, this.flag);
         break;
      case 1:
         StartupProcessorExecutor.b((StartupProcessorExecutor) this.target, (Calendar) this.payload, this.flag);
         break;
      default:
         InvoiceListFragment fragment = (InvoiceListFragment) this.target;
         InvoiceAdapter adapter = fragment.adapter;
         if (adapter != null) {
            // A null payload keeps the current stop and items and only refreshes the list.
            if (this.payload != null) {
               adapter.items = (fragment.stop = (Stop) this.payload).invoices;
               adapter.notifyDataSetChanged();
            }

            fragment.adapter.notifyDataSetChanged();
         }

         // Runs even when the adapter is null. The button is enabled only if every item is
         // complete and the flag is set.
         fragment.actionButton.setEnabled(fragment.checkAllComplete() && this.flag);
      }

   }
}
