/*
 * Carries one voucher rule for the loyalty discount setter: code, rule name, current and original
 * value and external id. The public constructor sets them once and they are only read afterwards,
 * while duplicate builds an independent copy.
 */
package pl.com.galnolix.coupons.pcl;

import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPCLVoucherItem implements ILoyaltyDiscountSetter.IVoucherItemRule {

    private String code = ""; //$NON-NLS-1$
    private String ruleName = ""; //$NON-NLS-1$
    private INumber value = TNumbersFactory.ZERO;
    private INumber oryginalValue = TNumbersFactory.ZERO;
    private String externalId = ""; //$NON-NLS-1$

    /**
     * Used only by duplicate, which fills every field right after construction.
     */
    private TPCLVoucherItem() {
    };

    public TPCLVoucherItem(String code, String ruleName, INumber value, INumber oryginalValue, String externalId) {
        this.code = code;
        this.ruleName = ruleName;
        this.value = value;
        this.oryginalValue = oryginalValue;
        this.externalId = externalId;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public INumber getValue() {
        return value;
    }

    @Override
    public INumber getOryginalValue() {
        return oryginalValue;
    }

    @Override
    public String getRuleName() {
        return ruleName;
    }

    @Override
    public ILoyaltyDiscountSetter.IVoucherItemRule duplicate() {
        // Strings are rebuilt with new String and numbers through TNumbersFactory.createNumber, so
        // the copy shares no String objects with this item and the two can be handed out
        // separately.
        TPCLVoucherItem representation = new TPCLVoucherItem();
        representation.code = new String(code);
        representation.ruleName = new String(ruleName);
        representation.value = TNumbersFactory.createNumber(value);
        representation.oryginalValue = TNumbersFactory.createNumber(oryginalValue);
        representation.externalId = new String(externalId);
        return representation;
    }

}
