package app.exec;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, so the pool never keeps the process alive.
 */
public final class DaemonThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    }
}
