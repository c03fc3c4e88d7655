package coroutine;

/**
 * The key of the interceptor element, which contexts keep outermost.
 */
public final class ContinuationInterceptorKey implements ContextKey {
    public static final ContinuationInterceptorKey INSTANCE = new ContinuationInterceptorKey();

    private ContinuationInterceptorKey() {
    }
}
