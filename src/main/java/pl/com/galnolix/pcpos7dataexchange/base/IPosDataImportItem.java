package pl.com.galnolix.pcpos7dataexchange.base;

import pl.com.galnolix.udr.UdrStruct;

/**
 * One element of an import: its kind, its data as a UdrStruct, and the command to apply. The
 * outcome is reported back through notifyItemResult.
 */
public interface IPosDataImportItem {
	/**
	 * Jako obiekty importu przekazywane są typowe struktury danych
	 */
	static enum EItemType {
		/**
		 * Ordinals follow declaration order. Inserting a constant in the middle shifts every later
		 * ordinal, so add new kinds at the end if ordinals are stored anywhere. CustomerAccount
		 * keeps its mixed-case name.
		 */
		VAT_RATE,
		UNIT_NAME,
		PAYMENT_FORM,
		PRODUCT_GROUP,
		OPERATOR,
		CUSTOMER,
		CURRENCY,
		BARCODE_FORMAT,
		CATEGORY,
		PRODUCT,
		DOC_DESCRIPTION,
		CUSTOMER_FORMAT_CARD,
		SHOP_INFO,
		DOC_NUMBER_FORMAT,
		PRICEPLAN_PRODUCTS,
		INGREDIENT,
		POS_PRINTER_INFO,
		PROFILE,
		RULE_DISCOUNT_LOYALTY_SYSTEM,
		INVENTORY,
		CONFIG_PARAM,
		RULE_POINTS_LOYALTY_SYSTEM,
		WASTE,
		AIRPORT,
		AIRLINE,
		RULE_WEB_DISCOUNT_LOYALTY_SYSTEM,
		CURRENCY_RATES, 
		PW, 
		RW, 
		ZAMOWIENIE_WEWNETRZNE,
		ZWROT_DO_DOSTAWY, 
		IMAGES_PANELS, 
		LOT_PROFILE, 
		CustomerAccount, 
		CONFIG, 
		CONSENT_STATUS,
		KOMPLETY
	}
	
	/**
	 * Rodzaj komendy
	 */
	static enum ECommandType {
		/**
		 * Komenda nieznana.
		 */
		NONE,
		/**
		 * Komenda do aktualizacji.
		 */
		UPDATE,
		/**
		 * Komenda usunięcia wybranego elementu.
		 */
		DELETE_ONE_ITEM,
		/**
		 * Each of these names a single operation on one kind of data: customer cards, category
		 * values, product barcodes, product categories or prices.
		 */
		CUSTOMER_CARD_LOCK,
		CUSTOMER_CARD_UNLOCK,
		CUSTOMER_CARD_DELETE,
		CUSTOMER_CARD_ADD,
		CUSTOMER_SYNCH,
		CATEGORY_VALUE_ADD,
		CATEGORY_VALUE_DELETE,
		PRODUCT_BARCODE_ADD,
		PRODUCT_BARCODE_DELETE,
		PRODUCT_CATEGORY_ADD,
		PRODUCT_CATEGORY_REMOVE,
		PRODUCT_PRICE_UPDATE
	}

	/**
	 * Metoda zwraca rodzaj importowanego obiektu
	 * 
	 * @return rodzaj obiektu
	 */
	EItemType getItemType();

	/**
	 * Metoda zwraca dane obiektu importu
	 * 
	 * @return UdrStruct z danymi obiektu importu
	 */
	UdrStruct getItemData();
	
	/**
	 * Metoda zwraca komendę dla obiektu importu
	 * @return ECommandType z komendą
	 */
	ECommandType getItemCommand();

	/**
	 * Czy dokument może zostać zaktualizowany
	 * 
	 * @return true jeżeli dokument można zaktualizować
	 */
	boolean isDocumentUpdateAllowed();
	
	/**
	 * Metoda informuje o rezultacie importu elementu 
	 * @param success Informuje czy import elementu zakończył się sukcesem
	 * @param errorMessage Komunikat dla klienta dla niepowodzenia importu
	 */
	void notifyItemResult(boolean success, String errorMessage);
}
