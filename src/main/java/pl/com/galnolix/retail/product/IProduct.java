package pl.com.galnolix.retail.product;

import pl.com.galnolix.retail.category.ICategoryValue;
import pl.com.galnolix.retail.unitname.IUnitName;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interface obiektu produktu.
 *
 */
public interface IProduct {

	/**
	 * Typy produktów
	 */
	public enum ProductType {
		/**
		 * Declaration order fixes ordinal() and compareTo(). A new constant belongs at the end,
		 * because reordering changes the ordinal of every later constant and the meaning of any
		 * value kept by ordinal. This is the value returned by getProductType and accepted by
		 * setProductType.
		 */
		ARTICLE,							// Towar
		/**
		 * A package is a product in its own right: getPackage returns an IProduct, and the package
		 * is also listed in the product dictionary.
		 */
		PACKAGE,							// Opakowanie  
		SERVICE,							// Usługa
		PREPAID,						// Płatność z góry
		/**
		 * The product type and the isFuel flag are set through separate methods, setProductType
		 * and setIsFuel. Nothing in this interface makes one follow the other, so changing one
		 * does not update the other here.
		 */
		FUEL,								// Paliwo
		VIGNETTE,						// Winieta
		GASTROSET														
	}
	/**
	 * Regulaminy modyfikacji ceny
	 */
	public enum PriceModify {
		/**
		 * Declaration order fixes ordinal() and compareTo(), so new rules go at the end. This is
		 * the value returned by getPriceModifyLevel and accepted by setPriceModifyLevel. It says
		 * whether the sale price may be changed according to the price list.
		 */
		ALWAYS,					// Zawsze 
		NEVER,					// Nigdy   
		DISCOUNT_CARD_ONLY	// Tylko z kartą rabatową
	}
	
