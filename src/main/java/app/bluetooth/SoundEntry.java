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
    /**
     * The stream id of the last play, which stopAll stops.
     */
    public int streamId;

}
