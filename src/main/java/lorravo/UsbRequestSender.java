/*
 * Re-arms USB requests taken from its queue. Each request gets a new ByteBuffer with the capacity
 * of its old client buffer and is queued again. Because the buffer is new, an array handed on
 * earlier in a Packet is not overwritten by the next transfer. It polls with the same 10 to 100 ms
 * back-off as the other workers and stops when running turns false.
 */
package lorravo;

import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.SystemClock;

import app.usb.UsbCompat;

import java.nio.ByteBuffer;

public final class UsbRequestSender implements Runnable {
    public BlockingQueueHolder queue;
    public volatile boolean running;
    public int idleCount;

    @Override
    public final void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        while (this.running) {
            UsbRequest request = (UsbRequest) this.queue.queue.poll();
            if (request == null) {
                SystemClock.sleep(Math.min(++this.idleCount * 10, 100));
                continue;
            }
            this.idleCount = 0;
            // Re-queue the request with a fresh buffer of the same size
            int capacity = ((ByteBuffer) request.getClientData()).capacity();
            ByteBuffer tmpBuf = ByteBuffer.allocate(capacity);
            request.setClientData(tmpBuf);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                UsbCompat.queueRequest(request, tmpBuf);
            } else {
                request.queue(tmpBuf, capacity);
            }

            try {
                Thread.sleep(0L, 50000);
            } catch (InterruptedException e) {
            }
        }
    }
}