	/**
	 * Zwraca identyfikator produktu.
	 * @return - identyfikator produktu.
	 */
	public UdrIdentifier getId();
	/**
	 * Zapamiętywanie identyfikatora produktu.
	 * @param id - nowa wartość identyfikatora produktu.
	 */
	public void setId(UdrIdentifier id);
	/**
	 * Otrzymywanie nazwy towaru.
	 * @return - nazwa towaru.
	 */
	public String getName();
	/**
	 * Zapamiętywanie nazwy towaru.
	 * @param name - nowa wartość nazwy towaru.
	 */
	public void setName(String name);
	/**
	 * Otrzymywanie nazwy skróconej towaru.
	 * Jest zastępowana obsłudze klawiatury numerycznej, na panelach lub w kasie
	 * @return - nazwa skrócona towaru.
	 */
	public String getAbbrevName();
	/**
	 * Zapamiętywanie nazwy skróconej towaru.
	 * Jest zastępowana obsłudze klawiatury numerycznej, na panelach lub w kasie
	 * @param abbrevName - nowa wartość nazwy skróconej towaru.
	 */
	public void setAbbrevName(String abbrevName);
	/**
	 * Otrzymywanie indeksu towaru - zależy od ustawień w Towar:Konfiguracja
	 * @return - indeks dla towaru. 
	 */	
	public String getIndeks();
	/**
	 * Zapamiętywanie indeksu towaru - zależy od ustawień w Towar:Konfiguracja
	 * @param index - nowa wartość indeksu dla towaru.
	 */		
	public void setIndeks(String index);
	/**
	 * Otrzymywanie symbolu PKWIU.
	 * @return - symbol PKWIU.
	 */	
	public String getPkwiu();
	/**
	 * Zapamiętywanie symbolu PKWIU.
	 * @param pkwiu - nowa wartość symbolu PKWIU.
	 */	
	public void setPkwiu(String pkwiu);
	/**
	 * Otrzymywanie identyfikatora towaru w źródle zewnętrznym.
	 * @return - identyfikator towaru w źródle zewnętrznym.
	 */
	public String getExternalId();
	/**
	 * Zapamiętywanie identyfikatora towaru w źródle zewnętrznym.
	 * @param externalId - nowa wartość identyfikatora towaru w źródle zewnętrznym.
	 */
	public void setExternalId(String externalId);
	/**
	 * Otrzymywanie działu towaru.
	 * @return - dział towaru.
	 */	
	public IProductGroup getGroup();
	/**
	 * Zapamiętywanie działu towaru.
	 * @param group - nowa wartość grupy towaru.
	 */		
	public void setGroup(IProductGroup group);
	/**
	 * Otrzymywanie stawki Vat towaru.
	 * @return - stawka Vat towaru.
	 */	
	public IVatRate getVatRate();
	/**
	 * Zapamiętywanie stawki Vat towaru.
	 * @param vatrate - nowa wartość stawki Vat towaru.
	 */	
	public void setVatRate(IVatRate vatrate);
	/**
	 * Otrzymywanie jednostki miary towaru.
	 * @return - jednostka miary towaru.
	 */		
	public IUnitName getUnitName();
	/**
	 * Zapamiętywanie jednostki miary towaru.
	 * @param unitname - nowa wartość jednostki miary towaru.
	 */			
	public void setUnitName(IUnitName unitname);
	/**
	 * Otrzymywanie ceny 1 towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @return - cena 1 towaru.
	 */			
	public INumber getPrice1(boolean pricewithvat);
	/**
	 * Zapamiętywanie ceny 1 towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @param value - nowa wartość ceny 1 towaru, oraz informacji o cenie z podatkiem albo bez podatku.
	 */
	public void setPrice1(INumber value,boolean pricewithvat);
	/**
	 * Otrzymywanie ceny 2 towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku. <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @return - cena 2 towaru.
	 */	
	public INumber getPrice2(boolean pricewithvat);
	/**
	 * Zapamiętywanie ceny 2 towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @param value - nowa wartość ceny 2 towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 */	
	public void setPrice2(INumber value,boolean pricewithvat);
	/**
	 * Otrzymywanie ceny 3 towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @return - cena 3 towaru.
	 */	
	public INumber getPrice3(boolean pricewithvat);
	/**
	 * Zapamiętywanie ceny 3 towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @param value - nowa wartość ceny 3 towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 */		
	public void setPrice3(INumber value,boolean pricewithvat);
	/**
	 * Otrzymywanie ceny 4 towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @return - cena 4 towaru.
	 */		
	public INumber getPrice4(boolean pricewithvat);
	/**
	 * Zapamiętywanie ceny 4 towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @param value - nowa wartość ceny 4 towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 */		
	public void setPrice4(INumber value,boolean pricewithvat);
	/**
	 * Otrzymywanie ceny minimalnej towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @return - cena minimalna towaru.
	 */			
	public INumber getPriceMin(boolean pricewithvat);
	/**
	 * Zapamiętywanie ceny minimalnej towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @param value - nowa wartość ceny minimalnej towaru, oraz iformacji o cenie z podatkiem albo bez podatku.
	 */		
	public void setPriceMin(INumber value,boolean pricewithvat);
	/**
	 * Otrzymywanie ilości towarów będących w opakowaniu.
	 * @return - ilość towarów będących w opakowaniu.
	 */		
	public INumber getPriceForUnitCoeff();
	/**
	 * Zapamiętywanie ilości towarów będących w opakowaniu.
	 * @param value - nowa ilość towarów będących w opakowaniu.
	 */			
	public void setPriceForUnitCoeff(INumber value);
	/**
	 * Otrzymywanie ceny zakupu.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @return - cena ceny zakupu.
	 */		
	public INumber getDefaultPurchasePrice(boolean pricewithvat);
	/**
	 * Zapamiętywanie ceny zakupu.
	 * @param pricewithvat - informacja o cenie z podatkiem albo bez podatku <br/>
	 * true - cena z podatkiem<br/>
	 * false cena bez podatku 
	 * @param value - nowa wartosc ceny zakupu.
	 */	
	public void setDefaultPurchasePrice(INumber value,boolean pricewithvat);
	/**
	 * Otrzymywanie kodu domyślnego.
	 * @return - kod domyślny towaru. W przypadku braku produktu na liście domyśnych rzuca wyjątek ProductPropertyNotFoundException.
	 * @throws ProductPropertyNotFoundException - rzuca wyjątek ProductPropertyNotFoundException, gdy nie ma produktu na liście domyślnych.
	 */	
	public IBarcode getDefaultBarcode() throws ProductPropertyNotFoundException;
	/**
	 * Zapamiętywanie kodu domyślnego. Wartość zostaje dodana do listy odpowiedzialnej za przechowywanie kodów kreskowych.
	 * Jeżeli kod domyślny nie został wcześniej dodany to zostaje automatycznie dodany.
	 * @param barcode - kod domyślny 
	 */		
	public void setAsDefaultBarcode(IBarcode barcode);
	/**
	 * Otrzymywanie ilości towarów w handlu detalicznym. Używane podczas inkrementacji/dekrementacj ilości
	 * @return ilość towarów w handlu detalicznym.
	 */		
	public INumber getPackageWeight();
	/**
	 * Zapamiętanie ilości towarów w handlu detalicznym. Używane podczas inkrementacji/dekrementacj ilości.
	 * @param value - ilość towarów w handlu detalicznym.
	 */			
	public void setPackageWeight(INumber value);
	/**
	 * Otrzymywanie informację, czy towar ma przypisany koszyk.
	 * @return - True, jeżeli towar ma przypisany koszyk, poza tym False.
	 */		
	public boolean isPackageDefined();
	/**
	 * Zapamiętywanie informacji, czy towar ma zezwolenie na zakup bez kwoty i ilości.
	 * @param asWEezwolenie - True, jeżeli towar ma zezwolenie na zakup bez kwoty i ilości, poza tym False.
	 */		
	public void setExisable(boolean asWEezwolenie);
	/**
	 * Otrzymywanie informację, czy towar ma zezwolenie na zakup bez kwoty i ilości.
	 * @return - True, jeżeli towar ma zezwolenie na zakup bez kwoty i ilości, poza tym False.
	 */		
	public boolean isExisable();
	/**
	 * Otrzymywanie informację, czy cena sprzedaży towaru ma być modyfikowana zgodnie z cennikiem.
	 * @return - The price modify enum.
	 */		
	public PriceModify getPriceModifyLevel();
	/**
	 * Zapamiętywanie informację, czy cena sprzedaży towaru ma być modyfikowana zgodnie z cennikiem.
	 * @param value - The price modify enum.
	 */	
	public void setPriceModifyLevel(PriceModify value);
	/**
	 * Otrzymywanie informację, czy towar można sprzedawać cenowo bez ceny.
	 * @return - True, jeżeli towar można sprzedawać cenowo bez ceny, poza tym False.
	 */		
	public boolean isWeightRequired();
	/**
	 * Zapamiętywanie informację, czy towar można sprzedawać cenowo bez ceny.
	 * @param asWCena - True, jeżeli bez ceny, poza tym False.
	 */		
	public void setWeightRequired(boolean asWCena);
	/**
	 * Otrzymywanie informację, czy towar można sprzedawać cenowo bez ilości.
	 * @return - True, jeżeli towar można sprzedawać cenowo bez ilości, poza tym False.
	 */		
	public boolean isQuantityRequired();
	/**
	 * Otrzymywanie informację, czy towar można sprzedawać cenowo bez ilości.
	 * @param asWIlosc - True, jeżeli towar można sprzedawać cenowo bez ilości, poza tym False.
	 */			
	public void setQuantityRequired(boolean asWIlosc);
	/**
	 * Otrzymywanie informacji, czy przy sprzedaży towaru wymagane jest podanie numeru seryjnego.
	 * @return - True, jeżeli numer seryjny jest wymagany, poza tym False.
	 */
	public boolean isSerialNumberRequired();
	/**
	 * Otrzymywanie informacji, czy towar jest aktywny.
	 * @return - True, jeżeli towar jest aktywny, poza tym False.
	 */
	public boolean isActive();
	/**
	 * Zapamiętywanie informacji, czy towar jest aktywny.
	 * @param active - True, jeżeli towar jest aktywny, poza tym False.
	 */
	public void setActive(boolean active);
	/**
	 * Otrzymywanie informację, czy towar jest towarem fiskalnym czy niefiskalnym.
	 * Definiuje czy towar ma być drukowany raz razem z rachunkiem, czy z osobnej transakcji. Wykorzystywane
	 * w panelu dotykowym - parametr Tworzenie osobnych paragonów dla towarów/usług fiskalnych
	 * @return - True, jeżeli towar jest towarem fiskalnym, poza tym False.
	 */			
	public boolean isAdditionalFiscalPrinter();
	/**
	 * Zapamiętywanie informacji, czy towar jest towarem fiskalnym czy niefiskalnym.
	 * Definiuje czy towar ma być drukowany raz razem z rachunkiem, czy z osobnej transakcji. Wykorzystywane
	 * w panelu dotykowym - parametr Tworzenie osobnych paragonów dla towarów/usług fiskalnych
	 * @param asPole - true towar jest towarem fiskalnym, poza tym false
	 */			
	public void setAdditionalFiscalPrinter(boolean asPole);
	/**
	 * Otrzymywanie informację o towarze: czy jest/nie jest paliwem.
	 * Wykorzystywana przy wydawaniu dokumentów FA KAStAR.
	 * @see #setIsFuel(boolean)
	 * @return - True, jeżeli towar jest paliwem, poza tym False.
	 */			
	public boolean isFuel();
	/**
	 * Zapamiętywanie informacji o towarze: czy jest/nie jest paliwem.
	 * Wykorzystywana przy wydawaniu dokumentów FA dla KAStAR.
	 * @param c26len - True, jeżeli towar jest paliwem, poza tym False.
	 */
	public void setIsFuel(boolean c26len);
	/**
	 * Otrzymywanie informacji, czy definicja towaru pochodzi
	 * z lokalnej bazy towarów, czy ze wspólnej.
	 * @return - True, jeżeli definicja towaru pochodzi z
	 * lokalnej bazy towarów, poza tym False.
	 * @see #setIsLocalProduct(boolean)
	 */
	public boolean isLocalProduct();
	/**
	 * Zapamiętywanie informacji, czy definicja towaru pochodzi z lokalnej bazy
	 * towarów, czy ze wspólnej.
	 * @param isLocal - True, jeżeli definicja towaru pochodzi z lokalnej bazy
	 * towarów, poza tym false.
	 */
	void setIsLocalProduct(boolean isLocal);
	/**
	 * Otrzymywanie dodatkowego rabatu towaru.
	 * @return - dodatkowy rabat towaru.
	 */	
	public INumber getAdditionalDiscount();	
	/**
	 * Zapamiętywanie dodatkowego rabatu towaru.
	 * @param value - nowa wartość dodatkowego rabatu towaru.
	 */
	public void setAdditionalDiscount(INumber value);	
	/**
	 * Otrzymywanie numeru drukarki kuchennej na której ma zostać wydrukowane zamowienie na produkt.
	 * @return - numer drukarki kuchennej.
	 */
	public int getKitchenPrinterNumber();
	/**
	 * Zapamiętywanie numeru drukarki kuchennej na której ma zostać wydrukowane zamówienie na produkt.
	 * @param number - nowa wartość numeru drukarki kuchennej.
	 */	
	public void setKitchenPrinterNumber(int number);
	/**
	 * Otrzymywanie nr Id profilu ewidencji cen detalicznych (z LOTów, tylko w branżach Jubiler/Antyki)
	 * @return - nr Id profilu.
	 */
	public int getLotProfileId();
	
