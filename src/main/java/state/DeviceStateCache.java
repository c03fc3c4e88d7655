package state;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per device and port: the modem lines the chip last reported (DCD 1, DTR 2, RI 4, CTS 8) and a
 * flow-control flag. UsbSerialManager.open fills the records.
 */
public final class DeviceStateCache {
    private static final DeviceStateCache INSTANCE = new DeviceStateCache();
    public final ConcurrentHashMap<UsbDevice, HashMap<Integer, Integer>> modemRecords = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<UsbDevice, HashMap<Integer, Boolean>> flowRecords = new ConcurrentHashMap<>();

    public static DeviceStateCache getInstance() {
        return INSTANCE;
    }
}
