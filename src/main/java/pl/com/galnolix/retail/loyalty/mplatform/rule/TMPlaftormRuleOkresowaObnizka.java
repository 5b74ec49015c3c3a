/*
 * Discounts every position of one product group down to the rule's fixed unit price. For each
 * position, the discount is the gap between its quantity priced at the receipt price and at the
 * rule price. TPCLoyaltyRuleTools splits that value onto the position, and the setter attaches it
 * to the receipt item. The real discounted value is then measured back and recorded as a used
 * item, and the position's available quantity in the shared controller is set to zero. The totals
 * go into one rule description, which is returned.
 */
package pl.com.galnolix.retail.loyalty.mplatform.rule;

import java.util.ArrayList;
import java.util.UUID;

import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscountFactory;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TMPlaftormRuleOkresowaObnizka {

    /**
     * Returns the default result when the group holds fewer units than the rule requires, e.g. 1
     * unit against a required 2. Otherwise every position in the list is discounted, not only the
     * required number of units.
     */
    public static TLoyaltyRuleCalculated calculate(
            IWebLoyaltyDiscountRule rule,
            String productNoKey,
            TWebLoyalty.TProductList productList,
            ILoyaltyDiscountSetter setter,
            TPCLPruductUsedController pclPruductUsedController) throws ELoyaltyException {

        TWebProductDiscountRule productDiscountRule = rule.getProductDiscountRuleByCode(productNoKey);
        if (productList.getTotalQuantity().compareTo(productDiscountRule.getQuantity()) < 0) {
            return new TLoyaltyRuleCalculated();
        }

        //wylicz rabat
        INumber total = TNumbersFactory.ZERO;;
        // totalDiscount sums the real values measured after each discount is attached, while total
        // sums the expected gaps. totalQuantity adds up item quantities read from the setter.
        INumber totalDiscount = TNumbersFactory.ZERO;;
        INumber totalQuantity = TNumbersFactory.ZERO;;

        String ruleText = (rule.getTextDiscount() == null ? "" : rule.getTextDiscount());

        ArrayList<TPCLRuleUsedItem> pclUsedItemList = new ArrayList<>();

        for (TWebLoyalty.TProductPosition productPosition : productList.getProductList()) {

            // Both amounts are rounded to 2 decimals before subtracting. For example, 3 × 10.00 =
            // 30.00 and 3 × 7.50 = 22.50 give a value of 7.50.
            INumber totalPrice = productPosition.getQuantity()
                    .multiply(productPosition.getPrice())
                    .round(2);
            INumber totalDiscountPrice = productPosition.getQuantity()
                    .multiply(productDiscountRule.getPrice())
                    .round(2);

            INumber value = totalPrice.subtract(totalDiscountPrice);

            total = total.add(value);

            ArrayList<TPozycjaDoRabatuKwotowego> pozycjaDoRabatuKwotowegoList = new ArrayList<>();
            // The list has one element, so the split below spreads value over this position only.
            pozycjaDoRabatuKwotowegoList.add(
                    new TPozycjaDoRabatuKwotowego(setter, true, productPosition.getIndexOnReceipt()));

            //oblicz
            ArrayList<TPositionDiscount> positionDiscountList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(
                    pozycjaDoRabatuKwotowegoList,
                    new ArrayList<>(),
                    value,
                    setter.getValueDiscountPriceRoundupMethod(),
                    true);

            // An empty split result means nothing is attached to this position, so it adds nothing
            // to totalDiscount, totalQuantity or the used items. Its value has already been added
            // to total, though.
            if (!(positionDiscountList.size() > 0)) {
                continue;
            }

            TPositionDiscount positionDiscount = positionDiscountList.get(0);

            INumber quantity = setter.getItemQuantity(positionDiscount.getIndex());
            // Price and base price are read before addDiscount, so they hold the item's values
            // from before this rule's discount. calculateRealDiscountedValue then compares against
            // them.
            INumber price = setter.getPrice(positionDiscount.getIndex()).round(2);
            INumber basePrice = setter.getItemBasePrice(positionDiscount.getIndex()).round(2);

            IDiscount discountAdapter = TDiscountFactory.createDiscountAdapter(
                    IDiscount.DiscountType.VALUE, positionDiscount.getValueDiscount());

            // The per-unit value discount times the item's quantity from the setter, e.g. 2.50 × 3
            // = 7.50.
            INumber valueDiscount = positionDiscount.getValueDiscount().multiply(quantity).round(2);

            TPCLDiscount pclDiscount = TPCLDiscountFactory.createItemRule(
                    rule.getRuleId(),
                    positionDiscount.getValueDiscount(),
                    discountAdapter,
                    ruleText,
                    ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED,
                    IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_MPlatform_OkresowaObnizka
            );
            setter.addDiscount(positionDiscount.getIndex(), pclDiscount, true, false, true);

            INumber realDiscountValue = TPCLoyaltyRuleTools.calculateRealDiscountedValue(setter,
                    positionDiscount.getIndex(), positionDiscount.getQuantity(),
                    price, basePrice);

            UUID productUUID = setter.getItemUUID(positionDiscount.getIndex());

            pclUsedItemList.add(TWebLoyaltyFactory.createPCLRuleUsedItem(
                    positionDiscount.getIndex().intValue(),
                    productUUID,
                    TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT,
                    IDiscount.DiscountType.VALUE,
                    realDiscountValue,
                    valueDiscount,
                    quantity, TNumbersFactory.ZERO));

            totalQuantity = totalQuantity.add(quantity);

            totalDiscount = totalDiscount.add(realDiscountValue);

            // Zeroing the available quantity marks the whole position as used in the controller,
            // which the caller passed in and shares.
            pclPruductUsedController.setAvailableQuantity(positionDiscount.getIndex(), TNumbersFactory.ZERO);
        }

        ArrayList<IPCLRuleUsed> ruleUsedList = new ArrayList<>();
        // A single rule description carries both the real total and the expected total, and
        // totalQuantity is passed as an int through asInt.
        ruleUsedList.add(TWebLoyaltyFactory.createRuleDescDiscount(
                rule,
                totalDiscount,
                total,
                TNumbersFactory.ZERO,
                TNumbersFactory.ZERO,
                IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_MPlatform_OkresowaObnizka,
                pclUsedItemList, totalQuantity.asInt()));

        return new TLoyaltyRuleCalculated(ruleUsedList, false);

    }
}