	/**
	 * Otrzymywanie opisu towaru.
	 * @param pricenum - numer opisu towaru. 
	 * pricenum ustawiony na 1 zwraca równoległy opis towaru wykorzystywany przy wystawianiu wydruków (wysyłki, listy wysyłki, ceny towarów,
	 * faktury) na cena1 towaru.
 	 * pricenum ustawiony na 2 zwraca równoległy opis towaru wykorzystywany przy wystawianiu wydruków (wysyłki, listy wysyłki, ceny towarów,
	 * faktury) na cena2 towaru.
	 * pricenum ustawiony na 3 zwraca równoległy opis towaru wykorzystywany przy wystawianiu wydruków (wysyłki, listy wysyłki, ceny towarów,
	 * faktury) na cena3 towaru.
	 * pricenum ustawiony na 4 zwraca równoległy opis towaru wykorzystywany przy wystawianiu wydruków (wysyłki, listy wysyłki, ceny towarów,
	 * faktury) na cena4 towaru.
	 * @return - równoległy opis towaru dla konkretnego pricenum.
	 */
	public String getDescription(int pricenum);
	/**
	 * Zapamiętywanie opisu towaru.
	 * @param pricenum - numer opisu towaru. 
	 * pricenum ustawiony na 1 zwraca równoległy opis towaru wykorzystywany przy wystawianiu wydruków (wysyłki, listy wysyłki, ceny towarów,
	 * faktury) na cena1 towaru.
 	 * pricenum ustawiony na 2 zwraca równoległy opis towaru wykorzystywany przy wystawianiu wydruków (wysyłki, listy wysyłki, ceny towarów,
	 * faktury) na cena2 towaru.
	 * pricenum ustawiony na 3 zwraca równoległy opis towaru wykorzystywany przy wystawianiu wydruków (wysyłki, listy wysyłki, ceny towarów,
	 * faktury) na cena3 towaru.
	 * pricenum ustawiony na 4 zwraca równoległy opis towaru wykorzystywany przy wystawianiu wydruków (wysyłki, listy wysyłki, ceny towarów,
	 * faktury) na cena4 towaru.
	 * @param value - nowa wartość równoległego opisu towaru dla konkretnego pricenum.
	 */
	public void setDescription(int pricenum, String value);
	/**
	 * Otrzymywanie informacji o dopuszczalnym wieku klineta - w latach. Zalecany w przypadku sprzedaży alkoholu.
	 * Pobierana wartość jest zależna od producenta defultowy, jeżeli !=0 to jest brany jako najwyższy priorytet 
	 * dla customerAge kategorii lub towaru. Jeżeli nie zwróci liczby różnej od zera dla kategorii towaru, to 
	 * wartość jest pobierana z ustawień sprzętu INT5
	 * @return - dopuszczalny wiek klineta - w latach. 
	 */
	public int getCustomerAge();
	/**
	 * Zapamiętywanie dopuszczalnego wieku klineta - w latach o ile producent nie zdefiniował w towarze takiego samego 
	 * parametru. 
	 * @param customerAge - dopuszczalny wiek klineta - w latach.
	 * @see #getCustomerAge
	 */
	public void setCustomerAge(int customerAge);
	
