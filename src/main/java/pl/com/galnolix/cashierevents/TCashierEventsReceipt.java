package pl.com.galnolix.cashierevents;

import java.util.ArrayList;

import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.document.sale.shared.ICurrencyPayment;
import pl.com.galnolix.retail.product.IProductGroup;
import pl.com.galnolix.retail.unitname.IUnitName;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Builds a running receipt from cashier events. Add, change and package-return events insert or
 * overwrite an item keyed by posId, storno removes it and cancel clears everything. After
 * acceptance the items stay readable until the next add or change event, which starts a new
 * receipt. Only the receipt-level value discount is tracked; most other events are ignored.
 */
class TCashierEventsReceipt implements ICashierEventsReceipt, ICashierEventListener {

    /**
     * Lista artykulow
     */
    private ArrayList<TCashierEventsReceiptItem> items = new ArrayList<TCashierEventsReceiptItem>();

    /**
     * Wartość upustu na paragon
     */
    private INumber receiptValueDiscount = TNumbersFactory.ZERO;

    /**
     * Po zaksięgowani paragonu znacznik ustawiany jest na true i umozliwia
     * ponowne zainicjowanie obiektu paragonu, w razie boytu w kolejnym zdarzeniu
     * paragonu obiekt zostanie wyczyszczony
     */
    private boolean receiptFinished = false;

    /**
     * Rekord artykułu
     */
    class TCashierEventsReceiptItem implements ICashierEventsReceiptItem {

        /**
         * posId is the item key. addOrUpdateItem overwrites a matching item instead of appending,
         * so each posId appears at most once in the list.
         */
        int posId = 0;
        String barcode = ""; // kod kreskowy
        String name = ""; // nazwa towaru/usługi
        INumber quantity = TNumbersFactory.ZERO; // ilość
        INumber price = TNumbersFactory.ZERO; // cena
        INumber discountValue = TNumbersFactory.ZERO; // wartość udzielonego upustu
        IVatRate vatRate = null; // stawka vat
        boolean isPackage = false; // true jeśli opakowanie

        /**
         * Kod kreskowy
         *
         * @return kod kreskowy
         */
        @Override
        public String getBarcode() {
            return barcode;
        }

        /**
         * Nazwa towaru/usługi
         *
         * @return nazwa towaru/usługi
         */
        @Override
        public String getName() {
            return name;
        }

        /**
         * Identyfikator na kasie
         *
         * @return id na kasie
         */
        @Override
        public int getPosId() {
            return posId;
        }

        /**
         * Cena towaru/usługi
         *
         * @return cena
         */
        @Override
        public INumber getPrice() {
            return price;
        }

        /**
         * Ilość
         *
         * @return ilość
         */
        @Override
        public INumber getQuantity() {
            return quantity;
        }

        /**
         * Stawka VAT
         *
         * @return stawka Vat lub null jesli nie dotyczy
         */
        @Override
        public IVatRate getVatRate() {
            return vatRate;
        }

        /**
         * Wartość upustu
         *
         * @return wartość udzielonego upustu
         */
        @Override
        public INumber getDiscountValue() {
            return discountValue;
        }

        /**
         * Wartość pozycji na paragonie
         *
         * @return wartość pozycji
         */
        @Override
        public INumber getValue() {
            // quantity × price is rounded to 2 places before the discount is subtracted. Example:
            // 3 × 1.333 = 3.999, rounded to 4.00, minus 0.50 gives 3.50. Package returns store a
            // negative quantity, so their value is negative: -2 × 0.50 = -1.00.
            return quantity.multiply(price).round(2).subtract(discountValue);
        }

        @Override
        public INumber getBaseValue() {
            // This receipt keeps no base value; callers always get null.
            return null;
        }

        /**
         * Sprawdza czy to jest opakowanie
         *
         * @return true jesli to opakowanie
         */
        @Override
        public boolean isPackage() {
            return isPackage;
        }

