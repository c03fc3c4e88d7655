/*
 * Calls the lower layers directly, with no activity: chip detection, line settings, modem control,
 * endpoint grouping, status decoding and buffering. Connections are opened straight from
 * UsbManager after permission is granted in code. end() drains the main looper and clears the
 * bench, the manager instance, the detector cache and the state maps. Most tests compare compact
 * hex strings of what a port was sent with a table of expected values matched by index.
 */
package app.usb;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.uart.UartUtils;
import app.usb.chip.ChipDriver;
import ch34x.ChipInfo;
import chip.ChipType;
import lorravo.UsbChipDevice;
import plugin.PluginContext;
import port.EndpointGroup;
import standin.ChipBench;
import standin.ChipModel;
import standin.SimChip;
import state.DeviceStateCache;
import state.DeviceStateStore;
import usbserial.detect.ChipDetector;

/** The rules the serial jobs rest on: probing, line settings, modem control, layouts, status, buffers. */
@RunWith(RobolectricTestRunner.class)
public class SerialRulesTest {
    @After
    public void end() {
        // Pending main-looper work runs before the reset, so it cannot act on cleared state.
        ShadowLooper.idleMainLooper();
        ChipBench.reset();
        UsbSerialManager.instance = null;
        ChipDetector.cache.clear();
        DeviceStateCache.getInstance().modemRecords.clear();
        DeviceStateStore.getInstance().modemRecords.clear();
        DeviceStateStore.getInstance().flowRecords.clear();
    }

