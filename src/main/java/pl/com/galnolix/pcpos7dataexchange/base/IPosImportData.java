package pl.com.galnolix.pcpos7dataexchange.base;

import java.util.ArrayList;
import java.util.Iterator;

import pl.com.galnolix.android.dataexchange.EDataExchangeException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * Most data kinds are read as a pair: a check (IsNext or IsData), then a fetch (GetNext or
 * GetData) for as long as the check returns true. customerIsNext, productIsNext, imagesIsNext and
 * customerAccountIsNext can themselves throw, so the exception must be handled at the check too.
 */
public interface IPosImportData {
	public static enum ImportType {
		PRODUCT_LIST_EXCHANGE,
		PRODUCT_LIST_UPDATE,
		PRICE_UPDATE
	}

	/**
	 * Metoda informuje o wprowadzeniu wszystkich danych.
	 */
	void importCompleted();

	/**
	 * Metoda dostarcza instancję następnej stawki VAT.
	 * 
	 * @return instancja następnej stawki VAT.
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem vatRateGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następna stawka VAT.
	 * 
	 * @return true jeżeli jest następna stawka.
	 */
	boolean vatRateIsNext();

	/**
	 * Metoda dostarcza instancję następnej jednostki miary.
	 * 
	 * @return instancja następnej jednostki miary
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem unitNameGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następna jednostka miary.
	 * 
	 * @return true jeżeli jest następna jednostka miary
	 */
	boolean unitNameIsNext();

	/**
	 * Metoda dostarcza instancję następnej formy płatności.
	 * 
	 * @return instancja następnej formy płatności.
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem paymentFormGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następna forma płatności.
	 * 
	 * @return true jeżeli jest następna forma płatności
	 */
	boolean paymentFormIsNext();

	/**
	 * Metoda dostarcza instancję następnej grupy towaru.
	 * 
	 * @return instancja następnej grupy towaru
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem productGroupGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następna grupa towaru.
	 * 
	 * @return true jeżeli jest następna grupa towaru
	 */
	boolean productGroupIsNext();

	/**
	 * Metoda dostarcza instancję następnego operatora.
	 * 
	 * @return instancja następnego operatora.
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem operatorGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następny operator.
	 * 
	 * @return true jeżeli jest następny operator
	 */
	boolean operatorIsNext();

	/**
	 * Metoda dostarcza instancję następnego Customer Format Card.
	 * 
	 * @return {@link IPosDataImportItem} instancja obiektu CustomerCardFormat
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem customerCardFormatGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następna definicja Customer Format Card.
	 * 
	 * @return true jeżeli jest następny obiekt CustomerCardFormat
	 */
	boolean customerCardFormatIsNext();

	/**
	 * Metoda dostarcza instancję następnego klienta.
	 * 
	 * @return instancja następnego klienta.
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem customerGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następny klient.
	 * 
	 * @return true jeżeli jest następny klient
	 */
	boolean customerIsNext() throws EDataExchangeException;

	/**
	 * Metoda dostarcza instancję następnego produktu.
	 * 
	 * @return instancja następnego produktu.
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem productGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następny produkt.
	 * 
	 * @return true jeżeli jest następny produkt
	 */
	boolean productIsNext() throws EDataExchangeException;

	/**
	 * Metoda dostarcza instancję następnej waluty.
	 * 
	 * @return instancja następnej waluty.
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem currencyGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następna waluta.
	 * 
	 * @return true jeżeli jest następna waluta
	 */
	boolean currencyIsNext();

	/**
	 * Metoda dostarcza instancję następnego formatu kodu kreskowego.
	 * 
	 * @return instancja następnego formatu kodu kreskowego.
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem barcodeFormatGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następny format kodu kreskowego.
	 * 
	 * @return true jeżeli jest następny format kodu kreskowego
	 */
	boolean barcodeFormatIsNext();

