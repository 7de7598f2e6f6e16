/*
 * Imports the two-stop route resource into MDex and walks its screens with simulated clicks: the
 * stop list, a stop's invoices, an invoice's items with a charge row opened, back again, and a
 * status change from an invoice's long-press menu. Two more tests open a stop's address row. One
 * checks the navigation intent its icon starts. The other checks that a row the list hands to
 * another stop keeps no icons or click listeners from the stop it showed before. State is shared
 * through APP: settingsManager holds the parsed route, and the menu and message dialogs are
 * reached there to pick choices.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.bluetooth.Invoice;
import app.bluetooth.InvoiceItemFragment;
import app.bluetooth.InvoiceListFragment;
import app.bluetooth.MDexUiCallback;
import app.bluetooth.PostalAddress;
import app.bluetooth.RouteParser;
import app.bluetooth.Stop;
import app.bluetooth.StopListFragment;

/** Browse a route: stops, a stop's invoices, an invoice's items, back, and a manual invoice state change. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * MDex's route import: the parse's end selects the first stop and marks the route pending,
     * which the licence dialog holds; the route is then listed as MDex does once it may.
     */
    static void listRoute(MDex mdex) throws Exception {
        listRoute(mdex, "");
    }

    /** As listRoute, with more route lines after the two stops. */
    static void listRoute(MDex mdex, String more) throws Exception {
        // The route lines are read as ASCII and more is appended after the second stop, so any
        // added lines are parsed as further stops.
        try (java.io.InputStream in = BrowseTest.class.getResourceAsStream("/app/bluetooth/route_two_stops.txt")) {
            APP.routeText = new String(in.readAllBytes(), "US-ASCII") + more;
        }
        // The parser fills APP.settingsManager, so the shared settings are reset before each
        // parse.
        APP.settingsManager.resetDefaults();
        RouteParser parser = new RouteParser();
        parser.callback = new MDexUiCallback(mdex, 13);
        // The parse runs asynchronously and reports through the callback on the main looper. The
        // looper is idled every 20 ms, up to 100 times, until routePending turns true. The loop
        // ends either way, and the list below is built regardless.
        parser.execute(null);
        for (int i = 0; i < 100 && !mdex.routePending; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("route", APP.settingsManager);
        mdex.switchFragment(mdex.stopListFragment, bundle);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void browseStopsInvoicesItemsAndBack() throws Exception {
        MDex mdex = MDexTest.launch(new Intent(Intent.ACTION_MAIN)).get();
        listRoute(mdex);

        ExpandableListView stops = ((StopListFragment) mdex.stopListFragment).stopList;
        assertTrue(MDexTest.texts(stops).matches("(?s)CORNER MARKET.*pending.*MAIN ST GROCERY.*pending.*"));
        // Long-clicking the second stop flags only that stop; the first stays unflagged.
        stops.getOnItemLongClickListener().onItemLongClick(stops, stops.getChildAt(1), 1, 1);
        assertTrue(((Stop) APP.settingsManager.stops.get(1)).flagged && !((Stop) APP.settingsManager.stops.get(0)).flagged);
        stops.performItemClick(stops.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertSame(mdex.invoiceListFragment, mdex.currentFragment);
        ExpandableListView invoices = ((InvoiceListFragment) mdex.invoiceListFragment).listView;
        assertTrue(MDexTest.texts(invoices).contains("INV1001"));

        invoices.performItemClick(invoices.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertSame(mdex.invoiceItemFragment, mdex.currentFragment);
        ExpandableListView items = ((InvoiceItemFragment) mdex.invoiceItemFragment).itemList;
        assertTrue(MDexTest.texts(items).contains("COLA 12OZ"));
        items.performItemClick(items.getChildAt(1), 1, 1); // the line with an allowance opens its charge
        ShadowLooper.idleMainLooper();
        // 2 cases of 24, 2 x 12.00 less the 1.00 allowance, and the allowance's row
        assertTrue(MDexTest.texts(items).matches("(?s).*48\n.*\n23\\.0000\n\nCREDIT\nCODE:97\n-1\\.00\n.*"));

        mdex.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertSame(mdex.invoiceListFragment, mdex.currentFragment);
        invoices = ((InvoiceListFragment) mdex.invoiceListFragment).listView;
        Invoice invoice = (Invoice) APP.settingsManager.currentStop.invoices.get(0);
        // Long-pressing the status icon puts the state menu in APP.menuDialog. Picking a state
        // then asks for confirmation in APP.messageDialog.
        invoices.getChildAt(0).findViewById(R.id.ledgerStatusIcon).performLongClick();
        AlertDialog choose = (AlertDialog) APP.menuDialog;
        choose.getListView().performItemClick(choose.getListView().getChildAt(0), 0, 0); // CLOSED
        ShadowLooper.idleMainLooper();
        assertTrue(MDexTest.clickButton(APP.messageDialog.getWindow().getDecorView(), "Ok")); // Are you sure?
        ShadowLooper.idleMainLooper();
        assertEquals(3, invoice.status);
        assertTrue(MDexTest.texts(invoices).contains("CLOSED"));
        invoice.status = 1; // SENT, as a DEX send leaves it: UNSENT or CLOSED
        invoices.getChildAt(0).findViewById(R.id.ledgerStatusIcon).performLongClick();
        choose = (AlertDialog) APP.menuDialog;
        // With the invoice SENT, the menu lists its choices differently and CLOSED is now the
        // second entry.
        choose.getListView().performItemClick(choose.getListView().getChildAt(1), 1, 1); // CLOSED
        ShadowLooper.idleMainLooper();
        assertTrue(MDexTest.clickButton(APP.messageDialog.getWindow().getDecorView(), "Ok"));
        ShadowLooper.idleMainLooper();
        assertEquals(3, invoice.status);

        mdex.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertSame(mdex.stopListFragment, mdex.currentFragment);
        // Once its invoice is closed, CORNER MARKET's row reads complete instead of pending.
        assertTrue(MDexTest.texts(((StopListFragment) mdex.stopListFragment).stopList).matches("(?s)CORNER MARKET.*complete.*MAIN ST GROCERY.*"));
    }

    @Test
    public void navigationToAStopGoesToItsStreetAndCity() throws Exception {
        MDex mdex = MDexTest.launch(new Intent(Intent.ACTION_MAIN)).get();
        listRoute(mdex);
        // An activity is registered for ACTION_VIEW with the default category and the
        // google.navigation scheme, so a navigation intent has an activity to resolve to.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Navigation");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        shadowOf(mdex.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(mdex.getPackageManager()).addIntentFilterForActivity(maps, filter);

        ExpandableListView stops = ((StopListFragment) mdex.stopListFragment).stopList;
        stops.getChildAt(0).findViewById(R.id.iconRoute).performClick(); // opens the stop's address row
        ShadowLooper.idleMainLooper();
        // The opened address row sits at child 1, right under its stop, and its call icon is the
        // one that starts navigation.
        stops.getChildAt(1).findViewById(R.id.iconCall).performClick();
        Intent navigation = shadowOf(mdex).getNextStartedActivity();
        // The street, city and the rest of the address are joined with commas, and spaces become
        // plus signs, as in 12+ELM+STREET.
        assertEquals("google.navigation:q=12+ELM+STREET,+SPRINGFIELD,+IL+62701", navigation.getDataString());
    }

    /** Opening a stop's address row reuses rows of the list: each row keeps only its own stop's icons. */
    @Test
    public void reusedStopRowsShowTheirOwnStopsIcons() throws Exception {
        MDex mdex = MDexTest.launch(new Intent(Intent.ACTION_MAIN)).get();
        // A third stop with one invoice and one product is appended to the route text; its address
        // is set by hand below.
        listRoute(mdex, "STOP 3\nCUST_NAME \"THIRD ST DELI\"\nCUST_LOCATION 0099\nCUST_DUNS 111222333\n"
                + "INVOICE INV3001\nORDER_TYPE DEBIT\nPRODUCT SKU500\nUPC 012345678905\nQTY 1\nCOST 1.00\n");
        PostalAddress first = ((Stop) APP.settingsManager.stops.get(0)).contact.address; // city SPRINGFIELD
        first.line1 = "12 ELM STREET";
        PostalAddress third = ((Stop) APP.settingsManager.stops.get(2)).contact.address;
        third.line1 = "12 ELM"; // too short for the call icon; the street gives the route icon
        third.street = "OAK AVENUE";
        third.city = "SPRINGFIELD";
        ExpandableListView stops = ((StopListFragment) mdex.stopListFragment).stopList;
        ((StopListFragment) mdex.stopListFragment).adapter.notifyDataSetChanged(); // MAIN ST GROCERY has no address: no icons
        // The rows are redrawn with the changed addresses before any of them is opened.
        ShadowLooper.idleMainLooper();
        stops.getChildAt(2).findViewById(R.id.iconRoute).performClick(); // opens THIRD ST DELI's address row
        ShadowLooper.idleMainLooper();
        // THIRD ST DELI's address row is child 3, below the three stop rows, and its call icon is
        // hidden.
        assertEquals(View.INVISIBLE, stops.getChildAt(3).findViewById(R.id.iconCall).getVisibility());
        stops.getChildAt(0).findViewById(R.id.iconRoute).performClick(); // opens CORNER MARKET's instead
        ShadowLooper.idleMainLooper();
        assertTrue(MDexTest.texts(stops).matches("(?s)CORNER MARKET.*12 ELM STREET.*MAIN ST GROCERY.*THIRD ST DELI.*"));
        // Only one address row is open at a time: THIRD ST DELI's has closed, and CORNER MARKET's
        // row at child 1 shows its call icon for the full street line.
        assertEquals(View.VISIBLE, stops.getChildAt(1).findViewById(R.id.iconCall).getVisibility());
        View row = stops.getChildAt(3); // THIRD ST DELI's, handed by the list to MAIN ST GROCERY
        ((StopListFragment) mdex.stopListFragment).adapter.getGroupView(1, false, row, stops);
        // Binding the row to a stop with no address has to drop the route listener the row still
        // carried from THIRD ST DELI.
        assertFalse(row.findViewById(R.id.iconRoute).hasOnClickListeners());
    }
}
