/*
 * Combining operation passed to fold. Kind 0 joins element strings with ", " for
 * CombinedContext.toString; any other kind merges an element into an accumulated context. The
 * merge drops any earlier element with the same key and keeps an element found under
 * ContinuationInterceptorKey on the outside.
 */
package coroutine;

import functional.ContextCombiner;
import intercept.ContextInterceptor;

public final class ContextFolder implements ContextCombiner {
    public final int kind;

    public ContextFolder(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object combine(Object acc, Object element) {
        switch (kind) {
            case 0: {
                String acc2 = (String) acc;
                ContextElement element2 = (ContextElement) element;
                acc2.getClass();
                // An empty accumulator means this is the first element, so no leading separator is
                // written.
                return acc2.length() == 0 ? element2.toString() : acc2 + ", " + element2;
            }
            default: {
                ContextNode acc2 = (ContextNode) acc;
                ContextElement element2 = (ContextElement) element;
                ContextNode result = element2;
                acc2.getClass();
                // Removing the element's key first makes the new element replace an earlier one
                // with the same key instead of keeping both.
                ContextNode remaining = acc2.minusKey(element2.getKey());
                EmptyContext emptyContext = EmptyContext.INSTANCE;
                // If nothing else remains, the element alone is the result.
                if (remaining != emptyContext) {
                    // Keep the interceptor as the outermost element so it is found first
                    ContinuationInterceptorKey interceptorKey = ContinuationInterceptorKey.INSTANCE;
                    ContextInterceptor interceptor = (ContextInterceptor) remaining.get(interceptorKey);
                    if (interceptor == null) {
                        result = new CombinedContext(element2, remaining);
                    } else {
                        ContextNode rest = remaining.minusKey(interceptorKey);
                        if (rest == emptyContext) {
                            result = new CombinedContext(interceptor, element2);
                        } else {
                            result = new CombinedContext(interceptor, new CombinedContext(element2, rest));
                        }
                    }
                }
                return result;
            }
        }
    }
}
