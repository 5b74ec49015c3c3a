package pl.com.galnolix.cashierevents;

import pl.com.galnolix.retail.document.sale.shared.ICurrencyPayment;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Callbacks raised by the POS for cashier and receipt activity. AEventListenerFullData ignores
 * cash drawer, cash in and out, daily report, invoice and refund. It records the login from shift
 * callbacks and the text from notifyMessage. It answers every callback that carries an
 * ICashierEventsReceipt by sending a snapshot of that receipt, tagged with a status string fixed
 * per callback. It reads nothing but the receipt from those callbacks, so its output does not
 * depend on the scalar arguments or on their order. Several callbacks map to the same status: all
 * discount kinds become "rabat" and all change kinds become "zmiana". A receiver therefore cannot
 * tell them apart from the status alone.
 */
public interface ICashierEventListener {

    /**
     * Releases the listener's resources. In the listeners shown it stops the message thread.
     * AEventListenerFullData then calls closeConnection. The serial listener first closes its port
     * if the port is still active. The HTTP listener only stops its thread, since every request
     * opens and disconnects its own connection.
     */
    void dispose();

    /**
     * Otwarcie szuflady kasjerskiej.
     *
     * @param cashierLogin Login kasjera
     */
    void notifyCashDrawerOpen(String cashierLogin);

    /**
     * Wpłata gotówkowa.
     *
     * @param cashierLogin Login kasjera
     * @param payments
     */
    void notifyCashIn(String cashierLogin, ICurrencyPayment[] payments);

    /**
     * Wypłata gotówkowa.
     *
     * @param cashierLogin Login kasjera
     * @param payments
     */
    void notifyCashOut(String cashierLogin, ICurrencyPayment[] payments);

    /**
     * Raport dobowy.
     *
     * @param cashierLogin Login kasjera
     */
    void notifyDailyReport(String cashierLogin);

    /**
     * Nowy paragon - zakończenie.
     *
     * @param info
     * @param value Wartość paragonu
     * @param discountValue Wartość rabatu
     * @param items Pozycje
     * @param receiptId Id transakcji
     * @param eventsReceipt Paragon
     */
    void notifyReceiptAccepted(String info, INumber value, INumber discountValue, int items, String receiptId, ICashierEventsReceipt eventsReceipt);

    /**
     * Nowy paragon - inicjacja.
     *
     * @param eventsReceipt Paragon
     */
    void notifyReceiptInitialize(ICashierEventsReceipt eventsReceipt);

    /**
     * Nowy towar na paragonie.
     *
     * @param itemIndex Index wiersza
     * @param itemId Id towaru
     * @param info
     * @param creationTime
     * @param amount Ilość towaru
     * @param value
     * @param valueGross
     * @param discount
     * @param vatRate Stawka VAT
     * @param packageFlag
     * @param eventsReceipt Paragon
     */
    void notifyReceiptAddProduct(int itemIndex, String itemId, String info, String creationTime, INumber amount, INumber value, INumber valueGross, INumber discount, IVatRate vatRate, boolean packageFlag, ICashierEventsReceipt eventsReceipt);

    /**
     * Anulowanie paragonu.
     *
     * @param arg
     * @param value
     * @param eventsReceipt Paragon
     */
    void notifyReceiptCanceled(String arg, INumber value, ICashierEventsReceipt eventsReceipt);

    /**
     * Zmiana na paragonie.
     *
     * @param eventsReceipt
     */
    void notifyReceiptChange(ICashierEventsReceipt eventsReceipt);

    /**
     * Zmiana na paragonie.
     *
     * @param itemIndex Index wiersza
     * @param itemId Id towaru
     * @param info
     * @param creationTime
     * @param amount Ilość towaru
     * @param value
     * @param valueGross
     * @param discount
     * @param vatRate Stawka VAT
     * @param packageFlag
     * @param eventsReceipt Paragon
     */
    void notifyReceiptChangeProduct(int itemIndex, String itemId, String info, String creationTime, INumber amount, INumber value, INumber valueGross, INumber discount, IVatRate vatRate, boolean packageFlag, ICashierEventsReceipt eventsReceipt);

    /**
     * Zmiana na paragonie.
     *
     * @param itemIndex Index wiersza
     * @param itemId Id towaru
     * @param creationTime
     * @param customerClass
     * @param amount Ilość towaru
     * @param value
     * @param valueGross
     * @param discount
     * @param vatRate Stawka VAT
     * @param eventsReceipt Paragon
     */
    void notifyReceiptChangePackageReturn(int itemIndex, String itemId, String creationTime, String customerClass, INumber amount, INumber value, INumber valueGross, INumber discount, IVatRate vatRate, ICashierEventsReceipt eventsReceipt);

    /**
     * Dodanie karty kliencka do paragonu.
     *
     * @param customerName
     * @param customerCard Numer karty klienckiej
     * @param eventsReceipt Paragon
     */
    void notifyReceiptCustomerCard(String customerName, String customerCard, ICashierEventsReceipt eventsReceipt);

