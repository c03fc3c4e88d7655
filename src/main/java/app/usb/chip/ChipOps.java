package app.usb.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import ch34x.ChipInfo;
import chip.ChipType;
import error.ChipException;
import plugin.PluginContext;

import java.nio.ByteBuffer;

/**
 * Operations that a chip driver supplies to the USB serial layer.
 */
public interface ChipOps {

    void setConfig(PluginContext w);

    boolean isHighSpeed();

    ChipInfo detectChip(UsbDevice usbDevice, ChipType cmdEnter);

    boolean initChip(UsbDeviceConnection connection, UsbDevice usbDevice, int timeoutMillis);

    boolean openPort(UsbDeviceConnection connection, UsbDevice usbDevice, int timeoutMillis);

    boolean setLineProperties(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice,
                                     int timeoutMillis,
                                     int baudRate, int dataBits,
                                     int stopBits,
                                     int parity,
                                     boolean flowControlEnabled);

    boolean isReady(UsbDeviceConnection connection);

    boolean setDtr(UsbDeviceConnection connection, int timeoutMillis, boolean enabled);

    int readData(UsbDeviceConnection connection, int timeoutMillis, byte[] writeBuffer, int writeBufferSize) throws ChipException;

    void writeData(UsbDeviceConnection connection, int timeoutMillis, byte[] writeBuffer, int writeBufferSize);

    /**
     * An implementation may rely on this having run first. GenericChipDriver refuses line setup
     * and reads until it has.
     */
    void setChipInfo(ChipInfo chipInfo);

    /**
     * The returned view is expected to cover the first writeBufferSize bytes of the array.
     */
    ByteBuffer wrapBuffer(byte[] writeBuffer, int writeBufferSize);
}
