/*
 * Keeps many USB IN requests in flight and turns each completed one into a Packet. The constructor
 * builds the endpoint list, creates and queues one UsbRequest per entry with a ByteBuffer as
 * client data, and then sets running. run waits for completions, puts results with data on the
 * receive queue, and passes every completed request to the free request queue.
 */
package lorravo;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.SystemClock;

import chip.ChipType;
import port.EndpointGroup;
import app.usb.UsbCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

public final class UsbReadThread implements Runnable {
    public volatile boolean running = false;
    public final UsbDeviceConnection connection;
    public final BlockingQueueHolder receiveQueue;
    public final BlockingQueueHolder freeRequestQueue;
    /**
     * One UsbEndpoint per UsbRequest the constructor creates.
     */
    public final ArrayList requests;
    /**
     * Rounds of requests per non-interrupt endpoint, fixed at 160.
     */
    public final int requestCount;
    public final boolean isFixedPacketChip;

    public UsbReadThread(ChipType chipType, UsbDeviceConnection connection, BlockingQueueHolder receiveQueue, BlockingQueueHolder freeRequestQueue, ArrayList groups) {
        this.connection = connection;
        this.receiveQueue = receiveQueue;
        this.freeRequestQueue = freeRequestQueue;
        this.requests = new ArrayList<>();
        this.requestCount = 160;
        // These CH341 and CH343 models get buffers of one max packet; all other chips get four.
        this.isFixedPacketChip = chipType == ChipType.CHIP_CH343G_AUTOBAUD || chipType == ChipType.CHIP_CH343GP
                || chipType == ChipType.CHIP_CH343K || chipType == ChipType.CHIP_CH343J
                || chipType == ChipType.CHIP_CH341;

        ArrayList endpoints = new ArrayList<>();
        for (Object item : groups) {
            EndpointGroup group = (EndpointGroup) item;
            // Both IN endpoints of every group get requests: bulk IN for data, interrupt IN for
            // modem status.
            endpoints.add(group.bulkInEndpoint);
            endpoints.add(group.interruptEndpoint);
        }

        // Interrupt endpoints get one request, the others one per round
        for (int round = 0; round < this.requestCount; round++) {
            // Example: one group with a bulk IN and an interrupt IN endpoint yields 160 bulk
            // entries and 1 interrupt entry, 161 requests.
            for (Object item : endpoints) {
                UsbEndpoint endpoint = (UsbEndpoint) item;
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && round != 0) {
                    continue;
                }
                this.requests.add(endpoint);
            }
        }

        for (Object item : this.requests) {
            UsbEndpoint endpoint = (UsbEndpoint) item;
            UsbRequest request = new UsbRequest();
            int bufferSize;
            if (this.isFixedPacketChip) {
                bufferSize = endpoint.getMaxPacketSize();
            } else {
                // Example: a 64-byte max packet gives 256-byte buffers on chips not listed above.
                bufferSize = endpoint.getMaxPacketSize() * 4;
            }

            // Up to five initialize attempts. If all fail, the request is neither queued nor kept.
            for (int attempt = 0; attempt < 5; attempt++) {
                if (request.initialize(this.connection, endpoint)) {
                    ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
                    // The buffer travels as client data, so run can read what arrived from the
                    // completed request.
                    request.setClientData(buffer);
                    // On API 26 and later, queuing goes through UsbCompat.queueRequest; older
                    // releases use the queue call that takes a length.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        UsbCompat.queueRequest(request, buffer);
                        break;
                    }
                    request.queue(buffer, bufferSize);
                    break;
                }
            }
        }

        this.running = true;
    }

    @Override
    public final void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        outer:
        while (true) {
            // failures counts consecutive timeouts. continue outer restarts the outer loop after
            // each completed request, resetting it to 0.
            int failures = 0;
            while (this.running) {
                UsbRequest request;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        request = UsbCompat.waitForRequest(this.connection);
                    } else {
                        request = this.connection.requestWait();
                    }
                } catch (TimeoutException e) {
                    failures++;
                    // The back-off grows by 10 ms per consecutive timeout, capped at 100 ms.
                    SystemClock.sleep(Math.min(failures * 10, 100));
                    continue;
                }
                if (request == null) {
                    continue;
                }

                ByteBuffer clientData = (ByteBuffer) request.getClientData();
                if (clientData != null) {
                    int position = clientData.position();
                    // A position above 0 is taken as data received. The packet shares the buffer's
                    // backing array rather than a copy, with position as its length.
                    if (position > 0) {
                        UsbEndpoint endpoint = request.getEndpoint();
                        byte[] data = clientData.array();
                        Packet packet = new Packet(endpoint, data, position);
                        try {
                            // put blocks while the receive queue is full, which stalls further
                            // reads; an interrupt drops this packet.
                            this.receiveQueue.queue.put(packet);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                try {
                    // Every completed request goes to the free queue, with or without data; put
                    // blocks while that queue is full.
                    this.freeRequestQueue.queue.put(request);
                } catch (InterruptedException e) {
                }
                continue outer;
            }
            // Reached only once running is false.
            return;
        }
    }
}
