package f;

import java.util.concurrent.Executor;

/**
 * A completion listener of a ControlRequest: the task, the executor to run it on and the next
 * listener in the stack.
 */
public final class ControlSetup {
    public final Runnable task;
    public final Executor executor;
    public ControlSetup next;

    public ControlSetup(Runnable task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }
}
