/*
 * Identifies the chip behind a USB serial device. detectChip tries, in order, the ChipTable
 * vendor/product map, a shared cache of earlier results, one fixed vendor/product pair, and
 * finally vendor control requests whose reply bytes are matched through nested tests. Only
 * non-null results from the fixed pair and the probes are cached. A table hit is therefore looked
 * up again on each call, and a failed probe is retried.
 */
package usbserial.detect;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import chip.ChipType;
import table.ChipTable;
import app.uart.UartUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ChipDetector {

    /**
     * Keyed by UsbDevice, so reuse depends on UsbDevice equality; ConcurrentHashMap lets threads
     * read and write it without extra locking.
     */
    public static final ConcurrentHashMap<UsbDevice, ChipType> cache = new ConcurrentHashMap<>();


    public static ChipType detectChip(UsbDeviceConnection connection, UsbDevice device) {
        ChipType detected;
        // A table match wins even over a cached entry.
        ChipType chipType = findChipByVidPid(device);
        if (chipType != null) {
            detected = chipType;
        } else {
            ChipType cached = cache.get(device);
            if (cached != null) {
                detected = cached;
            } else if (device.getVendorId() == 0x1A86 && device.getProductId() == 0x55D6) {
                detected = ChipType.CHIP_CH9143;
            } else {
                byte[] buffer = new byte[8];
                // Vendor-type device-to-host request (bmRequestType 0xC0) reading up to 8 bytes
                // with a 200 ms timeout; controlTransfer returns the byte count, or a negative
                // value on failure.
                int result = connection.controlTransfer(0xC0, 0x5F, 0, 0, buffer, buffer.length, 200);
                // Replies shorter than two bytes, including a failed transfer, leave the chip
                // unknown.
                if (result > 1) {
                    UartUtils.logDebug("try get chip type #1:" + UartUtils.bytesToHex(buffer, result));
                    // Masking with 0xFF makes each byte unsigned, 0 to 255, so tests like reg13 ==
                    // 0xC0 can match; the raw byte would be -64.
                    int reg12 = buffer[0] & 0xFF;
                    int reg13 = buffer[1] & 0xFF;
                    int reg14 = buffer[2] & 0xFF;
                    // A first byte below 0x40 means CH341 whatever the other bytes hold.
                    if (reg12 >= 0x40) {
                        // A two-byte reply is decoded from the second byte alone; reg14 then still
                        // holds the zero the new buffer started with.
                        if (result == 2) {
                            if (reg13 == 0x00) {
                                detected = ChipType.CHIP_CH341;
                            } else if (reg13 == 0xC0) {//192
                                detected = ChipType.CHIP_CH344L;
                            } else if (reg13 == 0xC1) {//193
                                detected = ChipType.CHIP_CH344Q;
                            } else if (reg13 == 0x01) {
                                detected = ChipType.CHIP_CH343K;
                            } else if (reg13 == 0x02) {
                                detected = ChipType.CHIP_CH343J;
                            } else if (reg13 == 0x0A) {
                                detected = ChipType.CHIP_CH9101RY;
                            } else if (reg13 == 0x09) {
                                // A second vendor request reuses the buffer, so its reply
                                // overwrites the first one.
                                int len = connection.controlTransfer(0xC0, (byte) 0xA9, 0, 0, buffer, buffer.length, 200);
                                if (len >= 0) {
                                    UartUtils.logDebug("try get chip type #2:" + UartUtils.bytesToHex(buffer, len));
                                }
                                // Fewer than three bytes, or a negative result from a failed
                                // transfer, leaves the type unknown; only non-negative lengths
                                // were logged above.
                                if (len < 3) {
                                    detected = null;
                                } else if (buffer[0] == (byte) 0xE0 && buffer[1] == (byte) 0x6B && buffer[2] == (byte) 0x48) {
                                    detected = ChipType.CHIP_CH9102X;
                                } else if (buffer[0] == 'H' && buffer[1] == (byte) 0x94 && buffer[2] == 0x0C) {
                                    detected = ChipType.CHIP_CH9101N;
                                } else {
                                    detected = null;
                                }
                            } else if (reg13 == 0x08) {
                                int len = connection.controlTransfer(0xC0, (byte) 0xA9, 0, 0, buffer, buffer.length, 200);
                                if (len >= 0) {
                                    UartUtils.logDebug("try get chip type #2:" + UartUtils.bytesToHex(buffer, len));
                                }
                                if (len < 3) {
                                    detected = null;
                                } else if (buffer[0] == (byte) 0xA0 && buffer[1] == (byte) 0xC0) {
                                    detected = ChipType.CHIP_CH343GP;
                                } else if (buffer[0] == (byte) 0xE0 && buffer[1] == (byte) 0xB7 && buffer[2] == (byte) 0x40) {
                                    detected = ChipType.CHIP_CH9102F;
                                } else if (buffer[0] == 'l' && buffer[1] == (byte) 0x88 && buffer[2] == 0x0C) {
                                    // Two different signatures here both map to CH9101UH.
                                    detected = ChipType.CHIP_CH9101UH;
                                } else if (buffer[0] == 0x0C && buffer[1] == (byte) 0xE7 && buffer[2] == (byte) 0x40) {
                                    detected = ChipType.CHIP_CH9101UH;
                                } else {
                                    detected = null;
                                }
                            } else if (reg13 == 0x18) {
                                detected = ChipType.CHIP_CH343G_AUTOBAUD;
                            } else if (reg13 == 0x48) {
                                detected = ChipType.CHIP_CH342F;
                            } else if (reg13 == 0x41) {
                                detected = ChipType.CHIP_CH342K;
                            } else if (reg13 == 0x4B) {
                                detected = ChipType.CHIP_CH9103M;
                            } else {
                                detected = null;
                            }
                        } else {
                            // family keeps the top five bits of the third byte, and the low two
                            // bits act as a mode. For example, reg14 0x2A gives family 0x28 and
                            // mode 2, so the 0x28 branch below picks CH343J unless reg13 is 0xC1
                            // in a five-byte reply.
                            int family = reg14 & 0xF8;
                            // The five-byte tests come first. A 0x30 family in a five-byte reply
                            // is CH344L here, but with any other length above two it falls to the
                            // 0x30 branch below and becomes CH9101UH or CH9101RY.
                            if (family == 0x40 && result == 5) {
                                detected = ChipType.CHIP_CH9104L;
                            } else if (family == 0x30 && result == 5) {
                                detected = ChipType.CHIP_CH344L;
                            } else if (reg13 == 0xC1 && result == 5) {
                                if (reg14 == 0x48) {
                                    detected = ChipType.CHIP_CH9114L;
                                } else if (reg14 == 0x49) {
                                    detected = ChipType.CHIP_CH9114W;
                                } else if (reg14 == 0x4A) {
                                    detected = ChipType.CHIP_CH9114F;
                                } else if (reg14 == 0x50) {
                                    // Both CH9111L modes share reg14 0x50 and differ only by
                                    // product ID.
                                    if (device.getProductId() == 0x55E9) {
                                        detected = ChipType.CHIP_CH9111L_MODE0;
                                    } else if (device.getProductId() == 0x55EA) {
                                        detected = ChipType.CHIP_CH9111L_MODE1;
                                    } else {
                                        detected = null;
                                    }
                                } else if (reg14 == 0x58) {
                                    // The fifth byte is present because this path needs result ==
                                    // 5; its low two bits pick the mode, and 3 is unknown.
                                    int mode = buffer[4] & 0x03;
                                    if (mode == 0) {
                                        detected = ChipType.CHIP_CH346C_M0;
                                    } else if (mode == 1) {
                                        detected = ChipType.CHIP_CH346C_M1;
                                    } else if (mode == 2) {
                                        detected = ChipType.CHIP_CH346C_M2;
                                    } else {
                                        detected = null;
                                    }
                                } else {
                                    detected = null;
                                }
                            } else if (family == 0x08) {
                                // Family 0x08 yields no type.
                                detected = null;
                            } else if (family == 0x10) {
                                // Low bits 0 give CH344L; 1, 2 or 3 give CH344Q.
                                detected = (reg14 & 0x03) == 0 ? ChipType.CHIP_CH344L : ChipType.CHIP_CH344Q;
                            } else if (family == 0x18) {
                                detected = (reg14 & 0x03) == 0x02 ? ChipType.CHIP_CH339W : ChipType.CHIP_CH347TF;
                            } else if (family == 0x20) {
                                int mode = reg14 & 0x03;
                                if (mode == 0) {
                                    detected = ChipType.CHIP_CH342F;
                                } else if (mode == 0x01) {
                                    detected = ChipType.CHIP_CH342GJ;
                                } else {
                                    detected = ChipType.CHIP_CH342K;
                                }
                            } else if (family == 0x28) {
                                int mode = reg14 & 0x03;
                                if (mode == 0) {
                                    detected = ChipType.CHIP_CH343GP;
                                } else if (mode == 0x01) {
                                    detected = ChipType.CHIP_CH343K;
                                } else if (mode == 0x02) {
                                    detected = ChipType.CHIP_CH343J;
                                } else {
                                    detected = ChipType.CHIP_CH343G_AUTOBAUD;
                                }
                            } else if (family == 0x30) {
                                int mode = reg14 & 0x03;
                                if (mode == 0x00 || mode == 0x01) {
                                    detected = ChipType.CHIP_CH9101UH;
                                } else {
                                    detected = ChipType.CHIP_CH9101RY;
                                }
                            } else if (family == 0x38) {
                                int mode = reg14 & 0x03;
                                if (mode == 0x00) {
                                    detected = ChipType.CHIP_CH9102F;
                                } else if (mode == 0x01) {
                                    detected = ChipType.CHIP_CH9102X;
                                } else {
                                    detected = null;
                                }
                            } else if (family == 0x40) {
                                // Families 0x40 and 0x48 both need both low bits set to give
                                // CH9103M; reaching 0x40 here means the reply was not five bytes
                                // long.
                                if ((reg14 & 0x03) == 0x03) {
                                    detected = ChipType.CHIP_CH9103M;
                                } else {
                                    detected = null;
                                }
                            } else if (family == 0x48) {
                                if ((reg14 & 0x03) == 0x03) {
                                    detected = ChipType.CHIP_CH9103M;
                                } else {
                                    detected = null;
                                }
                            } else {
                                detected = null;
                            }
                        }
                    } else {
                        detected = ChipType.CHIP_CH341;
                    }
                } else {
                    detected = null;
                }
            }
            // Table hits never reach this line, so only the fixed pair and probe results are
            // cached.
            if (detected != null) {
                cache.put(device, detected);
            }
        }
        return detected;
    }

    /**
     * Builds the lookup key from decimal IDs, so vendor 0x1A86 with product 0x55D6 becomes
     * "6790_21974". It returns the value of the first ChipTable.chipMap key equal to that string
     * ignoring case, or null when none matches.
     */
    public static ChipType findChipByVidPid(UsbDevice usbDevice) {
        ChipType chipType = null;

        int vid = usbDevice.getVendorId();
        int pid = usbDevice.getProductId();
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String vision_product_id = String.format(Locale.US, "%d_%d", vid, pid);

        // A linear scan over the entries rather than a direct get, stopping at the first match.
        Set<Map.Entry<String, ChipType>> entrySet = ChipTable.chipMap.entrySet();
        for (Map.Entry<String, ChipType> entry : entrySet) {
            String key = entry.getKey();
            if (vision_product_id.equalsIgnoreCase(key)) {
                ChipType value = entry.getValue();
                chipType = value;
                break;
            }
        }
        return chipType;
    }
}
