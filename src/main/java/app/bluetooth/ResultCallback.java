/*
 * Callback for a numbered result with an optional data object.
 */
package app.bluetooth;

public interface ResultCallback {
    void onResult(int requestCode, int resultCode, Object data);
}
