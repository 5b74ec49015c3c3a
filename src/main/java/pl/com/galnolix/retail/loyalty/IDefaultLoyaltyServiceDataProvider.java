/*
 * Declares the data source that a default loyalty service reads from and writes to. It covers
 * customers found by card, discount and web loyalty rules looked up by card number, card type,
 * rule type or rule source, and loyalty points and transaction history. It also covers sale
 * limits, discount levels, default and new-customer rules, and discount restrictions per payment
 * type. Only writeDiscountRate stores data; the other methods read it, and some declare throws
 * Exception, so callers must handle failures there.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.ArrayList;

import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.ICustomerCard;
import pl.com.galnolix.retail.customers.ICustomerDiscountLevel;
import pl.com.galnolix.retail.image.TPosImage;
import pl.com.galnolix.retail.paymentform.IPaymentForm;
import pl.com.galnolix.retail.storechainclient.IStoreChainSaleLimitInfo;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;

public interface IDefaultLoyaltyServiceDataProvider {
    /**
     * One payment type's discount restriction: a forbidden flag, a rate reduction and the
     * exceptions to the ban, returned as an array by getDiscountRestriction.
     */
    public interface IPaymentTypeDiscountRestriction {

        IPaymentForm.PaymentType getType();

        boolean isDiscountRateForbidden();

        INumber getDiscountRateReduction();

        String[] getExceptionsFromForbidden();
    }
    
    public ICustomer readCustomerByCard(ICustomerCard card) throws Exception;
    /**
     * The card-based overloads here and below differ only in whether a card type narrows the
     * lookup.
     */
    public IPcmDiscountRule[] readDiscountRulesByCard(String  customerCardNo, Integer cardType);
    public IWebLoyaltyDiscountRule[] readWebLoyaltyDiscountRules(String customerCardNo);
    public IWebLoyaltyDiscountRule[] readWebLoyaltyDiscountRules(String customerCardNo, Integer cardType);
    public IPcmDiscountRule[] readDiscountRulesByCard(String customerCardNo);    
    public ILoyaltyPointsRule[] readLoyaltyPointsRules(boolean onlyActive) throws Exception;
    public INumber readPointsByCard(String customerCardNo);
    public UdrClosableIterator readLoyaltyTransactionsHistory(String customerCardNo) throws Exception;    
    /**
     * Reads rules by a source filter instead of by card; the next method narrows the same filter
     * to an array of rule types.
     */
    public IWebLoyaltyDiscountRule[] readWebLoyaltyDiscountRules(AWebLoyaltyDiscountRule.TWebLoyaltyRuleSourceRead sourceRead);
    public IWebLoyaltyDiscountRule[] readWebLoyaltyDiscountRulesByRuleType(IWebLoyaltyDiscountRule.WebLoyaltyRuleType type[], AWebLoyaltyDiscountRule.TWebLoyaltyRuleSourceRead sourceRead);
    public IStoreChainSaleLimitInfo readSaleLimitInfo(String customerCardNo, UdrIdentifier fleetId) throws Exception;
    public ICustomerDiscountLevel readDiscountLevelByNumber(int priceLevel) throws Exception;
    public IPcmDefaultDiscountRule[] readPCMDiscountDefaultRules();
    public IPcmDiscountRule.IPcmThresholdNewCustomerRule[] readRuleNewCustomer() throws Exception;
    public void writeDiscountRate(String customerCardNo, INumber discountRate);
    public IPaymentTypeDiscountRestriction[] getDiscountRestriction();
    public String getFirstDefaultCurrencyCode();
    ArrayList<TPosImage> readImage(Integer customerAutoId, String customerOSId);
}