	/**
	 * Metoda dostarcza dane sklepu.
	 * 
	 * @return obiekt ShopInfo
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	UdrStruct shopInfoGetData() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy są dane sklepu.
	 * 
	 * @return true jeżeli są dane sklepu
	 */
	boolean shopInfoIsData();

	/**
	 * Metoda dostarcza dane firmy.
	 * 
	 * @return obiekt CompanyInfo
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	UdrStruct companyInfoGetData() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy są dane firmy.
	 * 
	 * @return true jeżeli są dane firmy
	 */
	boolean companyInfoIsData();

	/**
	 * Metoda dostarcza dane kategorii.
	 * 
	 * @return tabela kategorii
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	UdrTable kategorieGetData() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy są dane kategorii.
	 * 
	 * @return true jeżeli są dane kategorii
	 */
	boolean kategorieIsData();
	
	/**
	 * Metoda dostarcza dane krajów.
	 * 
	 * @return lista krajów
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	UdrTable krajeGetData() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy są dane krajów
	 * 
	 * @return true jeżeli są dane krajów
	 */
	boolean krajeIsData();
	
	/**
	 * Metoda dostarcza dane województw.
	 * 
	 * @return lista województw
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	String[] wojewodztwaGetData() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy są dane województw
	 * 
	 * @return true jeżeli są dane województw
	 */
	boolean wojewodztwaIsData();
	
	/**
	 * Metoda dostarcza instancję następnego formatu numeru dokumentu.
	 * 
	 * @return {@link IPosDataImportItem} instancja obiektu
	 *         DocNumberFormat
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem docNumberFormatGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następna definicja formatu numeru
	 * dokumentu.
	 * 
	 * @return true jeżeli jest następny obiekt DocNumberFormat
	 */
	boolean docNumberFormatIsNext();

	/**
	 * Metoda dostarcza instancję następnego opisu dokumentu.
	 * 
	 * @return {@link IPosDataImportItem} instancja obiektu PosDocument
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem docDescriptionsGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następna definicja dokumentu.
	 * 
	 * @return true jeżeli jest następny obiekt PosDoc
	 */
	boolean docDescriptionsIsNext();

	/**
	 * Metoda dostarcza instancję następnego info punktu sprzedaży.
	 * 
	 * @return instancja następnego info punktu sprzedaży
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem posPrinterInfoGetData() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następne info punktu sprzedaży.
	 * 
	 * @return true jeżeli są dane info punktu sprzedaży
	 */
	boolean posPrinterInfoIsData();

	/**
	 * Metoda dostarcza obiekt konfiguracji systemu.
	 * 
	 * @return instancja obiektu konfiguracji systemu
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem configParamGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje obiekt konfiguracji systemu.
	 * 
	 * @return true jeżeli są dane info konfiguracji systemu
	 */
	boolean configParamIsNext();
	
	/**
	 * Metoda dostarcza obiekt konfiguracji systemu.
	 * 
	 * @return instancja obiektu konfiguracji systemu
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	UdrStruct configGetData() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje obiekt konfiguracji systemu.
	 * 
	 * @return true jeżeli są dane info konfiguracji systemu
	 */
	boolean configIsData();
	
	/**
	 * Metoda dostarcza obiekt konfiguracji systemu.
	 * 
	 * @return instancja obiektu konfiguracji systemu
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	UdrStruct configOnlyStartGetData() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje obiekt konfiguracji systemu.
	 * 
	 * @return true jeżeli są dane info konfiguracji systemu
	 */
	boolean configOnlyStartIsData();
	
	/**
	 * Metoda dostarcza instancję następnego składnika receptury.
	 * 
	 * @return instancja następnego składnika receptury.
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem ingredientGetData() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następny składnik receptury.
	 * 
	 * @return true jeżeli jest następny składnik receptury
	 */
	boolean ingredientIsData();
	
	/**
	 * Metoda informuje czy bufor importu receptur jest całkowicie napełniony
	 *
	 * @return true jeżeli bufor jest pełny
	 */
	boolean ingredientIsDataBufferFull();

