// Stand-in for the USB system around CH34x-family chips: plugs stand-in chips in and out
// (broadcasting what Android broadcasts), answers the permission dialog, and gives the console and
// the tests each chip's record and far end. Runs inside a Robolectric environment.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.List;

public final class ChipBench {
    private static int nextAddress = 2;

    private ChipBench() {
    }

    private static UsbManager usb() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs a chip of this model in, without permission, and broadcasts USB_DEVICE_ATTACHED. */
    public static synchronized UsbDevice attach(ChipModel m) {
        List<UsbInterface> list = new ArrayList<>();
        for (int p = 0; p < m.ports(); p++) {
            UsbEndpoint irq = new UsbEndpoint(m.interruptIn(p), 3, 16, 1);
            UsbEndpoint in = new UsbEndpoint(m.bulkIn(p), 2, m.bulkPacket(), 0);
            UsbEndpoint out = new UsbEndpoint(m.bulkOut(p), 2, m.bulkPacket(), 0);
            if (m.layout() == ChipModel.Layout.PAIRED) {
                list.add(intf(2 * p, 2, irq));
                list.add(intf(2 * p + 1, 10, in, out));
            } else {
                list.add(intf(p, 0xFF, in, out, irq));
            }
        }
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(list.toArray(new Parcelable[0]));
        String name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
        UsbDevice device = new UsbDevice.Builder(name, m.vendorId(), m.productId(), 0, 0, 0,
                "CH34x stand-in", m.name(), "1.0", new UsbConfiguration[] {config}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        SimChip.CHIPS.put(name, new SimChip(m, device));
        ((ShadowUsbManager) Shadow.extract(usb())).addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        return device;
    }

    private static UsbInterface intf(int id, int cls, UsbEndpoint... eps) {
        UsbInterface i = new UsbInterface(id, 0, null, cls, 0, 0);
        i.setEndpoints(eps);
        return i;
    }

    private static void broadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Pulls the chip out and broadcasts USB_DEVICE_DETACHED. */
    public static void detach(UsbDevice device) {
        SimChip chip = SimChip.of(device);
        if (chip != null) {
            chip.unplug();
        }
        ((ShadowUsbManager) Shadow.extract(usb())).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    /** Answers the oldest pending permission request as the user would; false if none. */
    public static boolean answerPermission(boolean allow) {
        Object[] req;
        synchronized (ShadowChipUsbManager.PENDING) {
            req = ShadowChipUsbManager.PENDING.poll();
        }
        if (req == null) {
            return false;
        }
        UsbDevice device = (UsbDevice) req[0];
        if (allow) {
            usb().grantPermission(device);
        }
        ShadowChipUsbManager.send(device, (PendingIntent) req[1], allow);
        return true;
    }

    public static SimChip chip(UsbDevice device) {
        return SimChip.of(device);
    }

    /** Clears every stand-in's static state (call between tests). */
    public static synchronized void reset() {
        SimChip.CHIPS.values().forEach(SimChip::unplug);
        SimChip.CHIPS.clear();
        synchronized (ShadowChipUsbManager.PENDING) {
            ShadowChipUsbManager.PENDING.clear();
        }
        ShadowUsbManager.reset();
        nextAddress = 2;
    }
}
