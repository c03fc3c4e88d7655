/*
 * One completed USB read: the endpoint it arrived on, the receive buffer's whole backing array,
 * and the count of valid bytes from index 0.
 */
package lorravo;

import android.hardware.usb.UsbEndpoint;

public final class Packet {
    public final UsbEndpoint endpoint;
    public final byte[] data;
    public final int length;

    public Packet(UsbEndpoint endpoint, byte[] data, int length) {
        this.endpoint = endpoint;
        this.data = data;
        this.length = length;
    }
}
