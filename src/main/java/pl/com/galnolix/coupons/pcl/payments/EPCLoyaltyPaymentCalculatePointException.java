package pl.com.galnolix.coupons.pcl.payments;

/**
 * Płatność punktami PC-Loyalty nie spełnia warunków reguły albo przekracza stan punktów klienta.
 */
public class EPCLoyaltyPaymentCalculatePointException extends Exception {

	private static final long serialVersionUID = 1L;

	public EPCLoyaltyPaymentCalculatePointException(String message) {
		super(message);
	}
}