	/**
	 * Metoda dostarcza instancję następnego składnika receptury do produktu.
	 * 
	 * @return instancja następnego składnika receptury do produktu.
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem ingredientProductShiftGetData() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następny składnik receptury do produktu.
	 * 
	 * @return true jeżeli jest następny składnik receptury do produktu
	 */
	boolean ingredientProductShiftIsData();
	
	/**
	 * Metoda sprawdza czy zmiana składników receptur dla produktów powinna zostać zignorowana
	 * 
	 * @return true jeżeli import ma być pominięty
	 */
	boolean ingredientProductShiftIsEmpty();
		
	/**
	 * Metoda dostarcza następny profil dokumentów.
	 * 
	 * @return instancja następnego profilu dokumentów
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem profileGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następny profil dokumentów.
	 * 
	 * @return true jeżeli istnieje następny profil dokumentów
	 */
	boolean profileIsNext();

	/**
	 * Metoda dostarcza następny profil LOT-ów.
	 * 
	 * @return instancja następnego profilu LOT-ów
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem lotProfileGetNext() throws EDataExchangeException;

	/**
	 * Metoda sprawdza czy istnieje następny profil LOT-ów.
	 * 
	 * @return true jeżeli istnieje następny profil LOT-ów
	 */
	boolean lotProfileIsNext();
	
	/**
	 * Czy import zawiera profil LOT-ów.
	 * 
	 * @return true jeżeli import zawiera profil LOT-ów
	 */
	boolean lotProfileIsSet();

	/**
	 * Metoda informuje, czy przed importem należy usunąć wszystkich klientów.
	 * 
	 * @return true jeżeli klienci mają zostać usunięci
	 */
	boolean customerRequestDeleteAll();
	
	/**
	 * Metoda zwraca typ importu produktów.
	 *  
	 * @return rodzaj importowanych danych
	 */
	ImportType getImportType();


	/**
	 * Zwraca czas, od którego należy sprawdzić dane obrazkowe do importu
	 * @return czas, od którego należy sprawdzić i wczytać dane obrazkowe
	 * @throws EDataExchangeException 
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IDateTime getImagesTimeFrom() throws EDataExchangeException;
	
	/**
	 * Ustawia czas maksymalny wczytanych danych obrazkowych
	 * @param maxTime czas maksymalny wczytanych danych obrazkowych
	 */
	void setMaxImageTime(IDateTime maxTime);

	/**
	 * Metoda dostarcza instancję następnego obiektu z danymi obrazkowymi. 
	 * 
	 * @return instancja następnego obiektu z danymi obrazkowymi
	 * @throws EDataExchangeException
	 *             Jeżeli nie uda się wygenerować odpowiedzi.
	 */
	IPosDataImportItem imagesGetNext() throws EDataExchangeException;

	/**
	 * Zwraca informację czy są dane do importu obrazków
	 * @return true jeżeli import ma potencjalnie dane obrazkowe
	 */
	boolean imagesIsNext() throws EDataExchangeException;

	/**
	 * Per-item category feed. kategorieGetData, by contrast, returns the whole category table in
	 * one UdrTable.
	 */
	IPosDataImportItem categoryGetNext() 	throws EDataExchangeException;
	boolean categoryIsNext();
	
	/**
	 * Import outcome of a single rule, with its products, assortment entries and images.
	 */
	interface IRuleImportStatus{
		enum RuleStatus { Completed, InCompleted_WriteExternalId, InCompleted_NoWriteExternalId, NotImported}
		interface  IRuleImportProduct {
			String getBarcode();
		}
		
		interface  IRuleImportAsort {
			String getName();
		}
		
		interface IImageForRule{
			/** Czy obrazek byl juz zapisany w pliku */
			boolean isSaved();
			/** Czy obrazek jeszcze nie zostal zapisany do pliku */
			boolean isNotSaved();
			/** Relatywny adres obrazka */
			String getName();
		}

