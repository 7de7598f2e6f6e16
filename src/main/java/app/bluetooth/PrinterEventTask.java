/*
 * Runs a print-job event on the MDex screen, using mode as the event code. 100 only logs, 101
 * marks the job complete and shows a short toast, and 102 shows the error text. Both end events
 * hide the progress dialog and clear configPending, and other codes do nothing.
 */
package app.bluetooth;

import android.util.Log;
import android.widget.Toast;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.MDex;

/** Receives events from the print job. **/
public final class PrinterEventTask implements Runnable {
    public final int mode;
    public final MDex dex;
    public final Object obj;

    public PrinterEventTask(MDex dex,int mode,String obj)
    { this.mode=mode; this.dex=dex; this.obj=obj; }

    @Override
    public final void run() {
        MDex dex=this.dex;
        String errorMessage;
        switch(mode) {
            case 100: {
                Log.d("vmsMDex", "handlePrinter.TASK_INIT");
                break;
            }
            case 101: {
                Log.d("vmsMDex", "handlePrinter.TASK_END");
                dex.hideProgressDlg();
                dex.configPending =false;
                // print_complete is saved only on success, never on the error path.
                APP.prefs.edit().putBoolean("print_complete",true).apply();
                Toast toast = Toast.makeText(dex,"Printjob complete",Toast.LENGTH_SHORT);
                toast.show();
                break;
            }
            case 102: {
                // Falls back to "?" when no message came with the error.
                errorMessage="?";
                dex.hideProgressDlg();
                if(obj!=null)
                { errorMessage=(String)obj; }
                dex.configPending =false;
                Dialogs.showSimpleDialog(dex,"PRINTER ERROR",errorMessage);
                break;
            }
        }
    }
}
