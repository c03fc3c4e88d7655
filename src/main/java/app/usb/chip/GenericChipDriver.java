/*
 * Drives a chip through static UartUtils calls. detectChip builds ChipInfo from the device and
 * chip type. initChip sets RTS low and openPort sets DTR low on the given port. setLineProperties
 * passes every line setting plus the stored chipInfo to setSerialParams, and write becomes a bulk
 * transfer with UartUtils.DEFAULT_TIMEOUT. isReady, setDtr and handleStatus do no device I/O, and
 * the first two report success.
 */
package app.usb.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import ch34x.ChipInfo;
import chip.ChipType;
import error.ChipException;
import plugin.PluginContext;
import app.uart.UartUtils;

import java.nio.ByteBuffer;

/**
 * Delegates chip work to UartUtils. setLineProperties and write need chipInfo, so setChipInfo
 * must run before either of them.
 */
public final class GenericChipDriver extends BaseChipDriver implements ChipOps {

    /**
     * Null until setChipInfo runs; setLineProperties and write read it on each call.
     */
    public ChipInfo chipInfo;
    public int variant;

    @Override
    public void setConfig(PluginContext config) {
        //ignore
    }


    @Override
    public boolean isHighSpeed() {
        return false;
    }

    @Override
    public ChipInfo detectChip(UsbDevice usbDevice, ChipType chipType) {
        return UartUtils.buildChannels(usbDevice, chipType);
    }

    @Override
    public boolean initChip(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int portIndex) {
        // Prepares the port by setting RTS low, and the UartUtils result becomes this method's
        // success flag.
        return UartUtils.setRts(usbDeviceConnection, usbDevice, portIndex, false);
    }


    @Override
    public boolean setLineProperties(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice,
                                     int portIndex,
                                     int baudRate, int dataBits,
                                     int stopBits,
                                     int parity,
                                     boolean flowControlEnabled) {
        // A missing chipInfo gives false here, while write throws ChipException for the same case.
        if (this.chipInfo == null) {
            UartUtils.logDebug("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return UartUtils.setSerialParams(usbDeviceConnection, usbDevice, portIndex, baudRate, dataBits, stopBits, parity, flowControlEnabled, chipInfo);
    }

    @Override
    public boolean isReady(UsbDeviceConnection usbDeviceConnection) {
        return true;
    }

    @Override
    public boolean setDtr(UsbDeviceConnection usbDeviceConnection, int portIndex, boolean enabled) {
        // Sends nothing and reports success; the only DTR change in this class is openPort setting
        // it low.
        return true;
    }


    @Override
    public boolean openPort(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int portIndex) {
        return UartUtils.setDtr(usbDeviceConnection, usbDevice, portIndex, false);
    }


    @Override
    public int write(UsbDeviceConnection connection, int portIndex, byte[] buffer, int length) throws ChipException {
        if (this.chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return UartUtils.bulkWrite(connection, this.chipInfo, portIndex, buffer, length, UartUtils.DEFAULT_TIMEOUT);
    }

    @Override
    public void handleStatus(UsbDeviceConnection connection, int portIndex, byte[] buffer, int length) {

    }

    @Override
    public void setChipInfo(ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        // The port count is the number of groups in chipInfo. A null argument is stored first and
        // then throws NullPointerException on this line.
        this.setPortCount(chipInfo.groups.size());
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] buffer, int length) {
        // The view covers indices 0 to length. A size larger than buffer.length makes wrap
        // throw IndexOutOfBoundsException.
        return ByteBuffer.wrap(buffer, 0, length);
    }
}
