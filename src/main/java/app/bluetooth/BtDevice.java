/*
 * A mutable record with public fields only; every field stays null or zero until a caller sets it.
 */
package app.bluetooth;

/** The DX30 adapter the main screen talks to: its name and address, and what it reports (serial, firmware, battery). */
public final class BtDevice {
    public String name;
    public String address;
    public String details;
    public int state;
    public String serialNumber;
    public String firmware;
    public int battery;
}
