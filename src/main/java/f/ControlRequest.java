package f;

/**
 * A guarded result: the value once set, the stack of waiting threads and the stack of listeners to
 * run on completion.
 */
public class ControlRequest {
    public volatile Object value;
    public volatile ControlEvent waiters;
    public volatile ControlSetup listeners;
}
