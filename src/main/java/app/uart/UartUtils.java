/*
 * Static helpers for a USB serial (UART) layer on Android, with some Flutter, coroutine and future
 * glue alongside. buildChannels sorts a UsbDevice's interfaces into one EndpointGroup per port
 * inside a ChipInfo. bulkWrite and findPortIndex then map between port indexes and endpoints
 * through ChipInfo.groups. setSerialParams turns baud rate and framing into a vendor control
 * transfer, then writes the modem-control bitmap through sendModemControl. setDtr and setRts read
 * and modify that same per-port bitmap, which DeviceStateStore keeps, and the store is only
 * updated after the hardware accepts a write. The shared static state is the channels array, which
 * createChannelArray replaces and reserve grows.
 */
package app.uart;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.usb.UsbSerialManager;

import ch34x.BoundsChecker;
import ch34x.ChipInfo;

import state.DeviceStateStore;

import coroutine.DispatchedContinuation;

import port.EndpointGroup;

import io.flutter.plugins.GeneratedPluginRegistrant;

import app.usb.chip.BaseChipDriver;
import app.usb.chip.ChipDriver;
import app.usb.chip.GenericChipDriver;

import common.util.AddSuppressedMethod;
import common.util.SdkVersion;
import common.util.ThrowableWrapper;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ui.DisplayMetricsProvider;
import ui.InsetsApi28;
import ui.InsetsApi29;
import ui.InsetsApi30;
import ui.WindowCompat;
import ui.WindowMetrics;

import chip.ChipType;

import coroutine.ContextElement;
import coroutine.ContextFolder;
import coroutine.ContextNode;
import coroutine.ContextSnapshotter;
import coroutine.EmptyContext;
import coroutine.ContinuationInterceptorKey;

import error.ChipException;
import error.ConfigException;

import function.Action;
import function.ReturnTypeSource;

import coroutine.ContinuationImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import io.flutter.embedding.engine.FlutterEngine;

import ui.MetricsConstants;
import ui.MetricsHolder;

import intercept.ContextInterceptor;

/**
 * Abstract, yet nearly every member is static; the instance methods at the end (putNext,
 * pushListener, casWaiters, casValue, putThread) need an instance of some subclass.
 */
public abstract class UartUtils {

    /**
     * Per-channel plugin contexts; createChannelArray replaces the whole array, while reserve only
     * grows it and keeps the existing slots.
     */
    public static plugin.PluginContext[] channels;
    public static long lastSetTime;
    public static Method getDisplayMethod;
    public static Method setDisplayMethod;
    public static Method getNavigationMethod;

    /**
     * The registrant is looked up by reflection, so a build without it logs an error and does not
     * fail to link. Any exception from the lookup or from registration is caught and logged, and
     * nothing is rethrown.
     */
    public static void registerPlugins(FlutterEngine flutterEngine) {
        try {
            Class<?>[] parameterTypes = new Class[] {FlutterEngine.class};
            Method method = GeneratedPluginRegistrant.class.getDeclaredMethod("registerWith", parameterTypes);
            // The receiver is null because registerWith is invoked as a static method.
            method.invoke((Object) null, flutterEngine);
        } catch (Exception e) {
            Log.e("GeneratedPluginsRegister", "Tried to automatically register plugins with FlutterEngine (" + flutterEngine + ") but could not find or invoke the GeneratedPluginRegistrant.");
            Log.e("GeneratedPluginsRegister", "Received exception while registering", e);
        }

    }

    /**
     * From API 30 the work goes to WindowCompat. Below that, the decor view's flags are edited:
     * the three layout flags are cleared when enable is true and set when it is false.
     */
    public static void setImmersiveMode(Window window, boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setImmersive(window, enable);
        } else {
            View decorView = window.getDecorView();
            // The current flags are read first so every bit other than the three layout flags
            // keeps its value.
            int oldFlag = decorView.getSystemUiVisibility();
            int newFlag = enable ? oldFlag & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                    : oldFlag | (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            decorView.setSystemUiVisibility(newFlag);
        }
    }

