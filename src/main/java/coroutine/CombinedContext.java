/*
 * Stores a context as a left-leaning chain: each node pairs its newest element with the rest of
 * the context on its left. The innermost left is expected to be a single element, since equals
 * casts it to ContextElement. get and toString start from the newest element, fold visits the
 * oldest first, and minusKey rebuilds only the nodes above the removed element. equals and
 * hashCode ignore order, so chains holding equal elements compare equal however they were built.
 */
package coroutine;

import java.io.Serializable;

import functional.ContextCombiner;
import app.uart.UartUtils;
import util.Equality;

public final class CombinedContext implements ContextNode, Serializable {
    public final ContextNode left;
    public final ContextElement element;

    public CombinedContext(ContextElement element, ContextNode left) {
        super();
        // left must be non-null and throws NullPointerException otherwise, while element is not
        // checked.
        left.getClass();
        this.left = left;
        this.element = element;
    }

    @Override
    public final ContextNode minusKey(ContextKey key) {
        key.getClass();
        // If this node's element holds the key, dropping it leaves exactly the left chain. Nothing
        // below is searched, so at most one element per key is removed.
        if (this.element.get(key) != null) {
            return this.left;
        } else {
            ContextNode remaining = this.left.minusKey(key);
            // Returning this when nothing below changed keeps unchanged chains shared instead of
            // rebuilt.
            if (remaining == this.left) {
                return this;
            } else {
                // When removal empties the left side, the node collapses to its element alone.
                // Example: a chain of A then B, minus A's key, yields B itself.
                return remaining == EmptyContext.INSTANCE ? (ContextNode) this.element : new CombinedContext(this.element, remaining);
            }
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CombinedContext) {
                CombinedContext otherContext = (CombinedContext) other;
                // size counts this chain and otherSize counts the other. Each starts at 2 for the
                // outer element plus its left, and grows by one per further CombinedContext on the
                // left, so a three-element chain ends at 3.
                int size = 2;
                CombinedContext cursor = otherContext;
                int otherSize = 2;
                while (true) {
                    ContextNode otherLeft = cursor.left;
                    if (otherLeft instanceof CombinedContext) {
                        cursor = (CombinedContext) otherLeft;
                    } else {
                        cursor = null;
                    }
                    if (cursor == null) {
                        CombinedContext own = this;
                        while (true) {
                            ContextNode ownLeft = own.left;
                            if (ownLeft instanceof CombinedContext) {
                                own = (CombinedContext) ownLeft;
                            } else {
                                own = null;
                            }
                            if (own == null) {
                                // With equal counts, each element of this is looked up in the
                                // other by its key and must compare equal, so insertion order does
                                // not matter.
                                if (otherSize == size) {
                                    CombinedContext current = this;
                                    boolean b;
                                    while (true) {
                                        ContextElement ownElement = current.element;
                                        if (!Equality.areEqual(otherContext.get(ownElement.getKey()), ownElement)) {
                                            b = false;
                                            break;
                                        }

                                        ContextNode rest = current.left;
                                        if (!(rest instanceof CombinedContext)) {
                                            // The innermost left is the last element checked, and
                                            // its match decides the result.
                                            ContextElement last = (ContextElement) rest;
                                            b = Equality.areEqual(otherContext.get(last.getKey()), last);
                                            break;
                                        }

                                        current = (CombinedContext) rest;
                                    }

                                    return b ? true : false;
                                }
                                return false;
                            }
                            size++;
                        }
                    }
                    otherSize++;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public final Object fold(Object initial, ContextCombiner operation) {
        // Recurses into left first, so the operation sees the oldest element first and this node's
        // element last.
        return operation.combine(this.left.fold(initial, operation), this.element);
    }

    @Override
    public final int hashCode() {
        // Each node adds its element's hash to its left's, so the total is the sum of the element
        // hashes whatever their order, which matches equals.
        return this.left.hashCode() + this.element.hashCode();
    }

    @Override
    public final ContextNode plus(ContextNode context) {
        return UartUtils.plusContext(this, context);
    }

    @Override
    public final ContextElement get(ContextKey key) {
        // Walks iteratively from the newest element inward. The first element answering the key
        // wins, and the innermost left is asked last.
        key.getClass();
        CombinedContext current = this;

        while (true) {
            ContextElement found = current.element.get(key);
            if (found != null) {
                return found;
            }

            ContextNode rest = current.left;
            if (!(rest instanceof CombinedContext)) {
                return rest.get(key);
            }
            current = (CombinedContext) rest;
        }
    }

    @Override
    public final String toString() {
        // Folds with ContextFolder kind 0, which joins element strings oldest first; a chain of A
        // then B prints "[A, B]".
        return "[" + (String) this.fold("", new ContextFolder(0)) + "]";
    }
}
