/*
 * Handles list-row clicks, picking its behaviour by mode. Mode 0 is Bluetooth discovery, 1 the
 * splash menu, 3 line-item editing, and any other value the view-adjustments screen. In discovery,
 * a click stops discovery and then, depending on pairing state and communications mode, saves the
 * device and finishes, shows an information dialog, or shows a progress dialog and starts pairing.
 * The adjustment screens store the clicked position, then open an accept/reject dialog with code
 * 100.
 */
package app.bluetooth;

import util.AppLog;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.BthDiscovery;
import com.peltalia.android.VersatileDEX.EditLineitem;
import com.peltalia.android.VersatileDEX.Splash;
import com.peltalia.android.VersatileDEX.ViewItemAdjustments;

import androidx.appcompat.app.AppCompatActivity;

/**
 * One click listener serves four screens. mode selects the host type, so host must match mode or
 * the cast fails.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int mode;
    public final AppCompatActivity owner;

    public ItemClickListener(AppCompatActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        AppCompatActivity host = this.owner;
        switch (this.mode) {
            case 0: {
                BthDiscovery discovery = (BthDiscovery) host;
                String tag = "acmeBthDiscovery";
                // While a pairing is in progress, further clicks are ignored.
                if (discovery.bonding) {
                    return;
                }

                discovery.discoverer.setDiscovering(false);
                DiscoveredDevice item = (DiscoveredDevice) discovery.deviceAdapter.getItem(position);
                if (item == null) {
                    Log.e(tag, "lstDevices.on_click.btdevice.null");
                    return;
                }

                BluetoothDevice btdevice = item.device;
                discovery.updateUI(false);
                // duplicate is true when the clicked address equals the saved address. An empty
                // saved address never matches.
                String saved = discovery.discoverer.getSavedAddress();
                boolean duplicate = false;
                if ((!saved.isEmpty()) && (saved.equals(btdevice.getAddress()))) {
                    duplicate = true;
                }

                boolean bPaired = discovery.discoverer.isPaired(btdevice.getAddress());
                // A device already paired is saved unless it is the saved one already. On this
                // path bPaired is true, so the screen finishes with result 0.
                if (bPaired) {
                    discovery.hideProgressDialog();
                    if (duplicate) {
                        bPaired = true;
                    } else {
                        bPaired = true;
                        discovery.discoverer.saveDevice(btdevice.getName(), btdevice.getAddress(), null);
                    }

                    discovery.resultCode = bPaired ? 0 : 1;
                    discovery.finishWithResult();
                    return;
                }

                // Mode 4 skips pairing: the device is saved and the screen finishes with 0.
                if (discovery.commsMode == 4) {
                    Log.d(tag, "tryPairingDevice.bSkipPair.saveBondedInfo");
                    discovery.discoverer.saveDevice(btdevice.getName(), btdevice.getAddress(), null);
                    discovery.resultCode = 0;
                    discovery.finishWithResult();
                    return;
                }

                // Mode 5 keeps the device and shows an information dialog, whose Ok (107) pairs
                // it. It does not set bonding.
                if (discovery.commsMode == 5) {
                    discovery.device = btdevice;
                    APP.killMessage();
                    String message = "Some printers may require the user to manually press a button to confirm acceptance of a passkey during the bonding process.<br><br>" + "Please be sure to follow any specific instructions that may be required during the pairing process for this printer.";
                    APP.messageDialog = Dialogs.showCodedDialog(discovery, "PAIRING INFORMATION", message, 5, 107);
                    return;
                }

                // Other modes get a progress dialog, created once and reused. Its cancel (code
                // 106) goes to a DiscoveryEventHandler, whose onCancel clears the discoverer's
                // bonding flag. The dialog is hidden before its texts change, then shown again.
                // While the screen is finishing, no dialog shows, but pairing still starts.
                Log.d(tag, "tryPairingDevice->showProgressDlg");
                String message = "Pairing device [" + btdevice.getAddress() + "]";
                if (!discovery.finishing) {
                    if (discovery.progressDialog == null) {
                        discovery.progressDialog = new ProgressDialog(discovery);
                        discovery.progressDialog.setCancelCode(106);
                        ProgressDialog progress = discovery.progressDialog;
                        DiscoveryEventHandler handler = new DiscoveryEventHandler(discovery);
                        progress.setCancelListener(handler);
                    }

                    discovery.progressDialog.hide();
                    discovery.progressDialog.setTitleText(message);
                    discovery.progressDialog.setDetailText("please wait...");
                    discovery.progressDialog.show();
                    Log.d(tag, "showProgress.isShowing:" + discovery.progressDialog.isShowing());
                } else {
                    Log.w(tag, "showProgressDlg.EXITING.ignore");
                }

                // bonding is set before pairDevice, so clicks during pairing return early.
                // DiscoveryEventHandler clears it on its reset and end codes.
                discovery.bonding = true;
                discovery.discoverer.pairDevice(btdevice);
                return;
            }

            case 1:
                ((Splash) host).gotoPage(position + 2);
                return;

            case 3: {
                EditLineitem edit = (EditLineitem) host;
                ItemAdjustment adjustment = (ItemAdjustment) edit.adjustmentAdapter.getItem(position);
                // The row is stored before the dialog so the dialog's result (100) can find it.
                edit.selectedRow = position;
                // The preselected option is 1 when the adjustment is enabled and 0 otherwise.
                Dialogs.showSelectDialog(edit, ("Accept or Reject: " + AppLog.typeLabel(adjustment.type)), "Accept,Reject", (adjustment.enabled ? 1 : 0), 100);
                return;
            }

            default: {
                ViewItemAdjustments adjustments = (ViewItemAdjustments) host;
                // From sequence 9 on, and for locked items, no dialog opens.
                if (adjustments.invoice.sequence >= 9) {
                    return;
                }
                ItemAdjustment adjustment = (ItemAdjustment) adjustments.itemAdjustments.get(position);
                if (adjustment.locked) {
                    return;
                }
                adjustments.selectedIndex = position;
                boolean requireDialog;
                // Ordinal 1 follows canEditItems and ordinal 2 follows canEditAdjustments. Every
                // other type opens no dialog.
                switch (util.StoredEnum.ordinal(adjustment.type)) {
                    case 1:
                        requireDialog = adjustments.canEditItems;
                        break;
                    case 2:
                        requireDialog = adjustments.canEditAdjustments;
                        break;
                    default:
                        requireDialog = false;
                        break;
                }
                if (requireDialog) {
                    // lineNumber is parsed as an int, so "007" gives "7] ". A non-numeric value
                    // throws NumberFormatException.
                    String title = "" + Integer.parseInt(adjustment.lineNumber) + "] " + AppLog.typeLabel(adjustment.type);
                    Dialogs.showSelectDialog(adjustments, ("Accept or Reject: " + title), "Accept,Reject", (adjustment.enabled ? 1 : 0), 100);
                }
                return;
            }
        }
    }
}