        /**
         * Metoda zwraca informację o pozycji reprezentowanej przez obiekt
         *
         * @return informacja o pozycji
         */
        @Override
        public String toString() {
            // Quantity, price and discount are printed with two decimals, so a quantity such as
            // 0.125 is shown rounded.
            return String.format("posId: %d\n"
                                 + "   barcode: %s\n"
                                 + "   name: %s\n"
                                 + "   quantity: %s\n"
                                 + "   price: %s\n"
                                 + "   discounedValue: %s\n"
                                 + "   vatRate: %s\n"
                                 + "   isPackage: %s\n",
                                 posId,
                                 barcode, name,
                                 quantity.toStringFormatted("0.00"),
                                 price.toStringFormatted("0.00"),
                                 discountValue.toStringFormatted("0.00"),
                                 vatRate == null ? null : vatRate.getName(),
                                 isPackage);
        }

        /**
         * Unit name, product group and external id are not tracked here; these always return null.
         */
        @Override
        public IUnitName getUnitName() {
            return null;
        }

        @Override
        public IProductGroup getProductGroup() {
            return null;
        }

        @Override
        public String getProductExternalId() {
            return null;
        }

    }

    /**
     * Pobiera tablicę obiektow reprezentujących pozycję artykulu na paragonie
     *
     * @return lista pozycji
     */
    @Override
    public ICashierEventsReceiptItem[] getItems(boolean isFlow) {
        // isFlow is ignored. The array is new on each call, but it holds the same item objects, so
        // later updates to an existing posId show through it. Items added or removed afterwards do
        // not.
        return items.toArray(new TCashierEventsReceiptItem[items.size()]);
    }

    /**
     * Pobiera sumę artykułów pod paragonem
     *
     * @return suma paragonu po uwzględnieniu upustów
     */
    @Override
    public INumber getTotalBrutto() {
        // Sums item values only; the receipt-level value discount is not subtracted. Package
        // returns have negative values and lower the total. An empty receipt gives zero.
        INumber value = TNumbersFactory.ZERO;
        for (ICashierEventsReceiptItem item : items) {
            value = value.add(item.getValue());
        }
        return value;
    }

    /**
     * Sprawdza wartość upustu w formie kwotowej na paragon
     *
     * @return wartość udzielonego upustu
     */
    @Override
    public INumber getDiscountValuePerReceipt() {
        return receiptValueDiscount;
    }

    /**
     * Zwalnia zasoby
     */
    @Override
    public void dispose() {
    }

    /**
     * Czyści paragon
     */
    private void clearReceipt() {
        items.clear();
        // The discount and the finished flag are reset as well, so a new receipt starts from zero.
        receiptValueDiscount = TNumbersFactory.ZERO;
        receiptFinished = false;
    }

    /**
     * Dodaje nową pozycję na paragonie, lub edytuje istniejącą
     *
     * @param posId         pozycja
     * @param barcode       kod, pusty jeśli bez zmiany
     * @param name          opis
     * @param quantity      ilość
     * @param price         cena
     * @param discountValue wartość upustu
     * @param vatRate       stawka vat
     * @param isPackage     true jeśli opakowanie
     */
    private void addOrUpdateItem(
                    int posId,
                    String barcode,
                    String name,
                    INumber quantity,
                    INumber price,
                    INumber discountValue,
                    IVatRate vatRate,
                    boolean isPackage) {

        // czyściy paragon jeśli zakończona paragon
        if (receiptFinished) {
            // The first add or change after acceptance wipes the accepted receipt. Until then
            // getItems still shows its items. Only this path checks the flag; storno and
            // value-discount events act on whatever is currently held.
            clearReceipt();
        }
        TCashierEventsReceiptItem item = null;
        // Linear search; takes the first item with this posId.
        for (TCashierEventsReceiptItem current : items) {
            if (current.posId == posId) {
                item = current;
                break;
            }
        }
        if (item == null) {
            item = new TCashierEventsReceiptItem();
            items.add(item);
        }
        item.posId = posId;
        // An empty barcode keeps the stored one, which is "" for a new item. barcode must not be
        // null, because length() is called on it.
        item.barcode = (barcode.length() == 0 ? item.barcode : barcode);
        // Every other field is overwritten unconditionally, including with null values.
        item.name = name;
        item.quantity = quantity;
        item.price = price;
        item.discountValue = discountValue;
        item.vatRate = vatRate;
        item.isPackage = isPackage;
    }

