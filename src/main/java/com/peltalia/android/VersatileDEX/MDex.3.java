package com.peltalia.android.VersatileDEX;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.activity.result.c_2;
import androidx.fragment.app.E_2;
import androidx.fragment.app.U_2;
import f.j_2;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import app.bluetooth.Dialogs;
import app.bluetooth.ResultCallback2;
import app.bluetooth.InvoiceListFragment;
import app.bluetooth.Stop;
import app.bluetooth.InvoiceStateListener;
import app.bluetooth.EdiTools;
import app.bluetooth.BooleanCallback;
import app.bluetooth.IntHolder;
import app.bluetooth.Invoice;

/**
 * Screen that drives DEX send and receive for the current stop. It reacts to communication task
 * events and moves the stop's invoices through their states once a transfer ends.
 */
public class MDex extends j_2 implements InvoiceStateListener, E_2, BooleanCallback, ResultCallback2 {
    public static BluetoothAdapter bluetoothAdapter = null;
    public ProgressBar progressBar;
    public MenuItem aboutMenuItem = null;
    public f.C_2 bluetoothService = null;
    public InvoiceListFragment invoiceListFragment = null;
    public boolean actionPending = false;
    public boolean bypassCommEvents = false;
    public boolean awaitingPermission = false;
    public boolean r2rPending = false;
    public boolean awaitingHandshake = false;
    public boolean dataChanged = false;
    public String lastStatus = "";
    public final c_2 activationLauncher;

