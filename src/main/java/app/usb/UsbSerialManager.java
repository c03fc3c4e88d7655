/*
 * Manages USB serial adapters as a process-wide singleton. init must run first: it obtains
 * UsbManager and registers a receiver, after which callers can list supported devices, request
 * permission and open them. open detects the chip, claims its interfaces and builds a driver. It
 * then seeds per-port modem and flow records in DeviceStateStore and DeviceStateCache, allocates
 * per-port receive buffers, and starts reader, dispatcher, request-sender and per-port writer
 * tasks on a per-device pool. Opened devices live in the devices map, which the port operations
 * look up; disconnect and close reset active ports, drop the records and close the device.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import common.util.Holder;

import app.usb.chip.BaseChipDriver;
import app.uart.UartUtils;

import com.example.huichang_result.HuichangApplication;

import ch34x.ChipInfo;
import chip.ChipType;
import state.DeviceStateCache;
import state.DeviceStateStore;
import port.EndpointGroup;
import known.KnownDevices;
import error.ChipException;
import error.ConfigException;
import error.PermissionDeniedException;
import plugin.PluginContext;
import usbserial.detect.ChipDetector;
import lorravo.PacketDispatchThread;
import lorravo.RejectLogger;
import lorravo.SerialWriteThread;
import lorravo.UsbChipDevice;
import lorravo.UsbReadThread;
import lorravo.UsbRequestSender;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class UsbSerialManager {
    /**
     * Set true only at the end of init; volatile, so a thread that sees true also sees the
     * receiver setup done before it.
     */
    public static volatile boolean initialized = false;
    /**
     * Created lazily by getInstance, which assigns it only after the new object's fields are set.
     */
    public static UsbSerialManager instance;
    /**
     * Maps each opened UsbDevice to its UsbChipDevice. Entries are added only at the very end of a
     * successful open and removed by disconnect, so a missing key means not connected.
     */
    public HashMap devices;
    public Holder lifecycleObserver;
    public UsbManager usbManager;
    public UsbReceiver statusReceiver;
    /**
     * True between init and close; it lets close unregister statusReceiver at most once.
     */
    public boolean receiverRegistered;
    /**
     * Starts at 110 in getInstance and is incremented on each permission request, so each
     * PendingIntent gets its own request code.
     */
    public AtomicInteger requestCode;

    /**
     * On the first call, creates the instance with no receiver registered, no lifecycle observer,
     * an empty device map and request codes starting at 110.
     */
    public static UsbSerialManager getInstance() {
        if (instance == null) {
            synchronized (UsbSerialManager.class) {
                UsbSerialManager usbSerialManager = new UsbSerialManager();
                usbSerialManager.receiverRegistered = false;
                usbSerialManager.lifecycleObserver = null;
                usbSerialManager.requestCode = new AtomicInteger(110);
                usbSerialManager.devices = new HashMap();
                instance = usbSerialManager;
            }
        }
        return instance;
    }

    /**
     * Called once from Application.onCreate: takes the UsbManager and registers statusReceiver
     * for USB attach, detach and permission broadcasts. Debug logging is on from here.
     */
    public final void init(HuichangApplication application) {
        this.usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        this.statusReceiver = new UsbReceiver();
        // Links the receiver to this manager through its listener field.
        this.statusReceiver.listener = this;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Same action string that requestPermission puts in its PendingIntent, so the permission
        // result arrives at statusReceiver.
        filter.addAction("cn.wch.uartlib.permission");
        UsbCompat.registerReceiver(application, this.statusReceiver, filter);
        this.receiverRegistered = true;
        initialized = true;
    }

    /**
     * Disconnects every opened device, then unregisters statusReceiver if it is still registered.
     * The receiver was registered on the application passed to init, so the context given here
     * should be that application.
     */
    public final void close(Context context) {
        // Iterates over a copy of the keys because disconnect removes entries from devices;
        // iterating the map itself would fail with ConcurrentModificationException.
        ArrayList arrayList = new ArrayList(this.devices.keySet());
        UartUtils.logDebug("current connected device count:" + arrayList.size());
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            disconnect((UsbDevice) it.next());
        }
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            context.unregisterReceiver(this.statusReceiver);
        }
    }

    /**
     * The steps must run in this order. Ports are reset while the device is still in devices,
     * since getPortCount and the port calls look it up there; only then are its state records
     * dropped and the UsbChipDevice closed and removed. For an unknown device, getPortCount
     * throws, portCount becomes 0, the loop is skipped, and only the record removal runs.
     */
    public final void disconnect(UsbDevice usbDevice) {
        UsbChipDevice usbChipDevice = (UsbChipDevice) this.devices.get(usbDevice);
        UartUtils.logDebug("disconnect #1" + usbDevice.getDeviceName());
        if (usbChipDevice != null) {
            UartUtils.logDebug("remove data callback");
        }
        int portCount;
        try {
            portCount = getPortCount(usbDevice);
        } catch (Exception e) {
            e.printStackTrace();
            portCount = 0;
        }
        int port = 0;
        while (port < portCount) {
            byte controlBits = 0;
            try {
                // A ConfigException leaves controlBits at 0, so that port is skipped instead of
                // reset.
                controlBits = DeviceStateStore.getInstance().getControlBits(usbDevice, port);
            } catch (ConfigException e) {
                UartUtils.logDebug(e.getMessage());
            }
            // Only ports with nonzero recorded control bits are reset: stopPort, then startPort,
            // then the default line settings. A failure on one port is logged and the loop moves
            // on to the next.
            if (controlBits != 0) {
                try {
                    stopPort(usbDevice, port);
                    startPort(usbDevice, port);
                    // Restore the default line settings: 115200 baud, 8 data bits, 1 stop bit, no parity
                    setPortParameters(usbDevice, port, 115200, 8, 1, 0, false);
                } catch (Exception e) {
                    UartUtils.logDebug(e.getMessage());
                }
            }
            port++;
        }
        // Removes the device's modem and flow records from both stores, so a later open seeds
        // fresh all-zero and all-false records.
        DeviceStateStore stateStore = DeviceStateStore.getInstance();
        stateStore.modemRecords.remove(usbDevice);
        stateStore.flowRecords.remove(usbDevice);
        DeviceStateCache stateCache = DeviceStateCache.getInstance();
        stateCache.modemRecords.remove(usbDevice);
        stateCache.flowRecords.remove(usbDevice);
        // Looked up again here; closing it and removing the key makes isOpen false and makes the
        // port calls reject the device.
        usbChipDevice = (UsbChipDevice) this.devices.get(usbDevice);
        if (usbChipDevice != null) {
            usbChipDevice.close();
            this.devices.remove(usbDevice);
        }
    }

    /**
     * Uses the same checks as the other port calls: ConfigException if the device is not in
     * devices, ChipException if portIndex is outside 0 to groups.size() - 1. With two groups,
     * portIndex 2 fails with the message that the device only has 2 COM. Returns the driver's
     * setDtr result.
     */
    public final boolean setDtr(UsbDevice usbDevice, int portIndex, boolean on) throws ChipException, ConfigException {
        UsbChipDevice usbChipDevice = (UsbChipDevice) this.devices.get(usbDevice);
        if (usbChipDevice == null) {
            throw new ConfigException("the usbDevice isn't connected");
        }
        int size = usbChipDevice.config.groups.size();
        if (portIndex < 0 || portIndex >= size) {
            throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", size));
        }
        return usbChipDevice.driver.setDtr(usbChipDevice.connection, portIndex, on);
    }

    /**
     * Lists attached devices whose decimal vendor and product ids, joined as vendorId_productId,
     * equal an entry of KnownDevices.entries; init must have run first. The inner loop breaks on
     * the first match, so each device appears at most once, in the order getDeviceList yields
     * them.
     */
    public final ArrayList getSupportedDevices() throws ConfigException {
        if (this.usbManager == null) {
            throw new ConfigException("invoke method init() firstly in Application");
        }
        ArrayList arrayList = new ArrayList();
        Iterator it = this.usbManager.getDeviceList().values().iterator();
        while (it.hasNext()) {
            UsbDevice usbDevice = (UsbDevice) it.next();
            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();
            Iterator it2 = KnownDevices.entries.iterator();
            while (it2.hasNext()) {
                String str = (String) it2.next();
                StringBuilder sb = new StringBuilder();
                sb.append(vendorId);
                sb.append("_");
                sb.append(productId);
                // For vendorId 1234 and productId 5678 the key is 1234_5678; the ids are written
                // in decimal, not hex.
                if (str.equals(sb.toString())) {
                    arrayList.add(usbDevice);
                    break;
                }
            }
        }
        return arrayList;
    }

    /**
     * Tries the static vendor/product lookup first, then ChipDetector's cache, and only if both
     * miss does it probe the chip over the open connection. Returns null without probing when the
     * device is not in devices.
     */
    public final ChipType getChipType(UsbDevice usbDevice) {
        ChipType lookupByVidPid = ChipDetector.findChipByVidPid(usbDevice);
        if (lookupByVidPid == null) {
            lookupByVidPid = (ChipType) ChipDetector.cache.get(usbDevice);
        }
        if (lookupByVidPid != null) {
            return lookupByVidPid;
        }
        UsbChipDevice usbChipDevice = (UsbChipDevice) this.devices.get(usbDevice);
        if (usbChipDevice != null) {
            return ChipDetector.detectChip(usbChipDevice.connection, usbDevice);
        }
        UartUtils.logDebug("the usb device isn't connected");
        return null;
    }

    /**
     * The port count is the number of endpoint groups in the ChipInfo stored at open; throws
     * ConfigException for a device that is not open.
     */
    public final int getPortCount(UsbDevice usbDevice) throws ConfigException {
        UsbChipDevice usbChipDevice = (UsbChipDevice) this.devices.get(usbDevice);
        if (usbChipDevice != null) {
            return usbChipDevice.config.groups.size();
        }
        throw new ConfigException("the usbDevice isn't connected");
    }

    /**
     * False both for unknown devices and for entries whose opened flag is not set.
     */
    public final boolean isOpen(UsbDevice usbDevice) {
        UsbChipDevice usbChipDevice = (UsbChipDevice) this.devices.get(usbDevice);
        if (usbChipDevice == null) {
            return false;
        }
        return usbChipDevice.opened;
    }

    /**
     * Requires init and granted USB permission, and returns silently if the device is already
     * open. The explicit failure branches below close the connection before throwing
     * ChipException. The device is added to devices only after every worker task has started, so a
     * failed open leaves devices unchanged.
     */
    public final void open(UsbDevice usbDevice) throws ChipException, PermissionDeniedException, ConfigException {
        UsbManager usbManager = this.usbManager;
        if (usbManager == null) {
            throw new ConfigException("invoke method init() firstly in Application");
        } else if (!usbManager.hasPermission(usbDevice)) {
            throw new PermissionDeniedException("No permission: " + usbDevice.toString());
        } else if (isOpen(usbDevice)) {
        } else {
            UsbChipDevice usbChipDevice = new UsbChipDevice(this.usbManager, usbDevice);
            UsbDevice device = usbChipDevice.device;
            // openDevice returns null when the device cannot be opened; no connection exists yet,
            // so nothing needs closing.
            usbChipDevice.connection = usbChipDevice.usbManager.openDevice(device);
            if (usbChipDevice.connection == null) {
                throw new ChipException("open device fail");
            }
            // The first driver instance only reads the ChipInfo; a second instance is created
            // below from the stored chip type and kept as the device's driver.
            ChipType detectChip = ChipDetector.detectChip(usbChipDevice.connection, device);
            // Stays null if detection finds no chip type, the probe driver cannot be built, or its
            // detectChip yields nothing; all three cases end in the interface or endpoint error at
            // the bottom.
            ChipInfo chipInfo = null;
            if (detectChip == null) {
                UartUtils.logDebug("get chipType null!");
            } else {
                UartUtils.logDebug("get chipType:".concat(detectChip.label));
                BaseChipDriver driverObj;
                try {
                    // Exceptions from building the probe driver are printed and treated like a
                    // null driver.
                    driverObj = UartUtils.createSerialPort(detectChip);
                } catch (Exception e) {
                    e.printStackTrace();
                    driverObj = null;
                }
                if (driverObj != null) {
                    chipInfo = driverObj.detectChip(device, detectChip);
                    if (chipInfo != null) {
                        chipInfo.chipType = detectChip;
                    }
                }
            }
            if (chipInfo != null) {
                usbChipDevice.config = chipInfo;
                Iterator it = usbChipDevice.config.groups.iterator();
                while (it.hasNext()) {
                    EndpointGroup endpointGroup = (EndpointGroup) it.next();
                    // When present, the interrupt interface is claimed before the bulk one. Claims
                    // are forced, so any kernel driver is detached. Any failed claim aborts the
                    // open; like every failure below, it closes the connection first, which
                    // releases the interfaces claimed so far.
                    if (endpointGroup.interruptInterface != null && !usbChipDevice.connection.claimInterface(endpointGroup.interruptInterface, true)) {
                        usbChipDevice.connection.close();
                        throw new ChipException("claimInterface IntUsbInterface fail");
                    } else if (!usbChipDevice.connection.claimInterface(endpointGroup.bulkInterface, true)) {
                        usbChipDevice.connection.close();
                        throw new ChipException("claimInterface BulkUsbInterface fail");
                    }
                }
                // The driver kept on the device is built from the chip type stored in ChipInfo. If
                // none matches, the result is null and the open fails with the serial-port error
                // after the connection is closed.
                BaseChipDriver baseChipDriver2 = UartUtils.createSerialPort(usbChipDevice.config.chipType);
                usbChipDevice.driver = baseChipDriver2;
                if (baseChipDriver2 != null) {
                    // The driver receives the ChipInfo and the device's plugin context before
                    // isReady is called.
                    baseChipDriver2.setChipInfo(usbChipDevice.config);
                    usbChipDevice.driver.setConfig(usbChipDevice.pluginContext);
                    int i = 0;
                    // Assigns a new 26-slot array to UartUtils.channels and stores a
                    // PluginContext(5) at each index from 0 to 25. After several reserve calls the
                    // local reference is re-read from UartUtils.channels, so the following slots
                    // are written into whatever array that field holds at that point.
                    PluginContext[] channels = new PluginContext[26];
                    UartUtils.channels = channels;
                    channels[0] = new PluginContext(5);
                    channels[1] = new PluginContext(5);
                    channels[2] = new PluginContext(5);
                    channels[3] = new PluginContext(5);
                    channels[4] = new PluginContext(5);
                    channels[5] = new PluginContext(5);
                    UartUtils.reserve(12);
                    channels[6] = new PluginContext(5);
                    channels = UartUtils.channels;
                    UartUtils.reserve(12);
                    channels[7] = new PluginContext(5);
                    channels = UartUtils.channels;
                    UartUtils.reserve(16);
                    channels[8] = new PluginContext(5);
                    channels = UartUtils.channels;
                    UartUtils.reserve(8);
                    channels[9] = new PluginContext(5);
                    channels = UartUtils.channels;
                    channels[10] = new PluginContext(5);
                    channels[11] = new PluginContext(5);
                    channels[12] = new PluginContext(5);
                    channels[13] = new PluginContext(5);
                    channels[14] = new PluginContext(5);
                    UartUtils.reserve(24);
                    channels[15] = new PluginContext(5);
                    channels = UartUtils.channels;
                    channels[16] = new PluginContext(5);
                    channels[17] = new PluginContext(5);
                    UartUtils.reserve(14);
                    channels[18] = new PluginContext(5);
                    channels = UartUtils.channels;
                    UartUtils.reserve(7);
                    channels[19] = new PluginContext(5);
                    channels = UartUtils.channels;
                    UartUtils.reserve(24);
                    channels[20] = new PluginContext(5);
                    channels = UartUtils.channels;
                    UartUtils.reserve(24);
                    channels[21] = new PluginContext(5);
                    channels = UartUtils.channels;
                    UartUtils.reserve(24);
                    channels[22] = new PluginContext(5);
                    channels = UartUtils.channels;
                    UartUtils.reserve(12);
                    channels[23] = new PluginContext(5);
                    channels = UartUtils.channels;
                    UartUtils.reserve(12);
                    channels[24] = new PluginContext(5);
                    channels = UartUtils.channels;
                    UartUtils.reserve(12);
                    channels[25] = new PluginContext(5);
                    // If the driver reports the chip as not ready, the connection is closed and
                    // the open fails with init chip fail.
                    if (usbChipDevice.driver.isReady(usbChipDevice.connection)) {
                        DeviceStateStore stateStore = DeviceStateStore.getInstance();
                        int size = usbChipDevice.config.groups.size();
                        ConcurrentHashMap storeFlowRecords = stateStore.flowRecords;
                        ConcurrentHashMap storeModemRecords = stateStore.modemRecords;
                        // Records are created only when missing, so records already present for
                        // this device keep their values. Each map holds one entry per port index
                        // from 0 to size - 1; DeviceStateStore uses Byte 0 for modem bits,
                        // matching the byte that disconnect reads.
                        if (!storeModemRecords.containsKey(device)) {
                            HashMap ports = new HashMap();
                            for (int port = 0; port < size; port++) {
                                ports.put(port, (byte) 0);
                            }
                            storeModemRecords.put(device, ports);
                        } else {
                            UartUtils.logDebug("the device already has modem record");
                        }
                        if (!storeFlowRecords.containsKey(device)) {
                            HashMap ports = new HashMap();
                            for (int port = 0; port < size; port++) {
                                ports.put(port, Boolean.FALSE);
                            }
                            storeFlowRecords.put(device, ports);
                        } else {
                            UartUtils.logDebug("the device already has flow record");
                        }
                        DeviceStateCache stateCache = DeviceStateCache.getInstance();
                        ConcurrentHashMap cacheFlowRecords = stateCache.flowRecords;
                        ConcurrentHashMap cacheModemRecords = stateCache.modemRecords;
                        // The cache keeps the same layout, but its modem values are Integer 0, not
                        // Byte.
                        if (!cacheModemRecords.containsKey(device)) {
                            HashMap ports = new HashMap();
                            for (int port = 0; port < size; port++) {
                                ports.put(port, 0);
                            }
                            cacheModemRecords.put(device, ports);
                        } else {
                            UartUtils.logDebug("the device already has modem record");
                        }
                        if (!cacheFlowRecords.containsKey(device)) {
                            HashMap ports = new HashMap();
                            for (int port = 0; port < size; port++) {
                                ports.put(port, Boolean.FALSE);
                            }
                            cacheFlowRecords.put(device, ports);
                        } else {
                            UartUtils.logDebug("the device already has flow record");
                        }
                        // 4 MiB receive buffer per port
                        ChipInfo chipInfo2 = usbChipDevice.config;
                        for (int i6 = 0; i6 < chipInfo2.groups.size(); i6++) {
                            ByteBuffer allocate = ByteBuffer.allocate(4194304);
                            usbChipDevice.allBuffers.put(i6, allocate);
                        }
                        ChipInfo chipInfo3 = usbChipDevice.config;
                        // One lock object per port index, with the same keys as allBuffers; read
                        // waits on it for up to 200 ms when that port's buffer is empty.
                        while (i < chipInfo3.groups.size()) {
                            Integer valueOf = Integer.valueOf(i);
                            Object obj = new Object();
                            usbChipDevice.allBufferLocks.put(valueOf, obj);
                            i++;
                        }
                        // Core size is groups + 3, the number of tasks submitted below: reader,
                        // dispatcher, request sender and one writer per group. So each execute
                        // starts its own core thread instead of queueing. With 2 groups: core 5,
                        // max 6, five tasks. Work beyond the threads and the 8-slot queue goes to
                        // RejectLogger, and idle threads above core end after 5 s.
                        usbChipDevice.executor = new ThreadPoolExecutor(usbChipDevice.config.groups.size() + 3, usbChipDevice.config.groups.size() + 4, 5L, TimeUnit.SECONDS, new ArrayBlockingQueue(8), Executors.defaultThreadFactory(), new RejectLogger());
                        // The read thread shares receiveQueue with the dispatcher and
                        // requestPool with the request sender; these queues connect the three
                        // tasks.
                        usbChipDevice.usbReadThread = new UsbReadThread(usbChipDevice.config.chipType, usbChipDevice.connection, usbChipDevice.receiveQueue, usbChipDevice.requestPool, (ArrayList) usbChipDevice.config.groups);
                        usbChipDevice.executor.execute(usbChipDevice.usbReadThread);
                        // The dispatcher is given receiveQueue and packetHandler and is marked
                        // running before execute, so the pool thread sees those values when it
                        // starts.
                        PacketDispatchThread packetDispatchThread = new PacketDispatchThread();
                        packetDispatchThread.idleCount = 0;
                        packetDispatchThread.packetQueue = usbChipDevice.receiveQueue;
                        packetDispatchThread.owner = usbChipDevice.packetHandler;
                        packetDispatchThread.running = true;
                        usbChipDevice.dispatchThread = packetDispatchThread;
                        usbChipDevice.executor.execute(packetDispatchThread);
                        // Same setup for the request sender, which works on requestPool.
                        UsbRequestSender usbRequestSender = new UsbRequestSender();
                        usbRequestSender.idleCount = 0;
                        usbRequestSender.queue = usbChipDevice.requestPool;
                        usbRequestSender.running = true;
                        usbChipDevice.requestSender = usbRequestSender;
                        usbChipDevice.executor.execute(usbRequestSender);
                        // One writer task per endpoint group, stored under the group's index.
                        Iterator it2 = usbChipDevice.config.groups.iterator();
                        while (it2.hasNext()) {
                            EndpointGroup endpointGroup2 = (EndpointGroup) it2.next();
                            SerialWriteThread serialWriteThread = new SerialWriteThread(usbChipDevice.connection, endpointGroup2.bulkOutEndpoint);
                            usbChipDevice.executor.execute(serialWriteThread);
                            // Stored under the group's own index field rather than the iteration
                            // position, so lookups use the same port numbers as the ChipInfo
                            // groups.
                            usbChipDevice.serialWriteThreads.put(endpointGroup2.index, serialWriteThread);
                            UartUtils.logDebug("串口读取任务:" + endpointGroup2.index);
                        }
                        // Marked open and registered only after every task is running.
                        usbChipDevice.opened = true;
                        this.devices.put(usbDevice, usbChipDevice);
                        return;
                    }
                    usbChipDevice.connection.close();
                    throw new ChipException("init chip fail!");
                }
                usbChipDevice.connection.close();
                throw new ChipException("fail to get matched serial port!");
            }
            usbChipDevice.connection.close();
            throw new ChipException("the chip contains incorrect interface or endpoint");
        }
    }

    /**
     * Returns what has accumulated in port i's receive buffer since the last call, and each call
     * empties that buffer. Returns null when the buffer or lock for i is missing, when nothing
     * arrives within about 200 ms, or when the wait is interrupted. Throws ChipException for a
     * device that is not open.
     */
    public final byte[] read(UsbDevice usbDevice, int i) throws ChipException {
        UsbChipDevice usbChipDevice = (UsbChipDevice) this.devices.get(usbDevice);
        if (usbChipDevice == null) {
            throw new ChipException("this device isn't connected");
        }
        ByteBuffer byteBuffer = (ByteBuffer) usbChipDevice.allBuffers.get(i);
        if (byteBuffer == null) {
            UartUtils.logDebug("未找到对应的设备缓冲区");
            return null;
        }
        // Only an empty buffer waits: up to 200 ms on the port's lock, ending early on a notify on
        // that same object. An interrupt makes the call return null.
        if (byteBuffer.position() == 0) {
            Object obj = usbChipDevice.allBufferLocks.get(i);
            if (obj == null) {
                return null;
            }
            synchronized (obj) {
                try {
                    obj.wait(200L);
                } catch (InterruptedException unused) {
                    return null;
                }
            }
        }
        // Checked again after the wait; if the buffer is still empty, the call returns null.
        if (byteBuffer.position() != 0) {
            byte[] bArr;
            try {
                usbChipDevice.bufferLock.lock();
                // The copy happens under bufferLock, and the size is read again inside it. With
                // position 10: a 10-byte array is created, flip sets limit 10 and position 0, get
                // reads all 10 bytes, and compact leaves position 0 and limit at capacity, ready
                // for new data.
                bArr = new byte[byteBuffer.position()];
                ((Buffer) byteBuffer).flip();
                byteBuffer.get(bArr);
                byteBuffer.compact();
            } finally {
                usbChipDevice.bufferLock.unlock();
            }
            return bArr;
        }
        return null;
    }

    /**
     * Needs init. Does nothing if permission is already granted; otherwise asks the system, and
     * the PendingIntent broadcasts the permission action that statusReceiver is registered for.
     */
    public final void requestPermission(Context context, UsbDevice usbDevice) throws ConfigException {
        UsbManager usbManager = this.usbManager;
        if (usbManager == null) {
            throw new ConfigException("invoke method init() firstly in Application");
        } else if (!usbManager.hasPermission(usbDevice)) {
            // A fresh request code per call keeps PendingIntents for different requests from being
            // treated as the same one.
            int andIncrement = this.requestCode.getAndIncrement();
            Intent intent = new Intent("cn.wch.uartlib.permission");
            // setPackage makes the broadcast explicit to this app's package.
            intent.setPackage(context.getPackageName());
            // 33554432 is PendingIntent.FLAG_MUTABLE, required from API 31 on
            this.usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, andIncrement, intent, Build.VERSION.SDK_INT >= 31 ? 33554432 : 0));
        }
    }

    /**
     * Validated like setDtr, then delegates to the driver's openPort for this port; disconnect
     * calls it before startPort when resetting a port.
     */
    public final void stopPort(UsbDevice usbDevice, int portIndex) throws ChipException, ConfigException {
        UsbChipDevice usbChipDevice = (UsbChipDevice) this.devices.get(usbDevice);
        if (usbChipDevice == null) {
            throw new ConfigException("the usbDevice isn't connected");
        }
        int size = usbChipDevice.config.groups.size();
        if (portIndex < 0 || portIndex >= size) {
            throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", size));
        }
        usbChipDevice.driver.openPort(usbChipDevice.connection, usbChipDevice.device, portIndex);
    }

    /**
     * Validated like setDtr, then delegates to the driver's initChip for this port.
     */
    public final void startPort(UsbDevice usbDevice, int portIndex) throws ChipException, ConfigException {
        UsbChipDevice usbChipDevice = (UsbChipDevice) this.devices.get(usbDevice);
        if (usbChipDevice == null) {
            throw new ConfigException("the usbDevice isn't connected");
        }
        int size = usbChipDevice.config.groups.size();
        if (portIndex < 0 || portIndex >= size) {
            throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", size));
        }
        usbChipDevice.driver.initChip(usbChipDevice.connection, usbChipDevice.device, portIndex);
    }

    /**
     * Validated like setDtr; the parameters pass unchanged to the driver's setLineProperties,
     * whose result is returned.
     */
    public final boolean setPortParameters(UsbDevice usbDevice, int portIndex, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) throws ChipException, ConfigException {
        UsbChipDevice usbChipDevice = (UsbChipDevice) this.devices.get(usbDevice);
        if (usbChipDevice == null) {
            throw new ConfigException("the usbDevice isn't connected");
        }
        int size = usbChipDevice.config.groups.size();
        if (portIndex < 0 || portIndex >= size) {
            throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", size));
        }
        return usbChipDevice.driver.setLineProperties(usbChipDevice.connection, usbChipDevice.device, portIndex, baudRate, dataBits, stopBits, parity, flowControl);
    }

    /**
     * Validated like setDtr, plus a ChipException if the connection is null; otherwise passes data
     * and length to the driver's write and returns its result.
     */
    public final int write(UsbDevice usbDevice, int portIndex, byte[] data, int length) throws ChipException, ConfigException {
        UsbChipDevice usbChipDevice = (UsbChipDevice) this.devices.get(usbDevice);
        if (usbChipDevice == null) {
            throw new ConfigException("the usbDevice isn't connected");
        }
        int size = usbChipDevice.config.groups.size();
        if (portIndex < 0 || portIndex >= size) {
            throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", size));
        } else if (usbChipDevice.connection != null) {
            return usbChipDevice.driver.write(usbChipDevice.connection, portIndex, data, length);
        } else {
            throw new ChipException("the device isn't opened");
        }
    }
}
