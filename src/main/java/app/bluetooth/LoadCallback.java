/*
 * Base for background jobs. execute runs onPreExecute on the caller's thread, then submits
 * doInBackground to the shared pool. onSuccess, onError and the onUpdate calls that publishUpdate
 * queues all run on the main thread.
 */
package app.bluetooth;

public abstract class LoadCallback<P, R> {

    public void onPreExecute() {}

    public final void execute(P input) {

        onPreExecute();
        AppExecutor.instance
                .executor
                .submit(new BackgroundCall(this, input));
    }

    public abstract R doInBackground(final P input);

    public void onUpdate(Object partialResult) {}

    public final void publishUpdate(Object partialResult) {

        AppExecutor.instance
                .mainHandler
                .post(new ResultPoster(this, partialResult, 1));
    }

    public abstract void onSuccess(final R finalResult);

    public abstract void onError(final Exception e);

    public boolean cancelled = false;
}
