/*
 * Wraps one port of a USB serial driver as a CommonUSB device, naming it by USB device name and
 * port index.
 */
package pl.com.galnolix.android.serialport;

import com.hoho.android.usbserial.driver.UsbSerialPort;

class TSerialDeviceCommonUSB implements ISerialDevice {
	
	private final UsbSerialPort port;
	
	TSerialDeviceCommonUSB(UsbSerialPort port) {
		this.port = port;
	}
	
	@Override
	public ISerialDevice.EDeviceClass getDeviceClass() {
		return ISerialDevice.EDeviceClass.CommonUSB;
	}

	@Override
	public String getPortName() {
		// The port number is appended after a dash. For example, port 1 of a device named D gives
		// "D-1".
		return String.format("%s-%d", port.getDriver().getDevice().getDeviceName(), port.getPortNumber());
	}

	@Override
	public String getComplexCfgName() {
		// Yields "CommonUSB:" followed by the name above.
		return ISerialDevice.EDeviceClass.CommonUSB.toString() + ":" + getPortName();
	}

}
