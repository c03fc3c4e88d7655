package intercept;

import coroutine.ContextElement;

/**
 * The context element stored under ContinuationInterceptorKey; continuations of a context that
 * holds one are wrapped in a DispatchedContinuation.
 */
public interface ContextInterceptor extends ContextElement {
}
