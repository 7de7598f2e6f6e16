package coroutines.context;

/**
 * A single element is itself a context containing just that element.
 */
public interface CoroutineContextElement extends CoroutineContext {
    Key getKey();
}
