/*
 * Declares what a USB serial chip driver supplies to its caller: identifying the chip on a
 * UsbDevice, preparing and opening a numbered port, setting line parameters and DTR, writing
 * bytes, handling status buffers and wrapping raw byte arrays. Per-port calls take the open
 * UsbDeviceConnection and a port index, and the driver keeps the ChipInfo handed to it through
 * setChipInfo.
 */
package app.usb.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import ch34x.ChipInfo;
import chip.ChipType;
import error.ChipException;
import plugin.PluginContext;

import java.nio.ByteBuffer;

public interface ChipOps {

    void setConfig(PluginContext listener);

    boolean isHighSpeed();

    ChipInfo detectChip(UsbDevice usbDevice, ChipType chipType);

    boolean initChip(UsbDeviceConnection connection, UsbDevice usbDevice, int portIndex);

    boolean openPort(UsbDeviceConnection connection, UsbDevice usbDevice, int portIndex);

    boolean setLineProperties(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice,
                                     int portIndex,
                                     int baudRate, int dataBits,
                                     int stopBits,
                                     int parity,
                                     boolean flowControlEnabled);

    boolean isReady(UsbDeviceConnection connection);

    boolean setDtr(UsbDeviceConnection connection, int portIndex, boolean enabled);

    int write(UsbDeviceConnection connection, int portIndex, byte[] buffer, int length) throws ChipException;

    void handleStatus(UsbDeviceConnection connection, int portIndex, byte[] buffer, int length);

    void setChipInfo(ChipInfo chipInfo);

    /**
     * The returned view is expected to cover the first length bytes of the array.
     */
    ByteBuffer wrapBuffer(byte[] buffer, int length);
}
