/*
 * Collects a payment terminal's end-of-day report. Setters fill the header and addTransaction
 * appends records; the data then goes two ways. saveXML writes it to an XML file named after the
 * report date. getAsPrintableData takes a snapshot whose counts and sums per transaction type are
 * computed once, from the list as it stands at that moment. Later additions do not reach an
 * earlier snapshot's list, but the transaction objects are shared, so changing one afterwards
 * changes what getTransactions shows without updating the sums.
 */
package pl.com.galnolix.cardpayment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xml.AXMLHandler;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Dane raportu zamknięcia dnia terminala płatniczego: nagłówek (data, MID, TID, zakres numerów
 * pokwitowań) i lista transakcji. Raport zapisuje się jako plik XML i przekazuje do wydruku
 * w postaci {@link TEFTDailyReportPrintableData}, z sumami liczonymi z listy transakcji.
 */
public class TCardPaymentDailyReportData {

    /**
     * Rodzaj transakcji w raporcie.
     */
    public enum TransactionType {SALE, SALE_CANCEL, REFUND, REFUND_CANCEL, UNKNOWN};

    /**
     * Jedna transakcja raportu. Kwota nie obejmuje wypłaty gotówki (cashback), ta jest
     * podawana osobno.
     */
    public static class TDailyReportTransaction {
        /**
         * Every field starts non-null, so a record with no setter called still saves: type
         * UNKNOWN, empty strings, zero amounts and a date from TDateTimeFactory.
         */
        private TransactionType type = TransactionType.UNKNOWN;
        private String transactionNumber = "";
        private IDateTime date = TDateTimeFactory.createDateTime();
        private String cardNumber = "";
        private String cardName = "";
        private INumber amount = TNumbersFactory.ZERO;
        /**
         * Kept apart from amount; the printable summary counts and sums it whatever the
         * transaction type.
         */
        private INumber cashback = TNumbersFactory.ZERO;
        /**
         * currencyAmount and currencyName have setters but no getters; saveXML reads them
         * directly.
         */
        private INumber currencyAmount = TNumbersFactory.ZERO;
        private String currencyName = "";
        private String authorizationCode = "";
        private String authorizationMethod = "";
        private String cardReadMethod = "";

        public TDailyReportTransaction() {
        }

        public TransactionType getType() {
            return type;
        }

        public void setType(TransactionType type) {
            this.type = type;
        }

        public String getTransactionNumber() {
            return transactionNumber;
        }

        public void setTransactionNumber(String transactionNumber) {
            this.transactionNumber = transactionNumber;
        }

        public IDateTime getDate() {
            return date;
        }

        public void setDate(IDateTime date) {
            this.date = date;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public void setCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
        }

        public String getCardName() {
            return cardName;
        }

        public void setCardName(String cardName) {
            this.cardName = cardName;
        }

        public INumber getAmount() {
            return amount;
        }

        public void setAmount(INumber amount) {
            this.amount = amount;
        }

        public INumber getCashback() {
            return cashback;
        }

        public void setCashback(INumber cashback) {
            this.cashback = cashback;
        }

        public void setCurrencyAmount(INumber currencyAmount) {
            this.currencyAmount = currencyAmount;
        }

        public void setCurrencyName(String currencyName) {
            this.currencyName = currencyName;
        }

        public String getAuthorizationCode() {
            return authorizationCode;
        }

        public void setAuthorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
        }

        public String getAuthorizationMethod() {
            return authorizationMethod;
        }

        public void setAuthorizationMethod(String authorizationMethod) {
            this.authorizationMethod = authorizationMethod;
        }

        public String getCardReadMethod() {
            return cardReadMethod;
        }

