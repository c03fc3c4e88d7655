package future;

/**
 * A guarded result: the value once set, the stack of waiting threads and the stack of listeners to
 * run on completion.
 */
public class GuardedResult {
    public volatile Object value;
    public volatile Waiter waiters;
    public volatile Listener listeners;
}
