/*
 * Answers Flutter method-channel calls by name and drives the USB serial manager for them.
 * Device-specific calls check the device name, resolve it through findDevice among supported
 * devices, and reply with success, a named error code or notImplemented; any exception thrown
 * inside the switch becomes a CH34X_ERROR reply. openPort opens a device, applies default settings
 * and DTR to each port, records it in the opened-devices set that disconnect also updates, and
 * reports open state, port count and chip label. deviceInfo builds similar maps for enumeration,
 * and both use countSerialPorts. The same fields are also read as a text, attribute list, URL and
 * language tag by buildSpannable, and as the engine behind entryAt and fillArgs.
 */
package ch34x;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import android.util.Base64;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.MethodCall;
import chip.ChipType;
import util.Equality;
import app.dispatch.DeliveryTask;
import engine.SerialEngine;
import error.ChipException;
import error.ConfigException;
import error.PermissionDeniedException;
import host.HostActivity;
import maps.MapFactory;
import io.flutter.plugin.common.MethodChannel;
import span.SpanTypeResolver;
import org.apache.commons.lang3.StringUtils;
import common.util.Pair;
import app.usb.UsbSerialManager;

public final class SerialMethodHandler implements MethodChannel.MethodCallHandler {
    // The fields hold different kinds of values depending on which of this class's roles is in use.
    public Object engine;
    public Object openedDevices;
    public Object readingFlag;
    public Object activity;
    // The event sink that listening on the event channel sets; null while nobody listens.
    public Object eventSink;

    /**
     * Sets only engine; onMethodCall also needs readingFlag as an AtomicBoolean, activity as a
     * HostActivity and openedDevices as a Set.
     */
    public SerialMethodHandler(SerialEngine engine) {
        this.engine = engine;
    }