    /**
     * Nowa faktura na paragonie.
     *
     * @param info
     * @param items Ilość pozycji
     * @param receiptId Id uprzedniej transakcji
     * @param amount Wartość płatności
     */
    void notifyReceiptInvoice(String info, int items, String receiptId, INumber amount);

    /**
     * Zwrot opakowania na paragonie.
     *
     * @param itemIndex Index wiersza
     * @param itemId Id towaru
     * @param creationTime
     * @param customerClass
     * @param amount Ilość towaru
     * @param value
     * @param valueGross
     * @param discount
     * @param vatRate Stawka VAT
     * @param eventsReceipt Paragon
     */
    void notifyReceiptPackageReturn(int itemIndex, String itemId, String creationTime, String customerClass, INumber amount, INumber value, INumber valueGross, INumber discount, IVatRate vatRate, ICashierEventsReceipt eventsReceipt);

    /**
     * Procentowy rabat na paragonie.
     *
     * @param reason
     * @param percent
     * @param value
     * @param eventsReceipt Paragon
     */
    void notifyReceiptPercentDiscount(String reason, INumber percent, INumber value, ICashierEventsReceipt eventsReceipt);

    /**
     * Zwrot płatności.
     *
     * @param info
     * @param docId Id paragonu zwracanego
     * @param items
     * @param amount Wartość płatności
     */
    void notifyReceiptRefund(String info, int docId, String items, INumber amount);

    /**
     * Storno pozycji na paragonie.
     *
     * @param itemIndex Index pozycji
     * @param itemId Id towaru
     * @param info
     * @param creationTime
     * @param amount Ilość towaru
     * @param value Wartość pozycji
     * @param valueGross
     * @param eventsReceipt Paragon
     */
    void notifyReceiptStornoItem(int itemIndex, String itemId, String info, String creationTime, INumber amount, INumber value, INumber valueGross, ICashierEventsReceipt eventsReceipt);

    /**
     * Wartościowy rabat na paragonie.
     *
     * @param reason
     * @param value
     * @param discountPercent
     * @param eventsReceipt Paragon
     */
    void notifyReceiptValueDiscount(String reason, INumber value, INumber discountPercent, ICashierEventsReceipt eventsReceipt);

    /**
     * Zamknięcie zmiany bez czyszczenia danych serwisowych.
     *
     * @param login Login operatora
     * @param info
     */
    void notifyServiceShiftClose(String login, String info);

    /**
     * Otwarcie zmiany bez czyszczenia danych serwisowych.
     *
     * @param login Login operatora
     * @param info
     */
    void notifyServiceShiftOpen(String login, String info);

    /**
     * Zamknięcie zmiany
     *
     * @param login Login operatora
     * @param info
     */
    void notifyShiftClose(String login, String info);

    /**
     * Otwarcie zmiany
     *
     * @param login Login operatora
     * @param info
     */
    void notifyShiftOpen(String login, String info);

    /**
     * Ponowne otwarcie zmiany
     *
     * @param login Login operatora
     * @param info
     */
    void notifyShiftReopen(String login, String info);

    /**
     * Wstrzymanie zmiany
     *
     * @param login Login operatora
     * @param info
     */
    void notifyShiftSuspended(String login, String info);
    
    /**
     * Informacja przesłana przez system POS
     *
     * @param message Komunikat
     */
    void notifyMessage(String message);

    /**
     * Notify receipt freezed
     * 
     * @param eventsReceipt Freezed receipt 
     */
    void notifyReceiptFreeze(ICashierEventsReceipt eventsReceipt);
    
    /**
     * Notify receipt restored
     * 
     * @param eventsReceipt Restored receipt 
     */
    void notifyReceiptRestore(ICashierEventsReceipt eventsReceipt);
    
    /** 
     * Notify receipt item procentage discount
     * 
     * @param info
     * @param presentValue
     * @param value
     * @param packageFlag
     * @param eventsReceipt Discount receipt
     */
    void notifyReceiptItemPercentDiscount(String info, INumber presentValue, INumber value, boolean packageFlag, ICashierEventsReceipt eventsReceipt);

    /** 
     * Notify receipt item value discount
     * 
     * @param info
     * @param discountPercent
     * @param value
     * @param packageFlag
     * @param eventsReceipt Discount receipt
     */
    void notifyReceiptItemValueDiscount(String info, INumber discountPercent, INumber  value, boolean packageFlag, ICashierEventsReceipt eventsReceipt);
    
    /**
     * Change of the price level on the receipt. AEventListenerFullData ignores priceLevel and
     * sends the full receipt with status "zmiana poziomu cen". It does so without the loyalty mode
     * check applied to plain receipt changes.
     */
    void notifyChangePriceLevel(String priceLevel, ICashierEventsReceipt receipt);
}
