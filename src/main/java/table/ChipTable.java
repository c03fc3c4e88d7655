package table;

import java.util.HashMap;
import java.util.Map;

import chip.ChipType;

/**
 * Chips known by their decimal "vendor_product" id alone; every other chip is probed.
 */
public final class ChipTable {
    public static final Map<String, ChipType> chipMap = new HashMap<>();

    static {
        chipMap.put("6790_29987", ChipType.CHIP_CH341); // 0x1A86:0x7523
        chipMap.put("6790_21795", ChipType.CHIP_CH341); // 0x1A86:0x5523
    }
}
