/*
 * Checked exception that adds a structured error description (type, location, two messages and a
 * native code) to the usual message and cause. The two constructors without a description leave a
 * private placeholder in place, so getErrorDescription returns an object for them; the other two
 * store whatever description is passed.
 */
package pl.com.galnolix.fiscalprinter;

/**
 * Bazowa klasa wyj±tków sterownika drukarki fiskalnej.
 */
public class EFiscalPrinterException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Placeholder that reports OPERATION_NOT_POSSIBLE at an UNKNOWN location, with both messages
	 * empty and native code 0.
	 */
	private class TFPEmptyErrorDescription implements IFPErrorDescription {
		@Override
		public FPErrorType getType() {
			return FPErrorType.OPERATION_NOT_POSSIBLE;
		}

		@Override
		public FPErrorLocation getLocation() {
			return FPErrorLocation.UNKNOWN;
		}

		@Override
		public String geLocalizedMessage() {
			return "";
		}

		@Override
		public String getMessage() {
			return "";
		}

		@Override
		public int getNativeErrorCode() {
			return 0;
		}
	}

	public enum FPErrorType {
		IO_ERROR,
		LINE_ERROR,
		TRANSACTION_ERROR,
		OPERATION_NOT_POSSIBLE,
	}

	public enum FPErrorLocation {
		UNKNOWN,
		RECEIPT_START,
		RECEIPT_ITEM,
		RECEIPT_END
	}

	public interface IFPErrorDescription {
		FPErrorType getType();

		FPErrorLocation getLocation();

		String geLocalizedMessage();

		String getMessage();

		int getNativeErrorCode();
	}

	/**
	 * Starts as the placeholder, so message-only exceptions still answer getErrorDescription; only
	 * the description-taking constructors replace it.
	 */
	private IFPErrorDescription ErrorDesc = new TFPEmptyErrorDescription();

	public EFiscalPrinterException(String message) {
		super(message);
	}

	public EFiscalPrinterException(String message, Throwable cause) {
		super(message, cause);
	}

	public EFiscalPrinterException(String message, IFPErrorDescription errorDescription) {
		super(message);
		this.ErrorDesc = errorDescription;
	}

	public EFiscalPrinterException(String message, IFPErrorDescription errorDescription, Exception cause) {
		super(message, cause);
		this.ErrorDesc = errorDescription;
	}

	public IFPErrorDescription getErrorDescription() {
		return ErrorDesc;
	}

}