    /**
     * True when data begins with every byte of prefix. An empty prefix matches, and a null prefix
     * gives false. data must not be null.
     */
    public static boolean startsWith(byte[] data, byte[] prefix) {
        // The length check comes before the loop so the index never runs past data, e.g. data
        // {1,2} with prefix {1,2,3} returns false at once.
        if (prefix == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A ThrowableWrapper marks a failed result, and its exception is thrown unchanged, even a
     * checked one, through rethrow. Any other value, null included, returns normally.
     */
    public static final void throwOnFailure(Object result) {
        if (result instanceof ThrowableWrapper) {
            throw rethrow(((ThrowableWrapper) result).exception);
        }
    }

    /**
     * text must not be null; a 200-character string comes back as its first 127 characters.
     */
    public static String truncateTo127(String text) {
        if (text.length() <= 127) return text; // <= 127 直接返回
        return text.substring(0, 127);         // 只截取前 127 位
    }

    /**
     * Runs check and returns its Boolean. A false result logs message. ClassNotFoundException or
     * NoSuchMethodException thrown by the check is logged with a prefix and also yields false,
     * while any other exception propagates. A null result fails on unboxing.
     */
    public static final boolean validateReflection(String message, Action check) {
        try {
            // lets the catch clauses below compile; the check can throw these undeclared
            if (false) {
                throw (ClassNotFoundException) null;
            }
            if (false) {
                throw (NoSuchMethodException) null;
            }
            // The cast and unboxing need check.invoke() to return a non-null Boolean.
            boolean valid = (Boolean) check.invoke();
            if (!valid) {
                Log.e("ReflectionGuard", message);
            }
            return valid;
        } catch (ClassNotFoundException e) {
            Log.e("ReflectionGuard", "ClassNotFound: ".concat(message));
        } catch (NoSuchMethodException e) {
            Log.e("ReflectionGuard", "NoSuchMethod: ".concat(message));
        }
        return false;
    }

    /**
     * Converts a value into something org.json accepts, recursing into containers. In order: null
     * becomes JSONObject.NULL; JSONObject, JSONArray and NULL come back unchanged; collections and
     * arrays become JSONArrays of converted items; maps become JSONObjects; boxed primitives and
     * Strings come back unchanged; other java.* types become their toString(); anything else
     * becomes null.
     */
    public static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        // A JSONArray skips this whole block and reaches the final return unchanged.
        if (!(value instanceof JSONArray)) {
            if (value instanceof JSONObject) {
                return value;
            }
            if (value.equals(JSONObject.NULL)) {
                return value;
            }
            try {
                // Each element is converted recursively, so nested lists and maps become nested
                // JSON, e.g. List.of(1, List.of("a")) becomes [1,["a"]].
                if (value instanceof Collection) {
                    JSONArray array = new JSONArray();
                    for (Object item : (Collection) value) {
                        array.put(toJsonValue(item));
                    }
                    return array;
                }
                // Reflection handles primitive arrays too, e.g. an int[] {1,2} becomes [1,2] with
                // boxed elements.
                if (value.getClass().isArray()) {
                    JSONArray array = new JSONArray();
                    int length = Array.getLength(value);
                    for (int i = 0; i < length; i++) {
                        array.put(toJsonValue(Array.get(value, i)));
                    }
                    return array;
                }
                if (value instanceof Map) {
                    JSONObject object = new JSONObject();
                    for (Map.Entry entry : (Set<Map.Entry>) ((Map) value).entrySet()) {
                        // A key that is not a String throws ClassCastException, which the catch
                        // below turns into a null result for the whole map. A failing put ends up
                        // the same way.
                        object.put((String) entry.getKey(), toJsonValue(entry.getValue()));
                    }
                    return object;
                }
                if (value instanceof Boolean || value instanceof Byte || value instanceof Character
                        || value instanceof Double || value instanceof Float || value instanceof Integer
                        || value instanceof Long || value instanceof Short) {
                    return value;
                }
                if (value instanceof String) {
                    return value;
                }
                // Types such as java.util.Date or java.math.BigDecimal become their text. A class
                // whose getPackage() is null throws here, and the catch turns that into null.
                if (value.getClass().getPackage().getName().startsWith("java.")) {
                    value = value.toString();
                    return value;
                }
            } catch (Exception ignored) {
                // values that cannot be converted become null
            }
            // Reached by values of non-java.* types and by any conversion that threw.
            value = null;
        }
        return value;
    }

    /**
     * Reads an 8-byte block with a device-to-host control transfer: bytes 0–3 hold a little-endian
     * clock frequency and byte 4 a status. It returns -1 when the transfer yields no bytes. It
     * returns -2 when the status is 0, the rate is above 1,000,000, and frequency/8 is not a whole
     * multiple of the rate. Otherwise it returns 0. At 120,000,000 Hz, 2,000,000 baud gives
     * 15,000,000 % 2,000,000 = 1,000,000, so -2; 3,000,000 baud divides evenly, so 0.
     */
    public static int checkBaudRate(UsbDeviceConnection connection, int baudRate) {
        byte[] buffer = new byte[8];
        int result = connection.controlTransfer(0xC0, 0xC0, 0x0001, 0x0000, buffer, 8, DEFAULT_TIMEOUT);
        // Any positive byte count passes, so a short reply is still parsed and the unfilled bytes
        // stay 0.
        if (result <= 0) {
            return -1;
        }

        byte[] freqBytes = new byte[4];
        System.arraycopy(buffer, 0, freqBytes, 0, 4);

        // The bytes 00 0E 27 07 read little-endian give 0x07270E00 = 120,000,000.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(freqBytes);
        ((Buffer) byteBuffer).flip();
        int frequency = byteBuffer.getInt();
        byte status = buffer[4];
        if (status == 0) {
            // Each limit is the clock divided by 8: 120,000,000/8 = 15,000,000, 96,000,000/8 =
            // 12,000,000 and 80,000,000/8 = 10,000,000. Rates up to 1,000,000 always pass.
            if (frequency == 120000000 && baudRate > 1000000 && 15000000 % baudRate > 0) {
                return -2; // needs re-configuration
            }

            if (frequency == 96000000 && baudRate > 1000000 && 12000000 % baudRate > 0) {
                return -2; // needs re-configuration
            }

            if (frequency == 80000000 && baudRate > 1000000 && 10000000 % baudRate > 0) {
                return -2; // needs re-configuration
            }
        }

        return 0;
    }

    // 写控制位：发送控制命令并立即返回传输结果。
    public static int sendModemControl(UsbDeviceConnection connection, int portNumber, int onMask) {
        // 仅保留低 8 位
        int mask = onMask & 0xFF;
        // 根据端口选择控制请求码
        int request, wValue, wIndex = 0;
        // Negative port numbers also take this branch. The request is port minus 0x5C: port 0
        // gives -92 and port 1 gives -91, which are 0xA4 and 0xA5 in the low byte.
        if (portNumber <= 1) {
            // The mask goes out inverted as a full int, e.g. mask 0x60 gives ~0x60 = 0xFFFFFF9F,
            // whose low byte is 0x9F.
            request = ((byte) portNumber) - 0x5C;
            // 写入取反后的位图
            wValue = ~mask;
            wIndex = 0;
        } else if (portNumber <= 3) {
            // Port 2 gives 2 - 0x4E = -76 and port 3 gives -75, which are 0xB4 and 0xB5 in the low
            // byte. wIndex stays at its initial 0.
            request = ((byte) portNumber) - 0x4E;
            wValue = ~mask;
        } else {
            // 不支持超过端口 3 的情况
            return -1;
        }
        // The result is the platform's controlTransfer result, negative on failure, so callers
        // test for a value below 0.
        return connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, wValue, wIndex,
                null, 0, DEFAULT_TIMEOUT);
    }

    /**
     * Finds the EndpointGroup whose index equals endpointIndex and sends the data with one bulk
     * transfer on its bulk-out endpoint. It returns the transfer result, or -1 when no group has
     * that index. A null connection is reported as ChipException before chipInfo is read.
     */
    public static int bulkWrite(
            UsbDeviceConnection connection, ChipInfo chipInfo, int endpointIndex,
            byte[] src, int dataLength, int timeout) throws ChipException {
        if (connection == null) {
            throw new ChipException("the device isn't opened");
        }
        for (EndpointGroup endpointGroup : (ArrayList<EndpointGroup>) chipInfo.groups) {
            if (endpointIndex == endpointGroup.index) {
                UsbEndpoint bulkOutEndpoint = endpointGroup.bulkOutEndpoint;
                // Never sends past the array, e.g. a 10-byte src with dataLength 64 sends 10
                // bytes. Because of this clamp, bytesToHex never hits its length-mismatch case
                // here.
                int validLength = Math.min(src.length, dataLength);
                // The hex string is built on every call, even when logDebug then drops it.
                logDebug("try send:" + bytesToHex(src, validLength));
                return connection.bulkTransfer(bulkOutEndpoint,
                        src, validLength, timeout);
            }
        }
        return -1;
    }

