/*
 * Applies a rule where rule products of type 1 are discounted to the rule price and every other
 * rule product must be present to complete a set. It first finds the smallest number of complete
 * sets over all rule products, and returns an empty result as soon as any product is missing or
 * short. Each type 1 product then runs through TMPlaftormRulePromosztukaZaCene.calculateItem in a
 * loop that may split receipt positions. The other products are only marked as used, with no
 * discount. The shared discountSetter and pclPruductUsedController carry state between the steps,
 * and positions taken here are made unavailable to later rules.
 */
package pl.com.galnolix.retail.loyalty.mplatform.rule;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoZmiany;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycji;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycjiFunction;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Reguła: Promosztuka z produktem
 * <p>
 * Produkty reguły o typie 1 są rabatowane do ceny z reguły, pozostałe produkty
 * reguły są wymagane do skompletowania zestawu.
 */
class TMPlaftormRulePromosztukaZProduktem {

	public static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule rule,
			TWebLoyalty.TTRansactionProductGroupManager groupManager,
			ILoyaltyDiscountSetter discountSetter,
			TPCLPruductUsedController pclPruductUsedController, IEventJournal journal) throws ELoyaltyException {

		HashMap<String, TWebLoyalty.TProductList> productMap = groupManager.getProductMap();

		ArrayList<TWebProductDiscountRule> productRules = new ArrayList<>();
		// Type 1 entries land in productTriggerRules and are the ones discounted below;
		// productRules hold the required companion products, which are only consumed.
		ArrayList<TWebProductDiscountRule> productTriggerRules = new ArrayList<>();

		for (TWebProductDiscountRule productDiscountRule : rule.getProductList()) {
			if (productDiscountRule.getType().intValue() == 1) {
				productTriggerRules.add(productDiscountRule);
			} else {
				productRules.add(productDiscountRule);
			}
		}

		// Ends as the minimum set count across both loops, e.g. rule A×2 and B×1 with 5 A and 4 B
		// in the basket gives min(2, 4) = 2 sets.
		INumber gr_quantity = null;

		// licze ile jest komplektow produktow
		for (TWebProductDiscountRule productDiscountRule : productRules) {

			if (productMap.containsKey(productDiscountRule.getProductCode())) {
				// jeli znalazlem chociaz jeden to lece dalej
				TWebLoyalty.TProductList productList = productMap.get(productDiscountRule.getProductCode());
				if (productList.getTotalQuantity().compareTo(productDiscountRule.getQuantity()) >= 0) {
					
					INumber[] div = productList.getTotalQuantity()
							.divideAndRemainder(productDiscountRule.getQuantity());
					
					// Keeps the smallest quotient seen so far; the first product always sets it
					// because it starts null.
					if( gr_quantity==null || div[0].compareTo(gr_quantity)<0 ){
						gr_quantity = div[0];
					}
					
				} else {
					// komplet sie nie skompletuje
					return new TLoyaltyRuleCalculated();
				}

			} else {
				// nie zostanie skompletowane - koniec
				return new TLoyaltyRuleCalculated();
			}
		}
		
		// Runs the same check for the discounted products, so they also limit the set count, and a
		// missing one aborts the whole rule.
		for (TWebProductDiscountRule productDiscountRule : productTriggerRules) {

			if (productMap.containsKey(productDiscountRule.getProductCode())) {
				// jeli znalazlem chociaz jeden to lece dalej
				TWebLoyalty.TProductList productList = productMap.get(productDiscountRule.getProductCode());
				if (productList.getTotalQuantity().compareTo(productDiscountRule.getQuantity()) >= 0) {
					
					INumber[] div = productList.getTotalQuantity()
							.divideAndRemainder(productDiscountRule.getQuantity());
					
					if(gr_quantity==null || div[0].compareTo(gr_quantity)<0){
						// to jest najniższa wartość
						gr_quantity = div[0];
					}
					
				} else {
					// komplet sie nie skompletuje
					return new TLoyaltyRuleCalculated();
				}

			} else {
				// nie zostanie skompletowane - koniec
				return new TLoyaltyRuleCalculated();
			}
		}

		INumber totalDiscount = TNumbersFactory.ZERO;
		INumber totalDiscountExpected = TNumbersFactory.ZERO;
		
		ArrayList<TPCLRuleUsedItem> pclUsedItemList = new ArrayList<>();
		
		for (TWebProductDiscountRule productDiscountRule : productTriggerRules) {
			
			TWebLoyalty.TProductList productList = productMap.get(productDiscountRule.getProductCode());
			// Units to discount for this product, e.g. 2 sets × quantity 1 = 2 units.
			INumber quantityRequired = gr_quantity.multiply(productDiscountRule.getQuantity());
			ArrayList<TWebLoyalty.TProductPosition> sourceProductList = productList.getProductList();

			// pierwsze przeliczenie z mozliwoscia rozbijania pozycji
			boolean canSplitItems = true;
			TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType ruleCalculatedType = null;

			// The loop ends only when calculateItem reports PRZELICZONO. The first pass allows
			// splitting with przelicz false. After PRZELICZ_JESZCZE_RAZ, the next pass runs with
			// przelicz true and returns ROZBIJ when no new split is prepared. ROZBIJ splits
			// positions and rebuilds the list, and the pass after that discounts the split list.
			// NIE_UDALO_ROZBIC_SIE_POZYCJI switches to a pass without splitting.
			while (true) {

				// po przygotowaniu rozbicia przeliczam jeszcze raz
				boolean przelicz = canSplitItems
						&& ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ;

				// Falls back when splitting failed or the list has more than 30 virtual items. The
				// case is logged, the list is rebuilt from the setter for this product code, and
				// both splitting and the re-run flag are turned off.
				if (ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI
						|| TRozbiciePozycjiFunction.countVirtualItems(sourceProductList) > 30) {

					// nie udalo sie rozbic pozycji lub jest ich zbyt wiele - przeliczam bez rozbijania
					TRozbiciePozycjiFunction.log(journal, rule, ruleCalculatedType, sourceProductList);
					sourceProductList = TPCLoyaltyRuleTools.filtrPrepareProductList(
							TPCLoyaltyRuleTools.prepareProductList(discountSetter, pclPruductUsedController, true),
							productDiscountRule.getProductCode());
					canSplitItems = false;
					przelicz = false;
				}

				TMPlaftormRuleProcentowa.TCalculatedItem calculatedItem = TMPlaftormRulePromosztukaZaCene.calculateItem(
						sourceProductList, 
						quantityRequired,
						rule, 
						discountSetter, 
						productDiscountRule.getPrice(),
						pclPruductUsedController, 
						canSplitItems, 
						przelicz);
				
				// Kept so the next iteration's przelicz and fallback checks can react to this
				// outcome.
				ruleCalculatedType = calculatedItem.getRuleCalculatedType();

				if (ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO) {

					totalDiscount = totalDiscount.add(calculatedItem.getTotalDiscount());
					totalDiscountExpected = totalDiscountExpected.add(calculatedItem.getTotalDiscountExpected());
					
					pclUsedItemList.addAll(calculatedItem.getPclUsedItemList());
					
					// dalej juz nie przeliczamy
					break;
				}

				if (ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ) {

					// --- zawsze rozbijam jesli zachodzi taka potrzeba ---
					for (TRozbiciePozycji rozbicie : TRozbiciePozycjiFunction
							.przygotujRozbiciePozycji(sourceProductList).values()) {

						// The split is applied to the receipt through discountSetter before the
						// availability entries are updated.
						discountSetter.rozbijPozycje(rozbicie);

						// Makes one setAvailableQuantity call with zero, at the controller's
						// current getSize() index, for each position in pozycjeDoStornowaniaList.
						for (int i = 0; i < rozbicie.pozycjeDoStornowaniaList.size(); i++) {
							// pozycje stornowane nie sa juz dostepne
							pclPruductUsedController.setAvailableQuantity(pclPruductUsedController.getSize(), TNumbersFactory.ZERO);
						}

						// Each added position gets its own quantity as available, again at the
						// getSize() index.
						for(TPozycjaDoZmiany pozycjaDoZmiany : rozbicie.pozycjeDoDodaniaList) {
							pclPruductUsedController.setAvailableQuantity(pclPruductUsedController.getSize(), pozycjaDoZmiany.quantity);
						}

					}

					// przepisuje raz jeszcze do nowej tabeli pozycja bez
					// wycofanych pozycji
					sourceProductList = TPCLoyaltyRuleTools.filtrPrepareProductList(
							TPCLoyaltyRuleTools.prepareProductList(discountSetter, pclPruductUsedController, true),
							productDiscountRule.getProductCode());
				}
			}
		} 
		
		
		// teraz rabatuje produkty domyslne
		for (TWebProductDiscountRule productDiscountRule : productRules) {
			
			// Units of this companion product consumed by the sets, e.g. quantity 2 × 2 sets = 4.
			INumber qty = productDiscountRule.getQuantity().multiply(gr_quantity);	
			TWebLoyalty.TProductList productList = productMap.get(productDiscountRule.getProductCode());
			ArrayList<TWebLoyalty.TProductPosition> productPosList = productList.getProductByQuantity(qty);
			
			for( TWebLoyalty.TProductPosition productPosition :  productPosList) {
				
				// The whole position is made unavailable to later rules, even when only part of
				// its quantity is counted here.
				pclPruductUsedController.setAvailableQuantity(productPosition.indexOnReceipt, TNumbersFactory.ZERO);
				INumber freeDocQuantity = TNumbersFactory.ZERO;

				// Takes the smaller of the position quantity and the remaining need; with 4 needed
				// over positions of 3 and 2, entries of 3 and then 1 are recorded.
				INumber quantity = (productPosition.quantity.compareTo(qty) >= 0) ?
						qty : productPosition.quantity;

				qty = qty.subtract(quantity);
				
				// Recorded as TRIGGER with DiscountType NONE and zero values, because these
				// positions qualify the set but get no discount.
				pclUsedItemList.add(TWebLoyaltyFactory.createPCLRuleUsedItem(
							productPosition.indexOnReceipt, 
							discountSetter.getItemUUID(productPosition.indexOnReceipt), 
							TPCLRuleUsedItem.TPCLRuleUsedItemMode.TRIGGER, 
							IDiscount.DiscountType.NONE, 
							TNumbersFactory.ZERO, 
							TNumbersFactory.ZERO, 
							quantity,
							freeDocQuantity));
			}
		}	

		ArrayList<IPCLRuleUsed> result = new ArrayList<>();
		// The description carries the summed discounts of the type 1 products, and gr_quantity as
		// the set count.
		result.add(TWebLoyaltyFactory.createRuleDescDiscount(rule, 
				totalDiscount, 
				totalDiscountExpected, 
				TNumbersFactory.ZERO,
				TNumbersFactory.ZERO, IWebLoyaltyDiscountRule.WebLoyaltyRuleType
				.Regula_MPlatform_PromosztukaZProduktem,
				pclUsedItemList, 
				gr_quantity.asInt()));
		
		return new TLoyaltyRuleCalculated(result, false);
	}

	public static boolean check(IWebLoyaltyDiscountRule rule, IEventJournal journal) {
		return true;
	}

}
