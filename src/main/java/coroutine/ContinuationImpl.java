package coroutine;


/**
 * A continuation running in a fixed context. intercepted caches the wrapped continuation that
 * UartUtils.intercepted computes.
 */
public class ContinuationImpl implements ContextSnapshotter {
    public ContextSnapshotter intercepted;
    public final ContextNode context;
    /** The state last handed to restore, null until then. */
    public Object restoredState;

    public ContinuationImpl(ContextNode context) {
        this.context = context;
    }

    @Override
    public ContextNode snapshot() {
        return context;
    }

    @Override
    public void restore(Object savedState) {
        this.restoredState = savedState;
    }
}
