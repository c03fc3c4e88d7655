package coroutine;

/**
 * A context entry that is also a context of its own, holding just itself under its key.
 */
public interface ContextElement extends ContextNode {
    ContextKey getKey();
}
