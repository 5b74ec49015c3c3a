/*
 * Issues and redeems offline value coupons for loyalty rules. emission derives a coupon amount
 * from the value of qualifying products. It applies a threshold or step, an optional cap, a
 * percentage or difference mode and rounding. It then builds a coupon whose code joins the rule's
 * prefix and code, with validity dates taken from rules that share the same prefix. realization
 * picks matching coupons through checkCouponToRealization, which validates 13-character codes and
 * sorts them by the amount embedded in the code. It then calls realizationRule repeatedly,
 * splitting receipt items or rebuilding the product list, until a pass reports PRZELICZONO.
 * realizationRule spreads the coupons' total over positions, applies value discounts and divides
 * the real reduction among the coupons through TLocRabatUstawiony records.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.coupon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.TFactoryCouponsPmt;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.IDiscount.DiscountType;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyCouponCalculated;
import pl.com.galnolix.retail.loyalty.ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus;
import pl.com.galnolix.retail.loyalty.ILoyaltyCouponCalculated.TPCLoyaltyCouponType;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter.DiscountModeType;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TRoznicaWWartosciRabatu;
import pl.com.galnolix.retail.loyalty.TPozycjaDoZmiany;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycji;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycjiFunction;
import pl.com.galnolix.retail.loyalty.TWebParamDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty.TProductPosition;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty.TTRansactionProductGroupManager;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLProductCheck;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscountFactory;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLProductCheck;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLoyaltyDefaultFunction;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.INumber.ROUNDING_MODE;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Obsługa reguł kuponów kwotowych
 *
 */
class TRuleCouponValue {

	//reguła do emisji kuponu kwotowego--------------------------------------------------------------------------

