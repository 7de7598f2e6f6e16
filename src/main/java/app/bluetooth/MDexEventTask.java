/*
 * A Runnable that carries one event onto the MDex screen and dispatches on mode. Modes 0 to 4
 * forward the event to handleServiceEvent, and mode 5 records or shows DX30 device info. Mode 6
 * tracks route-file parsing and finishes it. Modes 7 and 8 pass an HTTP response with status 200,
 * and any other mode uses 116. A successful parse selects the first stop and invoice, then resumes
 * the app; a failed one shows a parse error dialog.
 */
package app.bluetooth;

import android.util.Log;
import android.view.View;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.MDex;

/** Handles communication events. **/
public final class MDexEventTask implements Runnable {
    /**
     * what is the event code, arg its integer value and payload its object; mode picks the branch
     * in run().
     */
    public final int what;
    public final int arg;
    public final Object payload;
    public final MDex dex;
    public final int mode;

    /**
     * The two-argument form uses mode 4, so it forwards what with arg 0 and no payload to
     * handleServiceEvent.
     */
    public MDexEventTask(MDex dex,int what)
    { this.mode=4; this.dex=dex; this.what=what; this.arg=0; this.payload=null; }

    public MDexEventTask(MDex dex,int what,int arg,int mode)
    { this.mode=mode; this.dex=dex; this.what=what; this.arg=arg; this.payload=null; }

    public MDexEventTask(MDex dex,int what,int arg,int index,Object payload,int mode)
    { this.mode=mode; this.dex=dex; this.what=what; this.arg=arg; this.payload=payload; }

    public MDexEventTask(MDex dex,int what,int arg,Object payload,int mode)
    { this.mode=mode; this.dex=dex; this.what=what; this.arg=arg; this.payload=payload; }

