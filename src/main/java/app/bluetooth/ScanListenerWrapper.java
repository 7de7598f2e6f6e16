package app.bluetooth;

import java.util.EventListener;

import scanservice.ScannerEvent;

/**
 * Passes barcode reads of the Intermec reader to the IntermecScanService's owner.
 */
public final class ScanListenerWrapper implements EventListener {
    public final IntermecScanService service;

    public ScanListenerWrapper(IntermecScanService scanner) {
        this.service = scanner;
    }

    public final void onBarcodeRead(ScannerEvent event) {
        service.listener.onScanData(event.data);
    }
}
