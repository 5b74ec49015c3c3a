/*
 * Holds one customer's loyalty session at the till: it keeps the card, the sorted discount rules,
 * the entered coupons and vouchers, and the coupons and vouchers to be printed.
 * newCalculateDiscount rebuilds the receipt in a fixed order: service rules and coupon
 * realisation, then card and manual POS discounts, then emission and cashier-notice rules, and
 * finally publishes the results through the discount setter. setCouponsList and addVoucher fill
 * the coupon and voucher state that later passes read. At receipt close, transactionVerify sends
 * the transaction to the loyalty service, fills printed coupon codes from the reply, and falls
 * back to an offline request id when the online exchange cannot complete.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import static pl.com.galnolix.retail.discount.TDiscountFactory.createDiscountAdapter;
import static pl.com.galnolix.utilities.datetime.TDateTimeFactory.createDateTime;
import static pl.com.galnolix.utilities.numbers.TNumbersFactory.ZERO;
import static pl.com.galnolix.utilities.numbers.TNumbersFactory.createNumber;

import java.io.ByteArrayInputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import pl.com.galnolix.androshared.JavaAwt_Image;
import pl.com.galnolix.androshared.TAndroSharedTools;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.ICouponsPmtCoupon.CouponAmountType;
import pl.com.galnolix.coupons.ICouponsPmtCouponAddionalInfo;
import pl.com.galnolix.coupons.ICouponsPmtPrinter;
import pl.com.galnolix.coupons.TFactoryCouponsPmt;
import pl.com.galnolix.coupons.pcl.TPCLVoucherCalcInfo;
import pl.com.galnolix.coupons.pcl.payments.EPCLoyaltyPaymentCalculatePointException;
import pl.com.galnolix.coupons.pcl.payments.TWebLoyaltyPaymentsFuntions;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyInterfaceException;
import pl.com.galnolix.pcloyaltyinterface.IPCLoyaltyServiceDataProvider;
import pl.com.galnolix.pcloyaltyinterface.TPCLoyaltyRequestIdException;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCardEntry;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCoupon;
import pl.com.galnolix.pcloyaltyinterface.TRPCLCouponEntry;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransInfoAnswer;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransInfoEntry;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransaction;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransactionCoupon;
import pl.com.galnolix.pcloyaltyinterface.TRPCLTransactionVoucher;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.ICustomerCard;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.IDiscount.DiscountType;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo.ILoyaltyCouponInfo;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo.ILoyaltyDiscountCoupon;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo.ISaleSubtotalInfo;
import pl.com.galnolix.retail.image.TPosImage;
import pl.com.galnolix.retail.loyalty.ALoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.AWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.IDefaultLoyaltyServiceDataProvider;
import pl.com.galnolix.retail.loyalty.IDefaultLoyaltyServiceDataProvider.IPaymentTypeDiscountRestriction;
import pl.com.galnolix.retail.loyalty.ILoyaltyAccountInfo;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter.IDiscountFrom;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter.IDiscountItemRule;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter.IDiscountWithFrom;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter.IVoucherInfo;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyUserInterface;
import pl.com.galnolix.retail.loyalty.ILoyaltyUserInterface.AnswerType;
import pl.com.galnolix.retail.loyalty.IReceiptStatusNotify.IReceiptStatusNotifyItemCouponEmission;
import pl.com.galnolix.retail.loyalty.IRuleManager;
import pl.com.galnolix.retail.loyalty.IUsedNotifyRuleDesc;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyCheckerRule.IWebLoyaltyCheckerRuleRabatZaPunkty;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule.WebLoyaltyRuleType;
import pl.com.galnolix.retail.loyalty.TLoyaltyReceiptSubtotalInfo;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TWebParamDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponEmissionCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLoyaltyRuleOfflineCoupon;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleOffline;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.loyalty.pcl.online.coupon.TPCLoyaltyRuleOnlineCoupon;
import pl.com.galnolix.retail.loyalty.pcl.online.rule.TPCLoyaltyRuleOnline;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLoyaltyDefaultFunction;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLoyaltyDiscountForPoints;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFuntionsPeriodicity;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xmlcomm.EXMLCommException;

/**
 * Fields inherited from ALoyaltyCustomerSession, such as locCard, locDiscount, locManualDiscount,
 * locDataProv, locLog and locCouponPrinter, are used throughout without being declared here.
 */
