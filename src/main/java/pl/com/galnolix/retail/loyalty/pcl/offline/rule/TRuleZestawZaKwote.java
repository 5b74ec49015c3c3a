package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TRoznicaWWartosciRabatu;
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
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Rule "set for an amount": units are grouped into sets of Number1 items, and each set's value
 * above Number3 is given back as a value discount spread over its positions.
 */
class TRuleZestawZaKwote {

	//-------------------------------------------------------------------------
	/* sprawdza czy regula zawiera w sobie wszystko co jest potrzebne do obliczenia rabatu */
	public static boolean check(IWebLoyaltyDiscountRule ruleDescription){
		// Number1 is the required count of units per set and Number3 the required amount. Both
		// must be present and positive, and null or zero rejects the rule.
		if ( (ruleDescription.getNumber1()!=null) && (ruleDescription.getNumber1().isPositive()) ){
			if ( (ruleDescription.getNumber3()!=null) && (ruleDescription.getNumber3().isPositive()) )
				return true;
		}
				
		return false;
	}
	
	//-------------------------------------------------------------------------
	public static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule ruleDescription, ILoyaltyDiscountSetter IDiscountSetter, TPCLPruductUsedController pclUsedController, IEventJournal journal) throws ELoyaltyException, UdrException{
		 
		IPCLProductCheck pclProductCheck = TPCLProductCheck.createChecker(ruleDescription, true);
		
		return calculateRule(ruleDescription, pclProductCheck, IDiscountSetter, pclUsedController);
	}

	//pozycja paragonu z iloscia, cena i iloscia juz zarezerwowana do zestawow
	private static class ProduktPozycjeIlosc {
		private int pozycjaParagonu = -1;
		private INumber ilosc = TNumbersFactory.ZERO;
		private INumber iloscZarezerwowana = TNumbersFactory.ZERO;
		private INumber cena = TNumbersFactory.ZERO;
		//czy wzieta do rabatu
		private boolean czyWzietaDoRabatu = false; 

		ProduktPozycjeIlosc(int poz, INumber il, INumber cena){
			this.pozycjaParagonu = poz;
			this.ilosc = il;
			this.cena = cena;
		}
		
		INumber obliczWartoscPozycji(){
			// Value of the still unreserved quantity, rounded to 2 places. For example a price of
			// 2.50, quantity 3 and 1 reserved gives 5.00.
			return cena.multiply(ilosc.subtract(iloscZarezerwowana)).round(2);
		}
		
		//rezerwuje cala ilosc pozycji
		void setZarezerwujMax(){
			iloscZarezerwowana = TNumbersFactory.createNumber(ilosc);
		}
		
		void addZarezerwuj(INumber ilosc){
			iloscZarezerwowana = iloscZarezerwowana.add(ilosc);
		}

		INumber getIloscDostepna(){
			return ilosc.subtract(iloscZarezerwowana);
		}
		
		boolean czyWzietaDoRabatu(){ return czyWzietaDoRabatu; }

	}	
	
	//pozycja i przypisana jej ilosc
	private static class PozycjaIlosc {
		INumber quantity = null;
		int pozycja;

		public PozycjaIlosc(int p, INumber qu){
			pozycja = p;
			quantity = qu;
		}
	}

	//-------------------------------------------------------------------------
	private static class Produkt {
		private UdrIdentifier	productId			= null;
		//lista pozycji paragonu z tym produktem
		private ArrayList<ProduktPozycjeIlosc> produktPozycjeList = new ArrayList<>();
	
		public Produkt(UdrIdentifier productId, INumber amount){
			this.productId = productId;
		}

		//zwraca srednia cene pozycji
		public INumber getSredniaCenaPozycji(){
			// Plain mean of the position prices, not weighted by quantity. Positions priced 4.00
			// and 5.00 give 4.50 whatever their quantities; a product with no positions gives
			// zero.
			INumber sumaCen = TNumbersFactory.ZERO;
			
			for(ProduktPozycjeIlosc ppi: produktPozycjeList)
				sumaCen = sumaCen.add(ppi.cena);
			
			if (produktPozycjeList.size()>0)
				return sumaCen.divideStd(TNumbersFactory.createNumber(produktPozycjeList.size()), 2);
			else
				return TNumbersFactory.ZERO;
		}
		
		//zwraca pozycje z iloscia pobrana ze wszystkich dostepnych pozycji tego produktu
		public ProduktDoZestawu pobierzSztuk(INumber ilosc){
			INumber zebranaIlosc = TNumbersFactory.ZERO;
			INumber wartoscPozycji = TNumbersFactory.ZERO;
			ArrayList<PozycjaIlosc> ilosciNaPozycje = new ArrayList<>();
			
			//probuje ze wszystkich pozycji zebrac niezbedna ilosc
			for(ProduktPozycjeIlosc ppi: produktPozycjeList){
				//zbiera po troche ze wszystkich pozycji, zapamietujac ile wzial z ktorej pozycji
				
				if (ppi.getIloscDostepna().isPositive()==false)
					continue;
				
				INumber iloscSztukNaPozycji = ilosc.subtract(zebranaIlosc);
				
				// The switch matches only -1, 0 and 1. Any other compareTo result leaves the
				// position's share at zero and reserves nothing.
				switch(ppi.getIloscDostepna().compareTo(iloscSztukNaPozycji)){
					case -1:
					case 0:
						//dostepna ilosc nie przekracza brakujacej - bierze cala pozycje
						zebranaIlosc = zebranaIlosc.add(ppi.getIloscDostepna());
						wartoscPozycji = wartoscPozycji.add(ppi.obliczWartoscPozycji());
						iloscSztukNaPozycji = ppi.getIloscDostepna();
						ppi.setZarezerwujMax();
					break;
					
					case 1:
						//pozycja ma wiecej niz potrzeba - bierze tylko brakujaca ilosc
						zebranaIlosc = zebranaIlosc.add(iloscSztukNaPozycji);
						wartoscPozycji = wartoscPozycji.add(ppi.cena.multiply(iloscSztukNaPozycji).round(2));
						ppi.addZarezerwuj(iloscSztukNaPozycji);
					break;

					default:
						iloscSztukNaPozycji = TNumbersFactory.ZERO;
				}

				// A position flagged as already taken into a discount is not listed in the result,
				// although its quantity still counts toward the collected total.
				if (ppi.czyWzietaDoRabatu()==false)
					ilosciNaPozycje.add(new PozycjaIlosc(ppi.pozycjaParagonu, iloscSztukNaPozycji));
							
				// Collection stops only on an exact match, so fractional quantities must add up
				// precisely to the requested amount.
				if (zebranaIlosc.compareTo(ilosc)==0){
					//udalo sie zebrac wymagana ilosc
					if (ilosciNaPozycje.size()>0)
						return new ProduktDoZestawu(ilosciNaPozycje, wartoscPozycji);
					else
						return null;
				}
					
			}
			
			//nie udalo sie zebrac wymaganej ilosci
			return null;
		}

		public void sort(){
			
			Collections.sort(produktPozycjeList,
					//sortuje od najtanszego
					new Comparator<ProduktPozycjeIlosc>(){
						public int compare(ProduktPozycjeIlosc a, ProduktPozycjeIlosc b) {
							// Sorts by remaining position value, not unit price, so it should run
							// before any reservation.
							return a.obliczWartoscPozycji().compareTo(b.obliczWartoscPozycji());
						}
					});
		}

		public INumber getIloscDostepna(){
			INumber iloscDostepna = TNumbersFactory.ZERO;
			
			for(ProduktPozycjeIlosc ppi: produktPozycjeList)
				iloscDostepna = iloscDostepna.add(ppi.getIloscDostepna());
			
			return iloscDostepna;
		}

	}

	
	//-------------------------------------------------------------------------
	private static class TZestaw {
		//produkty zestawu, kazdy moze byc na kilku pozycjach paragonu
		private List<ProduktDoZestawu> pozycjeList = new ArrayList<>();
		//pozycje, produkty, rabat, na ktore zadziala ta regula
		private List<TPCLRuleUsedItem>	pclRabatyList		= new ArrayList<>();
		
		TZestaw(List<ProduktDoZestawu> pozycjeList){
			this.pozycjeList = pozycjeList;
		}
		
		public void addPclRabatyList(TPCLRuleUsedItem readyWebUsedProduct) {
			pclRabatyList.add(readyWebUsedProduct);
		}
		
		public List<TPCLRuleUsedItem> getPclRabatyList(){
			return this.pclRabatyList;
		}
		
		
		/**
		 * sprawdza czy choc jedna pozycja zestawu jest na zaznaczonych pozycjach
		 */
		public boolean sprawdzCzyZestawDzialaNaPozycje(Set<Integer> pozycjeRabatowane){
			// True when any position of this set is in the given set of positions.
			for(Integer k: getNaKtoreDzialaPozycje()){
				if (pozycjeRabatowane.contains(k))
					return true;
			}
			return false;
		}
		
		
		/**
		 * zwraca wszystkie pozycje, na ktorych dziala dany zestaw
		 */
		public HashSet<Integer> getNaKtoreDzialaPozycje(){
			HashSet<Integer> listaPozycji = new HashSet<>();

			for(ProduktDoZestawu pz: pozycjeList) 
				for(PozycjaIlosc pi: pz.pozycje)
					listaPozycji.add(pi.pozycja);
			
			return listaPozycji;
		}
		
		
		/**
		 * zwraca ilosc na danej pozycji
		 */
		public INumber getIloscZPozycji(int poz){
			// Returns the summed quantity of all entries for that position, or zero when the set
			// does not use it.
			INumber suma = TNumbersFactory.ZERO;
			for(ProduktDoZestawu pz: pozycjeList) 
				for(PozycjaIlosc pi: pz.pozycje)
					if (pi.pozycja==poz)
						suma = suma.add(pi.quantity);
			
			return suma;
		}
		
	}
	
	//produkt w zestawie wraz z pozycjami, z ktorych zostal pobrany
	private static class ProduktDoZestawu {

		//jeden rodzaj towaru moze byc na kilku pozycjach, wiec ilosc jest przypisana do danej pozycji
		private ArrayList<PozycjaIlosc> pozycje = new ArrayList<>();
		private INumber wartosc = TNumbersFactory.ZERO;

		public ProduktDoZestawu(ArrayList<PozycjaIlosc> pozycje, INumber wartosc){
			this.pozycje = pozycje;
			this.wartosc = wartosc;
		}

	}
	
	//lista produktow z paragonu
	private static class ProduktList {
		private ArrayList<Produkt> prodList = new ArrayList<>();

		/**
		 * Positions of the same product, compared with compareUdr, are grouped under one Produkt.
		 * The priceBase argument is not stored.
		 */
		public void addProdukt(int pozycja, UdrIdentifier udrIdentifier, INumber cena, INumber priceBase, INumber ilosc) throws UdrException{
			Produkt prod = getProductById(udrIdentifier);
			// produktu nie ma w liscie
			if(prod == null){
				prod = new Produkt(udrIdentifier, priceBase);
				prodList.add(prod);
			}
			
			//dodaje cene pozycji do wyliczania sredniej ceny produktu
			prod.produktPozycjeList.add(new ProduktPozycjeIlosc(pozycja, ilosc, cena));
		}

		private Produkt getProductById(UdrIdentifier identifier) throws UdrException{
			for(Produkt p : prodList){
				if(p.productId.compareUdr(identifier) == 0)
					return p;
			}
			return null;
		}
		
		public int getLiczbaTowarow(){
			return prodList.size();
		}

		/**
		 * pobiera zestawy z produktow, w ktorych ten sam produkt moze wystapic w zestawie kilka razy
		 */
		public ArrayList<TZestaw> pobierzZestawyZPowtorzeniami(int iloscPozycjiNaZestaw){
			ArrayList<TZestaw> zestawyList = new ArrayList<>();   
			
			ArrayList<ProduktDoZestawu> buforZestawy = new ArrayList<>();        
			for(Produkt prod: prodList){
					//wybiera towar tyle razy, ile jest dostepny
					while (prod.getIloscDostepna().compareTo(TNumbersFactory.ONE)>=0){
						buforZestawy.add(prod.pobierzSztuk(TNumbersFactory.ONE)); //zawsze 1 sztuka
						
						if (buforZestawy.size()==iloscPozycjiNaZestaw){
							//komplet - kopiuje bufor do nowego zestawu
							ArrayList<ProduktDoZestawu> pozList = new ArrayList<>();
							for(ProduktDoZestawu b: buforZestawy){
								pozList.add(b);				
			                }
							zestawyList.add( new TZestaw(pozList) );
							buforZestawy.clear(); //czyszcze bufor, aby zapelniac go ponownie
						}
					}

			}
			
			return zestawyList;
		}
		

		/**
		 * pobiera zestawy, w ktorych kazdy produkt wystepuje tylko raz; resztki nie sa wykorzystywane w kolejnych zestawach
		 */
		public ArrayList<TZestaw> pobierzZestawyBezPowtorzen(int iloscPozycjiNaZestaw){
			ArrayList<TZestaw> zestawyList = new ArrayList<>();    
			
			while(true){
				// A fresh buffer each round lets the set keep the list without copying.
				ArrayList<ProduktDoZestawu> buforZestawy = new ArrayList<>();
				for(int i=0; i<prodList.size(); i++){
					ProduktDoZestawu pobierz;
					
					if ((pobierz=(prodList.get(i)).pobierzSztuk(TNumbersFactory.ONE))==null)
						continue;
					
					buforZestawy.add(pobierz); //zawsze 1 sztuka
					
					//czy mam juz komplet?
					if (buforZestawy.size()==iloscPozycjiNaZestaw)
						break;
				}
					
				//jest komplet? to budowany kolejny zestaw
				if (buforZestawy.size()==iloscPozycjiNaZestaw){
					zestawyList.add( new TZestaw(buforZestawy) );
				}
				else
					break;
			}
			
			return zestawyList;
		}

		public void sort() {
			
			//sortuje produkty w kolejnosci od najdrozszego
			Collections.sort(prodList,
					new Comparator<Produkt>(){
						public int compare(Produkt a, Produkt b) {
							// Reversed comparison orders products from the highest average price
							// down. Sets are then filled with the most expensive products first.
							return b.getSredniaCenaPozycji().compareTo(a.getSredniaCenaPozycji());
						}
					});

			//sortuje poszczegolne pozycje w produktach
			for(Produkt prod: prodList)
				prod.sort();
		}

	}

	
	//-------------------------------------------------------------------------
	
	//wlasciwa funkcja liczaca
	private static TLoyaltyRuleCalculated calculateRule(IWebLoyaltyDiscountRule ruleDescription,
			IPCLProductCheck pclProductCheck, ILoyaltyDiscountSetter IDiscountSetter, TPCLPruductUsedController pclUsedController) throws ELoyaltyException, UdrException {
		
		INumber iloscPotrzebna = ruleDescription.getNumber1();
		INumber wartoscPotrzebna = ruleDescription.getNumber3();
		//1 - zestawy z powtorzeniami produktow
		int symulacja = (ruleDescription.getInt1()==1)?1: 0;
		
		//zbieram wystepujace produkty
		ProduktList produktList = new ProduktList();
		
		//sprawdza czy pozycja moze byc uzyta przez regule, miedzy innymi czy nie byla uzyta w innej regule
		INumber audytSuma = TNumbersFactory.ZERO;

		//pobiera pozycje
		for(int poz = 0; poz < IDiscountSetter.getItemsCount(); poz++){
			
			//pomija pozycje bez dostepnej ilosci, storno oraz pozycje bez ceny otwartej ani rabatu tylko z karty
			if (pclUsedController.isMoreThanZero(poz)==false) continue;
			if (IDiscountSetter.isItemStorno(poz)) continue;
			if (IDiscountSetter.isItemPriceOpenOrOnlyDiscountFromCard(poz)==false) continue;
			
			boolean czyStorno = IDiscountSetter.isItemStorno(poz);
			boolean jestCenaOtwartaAlboTylkoRabatZKarty = IDiscountSetter.isItemPriceOpenOrOnlyDiscountFromCard(poz);
			
			UdrIdentifier productCode = IDiscountSetter.getItemProductCode(poz);
			UdrIdentifier productGroupId = IDiscountSetter.getItemProductGroup(poz).getId();
			
			if (pclProductCheck.check(czyStorno, productCode, IDiscountSetter.getItemBarcode(poz), productGroupId, jestCenaOtwartaAlboTylkoRabatZKarty)){
				INumber itemAmount = IDiscountSetter.getItemBaseValue(poz);
	
				//dodaje uzywane produkty
				produktList.addProdukt(poz, productCode, IDiscountSetter.getPrice(poz), IDiscountSetter.getItemBasePrice(poz), IDiscountSetter.getItemQuantity(poz));
				// The value condition sums the base values of every matching position, not only
				// those that end up in sets.
				audytSuma = audytSuma.add(itemAmount);
			}
			
		}
		 
		//sprawdza czy warunek wartosciowy spelniony
		if (audytSuma.compareTo(wartoscPotrzebna)<=0)
			return new TLoyaltyRuleCalculated(); //nie jest nagrodzony, wartosc za mala
			
		//ilosc ma to sprawdzac poprzez przejrzenie produktow, nie pozycji...
		if (symulacja==0){
			// Without repetitions every set needs distinct products, so fewer distinct products
			// than the set size can never fill one. In repetition mode this check is skipped.
			if(produktList.getLiczbaTowarow() < iloscPotrzebna.asInt())
				return new TLoyaltyRuleCalculated(); //nie ma wymaganej ilosci
		}
		
		//roznice pomiedzy rabatem wyliczonym a rzeczywiscie ustawionym
		ArrayList<TRoznicaWWartosciRabatu> listaRoznicWwartosciachRabatu = new ArrayList<>();
		
		//uzyte reguly
		ArrayList<IPCLRuleUsed> dodaneProcesy = new ArrayList<>();
		
		//sortowanie listy 
		produktList.sort();  
		
		 
		//tworze zestawy
		ArrayList<TZestaw> pobraneZestawy = new ArrayList<>();
		
		if (symulacja==1)
			//ten sam produkt moze wystapic w zestawie kilka razy
			pobraneZestawy = produktList.pobierzZestawyZPowtorzeniami(iloscPotrzebna.asInt());
		else
			//kazdy produkt wystepuje w zestawie tylko raz
			pobraneZestawy = produktList.pobierzZestawyBezPowtorzen(iloscPotrzebna.asInt());

		// No complete set means no reward, even when the value condition held.
		if (pobraneZestawy.size()==0)
			return new TLoyaltyRuleCalculated();

		// A missing discount text becomes an empty string.
		String rabatText = (ruleDescription.getTextDiscount()!=null)?ruleDescription.getTextDiscount():""; 

		//-------------------------------------------------------------------------
		//[1] - zestawy dzielace pozycje z innymi zestawami, [0] - pozostale
		@SuppressWarnings("unchecked")
		ArrayList<TZestaw> zestawySelectFrom[] = new ArrayList[2];
		for(int i=0; i<zestawySelectFrom.length; i++)
			zestawySelectFrom[i] = new ArrayList<TZestaw>();
		
		//pozycje, ktore ulegaja rabatowi
		HashSet<Integer> pozycjeRabatowane = new HashSet<>();
		//dzieli zestawy na te, ktore dziela pozycje z innymi zestawami, i pozostale
		for(int i=0; i<pobraneZestawy.size(); i++){
			TZestaw zestaw1 = pobraneZestawy.get(i);
			HashSet<Integer> pozycjeZestawu1 = zestaw1.getNaKtoreDzialaPozycje(); //zestaw1 wykorzystuje tyle pozycji
			
			boolean dzialaNaInnejPozycji = false;
			for(int j=0; j<pobraneZestawy.size(); j++){
				
				//nie moge sprawdzac z samym soba...
				if (i==j) continue;

				TZestaw zestaw2 = pobraneZestawy.get(j); //sprawdza czy dziala na tych samych pozycjach
				dzialaNaInnejPozycji = zestaw2.sprawdzCzyZestawDzialaNaPozycje(pozycjeZestawu1);

				if (dzialaNaInnejPozycji) 
					break;
			}
			
			if (dzialaNaInnejPozycji)
				zestawySelectFrom[1].add(zestaw1);
			else 
				zestawySelectFrom[0].add(zestaw1);
			
		} //for
		
		//zestawy dzielace pozycje: wspolna kwota rabatu rozdzielana na wszystkie ich pozycje
		int rodzajZestawu = 1;
		{
			//kwota przeznaczona do rabatow na tych zestawach
			INumber obliczRozniceWRabatachKwotowychRabatyKwotyNieuzyte = TNumbersFactory.ZERO;
			
			for(TZestaw zestaw: zestawySelectFrom[rodzajZestawu]){
				INumber sumaWartosci= TNumbersFactory.ZERO;
				
				//wartosci
				for(ProduktDoZestawu pdz: zestaw.pozycjeList){
					//pozycje
					for(PozycjaIlosc pi: pdz.pozycje){
						//nie trzeba sprawdzac czy pozycja sie powtarza
						pozycjeRabatowane.add(pi.pozycja);
					}
					
					sumaWartosci = sumaWartosci.add(pdz.wartosc);
				}
				
				// This set's share of the pooled amount is its value above the required amount, so
				// the set is sold for that amount. For example a set worth 30.00 with 25.00
				// required gives 5.00. A set worth less than the required amount adds a negative
				// share and lowers the pool for the other sharing sets.
				INumber wartoscRabatu = sumaWartosci.subtract(wartoscPotrzebna);
				
				obliczRozniceWRabatachKwotowychRabatyKwotyNieuzyte = obliczRozniceWRabatachKwotowychRabatyKwotyNieuzyte.add(wartoscRabatu);
			}

			// The pooled amount is spread over the union of all positions of the sharing sets, not
			// set by set. Only afterwards is each position's result divided among its sets.
			if (obliczRozniceWRabatachKwotowychRabatyKwotyNieuzyte.isPositive()){
				//oblicza rabat proporcjonalny
				
				ArrayList<TPozycjaDoRabatuKwotowego> rabatyRzeznicaPozycjeDoRabatuLista = new ArrayList<>();
				for(int po: pozycjeRabatowane)
					rabatyRzeznicaPozycjeDoRabatuLista.add(new TPozycjaDoRabatuKwotowego(IDiscountSetter, pclUsedController.isMoreThanZero(po), po));
				
				ArrayList<TPositionDiscount> pozycjeRabatowaneList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(rabatyRzeznicaPozycjeDoRabatuLista, new  ArrayList<TPozycjaDoRabatuKwotowego>(), obliczRozniceWRabatachKwotowychRabatyKwotyNieuzyte,  IDiscountSetter.getValueDiscountPriceRoundupMethod(), true);

				//przypisuje co zostalo policzone
				INumber sumaRabatow = TNumbersFactory.ZERO;
				Map<Integer, TRuleRabatNaNajtansze.TLocRabatUstawiony> listaRabatowPoPozycjach = new HashMap<>();
				
				for(TPositionDiscount pr: pozycjeRabatowaneList){
					//setter ustawia
					INumber priceAfterDiscount = IDiscountSetter.getPrice(pr.getIndex()).round(2);
					INumber priceBaseAfterDiscount = IDiscountSetter.getItemBasePrice(pr.getIndex()).round(2);
					INumber quantity = IDiscountSetter.getItemQuantity(pr.getIndex()).round(4);
					
					IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, pr.getValueDiscount());
		    		TPCLDiscount rule = TPCLDiscountFactory.createItemRule(ruleDescription.getRuleId(), pr.getValueDiscount(), discount, rabatText, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_ZestawZaKwote);
		    		IDiscountSetter.addDiscount(pr.getIndex(), rule, true, false, true);
		    		//blokuje dla kolejnych regul
		    		pclUsedController.setAvailableQuantity(pr.getIndex(), TNumbersFactory.ZERO);

		    		//-----------
		    		//a teraz zapisuje co zostalo uzyte
		    		INumber wartoscRabatuOczekiwalna = pr.getValueDiscount().multiply(quantity).round(2);
		    		//rabat rzeczywiscie ustawiony na pozycji
					INumber wartoscRabatuUstawione = TPCLoyaltyRuleTools.calculateRealDiscountedValue(IDiscountSetter,
																										pr.getIndex(),
																										pr.getQuantity(),
																										priceAfterDiscount,
																										priceBaseAfterDiscount);
		    		
		    		listaRabatowPoPozycjach.put(pr.getIndex(), new TRuleRabatNaNajtansze.TLocRabatUstawiony(wartoscRabatuUstawione, wartoscRabatuOczekiwalna, TNumbersFactory.ZERO));

					sumaRabatow = sumaRabatow.add(wartoscRabatuUstawione);
				}
								
				//teraz to roznice w rabatach
				TRoznicaWWartosciRabatu roznica = TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(IDiscountSetter.isSplitItemsByDiscountValue(), 
																												sumaRabatow,
																												obliczRozniceWRabatachKwotowychRabatyKwotyNieuzyte,
																												rabatyRzeznicaPozycjeDoRabatuLista);
				
				if (roznica!=null)
					listaRoznicWwartosciachRabatu.add(roznica);
				
				//mapa: pozycja -> zestawy, ktore na nia dzialaja
				Map<Integer, ArrayList<TZestaw>> mapaRegulNa = new HashMap<>();
				for(TZestaw zestaw: zestawySelectFrom[rodzajZestawu]){
					for(Integer poz: zestaw.getNaKtoreDzialaPozycje()){
						ArrayList<TZestaw> listaRegulaWRegule = new ArrayList<>();
						
						if (mapaRegulNa.get(poz)!=null)
							listaRegulaWRegule = mapaRegulNa.get(poz);
						
						listaRegulaWRegule.add(zestaw);
						mapaRegulNa.put(poz, listaRegulaWRegule);
					}
				}
				
				//a teraz zapisuje co zostalo uzyte
				for(Map.Entry<Integer, TRuleRabatNaNajtansze.TLocRabatUstawiony> rr: listaRabatowPoPozycjach.entrySet()){
					Integer poz = rr.getKey();
					TRuleRabatNaNajtansze.TLocRabatUstawiony rabat = rr.getValue();
					
					//zestawy dla danej pozycji
					ArrayList<TZestaw> zestawDlaPozycji = mapaRegulNa.get(poz);
					//rabat pozycji dzielony rowno pomiedzy zestawy, ktore na nia dzialaja
					INumber rabatPoPodzieleniu = rabat.getDiscountValue().divide(TNumbersFactory.createNumber(zestawDlaPozycji.size()), 2, INumber.ROUNDING_MODE.DOWN);
					INumber sumaRabatow2 = TNumbersFactory.ZERO;
					//to samo dla oczekiwanego rabatu
					INumber wartoscRabatuUstawione_pomocnicza = rabat.getDiscountExpected().divide(TNumbersFactory.createNumber(zestawDlaPozycji.size()), 2, INumber.ROUNDING_MODE.DOWN);
					INumber sumaRabatow2_pomocnicza = TNumbersFactory.ZERO;
					
					for(int z=0; z<zestawDlaPozycji.size(); z++){
						TZestaw zestaw = zestawDlaPozycji.get(z);
						
						INumber dlaKogoRoznice = TNumbersFactory.ZERO;
						
						INumber dobraWartoscRabatu = TNumbersFactory.ZERO;
						INumber dobraWartoscRabatUstawione_pomocnicza = TNumbersFactory.ZERO;
						
						if (z<zestawDlaPozycji.size()-1){
							dobraWartoscRabatu = rabatPoPodzieleniu;
							dobraWartoscRabatUstawione_pomocnicza = wartoscRabatuUstawione_pomocnicza;
						}
						else{
							//ostatni zestaw dostaje reszte po podziale
							dobraWartoscRabatu = (rabat.getDiscountValue().subtract(sumaRabatow2));
							
							INumber roznica_pomocnicza = (rabat.getDiscountExpected().subtract(sumaRabatow2_pomocnicza));
							dobraWartoscRabatUstawione_pomocnicza = roznica_pomocnicza;
						}
						
						sumaRabatow2 = sumaRabatow2.add(dobraWartoscRabatu);
						sumaRabatow2_pomocnicza = sumaRabatow2_pomocnicza.add(dobraWartoscRabatUstawione_pomocnicza);
						
						UUID posUuid = IDiscountSetter.getItemUUID(poz);

						// Each used position is recorded twice per set: once as a trigger with no
						// discount and once with its share of the value discount. The difference
						// owner is always zero here.
						zestaw.addPclRabatyList(TWebLoyaltyFactory.createPCLRuleUsedItem(poz, posUuid, TPCLRuleUsedItem.TPCLRuleUsedItemMode.TRIGGER, IDiscount.DiscountType.NONE, TNumbersFactory.ZERO, TNumbersFactory.ZERO, zestaw.getIloscZPozycji(poz), dlaKogoRoznice));
						zestaw.addPclRabatyList(TWebLoyaltyFactory.createPCLRuleUsedItem(poz, posUuid, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.VALUE, dobraWartoscRabatu, dobraWartoscRabatUstawione_pomocnicza, zestaw.getIloscZPozycji(poz), dlaKogoRoznice));
					}
				}

				
				//robie listy
				for(TZestaw zest: zestawySelectFrom[rodzajZestawu]){
					INumber sumaRabatuWartosc = TNumbersFactory.ZERO;
					INumber sumaRabatuWartosc_pomocnicza = TNumbersFactory.ZERO;
					
					for(TPCLRuleUsedItem pclrui: zest.pclRabatyList){
						sumaRabatuWartosc = sumaRabatuWartosc.add(pclrui.getDiscountValue());
						sumaRabatuWartosc_pomocnicza = sumaRabatuWartosc_pomocnicza.add(pclrui.getDiscountExpected());
					}

					//laczy je w calosc dla kazdego zestawu osobno
					 dodaneProcesy.add(
							 TWebLoyaltyFactory.createRuleDescDiscount(
									 	ruleDescription,
										sumaRabatuWartosc,
										sumaRabatuWartosc_pomocnicza,
										null,
										TNumbersFactory.ZERO,
										IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_ZestawZaKwote,
										zest.getPclRabatyList(), 
										1));
				}

			} //if(obliczRozniceWRabatachKwotowychRabatyKwotyNieuzyte.isPositive()) 

		}//zapis

		//---------------------------------------------------------------------
		//teraz zestawy, ktore nie dziela pozycji z innymi - kazdy liczony osobno
		for(TZestaw zestaw: zestawySelectFrom[rodzajZestawu==0?1:0]){
			INumber sumaWartosci = TNumbersFactory.ZERO;
			Set<Integer> pozycje = new HashSet<>();
			
			//wartosci
			for(ProduktDoZestawu pdz: zestaw.pozycjeList){
				//pozycje
				for(PozycjaIlosc pi: pdz.pozycje){
					pozycje.add(pi.pozycja); //dodaje to na co ma zadzialac
				}
				
				sumaWartosci = sumaWartosci.add(pdz.wartosc);
			}
			
			INumber wartoscRabatu = sumaWartosci.subtract(wartoscPotrzebna);
			
			// A set whose value does not exceed the required amount gets no discount and is not
			// recorded at all.
			if (wartoscRabatu.isPositive()==false) continue;
		
			//rozdziela ten rabat na pozycje
			ArrayList<TPozycjaDoRabatuKwotowego> rabatyRzeznicaPozycjeDoRabatuLista = new ArrayList<>();
			for(Integer po: pozycje)
				rabatyRzeznicaPozycjeDoRabatuLista.add(new TPozycjaDoRabatuKwotowego(IDiscountSetter, pclUsedController.isMoreThanZero(po), po));
			
			ArrayList<TPositionDiscount> pozycjeRabatowaneList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(rabatyRzeznicaPozycjeDoRabatuLista, new  ArrayList<TPozycjaDoRabatuKwotowego>(), wartoscRabatu,  IDiscountSetter.getValueDiscountPriceRoundupMethod(), true);

			//przypisuje co zostalo policzone
			INumber sumaRabatow = TNumbersFactory.ZERO;
			Map<Integer, TRuleRabatNaNajtansze.TLocRabatUstawiony> listaRabatowPoPozycjach = new HashMap<>();
			
			for(TPositionDiscount pr: pozycjeRabatowaneList){
				//setter ustawia
				INumber priceAfterDiscount = IDiscountSetter.getPrice(pr.getIndex()).round(2);
				INumber priceBaseAfterDiscount = IDiscountSetter.getItemBasePrice(pr.getIndex()).round(2);
				INumber quantity = IDiscountSetter.getItemQuantity(pr.getIndex()).round(4);
				
				IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, pr.getValueDiscount());
	    		TPCLDiscount rule = TPCLDiscountFactory.createItemRule(ruleDescription.getRuleId(), pr.getValueDiscount(), discount, rabatText, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_ZestawZaKwote);
	    		IDiscountSetter.addDiscount(pr.getIndex(), rule, true, false, true);
	    		//blokuje dla kolejnych regul
	    		pclUsedController.setAvailableQuantity(pr.getIndex(), TNumbersFactory.ZERO);

	    		//-----------
	    		//a teraz zapisuje co zostalo uzyte
	    		INumber wartoscRabatuOczekiwane = pr.getValueDiscount().multiply(quantity).round(2);
	    		//rabat rzeczywiscie ustawiony na pozycji
				INumber wartoscRabatuUstawione = TPCLoyaltyRuleTools.calculateRealDiscountedValue(IDiscountSetter,
																									pr.getIndex(),
																									pr.getQuantity(),
																									priceAfterDiscount,
																									priceBaseAfterDiscount);
				listaRabatowPoPozycjach.put(pr.getIndex(), new TRuleRabatNaNajtansze.TLocRabatUstawiony(wartoscRabatuUstawione, wartoscRabatuOczekiwane, TNumbersFactory.ZERO));

				sumaRabatow = sumaRabatow.add(wartoscRabatuUstawione);
			}
			
			//teraz to roznice w rabatach
			TRoznicaWWartosciRabatu roznica = TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(
																											IDiscountSetter.isSplitItemsByDiscountValue(),
																											sumaRabatow,
																											wartoscRabatu,
																											rabatyRzeznicaPozycjeDoRabatuLista);
			
			if (roznica!=null)
				listaRoznicWwartosciachRabatu.add(roznica);
			
			//zapisuje uzyte pozycje zestawu
			Set<Integer> zapisanePozycje = new HashSet<>();
			for(ProduktDoZestawu pdz: zestaw.pozycjeList){
				for(PozycjaIlosc pi: pdz.pozycje){
					if (zapisanePozycje.add(pi.pozycja)==false)
						continue;
					TRuleRabatNaNajtansze.TLocRabatUstawiony rabatUstawiony = listaRabatowPoPozycjach.get(pi.pozycja);
					UUID posUuid = IDiscountSetter.getItemUUID(pi.pozycja);
					zestaw.addPclRabatyList(TWebLoyaltyFactory.createPCLRuleUsedItem(pi.pozycja, posUuid, TPCLRuleUsedItem.TPCLRuleUsedItemMode.TRIGGER, IDiscount.DiscountType.NONE, TNumbersFactory.ZERO, TNumbersFactory.ZERO, zestaw.getIloscZPozycji(pi.pozycja), TNumbersFactory.ZERO));
					zestaw.addPclRabatyList(TWebLoyaltyFactory.createPCLRuleUsedItem(pi.pozycja, posUuid, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.VALUE, rabatUstawiony.getDiscountValue(), rabatUstawiony.getDiscountExpected(), zestaw.getIloscZPozycji(pi.pozycja), TNumbersFactory.ZERO));
				}
			}
				
			// Each separate set becomes its own rule entry with the applied and the expected
			// discount total.
			dodaneProcesy.add(TWebLoyaltyFactory.createRuleDescDiscount(ruleDescription,
												sumaRabatow,
												wartoscRabatu,
												null, 
												TNumbersFactory.ZERO,
												IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_ZestawZaKwote,
												zestaw.getPclRabatyList(),
												1));
		}
		
		if(dodaneProcesy.size() > 0) return new TLoyaltyRuleCalculated(dodaneProcesy, false);
		else return new TLoyaltyRuleCalculated();
	}
	
};
