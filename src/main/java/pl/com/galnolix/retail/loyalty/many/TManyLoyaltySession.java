/*
 * Combines up to three loyalty customer sessions behind one ILoyaltyCustomerSession: an M/Platform
 * session, a default session and a PCL session, each held in a field set once by the constructor.
 * Queries are answered by the first non-null of the default and PCL sessions, in that order, with
 * a fixed fallback when both are null; the M/Platform session is never asked for these.
 * State-changing calls are forwarded to every non-null one of the default and PCL sessions,
 * default first. The M/Platform session takes part only in rejection reasons, discount calculation
 * and subtotals, where it is called without a null check.
 */
package pl.com.galnolix.retail.loyalty.many;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.retail.customers.ICustomerCardInfo;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyAccountInfo;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsSession;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.def.TDefaultLoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.mplatform.TMPlatformCustomerSession;
import pl.com.galnolix.retail.loyalty.pcl.TPCLoyaltyCustomerSession;
import pl.com.galnolix.retail.paymentform.IPaymentForm;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;

public class TManyLoyaltySession implements ILoyaltyCustomerSession {

	/* Deklaracje zmiennych
	 */
	private TMPlatformCustomerSession locMplCustSession;
	/**
	 * May be null; when set it takes precedence over the PCL session for every query below.
	 */
	private TDefaultLoyaltyCustomerSession locDefCustSession;
	/**
	 * May be null; consulted for queries only when the default session is null, and returned as
	 * stored by getPCLCustSession.
	 */
	private TPCLoyaltyCustomerSession locPCLCustSession;

	/* Definicje metod
	 */
	public TManyLoyaltySession(
		TMPlatformCustomerSession aMplCustSession,
		TDefaultLoyaltyCustomerSession aDefCustSession,
		TPCLoyaltyCustomerSession aPCLCustSession) {

		// Nothing is checked here, so any argument may be null, but locMplCustSession is
		// dereferenced unconditionally in getRejectionReason, calculateDiscount and
		// receiptSubtotal, so those calls need it set.
		locMplCustSession = aMplCustSession;
		locDefCustSession = aDefCustSession;
		locPCLCustSession = aPCLCustSession;
	}

	@Override
	public String getCustomerName() throws ELoyaltyException {
		// The default session wins whenever present, even if the PCL session is also set; with
		// neither, the name is an empty string.
		if (locDefCustSession != null)
			return locDefCustSession.getCustomerName();
		if (locPCLCustSession != null)
			return locPCLCustSession.getCustomerName();
		return "";
	}

	@Override
	public int getCustomerDefaultPriceLevel() {
		if (locDefCustSession != null)
			return locDefCustSession.getCustomerDefaultPriceLevel();
		if (locPCLCustSession != null)
			return locPCLCustSession.getCustomerDefaultPriceLevel();
		return 0;
	}

	@Override
	public boolean isAccepted() throws ELoyaltyException {
		// With neither a default nor a PCL session the customer counts as not accepted, whatever
		// the M/Platform session holds.
		if (locDefCustSession != null)
			return locDefCustSession.isAccepted();
		if (locPCLCustSession != null)
			return locPCLCustSession.isAccepted();
		return false;
	}

	@Override
	public String getRejectionReason() {
		// Unlike the queries, this collects reasons from every session and joins them with no
		// separator: default "X", no PCL session and M/Platform "Y" give "XY".
		String myRejectionReason = "";
		if (locDefCustSession != null)
			myRejectionReason += locDefCustSession.getRejectionReason();
		if (locPCLCustSession != null)
			myRejectionReason += locPCLCustSession.getRejectionReason();
		myRejectionReason += locMplCustSession.getRejectionReason();
		return myRejectionReason;
	}

	@Override
	public boolean isCustomerInfo() {
		if (locDefCustSession != null)
			return locDefCustSession.isCustomerInfo();
		if (locPCLCustSession != null)
			return locPCLCustSession.isCustomerInfo();
		return false;
	}

	@Override
	public ICouponsPmtCoupon[] getCoupon() {
		if (locDefCustSession != null)
			return locDefCustSession.getCoupon();
		if (locPCLCustSession != null)
			return locPCLCustSession.getCoupon();
		// Returns an empty array rather than null when neither session is set.
		return new ICouponsPmtCoupon[0];
	}

	@Override
	public ICouponsPmtCoupon[] getCouponsAndVouchersOnline() {
		// Only the PCL session is consulted; the default session never contributes to this list.
		if (locPCLCustSession != null)
			return locPCLCustSession.getCouponsAndVouchersOnline();
		return new ICouponsPmtCoupon[0];
	}