    /**
     * Usuwa pozycję z paragonu
     *
     * @param posId
     *              numer pozycji
     */
    private void removeItem(int posId) {
        // Removes only the first match. An unknown posId is ignored. Because posIds are kept
        // unique, at most one item can match.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).posId == posId) {
                items.remove(i);
                break;
            }
        }
    }

    /**
     * Rzucane na zaksięgowanie paragonu
     *
     * @param ecrRecordID
     *                    id kasy
     * @param receiptId
     *                    id paragonu
     * @param value
     *                    wartość paragonu
     * @param payFormId
     *                    forma płatności
     * @param payFormDescription
     *                           opis formy płatności
     * @param receipt
     *                           ogólny zapis paragonu
     */
    @Override
    public void notifyReceiptAccepted(
                    String ecrRecordID,
                    INumber receiptId,
                    INumber value,
                    int payFormId,
                    String payFormDescription,
                    ICashierEventsReceipt receipt) {
        // Only marks the receipt as finished. The items are kept so they can still be read until
        // the next item event clears them.
        receiptFinished = true;
    }

    /**
     * Dodanie pozycji/produktu na paragonie
     *
     * @param posId
     *                      id na kasie
     * @param ecrRecordId
     *                      id kasy
     * @param barcode
     *                      kod kreskowy
     * @param name
     *                      nazwa towaru/usługi
     * @param ecrQuantity
     *                      ilość
     * @param ecrPrice
     *                      cena
     * @param ecrProductValue
     *                      wartość pozycji
     * @param ecrDiscountValue
     *                      wartość upustu
     * @param vatRate
     *                      stawka vat
     * @param isPackage
     *                      true jesli to opakowanie
     * @param receipt
     *                      zapis ogólny, wszystkie pozycje na paragonie do tej pory
     */
    @Override
    public void notifyReceiptAddProduct(
                    int posId,
                    String ecrRecordId,
                    String barcode,
                    String name,
                    INumber ecrQuantity,
                    INumber ecrPrice,
                    INumber ecrProductValue,
                    INumber ecrDiscountValue,
                    IVatRate vatRate,
                    boolean isPackage,
                    ICashierEventsReceipt receipt) {
        // ecrProductValue is not stored; the item value is always recomputed from quantity, price
        // and discount.
        addOrUpdateItem(posId, barcode, name, ecrQuantity, ecrPrice, ecrDiscountValue, vatRate, isPackage);
    }

    /**
     * Zdarzenie na anulowanie paragonu
     *
     * @param ecrRecordID
     *                    id kasy
     * @param receiptId
     *                    id paragonu
     * @param receipt
     *                    ogólny zapis paragonu
     */
    @Override
    public void notifyReceiptCanceled(
                    String ecrRecordID,
                    INumber receiptId,
                    ICashierEventsReceipt receipt) {
        // Cancel clears at once, unlike acceptance, which defers clearing to the next item event.
        clearReceipt();
    }

    /**
     * Zdarzenie na zmianę pozycji
     *
     * @param posId
     *                   id na kasie
     * @param ecrRecordID
     *                   id kasy
     * @param barcode
     *                   kod kreskowy
     * @param name
     *                   nazwa towaru/usługi
     * @param ecrQuantity
     *                   ilość
     * @param ecrPrice
     *                   cena
     * @param ecrProductValue
     *                   wartość pozycji
     * @param ecrDiscountValue
     *                   wartość upustu
     * @param vatRate
     *                   stawka vat
     * @param isPackage
     *                   true jesli to opakowanie
     * @param receipt
     *                   zapis ogólny, wszystkie pozycje na paragonie do tej pory
     */
    @Override
    public void notifyReceiptChangeProduct(
                    int posId,
                    String ecrRecordID,
                    String barcode,
                    String name,
                    INumber ecrQuantity,
                    INumber ecrPrice,
                    INumber ecrProductValue,
                    INumber ecrDiscountValue,
                    IVatRate vatRate,
                    boolean isPackage,
                    ICashierEventsReceipt receipt) {
        // The empty barcode keeps the barcode stored when the item was added.
        addOrUpdateItem(posId, "", barcode, ecrQuantity, ecrPrice, ecrDiscountValue, vatRate, isPackage);
    }

    /**
     * Rzucane na przy okazji rejestracji zwrotu opakowań
     *
     * @param posId
     *                      pozycja
     * @param ecrRecordId
     *                      id kasy
     * @param barcode
     *                      kod
     * @param name
     *                      nazwa artykułu
     * @param ecrQuantity
     *                      ilość
     * @param ecrPrice
     *                      cena
     * @param ecrProductValue
     *                      wartość
     * @param ecrDiscountValue
     *                      wartość upustu
     * @param vatRate
     *                      stawka vat - jesli jest
     * @param receipt
     *                      ogólny zapis
     */
    @Override
    public void notifyReceiptPackageReturn(
                    int posId,
                    String ecrRecordId,
                    String barcode,
                    String name,
                    INumber ecrQuantity,
                    INumber ecrPrice,
                    INumber ecrProductValue,
                    INumber ecrDiscountValue,
                    IVatRate vatRate,
                    ICashierEventsReceipt receipt) {
        // Quantity is negated so returned packages reduce the total, and isPackage is forced to
        // true. Example: 2 returned at 0.50 gives an item value of -1.00.
        addOrUpdateItem(posId, barcode, name, ecrQuantity.negate(), ecrPrice, ecrDiscountValue, vatRate, true);
    }

    /**
     * Rzucane na zmiane wartosci ilosci zwroconych opakowan
     *
     * @param posId
     *                      pozycja
     * @param ecrRecordId
     *                      id kasy
     * @param barcode
     *                      kod
     * @param name
     *                      nazwa artykułu
     * @param ecrQuantity
     *                      ilość
     * @param ecrPrice
     *                      cena
     * @param ecrProductValue
     *                      wartość
     * @param ecrDiscountValue
     *                      wartość upustu
     * @param vatRate
     *                      stawka vat - jesli jest
     * @param receipt
     *                      ogólny zapis
     */
    @Override
    public void notifyReceiptChangePackageReturn(
                    int posId,
                    String ecrRecordId,
                    String barcode,
                    String name,
                    INumber ecrQuantity,
                    INumber ecrPrice,
                    INumber ecrProductValue,
                    INumber ecrDiscountValue,
                    IVatRate vatRate,
                    ICashierEventsReceipt receipt) {
        // Same negation as a package return. The empty barcode keeps the barcode stored for this
        // posId.
        addOrUpdateItem(posId, "", barcode, ecrQuantity.negate(), ecrPrice, ecrDiscountValue, vatRate, true);
    }

    /**
     * Rzucane na storno pozycji
     *
     * @param posId
     *                   pozycja
     * @param receiptId
     *                   nr paragonu
     * @param name
     *                   nazwa artykułu
     * @param price
     *                   cena
     * @param quantity
     *                   ilość
     * @param productValue
     *                   wartość pozycji
     * @param receipt
     *                   zapis ogólny paragonu
     */
    @Override
    public void notifyReceiptStornoItem(
                    int posId,
                    String ecrRecordId,
                    String receiptId,
                    String name,
                    INumber price,
                    INumber quantity,
                    INumber productValue,
                    ICashierEventsReceipt receipt) {
        // Drops the whole item; the name, price and quantity passed in are not compared.
        removeItem(posId);
    }

    /**
     * Monitorowanie wartóšci rabatu kwotowego na pragon
     *
     * @param ecrRecordId
     *                             id kasy
     * @param receiptValueDiscount
     *                             wartość upustu
     * @param receiptValue
     *                             wartość paragonu
     * @param receipt
     *                             ogólny zapis paragonu
     */
    @Override
    public void notifyReceiptValueDiscount(
                    String ecrRecordId,
                    INumber receiptValueDiscount,
                    INumber receiptValue,
                    ICashierEventsReceipt receipt) {
        // Replaces the previous discount rather than adding to it. It stays separate from
        // getTotalBrutto.
        this.receiptValueDiscount = receiptValueDiscount;
    }

    /**
     * Pobiera tabelę rozbicia płatności paragonu
     *
     * @return tablica rozbicia płatności na paragonie
     */
    @Override
    public TCashierEventsReceiptPayment[] getPaymentForms() {
        // No payment breakdown is kept; this is always an empty array.
        return new TCashierEventsReceiptPayment[0];
    }

    /**
     * This and the following events do not change the receipt.
     */
    @Override
    public void notifyChangePriceLevel(String ecrRecordId, ICashierEventsReceipt receipt) {
        // NOP
    }

    @Override
    public void notifyCashDrawerOpen(String ecrRecordId) {
        // NOP
    }

    @Override
    public void notifyCashIn(String ecrRecordId, ICurrencyPayment[] payments) {
        // NOP
    }

    @Override
    public void notifyCashOut(String ecrRecordId, ICurrencyPayment[] payments) {
        // NOP
    }

    @Override
    public void notifyDailyReport(String ecrRecordId) {
        // NOP
    }

    @Override
    public void notifyMessage(String Message) {
        // NOP
    }

    @Override
    public void notifyReceiptChange(ICashierEventsReceipt receipt) {
        // NOP
    }

    @Override
    public void notifyReceiptCustomerCard(String ecrRecordId, String cardID, ICashierEventsReceipt receipt) {
        // NOP
    }

    @Override
    public void notifyReceiptFreeze(ICashierEventsReceipt receipt) {
        // NOP
    }

    @Override
    public void notifyReceiptInitialize(ICashierEventsReceipt receipt) {
        // NOP
    }

    @Override
    public void notifyReceiptInvoice(
                    String ecrRecordId,
                    int invoiceId,
                    String payFormDescription,
                    INumber receiptValue) {
        // NOP
    }

    @Override
    public void notifyReceiptItemPercentDiscount(
                    String ecrRecordId,
                    INumber posId,
                    INumber percentValue,
                    boolean isFlow,
                    ICashierEventsReceipt receipt) {
        // NOP
    }

    @Override
    public void notifyReceiptItemValueDiscount(
                    String ecrRecordId,
                    INumber posId,
                    INumber itemValue,
                    boolean isFlow,
                    ICashierEventsReceipt receipt) {
        // NOP
    }

    @Override
    public void notifyReceiptPercentDiscount(
                    String ecrRecordId,
                    INumber receiptPercentValue,
                    INumber receiptValue,
                    ICashierEventsReceipt receipt) {
        // NOP
    }

    @Override
    public void notifyReceiptRefund(
                    String ecrRecordId,
                    int refundId,
                    String payFormDescription,
                    INumber receiptValue) {
        // NOP
    }

    @Override
    public void notifyReceiptRestore(ICashierEventsReceipt receipt) {
        // NOP
    }

    @Override
    public void notifyServiceShiftClose(String ecrRecordId, String name) {
        // NOP
    }

    @Override
    public void notifyServiceShiftOpen(String ecrRecordId, String name) {
        // NOP
    }

    @Override
    public void notifyShiftClose(String ecrRecordId, String name) {
        // NOP
    }

    @Override
    public void notifyShiftOpen(String ecrRecordId, String name) {
        // NOP
    }

    @Override
    public void notifyShiftReopen(String ecrRecordId, String name) {
        // NOP
    }

    @Override
    public void notifyShiftSuspended(String ecrRecordId, String name) {
        // NOP
    }

    /**
     * Customer, receipt id and discounted total are not tracked; they are always null. Card and
     * UUID are always "", and loyalty mode is always false.
     */
    @Override
    public ICustomer getCustomer() {
        return null;
    }

    @Override
    public String getReceiptId() {
        return null;
    }

    @Override
    public INumber getTotalValueDiscounted() {
        return null;
    }

    @Override
    public String getCustomerCard() {
        return "";
    }

    @Override
    public boolean isInLoyaltyMode() {
        return false;
    }

    @Override
    public String getUUID() {
        return "";
    }

}
