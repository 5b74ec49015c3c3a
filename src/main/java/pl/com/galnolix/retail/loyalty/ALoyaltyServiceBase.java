/*
 * Base class for loyalty services; it keeps the collaborators passed to its constructor and gives
 * subclasses default behaviour. Its main logic picks a new-customer action from threshold rules
 * read from the data provider. Its protected helpers read web loyalty discount rules, either all
 * of them or those of one rule type, and keep only the rules active now. Forbidden payment types
 * are read once from the data provider at construction, and each instance creates its own spoof
 * pinpad. Coupon printing, async listener registration and disposal do nothing here, and every
 * card code is accepted.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;

import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.ICouponsPmtPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.pinpad.TFactoryPinpad;
import pl.com.galnolix.retail.customers.ICustomerCardFormatListEditor;
import pl.com.galnolix.retail.customers.ICustomerListEditor;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFuntionsPeriodicity;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

abstract public class ALoyaltyServiceBase implements ILoyaltyService {

    /**
     * Created per instance and returned by getPinpad.
     */
    private final IPinpad pinpad = TFactoryPinpad.createPinpadSpoof();
    protected ICouponsPmtPrinter locCouponPrinter = null;
    protected IDefaultLoyaltyServiceDataProvider locDataProv = null;
    protected IRuleManager locRuleManager = null;
    protected IDefaultLoyaltyServiceDataProvider.IPaymentTypeDiscountRestriction[] locForbiddenPaymentTypes = new IDefaultLoyaltyServiceDataProvider.IPaymentTypeDiscountRestriction[0];
    protected ICustomerCardFormatListEditor.ICustomerCardFormatDs locCardFmtDs = null;
    protected ICustomerListEditor.ICustomerDataSource locCustDs = null;
    protected IEventJournal locLog = null;
    protected ILoyaltyUserInterface locLoyaltyUserInterface = null;
    protected boolean locCzyObslugaPoziomuCen = false;
    protected boolean locIsManualDiscountOverride = false;
    protected int locPosNumber = 0;
    /**
     * Filter passed to every web rule read below; it is protected and non-final, so a subclass can
     * reassign it before reading.
     */
    protected AWebLoyaltyDiscountRule.TWebLoyaltyRuleSourceRead ruleSourceRead = AWebLoyaltyDiscountRule.TWebLoyaltyRuleSourceRead.ALL_WITHOUT_LOYALTY_POINT;

    public ALoyaltyServiceBase(IRuleManager ruleManager, IDefaultLoyaltyServiceDataProvider dataProv, ICustomerCardFormatListEditor.ICustomerCardFormatDs cardFmtDs, ICustomerListEditor.ICustomerDataSource custDs, ILoyaltyUserInterface loyaltyUserInterface, boolean locCzyObslugaPoziomuCen, boolean isManualDiscountOverride, IEventJournal locLog, int posNumber) {
        this.locRuleManager = ruleManager;
        this.locDataProv = dataProv;
        this.locCardFmtDs = cardFmtDs;
        this.locCustDs = custDs;
        // dataProv must be non-null here, since its restrictions are read at once.
        this.locForbiddenPaymentTypes = dataProv.getDiscountRestriction();
        this.locLoyaltyUserInterface = loyaltyUserInterface;
        this.locLog = locLog;
        this.locCzyObslugaPoziomuCen = locCzyObslugaPoziomuCen;
        this.locIsManualDiscountOverride = isManualDiscountOverride;
        this.locPosNumber = posNumber;
    }

    @Override
    public void setCouponPrinter(ICouponsPmtPrinter printer) {
        locCouponPrinter = printer;
    }

    @Override
    public IPinpad getPinpad() {
        return pinpad;
    }

    @Override
    public ILoyaltyNewCustomerAction getActionForNewCustomer(UdrIdentifier udr, ILoyaltyDiscountSetter lds) {
        boolean requestNewCustomer = false;
        INumber locNumber = TNumbersFactory.ZERO;

        int stopien = 0;
        try {
            // The rules are sorted by ascending threshold and scanned from the highest down, so
            // the first match is the largest threshold strictly below the transaction base value.
            // With thresholds 100, 200 and 500, a base of 250 picks 200, while a base of exactly
            // 200 picks 100 because the comparison is strict.
            IPcmDiscountRule.IPcmThresholdNewCustomerRule[] rules = locDataProv.readRuleNewCustomer();

            Arrays.sort(rules, new Comparator<IPcmDiscountRule.IPcmThresholdNewCustomerRule>() {
                //Metoda compare porównuje dwa elementy ... jeśli pierwszy
                //element będzie mniejszy od drugiego to zostanie zwrócona
                //wartość minusowa
                @Override
                public int compare(IPcmDiscountRule.IPcmThresholdNewCustomerRule pdr1, IPcmDiscountRule.IPcmThresholdNewCustomerRule pdr2) {
                    return pdr1.getThresholdValue().compareTo(pdr2.getThresholdValue());
                }
            });

            if (rules != null) {
                for (int i = rules.length - 1; i >= 0; i--) {
                    if (lds.getTransactionBaseValue().compareTo(rules[i].getThresholdValue()) > 0) {
                        // The flag is set before the rate and level are read, so if those reads
                        // fail, the action still requests a new customer and uses the zero rate or
                        // level 0 default for any value that could not be read.
                        requestNewCustomer = true;
                        try {
                            locNumber = rules[i].getDiscountRate();
                            stopien = rules[i].getDiscountLevel();
                        } catch (Exception ex) {
                            locLog.logEvent(Level.SEVERE, ex.getMessage(), ex);
                        }
                        //dla rozwiazania kilku rekordow w tabeli wyjscie po pierwszym znalezionym
                        break;

                    }
                }
            }
        } catch (Exception ex) {
            // Any failure outside the per-rule reads, such as in reading, sorting or comparing
            // rules, is logged and yields no request, with the rate left at zero and the level at
            // 0.
            locLog.logEvent(Level.SEVERE, ex.getMessage(), ex);
            requestNewCustomer = false;
        }

        // Holds the values chosen above; it carries no messages.
        class TLocNewCustomerAction implements ILoyaltyNewCustomerAction {

            private int locDiscountLevel = 0;
            private boolean locRequestNewCustomer = false;
            private INumber locDiscountRate = TNumbersFactory.ZERO;

            public TLocNewCustomerAction(boolean requestNewCustomer, INumber discountRate, int discountLevel) {
                this.locRequestNewCustomer = requestNewCustomer;
                this.locDiscountRate = discountRate;
                this.locDiscountLevel = discountLevel;
            }

            @Override
            public ILoyaltyMessage[] getMessage() {
                return new ILoyaltyMessage[0];
            }

            @Override
            public boolean requestNewCustomer() {
                return locRequestNewCustomer;

            };

            @Override
            public INumber getDiscountRate() {
                return locDiscountRate;
            }

            @Override
            public int getDiscountLevel() {
                return locDiscountLevel;
            }

        }
        return new TLocNewCustomerAction(requestNewCustomer, locNumber, stopien);

    }

    /**
     * The base class has nothing to release.
     */
    @Override
    public void dispose() {
    }

    /**
     * Coupon printing does nothing here, even when a printer was given through setCouponPrinter.
     */
    @Override
    public void printCoupon(ICouponsPmtCoupon[] coupons, int count, int count1) throws ECouponsException {
    }

    @Override
    public void printCouponsAndVouchersOnline(ICouponsPmtCoupon[] coupons, int count) throws ECouponsException {
    }

    @Override
    public void setLoyaltyAsyncListener(ILoyaltyAsyncListener listener) {
    }

    /**
     * Returns true without examining the code.
     */
    @Override
    public boolean isCardCodeSupported(String cardCode) {
        return true;
    }

    /**
     * Reads every rule for ruleSourceRead, then keeps only those active at the current moment.
     */
    protected IWebLoyaltyDiscountRule[] readWebRuleTab() {
        //pobiera wszystkie
        IWebLoyaltyDiscountRule[] locRuleWeb =
                locDataProv.readWebLoyaltyDiscountRules(ruleSourceRead);
        //usuwa te nie aktywne
        locRuleWeb = TWebLoyaltyFuntionsPeriodicity.filtrRuleActiveNow(locRuleWeb);
        return locRuleWeb;
    }

    /**
     * Works like readWebRuleTab, but asks the data provider only for rules of type
     * Regula_KuponProcentowyRealizacja.
     */
    protected IWebLoyaltyDiscountRule[] readWebRulePercentRealization() {
        //pobiera reguly danego typu
        IWebLoyaltyDiscountRule[] locRuleWeb =
                locDataProv.readWebLoyaltyDiscountRulesByRuleType(new IWebLoyaltyDiscountRule.WebLoyaltyRuleType[]{IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponProcentowyRealizacja}, ruleSourceRead);
        //usuwa te nie aktywne
        locRuleWeb = TWebLoyaltyFuntionsPeriodicity.filtrRuleActiveNow(locRuleWeb);
        return locRuleWeb;
    }

    /**
     * Works like readWebRuleTab, but asks the data provider only for rules of type
     * Regula_KuponKwotowyRealizacja.
     */
    protected IWebLoyaltyDiscountRule[] readWebRuleCouponRealization() {
        //pobiera reguly danego typu
        IWebLoyaltyDiscountRule[] locRuleWeb =
                locDataProv.readWebLoyaltyDiscountRulesByRuleType(new IWebLoyaltyDiscountRule.WebLoyaltyRuleType[]{IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponKwotowyRealizacja}, ruleSourceRead);
        //usuwa te nie aktywne
        locRuleWeb = TWebLoyaltyFuntionsPeriodicity.filtrRuleActiveNow(locRuleWeb);
        return locRuleWeb;
    }
}
