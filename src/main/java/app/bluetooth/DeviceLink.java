package app.bluetooth;

import java.io.IOException;

/** Represents a connected Bluetooth level link. Allows read/write activity. **/
public interface DeviceLink {
    /**
     * Only read, write2 and writeByte declare IOException, so callers of these must handle it.
     */
    int available();
    void clearBuffer();
    void close();
    void connect();
    String getAddress();
    int getBatteryLevel();
    int getState();
    String getStatus();
    boolean hasData();
    boolean isConnected();
    boolean isEnabled();
    void open();
    byte readByte();
    int read(byte[] buffer) throws IOException;
    void reset();
    int write2(int id,byte[] data ) throws IOException;
    int writeByte(byte value) throws IOException;
    boolean pair(String address);
    void cancel();
    void startPairing();
    String getDeviceName();
    void setSecure(boolean secure);
}
