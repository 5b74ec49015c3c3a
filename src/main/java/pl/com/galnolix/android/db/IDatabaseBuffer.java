package pl.com.galnolix.android.db;

import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.product.TAdditionalBarcode;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.db.product.TProductItemList;

/**
 * Interfejs bazy danych
 *
 */
public interface IDatabaseBuffer
{
    /**
     * Zwraca obiekt TProductItem wypełniony pozycjami z tabel [Items] lub [ItemCodes]<br/>
     * i fragmentami nie pobranymi z bufora.
     * @param barCode Kod kreskowy
     * @param checkCount Flaga wskazująca czy sprawdzić ilość kodów (jeśli jest więcej niż 1 kod kreskowy to rzucony zostanie wyjątek EDatabaseWarning).
     * @param columns Lista potrzebnych kolumn
     * @return Obiekt TProductItem jeśli pobrany został nowy artykuł, w przypadku błędu null
     * @throws EDatabaseException Błąd podczas odczytu bazy danych
     * @throws EDatabaseWarning Kod kreskowy występuje więcej niż w jednym artykule
     */
    TProductItem getProductItem(String barCode, boolean checkCount,
		IDatabase.EItemsFields... columns)
			throws EDatabaseException, EDatabaseWarning;

    /**
     * Zwraca obiekt TProductItem wypełniony pozycjami z tabel [Items]<br/>
     * i fragmentami nie pobranymi z bufora.
     * @param posId PosId obiektu TProductItem
     * @param columns Lista potrzebnych kolumn
     * @return Obiekt TProductItem jeśli pobrany został nowy artykuł, w przypadku błędu null
     * @throws EDatabaseException Błąd podczas odczytu bazy danych
     */
    TProductItem getProductItem(int posId,
     	IDatabase.EItemsFields... columns) throws EDatabaseException;

    /**
     * Zwraca dodatkowy kod kreskowy
     * @param posId PosId artykułu
     * @param barCode Kod kreskowy
     * @return Obiekt TAdditionalBarcode jeśli istnieje taki kod kreskowy, w przypadku błędu null
     * @throws EDatabaseException Błąd podczas odczytu bazy danych
     */
    TAdditionalBarcode getAdditionalBarcode(int posId, String barCode) throws EDatabaseException;

	/**
	 * Zwraca obiekt TProductItemList wypełniony pozycjami z tabel [Items]<br/>
	 * @param columns Lista potrzebnych kolumn
	 * @param filter Lista filtrów
     * @throws EDatabaseException Błąd podczas odczytu bazy danych
	 */
	TProductItemList getProductItemList(IDatabase.EItemsFields[] columns, IDatabase.EItemsFields order,
            boolean favouriteFirst, IFilter... filter)
			throws EDatabaseException;

    /**
     * Zwraca tablici int zawirającą PosId artykułów z tabli [Items]<br/>
     * @param order Wymagane sortownanie (EItemsFields.PosId jako brak sortowania)
     * @param filter Lista filtrów
     * @throws EDatabaseException Błąd podczas odczytu bazy danych
     */
    int[] getProductItemIds(IDatabase.EItemsFields order, IFilter... filter) throws EDatabaseException;

    /**
     * Returns a plain int count for the barcode instead of building a TProductItem. Unlike
     * getProductItem with checkCount set, a barcode found on more than one item is a value here
     * and not an EDatabaseWarning; only read errors are thrown.
     */
    int getProductItemCountByBarcodeFast(String barCode) throws EDatabaseException;
}
