package app.bluetooth;

/**
 * Load state of one sound.
 */
public final class SoundEntry {

    public boolean loaded;
    /**
     * Stays 0 until SoundPool.load returns an id for it.
     */
    public int soundId;

}
