/*
 * Describes a connection endpoint as a transport type paired with a transport-specific address
 * string.
 */
package pl.com.galnolix.android.connection;

public interface ConnectionAddress {
	enum ConnectionType {
		Native,
		FTDIHost,
		FTDIAccessory,
		EXAR_XR21V14xx,
		TCPIP,
		Bluetooth,
		CommonUSB,
		USBSerial, UNIX,
		UNIX_NB
	}

	ConnectionType getType();
	String         getAddress();
}
