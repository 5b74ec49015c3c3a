/*
 * Checked exception that only wraps a cause, adding no message of its own.
 */
package pl.com.galnolix.android.dataexchange;

public class EConnectionError extends Exception {
	private static final long serialVersionUID = 1L;

	public EConnectionError(Throwable e){
		super(e);
	}
}