    static UsbDeviceConnection connect(UsbDevice d) {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Granting first lets openDevice return a connection without a dialog.
        usb.grantPermission(d);
        return usb.openDevice(d);
    }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            // Only the low 8 bits are kept, so 0xE0 and complements such as ~9 fit in one byte.
            r[i] = (byte) v[i];
        }
        return r;
    }

    /** A chip with known ids whose probe registers hold these bytes. */
    static ChipModel probe(int pid, byte[] version, byte[] version2) {
        // Vendor 0x1A86, one port, a single-interface layout, and the given product id and probe
        // replies.
        return new ChipModel("probe", 0x1A86, pid, version, version2, 1, ChipModel.Layout.SINGLE,
                new int[0], 1, 32);
    }

    static String detect(ChipModel m) {
        UsbDevice d = ChipBench.attach(m);
        ChipType t = ChipDetector.detectChip(connect(d), d);
        // " cached" is added when detection stored the device in ChipDetector.cache.
        return t + (ChipDetector.cache.containsKey(d) ? " cached" : "");
    }

    static ChipInfo info(UsbDevice d, ChipType t) {
        // chipType is set only on a non-null result, and empty modem and flow maps are seeded so
        // that lookups by d find an entry.
        ChipInfo info = UartUtils.buildChannels(d, t);
        if (info != null) {
            info.chipType = t;
        }
        DeviceStateStore.getInstance().modemRecords.put(d, new HashMap<>());
        DeviceStateStore.getInstance().flowRecords.put(d, new HashMap<>());
        return info;
    }

    @Test
    public void chipDetectorDecodesProbeReplies() {
        // Each model is checked against the expected entry at the same index.
        ChipModel[] models = {ChipModel.ch340(), ChipModel.ch9143(), ChipModel.ch342f(),
            probe(0x55D3, b(0x3F, 0x48), null), probe(0x55D3, b(0x41, 0xC0), null),
            probe(0x55D3, b(0x41, 0x77), null),
            probe(0x55D3, b(0x41, 0x09), b(0xE0, 0x6B, 0x48)), probe(0x55D3, b(0x41, 0x09), b(0x48, 0x94, 0x0C)),
            probe(0x55D3, b(0x41, 0x08), b(0xA0, 0xC0, 0)), probe(0x55D3, b(0x41, 0x08), b(0xE0, 0xB7, 0x40)),
            probe(0x55D3, b(0x41, 0x08), b(0xA0, 0xC0)), probe(0x55D3, b(0x41, 0x08), null),
            ChipModel.ch9114l(), ChipModel.ch346c(1), probe(0x55E9, b(0x41, 0xC1, 0x50, 0, 0), null),
            probe(0x55D3, b(0x41, 0xC1, 0x50, 0, 0), null), probe(0x55D3, b(0x41, 0, 0x40, 0, 0), null),
            probe(0x55D3, b(0x41, 0, 0x31, 0, 0), null), probe(0x55D3, b(0x41, 0, 0x31), null),
            probe(0x55D3, b(0x41, 0, 0x2A), null), ChipModel.unknown()};
        // A null result is never cached, and the plain CH340 result is not cached either. The same
        // replies under product id 0x55E9 and 0x55D3 decode differently, and the two-byte second
        // reply that follows 0x41 0x08 gives null where the three-byte form is recognised.
        String[] expected = {"CHIP_CH341", "CHIP_CH9143 cached", "CHIP_CH342F cached",
            "CHIP_CH341 cached", "CHIP_CH344L cached", "null",
            "CHIP_CH9102X cached", "CHIP_CH9101N cached",
            "CHIP_CH343GP cached", "CHIP_CH9102F cached",
            "null", "null",
            "CHIP_CH9114L cached", "CHIP_CH346C_M1 cached", "CHIP_CH9111L_MODE0 cached",
            "null", "CHIP_CH9104L cached",
            "CHIP_CH344L cached", "CHIP_CH9101UH cached",
            "CHIP_CH343J cached", "null"};
        for (int i = 0; i < models.length; i++) {
            assertEquals("model " + i, expected[i], detect(models[i]));
        }
    }

    /** "lcr divisor factor" that port p was sent, or "fail". */
    static String set(UsbDeviceConnection c, ChipInfo info, int p, int baud, int data, int stop, int parity) {
        // setSerialParams is called with flow off; a false return becomes "fail".
        if (!UartUtils.setSerialParams(c, info.device, p, baud, data, stop, parity, false, info)) {
            return "fail";
        }
        SimChip.Port r = ChipBench.chip(info.device).port(p);
        return String.format("%X %X %X", r.lineControl, r.divisor, r.factor);
    }

    @Test
    public void setSerialParamsDividesAFixedClockPerBand() {
        UsbDevice d = ChipBench.attach(ChipModel.ch342f());
        UsbDeviceConnection c = connect(d);
        ChipInfo info = info(d, ChipType.CHIP_CH342F);
        // Each row is baud, data bits, stop bits and parity, all on port 0.
        int[][] cases = {{9600, 8, 1, 0}, {921600, 8, 1, 0}, {115200, 8, 1, 0}, {4800, 8, 1, 0},
            {1200, 8, 1, 0}, {2000, 8, 1, 0}, {300, 8, 1, 0}, {7_000_000, 8, 1, 0},
            {9600, 7, 2, 2}, {9600, 5, 1, 4}, {9600, 6, 1, 1}, {9600, 7, 1, 3}, {9600, 9, 1, 5}};
        // The band factor falls as baud falls: 921600 gives 7, 115200 gives 3, 9600 gives 2, 1200
        // gives 1 and 300 gives 0. 7,000,000 fits no band. The 9-data-bit, parity-5 row sends C3,
        // the same byte as 8N1.
        String[] expected = {"C3 B2 2", "C3 F3 7", "C3 CC 3", "C3 64 2",
            "C3 B2 1", "C3 D1 1", "C3 D9 0", "fail",
            "DE B2 2", "F8 B2 2", "C9 B2 2", "EA B2 2", "C3 B2 2"};
        for (int i = 0; i < cases.length; i++) {
            int[] k = cases[i];
            assertEquals(Arrays.toString(k), expected[i], set(c, info, 0, k[0], k[1], k[2], k[3]));
        }
        // The CH342F has ports 0 and 1 only.
        assertEquals("no port 2", "fail", set(c, info, 2, 9600, 8, 1, 0));
        // 256 - 179 = 77 = 0x4D, the divisor byte expected for 33600.
        assertEquals("33600 rounds up to 179 (nearer than 178); 11719/45 = 260 does not fit a byte",
                "C3 4D 3, fail", set(c, info, 0, 33600, 8, 1, 0) + ", " + set(c, info, 0, 45, 8, 1, 0));
    }

    @Test
    public void setSerialParamsDirectFastAndClockPaths() {
        UsbDevice d = ChipBench.attach(ChipModel.ch346c(2));
        UsbDeviceConnection c = connect(d);
        ChipInfo info = info(d, ChipType.CHIP_CH346C_M2);
        SimChip chip = ChipBench.chip(d);
        assertEquals("fixed clock below 358400", "C3 EF 3", set(c, info, 0, 358_399, 8, 1, 0));
        // 358,400 / 200 = 1792 = 0x0700, stored as divisor 0 and factor 7.
        assertEquals("direct: baud / 200", "C3 0 7", set(c, info, 0, 358_400, 8, 1, 0));
        // 1,000,000 / 200 = 5000 = 0x1388.
        assertEquals("C3 88 13", set(c, info, 1, 1_000_000, 8, 1, 0));
        // 15 MHz gives 15 - 13 = 2 in the divisor and FF in the factor.
        assertEquals("fast: MHz - 13", "C3 2 FF", set(c, info, 1, 15_000_000, 8, 1, 0));
        // None of the settings so far needed a clock change.
        assertEquals(0, chip.port(1).reconfigs);
        // The failed attempt still made two reconfigurations and leaves the clock at 96 MHz.
        assertEquals("neither 120 nor 96 MHz makes it", "fail", set(c, info, 1, 7_000_000, 8, 1, 0));
        assertEquals(2, chip.port(1).reconfigs);
        assertEquals(96_000_000, chip.clock());
        // 3,000,000 / 200 = 15000 = 0x3A98 works at the current clock, so the reconfiguration
        // count stays at 2.
        assertEquals("C3 98 3A", set(c, info, 1, 3_000_000, 8, 1, 0));
        assertEquals(2, chip.port(1).reconfigs);
        // CH9114L settings are applied to a CH342F chip, whose clock query fails, so even 9600
        // fails.
        UsbDevice noClock = ChipBench.attach(ChipModel.ch342f());
        assertEquals("clock query fails", "fail", set(connect(noClock), info(noClock, ChipType.CHIP_CH9114L),
                0, 9600, 8, 1, 0));
    }

    @Test
    public void sendModemControlPicksTheRequestPerPort() {
        UsbDevice d = ChipBench.attach(ChipModel.ch9114l());
        UsbDeviceConnection c = connect(d);
        for (int p = 0; p < 4; p++) {
            // 0 means the transfer went through. Each port gets a distinct value, so a request
            // sent to the wrong port would show in the loop below.
            assertEquals(0, UartUtils.sendModemControl(c, p, 0x10 + p));
        }
        for (int p = 0; p < 4; p++) {
            assertEquals("port " + p, 0x10 + p, ChipBench.chip(d).port(p).modemBits);
        }
        // Port 4 is beyond the four ports, so the call returns -1.
        assertEquals(-1, UartUtils.sendModemControl(c, 4, 0xFF));
    }

    static String layout(ChipInfo info) {
        if (info == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : info.groups) {
            EndpointGroup g = (EndpointGroup) o;
            UsbEndpoint irq = g.interruptEndpoint;
            // Each group prints as index:interrupt/bulk-in/bulk-out@interrupt interface/bulk
            // interface. A missing interrupt endpoint prints 00 and a missing interrupt interface
            // prints -1.
            sb.append(String.format("%d:%02X/%02X/%02X@%d/%d ", g.index, irq == null ? 0 : irq.getAddress(),
                    g.bulkInEndpoint.getAddress(), g.bulkOutEndpoint.getAddress(),
                    g.interruptInterface == null ? -1 : g.interruptInterface.getId(), g.bulkInterface.getId()));
        }
        return sb.toString().trim();
    }

    @Test
    public void buildChannelsPerLayoutAndRejections() {
        UsbDevice single = ChipBench.attach(ChipModel.ch340());
        UsbDevice paired = ChipBench.attach(ChipModel.ch342f());
        UsbDevice numbered = ChipBench.attach(ChipModel.ch346c(2));
        // A single-interface chip shares interface 0 for interrupt and bulk.
        assertEquals("0:81/82/02@0/0", layout(UartUtils.buildChannels(single, ChipType.CHIP_CH341)));
        // Paired layouts put each port's interrupt and bulk on separate interfaces, and two chip
        // types give the same grouping here.
        assertEquals("0:81/82/02@0/1 1:83/84/04@2/3", layout(UartUtils.buildChannels(paired, ChipType.CHIP_CH342F)));
        assertEquals("0:81/82/02@0/1 1:83/84/04@2/3", layout(UartUtils.buildChannels(paired, ChipType.CHIP_CH347TF)));
        assertEquals("0:81/82/02@0/0 1:83/84/04@1/1",
                layout(UartUtils.buildChannels(numbered, ChipType.CHIP_CH346C_M2)));
        assertEquals("0:81/82/02@0/0", layout(UartUtils.buildChannels(numbered, ChipType.CHIP_CH346C_M0)));
        // Each mismatch between a chip type and the attached layout gives null rather than a
        // partial layout.
        assertEquals("odd interface count", "null", layout(UartUtils.buildChannels(single, ChipType.CHIP_CH342F)));
        assertEquals("interface 0 has no bulk", "null", layout(UartUtils.buildChannels(paired, ChipType.CHIP_CH341)));
        assertEquals("no endpoints 3/4", "null", layout(UartUtils.buildChannels(single, ChipType.CHIP_CH346C_M2)));
    }

    /** Which of packets A {8,0,..}, B {0,8,..}, C {5,8,..} each variant 0-9 reports, space-separated. */
    static String statusBytes(ChipInfo info) {
        byte[][] packets = {b(8, 0, 0, 6), b(0, 8, 0, 6), b(5, 8, 0, 6)};
        StringBuilder sb = new StringBuilder();
        for (int variant = 0; variant < 10; variant++) {
            sb.append(variant == 0 ? "" : " ");
            for (int i = 0; i < packets.length; i++) {
                // A new driver is made for each packet, so one packet's status cannot count as a
                // repeat of the previous one.
                ChipDriver driver = new ChipDriver(variant);
                driver.transferStatus = new HashMap<>();
                driver.setConfig(new PluginContext(0));
                driver.setChipInfo(info);
                // Only whether an entry for port 0 was stored is read back.
                driver.handleStatus(null, 0, packets[i], 4);
                sb.append(driver.transferStatus.containsKey(0) ? "ABC".charAt(i) : "");
            }
        }
        return sb.toString();
    }

    @Test
    public void chipDriverFindsTheStatusByteAndDropsRepeats() {
        UsbDevice plain = ChipBench.attach(ChipModel.ch340());
        ChipInfo info = info(plain, ChipType.CHIP_CH341);
        // With the CH341 info, variants 0, 4, 8 and 9 report B and C and the rest report A.
        assertEquals("BC A A A BC A A A BC BC", statusBytes(info));
        UsbDevice ch344 = ChipBench.attach(ChipModel.ch342f());
        // The cached CH344L type shifts most variants to report B, although the info says CH342F.
        ChipDetector.cache.put(ch344, ChipType.CHIP_CH344L);
        assertEquals("BC B B BC BC B B B BC BC", statusBytes(info(ch344, ChipType.CHIP_CH342F)));

        HashMap<Integer, Integer> lines = new HashMap<>();
        DeviceStateCache.getInstance().modemRecords.put(plain, lines);
        // Status is recorded into the cache map for plain because the UsbChipDevice in the config
        // wraps that device.
        ChipDriver driver = (ChipDriver) UartUtils.createSerialPort(ChipType.CHIP_CH342F);
        driver.setChipInfo(info);
        driver.setConfig(new PluginContext(7, new UsbChipDevice(null, plain)));
        // A length of 3 is too short, so nothing is recorded.
        driver.handleStatus(null, 0, b(8, 0, 0, ~9), 3);
        assertNull("fewer than 4 bytes", lines.get(0));
        // The fourth byte is the complement of the line bits: ~9 is recorded as 9.
        driver.handleStatus(null, 0, b(8, 0, 0, ~9), 4);
        assertEquals(Integer.valueOf(9), lines.get(0));
        // -1 marks the entry so that the repeat below can be seen to leave it alone.
        lines.put(0, -1);
        driver.handleStatus(null, 0, b(8, 0, 0, ~9), 4);
        assertEquals("repeat dropped", Integer.valueOf(-1), lines.get(0));
        // Repeats are tracked per port, so the same bits on port 1 are new there.
        driver.handleStatus(null, 1, b(8, 0, 0, ~9), 4);
        assertEquals("per port", Integer.valueOf(9), lines.get(1));
        // After 5 is seen, 9 is a change again and overwrites the marker.
        driver.handleStatus(null, 0, b(8, 0, 0, ~5), 4);
        driver.handleStatus(null, 0, b(8, 0, 0, ~9), 4);
        assertEquals("a change back counts", Integer.valueOf(9), lines.get(0));
    }

    @Test
    public void appendToBufferClearsAFullBufferAndTruncates() {
        UsbChipDevice dev = new UsbChipDevice(null, null);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        dev.allBuffers.put(0, buffer);
        dev.allBufferLocks.put(0, new Object());
        // Only the first 3 bytes are taken, because the length argument is 3.
        UsbChipDevice.appendToBuffer(dev, 0, b(1, 2, 3, 9), 3);
        // One byte of room is left, so only 4 is kept.
        UsbChipDevice.appendToBuffer(dev, 0, b(4, 5, 6), 3);
        assertArrayEquals("truncated to the room left", b(1, 2, 3, 4),
                Arrays.copyOf(buffer.array(), buffer.position()));
        // The buffer is full, so it is cleared before 7 and 8 go in.
        UsbChipDevice.appendToBuffer(dev, 0, b(7, 8), 2);
        assertArrayEquals("full buffer cleared first", b(7, 8), Arrays.copyOf(buffer.array(), buffer.position()));
        // Port 1 has no buffer or lock; the call must return without throwing.
        UsbChipDevice.appendToBuffer(dev, 1, b(1), 1);
    }
}