	@Override
	public ICustomerCardInfo getCardInfo() {
		if (locDefCustSession != null)
			return locDefCustSession.getCardInfo();
		if (locPCLCustSession != null)
			return locPCLCustSession.getCardInfo();
		// Null when neither session is set; getDefaultDiscountRate, createPointsSession,
		// getAccountInfo and getManualDiscount also return null in that case.
		return null;
	}

	@Override
	public INumber getDefaultDiscountRate() throws ELoyaltyException {
		if (locDefCustSession != null)
			return locDefCustSession.getDefaultDiscountRate();
		if (locPCLCustSession != null)
			return locPCLCustSession.getDefaultDiscountRate();
		return null;
	}

	@Override
	public void calculateDiscountChangedLines(final ILoyaltyDiscountSetter aSrcObj, final int[] aLocChangedLines) throws ELoyaltyException {
		// The changed-line indexes are ignored and the full calculateDiscount runs instead.
		calculateDiscount(aSrcObj);
	}

	@Override
	public void calculateDiscount(final ILoyaltyDiscountSetter aSrcObj) throws ELoyaltyException {
		// Runs M/Platform first, then default, then PCL, each receiving the same discount setter
		// in that order; an exception from one stops the later ones.
		locMplCustSession.calculateDiscount(aSrcObj);
		if (locDefCustSession != null)
			locDefCustSession.calculateDiscount(aSrcObj);
		if (locPCLCustSession != null)
			locPCLCustSession.calculateDiscount(aSrcObj);
	}

	@Override
	public boolean isTheSameDiscountRule() {
		// Constant false here and in reloadDiscountRule; neither call is forwarded to the wrapped
		// sessions.
		return false;
	}

	@Override
	public boolean reloadDiscountRule() {
		return false;
	}

	@Override
	public ILoyaltyPointsSession createPointsSession(UdrIdentifier aReceiptId,
		ISaleTransactionInfo aInfoObj) {
		if (locDefCustSession != null)
			return locDefCustSession.createPointsSession(aReceiptId, aInfoObj);
		if (locPCLCustSession != null)
			return locPCLCustSession.createPointsSession(aReceiptId, aInfoObj);
		return null;
	}

	@Override
	public ILoyaltyAccountInfo getAccountInfo() throws ELoyaltyException {
		if (locDefCustSession != null)
			return locDefCustSession.getAccountInfo();
		if (locPCLCustSession != null)
			return locPCLCustSession.getAccountInfo();
		return null;
	}

	@Override
	public void receiptCompleted(boolean aTransactionCordsInfoAcquired,
		ISaleTransactionInfo aInfoObj) {
		// Sent to both the default and PCL sessions when set; the M/Platform session is not
		// notified.
		if (locDefCustSession != null)
			locDefCustSession.receiptCompleted(aTransactionCordsInfoAcquired, aInfoObj);
		if (locPCLCustSession != null)
			locPCLCustSession.receiptCompleted(aTransactionCordsInfoAcquired, aInfoObj);
	}

	@Override
	public ISaleTransactionInfo.ISaleSubtotalInfo receiptSubtotal(ILoyaltyDiscountSetter aSrcObj) {
		// M/Platform gets the first say: if it reports calculations not done, its info is returned
		// and the other sessions are not asked; otherwise its info is dropped and the result comes
		// from the default or PCL session, or is null if neither exists.
		ISaleTransactionInfo.ISaleSubtotalInfo myMplInfo = locMplCustSession.receiptSubtotal(aSrcObj);
		if (!myMplInfo.isCalculationsDone())
			return myMplInfo;
		if (locDefCustSession != null)
			return locDefCustSession.receiptSubtotal(aSrcObj);
		if (locPCLCustSession != null)
			return locPCLCustSession.receiptSubtotal(aSrcObj);
		return null;
	}

	@Override
	public void transactionVerify(ISaleTransactionInfo aInfoObj)
			throws ELoyaltyException {
		// If the default session throws, the exception leaves the method and the PCL session is
		// not verified.
		if (locDefCustSession != null)
			locDefCustSession.transactionVerify(aInfoObj);
		if (locPCLCustSession != null)
			locPCLCustSession.transactionVerify(aInfoObj);
	}

	@Override
	public void notifyPaymentFormUsed(IPaymentForm.PaymentType aPmtFormtype,
		String aPmtFormName, ILoyaltyDiscountSetter aDiscountSetter) {
		if (locDefCustSession != null)
			locDefCustSession.notifyPaymentFormUsed(aPmtFormtype, aPmtFormName, aDiscountSetter);
		if (locPCLCustSession != null)
			locPCLCustSession.notifyPaymentFormUsed(aPmtFormtype, aPmtFormName, aDiscountSetter);
	}

	@Override
	public void clearUsedPaymentFormInfo(ILoyaltyDiscountSetter aDiscountSetter) {
		if (locDefCustSession != null)
			locDefCustSession.clearUsedPaymentFormInfo(aDiscountSetter);
		if (locPCLCustSession != null)
			locPCLCustSession.clearUsedPaymentFormInfo(aDiscountSetter);
	}

