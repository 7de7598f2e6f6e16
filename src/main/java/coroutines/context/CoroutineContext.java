package coroutines.context;

import functions.Function2;

/**
 * Elements are looked up and removed by key; get gives null when the key is absent.
 */
public interface CoroutineContext {
    Object fold(Object obj, Function2 p);

    CoroutineContextElement get(Key aKey);

    CoroutineContext minusKey(Key aKey);
}
