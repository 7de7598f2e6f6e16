/*
 * Single-method callback interface that carries one readiness flag per call.
 */
package app.bluetooth;

/**
 * Receives whether the sounds are ready to play.
 */
public interface SoundReadyListener {
    void onSoundsReady(boolean ready);
}
