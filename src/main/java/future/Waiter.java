package future;

/**
 * A waiter on a GuardedResult: the parked thread and the next waiter in the stack.
 */
public final class Waiter {
    public volatile Thread thread;
    public volatile Waiter next;
}
