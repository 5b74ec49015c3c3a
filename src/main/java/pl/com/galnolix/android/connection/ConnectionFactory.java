/*
 * Builds a ConnectionAddress by parsing a connection string into type and address.
 */
package pl.com.galnolix.android.connection;

public class ConnectionFactory {
	public static ConnectionAddress create(String connectionString) {
		return new ParsedConnectionAddress(connectionString);
	}
}
