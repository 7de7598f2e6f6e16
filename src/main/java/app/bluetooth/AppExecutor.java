/*
 * Shares one four-thread pool for background work and one Handler on the main looper, which
 * LoadCallback and BackgroundCall use to post results back.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppExecutor {

    public final static AppExecutor instance = new AppExecutor();
    public final ExecutorService executor;
    public final Handler mainHandler;

    public AppExecutor() {

        executor = Executors.newFixedThreadPool(4);
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
