/*
 * Checked exception for customer operations that carries a CustomerExceptionType beside the usual
 * message and cause; for four of the types, getMessage replaces the text with localized strings
 * from Messages.
 */
package pl.com.galnolix.retail.customers;

public class ECustomerException extends Exception {

	public enum CustomerExceptionType {
		NONE,
		CARD_NOT_FOUND,
		DISCOUNTLEVEL_NOT_DEFINED,
		CAR_DRIVER_NAME_NOT_FOUND,
		LICENSE_PLATE_NOT_FOUND,
		LICENSE_PLATE_NOT_SELECTED
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Stays NONE for the message-only and message-and-cause constructors, so their text passes
	 * through getMessage unchanged.
	 */
	private CustomerExceptionType locType = CustomerExceptionType.NONE;

	public ECustomerException(String message) {
		super(message);
	}

	public ECustomerException(String message, Throwable cause) {
		super(message, cause);
	}

	public ECustomerException(String message, CustomerExceptionType type) {
		super(message);
		this.locType = type;
	}

	public ECustomerException(CustomerExceptionType type)
	{
		this.locType = type;
	}

	public ECustomerException(CustomerExceptionType type, Throwable cause)
	{
		super(cause);
		this.locType = type;
	}

	public CustomerExceptionType getType() {
		return locType;
	}

	@Override
	public String getMessage() {
		// For NONE a null message becomes an empty string; for the mapped types any message passed
		// to the constructor is ignored.
		switch (locType) {
		case NONE:
			if (super.getMessage() != null) {
				return super.getMessage();
			} else {
				return ""; //$NON-NLS-1$
			}
		case CARD_NOT_FOUND:
			return Messages.getInstance().getString("ECustomerException.Brak_karty_o_tym_identyfikatorze"); //$NON-NLS-1$
		case DISCOUNTLEVEL_NOT_DEFINED:
			return Messages.getInstance().getString("ECustomerException.Poziom_rabatowy_nie_zostal_zdefiniowany"); //$NON-NLS-1$
		case CAR_DRIVER_NAME_NOT_FOUND:
			return Messages.getInstance().getString("ECustomerException.Nazwisko_kierowcy_nie_zostalo_znalezione"); //$NON-NLS-1$
		case LICENSE_PLATE_NOT_FOUND:
			return Messages.getInstance().getString("ECustomerException.Numer_rejestracyjny_nie_zostal_znaleziony"); //$NON-NLS-1$
		// LICENSE_PLATE_NOT_SELECTED ends here and returns the raw message: null from the
		// type-only constructor, or the cause's toString from the type-and-cause one, as
		// Throwable(Throwable) sets it.
		default:
			break;
		}
		return super.getMessage();
	}

	/**
	 * Skips the type mapping, so it returns the stored message even when getMessage shows
	 * localized text.
	 */
	public String geOrginalMessage() {
		return super.getMessage();
	}
}
