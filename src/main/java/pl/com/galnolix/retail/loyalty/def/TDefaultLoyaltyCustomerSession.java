/*
 * Computes and applies loyalty-card discounts to the lines of a sale for one customer session, and
 * reports coupons, cashier notices and the rules used back through an ILoyaltyDiscountSetter. The
 * constructors sort the threshold and web rule tables, and later calls depend on that order.
 * calculateDiscount and calculateDiscountChangedLines pick one of three paths: fiscal gift issue,
 * the web-rule path (newCalculateDiscount) when PCLoyalty is available, or the older
 * threshold-only path. Payment-form notices, manual discounts and coupon lists change shared
 * fields such as locDiscountTurnedOff, locDiscountReduction, locManualDiscount and couponsRe, and
 * the next recalculation reads them. Points sessions, account info and the permanent rate write at
 * receipt end are built from the same card and rule state.
 */
package pl.com.galnolix.retail.loyalty.def;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.ICouponsPmtPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.customers.ICustomerCard;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo.ILoyaltyDiscountCoupon;
import pl.com.galnolix.retail.loyalty.ALoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.AWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ELoyaltyFiscalPresentException;
import pl.com.galnolix.retail.loyalty.IDefaultLoyaltyServiceDataProvider;
import pl.com.galnolix.retail.loyalty.ILoyaltyAccountInfo;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsRule;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyUserInterface;
import pl.com.galnolix.retail.loyalty.IPcmDiscountRule;
import pl.com.galnolix.retail.loyalty.IPcmDiscountRule.IPcmThresholdDiscountRule;
import pl.com.galnolix.retail.loyalty.IUsedNotifyRuleDesc;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType;
import pl.com.galnolix.retail.loyalty.TDiscountCoupon;
import pl.com.galnolix.retail.loyalty.TLoyaltyReceiptSubtotalInfo;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TRoznicaWWartosciRabatu;
import pl.com.galnolix.retail.loyalty.TWebParamDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponEmissionCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLoyaltyRuleOfflineCoupon;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleOffline;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty.TProductPosition;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLoyaltyDefaultFunction;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFuntionsPeriodicity;
import pl.com.galnolix.retail.paymentform.IPaymentForm;
import pl.com.galnolix.retail.storechainclient.IStoreChainSaleLimitInfo;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * One customer's loyalty session on top of ALoyaltyCustomerSession, which supplies the card, the
 * base discount, the manual discounts, the data provider, the log and the UI. Each recalculation
 * first resets or reads the discounts already on the setter's lines, then applies new ones. Most
 * fields below are set once by a constructor; the payment-form fields, the coupons and the last
 * threshold rule change while the session is in use.
 */
public class TDefaultLoyaltyCustomerSession extends ALoyaltyCustomerSession {

    /**
     * Sale limits for the card. When this is null, every calculation path skips both the value
     * limit check and the quantity limit check, because each call is guarded by a null test.
     */
    private IStoreChainSaleLimitInfo locLimitInfo = null;
    /**
     * Threshold discount rules, sorted by the first constructor in ascending threshold order so
     * that getDiscountRateByValue can walk them from the highest threshold down.
     */
    private IPcmDiscountRule[] locPcmRuleTab = new IPcmDiscountRule[ 0 ];
    /**
     * Web loyalty rules that every rule loop walks in array order. The first constructor sorts
     * them by ascending priority; setWebRuleTab and reloadDiscountRule replace the array without
     * sorting it again.
     */
    private IWebLoyaltyDiscountRule[] locWebRuleTab = new IWebLoyaltyDiscountRule[ 0 ];
    /**
     * Decides where reloadDiscountRule reads rules from; NONE turns reloading off. The second
     * constructor always sets NONE.
     */
    private PCLoyaltyDiscountRuleReadType locPCLoyaltyDiscountRuleRead = PCLoyaltyDiscountRuleReadType.NONE;
    /**
     * Value-coupon rules, used both to emit value coupons and to match coupon codes in
     * verifyDiscountsCoupons; the percent table on the next line plays the same part for percent
     * coupons.
     */
    private IWebLoyaltyDiscountRule[] locWebRuleCouponValueRealization = new IWebLoyaltyDiscountRule[ 0 ];
    private IWebLoyaltyDiscountRule[] locWebRuleCouponPercentRealization = new IWebLoyaltyDiscountRule[ 0 ];
    private ILoyaltyPointsRule[] locPointsRuleTab = new ILoyaltyPointsRule[ 0 ];
    /**
     * Transaction value below which getDiscountRateByValue returns zero instead of the card's base
     * rate when no threshold rule applies.
     */
    private INumber locSessionThreshold = TNumbersFactory.ZERO;
    //Jeżeli nastąpi zmiana aktualnego rabatu pozostanie tu wartość zmieniającej go reguły
    private IPcmThresholdDiscountRule locLastRule = null;
    /**
     * When false, getDiscountRateByValue ignores the threshold rules and receiptCompleted never
     * stores a permanent rate.
     */
    private boolean locSesRegulyRabatoweAktywne = false;
    /**
     * Set by notifyPaymentFormUsed when a forbidden payment type is used; while true, every
     * calculation path uses a zero card rate. clearUsedPaymentFormInfo clears it.
     */
    private boolean locDiscountTurnedOff = false;
    /**
     * Largest rate reduction required by the payment forms used so far. Each path subtracts it
     * from the card rate and clamps the result at zero.
     */
    private INumber locDiscountReduction = TNumbersFactory.ZERO;
    /**
     * Coupon produced by the last emission rule that fired. newCalculateDiscount sets it back to
     * null on each run, and getCoupon exposes it.
     */
    private ICouponsPmtCoupon couponEm = null;
    /**
     * Coupons that realization rules may redeem. setCouponsList sets it, and newCalculateDiscount
     * wraps each entry in a TPCLCouponCalculated on every run.
     */
    private ILoyaltyDiscountCoupon[] couponsRe = new ILoyaltyDiscountCoupon[ 0 ];
    /**
     * Set by verifyDiscountsCoupons whenever more than one coupon competes; setCouponsList clears
     * it first and shows a notice when it ends up true.
     */
    private boolean locCzyNastapilaZmianaRegulKuponow = false;
    private String locImgBaseUrl;
    /**
     * Passed on to TDefaultLoyaltyPointsSession when a plain points session is built.
     */
    boolean locZapisPunktowLokalnie = false;
    /**
     * Service settings read on every calculation: PCLoyalty availability, the price rounding mode
     * and the points and account options.
     */
    private TLoyaltyServiceParams locParams = null;
    private boolean locCzyObslugaLimitow;
    private boolean locCzyObslugaLimitowIlosciowych;

