/*
 * Builds web rules of the MPlatform types from UDR records shaped like POS rule rows, serves them
 * through an IRuleManager lambda that filters by rule type and product code, and runs
 * TMPlatformLoyaltyService sessions on SaleFixture sales. Discounts and used rules are read from
 * the fixture after the session calls. The tests cover the percent, periodic price and promo price
 * types, a rule split into a quantity row and a price row, and a rule whose quantity is not met.
 */
package pl.com.galnolix.retail.loyalty.mplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.ICustomerCardFormatListEditor;
import pl.com.galnolix.retail.loyalty.AWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.Fakes;
import pl.com.galnolix.retail.loyalty.IDefaultLoyaltyServiceDataProvider;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.IRuleManager;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule.WebLoyaltyRuleType;
import pl.com.galnolix.retail.loyalty.SaleFixture;
import pl.com.galnolix.retail.loyalty.TWebLoyaltyDiscountRule;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * M/Platform service: its rule calculators give the discounts of a sale at subtotal.
 */
public class TMPlatformLoyaltyServiceTest {

    /**
     * Barcodes used as product codes; other test classes use them too.
     */
    public static final String A = "5900000000011";
    public static final String B = "5900000000028";

    /** A rule as the POS database holds it: type, and per product the code, quantity and price. */
    public static IWebLoyaltyDiscountRule rule(int id, WebLoyaltyRuleType type, String code, String quantity, String price) throws Exception {
        // The id serves as both the rule id and the product id. The single product row has Type 2,
        // carries quantity and price together, and leaves Param1 null.
        TBasicUdrStruct product = new TBasicUdrStruct();
        product.addIdentifierValue("ProductId", TUdrIdFactory.createIdFactory().createFromInt(id));
        product.addStringValue("productcode", code);
        product.addIntegerValue("Type", 2);
        product.addBigDecimalValue("quantity", new BigDecimal(quantity));
        product.addBigDecimalValue("price", new BigDecimal(price));
        product.addIntegerValue("Param1", null);
        TBaseUdrTable products = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
        products.addElement(product);
        TBasicUdrStruct rule = new TBasicUdrStruct();
        rule.addIdentifierValue("RuleId", TUdrIdFactory.createIdFactory().createFromInt(id));
        rule.addStringValue("Name", "R" + id);
        // The enum type is stored as the integer the rule record holds, through convertFromType.
        rule.addIntegerValue("Type", AWebLoyaltyDiscountRule.convertFromType(type));
        rule.addTableValue("Products", products);
        return TWebLoyaltyDiscountRule.createWebRule(rule);
    }

    /** Rules by product code, the way the session asks for them. */
    public static IRuleManager rules(IWebLoyaltyDiscountRule... rules) {
        // Called with a product code and the set of wanted rule types. Returns, in the given
        // order, every rule of a wanted type whose product key set contains the code, or an empty
        // list.
        return (code, types) -> {
            List<IWebLoyaltyDiscountRule> found = new ArrayList<IWebLoyaltyDiscountRule>();
            for (IWebLoyaltyDiscountRule r : rules) {
                if (types.contains(r.getType()) && r.getProductKeySet().contains(code)) {
                    found.add(r);
                }
            }
            return found;
        };
    }

    public static TMPlatformLoyaltyService service(IRuleManager rules) {
        // Every data provider read returns a Fakes default.
        IDefaultLoyaltyServiceDataProvider data = Fakes.of(IDefaultLoyaltyServiceDataProvider.class);
        return new TMPlatformLoyaltyService(rules, data, Fakes.of(ICustomerCardFormatListEditor.ICustomerCardFormatDs.class), null,
                null, false, false, Fakes.of(IEventJournal.class), 1, true);
    }

    @Test
    public void subtotalAppliesPercentAndPeriodicPriceRules() throws Exception {
        ILoyaltyCustomerSession session = service(rules(rule(1, WebLoyaltyRuleType.Regula_MPlatform_Procentowa, A, "1", "15"),
                rule(2, WebLoyaltyRuleType.Regula_MPlatform_OkresowaObnizka, B, "1", "3.50"))).createCustomerSession(Fakes.of(ICustomer.class));
        SaleFixture sale = new SaleFixture().add(A, 1, "1", "12.40").add(B, 2, "3", "4.99");

        assertTrue(session.receiptSubtotal(sale.setter).isCalculationsDone());

        // 15% of 12.40 = 1.86; 3 x 4.99 = 14.97 at 3 x 3.50 = 10.50 is 4.47 off.
        assertEquals(0, sale.discountAmount(0).compareTo(TNumbersFactory.createNumber("1.86")));
        assertEquals(0, sale.discountAmount(1).compareTo(TNumbersFactory.createNumber("4.47")));
        // Both rules were used, one for each line.
        assertEquals(2, sale.usedRules.size());
    }

