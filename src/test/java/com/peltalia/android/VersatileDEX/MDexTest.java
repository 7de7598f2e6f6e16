/*
 * Launches the main screen as the app starts on a device with no licence key stored, and checks
 * what the licence gate lets through. launch reports every sound as loaded, which is what starts
 * the app, then idles the looper so the licence dialog is up before a test looks at it. Tests read
 * dialogs through texts, which gathers the text of every TextView below a view. They press buttons
 * through clickButton, which finds a shown button by its label. Both walk the view tree depth
 * first.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import app.bluetooth.EdiTools;
import app.bluetooth.MDexUiCallback;
import app.bluetooth.SoundManager;
import app.bluetooth.StopListFragment;

/** The main screen as the app starts it, behind the licence check (no key is stored). */
@RunWith(RobolectricTestRunner.class)
public class MDexTest {

    /**
     * A two-line route handed over as the SEND intent's text.
     */
    static final String ROUTE = "HDR*ROUTE1\nSTOP*1\n";

    /** Launches MDex; the sound pool's loads complete as on a device, which starts the app. */
    static ActivityController<MDex> launch(Intent intent) {
        // Naming the component ties the intent to MDex, as the launcher's intent would.
        intent.setClassName("com.peltalia.android.VersatileDEX", MDex.class.getName());
        ActivityController<MDex> controller = Robolectric.buildActivity(MDex.class, intent).setup();
        MDex mdex = controller.get();
        SoundManager sounds = mdex.soundManager;
        // Each id the sound manager loaded must be reported before the app starts; idling then
        // runs the start this posts.
        for (int id : sounds.soundIds) {
            shadowOf(sounds.pool).notifyResourceLoaded(id, true);
        }
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Buttons are TextViews, so their labels are gathered too; unlike clickButton, hidden
        // views are not skipped.
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void startShowsLicenceStateAndOkOpensActivation() {
        ActivityController<MDex> controller = launch(new Intent(Intent.ACTION_MAIN));
        MDex mdex = controller.get();
        assertTrue(mdex.appStarted);
        // 41 is the licence state expected when no key is stored; the finished broadcast further
        // down carries the same value.
        assertEquals(41, APP.licenseState);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("LICENSE NOT ACTIVE"));
        // Labels are matched ignoring case, so "Ok" also finds a button labelled OK.
        assertTrue(clickButton(dialog.getWindow().getDecorView(), "Ok"));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(mdex).getNextStartedActivity();
        assertEquals(Activation.class.getName(), started.getComponent().getClassName());
        // back from Activation without a licence: the licence state is shown again
        controller.pause();
        shadowOf(mdex).receiveResult(started, Activity.RESULT_CANCELED, null);
        controller.resume();
        ShadowLooper.idleMainLooper();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        assertTrue(texts(again.getWindow().getDecorView()).contains("LICENSE NOT ACTIVE"));
    }

    @Test
    public void routeBySendWaitsBehindLicence() {
        MDex mdex = launch(new Intent(Intent.ACTION_SEND).setType("text/dex_route_data").putExtra(Intent.EXTRA_TEXT, ROUTE)).get();
        // The route text is stored as sent, yet parsing waits: no fragment is shown and no stops
        // are loaded.
        assertEquals(ROUTE, APP.routeText);
        // the route is kept for parsing, but nothing is parsed or listed without a licence
        assertTrue(mdex.routeParsePending);
        assertNull(mdex.currentFragment);
        assertTrue(APP.settingsManager.stops.isEmpty());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("LICENSE NOT ACTIVE"));
    }

    @Test
    public void cancelAtLicenceExitsWithFinishedBroadcast() {
        ActivityController<MDex> controller = launch(new Intent(Intent.ACTION_MAIN));
        MDex mdex = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickButton(dialog.getWindow().getDecorView(), "Cancel");
        ShadowLooper.idleMainLooper();
        // Cancel finishes the screen; the finished broadcast is read after destroy as the last one
        // sent, and must carry licence state 41 and status 92.
        assertTrue(mdex.isFinishing());
        controller.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent finished = sent.get(sent.size() - 1);
        assertEquals("com.peltalia.android.VersatileDEX.ACTION_DEX_FINISHED", finished.getAction());
        assertEquals(41, finished.getIntExtra("lic_status", 0));
        assertEquals(92, finished.getIntExtra("status", 0));
    }

    @Test
    public void routeParseErrorShowsItsCodeText() {
        MDex mdex = launch(new Intent(Intent.ACTION_MAIN)).get();
        // what RouteParser reports when a route stops at a bad line without its own message
        new MDexUiCallback(mdex, 13).onResult(301, 26, null);
        ShadowLooper.idleMainLooper();
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("ROUTE DATA PARSE ERROR") && shown.contains(EdiTools.errorMessage(26)));
        assertEquals(94, APP.licenseAttempts);
    }

    @Test
    public void aboutPopupOnTheInvoiceListOpensEachScreen() throws Exception {
        MDex mdex = launch(new Intent(Intent.ACTION_MAIN)).get();
        openInvoiceList(mdex);
        // items and screens are parallel arrays: item i must start the screen at index i.
        int[] items = {R.id.openCommSettings, R.id.openGpsSettings, R.id.openPrinterSettings, R.id.printSelected, R.id.menuAbout};
        Class<?>[] screens = {DexCommSettings.class, DexUserSettings.class, PrinterSetup.class, PrinterSetup.class, About.class};
        for (int i = 0; i < items.length; i++) {
            // Robolectric only records started screens, so MDex stays in front and the same menu
            // view is found and tapped again each round.
            View about = mdex.findViewById(R.id.menuitem_about_mdex);
            assertTrue(about.isShown());
            LicenceTest.tap(mdex, about);
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            assertTrue(popup.getMenu().findItem(items[i]).isVisible());
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
            ShadowLooper.idleMainLooper();
            // With no printer saved, printing first shows an error whose Ok opens printer setup,
            // so both printing and printer settings end at PrinterSetup.
            if (items[i] == R.id.printSelected) { // no printer yet: Ok sets one up
                Dialog noPrinter = ShadowDialog.getLatestDialog();
                assertTrue(texts(noPrinter.getWindow().getDecorView()).contains("PRINTER ERROR"));
                noPrinter.findViewById(R.id.btDialogNeg).performClick();
                ShadowLooper.idleMainLooper();
            }
            // This takes the oldest recorded start, so each item must start its screen within its
            // own round.
            assertEquals(screens[i].getName(), shadowOf(mdex).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The listed route's first stop opened: its invoice list brings the main menu. */
    static void openInvoiceList(MDex mdex) throws Exception {
        BrowseTest.listRoute(mdex);
        ExpandableListView stops = ((StopListFragment) mdex.stopListFragment).stopList;
        // Clicks the first group row, at position 0 with id 0.
        stops.performItemClick(stops.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
    }

    static boolean clickButton(View view, String label) {
        // Only a shown Button whose text matches counts; the first one in depth-first order is
        // clicked, and that ends the search.
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(label) && view.isShown()) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickButton(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        // No matching shown button anywhere below view.
        return false;
    }
}
