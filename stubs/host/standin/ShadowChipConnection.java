// Stand-in for the host side of a USB connection to a CH34x-family chip: a Robolectric shadow of
// android.hardware.usb.UsbDeviceConnection that passes transfers to the attached SimChip and hands
// back the UsbRequests the chip completed (requestWait), waiting in real time.
package standin;

import android.hardware.usb.*;

import org.robolectric.annotation.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.concurrent.TimeoutException;

@Implements(UsbDeviceConnection.class)
public class ShadowChipConnection {
    @RealObject
    private UsbDeviceConnection real;
    private volatile SimChip chip;
    volatile boolean closed;
    /** Completed requests not yet handed out; guarded by lock(). */
    final ArrayDeque<UsbRequest> done = new ArrayDeque<>();

    SimChip chip() {
        if (chip == null) {
            chip = SimChip.of((UsbDevice) ReflectionHelpers.getField(real, "mDevice"));
        }
        return chip;
    }

    private Object lock() {
        SimChip c = chip();
        return c != null ? c : this;
    }

    /** Waits on lock (held) up to ms, 0 for ever; false if interrupted (flag cleared). */
    static boolean pause(Object lock, long ms) {
        try {
            lock.wait(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** Claims and releases only interfaces the chip has, while open. */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        for (int i = 0; !closed && chip() != null && i < chip.device.getInterfaceCount(); i++) {
            if (chip.device.getInterface(i).getId() == intf.getId()) {
                return chip.attached();
            }
        }
        return false;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return claimInterface(intf, false);
    }

    @Implementation
    protected void close() {
        synchronized (lock()) {
            if (!closed && chip != null) {
                chip.connected(-1);
            }
            closed = true;
            done.clear();
            if (chip != null) {
                chip.dequeue(null, this);
            }
            lock().notifyAll();
        }
    }

    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        return controlTransfer(type, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buffer,
            int offset, int length, int timeout) {
        return closed || chip() == null ? -1
                : chip.control(type, request, value, index, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buffer, int offset, int length, int timeout) {
        if (closed || chip() == null) {
            return -1;
        }
        return ep.getDirection() == 0 ? chip.write(ep.getAddress(), buffer, offset, length)
                : chip.read(ep.getAddress(), buffer, offset, length, timeout);
    }

    @Implementation
    protected UsbRequest requestWait() {
        try {
            return await(-1);
        } catch (TimeoutException e) {
            return null;
        }
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must be >= 0: " + timeout);
        }
        return await(timeout);
    }

    /**
     * Not interruptible, like the native wait; timeout -1: for ever. A closed connection fails
     * the wait (null) at once, an unplugged chip after the timeout (100 ms without one), so that
     * a reader that keeps calling does not spin.
     */
    private UsbRequest await(long timeout) throws TimeoutException {
        Object lock = lock();
        boolean interrupted = false;
        synchronized (lock) {
            boolean gone = chip == null || !chip.attached();
            long end = System.nanoTime() + (timeout >= 0 ? timeout : gone ? 100 : 0) * 1_000_000L;
            UsbRequest r = null;
            while (!closed && (r = done.poll()) == null) {
                gone = chip == null || !chip.attached();
                long left = (end - System.nanoTime()) / 1_000_000L;
                if ((timeout >= 0 || gone) && left <= 0) {
                    if (gone) {
                        break;
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    throw new TimeoutException();
                }
                interrupted |= !pause(lock, timeout < 0 && !gone ? 0 : left);
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return r;
        }
    }
}
