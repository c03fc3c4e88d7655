/*
 * Rejection handler for a ThreadPoolExecutor that only logs. A task the pool refuses is neither
 * run nor retried, and no exception reaches the submitter.
 */
package lorravo;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import app.uart.UartUtils;

public final class RejectLogger implements RejectedExecutionHandler {
    @Override
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        UartUtils.logDebug("Thread pool reject!");
    }
}
