// Stand-in for Android's USB service and its permission dialog: a Robolectric shadow of
// android.hardware.usb.UsbManager (on top of Robolectric's own) that keeps the app's permission
// PendingIntent until the dialog is answered, and opens a device only with permission.
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.*;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayDeque;

@Implements(UsbManager.class)
public class ShadowChipUsbManager extends ShadowUsbManager {
    /** Open dialogs, oldest first: {UsbDevice, PendingIntent}. */
    static final ArrayDeque<Object[]> PENDING = new ArrayDeque<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        if (hasPermission(device)) {
            send(device, pi, true); // permission held: answered at once, no dialog
            return;
        }
        synchronized (PENDING) {
            PENDING.add(new Object[] {device, pi});
        }
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        if (!getDeviceList().containsKey(device.getDeviceName()) || !hasPermission(device)) {
            return null; // the service refuses; UsbManager logs it and returns null
        }
        SimChip.of(device).connected(1);
        return super.openDevice(device);
    }

    static void send(UsbDevice device, PendingIntent pi, boolean granted) {
        Intent fill = new Intent();
        fill.putExtra(UsbManager.EXTRA_DEVICE, device);
        fill.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, fill);
        } catch (PendingIntent.CanceledException e) {
            // the app cancelled it: nobody to tell
        }
    }
}
