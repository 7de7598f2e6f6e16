package app.bluetooth;

import java.util.EventListener;

/**
 * Keeps the IntermecScanService it was built with and declares no listener methods.
 */
public final class ScanListenerWrapper implements EventListener {
    public final IntermecScanService service;

    public ScanListenerWrapper(IntermecScanService scanner) {
        this.service = scanner;
    }
}
