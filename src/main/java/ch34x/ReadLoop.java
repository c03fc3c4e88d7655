package ch34x;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Base64;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.usb.UsbSerialManager;
import common.util.Pair;
import maps.MapFactory;

/**
 * A task chosen by kind; kind 2 with a SerialMethodHandler owner is its read loop.
 */
public final class ReadLoop implements Runnable {
    public final int kind;
    public final Object owner;

    public ReadLoop(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Kind 2: while readingFlag holds, reads every port of every opened device and sends what
     * arrived as a "data" event, Base64 NO_WRAP as writeData takes it.
     */
    @Override
    public void run() {
        if (kind != 2) {
            return;
        }
        SerialMethodHandler handler = (SerialMethodHandler) owner;
        AtomicBoolean reading = (AtomicBoolean) handler.readingFlag;
        UsbSerialManager manager = UsbSerialManager.getInstance();
        while (reading.get()) {
            Set opened = (Set) handler.openedDevices;
            if (opened.isEmpty()) {
                SystemClock.sleep(50);
                continue;
            }
            for (Object item : opened.toArray()) {
                UsbDevice device = (UsbDevice) item;
                try {
                    int ports = manager.getPortCount(device);
                    for (int i = 0; i < ports && reading.get(); i++) {
                        byte[] data;
                        // Under the flag's lock, so no read runs once the flag is cleared under it.
                        synchronized (reading) {
                            data = reading.get() ? manager.read(device, i) : null;
                        }
                        if (data != null && data.length > 0) {
                            handler.sendEvent(MapFactory.mapOf(new Pair("type", "data"),
                                    new Pair("deviceName", device.getDeviceName()),
                                    new Pair("serialIndex", i),
                                    new Pair("dataBase64", Base64.encodeToString(data, Base64.NO_WRAP))));
                        }
                    }
                } catch (Exception e) {
                    // A device closed meanwhile is skipped until it leaves openedDevices.
                    SystemClock.sleep(50);
                }
            }
        }
    }
}
