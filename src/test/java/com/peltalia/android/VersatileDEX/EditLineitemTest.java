/*
 * Exercises EditLineitem, which edits one LineItem passed in a Bundle and returns it. Quantity is
 * edited on a keypad, unit from a list and price in a decimal entry. Each change that differs from
 * the current value is recorded on the item as an ItemAdjustment, with the old value in extraInfo
 * and the new one in status. On back, a changed item raises a prompt whose Ok returns 77 with the
 * item in the result's bundle. An unchanged item returns 96 with no result intent.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.ItemAdjustment;
import app.bluetooth.LineItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditLineitemTest {

    private EditLineitem open(LineItem item) {
        Bundle b = new Bundle();
        b.putParcelable("item", item);
        // All three can_adjust flags are true, so every edit dialog opens. The item travels in a
        // Bundle under "bundle", the same key the result uses for it.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EditLineitem.class)
                .putExtra("ok_to_start", true).putExtra("bundle", b).putExtra("invc_number", "INV1")
                .putExtra("894", true).putExtra("can_adjust_qty", true)
                .putExtra("can_adjust_uom", true).putExtra("can_adjust_cost", true);
        return Robolectric.buildActivity(EditLineitem.class, i).setup().get();
    }

    private static LineItem item() {
        LineItem item = new LineItem();
        item.setLineNumber(7);
        item.setUnitCode("EA");
        item.setUnitPrice("2.5");
        item.setAmount("10");
        item.shortDescription = "Widget";
        return item;
    }

    @Test
    public void quantityEditBecomesAnAdjustmentAndTheItemReturns() {
        EditLineitem screen = open(item());
        // The edit handlers are called directly with a null view instead of through a click.
        screen.editQTY(null);
        AlertDialog keypad = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) keypad.findViewById(R.id.inputTEXT)).setText("12");
        keypad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's answer is applied on the main looper, hence the idle before the view is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("12", screen.qtyView.getText().toString());

        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btDialogNeg).performClick(); // "Ok"
        ShadowLooper.idleMainLooper();

        assertEquals(77, shadowOf(screen).getResultCode());
        LineItem back = shadowOf(screen).getResultIntent().getBundleExtra("bundle").getParcelable("item");
        // Quantity becomes 12, and the one adjustment records the old 10 and the new 12 as
        // strings.
        assertEquals(12, back.quantity);
        ItemAdjustment adj = (ItemAdjustment) back.adjustments.get(0);
        assertEquals("10", adj.extraInfo);
        assertEquals("12", adj.status);
    }

    @Test
    public void unitAndPriceEditsBecomeAdjustments() {
        LineItem item = item();
        EditLineitem screen = open(item);
        screen.editUOM(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // "CA"
        screen.editCOST(null);
        AlertDialog decimal = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) decimal.findViewById(R.id.evInput)).setText("3.25");
        decimal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("CA", screen.uomView.getText().toString());
        // The price is shown with four decimals, so 3.25 becomes 3.2500, while the type 3
        // adjustment keeps the typed "3.25". The type 1 adjustment keeps the old unit EA.
        assertEquals("3.2500", screen.costView.getText().toString());
        assertEquals("EA", screen.item.findAdjustment(1).extraInfo);
        assertEquals("3.25", screen.item.findAdjustment(3).status);
    }

    @Test
    public void acceptOrRejectAnAdjustmentOpensNoEditDialog() {
        LineItem item = item();
        ItemAdjustment adj = new ItemAdjustment();
        adj.type = 2;
        adj.lineNumber = "7";
        adj.extraInfo = "8";
        adj.status = "10";
        item.adjustments.add(adj);
        EditLineitem screen = open(item);
        screen.adjustmentList.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1); // "Reject"
        ShadowLooper.idleMainLooper();
        assertEquals(8, screen.item.quantity);
        // The latest dialog is still the choice list, so accepting or rejecting opens no edit
        // dialog after it.
        assertEquals(choice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLaunchWithoutTheStartFlagOnlyCloses() {
        // Without ok_to_start the activity finishes during setup.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EditLineitem.class);
        EditLineitem screen = Robolectric.buildActivity(EditLineitem.class, i).setup().get();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSameQuantityMakesNoAdjustment() {
        EditLineitem screen = open(item());
        screen.editQTY(null);
        AlertDialog keypad = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) keypad.findViewById(R.id.inputTEXT)).setText("10");
        keypad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 10 equals the starting quantity, so no adjustment is added. Leaving then gives 96
        // straight from back, with no result intent.
        assertTrue(screen.item.adjustments.isEmpty());

        screen.onBackPressed();
        assertEquals(96, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getResultIntent());
    }
}