    /**
     * Handles an event from the DEX communication task. i selects the event (300 init, 301 end,
     * 302 maximum, 303 progress, 304 error). n is the result code or progress value, and taskKind
     * picks send or receive handling when a task ends. This touches views, so it has to run on the
     * UI thread.
     */
    public final void handleCommEvent(Object object, int i, int n, int taskKind) {
        String text3 = "";
        // A non-null event object must be a String, or the cast fails. Null becomes "".
        String obj = object != null ? (String) object : "";
        switch (i) {
            case 300:
                Log.d("vmsMDex", "handleCommListener.TASK_INIT");
                return;
            case 301:
                Log.d("vmsMDex", "handleCommListener.TASK_END(" + n + ") " + obj);
                hideProgressDlg();
                // 8 is View.GONE. The progress bar is hidden whenever a task ends, even while the
                // app is exiting.
                progressBar.setVisibility(8);
                awaitingHandshake = false;
                // While the app is exiting, only the progress UI is hidden and awaitingHandshake
                // cleared.
                if (!APP.appExiting) {
                    updateAdapterIcon();
                    awaitingHandshake = false;
                    // These are defaults for the shared alert at the end of the failure branch.
                    // Code 1 keeps this title, and code 5 keeps this body.
                    String text = "BAD COMMID";
                    String text2 = "<br>The DEX server is returning an undefined response:5<br>";
                    // taskKind 1 is a send, and every other value is handled as a receive.
                    if (taskKind == 1) {
                        awaitingPermission = false;
                        if (n == 0) {
                            Log.d("vmsMDex", "DEX_SEND - OK");
                            // Success resets the failure counters. Every failed send or receive
                            // sets licenseAttempts to 91, stores the code in screenStateA and
                            // increments screenStateB, so screenStateB counts failures since the
                            // last success.
                            APP.screenStateB = 0;
                            APP.screenStateA = 0;
                            APP.licenseAttempts = 0;
                            showDialogById(R.id.popupLading);

                            Stop stop = APP.settingsManager.stop;
                            stop.pendingCount = 1;
                            // A successful send moves statuses as follows. 0 goes to 1. 2 goes to
                            // 3 unless the invoice is closed or adjusted, in which case it returns
                            // to 1. 1 and 3 are left alone. Items are cleared only for 0 and 2.
                            for (Invoice invi : (ArrayList<Invoice>) stop.invoices) {
                                switch (invi.status) {
                                    case 0:
                                        invi.status = 1;
                                        invi.clearItems();
                                        break;
                                    case 1:
                                        Log.i("vmsMDex", "postDexSend[SENT|CLOSED].ignore");
                                        break;
                                    case 2:
                                        // statusDetail is reset first, so only an adjusted invoice
                                        // leaves this case with detail 2.
                                        invi.statusDetail = 0;
                                        invi.clearItems();
                                        if (!invi.closed && !invi.adjusted) {
                                            Log.d("vmsMDex", "postDexSend.invc:CLOSED:" + invi.name);
                                            invi.status = 3;
                                        } else {
                                            invi.status = 1;
                                            if (invi.adjusted)
                                                invi.statusDetail = 2;
                                        }
                                        break;
                                    case 3:
                                        Log.i("vmsMDex", "postDexSend[SENT|CLOSED].ignore");
                                        break;
                                    default:
                                        Log.w("vmsMDex", "postDexSend.UNHANDLED_STATUS:" + invi.status);
                                        break;
                                }
                            }
                            updateDexButton();
                            checkSpecialCase();
                        } else {
                            APP.licenseAttempts = 91;
                            APP.screenStateA = n;
                            APP.screenStateB++;
                            if (object != null) {
                                text3 = (String) object;
                            }
                            Log.e("vmsMDex", "DEX_SEND - FAILED:" + EdiTools.errorMessage(n));
                            // Codes 1, 2 and 3 raise their own alert here as well as the shared
                            // one below. Codes not listed, other than 14 and 15, get the generic
                            // "DEX SEND ERROR" title with a retry prompt.
                            if (n != 1) {
                                if (n != 2) {
                                    if (n != 3) {
                                        if (n != 5) {
                                            if (n != 7) {
                                                if (n != 19) {
                                                    if (n != 79) {
                                                        if (n == 14) {
                                                            // Only a write failure (14) closes the device store.
                                                            APP.deviceStore.close();
                                                            Log.e("vmsMDex", "onDXCommTaskEnd.ERR_WRITE_FAILED");
                                                            text = "WRITE ERROR";
                                                            text2 = "An unexpected write error occurred during DEX communications.<br><br>The connection has been closed";
                                                        } else if (n != 15) {
                                                            Log.w("vmsMDex", "onDXCommTaskEnd.SEND.default(" + n + ")");
                                                            StringBuilder sb = new StringBuilder("DEX SEND ERROR: ");
                                                            sb.append(EdiTools.errorMessage(n));
                                                            text = sb.toString();
                                                            Log.e("vmsMDex", "onDXCommTaskEnd." + text);
                                                            text2 = "<br>Retry Operation?<br>";
                                                        } else if (APP.licenseCounter > 2) {
                                                            text = "BLUETOOTH DISCONNECTED";
                                                            text2 = "Please ensure device is still functioning, and ready to connect";
                                                        } else {
                                                            text = "USB NOT READY";
                                                            text2 = "Please remove/re-insert cable, and retry again?";
                                                        }
                                                    } else {
                                                        // For 79 the event's string is appended. It is empty
                                                        // when the event carried none.
                                                        StringBuilder sb2 = new StringBuilder("UNEXPECTED BYTE RECEIVED:");
                                                        sb2.append(text3);
                                                        text = sb2.toString();
                                                        text2 = "Please remove/re-insert cable, and retry again?";
                                                    }
                                                } else {
                                                    text = "USB DEVICE NOT INITIALIZED";
                                                    text2 = "Please remove/re-insert cable, and retry again?";
                                                }
                                            } else {
                                                text = "DEX SERVER NOT RESPONDING";
                                                text2 = "<br>Check all connections<br>cables / adapters<br>";
                                            }
                                        } else {
                                            text = "UNDEFINED SVR ERROR";
                                        }
                                    } else {
                                        showAlertMsg(7, 101, "BAD OPERATION", "Wait until Receiver is ready for request, then Retry...");
                                        text = "BAD OPERATION";
                                        text2 = "Wait until Receiver is ready for request, then Retry...";
                                    }
                                } else {
                                    showAlertMsg(0, 102, "BAD REVISION LEVEL", "Unable to talk to this server");
                                    text = "BAD REVISION LEVEL";
                                    text2 = "Unable to talk to this server";
                                }
                            } else {
                                showAlertMsg(0, 102, "BAD COMMID", "Unable to talk to this server");
                                text2 = "Unable to talk to this server";
                            }
                            showAlertMsg(7, 100, text, text2);
                        }
                    } else {
                        Log.d("vmsMDex", "onDXCommTaskEnd.DEX_RECV:" + n);
                        // r2rPending is cleared on every receive result, success or not.
                        r2rPending = false;
                        if (n == 0) {
                            Log.d("vmsMDex", "DEX_RECV - OK");
                            APP.screenStateB = 0;
                            APP.screenStateA = 0;
                            APP.licenseAttempts = 0;
                            showDialogById(R.id.popupLading);
                            Log.d("vmsMDex", "postDexRecv()");
                            Stop stop = APP.settingsManager.stop;
                            stop.pendingCount = 1;
                            int detailMsg = 0;
                            int errMsg = 0;
                            boolean hasAdjustments = false;
                            boolean hasG88Only = false;
                            for (Invoice invi : (ArrayList<Invoice>) stop.invoices) {
                                if (invi.status == 1) {
                                    invi.clearItems();
                                    Stop currentStop = APP.settingsManager.stop;
                                    if (EdiTools.debugEnabled) {
                                        Log.d("vmsEDI", "dex_parse_895_data(" + invi.name + ")");
                                    }
                                    int port = currentStop.port;
                                    byte[] signature = currentStop.signature;
                                    // Stop detail flag 1 is read once per invoice and passed to
                                    // every segment parser.
                                    boolean hasDetailFlag = currentStop.details.hasFlag(1);
                                    IntHolder indexHolder = new IntHolder();
                                    indexHolder.value = -1;
                                    // The whole stored response is decoded with the platform
                                    // default charset and parsed again from its start for every
                                    // invoice in status 1. Only ST blocks whose G87 line parseG872
                                    // accepts for this invoice feed parsed data into it.
                                    String response = new String(signature);
                                    int lineNumber = 0;
                                    String nextLine = "";
                                    try {
                                        // readLine accepts \n, \r or \r\n line endings.
                                        BufferedReader stReader = new BufferedReader(new StringReader(response));
                                        String name = "";
                                        boolean bExpectG72 = false;
                                        boolean bInsideST = false;
                                        boolean bSegmentSession = false;
                                        boolean hasG87Header = false;
                                        boolean bExtrasOnly = false;
                                        boolean bAdjustments = false;
                                        detailMsg = 0;

                                        // read the response line by line until the end or an error
                                        while (true) {
                                            nextLine = stReader.readLine();
                                            if (nextLine == null) {
                                                name = "";
                                                break;
                                            }
                                            lineNumber++;
                                            // This is set only after parseG892 returned 29. The
                                            // line right after that G89 must start with G72*, else
                                            // parsing stops with 28. A matching G72 line then goes
                                            // through the normal dispatch below.
                                            if (bExpectG72) {
                                                if (!nextLine.startsWith("G72*")) {
                                                    name = "MISSING G72";
                                                    detailMsg = 28;
                                                    break;
                                                }
                                                bExpectG72 = false;
                                            }

                                            // Outside an ST block only two lines matter. ST* opens
                                            // a block and resets the per-block state, and DXE ends
                                            // parsing as if input had run out. Every other line is
                                            // skipped.
                                            if (!bInsideST) {
                                                if (nextLine.startsWith("ST*")) {
                                                    if (bSegmentSession) {
                                                        Log.w("vmsEDI", "found ST*, but bInsideLS is TRUE?");
                                                    }
                                                    indexHolder.value = -1;
                                                    bInsideST = true;
                                                    bSegmentSession = false;
                                                    hasG87Header = false;
                                                    continue;
                                                }
                                                if (nextLine.startsWith("DXE")) {
                                                    name = "";
                                                    break;
                                                }
                                                continue;
                                            }

                                            // Segment lines are parsed only after this invoice's
                                            // G87 was accepted in the current ST block. Otherwise
                                            // they fall through to the structural checks and are
                                            // skipped.
                                            if (hasG87Header) {
                                                // G72, G89 and LE count only between LS and LE. G89
                                                // is the only segment that starts the index at 0,
                                                // and every structural line resets it to -1.
                                                if (bSegmentSession) {
                                                    if (nextLine.startsWith("G72*")) {
                                                        detailMsg = EdiTools.parseG722(this, nextLine, invi, indexHolder, false, hasDetailFlag);
                                                        bAdjustments = true;
                                                        if (detailMsg != 0) {
                                                            name = "parseG72";
                                                            break;
                                                        }
                                                        continue;
                                                    }
                                                    if (nextLine.startsWith("G89*")) {
                                                        indexHolder.value = 0;
                                                        detailMsg = EdiTools.parseG892(this, port, nextLine, invi, indexHolder, hasDetailFlag);
                                                        // 29: the next line has to be a G72 segment
                                                        if (detailMsg == 29) {
                                                            Log.d("vmsEDI", "G89.bExpectG72->TRUE");
                                                            bExpectG72 = true;
                                                            detailMsg = 0;
                                                        }
                                                        bAdjustments = true;
                                                        if (detailMsg != 0) {
                                                            Log.e("vmsEDI", "dex_parse_895_data.parseG89.err");
                                                            name = "parseG89";
                                                            break;
                                                        }
                                                        continue;
                                                    }
                                                    if (nextLine.startsWith("LE*")) {
                                                        indexHolder.value = -1;
                                                        bSegmentSession = false;
                                                        continue;
                                                    }
                                                }
                                                // G88 is accepted only outside an LS block. One
                                                // inside a block yields BAD FORMAT (13).
                                                if (nextLine.startsWith("G88*")) {
                                                    Log.d("vmsEDI", "found G88*");
                                                    if (!bSegmentSession) {
                                                        EdiTools.parseG882(this, nextLine, invi, hasDetailFlag);
                                                        indexHolder.value = -1;
                                                        bExtrasOnly = true;
                                                        detailMsg = 0;
                                                        continue;
                                                    }
                                                    name = "BAD FORMAT";
                                                    detailMsg = 13;
                                                    break;
                                                }
                                                // A G72 outside an LS block passes true as the fifth
                                                // argument, while one inside LS passes false.
                                                if (nextLine.startsWith("G72*")) {
                                                    Log.d("vmsEDI", "found G72*");
                                                    detailMsg = EdiTools.parseG722(this, nextLine, invi, indexHolder, true, hasDetailFlag);
                                                    bAdjustments = true;
                                                    if (detailMsg != 0) {
                                                        name = "parseG72";
                                                        break;
                                                    }
                                                    continue;
                                                }
                                                if (nextLine.startsWith("G86*")) {
                                                    indexHolder.value = -1;
                                                    continue;
                                                }
                                                if (nextLine.startsWith("G85*")) {
                                                    // At least two fields are required, and the second
                                                    // becomes the invoice reference.
                                                    String[] parts = EdiTools.splitFields(nextLine, 42, false);
                                                    if (parts.length >= 2) {
                                                        invi.reference = parts[1];
                                                        indexHolder.value = -1;
                                                        continue;
                                                    }
                                                    name = "BAD FORMAT";
                                                    detailMsg = 13;
                                                    break;
                                                }
                                            }

                                            // SE, G87 and LS are rejected as BAD FORMAT (13) while
                                            // an LS block is still open, that is, before its LE.
                                            // Any other unrecognised line is skipped.
                                            if (nextLine.startsWith("SE*")) {
                                                // SE closes the ST block. If this invoice's G87 was
                                                // accepted in it, parsing ends here, so later ST
                                                // blocks are never read for this invoice.
                                                if (!bSegmentSession) {
                                                    indexHolder.value = -1;
                                                    bInsideST = false;
                                                    if (hasG87Header) {
                                                        name = "";
                                                        break;
                                                    }
                                                    continue;
                                                }
                                            } else if (nextLine.startsWith("G87*")) {
                                                // The invoice's extras are emptied as soon as its
                                                // G87 is accepted, before any G88 of the same block
                                                // is parsed.
                                                if (!bSegmentSession) {
                                                    hasG87Header = EdiTools.parseG872(nextLine, invi);
                                                    if (hasG87Header) {
                                                        invi.extras.clear();
                                                    }
                                                    indexHolder.value = -1;
                                                    continue;
                                                }
                                            } else if (nextLine.startsWith("LS*")) {
                                                // LS opens a segment session only after an accepted
                                                // G87. For other blocks it is skipped, so their G72,
                                                // G89 and LE lines are ignored too.
                                                if (!bSegmentSession) {
                                                    if (hasG87Header) {
                                                        indexHolder.value = -1;
                                                        bSegmentSession = true;
                                                    }
                                                    continue;
                                                }
                                            } else {
                                                continue;
                                            }
                                            name = "BAD FORMAT";
                                            detailMsg = 13;
                                            break;
                                        }

                                        // An error-free pass is then classified in this order.
                                        // Still inside ST or LS gives 13, any G72 or G89 gives 32,
                                        // G88 alone gives 33, no accepted G87 gives 30, and
                                        // anything else stays 0. Example: a block holding both a
                                        // G88 and a G72 reports 32, not 33.
                                        if (detailMsg == 0) {
                                            APP.prefs.edit().putString("dxs_last_error", "").apply();
                                            // Input that ends cleanly with ST or LS still open is
                                            // still BAD FORMAT (13), although no error stopped the
                                            // loop.
                                            if (bInsideST || bSegmentSession) {
                                                if (bInsideST) {
                                                    EdiTools.setLastError("dex_parse_895_data.BAD FORMAT - still inside ST BLOCK");
                                                }
                                                if (bSegmentSession) {
                                                    EdiTools.setLastError("dex_parse_895_data.BAD FORMAT - still inside LS BLOCK");
                                                }
                                                detailMsg = 13;
                                            } else if (bAdjustments) {
                                                detailMsg = 32;
                                            } else if (bExtrasOnly) {
                                                detailMsg = 33;
                                            } else if (!hasG87Header) {
                                                detailMsg = 30;
                                            }
                                        } else {
                                            EdiTools.setLastError("dex_parse_895_data.ERR: " + detailMsg + ", " + name + " at line:" + lineNumber);
                                        }
                                    } catch (Exception e) {
                                        EdiTools.setLastError("dex_parse_895_data.EXCEPTION at line " + lineNumber + " [" + nextLine + "] " + e.getMessage());
                                        detailMsg = 999;
                                    }
                                    // 0 means the invoice's block was found with no G72, G89 or
                                    // G88 lines, so the invoice is closed as is. 30 leaves the
                                    // invoice untouched.
                                    switch (detailMsg) {
                                        case 0:
                                            Log.d("vmsMDex", "postDexRecv.CLOSED:" + invi.name);
                                            invi.status = 3;
                                            invi.statusDetail = 0;
                                            break;
                                        case 30:
                                            Log.d("vmsMDex", "postDexRecv.ERR_PARSE_INVC_NOT_FOUND - no changes made");
                                            break;
                                        case 32:
                                            Log.d("vmsMDex", "postDexRecv.PARSE_INVC_HAS_ADJ:" + invi.name);
                                            invi.applyUpdates();
                                            invi.status = 2;
                                            invi.statusDetail = 2;
                                            hasAdjustments = true;
                                            break;
                                        case 33:
                                            Log.d("vmsMDex", "postDexRecv.PARSE_INVC_HAS_G88_ONLY:" + invi.name);
                                            // Stop detail flag 18 decides whether a G88-only
                                            // result keeps the invoice open (status 2, detail 1)
                                            // or closes it.
                                            if (APP.settingsManager.stop.details.hasFlag(18)) {
                                                invi.status = 2;
                                                invi.statusDetail = 1;
                                                hasG88Only = true;
                                            } else {
                                                invi.status = 3;
                                                invi.statusDetail = 0;
                                            }
                                            break;
                                        // Any other code, 13, 28 and 999 among them, still closes
                                        // the invoice but ends the loop below. Invoices after it
                                        // keep status 1, and the error dialog takes the place of
                                        // the usual follow-up.
                                        default:
                                            Log.e("vmsMDex", "postDexRecv.UNHANDLED_STATUS:" + detailMsg + ", " + APP.prefs.getString("dxs_last_error", ""));
                                            invi.status = 3;
                                            invi.statusDetail = 0;
                                            errMsg = detailMsg;
                                            break;
                                    }
                                    if (errMsg != 0) {
                                        break;
                                    }
                                }
                            }
                            // errMsg becomes nonzero only right before the loop is left, so
                            // detailMsg still holds the same code here.
                            if (errMsg != 0) {
                                String errorMsg = U_2.d(EdiTools.errorMessage(detailMsg), "<br>") + APP.prefs.getString("dxs_last_error", "");
                                APP.killMessage();
                                Log.d("vmsMDex", "handleError.show");
                                APP.messageDialog = Dialogs.showSimpleDialog(this, "ERROR DETECTED", errorMsg);
                            } else {
                                updateDexButton();
                                // When adjustments came back, config flag 3 takes priority over
                                // auto-accept. For G88-only results only auto-accept is checked.
                                if (hasAdjustments) {
                                    if (APP.settingsManager.config.hasFlag(3)) {
                                        openNextPendingInvoice();
                                    } else {
                                        if (APP.settingsManager.stop.details.isAutoAccept()) {
                                            autoAcceptRxAdjustments();
                                        } else {
                                            exitIfAllClosed();
                                        }
                                    }
                                } else {
                                    if (hasG88Only) {
                                        if (APP.settingsManager.stop.details.isAutoAccept()) {
                                            autoAcceptRxAdjustments();
                                        } else {
                                            exitIfAllClosed();
                                        }
                                    } else {
                                        exitIfAllClosed();
                                    }
                                }
                            }
                        } else if (n == 4) {
                            // With a permission request pending, "no messages" (4) is not counted
                            // as a failure. The counters stay unchanged and checkSpecialCase runs
                            // instead.
                            if (awaitingPermission) {
                                checkSpecialCase();
                            } else {
                                Log.d("vmsMDex", "onDXCommTaskEnd.NO MESSAGES");
                                APP.licenseAttempts = 91;
                                APP.screenStateA = n;
                                APP.screenStateB++;
                                showAlertMsg(7, 101, "NO SERVER MESSAGES", "Wait until Receiver is ready for request, then Retry...");
                            }
                        } else {
                            Log.d("vmsMDex", "DEX_RECV - FAIL");
                            if (object != null) {
                                text3 = (String) object;
                            }
                            String text4 = "DEX RECV ERROR:" + EdiTools.errorMessage(n);
                            // The event's string is added to the log and to the generic alert only
                            // when non-empty.
                            Log.d("vmsMDex", !text3.isEmpty() ? text4 + ", " + text3 : text4);
                            APP.licenseAttempts = 91;
                            APP.screenStateA = n;
                            APP.screenStateB++;
                            // Receive failures map 1, 2, 3 and 5 as sends do. Code 15 tells USB
                            // (licenseCounter 0), serial adaptor (1 or 2) and Bluetooth (above 2)
                            // apart, and 88 asks for the cable to be re-inserted.
                            if (n != 1) {
                                if (n != 2) {
                                    if (n != 3) {
                                        if (n != 5) {
                                            if (n != 15) {
                                                if (n != 88) {
                                                    String text5 = "DEX RECV ERROR [ " + n + "]";
                                                    Log.e("vmsMDex", "onDXCommTaskEnd." + text5);
                                                    String text6 = EdiTools.errorMessage(n);
                                                    showAlertMsg(7, 101, text5, U_2.d(!text3.isEmpty() ? text6 + " " + text3 : text6, "<br><br>Retry Operation?"));
                                                } else {
                                                    showAlertMsg(7, 101, " DEX RECV ERROR: " + EdiTools.errorMessage(n), "Please remove/re-insert cable, and retry again?");
                                                }
                                            } else if (APP.licenseCounter > 2) {
                                                showAlertMsg(7, 101, "BLUETOOTH NOT READY", "Please ensure device is still connected, retry?");
                                            } else {
                                                showAlertMsg(7, 101, (APP.licenseCounter == 0 ? "USB" : "SERIAL ADAPTOR") + " NOT READY", "Please remove/re-insert cable, retry?");
                                            }
                                        } else {
                                            showAlertMsg(7, 101, "UNDEFINED SVR ERROR", "<br>The DEX server is returning an undefined response:5<br>");
                                        }
                                    } else {
                                        showAlertMsg(7, 101, "BAD OPERATION", "Wait until Receiver is ready for request, then Retry...");
                                    }
                                } else {
                                    showAlertMsg(0, 102, "BAD REVISION LEVEL", "Unable to talk to this server");
                                }
                            } else {
                                showAlertMsg(0, 102, "BAD COMMID", "Unable to talk to this server");
                            }
                        }
                    }
                    return;
                } else {
                    return;
                }
            case 302:
                // 302 sets the progress maximum and 303 the current value, both taken from n.
                progressBar.setMax(n);
                return;
            case 303:
                progressBar.setProgress(n);
                return;
            case 304:
                // A task error is only logged. The progress UI stays until the 301 end event.
                Log.e("vmsMDex", "handleCommListener.TASK_ERROR:" + i + "," + n);
                return;
            default:
                return;
        }
    }

}
