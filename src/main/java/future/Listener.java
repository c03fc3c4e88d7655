package future;

import java.util.concurrent.Executor;

/**
 * A completion listener of a GuardedResult: the task, the executor to run it on and the next
 * listener in the stack.
 */
public final class Listener {
    public final Runnable task;
    public final Executor executor;
    public Listener next;

    public Listener(Runnable task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }
}
