/*
 * Handles long presses on two kinds of list. In mode 0 it opens the line-item editor for the
 * pressed item of the current invoice, when that invoice may still be adjusted. In any other mode
 * it flags the pressed stop of the route. The press is reported as handled in both modes.
 */
package app.bluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.EditLineitem;
import com.peltalia.android.VersatileDEX.MDex;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener
{
  /**
   * 0 = InvoiceItemFragment
   * anything else = StopListFragment
   */
  public final int mode;
  /**
   * Cast to InvoiceItemFragment in mode 0 and to StopListFragment otherwise, so it must match the
   * mode.
   */
  public final Fragment owner;

  public ItemLongClickListener(int mode, Fragment owner)
  {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
  {

    switch (mode)
    {
      case 0:

        InvoiceItemFragment fragment = (InvoiceItemFragment) owner;
        Invoice invoice = fragment.invoice;
        // Editing needs status 0 or 2 and at least one of unit, quantity or cost adjustable;
        // otherwise nothing happens.
        if ((invoice.status == 0 || invoice.status == 2) && (invoice.canAdjustUom || invoice.canAdjustQty || invoice.canAdjustCost))
        {
          InvoiceStateListener listener = fragment.listener;
          if (listener != null)
          {
            MDex dex = (MDex) listener;
            // From here on, the item, flags and name come from APP.settingsManager.currentInvoice;
            // a sequence of 9 or more shows the end-of-adjustment dialog instead of the editor.
            if (APP.settingsManager.currentInvoice.sequence < 9)
            {
              // position indexes currentInvoice.items directly, so the list rows must be in the
              // same order as that list.
              APP.settingsManager.currentItem = (LineItem) APP.settingsManager.currentInvoice.items.get(position);
              Intent intent = new Intent(dex, EditLineitem.class);
              Bundle bundle = new Bundle();
              bundle.putParcelable("item", APP.settingsManager.currentItem);
              intent.putExtra("bundle", bundle);
              intent.putExtra("ok_to_start", true);
              intent.putExtra("894", APP.settingsManager.currentInvoice.status == 0);
              // The adjustment flags pass through only for status 0 or 2; any other status sends
              // all three as false.
              if (APP.settingsManager.currentInvoice.status == 0 || APP.settingsManager.currentInvoice.status == 2)
              {
                intent.putExtra("can_adjust_qty", APP.settingsManager.currentInvoice.canAdjustQty);
                intent.putExtra("can_adjust_uom", APP.settingsManager.currentInvoice.canAdjustUom);
                intent.putExtra("can_adjust_cost", APP.settingsManager.currentInvoice.canAdjustCost);
              }
              else
              {
                intent.putExtra("can_adjust_qty", false);
                intent.putExtra("can_adjust_uom", false);
                intent.putExtra("can_adjust_cost", false);
              }
              intent.putExtra("invc_number", APP.settingsManager.currentInvoice.name);
              // The quantity, unit and formatted price are saved as they were before the editor
              // opens.
              APP.prefs.edit()
                      .putInt("org_qty", APP.settingsManager.currentItem.quantity)
                      .putString("org_uom", APP.settingsManager.currentItem.unitCode)
                      .putString("org_cost", APP.settingsManager.currentItem.formattedPrice)
                      .apply();
              dex.editLineItemLauncher.launch(intent);
            }
            else
            {
              APP.killMessage();
              APP.messageDialog = Dialogs.showSimpleDialog(dex, "END OF ADJ DUELING", "No further changes can be made to this invoice");
            }
          }
        }

        break;
      default:
        StopListFragment fragment2 = (StopListFragment) owner;
        Log.d("vmsFragStopList", "initStopList.setOnItemLongClickListener:" + position + ", id:" + id);
        // All stop flags on the route are cleared first, then only the stop at position is
        // flagged.
        fragment2.route.clearStopFlags();
        ((Stop) fragment2.route.stops.get(position)).flagged = true;

    }

    return true;
  }
}