    /**
     * Full session constructor. It copies the card data and rule tables into fields, sorts the
     * rule tables, and records card problems for later instead of throwing.
     */
    public TDefaultLoyaltyCustomerSession( ICustomerCard arg_cardCode, String arg_customerName, INumber arg_discountRate, IPcmDiscountRule[] arg_pmdTab,
            IWebLoyaltyDiscountRule[] arg_pcmRule, PCLoyaltyDiscountRuleReadType locPCLoyaltyDiscountRuleRead, INumber arg_threshold_ds, boolean arg_accepted, IDateTime arg_validTo,
            boolean arg_regulySesyjnempActual, ILoyaltyPointsRule[] arg_pointsRuleTab, IStoreChainSaleLimitInfo arg_limits, int arg_locDefaultPriceLevel,
            IWebLoyaltyDiscountRule[] locCouponRuleVal, IWebLoyaltyDiscountRule[] locCouponRulePer, ILoyaltyUserInterface arg_loyaltyUI, IEventJournal arg_eventJournal,
            final IDefaultLoyaltyServiceDataProvider arg_defaultLoyaltyServiceDataProvider, boolean locCzyObslugaLimitow, boolean locCzyObslugaLimitowIlosciowych,
            final ICouponsPmtPrinter arg_couponsPmtPrinter, IDefaultLoyaltyServiceDataProvider.IPaymentTypeDiscountRestriction[] locForbiddenPaymentTypes, String imgBaseUrl,
            boolean isManyCustomerService, boolean locZapisPunktowLokalnie, boolean sprawdzanieWaznosciKarty, TLoyaltyServiceParams aLocParams, boolean arg_deleteDiscountOnClearButton ) {
        // The last argument is the session's exception; null here marks a normal session. The card
        // checks at the end may fill locE afterwards.
        super( arg_loyaltyUI, arg_eventJournal, arg_defaultLoyaltyServiceDataProvider, arg_couponsPmtPrinter, locForbiddenPaymentTypes, isManyCustomerService, arg_deleteDiscountOnClearButton,
                null );
        locCard = arg_cardCode;
        locValidUntil = arg_validTo;
        locDefaultPriceLevel = arg_locDefaultPriceLevel;
        // Copies the name into a new String, so the field never shares the caller's String object.
        locName = new String( arg_customerName );
        // The source marker of the card discount is RABAT_KONTRAHENTA only for a positive rate; a
        // zero or negative rate is stored with NOT_DEFINED.
        ILoyaltyDiscountSetter.DefaultDiscountFrom type = ILoyaltyDiscountSetter.DefaultDiscountFrom.NOT_DEFINED;
        if ( arg_discountRate.isPositive() ) {
            type = ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KONTRAHENTA;
        }
        // The card discount is built with type VALUE, but getDiscountRateByValue and
        // getDefaultDiscountRate read only its number and use it as a rate.
        locDiscount = TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.VALUE, arg_discountRate, type );
        this.locAccepted = arg_accepted;
        locPcmRuleTab = arg_pmdTab;
        locWebRuleTab = arg_pcmRule;
        this.locPCLoyaltyDiscountRuleRead = locPCLoyaltyDiscountRuleRead;
        locWebRuleCouponValueRealization = locCouponRuleVal;
        locWebRuleCouponPercentRealization = locCouponRulePer;
        locPointsRuleTab = arg_pointsRuleTab;
        locLimitInfo = arg_limits;
        locSessionThreshold = arg_threshold_ds;
        locSesRegulyRabatoweAktywne = arg_regulySesyjnempActual;
        this.locCzyObslugaLimitow = locCzyObslugaLimitow;
        this.locCzyObslugaLimitowIlosciowych = locCzyObslugaLimitowIlosciowych;
        this.locImgBaseUrl = imgBaseUrl;
        this.locZapisPunktowLokalnie = locZapisPunktowLokalnie;
        this.locParams = aLocParams;
        // Arrays.sort reorders the passed array in place, and the field refers to that same array,
        // so the caller's array ends up sorted too.
        Arrays.sort( locPcmRuleTab, new Comparator<IPcmDiscountRule>() {
            @Override
            public int compare( IPcmDiscountRule arg0, IPcmDiscountRule arg1 ) {
                // Only two threshold rules are ordered by threshold value; any pair involving
                // another rule type compares as equal. Example: thresholds 200, 100 and 300 become
                // 100, 200, 300.
                if ( arg0 instanceof IPcmDiscountRule.IPcmThresholdDiscountRule &&
                        arg1 instanceof IPcmDiscountRule.IPcmThresholdDiscountRule ) {
                    return ( ( IPcmDiscountRule.IPcmThresholdDiscountRule ) arg0 ).getThresholdValue().compareTo( ( ( IPcmDiscountRule.IPcmThresholdDiscountRule ) arg1 ).getThresholdValue() );
                }
                return 0;
            }
        } );
        // Orders web rules by ascending getPriority(), so a rule with priority 1 is tried before
        // one with priority 5, and rules with equal priority compare as equal.
        Arrays.sort( locWebRuleTab, new Comparator<IWebLoyaltyDiscountRule>() {
            @Override
            public int compare( IWebLoyaltyDiscountRule o1, IWebLoyaltyDiscountRule o2 ) {
                if ( o1.getPriority() == o2.getPriority() ) {
                    return 0;
                } else if ( o1.getPriority() > o2.getPriority() ) {
                    return 1;
                } else {
                    return -1;
                }
            }
        } );
        // An invalidated or disabled card does not stop construction. The message is stored in
        // locE and the session is still built. Invalidation is checked before disabling, so a card
        // that is both gets the invalidation message with its date.
        if ( sprawdzanieWaznosciKarty ) {
            if ( locCard.isInvalidated() ) {
                locE = new Exception( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Karta_o_kodzie" ) + locCard.getCardCode() +
                        Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Karta_o_kodzie_jest_uniewazniona" ) + locCard.getInvalidate().toStringFormatted( "yyyy-MM-dd HH:mm:ss" ) + "." );
            } else if ( locCard.isDisabled() ) {
                locE = new Exception( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Karta_o_kodzie" ) + locCard.getCardCode() +
                        Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Karta_o_kodzie_jest_nieaktywna" ) );
            }
        }
    }

    /**
     * Constructor for a session that carries an exception. It passes e to the superclass and sets
     * no pcm, web or coupon rules, so those tables keep their empty initial values and all rule
     * loops do nothing. Reloading is turned off through NONE.
     */
    public TDefaultLoyaltyCustomerSession( ICustomerCard arg_cardCode, INumber arg_threshold_ds, IDateTime arg_validTo, boolean arg_regulySesyjnempActual, ILoyaltyPointsRule[] arg_pointsRuleTab,
            Exception e, ILoyaltyUserInterface arg_loyaltyUI, IEventJournal arg_eventJournal,
            IDefaultLoyaltyServiceDataProvider arg_defaultLoyaltyServiceDataProvider, boolean locCzyObslugaLimitow, boolean locCzyObslugaLimitowIlosciowych,
            boolean arg_deleteDiscountOnClearButton, ICouponsPmtPrinter arg_couponsPmtPrinter, IDefaultLoyaltyServiceDataProvider.IPaymentTypeDiscountRestriction[] locForbiddenPaymentTypes,
            String imgBaseUrl, boolean isManyCustomerService, boolean locZapisPunktowLokalnie, TLoyaltyServiceParams aLocParams ) {
        super( arg_loyaltyUI, arg_eventJournal, arg_defaultLoyaltyServiceDataProvider, arg_couponsPmtPrinter, locForbiddenPaymentTypes, isManyCustomerService, arg_deleteDiscountOnClearButton, e );
        locCard = arg_cardCode;
        locValidUntil = arg_validTo;
        locPCLoyaltyDiscountRuleRead = PCLoyaltyDiscountRuleReadType.NONE;
        locPointsRuleTab = arg_pointsRuleTab;
        locSessionThreshold = arg_threshold_ds;
        locSesRegulyRabatoweAktywne = arg_regulySesyjnempActual;
        this.locCzyObslugaLimitow = locCzyObslugaLimitow;
        this.locCzyObslugaLimitowIlosciowych = locCzyObslugaLimitowIlosciowych;
        this.locImgBaseUrl = imgBaseUrl;
        this.locZapisPunktowLokalnie = locZapisPunktowLokalnie;
        this.locParams = aLocParams;
    }

    /**
     * Returns either an empty array or a one-element array holding the coupon emitted during the
     * last newCalculateDiscount run.
     */
    @Override
    public ICouponsPmtCoupon[] getCoupon() {
        List<ICouponsPmtCoupon> ret = new ArrayList<ICouponsPmtCoupon>( 0 );
        if ( couponEm != null ) {
            ret.add( couponEm );
        }
        return ret.toArray( new ICouponsPmtCoupon[ ret.size() ] );
    }

    /**
     * Picks the card rate for a transaction value. It walks the sorted threshold rules from the
     * highest threshold down and returns the first rule that the value reaches and whose rate
     * beats the base rate, recording that rule in locLastRule. Example: base 3, rules 100→5 and
     * 200→8; a value of 250 gives 8 and a value of 150 gives 5. If no rule applies, the result is
     * zero below locSessionThreshold and the base rate otherwise.
     */
    private INumber getDiscountRateByValue( INumber arg_value ) {
        if ( locSesRegulyRabatoweAktywne && locPcmRuleTab.length > 0 ) {
            for ( int i = locPcmRuleTab.length - 1; i >= 0; --i ) {
                if ( locPcmRuleTab[ i ] instanceof IPcmThresholdDiscountRule ) {
                    IPcmThresholdDiscountRule rule = ( IPcmThresholdDiscountRule ) locPcmRuleTab[ i ];
                    // Reaching the threshold exactly counts: a value of 200 meets a rule with
                    // threshold 200.
                    if ( arg_value.compareTo( rule.getThresholdValue() ) >= 0 ) {
                        if ( rule.getDiscountRate().compareTo( locDiscount.getValue() ) > 0 ) {
                            // locLastRule keeps the last rule that won in any call of this
                            // session; a later call that finds no rule does not clear it, and
                            // receiptCompleted reads it.
                            locLastRule = rule;
                            return rule.getDiscountRate();
                        }
                    }
                }
            }
        }
        if ( arg_value.compareTo( locSessionThreshold ) < 0 ) {
            return TNumbersFactory.ZERO;
        } else {
            return locDiscount.getValue();
        }
    }

    /**
     * Web-rule calculation. It clears the card discounts on the lines, applies the web discount
     * rules, then the threshold and card rate with the limit checks, then emission and
     * cashier-notice rules, and finally publishes coupons, notices and used rules to the setter.
     * czyPrzyKoncuTransakcji is true only when called from receiptSubtotal.
     */
    private void newCalculateDiscount( ILoyaltyDiscountSetter arg_discountSetter, boolean czyPrzyKoncuTransakcji ) throws ELoyaltyException {
        // With no lines, nothing is touched, including the status info and couponEm from the
        // previous run.
        if ( arg_discountSetter.getItemsCount() == 0 ) {
            return;
        }
        arg_discountSetter.getStatusInfo().getInvalidCouponInformation().setMessage( null );
        couponEm = null;
        //Przy obsłudze wielu klientów nie czyść tu rabatów
        if ( !isManyCustomerService && locEnableClearDiscount ) {
            //zeruj rabaty karty lojalnościowej. Zeruj przed przestawianiem ceny
            arg_discountSetter.setTurnOffRecalculate( true );
            for ( int i = 0; i < arg_discountSetter.getItemsCount(); i++ ) {
                if ( !arg_discountSetter.isItemStorno( i ) ) {
                    arg_discountSetter.resetDiscount( i );
                }
            }
            arg_discountSetter.setTurnOffRecalculate( false );
        }
        if ( !isManyCustomerService ) {
            arg_discountSetter.clearAdditionalTextEnd();
        }
        // The used-rule list starts from createNewRulesFromTransaction; each later stage appends
        // to it, and the full list is handed to setUsedRules at the end.
        ArrayList<IPCLRuleUsed> czyRegulyZastosowane = createNewRulesFromTransaction( arg_discountSetter );
        //lista utworzona celem przechowywania wykorzystanych rabatów
        ArrayList<TRoznicaWWartosciRabatu> czyRabatUdzielony = new ArrayList<TRoznicaWWartosciRabatu>();
        // A single used-product controller is shared by the web discount rules and
        // newCalculatePosDiscount, so lines already taken by one rule are seen by the later steps.
        TPCLPruductUsedController usedController = new TPCLPruductUsedController( arg_discountSetter );
        TPCLCouponCalculated[] couponCalculated = createCouponCalculated( couponsRe );
        // isCalculateRule decides for the given czyPrzyKoncuTransakcji whether web rules run at
        // all; when it is false, only the card rate below is applied.
        if ( isCalculateRule( czyPrzyKoncuTransakcji ) ) {
            czyRegulyZastosowane.addAll( newCalculatePcLoyaltyDiscountRule( arg_discountSetter, czyPrzyKoncuTransakcji, usedController, couponCalculated ) );
        }
        //Obsluga starych regu oraz rabatowania
        INumber locTransactionValue = arg_discountSetter.getTransactionBaseValue().add( arg_discountSetter.getLastAddedItemsValue() );
        INumber rate = getDiscountRateByValue( locTransactionValue );
        if ( locLimitInfo != null ) {
            if ( locCzyObslugaLimitow ) {
                // Checks the larger of the two totals against the limits. Example: a base total of
                // 120 and a current total of 100 are checked as 120. An exceeded limit throws,
                // which ends this method before the line discounts, status info and used rules are
                // updated.
                checkTransactionInLimits( TNumbersFactory.max( arg_discountSetter.getTransactionValue().add( arg_discountSetter.getLastAddedItemsTransactionValue() ),
                        locTransactionValue ) );
            }
            if ( locCzyObslugaLimitowIlosciowych ) {
                checkTransactionInQuantityLimits( arg_discountSetter );
            }
        }
        newCalculatePosDiscount( arg_discountSetter, usedController, czyRabatUdzielony, rate, czyPrzyKoncuTransakcji );
        IUsedNotifyRuleDesc notifyRuleCashier = null;
        if ( isCalculateRule( czyPrzyKoncuTransakcji ) ) {
            czyRegulyZastosowane.addAll( newCalculatePcLoyaltyEmissionRule( arg_discountSetter ) );
            notifyRuleCashier = newCalculatePcLoyaltyNotifyRule( arg_discountSetter, czyRegulyZastosowane );
        }
        //Uaktualiznie stanu
        if ( locCouponPrinter.isCouponPrinterAvailable() ) {
            arg_discountSetter.getStatusInfo().getCouponEmissionInformation().setCouponOffline( couponEm != null ? couponEm : null );
        }
        // A notice reaches the cashier status only in ICON or QUESTION mode; any other mode, or no
        // notice, clears the notice from the status info.
        if ( notifyRuleCashier != null && ( notifyRuleCashier.getMode() == IUsedNotifyRuleDesc.NotifyRuleShowMode.ICON
                || notifyRuleCashier.getMode() == IUsedNotifyRuleDesc.NotifyRuleShowMode.QUESTION ) ) {
            arg_discountSetter.getStatusInfo().getNotifyCashierInformation().setNotifyRuleDesc( notifyRuleCashier );
        } else {
            arg_discountSetter.getStatusInfo().getNotifyCashierInformation().setNotifyRuleDesc( null );
        }
        // Only the coupons being redeemed are published; the second and third arguments are always
        // empty here.
        arg_discountSetter.getStatusInfo().getCouponRealizationInformation().setLoyaltyCouponCalculated( couponCalculated, new TPCLCouponCalculated[ 0 ], new TPCLCouponCalculated[ 0 ] );
        //uaktualnienie listy reguł
        arg_discountSetter.setUsedRules( czyRegulyZastosowane );
        locEnableClearDiscount = true;
    }

    /**
     * Applies the card rate, product bonus rates and manual discounts to each line that no web
     * rule has used. When a whole-receipt amount discount or markup is set, it gathers the lines
     * left without a rate discount and hands them to the amount-distribution functions after the
     * loop.
     */
    private void newCalculatePosDiscount( ILoyaltyDiscountSetter arg_discountSetter, TPCLPruductUsedController usedController, ArrayList<TRoznicaWWartosciRabatu> czyRabatUdzielony, INumber rate,
            boolean czyPrzyKoncuTransakcji ) throws ELoyaltyException {
        // A forbidden payment form or a disabled card discount zeroes the rate; otherwise the
        // largest payment reduction is subtracted. Example: rate 5 with reduction 7 gives -2,
        // which the next check clamps to 0.
        if ( locDiscountTurnedOff || isCardDiscountDisabled ) {
            rate = TNumbersFactory.ZERO;
        } else if ( locDiscountReduction.isPositive() ) {
            rate = rate.subtract( locDiscountReduction );
        }
        if ( rate.isNegative() ) {
            rate = TNumbersFactory.ZERO;
        }
        boolean rabatKwotowyNaCalyParagon = false;
        boolean narzutKwotowyNaCalyParagon = false;
        // Only a positive manual discount turns on whole-receipt handling: a VALUE type means an
        // amount discount and a MARKUP_VALUE type means an amount markup. Other types leave both
        // flags false.
        if ( locManualDiscount.getValue().isPositive() ) {
            if ( locManualDiscount.getType() == IDiscount.DiscountType.VALUE ) {
                rabatKwotowyNaCalyParagon = true;
            } else if ( locManualDiscount.getType() == IDiscount.DiscountType.MARKUP_VALUE ) {
                narzutKwotowyNaCalyParagon = true;
            }
        }
        ArrayList<TProductPosition> productAtPrice = new ArrayList<TWebLoyalty.TProductPosition>();
        ArrayList<TProductPosition> productChangedPrice = new ArrayList<TWebLoyalty.TProductPosition>();
        // Storno, return, prepaid and package lines are never discounted here.
        for ( int i = 0; i < arg_discountSetter.getItemsCount(); i++ ) {
            if ( arg_discountSetter.isItemStorno( i ) ) {
                continue;
            } else if ( arg_discountSetter.isItemReturn( i ) ) {
                continue;
            } else if ( arg_discountSetter.isItemPrepaid( i ) ) {
                continue;
            } else if ( arg_discountSetter.isItemPackage( i ) ) {
                continue;
            }
            //sprawdzenie czy na pozycji znajduje się towar odledzony przez rabat regulą PCLoyalty
            if ( arg_discountSetter.isUsedWebRule( i ) ) {
                continue;
            }
            boolean locCzyCenaZmienalnaLinia = arg_discountSetter.isItemPriceChangeAllowed( i );
            boolean locCzyMoznaRabatowacLinie = arg_discountSetter.isItemDiscountForCardAllowed( i );
            try {
                //domyslna operacja na liniach
                IDiscount itemDiscount = arg_discountSetter.getItemDiscount( i );
                IDiscount itemManualDiscount = locManualItemDiscount.get( Integer.toString( arg_discountSetter.getItemUniqueId( i ) ) );
                INumber additionalRate = TNumbersFactory.ZERO;
                // The product's extra discount is added on top of the card rate only for a known
                // customer whose card discount is not disabled. A positive manual RATE on the line
                // replaces the sum completely.
                if ( isCustomerInfo() && !isCardDiscountDisabled ) {
                    //dodatkowy rabat produktu z karty klienta, doliczany do rabatu karty
                    additionalRate = arg_discountSetter.getItemProductAdditionalDiscount( i );
                }
                INumber itemRate = rate.add( additionalRate );
                if ( itemManualDiscount != null && itemManualDiscount.getType() == IDiscount.DiscountType.RATE && itemManualDiscount.getValue().isPositive() ) {
                    itemRate = itemManualDiscount.getValue();
                }
                IDiscount discount = TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.RATE, itemRate );
                // A manual percent markup on the line wins over everything else, but is applied
                // only when the line's price may change.
                if ( itemManualDiscount != null && itemManualDiscount.getType() == IDiscount.DiscountType.MARKUP_RATE ) {
                    //jeżeli istnieje narzut procentowy to ustaw narzut procentowy
                    if ( locCzyCenaZmienalnaLinia ) {
                        arg_discountSetter.setDiscount( i, itemManualDiscount );
                    }
                } else if ( ( itemDiscount.getType() != IDiscount.DiscountType.RATE || itemDiscount.getValue().compareTo( itemRate ) != 0 )
                        && itemDiscount.getValue().isPositive() ) {
                    if ( locCzyCenaZmienalnaLinia ) {
                        if ( locParams.getLoyaltyPriceRoundup() == ILoyaltyDiscountSetter.LoyaltyPriceRoundup.NO ) {
                            //bez zaokrąglenia
                            arg_discountSetter.setDiscount( i, discount );
                        } else {
                            // Applies the rate to the base price, not to the current price.
                            // Example: base 9.99 at rate 10 gives 8.991, which ZL1 rounds up to 9
                            // and GR10 rounds up to 9.0; any other mode leaves 8.991.
                            INumber price = arg_discountSetter.getItemBasePrice( i ).multiply( TNumbersFactory.ONE.subtract( discount.getValue().moveDecimalPoint( -2 ) ) );
                            //zaokrąglanie
                            switch ( locParams.getLoyaltyPriceRoundup() ) {
                                case ZL1:
                                    price = price.round( 0, INumber.ROUNDING_MODE.UP );//w górę
                                    break;
                                case GR10:
                                    price = price.round( 1, INumber.ROUNDING_MODE.UP );//w górę
                                    break;
                                default:
                            }
                            arg_discountSetter.setPrice( i, price, true );
                        }
                    }
                } else if ( itemManualDiscount != null && itemManualDiscount.getType() == IDiscount.DiscountType.RATE && itemManualDiscount.getValue().isPositive() ) {
                    if ( locCzyCenaZmienalnaLinia ) {
                        arg_discountSetter.setDiscount( i, itemManualDiscount );
                    }
                } else if ( discount.getValue().isPositive() ) {
                    // nadaj rabat
                    if ( locCzyCenaZmienalnaLinia || locCzyMoznaRabatowacLinie ) {
                        arg_discountSetter.setDiscount( i, discount );
                    }
                } else if ( rabatKwotowyNaCalyParagon || narzutKwotowyNaCalyParagon ) {
                    //wylicz podstawowe dane na pozycji
                    if ( locCzyCenaZmienalnaLinia || locCzyMoznaRabatowacLinie ) {
                        String pivotID = arg_discountSetter.getItemProductCode( i ).getHashCode();
                        INumber quantity = arg_discountSetter.getItemQuantity( i );
                        INumber price = arg_discountSetter.getPrice( i );
                        INumber priceMic = arg_discountSetter.getItemBasePrice( i );
                        INumber priceMinimum = arg_discountSetter.getItemBasePriceMin( i );
                        INumber locItemValue = arg_discountSetter.getItemValue( i );
                        INumber locItemOryginalValue = arg_discountSetter.getItemBaseValue( i );
                        TProductPosition productPosition = new TProductPosition( pivotID, i, quantity, price, priceMic, priceMinimum, locItemValue, locItemOryginalValue,
                                arg_discountSetter.getItemUUID( i ) );
                        int priceDiffToPicPrice = arg_discountSetter.getPrice( i ).compareTo( arg_discountSetter.getItemBasePrice( i ) );
                        if ( priceDiffToPicPrice == 0 ) {
                            productAtPrice.add( productPosition );
                        } else {
                            //pozycje o zmienionych cenach
                            productChangedPrice.add( productPosition );
                        }
                    }
                }
            } catch ( ELoyaltyException e ) {
                locLog.logEvent( Level.SEVERE, e.getMessage(), e );
            }
        }
        // Amount discount and markup exclude each other because they come from one manual discount
        // type. The markup amount is passed negated.
        if ( rabatKwotowyNaCalyParagon ) {
            //przejdź do algorytmu rabatów kwotowych na paragonie
            TPCLoyaltyDefaultFunction.wykonajRabatKwotowyNaCalyParagon( arg_discountSetter, locManualDiscount.getValue(), productAtPrice, productChangedPrice, czyPrzyKoncuTransakcji );
        } else if ( narzutKwotowyNaCalyParagon ) {
            TPCLoyaltyDefaultFunction.wykonajNarzutKwotowyNaCalyParagon( arg_discountSetter, locManualDiscount.getValue().negate(), productAtPrice, productChangedPrice );
        }
    }

