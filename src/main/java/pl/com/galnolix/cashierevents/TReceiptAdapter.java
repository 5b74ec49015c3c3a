package pl.com.galnolix.cashierevents;

import java.util.ArrayList;
import java.util.UUID;

import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.product.IProduct;
import pl.com.galnolix.retail.product.IProductGroup;
import pl.com.galnolix.retail.unitname.IUnitName;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Adapter obiektu transakcji sprzedaży na obiekt paragonu
 *
 * @description <pre>
 * Adapter przeznaczony do używania obiektów transakcji sprzedaży jako
 * implementacji interfejsu paragonu.
 * </pre>
 *
 */
public class TReceiptAdapter implements ICashierEventsReceipt {

    /**
     * Each item is filled once in init from one transaction line and is never changed afterwards.
     */
    private class TCashierEventsReceiptItem implements ICashierEventsReceiptItem {

        private int posId = 0;
        private String barcode = ""; // kod kreskowy
        private String name = ""; // nazwa towaru/usługi
        private INumber quantity = TNumbersFactory.ZERO; // ilość
        private INumber price = TNumbersFactory.ZERO; // cena
        private INumber discountValue = TNumbersFactory.ZERO; // wartość udzielonego upustu
        private IVatRate vatRate = null; // stawka vat
        private IUnitName locUn = null; // miara
        private IProductGroup locPg = null; // grupa towarowa, do supera
        private INumber locBaseValue = null; // baza pod upusty, do supera
        private String locProductExternalId = "";
        private boolean isPackage = false; // true jeśli opakowanie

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
            // Same formula as the event-built receipt. Example: 2 × 4.995 = 9.99, minus 1.00 gives
            // 8.99.
            return quantity.multiply(price).round(2).subtract(discountValue);
        }

        @Override
        public INumber getBaseValue() {
            return locBaseValue;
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
            // Quantity, price and discount are printed with two decimals.
            return String.format(
                            "posId: %d\n"
                                 + "   barcode: %s\n"
                                 + "   name: %s\n"
                                 + "   quantity: %s\n"
                                 + "   price: %s\n"
                                 + "   discountValue: %s\n"
                                 + "   vatRate: %s\n"
                                 + "   isPackage: %s\n",
                            posId,
                            barcode,
                            name,
                            quantity.toStringFormatted("0.00"),
                            price.toStringFormatted("0.00"),
                            discountValue.toStringFormatted("0.00"),
                            vatRate == null ? null : vatRate.getName(),
                            isPackage
            );
        }

        @Override
        public IUnitName getUnitName() {
            return locUn;
        }

        @Override
        public IProductGroup getProductGroup() {
            return locPg;
        }