    public SerialMethodHandler() {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // These casts sit outside the try, so a ClassCastException here goes to the caller instead
        // of becoming a CH34X_ERROR reply.
        AtomicBoolean reading = (AtomicBoolean) this.readingFlag;
        HostActivity ctx = (HostActivity) this.activity;

        try {
            switch ((String) call.method) {
                case "isUsbHostSupported": {
                    result.success(ctx.getPackageManager().hasSystemFeature("android.hardware.usb.host"));
                    return;
                }
                case "enumDevices": {
                    // Each supported device becomes one deviceInfo map, and the list keeps the
                    // manager's order.
                    ArrayList<UsbDevice> devices = UsbSerialManager.getInstance().getSupportedDevices();
                    ArrayList<Map> result_list = new ArrayList<>(devices.size());
                    for (UsbDevice u : devices) result_list.add(deviceInfo(u));
                    result.success(result_list);
                    return;
                }
                case "requestPermission": {
                    String deviceName = (String) call.argument("deviceName");
                    // Null and empty names are both rejected as INVALID_ARGUMENT before any
                    // lookup.
                    if (deviceName == null || deviceName.length() == 0) {
                        result.error("INVALID_ARGUMENT", "deviceName is required", null);
                        return;
                    }
                    UsbDevice device = findDevice(deviceName);
                    if (device == null) {
                        result.error("NOT_FOUND", "Device not found: " + deviceName, null);
                        return;
                    }
                    // Replies true once requestPermission returns; the reply carries no grant
                    // status.
                    UsbSerialManager.getInstance().requestPermission(ctx, device);
                    result.success(true);
                    return;
                }
                case "openDevice": {
                    String deviceName = (String) call.argument("deviceName");
                    if (deviceName == null || deviceName.length() == 0) {
                        result.error("INVALID_ARGUMENT", "deviceName is required", null);
                        return;
                    }
                    UsbDevice device = findDevice(deviceName);
                    if (device == null) {
                        result.error("NOT_FOUND", "Device not found: " + deviceName, null);
                        return;
                    }
                    // openPort handles a permission denial by requesting permission and returning
                    // opened=false, so that case still replies with success.
                    Map info = openPort(device);
                    result.success(info);
                    return;
                }
                case "disconnect": {
                    // There is no argument check here: a null, empty or unknown name makes
                    // findDevice return null and the call still replies true.
                    String deviceName = (String) call.argument("deviceName");
                    UsbDevice device = findDevice(deviceName);
                    if (device != null) {
                        // The manager's disconnect runs only for open devices, but the device
                        // leaves openedDevices either way.
                        if (UsbSerialManager.getInstance().isOpen(device)) {
                            UsbSerialManager.getInstance().disconnect(device);
                        }
                        ((Set) this.openedDevices).remove(device);
                    }
                    result.success(true);
                    return;
                }
                case "enableSerial": {
                    String deviceName = (String) call.argument("deviceName");
                    Integer serialIdxObj = (Integer) call.argument("serialIndex");
                    // A missing serialIndex defaults to port 0 and a missing enable to true, so a
                    // call with only deviceName raises DTR on the first port.
                    int serialIdx = serialIdxObj != null ? serialIdxObj : 0;
                    Boolean enableObj = (Boolean) call.argument("enable");
                    boolean enable = enableObj != null ? enableObj : true;
                    UsbDevice device = findDevice(deviceName);
                    if (device == null) {
                        result.error("NOT_FOUND", "Device not found", null);
                        return;
                    }
                    boolean ok = UsbSerialManager.getInstance().setDtr(device, serialIdx, enable);
                    result.success(ok);
                    return;
                }
                case "setSerialParameter": {
                    String deviceName = (String) call.argument("deviceName");
                    Integer siObj = (Integer) call.argument("serialIndex");
                    int serialIdx = siObj != null ? siObj : 0;
                    Integer baudObj = (Integer) call.argument("baud");
                    // Each missing argument takes the default that openPort applies: 9600 baud, 8
                    // data bits, 1 stop bit, parity value 0 and no flow control.
                    int baud = baudObj != null ? baudObj : 9600;
                    Integer dataObj = (Integer) call.argument("data");
                    int data = dataObj != null ? dataObj : 8;
                    Integer stopObj = (Integer) call.argument("stop");
                    int stop = stopObj != null ? stopObj : 1;
                    Integer parityObj = (Integer) call.argument("parity");
                    int parity = parityObj != null ? parityObj : 0;
                    Boolean flowObj = (Boolean) call.argument("flow");
                    boolean flowControl = flowObj != null ? flowObj : false;
                    UsbDevice device = findDevice(deviceName);
                    if (device == null) {
                        result.error("NOT_FOUND", "Device not found", null);
                        return;
                    }
                    boolean ok = UsbSerialManager.getInstance().setPortParameters(device, serialIdx, baud, data, stop, parity, flowControl);
                    result.success(ok);
                    return;
                }
                case "startReading": {
                    // While the flag is true, further startReading calls start no extra thread and
                    // still reply true.
                    if (!reading.get()) {
                        reading.set(true);
                        // The read loop receives this handler; stopReading only clears the flag
                        // and neither joins nor interrupts the thread.
                        Thread readThread = new Thread(new ReadLoop(2, this));
                        readThread.setPriority(Thread.MAX_PRIORITY);
                        readThread.start();
                    }
                    result.success(true);
                    return;
                }
                case "stopReading": {
                    reading.set(false);
                    result.success(true);
                    return;
                }
                case "writeData": {
                    String deviceName = (String) call.argument("deviceName");
                    Integer siObj = (Integer) call.argument("serialIndex");
                    int serialIdx = siObj != null ? siObj : 0;
                    String dataBase64 = (String) call.argument("dataBase64");
                    // Both values must be non-empty, so an empty Base64 payload is rejected
                    // instead of being sent as zero bytes.
                    if (deviceName == null || deviceName.length() == 0 || dataBase64 == null || dataBase64.length() == 0) {
                        result.error("INVALID_ARGUMENT", "deviceName and dataBase64 are required", null);
                        return;
                    }
                    UsbDevice device = findDevice(deviceName);
                    if (device == null) {
                        result.error("NOT_FOUND", "Device not found", null);
                        return;
                    }
                    // Malformed input throws IllegalArgumentException, which the catch below turns
                    // into CH34X_ERROR.
                    byte[] data = Base64.decode(dataBase64, Base64.NO_WRAP);
                    // The whole decoded length is passed, e.g. a 4-character unpadded Base64
                    // string decodes to 3 bytes; the reply is the manager's return value.
                    int written = UsbSerialManager.getInstance().write(device, serialIdx, data, data.length);
                    result.success(written);
                    return;
                }
                default: {
                    result.notImplemented();
                    return;
                }
            }
        } catch (Exception e) {
            // The reply carries the exception's message, which may be null.
            result.error("CH34X_ERROR", e.getMessage(), null);
        }
    }

