/*
 * Connects to a scanner data collection service and tears that connection down. The constructor
 * binds only when APP.oemType is 3, storing the application context and a new
 * IntermecServiceHolder in static ScannerService fields. This class never sets connected, reader
 * or wedge except to null in kill. enable reaches the reader only while connected is true. kill
 * releases the wedge, unregisters the reader's callback and unbinds.
 */
package app.bluetooth;

import util.AppLog;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;
import scanservice.BarcodeReader;
import scanservice.VirtualWedge;
import scanservice.DataCollectionListenerStub;
import scanservice.ScannerService;
import app.ipc.DataCollectionServiceProxy;

public final class IntermecScanService {
    public BarcodeReader reader = null;
    public VirtualWedge  wedge = null;
    /**
     * Passed to VirtualWedge.release in kill.
     */
    public boolean wedgeWasEnabled = false;
    public boolean connected = false;
    public final ScannerListener listener;

    public IntermecScanService(Context serviceActivity) {
        Log.d("acmeiScanService", "iScanService");
        this.listener = (ScannerListener) serviceActivity;
        if (APP.oemType == 3) {
        	//connect to service
            try {
            	// Context, holder and connection live in static ScannerService fields. They are
            	// shared by every instance, and kill clears them.
            	IntermecServiceHolder holder = new IntermecServiceHolder(this);
            	// This throw lands in the catch below and is logged, so a null context never makes
            	// the constructor fail.
            	if (serviceActivity == null) {
            		throw new NullPointerException("The contex cannot be null.");
            	}
            	// The application context is bound, not the activity, so the binding does not
            	// depend on the activity's lifetime.
            	Context appContext = ScannerService.context = serviceActivity.getApplicationContext();
            	ScannerService.scanner = holder;
            	// The intent names the package explicitly, since recent Android rejects implicit
            	// service intents. BIND_AUTO_CREATE starts the service if it is not running.
            	appContext.bindService(new Intent("com.intermec.datacollectionservice.DataCollectionService").setPackage("com.intermec.datacollectionservice"),
            			ScannerService.connection, Context.BIND_AUTO_CREATE);
            }
            catch (Exception exc2) {
            	AppLog.logException(exc2, new StringBuilder("cstor.connectService.exception:"), "acmeiScanService");
            }
        }
        Log.d("acmeiScanService", "cstor.exit");
    }

    /**
     * Logs an error and does nothing while connected is false. Exceptions from the reader are
     * logged, not rethrown.
     */
    public final void enable(boolean bEnable) {
        Log.d("acmeiScanService", "enable:" + bEnable);
        if(connected) {
            try {
            	reader.setEnabled(bEnable);
            }
            catch(Exception exc1) {
                Log.e("acmeiScanService", "enable.exception:" + exc1.getMessage());
                exc1.printStackTrace();
            }
        }
        else {
        	Log.e("acmeiScanService", "enable.err_not_connected");
        }
    }

    public final void kill() {
        Log.d("acmeiScanService", "kill");
        try {
            // The wedge is released with its earlier enabled state before the reader is cleaned
            // up.
            if(wedge != null) {
            	VirtualWedge.release(wedgeWasEnabled);
                wedge = null;
            }

            BarcodeReader reader = this.reader;
            if(reader != null) {
            	try {
            		// Only RemoteException is caught here. Any other failure jumps to the outer
            		// catch and skips clearing the reader's listener, owner, instanceCount and
            		// field.
            		DataCollectionListenerStub listener = (DataCollectionListenerStub) reader.listener;
            		if (listener != null) {
            			((DataCollectionServiceProxy) ScannerService.service).unregisterCallback(listener);
            		}
            	}
            	catch (RemoteException exc3) {
            		exc3.printStackTrace();
            	}
            	reader.listener = null;
            	BarcodeReader.instanceCount = 0;
            	reader.owner = null;
            	this.reader = null;
            }
        }
        catch (Exception exc1) {
            Log.e("acmeiScanService", "kill.exception." + exc1.getMessage());
            exc1.printStackTrace();
        }
        // Unbinding is outside the try, so it runs even when the cleanup above threw. It needs the
        // ScannerService.context set by the constructor; a kill before it (this instance's or
        // another's) has already unbound the shared connection and cleared it.
        if (ScannerService.context != null) {
            ScannerService.context.unbindService(ScannerService.connection);
        }
        // The static fields are cleared even if unbinding was skipped, so later code sees no
        // service or context.
        ScannerService.scanner = null;
        ScannerService.service = null;
        ScannerService.context = null;
    }
}