        @Override
        public String getProductExternalId() {
            return locProductExternalId;
        }
    }

    /**
     * Tablica pozycji
     */
    private TCashierEventsReceiptItem[] tItems;

    /**
     * Wartość paragonu, brutto
     */
    private INumber totalBrutto;

    private INumber totalDiscountValue;

    private ISaleTransactionInfo trInfo;

    private boolean locIsInLoyaltyMode = false;

    /**
     * Items and the two totals are copied at construction. Customer, receipt id, card, discounted
     * total and UUID are read from the transaction on every call instead.
     */
    public TReceiptAdapter(ISaleTransactionInfo transactionInfo) {
        init(transactionInfo);
    }

    /**
     * The loyalty flag is set before init but plays no part in it.
     */
    public TReceiptAdapter(ISaleTransactionInfo transactionInfo, boolean isInLoyaltyMode) {
        locIsInLoyaltyMode = isInLoyaltyMode;
        init(transactionInfo);
    }

    /**
     * Inicjalizuje siebie danymi z transakcji
     *
     * @param transactionInfo
     */
    private void init(final ISaleTransactionInfo transactionInfo) {
        // A null transaction gives an empty receipt with zero totals.
        if (transactionInfo == null) {
            tItems = new TCashierEventsReceiptItem[0];
            trInfo = null;
            totalBrutto = TNumbersFactory.ZERO;
            totalDiscountValue = TNumbersFactory.ZERO;
        } else {
            ArrayList<TCashierEventsReceiptItem> addItems = new ArrayList<TCashierEventsReceiptItem>();
            for (int i = 0; i < transactionInfo.getItemsCount(); i++) {
                try {
                    // Storno lines are skipped, so array positions do not match transaction line
                    // indices.
                    if (!transactionInfo.isItemStorno(i)) {
                        TCashierEventsReceiptItem item = new TCashierEventsReceiptItem();
                        item.barcode = transactionInfo.getItemProductDefaultBarcode(i);
                        // The discount is base value minus value. Example: base 10.00, value 8.50
                        // gives a discount of 1.50.
                        item.discountValue = transactionInfo.getItemBaseValue(i).subtract(transactionInfo.getItemValue(i));
                        item.isPackage = transactionInfo.getItemProductType(i) == IProduct.ProductType.PACKAGE;
                        item.name = transactionInfo.getItemProductName(i);
                        // Every item gets the same posId, parsed from the transaction's ECR
                        // number, with 0 passed as the fallback. posId therefore does not identify
                        // a line here.
                        item.posId = TTools.parseInt(transactionInfo.getEcrNumber(), 0);
                        // The base price is stored, so getValue gives quantity × base price,
                        // rounded, minus the discount. This equals the transaction's item value
                        // whenever the base value equals quantity × base price rounded to 2
                        // places.
                        item.price = transactionInfo.getItemBasePrice(i);
                        item.quantity = transactionInfo.getItemQuantity(i);
                        item.vatRate = transactionInfo.getItemProductVatRate(i);

                        item.locUn = transactionInfo.getItemProductUnitName(i);
                        item.locPg = transactionInfo.getItemProductGroup(i);
                        item.locBaseValue = transactionInfo.getItemBaseValue(i);
                        item.locProductExternalId = transactionInfo.getItemProductExternalId(i);
                        addItems.add(item);
                    }
                } catch (ELoyaltyException ex) {
                    ex.printStackTrace();
                }
            }
            tItems = addItems.toArray(new TCashierEventsReceiptItem[addItems.size()]);
            trInfo = transactionInfo;
            // The total includes the packages value on top of the transaction value.
            totalBrutto = trInfo.getTransactionValue().add(trInfo.getTransactionPackagesValue());
            totalDiscountValue = trInfo.getValueDiscount();
        }
    }

    @Override
    public ICashierEventsReceiptItem[] getItems(boolean isFlow) {
        // isFlow is ignored. The internal array itself is returned, so changes made to it by a
        // caller affect this adapter.
        return tItems;
    }

    @Override
    public INumber getTotalBrutto() {
        return totalBrutto;
    }

    /**
     * Sprawdza wartość upustu w formie kwotowej na paragon
     *
     * @return wartość udzielonego upustu
     */
    @Override
    public INumber getDiscountValuePerReceipt() {
        return totalDiscountValue;
    }

    /**
     * Pobiera klienta na paragonie
     *
     * @return klient lub null
     */
    @Override
    public ICustomer getCustomer() {
        return trInfo == null ? null : trInfo.getCustomer();
    }

    /**
     * Identyfikator paragonu
     *
     * @return identyfikator
     */
    @Override
    public String getReceiptId() {
        return trInfo == null ? "" : trInfo.getSystemNumber();
    }

    /**
     * Pobiera wartość udzielonego rabatu lub upustu
     *
     * @return wartość upustu
     */
    @Override
    public INumber getTotalValueDiscounted() {
        // Recomputed from the transaction on every call, as base value minus value.
        if (trInfo == null) {
            return TNumbersFactory.ZERO;
        }
        return trInfo.getTransactionBaseValue().subtract(trInfo.getTransactionValue());
    }

    @Override
    public String getCustomerCard() {
        return trInfo == null ? "" : trInfo.getCustomerCard();
    }

    /**
     * Sprawdza czy paragon jest w trybie lojalnościowym
     *
     * @return <CODE>true</CODE> jeśli paragon jest w trybie lojalnościowym
     */
    @Override
    public boolean isInLoyaltyMode() {
        return locIsInLoyaltyMode;
    }

    /**
     * Pobiera tabelę rozbicia płatności paragonu
     *
     * @return tablica rozbicia płatności na paragonie
     */
    @Override
    public TCashierEventsReceiptPayment[] getPaymentForms() {
        return new TCashierEventsReceiptPayment[0];
    }

    /**
     * Metoda dostarcza unikalny identyfikator paragonu lub pustą wartość.
     *
     * @return identyfikator paragonu lub pusta wartość
     */
    @Override
    public String getUUID() {
        // A transaction without a UUID yields "".
        UUID uuid = trInfo == null ? null : trInfo.getTransactionUUID();
        if (uuid == null) {
            return "";
        } else {
            return uuid.toString();
        }
    }
}
