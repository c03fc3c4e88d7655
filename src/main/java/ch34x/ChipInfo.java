package ch34x;

import android.hardware.usb.UsbDevice;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import chip.ChipType;
import port.EndpointGroup;
import task.Delivery;

/**
 * Serves two roles chosen by kind: a chip's layout (device, one endpoint group per port, chip
 * type), or an event channel (the pending listener task and its delivery).
 */
public final class ChipInfo {
    public final int kind;
    public UsbDevice device;
    public List groups;
    public ChipType chipType;
    public final AtomicReference pending = new AtomicReference();
    public Delivery delivery;

    public ChipInfo(int kind) {
        this.kind = kind;
    }

    /**
     * One max-size packet of the first port's bulk IN endpoint.
     */
    public int getBufferSize() {
        return ((EndpointGroup) groups.get(0)).bulkInEndpoint.getMaxPacketSize();
    }
}
