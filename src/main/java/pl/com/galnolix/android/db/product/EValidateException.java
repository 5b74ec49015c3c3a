/*
 * Checked exception for validation failures that carries an integer tag; constructors that take no
 * tag set it to -1.
 */
package pl.com.galnolix.android.db.product;

public class EValidateException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int tag;
	
	public EValidateException(String message, int tag) {
		super(message);
		this.tag = tag;
	}

	public EValidateException(String message) {
		super(message);
		this.tag = -1;
	}

	public EValidateException(String message, Throwable throwable) {
		super(message, throwable);
		this.tag = -1;
	}

	public EValidateException(Throwable throwable) {
		super(throwable);
		this.tag = -1;
	}

	public int getTag() {
		return tag;
	}
}
