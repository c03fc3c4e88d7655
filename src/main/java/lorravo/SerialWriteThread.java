/*
 * Drains a queue of byte arrays to one bulk OUT endpoint, retrying an array until the device has
 * taken all of it before polling the next. running starts true in the constructor. Setting it
 * false, as UsbChipDevice.close does, ends the loop after the current pass.
 */
package lorravo;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import app.uart.UartUtils;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public final class SerialWriteThread implements Runnable {
    public volatile boolean running = false;
    /**
     * Bounded at 1000 arrays; each array is sent whole, possibly across several transfers.
     */
    public final LinkedBlockingQueue writeQueue = new LinkedBlockingQueue<>(1000);
    public int idleCount = 0;
    public final UsbDeviceConnection connection;
    public final UsbEndpoint endpoint;

    public SerialWriteThread(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        this.running = true;
    }

    @Override
    public final void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        byte[] data = null;
        // A failed write keeps the same data for the next attempt
        boolean takeNext = true;

        while (this.running) {
            if (takeNext) {
                data = (byte[]) this.writeQueue.poll();
            }

            if (data == null) {
                // With nothing to send, the sleep grows by 10 ms per idle pass, capped at 100 ms.
                SystemClock.sleep(Math.min(++this.idleCount * 10, 100));
                continue;
            }

            takeNext = false;
            this.idleCount = 0;
            int length = data.length;
            // 1500 ms timeout; zero or below counts as failed. A partial count keeps the unsent
            // rest of the array for the next transfer.
            int sent = this.connection.bulkTransfer(this.endpoint, data, length, 1500);
            // The same array is retried on the next pass, with no limit on attempts while running
            // stays true.
            if (sent <= 0) {
                UartUtils.logDebug("SerialAsyncTransferUtil writeSerialData failed");
            } else if (sent < length) {
                // Example: 100 bytes with 64 sent leaves bytes 64 to 99, 36 bytes, for the next
                // transfer.
                data = Arrays.copyOfRange(data, sent, length);
            } else {
                takeNext = true;
            }

            try {
                Thread.sleep(0L, 50000);
            } catch (InterruptedException e) {
            }
        }
    }
}
