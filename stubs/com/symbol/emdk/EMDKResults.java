// Stand-in for the Zebra EMDK EMDKResults (vendor SDK not available here).
package com.symbol.emdk;

public class EMDKResults {
    public enum STATUS_CODE { SUCCESS, FAILURE }

    public final STATUS_CODE statusCode;

    public EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