	/**
	 * Metoda tworzy kupon kwotowy i odpowiedni zapis o zuzytej regule 
	 * @param userCode
	 * @return
	 */
	static TPCLCouponEmissionCalculated emission(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter discountSetter,  IWebLoyaltyDiscountRule[] allRule, IEventJournal evJour, String userCode) {
		// Builds the emission result step by step; any path that yields no positive amount, or
		// lacks prefix or code data, returns an empty TPCLCouponEmissionCalculated instead of a
		// coupon.
		TPCLRuleCouponEmission ruleEmission = new TPCLRuleCouponEmission(rule);
		INumber prog = TNumbersFactory.ZERO;
		INumber discount = TNumbersFactory.ZERO;
		INumber step = TNumbersFactory.ZERO;
		INumber dziel_discount = TNumbersFactory.ZERO;
		// When Int4 is 1, the chosen step or threshold is later subtracted from the transaction
		// value, before the percentage or difference mode is applied.
		boolean dodaj_prog = rule.getInt4()==1;

		// Only products accepted by the threshold checker count toward the value that drives the
		// coupon amount.
		INumber wartoscTransakcji = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(discountSetter, TPCLProductCheck.createCheckerTreshold(rule));

				
		//ustalenie rzeczywistej wartości transakcji w przypadku, gdy ograniczenie jest ustawione
		if (ruleEmission.isOgraniczenie() && wartoscTransakcji.compareTo(ruleEmission.getOgraniczenieValue())==1){
			// The cap only lowers the value: compareTo returning 1 means the value exceeds the
			// limit, so 900 with a limit of 500 becomes 500.
			wartoscTransakcji = ruleEmission.getOgraniczenieValue(); 
		}

		//ustalenie wyliczeń				
		//ustalanie procentowy kupon , czy nie
		if ( (rule.getNumber2()!= null && !rule.getNumber2().isZero()) && (rule.getNumber4()!=null && !rule.getNumber4().isZero())) {
			// Step mode needs both Number2 and Number4 to be non-zero. The floor quotient only
			// acts as a test below; the discount is never multiplied by it. Example: value 250
			// with Number2 100 gives 2, so step mode is chosen.
			dziel_discount = wartoscTransakcji.divide(rule.getNumber2(), 0, ROUNDING_MODE.DOWN);
		}
		if (!dziel_discount.isZero()) {
			// In step mode Number4 is the amount or percent, and Number2 is the step that may be
			// subtracted.
			discount = rule.getNumber4();
			step = rule.getNumber2();
		}else{			//obliczanie, czy nalezy dac kupon
			if (rule.getNumber1().isZero()){
				// With no threshold in Number1, the Number3 amount applies to any value, and step
				// stays zero, so nothing is subtracted.
				discount = rule.getNumber3();
			}else //obliczanie, czy po zmniejszeniu do progu wartosc jest wyzsza niz 0
				if (wartoscTransakcji.divide(rule.getNumber1(), 0, ROUNDING_MODE.DOWN).isPositive()){
					// Threshold mode applies only when the value reaches at least one full
					// Number1; below that, discount stays zero and no coupon is issued.
					discount = rule.getNumber3();
					step = rule.getNumber1();
				}
		}

		//odjecie progu od wartości transakcji
		if (dodaj_prog)
			wartoscTransakcji = wartoscTransakcji.subtract(step);			

		//ustalenie, czy procent, czy nie-------------------------------------------------
		switch (rule.getInt3()) { 
		// Int3 0 treats discount as a percent of the possibly reduced value, with two decimals.
		// Example: value 250 minus step 100 gives 150, and 20 percent of that is 30.00.
		case 0:
			discount = wartoscTransakcji.multiply(discount).divideStd(TNumbersFactory.HUNDRED, 2);
			break;

		// Int3 2 turns the discount into the value minus the configured amount, but only when that
		// amount is non-zero and the step was subtracted. Any other Int3 keeps the discount as it
		// is.
		case 2:
			if(discount.isZero())
				break;
			if (dodaj_prog!=true)
				break;
			if (wartoscTransakcji.compareTo(discount)==1){
				discount = wartoscTransakcji.subtract(discount);
			}else
				discount = wartoscTransakcji.subtract(discount);
			break;
		}
		//obliczanie, czy zaokraglic--------------------------------------------------
		if (ruleEmission.isZaokraglenie() && ruleEmission.getZaokraglenie().asInt() !=0)
			discount = TNumbersFactory.createNumber((discount.asInt()/ ruleEmission.getZaokraglenie().asInt())* ruleEmission.getZaokraglenie().asInt());

		//zawsze zaokragla w dol
		discount = discount.round(0, ROUNDING_MODE.DOWN);

		// Before this check the amount was floored to a multiple of Zaokraglenie through integer
		// division, then to whole units; for example 30 with 25 gives 25. A zero or negative
		// result issues no coupon.
		if (!discount.isPositive())
			return new TPCLCouponEmissionCalculated();

		//ustalanie innych zmiennych----------------------------------------------------------------------------------------
		//sprawdzanie prefixu
		if (!ruleEmission.isKod() || !ruleEmission.isPrefix()){
			// Both prefix and code are needed to build the coupon code, so missing data stops
			// emission with a user message and a journal entry.
			discountSetter.getStatusInfo().getInvalidCouponInformation().setMessage("Uwaga: uszkodzona informacja o regule emisji kuponu procentowego, kupon nie zostanie wyemitowany.");
			evJour.logEvent(Level.FINEST, "Uszkodzona informacja o regule emisji kuponu kwotowego ["+ rule.getRuleId() + "], kupon nie został wyemitowany.");
			return new TPCLCouponEmissionCalculated();
		}


		//poprawne generowanie kuponu
		IDateTime dataOd = rule.getDate1();
		// Defaults to the rule's own validity window; the loop below may replace both dates.
		IDateTime dataDo = rule.getDate2();		

		//aktualnie rozpatrywane ograniczenia (parametr typu 20 - prefix)
		String prefix = "";
		// Takes Param2 of the rule's type-20 parameter as the prefix; if there are several, the
		// last one wins.
		for (TWebParamDiscountRule p : rule.getParamList()){
			if (p.getParamType()==20){
				prefix =p.getParam2();
			}
		}

		// Scans every rule, the current one included, for a type-20 parameter with the same prefix
		// and copies that rule's dates. Later matches overwrite earlier ones, so the last matching
		// rule in allRule sets the validity. When that rule's Int2 is 1, its start date goes
		// through createDateOnlyWithDefaultDate.
		for (int i=0; i< allRule.length;i++){
			ArrayList<TWebParamDiscountRule> plist = allRule[i].getParamList();
			for (int j=0; j< plist.size(); j++){
				if (plist.get(j).getParamType()==20){
					if (prefix.equals(plist.get(j).getParam2())){
						dataOd = allRule[i].getInt2()==1? TPCLoyaltyRuleOfflineCouponTools.createDateOnlyWithDefaultDate(allRule[i].getDate1()):allRule[i].getDate1();
						dataDo = allRule[i].getDate2();
					}
				}
			}
		}


		//emisja
		ICouponsPmtCoupon tmp = TFactoryCouponsPmt.createCoupon(ruleEmission.getPrefix()+ruleEmission.getKod(), discount, dataOd, dataDo,"", ruleEmission.getInfo(), ICouponsPmtCoupon.CouponAmountType.kwota , true, false, userCode);

		//zapis o regule
		IPCLRuleUsed regulawykorzystana = TWebLoyaltyFactory.createRuleDescCouponEmission(rule.getRuleId(), tmp.getBarcode(), tmp.getAmount(), rule.getType());

		// The coupon is created from prefix plus code with the rounded amount as a value-type
		// coupon; the used-rule record carries the barcode and amount read back from that coupon.
		return  new TPCLCouponEmissionCalculated(regulawykorzystana, tmp);
	} 
	
	
	
