/*
 * Implements a rule where loyalty points buy a value discount, in two phases. createRule builds
 * the offer from the available points and the rule fields: number1 points correspond to number2 of
 * money, number3 is an optional minimum transaction, number4 an optional cap and str1 an optional
 * denomination. It returns null when the rule does not apply. calculate then spreads the expected
 * discount stored in discountForPoints over eligible items, adds a discount to each item, converts
 * the amount back to points, and writes the result to discountForPoints and a rule-used summary.
 * Both phases share calculatePointsValue, whose rounding is chosen by int3.
 */
package pl.com.galnolix.retail.loyalty.pcl.online.rule;

import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyCheckerRule;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscountFactory;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLProductCheck;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TRuleDiscountForPoints {

	static IWebLoyaltyCheckerRule.IWebLoyaltyCheckerRuleRabatZaPunkty createRule(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter discountSetter, INumber availablePoints, IWebLoyaltyDiscountRule.IPCLoyaltyDiscountForPoints discountForPoints, TDiscountRoundup.ValueDiscountPriceRoundup discountPriceRoundup) throws Exception {
		// number1 is the divisor when discountMax is derived, so a zero value is rejected before
		// any division.
		if (rule.getNumber1().isZero()) {
			throw new Exception("Nieprawidłowa wartość w polu 'number1' w definicji reguły o identyfikatorze: " + rule.getRuleId());
		}
		INumber transactionValue = discountSetter.getTransactionBaseValue();
		if (rule.getNumber3() != null) {
			// Only the transaction base value is compared here; calculate applies the same minimum
			// to a differently computed value.
			if (transactionValue.compareTo(rule.getNumber3()) < 0) {
				return null;
			}
		}
		// Example: number1=100, number2=10 and 250 points give 10*250/100 = 25.00. Rounding down
		// to 2 places keeps the offer within what the points cover.
		INumber discountMax = rule.getNumber2().multiply(availablePoints).divide(rule.getNumber1(), 2, INumber.ROUNDING_MODE.DOWN);
		if (rule.getNumber4() != null) {
			if (discountMax.compareTo(rule.getNumber4()) > 0) {
				discountMax = rule.getNumber4();
			}
		}
		INumber denomination = TNumbersFactory.ZERO;
		if (rule.getStr1() != null && rule.getStr1().length() > 0) {
			denomination = parseDenomination(rule.getStr1());
		}

		INumber availablePointsAvailable = TNumbersFactory.ZERO;
		INumber suggestValue = TNumbersFactory.ZERO;
		if (denomination.isPositive()) {
			// The balance must cover at least one denomination. With denomination 10, number1=100,
			// number2=10 and int3=0, that is 100*10/10 = 100 points.
			INumber v1 = calculatePointsValue(rule.getNumber1(), rule.getNumber2(), denomination, rule.getInt3());
			if (availablePoints.compareTo(v1) < 0) {
				return null;
			}
			// discount is granted only in whole multiples of the denomination
			if (discountMax.compareTo(denomination) > 0) {
				// Example: a discountMax of 25.00 with denomination 10 becomes 2*10 = 20.00. A
				// discountMax exactly equal to the denomination is left unchanged.
				discountMax = discountMax.divide(denomination, 0, INumber.ROUNDING_MODE.DOWN).multiply(denomination);
			} else if (discountMax.compareTo(denomination) < 0) {
				discountMax = TNumbersFactory.ZERO;
			}
			// The suggestion is the transaction value floored to the denomination, e.g. 47.80
			// becomes 40.00. It is limited by discountMax.
			suggestValue = transactionValue.divideAndRemainder(denomination)[0].multiply(denomination);
			if (suggestValue.compareTo(discountMax) > 0) {
				suggestValue = discountMax;
			}
		} else {
			// Without a denomination the minimum is the points for 0.01. With number1=100 and
			// number2=10 that is 0.1, which int3=0 rounds down to 0, so any balance passes; int3=1
			// rounds it up to 1.
			INumber v1 = calculatePointsValue(rule.getNumber1(), rule.getNumber2(), TNumbersFactory.createNumber("0.01"), rule.getInt3());
			if (availablePoints.compareTo(v1) < 0) {
				return null;
			}
			// The suggestion comes from actually distributing discountMax over the items, so it
			// reflects what the items can absorb.
			suggestValue = calculateSuggestDiscount(discountSetter, discountMax, discountPriceRoundup);
		}

		return new TWebLoyaltyCheckerRuleRabatZaPunkty(denomination, discountMax, availablePoints, suggestValue, discountForPoints);
	}

	static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule rule, IWebLoyaltyDiscountRule.IPCLoyaltyDiscountForPoints discountForPoints, ILoyaltyDiscountSetter discountSetter, TPCLPruductUsedController productUsedController, IEventJournal evl) throws ELoyaltyException {

		// The minimum is tested against the value of the items accepted by the rule's threshold
		// checker, not the transaction base value used in createRule.
		INumber transactionValue = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(discountSetter, TPCLProductCheck.createCheckerTreshold(rule));
		if (rule.getNumber3() != null) {
			if (transactionValue.compareTo(rule.getNumber3()) < 0) {
				return new TLoyaltyRuleCalculated();
			}
		}

		INumber denomination = TNumbersFactory.ZERO;
		if (rule.getStr1() != null && rule.getStr1().length() > 0) {
			denomination = parseDenomination(rule.getStr1());
		}

		ArrayList<TPozycjaDoRabatuKwotowego> discountedPositions = new ArrayList<TPozycjaDoRabatuKwotowego>();
		ArrayList<TPozycjaDoRabatuKwotowego> itemPositions = new ArrayList<TPozycjaDoRabatuKwotowego>();
		for (int i = 0; i < discountSetter.getItemsCount(); i++) {
			// Items are skipped if they are voided, returns, prepaid or packages, if they do not
			// allow the card discount, or if the controller says no quantity is left for them.
			if (discountSetter.isItemStorno(i) || discountSetter.isItemReturn(i)
				|| discountSetter.isItemPrepaid(i) || discountSetter.isItemPackage(i) || !discountSetter.isItemPriceOpenOrOnlyDiscountFromCard(i)
				|| !productUsedController.isMoreThanZero(i)) {
				continue;
			}

			// Items still at base price and items already discounted go into separate lists, which
			// are passed separately to the distribution.
			if (discountSetter.getPrice(i).compareTo(discountSetter.getItemBasePrice(i)) == 0) {
				itemPositions.add(new TPozycjaDoRabatuKwotowego(discountSetter, productUsedController.isMoreThanZero(i), i));
			} else {
				discountedPositions.add(new TPozycjaDoRabatuKwotowego(discountSetter, productUsedController.isMoreThanZero(i), i));
			}
		}

		ArrayList<TPositionDiscount> itemsDiscount = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(itemPositions, discountedPositions, 
			discountForPoints.getDiscountExpected(), discountSetter.getValueDiscountPriceRoundupMethod(), true);

		if (itemsDiscount.size() == 0) {
			return new TLoyaltyRuleCalculated();
		}

		INumber discountValueWithoutQuantity = TNumbersFactory.ZERO;
		for (TPositionDiscount discount : itemsDiscount) {
			// Each item's share is rounded to 2 places before summing, so this total is what is
			// actually granted and can differ from the expected amount.
			discountValueWithoutQuantity = discountValueWithoutQuantity.add(discount.getValueDiscount().multiply(discount.getQuantity()).round(2));
		}
		
		// With a denomination, any difference from the agreed amount rejects the whole discount
		// and flags it on discountForPoints. Without a denomination, whatever sum was distributed
		// is accepted.
		if(denomination.isPositive() && discountValueWithoutQuantity.compareTo(discountForPoints.getDiscountExpected()) != 0){
			discountForPoints.setDiscountRejected(true);
			return new TLoyaltyRuleCalculated();
		}

		ArrayList<IPCLRuleUsed> rules = new ArrayList<IPCLRuleUsed>();

		// Points are converted once from the whole granted amount, so the per-item split below
		// must add up to this figure.
		INumber pointsAllValue = calculatePointsValue(rule.getNumber1(), rule.getNumber2(), discountValueWithoutQuantity, rule.getInt3());

		INumber rabatTotal = TNumbersFactory.ZERO;
		INumber pointsUsedTotal = TNumbersFactory.ZERO;
		ArrayList<TPCLRuleUsedItem> usedItems = new ArrayList<TPCLRuleUsedItem>();
		for (int i = 0; i < itemsDiscount.size(); i++) {
			TPositionDiscount discountItem = itemsDiscount.get(i);
			INumber discountValue = discountItem.getValueDiscount();
			INumber quantity = discountItem.getQuantity();
			INumber price = discountSetter.getPrice(discountItem.getIndex()).round(2);
			INumber basePrice = discountSetter.getItemBasePrice(discountItem.getIndex()).round(2);
			INumber rabat = discountValue.multiply(quantity).round(2);
			INumber rabatWithoutQuantity = discountItem.getValueDiscount().multiply(quantity).round(2);

			// the last item takes the remaining points so the total matches exactly
			INumber pointsUsed = TNumbersFactory.ZERO;
			if (i == itemsDiscount.size() - 1) {
				pointsUsed = pointsAllValue.subtract(pointsUsedTotal);
			} else {
				// Example: number1=100, number2=10 and an item discount of 3.33 give 33.3000
				// points. If the total is 5.00, worth 50 points, the last item takes the remaining
				// 16.7000.
				pointsUsed = rule.getNumber1().multiply(rabat).divide(rule.getNumber2(), 4, INumber.ROUNDING_MODE.DOWN);
			}
			pointsUsedTotal = pointsUsedTotal.add(pointsUsed);

			IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, discountItem.getValueDiscount());
			TPCLDiscount localTPCLDiscount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), rule.getExternalId(), discountValue, discount,
				ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_RabatZaPunkty, pointsUsed);
			discountSetter.addDiscount(discountItem.getIndex(), localTPCLDiscount, true, false, true);

			// This is measured after the discount has been added, and it is these values that are
			// summed into rabatTotal.
			INumber realDiscount = TPCLoyaltyRuleTools.calculateRealDiscountedValue(discountSetter, discountItem.getIndex(), discountItem.getQuantity(), price, basePrice);
			UUID itemUUID = discountSetter.getItemUUID(discountItem.getIndex());
			TPCLRuleUsedItem ruleUsedItem = TWebLoyaltyFactory.createPCLRuleUsedItem(discountItem.getIndex(), itemUUID, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.VALUE, realDiscount, rabatWithoutQuantity, quantity, pointsUsed);
			usedItems.add(ruleUsedItem);
			rabatTotal = rabatTotal.add(realDiscount);

			logDiscountForPointsDiscountItems(discountSetter, discountItem, rabat, pointsUsed, evl);
			// Zeroing the quantity makes isMoreThanZero fail for this item, so later rules sharing
			// the controller skip it.
			productUsedController.setAvailableQuantity(discountItem.getIndex(), TNumbersFactory.ZERO);
		}

		// The values granted and the points charged are written back to the object that carried
		// the request.
		discountForPoints.setDiscountValue(discountValueWithoutQuantity);
		discountForPoints.setPointsUsed(pointsAllValue);

		IPCLRuleUsed ruleUsed = TWebLoyaltyFactory.createRuleDescDiscount(rule, rabatTotal, null, null, pointsUsedTotal, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_RabatZaPunkty, usedItems, 1);
		rules.add(ruleUsed);

		logDiscountForPointsDiscountItems(discountValueWithoutQuantity, pointsAllValue, evl);

		return new TLoyaltyRuleCalculated(rules, true);
	}

	/**
	 * Holds the offer computed by createRule. Its values are set once in the constructor and only
	 * read afterwards.
	 */
	private static class TWebLoyaltyCheckerRuleRabatZaPunkty implements IWebLoyaltyCheckerRule.IWebLoyaltyCheckerRuleRabatZaPunkty {

		private INumber denomination = TNumbersFactory.ZERO;
		private INumber discountMax = TNumbersFactory.ZERO;
		private INumber availablePoints = TNumbersFactory.ZERO;
		private INumber suggestValue = TNumbersFactory.ZERO;
		private IWebLoyaltyDiscountRule.IPCLoyaltyDiscountForPoints discountForPoints = null;

		public TWebLoyaltyCheckerRuleRabatZaPunkty(INumber denomination, INumber discountMax, INumber availablePoints, INumber suggestValue, IWebLoyaltyDiscountRule.IPCLoyaltyDiscountForPoints discountForPoints) {
			this.denomination = denomination;
			this.discountMax = discountMax;
			this.availablePoints = availablePoints;
			this.suggestValue = suggestValue;
			this.discountForPoints = discountForPoints;
		}

		@Override
		public INumber getDenomination() {
			return this.denomination;
		}

		@Override
		public INumber getDiscountMax() {
			return this.discountMax;
		}

		@Override
		public INumber getAvailablePoints() {
			return this.availablePoints;
		}

		@Override
		public INumber getSuggestValue() {
			return this.suggestValue;
		}

		@Override
		public IWebLoyaltyDiscountRule.IPCLoyaltyDiscountForPoints getDiscountForPoints() {
			return this.discountForPoints;
		}
	}

	private static void logDiscountForPointsDiscountItems(ILoyaltyDiscountSetter discountSetter, TPositionDiscount discountItem, INumber rabat, INumber pointsUsed, IEventJournal evl) throws ELoyaltyException {
		// Writes one journal entry per discounted item, giving its position, product, barcode and
		// quantity, the discount amount and its points.
		evl.logEvent(Level.INFO, "Numer pozycji: " + discountItem.getIndex() + ", produkt: " + discountSetter.getItemProductName(discountItem.getIndex())
			+ ", kod: " + discountSetter.getItemProductDefaultBarcode(discountItem.getIndex()) + ", ilość: "
			+ discountSetter.getItemQuantity(discountItem.getIndex()).toStringFormatted("0.000") + " - udzielono rabat z reguły rabat za punkty - wartość rabatu w pozycji: "
			+ rabat.toStringFormatted("0.00") + ", wartość punktowa rabatu: " + pointsUsed);
	}

	private static void logDiscountForPointsDiscountItems(INumber rabatTotal, INumber pointsUsed, IEventJournal evl) throws ELoyaltyException {
		// Writes the summary entry for the total discount and the points charged for it.
		evl.logEvent(Level.INFO, "Całkowita wartość rabatu udzielonego z reguły rabat za punkty: "
			+ rabatTotal.toStringFormatted("0.00") + " wartość punktowa rabatu: " + pointsUsed);
	}

	/**
	 * Converts a money value to points as punkty * value / zlDoPunktow. int3 0 rounds down to a
	 * whole number and 1 rounds up. 2 uses divideStd to 0 places, and 3 uses it to 4 places. Any
	 * other value also uses divideStd to 0 places.
	 */
	private static INumber calculatePointsValue(INumber punkty, INumber zlDoPunktow, INumber wartoscDoPrzeliczenia, int int3) {
		INumber pointsMultiply = punkty.multiply(wartoscDoPrzeliczenia);

		switch (int3) {
			case 0:
				return pointsMultiply.divide(zlDoPunktow, 0, INumber.ROUNDING_MODE.DOWN);
			case 1:
				return pointsMultiply.divide(zlDoPunktow, 0, INumber.ROUNDING_MODE.UP);
			case 2:
				return pointsMultiply.divideStd(zlDoPunktow, 0);
			case 3:
				return pointsMultiply.divideStd(zlDoPunktow, 4);
		}
		return pointsMultiply.divideStd(zlDoPunktow, 0);
	}

	private static INumber calculateSuggestDiscount(ILoyaltyDiscountSetter discountSetter, INumber rabatMax, TDiscountRoundup.ValueDiscountPriceRoundup discountPriceRoundup) throws ELoyaltyException {
		INumber transactionValue = TNumbersFactory.ZERO;
		// A fresh controller gives every item its full quantity, so usage by other rules does not
		// affect the suggestion.
		TPCLPruductUsedController productUsedController = new TPCLPruductUsedController();
		ArrayList<TPozycjaDoRabatuKwotowego> discountedPositions = new ArrayList<TPozycjaDoRabatuKwotowego>();
		for (int i = 0; i < discountSetter.getItemsCount(); i++) {
			// The quantity is set before the skip test, so skipped indexes also get an entry.
			productUsedController.setAvailableQuantity(i, discountSetter.getItemQuantity(i));
			// Unlike calculate, returns and items without the card-discount flag are not excluded
			// here.
			if (discountSetter.isItemStorno(i) || discountSetter.isItemPrepaid(i) || discountSetter.isItemPackage(i)) {
				continue;
			}
			discountedPositions.add(new TPozycjaDoRabatuKwotowego(discountSetter, productUsedController.isMoreThanZero(i), i));
			transactionValue = transactionValue.add(discountSetter.getItemValue(i));
		}

		// The discount cannot exceed the value of the items counted, e.g. items worth 18.00
		// against a cap of 25.00 limit it to 18.00.
		INumber maxDiscount = transactionValue.compareTo(rabatMax) <= 0 ? transactionValue : rabatMax;

		ArrayList<TPozycjaDoRabatuKwotowego> items = new ArrayList<TPozycjaDoRabatuKwotowego>();
		// All counted items go in as the first list and the second list is empty.
		ArrayList<TPositionDiscount> itemsDiscount = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(discountedPositions, items, maxDiscount, discountPriceRoundup, true);
		INumber discountValue = TNumbersFactory.ZERO;
		for (TPositionDiscount i : itemsDiscount) {
			discountValue = discountValue.add(i.getValueDiscount().multiply(i.getQuantity()).round(2));
		}
		return discountValue;
	}

	private static INumber parseDenomination(String str) {
		try {
			// Only the first parse is guarded, so a failure of the second parse reaches the
			// caller.
			return TNumbersFactory.createNumber(str);
		} catch (NumberFormatException e) {
			// value may be followed by a description, e.g. "10 zł"
			return TNumbersFactory.createNumber(str.split(" ")[0]);
		}
	}
}
