package f;

/**
 * A waiter on a ControlRequest: the parked thread and the next waiter in the stack.
 */
public final class ControlEvent {
    public volatile Thread thread;
    public volatile ControlEvent next;
}
