/*
 * Exposes the offline loyalty rules as static pairs of methods: a check method that forwards
 * straight to a rule class, and a calculating method that forwards to the same class's calculate.
 * Each calculating method catches failures, prints the stack trace and returns a newly constructed
 * TLoyaltyRuleCalculated, so a failing rule yields a default result rather than stopping the
 * caller. The cashier-message method instead returns null on failure.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import java.util.ArrayList;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IUsedNotifyRuleDesc;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.udr.UdrException;

/**
 * Declares no fields, so every method works only from its arguments and the rule class it calls.
 */
public class TPCLoyaltyRuleOffline {

	
	/**
	 * Check methods catch nothing, so any exception from a rule's check reaches the caller
	 * unchanged.
	 */
	static public boolean checkRabatOdIlosci(IWebLoyaltyDiscountRule aRule, IEventJournal aEventJournal) {
		return TRuleRabatOdIlosci.check(aRule, aEventJournal);
	}
	
	static public TLoyaltyRuleCalculated rabatOdIlosci(
			IWebLoyaltyDiscountRule aRule,
			ILoyaltyDiscountSetter aLoyaltyDiscountSetter,
			TPCLPruductUsedController aProductUsed,
			boolean aSameReceiptNo,
			IEventJournal aEventJournal) {
		// Catching Exception covers runtime failures too, for example a null rule argument, so
		// this method returns normally for any exception.
		try {
			return TRuleRabatOdIlosci.calculate(aRule, aLoyaltyDiscountSetter, aProductUsed, aSameReceiptNo, aEventJournal);
		} catch (Exception e) {
			// The trace goes to standard error and is not written to aEventJournal.
			e.printStackTrace();
			return new TLoyaltyRuleCalculated();
		}
	}

	public static boolean checkWielopak(IWebLoyaltyDiscountRule aRule, IEventJournal aEventJournal) {
		return TRuleWielopak.check(aRule, aEventJournal);
	}
	
	public static TLoyaltyRuleCalculated calculateWielopak(
			IWebLoyaltyDiscountRule aRule,
			ILoyaltyDiscountSetter aLoyaltyDiscountSetter,
			TPCLPruductUsedController aProductUsed,
			boolean aSameReceiptNo,
			IEventJournal aEventJournal) {
		try {
			return TRuleWielopak.calculate(aRule, aLoyaltyDiscountSetter, aProductUsed, aSameReceiptNo, aEventJournal);
		} catch (Exception e) {
			e.printStackTrace();
			return new TLoyaltyRuleCalculated();
		}
	}

	public static boolean checkRabatOdWartosciParagonu(IWebLoyaltyDiscountRule aRule) {
		return TRuleRabatOdWartosciParagonu.check(aRule);
	}

	/**
	 * Here the receipt flag comes before aProductUsed, unlike rabatOdIlosci and calculateWielopak,
	 * so arguments must be kept in the delegate's order.
	 */
	public static TLoyaltyRuleCalculated rabatOdWartosciParagonu(IWebLoyaltyDiscountRule aRule, 
			ILoyaltyDiscountSetter aLoyaltyDiscountSetter,
			boolean aOndeReceiptOnly,
			TPCLPruductUsedController aProductUsed,
			IEventJournal aEventJournal) {
		// Only ELoyaltyException is caught here, so other exceptions, including runtime ones,
		// propagate to the caller.
		try {
			return TRuleRabatOdWartosciParagonu.calculate(aRule, aLoyaltyDiscountSetter, aOndeReceiptOnly, aProductUsed, aEventJournal);
		} catch (ELoyaltyException e) {
			e.printStackTrace();
			return new TLoyaltyRuleCalculated();
		}
	}

	public static boolean checkZestawZaKwote(IWebLoyaltyDiscountRule aRule) {
		return TRuleZestawZaKwote.check(aRule);
	}

	public static TLoyaltyRuleCalculated zestawZaKwote(IWebLoyaltyDiscountRule aRule,
			ILoyaltyDiscountSetter aLoyaltyDiscountSetter,
			TPCLPruductUsedController aProductUsed,
			ArrayList<IPCLRuleUsed> aRulesUsedList,
			IEventJournal aEventJournal) {
		// As with rabatOdWartosciParagonu, only the listed checked exception types are caught, and
		// runtime exceptions propagate.
		try {
			return TRuleZestawZaKwote.calculate(aRule, aLoyaltyDiscountSetter, aProductUsed, aEventJournal);
		} catch (ELoyaltyException e) {
			e.printStackTrace();
			return new TLoyaltyRuleCalculated();
		} catch (UdrException e) {
			e.printStackTrace();
			return new TLoyaltyRuleCalculated();
		}
	}

	public static boolean checkRabatNaNajtansze(IWebLoyaltyDiscountRule aRule, IEventJournal aEventJournal) {
		return TRuleRabatNaNajtansze.check(aRule, aEventJournal);
	}

	public static TLoyaltyRuleCalculated rabatNaNajtansze(
			IWebLoyaltyDiscountRule aRule, 
			ILoyaltyDiscountSetter aLoyaltyDiscountSetter,
			boolean aOnlyIfTheSameOnReceipt,
			TPCLPruductUsedController aProductUsed,
			IEventJournal aEventJournal) {
		// aOnlyIfTheSameOnReceipt goes to the delegate before aProductUsed, matching the order in
		// calculate.
		try {
			return TRuleRabatNaNajtansze.calculate(aRule, aLoyaltyDiscountSetter, aOnlyIfTheSameOnReceipt, aProductUsed, aEventJournal);
		} catch (Exception e) {
			e.printStackTrace();
			return new TLoyaltyRuleCalculated();
		}
	}

	public static boolean checkTowaryPlusGratis(IWebLoyaltyDiscountRule aRule, IEventJournal aEventJournal) {
		return TRuleTowaryPlusGratis.check(aRule, aEventJournal);
	}

	public static TLoyaltyRuleCalculated towaryPlusGratis(
			IWebLoyaltyDiscountRule aRule, 
			ILoyaltyDiscountSetter aLoyaltyDiscountSetter, 
			TPCLPruductUsedController aProductUsed, 
			IEventJournal aEventJournal) {
		try {
			return TRuleTowaryPlusGratis.calculate(aRule, aLoyaltyDiscountSetter, aProductUsed, aEventJournal);
		} catch (Exception e) {
			e.printStackTrace();
			return new TLoyaltyRuleCalculated();
		}
	}

	public static IUsedNotifyRuleDesc komunikatDlaKasjera(IWebLoyaltyDiscountRule aRule,
			ILoyaltyDiscountSetter aLoyaltyDiscountSetter,
			ArrayList<IPCLRuleUsed> aRulesUsedList) {
		// Any exception, checked or runtime, is caught, so a failure leads to the null return
		// below.
		try {
			return TRuleKomunikatDlaKasjera.komunikatDlaKasjera(
					aRule,
					aLoyaltyDiscountSetter,
					aRulesUsedList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, so callers must handle a null description.
		return null;
	}

}
