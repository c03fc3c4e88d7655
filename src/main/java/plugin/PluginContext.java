package plugin;

import java.util.HashMap;

import lorravo.UsbChipDevice;
import state.DeviceStateCache;

/**
 * A plug-in callback whose role is chosen by kind; kind 7 with a UsbChipDevice owner is that
 * device's modem-status listener.
 */
public final class PluginContext {
    public final int kind;
    public final Object owner;

    public PluginContext(int kind) {
        this(kind, null);
    }

    public PluginContext(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Records the port's modem lines in DeviceStateCache as DCD 1, DTR 2, RI 4, CTS 8; a device
     * without records keeps none.
     */
    public void onModemStatus(int port, boolean cts, boolean dtr, boolean dcd, boolean ri) {
        if (kind != 7 || !(owner instanceof UsbChipDevice)) {
            return;
        }
        HashMap<Integer, Integer> records = DeviceStateCache.getInstance().modemRecords.get(((UsbChipDevice) owner).device);
        if (records != null) {
            records.put(port, (dcd ? 1 : 0) | (dtr ? 2 : 0) | (ri ? 4 : 0) | (cts ? 8 : 0));
        }
    }
}
