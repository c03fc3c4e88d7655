/*
 * Wraps a fair ArrayBlockingQueue whose capacity depends on kind: 1 gives 10000 slots and any
 * other value gives 1000. UsbChipDevice builds its receive queue with 1 and its request pool with
 * 0.
 */
package lorravo;

import java.util.concurrent.ArrayBlockingQueue;

public final class BlockingQueueHolder {
    public final ArrayBlockingQueue queue;

    public BlockingQueueHolder(int kind) {
        switch (kind) {
            case 1: {
                this.queue = new ArrayBlockingQueue<>(10000, true);
                return;
            }
            default: {
                this.queue = new ArrayBlockingQueue<>(1000, true);
                return;
            }
        }
    }
}
