/*
 * Callbacks from a scan service to its host for unavailability, readiness, messages and scanned
 * data.
 */
package app.bluetooth;

/**
 * Implemented by the Context that the scan services receive and cast to this type.
 */
public interface ScannerListener {
	void onScannerUnavailable();
	void onScannerReady();
    void onScannerMessage(String message);
    void onScanData(String data);
}
