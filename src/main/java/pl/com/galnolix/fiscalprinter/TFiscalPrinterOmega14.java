/*
 * Drives a fiscal printer over an ISerialPort link, turning receipt, report, cash and status calls
 * into ESC-prefixed command codes whose numbers travel as little-endian characters. A sale runs
 * beginFiscalReceipt, then item or package lines that add to the running total in the TTransaction
 * held by openedReceiptId, then endFiscalReceipt, which sends the total, extra lines, payments and
 * the finishing command before resetReceipt; cancelReceipt aborts instead. The first command opens
 * the port and runs initialize, which corrects the clock and loads the VAT table that item lines,
 * totalizers and letters depend on. checkStatus polls two status bytes and turns error bits into
 * exceptions.
 */
package pl.com.galnolix.fiscalprinter;

import java.text.ParseException;
import java.util.GregorianCalendar;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.serialport.CommunicationConstants;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TBitSet;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Drukarka fiskalna Elzab Omega 1.4
 */
class TFiscalPrinterOmega14 extends AFiscalPrinter implements IFiscalPrinter {

    /**
     * Maksymalna ilosc buforowanych znakow - w przypadku drukarek wg USB
     */
    private static final int MAX_USB_BUFFER = 120;

    /**
     * Znacznik rozpoznajacy w tabeli stawek VAT stawke niezdefiniowana
     */
    private final static int VAT_UNDEFINED = 32768;

    /**
     * Znacznik rozpoznajacy w tabeli stawek VAT stawke zwolniona
     */
    private final static int VAT_ZW = 16384;

    /**
     * Ilosc stawek VAT
     */
    private final static int CNT_VAT_RATES = 7;

    /**
     * Identyfikator transakcji (paragonu) wydawany przez te drukarke
     */
    protected class TTransaction implements IFiscalPrinter.IFPTransactionId {

        /**
         * Tryb symulacji - paragon zostal juz wydrukowany, nie nalezy go drukowac ponownie
         */
        boolean simulateMode = false;
        /**
         * Numer sekwencyjny opakowania w ramach transakcji
         */
        private short packageNo = 0;

        /**
         * Suma paragonu
         */
        INumber total = TNumbersFactory.ZERO;

        // kopie parametrów przekazanych w beginFiscalReceipt
        private final IFiscalPrinter.IFPOperator operator;
        private final String ecrNumber;
        /**
         * ecrNumber and systemNo are kept as given; beginFiscalReceipt compares the systemNo of a
         * leftover transaction with the new call to decide whether a retry belongs to the same
         * sale.
         */
        private final String systemNo;

        /**
         * Numer paragonu na drukarce uzyskany w poleceniu beginFiscalReceipt
         */
        int receiptNoOnPrinter;

        /**
         * receiptNoOnPrinter is the printer's receipt counter read just before the opening
         * command; beginFiscalReceipt and cancelReceipt compare later counter reads with it to
         * tell whether this receipt was completed on the printer.
         */
        protected TTransaction(IFiscalPrinter.IFPOperator operator, String ecrNumber, String systemNo, int receiptNoOnPrinter) {
            this.operator = operator;
            this.ecrNumber = ecrNumber;
            this.systemNo = systemNo;
            this.receiptNoOnPrinter = receiptNoOnPrinter;
        }

        /**
         * @return operator noted from beginFiscalReceipt call
         */
        protected IFiscalPrinter.IFPOperator getOperator() {
            return operator;
        }

        /**
         * @return ecrNumber noted from beginFiscalReceipt call
         */
        protected String getEcrNumber() {
            return ecrNumber;
        }

        /**
         * @return systemNo noted from beginFiscalReceipt call
         */
        protected String getsystemNo() {
            return systemNo;
        }

        /**
         * Zwraca kolejny numer sekwencyjny opakowania w tej transakcji.
         *
         * @return kolejny nr opakowania
         * @throws pl.com.galnolix.fiscalprinter.EFiscalPrinterException
         */
        protected short getNextPackageNo() throws EFiscalPrinterException {
            // packageNo starts at 0 and is pre-incremented, so the numbers handed out run from 1
            // to 20; the 21st request in one transaction throws before incrementing and leaves
            // packageNo at 20. Each number becomes the package id sent with command 0x17 and the
            // name under which the package is stored in packagesSold.
            if (packageNo == 20) {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Przekroczono_max._ilosc_opakowan_zwrotnych"));
            }
            return ++packageNo;
        }
    }

    /**
     * Raised by initialize before its work and lowered again only when reading the VAT table
     * fails; openConnection and beginFiscalReceipt consult it, so clock correction and the table
     * read happen once per successful start.
     */
    private boolean initialized = false;

    /**
     * Stawki VAT zdefiniowane w drukarce
     */
    private int[] vatRates = new int[CNT_VAT_RATES];

    /**
     * Every slot of vatRates starts as VAT_UNDEFINED, so until readVatRates succeeds getVatDigit
     * finds no rate, and getPrinterStatus reports zero VAT rates and skips every totalizer.
     */
    TFiscalPrinterOmega14(ISIngleSectionConfigParams config, ISIngleSectionConfigParams extraConfig, IEventJournal eventJournal,
            ISerialPort port) {
        super(config, extraConfig, eventJournal, port);
        for (int i = 0; i < vatRates.length; i++) {
            vatRates[i] = VAT_UNDEFINED;
        }
    }

    /**
     * Returns at once when the port is already active, which lets sendAndCheck, sendAndReceive and
     * checkStatus call it before every command. A port name containing ':' is passed to port.open
     * as it is; any other name is opened at 9600 baud, 8 data bits, 1 stop bit and even parity. An
     * open failure becomes an OPERATION_NOT_POSSIBLE EFiscalPrinterException. After opening,
     * initialize runs if it has not completed, and it sends its own commands back through this
     * method.
     */
    protected void openConnection() throws EFiscalPrinterException {
        if (port.isActive()) {
            return;
        }
        try {
            if (cfgPortName.contains(":"))
                port.open(cfgPortName);
            else
                port.open(cfgPortName, ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8, ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_EVEN);
            port.setTimeout(5000);
        } catch (ESerialPortException e) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Blad_otwarcia_portu_komunikacyjnego"), getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
        }

        if (openedReceiptId == null && isInTransaction()) { //awaryjne zamkniecie paragonu
            cancelReceipt();
        }

