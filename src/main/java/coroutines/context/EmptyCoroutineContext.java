package coroutines.context;

import functions.Function2;
import runtime.Checks;

import java.io.Serializable;

/**
 * Shared context with no elements; other code compares against INSTANCE by identity.
 */
public final class EmptyCoroutineContext implements CoroutineContext, Serializable  {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public final Object fold(Object initial, Function2 p) {
        // With nothing to visit, the initial value comes back unchanged.
        return initial;
    }

    @Override
    public final CoroutineContextElement get(Key key) {
        Checks.checkNotNull("key", key);
        return null;
    }

    @Override
    public final int hashCode() {
        // Constant, since every empty context is the same.
        return 0;
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        Checks.checkNotNull("key", key);
        return this;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
