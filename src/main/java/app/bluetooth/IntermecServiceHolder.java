/*
 * Wraps one scan service as content, with kind fixed at 0 by its only constructor.
 */
package app.bluetooth;

/**
 * Holds the Intermec scan service (kind 0) for ScannerService.
 */
public final class IntermecServiceHolder {
    public final int kind;
    public final Object content;

    public IntermecServiceHolder(IntermecScanService service) {
        kind = 0;
        this.content = service;
    }
}
