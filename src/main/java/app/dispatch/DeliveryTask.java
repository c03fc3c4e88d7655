/*
 * Runs on a task queue to pass a parameter map to the delivery handler of the chip whose pending
 * task the sink's eventSink refers to. The check before delivery drops results from a task that
 * was cancelled or has been replaced.
 */
package app.dispatch;

import ch34x.ChipInfo;
import ch34x.SerialMethodHandler;

import task.PendingTask;
import task.Delivery;

import java.util.Map;

public final class DeliveryTask implements Runnable {
    public final Object params;
    public final SerialMethodHandler sink;

    public DeliveryTask(SerialMethodHandler serialMethodHandler, Map map) {
        this.sink = serialMethodHandler;
        this.params = map;
    }

    @Override
    public final void run() {
        PendingTask pendingTask = (PendingTask) this.sink.eventSink;
        if (pendingTask != null) {
            ChipInfo chipInfo = pendingTask.info;
            // Deliver only while this task is still the pending one and not cancelled
            if (!pendingTask.cancelled.get() && chipInfo.pending.get() == pendingTask) {
                Delivery delivery = chipInfo.delivery;
                Object obj = this.params;
                // The map goes through the delivery codec first, and the encoded value is passed
                // to the handler along with the delivery target.
                delivery.handler.invoke(delivery.target, delivery.codec.encode(obj));
            }
        }
    }
}
