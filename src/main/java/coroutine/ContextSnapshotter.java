/*
 * Declares capturing the current context and restoring from a previously saved state object.
 */
package coroutine;

public interface ContextSnapshotter {
    ContextNode snapshot();
    void restore(Object savedState);
}
