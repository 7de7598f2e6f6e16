/*
 * Drives an EMDK barcode scanner for a host Context that implements ScannerListener. The
 * constructor only requests the EMDKManager. onOpened stores that manager and its BarcodeManager;
 * initScanner then fetches the default device, attaches both listeners, enables it, switches on
 * Code 128, Data Matrix and QR, starts a read and reports onScannerReady. setEnabled toggles
 * between initScanner and deInitScanner, startScan and stopScan issue or cancel one read, and
 * release or onClosed tear down the scanner before the manager. A non-null scanner field marks
 * setup as attempted and blocks a repeat until deInitScanner clears it.
 */
package app.bluetooth;

import android.content.Context;
import android.util.Log;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;

/**
 * Wraps the EMDK barcode scanner for the owning ScannerListener. Scanner setup starts only once EMDK
 * calls onOpened.
 */
public final class ZebraScanService implements EMDKManager.EMDKListener {
    /**
     * Starts true before any manager exists. deInitScanner sets it false and initScanner
     * recomputes it as barcodeManager != null, so its value reflects only the last of those calls.
     */
    public boolean initialized = true;
    /**
     * Set true by startScan just before read and false by stopScan just before cancelRead; it also
     * starts true.
     */
    public boolean scanning = true;
    /**
     * Both stay null until onOpened; release leaves them set after freeing the manager.
     */
    public EMDKManager emdkManager = null;
    public BarcodeManager barcodeManager = null;
    /**
     * Null means no device has been fetched; any non-null value, even a disconnected or
     * unsupported device, makes initScanner skip setup.
     */
    public Scanner scanner = null;
    /**
     * Created once per service and reused, so deInitScanner removes the same instances that
     * initScanner added.
     */
    public final ScanDataListener dataListener = new ScanDataListener(this);
    public final ScanStatusListener statusListener = new ScanStatusListener(this);


    /**
     * Receives onScannerUnavailable from the constructor and onScannerReady from initScanner.
     */
    public final ScannerListener callback;

    /**
     * Only requests EMDK; barcodeManager and scanner stay null until onOpened arrives, so an
     * initScanner or startScan before then only logs an error.
     */
    public ZebraScanService (Context context) {
        Log.d("vmszScanService", "cstor");
        // The context must be a ScannerListener, or this cast throws ClassCastException before EMDK is
        // ever requested.
        this.callback = (ScannerListener) context;

        // The request is asynchronous, and onOpened or onClosed arrives later through this
        // listener. The status only tells whether the request was accepted.
        EMDKResults results = EMDKManager.getEMDKManager(context,  this);
        if(results.statusCode != EMDKResults.STATUS_CODE.SUCCESS){
            Log.e("vmszScanService","Failed to request the EMDKManager");
            // On a rejected request the owning service is released, but construction still
            // completes.
            callback.onScannerUnavailable();
        }
        Log.d("vmszScanService","cstor.exit");
    }

    /**
     * Tears down the device only; emdkManager and barcodeManager stay, so initScanner can fetch
     * the device again without reopening EMDK.
     */
    public final void deInitScanner() {
        Log.d("vmszScanService","deInitScanner");
        // Cleared first and unconditionally, even when scanner is already null. barcodeManager is
        // untouched, so a later initScanner sets it true again if the manager still exists.
        initialized = false;

        if (scanner != null)
        {
            try
            {
                // Order is cancel the read, detach both listeners, then disable. A failed cancel
                // does not skip the rest; an exception at a later step does, but the reference is
                // still dropped below.
                try
                {
                    scanner.cancelRead();
                }
                catch (ScannerException e)
                {
                    Log.e("vmszScanService","deInitScanner.exception:"+e.getMessage());
                }

                // Remove data listener
                scanner.removeDataListener(dataListener);

                // Remove status listener
                scanner.removeStatusListener(statusListener);

                // Release the barcode scanner
                scanner.disable();
            }
            catch (ScannerException e)
            {
                Log.e("vmszScanService","deInitScanner.exception:"+e.getMessage());
            }

            // Cleared even after a failure, so the next initScanner fetches a fresh device instead
            // of logging "already initialized".
            scanner = null;
        }
        else
        {
            Log.w("vmszScanService","deInitScanner.mScanner already null");
        }
    }


    /**
     * Example: setEnabled(false) drops the scanner, and a following setEnabled(true) finds scanner
     * null, fetches a fresh device and reapplies listeners, decoders and the read. Two
     * setEnabled(true) calls in a row only log on the second.
     */
    public final void setEnabled(boolean enabled) {
        Log.d("vmszScanService","enable:" + enabled);
        if (enabled)
        {
            initScanner();
        }
        else
        {
            deInitScanner();
        }
    }

