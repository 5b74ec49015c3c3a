/*
 * Captures one receipt line for spreading an amount discount: position number, quantity, unit
 * price, line value, base prices, UUID and whether the line may take the discount. A line is built
 * either from explicit values, as the split parts in TRozbiciePozycjiFunction are, or read from an
 * ILoyaltyDiscountSetter by position. duplicate makes a field-by-field copy so that split
 * calculations can work on the copy.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.UUID;

import pl.com.galnolix.utilities.numbers.INumber;

public class TPozycjaDoRabatuKwotowego {
    public int poz = 0;
    public INumber quantity = null;
    public INumber price = null;
    public INumber value = null;
    public INumber basePrice = null;
    public INumber basePriceMin = null;
    /**
     * Stays false unless a constructor sets it, so a line read from the setter that fails any of
     * its checks is excluded from the discount.
     */
    public boolean isAllowDiscount = false;
    public UUID uuId = null;

    /**
     * Used only by duplicate, so the copy takes isAllowDiscount from its source instead of from a
     * constructor's rule.
     */
    private TPozycjaDoRabatuKwotowego() {}

    public TPozycjaDoRabatuKwotowego(INumber quantity, INumber price, INumber value,
            INumber basePrice, INumber basePriceMin, int poz, UUID uuId) {
        this.poz = poz;
        this.quantity = quantity;
        this.price = price;
        this.value = value;
        this.basePrice = basePrice;
        this.basePriceMin = basePriceMin;
        this.uuId = uuId;
        // Lines built from explicit values always count as discountable, whatever the original
        // line's setting was.
        this.isAllowDiscount = true;
    }

    public TPozycjaDoRabatuKwotowego(ILoyaltyDiscountSetter loyaltyDiscountSetter,
            boolean isLoyaltyDiscountFromCard, int poz) throws ELoyaltyException {
        this.poz = poz;
        this.quantity = loyaltyDiscountSetter.getItemQuantity(poz);
        this.price = loyaltyDiscountSetter.getPrice(poz);
        this.value = loyaltyDiscountSetter.getItemValue(poz);
        this.basePrice = loyaltyDiscountSetter.getItemBasePrice(poz);
        this.basePriceMin = loyaltyDiscountSetter.getItemBasePriceMin(poz);
        this.uuId = loyaltyDiscountSetter.getItemUUID(poz);
        // All five conditions must hold: the discount comes from a card, the setter reports the
        // item as open-price or card-discount-only, and the item is not a storno, a package or
        // prepaid.
        if (isLoyaltyDiscountFromCard
                && loyaltyDiscountSetter.isItemPriceOpenOrOnlyDiscountFromCard(poz)
                && ! loyaltyDiscountSetter.isItemStorno(poz)
                && ! loyaltyDiscountSetter.isItemPackage(poz)
                && ! loyaltyDiscountSetter.isItemPrepaid(poz)
                ) {
            this.isAllowDiscount = true;
        }
    }

    /**
     * The INumber and UUID references are assigned, not cloned, so the copy and the source share
     * those objects.
     */
    public TPozycjaDoRabatuKwotowego duplicate() {
        TPozycjaDoRabatuKwotowego result = new TPozycjaDoRabatuKwotowego();
        result.poz = this.poz;
        result.quantity = this.quantity;
        result.price = this.price;
        result.value = this.value;
        result.basePrice = this.basePrice;
        result.basePriceMin = this.basePriceMin;
        result.isAllowDiscount = this.isAllowDiscount;
        result.uuId = this.uuId;
        return result;
    }

    public void debug() {
        // Prints only position, quantity, price and value to standard output; base prices, UUID
        // and the discount flag are left out.
        System.out.println("poz = "+poz+" quantity = "+quantity+" price = " + price + " value = "+ value);
    }

}
