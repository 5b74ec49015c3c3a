/*
 * Each method passes a rule kind of this loyalty platform to its own calculator class and catches
 * any Exception from it, so the caller always gets a TLoyaltyRuleCalculated back. On failure the
 * caller gets a default object from the no-argument constructor. Two methods also write the
 * exception to the event journal at SEVERE level before returning. Apart from that, the methods
 * only forward their arguments.
 */
package pl.com.galnolix.retail.loyalty.mplatform.rule;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;

import java.util.logging.Level;

public class TMPlaftormRuleCalculate {

    /**
     * This entry point works on the one product group picked by productNoKey and passes no event
     * journal. A failure is not logged; the caller gets the same default result the calculator
     * returns when the group holds too few units.
     */
    public static TLoyaltyRuleCalculated okresowaObnizka(
            IWebLoyaltyDiscountRule rule,
            String productNoKey,
            TWebLoyalty.TProductList productList,
            ILoyaltyDiscountSetter setter,
            TPCLPruductUsedController pclPruductUsedController) {

        try {
            return TMPlaftormRuleOkresowaObnizka.calculate(rule, productNoKey, productList, setter, pclPruductUsedController);
        } catch (Exception e) {
            return new TLoyaltyRuleCalculated();
        }
    }

    /**
     * An exception here is logged with its message and the exception itself before the default
     * result is returned.
     */
    public static TLoyaltyRuleCalculated promosztukaZaCene(
            IWebLoyaltyDiscountRule rule,
            TWebLoyalty.TTRansactionProductGroupManager productGroupManager,
            String productNoKey,
            TWebLoyalty.TProductList productList,
            ILoyaltyDiscountSetter setter,
            TPCLPruductUsedController pclPruductUsedController,
            IEventJournal eventJournal) {

        try {
            return TMPlaftormRulePromosztukaZaCene.calculate(rule, productGroupManager, setter, pclPruductUsedController, eventJournal);
        } catch (Exception e) {
            eventJournal.logEvent(Level.SEVERE, e.getMessage(), e);
            return new TLoyaltyRuleCalculated();
        }
    }

    /**
     * An exception here is not logged. The caller gets the same default result that
     * TMPlaftormRuleProcentowa returns when a required product is missing or short.
     */
    public static TLoyaltyRuleCalculated procentowa(
            IWebLoyaltyDiscountRule rule,
            TWebLoyalty.TTRansactionProductGroupManager productGroupManager,
            ILoyaltyDiscountSetter setter,
            TPCLPruductUsedController pclPruductUsedController,
            IEventJournal eventJournal) {

        try {
            return TMPlaftormRuleProcentowa.calculate(rule, productGroupManager, setter, pclPruductUsedController, eventJournal);
        } catch (Exception e) {
            return new TLoyaltyRuleCalculated();
        }
    }

    /**
     * As in procentowa, an exception is dropped without logging and the default result is
     * returned.
     */
    public static TLoyaltyRuleCalculated promosztukaZProduktem(
            IWebLoyaltyDiscountRule rule,
            TWebLoyalty.TTRansactionProductGroupManager productGroupManager,
            ILoyaltyDiscountSetter setter,
            TPCLPruductUsedController pclPruductUsedController,
            IEventJournal eventJournal) {

        try {
            return TMPlaftormRulePromosztukaZProduktem.calculate(rule, productGroupManager, setter, pclPruductUsedController, eventJournal);
        } catch (Exception e) {
            return new TLoyaltyRuleCalculated();
        }
    }

    /**
     * An exception here is logged at SEVERE with the exception attached, then the default result
     * is returned.
     */
    public static TLoyaltyRuleCalculated zestawWirtualny(
            IWebLoyaltyDiscountRule rule,
            TWebLoyalty.TTRansactionProductGroupManager productGroupManager,
            ILoyaltyDiscountSetter setter,
            TPCLPruductUsedController pclPruductUsedController,
            IEventJournal eventJournal) {

        try {
            return TMPlaftormRuleZestawWirtualny.calculate(rule, productGroupManager, setter, pclPruductUsedController, eventJournal);

        } catch (Exception e) {
            eventJournal.logEvent(Level.SEVERE, e.getMessage(), e);
            return new TLoyaltyRuleCalculated();
        }
    }
}
