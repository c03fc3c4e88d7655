package app.usb.chip;

import java.util.HashMap;

import app.uart.UartUtils;

/**
 * Base of the chip drivers: the port count and the per-port modem-status map that
 * UartUtils.createSerialPort creates.
 */
public abstract class BaseChipDriver implements ChipOps {
    public int portCount;
    /**
     * Holds the last reported modem nibble for each port index. An entry is written only when a
     * change is reported.
     */
    public HashMap transferStatus;

    public void setPortCount(int portCount) {
        this.portCount = portCount;
    }

    public void onStatus02(int port) {
        UartUtils.logDebug("port " + port + " status 0x02");
    }

    public void onStatus04(int port) {
        UartUtils.logDebug("port " + port + " status 0x04");
    }

    public void onStatus44(int port) {
        UartUtils.logDebug("port " + port + " status 0x44");
    }
}
