/*
 * Posted to the main Handler to deliver a LoadCallback outcome. Mode 0 calls onSuccess, and every
 * other mode, such as publishUpdate's 1, calls onUpdate.
 */
package app.bluetooth;

public final class ResultPoster implements Runnable {

    public final int mode;
    public final LoadCallback callback;
    public final Object result;

    public ResultPoster(LoadCallback callback, Object result, int mode) {

        this.mode=mode;
        this.callback=callback;
        this.result=result;
    }

    @Override
    public final void run() {

        switch (mode) {

            case 0:
                callback.onSuccess(result);
                break;

            default:
                callback.onUpdate(result);
        }
    }
}
