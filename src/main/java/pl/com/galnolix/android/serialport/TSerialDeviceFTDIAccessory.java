/*
 * Wraps a USB accessory as an FTDIAccessory device, identified by the accessory's serial string.
 */
package pl.com.galnolix.android.serialport;

import android.hardware.usb.UsbAccessory;

class TSerialDeviceFTDIAccessory implements ISerialDevice {
	
	private final UsbAccessory accessory;
	
	public TSerialDeviceFTDIAccessory(UsbAccessory accessory) {
		this.accessory = accessory;
	}

	@Override
	public ISerialDevice.EDeviceClass getDeviceClass() {
		return ISerialDevice.EDeviceClass.FTDIAccessory;
	}

	@Override
	public String getPortName() {
		// Reads the serial from the accessory on each call, so the port name is whatever the
		// accessory currently reports.
		return accessory.getSerial();
	}
	
	@Override
	public String getComplexCfgName() {
		return ISerialDevice.EDeviceClass.FTDIAccessory.toString() + ":" + accessory.getSerial();
	}

}