    /**
     * Maps an endpoint back to its port index by endpoint number and direction. An OUT endpoint
     * matches a group's bulk-out; an IN endpoint matches its bulk-in or its optional interrupt
     * endpoint. The first matching group wins and -1 means no match. Each group must have non-null
     * bulk endpoints, since they are dereferenced without checks.
     */
    public static int findPortIndex(
            ChipInfo mChipInfo, UsbEndpoint endpoint) {
        int num = endpoint.getEndpointNumber();
        int dir = endpoint.getDirection();
        for (EndpointGroup endpointGroup : (ArrayList<EndpointGroup>) mChipInfo.groups) {
            UsbEndpoint bulkIn = endpointGroup.bulkInEndpoint;
            int index = endpointGroup.index;
            UsbEndpoint bulkOut = endpointGroup.bulkOutEndpoint;
            UsbEndpoint interruptEndpoint = endpointGroup.interruptEndpoint;
            if ((dir == UsbConstants.USB_DIR_OUT && num == bulkOut.getEndpointNumber()) ||
                    (dir == UsbConstants.USB_DIR_IN && num == bulkIn.getEndpointNumber()) ||
                    (interruptEndpoint != null
                            && dir == UsbConstants.USB_DIR_IN && num == interruptEndpoint.getEndpointNumber())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Builds the per-port endpoint layout for each chip family and wraps it in a ChipInfo with the
     * device and groups set. It returns null when any group fails isValid(), and the layouts are
     * sorted differently by branch. This method does not set chipType, though setSerialParams
     * reads it.
     */
    public static ChipInfo buildChannels(UsbDevice device, ChipType chipType) {
        // This family has a single port: group 0 takes every interrupt and bulk endpoint of
        // interface 0.
        if (chipType == ChipType.CHIP_CH341) {
            List<EndpointGroup> endpointGroups = new ArrayList<>();
            endpointGroups.add(new EndpointGroup(0));
            UsbInterface usbInterface = device.getInterface(0);
            int count = usbInterface.getEndpointCount();
            UsbEndpoint usbEndpoint;
            EndpointGroup endpointGroup = endpointGroups.get(0);
            for (int i = 0; i < count; i++) {
                usbEndpoint = usbInterface.getEndpoint(i);
                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    // The interface is recorded for any interrupt endpoint, but only an IN one is
                    // stored as the interrupt endpoint; bulk endpoints below follow the same
                    // pattern by direction.
                    endpointGroup.interruptInterface = usbInterface;
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        endpointGroup.interruptEndpoint = usbEndpoint;
                    }
                } else if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    endpointGroup.bulkInterface = usbInterface;
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        endpointGroup.bulkInEndpoint = usbEndpoint;
                    } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        endpointGroup.bulkOutEndpoint = usbEndpoint;
                    }
                }
            }
            for (EndpointGroup egp : endpointGroups) {
                if (!egp.isValid()) {
                    return null;
                }
            }
            ChipInfo chipInfo = new ChipInfo(4);
            chipInfo.device = device;
            chipInfo.groups = endpointGroups;
            return chipInfo;
        } else if (chipType == ChipType.CHIP_CH347TF || chipType == ChipType.CHIP_CH339W) {
            List<EndpointGroup> endpointGroups = new ArrayList<>();
            int portCount = device.getInterfaceCount();
            portCount = portCount / 2;
            for (int i = 0; i < portCount; i++) {
                endpointGroups.add(new EndpointGroup(i));
            }
            for (int i = 0; i < portCount * 2; i++) {
                UsbInterface usbInterface = device.getInterface(i);
                int count = usbInterface.getEndpointCount();
                int id = usbInterface.getId();
                // The group comes from the interface id, not the loop position, so an id of 2 *
                // portCount or more makes get(index) throw.
                int index = id / 2;
                int type = id % 2;
                UsbEndpoint usbEndpoint;
                EndpointGroup endpointGroup = endpointGroups.get(index);
                if (type == 0) {
                    for (int j = 0; j < count; j++) {
                        usbEndpoint = usbInterface.getEndpoint(j);
                        if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            endpointGroup.interruptInterface = usbInterface;
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                endpointGroup.interruptEndpoint = usbEndpoint;
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < count; j++) {
                        usbEndpoint = usbInterface.getEndpoint(j);
                        if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            endpointGroup.bulkInterface = usbInterface;
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                endpointGroup.bulkInEndpoint = usbEndpoint;
                            } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                endpointGroup.bulkOutEndpoint = usbEndpoint;
                            }
                        }
                    }
                }
            }
            for (EndpointGroup egp : endpointGroups) {
                if (!egp.isValid()) {
                    return null;
                }
            }
            ChipInfo chipInfo = new ChipInfo(4);
            chipInfo.device = device;
            chipInfo.groups = endpointGroups;
            return chipInfo;
        } else if (chipType == ChipType.CHIP_CH346C_M0 || chipType == ChipType.CHIP_CH346C_M1) {
            List<EndpointGroup> endpointGroups = new ArrayList<>();
            int count = device.getInterfaceCount();
            EndpointGroup egp = new EndpointGroup(0);
            for (int i = 0; i < count; i++) {
                UsbInterface usbInterface = device.getInterface(i);
                int endpointCount = usbInterface.getEndpointCount();

                for (int j = 0; j < endpointCount; j++) {
                    UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if (usbEndpoint.getEndpointNumber() == 1) {
                            egp.interruptInterface = usbInterface;
                            egp.interruptEndpoint = usbEndpoint;
                        }
                    }
                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (usbEndpoint.getEndpointNumber() == 2) {
                            egp.bulkInterface = usbInterface;
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                egp.bulkInEndpoint = usbEndpoint;
                            } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                egp.bulkOutEndpoint = usbEndpoint;
                            }
                        }
                    }
                }
            }
            endpointGroups.add(egp);
            for (EndpointGroup egp2 : endpointGroups) {
                if (!egp.isValid()) {
                    return null;
                }
            }
            ChipInfo chipInfo = new ChipInfo(4);
            chipInfo.device = device;
            chipInfo.groups = endpointGroups;
            return chipInfo;

        } else if (chipType == ChipType.CHIP_CH346C_M2) {
            // Two ports are gathered by endpoint number: interrupt 1 and bulk 2 go to group 0, and
            // interrupt 3 and bulk 4 go to group 1.
            int count = device.getInterfaceCount();

            EndpointGroup egp = new EndpointGroup(0);
            EndpointGroup egp2 = new EndpointGroup(1);

            for (int i = 0; i < count; i++) {
                UsbInterface usbInterface = device.getInterface(i);
                int endpointCount = usbInterface.getEndpointCount();

                for (int j = 0; j < endpointCount; j++) {
                    UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if (usbEndpoint.getEndpointNumber() == 1) {
                            egp.interruptInterface = usbInterface;
                            egp.interruptEndpoint = usbEndpoint;
                        }
                    }
                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (usbEndpoint.getEndpointNumber() == 2) {
                            egp.bulkInterface = usbInterface;
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                egp.bulkInEndpoint = usbEndpoint;
                            } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                egp.bulkOutEndpoint = usbEndpoint;
                            }
                        }
                    }

                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if (usbEndpoint.getEndpointNumber() == 3) {
                            egp2.interruptInterface = usbInterface;
                            egp2.interruptEndpoint = usbEndpoint;
                        }
                    }

                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (usbEndpoint.getEndpointNumber() == 4) {
                            egp2.bulkInterface = usbInterface;
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                egp2.bulkInEndpoint = usbEndpoint;
                            } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                egp2.bulkOutEndpoint = usbEndpoint;
                            }
                        }
                    }


                }
            }

            List<EndpointGroup> endpointGroups = new ArrayList<>();
            endpointGroups.add(egp);
            endpointGroups.add(egp2);

            for (EndpointGroup egpi : endpointGroups) {
                if (!egpi.isValid()) {
                    return null;
                }
            }

            ChipInfo chipInfo = new ChipInfo(4);
            chipInfo.device = device;
            chipInfo.groups = endpointGroups;
            return chipInfo;

        } else {
            // The default layout is the paired one used above, except that an odd interface count
            // is rejected outright with null.
            List<EndpointGroup> endpointGroups = new ArrayList<>();
            int interfaceCount = device.getInterfaceCount();
            if (interfaceCount % 2 != 0) {
                logDebug("interfaceCount % 2 !=0");
                return null;
            }
            logDebug("interface count:" + interfaceCount);
            for (int i = 0; i < interfaceCount / 2; i++) {
                endpointGroups.add(new EndpointGroup(i));
            }
            for (int i = 0; i < interfaceCount; i++) {
                UsbInterface usbInterface = device.getInterface(i);
                int count = usbInterface.getEndpointCount();
                int id = usbInterface.getId();
                int index = id / 2;
                // As above, 0 selects the interrupt side and 1 selects the bulk side of port
                // index.
                int mutiPort = id % 2;
                UsbEndpoint usbEndpoint;
                EndpointGroup endpointGroup = endpointGroups.get(index);
                if (mutiPort == 0) {
                    for (int j = 0; j < count; j++) {
                        usbEndpoint = usbInterface.getEndpoint(j);
                        if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            endpointGroup.interruptInterface = usbInterface;
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                endpointGroup.interruptEndpoint = usbEndpoint;
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < count; j++) {
                        usbEndpoint = usbInterface.getEndpoint(j);
                        if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            endpointGroup.bulkInterface = usbInterface;
                            if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                endpointGroup.bulkInEndpoint = usbEndpoint;
                            } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                endpointGroup.bulkOutEndpoint = usbEndpoint;
                            }
                        }
                    }
                }

            }

            for (EndpointGroup egp : endpointGroups) {
                if (!egp.isValid()) {
                    return null;
                }
            }
            ChipInfo chipInfo = new ChipInfo(4);
            chipInfo.device = device;
            chipInfo.groups = endpointGroups;
            return chipInfo;
        }
    }

    /**
     * Timeout in milliseconds for the control transfers in this class.
     */
    public static final int DEFAULT_TIMEOUT = 2000;
    /**
     * The request type used for every outgoing control transfer here, in sendModemControl and
     * setSerialParams alike.
     */
    private static final int REQTYPE_HOST_TO_DEVICE = 0x40;

    /**
     * Picks a driver object for a chip type. Most types get a ChipDriver with an integer argument
     * and a fresh transferStatus map. Two types get a GenericChipDriver, and any type not listed
     * gets null. Some arguments are shared: 1 covers both the CH342 and CH9114 groups, and 0
     * covers CH339W and the CH346C modes.
     */
    public static BaseChipDriver createSerialPort(ChipType type) {
        if (type == ChipType.CHIP_CH342F || type == ChipType.CHIP_CH342GJ || type == ChipType.CHIP_CH342K) {
            ChipDriver iSerialPort = new ChipDriver(1);
            logDebug("CH342 serial port created!");
            iSerialPort.transferStatus = new HashMap<>();
            return iSerialPort;
        } else if (type == ChipType.CHIP_CH343J || type == ChipType.CHIP_CH343G_AUTOBAUD || type == ChipType.CHIP_CH343GP || type == ChipType.CHIP_CH343K) {
            ChipDriver iSerialPort = new ChipDriver(2);
            iSerialPort.transferStatus = new HashMap<>();
            return iSerialPort;
        } else if (type == ChipType.CHIP_CH344L || type == ChipType.CHIP_CH344Q) {
            ChipDriver iSerialPort = new ChipDriver(3);
            logDebug("CH344 serial port created!");
            iSerialPort.transferStatus = new HashMap<>();
            return iSerialPort;
        } else if (type == ChipType.CHIP_CH347TF) {
            ChipDriver ch347SerialDevice = new ChipDriver(4);
            logDebug("CH347TF serial port created!");
            ch347SerialDevice.transferStatus = new HashMap<>();
            return ch347SerialDevice;
        } else if (type == ChipType.CHIP_CH9101U ||
                type == ChipType.CHIP_CH9101H ||
                type == ChipType.CHIP_CH9101UH ||
                type == ChipType.CHIP_CH9101RY ||
                type == ChipType.CHIP_CH9101N) {
            ChipDriver ch9101SerialDevice = new ChipDriver(5);
            logDebug("CH9101 serial port created!");
            ch9101SerialDevice.transferStatus = new HashMap<>();
            return ch9101SerialDevice;
        } else if (type == ChipType.CHIP_CH9102F || type == ChipType.CHIP_CH9102X) {
            ChipDriver ch9102SerialDevice = new ChipDriver(6);
            logDebug("CH9102 serial port created!");
            ch9102SerialDevice.transferStatus = new HashMap<>();
            return ch9102SerialDevice;
        } else if (type == ChipType.CHIP_CH9103M) {
            ChipDriver ch9103SerialDevice = new ChipDriver(7);
            logDebug("CH9103 serial port created!");
            ch9103SerialDevice.transferStatus = new HashMap<>();
            return ch9103SerialDevice;
        } else if (type == ChipType.CHIP_CH9104L) {
            ChipDriver ch9104SerialDevice = new ChipDriver(8);
            ch9104SerialDevice.transferStatus = new HashMap<>();
            return ch9104SerialDevice;
        } else if (type == ChipType.CHIP_CH9111L_MODE0 || type == ChipType.CHIP_CH9111L_MODE1) {
            ChipDriver iSerialPort = new ChipDriver(9);
            iSerialPort.transferStatus = new HashMap<>();
            return iSerialPort;
        } else if (type == ChipType.CHIP_CH341) {
            // This branch sets chipInfo, variant and transferStatus explicitly, while the CH9143
            // branch below leaves the GenericChipDriver's own defaults.
            GenericChipDriver port = new GenericChipDriver();
            port.chipInfo = null;
            port.variant = 0;
            port.transferStatus = null;
            return port;
        } else if (type == ChipType.CHIP_CH9143) {
            GenericChipDriver port = new GenericChipDriver();
            logDebug("CH9143 serial port created!");
            return port;
        } else if (type == ChipType.CHIP_CH339W) {
            ChipDriver ch339w = new ChipDriver(0);
            logDebug("CH339 serial port created!");
            ch339w.transferStatus = new HashMap<>();
            return ch339w;

        } else if (type == ChipType.CHIP_CH9114L
                || type == ChipType.CHIP_CH9114F
                || type == ChipType.CHIP_CH9114W) {
            ChipDriver iSerialPort = new ChipDriver(1);
            iSerialPort.transferStatus = new HashMap<>();
            return iSerialPort;
        } else if (type == ChipType.CHIP_CH346C_M0 || type == ChipType.CHIP_CH346C_M1
                || type == ChipType.CHIP_CH346C_M2) {
            ChipDriver iSerialPort = new ChipDriver(0);
            iSerialPort.transferStatus = new HashMap<>();
            return iSerialPort;
        }

        return null;
    }

    /**
     * Formats bytes as uppercase two-digit hex, each followed by a space, e.g. {0x0A, -1} gives
     * "0A FF ". It returns "" for null or empty data, for dataLength 0, and when dataLength
     * exceeds the array. A negative dataLength throws from the StringBuffer constructor.
     */
    public static String bytesToHex(byte[] data, int dataLength) {

        if (data == null || data.length == 0) {
            return "";
        }
        if (dataLength > data.length) {
            return "";
        }

        int validLength = Math.min(data.length, dataLength);
        // The capacity is only a starting size; the output grows to three characters per byte.
        StringBuffer sb = new StringBuffer(validLength);
        for (int i = 0; i < validLength; i++) {
            // Masking with 0xFF turns a negative byte into 0–255, so -1 prints as FF, not
            // ffffffff.
            String tmp = Integer.toHexString(data[i] & 0xFF);
            if (tmp.length() < 2) {
                // Single-digit values get a leading "0", so 0x0A prints as 0A.
                sb.append(0);
            }
            sb.append(tmp.toUpperCase() + " ");
        }
        return sb.toString();
    }

    /**
     * Output appears only once UsbSerialManager.initialized is true; earlier messages are dropped.
     */
    public static void logDebug(String str) {
        if (UsbSerialManager.initialized) {
            Log.d("UARTLibLOG", str);
        }

    }

    /**
     * Both appearance setters are empty, so calling either has no effect.
     */
    public void setAppearanceLightNavigationBars(boolean enabled) { }

    public void setAppearanceLightStatusBars(boolean enabled) { }

    /**
     * Applies baud rate, framing and flow control to one port in three steps. It computes a factor
     * and divisor byte, then checks the clock on some chip types. It then sends framing and rate
     * in one control transfer, and finally updates the modem-control bitmap for flow control. It
     * returns false at the first failed step, and steps already sent are not undone.
     */
    public static boolean setSerialParams(UsbDeviceConnection connection,
                                   UsbDevice device,
                                   int portIndex,
                                   int baudRate,
                                   int dataBits,
                                   int stopBits,
                                   int parity,
                                   boolean enableFlowControl,
                                   ChipInfo mChipInfo
    ) {
        // mChipInfo must not be null. Index 4 and above is refused even when more groups exist,
        // since the request codes below cover only ports 0–3.
        if (portIndex < 0 || portIndex >= mChipInfo.groups.size() || portIndex >= 4) {
            logDebug("serialNumber error");
            return false;
        }
        logDebug(String.format(Locale.getDefault(),
                "set serial %d :%d %d %d %d " + enableFlowControl,
                portIndex, baudRate, dataBits, stopBits, parity));

        int result;
        byte factor;
        byte divisor;
        // This path covers every chip type outside this list at any rate, and the listed types
        // below 358,400 baud. A baudRate of 0 throws ArithmeticException in the division below.
        if (!(mChipInfo.chipType == ChipType.CHIP_CH339W ||
                mChipInfo.chipType == ChipType.CHIP_CH347TF ||
                mChipInfo.chipType == ChipType.CHIP_CH344L ||
                mChipInfo.chipType == ChipType.CHIP_CH344Q ||
                mChipInfo.chipType == ChipType.CHIP_CH9104L ||
                mChipInfo.chipType == ChipType.CHIP_CH9114L ||
                mChipInfo.chipType == ChipType.CHIP_CH9114F ||
                mChipInfo.chipType == ChipType.CHIP_CH9114W ||
                mChipInfo.chipType == ChipType.CHIP_CH9111L_MODE0 ||
                mChipInfo.chipType == ChipType.CHIP_CH9111L_MODE1
                || mChipInfo.chipType == ChipType.CHIP_CH346C_M0
                || mChipInfo.chipType == ChipType.CHIP_CH346C_M1
                || mChipInfo.chipType == ChipType.CHIP_CH346C_M2)
                || baudRate < 358400) {
            long count;
            // These six rates use the 12 MHz count with factor 7. For 921,600 baud, 12,000,000 /
            // 921,600 = 13, rounding keeps 13, and the divisor is 0x100 − 13 = 0xF3.
            switch (baudRate) {
                case 256000:
                case 307200:
                case 921600:
                case 2400000:
                case 4000000:
                case 6000000:
                    count = 12_000_000;
                    factor = 7;
                    break;
                default: {
                    // The bands pick the largest count that still gives a quotient under 255. For
                    // 115,200 baud: count 6,000,000, factor 3, quotient 52 and divisor 0xCC. For
                    // 9,600 baud: count 750,000, factor 2, quotient 78 and divisor 0xB2.
                    if (baudRate > 23529) {
                        count = 6000000;
                        factor = 3;
                    } else if (baudRate > 2941) {
                        count = 750000;
                        factor = 2;
                    } else if (baudRate > 367) {
                        count = 93750;
                        factor = 1;
                    } else {
                        count = 11719;
                        factor = 0;
                    }
                }
            }
            // Fixed-clock path: the divisor is count / baudRate. Each band's lower bound keeps the
            // quotient at or below 255, e.g. 368 baud gives 93750 / 368 = 254. A result of 0
            // (rate above count) or 0xFF and above (below 46 baud) cannot be encoded, so the call
            // fails before anything is sent.
            long quotient = count / baudRate;
            if (quotient == 0 || quotient >= 0xff) {
                return false;
            }
            // Picks whichever of quotient and quotient+1 gives an actual rate nearer the request.
            // For 2,000 baud in the 93,750 band, quotient 46 gives 2,038 (off by 38) and 47 gives
            // 1,994 (off by 6), so 47 is used and the divisor becomes 0x100 − 47 = 209.
            if ((count / quotient - baudRate) > (baudRate - count / (quotient + 1))) {
                quotient++;
            }
            divisor = (byte) (0x100 - quotient);
        } else if ((mChipInfo.chipType == ChipType.CHIP_CH9114L
                || mChipInfo.chipType == ChipType.CHIP_CH9114F
                || mChipInfo.chipType == ChipType.CHIP_CH9114W
                || mChipInfo.chipType == ChipType.CHIP_CH9111L_MODE0
                || mChipInfo.chipType == ChipType.CHIP_CH9111L_MODE1
                || mChipInfo.chipType == ChipType.CHIP_CH346C_M0
                || mChipInfo.chipType == ChipType.CHIP_CH346C_M1
                || mChipInfo.chipType == ChipType.CHIP_CH346C_M2)
                && baudRate > 13000000) {
            // Above 13,000,000 baud on these types, the divisor is the rate rounded to whole MHz
            // minus 13, and the factor is 0xFF. For example, 15,000,000 gives (500,000 +
            // 15,000,000) / 1,000,000 − 13 = 2.
            divisor = (byte) ((500000 + baudRate) / 1000000 - 13);
            factor = -1;
        } else {
            // Listed types at higher rates send rate / 200 as a 16-bit value, with the low byte as
            // divisor and the high byte as factor. For example, 1,000,000 / 200 = 5,000 = 0x1388
            // gives divisor 0x88 and factor 0x13.
            divisor = (byte) (baudRate / 200);
            factor = (byte) (baudRate / 200 >> 8);
        }
        if (mChipInfo.chipType == ChipType.CHIP_CH9114L
                || mChipInfo.chipType == ChipType.CHIP_CH9114F
                || mChipInfo.chipType == ChipType.CHIP_CH9114W
                || mChipInfo.chipType == ChipType.CHIP_CH9111L_MODE0
                || mChipInfo.chipType == ChipType.CHIP_CH9111L_MODE1
                || mChipInfo.chipType == ChipType.CHIP_CH346C_M0
                || mChipInfo.chipType == ChipType.CHIP_CH346C_M1
                || mChipInfo.chipType == ChipType.CHIP_CH346C_M2
        ) {
            // These types probe the device clock first. A -2 result triggers two control transfers
            // with values (port << 8) | 2 and then | 1, followed by one more probe. If that probe
            // still returns -1 or -2, the call fails before any framing is sent.
            result = checkBaudRate(connection, baudRate);
            if (result == -1) {
                return false;
            }
            if (result == -2) {
                result = connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 0xc1, ((portIndex & 0xFF) << 8) | 0x2, 0, null, 0, DEFAULT_TIMEOUT);
                if (result < 0) {
                    return false;
                }
                result = connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 0xc1, ((portIndex & 0xFF) << 8) | 0x1, 0, null, 0, DEFAULT_TIMEOUT);
                if (result < 0) {
                    return false;
                }
                result = checkBaudRate(connection, baudRate);
                if (result == -1 || result == -2) {
                    return false;
                }
            }
        }
        // Framing is packed into one byte: two stop bits add 0x04, parity 1–4 adds 0x08, 0x18,
        // 0x28 or 0x38, and data bits 5, 6 and 7 add 0, 1 and 2. Any other data-bit count adds 3,
        // and other parity values add nothing. So 8N1 is 0x03, and 7 data bits with parity 2 and 2
        // stop bits is 0x04 | 0x18 | 0x02 = 0x1E.
        byte controlByte = 0;
        if (stopBits == 2) {
            controlByte |= 4;
        }
        switch (parity) {
            case 1: {
                controlByte |= 8;
                break;
            }
            case 2: {
                controlByte |= 24;
                break;
            }
            case 3: {
                controlByte |= 40;
                break;
            }
            case 4: {
                controlByte |= 56;
                break;
            }
        }
        switch (dataBits) {
            case 5: {
                break;
            }
            case 6: {
                controlByte |= 1;
                break;
            }
            case 7: {
                controlByte |= 2;
                break;
            }
            default: {
                controlByte |= 3;
                break;
            }
        }

        // Ports 0 and 1 use 0xA1 and 0xA2, and ports 2 and 3 use 0xB1 and 0xB2. Since portIndex
        // was already limited to 0–3, the initial 0xA1 only serves as port 0's value.
        int request = 0xa1;
        if (portIndex <= 1) {
            request = 0xa1 + portIndex;
        } else if (portIndex <= 3) {
            request = 0xaf + portIndex;
        }

        // The value carries 0xC0 | framing in its high byte and 0x8C low, while the index carries
        // factor low and divisor high. For 115,200 8N1 that is 0xC38C and 0xCC03. The short casts
        // keep 16 bits, so these pass as the negative ints -15,476 and -13,309.
        result = connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request,
                (short) ((0xFF & ((byte) (0xC0 | controlByte))) << 8 | 0x8C),
                (short) ((0xFF & factor) | ((0xFF & divisor) << 8)), null, 0, DEFAULT_TIMEOUT);
        if (result < 0) {
            logDebug("set baudRate fail:" + result);
            return false;
        }
        // Enabling flow control sets bits 0x80 and 0x40 of the stored bitmap. Disabling clears
        // 0x80, and clears 0x40 too only when flow control was on before, so an RTS level set
        // through setRts survives otherwise. For example, a stored 0x20 becomes 0xE0 when enabled,
        // and a later disable brings it back to 0x20. The store is written only after the hardware
        // accepts the bitmap.
        try {
            byte brStatus = DeviceStateStore.getInstance().getControlBits(device, portIndex);
            boolean flowControlWasOn = DeviceStateStore.getInstance().hasFlowControl(device, portIndex);
            if (enableFlowControl) {
                brStatus = (byte) (brStatus | 0xffffffc0);
            } else {
                brStatus = (byte) (brStatus & 0x7f);
                if (flowControlWasOn) {
                    brStatus = (byte) (brStatus & -65);
                }
            }
            result = sendModemControl(connection, portIndex, brStatus);
            if (result < 0) {
                logDebug("set flow fail:" + result);
                return false;
            }
            DeviceStateStore.getInstance().setControlBits(device, portIndex, brStatus);
            DeviceStateStore.getInstance().setFlowControl(device, portIndex, enableFlowControl);
            return true;
        } catch (ConfigException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets or clears bit 0x20 in the port's stored modem-control bitmap and writes the whole
     * bitmap to the device. The store keeps the old bitmap when the transfer fails, so store and
     * hardware stay in step. The port number is not checked here; ports above 3 fail through
     * sendModemControl's -1.
     */
    public static boolean setDtr(UsbDeviceConnection connection, UsbDevice device, int portNumber, boolean on
    ) {
        byte currentControlBits;
        byte newControlBits;
        byte controlByte;
        try {
            // 读取该端口保存的控制位图
            currentControlBits = DeviceStateStore.getInstance().getControlBits(device, portNumber);
            // 在本地位图上修改 DTR 位（bit5）
            newControlBits = (byte) (on
                    ? currentControlBits | 0x20      // 置位：将 DTR 置高
                    : currentControlBits & ~0x20);    // 清位：将 DTR 置低
            controlByte = newControlBits;
        } catch (ConfigException e) {
            logDebug(e.getMessage());
            return false;
        }
        // 将整个位图发送到硬件
        if (sendModemControl(connection, portNumber, controlByte) < 0) {
            // Returning before the store update keeps the saved bitmap equal to what the device
            // last accepted.
            return false;
        }

        try {
            // 发送成功后，保存该端口最新的位图
            DeviceStateStore.getInstance().setControlBits(device, portNumber, (byte) controlByte);
        } catch (ConfigException e) {
            logDebug(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The getClass calls act as null checks, and any throwable raised inside, a
     * NullPointerException included, is rethrown unchanged. Adding a throwable to itself is
     * skipped, because Throwable.addSuppressed rejects that. When SdkVersion.VERSION is below 19,
     * the reflective AddSuppressedMethod is used if present, and nothing happens if it is not. A
     * null version or 19 and up calls addSuppressed directly.
     */
    public static void addSuppressedSafe(Throwable throwable, Throwable throwable2) {
        try {
            throwable.getClass();
            throwable2.getClass();
            if (throwable != throwable2) {
                Integer num = SdkVersion.VERSION;
                if (num != null && num.intValue() < 19) {
                    Method method = AddSuppressedMethod.METHOD;
                    if (method != null) {
                        method.invoke(throwable, throwable2);
                        return;
                    }
                } else {
                    throwable.addSuppressed(throwable2);
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Replaces channels with i new contexts, each built with argument 6; the old array is dropped.
     * i = 0 gives an empty array, and a negative i throws NegativeArraySizeException.
     */
    public static void createChannelArray(int i) {
        plugin.PluginContext[] channel = new plugin.PluginContext[i];
        for (int i2 = 0; i2 < i; i2++) {
            channel[i2] = new plugin.PluginContext(6);
        }
        channels = channel;
    }

    public static boolean setRts(UsbDeviceConnection connection, UsbDevice device, int portNumber, boolean on
    ) {
        byte currentControlBits;
        byte newControlBits;
        byte controlByte;
        try {
            currentControlBits = DeviceStateStore.getInstance().getControlBits(device, portNumber);
            newControlBits = (byte) (on
                    ? currentControlBits | 0x40
                    : currentControlBits & ~0x40);
            controlByte = newControlBits;
        } catch (ConfigException e) {
            logDebug(e.getMessage());
            return false;
        }

        if (sendModemControl(connection, portNumber, controlByte) < 0) {
            return false;
        }

        try {
            DeviceStateStore.getInstance().setControlBits(device, portNumber, (byte) controlByte);
        } catch (ConfigException e) {
            logDebug(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Pushes the display size and density of the activity behind context to the Flutter engine.
     * Nothing happens when no Activity is found. From API 30 the size comes from the maximum
     * window metrics; below that it comes from the display's real size placed at the origin. Any
     * throwable is rethrown unchanged through rethrow.
     */
    public static void updateDisplayMetrics(Context context, FlutterEngine flutterEngine) {
        try {
            Activity activity = findActivity(context);

            int displayId;
            Rect bounds;
            int left;
            int top;
            if (activity != null) {
                MetricsHolder.INSTANCE.getClass();
                displayId = MetricsConstants.DEFAULT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowManager windowManager = activity.getSystemService(WindowManager.class);
                    bounds = windowManager.getMaximumWindowMetrics().getBounds();
                } else {
                    Object windowService = activity.getSystemService(Context.WINDOW_SERVICE);
                    Display defaultDisplay = ((WindowManager) windowService).getDefaultDisplay();
                    Point point = new Point();
                    defaultDisplay.getRealSize(point);
                    bounds = new Rect(0, 0, point.x, point.y);
                }

                DisplayMetricsProvider metricsProvider;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        throw new Exception("Incompatible SDK version");
                    }

                    WindowMetrics windowMetrics = WindowMetrics.INSTANCE;
                    metricsProvider = windowMetrics.getProvider(activity);

                } else {
                    // Below API 30, InsetsApi29 is used from API 29 and InsetsApi28 below that.
                    metricsProvider = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new InsetsApi30()
                            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new InsetsApi29()
                            : new InsetsApi28()).create();
                    metricsProvider.getClass();
                }

                left = bounds.left;
                top = bounds.top;
                int right = bounds.right;
                int bottom = bounds.bottom;
                // Bounds with left > right or top > bottom are reported to BoundsChecker and no
                // metrics are sent.
                if (left <= right) {
                    if (top <= bottom) {
                        metricsProvider.getClass();
                        Rect area = new Rect(left, top, right, bottom);

                        // Width and height come from the bounds alone, in pixels, e.g. 1080 × 2400
                        // becomes 1080f and 2400f. Density comes from the context's resources, not
                        // from the provider.
                        float width = area.width();
                        float height = area.height();
                        float density = context.getResources().getDisplayMetrics().density;

                        flutterEngine.flutterJNI.updateDisplayMetrics(displayId, width, height, density);
                    } else {
                        BoundsChecker.reportInvalid("top must be less than or equal to bottom, top: ", top, ", bottom: ", bottom);
                    }
                } else {
                    BoundsChecker.reportInvalid("Left must be less than or equal to right, left: ", left, ", right: ", right);
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * An int[] is widened element by element into a new long[]. A long[] is returned as the same
     * instance, so writes to the result reach the caller's array. Any other value, null included,
     * gives null.
     */
    public static long[] toLongArray(Serializable value) {
        if (value instanceof int[]) {
            int[] list = (int[]) value;
            long[] converted = new long[list.length];
            for (int i = 0; i < list.length; i++) {
                converted[i] = list[i];
            }
            return converted;
        } else if (value instanceof long[]) {
            return (long[]) value;
        } else {
            return null;
        }
    }

    /**
     * Compares Class objects exactly, so subtypes and boxing do not match, e.g. a method returning
     * int against Integer.class gives false. A null return type from the source throws
     * NullPointerException.
     */
    public static boolean returnTypeMatches(Method method, ReturnTypeSource returnTypeSource) {
        Class<?> returnType = returnTypeSource.getReturnType();
        returnType.getClass();
        return method.getReturnType().equals(returnType);
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext() until an Activity appears. The
     * Activity test must come first, since an Activity is itself a ContextWrapper and would
     * otherwise be unwrapped past. A null or non-wrapper context at any step ends in null.
     */
    public static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            return findActivity(baseContext);
        } else {
            return null;
        }
    }

    /**
     * Despite only logging in the other case, an InvocationTargetException always throws. A
     * RuntimeException cause is rethrown as is, and any other cause, an Error included, is wrapped
     * in a RuntimeException. Every other exception is only logged at verbose level.
     */
    public static void logReflectionError(String str, Exception exc) {
        if (exc instanceof InvocationTargetException) {
            Throwable cause = exc.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                throw new RuntimeException(cause);
            }
        } else {
            Log.v("Trace", "Unable to call " + str + " via reflection", exc);
        }

    }

    /**
     * Computes the intercepted form of a continuation once and caches it in its intercepted field.
     * The first call wraps it in a DispatchedContinuation when its context holds an interceptor
     * under ContinuationInterceptorKey, and otherwise uses the continuation itself. Later calls
     * return the cached object, and a continuation that is not a ContinuationImpl comes back
     * unchanged.
     */
    public static ContextSnapshotter intercepted(
            ContextSnapshotter continuation) {
        ContinuationImpl continuationImpl = null;
        continuation.getClass();
        if (continuation instanceof ContinuationImpl) {
            continuationImpl = (ContinuationImpl) continuation;
        }

        if (continuationImpl != null
                && (continuation = continuationImpl.intercepted) == null) {
            ContextNode coroutineContext = continuationImpl.context;
            coroutineContext.getClass();
            ContextInterceptor interceptor = (ContextInterceptor) coroutineContext.get(ContinuationInterceptorKey.INSTANCE);
            ContextSnapshotter interceptedContinuation;
            if (interceptor != null) {
                interceptedContinuation = new DispatchedContinuation(interceptor, continuationImpl);
            } else {
                interceptedContinuation = continuationImpl;
            }
            continuationImpl.intercepted = interceptedContinuation;
            return interceptedContinuation;
        } else {
            return continuation;
        }
    }

    /**
     * The context must not be null; the result is plusContext with the element first.
     */
    public static ContextNode withContext(
            ContextElement contextElement, ContextNode coroutineContext) {
        coroutineContext.getClass();
        return plusContext(contextElement, coroutineContext);
    }

    /**
     * When the second context is EmptyContext, the first comes back unchanged. Otherwise the
     * second is folded onto the first with ContextFolder(1).
     */
    public static ContextNode plusContext(ContextNode coroutineContext, ContextNode coroutineContext2) {
        coroutineContext2.getClass();
        return coroutineContext2 == EmptyContext.INSTANCE ? coroutineContext :
                (ContextNode) coroutineContext2.fold(coroutineContext, new ContextFolder(1));
    }

    /**
     * Erasure makes the cast to T unchecked, so any Throwable, checked or not, leaves without
     * being declared. The RuntimeException return type only lets callers write "throw rethrow(x)"
     * so the compiler sees the path end; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th; // Cast and throw the exception
    }


    /**
     * Links next after waiter.
     */
    public void putNext(future.Waiter waiter, future.Waiter next) {
        waiter.next = next;
    }

    /**
     * Pushes listener onto the result's listener stack; false when it is already on top.
     */
    public boolean pushListener(future.GuardedResult result, future.Listener listener) {
        // Locks on result, like casWaiters and casValue, so updates to listeners, waiters and
        // value are exclusive of one another.
        synchronized (result) {
            // Only the current top is compared, so a listener already deeper in the stack is not
            // detected.
            if (result.listeners == listener) {
                return false;
            }
            listener.next = result.listeners;
            result.listeners = listener;
            return true;
        }
    }

    /**
     * Replaces the result's waiter list with update only while it is still expect.
     */
    public boolean casWaiters(future.GuardedResult result, future.Waiter expect, future.Waiter update) {
        synchronized (result) {
            // Compares references, not equals(), and the same holds in casValue: an equal but
            // distinct object fails the check.
            if (result.waiters != expect) {
                return false;
            }
            result.waiters = update;
            return true;
        }
    }

    /**
     * Replaces the result's value with update only while it is still expect.
     */
    public boolean casValue(future.GuardedResult result, Object expect, Object update) {
        synchronized (result) {
            if (result.value != expect) {
                return false;
            }
            result.value = update;
            return true;
        }
    }

    /**
     * A plain field write with no lock, unlike the compare-and-set methods above.
     */
    public void putThread(future.Waiter waiter, Thread thread) {
        waiter.thread = thread;
    }

    /**
     * Grows channels to at least size slots, keeping the ones already set.
     */
    public static void reserve(int size) {
        if (channels == null) {
            // New slots added here or by copyOf are null, unlike createChannelArray, which fills
            // every slot. The array never shrinks.
            channels = new plugin.PluginContext[size];
        } else if (channels.length < size) {
            channels = java.util.Arrays.copyOf(channels, size);
        }
    }

}
