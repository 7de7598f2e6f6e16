package coroutines.context;

/**
 * Has no state and no equals override, so lookups match only this instance.
 */
public final class ContextKey implements Key {
    public static final ContextKey INSTANCE = new ContextKey();
}
