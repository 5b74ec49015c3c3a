package pl.com.galnolix.cashierevents;

import pl.com.galnolix.retail.product.IProductGroup;
import pl.com.galnolix.retail.unitname.IUnitName;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * One receipt line. AEventListenerFullData calls getUnitName() and getProductGroup() on every item
 * without a null check. A null from either drops the whole event. It sends only ids, barcode,
 * name, unit, group, quantity, price and value.
 */
public interface ICashierEventsReceiptItem {

    /**
     * Id towaru
     *
     * @return String reprezentująca unikalny identyfikator towaru
     */
    String getProductExternalId();

    /**
     * Kod kreskowy towaru.
     *
     * @return String przechowująca barcode.
     */
    String getBarcode();

    /**
     * Id pozycji
     *
     * @return Id pozycji
     */
    int getPosId();

    /**
     * Nazwa pozycji
     *
     * @return Nazwa pozycji
     */
    String getName();

    /**
     * Ilość towaru
     *
     * @return Ilość towaru
     */
    INumber getQuantity();

    /**
     * Cena towaru
     *
     * @return Cena towaru
     */
    INumber getPrice();

    /**
     * Wartość towaru
     *
     * @return Wartosc towaru
     */
    INumber getValue();

    /**
     * Wartość bazowa towaru
     *
     * @return Wartosc bazowa towaru
     */
    INumber getBaseValue();

    /**
     * Stawka VAT pozycji
     *
     * @return Stawka VAT pozycji
     */
    IVatRate getVatRate();

    /**
     * Pozycja opakowania
     *
     * @return true/false
     */
    boolean isPackage();

    /**
     * Grupa asortymentu, z którą związany jest towar
     *
     * @return Grupa asortymentu towaru
     */
    IProductGroup getProductGroup();

    /**
     * Jednostka towaru
     *
     * @return Jednostka towaru
     */
    IUnitName getUnitName();

    /**
     * Rabat pozycji
     *
     * @return Wartość rabatu pozycji
     */
    INumber getDiscountValue();
}
