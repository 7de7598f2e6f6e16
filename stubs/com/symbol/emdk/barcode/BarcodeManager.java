// Stand-in for the Zebra EMDK BarcodeManager (vendor SDK not available here): one imager scanner.
package com.symbol.emdk.barcode;

public class BarcodeManager {
    public enum DeviceIdentifier { DEFAULT }

    /** The device's built-in scanner; tests reach it to pull the trigger. */
    public static final Scanner scanner = new Scanner();

    public Scanner getDevice(DeviceIdentifier id) {
        return scanner;
    }
}
