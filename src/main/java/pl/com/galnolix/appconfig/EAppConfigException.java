/*
 * Checked exception for configuration failures, built from a message alone or from a message with
 * the underlying exception kept as its cause.
 */
package pl.com.galnolix.appconfig;

/**
 * Wyjatek konfiguracji 
 *
 */
public class EAppConfigException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public EAppConfigException( final String message, final Exception e ) {
		super( message, e );
	}
	public EAppConfigException( final String message ) {
		super( message );
	}
}