        public void setCardReadMethod(String cardReadMethod) {
            this.cardReadMethod = cardReadMethod;
        }
    }

    /**
     * Raport w postaci do wydruku. Sumy są liczone z transakcji w chwili utworzenia obiektu:
     * sprzedaż, anulowania sprzedaży, zwroty i anulowania zwrotów osobno; "razem" to liczba
     * wszystkich transakcji i kwota sprzedaż - anulowania sprzedaży - zwroty + anulowania zwrotów;
     * wypłata gotówki to liczba transakcji z niezerowym cashback i suma cashback (ze znakiem).
     */
    public static class TEFTDailyReportPrintableData implements ICardPaymentPrinter.IEFTDailyReportPrintableData {
        private final IDateTime date;
        private final String mid;
        private final String tid;
        private final String receiptBegin;
        private final String receiptEnd;
        /**
         * The constructor copies the list, so later addTransaction calls on the report do not
         * reach this snapshot.
         */
        private final ArrayList<TDailyReportTransaction> transactions;
        /**
         * These counters and sums are set only in the constructor and do not change afterwards.
         */
        private int saleNumber = 0;
        private INumber saleAmount = TNumbersFactory.ZERO;
        private int saleCancelNumber = 0;
        private INumber saleCancelAmount = TNumbersFactory.ZERO;
        private int refundNumber = 0;
        private INumber refundAmount = TNumbersFactory.ZERO;
        private int refundCancelNumber = 0;
        private INumber refundCancelAmount = TNumbersFactory.ZERO;
        private int cashBackNumber = 0;
        private INumber cashBackAmount = TNumbersFactory.ZERO;

        /**
         * Package-private and reached through getAsPrintableData; it reads the report's fields
         * directly.
         */
        TEFTDailyReportPrintableData(TCardPaymentDailyReportData report) {
            date = report.date;
            mid = report.mid;
            tid = report.tid;
            receiptBegin = report.receiptBegin;
            receiptEnd = report.receiptEnd;
            transactions = new ArrayList<TDailyReportTransaction>(report.transactions);
            // Example: a SALE of 100.00 with cashback 50.00, a SALE_CANCEL of 20.00 and a REFUND
            // of 10.00 give sale 1/100.00, sale cancel 1/20.00, refund 1/10.00, cashback 1/50.00,
            // and a total of 3 transactions and 70.00.
            for (TDailyReportTransaction t : transactions) {
                switch (t.getType()) {
                    case SALE:
                        saleNumber++;
                        saleAmount = saleAmount.add(t.getAmount());
                        break;
                    case SALE_CANCEL:
                        saleCancelNumber++;
                        saleCancelAmount = saleCancelAmount.add(t.getAmount());
                        break;
                    case REFUND:
                        refundNumber++;
                        refundAmount = refundAmount.add(t.getAmount());
                        break;
                    case REFUND_CANCEL:
                        refundCancelNumber++;
                        refundCancelAmount = refundCancelAmount.add(t.getAmount());
                        break;
                    // UNKNOWN transactions land here: they count toward getTotalNumber but add to
                    // no amount.
                    default:
                        break;
                }
                // Cashback is checked for every type, so a cancelled sale that carries cashback
                // still raises the cashback count and sum, and negative values lower the sum.
                if (!t.getCashback().isZero()) {
                    cashBackNumber++;
                    cashBackAmount = cashBackAmount.add(t.getCashback());
                }
            }
        }

        public int getSaleNumber() {
            return saleNumber;
        }

        public INumber getSaleAmount() {
            return saleAmount;
        }

        public int getSaleCancelNumber() {
            return saleCancelNumber;
        }

        public INumber getSaleCancelAmount() {
            return saleCancelAmount;
        }

        public int getRefundNumber() {
            return refundNumber;
        }

        public INumber getRefundAmount() {
            return refundAmount;
        }

        public int getRefundCancelNumber() {
            return refundCancelNumber;
        }

        public INumber getRefundCancelAmount() {
            return refundCancelAmount;
        }

        public int getCashBackNumber() {
            return cashBackNumber;
        }

        public INumber getCashBackAmount() {
            return cashBackAmount;
        }

        /**
         * Counts every transaction, UNKNOWN ones included, so this can exceed the sum of the four
         * type counts.
         */
        public int getTotalNumber() {
            return transactions.size();
        }

        public INumber getTotalAmount() {
            // Recomputed from the stored sums on each call; cashback is not part of this total.
            return saleAmount.subtract(saleCancelAmount).subtract(refundAmount).add(refundCancelAmount);
        }

        public IDateTime getDate() {
            return date;
        }

        public String getMID() {
            return mid;
        }

        public String getTID() {
            return tid;
        }

        /**
         * Returns the internal list itself, so a caller that modifies it changes getTotalNumber
         * while the precomputed sums stay as they were.
         */
        public ArrayList<TDailyReportTransaction> getTransactions() {
            return transactions;
        }

        public String getReceiptBegin() {
            return receiptBegin;
        }

        public String getReceiptEnd() {
            return receiptEnd;
        }
    }

    /**
     * Used only when saving; saveXML asks it for a new handler on each call.
     */
    private final IXMLHandlerCreator handlerCreator;
    /**
     * The date names the saved file, so two reports whose dates match to the second write to the
     * same file.
     */
    private IDateTime date = TDateTimeFactory.createDateTime();
    private String mid = "";
    private String tid = "";
    private String receiptBegin = "";
    private String receiptEnd = "";
    /**
     * Keeps insertion order; saveXML writes the transactions in this order, and the printable
     * snapshot copies them in it.
     */
    private final ArrayList<TDailyReportTransaction> transactions = new ArrayList<TDailyReportTransaction>();

    /**
     * @param handlerCreator fabryka obiektów zapisu XML używana przez saveXML
     */
    public TCardPaymentDailyReportData(IXMLHandlerCreator handlerCreator) {
        this.handlerCreator = handlerCreator;
    }

    public void setDate(IDateTime date) {
        this.date = date;
    }

    public void setMID(String mid) {
        this.mid = mid;
    }

    public void setTID(String tid) {
        this.tid = tid;
    }

    public void setReceiptBegin(String receiptBegin) {
        this.receiptBegin = receiptBegin;
    }

    public void setReceiptEnd(String receiptEnd) {
        this.receiptEnd = receiptEnd;
    }

    public void addTransaction(TDailyReportTransaction transaction) {
        transactions.add(transaction);
    }

    /**
     * @return raport w postaci do wydruku, z sumami policzonymi z bieżącej listy transakcji
     */
    public TEFTDailyReportPrintableData getAsPrintableData() {
        // Each call builds a new snapshot, so its sums reflect the transactions added up to that
        // moment.
        return new TEFTDailyReportPrintableData(this);
    }

    /**
     * Zapisuje raport w katalogu jako plik "raport_yyyyMMdd_HHmmss.xml" (data raportu).
     * @param dir katalog raportów dziennych; zakładany, gdy nie istnieje
     * @return pełna nazwa zapisanego pliku
     * @throws ECardPaymentException gdy zapis się nie powiódł
     */
    public String saveXML(String dir) throws ECardPaymentException {
        // No separator is added between prepareDir's result and the file name; the path is that
        // result followed directly by raport_.
        final String path = TTools.prepareDir(dir);
        final String fname = path + "raport_" + date.toStringFormatted("yyyyMMdd_HHmmss") + ".xml";

        final TXMLElement root = new TXMLElement("CardPaymentDailyReport", "");
        // The file name uses yyyyMMdd_HHmmss, while the Date element uses yyyyMMddHHmmss with no
        // underscore.
        root.addSubElement("Date", date.toStringFormatted("yyyyMMddHHmmss"));
        root.addSubElement("MID", mid);
        root.addSubElement("TID", tid);
        root.addSubElement("ReceiptBegin", receiptBegin);
        root.addSubElement("ReceiptEnd", receiptEnd);
        // The whole tree is built in memory before any file is opened, so a null field, such as an
        // amount set to null, throws here before the try below, as an unchecked exception and not
        // as ECardPaymentException.
        final TXMLElement list = root.addSubElement("Transactions", "");
        for (TDailyReportTransaction t : transactions) {
            final TXMLElement e = list.addSubElement("Transaction", "");
            // The type is written by its enum name, for example SALE_CANCEL.
            e.addSubElement("Type", t.type.toString());
            e.addSubElement("TransactionNumber", t.transactionNumber);
            e.addSubElement("Date", t.date.toStringFormatted("yyyyMMddHHmmss"));
            e.addSubElement("CardNumber", t.cardNumber);
            e.addSubElement("CardName", t.cardName);
            // Money is written with the pattern 0.00, two decimals and at least one integer digit,
            // so 5 is written as 5.00.
            e.addSubElement("Amount", t.amount.toStringFormatted("0.00"));
            e.addSubElement("Cashback", t.cashback.toStringFormatted("0.00"));
            e.addSubElement("CurrencyAmount", t.currencyAmount.toStringFormatted("0.00"));
            e.addSubElement("CurrencyName", t.currencyName);
            e.addSubElement("AuthorizationCode", t.authorizationCode);
            e.addSubElement("AuthorizationMethod", t.authorizationMethod);
            e.addSubElement("CardReadMethod", t.cardReadMethod);
        }

        try {
            // mkdirs returns false when the directory already exists; that result is ignored, and
            // a real problem surfaces when the stream opens.
            new java.io.File(path).mkdirs();
            final AXMLHandler handler = handlerCreator.createHandler();
            // false means overwrite rather than append, so an earlier report with the same name is
            // replaced.
            final OutputStream out = new FileOutputStream(fname, false);
            try {
                handler.writeXMLDocument(root, out, "UTF-8");
            } finally {
                // Closing in finally releases the file even when writing fails; the exception
                // still reaches the catch below.
                out.close();
            }
        } catch (Exception ex) {
            // A failure in handler creation, opening, writing or closing is wrapped, with the
            // target file name in the message.
            throw new ECardPaymentException("Błąd zapisu raportu zamknięcia dnia: " + fname, ex);
        }
        // Reached only after the write and close have both succeeded.
        return fname;
    }
}
