// Stand-in for the Zebra EMDK ScannerException (vendor SDK not available here).
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {
    public ScannerException(String message) { super(message); }
}