	//reguła do realizacji kuponu kwotowego----------------------------------------------------------------------


	/**
	 * Realizacja reguły kwotowej
	 */
	static TLoyaltyRuleCalculated realization(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter discountSetter, boolean rozbijac, TPCLPruductUsedController productController, TPCLCouponCalculated kupony[], IEventJournal evJour) throws ELoyaltyException {

		//zbieranie tylko kuponow offline kwotowych
		ArrayList<TPCLCouponCalculated> couponList = checkCouponToRealization(kupony, rule);

		// With no matching coupons the rule does nothing, and the coupons keep the statuses set
		// during the check.
		if (couponList.size()==0)
			return new TLoyaltyRuleCalculated();

		//pobranie wartosci transakcji------------------------------------------------------------------------------------
		INumber wartoscTransakcji = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(discountSetter, TPCLProductCheck.createCheckerTreshold(rule));

		//sprawdzenie wartosci transakcji
		if(wartoscTransakcji.compareTo(rule.getNumber1())==-1){
			// Below the Number1 minimum, every matching coupon is marked as rejected for too low a
			// transaction value.
			for(TPCLCouponCalculated k : couponList)
				k.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.TRANSACTIONVALUE_IS_TOO_LOW);
			return new TLoyaltyRuleCalculated();
		}


		//sprawdzenie, dla ilu kuponow sie nadaje
		int iloscnadajacychsiekuponow = couponList.size();
		int dlaIluKuponowWTejRegule =0;
		// Each full Number1 of value allows one coupon, and a zero Number1 short-circuits the
		// division and allows them all. The assignment inside the condition keeps the quotient
		// when it does not exceed the coupon count. Example: value 250, Number1 100 and three
		// coupons gives 2, so the third is rejected.
		if(rule.getNumber1().isZero() || (dlaIluKuponowWTejRegule = wartoscTransakcji.divide(rule.getNumber1(), 0, INumber.ROUNDING_MODE.DOWN).asInt())>iloscnadajacychsiekuponow){
			dlaIluKuponowWTejRegule = iloscnadajacychsiekuponow;
		}
		//WARTOSC KUPONOW DLA TEJ REGUŁY, JEZELI TAKIE SA
		INumber kuponyWartoscZlotowki = TNumbersFactory.ZERO;

