/*
 * Fans out each cashier event to every registered listener, calling them in the order they were
 * added, and for most events first writes a readable INFO line to a journal built from the given
 * log with type "CEL". Journal lines carry locPosName, the cashier and the formatted amounts;
 * quantities use the pattern "0.000" and money "0.00". Logging always comes before forwarding, so
 * the entry is written even when a listener then throws; such an exception ends the loop, and
 * listeners later in the list are not called. Price level, message, freeze, restore and the two
 * item discount events are forwarded without a log line.
 */
package pl.com.galnolix.cashierevents;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.document.sale.shared.ICurrencyPayment;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.utilities.numbers.INumber;

class TCashierEventLogDispatcher implements ICashierEventDispatcher {

    /**
     * Plain ArrayList with no locking: adding a listener from inside a notification on the same
     * thread may end that loop with ConcurrentModificationException, and adding the same listener
     * twice makes it receive every event twice.
     */
    private ArrayList<ICashierEventListener> listeners = new ArrayList<>();

    /**
     * Point-of-sale name printed in every detailed log line; a null pos prints as "null".
     */
    private String locPosName = "";
    private IEventJournal locLog = null;

    TCashierEventLogDispatcher(IEventJournal log, String pos) {
        locPosName = pos;
        // The journal passed in is never written to directly; every entry goes through locLog, the
        // journal derived from it with type "CEL".
        locLog = EventJournalFactory.createTypeDependentEventJournal("CEL", log);
    }

    @Override
    public void addListener(ICashierEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Disposes each listener in order; the list itself is kept, and an exception from one listener
     * stops the disposal of the rest.
     */
    @Override
    public void dispose() {
        for (ICashierEventListener listener : listeners) {
            listener.dispose();
        }
    }

    @Override
    public void notifyReceiptInitialize(ICashierEventsReceipt rec) {
        // Fixed text without position or cashier; the receipt itself is only forwarded.
        locLog.logEvent(Level.INFO, "Inicjacja paragonu");
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptInitialize(rec);
        }
    }