		/**
		 * The lists are declared as ArrayList rather than List, so implementations must return
		 * that concrete type.
		 */
		interface IImportImagesForRule{
			/** Lista dodawanych obrazkow */
			ArrayList<IImageForRule> getImageToAdd();
			/** Lista usuwanych obrazkow */
			ArrayList<IImageForRule> getImageToRemove();
			
			/** Czy informacja o imporcie grafik dla promocji nie jest pusta */
			boolean isNotEmpty();
		}
		
		int getType();
		/**
		 * A boxed Integer, unlike the int from getType, so this value can be null.
		 */
		Integer getId();
		Integer getExternalId();
		String getRuleName();
		boolean isImported();
		boolean isIncompletedImportedGraphicsForRule();
		
		ArrayList<IRuleImportProduct> getProductList();
		ArrayList<IRuleImportAsort> getAssortList();
		
		/** Stan importu promocji */
		RuleStatus getStatus();
		
		IImportImagesForRule getImages();
		
	}
	
	boolean pricePlanProductsIsData();
	IPosDataImportItem pricePlanProductsGetData() throws EDataExchangeException;

	boolean airDataIsNext(); 
	IPosDataImportItem airDataGetNext() throws EDataExchangeException;
	
	/** Zwraca czas importu zgód */
	public IDateTime getTimeImportConsent();

	boolean currencyRatesIsNext();
	
	IPosDataImportItem currencyRatesGetNext() throws EDataExchangeException;
	/**
	 * Sets are fetched by their number through this call, not through a GetNext method.
	 */
	UdrStruct getKomplety(String nrKompletu) throws EDataExchangeException;
	boolean kompletyIsNext();
	UdrStruct getPersonTypeConsentForm() throws EDataExchangeException;
	/**
	 * Consent status is requested for a given date, unlike the argument-free fetches around it.
	 */
	UdrStruct getConsentStatus(IDateTime date) throws EDataExchangeException;
	/**
	 * Like customerIsNext, this check declares EDataExchangeException, so a caller must handle it
	 * before any fetch.
	 */
	boolean customerAccountIsNext() throws EDataExchangeException;
	IPosDataImportItem customerAccountGetNext() throws EDataExchangeException;
	/**
	 * Image data is returned as an Iterator instead of through a check/fetch pair.
	 */
	Iterator<IPosDataImportItem> getImageData() throws EDataExchangeException;
	
	UdrStruct getConsent() throws EDataExchangeException;

	/**
	 * Informuje czy w przypadku błędu zapisu produktu zakończyć operację
	 * @return true - jeśli zakończyć
	 */
	boolean stopDataExchangeOnProductWriteError();
	
	/**
	 * Returns a bare UdrStruct rather than an IPosDataImportItem, so these entries have no
	 * notifyItemResult to report each outcome.
	 */
	UdrStruct discountLevelTabGetNext() throws EDataExchangeException;
	boolean discountLevelTabIsNext();
		
	/**
	 * Mixes the IsNext and GetData naming styles but is still one check/fetch pair.
	 */
	boolean pointsRuleLoyaltySystemIsNext();
	IPosDataImportItem pointsRuleLoyaltySystemGetData() throws EDataExchangeException;

	/**
	 * One of the few calls that pass data into this object rather than read from it. The others
	 * are setMaxImageTime and importCompleted.
	 */
	void addLocalPrinterInfo(IPosDataExchangeLocalPrinterInfo pposPrinterInfo);
	
	boolean rulesDiscountLoyaltySystemIsData();
	IPosDataImportItem rulesDiscountLoyaltySystemGetData() throws EDataExchangeException;
	boolean synchronizeRulesDiscountLoyaltySystem();
	
	boolean rulesWebDiscountLoyaltySystemIsData();
	IPosDataImportItem rulesWebDiscountLoyaltySystemGetData() throws EDataExchangeException;
	
	/**
	 * Czy import obejmuje wszystkie stawki VAT
	 * @return true jeżeli import obejmuje wszystkie stawki VAT
	 */
	public boolean vatRatesAllInclude();
}
