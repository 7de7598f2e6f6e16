package coroutines.context;

import functions.Function2;
import runtime.Checks;
import runtime.Lambda;

/**
 * Kind 0 joins elements into a comma-separated string; kind 1 merges one element into an
 * accumulated context.
 */
public final class ContextFold extends Lambda implements Function2 {
    public static final ContextFold FOLD_STRING = new ContextFold(2, 0);
    public static final ContextFold FOLD_CONTEXT = new ContextFold(2, 1);

    public final int kind;

    public ContextFold(int argc, int kind) {
        super(argc);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0 :
                String acc = (String) obj;
                CoroutineContextElement element = (CoroutineContextElement) obj2;

                Checks.checkNotNull("acc", acc);
                Checks.checkNotNull("element", element);

                // The first element gives "A", the next gives "A, B".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;

            default: // case 1 :
                CoroutineContext combined = (CoroutineContext) obj;
                element = (CoroutineContextElement) obj2;
                CoroutineContext result = element;

                Checks.checkNotNull("acc", combined);
                Checks.checkNotNull("element", result);

                // Dropping the old element with the same key first makes the new one replace it.
                CoroutineContext minusKey = combined.minusKey(element.getKey());
                EmptyCoroutineContext emptyCoroutineContext = EmptyCoroutineContext.INSTANCE;

                if (minusKey != emptyCoroutineContext) {
                    ContextKey contextKey = ContextKey.INSTANCE;
                    // An element under ContextKey is always moved last: accumulated (A, K) plus B
                    // gives ((A, B), K).
                    KeyedElement keyedElement = (KeyedElement) minusKey.get(contextKey);

                    if (keyedElement == null)
                        result = new CombinedContext(minusKey, element);
                    else {
                        CoroutineContext minusKey2 = minusKey.minusKey(contextKey);
                        // If only that element remained, the result is (B, K).
                        if (minusKey2 == emptyCoroutineContext)
                            result = new CombinedContext(result, keyedElement);
                        else
                            result = new CombinedContext(new CombinedContext(minusKey2, element), keyedElement);
                    }
                }

                return result;
        }
    }
}
