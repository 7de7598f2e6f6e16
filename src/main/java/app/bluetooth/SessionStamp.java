/*
 * Fixes one int at class load, seconds since the epoch cast to int, and current always returns
 * that same value.
 */
package app.bluetooth;

/**
 * Names the current run of the app: the same value for the life of the process, another one after
 * a restart. Values kept in preferences under it mark work done once per run.
 */
public final class SessionStamp {
    private static final int STAMP = (int) (System.currentTimeMillis() / 1000L);

    public static int current() {
        return STAMP;
    }
}
