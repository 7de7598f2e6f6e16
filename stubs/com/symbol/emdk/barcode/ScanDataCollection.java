// Stand-in for the Zebra EMDK ScanDataCollection (vendor SDK not available here): one successful read.
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class ScanDataCollection {
    public static class ScanData {
        private final String data;
        public ScanData(String data) { this.data = data; }
        public String getData() { return data; }
    }

    private final ArrayList<ScanData> scanData = new ArrayList<>();

    public ScanDataCollection(String text) { scanData.add(new ScanData(text)); }

    /**
     * Always SUCCESS here, whereas the EMDK reports each read's real result.
     */
    public ScannerResults getResult() { return ScannerResults.SUCCESS; }
    public ArrayList<ScanData> getScanData() { return scanData; }
}
