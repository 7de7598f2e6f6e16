package app.bluetooth;

import java.io.IOException;

/** Represents a connected Bluetooth level link. Allows read/write activity. **/
public interface DeviceLink {
    /**
     * available: received bytes waiting; getState: link state (3 connected, 2 connecting, 0/1
     * idle); getBatteryLevel: battery percent, negative when unknown. connect starts a connect,
     * disconnect drops the link, close ends the service. Both writes and writeByte send; readByte takes
     * one received byte; flushRx discards received bytes. resume and pause follow the screen's
     * resume and pause.
     */
    int available();
    void connect();
    void close();
    void pause();
    String getAddress();
    int getBatteryLevel();
    int getState();
    String getStatus();
    boolean isAclConnected();
    boolean isConnected();
    boolean isEnabled();
    void resume();
    byte readByte() throws IOException;
    int write(byte[] buffer) throws IOException;
    void disconnect();
    int write(int count,byte[] data ) throws IOException;
    int writeByte(byte value) throws IOException;
    boolean isPaired(String address);
    void resetConnectAttempts();
    void flushRx();
    String getSavedAddress();
    void setListeners(boolean register);
}