    /**
     * Needs barcodeManager from onOpened. A non-null scanner makes this a no-op, so call
     * deInitScanner first to redo setup. A scanner that is not connected, or is not an imager or
     * laser, stays assigned but gets no listeners, config or read.
     */
    public final void initScanner(){

        Log.d("vmszScanService","initScanner");
        // Reassigned on every call, so this flag tracks whether barcodeManager exists, not whether
        // a scanner is set up.
        initialized = barcodeManager != null ;
        if (initialized)
        {
            if (scanner == null)
            {
                // Get a Scanner instance from the DeviceIdentifier
                scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
                if (scanner != null)
                {
                    ScannerInfo scannerInfo = scanner.getScannerInfo();
                    if (scannerInfo.isConnected())
                    {
                        // Get a valid Barcode reader
                        if ((scannerInfo.getDeviceType() == ScannerInfo.DeviceType.IMAGER) ||
                                (scannerInfo.getDeviceType() == ScannerInfo.DeviceType.LASER))
                        {
                            Log.i("vmszScanService", "initScanner.addListeners()");
                            // With a hard trigger, read() arms a pending read, but decoding starts
                            // only when the physical trigger is pressed.
                            scanner.triggerType = Scanner.TriggerType.HARD;
                            // Add data listener
                            scanner.addDataListener(dataListener);

                            // Add status listener
                            scanner.addStatusListener(statusListener);

                            // Enabled only when needed; a failed enable is logged and setup
                            // carries on, relying on the later re-checks.
                            if (!scanner.isEnabled())
                            {
                                try
                                {
                                    // Enable the scanner
                                    Log.d("vmszScanService", "initScanner.enable...");
                                    scanner.enable();
                                    Log.d("vmszScanService", "initScanner.mScanner is enabled");
                                }
                                catch (ScannerException e)
                                {
                                    Log.e("vmszScanService", "initScanner.ScannerException:" + e.getMessage());
                                }
                            }

                            Log.d("vmszScanService", "setDecoders");

                            try {
                                //disable the current scan operation and reset the ScanDataCollection
                                Log.d("vmszScanService", "setDecoders.cancelRead");
                                // The pending read is cancelled first so the configuration change
                                // below is not refused while scanning. Failures are only logged.
                                scanner.cancelRead();
                            } catch (Exception e) {
                                Log.e("vmszScanService", "setDecoders.cancelRead.exception:" + e.getMessage());
                            }

                            // Re-checked because enable above may have failed. Failures here and
                            // below are only logged.
                            if (!scanner.isEnabled()) {
                                Log.d("vmszScanService", "setDecoders.scanner is not enabled.. enable it");
                                try {
                                    Log.d("vmszScanService", "setDecoders.disable");
                                    scanner.enable();
                                } catch (Exception e) {
                                    Log.e("vmszScanService", "setDecoders.disable.exception:" + e.getMessage());
                                }
                            }


                            // Stays null when getConfig throws, which skips the whole decoder
                            // block below.
                            ScannerConfig scannerConfig = null;
                            try {
                                Log.d("vmszScanService", "setDecoders.getConfig");
                                scannerConfig = scanner.getConfig();
                            } catch (ScannerException e) {
                                Log.e("vmszScanService", "setDecoders.getConfig.exception:" + e.getMessage());
                            }
                            // If the config cannot be read, decoder settings stay as they are, but
                            // startScan and callback.onScannerReady still run.
                            if (scannerConfig != null) {
                                try {
                                    Log.d("vmszScanService", "setDecoders.decoderParams.128");
                                    // Only these three symbologies are switched on. Every other
                                    // decoder keeps the device's current setting.
                                    scannerConfig.decoderParams.code128.enabled = true;


                                    Log.d("vmszScanService", "setDecoders.decoderParams.dmatrix");
                                    scannerConfig.decoderParams.dataMatrix.enabled = true;

                                    Log.d("vmszScanService", "setDecoders.decoderParams.qr");
                                    scannerConfig.decoderParams.qrCode.enabled = true;

                                    Log.d("vmszScanService", "setDecoders.setConfig");
                                    scanner.setConfig(scannerConfig);
                                    // A read is issued only when none is pending. A second read
                                    // while one is pending fails with the scanner's
                                    // already-scanning error, the case the catch below filters
                                    // out.
                                    if (!scanner.isReadPending()) {
                                        Log.d("vmszScanService", "setDecoders.!isReadPending > read");
                                        scanner.read();
                                    }

                                } catch (Exception e) {
                                    // Concatenating with "" turns a null message into "null", so
                                    // contains cannot throw. "Already scanning" is expected and
                                    // not logged.
                                    if (!("" + e.getMessage()).contains("Already scanning")) {
                                        Log.e("vmszScanService", "setDecoders.exception:" + e.getMessage());
                                    }
                                }


                                // A last enable attempt that runs only when the config was read;
                                // its failure is logged and onScannerReady still follows.
                                if (!scanner.isEnabled()) {
                                    Log.d("vmszScanService", "setDecoders.scanner!enabled");
                                    try {
                                        scanner.enable();
                                    } catch (Exception e) {
                                        Log.e("vmszScanService", "setDecoders.scanner.enable.exception:" + e.getMessage());
                                    }
                                }
                            }
                            Log.d("vmszScanService", "setDecoders.exit");

                            // The read above may still be pending, so a ScannerException from
                            // startScan is only logged. callback.onScannerReady runs only for a connected
                            // imager or laser, even if enable or config failed.
                            startScan();
                            callback.onScannerReady();
                        }
                        else
                        {
                            Log.w("vmszScanService", "initScanner.mScanner.invalid type");
                        }
                    }
                    else
                    {
                        Log.w("vmszScanService", "initScanner.mScanner.not connected");
                    }
                }
                else
                {
                    // getDevice returned null; the field stays null, so the next initScanner or
                    // startScan retries the fetch.
                    Log.e("vmszScanService", "initScanner.mScanner.null");
                }
            }
            else
            {
                // Reached when setup was already attempted; listeners, decoders and the read are
                // left as they are, and onScannerReady is not sent again.
                Log.w("vmszScanService", "initScanner.mScanner already initialized");
            }
        }
        else
        {
            // Reached before onOpened has stored a BarcodeManager, for example when
            // setEnabled(true) or startScan runs too early; nothing is set up and no callback is
            // sent.
            Log.e("vmszScanService", "initScanner.mBarcodeManager.null");
        }
    }



