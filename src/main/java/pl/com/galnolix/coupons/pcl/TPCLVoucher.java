/*
 * Voucher data returned by the check, fixed at construction except usedValue, which starts at zero
 * and is overwritten by setUsedValue.
 */
package pl.com.galnolix.coupons.pcl;

import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Bon PC-Loyalty sprawdzony w serwisie: identyfikator (identyfikator zewnętrzny reguły realizacji
 * bonu), kod, nominał, okres ważności i wartość wykorzystana w paragonie.
 */
class TPCLVoucher implements ILoyaltyDiscountSetter.IVoucherInfo {

	private final String id;
	private final String code;
	private final INumber nom;
	private final IDateTime validFrom;
	private final IDateTime validTo;
	/**
	 * Zero until setUsedValue is called; each call replaces the previous value, with no check
	 * against nom or the validity dates.
	 */
	private INumber usedValue = TNumbersFactory.ZERO;

	TPCLVoucher(String id, String code, INumber nom, IDateTime validFrom, IDateTime validTo) {
		this.id = id;
		this.code = code;
		this.nom = nom;
		this.validFrom = validFrom;
		this.validTo = validTo;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public INumber getNom() {
		return nom;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public IDateTime getValidFrom() {
		return validFrom;
	}

	@Override
	public IDateTime getValidTo() {
		return validTo;
	}

	@Override
	public INumber getUsedValue() {
		return usedValue;
	}

	@Override
	public void setUsedValue(INumber usedValue) {
		this.usedValue = usedValue;
	}
}
