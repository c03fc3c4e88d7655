/*
 * Holds the per-device state of an opened USB serial chip: connection, driver, chip configuration,
 * worker threads and per-port receive buffers. appendToBuffer takes incoming bulk data and wakes
 * any thread waiting on that port's lock object. close tears the device down in a fixed order. The
 * request pool holds up to 1000 entries and the receive queue up to 10000.
 */
package lorravo;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;

import common.util.Holder;

import ch34x.ChipInfo;
import usbserial.detect.ChipDetector;
import app.usb.chip.BaseChipDriver;
import plugin.PluginContext;
import registry.DeviceRegistry;
import app.uart.UartUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

public final class UsbChipDevice {
    public ChipInfo config;
    public UsbDeviceConnection connection;
    public ThreadPoolExecutor executor;
    public PacketDispatchThread dispatchThread;
    public UsbReadThread usbReadThread;
    public UsbRequestSender requestSender;
    public boolean opened = false;
    public final ReentrantLock bufferLock = new ReentrantLock(true);
    public BaseChipDriver driver = null;
    public final Holder packetHandler = new Holder(27, this);
    public final PluginContext pluginContext = new PluginContext(7, this);
    public final UsbDevice device;
    public final UsbManager usbManager;
    /**
     * Receive ByteBuffer per port index; data for a port without an entry is dropped without
     * locking.
     */
    public final HashMap allBuffers;
    /**
     * Optional per-port monitor objects. When one is present, writes synchronize on it and notify
     * its waiters.
     */
    public final HashMap allBufferLocks;
    /**
     * Write thread per port, stopped and emptied by close.
     */
    public final HashMap serialWriteThreads;
    public final BlockingQueueHolder requestPool;
    public final BlockingQueueHolder receiveQueue;

    public UsbChipDevice(UsbManager usbManager, UsbDevice usbDevice) {
        this.device = usbDevice;
        this.usbManager = usbManager;
        this.allBuffers = new HashMap<>();
        this.allBufferLocks = new HashMap<>();
        this.serialWriteThreads = new HashMap<>();
        this.requestPool = new BlockingQueueHolder(0);
        this.receiveQueue = new BlockingQueueHolder(1);
    }

    public static void appendToBuffer(UsbChipDevice device, int portIndex, byte[] data, int length) {
        ByteBuffer buffer = (ByteBuffer) device.allBuffers.get(portIndex);
        if (buffer == null) {
            return;
        }

        try {
            // The fair device-wide lock orders writers across all ports before the per-port
            // monitor is taken.
            device.bufferLock.lock();
            Object lock = device.allBufferLocks.get(portIndex);
            if (lock != null) {
                synchronized (lock) {
                    // A full buffer is reset to position 0, discarding everything buffered so far,
                    // so new data always finds room.
                    if (buffer.remaining() == 0) {
                        ((Buffer) buffer).clear();
                    }

                    if (buffer.remaining() >= length) {
                        buffer.put(data, 0, length);
                        UartUtils.logDebug("放入缓冲区");
                    } else {
                        buffer.put(data, 0, buffer.remaining());
                    }

                    // notifyAll runs while the monitor is held. It wakes every waiter, even when
                    // only part of the data fit.
                    lock.notifyAll();
                }
            } else {
                if (buffer.remaining() == 0) {
                    ((Buffer) buffer).clear();
                }

                if (buffer.remaining() >= length) {
                    buffer.put(data, 0, length);
                } else {
                    buffer.put(data, 0, buffer.remaining());
                }
            }
        } finally {
            device.bufferLock.unlock();
        }
    }

    public final void close() {
        HashMap serialWriteThreads = this.serialWriteThreads;
        // Write threads are stopped first and their queues emptied, so no further data goes out.
        for (SerialWriteThread writeThread : (Collection<SerialWriteThread>) serialWriteThreads.values()) {
            if (writeThread != null) {
                writeThread.running = false;
                writeThread.writeQueue.clear();
            }
        }

        serialWriteThreads.clear();
        UsbReadThread readThread = this.usbReadThread;
        // This list holds the endpoints the read thread built its requests from. Clearing it does
        // not cancel requests already queued.
        ArrayList requests = readThread.requests;
        if (requests != null) {
            requests.clear();
        }

        readThread.running = false;
        this.dispatchThread.running = false;
        this.requestSender.running = false;
        // The pool's threads end once the tasks have returned.
        this.executor.shutdown();
        // Gives the stopped loops, whose idle sleeps last up to 100 ms, time to leave before their
        // queues are cleared and the connection is closed.
        SystemClock.sleep(500L);
        this.receiveQueue.queue.clear();

        // Only requests sitting in the pool are closed here.
        ArrayBlockingQueue pool = this.requestPool.queue;
        while (true) {
            UsbRequest request = (UsbRequest) pool.poll();
            if (request == null) {
                break;
            }

            request.close();
        }

        pool.clear();

        // The connection is closed after the pooled requests. The device is then dropped from
        // DeviceRegistry.devices and ChipDetector.cache.
        this.connection.close();
        this.opened = false;
        UsbDevice usbDevice = this.device;
        if (usbDevice == null) {
            ConcurrentHashMap devices = DeviceRegistry.devices;
        } else {
            DeviceRegistry.devices.remove(usbDevice);
        }

        ChipDetector.cache.remove(usbDevice);
    }
}
