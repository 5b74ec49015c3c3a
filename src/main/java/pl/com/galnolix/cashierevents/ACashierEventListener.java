/*
 * Turns cashier events into short lines of Polish text and passes each one to sendText, which the
 * concrete subclass implements to decide where the text goes. The constructor reads one
 * configuration section once into final fields: the SendBarcode and SendMessages flags and the
 * line separator bytes, which are converted to a string and appended to every line. The handlers
 * share only these settings and keep no state of their own between calls, so the start of a
 * receipt is detected from the receipt's current items each time a product is added. Item, total
 * and change lines use a common width so that amounts line up at the same column.
 */
package pl.com.galnolix.cashierevents;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.document.sale.shared.ICurrencyPayment;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa abstrakcyjna zdarzeń kasjerskich
 *
 */
abstract class ACashierEventListener implements ICashierEventListener {

    protected final ISIngleSectionConfigParams cfgParams;
    protected final IEventJournal eventLog;

    protected final TTools.PlCharSet cfgCharSet;
    protected final boolean cfgSendBarcode;
    protected final boolean cfgSendMessages;
    private byte[] cfgLineSeparator;
    private String sLineSeparator;

    ACashierEventListener(ISIngleSectionConfigParams params, IEventJournal journal) {
        cfgParams = params;
        // The caller's journal is wrapped by the factory under the type tag "CET" rather than
        // stored as it is.
        eventLog = EventJournalFactory.createTypeDependentEventJournal("CET", journal);

        // If the section has no CharSet entry, "ASCII" is used.
        cfgCharSet = TTools.getCharSet(cfgParams.readParamAsStringWithDefault("CharSet", "ASCII"));
        cfgSendBarcode = cfgParams.readParamAsBooleanWithDefault("SendBarcode", false);
        cfgSendMessages = cfgParams.readParamAsBooleanWithDefault("SendMessages", false);
        // If LineSeparator is absent it defaults to a single newline byte. It is converted to a
        // string once here, so each handler can append it with plain string concatenation.
        cfgLineSeparator = cfgParams.readParamAsByteTabWithDefault("LineSeparator", new byte[]{'\n'});
        sLineSeparator = TTools.strLSBBytes(cfgLineSeparator);
    }

    /**
     * Every handler's output goes through this call. The text passed in already ends with the
     * configured separator, so a line usually arrives complete in a single call.
     */
    protected abstract void sendText(String text);

    @Override
    public void notifyShiftOpen(String id, String name) {
        // The shift name is shown in brackets, followed by the id.
        sendText(String.format(">> Otwarcie zmiany: [%s] %s <<%s", name, id, sLineSeparator));
    }

    @Override
    public void notifyShiftSuspended(String id, String name) {
        sendText(String.format(">> Wstrzymanie pracy: [%s] %s <<%s", name, id, sLineSeparator));
    }

    @Override
    public void notifyShiftReopen(String id, String name) {
        sendText(String.format(">> Wznowienie pracy: [%s] %s <<%s", name, id, sLineSeparator));
    }

    @Override
    public void notifyShiftClose(String id, String name) {
        sendText(String.format(">> Zamknięcie zmiany: [%s] %s <<%s", name, id, sLineSeparator));
    }

    @Override
    public void notifyReceiptChange(ICashierEventsReceipt receipt) {
        // nic nie rób...
    }

    @Override
    public void notifyReceiptRestore(ICashierEventsReceipt receipt) {
        // Restoring and freezing a receipt each produce two lines: the receipt id, then its UUID.
        sendText(">> Paragon nr " + receipt.getReceiptId() + " odparkowano <<" + sLineSeparator);
        sendText(">> UUID: " + receipt.getUUID() + " <<" + sLineSeparator);
    }

    @Override
    public void notifyReceiptFreeze(ICashierEventsReceipt receipt) {
        sendText(">> Paragon nr " + receipt.getReceiptId() + " zaparkowano <<" + sLineSeparator);
        sendText(">> UUID: " + receipt.getUUID() + " <<" + sLineSeparator);
    }

    @Override
    public void notifyReceiptInitialize(ICashierEventsReceipt currentReceipt) {
        // nic nie rób...
    }

    @Override
    public void notifyReceiptInvoice(String id, int receiptNumber, String invoice, INumber ammount) {
        sendText(">> Faktura do paragonu <<" + sLineSeparator);
    }

    @Override
    public void notifyReceiptRefund(String id, int receiptNumber, String invoice, INumber ammount) {
        sendText(">> Zwrot do paragonu <<" + sLineSeparator);
    }

    @Override
    public void notifyReceiptCustomerCard(String id, String cartdNumber, ICashierEventsReceipt receipt) {
        sendText(">> Karta klienta: " + cartdNumber + " <<" + sLineSeparator);
    }