	/**
	 * Otrzymywanie ilości dostępnych kodów kreskowych
	 * @return - ilość dostępnych kodów kreskowych produktu.
	 */
	public int getBarcodeCount();
	/**
	 * Zapamiętywanie kodu kreskowego (object IBarcode) produktu.
	 * @param index - index kodu kreskowego w produkcie.
	 * @param value - nowa wartość kodu kreskowego.
	 */	
	public void setBarcode(int index,IBarcode value) throws ProductPropertyNotFoundException;
	/**
	 * Otrzymywanie kodu kreskowego (object IBarcode) produktu.
	 * @param index - index kodu kreskowego w produkcie.
	 * @return - kod kreskowy (object IBarcode) produktu.
	 */	
	public IBarcode getBarcode(int index) throws ProductPropertyNotFoundException;
	/**
	 * Usuwanie kodu kreskowego (object IBarcode) produktu.
	 * @param barcode - kod kreskowy do usunięcia.
	 */	
	public void removeBarcode(IBarcode barcode) throws ProductPropertyNotFoundException;
	/**
	 * Dodawanie kodu kreskowego (object IBarcode) produktu.
	 * @param barcode - kod kreskowy do dodania.
	 */
	public void addBarcode(IBarcode barcode, int multiplier, String barcodeName);
	
