/*
 * Callback that receives the request code of a cancelled operation.
 */
package app.bluetooth;

public interface CancelCallback {
    void onCancel(int requestCode);
}
