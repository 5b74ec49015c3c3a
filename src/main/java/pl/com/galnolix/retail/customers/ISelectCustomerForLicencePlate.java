package pl.com.galnolix.retail.customers;

import pl.com.galnolix.progress.BlockingProgressListener;
import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Interfejs do selektora klienta na podstawie numeru rejestracyjnego (samochodu klienta).
 * 
 *
 */
public interface ISelectCustomerForLicencePlate { 
	/**
	 * Informacja o wybranym kliencie oraz karcie klienta.
	 */
	interface ISelectedCustomer {
		/**
		 * Result of a selection: the chosen customer together with the specific card to use.
		 */
		public UdrIdentifier getCustomerId ();
		/**
		 * The card matters as well as the customer, because the caller sets the value from both
		 * ids.
		 */
		public UdrIdentifier getCustomerCardId ();
	}
	/**
	 * Wybiera klienta i jego karte, na podstawie tablicy rejestracyjnej oraz mozliwych klientow.
	 * 
	 * @param customerList lista klientów
	 * @param carLicensePlate numer tablicy samochodowej
	 */
	public ISelectedCustomer selectCustomer (final ICustomer[] customerList, final String carLicensePlate, boolean selectNumberEncrypted) ;
	
	/**
	 * Tworzy obiekt nasłuchujący postępu operacji blokującej.
	 */
	public BlockingProgressListener createProgressListener () ;
	 
}
