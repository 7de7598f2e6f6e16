package app.fonts;

import java.util.ArrayList;

public final class ResultCallback {
    public final int kind;
    public final Object target;

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 0 hands the result to a FontCallback, replacing null with code -3; any other kind
     * treats target as a request key and fans out.
     */
    public final void onResult(Object rawResult) {
        // Dispatch based on kind inline.
        switch (this.kind) {
            default:
                notifyWaiters((MultiTextWatcher) rawResult);
                return;
            case 0:
                MultiTextWatcher result = (MultiTextWatcher) rawResult;
                MultiTextWatcher safeResult;
                if (result == null) {
                    safeResult = new MultiTextWatcher(-3);
                } else {
                    safeResult = result;
                }
                ((callback.FontCallback) this.target).deliver(safeResult);
                return;
        }
    }

    // Delivers the result to every callback waiting on the same key.
    public void notifyWaiters(MultiTextWatcher result) {
        ArrayList waiters;
        // The waiter list is read and removed under the loader lock, so a second result for the
        // same key finds nothing and each waiter is notified once.
        synchronized (FontLoader.lock) {
            waiters = (ArrayList) FontLoader.pendingRequests.getOrDefault((String) this.target, null);
            
            if (waiters == null) {
                return; // No one there.
            }

            FontLoader.pendingRequests.remove((String) this.target);
        }

        // Callbacks run after the lock is released, so delivery never holds FontLoader.lock.
        for (int i = 0; i < waiters.size(); i++) {
            ((ResultCallback) waiters.get(i)).onResult(result);
        }
    }
}
