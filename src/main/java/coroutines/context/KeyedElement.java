package coroutines.context;

/**
 * An element stored under ContextKey, which ContextFold keeps at the end of a merged context.
 */
public interface KeyedElement extends CoroutineContextElement {
    int NO_FLAGS = 0;
}
