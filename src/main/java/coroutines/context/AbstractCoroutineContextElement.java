package coroutines.context;

import functions.Function2;
import runtime.Checks;

/**
 * A context holding exactly one element, stored under its own key.
 */
public abstract class AbstractCoroutineContextElement implements CoroutineContextElement {
    private final Key key;

    public AbstractCoroutineContextElement(Key key) {
        this.key = key;
    }

    @Override
    public <R> R fold(R operation, Function2 p) {
        Checks.checkNotNull("operation", p);
        return (R) p.invoke(operation, this);
    }

    @Override
    public <E extends CoroutineContextElement> E get(Key aKey) {
        Checks.checkNotNull("key", aKey);
        // Matches only this element's own key; any other key gives null.
        return Checks.areEqual(getKey(), aKey) ? (E) this : null;
    }

    @Override
    public Key getKey() {
        return this.key;
    }

    @Override
    public CoroutineContext minusKey(Key aKey) {
        Checks.checkNotNull("key", aKey);
        return Checks.areEqual(getKey(), aKey) ? EmptyCoroutineContext.INSTANCE : this;
    }

    public CoroutineContext plus(CoroutineContext aContext) {
        Checks.checkNotNull("context", aContext);
        // Folding the other context into this one lets its elements replace any here with the same
        // key.
        return aContext == EmptyCoroutineContext.INSTANCE ? this : (CoroutineContext) aContext.fold(this, ContextFold.FOLD_CONTEXT);
    }
}
