/*
 * Callback that dialog listeners use to return a request code, a result code, the chosen item
 * index and its text.
 */
package app.bluetooth;

public interface DialogResultListener {

    void deliverResult(int requestCode, int resultCode, int itemIndex, String itemText);
}
