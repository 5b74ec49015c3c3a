package pl.com.galnolix.coupons.pcl.confirmation;

/**
 * Drukarka potwierdzeń (rejestracja karty PC-Loyalty).
 */
public interface IConfirmationPrinter {

	/**
	 * Drukuje potwierdzenie dodania nowej karty.
	 *
	 * @param data dane potwierdzenia
	 * @throws EConfirmationException błąd wydruku albo drukarka nie obsługuje potwierdzeń
	 */
	void printConfirmation(IConfirmationAddNewCardPrintData data) throws EConfirmationException;
}