    // Set equality that treats element type or null mismatches as "not equal".
    public static boolean setEquals(Set set, Object other) {
        // The identity check lets a set equal itself without iterating.
        if (set == other) {
            return true;
        }
        if (other instanceof Set) {
            Set otherSet = (Set) other;
            try {
                // Equal size plus containsAll means equal, e.g. {1,2} against {2,1} passes both
                // checks; containsAll may throw for sets that reject nulls or foreign element
                // types, and the catch maps that to false.
                if (set.size() == otherSet.size() && set.containsAll(otherSet)) {
                    return true;
                }
            } catch (NullPointerException | ClassCastException ignored) {
            }
        }
        return false;
    }

    /**
     * Returns the first supported device whose device name matches exactly; null or empty names
     * skip the scan, and attached devices that the manager does not list as supported are never
     * found.
     */
    public static UsbDevice findDevice(String deviceName) throws ConfigException {
        if (deviceName == null || deviceName.length() == 0) {
            return null;
        }
        ArrayList<UsbDevice> devices = UsbSerialManager.getInstance().getSupportedDevices();
        for (UsbDevice d : devices) {
            if (Equality.areEqual(d.getDeviceName(), deviceName)) {
                return d;
            }
        }
        return null;
    }

    public Map openPort(UsbDevice device) throws ChipException, ConfigException {
        // The same set is updated by the disconnect call, so it reflects devices opened through
        // this handler.
        Set<UsbDevice> openedDevices = (Set<UsbDevice>) this.openedDevices;
        // Devices the manager already has open skip opening and reconfiguration, so their current
        // parameters are kept.
        boolean alreadyOpen = UsbSerialManager.getInstance().isOpen(device);
        boolean opened = false;

        if (!alreadyOpen) {
            try {
                UsbSerialManager.getInstance().open(device);
                // The device is recorded as soon as open succeeds, before configuration, so an
                // exception in the loop below leaves it in the set while that exception
                // propagates.
                openedDevices.add(device);
                String chipName = null;
                // A failing or null chip lookup leaves chipName null, which only turns off the
                // chip-label rule in countSerialPorts.
                try {
                    ChipType ct = UsbSerialManager.getInstance().getChipType(device);
                    if (ct != null) {
                        chipName = ct.label;
                    }
                } catch (Exception ignored) {
                }
                int pc = countSerialPorts(device, chipName);
                // Ports 0 to pc-1 each get the defaults and then DTR raised; a count of 0
                // configures nothing.
                if (pc > 0) {
                    for (int i = 0; i < pc; i++) {
                        UsbSerialManager.getInstance().setPortParameters(device, i, 9600, 8, 1, 0, false);
                        UsbSerialManager.getInstance().setDtr(device, i, true);
                    }
                }
                opened = true;
            } catch (PermissionDeniedException e) {
                UsbSerialManager.getInstance().requestPermission((HostActivity) this.activity, device);
            }
        } else {
            openedDevices.add(device);
            opened = true;
        }

        // Chip type and port count are looked up again for the reply on every path, including
        // after a permission denial.
        String chipName = null;
        try {
            ChipType ct = UsbSerialManager.getInstance().getChipType(device);
            if (ct != null) {
                chipName = ct.label;
            }
        } catch (Exception ignored) {
        }
        int serialCount = countSerialPorts(device, chipName);
        // The reply reports at least one port, e.g. a count of 0 becomes 1, even though the
        // configuration loop above used the raw count.
        if (serialCount < 1) serialCount = 1;

        return MapFactory.mapOf(
                new Pair("opened", opened),
                new Pair("serialCount", serialCount),
                new Pair("chipType", chipName)
        );
    }

    // Multi-port CH34x chips report at least two serial ports even when the driver reports fewer.
    public static int countSerialPorts(UsbDevice device, String chipName) {
        // A failing getPortCount leaves the count at 0.
        int count = 0;
        try {
            count = UsbSerialManager.getInstance().getPortCount(device);
        } catch (Exception ignored) {
        }
        // The rule applies only below 2 and matches labels in any letter case, e.g. a label
        // "ch343" with count 1 gives 2, while a count of 4 skips this block and is returned
        // unchanged.
        if (count < 2 && chipName != null && !StringUtils.isBlank(chipName)) {
            String upper = chipName.toUpperCase(Locale.ROOT);
            if (StringUtils.contains(upper, "CH342") || StringUtils.contains(upper, "CH343") || StringUtils.contains(upper, "CH344"))
                return Math.max(count, 2);
        }
        return count;
    }