    @Override
    public final void run() {
        MDex dex=this.dex; int what=this.what; Object payload=this.payload; int arg=this.arg;
        switch(mode) {
            case 0: {
                dex.handleServiceEvent(what,arg,payload);
                break;
            }
            case 1: {
                dex.handleServiceEvent(what,arg,payload);
                break;
            }
            case 2: {
                dex.handleServiceEvent(what,arg,payload);
                break;
            }
            case 3: {
                dex.handleServiceEvent(what,arg,payload);
                break;
            }
            case 4: {
                dex.handleServiceEvent(what,arg,payload);
                break;
            }
            case 5: {
                switch(what) {
                    // The dialog shows whatever 204 to 206 stored earlier. Without a dx30Info
                    // nothing is shown.
                    case 201: {
                        if (dex.dx30Info != null) {
                            String okay = "Name: " + dex.dx30Info.name;
                            okay += "<br>";
                            okay += "SN:   " + dex.dx30Info.serialNumber;
                            okay += "<br>";
                            okay += "FW:   " + dex.dx30Info.firmware;
                            okay += "<br>";
                            okay += "BAT:  " + dex.dx30Info.battery;
                            APP.killMessage();
                            APP.messageDialog=Dialogs.showButtonsDialog(dex, "DX30 INFO", okay, 0, 128, 0, 0xffffffff, 0, false);
                        }
                        break;
                    }
                    // Codes 204 to 206 need dex.dx30Info to exist already, since only 201 checks
                    // it for null. A null payload leaves the stored serial or firmware unchanged.
                    case 204: {if(payload!=null) { dex.dx30Info.serialNumber=(String)payload; } break; }
                    case 205: {if(payload!=null) { dex.dx30Info.firmware=(String)payload; } break; }
                    // The battery is taken from arg rather than payload, so it is always
                    // overwritten.
                    case 206: {dex.dx30Info.battery=arg; break; }
                }
                break;
            }
            case 6: {
                switch(what) {
                    case 300: { if(MDex.debugLogging) { Log.d("vmsMDex","handleParseEvent.TASK_INIT"); } break; }
                    // 302 sets the bar's maximum and 303 its current position, both from arg.
                    case 302: {dex.progressBar.setMax(arg); break; }
                    case 303: {dex.progressBar.setProgress(arg); break; }
                    // TASK_END: an arg of 0 means the parse passed. While the app is exiting, only
                    // the progress UI is cleared. 304 (the parser threw) ends the parse with its code.
                    case 304:
                    case 301: {
                        Log.d("vmsMDex", "handleParseEvent.TASK_END:" + arg);
                        // The handshake wait and progress UI are cleared before the exit check, so
                        // they are reset even while the app is exiting.
                        dex.awaitingHandshake =false;
                        dex.hideProgressDlg();
                        dex.progressBar.setVisibility(View.GONE);
                        if(!APP.appExiting) {
                            APP.parsingRoute=false;
                            if (arg == 0) {
                                Log.d("vmsMDex", "onPostParse.PASS");
                                // A parse that passed but produced no stops is still treated as an
                                // error.
                                if(APP.settingsManager.stops.isEmpty()) {
                                    Log.e("vmsMDex", "onPostParse.route.Stops.EMPTY!");
                                    // Every parse-error path sets licenseAttempts to 94 before
                                    // showing its dialog.
                                    APP.licenseAttempts=94;
                                    APP.killMessage();
                                    APP.messageDialog=Dialogs.showButtonsDialog(dex,"ROUTE DATA PARSE ERROR","no stops",0,102,2131230828,-1,0,false);
                                }
                                else {
                                    try {
                                        // The first stop becomes selected and flagged, then the
                                        // first invoice is selected. Any exception shows the error
                                        // and breaks out before routePending is set.
                                        Stop stop = (Stop) APP.settingsManager.stops.get(0);
                                        // A null first stop is only logged, and invoice 0 is still
                                        // selected.
                                        if(stop!=null) {
                                            APP.settingsManager.currentStop=stop;
                                            stop.flagged=true;
                                        }
                                        else { Log.w("vmsMDex","setSelectedStop.null!!!"); }
                                        MDex.selectInvoice(0);
                                    }
                                    catch(Exception ex) {
                                        Log.e("vmsMDex", "onPostParse.exception:" + ex.getMessage());
                                        String errorMessage = "exception:" + ex.getMessage();
                                        APP.licenseAttempts = 94;
                                        APP.killMessage();
                                        APP.messageDialog = Dialogs.showButtonsDialog(dex, "ROUTE DATA PARSE ERROR", errorMessage, 0, 102, 2131230828, -1, 0, false);
                                        break;
                                    }
                                    // The route is marked pending and loaded only after the
                                    // selection succeeded, and then the app resumes.
                                    dex.routePending=true;
                                    APP.settingsManager.loaded=true;
                                    dex.resumeApp();
                                }
                            }
                            else {
                                APP.licenseAttempts = 94;
                                // The message is chosen in order: the payload string if present,
                                // else the text for the code, else "parse failed" when that text
                                // is empty. For example, a null payload and an empty text give
                                // "<br>parse failed<br>".
                                String message = EdiTools.errorMessage(arg);
                                if (payload != null) { message = (String) payload; }
                                if (message.isEmpty()) { message = "parse failed"; }
                                Log.e("vmsMDex", "PARSE_FILE_ERROR:" + arg + ", " + message);
                                message = "<br>" + message + "<br>";
                                APP.killMessage();
                                APP.messageDialog = Dialogs.showButtonsDialog(dex, "ROUTE DATA PARSE ERROR", message, 0, 102, 2131230828, 0xffffff00, 0, false);
                                Log.w("vmsMDex", "onPostParse.post-dlgbox");
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // 7 and 8 both report status 200, and what and arg pass through unchanged.
            case 7: {
                dex.handleHttpResponse(payload,200,what,arg);
                break;
            }
            case 8: {
                dex.handleHttpResponse(payload,200,what,arg);
                break;
            }
            // Any mode outside 0 to 8 passes 116 as the status.
            default: {
                dex.handleHttpResponse(payload,116,what,arg);
                break;
            }
        }
    }
}
