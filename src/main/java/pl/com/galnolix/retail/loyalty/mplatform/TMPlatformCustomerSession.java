/*
 * Applies loyalty discounts to the lines of a sale through an ILoyaltyDiscountSetter for an
 * M/Platform customer session. Each recalculation first resets line discounts, unless
 * clearRateDiscounts has just suppressed that. Then, only at receipt subtotal, it evaluates
 * M/Platform rules from the rule manager for each product code group and records the rules used.
 * Last come the point-of-sale discounts: card discount, product additional discount, and manual
 * receipt and line discounts. A TPCLPruductUsedController seeded with each line's quantity is
 * passed to both steps. Coupons, points and rule reloading return empty or neutral results.
 */
package pl.com.galnolix.retail.loyalty.mplatform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.ICustomerCard;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.ALoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.AWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.IDefaultLoyaltyServiceDataProvider;
import pl.com.galnolix.retail.loyalty.ILoyaltyAccountInfo;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsSession;
import pl.com.galnolix.retail.loyalty.IRuleManager;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyReceiptSubtotalInfo;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.mplatform.rule.TMPlaftormRuleCalculate;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLoyaltyDefaultFunction;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Sesja lojalnościowa M/Platform
 *
 */
public class TMPlatformCustomerSession extends ALoyaltyCustomerSession implements ILoyaltyCustomerSession {
	/**
	 * Source of the M/Platform rules looked up per product code in newCalculateMPlatformDiscount;
	 * set by the constructors.
	 */
	protected IRuleManager locRuleManager = null;
	/**
	 * When false, newCalculateDiscount skips the point-of-sale step, so only M/Platform rules
	 * change line prices; defaults to true and is changed through setAllowPosDiscount.
	 */
	protected boolean isAllowPosDiscount = true;
	
	/**
	 * Builds a session with no card and no default discount, handing the card activation exception
	 * to the base class; TMPlatformLoyaltyService falls back to this form when reading the
	 * customer by card fails.
	 */
	public TMPlatformCustomerSession(IEventJournal log,
			IDefaultLoyaltyServiceDataProvider dataProv,
			IDefaultLoyaltyServiceDataProvider.IPaymentTypeDiscountRestriction[] zakazanePrzelicznikiRabatow,
			boolean czyObslugiwacPoziomCen,
			boolean czyManualDiscountOverride,
			Exception cLoyaltyExceptionAktywacjiKarty, IRuleManager locRuleManager) {
		super(null, log, dataProv, null, zakazanePrzelicznikiRabatow,
				czyObslugiwacPoziomCen, czyManualDiscountOverride,
				cLoyaltyExceptionAktywacjiKarty);
		this.locRuleManager = locRuleManager;
	}

