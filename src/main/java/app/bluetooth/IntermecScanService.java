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

/**
 * Binds to the Intermec data collection service only when APP.oemType is 3. Otherwise connected
 * stays false and enable only logs.
 */
public final class IntermecScanService {
    public BarcodeReader scanner = null;
    public VirtualWedge  connection = null;
    public boolean bound        = false;
    public boolean connected = false;
    public final ScanService service;

    public IntermecScanService(Context serviceActivity) {
        Log.d("acmeiScanService", "iScanService");
        this.service = (ScanService) serviceActivity;
        if (APP.oemType == 3) {
        	//connect to service
            try {
            	// Context, callback and connection live in static ScannerService fields. They are
            	// shared by every instance, and kill clears them.
            	ContentInfoAdapter callback = new ContentInfoAdapter(this);
            	if (serviceActivity == null) {
            		throw new NullPointerException("The contex cannot be null.");
            	}
            	// The application context keeps the binding independent of the activity's
            	// lifetime.
            	Context appContext = ScannerService.context = serviceActivity.getApplicationContext();
            	ScannerService.scanner = callback;
            	// Flag 1 is Context.BIND_AUTO_CREATE.
            	appContext.bindService(new Intent("com.intermec.datacollectionservice.DataCollectionService").setPackage("com.intermec.datacollectionservice"),
            			ScannerService.connection, 1);
            }
            catch (Exception exc2) {
            	AppLog.logException(exc2, new StringBuilder("cstor.connectService.exception:"), "acmeiScanService");
            }
        }
        Log.d("acmeiScanService", "cstor.exit");
    }

    public final void enable(boolean bEnable) {
        Log.d("acmeiScanService", "enable:" + bEnable);
        // Nothing happens until connected is true. Exceptions are logged, not thrown.
        if(connected) {
            try {
            	scanner.setEnabled(bEnable);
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
            if(connection != null) {
            	VirtualWedge.release(bound);
                connection = null;
            }

            BarcodeReader scanner = this.scanner;
            if(scanner != null) {
            	try {
            		DataCollectionListenerStub listener = (DataCollectionListenerStub) scanner.listener;
            		if (listener != null) {
            			((DataCollectionServiceProxy) ScannerService.service).unregisterCallback(listener);
            		}
            	}
            	catch (RemoteException exc3) {
            		exc3.printStackTrace();
            	}
            	// Fields are cleared even when unregisterCallback throws RemoteException.
            	scanner.listener = null;
            	BarcodeReader.instanceCount = 0;
            	scanner.owner = null;
            	this.scanner = null;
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
        ScannerService.scanner = null;
        ScannerService.service = null;
        ScannerService.context = null;
    }
}