    /**
     * The scanner goes first, then the EMDK manager. emdkManager and barcodeManager keep their
     * references.
     */
    public final void release(){
        Log.d("vmszScanService","kill");
        deInitScanner();
        // emdkManager is null if onOpened never arrived; then only the scanner teardown runs.
        if(emdkManager != null){
            emdkManager.release();
        }
    }

    /**
     * Issues one read on the current device, fetching and setting it up first when scanner is
     * null.
     */
    public final void startScan(){
        Log.d("vmszScanService","startScan");
        // There is no loop, because initScanner calls startScan only after scanner is assigned.
        // Without a barcodeManager, scanner stays null and the error branch logs.
        if(scanner == null ){
            initScanner();
        }
        // Re-checked because initScanner may leave scanner null, for example before onOpened.
        if (scanner != null)
        {
            try
            {
                Log.d("vmszScanService","startScan.starting...");
                // Set before read, so it reads true even when read throws.
                scanning = true;
                scanner.read();
            }
            catch (ScannerException e)
            {
                Log.w("vmszScanService","startScan.read.exception:"+e.getMessage());
            }
        }
        else
        {
            Log.e("vmszScanService","startScan.mScanner.null");
        }
    }

    /**
     * Only the pending read is cancelled. The scanner stays enabled with both listeners attached.
     */
    public final void stopScan(){
        Log.d("vmszScanService","stopScan");
        // Without a device, nothing is cancelled and scanning keeps its old value.
        if (scanner != null)
        {
            try
            {
                // Reset continuous flag
                scanning = false;

                // Cancel the pending read.
                scanner.cancelRead();
            }
            catch (ScannerException e)
            {
                Log.e("vmszScanService","stopScan.exception:"+e.getMessage());
            }
        }
        Log.d("vmszScanService","stopScan.exit");
    }

    @Override
    public final void onClosed(){
        Log.d("vmszScanService","onClosed");
        // EMDK closed, so the scanner is released along with the manager.
        release();
    }

    @Override
    public final void onOpened(EMDKManager emdkManager) {
        Log.d("vmszScanService", "onOpened");
        this.emdkManager = emdkManager;
        // getInstance returns the BARCODE feature object, cast to BarcodeManager; it may be null,
        // which the check below handles.
        barcodeManager =  (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        // Without a barcode manager, initScanner is not called here, and callback.onScannerReady never runs.
        if(barcodeManager != null){
            Log.d("vmszScanService", "onOpened.mBarcodeManager");
            // Setup runs from this callback, so a scan is possible only after EMDK opens.
            initScanner();
        }
    }

}