    @Override
    public void notifyChangePriceLevel(String levelNumber, ICashierEventsReceipt receipt) {
        sendText(">> Zmieniono poziom cen na: " + levelNumber + " <<" + sLineSeparator);
    }

    @Override
    public void notifyReceiptAddProduct(int position, String code, String barcode, String name, INumber quantity, INumber price, INumber value, INumber grossValue, IVatRate vatRate, boolean active, ICashierEventsReceipt receipt) {
        // a single item with quantity one marks the start of a new receipt
        ICashierEventsReceiptItem[] items = receipt.getItems(true);
        // getItems(true) is read fresh on every call. Scanning a first item with quantity 1 prints
        // the header. If the first item has quantity 2, or if a second item is added (so the
        // length is 2), no header is printed.
        if (items.length == 1 && TNumbersFactory.ONE.compareTo(items[0].getQuantity()) == 0) {
            sendText(">> Rozpoczęcie paragonu <<" + sLineSeparator);
            sendText(">> UUID: " + receipt.getUUID() + " <<" + sLineSeparator);
        }

        // The barcode line is written only when SendBarcode is true, which is false by default.
        if (cfgSendBarcode) {
            sendText("BARCODE: " + barcode + sLineSeparator);
        }
        // For example, quantity 2 and price 3.5 give "2.000 x 3.50zł.", which is 15 characters
        // long. The name is then passed to strMinMax with both bounds set to 35 - 15 = 20 and a
        // space as the fill character, and a single space separates the name from the suffix.
        String sSuffix = String.format("%s x %sz\u0142.", quantity.toStringFormatted("0.000"), price.toStringFormatted("0.00"));
        sendText(TTools.strMinMax(name, 35 - sSuffix.length(), 35 - sSuffix.length(), ' ') + " " + sSuffix + sLineSeparator);
    }

    @Override
    public void notifyReceiptCanceled(String id, INumber ammount, ICashierEventsReceipt receipt) {
        sendText(">> Paragon anulowany <<" + sLineSeparator);
        sendText(">> UUID: " + receipt.getUUID() + " <<" + sLineSeparator);
    }

    @Override
    public void notifyReceiptChangeProduct(int position, String code, String barcode, String name, INumber quantity, INumber price, INumber value, INumber grossValue, IVatRate vatRate, boolean active, ICashierEventsReceipt receipt) {
        notifyReceiptAddProduct(position, code, name, "(ZMIANA) " + barcode, quantity, price, value, grossValue, vatRate, active, receipt);
    }

    @Override
    public void notifyReceiptStornoItem(int position, String code, String name, String barcode, INumber quantity, INumber price, INumber value, ICashierEventsReceipt receipt) {
        if (cfgSendBarcode) {
            sendText("BARCODE: " + barcode + sLineSeparator);
        }
        // The quantity is negated, so voiding one unit shows as "-1.000 x ...". The "(STORNO) "
        // prefix counts against the same name width as the name itself.
        String sSuffix = String.format("%s x %sz\u0142.", quantity.negate().toStringFormatted("0.000"), price.toStringFormatted("0.00"));
        sendText(TTools.strMinMax("(STORNO) " + name, 35 - sSuffix.length(), 35 - sSuffix.length(), ' ') + " " + sSuffix + sLineSeparator);
        // Once the void leaves getItems(false) empty, an extra line reports that the last position
        // was removed.
        if (receipt.getItems(false).length == 0) {
            sendText(">> Usunięto ostatnią pozycję <<" + sLineSeparator);
        }
    }

    @Override
    public void notifyReceiptPercentDiscount(String id, INumber percent, INumber ammount, ICashierEventsReceipt currentReceipt) {
        sendText(">> Rabat na paragon: " + percent.toStringFormatted("0.00") + "% <<" + sLineSeparator);
    }

    @Override
    public void notifyReceiptValueDiscount(String id, INumber percent, INumber ammount, ICashierEventsReceipt currentReceipt) {
        sendText(">> Rabat na paragon: " + percent.toStringFormatted("0.00") + " <<" + sLineSeparator);
    }

    @Override
    public void notifyReceiptItemPercentDiscount(String id, INumber percent, INumber ammpunt, boolean nextpos, ICashierEventsReceipt newReceipt) {
        sendText(">> Rabat na " + (nextpos ? "każdą następną " : "pojedynczą ") + "pozycję: " + percent.toStringFormatted("0.00") + "% <<" + sLineSeparator);
    }

    @Override
    public void notifyReceiptItemValueDiscount(String id, INumber percent, INumber ammount, boolean nextpos, ICashierEventsReceipt newReceipt) {
        sendText(">> Rabat na " + (nextpos ? "każdą następną " : "pojedynczą ") + "pozycję: " + percent.toStringFormatted("0.00") + " <<" + sLineSeparator);
    }

