/*
 * Holds a volatile singleton slot and a lock object; any constructor argument other than 1 builds
 * a nested instance with argument 1 to serve as that lock.
 */
package app.exec;

import app.uart.UartUtils;

import java.util.concurrent.Executors;

public final class ExecutorHolder extends UartUtils {
    public static volatile ExecutorHolder instance;
    public final Object lock;

    public ExecutorHolder(int i) {
        this.lock = i != 1 ? new ExecutorHolder(1) : new Object();
        if (i == 1) {
            Executors.newFixedThreadPool(4, new DaemonThreadFactory());
        }
    }

}
