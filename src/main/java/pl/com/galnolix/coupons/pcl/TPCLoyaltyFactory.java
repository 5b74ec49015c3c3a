package pl.com.galnolix.coupons.pcl;

import pl.com.galnolix.pcloyaltyinterface.TRPCLTransactionVoucher;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Tworzy bony PC-Loyalty i ich części przypisane do pozycji paragonu.
 */
public class TPCLoyaltyFactory {

	private TPCLoyaltyFactory() {
	}

	/**
	 * Bon z odpowiedzi serwisu na sprawdzenie bonu. Jego identyfikatorem jest identyfikator reguły
	 * (ruleAppl) podanej przez serwis; bez reguły identyfikator jest pusty.
	 */
	public static ILoyaltyDiscountSetter.IVoucherInfo createVoucher(TRPCLTransactionVoucher voucher) {
		String id = voucher.getRegulaInfo() == null || voucher.getRegulaInfo().getId() == null ? ""
				: voucher.getRegulaInfo().getId();
		return new TPCLVoucher(id, voucher.getCode(), voucher.getNom(), voucher.getValidFrom(), voucher.getValidTo());
	}

	public static ILoyaltyDiscountSetter.IVoucherItemRule createVoucherItem(String code, String ruleName, INumber value,
			INumber oryginalValue, String externalId) {
		return new TPCLVoucherItem(code, ruleName, value, oryginalValue, externalId);
	}
}
