package coroutine;

import intercept.ContextInterceptor;

/**
 * A continuation wrapped by its context's interceptor; context capture and restore go to the
 * wrapped continuation.
 */
public final class DispatchedContinuation implements ContextSnapshotter {
    public final ContextInterceptor interceptor;
    public final ContinuationImpl continuation;

    public DispatchedContinuation(ContextInterceptor interceptor, ContinuationImpl continuation) {
        this.interceptor = interceptor;
        this.continuation = continuation;
    }

    @Override
    public ContextNode snapshot() {
        return continuation.snapshot();
    }

    @Override
    public void restore(Object savedState) {
        continuation.restore(savedState);
    }
}
