/*
 * Robolectric tests for ViewItemAdjustments, each started with an Invoice parcelled into the
 * Intent's bundle extra. open builds an invoice with one line item holding one adjustment and one
 * fixed charge, and takes pricing flag 4 from its argument. The tests then tap the item row,
 * answer the dialog or back out, and check the result code and the invoice sent back.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.Charge;
import app.bluetooth.ItemAdjustment;
import app.bluetooth.Invoice;
import app.bluetooth.LineItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewItemAdjustmentsTest {

    private ViewItemAdjustments open(boolean canEditItems) {
        Invoice invoice = new Invoice();
        invoice.name = "INV1";
        // Flag 4 decides the path: when set, a row tap opens a choice dialog; when clear, the tap
        // shows nothing and nothing is recorded as changed.
        invoice.pricing.setFlag(canEditItems, 4);
        LineItem item = new LineItem();
        item.setLineNumber(7);
        item.setUnitCode("EA");
        item.setUnitPrice("2");
        item.setAmount("10");
        ItemAdjustment adj = new ItemAdjustment();
        adj.type = 2;
        adj.lineNumber = "1";
        // The 8 here comes back as the item's quantity once the adjustment is rejected.
        adj.extraInfo = "8";
        adj.status = "10";
        item.adjustments.add(adj);
        invoice.items.add(item);
        Charge charge = new Charge();
        charge.setLabel("510");
        charge.calcMode = 1;
        charge.setFixedAmount(3.0);
        invoice.extras.add(charge);
        Bundle b = new Bundle();
        b.putParcelable("invoice", invoice);
        // Without ok_to_start set to true the screen only finishes, as the second test checks.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewItemAdjustments.class)
                .putExtra("ok_to_start", true).putExtra("bundle", b);
        return Robolectric.buildActivity(ViewItemAdjustments.class, i).setup().get();
    }

    @Test
    public void rejectingAStoreChangeAppliesItAndReturnsTheInvoice() {
        ViewItemAdjustments screen = open(true);
        // The charge row is expected to read CHARGE on screen even though its label was set to
        // 510.
        TextView chargeRow = screen.adjustmentList.getChildAt(0).findViewById(R.id.totalLabel);
        assertEquals("CHARGE", chargeRow.getText().toString());
        screen.itemsList.performItemClick(null, 0, 0);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 1, 1); // "Reject"
        ShadowLooper.idleMainLooper();
        // The expected 19 equals quantity 8 times unit price 2 plus the fixed charge of 3.
        assertEquals("$ 19.0000", screen.totalText.getText().toString());

        screen.onBackPressed();
        assertEquals(77, shadowOf(screen).getResultCode());
        // The invoice comes back under the same bundle and invoice keys it was sent in with.
        Invoice back = shadowOf(screen).getResultIntent().getBundleExtra("bundle").getParcelable("invoice");
        assertEquals(8, back.items.get(0).quantity);
    }

    @Test
    public void aLaunchWithoutTheStartFlagOnlyCloses() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewItemAdjustments.class);
        ViewItemAdjustments screen = Robolectric.buildActivity(ViewItemAdjustments.class, i).setup().get();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rowsCannotBeChangedWithoutTheEditFlag() {
        ViewItemAdjustments screen = open(false);
        screen.itemsList.performItemClick(null, 0, 0);
        // No dialog is expected at all, so getLatestDialog must still be null after the tap.
        assertEquals(null, ShadowDialog.getLatestDialog());
        screen.onBackPressed();
        assertEquals(96, shadowOf(screen).getResultCode());
        assertFalse(screen.changed);
    }
}
