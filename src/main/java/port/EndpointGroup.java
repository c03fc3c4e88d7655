package port;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * The endpoints and interfaces of one serial port; index is the port number.
 */
public final class EndpointGroup {
    public final int index;
    public UsbEndpoint bulkInEndpoint;
    public UsbEndpoint bulkOutEndpoint;
    public UsbEndpoint interruptEndpoint;
    public UsbInterface bulkInterface;
    public UsbInterface interruptInterface;

    public EndpointGroup(int index) {
        this.index = index;
    }

    /**
     * A port needs its bulk interface with both bulk endpoints; the interrupt side is optional.
     */
    public boolean isValid() {
        return bulkInterface != null && bulkInEndpoint != null && bulkOutEndpoint != null;
    }
}
