// Stand-in for the Zebra EMDK ScannerInfo (vendor SDK not available here): a connected imager.
package com.symbol.emdk.barcode;

public class ScannerInfo {
    public enum DeviceType { IMAGER, LASER, CAMERA }

    /**
     * Fixed true here; the EMDK reports the scanner's actual connection.
     */
    public boolean isConnected() { return true; }
    public DeviceType getDeviceType() { return DeviceType.IMAGER; }
}
