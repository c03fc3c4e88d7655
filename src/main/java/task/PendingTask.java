package task;

import java.util.concurrent.atomic.AtomicBoolean;

import ch34x.ChipInfo;

/**
 * One listener of an event channel: events reach it while it is the channel's pending task and
 * not cancelled.
 */
public final class PendingTask {
    public final ChipInfo info;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public PendingTask(ChipInfo info) {
        this.info = info;
    }
}
