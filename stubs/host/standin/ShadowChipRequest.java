// Stand-in for the host side of queued USB transfers to a CH34x-family chip: a Robolectric shadow
// of android.hardware.usb.UsbRequest. An IN request waits at the chip until it has data for its
// endpoint; an OUT request sends its buffer's remaining bytes at once.
package standin;

import android.hardware.usb.*;

import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowChipRequest {
    @RealObject
    private UsbRequest real;
    ShadowChipConnection connection;
    private UsbEndpoint endpoint;
    private ByteBuffer buffer;
    private int length;
    private boolean queued;

    @Implementation
    protected boolean initialize(UsbDeviceConnection conn, UsbEndpoint ep) {
        ShadowChipConnection c = Shadow.extract(conn);
        if (c.closed || c.chip() == null) {
            return false;
        }
        connection = c;
        endpoint = ep;
        return true;
    }

    @Implementation
    protected UsbEndpoint getEndpoint() {
        return endpoint;
    }

    @Implementation
    protected boolean queue(ByteBuffer buf) {
        return queue(buf, buf == null ? 0 : buf.remaining());
    }

    @Implementation
    protected boolean queue(ByteBuffer buf, int len) {
        if (connection == null) {
            throw new IllegalStateException("request is not initialized");
        }
        SimChip chip = connection.chip();
        synchronized (chip) {
            if (queued || connection.closed) {
                return false;
            }
            buffer = buf;
            length = buf == null ? 0 : Math.min(len, buf.remaining());
            if (endpoint.getDirection() != 0) {
                queued = true; // before queueIn, which may complete it at once
                boolean ok = chip.queueIn(this, endpoint.getAddress());
                queued &= ok;
                return ok;
            }
            byte[] out = new byte[length];
            if (buf != null) {
                buf.get(out);
            }
            if (chip.write(endpoint.getAddress(), out, 0, length) < 0) {
                return false;
            }
            complete(null);
            chip.notifyAll();
            return true;
        }
    }

    /** Bytes this IN request can still take. */
    int room() {
        return buffer == null ? 0 : Math.min(length, buffer.remaining());
    }

    /** Under the chip's lock: fills the buffer and hands the request to requestWait. */
    void complete(byte[] data) {
        if (data != null && buffer != null) {
            buffer.put(data);
        }
        queued = false;
        connection.done.add(real);
    }

    @Implementation
    protected void close() {
        SimChip chip = connection == null ? null : connection.chip();
        if (chip != null) {
            synchronized (chip) {
                chip.dequeue(this, null);
                connection.done.remove(real);
                queued = false;
                connection = null;
            }
        }
    }
}
