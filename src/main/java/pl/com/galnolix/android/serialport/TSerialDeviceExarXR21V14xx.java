/*
 * Holds a port name given at construction and reports it as an EXAR_XR21V14xx device.
 */
package pl.com.galnolix.android.serialport;

class TSerialDeviceExarXR21V14xx implements ISerialDevice {

	private final String portName;
	
	TSerialDeviceExarXR21V14xx(String portName) {
		this.portName = portName;
	}

	@Override
	public ISerialDevice.EDeviceClass getDeviceClass() {
		return ISerialDevice.EDeviceClass.EXAR_XR21V14xx;
	}

	@Override
	public String getPortName() {
		return portName;
	}
	
	@Override
	public String getComplexCfgName() {
		// Gives "EXAR_XR21V14xx:" followed by the stored port name, unchanged.
		return ISerialDevice.EDeviceClass.EXAR_XR21V14xx.toString() + ":" + portName;
	}

}