        if (!initialized) {
            initialize();
        }
    }

    @Override
    public void closeConnection() {
        if (port != null) {
            port.close();
        }
    }

    @Override
    public void initialize() throws EFiscalPrinterException {
        if (initialized) {
            return;
        }
        // The flag is raised before the work because correctPrinterClock and readVatRates send
        // commands through sendAndCheck or sendAndReceive, which call openConnection, which would
        // otherwise call initialize again while it is still running.
        initialized = true; // zabezpieczenie przed rekurencyjnym wywolaniem

        // A failed clock correction does not stop initialization; it is only logged as a warning,
        // using the error description's message when one is attached and the exception message
        // otherwise.
        try {
            correctPrinterClock(false);
        } catch (EFiscalPrinterException e) {
            EFiscalPrinterException.IFPErrorDescription descr = e.getErrorDescription();
            locEventJournal.logEvent(Level.WARNING, descr != null ? e.getErrorDescription().getMessage() : e.getMessage(), e);
        }
        // A failed VAT table read lowers the flag again and rethrows, so the next command that
        // opens the connection retries the whole initialization, clock correction included.
        try {
            readVatRates();
        } catch (EFiscalPrinterException e) {
            initialized = false;
            throw e;
        }
    }

    /**
     * Turns the gap between the target time and the printer's current clock into a whole-minute
     * offset limited to 60 and sends it as three raw character values: a direction flag, the tens
     * digit and the units digit. Example: a printer 37 minutes behind gives +2,220,000 ms, then 37
     * minutes, timePlus true, so the values 1, 3, 7; a printer 95 minutes ahead gives 60 minutes,
     * flag 0, then 6 and 0. Status is checked before and after, and a NAK means the printer
     * refused the change.
     */
    @Override
    protected void setPrinterRTC(GregorianCalendar gcal) throws EFiscalPrinterException {
        long tlocal = getDeviceDateTime().getCalendar().getTimeInMillis();
        long ttorg = gcal.getTimeInMillis();
        long toff = ttorg - tlocal;
        boolean timePlus = true;
        if (toff < 0) {
            toff *= -1L;
            timePlus = false;
        }
        // Integer division truncates, so a gap below one minute becomes 0 and a gap of 90 seconds
        // becomes 1 minute.
        toff /= 60000; // milisekundy->minuty
        if (toff > 60) {
            toff = 60L;
        }

        int toffT = (int) toff / 10;
        int toffJ = (int) toff % 10;

        // (timePlus ? 0 : 1) ^ 1 yields 1 when the clock must move forward and 0 when it must move
        // back; %c writes this flag and both digits as raw values, not as the characters '0' to
        // '9'.
        String data = String.format("%c%c%c", ((timePlus ? 0 : 1) ^ 1), toffT, toffJ); //$NON-NLS-1$ 
        if (!sendAndCheck(0x36, data, true, true, false, false)) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Drukarka_nie_zezwala_na_zmiane_czasu._Sprawdz,_czy_wykonano_raport_dobowy_itp."));
        }
        locEventJournal.logEvent(Level.INFO, Messages.getInstance().getString("TFiscalPrinterOmega14.Skorygowano_czas_na_drukarce_fiskalnej")); //$NON-NLS-1$
    }

    /**
     * Reads the receipt counter first, then decides what to do with a transaction left in
     * openedReceiptId by an attempt that never reached endFiscalReceipt or cancelReceipt. Same
     * systemNo and unchanged counter: that receipt never printed, so it is dropped and a new one
     * opened. Same systemNo and changed counter: it did print, so the old object is returned in
     * simulateMode and later item and end calls print nothing. Different systemNo: the old object
     * is dropped. Example: stored 41, read 42 means simulation; read 41 means a fresh start.
     */
    @Override
    public IFiscalPrinter.IFPTransactionId beginFiscalReceipt(IFiscalPrinter.IFPOperator operator, String ecrNumber, String systemNo, boolean taxFreeOperation, IFiscalPrinter.IFPAirlineTicketInfo flightTicket, String reserved) throws EFiscalPrinterException {
        debugIt("", Messages.getInstance().getString("TFiscalPrinterOmega14.###_Rozpoczecie_transakcji_nr_sys._") + systemNo, 3);//$NON-NLS-1$ //$NON-NLS-2$
        if (!initialized) {
            initialize();
        }

        // getPrinterStatus with STATUS_RQ_RECEIPT_NUMBER issues commands 0x66 and 0xd9; the
        // counter read here becomes the baseline of the new TTransaction.
        int receiptNoOnPrinter = getPrinterStatus(STATUS_RQ_RECEIPT_NUMBER).getReceiptCount();
        debugIt("", Messages.getInstance().getString("TFiscalPrinterOmega14.###_Rozpoczecie_transakcji_nr_sys._###_Numer_ostatniego_par._na_drukarce_") + receiptNoOnPrinter, 1);//$NON-NLS-1$ //$NON-NLS-2$

        if (openedReceiptId != null) { //istnieje niezniszczony obiekt IFPTransactionId poprzedniego paragonu
            debugIt("", Messages.getInstance().getString("TFiscalPrinterOmega14.___###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu"), 0);//$NON-NLS-1$ //$NON-NLS-2$
            if (systemNo.compareTo(((TTransaction) openedReceiptId).systemNo) == 0) {
                debugIt("", Messages.getInstance().getString("TFiscalPrinterOmega14.___#_-_numer_systemowy_zgadza_sie_z_biezacym"), 0);//$NON-NLS-1$ //$NON-NLS-2$
                if (receiptNoOnPrinter == ((TTransaction) openedReceiptId).receiptNoOnPrinter) {
                    debugIt("", Messages.getInstance().getString("TFiscalPrinterOmega14.___#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"), 0);//$NON-NLS-1$ //$NON-NLS-2$
                    openedReceiptId = null;
                } else {
                    debugIt("", Messages.getInstance().getString("TFiscalPrinterOmega14.___#_-_zmiana_numeru_paragonu_na_drukarce_") + ((TTransaction) openedReceiptId).receiptNoOnPrinter + Messages.getInstance().getString("TFiscalPrinterOmega14._na_") + receiptNoOnPrinter, 0);//$NON-NLS-1$ //$NON-NLS-2$
                    debugIt("", Messages.getInstance().getString("TFiscalPrinterOmega14.___#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"), 0);//$NON-NLS-1$ //$NON-NLS-2$
                    ((TTransaction) openedReceiptId).simulateMode = true;
                }
            } else {
                debugIt("", Messages.getInstance().getString("TFiscalPrinterOmega14.___#_-_numer_systemowy_sie_nie_zgadza"), 0);//$NON-NLS-1$ //$NON-NLS-2$
                openedReceiptId = null;
            }
        }

        // Only a fresh start checks status, sends the opening command 0x21 (labelled
        // rozpoczecie_transakcji in getSequenceDescription) and stores a new TTransaction; in
        // simulation the printer is not contacted again and the earlier object is returned.
        if (openedReceiptId == null) {
            checkStatus(false, true);
            sendAndCheck(0x21, "", true, true, false, false); //$NON-NLS-1$
            openedReceiptId = new TTransaction(operator, ecrNumber, systemNo, receiptNoOnPrinter);
        }

        return openedReceiptId;
    }

    /**
     * In simulateMode the receipt is already on paper, so only local state is reset. Otherwise the
     * order is fixed: 0x07 with the running total kept in openedReceiptId rather than tranTotal,
     * optional 0x09 extra lines, payment lines, and finally 0x24 with status checks before and
     * after. A NAK on 0x24 throws and leaves the transaction open, while success clears it and
     * both package lists through resetReceipt.
     */
    @Override
    public void endFiscalReceipt(IFiscalPrinter.IFPTransactionId transactionId, INumber tranTotal, IFiscalPrinter.IFPDiscount tranDiscount, IFiscalPrinter.IFPPayment[] payments, IFiscalPrinter.IFPTransactionExtInfo[] extInfos) throws EFiscalPrinterException {
        throwBadReceiptId(openedReceiptId);
        if (transactionId != null && ((TTransaction) transactionId).simulateMode) {
            resetReceipt();
            return;
        }

        // The total is sent as a 4-character little-endian count of hundredths: 27.50 becomes 2750
        // = 0x0ABE, sent as 0xBE, 0x0A, 0x00, 0x00.
        sendAndCheck(0x07, valToString(((TTransaction) openedReceiptId).total, 2), false, false, false, false);

        // Each recognised extra info becomes one 0x09 line; the text is cut to a width and
        // right-aligned by the %Ns specifier after its prefix. Types not listed in the switch
        // print nothing. The NIP text is cut to 22 characters but padded to 28.
        for (IFiscalPrinter.IFPTransactionExtInfo extInfo : extInfos) {
            switch (extInfo.getType()) {
                case CUSTOMER_CARD:
                    sendAndCheck(0x09, String.format(">%31s\n", TTools.strMax(extInfo.getInfo(), 31)), false, false, false, false); //$NON-NLS-1$
                    break;
                case TRANSACTION_NUMBER:
                    sendAndCheck(0x09, String.format(Messages.getInstance().getString("TFiscalPrinterOmega14._SYSTEMOWY%22s"), TTools.strMax(extInfo.getInfo(), 22)), false, false, false, false); //$NON-NLS-1$
                    break;
                case NIP_NUMBER:
                    sendAndCheck(0x09, String.format("< NIP%28s\n", TTools.strMax(extInfo.getInfo(), 22)), false, false, false, false); //$NON-NLS-1$
                    break;
                case CAR_LICENSE_PLATE:
                    sendAndCheck(0x09, String.format(Messages.getInstance().getString("TFiscalPrinterOmega14._REJESTR.%23"), TTools.strMax(extInfo.getInfo(), 23)), false, false, false, false); //$NON-NLS-1$
                    break;
                case CAR_MILEAGE:
                    sendAndCheck(0x09, String.format("=%24s\n", TTools.strMax(extInfo.getInfo(), 24)), false, false, false, false); //$NON-NLS-1$
                    break;
                case LS_POINTS:
                    sendAndCheck(0x09, convertPl(String.format(Messages.getInstance().getString("TFiscalPrinterOmega14._PKT._BIEZ_TRAN.%8s"), TTools.strMax(extInfo.getInfo(), 8))), false, false, false, false); //$NON-NLS-1$
                    break;
                case LS_POINTS_TOTAL:
                    sendAndCheck(0x09, convertPl(String.format(Messages.getInstance().getString("TFiscalPrinterOmega14._PKT._RAZEM%13s"), TTools.strMax(extInfo.getInfo(), 13))), false, false, false, false); //$NON-NLS-1$
                    break;
            }
        }

        // Payment type numbers follow the order of the forms sent, start at 1 and continue into
        // the foreign-currency loop below. sendPayment drops any type number above 4, so only the
        // first four forms reach the printer. Example: cash, card and coupon in the default
        // currency get 1, 2 and 3, and a first foreign payment gets 4.
        int i = 1;
        for (IFiscalPrinter.IFPPayment p : payments) {
            if (p.isDefaultCurrency()) {
                // Cash is sent even when it is zero, so the first default-currency payment object
                // takes type 1 whatever its cash amount.
                sendPayment(i++, Messages.getInstance().getString("TFiscalPrinterOmega14.GOTOWKA_"), p.getCash(), false); //$NON-NLS-1$
                if (!p.getCard().isZero()) {
                    sendPayment(i++, Messages.getInstance().getString("TFiscalPrinterOmega14.KARTA"), p.getCard(), false); //$NON-NLS-1$
                }
                if (!p.getCheck().isZero()) {
                    sendPayment(i++, Messages.getInstance().getString("TFiscalPrinterOmega14.CZEKIEM"), p.getCheck(), false); //$NON-NLS-1$
                }
                if (!p.getCoupon().isZero()) {
                    sendPayment(i++, Messages.getInstance().getString("TFiscalPrinterOmega14.BONEM"), p.getCoupon(), false); //$NON-NLS-1$
                }
                if (!p.getCredit().isZero()) {
                    sendPayment(i++, Messages.getInstance().getString("TFiscalPrinterOmega14.KARTA_KRED."), p.getCredit(), false); //$NON-NLS-1$
                }
                if (!p.getMoneyTransfer().isZero()) {
                    sendPayment(i++, Messages.getInstance().getString("TFiscalPrinterOmega14.PRZELEWEM"), p.getMoneyTransfer(), false); //$NON-NLS-1$
                }
                if (!p.getResidual().isZero()) {
                    sendPayment(i++, Messages.getInstance().getString("TFiscalPrinterOmega14.INNA_FORMA"), p.getResidual(), false); //$NON-NLS-1$
                }
                // Change in the default currency goes with command 0x82 and a fixed type 1, and
                // does not advance the type counter.
                if (!p.getChange().isZero()) {
                    sendPayment(1, Messages.getInstance().getString("TFiscalPrinterOmega14.GOTOWKA"), p.getChange(), true); //$NON-NLS-1$
                }
            }

        }

        // A second pass keeps foreign type numbers after all default-currency forms. The label
        // shows the foreign amount and currency code, e.g. "20.00 EUR", while the value sent is
        // p.getTotal(); foreign change is sent likewise with p.getChange() and takes the next type
        // number, unlike default-currency change.
        for (IFiscalPrinter.IFPPayment p : payments) {
            if (!p.isDefaultCurrency() && !p.getTotalInCurrency().isZero()) { // platnosc walutowa
                String currency = String.format("%s %s", p.getTotalInCurrency().toStringFormatted("0.00"), p.getCurrencyCode()); //$NON-NLS-1$ //$NON-NLS-2$
                sendPayment(i++, currency, p.getTotal(), false);
                if (!p.getChangeInCurrency().isZero()) {
                    currency = String.format("%s %s", p.getChangeInCurrency().toStringFormatted("0.00"), p.getCurrencyCode()); //$NON-NLS-1$ //$NON-NLS-2$
                    sendPayment(i++, currency, p.getChange(), true);
                }
            }
        }

        // getStatusBefore true makes sendAndCheck wait for an ACK after the command; a NAK without
        // error bits makes it return false, which is turned into a print error here.
        if (!sendAndCheck(0x24, "", true, true, false, false)) { //$NON-NLS-1$
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Blad_podczas_wydruku_paragonu"));
        }

        debugIt("", Messages.getInstance().getString("TFiscalPrinterOmega14.###_Zakonczono_poprawnie"), 0); //$NON-NLS-1$
        resetReceipt();
    }

    /**
     * Sends 0x81 for a payment or 0x82 for change: one type digit, a label converted by convertPl
     * and left-aligned in 13 characters, then the value in hundredths as four little-endian
     * characters. Example: type 2, label "CARD", 12.50 gives "2CARD" padded to 14 characters, then
     * 0xE2, 0x04, 0x00, 0x00. Type numbers above 4 return before anything is sent.
     */
    protected void sendPayment(int fpType, String label, INumber val, boolean isChange) throws EFiscalPrinterException {
        if (fpType > 4) { //limit ilosci;
            return;
        }

        int cmd = isChange ? 0x82 : 0x81;
        String data = String.format("%d%-13s%s", fpType, TTools.strMax(convertPl(label), 13), valToString(val, 2));
        sendAndCheck(cmd, data, false, false, false, false);
    }

    /**
     * Sale and stornoRecItem share the protected encoder below, which differs only in the leading
     * flag and in whether the line value is added to or subtracted from the transaction total.
     */
    @Override
    public void printRecItem(IFiscalPrinter.IFPTransactionId transactionId, String itemName, String unit, IFiscalPrinter.IFPVatRate vatRate, INumber quantity, INumber unitPrice, IFiscalPrinter.IFPDiscount discount, String[] lines, String lineFeedIndicator, boolean isService) throws EFiscalPrinterException {
        printRecItem(transactionId, itemName, unit, vatRate, quantity, unitPrice, discount, false);
    }

    @Override
    public void stornoRecItem(IFiscalPrinter.IFPTransactionId transactionId, String itemName, String unit, IFiscalPrinter.IFPVatRate vatRate,
            INumber quantity, INumber unitPrice, IFiscalPrinter.IFPDiscount discount) throws EFiscalPrinterException {
        printRecItem(transactionId, itemName, unit, vatRate, quantity, unitPrice, discount, true);
    }

    /**
     * Encodes one line for command 6: sign flag ('-' for storno), name padded to 28, discount
     * flag, quantity in thousandths, a raw value 3, unit cut to 4, unit price in hundredths, ESC,
     * VAT digit, line value in hundredths; numbers are 4-character little-endian from valToString.
     * In simulateMode nothing is sent or added. getVatDigit runs while the string is built, so an
     * item whose rate is not in the printer table throws before the total is touched.
     */
    protected void printRecItem(IFiscalPrinter.IFPTransactionId transactionId, String itemName, String unit, IFiscalPrinter.IFPVatRate vatRate, INumber quantity, INumber unitPrice, IFiscalPrinter.IFPDiscount discount,
            boolean storno)
            throws EFiscalPrinterException {
        throwBadReceiptId(transactionId);
        if (transactionId != null && ((TTransaction) transactionId).simulateMode) {
            return;
        }

        // calculateItemValue returns the line value used for both total and price; with a discount
        // the unit price is recomputed as value / quantity to 2 places, so the printer receives a
        // price that already contains the discount, matching DISCOUNT_IN_PRICE. Example: quantity
        // 3 with a value of 27.00 gives a price of 9.00.
        INumber total = calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod());
        INumber price = discount.getType() == IFiscalPrinter.FPDiscountType.NONE ? unitPrice : total.divideStd(quantity, 2);

        itemName = formatItemName(itemName, vatRate, 10, 28, '.');

        // The discount flag is '1' only for a discount whose value is not negative; NONE or a
        // negative value gives '0'. Quantity 1.5 is sent as 1500 thousandths.
        String data = String.format("%c%-28s%c%s%c%-4s%s\u001b%c%s", //$NON-NLS-1$
        storno ? '-' : ' ',
        itemName,
        discount.getType() == IFiscalPrinter.FPDiscountType.NONE || discount.getValue().isNegative() ? '0' : '1',
        valToString(quantity, 3),
        3,
        TTools.strMax(convertPl(unit), 4),
        valToString(price, 2),
        getVatDigit(vatRate),
        valToString(total, 2));
        // The running total changes before the command is sent, and it is the value that
        // endFiscalReceipt and cancelReceiptLow later send with 0x07; if sendAndCheck throws, this
        // line is already counted. Storno subtracts the line value.
        if (storno) {
            ((TTransaction) openedReceiptId).total = ((TTransaction) openedReceiptId).total.subtract(total);
        } else {
            ((TTransaction) openedReceiptId).total = ((TTransaction) openedReceiptId).total.add(total);
        }
        // Status is checked after the line with checkZw true, so bit 5 of the first status byte is
        // kept and, when set, getErrorDescription reports the VAT rate message for this item; the
        // other status checks clear that bit.
        sendAndCheck(6, data, false, true, true, false);
    }

    /**
     * Package sale and stornoRecPackage both validate the id, skip all work in simulateMode and
     * then share locPrintRecPackage.
     */
    @Override
    public void printRecPackage(IFiscalPrinter.IFPTransactionId transactionId, String description, INumber quantity, INumber unitPrice, IFiscalPrinter.IFPDiscount discount) throws EFiscalPrinterException {
        throwBadReceiptId(transactionId);
        if (transactionId != null && ((TTransaction) transactionId).simulateMode) {
            return;
        }
        locPrintRecPackage(description, quantity, unitPrice, false);
    }

    @Override
    public void stornoRecPackage(IFiscalPrinter.IFPTransactionId transactionId, String description, INumber quantity, INumber unitPrice) throws EFiscalPrinterException {
        throwBadReceiptId(transactionId);
        if (transactionId != null && ((TTransaction) transactionId).simulateMode) {
            return;
        }
        locPrintRecPackage(description, quantity, unitPrice, true);
    }

    /**
     * Encodes command 0x17: storno flag, a sign code chosen by the sign of quantity, the package
     * id and the absolute quantity as 2-character little-endian shorts, then the unit price in
     * hundredths. A sale takes the next number from TTransaction and records it in packagesSold; a
     * storno reuses the number of the first sold package with equal price and amount, or sends id
     * 0 when none matches. Example: 3 packages at 0.50 as the first sale send id 1, quantity 3,
     * price 50.
     */
    protected void locPrintRecPackage(String description, INumber quantity, INumber unitPrice, boolean storno) throws EFiscalPrinterException {
        // A negative getPrecission() is treated as a fractional quantity; since
        // isPackageFractionalQuantityAllowed returns false in this class, such a quantity is
        // refused before anything is sent.
        if (!isPackageFractionalQuantityAllowed() && (quantity.getPrecission() < 0)) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"), //$NON-NLS-1$
                    getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
        }

        int signCode = quantity.signum() == -1 ? 0x5a : 0x53;

        short id = 0;

        if (storno) {
            for (int i = 0; i < packagesSold.count(); i++) {
                TPackagesList.TPackage pack = packagesSold.get(i);
                // Matching uses compareTo on price and amount, so a storno must pass the same
                // quantity, sign included, as the sale; the found package stays in packagesSold,
                // so a second storno with the same values finds it again.
                if (pack.getPrice().compareTo(unitPrice) == 0 && pack.getAmount().compareTo(quantity) == 0) {
                    id = Integer.valueOf(pack.getName()).shortValue();
                    break;
                }
            }
        } else {
            id = ((TTransaction) openedReceiptId).getNextPackageNo();
            // The number is stored as the package's name so the storno branch can parse it back
            // with Integer.valueOf.
            packagesSold.add(Integer.valueOf(id).toString(), quantity, unitPrice);
        }

        String data = String.format("%c%c%s%s%s", storno ? '-' : ' ', signCode, valToString(id), valToString((short) (quantity.abs().asInt())), valToString(unitPrice, 2)); //$NON-NLS-1$
        sendAndCheck(0x17, data, false, false, false, false);
        // 0x17 goes out without the ACK wait inside sendAndCheck, so the acknowledgement byte is
        // read here; a NAK leads to checkStatus, which throws when error bits are set. A serial
        // error is rewrapped keeping only its message.
        try {
            if (!getACK()) {
                checkStatus(false, false);
            }
        } catch (ESerialPortException e) {
            throw new EFiscalPrinterException(e.getMessage());
        }
    }

    /**
     * Refuses to cancel when the receipt counter is exactly one past the value stored at
     * beginFiscalReceipt, because the receipt is then already on the printer; the transaction
     * stays open for the caller to save. Example: stored 41, read 42 throws TRANSACTION_ERROR;
     * read 41 lets cancellation proceed. A failed counter read gives -1, which matches only a
     * stored -2, so cancellation goes ahead. Without an open transaction it cancels directly.
     * Errors of the final status check are swallowed.
     */
    @Override
    public void cancelReceipt() throws EFiscalPrinterException {
        if (openedReceiptId != null) {
            int printerReceiptNumber;
            try {
                printerReceiptNumber = getPrinterStatus(STATUS_RQ_RECEIPT_NUMBER).getReceiptCount();
            } catch (Exception e) {
                //nie dalo sie odczytac numeru paragonu
                printerReceiptNumber = -1;
                debugIt("", Messages.getInstance().getString("TFiscalPrinterOmega14.Blad_podczas_proby_odczytu_numeru_paragonu"), 0);//$NON-NLS-1$ //$NON-NLS-2$
            }

            if (((TTransaction) openedReceiptId).receiptNoOnPrinter == (printerReceiptNumber - 1)) {
                //byla proba anulacji paragonu starego. Nie da sie go anulowac bo juz jest na drukarce - nalezy go "zapisac"
                debugIt("", Messages.getInstance().getString("TFiscalPrinterOmega14.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0);//$NON-NLS-1$ //$NON-NLS-2$
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, 0));
            }
        }
        cancelReceiptLow();
        try {
            checkStatus(false, false);
        } catch (EFiscalPrinterException e) {
        }
    }

    /**
     * Copies the running total before resetReceipt clears openedReceiptId, then sends 0x07 with
     * that total (zero with no transaction) and 0x23, and reads and logs one reply byte. Local
     * state is cleared before the printer is told, so a failed send still leaves no open
     * transaction. Serial errors on the reply are ignored, but an empty reply throws from
     * throwIfNoResponse. Both commands go with all status checks off, so the call from checkStatus
     * does not re-enter status polling.
     */
    public void cancelReceiptLow() throws EFiscalPrinterException {
        INumber total = null;
        if (openedReceiptId == null) {
            total = TNumbersFactory.ZERO;
        } else {
            total = TNumbersFactory.createNumber(((TTransaction) openedReceiptId).total);
        }

        resetReceipt();

        sendAndCheck(0x07, valToString(total, 2), false, false, false, false);
        sendAndCheck(0x23, "", false, false, false, false); //$NON-NLS-1$
        try {
            byte result = port.get();
            throwIfNoResponse();
            debugIt("DF:", "", CommunicationConstants.toString(result), 0); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (ESerialPortException ex) {
        }
    }

    /**
     * A transaction counts as open whenever openedReceiptId is set, including one kept in
     * simulateMode.
     */
    @Override
    public boolean isInTransaction() throws EFiscalPrinterException {
        return openedReceiptId != null;
    }

    /**
     * Sends 0x25 with a status check and ACK wait before it; no status check follows the report.
     */
    @Override
    public void printDailyReport(IFiscalPrinter.IFPTotalizer[] totalizers) throws EFiscalPrinterException {
        sendAndCheck(0x25, "", true, false, false, false); //$NON-NLS-1$
    }

    /**
     * Sends thirteen raw values: 0 for FULL and 3 for any other type, then the two-digit year,
     * month and day of from and of to, each digit as its own value; month 7 becomes 0 and 7. After
     * the ACK the printer answers one code byte: 0 returns, and every other code raises an
     * exception, the codes 1, 2 and 4 with their own message and unknown ones with the number
     * appended.
     */
    @Override
    public void printPeriodicReport(IDateTime from, IDateTime to, IFiscalPrinter.FPPeriodicReportType frType) throws EFiscalPrinterException {
        String data = String.format("%c%c%c%c%c%c%c%c%c%c%c%c%c", frType == IFiscalPrinter.FPPeriodicReportType.FULL ? 0 : 3, from.getYear() % 100 / 10, from.getYear() % 10, from.getMonth() / 10, from.getMonth() % 10, from.getDay() / 10, from.getDay() % 10,
                to.getYear() % 100 / 10, to.getYear() % 10, to.getMonth() / 10, to.getMonth() % 10, to.getDay() / 10, to.getDay() % 10);
        sendAndCheck(0x31, data, true, false, false, false);
        byte resp = getResponseByte();
        switch (resp) {
            case 0:
                return;
            case 1:
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Blednie_podane_daty"));
            case 2:
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Brak_raportow_w_podanym_okresie"));
            case 4:
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Dany_miesiac_nie_jest_zakonczony"));
            default:
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Nieznany_blad_odeslany_przez_drukarke_") + resp);
        }
    }

    /**
     * Builds a fresh status sized by the number of defined VAT rates and fills only the groups
     * selected in mask, each with its own query commands. Counters arrive as two bytes with the
     * low byte first: 0x2C, 0x01 gives 300. The unique number is 11 bytes turned into characters
     * one to one, and the firmware version is one byte shown as two hex digits.
     */
    @Override
    public IFiscalPrinter.IFPStatus getPrinterStatus(int mask) throws EFiscalPrinterException {
        initialize();

        int vatRatesCount = 0;
        for (int rate : vatRates) {
            if (rate != VAT_UNDEFINED) {
                vatRatesCount++;
            }
        }
        AFiscalPrinter.TFPStatus status = new AFiscalPrinter.TFPStatus(vatRatesCount, "Elzab Omega 1.4");//$NON-NLS-1$

        if ((mask & STATUS_RQ_RECEIPT_NUMBER) != 0) { // licznik paragonow i raportow
            byte[] data = sendAndReceive(0x66, "", 2);//$NON-NLS-1$
            status.receiptCount = parseValue(data[1], data[0]);
            status.isReceiptCount = true;
            data = sendAndReceive(0xd9, "", 2);//$NON-NLS-1$
            status.reportCount = parseValue(data[1], data[0]);
            status.isReportCount = true;
        }

        if ((mask & STATUS_RQ_SERVICEINFO) != 0) { // numer unikatowy i wersja
            byte[] data = sendAndReceive(0x71, "", 11);//$NON-NLS-1$
            status.uniqueNumber = new String(data, 0);
            status.isUniqueNumber = true;
            byte firmwareVerson = sendAndReceive(0xff, "", 1)[0];//$NON-NLS-1$
            status.firmwareVersion = String.format("%02X", firmwareVerson);//$NON-NLS-1$
            status.isVersionInfo = true;
        }

        // 0xda returns five little-endian bytes per table position, read as hundredths. Undefined
        // positions are skipped and tp counts only defined ones, so totalizer slots are packed
        // while the letter still follows the table position as 'A' + i. For a rate, netto = gross
        // − gross·vat/(100+vat): 123.00 at 23.00 gives 123.00 − 23.00 = 100.00. Exempt positions
        // use vat 0, so netto equals gross.
        if ((mask & STATUS_RQ_TOTALIZERS) != 0) { // totalizery
            byte[] piece = new byte[5];
            byte[] data = sendAndReceive(0xda, "", 5 * CNT_VAT_RATES);//$NON-NLS-1$

            for (int i = 0, tp = 0; i < CNT_VAT_RATES; i++) {
                System.arraycopy(data, i * 5, piece, 0, 5);
                INumber amount = parseValue(piece).divideStd(TNumbersFactory.HUNDRED, 2);
                INumber vat;
                boolean taxFree = false;
                if (vatRates[i] == VAT_ZW) {
                    taxFree = true;
                    vat = TNumbersFactory.ZERO;
                } else if (vatRates[i] == VAT_UNDEFINED) {
                    continue;
                } else {
                    vat = TNumbersFactory.createNumber(vatRates[i]).divideStd(TNumbersFactory.HUNDRED, 2);
                }
                INumber vatFactor = TNumbersFactory.HUNDRED.add(vat);
                INumber netto = amount.subtract(amount.multiply(vat).divideStd(vatFactor, 2));
                char vatLetter = (char) ('A' + i);
                status.setTotalizer(tp++, vat, taxFree, vatLetter, netto, amount);
            }
            status.isTotalizers = true;
        }
        return status;
    }

    /**
     * Fills a formatted printout (command 0x73) with five amounts right-aligned in 20 characters,
     * a block of payment lines, the shift time text and the operator name cut to 20. shiftDateTime
     * puts the end date as yy-mm-dd, then begin and end times as HH:MM, so a shift from 06:00 to
     * 14:00 shows the date followed by "06:00-14:00". Payment blocks list each non-zero
     * default-currency form first and then foreign cash per currency.
     */
    @Override
    public void printCustomReport(IFiscalPrinter.IFPCustomShiftReportDef crep) throws EFiscalPrinterException {
        String shiftDateTime = String.format("%2$ty-%2$tm-%2$td %1$tR-%2$tR", crep.getShiftBeginTime().getCalendar(), crep.getShiftEndTime().getCalendar()); //$NON-NLS-1$
        String pays = ""; //$NON-NLS-1$

        for (IFiscalPrinter.IFPPayment p : crep.getPaymentInfo()) {
            if (p.isDefaultCurrency()) {
                if (!p.getCashInCurrency().isZero()) {
                    pays += generatePmtLine(Messages.getInstance().getString("TFiscalPrinterOmega14.GOTOWKA__"), //$NON-NLS-1$
                            p.getCurrencyCode(), p.getCashInCurrency());
                }
                if (!p.getCheckInCurrency().isZero()) {
                    pays += generatePmtLine(Messages.getInstance().getString("TFiscalPrinterOmega14.CZEKI"), //$NON-NLS-1$
                            p.getCurrencyCode(), p.getCheckInCurrency());
                }
                if (!p.getCouponInCurrency().isZero()) {
                    pays += generatePmtLine(Messages.getInstance().getString("TFiscalPrinterOmega14.BONY"), //$NON-NLS-1$
                            p.getCurrencyCode(), p.getCouponInCurrency());
                }
                if (!p.getCardInCurrency().isZero()) {
                    pays += generatePmtLine(Messages.getInstance().getString("TFiscalPrinterOmega14.KARTY_PLATNICZE"), //$NON-NLS-1$
                            p.getCurrencyCode(), p.getCardInCurrency());
                }
                if (!p.getCreditInCurrency().isZero()) {
                    pays += generatePmtLine(Messages.getInstance().getString("TFiscalPrinterOmega14.KARTY_KREDYTOWE"), //$NON-NLS-1$
                            p.getCurrencyCode(), p.getCreditInCurrency());
                }
                if (!p.getMoneyTransferInCurrency().isZero()) {
                    pays += generatePmtLine(Messages.getInstance().getString("TFiscalPrinterOmega14.PRZELEWY"), //$NON-NLS-1$
                            p.getCurrencyCode(), p.getMoneyTransferInCurrency());
                }
                if (!p.getResidualInCurrency().isZero()) {
                    pays += generatePmtLine(Messages.getInstance().getString("TFiscalPrinterOmega14.INNE"), //$NON-NLS-1$
                            p.getCurrencyCode(), p.getResidualInCurrency());
                }
            }
        }

        for (IFiscalPrinter.IFPPayment p : crep.getPaymentInfo()) {
            if (!p.isDefaultCurrency() && !p.getCashInCurrency().isZero()) {
                pays += generatePmtLine(Messages.getInstance().getString("TFiscalPrinterOmega14.GOTÓWKA"),  //$NON-NLS-1$
                        p.getCurrencyCode(),
                        p.getCashInCurrency());
            }
        }

        String data = String.format("0120" +                   // dzienna sprzedaz gotowkowa //$NON-NLS-1$
                "3060%20s\n" +                                 // kwota //$NON-NLS-1$
                "80" +                                         // przyjecie kasowe //$NON-NLS-1$
                "%20s\n" +                                     // kwota //$NON-NLS-1$
                "21" +                                         // zaplata kartami //$NON-NLS-1$
                "31" +                                         // dotychczasowe przychody //$NON-NLS-1$
                "%20s\n" +                                     // kwota //$NON-NLS-1$
                "51" +                                         // zaplata bonami //$NON-NLS-1$
                "81" +                                         // kasowanie bonow //$NON-NLS-1$
                "%20s\n" +                                     // kwota //$NON-NLS-1$
                "22" +                                         // rozchody kasowe //$NON-NLS-1$
                "32" +                                         // dotychczasowe rozchody //$NON-NLS-1$
                "%20s\n" +                                     // kwota //$NON-NLS-1$
                "52%s\n" +                                     // == forma platnosci ==
                "53" +                                         // kasa             //$NON-NLS-1$
                "%20s\n" +                                     // data //$NON-NLS-1$
                "63" +                                         // operator //$NON-NLS-1$
                "%20s\n" +                                     // nazwa operatora  //$NON-NLS-1$
                "\u001bQ",                                     // zakoncz formatke //$NON-NLS-1$
                crep.getTotalCashSale().toStringFormatted("################0.00"),
                crep.getTotalCashIn().toStringFormatted("################0.00"),
                crep.getTotalIncome().toStringFormatted("################0.00"),
                crep.getTotalCashOut().toStringFormatted("################0.00"),
                crep.getTotalOutcome().toStringFormatted("################0.00"),
                pays,
                shiftDateTime,
                TTools.strMax(convertPl(formatCashierName(crep.getOperator())), 20));
        sendAndCheck(0x73, data, true, false, false, false);

    }

    /**
     * Produces one payment block: the form name and the currency code, each right-aligned in 30
     * characters after its two-character prefix, the amount in 20, and the closing code. Blocks
     * are concatenated directly into the %s slot of the report template.
     */
    protected String generatePmtLine(String paymDesc, String currCode, INumber totalInCurr) {
        return String.format("62%30s\n" + // typ płatności 30 znaków
                "72%30s\n" + // dodatkowy opis płatności 30 znaków
                "82%20s\n" +// kwota 20 znaków
                "23", // koniec formatki
                TTools.strMax(convertPl(paymDesc), 30),
                TTools.strMax(convertPl(currCode), 30),
                totalInCurr.toStringFormatted("################0.00"));
    }

    /**
     * Sends 0x43 with the password and the operator code, each cut to two characters and
     * right-aligned in two by %2s, so a one-character password goes out with a leading space. The
     * code comes from formatCashierName after convertPl.
     */
    @Override
    public void operatorLogOn(IFiscalPrinter.IFPOperator operator, String password) throws EFiscalPrinterException {
        String opercode = TTools.strMax(convertPl(formatCashierName(operator)), 2);
        String data = String.format("%2s%2s", TTools.strMax(password, 2), opercode); //$NON-NLS-1$
        sendAndCheck(0x43, data, true, false, false, false);
    }

    @Override
    public void operatorLogOff(IFiscalPrinter.IFPOperator operator, String password) throws EFiscalPrinterException {
        // drukarka elzab nie potrzebuje komendy wylogowania operatora
    }

    /**
     * The 12 reply bytes are single decimal digits sent as raw values, paired tens then units for
     * year, month, day, hour, minute and second; the two-digit year is read as 2000 plus its
     * value. Example: hour bytes 1 and 4 give 14. A combination the date factory rejects is
     * rethrown as EFiscalPrinterException with the cause attached.
     */
    @Override
    public IDateTime getDeviceDateTime() throws EFiscalPrinterException {
        byte[] time = sendAndReceive(0x40, "", 12); //$NON-NLS-1$
        int sec = time[11] + time[10] * 10;
        int min = time[9] + time[8] * 10;
        int hour = time[7] + time[6] * 10;
        int day = time[5] + time[4] * 10;
        int month = time[3] + time[2] * 10;
        int year = 2000 + time[1] + time[0] * 10;
        try {
            return TDateTimeFactory.createDateTime(year, month, day, hour, min, sec);
        } catch (EInvalidDateTimeException e) {
            throw new EFiscalPrinterException(e.getMessage(), e);
        }
    }

    /**
     * Sends a formatted printout (0x73) with the operator name, the amount and voidReceiptNo as
     * the position description, each right-aligned in 20 characters. cashOut below uses the same
     * layout and differs only in the leading template code. The ACK is awaited; no status check
     * follows.
     */
    @Override
    public void cashIn(IFiscalPrinter.IFPOperator operator, String operatorPassword, INumber amount, String voidReceiptNo, String bonusCode) throws EFiscalPrinterException {
        String data = String.format("2020" +                 // rozpocznij formatke //$NON-NLS-1$
                "%20s\n" +                                   // operator //$NON-NLS-1$
                "40" +                                       // kwota wciagnieta do szuflady //$NON-NLS-1$
                "%20s\n" +                                   // kwota //$NON-NLS-1$
                "50" +                                       // == forma platnosci == //$NON-NLS-1$
                "60" +                                       // opis pozycji finansowej //$NON-NLS-1$
                "%20s\n" +                                   // opis //$NON-NLS-1$
                "70" +                                       //$NON-NLS-1$
                "\u001bQ", // zakoncz formatke                //$NON-NLS-1$
                TTools.strMax(convertPl(formatCashierName(operator)), 20),
                amount.toStringFormatted("################0.00"),
                TTools.strMax(convertPl(voidReceiptNo), 20));
        sendAndCheck(0x73, data, true, false, false, false);
    }

    @Override
    public void cashOut(IFiscalPrinter.IFPOperator operator, String operatorPassword, INumber amount, String voidReceiptNo, String bonusCode) throws EFiscalPrinterException {
        String data = String.format("3020" + // rozpocznij formatke //$NON-NLS-1$
                "%20s\n" +  // operator //$NON-NLS-1$
                "40" + // kwota //$NON-NLS-1$
                "%20s\n" + // kwota //$NON-NLS-1$
                "50" + // forma platnosci //$NON-NLS-1$
                "60" + // opis pozycji finansowej //$NON-NLS-1$
                "%20s\n" +// opis //$NON-NLS-1$
                "70" + //$NON-NLS-1$
                "\u001bQ",// zakoncz formatke //$NON-NLS-1$
                TTools.strMax(convertPl(formatCashierName(operator)), 20),
                amount.toStringFormatted("################0.00"),
                TTools.strMax(convertPl(voidReceiptNo), 20));
        sendAndCheck(0x73, data, true, false, false, false);
    }

    /**
     * Both multi-currency variants delegate to cashInOut, which builds one printout for all
     * currencies passed.
     */
    @Override
    public void cashIn(IFiscalPrinter.IFPOperator operator, String operatorPassword, String bonusCode, String reason, IFiscalPrinter.IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
        cashInOut(true, operator, operatorPassword, bonusCode, reason, payments);
    }

    @Override
    public void cashOut(IFiscalPrinter.IFPOperator operator, String operatorPassword, String bonusCode, String reason, IFiscalPrinter.IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
        cashInOut(false, operator, operatorPassword, bonusCode, reason, payments);
    }

    /**
     * Builds one formatted printout: opening code, a description line for the direction, one
     * amount line per currency payment and the closing ESC Q. Each amount line joins the value and
     * the currency abbreviation without a space and right-aligns them in 20 characters, e.g.
     * "50.00EUR" padded on the left. An empty payments array still prints the opening, description
     * and closing.
     */
    private void cashInOut(boolean in, IFiscalPrinter.IFPOperator operator, String operatorPassword, String bonusCode, String voidReason, IFiscalPrinter.IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
        StringBuilder data = new StringBuilder();
        data.append("31"); // rozpocznij formatke
        if (in) { // wplata
            data.append(String.format("10%30s\n", convertPl(Messages.getInstance().getString("TFiscalPrinterOmega14.WPLATA")))); // opis pozycji finansowej //$NON-NLS-1$ //$NON-NLS-2$
        } else { // wyplata
            data.append(String.format("10%30s\n", convertPl(Messages.getInstance().getString("TFiscalPrinterOmega14.WYPLATA")))); // opis pozycji finansowej //$NON-NLS-1$ //$NON-NLS-2$
        }
        for (IFiscalPrinter.IFPCurrencyPayment fppay : payments) {
            String pay = String.format("40%20s\n", fppay.getValue().toStringFormatted("0.00") + fppay.getNameAbbrev()); //$NON-NLS-1$ //$NON-NLS-2$
            data.append(pay);
        }
        data.append("\u001bQ");// zakoncz formatke //$NON-NLS-1$
        sendAndCheck(0x73, data.toString(), true, false, false, false);
    }

    /**
     * Every card-payment receipt method, printRTAS through printRTC, throws
     * ECardPaymentPrinterException; printPrepaid and printBill likewise throw
     * EPrepaidPrinterException.
     */
    @Override
    public void printRTAS(ICardPaymentPrinter.IEFTPrintableData empPrintableData, boolean addBar) throws ECardPaymentPrinterException {
        throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych")); //$NON-NLS-1$
    }

    @Override
    public void printRTAP(ICardPaymentPrinter.IEFTPrintableData empPrintableData, boolean addBar) throws ECardPaymentPrinterException {
        throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych")); //$NON-NLS-1$
    }

    @Override
    public void printRTAN(ICardPaymentPrinter.IEFTPrintableData empPrintableData, boolean addBar) throws ECardPaymentPrinterException {
        throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych")); //$NON-NLS-1$
    }

    @Override
    public void printRTD(ICardPaymentPrinter.IEFTPrintableData dupPrintableData, boolean addBar) throws ECardPaymentPrinterException {
        throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych")); //$NON-NLS-1$
    }

    @Override
    public void printRTE(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean addBar) throws ECardPaymentPrinterException {
        throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych")); //$NON-NLS-1$
    }

    @Override
    public void printRTC(ICardPaymentPrinter.IEFTPrintableData cancPrintableData, boolean addBar) throws ECardPaymentPrinterException {
        throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych")); //$NON-NLS-1$
    }

    @Override
    public void printPrepaid(IPrepaidPrintableData payinPrintableData, boolean addBar) throws EPrepaidPrinterException {
        throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_wydrukow_doladowan_pre-paid")); //$NON-NLS-1$
    }

    @Override
    public void printBill(IBillPrintableData billPrintableData, boolean addBar) throws EPrepaidPrinterException {
        throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_wydrukow_zaplaty_za_rachunek")); //$NON-NLS-1$
    }

    @Override
    public int getMaxLinesCount() {
        return 100;
    }

    /**
     * printRecItem depends on this answer: it sends a unit price that already contains the
     * discount instead of a separate discount line.
     */
    @Override
    public IFiscalPrinter.FPRecItemRoundupMethod getRecItemRoundupMethod() {
        return IFiscalPrinter.FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
    }

    /**
     * Sends 0x80 (labelled wywietl_sume) with no ACK wait and no status check.
     */
    @Override
    public void printSubTotal() throws EFiscalPrinterException {
        sendAndCheck(0x80, "", false, false, false, false);
    }

    /**
     * Errors from the drawer command are swallowed, so callers get no signal when the drawer does
     * not open.
     */
    @Override
    public void openDrawer() {
        try {
            sendAndCheck(0x57, "", true, false, false, false); //$NON-NLS-1$
        } catch (EFiscalPrinterException e) {
            // nieswiadomosc wystapienia bledu jest w porzadku
        }
    }

    /**
     * Opens the connection, optionally clears errors with checkStatus, writes ESC and the command
     * code, then writes data, and optionally runs checkStatus with checkZw afterwards. Data
     * shorter than MAX_USB_BUFFER is written at once; longer data goes in 120-character chunks
     * with TTools.sleep(MAX_USB_BUFFER) after each, so 300 characters are sent as 120, 120 and 60.
     * Serial failures become IO_ERROR exceptions.
     */
    protected boolean sendAndCheck(int cmd, String data, boolean getStatusBefore, boolean getStatusAfter, boolean checkZw, boolean checkStatusBit3) throws EFiscalPrinterException {
        openConnection();
        try {
            if (getStatusBefore) {
                checkStatus(false, false); // najpierw czyszczenie bledow ze statusu drukarki
            }
            String strCmd = String.format("\u001b%c", cmd); //$NON-NLS-1$
            debugIt("PC:", strCmd, getSequenceDescription(cmd), 1); //$NON-NLS-1$
            port.write(strCmd, true);
            // The ACK wait is tied to getStatusBefore: a NAK returns false before any data is
            // written, and commands sent with getStatusBefore false get no acknowledgement read
            // here.
            if (getStatusBefore) {
                if (!getACK()) {
                    return false;
                }
            }
            if (data.length() != 0) {
                debugIt("PC:", data, "", 0); //$NON-NLS-1$
                if (data.length() < MAX_USB_BUFFER) {
                    port.write(data, true);
                } else {
                    int dataPtr = 0;
                    while (dataPtr < data.length()) {
                        String outStr = null;
                        if (dataPtr + MAX_USB_BUFFER > data.length()) {
                            outStr = data.substring(dataPtr, data.length());
                        } else {
                            outStr = data.substring(dataPtr, dataPtr + MAX_USB_BUFFER);
                        }
                        port.write(outStr, true);
                        TTools.sleep(MAX_USB_BUFFER);
                        dataPtr += MAX_USB_BUFFER;
                    }
                }
            }
            if (getStatusAfter) {
                checkStatus(checkZw, false);// sprawdzanie statusu po wyslaniu komendy
            }

        } catch (ESerialPortException e) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Blad_komunikcji_z_drukarka"), getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0), e);
        }
        return true;
    }

    /**
     * Reads one byte; 6 is the ACK value and gives true. Any other byte runs checkStatus, which
     * throws when the printer holds an error; when it does not, the NAK is logged as a warning and
     * false is returned. An empty read throws from throwIfNoResponse.
     */
    protected boolean getACK() throws EFiscalPrinterException, ESerialPortException {
        boolean ret = false;
        byte result = port.get();
        throwIfNoResponse();
        String srodek = CommunicationConstants.toString(result);
        debugIt("DF:", "", srodek, 0); //$NON-NLS-1$
        if (result == 6) {
            ret = true; // bylo ack - OK
        } else {
            checkStatus(false, false); // po NAK kod bledu moze juz byc w drukarce - jesli jest, leci wyjatek
            locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterOmega14.Drukarka_zwrocila_NAK,_lecz_brak_kodu_bledu")); //$NON-NLS-1$
        }
        return ret;
    }

    /**
     * Reads the single result byte that follows the ACK of some commands, as printPeriodicReport
     * uses; serial errors become EFiscalPrinterException.
     */
    protected byte getResponseByte() throws EFiscalPrinterException {
        byte[] data = new byte[1];
        try {
            data[0] = port.get();
            throwIfNoResponse();
            debugIt("DF:", String.format("%02X", (int) data[0]), 0); //$NON-NLS-1$
            return data[0];
        } catch (ESerialPortException e) {
            throw new EFiscalPrinterException(e.getMessage());
        }
    }

    /**
     * Finds the printer table position holding the item's rate and maps it to the digit command 6
     * expects. Exempt items look for VAT_ZW; others compare the rate times 100 with the stored
     * values, so 23% must be stored as 2300 and 7.5% as 750. The first matching position wins and
     * no match throws. Example: 8% stored at position 1 gives '2'.
     */
    protected char getVatDigit(IFiscalPrinter.IFPVatRate vatRate) throws EFiscalPrinterException {
        if (vatRate.isTaxFree()) {
            int i;
            for (i = 0; i < vatRates.length; i++) {
                if (vatRates[i] == VAT_ZW) {
                    return getVatDigitByTabPos(i);
                }
            }
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Na_drukarce_nie_ma_zdefiniowanej_stawki_dla_tego_towaru"));
        } else {
            int vatRateVal = vatRate.getValue().multiply(TNumbersFactory.HUNDRED).asInt();
            int i;
            for (i = 0; i < vatRates.length; i++) {
                if (vatRates[i] == vatRateVal) {
                    return getVatDigitByTabPos(i);
                }
            }
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Na_drukarce_nie_ma_zdefiniowanej_stawki_dla_tego_towaru"));
        }
    }

    /**
     * Position to digit is not sequential: positions 0 to 3 give '1' to '4', positions 4 and 5
     * give '6' and '7', and position 6 gives '5'; vatLetter reverses this to A to G. getVatDigit
     * passes only positions 0 to 6.
     */
    protected char getVatDigitByTabPos(int tabPos) {
        switch (tabPos) {
            case 0:
                return '1'; // A
            case 1:
                return '2'; // B
            case 2:
                return '3'; // C
            case 3:
                return '4'; // D
            case 4:
                return '6'; // E
            case 5:
                return '7'; // F
            case 6:
                return '5'; // G
            default:
                return 1;
        }
    }

    /**
     * Polls the two status bytes (ESC 0x94, ESC 0x95) in a loop, with TTools.sleep(200) between
     * rounds but not before the first. While bit 1 of the second byte is set it shows a message
     * through errorMessageListener and polls again. Some combinations of bit 1 of the first byte
     * with bits 0 and 6 of the second cancel the receipt and send 0x2a to resume. After masking,
     * any remaining error bit throws. The loop ends once bits 1, 6 and 0 of the second byte are
     * all clear.
     */
    protected void checkStatus(boolean checkZw, boolean checkStatusBit3) throws EFiscalPrinterException {
        String status;

        // The labels feed only the debug log and the error text built by getErrorDescription; they
        // do not decide which bits raise errors.
        TBitSet stat1 = new TBitSet(new String[]{
            Messages.getInstance().getString("TFiscalPrinterOmega14.BRAK_PAM"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.DOK"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.FISKALNE<30"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.WYKONAJ_FISKALNY"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.BLAD_CMOS"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.BLAD_PTU"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.BRAK_WYSWIETLACZA"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.BRAK_DRUKARKI")
        },
                0);

        TBitSet stat2 = new TBitSet(new String[]{
            Messages.getInstance().getString("TFiscalPrinterOmega14.BUF"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.BRAK_PAPIERU"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.AWARIA_DRUKARKI"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.ZA_NISKIE_NAP_AKKU"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.PARAGON_ANULOWANY"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.<1kB_PAM_PARAGONU"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.WYDRUK_ZATRZYMANY_BRAK_PAPIERU"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.BRAK_KOM_Z_KONTR_DRUKARKI")
        },
                0);

        int errorCounter1;
        int errorCounter2;
        boolean retry = false;
        openConnection();
        try {
            do {
                errorCounter1 = 0;
                errorCounter2 = 0;
                if (retry) {
                    TTools.sleep(200);
                } else {
                    retry = true; // sleep przy nastepnej rundzie
                }

                status = String.format("%c%c", 0x1b, 0x94); //$NON-NLS-1$
                debugIt("PC:", status, getSequenceDescription(0x94), 0); //$NON-NLS-1$
                port.write(status, true);
                stat1.fromInt(port.get());

                throwIfNoResponse();

                debugIt("DF:", "", stat1.toString(), 0); //$NON-NLS-1$ //$NON-NLS-2$

                debugIt("PC:", "\u001B\u0095", getSequenceDescription(0x95), 0); //$NON-NLS-1$
                port.write("\u001B\u0095", true); //$NON-NLS-1$
                stat2.fromInt(port.get());
                throwIfNoResponse();

                debugIt("DF:", "", stat2.toString(), 0); //$NON-NLS-1$ //$NON-NLS-2$

                // continue in a do-while jumps to the loop condition, which stays true while this
                // bit is set, so the prompt repeats every round until the bit clears.
                if (stat2.get(1)) {
                    debugIt("PC:", Messages.getInstance().getString("TFiscalPrinterOmega14.(okienko_SPRAWDZ_PAPIER)"), 0); //$NON-NLS-1$ //$NON-NLS-2$
                    errorMessageListener.showErrorMessage(Messages.getInstance().getString("TFiscalPrinterOmega14.SPRAWDZ_PAPIEROdblokuj_papier_i_nacisnij_ENTER_na_drukarce."));
                    continue;
                }

                // The three bits are joined as '1' or '0' in the order first-byte bit 1,
                // second-byte bit 0, second-byte bit 6; only "011", "100" and "111" trigger
                // cancellation and resume. Example: first-byte bit 1 clear with both others set
                // gives "011".
                status = String.format("%c%c%c", stat1.get(1) ? '1' : '0', stat2.get(0) ? '1' : '0', stat2.get(6) ? '1' : '0'); //$NON-NLS-1$
                if (status.equals("011") || status.equals("100") || status.equals("111")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    cancelReceiptLow(); // anuluj paragon
                    sendAndCheck(0x2a, "", false, false, false, false); // wznow drukowanie //$NON-NLS-1$
                }

                // Bit 5 of the first byte counts only when checkZw asks for it, as after item
                // lines, and bit 3 only when checkStatusBit3 does; clearing them before masking
                // keeps them out of the error count.
                try {
                    if (!checkZw) {
                        stat1.clear(5);
                    }
                    if (!checkStatusBit3) {
                        stat1.clear(3);
                    }

                    // The masks are fixed strings, so the ParseException branch is not expected;
                    // if it fired, both counters would stay at the 0 set at the start of the round
                    // and no error would be thrown for that round.
                    errorCounter1 = (stat1.intValue()) & (new TBitSet("11111001").intValue());
                    errorCounter2 = (stat2.intValue()) & (new TBitSet("10101100").intValue());
                } catch (ParseException e) {
                    // maski sa stale - pozostaje wynik dotychczas wyliczony
                }

                // The exception carries both status bytes, so its message lists the set bits, or
                // gives the VAT rate text when bit 5 of the first byte is set.
                if ((errorCounter1 + errorCounter2) != 0) {
                    throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Drukarka_zwrocila_bledy"), //$NON-NLS-1$
                            getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, stat1, stat2));
                }

            } while (stat2.get(1) || stat2.get(6) || stat2.get(0));

        } catch (ESerialPortException e) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Blad_komunikcji_z_drukarka"), getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0)); //$NON-NLS-1$
        }
    }

    /**
     * Sends the command with a status check and ACK wait, then reads cntr bytes; the reply counts
     * only when bytesReceived equals cntr. A short reply repeats the whole exchange once; two
     * short replies throw IO_ERROR. Callers index the returned array directly, so the size passed
     * must match what they read.
     */
    protected byte[] sendAndReceive(int cmd, String data, int cntr) throws EFiscalPrinterException {
        openConnection();
        try {
            byte[] retres = null;

            int i;
            for (i = 0; i < 2; i++) {
                sendAndCheck(cmd, data, true, false, false, false);

                retres = port.readBytes(cntr);
                debugIt("DF:", new String(retres, 0), "", 0); //$NON-NLS-1$ //$NON-NLS-2$
                if (port.bytesReceived() == cntr) {
                    break; // koniec nadawania - OK
                }
            }
            // After the loop i equals 2 only when neither attempt broke out with a full reply.
            if (i == 2) // brak pelnej odpowiedzi po obu probach
            {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Bledne_odpowiedzi_drukarki"), //$NON-NLS-1$
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            } else {
                return retres;
            }
        } catch (ESerialPortException e) {
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Blad_komunikcji_z_drukarka"), getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0)); //$NON-NLS-1$
        }
    }

    /**
     * Renders the first sndData.length() bytes from TTools.strLSBBytes as two-digit hex values,
     * each followed by a space, then appends remarks and passes the line to the base debugIt with
     * the given level, so raw command bytes appear in hex in the log.
     */
    protected void debugIt(String direction, String sndData, String remarks, int enim) {
        byte[] datb;
        datb = TTools.strLSBBytes(sndData);
        String ss = ""; //$NON-NLS-1$
        for (int i = 0; i < sndData.length(); i++) {
            ss += String.format("%02X ", datb[i]);
        }
        super.debugIt(direction, ss + remarks, enim);
    }

    /**
     * Resolves the digit first, so an undefined rate throws the same exception as getVatDigit;
     * each digit maps back to the letter of its table position, matching the 'A' + i letters of
     * the totalizers.
     */
    @Override
    protected char vatLetter(IFiscalPrinter.IFPVatRate vr) throws EFiscalPrinterException {
        char digit = getVatDigit(vr);
        switch (digit) {
            case '1':
                return 'A';
            case '2':
                return 'B';
            case '3':
                return 'C';
            case '4':
                return 'D';
            case '5':
                return 'G';
            case '6':
                return 'E';
            case '7':
                return 'F';
            default:
                return '?';
        }
    }

    @Override
    public boolean isCashCalculated() {
        return false;
    }

    /**
     * Every item passes here; the rate is checked only when the line is printed, through
     * getVatDigit.
     */
    @Override
    public boolean checkRecItem(String productNo, IFiscalPrinter.IFPVatRate vatRate) throws EFiscalPrinterException {
        return true;
    }

    /**
     * Because this returns false, locPrintRecPackage refuses every quantity whose getPrecission()
     * is negative.
     */
    @Override
    public boolean isPackageFractionalQuantityAllowed() {
        return false; //wyłapanie błędnych paczek
    }

    /**
     * Maps command codes to labels for the debug log only; unknown codes appear as "(???)", and
     * each status query shares its label with a second code.
     */
    protected String getSequenceDescription(int seq) {
        String desc;
        switch (seq) {
            case 0x23:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.anulowanie_paragonu");
                break;
            case 0x06:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.sprzedaz_towaru_(K1..K28,_A1,_I1..I4,_M,_J1..J4,_C1..C4,_ESC,_ST,_W1..W4)");
                break;
            case 0x07:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.koniec_linii_sprzedazy");
                break;
            case 0x09:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.drukuj_dodatkowe_linie");
                break;
            case 0x21:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.rozpoczecie_transakcji");
                break;
            case 0x24:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.rozkaz_dokonczenia_wydruku");
                break;
            case 0x25:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.raport_fiskalny");
                break;
            case 0x2a:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.wznowienie_wydruku");
                break;
            case 0x73:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.wydruk_formatowany");
                break;
            case 0x4d:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.rozpoczecie_faktury_(20_znakow_numeru)");
                break;
            case 0x2f:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odczyt_logo");
                break;
            case 0x71:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odczytaj_nr_unikatowy");
                break;
            case 0x66:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odczytaj_il._paragonow");
                break;
            case 0xd9:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odczytaj_il._rap._fisk.");
                break;
            case 0xda:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odczytaj_totalizery");
                break;
            case 0xf3:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odczyt._bity_5");
                break;
            case 0xff:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odczytaj_wer._firmware");
                break;
            case 0x40:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odczyt_czasu");
                break;
            case 0x36:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.programowanie_daty/czasu");
                break;
            case 0x57:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.otwarcie_szuflady_1");
                break;
            case 0x35:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odczyt_daty/czasu");
                break;
            case 0x43:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.logowanie_kasjera");
                break;
            case 0x80:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.wywietl_sume");
                break;
            case 0x81:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.forma_platnosci");
                break;
            case 0x82:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.reszta");
                break;
            case 0x4e:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.dane_kontrahenta_(6x240_znakow)");
                break;
            case 0x4f:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.NIP_kontrahneta_(13_znakow)");
                break;
            case 0xd1:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odczytaj_stawki_VAT");
                break;
            case 0x17:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.sprzedaz/zwrot/storno_opakowania");
                break;
            case 0x94:
            case 0x54:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odcz._bity_1");
                break;
            case 0x95:
            case 0x55:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odcz._bity_2");
                break;
            case 0x96:
            case 0x56:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odcz._bity_3");
                break;
            case 0x9f:
            case 0x5f:
                desc = Messages.getInstance().getString("TFiscalPrinterOmega14.odcz._bity_4");
                break;
            default:
                desc = "???"; //$NON-NLS-1$
                break;
        }
        return "(" + desc + ")"; //$NON-NLS-1$
    }

    /**
     * Two characters, low byte first: 300 (0x012C) gives 0x2C then 0x01. Used for the package id
     * and quantity of command 0x17.
     */
    protected String valToString(short i) {
        char[] buf = {(char) (i & 0xff), (char) ((i & 0xff00) >> 8)};

        return new String(buf);
    }

    /**
     * Four characters, least significant byte first: 2750 (0x0ABE) gives 0xBE, 0x0A, 0x00, 0x00.
     */
    protected String valToString(int i) {
        char[] buf = {(char) (i & 0xff),
            (char) ((i & 0xff00) >> 8),
            (char) ((i & 0xff0000) >> 16),
            (char) ((i & 0xff000000) >> 24)};

        return new String(buf);
    }

    /**
     * Rounds to three places, then scales by 10^precision before asInt: 1.234 at precision 2
     * becomes 123.4 and at precision 3 becomes 1234. Only precisions 0 to 3 have a factor; any
     * other leaves it at zero. How the remaining fraction is dropped is decided by INumber.asInt.
     */
    protected String valToString(INumber amount, int precision) {
        INumber round = TNumbersFactory.ZERO;

        switch (precision) {
            case 0:
                round = TNumbersFactory.createNumber(1);
                break; // ulamki=0;
            case 1:
                round = TNumbersFactory.createNumber(10);
                break; // ulamki=1;
            case 2:
                round = TNumbersFactory.createNumber(100);
                break; // ulamki=2;
            case 3:
                round = TNumbersFactory.createNumber(1000);
                break; // ulamki=3;
        }

        amount = amount.round(3);
        amount = amount.multiply(round);
        return valToString(amount.asInt());
    }

    /**
     * Bytes are masked with 0xff because Java bytes are signed; without it 0xC8 would count as
     * −56. The result lies between 0 and 65535; msb 0x01 with lsb 0x2C gives 300.
     */
    protected int parseValue(byte msb, byte lsb) {
        return (msb & 0xff) * 256 + (lsb & 0xff);
    }

    /**
     * Decodes up to five bytes as an unsigned little-endian number with weights 1, 256, 65536,
     * 2^24 and 2^32, so five-byte totalizer fields fit in the long. Example: 0xE8, 0x03, 0, 0, 0
     * gives 1000, which getPrinterStatus turns into 10.00.
     */
    protected INumber parseValue(byte[] values) {
        long res = 0;
        long mian = 0;
        for (int zn = 0; zn < values.length; zn++) {
            switch (zn) {
                case 0:
                    mian = 1L;
                    break;
                case 1:
                    mian = 256L;
                    break;
                case 2:
                    mian = 65536L;
                    break;
                case 3:
                    mian = 16777216L;
                    break;
                case 4:
                    mian = 4294967296L;
                    break;
            }
            // The masked byte is an int multiplied by a long weight, so the product is computed in
            // long and the 2^32 term does not overflow.
            res += (values[zn] & 0xff) * mian;
        }

        return TNumbersFactory.createNumber(res);
    }

    /**
     * Called right after each single-byte read; a received count of zero is taken as no reply and
     * becomes an IO_ERROR exception after a debug line.
     */
    protected void throwIfNoResponse() throws EFiscalPrinterException, ESerialPortException {
        if (port.bytesReceived() == 0) {
            debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterOmega14.drukarka_nie_odpowiada"), 0); //$NON-NLS-1$
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Drukarka_nie_odpowiada"), //$NON-NLS-1$
                    getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
        }
    }

    /**
     * Converts text from the UTF8 to the LATINII set of TTools.PlCharSet; every label, unit and
     * name sent as text passes through here.
     */
    @Override
    protected String convertPl(String toConv) {
        return TTools.convertPl(toConv, TTools.PlCharSet.UTF8, TTools.PlCharSet.LATINII);
    }

    /**
     * After this isInTransaction is false and package stornos can no longer find sales made before
     * the reset.
     */
    protected void resetReceipt() {
        openedReceiptId = null;
        packagesSold.clear();
        packagesReturned.clear();
    }

    /**
     * Reads seven two-byte entries with the high byte first, the reverse of the counters, and
     * stores them as positions 0 to 6. Example: 0x08, 0xFC gives 2300, matched by getVatDigit
     * against a 23% rate; VAT_ZW and VAT_UNDEFINED values mark exempt and empty positions.
     */
    protected void readVatRates() throws EFiscalPrinterException {
        byte data[] = sendAndReceive(0xd1, "", 2 * CNT_VAT_RATES);//$NON-NLS-1$
        for (int i = 0; i < CNT_VAT_RATES; i++) {
            vatRates[i] = parseValue(data[i * 2], data[i * 2 + 1]);
        }
    }

    /**
     * Picks the message in order: a consumed supplementary message, then the local table for codes
     * 0 and 1, else the unknown-error text. Each description is also logged with the code as three
     * digits, e.g. "### errno: 001 ". Callers here pass 0, which selects the first table entry.
     */
    @Override
    protected EFiscalPrinterException.IFPErrorDescription getErrorDescription(EFiscalPrinterException.FPErrorType errType, int errCode) {
        String[] errdesc = {
            Messages.getInstance().getString("TFiscalPrinterOmega14.(brak_szczegolow)"),
            Messages.getInstance().getString("TFiscalPrinterOmega14.Wydruk_paraognu_zostal_anulowany_na_drukarce_fiskalnej")
        };
        String msg = Messages.getInstance().getString("TFiscalPrinterOmega14.nieznany_blad_przeslany_przez_drukarke");
        if (getSuplementaryMessage(errCode).consumed()) {
            msg = getSuplementaryMessage(errCode).getMessage();
        } else if (errCode < errdesc.length) {
            msg = errdesc[errCode];
        }
        debugIt("DF:", "### errno: " + String.format("%03d ", errCode) + "(" + msg + ")", 0);//$NON-NLS-1$ //$NON-NLS-2$
        return new TFPErrorDescription(errType, errCode, msg);
    }

    /**
     * The message is the VAT rate text when bit 5 of the first byte is set, otherwise both bit
     * sets' text joined by a comma. The code packs the first byte low and the second high: 0x20
     * and 0x02 give 32 + 512 = 544.
     */
    protected EFiscalPrinterException.IFPErrorDescription getErrorDescription(EFiscalPrinterException.FPErrorType errType, TBitSet bits1, TBitSet bits2) {
        String msg = bits1.get(5) ? Messages.getInstance().getString("TFiscalPrinterOmega14.Nieprawidlowa_stawka_VAT_towaru._Zmien_stawke_lub_nazwe_temu_towarowi.")
                : bits1.toString() + "," + bits2.toString();
        return new TFPErrorDescription(errType, bits1.intValue() + bits2.intValue() * 256, msg);
    }

    /**
     * The cash status report reuses printCustomReport unchanged, so both print the same formatted
     * layout.
     */
    @Override
    public void printCashStatusReport(IFiscalPrinter.IFPCustomShiftReportDef crep) throws EFiscalPrinterException {
        printCustomReport(crep);
    }

    /**
     * The returned message is never consumed, so getErrorDescription here always falls back to its
     * own table or the unknown-error text.
     */
    protected TFiscalPrinterThermal102.ISuplementaryMessage getSuplementaryMessage(int errCode) {
        TFiscalPrinterThermal102.ISuplementaryMessage smes = new TFiscalPrinterThermal102.ISuplementaryMessage() {
            @Override
            public boolean consumed() {
                return false;
            }

            @Override
            public String getMessage() {
                return "";
            }
        };

        return smes;
    }

    @Override
    public void printTotalCash() throws EFiscalPrinterException {
        // W drukarkach Elzab nie ma tego polecenia. 
        // W zestawieniu rozliczeniowym drukowana jest jedynie całkowita suma sprzedaży gotowkowej
    }

    @Override
    public void freePrinter(boolean byHasp, boolean byCert, String hint) {
    }

    @Override
    public void paperFeed(int lines) throws EFiscalPrinterException {
        // W drukarkach Elzab nie ma tego polecenia.
    }

    @Override
    public void printCardPaymentDailyReport(ICardPaymentPrinter.IEFTDailyReportPrintableData eftPrintableData, ICardPaymentPrinter.REPORT_MODE reportMode) throws ECardPaymentPrinterException {
        // W drukarkach Elzab nie ma tego polecenia.
    }

    /**
     * Capability answers read by callers: deposits and returned deposits may open a receipt or
     * stand alone, extra item discounts are not allowed (printAddItemDiscount throws), and
     * discount lines are limited.
     */
    @Override
    public boolean isDepositInFirstLineAllowed() {
        return true;
    }

    @Override
    public boolean isDepositReturnedInFirstLineAllowed() {
        return true;
    }

    @Override
    public boolean isAdditionalDiscountAllowed() {
        return false;
    }

    @Override
    public boolean isDepositAsOnlyItemAllowed() {
        return true;
    }

    @Override
    public boolean isDiscountLinesCountLimited() {
        return true;
    }

    @Override
    public void printAddItemDiscount(IFiscalPrinter.IFPTransactionId transactionId, IFiscalPrinter.IFPItemDiscount[] discounts, boolean useSvcPrefix, boolean storno) throws EFiscalPrinterException {
        throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterOmega14.Ta_drukarka_nie_obsluguje_wydruku_dodatkowego_rabatu_w_liniach"));
    }

    /**
     * displayMessage and printPreliminaryBill send nothing and return without error, as do
     * paperFeed, printTotalCash and freePrinter above.
     */
    @Override
    public void displayMessage(String message, boolean sellMode) throws EFiscalPrinterException {

    }

    @Override
    public void printPreliminaryBill(IFPPreliminaryBill prelBill) throws EFiscalPrinterException {

    }
}
