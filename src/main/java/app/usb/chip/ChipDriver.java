/*
 * Implements a USB serial chip driver that hands all hardware work to UartUtils static calls, with
 * behaviour per variant chosen by an integer fixed at construction. setLineProperties and write
 * both need a ChipInfo stored through setChipInfo first. Without it, setLineProperties returns
 * false and write throws. handleStatus parses incoming status packets, keeps the last modem-line
 * nibble for each port index in the inherited transferStatus map so repeats are suppressed, and
 * reports changes to the listener set through setConfig. initChip and openPort drive RTS and DTR
 * low for a port, while setDtr and isReady do no hardware work and return true.
 */
package app.usb.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import ch34x.ChipInfo;
import chip.ChipType;
import usbserial.detect.ChipDetector;
import error.ChipException;
import plugin.PluginContext;
import app.uart.UartUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * CH344 等 USB 串口芯片的驱动实现。
 *
 * <p>部分行为(状态字节的位置、是否为高速设备)随构造时传入的变体编号 {@link #variant} 而不同。
 * 所有硬件调用均委托给 {@link UartUtils} 静态助手类。
 */
public final class ChipDriver extends BaseChipDriver implements ChipOps {
	/**
	 * Null until setChipInfo is called. setLineProperties, write and the chip-dependent
	 * handleStatus variants rely on it.
	 */
	public ChipInfo chipInfo;
	/**
	 * While this is null, handleStatus discards every packet.
	 */
	public PluginContext listener;
	/**
	 * Set once at construction. It selects where handleStatus finds the status byte and what
	 * isHighSpeed returns.
	 */
	public final int variant;

	/**
	 * Any int is accepted. Values not listed in isHighSpeed fall to its final false, and values
	 * not listed in handleStatus take its default branch.
	 */
	public ChipDriver(int chipVariant) {
		this.variant = chipVariant;
	}

	@Override
	public ChipInfo detectChip(UsbDevice device, ChipType chipType) {
		// Returns whatever UartUtils.buildChannels produces without storing it. The chipInfo field
		// stays unchanged until setChipInfo is called.
		return UartUtils.buildChannels(device, chipType);
	}

	@Override
	public boolean initChip(UsbDeviceConnection connection, UsbDevice device, int index) {
		// Passes false as the RTS state for the port at index and returns the UartUtils result
		// unchanged.
		return UartUtils.setRts(connection, device, index, false);
	}

	@Override
	public boolean openPort(UsbDeviceConnection connection, UsbDevice device, int index) {
		// Passes false as the DTR state for the port at index and returns the UartUtils result
		// unchanged.
		return UartUtils.setDtr(connection, device, index, false);
	}

	@Override
	public boolean isHighSpeed() {
		// Only variants 0 and 4 report high speed. For example, variant 5 falls out of the switch
		// and returns false.
		switch (variant) {
			case 0:
			case 4:
				return true;
		}
		return false;
	}

	@Override
	public boolean isReady(UsbDeviceConnection connection) {
		// Reports ready without querying the connection.
		return true;
	}

	@Override
	public boolean setLineProperties(UsbDeviceConnection connection, UsbDevice device,
			int portIndex, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) {
		// The field is read once into a local, so the null check and the call below use the same
		// reference.
		ChipInfo chipInfo = this.chipInfo;
		if (chipInfo == null) {
			UartUtils.logDebug("this chip information is null,invoker method getChipInformation firstly?");
			return false;
		}
		// The stored chipInfo is passed along with the line settings, and the UartUtils result is
		// returned as is.
		return UartUtils.setSerialParams(connection, device, portIndex, baudRate, dataBits, stopBits,
				parity, flowControl, chipInfo);
	}

	@Override
	public boolean setDtr(UsbDeviceConnection connection, int index, boolean dtrState) {
		// Ignores the connection, index and dtrState, sends nothing and always returns true.
		return true;
	}

	@Override
	public int write(UsbDeviceConnection connection, int index, byte[] buffer, int length)
			throws ChipException {
		ChipInfo chipInfo = this.chipInfo;
		if (chipInfo == null) {
			// Where setLineProperties returns false for a missing chipInfo, write raises
			// ChipException, so callers must handle it.
			throw new ChipException("this chip information is null,invoker method getChipInformation firstly?");
		}
		// Uses the fixed UartUtils.DEFAULT_TIMEOUT and returns the int from bulkWrite unchanged.
		return UartUtils.bulkWrite(connection, chipInfo, index, buffer, length, UartUtils.DEFAULT_TIMEOUT);
	}

	/**
	 * Stores chipInfo and sets the port count to the size of chipInfo.groups, which must be an
	 * ArrayList. chipInfo must not be null here. Every variant ends with the same port count.
	 */
	@Override
	public void setChipInfo(ChipInfo chipInfo) {
		this.chipInfo = chipInfo;
		switch (variant) {
			case 0: {
				byte[] buffer = new byte[chipInfo.getBufferSize()];
				setPortCount(chipInfo.groups.size());
				return;
				}
			case 4: {
				byte[] buffer = new byte[chipInfo.getBufferSize()];
				setPortCount(chipInfo.groups.size());
				return;
				}
			default:
				setPortCount(chipInfo.groups.size());
				return;
		}
	}

	@Override
	public ByteBuffer wrapBuffer(byte[] data, int len) {
		// Wraps without copying, so the returned buffer shares data. Its position is 0, its limit
		// is len and its capacity is data.length. A len larger than data.length or below zero
		// makes ByteBuffer.wrap throw IndexOutOfBoundsException.
		return ByteBuffer.wrap(data, 0, len);
	}

	/**
	 * Each branch follows the same steps. It drops the packet when no listener is set or fewer
	 * than 4 bytes are usable, then picks a status code byte. Code 8 reports a modem-line change,
	 * and codes 2, 4 and 0x44 go to onStatus02, onStatus04 and onStatus44. Variants 0 and 4,
	 * variant 8 and unlisted values read the code from data[1]. Variants 1, 2, 3, 5, 6 and 7 start
	 * from data[0] and detect the chip type on every packet to decide whether to use data[1]
	 * instead.
	 */
	@Override
	public void handleStatus(UsbDeviceConnection connection, int index, byte[] data, int len) {
		switch (variant) {
			case 0: {
				// The map is raw, so put autoboxes index to Integer and the nibble to Byte, and
				// get is cast back to Byte.
				HashMap statusCache = this.transferStatus;
				if (listener == null) {
					return;
				}
				// Clamps len to the array size so the last-byte index below stays inside data. For
				// example, len 10 with a 6-byte array gives 6, and data[5] is read.
				int responseLength = Math.min(data.length, len);
				// Fewer than 4 usable bytes, including a len of zero or less, drops the packet
				// with no report and no cache change.
				if (responseLength < 4) {
					return;
				}

				// In this variant the status code is always the second byte.
				byte flowControlStatus = data[1];

				if (flowControlStatus == 8) {
					// The last usable byte is inverted and masked to its low four bits. For
					// example, 0xF5 inverts to 0x0A, so the DTR bit (2) and CTS bit (8) are set
					// and the DCD bit (1) and RI bit (4) are clear.
					byte transientStatus = (byte) (~data[responseLength - 1] & 0xf);
					// A nibble equal to the cached one for this index returns early, compared by
					// value after unboxing, so the listener only hears changes. The first packet
					// seen for an index is always reported.
					if (statusCache.containsKey(index)){
						Byte lastStatus = (Byte) statusCache.get(index);
						if (lastStatus != null && lastStatus == transientStatus){
							return;
						}
					}
					// The cache is updated before the callback, so the new nibble stays recorded
					// even if onModemStatus throws.
					statusCache.put(index, transientStatus);
					UartUtils.logDebug("---changed!");
					boolean isDataTerminalReady = (transientStatus & 2) != 0;
					boolean isClearToSend = (transientStatus & 8) != 0;
					boolean isDataCarrierDetect = (transientStatus & 1) != 0;
					boolean isRingIndicator = (transientStatus & 4) != 0;
					// The call passes CTS first, then DTR, DCD and RI, which is not the order the
					// flags are computed in above.
					listener.onModemStatus(index, isClearToSend,
							isDataTerminalReady, isDataCarrierDetect, isRingIndicator);
					return;
				}
				// Codes 2, 4 and 0x44 hand only the port index to their handlers. The packet bytes
				// are not passed on, and the modem cache is left untouched.
				if (flowControlStatus == 2) {
					onStatus02(index);
				}
				else if (flowControlStatus == 4) {
					onStatus04(index);
				}
				else if (flowControlStatus == 0x44) {
					onStatus44(index);
				}else{
					// Any other code is logged and ignored.
					UartUtils.logDebug("unknown status");
					return;
				}

				// Nothing follows the switch, so this break ends the method just like the returns
				// above.
				break;
				}
			case 5: {
				HashMap statusCache = this.transferStatus;
				if (listener == null) {
					return;
				}
				int responseLength = Math.min(data.length, len);
				if (responseLength < 4) {
					return;
				}

				// chipInfo must be set here, because its device is used to detect the chip type
				// again on every packet.
				byte flowControlStatus = data[0];
				ChipType chipType = ChipDetector.detectChip(connection, chipInfo.device);
				// For CHIP_CH344L the first byte must be 0, or the packet is dropped, and the code
				// then comes from data[1]. For example, a packet starting 0x00, 0x08 is read as a
				// modem-status report, while one starting 0x01 is ignored. CHIP_CH344Q always uses
				// data[1], and any other chip type keeps data[0].
				if (chipType == ChipType.CHIP_CH344L){
					if (flowControlStatus != 0x0){
						return;
					}else{
						flowControlStatus = data[1];
					}
				}else if (chipType == ChipType.CHIP_CH344Q){
					flowControlStatus = data[1];
				}


				if (flowControlStatus == 8) {
					byte transientStatus = (byte) (~data[responseLength - 1] & 0xf);
					if (statusCache.containsKey(index)){
						Byte lastStatus = (Byte) statusCache.get(index);
						if (lastStatus != null && lastStatus == transientStatus){
							return;
						}
					}
					statusCache.put(index, transientStatus);
					UartUtils.logDebug("---changed!");
					boolean isDataTerminalReady = (transientStatus & 2) != 0;
					boolean isClearToSend = (transientStatus & 8) != 0;
					boolean isDataCarrierDetect = (transientStatus & 1) != 0;
					boolean isRingIndicator = (transientStatus & 4) != 0;
					listener.onModemStatus(index, isClearToSend,
							isDataTerminalReady, isDataCarrierDetect, isRingIndicator);
					return;
				}
				if (flowControlStatus == 2) {
					onStatus02(index);
				}
				else if (flowControlStatus == 4) {
					onStatus04(index);
				}
				else if (flowControlStatus == 0x44) {
					onStatus44(index);
				}else{
					UartUtils.logDebug("unknown status");
					return;
				}

				break;
				}
			// Same parsing as variant 5: data[0] first, with the CH344L zero check and the switch
			// to data[1] for CH344L and CH344Q.
			case 1: {
				HashMap statusCache = this.transferStatus;
				if (listener == null) {
					return;
				}
				int responseLength = Math.min(data.length, len);
				if (responseLength < 4) {
					return;
				}

				byte flowControlStatus = data[0];
				// As in variant 5, chipInfo must already be stored, because its device is read on
				// each call.
				ChipType chipType = ChipDetector.detectChip(connection, chipInfo.device);
				if (chipType == ChipType.CHIP_CH344L){
					if (flowControlStatus != 0x0){
						return;
					}else{
						flowControlStatus = data[1];
					}
				}else if (chipType == ChipType.CHIP_CH344Q){
					flowControlStatus = data[1];
				}


				if (flowControlStatus == 8) {
					byte transientStatus = (byte) (~data[responseLength - 1] & 0xf);
					if (statusCache.containsKey(index)){
						Byte lastStatus = (Byte) statusCache.get(index);
						if (lastStatus != null && lastStatus == transientStatus){
							return;
						}
					}
					statusCache.put(index, transientStatus);
					UartUtils.logDebug("---changed!");
					boolean isDataTerminalReady = (transientStatus & 2) != 0;
					boolean isClearToSend = (transientStatus & 8) != 0;
					boolean isDataCarrierDetect = (transientStatus & 1) != 0;
					boolean isRingIndicator = (transientStatus & 4) != 0;
					listener.onModemStatus(index, isClearToSend,
							isDataTerminalReady, isDataCarrierDetect, isRingIndicator);
					return;
				}
				if (flowControlStatus == 2) {
					onStatus02(index);
				}
				else if (flowControlStatus == 4) {
					onStatus04(index);
				}
				else if (flowControlStatus == 0x44) {
					onStatus44(index);
				}else{
					UartUtils.logDebug("unknown status");
					return;
				}

				break;
				}
			// Same parsing as variants 1 and 5.
			case 2: {
				HashMap statusCache = this.transferStatus;
				if (listener == null) {
					return;
				}
				int responseLength = Math.min(data.length, len);
				if (responseLength < 4) {
					return;
				}

				byte flowControlStatus = data[0];
				// Detection runs per packet, with the same chipInfo requirement as variant 5.
				ChipType chipType = ChipDetector.detectChip(connection, chipInfo.device);
				if (chipType == ChipType.CHIP_CH344L){
					if (flowControlStatus != 0x0){
						return;
					}else{
						flowControlStatus = data[1];
					}
				}else if (chipType == ChipType.CHIP_CH344Q){
					flowControlStatus = data[1];
				}


				if (flowControlStatus == 8) {
					byte transientStatus = (byte) (~data[responseLength - 1] & 0xf);
					if (statusCache.containsKey(index)){
						Byte lastStatus = (Byte) statusCache.get(index);
						if (lastStatus != null && lastStatus == transientStatus){
							return;
						}
					}
					statusCache.put(index, transientStatus);
					UartUtils.logDebug("---changed!");
					boolean isDataTerminalReady = (transientStatus & 2) != 0;
					boolean isClearToSend = (transientStatus & 8) != 0;
					boolean isDataCarrierDetect = (transientStatus & 1) != 0;
					boolean isRingIndicator = (transientStatus & 4) != 0;
					listener.onModemStatus(index, isClearToSend,
							isDataTerminalReady, isDataCarrierDetect, isRingIndicator);
					return;
				}
				if (flowControlStatus == 2) {
					onStatus02(index);
				}
				else if (flowControlStatus == 4) {
					onStatus04(index);
				}
				else if (flowControlStatus == 0x44) {
					onStatus44(index);
				}else{
					UartUtils.logDebug("unknown status");
					return;
				}

				break;
				}
			// Starts from data[0] like variant 5, but the chip-type handling differs.
			case 3: {
				HashMap statusCache = this.transferStatus;
				if (listener == null) {
					return;
				}
				int responseLength = Math.min(data.length, len);
				if (responseLength < 4) {
					return;
				}

				byte flowControlStatus = data[0];
				ChipType chipType = ChipDetector.detectChip(connection, chipInfo.device);
				// Unlike variants 1, 2, 5, 6 and 7, CH344L here takes data[1] without requiring
				// data[0] to be 0, so it is treated the same as CH344Q.
				if (chipType == ChipType.CHIP_CH344L){
					flowControlStatus = data[1];
				}else if (chipType == ChipType.CHIP_CH344Q){
					flowControlStatus = data[1];
				}


				if (flowControlStatus == 8) {
					byte transientStatus = (byte) (~data[responseLength - 1] & 0xf);
					if (statusCache.containsKey(index)){
						Byte lastStatus = (Byte) statusCache.get(index);
						if (lastStatus != null && lastStatus == transientStatus){
							return;
						}
					}
					statusCache.put(index, transientStatus);
					UartUtils.logDebug("---changed!");
					boolean isDataTerminalReady = (transientStatus & 2) != 0;
					boolean isClearToSend = (transientStatus & 8) != 0;
					boolean isDataCarrierDetect = (transientStatus & 1) != 0;
					boolean isRingIndicator = (transientStatus & 4) != 0;
					listener.onModemStatus(index, isClearToSend,
							isDataTerminalReady, isDataCarrierDetect, isRingIndicator);
					return;
				}
				if (flowControlStatus == 2) {
					onStatus02(index);
				}
				else if (flowControlStatus == 4) {
					onStatus04(index);
				}
				else if (flowControlStatus == 0x44) {
					onStatus44(index);
				}else{
					UartUtils.logDebug("unknown status");
					return;
				}

				break;
				}
			// Same parsing as variant 5, including the CH344L zero check on data[0].
			case 6: {
				HashMap statusCache = this.transferStatus;
				if (listener == null) {
					return;
				}
				int responseLength = Math.min(data.length, len);
				if (responseLength < 4) {
					return;
				}

				byte flowControlStatus = data[0];
				ChipType chipType = ChipDetector.detectChip(connection, chipInfo.device);
				if (chipType == ChipType.CHIP_CH344L){
					if (flowControlStatus != 0x0){
						return;
					}else{
						flowControlStatus = data[1];
					}
				}else if (chipType == ChipType.CHIP_CH344Q){
					flowControlStatus = data[1];
				}


				if (flowControlStatus == 8) {
					byte transientStatus = (byte) (~data[responseLength - 1] & 0xf);
					if (statusCache.containsKey(index)){
						Byte lastStatus = (Byte) statusCache.get(index);
						if (lastStatus != null && lastStatus == transientStatus){
							return;
						}
					}
					statusCache.put(index, transientStatus);
					UartUtils.logDebug("---changed!");
					boolean isDataTerminalReady = (transientStatus & 2) != 0;
					boolean isClearToSend = (transientStatus & 8) != 0;
					boolean isDataCarrierDetect = (transientStatus & 1) != 0;
					boolean isRingIndicator = (transientStatus & 4) != 0;
					listener.onModemStatus(index, isClearToSend,
							isDataTerminalReady, isDataCarrierDetect, isRingIndicator);
					return;
				}
				if (flowControlStatus == 2) {
					onStatus02(index);
				}
				else if (flowControlStatus == 4) {
					onStatus04(index);
				}
				else if (flowControlStatus == 0x44) {
					onStatus44(index);
				}else{
					UartUtils.logDebug("unknown status");
					return;
				}

				break;
				}
			// Same parsing as variant 5, including the CH344L zero check on data[0].
			case 7: {
				HashMap statusCache = this.transferStatus;
				if (listener == null) {
					return;
				}
				int responseLength = Math.min(data.length, len);
				if (responseLength < 4) {
					return;
				}

				byte flowControlStatus = data[0];
				ChipType chipType = ChipDetector.detectChip(connection, chipInfo.device);
				if (chipType == ChipType.CHIP_CH344L){
					if (flowControlStatus != 0x0){
						return;
					}else{
						flowControlStatus = data[1];
					}
				}else if (chipType == ChipType.CHIP_CH344Q){
					flowControlStatus = data[1];
				}


				if (flowControlStatus == 8) {
					byte transientStatus = (byte) (~data[responseLength - 1] & 0xf);
					if (statusCache.containsKey(index)){
						Byte lastStatus = (Byte) statusCache.get(index);
						if (lastStatus != null && lastStatus == transientStatus){
							return;
						}
					}
					statusCache.put(index, transientStatus);
					UartUtils.logDebug("---changed!");
					boolean isDataTerminalReady = (transientStatus & 2) != 0;
					boolean isClearToSend = (transientStatus & 8) != 0;
					boolean isDataCarrierDetect = (transientStatus & 1) != 0;
					boolean isRingIndicator = (transientStatus & 4) != 0;
					listener.onModemStatus(index, isClearToSend,
							isDataTerminalReady, isDataCarrierDetect, isRingIndicator);
					return;
				}
				if (flowControlStatus == 2) {
					onStatus02(index);
				}
				else if (flowControlStatus == 4) {
					onStatus04(index);
				}
				else if (flowControlStatus == 0x44) {
					onStatus44(index);
				}else{
					UartUtils.logDebug("unknown status");
					return;
				}

				break;
				}
			// Parses like variant 0, reading the code from data[1] with no chip detection, so
			// neither connection nor chipInfo is used in this branch.
			case 4: {
				HashMap statusCache = this.transferStatus;
				if (listener == null) {
					return;
				}
				int responseLength = Math.min(data.length, len);
				if (responseLength < 4) {
					return;
				}

				byte flowControlStatus = data[1];

				if (flowControlStatus == 8) {
					byte transientStatus = (byte) (~data[responseLength - 1] & 0xf);
					if (statusCache.containsKey(index)){
						Byte lastStatus = (Byte) statusCache.get(index);
						if (lastStatus != null && lastStatus == transientStatus){
							return;
						}
					}
					statusCache.put(index, transientStatus);
					UartUtils.logDebug("---changed!");
					boolean isDataTerminalReady = (transientStatus & 2) != 0;
					boolean isClearToSend = (transientStatus & 8) != 0;
					boolean isDataCarrierDetect = (transientStatus & 1) != 0;
					boolean isRingIndicator = (transientStatus & 4) != 0;
					listener.onModemStatus(index, isClearToSend,
							isDataTerminalReady, isDataCarrierDetect, isRingIndicator);
					return;
				}
				if (flowControlStatus == 2) {
					onStatus02(index);
				}
				else if (flowControlStatus == 4) {
					onStatus04(index);
				}
				else if (flowControlStatus == 0x44) {
					onStatus44(index);
				}else{
					UartUtils.logDebug("unknown status");
					return;
				}

				break;
				}
			// Variant 8 and any unlisted value, negatives included, parse like variant 0, taking
			// the code from data[1].
			case 8:
			default: {
				HashMap statusCache = this.transferStatus;
				if (listener == null) {
					return;
				}
				int responseLength = Math.min(data.length, len);
				if (responseLength < 4) {
					return;
				}

				byte flowControlStatus = data[1];

				if (flowControlStatus == 8) {
					byte transientStatus = (byte) (~data[responseLength - 1] & 0xf);
					if (statusCache.containsKey(index)){
						Byte lastStatus = (Byte) statusCache.get(index);
						if (lastStatus != null && lastStatus == transientStatus){
							return;
						}
					}
					statusCache.put(index, transientStatus);
					UartUtils.logDebug("---changed!");
					boolean isDataTerminalReady = (transientStatus & 2) != 0;
					boolean isClearToSend = (transientStatus & 8) != 0;
					boolean isDataCarrierDetect = (transientStatus & 1) != 0;
					boolean isRingIndicator = (transientStatus & 4) != 0;
					listener.onModemStatus(index, isClearToSend,
							isDataTerminalReady, isDataCarrierDetect, isRingIndicator);
					return;
				}
				if (flowControlStatus == 2) {
					onStatus02(index);
				}
				else if (flowControlStatus == 4) {
					onStatus04(index);
				}
				else if (flowControlStatus == 0x44) {
					onStatus44(index);
				}else{
					UartUtils.logDebug("unknown status");
					return;
				}

				break;
				}
		}
	}

	/**
	 * Setting this to null turns off status reporting in handleStatus.
	 */
	@Override
	public void setConfig(PluginContext listener) {
		// Replaces any earlier listener, and handleStatus reads the field on each packet, so the
		// change applies from the next packet. The per-index status cache is not cleared, so a new
		// listener hears nothing about an index until its nibble changes.
		this.listener = listener;
	}

}