	/**
	 * Otrzymywanie deklaracji paczki z produktem.
	 * Opakowanie reprezentowane jest jako zwykły towar.
	 * Opakowanie jest towarem, który jest również widoczny w słowniku towarów.
	 * Czyli o opakowaniu zapisanym się do bazy wiadomo, że jest opakowaniem dla konkretnego towaru 
	 * 
	 * @return - deklaracja opakowania z produktem.
	 */	
	public IProduct getPackage() throws ProductPropertyNotFoundException;
	/**
	 * Zapamiętywanie deklaracji paczki z produktem.
	 * Opakowanie reprezentowane jest jako zwykły towar.
	 * Opakowanie jest towarem, który jest również widoczny w słowniku towarów.
	 * Czyli o opakowaniu zapisanym się do bazy wiadomo, że jest opakowaniem dla konkretnego towaru 
	 * 
	 * @param pack - nowa wartość deklaracji paczki z produktem.
	 */	
	public void setPackage(IProduct pack);
	
	/**
	 * Otrzymywanie informacji, czy towar posiada ikonę. Wykorzystywane w programach kasowych,
	 * pozwala na odróżnienie towarów, które nie posiadają ikon
	 * @return - True, jeżeli towar posiada ikonę, poza tym False.
	 */		
	public boolean isIcon();
	
