/*
 * Callback for a finished HTTP request and its parsed codes.
 */
package app.bluetooth;

public interface ResponseCallback {
    void onResponse(Object response, int requestCode, int secureFlag, int resultCode);
}
