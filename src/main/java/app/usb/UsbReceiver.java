package app.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import common.util.Holder;

import app.uart.UartUtils;

import known.KnownDevices;

import state.DeviceStateCache;
import state.DeviceStateStore;

import ch34x.SerialMethodHandler;

import maps.MapFactory;
import common.util.Pair;

import lorravo.UsbChipDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns USB attach, detach and permission broadcasts into events sent through the listener's
 * lifecycle observer. Every broadcast is ignored while listener is null.
 */
public final class UsbReceiver extends BroadcastReceiver {
    public UsbSerialManager listener;

    @Override
    public final void onReceive(Context context, Intent intent) {
        UsbSerialManager listener;
        Holder observer;
        String action = intent.getAction();
        boolean equals = "android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action);
        // Both known-device loops share this index. Only one branch runs per broadcast, so it
        // always starts at zero.
        int i = 0;
        if (equals) {
            UsbSerialManager listener2 = this.listener;
            if (listener2 != null) {
                UsbDevice device2 = (UsbDevice) intent.getParcelableExtra("device");
                listener2.getClass();
                StringBuilder sb = new StringBuilder("device ");
                sb.append(device2.getDeviceName());
                sb.append(" attach");
                UartUtils.logDebug(sb.toString());
                // The key joins the decimal vendor and product IDs with an underscore. For
                // example, vendor 4292 and product 60000 give "4292_60000".
                String format = String.format(Locale.US, "%d_%d", new Object[]{Integer.valueOf(device2.getVendorId()), Integer.valueOf(device2.getProductId())});
                // Only devices on the known vendor/product list are reported
                ArrayList<String> arrayList = KnownDevices.entries;
                int size = arrayList.size();
                while (i < size) {
                    if (arrayList.get(i).equals(format)) {
                        Holder observer2 = listener2.lifecycleObserver;
                        if (observer2 != null) {
                            observer2.getClass();
                            SerialMethodHandler serialMethodHandler = (SerialMethodHandler) observer2.value;
                            serialMethodHandler.sendEvent(MapFactory.mapOf(new Pair("type", "attach"), new Pair("deviceName", device2.getDeviceName()), new Pair("vendorId", Integer.valueOf(device2.getVendorId())), new Pair("productId", Integer.valueOf(device2.getProductId()))));
                        }
                        // The scan stops at the first match, so one attach sends at most one
                        // event.
                        break;
                    }
                    i++;
                }
            }
        } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
            UsbSerialManager listener3 = this.listener;
            if (listener3 != null) {
                UsbDevice device3 = (UsbDevice) intent.getParcelableExtra("device");
                listener3.getClass();
                StringBuilder sb2 = new StringBuilder("device ");
                sb2.append(device3.getDeviceName());
                sb2.append(" detach");
                UartUtils.logDebug(sb2.toString());
                HashMap hashMap = listener3.devices;
                UsbChipDevice usbChipDevice = (UsbChipDevice) hashMap.get(device3);
                // Cleanup runs only for devices already in the devices map. A device that was
                // never added produces no detach event.
                if (usbChipDevice != null) {
                    StringBuilder sb3 = new StringBuilder("passive disconnect ");
                    sb3.append(device3.getDeviceName());
                    UartUtils.logDebug(sb3.toString());
                    if (((UsbChipDevice) hashMap.get(device3)) != null) {
                        UartUtils.logDebug("remove data callback");
                    }
                    // Per-device state is dropped from both maps of the store and of the cache,
                    // keyed by the UsbDevice itself.
                    DeviceStateStore stateStore = DeviceStateStore.getInstance();
                    stateStore.modemRecords.remove(device3);
                    stateStore.flowRecords.remove(device3);
                    DeviceStateCache stateCache = DeviceStateCache.getInstance();
                    stateCache.modemRecords.remove(device3);
                    stateCache.flowRecords.remove(device3);
                    UsbChipDevice usbChipDevice2 = (UsbChipDevice) hashMap.get(device3);
                    if (usbChipDevice2 != null) {
                        // The entry is removed only after close returns. If close throws, the
                        // entry stays in the map.
                        usbChipDevice2.close();
                        hashMap.remove(device3);
                    }
                    Holder observer3 = listener3.lifecycleObserver;
                    if (observer3 != null) {
                        observer3.getClass();
                        SerialMethodHandler serialMethodHandler2 = (SerialMethodHandler) observer3.value;
                        ((Set) serialMethodHandler2.openedDevices).remove(device3);
                        serialMethodHandler2.sendEvent(MapFactory.mapOf(new Pair("type", "detach"), new Pair("deviceName", device3.getDeviceName())));
                    }
                }
            }
        } else if ("cn.wch.uartlib.permission".equals(action) && (listener = this.listener) != null) {
            UsbDevice device4 = (UsbDevice) intent.getParcelableExtra("device");
            // A missing permission extra counts as denied.
            boolean booleanExtra = intent.getBooleanExtra("permission", false);
            listener.getClass();
            String format2 = String.format(Locale.US, "%d_%d", new Object[]{Integer.valueOf(device4.getVendorId()), Integer.valueOf(device4.getProductId())});
            ArrayList<String> arrayList2 = KnownDevices.entries;
            int size2 = arrayList2.size();
            while (true) {
                if (i >= size2) {
                    // Devices not on the known list get no permission event.
                    return;
                } else if (arrayList2.get(i).equals(format2)) {
                    observer = listener.lifecycleObserver;
                    break;
                } else {
                    i++;
                }
            }
            if (observer != null) {
                observer.getClass();
                ((SerialMethodHandler) observer.value).sendEvent(MapFactory.mapOf(new Pair("type", "permission"), new Pair("deviceName", device4.getDeviceName()), new Pair("granted", Boolean.valueOf(booleanExtra))));
            }
        }
    }
}