	/**
	 * Zwraca liczbę klas towaru.
	 * 
	 * @return liczba klas towaru
	 */
	public int getCategoryValuesCount();
	
	/**
	 * Otrzymywanie klas towarów
	 * 
	 * @param index
	 * 
	 * @return Pobranie klasy towarów
	 * 
	 * @throws ProductPropertyNotFoundException
	 */
	public ICategoryValue getCategoryValue(int index) throws ProductPropertyNotFoundException; 
	
	/**
	 * Zapisuje klasę towaru
	 * 
	 * @param index
	 * @param value
	 * 
	 * @throws ProductPropertyNotFoundException
	 */
	public void setCategoryValue(int index, ICategoryValue value) throws ProductPropertyNotFoundException;

	/**
	 * Dodaje nową klasę towaru
	 * 
	 * @param weight
	 */
	public void addCategoryValue(ICategoryValue weight);
	
	/**
	* Usuwa klasę towaru na danym indeksie
	* 
	* @param index
	* 
	* @throws ProductPropertyNotFoundException
	*/
	public void removeCategoryValue(int index) throws ProductPropertyNotFoundException;
	
	/**
	 * Dodaje do struktury UDR parametry, które musi dostarczyć zapisywany obiekt.
	 * 
	 * @param udr - struktura, w która wpisywane są parametry zapisywane.
	 * @throws UdrException - błąd wygenerowany w strukturze UDR.
	 */
	public void setWriteResult(UdrStruct udr) throws UdrException;

	/**
	 * Returns the product's data as a UDR structure. setWriteResult is the separate path that adds
	 * only the parameters a product must supply when it is saved.
	 */
	public UdrStruct asUdr();

	/**
	 * Creates and returns a copy of this product. If editable is true, the copy can be edited;
	 * isReadOnly reports the result. This interface does not say whether barcodes, category values
	 * or the set editor are shared with the copy, so do not rely on either.
	 */
	public IProduct duplicate(boolean editable);

	/**
	 * Zwraca czy towar jest usunięty
	 * 
	 * @return True, jeżeli towar jest oznaczony jako usunięty.
	 */
	public boolean isDeleted();

	/**
	 * Sprawdza, czy dane produktu są danymi tylko do odczytu.
	 * 
	 * @return True, jeżeli dane produktu są danymi tylko do odczytu.
	 */
	public boolean isReadOnly();
	
	/**
	 * Zwraca tablicę opisów producenta z zakładki gastro.
	 * 
	 * @return Tablica opisów
	 */
	public String[] getGastroComments();
	
	/**
	 * Zapisuje tablicę opisów producenta z zakładki gastro.
	 * 
	 * @param gastroComments Tablica opisów
	 */
	public void setGastroComments(String[] gastroComments);
	
	/**
	 * Zwraca poziom cenowy według kodu kreskowego
	 * 
	 * @param barcode wartość kodu kreskowego 
	 * @return Poziom cenowy według kodu kreskowego
	 * @throws ProductPropertyNotFoundException
	 */
	public int getBarcodePriceLevel(String barcode) throws ProductPropertyNotFoundException;
	
	/**
	 * Zwraca nazwe produktu według kodu kreskowego
	 * 
	 * @param barcode wartość kodu kreskowego 
	 * @return Nazwa produktu według kodu kreskowego
	 * @throws ProductPropertyNotFoundException 
	 */	
	public String getBarcodeProductName(String barcode) throws ProductPropertyNotFoundException;
	
	/**
	 * Zwraca mnożnik według kodu kreskowego
	 * 
	 * @param barcode wartość kodu kreskowego 
	 * @return Mnożnik według kodu kreskowego
	 */	
	public INumber getBarcodeMultiplier(String barcode) throws ProductPropertyNotFoundException;
	
