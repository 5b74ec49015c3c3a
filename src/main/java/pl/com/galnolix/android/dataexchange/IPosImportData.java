package pl.com.galnolix.android.dataexchange;

import pl.com.galnolix.android.commonexceptions.EAbortedException;
import pl.com.galnolix.udr.UdrException;

/**Interfejs definiuje dane potrzebne do zaimportowania do PosAppa
 * z serwera bazy danych
 * 
 */
public interface IPosImportData {

	/**
	 * The codes are not in declaration order: FleetCode is 1 while Description_1 is 0, and
	 * DiscountLimits is 6 while GastroComments is 7. Always match by constant, never by position.
	 */
	public interface ProductDescriptionType {
		public final int FleetCode = 1;
		public final int DescType_Description_1 = 0;
		public final int DescType_Description_2 = 2;
		public final int DescType_Description_3 = 3;
		public final int DescType_Description_4 = 4;
		public final int DescType_Description_5 = 5;
		public final int DescType_GastroComments = 7;
		public final int DescType_DiscountLimits = 6;
		public final int SaleDestination = 8;
		public final int DiscountedProductCode = 9;
		public final int StanCentralnegoMagazynu = 10;
	}

	/**
	 * Each item kind is read with its IsNext and GetNext pair, then closed with its matching
	 * Finalize method.
	 */
	boolean barcodeFormatIsNext();

	IPosDataImportItem barcodeFormatGetNext();

	boolean currencyIsNext();

	IPosDataImportItem currencyGetNext();

	/**
	 * Only the customer and product checks declare checked exceptions. The other IsNext calls
	 * declare none.
	 */
	boolean customerIsNext() throws UdrException;

	IPosDataImportItem customerGetNext() throws UdrException;

	boolean customerCardFormatIsNext();

	IPosDataImportItem customerCardFormatGetNext();

	boolean discountLevelsIsNext();

	IPosDataImportItem discountLevelsGetNext();

	boolean discountDefinedIsNext();

	IPosDataImportItem discountDefinedGetNext();

	boolean paymentFormIsNext();

	IPosDataImportItem paymentFormGetNext();

	/**
	 * Zwraca czasy obserwowane w czasie importu danych
	 * @return czasy obserwowane w czasie importu danych
	 */
	TDataImportTimes getImportTimes();

	/**
	 * Czy jest kolejna grupa towarowa do zaimportowania
	 */
	boolean productGroupIsNext();
	/**
	 * Zwraca kolejną grupę towarową do zaimportowania
	 */
	IPosDataImportItem productGroupGetNext();

	boolean operatorIsNext();

	IPosDataImportItem operatorGetNext();

	boolean operatorProfileIsNext();

	IPosDataImportItem operatorProfileGetNext();

	boolean unitNameIsNext();

	IPosDataImportItem unitNameGetNext();

	boolean vatRateIsNext();

	IPosDataImportItem vatRateGetNext();

	boolean docNumberFormatIsNext();

	IPosDataImportItem docNumberFormatGetNext();

	/**
	 * Can fail with EDataExchangeException or be aborted with EAbortedException while checking for
	 * the next product.
	 */
	boolean productIsNext() throws EDataExchangeException, EAbortedException;

	/**
	 * Declares no exception, although productIsNext does.
	 */
	IPosDataImportItem productGetNext();


	/**
	 * Tells the import data that exchange has been stopped.
	 */
	void notifyStop();
	
	/** Czynności do wykonania po zakończeniu importu grupy towarowej
	 * 
	 */
	void productGroupImportFinalize();
	/** Czynności do wykonania po zakończeniu importu towarów
	 * 
	 */
	void productImportFinalize();
	/** Czynności do wykonania po zakończeniu importu operatorów
	 * 
	 */
	void operatorImportFinalize();
	/** Czynności do wykonania po zakończeniu importu profili operatorów
	 * 
	 */
	void operatorProfileImportFinalize();
	/** Czynności do wykonania po zakończeniu importu stawek vat
	 * 
	 */
	void vatRateImportFinalize();
	/** Czynności do wykonania po zakończeniu importu form płatności
	 * 
	 */
	void paymentFormImportFinalize();
	/** Czynności do wykonania po zakończeniu importu walut
	 * 
	 */
	void currenciesImportFinalize();
	/** Czynności do wykonania po zakończeniu importu jednostek
	 * 
	 */
	void unitNameImportFinalize();
	/** Czynności do wykonania po zakończeniu importu formatów kodów paskowych
	 * 
	 */
	void barcodeFormatsImportFinalize();
	/** Czynności do wykonania po zakończeniu importu klientów
	 * 
	 */
	void customersImportFinalize();	
	/** Czynności do wykonania po zakończeniu importu formatów numerów kart kupieckich
	 * 
	 */
	void customerCardFormatsImportFinalize();
	/** Czynności do wykonania po zakończeniu importu poziomów upustów
	 * 
	 */
	void discountLevelsFinalize();
	/** Czynności do wykonania po zakończeniu importu określonych upustów
	 * 
	 */
	void discountDefinedFinalize();
	/** Czynności do wykonania po zakończeniu importu formatów numerów dokumentów
	 * 
	 */
	void docNumberFormatFinalize();
}
