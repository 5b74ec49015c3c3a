/*
 * Wraps one FTDI device-list entry as an FTDIHost device, identified by the entry's serial number.
 */
package pl.com.galnolix.android.serialport;

import com.ftdi.j2xx.D2xxManager;

class TSerialDeviceFTDIHost implements ISerialDevice {

	private final D2xxManager.FtDeviceInfoListNode ftDeviceInfo;  
	
	TSerialDeviceFTDIHost(D2xxManager.FtDeviceInfoListNode ftDeviceInfo) {
		this.ftDeviceInfo = ftDeviceInfo;
	}

	@Override
	public ISerialDevice.EDeviceClass getDeviceClass() {
		return ISerialDevice.EDeviceClass.FTDIHost;
	}

	@Override
	public String getPortName() {
		// Reads the serialNumber field of the stored list node on each call.
		return ftDeviceInfo.serialNumber;
	}
	
	@Override
	public String getComplexCfgName() {
		// Builds the complex name from the same field, e.g. "FTDIHost:" plus the serial number.
		return ISerialDevice.EDeviceClass.FTDIHost.toString() + ":" + ftDeviceInfo.serialNumber;
	}

}
