/*
 * Applies a rule where each rule product is discounted down to its rule price for every full set
 * of its quantity found in the basket. calculate walks the rule products, skips any that are
 * missing or short, and runs calculateItem for the rest in a loop that may split receipt positions
 * until the discount is applied. calculateItem chooses which receipt positions cover the needed
 * units and works out a value discount per position. It then either applies the discounts through
 * discountSetter or reports that positions need splitting or a recalculation. discountSetter and
 * pclPruductUsedController are shared state: discounts land on the receipt, and used positions are
 * made unavailable to later rules.
 */
package pl.com.galnolix.retail.loyalty.mplatform.rule;

import java.util.ArrayList;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TPozycjaDoZmiany;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycji;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycjiFunction;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscountFactory;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLoyaltyDefaultFunction;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TMPlaftormRulePromosztukaZaCene {

	static class TIndexAndQuantity {		
		int indexOnReceipt;
		INumber quantity;

		public TIndexAndQuantity(int indexOnReceipt, INumber quantity) {		
			this.indexOnReceipt = indexOnReceipt;
			this.quantity = quantity;
		}

	}

	public static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule rule,
			TWebLoyalty.TTRansactionProductGroupManager groupManager,
			ILoyaltyDiscountSetter discountSetter,
			TPCLPruductUsedController pclPruductUsedController, IEventJournal journal) throws ELoyaltyException {
		
		// Totals across all rule products; totalQuantity counts sets, not units, and decides at
		// the end whether the rule applied at all.
		INumber totalDiscount = TNumbersFactory.ZERO;
		INumber totalDiscountExpected = TNumbersFactory.ZERO;
		int totalQuantity = 0;
		
		ArrayList<TPCLRuleUsedItem> pclUsedItemList = new ArrayList<>();
		
		for (TWebProductDiscountRule discountRule : rule.getProductList()) {
			
			String productCode = discountRule.getProductCode();
			TWebLoyalty.TProductList productList = groupManager.getProductMap().get(productCode);
			
			// A missing or short product is skipped here, and the remaining products can still be
			// discounted.
			if (productList!=null && productList.getTotalQuantity().compareTo(discountRule.getQuantity()) >=0) { 

				INumber[] div = productList.getTotalQuantity().divideAndRemainder(discountRule.getQuantity());
				INumber sets = div[0];
				
				// Units to discount, e.g. 7 in the basket with a rule quantity of 3 gives sets 2
				// and gr_quantity 6.
				INumber gr_quantity = sets.multiply(discountRule.getQuantity());
				ArrayList<TWebLoyalty.TProductPosition> sourceProductList = productList.getProductList();

				TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType ruleCalculatedType = null;
				// pierwsze przeliczenie z mozliwoscia rozbijania pozycji
				boolean canSplitItems = true;

				// Loops until PRZELICZONO. It re-runs with przelicz set after PRZELICZ_JESZCZE_RAZ
				// and splits positions and rebuilds the list on ROZBIJ. On
				// NIE_UDALO_ROZBIC_SIE_POZYCJI, or with more than 30 virtual items, it drops to a
				// pass without splitting.
				while (true) {

					// po przygotowaniu rozbicia przeliczam jeszcze raz
					boolean przelicz = canSplitItems
							&& ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ;

					if (ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI
							|| TRozbiciePozycjiFunction.countVirtualItems(sourceProductList) > 30) {

						// nie udalo sie rozbic pozycji lub jest ich zbyt wiele - przeliczam bez rozbijania
						TRozbiciePozycjiFunction.log(journal, rule, ruleCalculatedType, sourceProductList);
						sourceProductList = TPCLoyaltyRuleTools.filtrPrepareProductList(
								TPCLoyaltyRuleTools.prepareProductList(discountSetter, pclPruductUsedController, true),
								productCode);
						canSplitItems = false;
						przelicz = false;
					}

					TMPlaftormRuleProcentowa.TCalculatedItem calculatedItem = TMPlaftormRulePromosztukaZaCene.calculateItem(
							sourceProductList,
							gr_quantity, 
							rule, 
							discountSetter,
							discountRule.getPrice(), 
							pclPruductUsedController,
							canSplitItems, 
							przelicz);
					
					ruleCalculatedType = calculatedItem.getRuleCalculatedType();

					if (ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO) {
						
						// Sets are counted only once discounts are applied, so a product whose
						// pass never reaches PRZELICZONO adds nothing.
						totalQuantity += sets.asInt();
						totalDiscount = totalDiscount.add(calculatedItem.getTotalDiscount());
						totalDiscountExpected = totalDiscountExpected.add(calculatedItem.getTotalDiscountExpected());
						pclUsedItemList.addAll(calculatedItem.getPclUsedItemList());								
						
						break;
					}

					if (ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ) {

						// --- zawsze rozbijam jesli zachodzi taka potrzeba ---
						for (TRozbiciePozycji rozbicie : TRozbiciePozycjiFunction.przygotujRozbiciePozycji(sourceProductList).values()) {

							discountSetter.rozbijPozycje( rozbicie );

							// Makes one zero-availability call at the controller's getSize() index
							// for each position in pozycjeDoStornowaniaList.
							for (int i = 0; i < rozbicie.pozycjeDoStornowaniaList.size(); i++) {
								// pozycje stornowane nie sa juz dostepne
								pclPruductUsedController.setAvailableQuantity(pclPruductUsedController.getSize(), TNumbersFactory.ZERO);
							}

							for(TPozycjaDoZmiany pozycjaDoZmiany : rozbicie.pozycjeDoDodaniaList) {
								pclPruductUsedController.setAvailableQuantity(pclPruductUsedController.getSize(), pozycjaDoZmiany.quantity);
							}

						}

						// przepisuje raz jeszcze do nowej tabeli pozycja bez wycofanych pozycji
						sourceProductList = TPCLoyaltyRuleTools.filtrPrepareProductList(
								TPCLoyaltyRuleTools.prepareProductList( discountSetter, pclPruductUsedController, true ),
								productCode);
					}
				}
			}					
		}
		
		// No product reached a discounted full set, so an empty result is returned.
		if(totalQuantity>0) {
			ArrayList<IPCLRuleUsed> result = new ArrayList<>();
			
			result.add(TWebLoyaltyFactory.createRuleDescDiscount(rule, 
					totalDiscount, 
					totalDiscountExpected, 
					TNumbersFactory.ZERO,
					TNumbersFactory.ZERO, IWebLoyaltyDiscountRule.WebLoyaltyRuleType
					.Regula_MPlatform_PromosztukaZaCene,
					pclUsedItemList, 
					totalQuantity));
			
			return new TLoyaltyRuleCalculated(result, false);
		} else {
			return new TLoyaltyRuleCalculated();			
		}
		
	}
	
	/**
	 * Here gr_quantity is the number of units to cover, not a set count. With
	 * przeliczonoJuzJednaRegule true, the method only checks the positions and returns ROZBIJ
	 * without discounting. With canSplitItems true, it may return PRZELICZ_JESZCZE_RAZ or
	 * NIE_UDALO_ROZBIC_SIE_POZYCJI before anything is added to the receipt.
	 */
	public static TMPlaftormRuleProcentowa.TCalculatedItem calculateItem(ArrayList<TWebLoyalty.TProductPosition> sourceProductList, 
			INumber gr_quantity, 
			IWebLoyaltyDiscountRule rule,
			ILoyaltyDiscountSetter discountSetter,
			INumber price,
			TPCLPruductUsedController pclPruductUsedController, 
			boolean canSplitItems,
			boolean przeliczonoJuzJednaRegule)
					throws ELoyaltyException {

		INumber quantityLeft = gr_quantity;

		// najpierw szukam pozycji ktore zaspokoja potrzeby
		ArrayList<TWebLoyalty.TProductPosition> productPositionList = new ArrayList<>();

		// najprostrzy przypadek - gdy jest pozycja o liczebnosci dopasowanej do potrzeb (gr_quantity)
		for (TWebLoyalty.TProductPosition productPosition : sourceProductList) {
			// First choice: the first position whose quantity exactly equals the needed units,
			// used whole.
			if (productPosition.getQuantity().compareTo(gr_quantity) == 0) {

				// quantityUsed is set on the duplicate() result, not on the entry in
				// sourceProductList.
				TWebLoyalty.TProductPosition newProductPosition = productPosition.duplicate();
				newProductPosition.quantityUsed = productPosition.getQuantity();
				productPositionList.add(newProductPosition);
				break;

			}
		}

		// szukam kolejnych najprostrzych pozycji
		if(productPositionList.size()==0) {

			// Second choice: collect single-unit positions in list order until their count reaches
			// the need. They are used only if enough are found, e.g. a need of 3 with four
			// positions of 1 takes the first three.
			INumber count = TNumbersFactory.ZERO;
			ArrayList<TWebLoyalty.TProductPosition> productPositionList_qty_1 = new ArrayList<>();

			// gromadze wszystkie pozycje o liczebnosci 1
			for (TWebLoyalty.TProductPosition productPosition : sourceProductList) {
				if (productPosition.getQuantity().compareTo(TNumbersFactory.ONE) == 0 ){

					TWebLoyalty.TProductPosition newProductPosition = productPosition.duplicate();
					newProductPosition.quantityUsed = TNumbersFactory.ONE;
					productPositionList_qty_1.add(newProductPosition);

					count = count.add(TNumbersFactory.ONE);
					if(count.compareTo(gr_quantity) == 0) {
						// koniec szukania
						break;	
					}
				}
			}

			// kiedy mam komplelt wszystkich pozycji pojedynczych to dodaje je do najprostrzego rozwiazania 
			if(count.compareTo(gr_quantity) == 0) {
				productPositionList.addAll(productPositionList_qty_1);    			
			}
		}

		// jesli znow nie udalo sie znalezc rozwiazania to znajdz po prostu polaczenie pozycji
		if (productPositionList.size()==0){

			// Last choice: fill greedily in list order, e.g. a need of 3 over positions of 2 and 5
			// takes 2 from the first and 1 from the second.
			for (TWebLoyalty.TProductPosition productPosition : sourceProductList) {			

				TWebLoyalty.TProductPosition newProductPosition = null;

				INumber quantity;
				// Uses the smaller of quantityLeft and the position quantity.
				if (quantityLeft.compareTo(productPosition.getQuantity()) > 0) {
					quantity = productPosition.getQuantity();
				} else {
					quantity = quantityLeft;
				}
				quantityLeft = quantityLeft.subtract(quantity);

				newProductPosition = productPosition.duplicate();
				newProductPosition.quantityUsed = quantity;

				productPositionList.add(newProductPosition);

				if (quantityLeft.isZero())
					break;
			}	    		
		} 

		String textDiscount = (rule.getTextDiscount() != null) ? rule.getTextDiscount() : "";
		
		INumber totalDiscount = TNumbersFactory.ZERO;
		ArrayList<TPCLRuleUsedItem> pclUsedItemList = new ArrayList<>();
		
		ArrayList<TWebLoyalty.TRabatKwotowyDoNalozenia> rabatKwotowyDoNalozeniaList = new ArrayList<>();
		
		for (TWebLoyalty.TProductPosition tProductPosition : productPositionList) {
			
			INumber recquantity = tProductPosition.quantityUsed;

			// Amount to take off is (position price − rule price) × units used, e.g. price 10,
			// rule price 7 and 3 units gives 9.
			INumber wartoscDoRabatu = tProductPosition.price.subtract(price);
			wartoscDoRabatu = wartoscDoRabatu.multiply(recquantity);
			
			ArrayList<TPozycjaDoRabatuKwotowego> tPozycjaDoRabatuKwotowegoList = new ArrayList<>();
			// A single-entry list, so obliczRabatKwotowyDoPozycji spreads wartoscDoRabatu over
			// this one position only.
			TPozycjaDoRabatuKwotowego tPozycjaDoRabatuKwotowego = new TPozycjaDoRabatuKwotowego(
										tProductPosition.quantity, 
										tProductPosition.price, 
										tProductPosition.value,
										tProductPosition.basePrice, 
										tProductPosition.basePriceMin,		                				 
										tProductPosition.indexOnReceipt,
										tProductPosition.uuid);
			
			tPozycjaDoRabatuKwotowegoList.add(tPozycjaDoRabatuKwotowego);

			ArrayList<TPositionDiscount> tPositionDiscountList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji( 
					tPozycjaDoRabatuKwotowegoList, 
					new ArrayList<>(),
					wartoscDoRabatu, 
					discountSetter.getValueDiscountPriceRoundupMethod(), 
					true);	                				                	

			INumber discountValue = TNumbersFactory.ZERO;
			
			// Only the first TPositionDiscount is used; an empty list leaves discountValue at zero
			// and queues nothing for this position.
			if( tPositionDiscountList.size()>0) {
				
				TPositionDiscount tPositionDiscount = tPositionDiscountList.get(0);
				discountValue = tPositionDiscount.getDiscountValueCalculated();
				
				// lista rabatow kwotowych dla pozycji
				rabatKwotowyDoNalozeniaList.add(new TWebLoyalty.TRabatKwotowyDoNalozenia(tPositionDiscount, wartoscDoRabatu, recquantity));
			}
			
			// check whether the discount should be made even though there was
			// the possibility of splitting positions
			if (TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(canSplitItems, 
					discountValue, 
					wartoscDoRabatu, 
					tPozycjaDoRabatuKwotowegoList) != null) {
				// Reached when obliczRozniceWRabatachKwotowych returns non-null, and the setter is
				// then asked for a split of this position. Returning from here means no discount
				// has been added yet for any position.
				TRozbiciePozycji rozbicie = discountSetter.przygotujRozbiciePozycji(tPozycjaDoRabatuKwotowegoList, wartoscDoRabatu, TNumbersFactory.ZERO);
				if (rozbicie != null) {
					// The prepared split is recorded on sourceProductList through a temporary
					// group manager; the caller's ROZBIJ step later reads splits from that same
					// list.
					TRozbiciePozycjiFunction.przygotujPozycjeDoRozbicia( sourceProductList, new TWebLoyalty.TTRansactionProductGroupManager(TDiscountRoundup.ValueDiscountPriceRoundup.VDPR_STANDARD_WITH_SPLIT_ITEMS, sourceProductList, discountSetter.getItemsCount()), rozbicie );
					return new TMPlaftormRuleProcentowa.TCalculatedItem(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ);					
				} else {
					// No split is possible, so the caller retries with splitting disabled.
					return new TMPlaftormRuleProcentowa.TCalculatedItem(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI);
				}
				
			}
		}	
		
		
		
		// ok.. mam komplet pozycji pozwalajacych rozliczyc - rabatuje pozycje
		if (!przeliczonoJuzJednaRegule) {

			// to jest rabatowanie produktow z regulami
			if(rabatKwotowyDoNalozeniaList.size()>0) {
				
				// Sums each position's wartoscDoRabatu, and the result is returned as the expected
				// total.
				INumber expectedTotalValue = TNumbersFactory.ZERO;					
				
				for(TWebLoyalty.TRabatKwotowyDoNalozenia rabatKwotowyDoNalozenia : rabatKwotowyDoNalozeniaList) {
					
					expectedTotalValue = expectedTotalValue.add(rabatKwotowyDoNalozenia.expectedValue);
					TPositionDiscount tPositionDiscount =  rabatKwotowyDoNalozenia.posDiscount;
					
					// Price and base price are read and rounded to 2 places before addDiscount, so
					// calculateRealDiscountedValue can compare against the state before the
					// discount.
					INumber currentPrice = discountSetter.getPrice(tPositionDiscount.index).round(2);
					INumber basePrice = discountSetter.getItemBasePrice(tPositionDiscount.index).round(2);				
					
					IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, tPositionDiscount.getValueDiscount());
					TPCLDiscount pclDiscount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), tPositionDiscount.getValueDiscount(), discount, textDiscount, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, rule.getType());
					// The discount goes onto the receipt here, at the index from
					// TPositionDiscount.
					discountSetter.addDiscount( tPositionDiscount.index, pclDiscount, true, false, true );	

					// rabat na produkt z regulami
					INumber discountValue = TPCLoyaltyRuleTools.calculateRealDiscountedValue(discountSetter, tPositionDiscount.getIndex(), tPositionDiscount.getQuantity(), currentPrice, basePrice);                				
					// totalDiscount sums the values measured after applying the discounts, while
					// expectedTotalValue sums the requested amounts.
					totalDiscount = totalDiscount.add( discountValue );
					
					// wpis do tabeli regul uzytych do rabatowania pozycji
					pclUsedItemList.add(TWebLoyaltyFactory.createPCLRuleUsedItem(
							tPositionDiscount.index.intValue(), 
							discountSetter.getItemUUID(tPositionDiscount.index.intValue()), 
							TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, 
							IDiscount.DiscountType.VALUE, 
							discountValue, 
							rabatKwotowyDoNalozenia.expectedValue,
							rabatKwotowyDoNalozenia.quantity,
							TNumbersFactory.ZERO));
					
					// wycofanie produktow z regul
					pclPruductUsedController.setAvailableQuantity(tPositionDiscount.index, TNumbersFactory.ZERO);					
				}
			
				return new TMPlaftormRuleProcentowa.TCalculatedItem(totalDiscount, expectedTotalValue, pclUsedItemList);					
			}  

			// Reached when no position produced a TPositionDiscount: nothing is discounted, and
			// the expected total is zero.
			return new TMPlaftormRuleProcentowa.TCalculatedItem(totalDiscount, TNumbersFactory.ZERO, pclUsedItemList);

		}  else {

			// informuje, ze czas wybrac rozbijanie pozycji
			return new TMPlaftormRuleProcentowa.TCalculatedItem(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ);

		}			
	}


}