    /**
     * Returns the first non-null cashier notice, taken from the current notice rules in array
     * order, or null when there is none.
     */
    private IUsedNotifyRuleDesc newCalculatePcLoyaltyNotifyRule( ILoyaltyDiscountSetter arg_discountSetter, final ArrayList<IPCLRuleUsed> czyRegulyZastosowane ) {
        IUsedNotifyRuleDesc notifyRuleCashier = null;
        for ( IWebLoyaltyDiscountRule webRegula : locWebRuleTab ) {
            // A new current time is taken for every rule, and rules outside their validity at that
            // moment are skipped.
            IDateTime data = TDateTimeFactory.createDateTime();
            if ( !webRegula.isActual( data ) ) {
                continue;
            }
            switch ( webRegula.getType() ) {
                case Regula_KomunikatDlaKasjera:
                    notifyRuleCashier = TPCLoyaltyRuleOffline.komunikatDlaKasjera( webRegula, arg_discountSetter, czyRegulyZastosowane );
                    if ( notifyRuleCashier != null ) {
                        return notifyRuleCashier;
                    }
                    break;
                default:
            }
        }
        return notifyRuleCashier;
    }

    /**
     * Runs the value and percent coupon emission rules in array order and stops at the first rule
     * that produces a coupon. The returned list holds at most one used rule.
     */
    private ArrayList<IPCLRuleUsed> newCalculatePcLoyaltyEmissionRule( ILoyaltyDiscountSetter arg_discountSetter ) {
        ArrayList<IPCLRuleUsed> czyRegulyZastosowane = new ArrayList<IPCLRuleUsed>();
        for ( IWebLoyaltyDiscountRule webRegula : locWebRuleTab ) {
            IDateTime data = TDateTimeFactory.createDateTime();
            if ( !webRegula.isActual( data ) ) {
                continue;
            }
            TPCLCouponEmissionCalculated couponCal = new TPCLCouponEmissionCalculated();
            switch ( webRegula.getType() ) {
                case Regula_KuponKwotowyEmisja:
                    // The rule's own check runs first; if it fails, couponCal stays empty and the
                    // loop moves on to the next rule.
                    if ( TPCLoyaltyRuleOfflineCoupon.checkEmisjaKuponu( webRegula ) ) {
                        couponCal = TPCLoyaltyRuleOfflineCoupon.emisjaKuponuKwotowegoOdParagonu( webRegula, arg_discountSetter,
                                locWebRuleCouponValueRealization, locLog, locDataProv.getFirstDefaultCurrencyCode() );
                    }
                    break;
                case Regula_KuponProcentowyEmisja:
                    if ( TPCLoyaltyRuleOfflineCoupon.checkEmisjaKuponu( webRegula ) ) {
                        couponCal = TPCLoyaltyRuleOfflineCoupon.emisjaKuponuProcentowegoOdParagonu( webRegula, arg_discountSetter,
                                locWebRuleCouponPercentRealization, locLog, locDataProv.getFirstDefaultCurrencyCode() );
                    }
                    break;
                default:
                    break;
            }
            // A produced coupon ends the search even without a coupon printer; in that case
            // nothing is recorded, couponEm stays null and only a log entry is written.
            if ( couponCal.getCouponEmission().size() > 0 ) {
                if ( locCouponPrinter.isCouponPrinterAvailable() ) {
                    // Only the first emitted coupon and the first used rule of the result are
                    // kept; the coupon's barcode is then filled from its own amount.
                    couponEm = couponCal.getCouponEmission().get( 0 );
                    czyRegulyZastosowane.add( couponCal.getUsedRuleList().get( 0 ) );
                    couponEm.feelBarcodeWithAmount( couponEm.getAmount() );
                } else {
                    locLog.logEvent( Level.FINER, Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow" ) );
                }
                //Wyjdz z metody po pierwszej udanej emisji kuponu
                return czyRegulyZastosowane;
            }
        }
        return czyRegulyZastosowane;
    }

    /**
     * Runs each current web discount rule in array order, through the rule's check and then its
     * calculation. Used rules are collected and each applied rule's receipt-end text is added. A
     * rule that reports a discount on all items stops the remaining rules.
     */
    private ArrayList<IPCLRuleUsed> newCalculatePcLoyaltyDiscountRule( final ILoyaltyDiscountSetter arg_discountSetter, boolean czyPrzyKoncuTransakcji, TPCLPruductUsedController usedController,
            TPCLCouponCalculated[] couponCalculated ) {
        ArrayList<IPCLRuleUsed> czyRegulyZastosowane = new ArrayList<IPCLRuleUsed>();
        for ( IWebLoyaltyDiscountRule webRegula : locWebRuleTab ) {
            IDateTime data = TDateTimeFactory.createDateTime();
            if ( !webRegula.isActual( data ) ) {
                continue;
            }
            TLoyaltyRuleCalculated loyaltyRuleCal = new TLoyaltyRuleCalculated();
            switch ( webRegula.getType() ) {
                case Regula_Rabat_na_najtansze:
                    if ( TPCLoyaltyRuleOffline.checkRabatNaNajtansze( webRegula, locLog ) ) {
                        loyaltyRuleCal = TPCLoyaltyRuleOffline.rabatNaNajtansze( webRegula, arg_discountSetter, czyPrzyKoncuTransakcji, usedController, locLog );
                    }
                    break;
                case Regula_RabatOdWartosciPar:
                    if ( TPCLoyaltyRuleOffline.checkRabatOdWartosciParagonu( webRegula ) ) {
                        loyaltyRuleCal = TPCLoyaltyRuleOffline.rabatOdWartosciParagonu( webRegula, arg_discountSetter, czyPrzyKoncuTransakcji, usedController, locLog );
                    }
                    break;
                case Regula_Towary_plus_gratis:
                    if ( TPCLoyaltyRuleOffline.checkTowaryPlusGratis( webRegula, locLog ) ) {
                        loyaltyRuleCal = TPCLoyaltyRuleOffline.towaryPlusGratis( webRegula, arg_discountSetter, usedController, locLog );
                    }
                    break;
                case Regula_KuponKwotowyRealizacja:
                    // Coupon realization rules run only when coupons were registered; the percent
                    // realization receives only the first coupon, while the value realization
                    // receives the whole array.
                    if ( couponCalculated.length > 0 ) {
                        loyaltyRuleCal = TPCLoyaltyRuleOfflineCoupon.obslugaKuponuKwotowegoOdParagonu( webRegula, arg_discountSetter, czyPrzyKoncuTransakcji, usedController, couponCalculated, locLog );
                    }
                    break;
                case Regula_KuponProcentowyRealizacja:
                    if ( couponCalculated.length > 0 ) {
                        loyaltyRuleCal = TPCLoyaltyRuleOfflineCoupon.obslugaKuponuProcentowegoOdParagonu( webRegula, arg_discountSetter, usedController, couponCalculated[ 0 ] );
                    }
                    break;
                case Regula_Wielopak:
                    if ( TPCLoyaltyRuleOffline.checkWielopak( webRegula, locLog ) ) {
                        loyaltyRuleCal = TPCLoyaltyRuleOffline.calculateWielopak( webRegula, arg_discountSetter, usedController, czyPrzyKoncuTransakcji, locLog );
                    }
                    break;
                case Regula_RabatOdIlosciTow:
                    if ( TPCLoyaltyRuleOffline.checkRabatOdIlosci( webRegula, locLog ) ) {
                        loyaltyRuleCal = TPCLoyaltyRuleOffline.rabatOdIlosci( webRegula, arg_discountSetter, usedController, czyPrzyKoncuTransakcji, locLog );
                    }
                    break;
                case Regula_ZestawZaKwote:
                    if ( TPCLoyaltyRuleOffline.checkZestawZaKwote( webRegula ) ) {
                        // This rule type also receives the list of rules applied so far in this
                        // loop, so its result can depend on the rules that ran before it.
                        loyaltyRuleCal = TPCLoyaltyRuleOffline.zestawZaKwote( webRegula, arg_discountSetter, usedController, czyRegulyZastosowane, locLog );
                    }
                    break;
                default:
                    break;
            }
            if ( loyaltyRuleCal.getUsedRuleList().size() > 0 ) {
                czyRegulyZastosowane.addAll( loyaltyRuleCal.getUsedRuleList() );
                String textReceiptEnd = webRegula.getTextReceiptEnd();
                // The receipt-end text is added only when the rule actually used something and the
                // text is not null.
                if ( textReceiptEnd != null ) {
                    arg_discountSetter.addAdditionalTextEnd( textReceiptEnd );
                }
            }
            if ( loyaltyRuleCal.isDiscountOnAllItems() ) {
                return czyRegulyZastosowane;
            }
        }
        return czyRegulyZastosowane;
    }

    /**
     * Threshold-only calculation used when PCLoyalty is not available. It derives the rate, checks
     * the limits, sets the whole-receipt amount discount and recalculates every line from the card
     * rate, the product bonus rates and the manual rates.
     */
    private void oldCalculateDiscount( ILoyaltyDiscountSetter arg_discountSetter ) throws ELoyaltyException {
        // The value here is the same one used by newCalculateDiscount: the base total plus the
        // items added last.
        INumber locTransactionValue = arg_discountSetter.getTransactionBaseValue().add( arg_discountSetter.getLastAddedItemsValue() );
        INumber rate = getDiscountRateByValue( locTransactionValue );
        if ( locLimitInfo != null && locCzyObslugaLimitow ) {
            checkTransactionInLimits( TNumbersFactory.max( arg_discountSetter.getTransactionValue().add( arg_discountSetter.getLastAddedItemsTransactionValue() ),
                    locTransactionValue ) );
        }
        // A zero manual VALUE discount is pushed to the transaction before the lines are
        // recalculated; a positive one is pushed after the loop.
        if ( locManualDiscount.getType() == IDiscount.DiscountType.VALUE && locManualDiscount.getValue().isZero() ) {
            arg_discountSetter.setValueDiscountOnTransaction( locManualDiscount.getValue() );
        }
        if ( locLimitInfo != null && locCzyObslugaLimitowIlosciowych ) {
            checkTransactionInQuantityLimits( arg_discountSetter );
        }
        //wyłączenie lub obniżenie rabatu zależnie od użytej formy płatności
        if ( locDiscountTurnedOff || isCardDiscountDisabled ) {
            rate = TNumbersFactory.ZERO;
        } else if ( locDiscountReduction.isPositive() ) {
            rate = rate.subtract( locDiscountReduction );
        }
        if ( rate.isNegative() ) {
            rate = TNumbersFactory.ZERO;
        }
        IDiscount manualDiscount = TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.RATE, rate );
        for ( int i = 0; i < arg_discountSetter.getItemsCount(); i++ ) {
            try {
                IDiscount itemDiscount = arg_discountSetter.getItemDiscount( i );
                if ( arg_discountSetter.isItemReturn( i ) || arg_discountSetter.isItemStorno( i ) ) {
                    continue;
                }
                IDiscount itemManualDiscount = locManualItemDiscount.get( Integer.toString( arg_discountSetter.getItemUniqueId( i ) ) );
                INumber additionalRate = TNumbersFactory.ZERO;
                if ( isCustomerInfo() && !isCardDiscountDisabled ) {
                    additionalRate = arg_discountSetter.getItemProductAdditionalDiscount( i );
                }
                INumber itemRate = rate.add( additionalRate );
                // Any manual RATE on the line, even zero, replaces the computed rate; otherwise a
                // positive whole-receipt manual RATE replaces it. Example: card 5 and bonus 2 give
                // 7, but a manual whole-receipt rate of 10 makes it 10.
                if ( itemManualDiscount != null && itemManualDiscount.getType() == IDiscount.DiscountType.RATE ) {
                    itemRate = itemManualDiscount.getValue();
                } else if ( locManualDiscount.getType() == IDiscount.DiscountType.RATE && locManualDiscount.getValue().isPositive() ) {
                    itemRate = locManualDiscount.getValue();
                }
                IDiscount discount = TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.RATE, itemRate );
                // A line that already holds exactly this RATE is left alone. With rounding on and
                // a manual line rate of zero, its base price is restored instead, because in
                // rounding mode the discount was applied through the price.
                if ( itemDiscount.getType() == IDiscount.DiscountType.RATE
                        && itemDiscount.getValue().compareTo( itemRate ) == 0 ) {
                    if ( locParams.getLoyaltyPriceRoundup() != ILoyaltyDiscountSetter.LoyaltyPriceRoundup.NO && itemManualDiscount != null &&
                            itemManualDiscount.getType() == IDiscount.DiscountType.RATE && itemManualDiscount.getValue().isZero() ) {
                        //przywróć listową
                        arg_discountSetter.setPrice( i, arg_discountSetter.getItemBasePrice( i ) );
                    }
                } else {
                    if ( locParams.getLoyaltyPriceRoundup() == ILoyaltyDiscountSetter.LoyaltyPriceRoundup.NO ) {
                        //bez zaokrąglenia
                        arg_discountSetter.setDiscount( i, discount );
                    } else {
                        // In rounding mode the rate is applied to getPriceChanged, not to the base
                        // price used by the web-rule path. Example: 20.00 at rate 7 gives 18.60,
                        // which ZL1 rounds up to 19.
                        INumber price = arg_discountSetter.getPriceChanged( i ).multiply( TNumbersFactory.ONE.subtract( discount.getValue().moveDecimalPoint( -2 ) ) );
                        //zaokrąglanie
                        switch ( locParams.getLoyaltyPriceRoundup() ) {
                            case ZL1:
                                price = price.round( 0, INumber.ROUNDING_MODE.UP );//w górę
                                break;
                            case GR10:
                                price = price.round( 1, INumber.ROUNDING_MODE.UP );//w górę
                                break;
                            default:
                        }
                        arg_discountSetter.setPrice( i, price, true );
                    }
                }
            } catch ( ELoyaltyException e ) {
                locLog.logEvent( Level.SEVERE, e.getMessage(), e );
            }
        }
        if ( locManualDiscount.getType() == IDiscount.DiscountType.VALUE && locManualDiscount.getValue().isPositive() ) {
            arg_discountSetter.setValueDiscountOnTransaction( locManualDiscount.getValue() );
        }
    }

    /**
     * Recalculates after lines change, without PCLoyalty. It compares the rate before the last
     * added items with the rate after them. If the rate changed, every line is recalculated;
     * otherwise only the lines in indexes are.
     */
    private void oldCalculateDiscountChangedLines( ILoyaltyDiscountSetter arg_discountSetter, int[] indexes ) throws ELoyaltyException {
        IDiscount manualDiscount = TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.RATE, locDiscount.getValue() );
        boolean changed = false;
        INumber transactionValueBefore = arg_discountSetter.getTransactionBaseValue();
        INumber transactionValueAfter = arg_discountSetter.getTransactionBaseValue().add( arg_discountSetter.getLastAddedItemsValue() );
        if ( locLimitInfo != null ) {
            if ( locCzyObslugaLimitow ) {
                checkTransactionInLimits( TNumbersFactory.max( arg_discountSetter.getTransactionValue().add( arg_discountSetter.getLastAddedItemsTransactionValue() ),
                        transactionValueAfter ) );
            }
            if ( locCzyObslugaLimitowIlosciowych ) {
                checkTransactionInQuantityLimits( arg_discountSetter );
            }
        }
        // Payment reductions are applied only to rateAfter, so a payment reduction alone also
        // counts as a change. Example: session threshold 100, base rate 3, value 90 before and 110
        // after gives 0 against 3, so all lines are recalculated.
        INumber rateBefore = getDiscountRateByValue( transactionValueBefore );
        INumber rateAfter = getDiscountRateByValue( transactionValueAfter );
        if ( locDiscountTurnedOff || isCardDiscountDisabled ) {
            rateAfter = TNumbersFactory.ZERO;
        } else if ( locDiscountReduction.isPositive() ) {
            rateAfter = rateAfter.subtract( locDiscountReduction );
        }
        if ( rateAfter.isNegative() ) {
            rateAfter = TNumbersFactory.ZERO;
        }
        if ( rateAfter.compareTo( rateBefore ) != 0 ) {
            changed = true;
            manualDiscount = TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.RATE, rateAfter );
        } else {
            manualDiscount = TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.RATE, rateAfter );
        }
        if ( changed ) {
            //zmiana progu rabatowego - przelicz wszystkie pozycje
            for ( int i = 0; i < arg_discountSetter.getItemsCount(); i++ ) {
                try {
                    if ( arg_discountSetter.isItemStorno( i ) || arg_discountSetter.isItemReturn( i ) ) {
                        continue;
                    }
                    INumber additionalRate = TNumbersFactory.ZERO;
                    if ( isCustomerInfo() ) {
                        additionalRate = arg_discountSetter.getItemProductAdditionalDiscount( i );
                    }
                    INumber rate = rateAfter.add( additionalRate );
                    IDiscount itemManualDiscount = locManualItemDiscount.get( Integer.toString( arg_discountSetter.getItemUniqueId( i ) ) );
                    if ( itemManualDiscount != null && itemManualDiscount.getType() == IDiscount.DiscountType.RATE ) {
                        rate = itemManualDiscount.getValue();
                    } else if ( locManualDiscount.getType() == IDiscount.DiscountType.RATE && locManualDiscount.getValue().isPositive() ) {
                        rate = locManualDiscount.getValue();
                    }
                    IDiscount discount = TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.RATE, rate );
                    // Without rounding, each line's discount is simply replaced. With rounding, a
                    // positive RATE discount is first set to zero so that it does not stack with
                    // the new rounded price.
                    if ( locParams.getLoyaltyPriceRoundup() == ILoyaltyDiscountSetter.LoyaltyPriceRoundup.NO ) {
                        //bez zaokrąglenia
                        arg_discountSetter.setDiscount( i, discount );
                    } else {
                        //rabaty na pozycjach nie są kumulowane
                        IDiscount locstareDiscount = arg_discountSetter.getItemDiscount( i );
                        if ( locstareDiscount.getType() == IDiscount.DiscountType.RATE && locstareDiscount.getValue().isPositive() ) {
                            arg_discountSetter.setDiscount( i,
                                    TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.RATE, TNumbersFactory.ZERO ) );
                        }
                        INumber price = arg_discountSetter.getPriceChanged( i ).multiply( TNumbersFactory.ONE.subtract( discount.getValue().moveDecimalPoint( -2 ) ) );
                        //zaokrąglanie
                        switch ( locParams.getLoyaltyPriceRoundup() ) {
                            case ZL1:
                                price = price.round( 0, INumber.ROUNDING_MODE.UP );//w górę
                                break;
                            case GR10:
                                price = price.round( 1, INumber.ROUNDING_MODE.UP );//w górę
                                break;
                            default:
                        }
                        arg_discountSetter.setPrice( i, price, true );
                    }
                } catch ( ELoyaltyException e ) {
                    locLog.logEvent( Level.SEVERE, e.getMessage(), e );
                }
            }
        } else {
            // Only the indexes passed in are touched here; other lines keep their discounts
            // because the rate did not move.
            for ( int i = 0; i < indexes.length; i++ ) {
                try {
                    INumber additionalRate = TNumbersFactory.ZERO;
                    if ( isCustomerInfo() ) {
                        additionalRate = arg_discountSetter.getItemProductAdditionalDiscount( indexes[ i ] );
                    }
                    INumber rate = rateAfter.add( additionalRate );
                    IDiscount itemManualDiscount = locManualItemDiscount.get( Integer.toString( arg_discountSetter.getItemUniqueId( indexes[ i ] ) ) );
                    if ( itemManualDiscount != null && itemManualDiscount.getType() == IDiscount.DiscountType.RATE ) {
                        rate = itemManualDiscount.getValue();
                    } else if ( locManualDiscount.getType() == IDiscount.DiscountType.RATE && locManualDiscount.getValue().isPositive() ) {
                        rate = locManualDiscount.getValue();
                    }
                    IDiscount discount = TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.RATE, rate );
                    if ( locParams.getLoyaltyPriceRoundup() == ILoyaltyDiscountSetter.LoyaltyPriceRoundup.NO ) {
                        //bez zaokrąglenia
                        if ( arg_discountSetter.getItemDiscount( indexes[ i ] ).getType() == IDiscount.DiscountType.NONE ) {
                            //rabat pozycji ustawiaj tylko jak jest żaden
                            arg_discountSetter.setDiscount( indexes[ i ], discount );
                        }
                    } else {
                        INumber price = arg_discountSetter.getPriceChanged( indexes[ i ] ).multiply( TNumbersFactory.ONE.subtract( discount.getValue().moveDecimalPoint( -2 ) ) );
                        //rabaty na pozycjach nie są kumulowane
                        IDiscount locstareDiscount = arg_discountSetter.getItemDiscount( indexes[ i ] );
                        if ( locstareDiscount.getType() == IDiscount.DiscountType.RATE && locstareDiscount.getValue().isPositive() ) {
                            arg_discountSetter.setDiscount( indexes[ i ],
                                    TDiscountFactory.createDiscountAdapter( IDiscount.DiscountType.RATE, TNumbersFactory.ZERO ) );
                        }
                        //zaokrąglanie
                        switch ( locParams.getLoyaltyPriceRoundup() ) {
                            case ZL1:
                                price = price.round( 0, INumber.ROUNDING_MODE.UP );//w górę
                                break;
                            case GR10:
                                price = price.round( 1, INumber.ROUNDING_MODE.UP );//w górę
                                break;
                            default:
                        }
                        arg_discountSetter.setPrice( indexes[ i ], price, true );
                    }
                } catch ( ELoyaltyException e ) {
                    locLog.logEvent( Level.SEVERE, e.getMessage(), e );
                }
            }
        }
        // Any manual VALUE discount, zero included, is pushed to the transaction after the lines
        // are processed.
        if ( locManualDiscount.getType() == IDiscount.DiscountType.VALUE ) {
            arg_discountSetter.setValueDiscountOnTransaction( locManualDiscount.getValue() );
        }
    }

    @Override
    public void calculateDiscount( ILoyaltyDiscountSetter arg_discountSetter ) throws ELoyaltyException {
        if ( arg_discountSetter.isEditorModeWydaniePrezentuFiskalnego() ) {
            calculateWydaniePrezentuFiskalnego( arg_discountSetter );
        } else if ( locParams.isPCLoyaltyAvailable() ) {
            newCalculateDiscount( arg_discountSetter, false );
        } else {
            oldCalculateDiscount( arg_discountSetter );
        }
    }

    /**
     * Validates a fiscal gift issue and runs the fiscal gift rules. It throws
     * ELoyaltyFiscalPresentException on the first failed condition, then sets the used rules and
     * tells the cashier how the quantity was adjusted.
     */
    private void calculateWydaniePrezentuFiskalnego( ILoyaltyDiscountSetter arg_discountSetter ) throws ELoyaltyException {
        //z regół odszukaj wszystkie wydania prezentu fiskalnego
        ArrayList<IWebLoyaltyDiscountRule> regulyWydaniaFiskalnegoPrezentu = new ArrayList<IWebLoyaltyDiscountRule>();
        // Rules are chosen by type alone; unlike the other rule loops, validity at the current
        // time is not checked here.
        for ( IWebLoyaltyDiscountRule regula : locWebRuleTab ) {
            if ( regula.getType() == IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_FiskalneWydaniePrezentu ) {
            	regulyWydaniaFiskalnegoPrezentu.add( regula );
            }
        }
        if ( regulyWydaniaFiskalnegoPrezentu.size() == 0 ) {
            throw new ELoyaltyFiscalPresentException( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Brak_regul_lojajnosciowych_fiskalnego_wydania_prezentu" ) );
        }
        // The receipt must hold exactly one line; both zero lines and two or more lines throw.
        if ( arg_discountSetter.getItemsCount() != 1 ) {
            throw new ELoyaltyFiscalPresentException(
                    Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Do_paragonu_moze_byc_przyspisany_tylko_1_prezent" ) );
        }
        //produkt wybrany jako prezent nie moze miec ine rabaty (nie moze byc przeceniony)
        if ( !arg_discountSetter.isItemPriceOpenOrOnlyDiscountFromCard( 0 ) ) {
            throw new ELoyaltyFiscalPresentException( Messages.getInstance()
                    .getString( "TDefaultLoyaltyCustomerSession.Jako_prezent_nie_moze_zostac_wybrany_produkt_ktory_nie_podlega_rabatowaniu" ) );
        }
        //produkt wybrany jako prezent musi byc pojedynczy. Nie może byc w nim nic z tandemu
        if ( arg_discountSetter.isItemHasPackage( 0 ) ) {
            throw new ELoyaltyFiscalPresentException( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Jako_prezent_nie_moze_zostac_wybrany_tandem" ) );
        }
        //produkt wybrany jako prezent nie może byc zestawem
        if ( arg_discountSetter.isItemGastroSet( 0 ) ) {
            throw new ELoyaltyFiscalPresentException( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Jako_prezent_nie_moze_zostac_wybrany_zestaw" ) );
        }
        if ( arg_discountSetter.isItemPrepaid( 0 ) ) {
            throw new ELoyaltyFiscalPresentException( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Jako_prezent_nie_moze_zostac_wybrany_prepaid" ) );
        }
        if ( arg_discountSetter.isItemPackage( 0 ) ) {
            throw new ELoyaltyFiscalPresentException( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Jako_prezent_nie_moze_zostac_wybrane_opakowanie" ) );
        }
        ArrayList<IPCLRuleUsed> userRules = new ArrayList<IPCLRuleUsed>();
        // The rule function fills userRules and reports how the quantity was handled, using the
        // card's account id.
        TDefaultLoyaltyFunctions.FiscalPresentChanged resultPresent = TDefaultLoyaltyFunctions.obslugaRegulDlaWydaniaPrezentuFiskalnego( arg_discountSetter, regulyWydaniaFiskalnegoPrezentu, userRules, locCard.getAccountId(),
                locLog );
        // The used rules are stored for every result except BRAK_NIE_ZAAKCEPTOWANY_PREZENT; that
        // result also shows no message.
        if ( resultPresent != TDefaultLoyaltyFunctions.FiscalPresentChanged.BRAK_NIE_ZAAKCEPTOWANY_PREZENT ) {
            arg_discountSetter.setUsedRules( userRules );
        }
        switch ( resultPresent ) {
            case BRAK_NIE_ZAAKCEPTOWANY_PREZENT:
                break;
            case ILOSC_CALKOWITA_PROGRAM_JA_OBNIZYL:
                locLoyaltyUserInterface.showInfoMessage( "", Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.W_ramach_fiskalnego_wydania_prezentu_mozna_wydac_tylko_calkowita_ilosc_towaru_prezentu_minimum_1_a_ilosc_zgromadzonych_punktow_przez_klienta_musi_byc_wystarczajaca_na_wydanie_podanej_ilosci_prezentu" )
                        + Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Ilosc_zgromadzonych_punkotw_przez_klienta_jest_za_mala_na_wydanie_podanej_ilosci_tak_aby_mozliwe_bylo_zrealizowanie_wydania_prezentu" ) );
                break;
            case ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO:
                locLoyaltyUserInterface.showInfoMessage( "", Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.W_ramach_fiskalnego_wydania_prezentu_mozna_wydac_tylko_calkowita_ilosc_towaru_prezentu_minimum_1_a_ilosc_zgromadzonych_punktow_przez_klienta_musi_byc_wystarczajaca_na_wydanie_podanej_ilosci_prezentu" )
                        + Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Podana_ilosc_prezentu_do_wydania_nie_jest_calkowita_program_odpowiednio_obnizy_lub_podwzyzszy_do_1_tak_aby_mozliwe_bylo_zrealizowanie_wydania_prezentu" ) );
                break;
            case ILOSC_NIE_CALKOWITA_ZAOKRAGLONO_LUB_OBNIZONO:
                locLoyaltyUserInterface.showInfoMessage( "", Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.W_ramach_fiskalnego_wydania_prezentu_mozna_wydac_tylko_calkowita_ilosc_towaru_prezentu_minimum_1_a_ilosc_zgromadzonych_punktow_przez_klienta_musi_byc_wystarczajaca_na_wydanie_podanej_ilosci_prezentu" )
                        + Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Podana_ilosc_prezentu_nie_jest_calkowita_lub_ilosc_zgromadzonych_punktow_przez_klienta_jest_za_mala_program_odpowiednio_obnizy_lub_podyzy_tak_aby_mozliwe_bylo_zrealizowanie_wydania_prezentu" ) );
                break;
            case ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE:
                locLoyaltyUserInterface.showInfoMessage( "",
                        "Ilość zgromadzonych punktów przez klienta jest zbył mała do odebrania prezentu w najniższej cenie, ale jest ona wystarczająca do pozwolenia na dokonanie dopłaty do ceny prezentu." );
                break;
            case ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE_I_ZAOKRAGLONO:
                locLoyaltyUserInterface.showInfoMessage( "",
                        "Podana ilość prezentu do wydania nie jest całkowita, program odpowiednio obniży lub podwyższy do 1. Ilość zgromadzonych punktów przez klienta jest zbył mała do odebrania prezentu w najniższej cenie, ale jest ona wystarczająca do pozwolenia na dokonanie dopłaty do ceny prezentu." );
                break;
            default:
                break;
        }
    }

    @Override
    public void setCouponsList( ISaleTransactionInfo.ILoyaltyCouponInfo newCouponAndVouchersList ) {
        locCzyNastapilaZmianaRegulKuponow = false;
        // couponsRe starts as the full list passed in; when verification runs, it is replaced by
        // the coupons verification chose.
        couponsRe = newCouponAndVouchersList.getCoupons();
        if ( newCouponAndVouchersList.getCoupons().length > 0 &&
                ( newCouponAndVouchersList.getCoupons()[ 0 ] instanceof TDiscountCoupon ) ) {
            couponsRe = verifyDiscountsCoupons( newCouponAndVouchersList.getCoupons() );
            if ( locCzyNastapilaZmianaRegulKuponow ) {
                locLoyaltyUserInterface.showInfoMessage( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Uwaga" ),
                        Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.W_przypadku_zarejestreowania_2_lub_wiecej_regul_zostanie_naliczony_rabat_centralnie" ) + "!\n\n" +
                                Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Dla_aktualnie_wczytanych_rabat_wyniesie" ) + " " +
                                TPCLoyaltyRuleOfflineCoupon.calculateCouponDiscountInfo( couponsRe ) );
            }
        }
    }

    /**
     * Coupon codes are read positionally: characters 0-2 and 3-6 are parsed as integers and
     * matched against a rule's params of type 5 and 20 (param2). Codes shorter than 7 characters
     * are skipped and keep their type unset, and so are codes with a non-digit in those
     * positions. Matching coupons are modified in place (priority and type), so
     * the change is visible wherever the same coupon objects are held.
     */
    private ILoyaltyDiscountCoupon[] verifyDiscountsCoupons( ILoyaltyDiscountCoupon[] cupons ) {
        // An empty array gives null; setCouponsList reaches this method only with at least one
        // coupon.
        if ( cupons.length == 0 ) {
            return null;
        }
        for ( int i = 0; i < cupons.length; i++ ) {
            if ( cupons[ i ].getCouponCode().length() < 7 ) {
                continue;
            }
            Integer desc;
            Integer id;
            try {
                desc = Integer.valueOf( cupons[ i ].getCouponCode().substring( 0, 3 ) );
                id = Integer.valueOf( cupons[ i ].getCouponCode().substring( 3, 7 ) );
            } catch ( NumberFormatException ex ) {
                continue;
            }
            boolean enterUpdate = false;
            // Percent rules are tried first; a code that matches a percent rule is never tested
            // against the value rules.
            for ( IWebLoyaltyDiscountRule rule : locWebRuleCouponPercentRealization ) {
                // A rule without a param of type 5 or 20 compares as 0 for that part of the code.
                Integer ruleDesc = 0;
                Integer ruleId = 0;
                for ( TWebParamDiscountRule param : rule.getParamList() ) {
                    switch ( param.getParamType() ) {
                        case 5:
                            ruleDesc = Integer.valueOf( param.getParam2() );
                            break;
                        case 20:
                            ruleId = Integer.valueOf( param.getParam2() );
                            break;
                        default:
                            break;
                    }
                }
                if ( ruleDesc.intValue() == desc && ruleId.intValue() == id ) {
                    cupons[ i ].setCouponPriority( rule.getPriority() );
                    cupons[ i ].setCouponType( IDiscount.DiscountType.RATE );
                    enterUpdate = true;
                    break;
                }
            }
            if ( !enterUpdate ) {
                for ( IWebLoyaltyDiscountRule rule : locWebRuleCouponValueRealization ) {
                    Integer ruleDesc = 0;
                    Integer ruleId = 0;
                    for ( TWebParamDiscountRule param : rule.getParamList() ) {
                        switch ( param.getParamType() ) {
                            case 5:
                                ruleDesc = Integer.valueOf( param.getParam2() );
                                break;
                            case 20:
                                ruleId = Integer.valueOf( param.getParam2() );
                                break;
                            default:
                                break;
                        }
                    }
                    if ( ruleDesc.intValue() == desc && ruleId.intValue() == id ) {
                        cupons[ i ].setCouponPriority( rule.getPriority() );
                        cupons[ i ].setCouponType( IDiscount.DiscountType.VALUE );
                        enterUpdate = true;
                        break;
                    }
                }
            }
        }
        // Value coupons are narrowed to those with the lowest priority number, keeping ties.
        // Example: priorities 3, 1 and 1 leave the two coupons with priority 1. Any second value
        // coupon sets the change flag.
        List<ILoyaltyDiscountCoupon> listaWszystkichKuponow = new ArrayList<ILoyaltyDiscountCoupon>();
        Collections.addAll( listaWszystkichKuponow, cupons );
        List<ILoyaltyDiscountCoupon> listaKuponowKwotowych = new ArrayList<ILoyaltyDiscountCoupon>();
        for ( ILoyaltyDiscountCoupon disCoupon : listaWszystkichKuponow ) {
            if ( disCoupon.getCouponType() == IDiscount.DiscountType.VALUE ) {
                if ( !listaKuponowKwotowych.isEmpty() ) {
                    if ( listaKuponowKwotowych.get( 0 ).getCouponPriority() > disCoupon.getCouponPriority() ) {
                        listaKuponowKwotowych.clear();
                        listaKuponowKwotowych.add( disCoupon );
                    } else if ( disCoupon.getCouponPriority() == listaKuponowKwotowych.get( 0 ).getCouponPriority() ) {
                        listaKuponowKwotowych.add( disCoupon );
                    }
                    locCzyNastapilaZmianaRegulKuponow = true;
                } else {
                    listaKuponowKwotowych.add( disCoupon );
                }
            }
        }
        //znajdz kupon procentowy o najniższym numerze ID najwyszym priorytecie
        ILoyaltyDiscountCoupon discountCouponRate = null;
        // Chooses one percent coupon: the lowest priority number wins, and a tie goes to the
        // smaller integer read from the five characters just before the code's last character. The
        // flag is set for every percent coupon, including the first.
        for ( ILoyaltyDiscountCoupon disCoupon : listaWszystkichKuponow ) {
            if ( disCoupon.getCouponType() == null ) {
                continue;
            }
            if ( disCoupon.getCouponType() == IDiscount.DiscountType.RATE ) {
                if ( discountCouponRate == null ) {
                    discountCouponRate = disCoupon;
                } else if ( disCoupon.getCouponPriority() < discountCouponRate.getCouponPriority() ||
                        ( disCoupon.getCouponPriority() == discountCouponRate.getCouponPriority() &&
                        Integer.valueOf( disCoupon.getCouponCode().substring( disCoupon.getCouponCode().length() - 6, disCoupon.getCouponCode().length() - 1 ) ).intValue() <
                                Integer.valueOf( discountCouponRate.getCouponCode().substring( discountCouponRate.getCouponCode().length() - 6, discountCouponRate.getCouponCode().length() - 1 ) ).
                                intValue() ) ) {
                    discountCouponRate = disCoupon;
                }
                locCzyNastapilaZmianaRegulKuponow = true;
            }
        }
        // Returns the value coupons, the single percent coupon, or, when both exist, the percent
        // coupon only if its priority number is strictly lower. Example: percent 2 and value 2
        // returns the value coupons.
        if ( discountCouponRate == null ) {
            return listaKuponowKwotowych.toArray( new ILoyaltyDiscountCoupon[ listaKuponowKwotowych.size() ] );
        } else if ( listaKuponowKwotowych.isEmpty() ) {
            return new ILoyaltyDiscountCoupon[] { discountCouponRate };
        } else {
            locCzyNastapilaZmianaRegulKuponow = true;
            if ( discountCouponRate.getCouponPriority() < listaKuponowKwotowych.get( 0 ).getCouponPriority() ) {
                return new ILoyaltyDiscountCoupon[] { discountCouponRate };
            } else {
                return listaKuponowKwotowych.toArray( new ILoyaltyDiscountCoupon[ listaKuponowKwotowych.size() ] );
            }
        }
    }

    /**
     * Wraps each coupon in a fresh TPCLCouponCalculated, so the calculation state starts anew on
     * every newCalculateDiscount run.
     */
    private TPCLCouponCalculated[] createCouponCalculated( ILoyaltyDiscountCoupon[] couponsRE ) {
        TPCLCouponCalculated[] ret = new TPCLCouponCalculated[ couponsRE.length ];
        for ( int i = 0; i < couponsRE.length; i++ ) {
            ret[ i ] = new TPCLCouponCalculated( couponsRE[ i ] );
        }
        return ret;
    }

    /**
     * Checks the daily, weekly and monthly value limits in that order and throws on the first one
     * exceeded. A zero limit means no check. Example: daily limit 500 with 420 already sold today
     * rejects a value of 100 (520), while a value of 80 (exactly 500) passes.
     */
    private void checkTransactionInLimits( INumber possibleTransactionValue ) throws ELoyaltyException {
        if ( locLimitInfo == null ) {
            throw new ELoyaltyException( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Brak_zdefiniowanych_limitow" ) );
        }
        INumber limit = TNumbersFactory.ZERO;
        INumber saleValue = TNumbersFactory.ZERO;
        if ( !( limit = locLimitInfo.getDailyLimit() ).isZero() ) {
            saleValue = locLimitInfo.getTodaysSale();
            if ( possibleTransactionValue.add( saleValue ).compareTo( limit ) > 0 ) {
                throw new ELoyaltyException( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Przekroczony_limit_dzienny_kwota_limitu" )
                        + limit.toStringFormatted( "0.00" ) +
                        Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Kwota_sprzedazy" ) +
                        saleValue.toStringFormatted( "0.00" ) );
            }
        }
        if ( !( limit = locLimitInfo.getWeeklyLimit() ).isZero() ) {
            saleValue = locLimitInfo.getThisWeekSale();
            if ( possibleTransactionValue.add( saleValue ).compareTo( limit ) > 0 ) {
                throw new ELoyaltyException( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Przekroczony_limit_tygodniowy_kwota_limitu" )
                        + limit.toStringFormatted( "0.00" ) +
                        Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Kwota_sprzedazy" ) +
                        saleValue.toStringFormatted( "0.00" ) );
            }
        }
        if ( !( limit = locLimitInfo.getMonthlyLimit() ).isZero() ) {
            saleValue = locLimitInfo.getThisMonthSale();
            if ( possibleTransactionValue.add( saleValue ).compareTo( limit ) > 0 ) {
                throw new ELoyaltyException( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Przekroczony_limit_miesieczny_kwota_limitu" )
                        + limit.toStringFormatted( "0.00" ) +
                        Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Kwota_sprzedazy" ) +
                        saleValue.toStringFormatted( "0.00" ) );
            }
        }
    }

    /**
     * Sums the quantity of each product over all lines, keyed by the product identifier's hash
     * code, and checks each sum plus this month's sales against the product's monthly limit.
     * Example: limit 10, sold 7, two lines of 2 each gives 11 and throws.
     */
    private void checkTransactionInQuantityLimits( ILoyaltyDiscountSetter arg_itemChanger ) throws ELoyaltyException {
        if ( locLimitInfo == null ) {
            throw new ELoyaltyException( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Brak_zdefiniowanych_limitow" ) );
        }
        // When the limit info has no per-product quantity limit, nothing is checked.
        if ( !locLimitInfo.isProductQuantityLimit() ) {
            return;
        }

        Map<String, Object[]> products = new HashMap<String, Object[]>();
        Object[] productQuantity = null;
        for ( int i = 0; i < arg_itemChanger.getItemsCount(); ++i ) {
            UdrIdentifier id = arg_itemChanger.getItemProductCode( i );
            productQuantity = products.get( id.getHashCode() );
            if ( productQuantity == null ) {
                // Each map entry holds the identifier at index 0 and the running quantity at index
                // 1, so the original identifier is still available for the lookups below.
                productQuantity = new Object[] { id, TNumbersFactory.ZERO };
            }
            productQuantity[ 1 ] = ( ( INumber ) productQuantity[ 1 ] ).add( arg_itemChanger.getItemQuantity( i ) );
            products.put( id.getHashCode(), productQuantity );
        }
        UdrIdentifier locProductCode;
        INumber locQuantity;
        INumber locQuantityLimit;
        INumber locSale;
        // HashMap order is not fixed, so when several products exceed their limits, which one is
        // reported is not fixed either.
        for ( String item : products.keySet() ) {
            productQuantity = products.get( item );
            locProductCode = ( UdrIdentifier ) productQuantity[ 0 ];
            locQuantity = ( INumber ) productQuantity[ 1 ];
            locSale = locLimitInfo.getMonthlyProductQuantitySale( locProductCode );
            locQuantityLimit = locLimitInfo.getMonthlyProductQuantityLimit( locProductCode );
            locLog.logEvent( Level.INFO, "id=" + locProductCode.toString() + ", q=" + locQuantity.toStringFormatted( "0.000" ) +
                    ", sale=" + locSale.toStringFormatted( "0.000" ) + ", limit=" + locQuantityLimit.toStringFormatted( "0.000" ) );
            INumber monthlyLevel = locQuantity.add( locSale );
            if ( monthlyLevel.compareTo( locQuantityLimit ) > 0 ) {
                throw new ELoyaltyException( Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Przekroczony_limit_ilosciowy_towaru" ) +
                        locQuantityLimit.toStringFormattedNoTrailingZeros( 3 ) + ", " +
                        Messages.getInstance().getString( "TDefaultLoyaltyCustomerSession.Ilosc_sprzedana" ) +
                        monthlyLevel.toStringFormattedNoTrailingZeros( 3 ) + ", id = " + locProductCode );
            }
        }
    }

    @Override
    public void calculateDiscountChangedLines( ILoyaltyDiscountSetter arg_discountSetter, int[] indexes ) throws ELoyaltyException {
        if ( arg_discountSetter.isEditorModeWydaniePrezentuFiskalnego() ) {
            calculateWydaniePrezentuFiskalnego( arg_discountSetter );
        } else if ( locParams.isPCLoyaltyAvailable() ) {
            newCalculateDiscount( arg_discountSetter, false );
        } else {
            oldCalculateDiscountChangedLines( arg_discountSetter, indexes );
        }
    }

    @Override
    public INumber getDefaultDiscountRate() throws ELoyaltyException {
        if ( locManualDiscount.getType() == IDiscount.DiscountType.RATE && !locManualDiscount.getValue().isZero() ) {
            return locManualDiscount.getValue();
        }
        return locDiscount.getValue();
    }

    @Override
    public ILoyaltyPointsSession createPointsSession( final UdrIdentifier saleId, final ISaleTransactionInfo trnInfo ) {
        if ( locAddCustSessionForPoints != null ) {
            try {
                if ( locAddCustSessionForPoints.isAccepted() ) {
                    return locAddCustSessionForPoints.createPointsSession( saleId, trnInfo );
                } else {
                    locLog.logEvent( Level.SEVERE, "Karta niezaakceptowana przez dodatkowy system do naliczania punktow" );
                    return null;
                }
            } catch ( Throwable e ) {
                locLog.logEvent( Level.SEVERE, e.getMessage(), e );
                return null;
            }
        } else {
            INumber locPointsAmount = TNumbersFactory.ZERO;
            UdrIdentifier accountIdReceiptPoint = null;
            UdrIdentifier accountIdMotherPoint = null;
            if ( locCard != null ) {
                // Points are read by the card's customer code, and account ids are used only when
                // customer accounts are supported. Without a card the balance stays zero and the
                // ids stay null.
                locPointsAmount = locDataProv.readPointsByCard( locCard.getCustomerCode() );
                if ( locParams.isSupportCustomerAccounts() ) {
                    accountIdReceiptPoint = locCard.getAccountId();
                    accountIdMotherPoint = locCard.getAccountMotherId();
                }
            }
            // For a receipt refund with local points saving, the account ids stored in the
            // transaction replace the card's ids.
            if ( trnInfo.isReceiptRefund() && locParams.isSaveLoyaltyPointsLocallyOnReceiptRefund() ) {
                accountIdReceiptPoint = trnInfo.getAccountId();
                accountIdMotherPoint = trnInfo.getAccountMotherId();
            }
            if ( trnInfo.isEditorModeWydaniePrezentuFiskalnego() ) {
                INumber locItemsValue = TNumbersFactory.ZERO;
                // The fiscal gift session gets the sum of the discounts of the fiscal gift rules
                // used in the transaction.
                for ( IPCLRuleUsed rule : trnInfo.getUsedRules() ) {
                    if ( rule.getRuleType() == IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_FiskalneWydaniePrezentu ) {
                        locItemsValue = locItemsValue.add( rule.getDiscount() );
                    }
                }
                return new TDefaultLoyaltyPointsSessionGiftFiscal( locPointsAmount, locItemsValue, locParams.isSupportCustomerAccounts() );
            } else if ( trnInfo.isEditorModeWydaniePrezentu() ) {
                return new TDefaultLoyaltyPointsSessionGiftIssue( trnInfo, locPointsRuleTab, locPointsAmount, accountIdReceiptPoint, locParams.isSupportCustomerAccounts() );
            } else {
                return new TDefaultLoyaltyPointsSession( trnInfo, locPointsAmount, locZapisPunktowLokalnie, locPointsRuleTab, accountIdReceiptPoint, accountIdMotherPoint,
                        locParams.isSupportCustomerAccounts(), locLog, locParams.isSaveLoyaltyPointsLocallyOnReceiptRefund() );
            }
        }
    }

    @Override
    public ILoyaltyAccountInfo getAccountInfo() throws ELoyaltyException {
        // Builds a new account info object on every call from the current card, name, limits and
        // data provider.
        return new TDefaultLoyaltyAccountInfo( locCard, locName, locImgBaseUrl, locDataProv, locLimitInfo, locLog );
    }

    @Override
    public void receiptCompleted( boolean arg_success, ISaleTransactionInfo arg_receiptTransactionInfo ) {
        if ( arg_receiptTransactionInfo.isReceiptRefund() ) {
            return;
        }
        if ( arg_success && locSesRegulyRabatoweAktywne && locLastRule != null &&
                locLastRule.isDiscountChangePermanent() && locCard != null ) {
            locDataProv.writeDiscountRate( locCard.getCustomerCode(), locLastRule.getDiscountRate() );
        }
    }

    @Override
    public void clearUsedPaymentFormInfo( final ILoyaltyDiscountSetter arg_discountSetter ) {
        if ( locDiscountTurnedOff ) {
            locDiscountTurnedOff = false;
            locDiscountReduction = TNumbersFactory.ZERO;
            try {
                calculateDiscount( arg_discountSetter );
            } catch ( ELoyaltyException e ) {
                locLog.logEvent( Level.SEVERE, e.getMessage(), e );
            }
        } else if ( locDiscountReduction.isPositive() ) {
            locDiscountReduction = TNumbersFactory.ZERO;
            try {
                calculateDiscount( arg_discountSetter );
            } catch ( ELoyaltyException e ) {
                locLog.logEvent( Level.SEVERE, e.getMessage(), e );
            }
        }
    }

    @Override
    public void notifyPaymentFormUsed( IPaymentForm.PaymentType arg_paymentType, String arg_paymentName, final ILoyaltyDiscountSetter arg_discountSetter ) {
        if ( locDiscountTurnedOff ) {
            return;
        }
        boolean OK = false;
        for ( int i = 0; i < locForbiddenPaymentTypes.length; ++i ) {
            IDefaultLoyaltyServiceDataProvider.IPaymentTypeDiscountRestriction restriction = locForbiddenPaymentTypes[ i ];
            // A restriction that forbids the discount turns it off and ends the search, unless the
            // payment name is one of its exceptions; in that case the search also ends, with
            // nothing changed.
            if ( arg_paymentType == restriction.getType() ) {
                if ( restriction.isDiscountRateForbidden() ) {
                    if ( isPfException( arg_paymentName, restriction.getExceptionsFromForbidden() ) ) {
                        break;
                    }
                    locDiscountTurnedOff = true;
                    OK = true;
                    break;
                }
                // Only a reduction larger than the current one is kept. Example: payments with
                // reductions 2 and then 5 leave 5, and a later reduction of 3 changes nothing and
                // causes no recalculation.
                if ( restriction.getDiscountRateReduction().isPositive() ) {
                    if ( restriction.getDiscountRateReduction().compareTo( locDiscountReduction ) > 0 ) {
                        locDiscountReduction = restriction.getDiscountRateReduction();
                        OK = true;
                    }
                }
            }
        }
        // Recalculates only when this payment changed the flag or the reduction.
        if ( OK ) {
            try {
                calculateDiscount( arg_discountSetter );
            } catch ( ELoyaltyException e ) {
                locLog.logEvent( Level.SEVERE, e.getMessage(), e );
            }
        }
    }

    @Override
    public void transactionVerify( final ISaleTransactionInfo arg_receiptTransactionInfo ) throws ELoyaltyException {
        if ( locAddCustSessionForPoints != null ) {
            locAddCustSessionForPoints.transactionVerify( arg_receiptTransactionInfo );
        }
    }

    @Override
    public ISaleTransactionInfo.ISaleSubtotalInfo receiptSubtotal( final ILoyaltyDiscountSetter arg_discountSetter ) {
        try {
            if ( locParams.isPCLoyaltyAvailable() ) {
                newCalculateDiscount( arg_discountSetter, true );
            }
            return new TLoyaltyReceiptSubtotalInfo( true, false, "" );
        } catch ( ELoyaltyException e ) {
            e.printStackTrace();
            return new TLoyaltyReceiptSubtotalInfo( false, false, "" );
        }
    }

    @Override
    public void setManualDiscount( IDiscount arg_discount ) throws ELoyaltyException {
        if ( arg_discount.getType() == IDiscount.DiscountType.NONE || arg_discount.getValue().isZero() ) {
            locManualItemDiscount.clear();
        }
        locManualDiscount = TDiscountFactory.createDiscountAdapter( arg_discount,
                arg_discount.getValue().isPositive() ? ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KWOTOWY_NA_CALY_PARAGON :
                        ILoyaltyDiscountSetter.DefaultDiscountFrom.NOT_DEFINED );
    }

    @Override
    public void clearRateDiscounts( final ILoyaltyDiscountSetter arg_discountSetter ) throws ELoyaltyException {
        if ( !locParams.isPCLoyaltyAvailable() ) {
            return;
        }
        super.clearRateDiscounts( arg_discountSetter );
    }

    @Override
    public ICouponsPmtCoupon[] getCouponsAndVouchersOnline() {
        //narazie nie obslugiwamy
        return new ICouponsPmtCoupon[ 0 ];
    }

    @Override
    public boolean reloadDiscountRule() {
        if ( locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.NONE ) {
            return false;
        }
        try {
            if ( locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.NONE ) {
                return false;
            }
            //reguły rabatowe
            IWebLoyaltyDiscountRule[] locWebRuleTabRead = new IWebLoyaltyDiscountRule[ 0 ];
            if ( locPCLoyaltyDiscountRuleRead == IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType.ALL ) {
                locWebRuleTabRead = locDataProv.readWebLoyaltyDiscountRules( AWebLoyaltyDiscountRule.TWebLoyaltyRuleSourceRead.ALL_WITHOUT_LOYALTY_POINT );
            } else if ( locPCLoyaltyDiscountRuleRead == IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType.BY_CARD_CODE ) {
                locWebRuleTabRead = locDataProv.readWebLoyaltyDiscountRules( locCard.getCardCode() );
            } else if ( locPCLoyaltyDiscountRuleRead == IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType.BY_CUSTOMER_CODE ) {
                locWebRuleTabRead = locDataProv.readWebLoyaltyDiscountRules( locCard.getCustomerCode() );
            } else if ( locPCLoyaltyDiscountRuleRead == IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType.BY_CUSTOMER_CODE_AND_ACCOUNT_ID ) {
                locWebRuleTabRead = locDataProv.readWebLoyaltyDiscountRules( locCard.getCustomerCode(),
                        Integer.valueOf( TUdrIdFactory.createIdFactory().getIntFromId( locCard.getAccountId() ) ) );
            }
            //odfiltruj aktualne
            locWebRuleTab = TWebLoyaltyFuntionsPeriodicity.filtrRuleActiveNow( locWebRuleTabRead );
        } catch ( Exception e ) {
            //jeżeli nie da się odczytać reguł rabatowych to ignoruj - pozostają stare
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The attached session handles points creation and transaction verification in place of this
     * one.
     */
    public void setAddCustomerSessionForPoints( ILoyaltyCustomerSession addCustSessionForPoints ) {
        locAddCustSessionForPoints = addCustSessionForPoints;
    }

    @Override
    public void setWebRuleTab( IWebLoyaltyDiscountRule[] webRuleTab ) {
        locWebRuleTab = webRuleTab;
    }

    @Override
    public boolean isTheSameDiscountRule() {
        return true;
    }
}