    @Override
    public void notifyReceiptChange(ICashierEventsReceipt rec) {
        locLog.logEvent(Level.INFO, "Aktualizacja paragonu");
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptChange(rec);
        }
    }

    @Override
    public void notifyChangePriceLevel(String cashierId, ICashierEventsReceipt rec) {
        // cashierId and rec reach listeners unchanged and nothing is written to the journal.
        for (ICashierEventListener listener : listeners) {
            listener.notifyChangePriceLevel(cashierId, rec);
        }
    }

    @Override
    public void notifyMessage(String message) {
        for (ICashierEventListener listener : listeners) {
            listener.notifyMessage(message);
        }
    }

    @Override
    public void notifyReceiptFreeze(ICashierEventsReceipt rec) {
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptFreeze(rec);
        }
    }

    @Override
    public void notifyReceiptRestore(ICashierEventsReceipt rec) {
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptRestore(rec);
        }
    }

    @Override
    public void notifyReceiptAddProduct(int itemNumber, String cashierId, String gtin, String symbol, INumber qty, INumber discountedPriceWithVat, INumber totalGross, INumber discount, IVatRate vatRate, boolean isPack, ICashierEventsReceipt rec) {
        // Every INumber and vatRate is dereferenced while building the text, so a null among them
        // throws before any listener is notified; isPack and rec are not logged.
        String msg = "Dodanie pozycji na paragon, kasa: " + locPosName + ", kasjer: " + cashierId + ", numer pozycji: " + itemNumber + ", kod kreskowy: " + gtin + ", produkt: " + symbol + ", ilość: " + qty.toStringFormatted("0.000") + ", cena: " + discountedPriceWithVat.toStringFormatted("0.00") + ", rabat w pozycji: " + discount.toStringFormatted("0.00") + ", nowa wartość paragonu: " + totalGross.toStringFormatted("0.00") + " stawka vat: " + vatRate.getName();
        locLog.logEvent(Level.INFO, msg);
        // Arguments are forwarded in the order received, gtin before symbol.
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptAddProduct(itemNumber, cashierId, gtin, symbol, qty, discountedPriceWithVat, totalGross, discount, vatRate, isPack, rec);
        }
    }

    @Override
    public void notifyReceiptStornoItem(int itemNumber, String cashierId, String symbol, String gtin, INumber qty, INumber discountedPriceWithVat, INumber totalGross, ICashierEventsReceipt rec) {
        // Unlike the add event, this signature takes symbol before gtin; the log text and the
        // forwarded call keep that order, so callers must pass them this way round.
        String msg = "Usunięcie pozycji z paragonu, kasa: " + locPosName + ", kasjer: " + cashierId + ", numer pozycji: " + itemNumber + ", produkt: " + symbol + ", kod: " + gtin + ", ilość: " + qty.toStringFormatted("0.000") + ", cena: " + discountedPriceWithVat.toStringFormatted("0.00") + ", nowa wartość paragonu: " + totalGross.toStringFormatted("0.00");
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptStornoItem(itemNumber, cashierId, symbol, gtin, qty, discountedPriceWithVat, totalGross, rec);
        }
    }

    @Override
    public void notifyReceiptValueDiscount(String cashierId, INumber discountValue, INumber totalGross, ICashierEventsReceipt rec) {
        // The line shows the discount amount and the new receipt total, e.g. a 5.00 discount
        // bringing the receipt to 45.00 logs both figures with two decimals.
        String msg = "Udzielenie rabatu kwotowego na paragon, kasa: " + locPosName + ", kasjer: " + cashierId + ", kwota rabatu: " + discountValue.toStringFormatted("0.00") + ", nowa wartość paragonu: " + totalGross.toStringFormatted("0.00");
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptValueDiscount(cashierId, discountValue, totalGross, rec);
        }
    }

    @Override
    public void notifyReceiptPercentDiscount(String cashierId, INumber discountPct, INumber totalGross, ICashierEventsReceipt rec) {
        // discountPct is formatted like money with the pattern "0.00" and no percent sign is
        // appended, so 10 percent logs as 10.00.
        String msg = "Udzielenie rabatu procentowego na paragon, kasa: " + locPosName + ", kasjer: " + cashierId + ", procent rabatu: " + discountPct.toStringFormatted("0.00") + ", nowa wartość paragonu: " + totalGross.toStringFormatted("0.00");
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptPercentDiscount(cashierId, discountPct, totalGross, rec);
        }
    }

    @Override
    public void notifyReceiptItemValueDiscount(String cashierId, INumber discountValue, INumber totalGross, boolean isPack, ICashierEventsReceipt rec) {
        // Item-level value and percent discounts get no journal entry; isPack goes to listeners
        // unchanged.
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptItemValueDiscount(cashierId, discountValue, totalGross, isPack, rec);
        }
    }

    @Override
    public void notifyReceiptItemPercentDiscount(String cashierId, INumber discountPct, INumber totalGross, boolean isPack, ICashierEventsReceipt rec) {
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptItemPercentDiscount(cashierId, discountPct, totalGross, isPack, rec);
        }
    }

    @Override
    public void notifyReceiptAccepted(String cashierId, INumber cashIn, INumber cashOut, int documentNo, String documentType, ICashierEventsReceipt rec) {
        // documentType and documentNo are joined with '#', e.g. type "FV" and number 12 give
        // "(FV#12)"; cashIn is logged as the value and cashOut as the change.
        String msg = "Zapis dokumentu (" + documentType + "#" + Integer.toString(documentNo) + "), kasa: " + locPosName + ", kasjer: " + cashierId + ", wartość: " + cashIn.toStringFormatted("0.00") + ", reszta: " + cashOut.toStringFormatted("0.00");
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptAccepted(cashierId, cashIn, cashOut, documentNo, documentType, rec);
        }
    }

    @Override
    public void notifyReceiptCanceled(String cashierId, INumber totalGross, ICashierEventsReceipt rec) {
        // Only the total at cancellation is logged; rec goes to listeners.
        String msg = "Anulowanie paragonu, kasa: " + locPosName + ", kasjer: " + cashierId + ", wartość: " + totalGross.toStringFormatted("0.00");
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptCanceled(cashierId, totalGross, rec);
        }
    }

    @Override
    public void notifyReceiptCustomerCard(String cashierId, String cardNumber, ICashierEventsReceipt rec) {
        // The card number is written to the journal in full, as given.
        String msg = "Przypisanie karty rabatowej do paragonu, kasa: " + locPosName + ", kasjer: " + cashierId + ", karta: " + cardNumber;
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptCustomerCard(cashierId, cardNumber, rec);
        }
    }

    @Override
    public void notifyReceiptPackageReturn(int itemNumber, String cashierId, String gtin, String symbol, INumber qty, INumber discountedPriceWithVat, INumber totalGross, INumber discount, IVatRate vatRate, ICashierEventsReceipt rec) {
        // vatRate is forwarded but not logged here, unlike in the product add and change events.
        String msg = "Zwrot opakowania na paragonie, kasa: " + locPosName + ", kasjer: " + cashierId + ", numer pozycji: " + itemNumber + ", kod kreskowy: " + gtin + ", opakowanie: " + symbol + ", ilość: " + qty.toStringFormatted("0.000") + ", cena: " + discountedPriceWithVat.toStringFormatted("0.00") + ", rabat w pozycji: " + discount.toStringFormatted("0.00") + ", nowa wartość paragonu: " + totalGross.toStringFormatted("0.00");
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptPackageReturn(itemNumber, cashierId, gtin, symbol, qty, discountedPriceWithVat, totalGross, discount, vatRate, rec);
        }
    }

    @Override
    public void notifyReceiptChangePackageReturn(int itemNumber, String cashierId, String symbol, String gtin, INumber qty, INumber discountedPriceWithVat, INumber totalGross, INumber discount, IVatRate vatRate, ICashierEventsReceipt rec) {
        // Same fields as the package return, with symbol and gtin taken in this signature's order.
        String msg = "Zmiana pozycji: Zwrot opakowania na paragonie, kasa: " + locPosName + ", kasjer: " + cashierId + ", numer pozycji: " + itemNumber + ", opakowanie: " + symbol + ", kod: " + gtin + ", ilość: " + qty.toStringFormatted("0.000") + ", cena: " + discountedPriceWithVat.toStringFormatted("0.00") + ", rabat w pozycji: " + discount.toStringFormatted("0.00") + ", nowa wartość paragonu: " + totalGross.toStringFormatted("0.00");
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptChangePackageReturn(itemNumber, cashierId, symbol, gtin, qty, discountedPriceWithVat, totalGross, discount, vatRate, rec);
        }
    }

    @Override
    public void notifyReceiptChangeProduct(int itemNumber, String cashierId, String symbol, String gtin, INumber qty, INumber discountedPriceWithVat, INumber totalGross, INumber discount, IVatRate vatRate, boolean isPack, ICashierEventsReceipt rec) {
        // The VAT rate name is logged after the total; isPack and rec are only forwarded.
        String msg = "Zmiana pozycji na paragonie, kasa: " + locPosName + ", kasjer: " + cashierId + ", numer pozycji: " + itemNumber + ", produkt: " + symbol + ", kod: " + gtin + ", ilość: " + qty.toStringFormatted("0.000") + ", cena: " + discountedPriceWithVat.toStringFormatted("0.00") + ", rabat w pozycji: " + discount.toStringFormatted("0.00") + ", nowa wartość paragonu: " + totalGross.toStringFormatted("0.00") + ", stawka vat: " + vatRate.getName();
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptChangeProduct(itemNumber, cashierId, symbol, gtin, qty, discountedPriceWithVat, totalGross, discount, vatRate, isPack, rec);
        }
    }

    @Override
    public void notifyShiftOpen(String cashierId, String posId) {
        // posId is forwarded to listeners, but the log line uses locPosName, so the two may
        // differ.
        String msg = "Otwarcie zmiany, kasa: " + locPosName + ", kasjer: " + cashierId;
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyShiftOpen(cashierId, posId);
        }
    }

    /**
     * cashierId is logged as the cashier; info is only passed on.
     */
    @Override
    public void notifyShiftClose(String cashierId, String info) {
        String msg = "Zamknięcie zmiany, kasa: " + locPosName + ", kasjer: " + cashierId;
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyShiftClose(cashierId, info);
        }
    }

    @Override
    public void notifyReceiptInvoice(String cashierId, int invoiceNumber, String invoiceSymbol, INumber totalGross) {
        // invoiceNumber is forwarded but not logged; the journal shows only invoiceSymbol and the
        // gross value.
        String msg = "Wystawienie faktury do paragonu, kasa: " + locPosName + ", kasjer: " + cashierId + ", faktura: " + invoiceSymbol + ", wartość faktury: " + totalGross.toStringFormatted("0.00");
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptInvoice(cashierId, invoiceNumber, invoiceSymbol, totalGross);
        }
    }

    @Override
    public void notifyReceiptRefund(String cashierId, int refundNumber, String refundSymbol, INumber totalGross) {
        // As with invoices, refundNumber is forwarded but only refundSymbol and the value are
        // logged.
        String msg = "Wystawienie zwrotu do paragonu, kasa: " + locPosName + ", kasjer: " + cashierId + ", zwrot: " + refundSymbol + ", wartość zwrotu: " + totalGross.toStringFormatted("0.00");
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyReceiptRefund(cashierId, refundNumber, refundSymbol, totalGross);
        }
    }

    @Override
    public void notifyCashDrawerOpen(String cashierId) {
        String msg = "Otwarcie szuflady, kasa: " + locPosName + ", kasjer: " + cashierId;
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyCashDrawerOpen(cashierId);
        }
    }

    @Override
    public void notifyCashIn(String cashierId, ICurrencyPayment[] dtls) {
        // Writes one journal line per payment, then makes a single call per listener with the
        // whole array. Example: payments in PLN and EUR give two lines and one notifyCashIn per
        // listener; an empty array logs nothing but still notifies listeners, and a null array
        // throws before any of them.
        for (int i = 0; i < dtls.length; i++) {
            String msg = "Wpłata do kasy, kasa: " + locPosName + ", kasjer: " + cashierId + ", kwota: " + dtls[i].getTotalInCurrency().toStringFormatted("0.00") + ", waluta:  " + dtls[i].getCurrency().getCode();
            locLog.logEvent(Level.INFO, msg);
        }
        for (ICashierEventListener listener : listeners) {
            listener.notifyCashIn(cashierId, dtls);
        }
    }

    @Override
    public void notifyCashOut(String cashierId, ICurrencyPayment[] dtls) {
        // Same per-payment logging as notifyCashIn, with the withdrawal text.
        for (int i = 0; i < dtls.length; i++) {
            String msg = "Wypłata z kasy, kasa: " + locPosName + ", kasjer: " + cashierId + ", kwota: " + dtls[i].getTotalInCurrency().toStringFormatted("0.00") + ", waluta:  " + dtls[i].getCurrency().getCode();
            locLog.logEvent(Level.INFO, msg);
        }
        for (ICashierEventListener listener : listeners) {
            listener.notifyCashOut(cashierId, dtls);
        }
    }

    /**
     * cashierId is logged as the cashier; info is only passed on.
     */
    @Override
    public void notifyShiftSuspended(String cashierId, String info) {
        String msg = "Przerwa, kasa: " + locPosName + ", kasjer: " + cashierId;
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyShiftSuspended(cashierId, info);
        }
    }

    /**
     * cashierId is logged as the cashier; info is only passed on.
     */
    @Override
    public void notifyShiftReopen(String cashierId, String info) {
        String msg = "Powrót z przerwy, kasa: " + locPosName + ", kasjer: " + cashierId;
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyShiftReopen(cashierId, info);
        }
    }

    @Override
    public void notifyDailyReport(String cashierId) {
        String msg = "Raport fiskalny dobowy, kasa: " + locPosName + ", kasjer: " + cashierId;
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyDailyReport(cashierId);
        }
    }

    @Override
    public void notifyServiceShiftOpen(String cashierId, String info) {
        // info is forwarded but not written to the journal, as in the service shift close below.
        String msg = "Otwarcie zmiany serwisowej, kasa: " + locPosName + ", kasjer: " + cashierId;
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyServiceShiftOpen(cashierId, info);
        }
    }

    @Override
    public void notifyServiceShiftClose(String cashierId, String info) {
        String msg = "Zamknięcie zmiany serwisowej, kasa: " + locPosName + ", kasjer: " + cashierId;
        locLog.logEvent(Level.INFO, msg);
        for (ICashierEventListener listener : listeners) {
            listener.notifyServiceShiftClose(cashierId, info);
        }
    }

}
