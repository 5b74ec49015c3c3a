/*
 * Static factory that builds points payments from a points amount, a money value, a rule name and
 * an external id.
 */
package pl.com.galnolix.coupons.pcl.payments;

import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Tworzy płatności punktami PC-Loyalty.
 */
public class TPCLoyaltyPointsPaymentFactory {

	/**
	 * No instances; only the static method is used.
	 */
	private TPCLoyaltyPointsPaymentFactory() {
	}

	public static ILoyaltyDiscountSetter.ILoyaltyPointsPayments createPCLPointsPayment(INumber pointsValue, INumber value,
			String ruleName, String externalId) {
		return new TPCLPointsPayment(pointsValue, value, ruleName, externalId);
	}
}
