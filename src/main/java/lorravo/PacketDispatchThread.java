/*
 * Consumer loop over a queue of Packet objects. It resolves each packet's port index from the
 * device's ChipInfo and the packet's endpoint. It polls without blocking, backs off while empty,
 * and ends only when running turns false. The owner Holder's value is cast to UsbChipDevice, whose
 * driver, connection and per-port buffers receive the data.
 */
package lorravo;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import common.util.Holder;

import ch34x.ChipInfo;
import port.EndpointGroup;
import app.uart.UartUtils;

import java.nio.ByteBuffer;

/**
 * Routes packets from the receive queue to their port: interrupt data goes to the chip driver,
 * bulk data into the port buffer.
 */
public final class PacketDispatchThread implements Runnable {
    /**
     * UsbChipDevice.close sets it false; volatile makes that write visible to this loop without
     * locking.
     */
    public volatile boolean running;
    public BlockingQueueHolder packetQueue;
    public Holder owner;
    /**
     * Counts consecutive empty polls and sets the length of the back-off sleep.
     */
    public int idleCount;

    @Override
    public final void run() {
        Holder owner = this.owner;
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        while (this.running) {
            Packet packet = (Packet) this.packetQueue.queue.poll();
            if (packet == null) {
                // The back-off grows by 10 ms per empty poll and caps at 100 ms from the tenth
                // empty poll on; one packet resets it.
                SystemClock.sleep(Math.min(++this.idleCount * 10, 100));
                continue;
            }

            int length = packet.length;
            byte[] data = packet.data;
            UsbEndpoint endpoint = packet.endpoint;
            this.idleCount = 0;
            int type = endpoint.getType();
            if (type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                // With no owner, both interrupt and bulk packets are discarded.
                if (owner != null) {
                    UsbChipDevice device = (UsbChipDevice) owner.value;
                    // A negative index means the endpoint belongs to no configured port, so the
                    // packet is only logged.
                    int portIndex = UartUtils.findPortIndex(device.config, endpoint);

                    if (portIndex >= 0) {
                        ChipInfo config = device.config;
                        int endpointNumber = endpoint.getEndpointNumber();
                        int direction = endpoint.getDirection();
                        for (Object item : config.groups) {
                            UsbEndpoint inEndpoint = ((EndpointGroup) item).interruptEndpoint;
                            // Forwarded only for direction IN with an endpoint number matching a
                            // group's interrupt endpoint, and only for the first match.
                            if (inEndpoint != null && direction == UsbConstants.USB_DIR_IN && endpointNumber == inEndpoint.getEndpointNumber()) {
                                UartUtils.logDebug("receive from IntEndpoint " + portIndex + " :" + UartUtils.bytesToHex(data, length));
                                device.driver.handleStatus(device.connection, portIndex, data, length);
                                break;
                            }
                        }
                    } else {
                        UartUtils.logDebug("invalid serialNumber " + portIndex);
                    }
                }
            } else if (type == UsbConstants.USB_ENDPOINT_XFER_BULK && owner != null) {
                UsbChipDevice device = (UsbChipDevice) owner.value;
                int portIndex = UartUtils.findPortIndex(device.config, endpoint);
                if (portIndex < 0) {
                    UartUtils.logDebug("invalid serialNumber " + portIndex);
                } else if (device.driver.isHighSpeed()) {
                    ByteBuffer buffer = device.driver.wrapBuffer(data, length);
                    if (buffer != null) {
                        int remaining = buffer.limit() - buffer.position();
                        UsbChipDevice.appendToBuffer(device, portIndex, buffer.array(), remaining);
                    }
                } else {
                    UsbChipDevice.appendToBuffer(device, portIndex, data, length);
                }
            }

            try {
                // Pauses 50 microseconds between packets. An interrupt is ignored, so only running
                // ends the loop.
                Thread.sleep(0L, 50000);
            } catch (InterruptedException e) {
            }
        }
    }
}
