// Stand-in for the Zebra EMDK ScannerResults (vendor SDK not available here).
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS, FAILURE }
