// Stand-in for the Zebra EMDK StatusData (vendor SDK not available here).
package com.symbol.emdk.barcode;

public class StatusData {
    public enum ScannerStates { IDLE, WAITING, SCANNING, DISABLED, ERROR }

    private final ScannerStates state;

    public StatusData(ScannerStates state) { this.state = state; }

    public ScannerStates getState() { return state; }
}
