// Stand-in for one attached CH34x-family chip: its registers, per-port settings, its UART (bulk
// OUT looped back to bulk IN) and its modem-status interrupt endpoint, as the USB host sees them.
package standin;

import android.hardware.usb.UsbDevice;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class SimChip {
    static final Map<String, SimChip> CHIPS = new ConcurrentHashMap<>();
    static final int FIFO = 64 * 1024; // bytes an IN endpoint holds; more arriving is dropped

    /** What one port was told (-1: nothing yet); modemBits un-inverted; lines: the far end's
     *  DCD 1, DTR 2, RI 4, CTS 8. */
    public static final class Port implements Cloneable {
        public int lineControl = -1, divisor = -1, factor = -1, modemBits = -1, reconfigs, lines;
        public long written, dropped;

        @Override
        protected Port clone() {
            try {
                return (Port) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public String toString() {
            return String.format("lcr=%X divisor=%X factor=%X modem=%X reconfigs=%d lines=%X"
                    + " written=%d dropped=%d", lineControl, divisor, factor, modemBits, reconfigs,
                    lines, written, dropped).replace("FFFFFFFF", "-");
        }
    }

    /** One IN endpoint: data chunks waiting for it and requests queued on it. */
    private static final class Pipe {
        final ArrayDeque<byte[]> data = new ArrayDeque<>();
        final ArrayDeque<ShadowChipRequest> waiting = new ArrayDeque<>();
        int bytes;
    }

    public final ChipModel model;
    public final UsbDevice device;
    private final Port[] ports;
    private final Map<Integer, Pipe> pipes = new HashMap<>();
    private int clockIndex;
    private boolean attached = true;
    private int connections;

    SimChip(ChipModel model, UsbDevice device) {
        this.model = model;
        this.device = device;
        ports = new Port[model.ports()];
        for (int p = 0; p < model.ports(); p++) {
            ports[p] = new Port();
            pipes.put(model.bulkIn(p), new Pipe());
            pipes.put(model.interruptIn(p), new Pipe());
        }
    }

    static SimChip of(UsbDevice device) {
        return device == null ? null : CHIPS.get(device.getDeviceName());
    }

    public synchronized boolean attached() {
        return attached;
    }

    /** Connections the host has opened to the chip and not yet closed. */
    public synchronized int connections() {
        return connections;
    }

    synchronized void connected(int change) {
        connections += change;
    }

    /** A copy of port p's record. */
    public synchronized Port port(int p) {
        return ports[p].clone();
    }

    /** Clock the 0xC0 query reports, 0 when the chip has none. */
    public synchronized int clock() {
        return model.clocks().length == 0 ? 0 : model.clocks()[clockIndex];
    }

    /** The far end raises/drops its lines; a change sends a status packet on the interrupt IN. */
    public synchronized void setModemLines(int port, int lines) {
        lines &= 0x0F;
        if (ports[port].lines != lines) {
            ports[port].lines = lines;
            byte[] packet = new byte[4];
            packet[model.statusAt()] = 8;
            packet[3] = (byte) (~lines & 0x0F);
            feed(model.interruptIn(port), packet, port);
        }
    }

    /** Bytes the far end sends: they arrive on the port's bulk IN. */
    public synchronized void sendFromFarEnd(int port, byte[] data) {
        feed(model.bulkIn(port), data.clone(), port);
    }

    public synchronized String describe() {
        StringBuilder sb = new StringBuilder(device.getDeviceName() + " " + model.name());
        sb.append(attached ? "" : " (detached)").append(clock() > 0 ? " clock=" + clock() : "");
        for (int p = 0; p < ports.length; p++) {
            sb.append(String.format("%n port %d: ", p)).append(ports[p]);
        }
        return sb.toString();
    }

    synchronized void unplug() {
        attached = false;
        pipes.values().forEach(pipe -> pipe.waiting.clear());
        notifyAll();
    }

    private Port at(int p) {
        return p >= 0 && p < ports.length ? ports[p] : null;
    }

    // ---- the USB side, called by the shadows; the chip's monitor guards all of it ----

    synchronized int control(int type, int request, int value, int index, byte[] buf, int off,
            int len) {
        type &= 0xFF;
        request &= 0xFF;
        value &= 0xFFFF;
        index &= 0xFFFF;
        if (!attached || (type & 0x60) != 0x40) {
            return -1; // only vendor requests are modelled
        }
        boolean hasClock = model.clocks().length > 0;
        if ((type & 0x80) != 0) {
            int c = clock();
            byte[] reply = request == 0x5F ? model.version() : request == 0xA9 ? model.version2()
                    : request == 0xC0 && value == 1 && hasClock
                    ? new byte[] {(byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24), 0}
                    : null; // 0xC0: the clock, little-endian, and a status byte
            int n = reply == null || reply.length == 0 ? -1 : Math.min(len, reply.length);
            if (n > 0 && buf != null) {
                System.arraycopy(reply, 0, buf, off, n);
            }
            return n;
        }
        int high = request & 0xF0, low = request & 0x0F, bank = high == 0xB0 ? 2 : 0;
        boolean ab = high == 0xA0 || high == 0xB0;
        Port p;
        if (ab && (low == 1 || low == 2) && (p = at(bank + low - 1)) != null) {
            p.lineControl = value >> 8;
            p.factor = index & 0xFF;
            p.divisor = index >> 8;
        } else if (ab && (low == 4 || low == 5) && (p = at(bank + low - 4)) != null) {
            p.modemBits = ~value & 0xFF;
        } else if (request == 0xC1 && hasClock && (p = at(value >> 8)) != null) {
            p.reconfigs++;
            if ((value & 0xFF) == 1) {
                clockIndex = (clockIndex + 1) % model.clocks().length;
            }
        } else {
            return -1;
        }
        return 0;
    }

    /** Bulk OUT: the UART sends the bytes and, looped back, receives them on the same port. */
    synchronized int write(int address, byte[] buf, int off, int len) {
        for (int p = 0; attached && p < ports.length; p++) {
            if (model.bulkOut(p) == address) {
                ports[p].written += len;
                feed(model.bulkIn(p), Arrays.copyOfRange(buf, off, off + len), p);
                return len;
            }
        }
        return -1;
    }

    private void feed(int address, byte[] data, int port) {
        Pipe pipe = pipes.get(address);
        int room = pipe == null ? 0 : Math.max(FIFO - pipe.bytes, 0);
        if (data.length > room) {
            ports[port].dropped += data.length - room;
            data = Arrays.copyOf(data, room);
        }
        if (attached && data.length > 0) {
            pipe.data.add(data);
            pipe.bytes += data.length;
            pump(pipe);
            notifyAll();
        }
    }

    /** Takes up to len bytes of the next chunk waiting on an IN endpoint, or null. */
    private byte[] take(Pipe pipe, int len) {
        byte[] chunk = pipe.data.poll();
        if (chunk != null && chunk.length > len) {
            pipe.data.addFirst(Arrays.copyOfRange(chunk, len, chunk.length));
            chunk = Arrays.copyOf(chunk, len);
        }
        pipe.bytes -= chunk == null ? 0 : chunk.length;
        return chunk;
    }

    private void pump(Pipe pipe) {
        while (!pipe.data.isEmpty() && !pipe.waiting.isEmpty()) {
            ShadowChipRequest r = pipe.waiting.poll();
            r.complete(take(pipe, r.room()));
            notifyAll();
        }
    }

    /** Synchronous bulk IN read; timeout 0 waits for ever; -1 on timeout or interrupt. */
    synchronized int read(int address, byte[] buf, int off, int len, int timeout) {
        Pipe pipe = pipes.get(address);
        long end = System.nanoTime() + timeout * 1_000_000L, left = timeout;
        while (pipe != null && attached && pipe.data.isEmpty() && (timeout == 0 || left > 0)) {
            if (!ShadowChipConnection.pause(this, left)) {
                Thread.currentThread().interrupt();
                return -1;
            }
            left = (end - System.nanoTime()) / 1_000_000L;
        }
        byte[] chunk = pipe != null && attached ? take(pipe, len) : null;
        if (chunk != null) {
            System.arraycopy(chunk, 0, buf, off, chunk.length);
        }
        return chunk == null ? -1 : chunk.length;
    }

    synchronized boolean queueIn(ShadowChipRequest r, int address) {
        Pipe pipe = pipes.get(address);
        if (!attached || pipe == null) {
            return false;
        }
        pipe.waiting.add(r);
        pump(pipe);
        return true;
    }

    /** Takes back queued requests: one, or all of a connection. */
    synchronized void dequeue(ShadowChipRequest one, ShadowChipConnection all) {
        pipes.values().forEach(p -> p.waiting.removeIf(r -> r == one || r.connection == all));
        notifyAll();
    }
}
