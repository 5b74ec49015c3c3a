package pl.com.galnolix.android.dataexchange;

import pl.com.galnolix.udr.UdrStruct;

/**
 * One item to apply to a POS data collection, with its kind, its command and its data.
 */
public interface IPosDataImportItem {

	/**
	 * Rodzaj kolekcji danych, do której ma zostać dodany, aktualizowany lub usuwany
	 * jeden element;
	 *
	 */
	public enum EItemType{
		VAT_RATE,UNIT_NAME,OPERATOR,PROFILE,
		PRODUCT_GROUP,PRODUCT,PAYMENT_FORM,CURRENCY,BARCODE_FORMAT,CUSTOMER, CUSTOMER_CARD_FORMAT,
		DISCOUNT_LEVEL,DISCOUNT_DEFINED,DOC_NUM_FORMAT};
		
	/**
	 * Rodzaj polecenia do którego wykonania powinna byc aktualizowana kolekcja,
	 * do której należy dany {@link IPosDataImportItem} 
	 *
	 */
	public enum ECommandType{
		/**
		 * NONE is a command value of its own, besides UPDATE and DELETE_ONE_ITEM.
		 */
		NONE,UPDATE,DELETE_ONE_ITEM
	};
	
	/**
	 * Reports the outcome of applying this item. errorMessage goes with an unsuccessful result.
	 */
	void notifyItemResult(boolean success, String errorMessage);
	
	ECommandType getItemCommand();
	
	EItemType getItemType();	
	
	/**
	 * The item's raw data. getItemObject gives the object to add, update or delete.
	 */
	UdrStruct getItemData();

	/**
	 * Jeśli item.command=Update to zwraca dodawany obiekt,
	 * jeśli Delete to obiekt, który będzie usunięty
	 * 
	 * @return Obiekt do usunięcia lub aktualizacji
	 */
	Object getItemObject();

	/**
	 * Czy wolno usunąć lub zaktualizować dokument sprzedaży
	 * na POS-ie.
	 * 
	 * @return czy dokument można usunąć lub zaktualizować
	 */
	boolean isDocumentUpdateAllowed();


}
