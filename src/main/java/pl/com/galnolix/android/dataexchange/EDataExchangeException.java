/*
 * Checked exception for data-exchange failures, built from a message and optionally a cause.
 */
package pl.com.galnolix.android.dataexchange;

public class EDataExchangeException extends Exception {
	private static final long serialVersionUID = -1747795210120216328L;

	public EDataExchangeException(String message) {
		super(message);
	}

	public EDataExchangeException(String message, Throwable e) {
		super(message, e);
	}

	/**
	 * Factory whose message has functionsName put into its %s slot.
	 */
	static EDataExchangeException getFunctionIsNotImplemented(String functionsName){
		return new EDataExchangeException(
				String.format("Funkcja %s nie zosta\u0142a zaimpementowana.", functionsName));
	}
}
