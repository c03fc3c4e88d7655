/*
 * Context holding no elements, used through the INSTANCE singleton. Lookups find nothing, removal
 * returns itself, fold returns the initial value untouched, and plus returns the other context.
 * CombinedContext, ContextFolder and the element classes detect emptiness by comparing against
 * INSTANCE by identity.
 */
package coroutine;

import java.io.Serializable;

import functional.ContextCombiner;

public final class EmptyContext implements ContextNode, Serializable {
    public static final EmptyContext INSTANCE;

    @Override
    public final Object fold(Object initial, ContextCombiner operation) {
        return initial;
    }

    @Override
    public final ContextElement get(ContextKey key) {
        key.getClass();
        return null;
    }

    @Override
    public final ContextNode minusKey(ContextKey key) {
        key.getClass();
        return this;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final ContextNode plus(ContextNode context) {
        // Null is rejected with NullPointerException even though the argument is otherwise
        // returned as is.
        context.getClass();
        return context;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }

    static {
        EmptyContext instance = new EmptyContext();
        INSTANCE = instance;
    }
}