		ArrayList<TPCLCouponCalculated> couponList_tmp = new ArrayList<>();
		//sprawdzenie dla ilu kuponow sie nadaje						
		for(int i =0; i< couponList.size(); i++){
			// Coupons arrive sorted by descending value, so the highest ones are accepted first.
			TPCLCouponCalculated p = couponList.get(i);
			if(i<dlaIluKuponowWTejRegule){
				String coupon_kwotowy = p.getCoupon().getCouponCode(); //wziecie wartosci kuponu z kodu kuponu - kwota podana w 5 znakach przed ostatnim znakiem kodu
				// The amount sits in the five characters before the last one, i.e. indexes 7 to 11
				// of a 13-character code. The sum becomes the amount to spread over items.
				kuponyWartoscZlotowki = kuponyWartoscZlotowki.add(TNumbersFactory.createNumber(coupon_kwotowy.substring(coupon_kwotowy.length()-6,coupon_kwotowy.length()-1)));
				couponList_tmp.add(p);
			} else {
				p.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.TRANSACTIONVALUE_IS_TOO_LOW);
			}
		}
		//--------------------------------------

		if (!kuponyWartoscZlotowki.isPositive())
			return new TLoyaltyRuleCalculated();

		// This product checker decides which receipt positions take part; it is reused for every
		// rebuild of the list and decides the flag in the final result.
		IPCLProductCheck check = TPCLProductCheck.createChecker(rule, true);

		// Splitting needs both the setter's split-by-discount-value setting and the caller's flag.
		// podzielic1, the actual split request, is derived only inside the loop.
		boolean podzielic=discountSetter.isSplitItemsByDiscountValue()&&rozbijac;
		boolean podzielic1 = false;
		//tutaj odwrocona logika rozbijania
		TLoyaltyRuleCalculatedType regulaRozbijac=null;
		ArrayList<TProductPosition> lista  = TPCLoyaltyRuleTools.prepareProductListFromTransaction(discountSetter, productController, rule.useCode(), check);
		// Each pass recalculates on the current list. Only a PRZELICZONO result leaves the loop;
		// every other result leads to another pass with a possibly split or rebuilt list.
		do {		

			// A split is requested only after the previous pass returned PRZELICZ_JESZCZE_RAZ; on
			// the first pass regulaRozbijac is null, so this is false.
			podzielic1 = podzielic && regulaRozbijac==TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ;

			// After a failed split, or once the list holds more than 30 virtual items, the state
			// is logged and the list is rebuilt from the receipt. Splitting is then switched off
			// for every later pass.
			if (regulaRozbijac == TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI ||  TRozbiciePozycjiFunction.countVirtualItems(lista)>30){
				TRozbiciePozycjiFunction.log(evJour, rule, regulaRozbijac, lista);
				lista  = TPCLoyaltyRuleTools.prepareProductListFromTransaction(discountSetter, productController, rule.useCode(), check);// utworzenie nowej listy z pozycji paragonu
				podzielic = podzielic1 = false;
			}

			// The coupons' total is passed as the amount to distribute. podzielic feeds the
			// rounding-difference check, and podzielic1 is the split request.
			TLoyaltyRuleCalculated rc = realizationRule(rule, discountSetter, check, lista, productController, couponList_tmp, kuponyWartoscZlotowki, podzielic, podzielic1);
			regulaRozbijac = rc.getCalculatedType();
			if (regulaRozbijac == TLoyaltyRuleCalculatedType.PRZELICZONO)
				return rc;

			if (regulaRozbijac == TLoyaltyRuleCalculatedType.ROZBIJ){

				//procedura rozbicia pozycji WR
				HashMap<String, TRozbiciePozycji> listaRozbicpl = TRozbiciePozycjiFunction.przygotujRozbiciePozycji(lista);
				// For each prepared split, the setter splits the receipt items. The product
				// controller then gets entries at its current size: zero available quantity for
				// each stornoed item and the new quantity for each added item.
				for (TRozbiciePozycji rp : listaRozbicpl.values()) {
					//rozbija pozycje
					discountSetter.rozbijPozycje(rp);

					for (int i=0;i<rp.pozycjeDoStornowaniaList.size();i++){
						productController.setAvailableQuantity(productController.getSize(), TNumbersFactory.ZERO);
					}
					for (TPozycjaDoZmiany pdz : rp.pozycjeDoDodaniaList){
						productController.setAvailableQuantity(productController.getSize(), pdz.quantity);
					}
				}

				//ponowne przygotowanie listy
				lista  = TPCLoyaltyRuleTools.prepareProductListFromTransaction(discountSetter, productController, rule.useCode(), check);// utworzenie nowej listy z pozycji paragonu
			}

		} while (true);
	}

	/**
	 * Performs one pass. It spreads the amount over positions and then either requests a split
	 * because of rounding differences, requests the split itself, or applies the discounts and
	 * assigns their real value to the coupons. The parameter named wartoscTransakcji receives the
	 * coupons' total from realization.
	 */
	private static TLoyaltyRuleCalculated realizationRule(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter discountSetter, IPCLProductCheck check, ArrayList<TProductPosition> lista, TPCLPruductUsedController productController, ArrayList<TPCLCouponCalculated> couponList, INumber wartoscTransakcji, boolean podzielczas, boolean rozbijac) throws ELoyaltyException {

		//pobierz tekst rabatu--------------------------------------------------------------------------------------------
		String textDiscount = rule.getTextDiscount();
		if (textDiscount==null)
			textDiscount = "";

		boolean rozbijacRabathKwotowych = true; 

		//ustalic pozycje, do ktorych trzeba przypisac potencjalny rabat						
		ArrayList<TPozycjaDoRabatuKwotowego> pozycjeDoRabatuKwotowego = TPCLoyaltyRuleTools.ustalPozycjeDoRabatuKwotowego(lista);
		ArrayList<TPozycjaDoRabatuKwotowego> pozycjeDoRabatuProcentowego = new ArrayList<>();
		// The amount is spread over positions with the setter's rounding method; the percent list
		// passed here stays empty.
		ArrayList<TPositionDiscount> rabatKwotowyDoPozycji = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(pozycjeDoRabatuKwotowego, pozycjeDoRabatuProcentowego,wartoscTransakcji, discountSetter.getValueDiscountPriceRoundupMethod(), rozbijacRabathKwotowych);

		// The summed calculated discounts are compared with the amount to find positions whose
		// share does not come out whole.
		INumber rabatKwotowyOblicz = TNumbersFactory.ZERO;
		for (TPositionDiscount rKwotowy: rabatKwotowyDoPozycji)
			rabatKwotowyOblicz = rabatKwotowyOblicz.add(rKwotowy.getDiscountValueCalculated());


		//sprawdzenie, czy jest wartosc rabatu do pozycji, ktora nie jest calkowita-----------------------------------------
		TRoznicaWWartosciRabatu rozniceRabatyKwot = TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(podzielczas, rabatKwotowyOblicz, wartoscTransakcji, pozycjeDoRabatuKwotowego);
		// A non-null difference means the amount cannot be placed exactly. The pass then ends with
		// a prepared split, or with NIE_UDALO_ROZBIC_SIE_POZYCJI, which makes realization rebuild
		// the list without splitting.
		if(rozniceRabatyKwot!=null){


			TTRansactionProductGroupManager groupProduct = new TTRansactionProductGroupManager(discountSetter.getValueDiscountPriceRoundupMethod(), lista, discountSetter.getItemsCount());

			//przygotowanie do rozbicia pozycji
			TRozbiciePozycji poz = discountSetter.przygotujRozbiciePozycji(pozycjeDoRabatuKwotowego, wartoscTransakcji, TNumbersFactory.ZERO);
			if(poz!=null){
				return TRozbiciePozycjiFunction.przygotujPozycjeDoRozbicia(lista,  groupProduct, poz);
			} else 
				return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI);
		}

		//rozbicie pozycji
		if (rozbijac)
			return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculatedType.ROZBIJ);

		//realizacja rabatu-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		INumber rzeczywistyRabat = TNumbersFactory.ZERO;
		IDiscount discount;
		// Records each position's real reduction so that it can later be divided among the
		// coupons.
		ArrayList<TLocRabatUstawiony> lista_ustawionych = new ArrayList<>();
		TPCLDiscount pRule;

		//realizacja kuponu kwotowego-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		for(TPositionDiscount rabat : rabatKwotowyDoPozycji){

			// Price and base price are read before addDiscount, so the real reduction is measured
			// against the values from before this discount.
			INumber cena = discountSetter.getPrice(rabat.getIndex()).round(2);
			INumber bazowaCena = discountSetter.getItemBasePrice(rabat.getIndex()).round(2);
			INumber ilosc = discountSetter.getItemQuantity(rabat.getIndex());

			// utworz rabat okreslony --------------------------------------------------------------------------------
			discount = TDiscountFactory.createDiscountAdapter(DiscountType.VALUE, rabat.getValueDiscount());

			//ustawienie regułki-------------------------------------------------------------------------------------------------------
			pRule = TPCLDiscountFactory.createItemRule(rule.getRuleId(), rabat.getValueDiscount(), discount, textDiscount, DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponKwotowyRealizacja);

			//ustawianie rabatu-------------------------------------------------------------------------------------------
			discountSetter.addDiscount(rabat.getIndex(), pRule, true, false, true);
			// After the discount is set, the position's available quantity in the controller is
			// set to zero.
			productController.setAvailableQuantity(rabat.getIndex(), TNumbersFactory.ZERO);

			//sprawdzenie, ile udalo sie zredukowac z wartosci kwotowej, iloczyn, taki jak w rabacie pozycji kwotowej (nie ma rozbijania)
			INumber kwota = TPCLoyaltyRuleTools.calculateRealDiscountedValue(discountSetter, rabat.getIndex(), rabat.getQuantity(), cena, bazowaCena);
			// The expected value is the per-unit discount times the item quantity, rounded to two
			// decimals; the coupon split below uses the real value kwota instead.
			INumber rabatdopozycji = rabat.getValueDiscount().multiply(ilosc).round(2);

			lista_ustawionych.add(new TLocRabatUstawiony(rabat.getIndex(), kwota, rabatdopozycji));
			rzeczywistyRabat = rzeczywistyRabat.add(kwota);
		}

		//uaktualnienie statusu kuponu
		for (TPCLCouponCalculated k : couponList)
			k.setStatus(rzeczywistyRabat.isZero()? TPCLoyaltyCouponStatus.NO_ITEMS_TO_DISCOUNT: TPCLoyaltyCouponStatus.OK_NOT_FULL_USED);

		//tworzenie listy regul-------------------------------------------------------------------
		ArrayList<IPCLRuleUsed> regulyWykorzystane = new ArrayList<>();

		// Coupons are filled greedily, in list order, from the remaining real reductions. Example:
		// coupons 50 and 30 against reductions 40 and 35. The first coupon takes 40 plus 10 and
		// gets OK; the second takes 25 and keeps OK_NOT_FULL_USED.
		if (rzeczywistyRabat.isPositive()){
			//podzielic na kupony
			for (TPCLCouponCalculated k : couponList){//iteracja po kuponach


				//wartosc kuponu
				String kupon = k.getCoupon().getCouponCode();
				INumber wartoscKuponu = TNumbersFactory.createNumber(kupon.substring(kupon.length()-6,kupon.length()-1));
				ArrayList<TPCLRuleUsedItem> rwp = new ArrayList<>();	
				INumber uzytoWKuponie = TNumbersFactory.ZERO;
				for(TLocRabatUstawiony rabatUstawiony : lista_ustawionych){//iteracja po rabatach ustawionych
					// This is the part of the position's real reduction not yet assigned to an
					// earlier coupon.
					INumber iZlotowki = rabatUstawiony.getDiscountValue().subtract(rabatUstawiony.getUsedValue());//sprawdzenie ile jeszcze mozna zuzyc
					if (!iZlotowki.isPositive()) //nie mozna odjac
						continue;
					//pobranie identyfikatora
					UUID id = discountSetter.getItemUUID(rabatUstawiony.index);

					INumber ilosc = discountSetter.getItemQuantity(rabatUstawiony.getIndex());

					// This is what the coupon still needs. If the position covers it, the coupon
					// is full and the inner loop stops; otherwise the whole remainder is taken and
					// the next position is tried.
					INumber zmniejsz = wartoscKuponu.subtract(uzytoWKuponie);
					if (iZlotowki.compareTo(zmniejsz)>=0){
						uzytoWKuponie = uzytoWKuponie.add(zmniejsz);
						rabatUstawiony.setUsedValue(rabatUstawiony.getUsedValue().add(zmniejsz));
						rwp.add(TWebLoyaltyFactory.createPCLRuleUsedItem(rabatUstawiony.index, id, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT,DiscountType.VALUE, zmniejsz,zmniejsz , ilosc, TNumbersFactory.ZERO));
						break;
					}else{
						uzytoWKuponie = uzytoWKuponie.add(iZlotowki);
						rabatUstawiony.setUsedValue(rabatUstawiony.getUsedValue().add(iZlotowki));
						rwp.add(TWebLoyaltyFactory.createPCLRuleUsedItem(rabatUstawiony.index, id, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, DiscountType.VALUE, iZlotowki, iZlotowki , ilosc, TNumbersFactory.ZERO));
					}
				}
				k.setValueUsed(uzytoWKuponie);
				// Refines the status preset above: full use gives OK, nothing used gives
				// NO_ITEMS_TO_DISCOUNT, and partial use keeps OK_NOT_FULL_USED.
				if (uzytoWKuponie.compareTo(k.getValue())==0)
					k.setStatus(TPCLoyaltyCouponStatus.OK);
				else
					if (uzytoWKuponie.isZero())
						k.setStatus(TPCLoyaltyCouponStatus.NO_ITEMS_TO_DISCOUNT);

				// Only coupons that absorbed some value produce a used-rule record, with their
				// per-position items taken from rwp.
				if (uzytoWKuponie.isPositive()){
					//tworzenie wykorzystanej reguly
					regulyWykorzystane.add(TWebLoyaltyFactory.createRuleDescCouponRealization(rule, kupon, k.getCoupon(), IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponKwotowyRealizacja, uzytoWKuponie,null,null, wartoscKuponu, rwp));
				}

			}//end for z kuponow
		}

		// The flag in the result is true only when the checker is a
		// TLocCheckProductStornoAndPriceNotClosed instance.
		return  new TLoyaltyRuleCalculated(regulyWykorzystane, check instanceof TPCLProductCheck.TLocCheckProductStornoAndPriceNotClosed?true:false);
	}

	/**
	 * Metoda sprawdza, czy kupony z listy kuponow od lokalnego mechanizmu to kupony nie internetowe
	 * @param coupons
	 * @return lista kuponow typy kwotowe
	 */
	private static ArrayList<TPCLCouponCalculated> checkCouponToRealization(TPCLCouponCalculated[] coupons, IWebLoyaltyDiscountRule rule) {

		// Supplies the rule's prefix and code for comparison with the coupon codes.
		TPCLRuleCouponEmission ruleEmission = new TPCLRuleCouponEmission(rule);

		// inicjuj listę kuponów kwotowych
		ArrayList<TPCLCouponCalculated> couponList = new ArrayList<>();

		// zbierz tylko kupony kwotowe---------------------------------
		for (TPCLCouponCalculated p : coupons) {
			// Skips coupons that are already verified or already rejected for a wrong code.
			// Accepted coupons are marked verified below, so a later call skips them.
			if (p.isCouponVerified() || p.getStatus()== ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.WRONG_CODE)
				continue;
			ISaleTransactionInfo.ILoyaltyDiscountCoupon c = p.getCoupon();
			// Expected layout: a 3-character prefix, a 4-character code, a 5-character amount and
			// one final character, 13 characters in total.
			if (c.getCouponCode().length()!=13) {
				p.setStatus(TPCLoyaltyCouponStatus.WRONG_CODE);
				continue;
			}
			// Prefix and code are compared case-insensitively; a code belonging to another rule is
			// marked RULE_NOT_FIND.
			if (!c.getCouponCode().substring(0, 3).equalsIgnoreCase(ruleEmission.getPrefix()) || !c.getCouponCode().substring(3, 7).equalsIgnoreCase(ruleEmission.getKod())){
				p.setStatus(TPCLoyaltyCouponStatus.RULE_NOT_FIND);
				continue;
			}
			
			//wziecie wartosci kuponu z kodu kuponu - kwota podana w 5 znakach przed ostatnim znakiem kodu
			String couponCode = p.getCoupon().getCouponCode();
			// A non-numeric amount section marks this coupon as a wrong code and moves on, instead
			// of failing the whole check.
			try {
				p.setValue(TNumbersFactory.createNumber(couponCode.substring(couponCode.length()-6,couponCode.length()-1)));
			} catch (NumberFormatException e) {
				p.setStatus(TPCLoyaltyCouponStatus.WRONG_CODE);
				continue;
			}
			p.setCouponType(TPCLoyaltyCouponType.OFFLINE_VALUE);
			p.setCouponVerified(true);
			couponList.add(p);
		}

		//posortowanie kuponow wzgledem wartosci (od najwyzszej do najnizszej)
		Collections.sort(couponList, new TListCouponValueComparator());

		return couponList;
	}
	
	/**
	 * Per-position record of a discount applied in realizationRule: discountValue is the real
	 * reduction, usedValue is how much of it has gone to coupons so far, and discountExpected is
	 * the reduction the position was meant to receive.
	 */
	static class TLocRabatUstawiony {
		private int index = 0;
		private INumber usedValue = TNumbersFactory.ZERO;
		private INumber discountValue = TNumbersFactory.ZERO;
		private INumber discountExpected = TNumbersFactory.ZERO;

		public TLocRabatUstawiony(int index, INumber value, INumber discountExpected) {
			this.index = index;
			discountValue = value;
			this.discountExpected = discountExpected;
		}

		public INumber getDiscountValue() {
			return discountValue;
		}

		public INumber getDiscountExpected() {
			return discountExpected;
		}

		public int getIndex() {
			return index;
		}

		public INumber getUsedValue() {
			return usedValue;
		}

		public void setUsedValue(INumber usedValue) {
			this.usedValue = usedValue;
		}
	}

	/**
	 * Comparator wartosci kuponow
	 *
	 */
	private static class TListCouponValueComparator implements Comparator<TPCLCouponCalculated>{

		/**
		 * Orders coupons from the highest to the lowest embedded amount by comparing o2 with o1.
		 * It parses the code on each call, so it relies on the codes checkCouponToRealization has
		 * already validated.
		 */
		@Override
		public int compare(TPCLCouponCalculated o1, TPCLCouponCalculated o2) {
			INumber v1 = TNumbersFactory.createNumber(o1.getCoupon().getCouponCode().substring(o1.getCoupon().getCouponCode().length()-6,o1.getCoupon().getCouponCode().length()-1));
			return TNumbersFactory.createNumber(o2.getCoupon().getCouponCode().substring(o2.getCoupon().getCouponCode().length()-6,o2.getCoupon().getCouponCode().length()-1)).compareTo(v1);
		}

	}

}
