package known;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Supported devices as decimal "vendor_product" ids, vendor 0x1A86.
 */
public final class KnownDevices {
    public static final ArrayList<String> entries = new ArrayList<>(Arrays.asList(
            "6790_29987", // 0x7523 CH340/CH341
            "6790_21795", // 0x5523 CH341
            "6790_21970", // 0x55D2
            "6790_21971", // 0x55D3
            "6790_21972", // 0x55D4
            "6790_21973", // 0x55D5
            "6790_21974", // 0x55D6 CH9143
            "6790_21975", // 0x55D7
            "6790_21993", // 0x55E9 CH9111L
            "6790_21994"  // 0x55EA CH9111L
    ));
}
