/*
 * Routes callbacks for three different hosts through one object, and each entry point casts target
 * to its own host type. Bluetooth service events drive a BthTapToPair activity, stop-list actions
 * drive a StopListFragment, and activity results drive a Splash screen. A handler must therefore
 * be built with the host whose callbacks it will receive, or the cast throws ClassCastException.
 * The pairing path sets a result code on the activity and then shows a reset dialog, finishes, or
 * advances the step; the stop-list path opens navigation or toggles an expandable group.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.BthTapToPair;
import com.peltalia.android.VersatileDEX.MDex;
import com.peltalia.android.VersatileDEX.Splash;

import app.bluetooth.BluetoothEventListener;
import app.bluetooth.Dialogs;
import app.bluetooth.PostalAddress;
import app.bluetooth.SoundManager;
import app.bluetooth.Stop;
import app.bluetooth.StopListFragment;

import util.AppLog;

public final class ActivityEventHandler
        implements BluetoothEventListener, androidx.activity.result.ActivityResultCallback {
    /**
     * Host object; each method casts it without checking, so its runtime type must match the
     * method being called.
     */
    public final Object target;

    public ActivityEventHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onEvent(int event, int code, Object data) {
        // Events that arrive while the activity is paused or finishing are dropped before
        // resultCode is touched, so a late event cannot overwrite a code already chosen.
        BthTapToPair activity = (BthTapToPair) target;
        if (activity.paused) {
            Log.w("vmsBthTapToPair", "onServiceEvent.ACTIVITY_PAUSED.ignore");
            return;
        }
        if (activity.finishing) return;
        switch (event) {
            case 9:
                activity.resultCode = 81;
                String message = (String) data;
                // A non-empty service message is followed by two HTML breaks so the reset
                // instructions start a new paragraph; a null or empty message leaves only the
                // instructions.
                String s = message == null || message.isEmpty() ? "" : message.concat("<br><br>");
                s = AppLog.concat(s,
                        activity.smartDex ?
                                "Please close the DX30 for 5 seconds to force reset the device,"
                                        + "<br>then retry operation"
                                :
                                "Please power off/on device, then retry operation");
                SoundManager soundManager = activity.soundManager;
                if (soundManager != null && soundManager.loaded)
                    soundManager.playSound(2131689475);
                // The adapter is disabled only up to API level S; on newer versions this step is
                // skipped.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S)
                    activity.mBthAdapter.disable();
                // The dialog already shown is dismissed before the new one is stored in
                // APP.messageDialog, so only the latest stays tracked.
                APP.killMessage();
                APP.messageDialog = Dialogs.showCodedDialog(activity,
                        "RESET BLUETOOTH DEVICE", s,
                        0, 101);
                break;
            case 17:
                Log.w("vmsBthTapToPair", "handleServiceEvent.INVALID_BDA");
                // An invalid address and a failed bond show the same message, then close the
                // activity with 90, as handleBondFailed does.
                activity.resultCode = 90;
                String msg0 = activity.getString(2131755134);
                activity.runOnUiThread(() -> activity.showMessage(msg0));
                activity.finishWithResult();
                break;
            case 14:
                Log.e("vmsBthTapToPair", "handleServiceEvent.CONNECTION_MSG.BOND_FAILED");
                activity.resultCode = 90;
                String msg1 = activity.getString(2131755134);
                activity.runOnUiThread(() -> activity.showMessage(msg1));
                activity.finishWithResult();
                break;
            case 11:
            case 23:
                // nothing to do for these events
                break;
            case 12:
                // A zero result code clears any earlier failure before showStep moves the pairing
                // flow on.
                activity.resultCode = 0;
                activity.showStep();
                break;
            default:
                // Unknown events are only logged and leave resultCode as it was.
                Log.w("vmsBthTapToPair", "handleServiceEvent.CONNECTION_MSG.default:" + event);
                break;
        }
    }

    /**
     * Index is read from both fragment.route.stops and APP.settingsManager.stops, so it must be in
     * range for both lists.
     */
    public void handleStopListAction(int action, int index) {
        StopListFragment fragment = (StopListFragment) target;
        MDex mdex;
        PostalAddress addr;
        String query;
        // Both actions are ignored once the hosting activity is finishing.
        if (fragment.activity.isFinishing()) return;
        switch (action) {
            case 5:
                // Clearing first leaves the chosen stop as the only flagged one.
                fragment.route.clearStopFlags();
                ((Stop) fragment.route.stops.get(index)).flagged = true;
                mdex = (MDex) fragment.listener;
                mdex.getClass();
                addr = ((Stop) APP.settingsManager.stops.get(index)).contact.address;
                // The address line takes precedence. House number and street are used only when
                // both are present.
                if (!addr.line1.isEmpty())
                    query = AppLog.concat(new StringBuilder(), addr.line1, ",");
                else if (!addr.houseNumber.isEmpty() && !addr.street.isEmpty())
                    query = AppLog.concat(
                            new StringBuilder().append(addr.houseNumber)
                            .append("+"), addr.street, ",");
                else
                    query = "";
                // State is added only after a city, and postcode only after a state.
                if (!addr.city.isEmpty()) {
                    if (!query.isEmpty()) query = query + "+";
                    query = AppLog.concat(new StringBuilder().append(query), addr.city, ",");
                    if (!addr.state.isEmpty()) {
                        query = AppLog.concat(query, "+") + addr.state;
                        if (!addr.postcode.isEmpty())
                            query = AppLog.concat(query, "+") + addr.postcode;
                    }

                }
                // Spaces become plus signs so the query stays one URI parameter, for example "Main
                // St" becomes "Main+St".
                query = query.replace(" ", "+");
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + query));
                // Pinning the package sends the intent only to Google Maps; if that app is not
                // installed, resolveActivity returns null and nothing starts.
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(mdex.getPackageManager()) != null) {
                    try {
                        mdex.startActivity(intent);
                    } catch (Exception e) {
                        // A failure to start navigation is logged and not rethrown, so the list
                        // stays usable.
                        AppLog.logException(e, new StringBuilder("mapSelected.Exception:"), "vmsMDex");
                    }
                }
                break;
            case 4:
                Log.d("vmsFragStopList", "toggleGroup");
                // A different group that is still open is collapsed, so toggling one stop does not
                // leave another expanded.
                if (index != fragment.selectedIndex && fragment.stopList
                        .isGroupExpanded(fragment.selectedIndex))
                    fragment.stopList.collapseGroup(fragment.selectedIndex);
                fragment.route.clearStopFlags();
                ((Stop) fragment.route.stops.get(index)).flagged = true;
                if (fragment.stopList.isGroupExpanded(index)) {
                    fragment.stopList.collapseGroup(index);
                } else {
                    fragment.stopList.expandGroup(index);
                    // When the expanded group is at or past the last visible row, the list scrolls
                    // to bring its head into view.
                    if (index >= fragment.stopList.getLastVisiblePosition())
                        fragment.stopList.setSelection(index); // jump to expanded head
                }
                // The index is recorded whether the group was expanded or collapsed, so the next
                // toggle knows which group to collapse.
                fragment.selectedIndex = index;
                Log.d("vmsFragStopList", "toggleGroup [exit]");
        }
    }

    @Override
    public void onActivityResult(Object result) {
        Splash activity = (Splash) target;
        // Result 77 is passed on with an "activated" extra and closes the splash; any other result
        // returns to the page saved in prefs under "page", defaulting to 0.
        if (((androidx.activity.result.ActivityResult) result).getResultCode() == 77) {
            Intent intent = new Intent();
            intent.putExtra("activated", true);
            activity.setResult(77, intent);
            activity.finish();
        } else {
            Log.w("vmsSplash", "onActivityResult.ACTIVATE_LICENSE.NO");
            activity.gotoPage(APP.prefs.getInt("page", 0));
        }
    }
}
