/*
 * Waits three seconds off the UI thread, then calls the ParseCompletion in completion whether the
 * wait succeeds or fails.
 */
package app.bluetooth;

import android.util.Log;

/* Async WORKER CLASS: Background Task: */
public final class BackgroundCommTask extends LoadCallback {


    /**
     * Must be set before the task runs, because both outcomes call complete() on it.
     */
    public ParseCompletion completion;

    @Override
    public final Object doInBackground(Object unused) {
        EdiTools.sleepMs(3_000);
        return 1;
    }

    @Override
    public final void onError(Exception ex) {
        Log.e("vmsDemoComms", "onBackgroundError:" + ex.getMessage());
        completion.complete();
    }

    @Override
    public final void onSuccess(Object result) {
        completion.complete();
    }

 }
