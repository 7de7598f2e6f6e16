// Stand-in for the Zebra EMDK Scanner (vendor SDK not available here): the called members, plus
// trigger(text), which plays the part of a hard-trigger read delivering one barcode.
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class Scanner {
    public enum TriggerType { HARD, SOFT_ONCE }

    public interface DataListener {
        void onData(ScanDataCollection data);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    public TriggerType triggerType = TriggerType.SOFT_ONCE;
    private final ArrayList<DataListener> dataListeners = new ArrayList<>();
    private final ArrayList<StatusListener> statusListeners = new ArrayList<>();
    private final ScannerConfig config = new ScannerConfig();
    private boolean enabled;
    private boolean readPending;

    public ScannerInfo getScannerInfo() {
        return new ScannerInfo();
    }

    public void addDataListener(DataListener l) { dataListeners.add(l); }
    public void removeDataListener(DataListener l) { dataListeners.remove(l); }
    public void addStatusListener(StatusListener l) { statusListeners.add(l); }
    public void removeStatusListener(StatusListener l) { statusListeners.remove(l); }

    public boolean isEnabled() { return enabled; }
    public void enable() throws ScannerException { enabled = true; }
    public void disable() throws ScannerException { enabled = false; readPending = false; }

    public void read() throws ScannerException {
        if (!enabled) throw new ScannerException("Scanner is not enabled");
        if (readPending) throw new ScannerException("Already scanning");
        readPending = true;
        status(StatusData.ScannerStates.WAITING);
    }

    public void cancelRead() throws ScannerException { readPending = false; }
    public boolean isReadPending() { return readPending; }
    public ScannerConfig getConfig() throws ScannerException { return config; }
    /**
     * Ignores its argument, unlike the EMDK, which applies the config; here edits to getConfig's
     * shared object take effect anyway.
     */
    public void setConfig(ScannerConfig c) throws ScannerException { }

    /** A read of the given text: data to the listeners, then IDLE. Returns false when no read was pending. */
    public boolean trigger(String text) {
        if (!enabled || !readPending) return false;
        readPending = false;
        // Runs listeners on the caller's thread, unlike the EMDK, which calls onData and onStatus
        // on a background thread.
        for (DataListener l : new ArrayList<>(dataListeners)) l.onData(new ScanDataCollection(text));
        status(StatusData.ScannerStates.IDLE);
        return true;
    }

    private void status(StatusData.ScannerStates state) {
        for (StatusListener l : new ArrayList<>(statusListeners)) l.onStatus(new StatusData(state));
    }
}