	/**
	 * Ustawia poziom cenowy kodu kreskowego o danym indeksie
	 * 
	 * @param index indeks kodu kreskowego w produkcie
	 * @param priceLevel Poziom cenowy
	 */
	public void setBarcodePriceLevel(int index, int priceLevel) throws ProductPropertyNotFoundException;
	
	/**
	 * Ustawia nazwę produktu dla kodu kreskowego o danym indeksie
	 * 
	 * @param index indeks kodu kreskowego w produkcie
	 * @param productName nazwa produktu wg kodu kreskowego
	 */	
	public void setBarcodeProductName(int index, String productName) throws ProductPropertyNotFoundException;
	
	/**
	 * Ustawia mnożnik kodu kreskowego o danym indeksie
	 * 
	 * @param index indeks kodu kreskowego w produkcie
	 * @param multiplier mnożnik kodu kreskowego
	 */	
	public void setBarcodeMultiplier(int index, INumber multiplier) throws ProductPropertyNotFoundException;	
	
	/**
	 * @return Zwraca edytor produktu typu zestaw
	 */
	public IZestawEditor getZestawEditor();
	
	/**
	 * Ustawia wartość edytora produktu typu zestaw
	 * 
	 * @param wartosc edytor produktu typu zestaw
	 */
	public void setZestawEditor(IZestawEditor wartosc);

	/**
	 * Zwraca typ artykułu.
	 * @return - typ artykułu.
	 */
	public ProductType getProductType();
	
	/**
	 * Ustawia typ artykułu.
	 * @param productType - nowa wartość typu artykułu.
	 */
	public void setProductType(ProductType productType);
	
	/**
	 * Interfejs umożliwiający odczyt dodatkowych danych produktu
	 * (towarów, grup towarowych, stawek VAT, jednostek miary i klas).
	 */
	interface IProductAdditionalDS {
		/**
		 * Odczyt danych ze słownika towarów.
		 * @param id - identyfikator obiektu.
		 * @return - struktura UDR.
		 * @throws ProductInvalidParameterException - żądanie nieprawidłowego parametru słownika.
		 */
		public UdrStruct readProduct(UdrIdentifier id) throws ProductInvalidParameterException;
		/**
		 * Odczyt danych ze słownika towarów.
		 * @param code - kod kreskowy.
		 * @return - struktury UDR.
		 * @throws ProductInvalidParameterException - żądanie nieprawidłowego parametru słownika.
		 */
		public UdrStruct[] readProduct(String code) throws ProductInvalidParameterException;
		/**
		 * Odczyt danych ze słownika grup towarowych.
		 * @param id - identyfikator obiektu.
		 * @return - struktura UDR.
		 * @throws ProductInvalidParameterException - żądanie nieprawidłowego parametru słownika.
		 */
		public UdrStruct readProductGroup(UdrIdentifier id) throws ProductInvalidParameterException;
		/**
		 * Odczyt danych ze słownika vatrate.
		 * @param id - identyfikator obiektu.
		 * @return - struktura UDR.
		 * @throws ProductInvalidParameterException - żądanie nieprawidłowego parametru słownika.
		 */
		public UdrStruct readVatRate(UdrIdentifier id) throws ProductInvalidParameterException;
		/**
		 * Odczyt zerowej stawki VAT.
		 * @return - zerowa stawka VAT.
		 * @throws ProductInvalidParameterException - żądanie nieprawidłowego parametru słownika.
		 */
		public IVatRate readZeroVatRate() throws ProductInvalidParameterException;
		/**
		 * Odczyt danych ze słownika unit.
		 * @param id - identyfikator obiektu.
		 * @return - struktura UDR.
		 * @throws ProductInvalidParameterException - żądanie nieprawidłowego parametru słownika.
		 */
		public UdrStruct readUnitName(UdrIdentifier id) throws ProductInvalidParameterException;
		/**
		 * Odczyt danych ze słownika category.
		 * @param id - identyfikator obiektu.
		 * @return - struktura UDR.
		 * @throws ProductInvalidParameterException - żądanie nieprawidłowego parametru słownika.
		 */
		public UdrStruct readCategory(UdrIdentifier id) throws ProductInvalidParameterException;
	}
}
