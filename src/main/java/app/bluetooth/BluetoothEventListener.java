/*
 * Callback contract for delivering an event type, event ID and payload object.
 */
package app.bluetooth;

public interface BluetoothEventListener {

    void onEvent(int eventType, int eventID, Object data);

}
