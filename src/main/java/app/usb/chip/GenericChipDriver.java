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
 * Delegates chip work to UartUtils. setLineProperties and readData need chipInfo, so setChipInfo
 * must run before either of them.
 */
public final class GenericChipDriver extends BaseChipDriver implements ChipOps {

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
    public boolean initChip(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int timeoutMillis) {
        // RTS is driven low here. openPort drives DTR low through UartUtils.
        return UartUtils.setRts(usbDeviceConnection, usbDevice, timeoutMillis, false);
    }


    @Override
    public boolean setLineProperties(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice,
                                     int timeoutMillis,
                                     int baudRate, int dataBits,
                                     int stopBits,
                                     int parity,
                                     boolean flowControlEnabled) {
        // Without chipInfo there is no channel layout to pass on, so this returns false instead of
        // throwing.
        if (this.chipInfo == null) {
            UartUtils.logDebug("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return UartUtils.setSerialParams(usbDeviceConnection, usbDevice, timeoutMillis, baudRate, dataBits, stopBits, parity, flowControlEnabled, chipInfo);
    }

    @Override
    public boolean isReady(UsbDeviceConnection usbDeviceConnection) {
        return true;
    }

    @Override
    public boolean setDtr(UsbDeviceConnection usbDeviceConnection, int timeoutMillis, boolean enabled) {
        return true;
    }


    @Override
    public boolean openPort(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int timeoutMillis) {
        return UartUtils.setDtr(usbDeviceConnection, usbDevice, timeoutMillis, false);
    }


    @Override
    public int readData(UsbDeviceConnection connection, int timeoutMillis, byte[] buffer, int readBufferSize) throws ChipException {
        // Unlike setLineProperties, a missing chipInfo here throws ChipException rather than
        // returning false.
        if (this.chipInfo == null) {
            throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
        }
        return UartUtils.bulkWrite(connection, this.chipInfo, timeoutMillis, buffer, readBufferSize, 2000);
    }

    @Override
    public void writeData(UsbDeviceConnection connection, int timeoutMillis, byte[] buffer, int writeBufferSize) {

    }

    @Override
    public void setChipInfo(ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        // chipInfo must not be null. The channel count follows the channel list, so two channels
        // give a count of 2.
        this.setPortCount(chipInfo.groups.size());
    }

    @Override
    public ByteBuffer wrapBuffer(byte[] buffer, int readBufferSize) {
        // The view covers indices 0 to readBufferSize. A size larger than buffer.length makes wrap
        // throw IndexOutOfBoundsException.
        return ByteBuffer.wrap(buffer, 0, readBufferSize);
    }
}
