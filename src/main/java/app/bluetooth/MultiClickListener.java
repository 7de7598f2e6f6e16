/*
 * One View.OnClickListener reused across several screens: actionId picks the action and the type
 * that target is cast to. A target of the wrong type throws ClassCastException on click. Most
 * actions call into the target screen, and actions 0 and 6 finish their activity with result code
 * 77.
 */
package app.bluetooth;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.About;
import com.peltalia.android.VersatileDEX.BthDiscovery;
import com.peltalia.android.VersatileDEX.BthScanToPair;
import com.peltalia.android.VersatileDEX.DX30Settings;
import com.peltalia.android.VersatileDEX.InsertCable;
import com.peltalia.android.VersatileDEX.MDex;
import com.peltalia.android.VersatileDEX.Splash;

public final class MultiClickListener implements View.OnClickListener {

    public final int actionId;
    public final Object target;

    public MultiClickListener(final int actionId, final Object target) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        switch (actionId) {
            case 0:
                final About about = (About) target;
                Log.d("vmsAbout", "gotoLearnMore");
                final Intent intent = new Intent();
                intent.putExtra("learn_more", true);
                // Returns result 77 with the learn_more extra set to true, then closes the About
                // screen.
                about.setResult(77, intent);
                about.finish();
                break;

            case 1:
                final BthDiscovery discovery = (BthDiscovery) target;
                // The view state advances only from 0 to 1; taps in any later state do nothing.
                if (discovery.viewState == 0) {
                    discovery.setViewState(discovery.viewState + 1);
                }
                break;

            case 2:
                final BthScanToPair scanToPair = (BthScanToPair) target;
                // Taps are ignored unless a scan is in progress.
                if (scanToPair.inProgress) {
                    scanToPair.gotoScreen(1);
                }
                break;

            case 3:
                final DX30Settings dx30Settings = (DX30Settings) target;
                // The button is disabled first, so further taps cannot call promptEnableDx30 again
                // through it until it is re-enabled.
                dx30Settings.connectButton.setEnabled(false);
                dx30Settings.promptEnableDx30();
                break;

            case 4:
                final MDex invoiceMdex = (MDex) ((InvoiceListFragment) target).listener;
                // While a handshake is awaited, a tap only shows the progress dialog again and
                // does not start a second connection attempt.
                if (!invoiceMdex.awaitingHandshake) {
                    invoiceMdex.tryConnectAndDEX();
                } else {
                    invoiceMdex.progressDialog.show();
                }
                break;

            case 5:
                final InvoiceStateListener itemListener = ((InvoiceItemFragment) target).listener;
                if (itemListener != null) {
                    final MDex mdex = (MDex) itemListener;
                    // The adjustments shown belong to the invoice stored in APP.settingsManager,
                    // not to one held by the fragment. Without such an invoice only an error is
                    // logged.
                    final Invoice currentInvoice = APP.settingsManager.currentInvoice;
                    if (currentInvoice != null) {
                        mdex.viewAdjustments(currentInvoice);
                    } else {
                        Log.e("vmsMDex", "viewRxAdjustments.currentInvc.null!");
                    }
                }
                break;

            case 6:
                final InsertCable insertCable = (InsertCable) target;
                // The code is stored on the activity before setResult, and the animation is reset
                // before the screen finishes.
                insertCable.resultCode = 77;
                insertCable.resetAnimation();
                insertCable.setResult(insertCable.resultCode);
                insertCable.finish();
                break;

            case 7:
                final NumericKeypad numericKeypad = (NumericKeypad) target;
                // The same view is passed on, so the keypad reacts to the key that was pressed.
                numericKeypad.onClick(view);
                return;

            default:
                final Splash splash = (Splash) target;
                // The page comes from a static field: a tap on page 0 moves to page 1, and a tap
                // on any other page starts activation.
                if (Splash.currentPage == 0) {
                    splash.gotoPage(1);
                } else {
                    splash.startActivation();
                }
                break;
        }
    }
}
