package app.bluetooth;

/**
 * Receives the new enabled state.
 */
public interface SoundReadyListener {
    void onEnabledChanged(boolean enabled);
}
