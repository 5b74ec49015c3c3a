/*
 * Parses a connection string into a type and an address, and can write it back out. Only the first
 * comma-separated field is read. Within it, the text before the first colon names an enum constant
 * and the second colon-separated part is the address.
 */
package pl.com.galnolix.android.connection;

import pl.com.galnolix.stela.tools.TTools;

class ParsedConnectionAddress implements ConnectionAddress {
	private final ConnectionType type;
	private final String address;

	ParsedConnectionAddress(String connectionString) {
		// Defaults are kept when no field is found: type Native and address "?".
		ConnectionType type = ConnectionType.Native;
		String address = "?";
		String[] params = TTools.strSplit(connectionString, ",");

		if (params.length > 0) {
			String[] posParams = params[0].split(":");

			try {
				type =  ConnectionType.valueOf(posParams[0]);
			} catch (Throwable th) {
				type =  ConnectionType.Native;
			}

			if (posParams.length >= 2) {
				address = posParams[1];

				if (type == ConnectionType.TCPIP
				|| type == ConnectionType.Bluetooth) {
					// For these two types ';' stands in for ':', so "Bluetooth:AA;BB" yields
					// address "AA:BB".
					address = address.replaceAll(";", ":");
				}
			}
		}

		this.type    = type;
		this.address = address;
	}

	@Override
	public ConnectionType getType() {
		return type;
	}

	@Override
	public String getAddress() {
		return address;
	}

	public String toConnectionString() {
		// Swaps ':' back to ';' for every type, so the address cannot be mistaken for the type
		// separator.
		return type + ":" + address.replace(':', ';');
	}

	@Override
	public String toString() {
		return toConnectionString();
	}
}
