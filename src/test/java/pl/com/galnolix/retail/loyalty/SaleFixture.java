/*
 * Holds a receipt as a list of Item records and shows it to loyalty code only through the setter
 * proxy. The proxy looks up a public method of the same name and parameter types and invokes it on
 * this object, so an anonymous subclass that overrides a method changes what the loyalty code
 * sees. Writes from the loyalty code (setDiscount, addDiscount, resetDiscount, setUsedRules)
 * change the same Item fields that getItemValue and discountAmount read. Tests therefore check
 * results by reading items, usedRules or discountAmount after the loyalty call.
 */
package pl.com.galnolix.retail.loyalty;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.UUID;

import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.product.IProduct;
import pl.com.galnolix.retail.product.IProductGroup;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Test sale: receipt lines (barcode, product, quantity, price) seen by the loyalty code through
 * ILoyaltyDiscountSetter. Line value = price x quantity less the line's rate discount (rounded as
 * TDiscountRoundup does) and less the value discounts added by rules. A method the fixture does
 * not hold fails the test.
 */
public class SaleFixture {

    /**
     * One receipt line. add sets price equal to basePrice and resetDiscount puts it back; discount
     * starts as a NONE adapter with value zero.
     */
    public static class Item {
        public String barcode;
        public UdrIdentifier productId;
        public INumber quantity;
        public INumber basePrice;
        public INumber price;
        public IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.NONE, TNumbersFactory.ZERO);
        public ArrayList<ILoyaltyDiscountSetter.IDiscountItemRule> ruleDiscounts = new ArrayList<ILoyaltyDiscountSetter.IDiscountItemRule>();
        public boolean storno;
        public UUID uuid = UUID.randomUUID();
    }

    public final ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Not final, because setUsedRules replaces the list. Read this field after the loyalty call
     * rather than keeping an earlier reference to it.
     */
    public ArrayList<IPCLRuleUsed> usedRules = new ArrayList<IPCLRuleUsed>();
    public final IDateTime time = TDateTimeFactory.createDateTime();
    /**
     * getMethod finds only public methods. Each ILoyaltyDiscountSetter method the loyalty code
     * calls must therefore exist here as a public method with the same parameter types, or the
     * call throws UnsupportedOperationException naming it.
     */
    public final ILoyaltyDiscountSetter setter = (ILoyaltyDiscountSetter) Proxy.newProxyInstance(
            ILoyaltyDiscountSetter.class.getClassLoader(), new Class<?>[] { ILoyaltyDiscountSetter.class }, (proxy, m, args) -> {
                Method own;
                try {
                    own = SaleFixture.class.getMethod(m.getName(), m.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    throw new UnsupportedOperationException("SaleFixture: " + m);
                }
                try {
                    // invoke dispatches virtually, so subclass overrides run. Because the lambda
                    // sits in a field initializer, this is the fixture instance.
                    return own.invoke(this, args);
                } catch (InvocationTargetException e) {
                    // The target's own exception is rethrown unwrapped, so an ELoyaltyException
                    // thrown by an override reaches the loyalty code as that type.
                    throw e.getCause();
                }
            });

    /**
     * Quantity and price are parsed from strings. Returns this so that lines can be chained.
     */
    public SaleFixture add(String barcode, int productId, String quantity, String price) {
        Item it = new Item();
        it.barcode = barcode;
        it.productId = TUdrIdFactory.createIdFactory().createFromInt(productId);
        it.quantity = TNumbersFactory.createNumber(quantity);
        it.basePrice = TNumbersFactory.createNumber(price);
        it.price = it.basePrice;
        items.add(it);
        return this;
    }

    /**
     * Adds the RATE discount, computed by TDiscountRoundup from price and quantity with
     * DISCOUNT_IN_VALUE_1, to each rule discount taken as its value times quantity rounded to 2
     * places. A non-RATE discount contributes nothing from the first part. Example: one rule of
     * 1.49 on quantity 3 gives 4.47.
     */
    public INumber discountAmount(int i) {
        Item it = items.get(i);
        INumber amount = TNumbersFactory.ZERO;
        if (it.discount.getType() == IDiscount.DiscountType.RATE) {
            amount = TDiscountRoundup.calculateDiscountedBrutto(it.discount.getValue(), it.price, TNumbersFactory.ZERO, it.quantity,
                    TDiscountRoundup.DiscountRoundupMethod.DISCOUNT_IN_VALUE_1).getTotalDiscountedValue();
        }
        for (ILoyaltyDiscountSetter.IDiscountItemRule r : it.ruleDiscounts) {
            amount = amount.add(r.getDiscount().getValue().multiply(it.quantity).round(2));
        }
        return amount;
    }

    // ---- ILoyaltyDiscountSetter, as far as the loyalty code reads and writes a sale ----

    public int getItemsCount() {
        return items.size();
    }

    public boolean isItemStorno(int i) {
        return items.get(i).storno;
    }

    public boolean isItemReturn(int i) {
        return false;
    }

    public boolean isItemPrepaid(int i) {
        return false;
    }

    public boolean isItemPackage(int i) {
        return false;
    }

    public boolean isItemPriceChangeAllowed(int i) {
        return true;
    }

    public boolean isItemDiscountForCardAllowed(int i) {
        return true;
    }

    public boolean isItemPriceOpenOrOnlyDiscountFromCard(int i) {
        return true;
    }

    /**
     * True once any rule discount has been added, until resetDiscount clears them.
     */
    public boolean isUsedWebRule(int i) {
        return !items.get(i).ruleDiscounts.isEmpty();
    }

    public boolean isReceiptRefund() {
        return false;
    }

    public boolean isEditorModeWydaniePrezentu() {
        return false;
    }

    public boolean isEditorModeWydaniePrezentuFiskalnego() {
        return false;
    }

    public String getItemBarcode(int i) {
        return items.get(i).barcode;
    }

    public UdrIdentifier getItemProductCode(int i) {
        return items.get(i).productId;
    }

    /**
     * The line index serves as its unique id.
     */
    public int getItemUniqueId(int i) {
        return i;
    }

    public UUID getItemUUID(int i) {
        return items.get(i).uuid;
    }

    public IProduct.ProductType getItemProductType(int i) {
        return null;
    }

    public IProductGroup getItemProductGroup(int i) {
        // Returns a new group fake on each call, with the same name and id every time.
        return Fakes.of(IProductGroup.class, "getName", "Towary", "getId", TUdrIdFactory.createIdFactory().createFromInt(1));
    }

    public INumber getItemQuantity(int i) {
        return items.get(i).quantity;
    }

    public INumber getPrice(int i) {
        return items.get(i).price;
    }

    public INumber getPriceChanged(int i) {
        return items.get(i).price;
    }

    public INumber getItemBasePrice(int i) {
        return items.get(i).basePrice;
    }

    public INumber getItemBasePriceMin(int i) {
        return TNumbersFactory.ZERO;
    }

    public INumber getItemProductAdditionalDiscount(int i) {
        return TNumbersFactory.ZERO;
    }

    public INumber getItemBaseValue(int i) {
        // Base price times quantity, rounded to 2 places; neither the rate nor the rule discounts
        // enter.
        return items.get(i).basePrice.multiply(items.get(i).quantity).round(2);
    }

    public INumber getItemValue(int i) {
        // Example: 3 x 4.99 = 14.97, less a 4.47 discount, gives 10.50.
        return items.get(i).price.multiply(items.get(i).quantity).round(2).subtract(discountAmount(i));
    }

    public INumber getItemDiscountedValue(int i) {
        return getItemValue(i);
    }

    public IDiscount getItemDiscount(int i) {
        return items.get(i).discount;
    }

    public void setDiscount(int i, IDiscount discount) {
        items.get(i).discount = discount;
    }

    /**
     * Clears both the rate and the rule discounts and restores the base price, so a recalculation
     * starts from the undiscounted line.
     */
    public void resetDiscount(int i) throws ELoyaltyException {
        items.get(i).discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.NONE, TNumbersFactory.ZERO);
        items.get(i).ruleDiscounts.clear();
        items.get(i).price = items.get(i).basePrice;
    }

    /**
     * Only the rule is stored and the three flags are ignored. Adding the same rule twice counts
     * it twice in discountAmount.
     */
    public void addDiscount(int i, ILoyaltyDiscountSetter.IDiscountItemRule rule, boolean forcePointsType, boolean substract, boolean isPrivate) {
        items.get(i).ruleDiscounts.add(rule);
    }

    public INumber getTransactionBaseValue() {
        INumber sum = TNumbersFactory.ZERO;
        for (int i = 0; i < items.size(); i++) {
            // Storno lines are skipped. For lines of 2 x 30.00 and 1 x 50.00 the sum is 110.00.
            sum = items.get(i).storno ? sum : sum.add(getItemBaseValue(i));
        }
        return sum;
    }

    public INumber getTransactionValue() {
        INumber sum = TNumbersFactory.ZERO;
        for (int i = 0; i < items.size(); i++) {
            // Skips storno lines as above, but sums the discounted line values.
            sum = items.get(i).storno ? sum : sum.add(getItemValue(i));
        }
        return sum;
    }

    public INumber getLastAddedItemsValue() {
        return TNumbersFactory.ZERO;
    }

    public INumber getLastAddedItemsTransactionValue() {
        return TNumbersFactory.ZERO;
    }

    public INumber getTransactionPackagesValue() {
        return TNumbersFactory.ZERO;
    }

    public IDateTime getTransactionTime() {
        return time;
    }

    public TDiscountRoundup.ValueDiscountPriceRoundup getValueDiscountPriceRoundupMethod() {
        return TDiscountRoundup.ValueDiscountPriceRoundup.VDPR_STANDARD;
    }

    public ArrayList<IPCLRuleUsed> getUsedRules() {
        return usedRules;
    }

    public void setUsedRules(ArrayList<IPCLRuleUsed> rules) {
        usedRules = rules;
    }

    /**
     * The recalculation switch and the end texts are accepted and dropped.
     */
    public void setTurnOffRecalculate(boolean b) {
    }

    public void clearAdditionalTextEnd() {
    }

    public void addAdditionalTextEnd(String text) {
    }
}
