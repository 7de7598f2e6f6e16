package app.bluetooth;

import java.util.concurrent.Callable;

/**
 * Runs doInBackground on a pool thread. The outcome is posted to the main thread: the result
 * through ResultPoster mode 0, or an exception to onError.
 */
public final class BackgroundCall implements Callable {

    public final LoadCallback callback;
    public final Object input;

    public BackgroundCall(final LoadCallback callback, final Object input) {

        this.callback=callback;
        this.input=input;
    }

    @Override
    public final Object call() {

        try {

            Object result = callback.doInBackground(input);
            AppExecutor.instance
                    .mainHandler
                    .post(new ResultPoster(callback, result,0));
            return result;
        } catch (Exception e) {

            AppExecutor.instance.mainHandler.post(
                    () -> callback.onError(e)
            );
            // Rethrowing makes the Future returned by submit complete with the exception as well.
            throw e;
        }
    }
}