public class TPCLoyaltyCustomerSession extends ALoyaltyCustomerSession
      implements ILoyaltyCustomerSession {

    /**
     * True when the card was accepted by the online service; only then are per-product additional
     * discounts and the discount-for-points rule applied.
     */
    private boolean locAcceptedOnline = false;
    /**
     * Discount, emission and notice rules of this session. The second constructor sorts them by
     * ascending priority number, and every calculation pass walks them in that order, so a smaller
     * number is tried first.
     */
    private IWebLoyaltyDiscountRule[] locWebRuleTab = new IWebLoyaltyDiscountRule[0];
    /**
     * Tells isTheSameDiscountRule and reloadDiscountRule where to re-read rules from: NONE
     * disables both, ALL reads the default rule set, and BY_CARD_TYPE reads the rules for
     * locCardType.
     */
    private PCLoyaltyDiscountRuleReadType locPCLoyaltyDiscountRuleRead = PCLoyaltyDiscountRuleReadType.NONE;
    /**
     * Card type used for BY_CARD_TYPE rule reads; it stays -1 until the second constructor sets
     * it.
     */
    private int locCardType = -1;
    /**
     * This field and the next hold the amount-coupon and percent-coupon realisation rules.
     * verifyDiscountsCoupons matches entered coupon codes against them, and the offline emission
     * rules receive them when computing a coupon to print.
     */
    private IWebLoyaltyDiscountRule[] locWebRuleCouponValueRealization = new IWebLoyaltyDiscountRule[0];
    private IWebLoyaltyDiscountRule[] locWebRuleCouponPercentRealization = new IWebLoyaltyDiscountRule[0];
    /**
     * Offline coupon chosen by the emission pass; it is reset to null at the start of every
     * newCalculateDiscount and returned by getCoupon.
     */
    private ICouponsPmtCoupon couponOfflineEm = null;
    /**
     * Coupon bought for points, created only in transactionCouponForPointsEmission after the
     * service answers; it is also cleared at the start of each calculation pass.
     */
    private ICouponsPmtCoupon couponPointsEm = null;
    /**
     * Vouchers entered for realisation; addVoucher appends only after a successful calculation,
     * and removeVouchers or removeAllVoucher empty the array.
     */
    protected IVoucherInfo[] vouchersRe = new IVoucherInfo[0];
    /**
     * Vouchers and online coupons to be issued, rebuilt by each emission pass. Their codes and
     * dates are filled in later from the service reply, matched by coupon id against the reply's
     * temporary id.
     */
    protected ICouponsPmtCoupon[] vouchersEm = new ICouponsPmtCoupon[0];
    protected ICouponsPmtCoupon[] couponsOnlineEm = new ICouponsPmtCoupon[0];
    /**
     * Verified online amount coupons, other discount coupons and point coupons, as set by
     * setCouponsList. Each pass wraps them in TPCLCouponCalculated objects rather than changing
     * these arrays.
     */
    protected ILoyaltyDiscountCoupon[] couponsOnlineRe = new ILoyaltyDiscountCoupon[0];
    protected ILoyaltyDiscountCoupon[] couponsRe = new ILoyaltyDiscountCoupon[0];
    private ILoyaltyDiscountCoupon[] couponsPointsRe = new ILoyaltyDiscountCoupon[0];
    /**
     * Discount-for-points state. The calculation pass resets the value, the points used and the
     * rejected flag. The rule id, the expected discount and the available points stay as set
     * through setPCLPointsDiscount and are checked when the rule runs and when the transaction is
     * verified.
     */
    private TPCLoyaltyDiscountForPoints discountForPoints = new TPCLoyaltyDiscountForPoints(ZERO, ZERO
          , TUdrIdFactory.createIdFactory().createNullIdentifier());
    /**
     * Remembers the last transaction and the last points-coupon emission sent, each with its
     * request id, so an identical resend reuses the same id.
     */
    private TPCLoyaltyPackageBuffer pcLoyaltyPackageBuffer = new TPCLoyaltyPackageBuffer();
    /**
     * Points result of the last verification, handed to createPointsSession; it is null until
     * transactionVerify first runs.
     */
    private TPCLoyaltyTransInfoPoints transInfoPoints = null;
    /**
     * Loyalty-service data provider used for request ids, document numbers and rules by card type,
     * alongside the general locDataProv.
     */
    private IPCLoyaltyServiceDataProvider locPCLDataProv = null;
    private boolean locIsShowCustomerName = false;
    protected boolean locIsPCLoyaltyAvailable = true;
    protected IRuleManager locRuleManager = null;
    protected boolean isWorkWithOtherSession = false;
    protected TPCLoyaltyOnlineControler pcLoyaltyOnlineController;
    
    /**
     * Base constructor: it passes the shared services and any configuration parse error to the
     * parent and stores the rule manager, online controller, service data provider and name
     * display setting. The card and the rule tables stay at their empty defaults.
     */
    public TPCLoyaltyCustomerSession(
          ILoyaltyUserInterface iNJL,
          IEventJournal iJL,
          IDefaultLoyaltyServiceDataProvider iLSDP,
          ICouponsPmtPrinter iCouponsPmtPrinter,
          IPaymentTypeDiscountRestriction[] iWDR,
          boolean isService,
          boolean isManyCustomerService,
          Exception parseConfigException,
          IRuleManager iRuleManager,
          TPCLoyaltyOnlineControler iPCLoyaltyOnlineController,
          IPCLoyaltyServiceDataProvider pCLoyaltyDataProv,
          boolean isShowCustomerNameSetting) {

        super(iNJL, iJL, iLSDP, iCouponsPmtPrinter, iWDR, isService, isManyCustomerService
              , parseConfigException);
        locRuleManager = iRuleManager;
        this.pcLoyaltyOnlineController = iPCLoyaltyOnlineController;
        locPCLDataProv = pCLoyaltyDataProv;
        locIsShowCustomerName = isShowCustomerNameSetting;
    }

    public TPCLoyaltyCustomerSession(
          ICustomerCard iCustomerCard,
          IDiscountWithFrom iCustomerDiscount,
          IRuleManager iRuleManager,
          IWebLoyaltyDiscountRule[] iWebRuleTab,
          IWebLoyaltyDiscountRule.PCLoyaltyDiscountRuleReadType iPCLoyaltyDiscountRuleRead,
          Integer cardType,
          boolean iAccepted,
          IDateTime iValidUntil,
          int iDefaultPriceLevel,
          boolean isAccepteOnline,
          IWebLoyaltyDiscountRule[] iWebRuleCouponValueRealizationTab,
          IWebLoyaltyDiscountRule[] iWebCouponPercentRealizationTab,
          IEventJournal iJL,
          TPCLoyaltyOnlineControler iPCLControler,
          IDefaultLoyaltyServiceDataProvider iLSDP,
          IPCLoyaltyServiceDataProvider pCLoyaltyDataProv,
          ILoyaltyUserInterface iNJL,
          ICouponsPmtPrinter iCouponsPmtPrinter,
          IPaymentTypeDiscountRestriction[] iWDR,
          boolean isService,
          boolean isManyCustomerService,
          boolean isShowCustomerNameSetting) {
        // Chains to the base constructor with no configuration error, then copies the card,
        // discounts and rule tables into the session.
        this(iNJL, iJL, iLSDP, iCouponsPmtPrinter, iWDR, isService, isManyCustomerService, null
              , iRuleManager, iPCLControler, pCLoyaltyDataProv, isShowCustomerNameSetting);
        locDefaultPriceLevel = iDefaultPriceLevel;
        locCard = iCustomerCard;
        locDiscount = iCustomerDiscount;
        locAccepted = iAccepted;
        locAcceptedOnline = isAccepteOnline;
        locValidUntil = iValidUntil;
        locWebRuleTab = iWebRuleTab;
        locPCLoyaltyDiscountRuleRead = iPCLoyaltyDiscountRuleRead;
        locCardType = cardType;
        locWebRuleCouponValueRealization = iWebRuleCouponValueRealizationTab;
        locWebRuleCouponPercentRealization = iWebCouponPercentRealizationTab;
        // Posortuj reguły wg priorytetu
        Arrays.sort(locWebRuleTab, new Comparator<IWebLoyaltyDiscountRule>() {
            // Ascending by priority number, so priorities 3, 1, 2 become 1, 2, 3. Arrays.sort on
            // objects is stable, so rules of equal priority keep their given order. The passed
            // array itself is reordered.
            @Override
            public int compare(IWebLoyaltyDiscountRule o1, IWebLoyaltyDiscountRule o2) {
                if (o1.getPriority() == o2.getPriority()) {
                    return 0;
                }
                if (o1.getPriority() > o2.getPriority()) {
                    return 1;
                }
                return -1;
            }
        });
        // The customer name is looked up only when name display is on and a card with a non-empty
        // customer code is set. A failed read is printed, and locName keeps its previous value.
        if (locIsShowCustomerName && locCard != null && locCard.getCustomerCode().length() > 0) {
            try {
                ICustomer customer = locDataProv.readCustomerByCard(locCard);
                if (customer != null) {
                    locName = customer.getName();
                }
                
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns zero, one or two coupons: the offline emission coupon first, then the points coupon,
     * skipping whichever is null.
     */
    @Override
    public ICouponsPmtCoupon[] getCoupon() {
        List<ICouponsPmtCoupon> result = new ArrayList<ICouponsPmtCoupon>();
        if (couponOfflineEm != null) {
            result.add(couponOfflineEm);
        }
        if (couponPointsEm != null) {
            result.add(couponPointsEm);
        }
        return result.toArray(
              new ICouponsPmtCoupon[result.size()]);
    }

    /**
     * Full recalculation of the receipt. It resets the points-discount and emission state and
     * clears non-voided item discounts. It then applies service rules, POS discounts and emission
     * rules in that order, so the POS step skips lines the setter reports as used by a rule.
     * isReceiptSubtotal is passed through to every step.
     */
    public void newCalculateDiscount(ILoyaltyDiscountSetter iDiscountSetter
          , boolean isReceiptSubtotal) throws ELoyaltyException {

        // An empty receipt is left as it is, including the emission and coupon state from the
        // previous pass.
        if (iDiscountSetter.getItemsCount() == 0) {
            return;
        }
        // Per-pass points-discount fields are zeroed before the rules run, so a value from an
        // earlier pass cannot survive if the rule no longer applies.
        discountForPoints.setDiscountValue(ZERO);
        discountForPoints.setPointsUsed(ZERO);
        discountForPoints.setDiscountRejected(false);
        iDiscountSetter.getStatusInfo().getInvalidCouponInformation().setMessage(null);

        // In many-customer service the end-of-receipt text and item discounts are left in place;
        // only the single-customer session clears them.
        if (isManyCustomerService == false) {
            iDiscountSetter.clearAdditionalTextEnd();
        }
        // Offline and points coupons and both emission arrays are reset, so a pass that emits
        // nothing leaves nothing to print.
        couponOfflineEm = null;
        couponPointsEm = null;
        vouchersEm = new ICouponsPmtCoupon[0];
        couponsOnlineEm = new ICouponsPmtCoupon[0];
        if (isManyCustomerService == false) {
            // locEnableClearDiscount is set true at the end of each pass, so every later pass
            // starts from reset item discounts. Recalculation is switched off while each line is
            // reset and switched back on afterwards; voided lines keep their discounts.
            if (locEnableClearDiscount) {
                iDiscountSetter.setTurnOffRecalculate(true);
                for (int index = 0; index < iDiscountSetter.getItemsCount(); index++) {
                    if (iDiscountSetter.isItemStorno(index)) {
                        continue; // Pozycje stornowane nie biorą udziału w przeliczeniu rabatu z reguł
                    }
                    iDiscountSetter.resetDiscount(index);
                }
                iDiscountSetter.setTurnOffRecalculate(false);
            }
        }

        // Used rules start from those already recorded on the transaction, and each step below
        // appends to this list.
        ArrayList<IPCLRuleUsed> usedRules = createNewRulesFromTransaction((iDiscountSetter));
        // Przypisanie w transakcji (produkt 1<-->1 reguła)
        TPCLPruductUsedController productUsedController = new TPCLPruductUsedController(iDiscountSetter);
        // przekształcenia w formę wygodną do obliczeń
        TPCLCouponCalculated[] couponsValueRe = createCouponCalculated(couponsRe);
        // This local shadows the field of the same name. The field keeps the raw coupons, while
        // the local holds their calculated copies with the discount value copied in.
        TPCLCouponCalculated[] couponsOnlineRe = createCouponOnlineCalculated((this.couponsOnlineRe));
        TPCLCouponCalculated[] couponsPointsRe = createCouponOnlineCalculated(this.couponsPointsRe);
        // 1 Rabaty online PCLoyalty (lub offline) 
        if (isCalculateRule(isReceiptSubtotal)) {
            // Przelicz reguły rabatowe (obsługa kuponów rabatowych)
            usedRules.addAll(
                  newCalculatePcLoyaltyDiscountRule(isReceiptSubtotal, iDiscountSetter
                        , productUsedController, couponsValueRe, couponsOnlineRe, couponsPointsRe));
        }
        // 2 Promocje POSowe
        newCalculatePosDiscount(iDiscountSetter, isReceiptSubtotal, productUsedController);

        // Stays null when rule calculation is not allowed, which clears any earlier cashier notice
        // below.
        IUsedNotifyRuleDesc notifyRuleDesc = null;
        // 3 Emisja
        if (isCalculateRule(isReceiptSubtotal)) {
            // Przelicz reguły emisyjne
            usedRules.addAll(newCalculatePcLoyaltyEmissionRule(iDiscountSetter, isReceiptSubtotal));
            // Przelicz reguły komunikaty
            notifyRuleDesc = newCalculatePcLoyaltyNotifyRule(iDiscountSetter, usedRules);
        }
        // Emission results reach the status info only when a coupon printer is available;
        // otherwise the values already there are not touched.
        if (locCouponPrinter.isCouponPrinterAvailable()) {
            IReceiptStatusNotifyItemCouponEmission couponsInfo
                  = iDiscountSetter.getStatusInfo().getCouponEmissionInformation();
            couponsInfo.setCouponOffline((couponOfflineEm != null ? couponOfflineEm : null));
            couponsInfo.setCouponsOnLine(couponsOnlineEm);
            couponsInfo.setVoucherOnLine(vouchersEm);
        }
        // Only icon and question modes are shown to the cashier. Any other mode, or no notice at
        // all, clears the field so that a notice from an earlier pass does not stay.
        if (notifyRuleDesc != null && (notifyRuleDesc.getMode() == IUsedNotifyRuleDesc.NotifyRuleShowMode.ICON
              || notifyRuleDesc.getMode() == IUsedNotifyRuleDesc.NotifyRuleShowMode.QUESTION)) {
            iDiscountSetter.getStatusInfo().getNotifyCashierInformation()
                  .setNotifyRuleDesc(notifyRuleDesc);
        } else {
            iDiscountSetter.getStatusInfo().getNotifyCashierInformation().setNotifyRuleDesc(null);
        }
        // Publishes the calculated coupon copies and the points-discount state for the status
        // display, then stores the rule list on the setter.
        iDiscountSetter.getStatusInfo().getCouponRealizationInformation().setLoyaltyCouponCalculated(
              couponsValueRe, couponsOnlineRe, couponsPointsRe);
        iDiscountSetter.getStatusInfo().getNotifyPcLPointDiscount().setDiscountForPoints(discountForPoints);
        iDiscountSetter.setUsedRules(usedRules);
        locEnableClearDiscount = true;
    }

    /**
     * Applies card, online additional and manual discounts to each eligible line, then spreads a
     * transaction-level value discount or markup over the collected lines. The per-line choice
     * follows the else-if order below, so the first matching case wins and later cases are not
     * combined with it.
     */
    private void newCalculatePosDiscount(ILoyaltyDiscountSetter iDiscountSetter
          , boolean isReceiptSubtotal, TPCLPruductUsedController productUsedController)
          throws ELoyaltyException {

        // 2 Promocji innych niż PCLoyalty:
        // a promocja centralna (w POS)
        // b rabat transakcyjny wg progów (w POS)
        // c  rabat ręczny pozycyjny (w POS)
        // d rabat ręczny transakcyjny (w POS)
        boolean isWartoscR, isWartoscM, isProcentowyR, isProcentowyM;
        // The four flags record the kind of transaction-level manual discount. At most one is
        // true, and all are false when its value is not positive or its type is none of the four.
        if (locManualDiscount.getValue().isPositive() == false) {
            isWartoscR = false;
            isWartoscM = false;
            isProcentowyR = false;
            isProcentowyM = false;
        } else if (locManualDiscount.getType() == IDiscount.DiscountType.VALUE) {
            isWartoscR = true;
            isWartoscM = false;
            isProcentowyR = false;
            isProcentowyM = false;
        } else if (locManualDiscount.getType() == IDiscount.DiscountType.MARKUP_VALUE) {
            isWartoscR = false;
            isWartoscM = true;
            isProcentowyR = false;
            isProcentowyM = false;
        } else if (locManualDiscount.getType() == IDiscount.DiscountType.RATE) {
            isWartoscR = false;
            isWartoscM = false;
            isProcentowyR = true;
            isProcentowyM = false;
        } else if (locManualDiscount.getType() == IDiscount.DiscountType.MARKUP_RATE) {
            isWartoscR = false;
            isWartoscM = false;
            isProcentowyR = false;
            isProcentowyM = true;
        } else {
            isWartoscR = false;
            isWartoscM = false;
            isProcentowyR = false;
            isProcentowyM = false;
        }
        // Przygotuj dane do POS promocji
        ArrayList<TWebLoyalty.TProductPosition> productsBPPrice = new ArrayList<TWebLoyalty.TProductPosition>();
        ArrayList<TWebLoyalty.TProductPosition> productsOther = new ArrayList<TWebLoyalty.TProductPosition>();
        for (int index = 0; index < iDiscountSetter.getItemsCount(); index++) {

            // Voided, returned, prepaid and package lines, and lines already used by a web rule,
            // get no POS discount.
            if (iDiscountSetter.isItemStorno(index)) {
                continue;
            }
            if (iDiscountSetter.isItemReturn(index)) {
                continue;
            }
            if (iDiscountSetter.isItemPrepaid(index)) {
                continue;
            }
            if (iDiscountSetter.isItemPackage(index)) {
                // jeśli pozycja jest przypisana do paczki (zestawu lub promocji wielpakowej)
                // rabat dla tej pozycji nie może być stworzony.
                continue;
            }
            if (iDiscountSetter.isUsedWebRule(index)) {
                // Pozycje w paragonie użyte w regułach
                // rabat dla tych produktów nie jest obliczany
                continue;
            }
            boolean productPricePossibilityChange = iDiscountSetter.isItemPriceChangeAllowed(index);
            boolean productDiscountPossibilityChange = iDiscountSetter.isItemDiscountForCardAllowed(index);
            // A line must allow either a price change or a card discount. Which of the two it
            // allows also limits the cases below, since manual rate discounts need the
            // price-change permission.
            if (productPricePossibilityChange == false && productDiscountPossibilityChange == false) {
                // pozycja nie pozwala na zmianę ceny i na rabat za kartę
                continue;
            }
            try {
                // 0 Przypisz stały rabat online
                INumber onlineAdditionalDiscount = ZERO;
                // The product's additional discount counts only for online-accepted cards;
                // otherwise it stays zero.
                if (locAcceptedOnline) {
                    onlineAdditionalDiscount = iDiscountSetter.getItemProductAdditionalDiscount(index);
                }

                // 1 Przypisz rabat ręczny pozycyjny 
                IDiscount manualItemDiscountWiersz
                      = locManualItemDiscount.get((Integer.toString(iDiscountSetter.getItemUniqueId(index))));
                // The card discount plus the online additional discount is applied as a rate,
                // capped just under 100 percent: 15 plus 90 gives 105, so 99.99 is used, while 10
                // plus 5 gives 15. Without an additional discount, the card discount is applied as
                // it is.
                if (locAcceptedOnline && locDiscount.getValue().isPositive()) {
                    // scal rabat z karty i stały rabat.
                    // maksymalny powinien być 99.99%
                    if (onlineAdditionalDiscount.isPositive()) {
                        INumber discountValue = locDiscount.getValue().add(onlineAdditionalDiscount);
                        if (discountValue.compareTo(TNumbersFactory.HUNDRED) >= 0) {
                            discountValue = createNumber("99.99");
                        }

                        iDiscountSetter.setDiscount(index,
                              createDiscountAdapter(IDiscount.DiscountType.RATE, discountValue));
                    } else {
                        iDiscountSetter.setDiscount(index, locDiscount);
                    }
                } else if (locAcceptedOnline
                      && iDiscountSetter.getItemProductAdditionalDiscount(index).isPositive()) {
                    // Online card with no positive card discount: the product's additional
                    // discount alone is applied as a rate.
                    iDiscountSetter.setDiscount(index, createDiscountAdapter(IDiscount.DiscountType.RATE
                          , iDiscountSetter.getItemProductAdditionalDiscount(index)));

                } else if (isProcentowyR && productPricePossibilityChange) {
                    // A transaction-level manual rate or rate markup is applied per line, but only
                    // where the price may change. It is checked before any item-level manual
                    // discount, so it wins over one.
                    iDiscountSetter.setDiscount(index, locManualDiscount);
                } else if (isProcentowyM && productPricePossibilityChange) {
                    iDiscountSetter.setDiscount(index, locManualDiscount);
                } else if (manualItemDiscountWiersz != null
                      && manualItemDiscountWiersz.getType() == IDiscount.DiscountType.MARKUP_RATE
                      && manualItemDiscountWiersz.getValue().isPositive()
                      && productPricePossibilityChange) {
                    // Item-level manual discounts, looked up by the line's unique id, are applied
                    // here only as positive rate or rate-markup discounts; value-type item
                    // discounts are not applied in this chain.
                    iDiscountSetter.setDiscount(index, manualItemDiscountWiersz);
                } else if (manualItemDiscountWiersz != null
                      && manualItemDiscountWiersz.getType() == IDiscount.DiscountType.RATE
                      && manualItemDiscountWiersz.getValue().isPositive()
                      && productPricePossibilityChange) {
                    iDiscountSetter.setDiscount(index, manualItemDiscountWiersz);
                } else if ((isWartoscR || isWartoscM)
                      && (productPricePossibilityChange || productDiscountPossibilityChange)) {
                    // b/c promocja rabat lub narzut transakcyjny
                    TWebLoyalty.TProductPosition productInfo
                          = new TWebLoyalty.TProductPosition(iDiscountSetter.getItemProductCode(index).getHashCode()
                                , index
                                , iDiscountSetter.getItemQuantity(index)
                                , iDiscountSetter.getPrice(index)
                                , iDiscountSetter.getItemBasePrice(index)
                                , iDiscountSetter.getItemBasePriceMin(index)
                                , iDiscountSetter.getItemValue(index)
                                , iDiscountSetter.getItemBaseValue(index)
                                , iDiscountSetter.getItemUUID(index));
                    // Lines still at their base price are kept apart from lines whose price
                    // already differs, and both lists are handed to the spreading function below.
                    if (iDiscountSetter.getPrice(index).compareTo(iDiscountSetter.getItemBasePrice(index)) == 0) {
                        productsBPPrice.add(productInfo);
                    } else {
                        productsOther.add(productInfo);
                    }
                }
            } catch (ELoyaltyException ex) {
                // A failure on one line is logged, and the loop moves on to the next line.
                locLog.logEvent(Level.SEVERE
                      , ex.getMessage(), ex);
            }
        }
        // The value discount is spread over the collected lines. A value markup is passed negated,
        // and only the discount variant takes the subtotal flag.
        if (isWartoscR) {
            TPCLoyaltyDefaultFunction.wykonajRabatKwotowyNaCalyParagon(iDiscountSetter
                  , locManualDiscount.getValue(), productsBPPrice, productsOther
                  , isReceiptSubtotal);
        } else if (isWartoscM) {
            TPCLoyaltyDefaultFunction.wykonajNarzutKwotowyNaCalyParagon(iDiscountSetter
                  , locManualDiscount.getValue().negate(), productsBPPrice, productsOther);
        }
    }

    /**
     * Walks the priority-sorted rules and lets each current one compute its discount through the
     * matching offline or online helper, all sharing one productUsedController. The loop stops as
     * soon as a result covers all items. Points coupons are interleaved by priority and, unless
     * all items are covered, tried once more after the loop.
     */
    public ArrayList<IPCLRuleUsed> newCalculatePcLoyaltyDiscountRule(boolean isReceiptSubtotal
          , ILoyaltyDiscountSetter iDiscountSetter, TPCLPruductUsedController productUsedController
          , TPCLCouponCalculated[] couponsRe, TPCLCouponCalculated[] couponsOnlineRe
          , TPCLCouponCalculated[] couponsPointsRe) throws ELoyaltyException {

        ArrayList<IPCLRuleUsed> usedRules = new ArrayList<IPCLRuleUsed>();
        boolean isDiscountOnAllItems = false;
        for (IWebLoyaltyDiscountRule rule : locWebRuleTab) {
            if (!rule.isActual(createDateTime())) {
                continue; // odrzuć reguły nieaktualne (data zakresu)
            }
            TLoyaltyRuleCalculated rulePCLoyaltyRuleCalculated = new TLoyaltyRuleCalculated();
            // When point coupons are present and the first stored one has a smaller priority
            // number than this rule, the points coupon is applied before the rule, with no rule
            // passed. This check is made again for each later rule.
            if (couponsPointsRe.length > 0
                  && this.couponsPointsRe[0].getCouponPriority() < rule.getPriority()) {
                // Kupon punktowy ma wyższy priorytet niż bieżąca reguła
                TLoyaltyRuleCalculated couponCalculated
                      = TPCLoyaltyRuleOnlineCoupon.obslugaKuponuPunktowego(iDiscountSetter
                            , productUsedController, couponsPointsRe, null, isReceiptSubtotal, locLog);
                usedRules.addAll(couponCalculated.getUsedRuleList());
                isDiscountOnAllItems = couponCalculated.isDiscountOnAllItems();
            }
            // Once a points coupon has covered every item, the switch is skipped and the loop ends
            // below.
            if (isDiscountOnAllItems == false) {
                // Obsłuż  reguły
                switch (rule.getType()) {
                    // Each case runs its helper only when the rule's own check passes; otherwise
                    // the empty result created above is kept, and the rule adds nothing.
                    case Regula_Rabat_na_najtansze:
                        if (TPCLoyaltyRuleOffline.checkRabatNaNajtansze(rule, locLog)) {
                            rulePCLoyaltyRuleCalculated
                                  = TPCLoyaltyRuleOffline.rabatNaNajtansze(rule, iDiscountSetter
                                        , isReceiptSubtotal, productUsedController, locLog);
                        }
                        break;
                    case Regula_Towary_plus_gratis:
                        if (TPCLoyaltyRuleOffline.checkTowaryPlusGratis(rule, locLog)) {
                            rulePCLoyaltyRuleCalculated
                                  = TPCLoyaltyRuleOffline.towaryPlusGratis(rule, iDiscountSetter
                                        , productUsedController, locLog);
                        }
                        break;
                    case Regula_Wielopak:
                        if (TPCLoyaltyRuleOffline.checkWielopak(rule, locLog)) {
                            rulePCLoyaltyRuleCalculated
                                  = TPCLoyaltyRuleOffline.calculateWielopak(rule, iDiscountSetter
                                        , productUsedController, isReceiptSubtotal, locLog);
                        }
                        break;
                    case Regula_RabatOdWartosciPar:
                        if (TPCLoyaltyRuleOffline.checkRabatOdWartosciParagonu(rule)) {
                            rulePCLoyaltyRuleCalculated
                                  = TPCLoyaltyRuleOffline.rabatOdWartosciParagonu(rule, iDiscountSetter
                                        , isReceiptSubtotal, productUsedController, locLog);
                        }
                        break;
                    case Regula_RabatOdIlosciTow:
                        if (TPCLoyaltyRuleOffline.checkRabatOdIlosci(rule, locLog)) {
                            rulePCLoyaltyRuleCalculated
                                  = TPCLoyaltyRuleOffline.rabatOdIlosci(rule, iDiscountSetter
                                        , productUsedController, isReceiptSubtotal, locLog);
                        }
                        break;
                    // This helper also receives the list of rules already used in this pass.
                    case Regula_ZestawZaKwote:
                        if (TPCLoyaltyRuleOffline.checkZestawZaKwote(rule)) {
                            rulePCLoyaltyRuleCalculated
                                  = TPCLoyaltyRuleOffline.zestawZaKwote(rule, iDiscountSetter
                                        , productUsedController, usedRules, locLog);
                        }
                        break;
                    // Coupon realisation runs only when verified coupons exist; the percent case
                    // uses only the first calculated coupon.
                    case Regula_KuponKwotowyRealizacja:
                        if (couponsRe.length > 0) {
                            rulePCLoyaltyRuleCalculated
                                  = TPCLoyaltyRuleOfflineCoupon.obslugaKuponuKwotowegoOdParagonu(rule
                                        , iDiscountSetter, isReceiptSubtotal, productUsedController
                                        , couponsRe, locLog);
                        }
                        break;
                    case Regula_KuponProcentowyRealizacja:
                        if (couponsRe.length > 0) {
                            rulePCLoyaltyRuleCalculated
                                  = TPCLoyaltyRuleOfflineCoupon.obslugaKuponuProcentowegoOdParagonu(rule
                                        , iDiscountSetter, productUsedController, couponsRe[0]);

                        }
                        break;
                    // Discount for points applies only for an online-accepted card with a positive
                    // expected discount that was not rejected, and only for the rule whose id
                    // matches the one stored with that discount. Any exception is printed and
                    // leaves this rule without a result.
                    case Regula_RabatZaPunkty:
                        try {
                            if (locAcceptedOnline
                                  && discountForPoints.getDiscountExpected().isPositive()
                                  && discountForPoints.isDiscountRejected() == false
                                  && discountForPoints.getRuleId().compareUdr(rule.getRuleId()) == 0) {
                                rulePCLoyaltyRuleCalculated
                                      = TPCLoyaltyRuleOnline.discountForPoints(rule, discountForPoints
                                            , iDiscountSetter, productUsedController, locLog);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case Regula_KuponKwotowyOnlineRealizacja:
                        if (couponsOnlineRe.length > 0) {
                            rulePCLoyaltyRuleCalculated
                                  = TPCLoyaltyRuleOnlineCoupon.obslugaKuponuKwotowegoOnline(rule
                                        , iDiscountSetter, productUsedController, couponsOnlineRe
                                        , isReceiptSubtotal, locLog);
                        }
                        break;
                    // Here the points coupon is handled with this rule passed, and its all-items
                    // flag is carried into the shared flag that ends the loop.
                    case Regula_KuponPunktowy:
                        if (this.couponsPointsRe.length > 0) {
                            rulePCLoyaltyRuleCalculated
                                  = TPCLoyaltyRuleOnlineCoupon.obslugaKuponuPunktowego(iDiscountSetter
                                        , productUsedController, couponsPointsRe, rule, isReceiptSubtotal
                                        , locLog);
                            isDiscountOnAllItems = rulePCLoyaltyRuleCalculated.isDiscountOnAllItems();
                        }
                        break;
                    default:
                }
            }
            // A rule that used anything adds its entries and, when it has one, its end-of-receipt
            // text.
            if (rulePCLoyaltyRuleCalculated.getUsedRuleList().size() > 0) {
                // Wykorzystaj rabat i dodaj informacje do paragonu
                usedRules.addAll(rulePCLoyaltyRuleCalculated.getUsedRuleList());
                // Obsłuż informację z reguły
                String receiptEndText = rule.getTextReceiptEnd();
                if (receiptEndText != null) {
                    iDiscountSetter.addAdditionalTextEnd(receiptEndText);
                }
            }
            if (rulePCLoyaltyRuleCalculated.isDiscountOnAllItems() || isDiscountOnAllItems) {
                break;
            }
        }
        // Points coupons get one more pass with no rule after the loop, unless all items are
        // already covered; the result is added only when it used something.
        if (isDiscountOnAllItems == false && this.couponsPointsRe.length > 0) {
            TLoyaltyRuleCalculated ruleCalculated
                  = TPCLoyaltyRuleOnlineCoupon.obslugaKuponuPunktowego(iDiscountSetter, productUsedController
                        , couponsPointsRe, null, isReceiptSubtotal, locLog);
            if (ruleCalculated.getUsedRuleList().size() > 0) {
                // Wykorzystaj rabat i dodaj informacje do paragonu
                usedRules.addAll(ruleCalculated.getUsedRuleList());
            }
        }
        return usedRules;
    }

    /**
     * Computes what to print. First comes at most one offline coupon, from the first current
     * emission rule that produces one. Then comes at most one voucher or online coupon per current
     * rule. Emission entries reach the used-rule list only when a coupon printer is available, and
     * the voucher and online coupon arrays are replaced on every call.
     */
    public ArrayList<IPCLRuleUsed> newCalculatePcLoyaltyEmissionRule(ILoyaltyDiscountSetter iDiscountSetter
          , boolean isReceiptSubtotal) {

        ArrayList<IPCLRuleUsed> usedRules = new ArrayList<IPCLRuleUsed>();

        // Kupony offline (kwotowe i procentowe)
        for (IWebLoyaltyDiscountRule rule : locWebRuleTab) {
            if (!rule.isActual(createDateTime())) {
                continue; // odrzuć reguły nieaktualne (data zakresu)
            }
            TPCLCouponEmissionCalculated couponEmissionCalculated = new TPCLCouponEmissionCalculated();
            switch (rule.getType()) {
                case Regula_KuponKwotowyEmisja:
                    if (TPCLoyaltyRuleOfflineCoupon.checkEmisjaKuponu(rule)) {
                        couponEmissionCalculated
                              = TPCLoyaltyRuleOfflineCoupon.emisjaKuponuKwotowegoOdParagonu(rule
                                    , iDiscountSetter, locWebRuleCouponValueRealization, locLog
                                    , locDataProv.getFirstDefaultCurrencyCode());
                    }
                    break;
                case Regula_KuponProcentowyEmisja:
                    if (TPCLoyaltyRuleOfflineCoupon.checkEmisjaKuponu(rule)) {
                        couponEmissionCalculated
                              = TPCLoyaltyRuleOfflineCoupon.emisjaKuponuProcentowegoOdParagonu(rule
                                    , iDiscountSetter, locWebRuleCouponPercentRealization, locLog
                                    , locDataProv.getFirstDefaultCurrencyCode());
                    }
                    break;
                default:
            }
            // The first rule that emits ends the offline loop even without a printer; in that case
            // only a log entry is written and no coupon is kept.
            if (couponEmissionCalculated.getCouponEmission().size() > 0) {
                // Kupon offline emitowany jest jeden na paragonie
                if (locCouponPrinter.isCouponPrinterAvailable() == false) {
                    locLog.logEvent(Level.FINER
                          , Messages.getInstance().getString(
                                "TPCLoyaltyService.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow"));
                    break;
                } else {
                    // Only the first coupon and the first used-rule entry of the result are taken.
                    couponOfflineEm = couponEmissionCalculated.getCouponEmission().get(0);
                    usedRules.add(couponEmissionCalculated.getUsedRuleList().get(0));
                    break;                  
                }
            }
        }

        // Bony kwotowe i kupony kwotowe online
        List<ICouponsPmtCoupon> vouchersList = new ArrayList<ICouponsPmtCoupon>();
        List<ICouponsPmtCoupon> couponsList = new ArrayList<ICouponsPmtCoupon>();
        for (IWebLoyaltyDiscountRule rule : locWebRuleTab) {
            if (!rule.isActual(createDateTime())) {
                continue; // odrzuć reguły nieaktualne (data zakresu)
            }
            // Every branch assigns this variable, with an empty result when the rule's check
            // fails.
            TPCLCouponEmissionCalculated couponEmissionCalculated;
            switch (rule.getType()) {
                case Regula_BonKwotowyEmisja:
                    if (TPCLoyaltyRuleOnlineCoupon.checkEmisjaBonu(rule)) {
                        couponEmissionCalculated
                              = TPCLoyaltyRuleOnlineCoupon.emisjaBonuKwotowegoOdParagonu(rule
                                    , iDiscountSetter, locDataProv.getFirstDefaultCurrencyCode());
                    } else {
                        couponEmissionCalculated = new TPCLCouponEmissionCalculated();
                    }
                    break;
                case Regula_KuponKwotowyOnlineEmisja:
                    // Online amount coupons reuse the offline coupon check before the online
                    // helper computes the emission.
                    if (TPCLoyaltyRuleOfflineCoupon.checkEmisjaKuponu(rule)) {
                        couponEmissionCalculated
                              = TPCLoyaltyRuleOnlineCoupon.emisjaKuponuKwotowegoOnlineOdParagonu(
                                    rule, iDiscountSetter
                                    , locDataProv.getFirstDefaultCurrencyCode(), locLog);
                    } else {
                        couponEmissionCalculated = new TPCLCouponEmissionCalculated();
                    }
                    break;
                default:
                    couponEmissionCalculated = new TPCLCouponEmissionCalculated();
            }
            // Each emitting rule adds one entry, sorted into vouchers or online coupons by its
            // type; without a printer, only a log entry is written.
            if (couponEmissionCalculated.getUsedRuleList().size() > 0) {
                if (locCouponPrinter.isCouponPrinterAvailable() == false) {
                    locLog.logEvent(Level.FINER
                          , Messages.getInstance().getString(
                                "TPCLoyaltyService.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow"));
                } else {
                    usedRules.add(couponEmissionCalculated.getUsedRuleList().get(0));
                    switch (rule.getType()) {
                        case Regula_BonKwotowyEmisja:
                            vouchersList.add(couponEmissionCalculated.getCouponEmission().get(0));
                            break;
                        case Regula_KuponKwotowyOnlineEmisja:
                            couponsList.add(couponEmissionCalculated.getCouponEmission().get(0));
                            break;
                        default:
                    }
                }                
            }
        }
        // kopiowanie do tablic
        vouchersEm = vouchersList.toArray(
              new ICouponsPmtCoupon[vouchersList.size()]);
        couponsOnlineEm = couponsList.toArray(
              new ICouponsPmtCoupon[couponsList.size()]);
        return usedRules;
    }

    /**
     * Returns the notice of the first current cashier-notice rule that yields one, given the used
     * rules of this pass; returns null when none does.
     */
    public IUsedNotifyRuleDesc newCalculatePcLoyaltyNotifyRule(ILoyaltyDiscountSetter iDiscountSetter
          , ArrayList<IPCLRuleUsed> usedRules) {
       
        IUsedNotifyRuleDesc result = null;
        // Przelicz reguły komunikatów
        for (IWebLoyaltyDiscountRule rule : locWebRuleTab) {
            if (!rule.isActual(createDateTime())) {
                continue; // odrzuć reguły nieaktualne (data zakresu)
            }
            if (rule.getType() == WebLoyaltyRuleType.Regula_KomunikatDlaKasjera) {
                result = TPCLoyaltyRuleOffline.komunikatDlaKasjera(rule, iDiscountSetter, usedRules);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * One calculated wrapper per coupon, in the same order; an empty input gives an empty array.
     */
    private TPCLCouponCalculated[] createCouponCalculated(ILoyaltyDiscountCoupon[] couponsDiscount) {
        TPCLCouponCalculated[] resultCalculateCoupon = new TPCLCouponCalculated[couponsDiscount.length];
        for (int index = 0; index < couponsDiscount.length; index++) {
            resultCalculateCoupon[index] = new TPCLCouponCalculated(couponsDiscount[index]);
        }
        return resultCalculateCoupon;
    }

    /**
     * Like createCouponCalculated, but also sets each wrapper's value from the coupon's discount
     * value.
     */
    private TPCLCouponCalculated[] createCouponOnlineCalculated(ILoyaltyDiscountCoupon[] couponsDiscount) {
        TPCLCouponCalculated[] resultCalculateCoupon = new TPCLCouponCalculated[couponsDiscount.length];
        for (int index = 0; index < couponsDiscount.length; index++) {
            resultCalculateCoupon[index] = new TPCLCouponCalculated(couponsDiscount[index]);
            resultCalculateCoupon[index].setValue(
                    couponsDiscount[index].getDiscount().getValue());
        }
        return resultCalculateCoupon;
    }

    /**
     * In fiscal-gift editor mode, the online controller computes the receipt instead of the rule
     * passes; otherwise a full non-subtotal recalculation runs.
     */
    @Override
    public void calculateDiscount(ILoyaltyDiscountSetter iDiscountSetter)
          throws ELoyaltyException {

        if (iDiscountSetter.isEditorModeWydaniePrezentuFiskalnego()) {
            calculateFiscalPresent(iDiscountSetter);
        } else {
            newCalculateDiscount(iDiscountSetter, false);
        }
    }

    /**
     * Needs a non-null card, since its code is read for the online call; an empty receipt returns
     * first.
     */
    private void calculateFiscalPresent(ILoyaltyDiscountSetter iDiscountSetter) throws ELoyaltyException {

        if (iDiscountSetter.getItemsCount() == 0) {
            return;
        }
        pcLoyaltyOnlineController.calculateFiscalPresent(
              locCard.getCustomerCodeWithoutLeadingZeros(), iDiscountSetter);
    }

    /**
     * Replaces all entered coupons. The three stored arrays are emptied, then each code is sorted
     * into points, online or other discount coupons, and each group is verified. A group with no
     * codes stays empty after the clear.
     */
    @Override
    public void setCouponsList(final ILoyaltyCouponInfo iCouponInfo) {
        
        clearCoupons();
        // Rozdzielenie na kupony punktowe, online i pozostałe rabatowe
        List<ILoyaltyDiscountCoupon> couponsDiscountWartosc = new ArrayList<ILoyaltyDiscountCoupon>();
        List<ILoyaltyDiscountCoupon> couponsDiscountProcent = new ArrayList<ILoyaltyDiscountCoupon>();
        List<ILoyaltyDiscountCoupon> couponsOnlineAPI = new ArrayList<ILoyaltyDiscountCoupon>();
        Set<String> couponsCodeAPI = new HashSet<String>();
        for (int index = 0; index < iCouponInfo.getCoupons().length; index++) {
            String couponCode = iCouponInfo.getCoupons()[index].getCouponCode();
            // Point coupon codes are collected in couponsDiscountWartosc and the remaining
            // non-online codes in couponsDiscountProcent; only online codes are deduplicated here.
            if (checkIsPointCoupon(couponCode)) {
                couponsDiscountWartosc.add(iCouponInfo.getCoupons()[index]);
            } else if (checkIsOnlineCoupon(couponCode)) {
                if (couponsCodeAPI.contains(couponCode) == false) {
                    // Powtórzony kod kuponu online jest pomijany
                    couponsOnlineAPI.add(iCouponInfo.getCoupons()[index]);
                    couponsCodeAPI.add(couponCode);
                }
            } else {
                couponsDiscountProcent.add(iCouponInfo.getCoupons()[index]);
            }
        }

        if (couponsDiscountProcent.size() > 0) {
            couponsRe = verifyDiscountsCoupons(
                  couponsDiscountProcent.toArray(
                        new ILoyaltyDiscountCoupon[couponsDiscountProcent.size()]));
        }
        if (couponsDiscountWartosc.size() > 0) {
            couponsPointsRe = verifyPointsCoupons(
                  couponsDiscountWartosc.toArray(
                        new ILoyaltyDiscountCoupon[couponsDiscountWartosc.size()]));
        }
        if (couponsOnlineAPI.size() > 0) {
            couponsOnlineRe = verifyOnlineCoupons(
                  couponsOnlineAPI.toArray(
                        new ILoyaltyDiscountCoupon[couponsOnlineAPI.size()]));
        }
    }

    private void clearCoupons() {

        couponsRe = new ILoyaltyDiscountCoupon[0];
        couponsPointsRe = new ILoyaltyDiscountCoupon[0];
        couponsOnlineRe = new ILoyaltyDiscountCoupon[0];
    }

    /**
     * A point coupon code is 13 characters starting with 991 or 16 characters starting with 891.
     * For example, 9911234567890 is one, while a 12-character code is not.
     */
    private boolean checkIsPointCoupon(String couponCode) {

        if (couponCode.length() == 13 && couponCode.substring(0, 3).equals("991")) {
            return true;
        }
        if (couponCode.length() == 16 && couponCode.substring(0, 3).equals("891")) {
            return true;
        }
        return false;
    }

    /**
     * Same shape as the point check, with the prefixes 993 and 893.
     */
    private boolean checkIsOnlineCoupon(String couponCode) {

        if (couponCode.length() == 13 && couponCode.substring(0, 3).equals("993")) {
            return true;
        }
        if (couponCode.length() == 16 && couponCode.substring(0, 3).equals("893")) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the point coupons the service confirms for the card, restricted to the smallest
     * priority number among them. Without an online service or a card, it shows a notice and
     * returns an empty array. Codes with a bad format, unconfirmed codes and codes dropped by
     * priority are reported to the cashier together.
     */
    private ILoyaltyDiscountCoupon[] verifyPointsCoupons(ILoyaltyDiscountCoupon[] loyaltyDiscountCoupons) {

        if (pcLoyaltyOnlineController.isPCLoyaltyOnline() == false) {
            locLoyaltyUserInterface.showInfoMessage("Uwaga"
                  , "Obsługa kuponów punktowych, wymaga połączenia online "
                  + "z serwisem lojalnościowym PC-Loyalty. Bez połączenia z serwisem PC-Loyalty "
                  + "kupony nie zostaną wykorzystane. ");
            return new ILoyaltyDiscountCoupon[0];
        }
        if (locCard == null) {
            locLoyaltyUserInterface.showInfoMessage("Uwaga"
                  , "Obsługa kuponów punktowych, wymaga przypisania karty. "
                  + "Bez przypisania karty, kupony punktowe nie zostaną wykorzystane. ");
            return new ILoyaltyDiscountCoupon[0];
        }
        // Zapytaj serwis o aktualność kodu kuponu
        HashMap<String, ILoyaltyDiscountCoupon> couponsToVerify = new HashMap<String, ILoyaltyDiscountCoupon>();
        HashSet<String> couponsInvalidFormat = new HashSet<String>();
        for (int index = 0; index < loyaltyDiscountCoupons.length; index++) {
            String couponCode = loyaltyDiscountCoupons[index].getCouponCode();
            // A 16-character code needs only its 891 prefix. Any other code must equal the string
            // computed by calculateEAN13Sum from its first 12 characters. Codes are keyed by
            // value, so a repeated code is verified once.
            if (couponCode.length() == 16 && couponCode.startsWith("891")) {
                // Kupon 16-cyfrowy
            } else if (TTools.calculateEAN13Sum(
                  couponCode.substring(0, 12)).equals(couponCode)) {
            } else {
                couponsInvalidFormat.add(couponCode);
                continue;
            }
            couponsToVerify.put(couponCode, loyaltyDiscountCoupons[index]);
        }
        
        HashSet<String> couponsVerified = new HashSet<String>();
        List<ILoyaltyDiscountCoupon> couponsCheckPointsValid = new ArrayList<ILoyaltyDiscountCoupon>(); 
        // Any failure of the service check is swallowed, leaving no confirmed coupons;
        // couponsVerified keeps whatever it contains at that point.
        if (couponsToVerify.size() > 0) {
            try {
                String cardCode;
                if (locCard != null) {
                    cardCode = locCard.getCustomerCodeWithoutLeadingZeros();
                } else {
                    cardCode = getAccountInfo().getCustomerCardCode();
                }
                couponsCheckPointsValid = pcLoyaltyOnlineController.checkCouponPoints(
                      cardCode, couponsToVerify, couponsVerified);
            } catch (Exception ex) {
                // Nie udało się wykonać połączenia z serwisem PC-Loyalty 
                // potwierdzenie kuponu nie jest możliwe
            }
        }

        // Znajdź minimalny priorytet
        Integer minPriority = null;
        // With coupon priorities 5, 3 and 3, the minimum is 3, so both priority-3 coupons are kept
        // and the priority-5 code is reported as excluded. With no confirmed coupons, minPriority
        // stays null and nothing is kept.
        for (ILoyaltyDiscountCoupon checkCoupon : couponsCheckPointsValid) {
            if (minPriority == null || checkCoupon.getCouponPriority() < minPriority) {
                minPriority = checkCoupon.getCouponPriority();
            }
        }
        HashSet<String> couponsInvaliCodePriority = new HashSet<String>();
        List<ILoyaltyDiscountCoupon> couponsCheckPrioritySelected = new ArrayList<ILoyaltyDiscountCoupon>();
        for (ILoyaltyDiscountCoupon checkCoupon : couponsCheckPointsValid) {
            if (checkCoupon.getCouponPriority() == minPriority) {
                couponsCheckPrioritySelected.add(checkCoupon);
            } else {
                couponsInvaliCodePriority.add(checkCoupon.getCouponCode());
            }
        }

        // One message covers all three rejection sets.
        TPCLoyaltyServiceMessage.showInvalidCouponsInfo(
              couponsInvalidFormat, couponsVerified, couponsInvaliCodePriority
              , locLoyaltyUserInterface);

        // posortuj malejąco po priorytecie
        Collections.sort(couponsCheckPrioritySelected, new TCouponsValueComparator());

        return couponsCheckPrioritySelected.toArray(
              new ILoyaltyDiscountCoupon[couponsCheckPrioritySelected.size()]);
    }

    /**
     * Checks online coupons with the service after the same format test as point coupons, using
     * the prefix 893 for 16-character codes. No card is required and coupons do not exclude one
     * another, so the priority set passed to the message stays empty.
     */
    private ILoyaltyDiscountCoupon[] verifyOnlineCoupons(ILoyaltyDiscountCoupon[] loyaltyDiscountCoupons) {

        if (pcLoyaltyOnlineController.isPCLoyaltyOnline() == false) {
            locLoyaltyUserInterface.showInfoMessage("Uwaga"
                  , "Obsługa kuponów rabatowych, wymaga połączenia online "
                  + "z serwisem lojalnościowym PC-Loyalty. Bez połączenia z serwisem PC-Loyalty "
                  + "kupony nie zostaną wykorzystane. ");
            return new ILoyaltyDiscountCoupon[0];
        }
        HashMap<String, ILoyaltyDiscountCoupon> couponsToVerify = new HashMap<String, ILoyaltyDiscountCoupon>();
        HashSet<String> couponsInvalidFormat = new HashSet<String>();
        for (int index = 0; index < loyaltyDiscountCoupons.length; index++) {
            String couponCode = loyaltyDiscountCoupons[index].getCouponCode();
            if (couponCode.length() == 16 && couponCode.startsWith("893")) {
                // Kupon 16-cyfrowy
            } else if (TTools.calculateEAN13Sum(
                  couponCode.substring(0, 12)).equals(couponCode)) {
            } else {
                couponsInvalidFormat.add(couponCode);
                continue;
            }
            couponsToVerify.put(couponCode, loyaltyDiscountCoupons[index]);
        }
        
        // Zapytaj serwis o aktualność kodów kuponów
        HashSet<String> couponsVerified = new HashSet<String>();
        List<ILoyaltyDiscountCoupon> couponsCheckValid = new ArrayList<ILoyaltyDiscountCoupon>();
        // Reached only when some coupon passed the format check.
        if (couponsToVerify.size() > 0) {
            couponsCheckValid = pcLoyaltyOnlineController.verifyOnlineCoupons(
                  couponsToVerify.values().toArray(
                        new ILoyaltyDiscountCoupon[couponsToVerify.size()]), couponsVerified);
        }

        
        HashSet<String> couponsInvaliCodePriority = new HashSet<String>();
        // Brak wzajemnego wykluczania kuponów

        TPCLoyaltyServiceMessage.showInvalidCouponsInfo(
              couponsInvalidFormat, couponsVerified, couponsInvaliCodePriority
              , locLoyaltyUserInterface);

        return couponsCheckValid.toArray(
                new ILoyaltyDiscountCoupon[couponsCheckValid.size()]);
    }

    /**
     * Classifies each coupon by matching its prefix and nominal first against the percent
     * realisation rules and then against the amount rules, stamping priority and type on the
     * coupon itself. It then picks either one percent coupon or all amount coupons of the lowest
     * priority, and warns the cashier when competing coupons were entered.
     */
    private ILoyaltyDiscountCoupon[] verifyDiscountsCoupons(ILoyaltyDiscountCoupon[] loyaltyDiscountCoupons) {

        // Coupon
        for (int index = 0; index < loyaltyDiscountCoupons.length; index++) {
            // Codes shorter than 7 characters are not classified here.
            if (loyaltyDiscountCoupons[index].getCouponCode().length() < 7) {
                // kupon nierozpoznany
                continue;
            }            
            // Characters 0-2 are the prefix and 3-6 the nominal, compared as integers: a code
            // starting 1230050 gives prefix 123 and nominal 50. Non-digits there leave the
            // coupon unrecognised.
            Integer prefix;
            Integer nominal;
            try {
                prefix = Integer.valueOf(
                        loyaltyDiscountCoupons[index].getCouponCode().substring(0, 3));
                nominal = Integer.valueOf(
                      loyaltyDiscountCoupons[index].getCouponCode().substring(3, 7));
            } catch (NumberFormatException ex) {
                // kupon nierozpoznany
                continue;
            }
            
            // A parameter of type 5 gives the configured prefix and one of type 20 gives the
            // configured nominal, both parsed from param2. A rule lacking one compares against 0,
            // and a non-numeric param2 throws out of this method.
            boolean isDiscountRate = false;
            for (IWebLoyaltyDiscountRule rule : locWebRuleCouponPercentRealization) {
                int prefixConfig = 0;
                int nominalConfig = 0;
                for (TWebParamDiscountRule parameter : rule.getParamList()) {
                    switch (parameter.getParamType()) {
                        case 5:
                            prefixConfig = Integer.valueOf(parameter.getParam2());
                            break;
                        case 20:
                            nominalConfig = Integer.valueOf(parameter.getParam2());
                            break;                        
                        default:
                    }
                }
                if (prefixConfig == prefix && nominalConfig == nominal) {
                    // Znaleziono kupon procentowy
                    loyaltyDiscountCoupons[index].setCouponPriority(rule.getPriority());
                    loyaltyDiscountCoupons[index].setCouponType(DiscountType.RATE);
                    isDiscountRate = true;
                    break;
                }
            }
            // Amount rules are searched only when no percent rule matched, so a prefix and nominal
            // pair configured in both is treated as a percent coupon.
            if (isDiscountRate == false) {
                for (IWebLoyaltyDiscountRule rule : locWebRuleCouponValueRealization) {
                    int prefixConfig = 0;
                    int nominalConfig = 0;
                    for (TWebParamDiscountRule parameter : rule.getParamList()) {
                        switch (parameter.getParamType()) {
                            case 5:
                                prefixConfig = Integer.valueOf(parameter.getParam2());
                                break;
                            case 20:
                                 nominalConfig = Integer.valueOf(parameter.getParam2());
                                break;
                            default:
                        }
                    }
                    if (prefixConfig == prefix && nominalConfig == nominal) {
                        // Znaleziono kupon kwotowy
                        loyaltyDiscountCoupons[index].setCouponPriority(rule.getPriority());
                        loyaltyDiscountCoupons[index].setCouponType(DiscountType.VALUE);
                        break;
                    }
                }
            }
        }
        List<ILoyaltyDiscountCoupon> discountCoupons = new ArrayList<ILoyaltyDiscountCoupon>();
        Collections.addAll(discountCoupons, loyaltyDiscountCoupons);
        List<ILoyaltyDiscountCoupon> couponValueList = new ArrayList<ILoyaltyDiscountCoupon>();
        ILoyaltyDiscountCoupon
              couponRate = null;
        // Set whenever coupons compete: a second amount coupon, a second percent coupon, or both
        // kinds together. It triggers the warning below.
        boolean uwagaKuponowniePoprawny = false;
        // Keeps all amount coupons sharing the smallest priority number. For priorities 3, 2, 2
        // the list ends with the two priority-2 coupons, since 3 is replaced by 2 and the next 2
        // is added. A coupon with a larger number than the list head is ignored.
        for (ILoyaltyDiscountCoupon loyaltyDiscountCoupon : discountCoupons) {
            if (loyaltyDiscountCoupon.getCouponType() == DiscountType.VALUE) {
                if (couponValueList.isEmpty() == false) {
                    if (couponValueList.get(0).getCouponPriority() > loyaltyDiscountCoupon.getCouponPriority()) {
                        couponValueList.clear();
                        couponValueList.add(loyaltyDiscountCoupon);
                    } else if (loyaltyDiscountCoupon.getCouponPriority()
                          == couponValueList.get(0).getCouponPriority()) {
                        // 2 reguły z tym samym priorytetem
                        couponValueList.add(loyaltyDiscountCoupon);
                    }
                    uwagaKuponowniePoprawny = true;
                } else {
                    couponValueList.add(loyaltyDiscountCoupon);
                }
            }
        }
        // Keeps one percent coupon with the smallest priority number. The first one found skips
        // the warning flag through continue, so only later ones set it.
        for (ILoyaltyDiscountCoupon loyaltyDiscountCoupon : discountCoupons) {
            if (loyaltyDiscountCoupon.getCouponType() != null
                    && loyaltyDiscountCoupon.getCouponType() == DiscountType.RATE) {
                if (couponRate == null) {
                    couponRate = loyaltyDiscountCoupon;
                    continue;
                } else if (loyaltyDiscountCoupon.getCouponPriority() < couponRate.getCouponPriority()) {
                    couponRate = loyaltyDiscountCoupon;
                } else if (loyaltyDiscountCoupon.getCouponPriority()
                      == couponRate.getCouponPriority()) {
                    // przy równym priorytecie wygrywa mniejszy numer z końcówki kodu
                    Integer couponWinNumber = Integer.valueOf(loyaltyDiscountCoupon.getCouponCode().substring(
                          loyaltyDiscountCoupon.getCouponCode().length() - 6
                          , loyaltyDiscountCoupon.getCouponCode().length() - 1));
                    // The compared number is the five characters before the last one. For
                    // 1230050004567 that is characters 7 to 11, 00456, read as 456. Non-digits
                    // there throw out of this method.
                    Integer couponTempNumber = Integer.valueOf(couponRate.getCouponCode().substring(
                          couponRate.getCouponCode().length() - 6, couponRate.getCouponCode().length() - 1));
                    if (couponWinNumber < couponTempNumber) {
                        couponRate = loyaltyDiscountCoupon;
                    }
                }
                uwagaKuponowniePoprawny = true;
            }
        }
        ILoyaltyDiscountCoupon[] resultCoupons;
        // With both kinds present, the percent coupon wins only with a strictly smaller priority
        // number; on a tie the amount coupons are kept. With neither kind, the result is an empty
        // array.
        if (couponRate == null) {
            resultCoupons = couponValueList.toArray(
                  new ILoyaltyDiscountCoupon[couponValueList.size()]);
        } else {
            if (couponValueList.isEmpty()) {
                resultCoupons = new ILoyaltyDiscountCoupon[]{couponRate};
            } else {
                uwagaKuponowniePoprawny = true;
                if (couponRate.getCouponPriority() < couponValueList.get(0).getCouponPriority()) {
                    resultCoupons = new ILoyaltyDiscountCoupon[]{couponRate};
                } else {
                    resultCoupons = couponValueList.toArray(
                          new ILoyaltyDiscountCoupon[couponValueList.size()]);
                }
            }
        }
        // The warning appends the discount the chosen coupons give, as computed by
        // calculateCouponDiscountInfo.
        if (uwagaKuponowniePoprawny) {
            locLoyaltyUserInterface.showInfoMessage(
                    Messages.getInstance().getString("TPCLoyaltyService.Uwaga")
                    , Messages.getInstance().getString("TPCLoyaltyService.W_przypadku_zarejestreowania_2_lub_wiecej_regul_zostanie_naliczony_rabat_centralnie") + "!\n\n"
                    + Messages.getInstance().getString("TPCLoyaltyService.Dla_aktualnie_wczytanych_rabat_wyniesie") + " "
                    + TPCLoyaltyRuleOfflineCoupon.calculateCouponDiscountInfo(resultCoupons));
        }
        return resultCoupons;
    }

    /**
     * Orders coupons by descending priority number, so priority 5 comes before 2; equal priorities
     * compare as 0.
     */
    private class TCouponsValueComparator implements Comparator<ILoyaltyDiscountCoupon> {

        @Override
        public int compare(ILoyaltyDiscountCoupon o1, ILoyaltyDiscountCoupon o2) {

            if (o1.getCouponPriority() > o2.getCouponPriority()) {
                return -1;
            }
            if (o1.getCouponPriority() == o2.getCouponPriority()) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * The changed indexes are not consulted; the whole receipt is recalculated exactly as in
     * calculateDiscount.
     */
    @Override
    public void calculateDiscountChangedLines(ILoyaltyDiscountSetter iDiscountSetter
          , int[] indexes) throws ELoyaltyException {

        if (iDiscountSetter.isEditorModeWydaniePrezentuFiskalnego()) {
            calculateFiscalPresent(iDiscountSetter);
        } else {
            newCalculateDiscount(iDiscountSetter, false);
        }
    }

    /**
     * Both arguments are unused. The session wraps the points result of the last
     * transactionVerify, which is null if verification never ran.
     */
    @Override
    public ILoyaltyPointsSession createPointsSession(UdrIdentifier iSaleUUID
          , ISaleTransactionInfo ITransactionInfo) {

        return new TPCLoyaltyPointsSesssion(
                transInfoPoints);
    }

    /**
     * A new account-info object is built on each call from the controller, the data provider, the
     * card and the name.
     */
    @Override
    public ILoyaltyAccountInfo getAccountInfo() throws ELoyaltyException {

        return new TPCLoyaltyAccountInfo(pcLoyaltyOnlineController, locDataProv
              , locCard, locName);
    }

    public boolean isAcceptedOnline() {

        return locAcceptedOnline;
    }

    /**
     * Called before closing a sale. The points result is reset first, so refunds, which return
     * right away, and skipped cases report empty points. In fiscal-gift mode with a card, the
     * online controller computes points only for information; otherwise only a sale saved as a
     * receipt with something to send goes through transactionTotalVerify.
     */
    @Override
    public void transactionVerify(ISaleTransactionInfo iTransInfo)
          throws ELoyaltyException {

        transInfoPoints
                = new TPCLoyaltyTransInfoPoints();
        if (iTransInfo.isReceiptRefund()) {
            return;
        }
        if (iTransInfo.isEditorModeWydaniePrezentuFiskalnego()) {
            if (locCard != null) {
                // informacyjnie 
                TPCLoyaltyTransInfoPoints transInfoPointsOnline
                      = pcLoyaltyOnlineController.transactionTotalFiscalPresentVerify(
                            locCard.getCustomerCodeWithoutLeadingZeros()
                            , iTransInfo, pcLoyaltyPackageBuffer);
                // A null answer keeps the empty points object created above.
                if (transInfoPointsOnline != null) {
                    transInfoPoints = transInfoPointsOnline;
                }
            }
        } else {
            if (iTransInfo.isSaveAsReceipt()) {
                if (isTransactionSendOnline(iTransInfo)) {
                    // Weryfikuj przed finalizacją paragonu
                    transactionTotalVerify(iTransInfo);
                }
            }
        }
    }

    /**
     * A transaction goes to the service when it has a card code, or any voucher or online coupon
     * entered or to be issued; point coupons alone do not count.
     */
    public boolean isTransactionSendOnline(ISaleTransactionInfo ITransactionInfo) {

        return ITransactionInfo.getCustomerCard().length() > 0
              || vouchersEm.length > 0
              || vouchersRe.length > 0
              || couponsOnlineEm.length > 0
              || couponsOnlineRe.length > 0;
    }

    /**
     * Checks service-only features, sends the transaction online, and handles the points and
     * emissions in the reply. When the online attempt cannot complete and no feature needs it, a
     * request id is stored on the transaction for offline sending.
     */
    private void transactionTotalVerify(ISaleTransactionInfo iTransInfo) throws ELoyaltyException {

        // Płatności Punktami
        boolean isPointPayment = iTransInfo.getPCLoyaltyPointPayments().size() > 0;
        // Kupony punktowe
        boolean isCouponsOnline = isTransactionUsedDiscount(iTransInfo
              , WebLoyaltyRuleType.Regula_KuponPunktowy);
        // Rabat za punkty
        boolean isDiscountPoints = isTransactionUsedDiscount(iTransInfo
              , WebLoyaltyRuleType.Regula_RabatZaPunkty);
        // Kupon kwotowy online
        boolean isCouponAmount = isTransactionUsedDiscount(iTransInfo
              , WebLoyaltyRuleType.Regula_KuponKwotowyOnlineRealizacja);        
        // Bony kwotowe
        boolean isBonus = isTransactionUsedVoucher(iTransInfo);
        
        // Points coupons, discount for points, vouchers, point payments and online amount coupons
        // all need the service. If it is still offline after connecting, the first of these in
        // that order decides the thrown message.
        if (isCouponsOnline
              || isDiscountPoints
              || isBonus
              || isPointPayment
              || isCouponAmount) {

            // Te elementy transakcji wymagają połączenia online z serwisem
            pcLoyaltyOnlineController.connectToPCLService();
            if (pcLoyaltyOnlineController.locPcLoyaltyOffLineThread.isServiceOnline() == false) {
                if (isCouponsOnline) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. "
                          + "Wykorzystanie kuponów punktowych serwisu PC-Loyalty wymaga połączenia online.");
                }
                if (isDiscountPoints) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. "
                          + "Wykorzystanie rabatów za punkty z serwisu PC-Loyalty wymaga wymaga połączenia online.");
                }
                if (isBonus) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. "
                          + "Wykorzystanie bonów serwisu PC-Loyalty wymaga połączenia online.");
                }
                if (isPointPayment) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. "
                          + "Płatność punktami wymaga połączenia online.");
                }
                if (isCouponAmount) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. "
                          + "Wykorzystanie kuponów kwotowych online serwisu PC-Loyalty wymaga połączenia online.");
                }
            }
            // The card's points must match those the discount was computed from. A mismatch, or
            // any error reading the card, fails verification, with the message rewrapped.
            if (isDiscountPoints) {
                // Liczba punktów na karcie musi być taka sama jak przy przeliczeniu rabatu za punkty
                try {
                    String cardNumber;
                    if (locCard != null) {
                        cardNumber = locCard.getCustomerCodeWithoutLeadingZeros();
                    } else {
                        cardNumber = iTransInfo.getCustomerCard();
                    }
                    TRPCLCardEntry promesaResult
                          = pcLoyaltyOnlineController.readCardInfoFromService(cardNumber);
                    if (promesaResult.getPoints().compareTo(discountForPoints.getPointsAvailable()) != 0) {
                        throw new ELoyaltyException("Obecna liczba punktów na karcie "
                              + "jest inna niż ilość punktów, "
                              + "która została wzięta do przeliczenia rabatów z reguły: rabat za punkty.\n"
                              + "Należy usunąć rabat za punkty, a następnie wprowadzić ten rabat ponownie.");
                    }
                } catch (Exception ex) {
                    throw new ELoyaltyException(ex.getMessage());
                }                
            }
        }
      
        // The online state is read once here and decides both the online attempt and the unused
        // point-coupon notice below.
        boolean serviceOnline = pcLoyaltyOnlineController.locPcLoyaltyOffLineThread.isServiceOnline();
        // A fresh empty points object replaces the one created by transactionVerify before the
        // online attempt.
        transInfoPoints = new TPCLoyaltyTransInfoPoints();
        INumber requestId = null;
        // Niepowodzenie komunikacji online - punkty zostaną naliczone w trybie offline
        boolean isOnlineFailed = false;
        // isOnlineFailed is raised before trying and cleared only after the whole online exchange
        // succeeds, so any caught exception that is not rethrown leads to the offline fallback.
        if (serviceOnline) {
            isOnlineFailed = true;
            try {
                locLog.logEvent(Level.FINER
                      , "-> transactionTotalVerify() [ONLINE]");
                // The document number is prepared first; the offline thread is then paused for the
                // whole exchange and resumed in finally, whatever the outcome.
                String pluFile = locPCLDataProv.prepareDocNumber(iTransInfo);
                // Block nagrywania transakcji
                pcLoyaltyOnlineController.locPcLoyaltyOffLineThread.pause(true);
                String cardNumber;
                if (locCard != null) {
                    cardNumber = locCard.getCustomerCodeWithoutLeadingZeros();
                } else {
                    cardNumber = iTransInfo.getCustomerCard();
                }
                TRPCLTransaction transaction
                      = pcLoyaltyOnlineController.prepareTransactionOnline(iTransInfo, cardNumber
                            , pluFile
                            , vouchersEm
                            , couponsOnlineEm
                            , discountForPoints.getPointsAvailable());                
                // Sprawdź czy zbudowana transakcja nie jest
                // ponownie wysyłana
                if (pcLoyaltyPackageBuffer.isLastTransaction()
                      && transaction.compareTo(pcLoyaltyPackageBuffer.getLastTransaction()) == 0) {                
                    // An identical resend reuses the buffered transaction and its request id, so
                    // both sends carry the same id; any other transaction takes a new id.
                    transaction = pcLoyaltyPackageBuffer.getLastTransaction();
                    requestId = pcLoyaltyPackageBuffer.getLastTransactionRequestId();
                } else {
                    requestId = locPCLDataProv.getRequestIdWithThrow();
                }
                // zapamiętaj transakcję jako ostatnio wysłaną
                pcLoyaltyPackageBuffer.setLastTransaction(transaction);
                pcLoyaltyPackageBuffer.setLastTransactionRequestId(requestId);
                
                TRPCLTransInfoAnswer transInfoAnswer
                      = pcLoyaltyOnlineController.locPcLoyaltyServiceClient.transInfoRequest(
                            transaction, requestId, true);
                // Result errors are checked only when a service-only feature is used; otherwise
                // the result code is not checked here.
                if (isCouponsOnline || isDiscountPoints || isBonus || isPointPayment
                      || isCouponAmount) {
                    pcLoyaltyOnlineController.checkTransactionError(transInfoAnswer.getResult());
                }
                TRPCLTransInfoEntry transInfEntry = transInfoAnswer.getTransInfoEntry();
                // The points delta is after minus before: 120 before and 150 after give 30.
                // Without an entry, the empty points object stays.
                if (transInfEntry != null) {
                    INumber pointsEntryBefore = transInfEntry.getPointsBefore();
                    INumber pointsEntryAfter = transInfEntry.getPointsAfter();
                    INumber pointsEntryDelta = pointsEntryAfter.subtract(pointsEntryBefore);
                    transInfoPoints
                          = new TPCLoyaltyTransInfoPoints(pointsEntryBefore, pointsEntryAfter
                                , pointsEntryDelta
                                , transInfEntry.getPointsIncome()
                                , transInfEntry.getPointsOutcome());
                }
                // Tutaj nie potrzeba już identyfikatora (zakończenie paragonu)
                iTransInfo.setServiceRequestId(null);
                locLog.logEvent(Level.FINER, "<- transactionTotalVerify() [ONLINE]");
                // Obsłuż kupony i bony
                transactionCouponForPointsEmission(iTransInfo, transInfoAnswer.getCouponEntry()
                      , pluFile);
                // Vouchers and online coupons computed during emission get their codes from the
                // reply's lists, after the points-coupon offer above.
                transactionVoucherEmission(transInfoAnswer.getVoucherEmissionList());
                transactionCouponEmission(transInfoAnswer.getCouponEmissionList());
                isOnlineFailed = false;
            } catch (NoSuchFieldException ex) {
                // A local processing error fails verification when points coupons, discount for
                // points, vouchers or online amount coupons are used; otherwise execution falls
                // through to the offline request id.
                ex.printStackTrace();
                locLog.logEvent(Level.FINER, "<- transactionTotalVerify() [NoSuchFieldException][ONLINE]");
                if (isCouponsOnline) {
                    throw new ELoyaltyException("Błąd przetwarzania transakcji na stanowisku kasowym. "
                          + "Wykorzystanie kuponów punktowych na tym stanowisku, w obecnej chwili nie jest "
                          + "możliwe. Usuń wprowadzone kupony punktowe serwisu PC-Loyalty.");
                }
                if (isDiscountPoints) {
                    throw new ELoyaltyException("Błąd przetwarzania transakcji na stanowisku kasowym. "
                          + "Wykorzystanie rabatów z reguły rabat za punkty w obecnej chwili nie jest "
                          + "możliwe. Usuń rabat za punkty.");
                }
                if (isBonus) {
                    throw new ELoyaltyException("Błąd przetwarzania transakcji na stanowisku kasowym. "
                          + "Wykorzystanie rabatów z reguły rabat za punkty w obecnej chwili nie jest "
                          + "możliwe. Usuń rabat za punkty.");
                }
                if (isCouponAmount) {
                    throw new ELoyaltyException("Błąd przetwarzania transakcji na stanowisku kasowym. "
                          + "Wykorzystanie kuponów kwotowych na tym stanowisku, w obecnej chwili nie jest "
                          + "możliwe. Usuń wprowadzone kupony kwotowe serwisu PC-Loyalty.");
                }

            } catch (EPCLoyaltyInterfaceException ex) {
                // An interface error is only logged; the offline fallback follows.
                ex.printStackTrace();
                locLog.logEvent(Level.FINER
                      , "<- transactionTotalVerify() [EPCLoayltyInterfaceException][ONLINE]");
            } catch (SocketTimeoutException ex) {
                // A timeout marks the service offline for later checks, then fails verification
                // only when a service-only feature is in use.
                pcLoyaltyOnlineController.locPcLoyaltyOffLineThread.setServiceOnline(false);
                ex.printStackTrace();
                locLog.logEvent(Level.FINER
                      , "<- transactionTotalVerify() [SocketTimeoutException][ONLINE]");
                if (isCouponsOnline) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie kuponów "
                          + "punktowych serwisu PC-Loyalty wymaga połączenia online.");
                }
                if (isDiscountPoints) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie rabatów "
                          + "z reguły rabat za punkty serwisu PC-Loyalty wymaga połączenia online.");
                }
                if (isBonus) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie bonów "
                          + "PC-Loyalty wymaga połączenia online.");

                }
                if (isCouponAmount) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie kuponów kwotowych "
                          + "serwisu PC-Loyalty wymaga połączenia online.");
                }
            } catch (EXMLCommException ex) {
                // A communication error is handled the same way as the timeout.
                pcLoyaltyOnlineController.locPcLoyaltyOffLineThread.setServiceOnline(false);
                ex.printStackTrace();
                locLog.logEvent(Level.FINER
                      , "<- transactionTotalVerify() [EXMLCommException][ONLINE]");
                if (isCouponsOnline) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. "
                          + "Wykorzystanie kuponów punktowych serwisu PC-Loyalty wymaga połączenia online.");
                }
                if (isDiscountPoints) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. "
                          + "Wykorzystanie rabatów z reguły rabat za punkty serwisu PC-Loyalty wymaga połączenia online.");
                }
                if (isBonus) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. "
                          + "Wykorzystanie bonów PC-Loyalty wymaga połączenia online.");
                }
                if (isCouponAmount) {
                    throw new ELoyaltyException("Brak połączenia z serwisem PC-Loyalty. "
                          + "Wykorzystanie kuponów kwotowych serwisu PC-Loyalty wymaga połączenia online.");
                }
            } catch (TPCLoyaltyRequestIdException ex) {
                // Without a request id, the transaction can be sent neither online nor offline, so
                // this branch always fails verification.
                ex.printStackTrace();
                locLog.logEvent(Level.FINER
                      , "<- transactionTotalVerify() [TPCLoyaltyRequestIdException][ONLINE]");
                throw new ELoyaltyException(ex.getMessage());
            } finally {
                pcLoyaltyOnlineController.locPcLoyaltyOffLineThread.pause(false);
            }
        }

        // Points coupons that were entered but are not recorded among the transaction's used rules
        // are reported to the cashier, but only when the service was online at the start.
        if (serviceOnline && couponsPointsRe.length > 0) {
            // Informacja o kuponach punktowych, które nie zostały wykorzystane
            Set<String> usedCouponsCodes = new HashSet<String>();
            for (IPCLRuleUsed ruleUsed : iTransInfo.getUsedRules()) {
                if (ruleUsed.getRuleType() == WebLoyaltyRuleType.Regula_KuponPunktowy) {
                    usedCouponsCodes.add(ruleUsed.getCouponCode());
                }
            }
            HashSet<String> notUsedCouponsCodes = new HashSet<String>();
            for (ILoyaltyDiscountCoupon coupon : couponsPointsRe) {
                if (!usedCouponsCodes.contains(coupon.getCouponCode())) {
                    notUsedCouponsCodes.add(coupon.getCouponCode());
                }
            }
            if (notUsedCouponsCodes.size() > 0) {
                TPCLoyaltyServiceMessage.showNotUsedCouponsInfo(notUsedCouponsCodes, locLoyaltyUserInterface);
            }
        }

        // The offline path reuses a request id already taken by a failed online attempt, so the
        // transaction keeps that id; otherwise a new one is drawn. The id is stored on the
        // transaction as the string of its integer value.
        if (serviceOnline == false || isOnlineFailed) {
            INumber offlineRequestId;
            try {                
                if (requestId == null) {
                    offlineRequestId = locPCLDataProv.getRequestIdWithThrow();
                } else {
                    offlineRequestId = requestId;
                }
            } catch (TPCLoyaltyRequestIdException ex) {
                ex.printStackTrace();
                locLog.logEvent(Level.FINER, "Punkty dla transakcji ["
                      + iTransInfo.getTransactionNumber()
                      + "] nie mogą zostać naliczone przy pomocy "
                      + "komunikacji [ONLINE] i [OFFLINE]. Bład generowania numeru żądania.");
                throw new ELoyaltyException(ex.getMessage());
            }
            locLog.logEvent(Level.FINER, "Punkty dla transakcji ["
                  + iTransInfo.getTransactionNumber()
                  + "] zostaną naliczonę przy użyciu komunikacji [OFFLINE] ");
            iTransInfo.setServiceRequestId(String.valueOf(
                    offlineRequestId.asInt()));
        }
    }

    /**
     * True when any non-voided line carries a loyalty discount from the given source, compared by
     * identity; rule types are passed here as the source.
     */
    private boolean isTransactionUsedDiscount(ISaleTransactionInfo iTransInfo
          , IDiscountFrom iDiscountFrom) throws ELoyaltyException {

        for (int index = 0; index < iTransInfo.getItemsCount(); index++) {
            if (iTransInfo.isItemStorno(index)) {
                continue;
            }
            for (IDiscountItemRule itemRule : iTransInfo.getPCLoyaltyDiscount(index)) {
                if (itemRule.getDiscountFrom() == iDiscountFrom) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any non-voided line has a positive voucher amount.
     */
    private boolean isTransactionUsedVoucher(ISaleTransactionInfo iTransInfo) throws ELoyaltyException {

        for (int index = 0; index < iTransInfo.getItemsCount(); index++) {
            if (iTransInfo.isItemStorno(index)) {
                continue;
            }
            if (iTransInfo.getPCLoyaltyVouchersValue(index).isPositive() == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers a coupon in exchange for points after the transaction reply. Nothing happens without
     * a coupon entry or a printer, or when emission is optional and the cashier does not answer
     * yes. The request is deduplicated like the transaction, and the resulting coupon is stored
     * for getCoupon.
     */
    private void transactionCouponForPointsEmission(ISaleTransactionInfo iTransInfo
          , TRPCLCouponEntry couponEntry, String PLUFile)
          throws ELoyaltyException, TPCLoyaltyRequestIdException {

        if (couponEntry == null) {
            return;
        }
        if (locCouponPrinter.isCouponPrinterAvailable() == false) {
            locLog.logEvent(Level.FINER
                  , "Drukarka fiskalna nie obsługuje wydruku kuponów systemu PC-Loyalty");
            return;
        }
        try {
            locLog.logEvent(Level.FINER, "-> transactionCouponForPointsEmission() [ONLINE]");
            // Czy wydać kupon punktowy ???           
            if (couponEntry.isEmissionObligatory() == true
                  || locLoyaltyUserInterface.showQuestion("Czy wydać kupon za punkty zgromadzone na koncie klienta?"
                        , "Czy wydać kupon rabatowy serwisu lojalnościowego PC-Loyalty online? "
                        + "Po wydrukowaniu kuponu serwis lojalnościowy PC-Loyalty online "
                        + "odpowiednio zmniejszy ilość punktów zebranych na koncie klienta. "
                        + "Wartość kuponu: "
                        + couponEntry.getNominal().toStringFormatted("0.00") + ".") == AnswerType.YES) {
            } else {
                return;
            }

            // Wyślij żądanie
            String cardNumber;
            if (locCard != null) {
                cardNumber = locCard.getCustomerCodeWithoutLeadingZeros();
            } else {
                cardNumber = iTransInfo.getCustomerCard();
            }
            TRPCLCoupon coupon = new TRPCLCoupon(
                  cardNumber
                  , iTransInfo.getTransactionUUID().toString()
                  , String.valueOf(
                        iTransInfo.getTransactionNumber())
                  , PLUFile
                  , iTransInfo.getTransactionTime()
                  , couponEntry.getNominal());
            // An identical coupon request reuses the buffered coupon and its request id; either
            // way, the buffer is then updated.
            INumber requestId;
            // zapamiętaj emisję kuponu jako ostatnio wysłaną
            if (pcLoyaltyPackageBuffer.isLastCouponEmission()
                  && coupon.compareTo(pcLoyaltyPackageBuffer.getLastCouponEmission()) == 0) {
                coupon = pcLoyaltyPackageBuffer.getLastCouponEmission();
                requestId = pcLoyaltyPackageBuffer.getLastCouponEmissionRequestId();
            } else {
                requestId = locPCLDataProv.getRequestIdWithThrow();
            }
            pcLoyaltyPackageBuffer.setLastCouponEmission(coupon);
            pcLoyaltyPackageBuffer.setLastCouponEmissionRequestId(requestId);            
            
            TRPCLCouponEntry couponEntryAnswer
                  = pcLoyaltyOnlineController.locPcLoyaltyServiceClient.couponEmissionRequest(coupon
                        , requestId).getCouponEntry();
            if (couponEntryAnswer == null) {
                return;
            }
            // Only answer codes of 12 or 16 characters are printed; the 16-character case is
            // passed to createCoupon as isEAN8.
            boolean isEAN13 = couponEntryAnswer.getCode().length() == 12 ? true : false;
            boolean isEAN8 = couponEntryAnswer.getCode().length() == 16 ? true : false;
            if (isEAN13 == false && isEAN8 == false) {
                locLog.logEvent(Level.FINER
                      , "Kupon nie może zostać wyemitowany, nieprawidłowa długość kodu kuponu.");
                return;
            }
            IDateTime transactionTime = iTransInfo.getTransactionTime();
            IDateTime validTo = couponEntryAnswer.getValidTo();
            // The service's valid-to date is moved back one day before printing; a null date is
            // left null.
            if (validTo != null) {
                validTo.subtractDays(1);
            }
            couponPointsEm = TFactoryCouponsPmt.createCoupon(couponEntryAnswer.getCode()
                  , couponEntryAnswer.getNominal()
                  , transactionTime, validTo
                  , "", couponEntryAnswer.getInfo(), CouponAmountType.kwota
                  , false, isEAN8
                  , locDataProv.getFirstDefaultCurrencyCode());
        } catch (NoSuchFieldException ex) {
            // Service and communication errors are printed and leave no points coupon; timeouts
            // and communication errors also mark the service offline. A request-id error is not
            // caught and leaves the method.
            ex.printStackTrace();
        } catch (EPCLoyaltyInterfaceException ex) {
            ex.printStackTrace();
        } catch (SocketTimeoutException ex) {
            pcLoyaltyOnlineController.locPcLoyaltyOffLineThread.setServiceOnline(false);
            ex.printStackTrace();
        } catch (EXMLCommException ex) {
            pcLoyaltyOnlineController.locPcLoyaltyOffLineThread.setServiceOnline(false);
            ex.printStackTrace();
        } finally {
            locLog.logEvent(Level.FINER, "<- transactionCouponForPointsEmission() [ONLINE]");
        }
    }

    /**
     * Completes the vouchers computed during emission. Each reply entry finds its voucher by the
     * temporary id that equals the voucher's coupon id, and a successful entry fills in code,
     * validity and image. Any error code other than null or 0 leaves the voucher unfilled and logs
     * a warning with the rule's external id.
     */
    private void transactionVoucherEmission(ArrayList<TRPCLTransactionVoucher> vouchersEmissionList) {

        if (vouchersEmissionList.size() == 0) {
            return;
        }
        if (locCouponPrinter.isCouponPrinterAvailable() == false) {
            locLog.logEvent(Level.FINER
                  , "Drukarka fiskalna nie obsługuje wydruku bonów systemu PC-Loyalty");
            return;
        }
        try {
            locLog.logEvent(Level.FINER, "-> transactionVoucherEmission()");
            
            Map<String, ICouponsPmtCoupon> vouchersEmResult = new HashMap<String, ICouponsPmtCoupon>();
            for (ICouponsPmtCoupon couponEmission : vouchersEm) {
                vouchersEmResult.put(couponEmission.getCouponId(), couponEmission);
            }
            
            for (TRPCLTransactionVoucher voucher : vouchersEmissionList) {
                ICouponsPmtCoupon voucherEm = vouchersEmResult.get(voucher.getTmpId());
                ICouponsPmtCouponAddionalInfo couponAddInfo = voucherEm.getAdditionalInfo();
                if (voucher.getErrCode() == null
                      || voucher.getErrCode().equalsIgnoreCase("0")) {

                    JavaAwt_Image image;
                    ArrayList<TPosImage> imagesList
                          = locDataProv.readImage(
                                couponAddInfo.getRuleId()
                                , couponAddInfo.getImgName1());
                    // The first image stored for the rule and its first image name is decoded; a
                    // decode failure or no stored image means the voucher prints without one.
                    if (imagesList.size() > 0) {
                        try {
                            image = TAndroSharedTools.readImage(
                                  new ByteArrayInputStream(imagesList.get(0).getBytes()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            image = null;
                        }
                    } else {
                        image = null;
                    }
                    IDateTime validTo = voucher.getValidTo();
                    if (validTo != null) {
                        validTo.subtractDays(1);
                    }
                    voucherEm.fillCoupon(voucher.getCode(), voucher.getValidFrom(), validTo, image);
                } else {
                    String id = couponAddInfo.getRuleExtId();
                    locLog.logEvent(Level.WARNING, "Bon kwotowy, obliczony przez regułe systemu lojalnościowego"
                          + " PC-Loyalty o identyfikatorze zewnętrznym: ["
                          + id
                          + "], nie zostanie wyemitowany. Odpowiedź od serwisu PC-Loyalty podczas "
                          + "generowania bonu: "
                          + voucher.getErrCode());
                }
            }
        } finally {
            locLog.logEvent(Level.FINER, "<- transactionVoucherEmission()");
        }
    }

    /**
     * Same steps as transactionVoucherEmission, applied to the online coupons computed during
     * emission.
     */
    private void transactionCouponEmission(ArrayList<TRPCLTransactionCoupon> couponsEmissionList) {

        if (couponsEmissionList.size() == 0) {
            return;
        }
        if (locCouponPrinter.isCouponPrinterAvailable() == false) {
            locLog.logEvent(Level.FINER
                  , "Drukarka fiskalna nie obsługuje wydruku kuponów systemu PC-Loyalty");
            return;
        }
        try {        
            locLog.logEvent(Level.FINER, "-> transactionCouponEmission()");
            
            Map<String, ICouponsPmtCoupon> vouchersEmResult = new HashMap<String, ICouponsPmtCoupon>();
            for (ICouponsPmtCoupon couponEmission : couponsOnlineEm) {
                vouchersEmResult.put(couponEmission.getCouponId(), couponEmission);
            }
            
            for (TRPCLTransactionCoupon coupon : couponsEmissionList) {
                ICouponsPmtCoupon couponEm = vouchersEmResult.get(coupon.getTmpId());
                ICouponsPmtCouponAddionalInfo couponAddInfo = couponEm.getAdditionalInfo();
                if (coupon.getErrCode() == null
                      || coupon.getErrCode().equalsIgnoreCase("0")) {

                    JavaAwt_Image image;
                    ArrayList<TPosImage> imagesList
                          = locDataProv.readImage(
                                couponAddInfo.getRuleId()
                                , couponAddInfo.getImgName1());
                    if (imagesList.size() > 0) {
                        try {
                            image = TAndroSharedTools.readImage(
                                  new ByteArrayInputStream(
                                        imagesList.get(0).getBytes()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            image = null;
                        }
                    } else {
                        image = null;
                    }
                    IDateTime validTo = coupon.getValidTo();
                    if (validTo != null) {
                        validTo.subtractDays(1);
                    }
                    couponEm.fillCoupon(coupon.getCode(), coupon.getValidFrom(), validTo, image);
                } else {
                    String id = couponAddInfo.getRuleExtId();
                    locLog.logEvent(Level.WARNING, "Kupon kwotowy, obliczony przez regułe systemu lojalnościowego"
                          + " PC-Loyalty o identyfikatorze zewnętrznym: ["
                          + id
                          + "], nie zostanie wyemitowany. Odpowiedź od serwisu PC-Loyalty podczas "
                          + "generowania kuponu: "
                          + coupon.getErrCode());
                }
            }
        } finally {
            locLog.logEvent(Level.FINER, "<- transactionCouponEmission()");
        }
    }

    /**
     * Runs the full calculation in subtotal mode. A loyalty failure is printed and reported with
     * false as the first flag instead of being thrown.
     */
    @Override
    public ISaleSubtotalInfo receiptSubtotal(ILoyaltyDiscountSetter resultSetter) {
        try {
            newCalculateDiscount(resultSetter, true);            
            return new TLoyaltyReceiptSubtotalInfo(true, false, "");
        } catch (ELoyaltyException ex) {
            ex.printStackTrace();
            return new TLoyaltyReceiptSubtotalInfo(false, false, "");
        }
    }

    /**
     * Returns the online coupons first, then the vouchers, as one array.
     */
    @Override
    public ICouponsPmtCoupon[] getCouponsAndVouchersOnline() {
        
        List<ICouponsPmtCoupon> couponsAndVouchers = new ArrayList<ICouponsPmtCoupon>();
        for (ICouponsPmtCoupon couponEm : couponsOnlineEm) {
            couponsAndVouchers.add(couponEm);
        }
        for (ICouponsPmtCoupon couponEm : vouchersEm) {
            couponsAndVouchers.add(couponEm);
        }
        return couponsAndVouchers.toArray(
              new ICouponsPmtCoupon[couponsAndVouchers.size()]);
    }

    /**
     * Rejects a voucher whose code was already entered. Otherwise it computes the voucher against
     * the current realisation rules and stores it only when the calculation succeeds, returning
     * the result either way.
     */
    TPCLVoucherCalcInfo addVoucher(ILoyaltyDiscountSetter setter, IVoucherInfo newVoucher) {
        
        boolean isFound = false;
        for (IVoucherInfo voucher : vouchersRe) {
            if (voucher.getCode().equals(newVoucher.getCode())) {
                isFound = true;
            }
        }
        if (isFound) {
            return new TPCLVoucherCalcInfo("Bon o tym numerze został już wprowadzony. ");
        }
        TPCLVoucherCalcInfo result = calculateVoucher(setter, newVoucher);
        if (result.isCalcSuccess()) {
            List<IVoucherInfo> vouchersList = new ArrayList<IVoucherInfo>(Arrays.asList(vouchersRe));
            vouchersList.add(newVoucher);
            
            vouchersRe = vouchersList.toArray(
                    new IVoucherInfo[vouchersList.size()]);
        }
        return result;
    }

    /**
     * Empties the entered vouchers before clearing voucher amounts on every line; a failing line
     * is printed, and the rest are still cleared.
     */
    public void removeAllVoucher(ILoyaltyDiscountSetter iDiscountSetter) {
        
        vouchersRe = new IVoucherInfo[0];
         for (int index = 0; index < iDiscountSetter.getItemsCount(); index++) {
            try {
                iDiscountSetter.clearPcLoyaltyVouchers(index);
            } catch (ELoyaltyException ex) {
                 ex.printStackTrace();
            } 
        }
    }

    /**
     * Needs at least one current voucher-realisation rule. The first rule whose external id equals
     * the voucher id computes the voucher, and a voucher with no such rule is refused.
     */
    private TPCLVoucherCalcInfo calculateVoucher(ILoyaltyDiscountSetter setter, IVoucherInfo newVoucher) {
        
        IWebLoyaltyDiscountRule[] voucherRealisationRules = getRuleVoucherRealisation(setter);                
        if (voucherRealisationRules.length == 0) {
            return new TPCLVoucherCalcInfo("Brak reguł realizacji bonu. ");
        }
        // Przelicz bon
        for (IWebLoyaltyDiscountRule rule : voucherRealisationRules) {
            // Po id
            if (newVoucher.getId().equals(rule.getExternalId())) {
                return TPCLoyaltyRuleOnlineCoupon.obslugaBonuKwotowegoOdParagonu(
                        rule, newVoucher, setter);
            }
        }
        return new TPCLVoucherCalcInfo("Brak reguły przypisanej do bonu. ");
    }

    /**
     * Rules come from the card type read from the service when a card code is known. An empty
     * code, or any failure, falls back to the default rules without loyalty points. Only current
     * voucher-realisation rules are returned.
     */
    private IWebLoyaltyDiscountRule[] getRuleVoucherRealisation(ILoyaltyDiscountSetter setter) {
       
        String customerCard;
        if (locCard != null) {
            customerCard = locCard.getCustomerCodeWithoutLeadingZeros();
        } else {
            customerCard = setter.getCustomerCard();
        }
        
        IWebLoyaltyDiscountRule[] webRuleTab = null;
        if (customerCard.length() > 0) {
            // Czytaj reguły dla typu karty odczytanego z serwisu
            try {
                TRPCLCardEntry cardEntry
                      = pcLoyaltyOnlineController.readCardInfoFromService(customerCard);
                Integer cardType = Integer.valueOf(cardEntry.getCardType());
                webRuleTab = locPCLDataProv.readWebLoyaltyDiscountRules(cardType);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (webRuleTab == null) {
            // Jeśli nie znaleziono reguł dla karty, czytaj reguły domyślne
            webRuleTab = locDataProv.readWebLoyaltyDiscountRules(
                  AWebLoyaltyDiscountRule.TWebLoyaltyRuleSourceRead.ALL_WITHOUT_LOYALTY_POINT);
        }
        List<IWebLoyaltyDiscountRule> webRuleFilterTab = new ArrayList<IWebLoyaltyDiscountRule>();
        for (IWebLoyaltyDiscountRule rule : webRuleTab) {
            if (rule.getType() == WebLoyaltyRuleType.Regula_BonKwotowyRealizacja
                  && rule.isActual(createDateTime())) {
                webRuleFilterTab.add(rule);
            }
        }
        return webRuleFilterTab.toArray(new IWebLoyaltyDiscountRule[webRuleFilterTab.size()]);
    }

    /**
     * Same effect as removeAllVoucher, but the lines are cleared before the entered vouchers are
     * dropped.
     */
    public void removeVouchers(ILoyaltyDiscountSetter iDiscountSetter) {
        
        // Czyszczenie bonów na pozycjach
         for (int index = 0; index < iDiscountSetter.getItemsCount(); index++) {
            try {
                iDiscountSetter.clearPcLoyaltyVouchers(index);
            } catch (ELoyaltyException ex) {
                 ex.printStackTrace();
            } 
        }
        vouchersRe = new IVoucherInfo[0];
    }

    /**
     * Needs a non-null card; an empty card code does nothing. Rules for the card type are read
     * only when the card has positive points, and the first current point-payment rule computes
     * the payment. A read failure, or no such rule, means nothing is computed.
     */
    public void calculatePointsPayment(ILoyaltyDiscountSetter iDiscountSetter
          , INumber forHowMuch) throws EPCLoyaltyPaymentCalculatePointException {

        String cardNumber = locCard.getCustomerCodeWithoutLeadingZeros();
        if (cardNumber.length() == 0) {
            return;
        }
        IWebLoyaltyDiscountRule[] webRuleTab = new IWebLoyaltyDiscountRule[0];
        INumber pointsAvailable = ZERO;
        // Odczyt aktualnych uprawnień karty z serwisu
        try {
            TRPCLCardEntry cardEntry
                  = pcLoyaltyOnlineController.readCardInfoFromService(cardNumber);
            Integer cardType = Integer.valueOf(cardEntry.getCardType());
            pointsAvailable = cardEntry.getPoints();
            if (pointsAvailable.isPositive()) {
                webRuleTab
                      = locPCLDataProv.readWebLoyaltyDiscountRules(cardType);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (pointsAvailable.isZero()) {
        } else {
            for (IWebLoyaltyDiscountRule rule : webRuleTab) {
                if (rule.getType() == WebLoyaltyRuleType.Regula_PlatnoscPunktami
                      && rule.isActual(createDateTime())) {
                    TWebLoyaltyPaymentsFuntions.obslugaPlatnosciPunktamiOdParagonu(
                            rule, iDiscountSetter, forHowMuch
                            , pointsAvailable);
                    break;
                }
            }
        }
    }

    /**
     * Same reading as calculatePointsPayment, but returns the largest amount the first current
     * point-payment rule allows. It returns ZERO for an empty card code, zero points, a failed
     * read or no rule.
     */
    public INumber calculateMaxValuePointsPayment(ILoyaltyDiscountSetter iDiscountSetter
          , INumber forHowMuch) {
        
        String cardNumber = locCard.getCustomerCodeWithoutLeadingZeros();
        if (cardNumber.length() == 0) {
            return ZERO;
        }
        IWebLoyaltyDiscountRule[] webRuleTab = new IWebLoyaltyDiscountRule[0];
        INumber pointsAvailable = ZERO;
        
        // Odczyt aktualnych uprawnień karty z serwisu
        try {
            TRPCLCardEntry cardEntry
                  = pcLoyaltyOnlineController.readCardInfoFromService(cardNumber);
            Integer cardType = Integer.valueOf(cardEntry.getCardType());
            pointsAvailable = cardEntry.getPoints();
            if (pointsAvailable.isPositive()) {
                webRuleTab
                      = locPCLDataProv.readWebLoyaltyDiscountRules(cardType);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (pointsAvailable.isZero()) {
            return ZERO;
        } else {
            for (IWebLoyaltyDiscountRule rule : webRuleTab) {
                if (rule.getType() == WebLoyaltyRuleType.Regula_PlatnoscPunktami
                      && rule.isActual(createDateTime())) {
                    return TWebLoyaltyPaymentsFuntions.obliczWartoscZaPlatnoscPunktami(
                            iDiscountSetter, rule, forHowMuch
                            , pointsAvailable);
                }
            }
        }
        return ZERO;
    }

    public void clearPointsPayment(ILoyaltyDiscountSetter iDiscountSetter) {
      
        iDiscountSetter.clearPCLoyaltyPayments();
    }
    
    /**
     * Checks only the rule type, not whether the rule is current.
     */
    public boolean isContainsRuleRabatZaPunkty() {

        for (IWebLoyaltyDiscountRule rule : locWebRuleTab) {
            if (rule.getType() == WebLoyaltyRuleType.Regula_RabatZaPunkty) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads the card's points from the service for each discount-for-points rule and returns the
     * first setup that rule accepts. The rule id is set on a local discount object, not on the
     * session's field. It throws one message when such rules exist but none qualifies, and another
     * when there is none.
     */
    public IWebLoyaltyCheckerRuleRabatZaPunkty checkRuleDiscountForPoints(
            ILoyaltyDiscountSetter iDiscountSetter) throws Exception {
        
        boolean isFoundRule = false;
        for (IWebLoyaltyDiscountRule rule : locWebRuleTab) {
            if (rule.getType() == WebLoyaltyRuleType.Regula_RabatZaPunkty) {
                // Czytaj stan punktow w serwisie PCLoyalty przed obliczeniem reguły
                String cardNumber = locCard.getCustomerCodeWithoutLeadingZeros();
                TRPCLCardEntry promesaResult = pcLoyaltyOnlineController.readCardInfoFromService(cardNumber);
                // Liczba punktów w serwisie PCLoyalty
                INumber pointsAvailable = promesaResult.getPoints();
                TPCLoyaltyDiscountForPoints discountForPoints 
                        = new TPCLoyaltyDiscountForPoints(ZERO, ZERO, TUdrIdFactory.createIdFactory().createNullIdentifier());
                IWebLoyaltyCheckerRuleRabatZaPunkty result                          
                        = TPCLoyaltyRuleOnline.createRuleDiscountForPoints(
                            rule, iDiscountSetter, pointsAvailable, discountForPoints, iDiscountSetter.getValueDiscountPriceRoundupMethod());
                if (result != null) {
                    discountForPoints.setRuleId(rule.getRuleId());
                    return result;
                }
                isFoundRule = true;
            }
        }
        if (isFoundRule) {
            throw new Exception("Nie spełniono warunków początkowych do wyzwolenia reguły.");
        } else {
            throw new Exception("Nie znaleziono reguły o typie: rabat za punkty.");
        }
    }
    
    /**
     * The stored object is read by the discount-for-points rule in each pass and by
     * transactionTotalVerify when comparing points.
     */
    public void setPCLPointsDiscount(TPCLoyaltyDiscountForPoints iDiscountForPoints) {
        
        discountForPoints = iDiscountForPoints;
    }
    
    public TPCLoyaltyDiscountForPoints getPCLPointsDiscount() {
        return discountForPoints;
    }

    /**
     * Compares the current session rules with a fresh read from the configured source, filtered to
     * those active now. NONE and other read types give false; any exception gives true.
     */
    @Override
    public boolean isTheSameDiscountRule() {
        
        try {
            if (locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.NONE) {
                return false;
            }
            if (locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.ALL 
                    || locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.BY_CARD_TYPE)
            {
                IWebLoyaltyDiscountRule[] webRuleTab = new IWebLoyaltyDiscountRule[0];
                if (locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.ALL) {
                    webRuleTab = locDataProv.readWebLoyaltyDiscountRules(
                        AWebLoyaltyDiscountRule.TWebLoyaltyRuleSourceRead.ALL_WITHOUT_LOYALTY_POINT);
                } else if (locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.BY_CARD_TYPE) {
                    webRuleTab = locPCLDataProv.readWebLoyaltyDiscountRules(locCardType);
                }
                // odfiltruj reguły nieaktualne do tabeli porównywanej
                webRuleTab = TWebLoyaltyFuntionsPeriodicity.filtrRuleActiveNow(webRuleTab);
                return TPCLoyaltyRuleTools.isPCLoyaltyRuleTabEquals(webRuleTab, this.locWebRuleTab);
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Replaces the session rules with a fresh read filtered to those active now, without the
     * priority sort done in the constructor; it returns false on every path.
     */
    @Override
    public boolean reloadDiscountRule() {
      
        if (locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.NONE) {
            return false;
        }
        if (locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.ALL 
                || locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.BY_CARD_TYPE)
        {    
            IWebLoyaltyDiscountRule[] webRuleTab = new IWebLoyaltyDiscountRule[0];
            if (locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.ALL) {
                webRuleTab = locDataProv.readWebLoyaltyDiscountRules(
                    AWebLoyaltyDiscountRule.TWebLoyaltyRuleSourceRead.ALL_WITHOUT_LOYALTY_POINT);
            } else if (locPCLoyaltyDiscountRuleRead == PCLoyaltyDiscountRuleReadType.BY_CARD_TYPE) {
                webRuleTab = locPCLDataProv.readWebLoyaltyDiscountRules(locCardType);
            }
            // odfiltruj reguły nieaktualne
            webRuleTab = TWebLoyaltyFuntionsPeriodicity.filtrRuleActiveNow(webRuleTab);
            
            locWebRuleTab = webRuleTab;
            return false;
        }
        return false;
    }

    /**
     * Stores the given table as it is, without sorting.
     */
    @Override
    public void setWebRuleTab(IWebLoyaltyDiscountRule[] webRuleTab) {
      
        locWebRuleTab = webRuleTab;
    }

    @Override
    public void setIsCardDiscountDisabled(boolean isCardDiscountDisabled) {
      
    }
}