	@Override
	public void clearRateDiscounts(ILoyaltyDiscountSetter aDsclObj) throws ELoyaltyException {
		if (locDefCustSession != null)
			locDefCustSession.clearRateDiscounts(aDsclObj);
		if (locPCLCustSession != null)
			locPCLCustSession.clearRateDiscounts(aDsclObj);
	}

	@Override
	public boolean isAdditionalDiscountAllowed(IDiscount.DiscountType aRabatType,
		INumber aCeva) {
		// Only the first present session decides; with none set, additional discounts are refused.
		if (locDefCustSession != null)
			return locDefCustSession.isAdditionalDiscountAllowed(aRabatType, aCeva);
		if (locPCLCustSession != null)
			return locPCLCustSession.isAdditionalDiscountAllowed(aRabatType, aCeva);
		return false;
	}

	@Override
	public boolean isDiscountRulesDisabled() {
		if (locDefCustSession != null)
			return locDefCustSession.isDiscountRulesDisabled();
		if (locPCLCustSession != null)
			return locPCLCustSession.isDiscountRulesDisabled();
		return false;
	}

	@Override
	public void setDiscountRulesDisabled(boolean aValue) {
		// Both sessions get the flag, but isDiscountRulesDisabled reads it back only from the
		// default session whenever that one exists.
		if (locDefCustSession != null)
			locDefCustSession.setDiscountRulesDisabled(aValue);
		if (locPCLCustSession != null)
			locPCLCustSession.setDiscountRulesDisabled(aValue);
	}

	@Override
	public void setIsCardDiscountDisabled(boolean aValue) {
		if (locDefCustSession != null)
			locDefCustSession.setIsCardDiscountDisabled(aValue);
		if (locPCLCustSession != null)
			locPCLCustSession.setIsCardDiscountDisabled(aValue);
	}

	@Override
	public void setCouponsList(ISaleTransactionInfo.ILoyaltyCouponInfo aCO) {
		if (locDefCustSession != null)
			locDefCustSession.setCouponsList(aCO);
		if (locPCLCustSession != null)
			locPCLCustSession.setCouponsList(aCO);
	}

	@Override
	public boolean isManualDiscountOverride() {
		if (locDefCustSession != null)
			return locDefCustSession.isManualDiscountOverride();
		if (locPCLCustSession != null)
			return locPCLCustSession.isManualDiscountOverride();
		return false;
	}

	@Override
	public void setManualDiscount(IDiscount aManualDisc) throws ELoyaltyException {
		// Both sessions receive the same IDiscount instance; an exception from the default session
		// skips the PCL one.
		if (locDefCustSession != null)
			locDefCustSession.setManualDiscount(aManualDisc);
		if (locPCLCustSession != null)
			locPCLCustSession.setManualDiscount(aManualDisc);
	}

	@Override
	public IDiscount getManualDiscount() {
		if (locDefCustSession != null)
			return locDefCustSession.getManualDiscount();
		if (locPCLCustSession != null)
			return locPCLCustSession.getManualDiscount();
		return null;
	}

	@Override
	public boolean isManualDiscountSet() {
		if (locDefCustSession != null)
			return locDefCustSession.isManualDiscountSet();
		if (locPCLCustSession != null)
			return locPCLCustSession.isManualDiscountSet();
		return false;
	}

	@Override
	public void setManualItemDiscount(int aViewIndex, IDiscount aManualDisc,
		ILoyaltyDiscountSetter.IDiscountFrom aDiscountFrom) throws ELoyaltyException {
		if (locDefCustSession != null)
			locDefCustSession.setManualItemDiscount(aViewIndex, aManualDisc, aDiscountFrom);
		if (locPCLCustSession != null)
			locPCLCustSession.setManualItemDiscount(aViewIndex, aManualDisc, aDiscountFrom);
	}

	@Override
	public void setRabatProcKDR(INumber aValue) throws ELoyaltyException {
		if (locDefCustSession != null)
			locDefCustSession.setRabatProcKDR(aValue);
		if (locPCLCustSession != null)
			locPCLCustSession.setRabatProcKDR(aValue);
	}

	@Override
	public void setWebRuleTab(IWebLoyaltyDiscountRule[] aWebRuleTab) {
		if (locDefCustSession != null)
			locDefCustSession.setWebRuleTab(aWebRuleTab);
		if (locPCLCustSession != null)
			locPCLCustSession.setWebRuleTab(aWebRuleTab);
	}

	/**
	 * Returns the PCL session as stored, possibly null, so callers can reach it without the
	 * default-first rule used above.
	 */
	public TPCLoyaltyCustomerSession getPCLCustSession() {
		return locPCLCustSession;
	}

}
