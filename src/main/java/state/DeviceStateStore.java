/*
 * Every accessor first looks up the device's per-port map through records, which throws
 * ConfigException when no map exists. So each read and write needs the device's records created
 * beforehand. Within a map, a port with no entry reads as control bits 0 or flow control off.
 */
package state;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import error.ConfigException;

/**
 * Per device and port: the modem-control bitmap last sent to the chip and whether flow control is
 * on. UsbSerialManager.open fills the records.
 */
public final class DeviceStateStore {
    private static final DeviceStateStore INSTANCE = new DeviceStateStore();
    public final ConcurrentHashMap<UsbDevice, HashMap<Integer, Byte>> modemRecords = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<UsbDevice, HashMap<Integer, Boolean>> flowRecords = new ConcurrentHashMap<>();

    public static DeviceStateStore getInstance() {
        return INSTANCE;
    }

    private static <T> HashMap<Integer, T> records(ConcurrentHashMap<UsbDevice, HashMap<Integer, T>> map, UsbDevice device) throws ConfigException {
        HashMap<Integer, T> records = map.get(device);
        if (records == null) {
            throw new ConfigException("the device has no state record");
        }
        return records;
    }

    public byte getControlBits(UsbDevice device, int port) throws ConfigException {
        Byte bits = records(modemRecords, device).get(port);
        // An unset port reads as 0; for example, a fresh device's port 3 returns 0 until
        // setControlBits stores a value.
        return bits == null ? 0 : bits;
    }

    public void setControlBits(UsbDevice device, int port, byte bits) throws ConfigException {
        records(modemRecords, device).put(port, bits);
    }

    public boolean hasFlowControl(UsbDevice device, int port) throws ConfigException {
        // Boolean.TRUE.equals turns an unset (null) entry into false rather than failing on
        // unboxing.
        return Boolean.TRUE.equals(records(flowRecords, device).get(port));
    }

    public void setFlowControl(UsbDevice device, int port, boolean enabled) throws ConfigException {
        records(flowRecords, device).put(port, enabled);
    }
}
