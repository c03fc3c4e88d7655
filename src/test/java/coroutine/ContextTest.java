/*
 * Checks how coroutine contexts combine. Elements keyed by ContextKey join through plus into
 * ContextNode chains, where an element with an existing key replaces the old one, minusKey removes
 * one, and the interceptor is kept outermost. EmptyContext acts as the identity, and equality
 * ignores insertion order. UartUtils.intercepted wraps a continuation in a DispatchedContinuation
 * only when its context holds an interceptor, and caches the result.
 */
package coroutine;

import static org.junit.Assert.*;

import org.junit.Test;

import app.uart.UartUtils;
import intercept.ContextInterceptor;

public class ContextTest {
    /**
     * Each anonymous subclass makes a separate key object, so KEY_A, KEY_B and the inline keys
     * below all differ.
     */
    static final ContextKey KEY_A = new ContextKey() { };
    static final ContextKey KEY_B = new ContextKey() { };

    static class Element extends AbstractContextElement {
        final String name;

        Element(ContextKey key, String name) {
            super(key);
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Registered under ContinuationInterceptorKey.INSTANCE, the key that decides which element
     * counts as the interceptor.
     */
    static class Interceptor extends Element implements ContextInterceptor {
        Interceptor() {
            super(ContinuationInterceptorKey.INSTANCE, "i");
        }
    }

    final Element a = new Element(KEY_A, "a");
    final Element b = new Element(KEY_B, "b");
    final Element c = new Element(new ContextKey() { }, "c");

    @Test
    public void plusAddsAndReplacesByKey() {
        ContextNode ab = a.plus(b);
        assertSame(a, ab.get(KEY_A));
        assertSame(b, ab.get(KEY_B));
        // toString lists elements from innermost to outermost, in brackets.
        assertEquals("[a, b]", ab.toString());
        Element a2 = new Element(KEY_A, "a2");
        ContextNode replaced = ab.plus(a2);
        assertSame(a2, replaced.get(KEY_A));
        // Replacing a key drops the old element and appends the new one at the outer end, so a2
        // follows b.
        assertEquals("[b, a2]", replaced.toString());
        // Combining with EmptyContext on either side returns the other operand itself.
        assertSame(a, UartUtils.withContext(a, EmptyContext.INSTANCE));
        assertSame(ab, UartUtils.plusContext(ab, EmptyContext.INSTANCE));
    }

    @Test
    public void emptyContext() {
        EmptyContext empty = EmptyContext.INSTANCE;
        assertSame(a, empty.plus(a));
        assertSame(empty, empty.minusKey(KEY_A));
        assertNull(empty.get(KEY_A));
        assertEquals("x", empty.fold("x", (acc, e) -> "folded"));
        assertEquals("EmptyCoroutineContext", empty.toString());
        // plus rejects null even on the empty context.
        assertThrows(NullPointerException.class, () -> empty.plus(null));
    }

    @Test
    public void minusKey() {
        ContextNode ab = a.plus(b);
        // Removing one of two elements leaves the bare remaining element, not a one-element node.
        assertSame(b, ab.minusKey(KEY_A));
        assertSame(a, ab.minusKey(KEY_B));
        // A key that is absent returns the very same node.
        assertSame(ab, ab.minusKey(new ContextKey() { }));
        assertSame(EmptyContext.INSTANCE, a.minusKey(KEY_A));
        assertSame(a, a.minusKey(KEY_B));
        // Removing the middle element keeps the others in their order.
        assertEquals("[a, c]", ab.plus(c).minusKey(KEY_B).toString());
    }

    @Test
    public void interceptorStaysOutermost() {
        Interceptor i = new Interceptor();
        ContextNode context = a.plus(i).plus(b);
        // Although b was added last, the interceptor is moved past it and stays the outer element.
        assertSame(i, ((CombinedContext) context).element);
        assertEquals("[a, b, i]", context.toString());
        assertEquals("[b, i]", i.plus(b).toString());
    }

    @Test
    public void equalityIgnoresOrder() {
        ContextNode abc = a.plus(b).plus(c);
        ContextNode cba = c.plus(b).plus(a);
        // Equality and hash code depend only on which elements are present, not on the order they
        // were added; a subset is never equal.
        assertEquals(abc, cba);
        assertEquals(abc.hashCode(), cba.hashCode());
        assertNotEquals(a.plus(b), a.plus(c));
        assertNotEquals(abc, a.plus(b));
    }

    @Test
    public void interceptedIsComputedOnceAndCached() {
        Interceptor i = new Interceptor();
        ContinuationImpl continuation = new ContinuationImpl(a.plus(i));
        // The interceptor is found in the continuation's context, and the wrapper pairs it with
        // the continuation; a second call returns the same wrapper.
        DispatchedContinuation dispatched = (DispatchedContinuation) UartUtils.intercepted(continuation);
        assertSame(i, dispatched.interceptor);
        assertSame(continuation, dispatched.continuation);
        assertSame(dispatched, UartUtils.intercepted(continuation));
    }

    @Test
    public void interceptedWithoutInterceptor() {
        ContinuationImpl plain = new ContinuationImpl(a);
        assertSame(plain, UartUtils.intercepted(plain));
        // Without an interceptor the continuation caches itself as its intercepted value.
        assertSame(plain, plain.intercepted);
        ContextSnapshotter other = new DispatchedContinuation(new Interceptor(), plain);
        // A ContextSnapshotter that is not a ContinuationImpl is returned unchanged.
        assertSame(other, UartUtils.intercepted(other));
    }
}
