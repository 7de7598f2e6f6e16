/*
 * Runs licence requests from the Activation, Splash and MDex screens against LicenceServerStandIn,
 * which is given its reply line per test and records every query it receives. Requests finish off
 * the main thread, so waitFor polls a condition while idling the main looper until the reply has
 * been handled. Tests then check the query sent, the dialog text read through text(), and what is
 * left under LIC in APP.prefs. touch and tap feed MotionEvents through the activity, so gestures
 * reach views as input from the system would.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Licence jobs run from their screens against a licence-server stand-in that always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * Stays null in tests that send no request, which is why tearDown checks before closing it.
     */
    LicenceServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    /** Lets the request thread reach the stand-in and its answer come back to the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds of 10 ms, about 10 seconds. Each round idles the main looper so
        // callbacks posted from the request thread run, and the final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Joins title and message as "TITLE: message", so one contains or startsWith check can match
     * either part.
     */
    static String text(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.tvMsg)).getText();
    }

    Activation activationScreen() {
        return Robolectric.buildActivity(Activation.class, new Intent(RuntimeEnvironment.getApplication(), Activation.class)
                .putExtra("ok_to_start", true)).setup().get();
    }

    @Test
    public void refusedActivationIsShownAndEntriesSaved() throws Exception {
        // The asserts show that reply code 31010 is shown with the screen's own wording, License
        // pool is exhausted.
        server = new LicenceServerStandIn("31010,no license available");
        Activation screen = activationScreen();
        screen.serialEdit.setText("ACCOUNT1");
        // A full 16-character key; shortFieldIsCaught shows that 15 characters keep the button
        // disabled.
        screen.keyEdit.setText("0123456789ABCDEF");
        screen.checkEdit.setText("123");
        // performClick returns true because the button has a listener. It opens APP.menuDialog,
        // whose first item starts the request.
        assertTrue(screen.activateButton.performClick());
        APP.menuDialog.getListView().performItemClick(null, 0, 0); // Activate Now
        // bActInProgress goes false once the reply has been handled on the main thread.
        waitFor(() -> !screen.bActInProgress);
        // The query is form-encoded, so each comma appears as %2C. The fields are request type 1,
        // the typed serial, a value the screen adds, the key, the check code and a trailing N.
        assertEquals("reg=1%2CACCOUNT1%2C5a1e0c3b9d2f7e41%2C0123456789ABCDEF%2C123%2CN", server.queries.get(0));
        assertTrue(text(APP.messageDialog), text(APP.messageDialog).contains("License pool is exhausted"));
        APP.messageDialog.cancel();
        screen.onBackPressed(); // the typed entries are kept: Ok on "SAVE CHANGES"
        shadowOf(Looper.getMainLooper()).idle();
        // btDialogNeg is Ok on the save prompt, and idling lets the save and finish run.
        APP.messageDialog.findViewById(R.id.btDialogNeg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // saved and left (77); no licence was stored, so MDex's own check still refuses
        assertEquals(77, shadowOf(screen).getResultCode());
        assertEquals("", APP.prefs.getString("LIC", ""));
    }

    @Test
    public void shortFieldIsCaught() {
        // Cleared so the final assert can show that no menu was opened.
        APP.menuDialog = null;
        Activation screen = activationScreen();
        screen.serialEdit.setText("ACCOUNT1");
        screen.keyEdit.setText("0123456789ABCDE"); // 15 of 16
        screen.checkEdit.setText("123");
        assertFalse(screen.activateButton.isEnabled());
        // Scanned data with a 2-character check code leaves the input invalid, even though the key
        // is now full length.
        screen.processScannedData("ACCOUNT1,0123456789ABCDEF,12");
        assertFalse(screen.isInputValid());
        assertEquals(null, APP.menuDialog);
    }

    /** A finger moving from (x0, y) to (x1, y) on the screen, given to the activity as the system does. */
    static void touch(Activity screen, float x0, float x1, float y) {
        // All events share the down time t. Four MOVE steps split the distance evenly, so 300 to
        // 20 passes 230, 160, 90 and 20, and UP lands at x1 50 ms after the down.
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 4; i++)
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity screen, View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // A tap is a touch that starts and ends at the view's centre, in window coordinates.
        touch(screen, xy[0] + view.getWidth() / 2f, xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f);
    }

    @Test
    public void introPagesStepThroughToActivation() {
        // Page 0 starts the intro on its first page. Splash.currentPage is static, so the assert
        // reads the class field.
        Splash splash = Robolectric.buildActivity(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                .putExtra("ok_to_start", true).putExtra("page", 0)).setup().get();
        tap(splash, splash.nextButton); // "Get started"
        assertEquals(1, Splash.currentPage);
        splash.featureList.performItemClick(null, 1, 1);
        assertEquals("G89 Dueling Supported", splash.slideTitle.getText().toString());
        touch(splash, 300, 20, 200); // swipe left past the last slide
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Activation.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ok_to_start", false));
        assertEquals(null, shadowOf(splash).getNextStartedActivity()); // once
        // Feeding 77 back as Activation's result makes Splash pass 77 on, with activated set in
        // its result intent.
        shadowOf(splash).receiveResult(next, 77, null); // activated
        assertEquals(77, shadowOf(splash).getResultCode());
        assertTrue(shadowOf(splash).getResultIntent().getBooleanExtra("activated", false));
    }

    @Test
    public void refusedRefreshDropsTheStoredLicence() throws Exception {
        server = new LicenceServerStandIn("31029,record not found");
        // activated for account ACCOUNT1 (the activation entry), but the stored licence holds no valid key
        APP.prefs.edit().putString("vls_stage", "ACCOUNT1").putString("LIC", "0,NOKEY").commit();
        MDex mdex = MDexTest.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(43, APP.licenseState);
        // tryRefreshLicense(false) returns true here and leaves licenseRequestPending set until
        // the reply has been handled.
        assertTrue(mdex.tryRefreshLicense(false));
        waitFor(() -> !mdex.licenseRequestPending);
        // Only the prefix is checked: request type 1, the account from vls_stage, and the same
        // third field as in the activation query.
        assertTrue(server.queries.get(0).startsWith("reg=1%2CACCOUNT1%2C5a1e0c3b9d2f7e41%2C"));
        // A 31029 refusal on refresh sets LIC to an empty string rather than removing it, so a
        // null default still reads "".
        assertEquals("", APP.prefs.getString("LIC", null));
        assertTrue(text(mdex.alertDialog).contains("record not found"));
    }

    @Test
    public void unavailableLicenceOnRefreshStaysShown() throws Exception {
        server = new LicenceServerStandIn("31010,no license available");
        APP.prefs.edit().putString("vls_stage", "ACCOUNT1").commit(); // activation entry, no licence
        MDex mdex = MDexTest.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(41, APP.licenseState);
        // Opens the invoice list, where the DEX item is visible.
        MDexTest.openInvoiceList(mdex);
        assertTrue(mdex.dexMenuItem.isVisible()); // DEX, in the action bar's overflow at this width
        assertTrue(shadowOf(mdex).clickMenuItem(R.id.menuitem_dex));
        APP.menuDialog.getListView().performItemClick(null, 0, 0); // Refresh Client License
        waitFor(() -> !mdex.licenseRequestPending);
        assertTrue(mdex.alertDialog.isShowing());
        // The failed refresh is shown under LICENSE REFRESH FAILED, with the screen's wording for
        // 31010, License unavailable.
        assertTrue(text(mdex.alertDialog).startsWith("LICENSE REFRESH FAILED"));
        assertTrue(text(mdex.alertDialog).contains("License unavailable"));
        mdex.alertDialog.cancel(); // closed: the gate again
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(mdex.alertDialog).startsWith("LICENSE NOT ACTIVE"));
    }

    @Test
    public void refusedUnregisterKeepsTheLicence() throws Exception {
        server = new LicenceServerStandIn("31029,record not found");
        APP.prefs.edit().putString("vls_stage", "ACCOUNT1").putString("LIC", "0,NOKEY").commit();
        MDex mdex = MDexTest.launch(new Intent(Intent.ACTION_MAIN)).get();
        // promptRemoveLicense first asks for a password on a keypad dialog. Each digit is entered
        // by clicking the button whose resource id is bt followed by that digit.
        mdex.promptRemoveLicense();
        AlertDialog keypad = APP.messageDialog; // the access password: today's MMDD
        for (char c : new java.text.SimpleDateFormat("MMdd").format(new java.util.Date()).toCharArray())
            keypad.findViewById(mdex.getResources().getIdentifier("bt" + c, "id", mdex.getPackageName())).performClick();
        keypad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the password comes a REMOVE CLIENT LICENSE confirmation, and its Ok sends the
        // request.
        assertTrue(text(APP.messageDialog).startsWith("REMOVE CLIENT LICENSE"));
        APP.messageDialog.findViewById(R.id.btDialogNeg).performClick(); // Ok
        // APP.screenStateA holds the reply code 31029 once the unregister answer has been handled.
        waitFor(() -> APP.screenStateA == 31029);
        // Unregister is request type 6 and carries only the account and the third field.
        assertEquals("reg=6%2CACCOUNT1%2C5a1e0c3b9d2f7e41", server.queries.get(0));
        // Unlike the refused refresh, this refusal leaves LIC unchanged, and MDex shows LICENSE
        // INVALID.
        assertEquals("0,NOKEY", APP.prefs.getString("LIC", null));
        assertTrue(text(mdex.alertDialog).startsWith("LICENSE INVALID"));
    }

    @Test
    public void learnMoreInAboutOpensTheIntroPages() {
        ActivityController<MDex> controller = MDexTest.launch(new Intent(Intent.ACTION_MAIN));
        MDex mdex = controller.get();
        mdex.openAbout();
        // The About intent is kept so that a result can be delivered for it.
        Intent about = shadowOf(mdex).getNextStartedActivity();
        // pause() and resume() around receiveResult make MDex handle the result as it would when
        // coming back. The learn_more flag then makes it start Splash with ok_to_start.
        controller.pause();
        shadowOf(mdex).receiveResult(about, 77, new Intent().putExtra("learn_more", true));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent splash = shadowOf(mdex).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("ok_to_start", false));
    }
}