    /**
     * Builds one enumeration entry; chipType is null when the lookup fails, and serialCount is the
     * raw count, which can be 0 unlike in openPort's reply.
     */
    public static Map deviceInfo(UsbDevice device) {
        String chipName = null;
        try {
            ChipType ct = UsbSerialManager.getInstance().getChipType(device);
            if (ct != null) {
                chipName = ct.label;
            }
        } catch (Exception ignored) {
        }
        int sc = countSerialPorts(device, chipName);
        return MapFactory.mapOf(
                new Pair("deviceName", device.getDeviceName()),
                new Pair("vendorId", device.getVendorId()),
                new Pair("productId", device.getProductId()),
                new Pair("chipType", chipName),
                new Pair("serialCount", sc),
                new Pair("connected", UsbSerialManager.getInstance().isOpen(device))
        );
    }

    /**
     * Reads activity as the text, readingFlag as the attribute list, engine as a URL and
     * openedDevices as a language tag; with no text it returns null.
     */
    public SpannableString buildSpannable() {
        if (this.activity == null) return null;
        SpannableString spannableString = new SpannableString((String) this.activity);
        List<StringAttribute> spanList = (List<StringAttribute>) this.readingFlag;
        if (spanList != null) {
            for (StringAttribute i : spanList) {
                // Attributes whose ordinal is neither 0 nor 1 add no span.
                switch (SpanTypeResolver.ordinalOf(i.type)) {
                    case 0:
                        TtsSpan.Builder builder = new TtsSpan.Builder<>("android.type.verbatim");
                        // Each span covers the attribute's start to end range, and setSpan throws
                        // if that range lies outside the text.
                        spannableString.setSpan(builder.build(), i.start, i.end, 0);
                        break;
                    case 1:
                        // Entries with ordinal 1 must be LocaleStringAttribute instances or this
                        // cast throws.
                        LocaleStringAttribute languageSpan = (LocaleStringAttribute) i;
                        spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag(languageSpan.locale)), i.start, i.end, 0);
                        break;
                }
            }
        }
        String url = (String) this.engine;
        // A non-empty URL and a non-empty language tag each span the whole text and are added
        // after the per-attribute spans.
        if (url != null && !url.isEmpty()) {
            spannableString.setSpan(new URLSpan(url), 0, ((String) this.activity).length(), 0);
        }
        String language = (String) this.openedDevices;
        if (language != null && !language.isEmpty()) {
            spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag(language)), 0, ((String) this.activity).length(), 0);
        }
        return spannableString;
    }

    // Keys and values are stored interleaved in the engine's array.
    public Object entryAt(int recvThreadIdx, int slotIdx) {
        // slotIdx picks the key or the value of an entry, e.g. recvThreadIdx 3 with slotIdx 1
        // reads array[7].
        return ((SerialEngine) engine).array[(recvThreadIdx << 1) + slotIdx];
    }

    /**
     * Delegates removal at the given index to the engine, which must be a SerialEngine.
     */
    public void reset(int side_) {
        ((SerialEngine) engine).removeAt(side_);
    }

    /**
     * Posts the event to the UI thread inside a DeliveryTask that holds this handler; activity
     * must be a HostActivity.
     */
    public void sendEvent(Map event) {
        ((HostActivity) this.activity).runOnUiThread(new DeliveryTask(this, event));
    }

    /**
     * Builds the platform's file name for the flutter library inside the app-private lib
     * directory, which getDir creates if absent; whether the file exists is not checked.
     */
    public File libraryFile(Context ctx) {
        String libName = System.mapLibraryName("flutter");
        File libDir = ctx.getDir("lib", Context.MODE_PRIVATE);
        return new File(libDir, libName);
    }

    public void logFormatted(String format, Object... args) {
        // Locale.US keeps number formatting the same on every device locale; nothing is logged
        // while engine is null.
        String msg = String.format(Locale.US, format, args);
        if (this.engine != null) FlutterJNI.logMessage(msg);
    }

    /**
     * Copies the entry at offset for each of the engine's slots into pool, replacing pool with a
     * new array of the same component type when it is too short, and nulls the element just past
     * the last entry when there is room; e.g. size 2 with pool length 4 fills pool[0] and pool[1],
     * sets pool[2] to null and leaves pool[3].
     */
    public Object[] fillArgs(Object[] pool, int offset) {
        int slotCount = ((SerialEngine) this.engine).size;
        if (pool.length < slotCount) {
            pool = (Object[]) Array.newInstance(pool.getClass().getComponentType(), slotCount);
        }
        for (int i = 0; i < slotCount; i++) {
            pool[i] = entryAt(i, offset);
        }
        if (pool.length > slotCount) {
            pool[slotCount] = null;
        }
        return pool;
    }
}