    @Override
    public void notifyReceiptPackageReturn(int position, String code, String barcode, String name, INumber quantity, INumber price, INumber value, INumber grossValue, IVatRate vatRate, ICashierEventsReceipt newReceipt) {
        if (cfgSendBarcode) {
            sendText("BARCODE: " + barcode + sLineSeparator);
        }
        // Package returns use the same layout as a sale line. The quantity is negated and the name
        // is prefixed with "(ZWR.OP.) ".
        String sSuffix = String.format("%s x %sz\u0142.", quantity.negate().toStringFormatted("0.000"), price.toStringFormatted("0.00"));
        sendText(TTools.strMinMax("(ZWR.OP.) " + name, 35 - sSuffix.length(), 35 - sSuffix.length(), ' ') + " " + sSuffix + sLineSeparator);
    }

    @Override
    public void notifyReceiptChangePackageReturn(int position, String code, String barcode, String name, INumber quantity, INumber price, INumber value, INumber grossValue, IVatRate vatRate, ICashierEventsReceipt newReceipt) {
        notifyReceiptPackageReturn(position, code, name, "(ZMIANA) " + barcode, quantity, price, value, grossValue, vatRate, newReceipt);
    }

    @Override
    public void notifyReceiptAccepted(String id, INumber amount, INumber change, int receiptNumber, String receiptName, ICashierEventsReceipt receipt) {
        sendText("------------------------------------" + sLineSeparator);
        // "Razem:" is 6 characters, plus a 27-wide right-aligned amount, plus "zł.". "Reszta:" is
        // 7 characters, plus a 26-wide amount, plus "zł.". Both come to 36 characters, so the two
        // amounts end in the same column while they fit their widths. The change line ends with
        // two separators, which leaves a blank line after it.
        sendText(String.format("Razem:%27sz\u0142.%s", amount.toStringFormatted("0.00"), sLineSeparator));
        sendText(String.format("Reszta:%26sz\u0142.%s", change.toStringFormatted("0.00"), sLineSeparator + sLineSeparator));

        // Each payment form gets its own line, using the text its toString returns.
        for (ICashierEventsReceipt.TCashierEventsReceiptPayment payment : receipt.getPaymentForms()) {
            sendText("Zapłacono: " + payment.toString() + sLineSeparator);
        }
        // The closing line and the UUID are written only when receiptName is exactly "dtReceipt".
        // Calling equals on the literal makes a null name just fail the test.
        if ("dtReceipt".equals(receiptName)) {
            sendText(sLineSeparator + ">> Paragon nr " + receiptNumber + " zamknięto << " + sLineSeparator);
            sendText(">> UUID: " + receipt.getUUID() + " <<" + sLineSeparator);
        }
    }

    @Override
    public void notifyCashIn(String id, ICurrencyPayment[] payments) {
        sendText(">> Wpłata <<" + sLineSeparator);
        // Each payment line shows the amount in its own currency followed by the currency code. An
        // empty array leaves only the header and the ">> <<" footer.
        for (int i = 0; i < payments.length; i++) {
            sendText(String.format(">>    %s %s <<%s", payments[i].getTotalInCurrency().toStringFormatted("0.00"), payments[i].getCurrency().getCode(), sLineSeparator));
        }
        sendText(">> <<" + sLineSeparator);
    }

    @Override
    public void notifyCashOut(String id, ICurrencyPayment[] payments) {
        sendText(">> Wypłata <<" + sLineSeparator);
        for (int i = 0; i < payments.length; i++) {
            sendText(String.format(">>    %s %s <<%s", payments[i].getTotalInCurrency().toStringFormatted("0.00"), payments[i].getCurrency().getCode(), sLineSeparator));
        }
        sendText(">> <<" + sLineSeparator);
    }

    @Override
    public void notifyCashDrawerOpen(String id) {
        sendText(">> Otwarcie szuflady <<" + sLineSeparator);
    }

    @Override
    public void notifyDailyReport(String id) {
        sendText(String.format(">> Raport dobowy fiskalny <<" + sLineSeparator));
    }

    @Override
    public void notifyMessage(String message) {
        // Messages are dropped entirely unless SendMessages is true. When they are sent, each
        // piece returned by TTools.split for the value 30 is numbered from 1, so the first piece
        // reads "!![1] ... !!".
        if (cfgSendMessages) {
            final String[] lines = TTools.split(message, 30);
            for (int i = 0; i < lines.length; i++) {
                sendText(String.format("!![%d] %s !!%s", i + 1, lines[i], sLineSeparator));
            }
        }
    }

    @Override
    public void notifyServiceShiftOpen(String id, String name) {
        // Service shifts print the same text as ordinary shift opening and closing, so the output
        // does not tell the two kinds apart.
        sendText(String.format(">> Otwarcie zmiany: [%s] %s <<%s", name, id, sLineSeparator));
    }

    @Override
    public void notifyServiceShiftClose(String id, String name) {
        sendText(String.format(">> Zamknięcie zmiany: [%s] %s <<%s", name, id, sLineSeparator));
    }

}