	public TMPlatformCustomerSession(ICustomerCard cartaCliente,
			ILoyaltyDiscountSetter.IDiscountWithFrom discount, IRuleManager locRuleManager,
			IDateTime validUntil, int defaultPriceLevel,
			IEventJournal logger, IDefaultLoyaltyServiceDataProvider myDataProvider,
			IDefaultLoyaltyServiceDataProvider.IPaymentTypeDiscountRestriction[] forbiddenPaymentTypes,
			boolean czyObslugiwacPoziomCen, boolean showNameCustomer, boolean czyManualDiscountOverride) {
		// Delegates with no activation exception, then fills in the price level, card, discount
		// and validity that the base constructor left unset, and marks the session accepted.
		this(logger, myDataProvider, forbiddenPaymentTypes, czyObslugiwacPoziomCen, czyManualDiscountOverride, null, locRuleManager);
		this.locDefaultPriceLevel = defaultPriceLevel;
		this.locCard = cartaCliente;
		this.locDiscount = discount;
		locAccepted = true;
		locValidUntil = validUntil;
		// The name is looked up only when requested and the card carries a non-empty customer
		// code; a failed lookup is printed and leaves the name unset instead of failing
		// construction.
		if (showNameCustomer && locCard != null && locCard.getCustomerCode().length() > 0) {
			try {
				ICustomer customer= locDataProv.readCustomerByCard(locCard);
				if (customer != null)
					locName = customer.getName();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setAllowPosDiscount(boolean allowPosDiscount) {
		isAllowPosDiscount = allowPosDiscount;
	}

	/**
	 * Always an empty array; this session supplies no coupons.
	 */
	@Override
	public ICouponsPmtCoupon[] getCoupon() {
		ArrayList<ICouponsPmtCoupon> result = new ArrayList<ICouponsPmtCoupon>();
		return result.toArray(new ICouponsPmtCoupon[result.size()]);
	}
	
	/**
	 * Order matters: resets come before any rule, and the point-of-sale step runs last, skipping
	 * lines the setter reports through isUsedWebRule. isMPlatform is true only when called from
	 * receiptSubtotal.
	 */
	public void newCalculateDiscount(ILoyaltyDiscountSetter discountSetter, boolean isMPlatform) throws ELoyaltyException {
		// An empty receipt leaves everything untouched, including locEnableClearDiscount.
		if (discountSetter.getItemsCount() == 0) return;
		discountSetter.clearAdditionalTextEnd();
		TPCLPruductUsedController pclProductController = new TPCLPruductUsedController();
		for (int nlp = 0; nlp < discountSetter.getItemsCount(); nlp++) {
			// Seeds the controller with each line's quantity, keyed by line index, before it is
			// handed to the rule and point-of-sale steps.
			pclProductController.setAvailableQuantity(nlp, discountSetter.getItemQuantity(nlp));
		}
		// After clearRateDiscounts the flag is false, so exactly one recalculation skips the
		// reset; the flag is set back to true at the end. Recalculation is switched off around the
		// resets, and storno lines keep their discounts.
		if (locEnableClearDiscount) {
			discountSetter.setTurnOffRecalculate(true);
			for (int i = 0; i < discountSetter.getItemsCount(); i++)
				if (!discountSetter.isItemStorno(i))
					discountSetter.resetDiscount(i);
			discountSetter.setTurnOffRecalculate(false);
		}
		// Without M/Platform rules the setter still receives a list, but an empty one.
		ArrayList<IPCLRuleUsed> usedRuleList = new ArrayList<>();
		if (isMPlatform)
			usedRuleList = newCalculateMPlatformDiscount(discountSetter, pclProductController);
		discountSetter.setUsedRules(usedRuleList);
		if (isAllowPosDiscount)
			newCalculatePosDiscount (discountSetter, pclProductController);
		locEnableClearDiscount = true;
	}
	
	/**
	 * Gives each eligible line one discount in a fixed priority: card rate (plus product
	 * additional discount), product additional discount alone, manual receipt rate or markup rate,
	 * manual line markup rate, manual line rate. A line is collected for a receipt amount discount
	 * or markup only when none of these apply.
	 */
	private void newCalculatePosDiscount(ILoyaltyDiscountSetter ldc, TPCLPruductUsedController pclProductController) throws ELoyaltyException {
		boolean hasManualDiscount = locManualDiscount.getValue().isPositive();
		boolean receiptDiscountRate = false;
		boolean receiptDiscountValue = false;
		boolean receiptMarkupRate = false;
		boolean receiptMarkupValue = false;
		// The receipt's manual discount counts only when its value is positive, and then at most
		// one of the four flags is set, matching its type.
		if (hasManualDiscount) {
			if (locManualDiscount.getType() == IDiscount.DiscountType.VALUE) 
				receiptDiscountValue = true;
			else if (locManualDiscount.getType() == IDiscount.DiscountType.MARKUP_VALUE) 
				receiptMarkupValue = true;
			else if (locManualDiscount.getType() == IDiscount.DiscountType.RATE)
				receiptDiscountRate = true;
			else if (locManualDiscount.getType() == IDiscount.DiscountType.MARKUP_RATE)
				receiptMarkupRate = true;
		}
		ArrayList<TWebLoyalty.TProductPosition> listPosSamePrice = new ArrayList<>();
		ArrayList<TWebLoyalty.TProductPosition> listPoseChangePrice = new ArrayList<>();
		for (int nlp = 0; nlp < ldc.getItemsCount(); nlp++) {
			// Storno, return, prepaid and package lines, and lines already under a web rule, never
			// get a point-of-sale discount.
			if (ldc.isItemStorno(nlp) || ldc.isItemReturn(nlp) || ldc.isItemPrepaid(nlp) || ldc.isItemPackage(nlp) || ldc.isUsedWebRule(nlp)) continue;
			boolean czyWolnaZmianaCeny = ldc.isItemPriceChangeAllowed(nlp);
			boolean czyWolnaZmianaRabatuKarty = ldc.isItemDiscountForCardAllowed(nlp);
			// A line must allow a price change or a card discount; the manual receipt and line
			// rates below additionally require a price change.
			if (!czyWolnaZmianaCeny && !czyWolnaZmianaRabatuKarty) continue;
			try {
				INumber rabatOdWydruk = TNumbersFactory.ZERO;
				if (isCustomerInfo() && !isCardDiscountDisabled)
					rabatOdWydruk = ldc.getItemProductAdditionalDiscount(nlp);

				IDiscount rabatProduktu = locManualItemDiscount.get(Integer
						.toString(ldc.getItemUniqueId(nlp)));

				// The card discount and the product's additional discount are merged into one
				// rate. Example: 15 and 10 give RATE 25; 60 and 50 sum to 110, which reaches 100,
				// so 99.99 is used instead.
				if (isCustomerInfo() && !isCardDiscountDisabled && locDiscount.getValue().isPositive()) {
					if (rabatOdWydruk.isPositive()) {
						INumber wartoscRabatuSumowana = locDiscount.getValue()
								.add(rabatOdWydruk);
						if (TNumbersFactory.HUNDRED
								.compareTo(wartoscRabatuSumowana) <= 0)
							wartoscRabatuSumowana = TNumbersFactory
									.createNumber("99.99");

						IDiscount nowyRabat = TDiscountFactory
								.createDiscountAdapter(
										IDiscount.DiscountType.RATE,
										wartoscRabatuSumowana);
						ldc.setDiscount(nlp, nowyRabat);
					} else {
						ldc.setDiscount(nlp, locDiscount);
					}
				} else if (isCustomerInfo() && !isCardDiscountDisabled && ldc.getItemProductAdditionalDiscount(nlp).isPositive()) {
					IDiscount nowyRabat = TDiscountFactory
							.createDiscountAdapter(
									IDiscount.DiscountType.RATE, ldc.getItemProductAdditionalDiscount(nlp));
					ldc.setDiscount(nlp, nowyRabat);
				} else if (receiptDiscountRate && czyWolnaZmianaCeny) {
					ldc.setDiscount(nlp, locManualDiscount);
				} else if (receiptMarkupRate && czyWolnaZmianaCeny) {
					ldc.setDiscount(nlp, locManualDiscount);
				} else if (rabatProduktu != null && rabatProduktu.getType() == IDiscount.DiscountType.MARKUP_RATE && rabatProduktu.getValue().isPositive() && czyWolnaZmianaCeny) {
					ldc.setDiscount(nlp, rabatProduktu);
				} else if (rabatProduktu != null && rabatProduktu.getType() == IDiscount.DiscountType.RATE && rabatProduktu.getValue().isPositive() && czyWolnaZmianaCeny) {
					ldc.setDiscount(nlp, rabatProduktu);
				} else if (receiptDiscountValue || receiptMarkupValue) {
					if (czyWolnaZmianaCeny || czyWolnaZmianaRabatuKarty) {
						TWebLoyalty.TProductPosition po = new TWebLoyalty.TProductPosition(ldc.getItemProductCode(nlp).getHashCode(), nlp, ldc.getItemQuantity(nlp),
								ldc.getPrice(nlp), ldc.getItemBasePrice(nlp), ldc.getItemBasePriceMin(nlp), ldc.getItemValue(nlp)
								, ldc.getItemBaseValue(nlp), ldc.getItemUUID(nlp));
						if (ldc.getPrice(nlp).compareTo(ldc.getItemBasePrice(nlp)) == 0)
							listPosSamePrice.add(po);
						else 
							listPoseChangePrice.add(po);
					}
				}
			} catch (ELoyaltyException e) {
				locLog.logEvent(Level.SEVERE, e.getMessage(), e);
			}
		}
		// The markup value is negated before being passed on.
		if (receiptDiscountValue)
			TPCLoyaltyDefaultFunction.wykonajRabatKwotowyNaCalyParagon(ldc, locManualDiscount.getValue(), listPosSamePrice, listPoseChangePrice, true);
		else if (receiptMarkupValue)
			TPCLoyaltyDefaultFunction.wykonajNarzutKwotowyNaCalyParagon(ldc, locManualDiscount.getValue().negate(), listPosSamePrice, listPoseChangePrice);
	}
	
	/**
	 * Builds the product list with TPCLoyaltyRuleTools, groups it by product code and evaluates
	 * rules group by group, returning every used-rule entry the calculations produce.
	 */
	public ArrayList<IPCLRuleUsed> newCalculateMPlatformDiscount(ILoyaltyDiscountSetter ldc, TPCLPruductUsedController coupons) throws ELoyaltyException {
		ArrayList<IPCLRuleUsed> usedRuleList = new ArrayList<>();
		
		ArrayList<TWebLoyalty.TProductPosition> productList = TPCLoyaltyRuleTools.prepareProductList(ldc, coupons, true);
		TWebLoyalty.TTRansactionProductGroupManager groupManager = new TWebLoyalty.TTRansactionProductGroupManager(ldc.getValueDiscountPriceRoundupMethod(), productList, ldc.getItemsCount());
		HashSet<String> listUsedProductCode = new HashSet<>();
		Set<Map.Entry<String, TWebLoyalty.TProductList>> productGroup = groupManager.getProductMap().entrySet();
		for (Map.Entry<String, TWebLoyalty.TProductList> entry : productGroup) {
			String productCode = entry.getKey();
			// Codes already covered by an earlier multi-product rule are skipped, so the same
			// product is not evaluated again.
			if (listUsedProductCode.contains(productCode)) continue;
			List<IWebLoyaltyDiscountRule> listValidRule = locRuleManager.getRulesForProductCode(productCode, AWebLoyaltyDiscountRule.getMPlatformRuleTypeSet());
			if (listValidRule.size() == 0) continue;
			
			TWebLoyalty.TProductList products = entry.getValue();
			
			// Only the first rule the manager returns for the code is applied; any further rules
			// for it are ignored.
			IWebLoyaltyDiscountRule webRule = listValidRule.get(0);
			TLoyaltyRuleCalculated calculatedRule;
			// Every rule type except the periodic reduction works on the whole group manager, so
			// its product codes are marked as used afterwards.
			boolean useProductListFromRule = false;
			switch (webRule.getType()) {
				case Regula_MPlatform_OkresowaObnizka :
					calculatedRule = TMPlaftormRuleCalculate.okresowaObnizka(webRule, productCode, products, ldc , coupons);
					break;
				case Regula_MPlatform_PromosztukaZProduktem :
					calculatedRule = TMPlaftormRuleCalculate.promosztukaZProduktem(webRule, groupManager, ldc, coupons, locLog);
					useProductListFromRule = true;
					break;
				case Regula_MPlatform_PromosztukaZaCene	:
					calculatedRule = TMPlaftormRuleCalculate.promosztukaZaCene(webRule, groupManager, productCode, products, ldc, coupons, locLog);
					useProductListFromRule = true;
					break;
				case Regula_MPlatform_Procentowa :
					calculatedRule = TMPlaftormRuleCalculate.procentowa(webRule, groupManager, ldc, coupons, locLog);
					useProductListFromRule = true;
					break;
				case Regula_MPlatform_ZestawWirtualny :
					calculatedRule = TMPlaftormRuleCalculate.zestawWirtualny(webRule, groupManager, ldc, coupons, locLog);
					useProductListFromRule = true;
					break;
				// This continue applies to the enclosing for loop, so an unsupported rule type
				// adds nothing and marks no codes.
				default:
					continue;
			}
			// Receipt end text is added only when the rule actually produced used entries.
			if (calculatedRule.getUsedRuleList().size() > 0) {
				usedRuleList.addAll(calculatedRule.getUsedRuleList());
				String additionalText = webRule.getTextReceiptEnd();
				if (additionalText != null) ldc.addAdditionalTextEnd(additionalText);	
			
			}
			// All product codes listed in the rule are marked, even if the rule produced nothing,
			// so later groups with those codes are skipped.
			if (useProductListFromRule) {
				for (TWebProductDiscountRule webProductRule : webRule.getProductList()) 
					listUsedProductCode.add(webProductRule.getProductCode());
			}
		}

		return usedRuleList;
	}
	
	/**
	 * Ordinary recalculation applies only point-of-sale discounts; M/Platform rules run at
	 * receiptSubtotal.
	 */
	@Override
    public void calculateDiscount(ILoyaltyDiscountSetter ldc) throws ELoyaltyException {
		newCalculateDiscount(ldc, false);
   }
	
	/**
	 * Recalculates the whole receipt the same way as calculateDiscount, whatever lines changed.
	 */
	@Override
	public void calculateDiscountChangedLines(ILoyaltyDiscountSetter ldc, int[] changedLines) throws ELoyaltyException {
		newCalculateDiscount(ldc, false);
	}

	@Override
	public ILoyaltyAccountInfo getAccountInfo() throws ELoyaltyException {
		return new TMPlatformAccountInfo(locCard, locName, locDataProv);
	}
	
	/**
	 * The only path that evaluates M/Platform rules; a failure prints the trace and reports an
	 * unsuccessful subtotal instead of throwing.
	 */
	@Override
	public ISaleTransactionInfo.ISaleSubtotalInfo receiptSubtotal(ILoyaltyDiscountSetter ldc) {
		try {
			newCalculateDiscount(ldc, true);
			return new TLoyaltyReceiptSubtotalInfo(true, false, ""); 
		} catch (ELoyaltyException e) {
			e.printStackTrace();
			return new TLoyaltyReceiptSubtotalInfo(false, false, ""); 
		}
	}
	
	/**
	 * Resets every non-storno line and turns off the reset for the next newCalculateDiscount call,
	 * so that call builds on the cleared state without resetting again.
	 */
	@Override
	public void clearRateDiscounts(ILoyaltyDiscountSetter ldc)  throws ELoyaltyException  {
		for (int i = 0; i < ldc.getItemsCount(); i++)
			if (!ldc.isItemStorno(i)) ldc.resetDiscount(i);
		locEnableClearDiscount = false;
	}
	
	@Override
	public ICouponsPmtCoupon[] getCouponsAndVouchersOnline() {
		ArrayList<ICouponsPmtCoupon> result = new ArrayList<>();
		return result.toArray(new ICouponsPmtCoupon[result.size()]);
	}
	
	/**
	 * Removal of loyalty point payments is left to the setter.
	 */
	public void clearPointsPayment (ILoyaltyDiscountSetter ldc) {
		ldc.clearPCLoyaltyPayments();
	}

    /**
     * No points session is offered; callers receive null.
     */
    @Override
	public ILoyaltyPointsSession createPointsSession(UdrIdentifier pointsId, ISaleTransactionInfo recordData) {
		return null;
	}

    @Override
    public void setCouponsList(ISaleTransactionInfo.ILoyaltyCouponInfo couponsInfo) {
    	
    }
    
    /**
     * Always reports the same rule set; setWebRuleTab and setCouponsList do nothing.
     */
    @Override
    public boolean isTheSameDiscountRule() {
    	return true;
    }
    
    @Override
    public void setWebRuleTab(IWebLoyaltyDiscountRule[] loyaltyDiscountRule) {
    }
    
    /**
     * Always false; rules come only from the rule manager given at construction.
     */
    @Override
    public boolean reloadDiscountRule() {
    	return false;
    }

	/**
	 * Performs no verification and never throws.
	 */
	@Override
	public void transactionVerify(ISaleTransactionInfo recordData) throws ELoyaltyException {	
	}

}
