/*
 * Checked exception type that carries only a message and no cause.
 */
package pl.com.galnolix.android.db;

public class EDatabaseWarning extends Exception {

	private static final long serialVersionUID = 1L;

	public EDatabaseWarning(String msg) {
		super(msg);
	}

}
