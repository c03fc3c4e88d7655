// Stand-in for a CH34x-family USB-serial chip's fixed properties: ids, version registers, ports,
// interface layout, clocks and status packet layout of one chip model.
package standin;

/**
 * version / version2: what vendor requests 0x5F / 0xA9 read back (empty or null: the chip doesn't
 * know the request). clocks: Hz it can run from, first at power-up, 0xC1 moves on to the next
 * (empty: it knows neither 0xC0 nor 0xC1). statusAt: byte of the interrupt status packet holding
 * the status code (0 or 1).
 */
public record ChipModel(String name, int vendorId, int productId, byte[] version, byte[] version2,
        int ports, Layout layout, int[] clocks, int statusAt, int bulkPacket) {
    /** SINGLE: one interface 0 with bulk IN, bulk OUT, interrupt IN (CH341 style, one port).
     *  PAIRED: per port p an interface 2p (interrupt IN) and 2p+1 (bulk IN + OUT).
     *  NUMBERED: per port one interface; endpoints told apart by number (CH346C). */
    public enum Layout { SINGLE, PAIRED, NUMBERED }

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    private static final int[] NONE = {}, FAST = {120_000_000, 96_000_000, 80_000_000};

    public static ChipModel ch340() {
        return new ChipModel("CH340", 0x1A86, 0x7523, b(0x31, 0), null, 1, Layout.SINGLE, NONE, 1, 32);
    }

    public static ChipModel ch342f() {
        return new ChipModel("CH342F", 0x1A86, 0x55D2, b(0x42, 0x48), null, 2, Layout.PAIRED, NONE, 0, 64);
    }

    public static ChipModel ch9143() {
        return new ChipModel("CH9143", 0x1A86, 0x55D6, b(), null, 1, Layout.PAIRED, NONE, 0, 64);
    }

    public static ChipModel ch9114l() {
        return new ChipModel("CH9114L", 0x1A86, 0x55D5, b(0x41, 0xC1, 0x48, 0, 0), null, 4,
                Layout.PAIRED, FAST, 0, 64);
    }

    /** mode 0 or 1: one port; mode 2: two ports. */
    public static ChipModel ch346c(int mode) {
        return new ChipModel("CH346C_M" + mode, 0x1A86, 0x55D7, b(0x41, 0xC1, 0x58, 0, mode), null,
                mode == 2 ? 2 : 1, Layout.NUMBERED, FAST, 1, 512);
    }

    public static ChipModel unknown() {
        return new ChipModel("UNKNOWN", 0x1234, 0x5678, b(), null, 1, Layout.SINGLE, NONE, 1, 64);
    }

    /** ch340, ch342f, ch9143, ch9114l, ch346c_m0, ch346c_m1, ch346c_m2, unknown; else null. */
    public static ChipModel byName(String s) {
        return switch (s.toLowerCase(java.util.Locale.ROOT)) {
            case "ch340" -> ch340();
            case "ch342f" -> ch342f();
            case "ch9143" -> ch9143();
            case "ch9114l" -> ch9114l();
            case "ch346c_m0", "ch346c_m1", "ch346c_m2" -> ch346c(s.charAt(8) - '0');
            case "unknown" -> unknown();
            default -> null;
        };
    }

    // Endpoint addresses of a port (IN has bit 7 set).
    public int interruptIn(int port) {
        return layout() == Layout.SINGLE ? 0x81 : 0x80 | (2 * port + 1);
    }

    public int bulkIn(int port) {
        return 0x80 | bulkOut(port);
    }

    public int bulkOut(int port) {
        return layout() == Layout.SINGLE ? 0x02 : 2 * port + 2;
    }
}
