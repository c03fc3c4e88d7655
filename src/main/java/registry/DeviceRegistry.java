package registry;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Devices keyed by UsbDevice; UsbChipDevice.close removes its own.
 */
public final class DeviceRegistry {
    public static final ConcurrentHashMap devices = new ConcurrentHashMap();
}