    @Test
    public void quantityRowAndPriceRowOfOneProductMakeOneRule() throws Exception {
        TBaseUdrTable products = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
        // Each row is {Type, quantity, price}: a Type 1 row with quantity 1 and no price, then a
        // Type 0 row with price 3.50 and no quantity. A null string becomes a null field.
        for (String[] row : new String[][] { { "1", "1", null }, { "0", null, "3.50" } }) {
            TBasicUdrStruct product = new TBasicUdrStruct();
            product.addIdentifierValue("ProductId", TUdrIdFactory.createIdFactory().createFromInt(2));
            product.addStringValue("productcode", B);
            product.addIntegerValue("Type", Integer.valueOf(row[0]));
            product.addBigDecimalValue("quantity", row[1] == null ? null : new BigDecimal(row[1]));
            product.addBigDecimalValue("price", row[2] == null ? null : new BigDecimal(row[2]));
            product.addIntegerValue("Param1", null);
            products.addElement(product);
        }
        TBasicUdrStruct rule = new TBasicUdrStruct();
        rule.addIdentifierValue("RuleId", TUdrIdFactory.createIdFactory().createFromInt(2));
        rule.addIntegerValue("Type", AWebLoyaltyDiscountRule.convertFromType(WebLoyaltyRuleType.Regula_MPlatform_OkresowaObnizka));
        rule.addTableValue("Products", products);
        // This rule struct has no Name field, unlike the ones built by rule.
        ILoyaltyCustomerSession session = service(rules(TWebLoyaltyDiscountRule.createWebRule(rule))).createCustomerSession(Fakes.of(ICustomer.class));
        SaleFixture sale = new SaleFixture().add(B, 2, "3", "4.99");

        session.receiptSubtotal(sale.setter);

        // The two rows together are expected to act like one periodic row of quantity 1 at 3.50:
        // 14.97 - 10.50 = 4.47.
        assertEquals(0, sale.discountAmount(0).compareTo(TNumbersFactory.createNumber("4.47")));
    }

    @Test
    public void promoPriceCoversOnlyWholeSets() throws Exception {
        // Promo price rule on A: quantity 2, price 7.50.
        ILoyaltyCustomerSession session = service(rules(rule(3, WebLoyaltyRuleType.Regula_MPlatform_PromosztukaZaCene, A, "2", "7.50")))
                .createCustomerSession(Fakes.of(ICustomer.class));
        SaleFixture sale = new SaleFixture();
        // Five separate lines of one piece each at 10.00, not one line of five.
        for (int i = 0; i < 5; i++) {
            sale.add(A, 1, "1", "10.00");
        }

        session.receiptSubtotal(sale.setter);

        // Two sets of 2 at 7.50 each; the fifth piece keeps its price.
        for (int i = 0; i < 4; i++) {
            // Each of the first four pieces is expected to be 10.00 - 7.50 = 2.50 off, and each
            // line's first rule discount names the promo type as its source.
            assertEquals(0, sale.discountAmount(i).compareTo(TNumbersFactory.createNumber("2.50")));
            assertEquals(WebLoyaltyRuleType.Regula_MPlatform_PromosztukaZaCene, sale.items.get(i).ruleDiscounts.get(0).getDiscountFrom());
        }
        // 5 pieces make two whole sets of 2, with one piece left over.
        assertTrue(sale.discountAmount(4).isZero());
    }

    @Test
    public void rulesWaitForSubtotalAndForTheirQuantity() throws Exception {
        ILoyaltyCustomerSession session = service(rules(rule(1, WebLoyaltyRuleType.Regula_MPlatform_Procentowa, A, "2", "15")))
                .createCustomerSession(Fakes.of(ICustomer.class));
        // One line of 2 pieces meets the rule's quantity of 2.
        SaleFixture sale = new SaleFixture().add(A, 1, "2", "12.40");

        // calculateDiscount is expected to apply and record no rule, even though the quantity is
        // met.
        session.calculateDiscount(sale.setter);
        assertTrue(sale.discountAmount(0).isZero());
        assertTrue(sale.usedRules.isEmpty());

        // The quantity is changed directly on the item, so the next call sees 1 piece, below the
        // rule's 2.
        sale.items.get(0).quantity = TNumbersFactory.ONE;
        session.receiptSubtotal(sale.setter);
        assertTrue(sale.discountAmount(0).isZero());
        assertTrue(sale.usedRules.isEmpty());
    }
}
