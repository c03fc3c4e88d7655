/*
 * Turns Android USB broadcast intents into event maps, which are sent through the
 * SerialMethodHandler held by the listener's lifecycle observer. Attach and permission intents are
 * reported only for devices whose vendor_product key appears in KnownDevices.entries. Detach is
 * reported only for devices in the listener's devices map, after their state records are cleared
 * and the chip device is closed. Nothing happens when no listener is set or the action matches
 * none of the three strings.
 */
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

public final class UsbReceiver extends BroadcastReceiver {
    public UsbSerialManager listener;

    @Override
    public final void onReceive(Context context, Intent intent) {
        UsbSerialManager listener;
        Holder observer;
        String action = intent.getAction();
        // The attach and permission scans both use i, and only one branch runs per intent, so each
        // scan starts at zero.
        int i = 0;
        if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
            listener = this.listener;
            if (listener != null) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                UartUtils.logDebug("device " + device.getDeviceName() + " attach");
                // The key is the decimal vendor id and product id joined by an underscore; for
                // example, vendor 1234 and product 5678 give "1234_5678". Locale.US keeps the
                // digits ASCII so they match the list entries.
                String key = String.format(Locale.US, "%d_%d", device.getVendorId(), device.getProductId());
                // Only devices on the known vendor/product list are reported
                ArrayList<String> knownIds = KnownDevices.entries;
                int size = knownIds.size();
                while (i < size) {
                    if (knownIds.get(i).equals(key)) {
                        observer = listener.lifecycleObserver;
                        if (observer != null) {
                            SerialMethodHandler serialMethodHandler = (SerialMethodHandler) observer.value;
                            serialMethodHandler.sendEvent(MapFactory.mapOf(new Pair("type", "attach"), new Pair("deviceName", device.getDeviceName()), new Pair("vendorId", device.getVendorId()), new Pair("productId", device.getProductId())));
                        }
                        // Stopping at the first match means a duplicate entry in the list cannot
                        // send a second attach event.
                        break;
                    }
                    i++;
                }
            }
        } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
            listener = this.listener;
            if (listener != null) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                UartUtils.logDebug("device " + device.getDeviceName() + " detach");
                HashMap devices = listener.devices;
                // A detached device missing from the devices map is logged above and then ignored,
                // with no event sent.
                UsbChipDevice usbChipDevice = (UsbChipDevice) devices.get(device);
                if (usbChipDevice != null) {
                    UartUtils.logDebug("passive disconnect " + device.getDeviceName());
                    UartUtils.logDebug("remove data callback");
                    // Modem and flow records are removed from both the store and the cache, so
                    // neither keeps entries keyed by the departed device.
                    DeviceStateStore stateStore = DeviceStateStore.getInstance();
                    stateStore.modemRecords.remove(device);
                    stateStore.flowRecords.remove(device);
                    DeviceStateCache stateCache = DeviceStateCache.getInstance();
                    stateCache.modemRecords.remove(device);
                    stateCache.flowRecords.remove(device);
                    usbChipDevice.close();
                    devices.remove(device);
                    // The map entry is always removed, but the handler's openedDevices set is only
                    // updated when an observer exists.
                    observer = listener.lifecycleObserver;
                    if (observer != null) {
                        SerialMethodHandler serialMethodHandler = (SerialMethodHandler) observer.value;
                        ((Set) serialMethodHandler.openedDevices).remove(device);
                        serialMethodHandler.sendEvent(MapFactory.mapOf(new Pair("type", "detach"), new Pair("deviceName", device.getDeviceName())));
                    }
                }
            }
        } else if ("cn.wch.uartlib.permission".equals(action) && (listener = this.listener) != null) {
            UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
            boolean granted = intent.getBooleanExtra("permission", false);
            String key = String.format(Locale.US, "%d_%d", device.getVendorId(), device.getProductId());
            ArrayList<String> knownIds = KnownDevices.entries;
            int size = knownIds.size();
            // An unknown key returns here without an event. On a match, observer is read once and
            // the loop exits, so it is always assigned before the null check below.
            while (true) {
                if (i >= size) {
                    return;
                } else if (knownIds.get(i).equals(key)) {
                    observer = listener.lifecycleObserver;
                    break;
                } else {
                    i++;
                }
            }
            if (observer != null) {
                ((SerialMethodHandler) observer.value).sendEvent(MapFactory.mapOf(new Pair("type", "permission"), new Pair("deviceName", device.getDeviceName()), new Pair("granted", granted)));
            }
        }
    }
}
