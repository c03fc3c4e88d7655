/*
 * Each named call goes through HostActivity under Robolectric: DartSide issues calls and collects
 * events, while ChipBench attaches chip models and records what each port was sent. Every test
 * starts from a freshly set-up activity with a listening DartSide. end() stops reading, waits for
 * the read threads to exit, and tears the activity down unless a test already did. It then clears
 * the static manager instance, the detector cache and the state maps, so no device or record
 * carries into the next test. Helpers build argument objects, open devices through the permission
 * answer, and poll with await while pumping DartSide.
 */
package app.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.usb.chip.BaseChipDriver;
import ch34x.SerialMethodHandler;
import console.DartSide;
import error.ChipException;
import host.HostActivity;
import lorravo.UsbChipDevice;
import standin.ChipBench;
import standin.ChipModel;
import standin.SimChip;
import state.DeviceStateCache;
import state.DeviceStateStore;
import usbserial.detect.ChipDetector;

/** Each job through HostActivity's chain, on the chip stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SerialJobsTest {
    /**
     * Tests that destroy the activity themselves set this to null so that end() skips the second
     * teardown.
     */
    ActivityController<HostActivity> controller;
    /**
     * Replaced when a test recreates the activity, because events come from the current activity's
     * engine.
     */
    DartSide dart;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume before any call is made.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        dart = new DartSide(controller.get().engine);
        dart.listen();
    }

    @After
    public void end() {
        // Reading stops before teardown, and the wait below makes sure no ch34x.ReadLoop thread
        // outlives the test.
        dart.call("stopReading", null);
        await("read loop ends", () -> readLoops() == 0);
        if (controller != null) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        ChipBench.reset();
        // Cleared so the next test's getInstance does not reuse this test's manager and its open
        // devices.
        UsbSerialManager.instance = null;
        ChipDetector.cache.clear();
        DeviceStateStore.getInstance().modemRecords.clear();
        DeviceStateStore.getInstance().flowRecords.clear();
        DeviceStateCache.getInstance().modemRecords.clear();
        DeviceStateCache.getInstance().flowRecords.clear();
    }

    /**
     * Takes alternating key and value arguments. An odd count, a non-String key or a rejected put
     * is rethrown as IllegalArgumentException.
     */
    static JSONObject args(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
            return o;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject named(UsbDevice d, Object... kv) {
        // copyOf pads the array with two nulls, which are then filled with the deviceName pair.
        // Because it is put last, it wins over any deviceName the caller passed.
        Object[] all = Arrays.copyOf(kv, kv.length + 2);
        all[kv.length] = "deviceName";
        all[kv.length + 1] = d.getDeviceName();
        return args(all);
    }

    void await(String what, BooleanSupplier done) {
        // The condition is checked before the deadline, so an already-true condition returns at
        // once. Otherwise DartSide is pumped 10 ms per round for up to 3 seconds.
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            dart.pump(10);
        }
    }

    static long readLoops() {
        // Counts live threads whose stack holds any frame from ch34x.ReadLoop. Each thread counts
        // once, however many such frames it has.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals("ch34x.ReadLoop"))).count();
    }

    static UsbSerialManager manager() {
        return UsbSerialManager.getInstance();
    }

    static UsbChipDevice opened(UsbDevice d) {
        return (UsbChipDevice) manager().devices.get(d);
    }

    /** Opens through the permission dialog, as the app does. */
    JSONObject open(UsbDevice d) throws Exception {
        // The first openDevice reports opened false because permission is missing, and it issues
        // the request. answerPermission returns whether a request was pending, and the pump lets
        // the grant arrive before the second call opens the device.
        assertFalse(((JSONObject) dart.result("openDevice", named(d))).getBoolean("opened"));
        assertTrue("permission requested", ChipBench.answerPermission(true));
        dart.pump(10);
        return (JSONObject) dart.result("openDevice", named(d));
    }

    /** Line control, divisor, factor and modem bits port p was told, in hex. */
    static String rec(UsbDevice d, int p) {
        SimChip.Port r = ChipBench.chip(d).port(p);
        // Example: a port left at the defaults reads "C3 B2 2 0".
        return String.format("%X %X %X %X", r.lineControl, r.divisor, r.factor, r.modemBits);
    }

    static String fields(JSONObject o, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            // opt gives null for a missing key, which prints as "null", as in the chipType of a
            // device that has not been opened.
            sb.append(sb.length() == 0 ? "" : " ").append(o.opt(k));
        }
        return sb.toString();
    }

    String data(UsbDevice d, int port) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject e : dart.events("data")) {
            // Payloads are decoded and joined in event order, and only those for this device and
            // port are kept, so the result is the byte stream one port delivered.
            if (e.optString("deviceName").equals(d.getDeviceName()) && e.optInt("serialIndex") == port) {
                sb.append(new String(Base64.getDecoder().decode(e.optString("dataBase64")), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void isUsbHostSupported() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The answer follows the feature flag on each call, so a changed flag shows in the next
        // reply.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        assertEquals(true, dart.result("isUsbHostSupported", null));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        assertEquals(false, dart.result("isUsbHostSupported", null));
    }

    @Test
    public void enumDevicesListsKnownIdsWithTheirState() throws Exception {
        UsbDevice ch340 = ChipBench.attach(ChipModel.ch340());
        // The unknown model is attached but must not be listed, so only two entries are expected.
        ChipBench.attach(ChipModel.unknown());
        UsbDevice ch342 = ChipBench.attach(ChipModel.ch342f());
        String[] keys = {"vendorId", "productId", "chipType", "serialCount", "connected"};
        JSONArray list = (JSONArray) dart.result("enumDevices", null);
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++) {
            JSONObject o = list.getJSONObject(i);
            // The list order is not fixed, so each entry is matched by its deviceName. 6790 and
            // 21970 are 0x1A86 and 0x55D2. The CH342F has chipType null and serialCount 0 until it
            // is opened.
            assertEquals(o.get("deviceName").equals(ch340.getDeviceName()) ? "6790 29987 CH340/CH341 0 false"
                    : "6790 21970 null 0 false", fields(o, keys));
        }
        open(ch342);
        list = (JSONArray) dart.result("enumDevices", null);
        JSONObject o = list.getJSONObject(0).get("deviceName").equals(ch342.getDeviceName())
                ? list.getJSONObject(0) : list.getJSONObject(1);
        assertEquals("6790 21970 CH342F 2 true", fields(o, keys));
    }

    @Test
    public void requestPermissionIssuesTheRequestAndReportsTheAnswer() throws Exception {
        // A missing deviceName is rejected before any lookup; a name no attached device has gives
        // NOT_FOUND.
        assertEquals("INVALID_ARGUMENT", dart.errorCode("requestPermission", args()));
        assertEquals("NOT_FOUND", dart.errorCode("requestPermission", args("deviceName", "/dev/bus/usb/009/009")));
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        for (boolean allow : new boolean[] {false, true}) {
            // true only means the request went out. The answer arrives later as a permission
            // event, one after the denial and a second after the grant.
            assertEquals(true, dart.result("requestPermission", named(d)));
            assertTrue("request went out", ChipBench.answerPermission(allow));
            await("permission event", () -> dart.events("permission").size() == (allow ? 2 : 1));
        }
        assertEquals(d.getDeviceName() + " false", fields(dart.events("permission").get(0), "deviceName", "granted"));
        assertEquals(d.getDeviceName() + " true", fields(dart.events("permission").get(1), "deviceName", "granted"));
    }

    @Test
    public void openDeviceProbesMakesTheFamilyDriverAndConfiguresEveryPort() throws Exception {
        // Each model pairs with the expected entry at the same index, and both the reply fields
        // and the driver class chosen for the chip family are checked.
        ChipModel[] models = {ChipModel.ch340(), ChipModel.ch9143(), ChipModel.ch9114l(), ChipModel.ch346c(2)};
        String[] expected = {"true 1 CH340/CH341 GenericChipDriver", "true 1 CH9143 GenericChipDriver",
            "true 4 CHIP_CH9114L ChipDriver", "true 2 CHIP_CH346C_M2 ChipDriver"};
        UsbDevice d = null;
        for (int i = 0; i < models.length; i++) {
            d = ChipBench.attach(models[i]);
            JSONObject reply = open(d);
            UsbChipDevice dev = opened(d);
            int ports = reply.getInt("serialCount");
            assertEquals(expected[i], fields(reply, "opened", "serialCount", "chipType") + " "
                    + dev.driver.getClass().getSimpleName());
            for (int p = 0; p < ports; p++) {
                // Opening configures every port to the same record that defaults give later, 9600
                // 8N1 with no flow.
                assertEquals(models[i].name() + " port " + p, "C3 B2 2 0", rec(d, p));
            }
            // Pool size is ports plus 3, so the 4-port CH9114L gives 7 threads.
            assertEquals("read, dispatch, sender and a writer per port", ports + 3, dev.executor.getPoolSize());
        }
        UsbChipDevice first = opened(d);
        // Without serialIndex the call goes to port 0, which then records 115200, so a
        // reconfiguring reopen would be visible.
        dart.result("setSerialParameter", named(d, "baud", 115200));
        assertEquals("true 2", fields((JSONObject) dart.result("openDevice", named(d)), "opened", "serialCount"));
        // A second openDevice on an open device replies from the existing UsbChipDevice instead of
        // building a new one.
        assertSame(first, opened(d));
        assertEquals("not reconfigured", "C3 CC 3 0", rec(d, 0));
        // The product id and first probe reply are known, but the second probe reply is null, so
        // the chip type cannot be settled.
        UsbDevice untyped = ChipBench.attach(new ChipModel("untyped", 0x1A86, 0x55D3, new byte[] {0x41, 0x77},
                null, 1, ChipModel.Layout.SINGLE, new int[0], 1, 32));
        // The first call only issues the permission request; the error comes from the call after
        // the grant.
        dart.result("openDevice", named(untyped));
        assertTrue(ChipBench.answerPermission(true));
        assertEquals("CH34X_ERROR", dart.errorCode("openDevice", named(untyped)));
        assertEquals("a failed open closes its connection", 0, ChipBench.chip(untyped).connections());
    }

    @Test
    public void setSerialParameterSendsLineControlDivisorAndReconfiguresTheClock() throws Exception {
        UsbDevice d = ChipBench.attach(ChipModel.ch9114l());
        open(d);
        // 7 data bits, 2 stop bits, parity 2 and flow give line control DE. Flow shows as modem
        // bits C0.
        assertEquals(true, dart.result("setSerialParameter", named(d, "serialIndex", 1, "baud", 115200,
                "data", 7, "stop", 2, "parity", 2, "flow", true)));
        assertEquals("DE CC 3 C0", rec(d, 1));
        assertEquals(true, dart.result("setSerialParameter", named(d, "serialIndex", 1)));
        // With only serialIndex given, every other setting falls back to its default.
        assertEquals("defaults 9600 8N1, no flow", "C3 B2 2 0", rec(d, 1));
        SimChip chip = ChipBench.chip(d);
        assertEquals(120_000_000, chip.clock());
        assertEquals(true, dart.result("setSerialParameter", named(d, "serialIndex", 3, "baud", 4_000_000)));
        // 4,000,000 / 200 = 20000 = 0x4E20, stored as divisor 0x20 and factor 0x4E. Reaching it
        // took two clock reconfigurations, leaving the chip at 96 MHz.
        assertEquals("C3 20 4E 0", rec(d, 3));
        assertEquals(2, chip.port(3).reconfigs);
        assertEquals(96_000_000, chip.clock());
        // The CH9114L has ports 0 to 3, so index 4 is an error.
        assertEquals("CH34X_ERROR", dart.errorCode("setSerialParameter", named(d, "serialIndex", 4)));
    }

    @Test
    public void enableSerialRepliesAsTheDriversSetDtr() throws Exception {
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        open(d);
        String before = rec(d, 1);
        // The reply is true even though the port's record stays unchanged.
        assertEquals(true, dart.result("enableSerial", named(d, "serialIndex", 1, "enable", false)));
        assertEquals("the driver's setDtr sends nothing", before, rec(d, 1));
    }

    @Test
    public void writeDataSendsOnThePortsBulkOut() throws Exception {
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        open(d);
        // The reply is the number of bytes written, and they go only to port 1's output.
        assertEquals(5, dart.result("writeData", named(d, "serialIndex", 1, "dataBase64", "aGVsbG8=")));
        assertEquals(5, ChipBench.chip(d).port(1).written);
        assertEquals(0, ChipBench.chip(d).port(0).written);
        // A one-element holder lets the lambda hand the read result out. read gives null until the
        // looped-back bytes arrive, so the read is polled.
        byte[][] back = new byte[1][];
        await("loopback", () -> {
            try {
                return (back[0] = manager().read(d, 1)) != null;
            } catch (ChipException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("hello", new String(back[0], StandardCharsets.UTF_8));
        // With serialIndex missing, the call fails in the device layer. With dataBase64 missing,
        // it is rejected as an argument error.
        assertEquals("CH34X_ERROR", dart.errorCode("writeData", named(d, "dataBase64", "a")));
        assertEquals("INVALID_ARGUMENT", dart.errorCode("writeData", named(d)));
    }

    @Test
    public void readingSendsDataEventsPerPortInOrderUntilStopped() throws Exception {
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        open(d);
        SimChip chip = ChipBench.chip(d);
        assertEquals(true, dart.result("startReading", null));
        await("read loop runs", () -> readLoops() == 1);
        // A second startReading still replies true but must not start another read thread.
        assertEquals(true, dart.result("startReading", null));
        dart.pump(50);
        assertEquals("one read thread", 1, readLoops());
        chip.sendFromFarEnd(0, bytes("ab"));
        chip.sendFromFarEnd(1, bytes("xy"));
        chip.sendFromFarEnd(0, bytes("cd"));
        // Chunks for port 0 arrive in send order and are kept apart from port 1's chunk.
        await("data events", () -> data(d, 0).equals("abcd") && data(d, 1).equals("xy"));
        assertEquals(true, dart.result("stopReading", null));
        await("read loop ends", () -> readLoops() == 0);
        // Bytes sent after the loop has ended must produce no data event.
        chip.sendFromFarEnd(0, bytes("zz"));
        dart.pump(300);
        assertEquals("abcd", data(d, 0));
    }

    @Test
    public void disconnectResetsChangedPortsDropsRecordsAndCloses() throws Exception {
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        open(d);
        dart.result("setSerialParameter", named(d, "serialIndex", 1, "baud", 19200, "flow", true));
        // 19200 with flow gives divisor D9, factor 2 and modem bits C0 on port 1.
        assertEquals("C3 D9 2 C0", rec(d, 1));
        UsbChipDevice dev = opened(d);
        assertEquals(true, dart.result("disconnect", named(d)));
        // Only the port whose settings changed is reset, to 115200 with flow off.
        assertEquals("reset to 115200, flow off", "C3 CC 3 0", rec(d, 1));
        assertEquals("state 0: untouched", "C3 B2 2 0", rec(d, 0));
        assertFalse(DeviceStateStore.getInstance().modemRecords.containsKey(d));
        assertFalse(DeviceStateStore.getInstance().flowRecords.containsKey(d));
        assertFalse(DeviceStateCache.getInstance().modemRecords.containsKey(d));
        // controlTransfer returns -1 on the closed connection, which shows disconnect closed it.
        assertEquals("connection closed", -1, dev.connection.controlTransfer(0x40, 0xA4, 0, 0, null, 0, 100));
        assertFalse(((JSONObject) ((JSONArray) dart.result("enumDevices", null)).get(0)).getBoolean("connected"));
        // Disconnecting a name that no attached device has still replies true.
        assertEquals(true, dart.result("disconnect", args("deviceName", "/dev/bus/usb/009/009")));
    }

    @Test
    public void attachAndDetachBroadcastsBecomeEvents() throws Exception {
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        // The unknown model's attach must not raise an event, which the final count of 1 checks.
        ChipBench.attach(ChipModel.unknown());
        await("attach event", () -> dart.events("attach").size() == 1);
        assertEquals(d.getDeviceName() + " 6790 21970",
                fields(dart.events("attach").get(0), "deviceName", "vendorId", "productId"));
        open(d);
        UsbChipDevice dev = opened(d);
        // The SerialMethodHandler held by lifecycleObserver keeps its own set of opened devices,
        // and detach must clear it as well.
        Set<?> openedDevices = (Set<?>) ((SerialMethodHandler) manager().lifecycleObserver.value).openedDevices;
        assertTrue(openedDevices.contains(d));
        ChipBench.detach(d);
        await("detach event", () -> dart.events("detach").size() == 1);
        assertEquals(d.getDeviceName(), dart.events("detach").get(0).optString("deviceName"));
        assertFalse(manager().devices.containsKey(d));
        assertFalse(openedDevices.contains(d));
        // After the detach the device is gone from the manager, the handler's set and its own
        // opened flag.
        assertFalse(dev.opened);
        assertEquals("attach events for known ids only", 1, dart.events("attach").size());
    }

    @Test
    public void modemLinesReachTheStateCacheOncePerChange() throws Exception {
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        open(d);
        Map<Integer, Integer> lines = DeviceStateCache.getInstance().modemRecords.get(d);
        // Line bits set on the far end of port 1 are recorded under port 1 in the cache map for
        // this device.
        ChipBench.chip(d).setModemLines(1, 9);
        await("DCD+CTS recorded", () -> Integer.valueOf(9).equals(lines.get(1)));
        ChipBench.chip(d).setModemLines(1, 6);
        await("DTR+RI recorded", () -> Integer.valueOf(6).equals(lines.get(1)));
        assertEquals(Integer.valueOf(0), lines.get(0));
        UsbChipDevice dev = opened(d);
        BaseChipDriver driver = dev.driver;
        // -1 is a marker: if it is still there after the next packet, the packet was not recorded.
        lines.put(1, -1);
        // The fourth byte carries the complement of the line bits, so ~6 repeats the 6 already
        // recorded and is dropped. The repeat check does not use the map, as the marker shows.
        driver.handleStatus(dev.connection, 1, new byte[] {8, 0, 0, (byte) ~6}, 4);
        assertEquals("a repeat is not recorded", Integer.valueOf(-1), lines.get(1));
        // ~3 is a change, so 3 replaces the marker.
        driver.handleStatus(dev.connection, 1, new byte[] {8, 0, 0, (byte) ~3}, 4);
        assertEquals(Integer.valueOf(3), lines.get(1));
    }

    @Test
    public void closeDisconnectsEveryDeviceAndUnregistersOnce() throws Exception {
        UsbDevice a = ChipBench.attach(ChipModel.ch342f());
        UsbDevice b = ChipBench.attach(ChipModel.ch340());
        open(a);
        open(b);
        UsbSerialManager manager = manager();
        // Destroying the activity alone must disconnect both devices and unregister the status
        // receiver.
        controller.get().finish();
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(manager.devices.isEmpty());
        assertFalse(manager.receiverRegistered);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver == manager.statusReceiver));
        // A later close after the teardown must not fail, since the receiver is already
        // unregistered.
        manager.close(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aTurnOfThePhoneKeepsDevicesOpenAndEventsFlowing() throws Exception {
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        open(d);
        dart.result("startReading", null);
        // A changed orientation makes the controller recreate the activity, so a new instance is
        // expected.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        HostActivity before = controller.get();
        controller.configurationChange(turned);
        assertNotSame("recreated", before, controller.get());
        // Collects exactly what the far end sends, starting with a chunk sent before the new
        // DartSide listens. The final compare therefore shows nothing was lost across the
        // recreation.
        StringBuilder sent = new StringBuilder("early;");
        ChipBench.chip(d).sendFromFarEnd(0, bytes("early;"));
        // Events now come from the recreated activity's engine, so a new DartSide listens there.
        dart = new DartSide(controller.get().engine);
        dart.listen();
        UsbDevice ch340 = ChipBench.attach(ChipModel.ch340());
        await("attach event after the turn", () -> dart.events("attach").size() == 1);
        assertEquals(ch340.getDeviceName(), dart.events("attach").get(0).optString("deviceName"));
        assertTrue("still open", opened(d).opened);
        // The device stayed open, so openDevice replies opened true with no new permission
        // request.
        assertTrue(((JSONObject) dart.result("openDevice", named(d))).getBoolean("opened"));
        dart.result("startReading", null);
        // Twenty small chunks sent with pumps in between check that reading keeps going in order
        // after the recreation.
        for (int i = 0; i < 20; i++) {
            sent.append("m").append(i).append(';');
            ChipBench.chip(d).sendFromFarEnd(0, bytes("m" + i + ";"));
            dart.pump(20);
        }
        await("every byte read by the new plug-in", () -> data(d, 0).equals(sent.toString()));
    }

    @Test
    public void noReadRunsAfterTheDestroy() throws Exception {
        UsbDevice d = ChipBench.attach(ChipModel.ch340());
        open(d);
        dart.result("startReading", null);
        await("read loop runs", () -> readLoops() == 1);
        // Destroyed without finish(), while the read loop is running.
        controller.pause().stop().destroy();
        controller = null;
        ByteBuffer buffer = (ByteBuffer) opened(d).allBuffers.get(0);
        ChipBench.chip(d).sendFromFarEnd(0, bytes("late"));
        // Bytes still reach the port buffer after the destroy; position 4 is the length of "late".
        await("bytes buffered", () -> buffer.position() == 4);
        // The pause gives a read time to drain the buffer; the unchanged position shows that none
        // did.
        Thread.sleep(250);
        assertEquals("left for the next plug-in", 4, buffer.position());
        // controller is null, so end() skips the teardown and the manager is closed here.
        manager().close(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aLaunchAfterLeavingGetsUsbEvents() throws Exception {
        controller.get().finish();
        controller.pause().stop().destroy();
        // A second activity is built after the first was finished and destroyed, and it must get
        // USB events of its own.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        dart = new DartSide(controller.get().engine);
        dart.listen();
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        await("attach event after launching again", () -> dart.events("attach").size() == 1);
        assertEquals(d.getDeviceName(), dart.events("attach").get(0).optString("deviceName"));
    }

    @Test
    public void cancelEndsEventDelivery() throws Exception {
        // After cancel, the attach below must raise no event, even once listening resumes.
        dart.cancel();
        ChipBench.attach(ChipModel.ch342f());
        dart.pump(200);
        dart.listen();
        UsbDevice later = ChipBench.attach(ChipModel.ch340());
        await("attach event after listening again", () -> dart.events("attach").size() == 1);
        dart.pump(100);
        // The extra pump leaves time for a late event from the attach made while cancelled.
        assertEquals("none for the attach while cancelled", 1, dart.events("attach").size());
        assertEquals(later.getDeviceName(), dart.events("attach").get(0).optString("deviceName"));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // An unknown method name gets a null reply.
        assertNull(dart.call("nosuchMethod", args()));
    }

    // The rules under the jobs that need the whole chain.

    @Test
    public void readDrainsAllBufferedBytesAtOnce() throws Exception {
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        open(d);
        ByteBuffer buffer = (ByteBuffer) opened(d).allBuffers.get(0);
        ChipBench.chip(d).sendFromFarEnd(0, bytes("ab"));
        ChipBench.chip(d).sendFromFarEnd(0, bytes("cd"));
        await("both chunks buffered", () -> buffer.position() == 4);
        // One read returns every buffered byte from both chunks and resets the buffer position to
        // 0.
        assertEquals("abcd", new String(manager().read(d, 0), StandardCharsets.UTF_8));
        assertEquals(0, buffer.position());
        assertNull("empty after the wait", manager().read(d, 0));
        // A port with no buffer gives null rather than an error.
        assertNull("no buffer for the port", manager().read(d, 5));
        UsbDevice closed = ChipBench.attach(ChipModel.ch340());
        // The CH340 is attached but never opened, so reading from it throws ChipException.
        assertThrows(ChipException.class, () -> manager().read(closed, 0));
    }

    @Test
    public void callsBeforeInitFail() throws Exception {
        UsbSerialManager running = UsbSerialManager.instance;
        // With no manager instance, the reply is a JSON array whose first two items are the error
        // code and message.
        UsbSerialManager.instance = null;
        JSONArray reply = new JSONArray(dart.call("enumDevices", null));
        assertEquals("CH34X_ERROR invoke method init() firstly in Application",
                reply.getString(0) + " " + reply.getString(1));
        // Restored so that end()'s stopReading call reaches the running manager.
        UsbSerialManager.instance = running;
    }

    @Test
    public void disconnectEndsTheDevicesThreads() throws Exception {
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        open(d);
        UsbChipDevice dev = opened(d);
        dart.result("disconnect", named(d));
        // Disconnect must also end every thread in the device's pool.
        await("pool threads end", () -> dev.executor.getPoolSize() == 0);
    }
}
