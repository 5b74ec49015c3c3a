/*
 * Describes a serial endpoint by its device class, its port name and a combined configuration
 * string.
 */
package pl.com.galnolix.android.serialport;

public interface ISerialDevice {

	public static enum EDeviceClass {
		Native,
		FTDIHost,
		FTDIAccessory,
		EXAR_XR21V14xx,
		TCPIP,
		Bluetooth,
		CommonUSB,
		UNIX
	}

	EDeviceClass getDeviceClass();
	
	String getPortName();

	String getComplexCfgName();

}
