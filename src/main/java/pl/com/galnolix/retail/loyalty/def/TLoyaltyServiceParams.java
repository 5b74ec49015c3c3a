package pl.com.galnolix.retail.loyalty.def;

import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;

/**
 * Klasa parametrów usługi lojalnościowej
 * 
 */
public class TLoyaltyServiceParams {
	
	/**
	 * Parameters are set only through the constructor and have no setters, so an instance does not
	 * change after creation.
	 */
	private boolean isSupportDiscountRule = false;
	private boolean isDataExchangeEnable = false;
	private boolean isSupportCustomerAccounts = false;
	/**
	 * May be null; the getter returns exactly what was passed in.
	 */
	private ILoyaltyDiscountSetter.LoyaltyPriceRoundup loyaltyPriceRoundup = null;
	private boolean isPCLoyaltyAvailable = false;	
	private boolean isSaveLoyaltyPointsLocallyOnReceiptRefund = false;
	
	/**
	 * Konstruktor klasy
	 * 
	 * @param isSupportDiscountRule czy wspierane sa reguly wyliczajace punkty
	 * @param isDataExchangeEnable czy synchronizacja z systemem punktow wlaczona
	 * @param isSupportCustomerAccounts czy obslugiwane rozliczenie na kontach twardych klientow
	 * @param isPCLoyaltyAvailable czy dostępny system PCL
	 * @param loyaltyPriceRoundup typ zaokrągleń cen w programie lojalnościowym
	 * @param isSaveLoyaltyPointsLocallyOnReceiptRefund czy wymuszony zapis punktów podczas zwrotu paragonu na lokalnym serwisie
	 */
    public TLoyaltyServiceParams(boolean isSupportDiscountRule, boolean isDataExchangeEnable, boolean isSupportCustomerAccounts, boolean isPCLoyaltyAvailable, ILoyaltyDiscountSetter.LoyaltyPriceRoundup loyaltyPriceRoundup, boolean isSaveLoyaltyPointsLocallyOnReceiptRefund) {
		// The constructor takes isPCLoyaltyAvailable before loyaltyPriceRoundup, unlike the field
		// order, so positional boolean arguments must follow the signature.
		this.isSupportDiscountRule = isSupportDiscountRule;
		this.isDataExchangeEnable = isDataExchangeEnable;
		this.isSupportCustomerAccounts = isSupportCustomerAccounts;
		this.isPCLoyaltyAvailable = isPCLoyaltyAvailable;
		this.loyaltyPriceRoundup = loyaltyPriceRoundup;
		this.isSaveLoyaltyPointsLocallyOnReceiptRefund = isSaveLoyaltyPointsLocallyOnReceiptRefund;
	}
	
	/**
	 * Sprawdza czy wspierane sa reguly wyliczajace punkty
	 * 
	 * @return czy wspierane sa reguly wyliczajace punkty
	 */
	public boolean isSupportDiscountRule() {
		return this.isSupportDiscountRule;
	}
	
	/**
	 * Sprawdza czy synchronizacja z systemem punktow wlaczona
	 * 
	 * @return czy synchronizacja z systemem punktow wlaczona
	 */
	public boolean isDataExchangeEnable() {
		return this.isDataExchangeEnable;
	}
	
	/**
	 * Sprawdza czy obslugiwane rozliczenie na twardych kontach
	 * 
	 * @return czy obslugiwane rozliczenie na twardych kontach
	 */
	public boolean isSupportCustomerAccounts() {
		return this.isSupportCustomerAccounts;
	}
	
	/**
	 * Sprawdza czy dostępny system PCL
	 * 
	 * @return true gdy dostępny
	 */
	public boolean isPCLoyaltyAvailable() {
		return this.isPCLoyaltyAvailable;
	}
	
	/**
	 * Zwraca typ zaokrągleń cen w programie lojalnościowym
	 */
	public ILoyaltyDiscountSetter.LoyaltyPriceRoundup getLoyaltyPriceRoundup(){
		return this.loyaltyPriceRoundup;
	}
	
	/**
	 * Tells whether points must be saved on the local service when a receipt is refunded.
	 */
	public boolean isSaveLoyaltyPointsLocallyOnReceiptRefund(){
		return this.isSaveLoyaltyPointsLocallyOnReceiptRefund;
	}
}
