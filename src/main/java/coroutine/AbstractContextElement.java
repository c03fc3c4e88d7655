/*
 * Base for a single context element that also acts as a one-element context. Lookup and removal
 * match only its own key, folding applies the operation once to itself, and plus hands the
 * combining to UartUtils.withContext.
 */
package coroutine;

import functional.ContextCombiner;
import app.uart.UartUtils;
import util.Equality;

public abstract class AbstractContextElement implements ContextElement {
    public final ContextKey key;

    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }

    @Override
    public ContextNode minusKey(ContextKey key) {
        // A null key throws NullPointerException before any comparison; get checks its key the
        // same way.
        key.getClass();
        return Equality.areEqual(getKey(), key) ? EmptyContext.INSTANCE : this;
    }

    @Override
    public final Object fold(Object initial, ContextCombiner operation) {
        return operation.combine(initial, this);
    }

    @Override
    public final ContextKey getKey() {
        return key;
    }

    @Override
    public final ContextNode plus(ContextNode context) {
        return UartUtils.withContext(this, context);
    }

    @Override
    public ContextElement get(ContextKey key) {
        key.getClass();
        return Equality.areEqual(this.getKey(), key) ? this : null;
    }
}
