/*
 * Shared contract of EmptyContext, single elements and CombinedContext, letting callers treat any
 * of them alike.
 */
package coroutine;

import functional.ContextCombiner;

public interface ContextNode {

    ContextNode minusKey(ContextKey key);

    Object fold(Object initial, ContextCombiner operation);

    ContextNode plus(ContextNode context);

    ContextElement get(ContextKey key);
}
