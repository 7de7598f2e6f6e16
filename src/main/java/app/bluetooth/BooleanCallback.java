package app.bluetooth;

/**
 * Receives the new enabled state.
 */
public interface BooleanCallback {
    void onEnabledChanged(boolean enabled);
}
