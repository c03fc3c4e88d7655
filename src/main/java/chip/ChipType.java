/*
 * Enumerates the USB serial chip models the program tells apart, each with a label string fixed at
 * construction. UsbReadThread compares against CH341 and the CH343 variants to pick its receive
 * buffer size.
 */
package chip;

public enum ChipType {
    CHIP_CH341("CH340/CH341"),
    CHIP_CH342F("CH342F"),
    CHIP_CH342K("CH342K"),
    CHIP_CH342GJ("CH342GJ"),
    CHIP_CH343GP("CH343GP"),
    CHIP_CH343G_AUTOBAUD("CH343G_AUTOBAUD"),
    CHIP_CH343K("CH343K"),
    CHIP_CH343J("CH343J"),
    CHIP_CH344L("CH344L"),
    CHIP_CH344Q("CH344Q"),
    CHIP_CH347TF("CH347TF"),
    CHIP_CH9101U("CH9101U"),
    CHIP_CH9101H("CH9101H"),
    CHIP_CH9101N("CH9101N"),
    CHIP_CH9101UH("CH9101UH"),
    CHIP_CH9101RY("CH9101RY"),
    CHIP_CH9102F("CH9102F"),
    CHIP_CH9102X("CH9102X"),
    CHIP_CH9103M("CH9103M"),
    CHIP_CH9104L("CH9104L"),
    CHIP_CH9143("CH9143"),
    CHIP_CH339W("CH339W"),
    CHIP_CH9111L_MODE0("CHIP_CH9111L_MODE0"),
    CHIP_CH9111L_MODE1("CHIP_CH9111L_MODE1"),
    CHIP_CH9114L("CHIP_CH9114L"),
    CHIP_CH9114W("CHIP_CH9114W"),
    CHIP_CH9114F("CHIP_CH9114F"),

    CHIP_CH346C_M0("CHIP_CH346C_M0"),
    CHIP_CH346C_M1("CHIP_CH346C_M1"),
    CHIP_CH346C_M2("CHIP_CH346C_M2");

    /**
     * Display text per constant. For the CH9111L, CH9114 and CH346C constants it repeats the
     * constant name; elsewhere it is the bare model name.
     */
    public final String label;

    ChipType(String label) {
        this.label = label;
    }
}
