/*
 * Describes one receipt item's part in a rule result: its order index, UUID, whether it triggered
 * the rule or received a discount (directly or by compensation), the discount type and amount,
 * expected discount, quantity and points. All values are set once by the package-private
 * constructor and only read afterwards. Int codes are offered for mode and discount type.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import java.util.UUID;

import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPCLRuleUsedItem {

    public enum TPCLRuleUsedItemMode {
        TRIGGER,
        DISCOUNT,
        DISCOUNT_BY_COMPENSATION
    }
    private int index = 0;
    private TPCLRuleUsedItemMode mode = TPCLRuleUsedItemMode.DISCOUNT;
    private IDiscount.DiscountType discountType = IDiscount.DiscountType.VALUE;
    private INumber discountValue = TNumbersFactory.ZERO;
    private INumber discountExpected = null;
    private INumber quantity = null;
    private INumber pointsValue = TNumbersFactory.ZERO;
    private UUID uuid;

    /**
     * Every field default above is overwritten here, so a null argument, for example for quantity
     * or discountExpected, stays null.
     */
    TPCLRuleUsedItem(int index,
            UUID uuid,
            TPCLRuleUsedItemMode mode,
            IDiscount.DiscountType discountType,
            INumber discountValue,
            INumber discountExpected,
            INumber quantity,
            INumber pointsValue) {
        super();

        this.index = index;
        this.uuid = uuid;
        this.mode = mode;
        this.discountType = discountType;
        this.discountValue = discountValue;
        this.discountExpected = discountExpected;
        this.quantity = quantity;
        this.pointsValue = pointsValue;
    }

    public void debug() {
        System.out.println("kolejnosc     =" + index);
        System.out.println("mode           =" + mode);
        System.out.println("discount      =" + discountType + "  " + discountValue);
        System.out.println("discountValue =" + discountValue);
        System.out.println("quantity      =" + quantity);
    }

    public TPCLRuleUsedItemMode getMode() {
        return mode;
    }

    /**
     * Codes are DISCOUNT 0, TRIGGER 1 and DISCOUNT_BY_COMPENSATION 2; since all three constants
     * are handled, the trailing return is reached by no non-null mode.
     */
    public int getModeAsInteger() {
        switch (mode) {
            case DISCOUNT:
                return 0;
            case TRIGGER:
                return 1;
            case DISCOUNT_BY_COMPENSATION:
                return 2;
        }
        return 0;
    }

    public int getKolejnosc() {
        return index;
    }

    public UUID getUUID() {
        return uuid;
    }

    public INumber getQuantity() {
        return quantity;
    }

    public INumber getDiscountValue() {
        return discountValue;
    }

    public INumber getDiscountExpected() {
        return discountExpected;
    }

    public IDiscount.DiscountType getDiscountType() {
        return discountType;
    }

    /**
     * VALUE gives 0 and RATE gives 1; any other type, such as MARKUP_VALUE, falls through to 0,
     * the same code as VALUE.
     */
    public int getDiscountTypeAsInt() {
        switch (discountType) {
            case VALUE:
                return 0;
            case RATE:
                return 1;
        }
        return 0;
    }

    public INumber getPointsValue() {
        return pointsValue;
    }
}
