/*
 * Adds VAT-invoice printing and a fuller status readout to the Temo101-based fiscal printer
 * driver. vatInvoiceBegin sends an invoice header built from seller and buyer data and stores the
 * returned id in openedReceiptId. vatInvoicePrintItem passes each line to the inherited item
 * routine. vatInvoiceEnd sends the closing command with the transaction amount and clears
 * openedReceiptId, so the three must be called in that order. getPrinterStatus calls readStatus,
 * which asks the device for two replies over the serial port and parses them into the shared
 * status object, then copies the mask-selected parts into a TFPStatus.
 */
package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterTemoHSEJ extends TFiscalPrinterTemo101 implements IFiscalPrinter {

    /**
     * Konstruktor instancji.
     *
     * @param configurator obiekt konfiguratora uzywany do pobierania wartosci
     * dla parametrow drukarki
     * @param cashDeskConfigurator obiekt konfiguratora kasy
     * @param evj dziennik zdarzen / komunikatow
     * @param prn zwiazany fizycznie z drukarka port szeregowy
     * @throws pl.com.galnolix.fiscalprinter.EFiscalPrinterException
     */
    public TFiscalPrinterTemoHSEJ(ISIngleSectionConfigParams configurator, ISIngleSectionConfigParams cashDeskConfigurator,
            IEventJournal evj, ISerialPort prn) throws EFiscalPrinterException {
        super(configurator, cashDeskConfigurator, evj, prn);
    }

    @Override
    public boolean isVatInvoiceSupported() {
        // Always true, so callers may use the vatInvoice* methods on this driver.
        return true;
    }

    @Override
    public IFPTransactionId vatInvoiceBegin(IFPOperator operator, java.lang.String ecrNumber,
            java.lang.String invoiceNumber, IShopInfo shop, java.lang.String shopNip, 
            java.lang.String buyerName,
            IDateTime invoiceDT, java.lang.String addressLine1, 
            java.lang.String addressLine2, java.lang.String addressLine3,
            java.lang.String buyerNip, 
            java.lang.String readonly,
            java.lang.String vies) throws EFiscalPrinterException {

        // A transaction still open on the device is sent a command without waiting for a reply
        // before the new header goes out.
        if (isInTransaction()) {
            String cmd = "";
            sendOnly(calculateChecksum(cmd));
        }

        // Kept in inherited fields so later commands in the same invoice can use them.
        this.operator = operator;
        this.ecrNumber = ecrNumber;

        String cabLine = "";
        
        // Joins the three address lines with carriage returns into one header field.
        String address = addressLine1 + "\r" + addressLine2 + 
                            "\r" + addressLine3;
                
           // Arguments in order: a zero, a flag that is 1 when cfgIsVatInvoiceSignature is off and
           // 0 when it is on, then seller NIP, address, buyer NIP, formatted date, buyer name and
           // invoice number, each cut with strMax to the length noted beside it.
           cabLine = String.format(
                    cabLine,
                    0,
                    !cfgIsVatInvoiceSignature    ?1:0 ,
                    TTools.strMax(shopNip, 15), //15 znakow
                    address,
                    TTools.strMax(buyerNip, 20), // 20 znakow
                    TTools.strMax(invoiceDT.toStringFormatted(""), 16), // 16 znakow
                    TTools.strMax(buyerName, 20), // 20 znakow
                    TTools.strMax(invoiceNumber, 30)  // 30 znakow
                    );

        // sendAndCheck throws when the header is refused, so openedReceiptId is set only after the
        // printer accepts it.
        sendAndCheck( calculateChecksum(cabLine) ); // wysylam naglowek, jesli nie udane to wyjatek
                
        // The id carries the invoice number and a zero, and the caller passes it back to
        // vatInvoicePrintItem and vatInvoiceEnd.
        openedReceiptId = new TTransactionId(invoiceNumber, 0);
        return openedReceiptId;
        
    }

    @Override
    public void vatInvoicePrintItem(IFPTransactionId trId, java.lang.String itemName, 
            java.lang.String itemGoodsCode, 
            IFPVatRate vatRate, INumber quantity, INumber price, IFPDiscount discount, String gtu[],
            String pkwiu) throws EFiscalPrinterException {

        // An id in simulate mode prints nothing. A null id skips this check and still prints. The
        // cast requires a TTransactionId.
        if (trId != null)
            if (((TTransactionId) trId).simulateMode == true) {
                return;
            }

        // Rounds quantity to 3 decimals and price to 2 before handing the line to the shared item
        // routine.
        localPrintRecItem(trId, itemName, itemGoodsCode, vatRate, quantity.round(3), price.round(2), discount, false, false);

    }

    @Override
    public void vatInvoiceEnd(IFPTransactionId trId, INumber subTotal,
            IFPDiscount discount, IFPPayment payment[], IFPTransactionExtInfo[] trInfo)
            throws EFiscalPrinterException {

        if (subTotal == null) {
            // A null subtotal falls back to the running total kept in the inherited total field.
            subTotal = this.total;
        }

        String bufor = "";

        String inv;
        // For a value discount the discount is added back to the subtotal, e.g. subtotal 90.00
        // with value 10.00 gives 100.00. Any other discount type sends the subtotal as it is.
        // discount must not be null.
        if (discount.getType() == FPDiscountType.VALUE) {
            inv = subTotal.add(discount.getValue()).toStringFormatted("");
        } else {
            inv = subTotal.toStringFormatted("");
        }

        bufor = String.format(
                bufor,
                1, // 1 - zamknij
                0,
                "",
                0,
                inv); // kwota transakcji

        sendAndCheck(calculateChecksum(bufor));
        
        // Reached only if sendAndCheck did not throw, so a failed close leaves the invoice
        // recorded as open.
        openedReceiptId = null;

    }

    /**
     * Only sections whose STATUS_RQ_* bit is set in mask are filled and flagged, and every call
     * first reads fresh data from the device.
     */
    @Override
       public IFPStatus getPrinterStatus(int mask) throws EFiscalPrinterException {

        TFPStatus textStatus = null;

        INumber receiptCount = TNumbersFactory.createNumber(0);
        INumber invoiceCount = TNumbersFactory.createNumber(0);
        INumber fvtotal = TNumbersFactory.createNumber(0);
        INumber cassh;

        readStatus();

        int cntPtu = 0;
            // Counts rate slots that are not 101. The same test filters the totalizer loops below.
            for (INumber ptu : this.status.ptu) {
                if (ptu.compareTo(TNumbersFactory.createNumber(101)) != 0) {
                    cntPtu++;
                }
            }
        
        textStatus = new TFPStatus(
                                    cntPtu,
                                    ""
                                );
        // liczniki paragonow i faktur
        if ((mask & STATUS_RQ_RECEIPT_NUMBER) > 0) {
            textStatus.receiptCount = this.status.parNum;
            textStatus.isReceiptCount = true;
            textStatus.invoiceCount = this.status.fvNum;
            textStatus.isInvoiceCount = true;
        }

        // gotowka w kasie
        if ((mask & STATUS_RQ_CASH) > 0) {
            cassh = TNumbersFactory.createNumber(this.status.totalCash);
            textStatus.cash = cassh;
            textStatus.isCash = true;
        }

        // totalizery paragonowe
        if ((mask & STATUS_RQ_TOTALIZERS) > 0) {
            
            // tot counts only the slots that are kept, so totalizer indexes have no gaps, while
            // the letter comes from the slot position. If slot B is skipped, slot C gets index 1
            // with letter 'C'.
            int tot = 0;
            for (int i = 0; i < this.status.ptu.length; i++) {

                if (this.status.ptu[i].compareTo(TNumbersFactory.createNumber(101)) != 0) {
                    INumber vatRate;
                    boolean vatExempt;
                    // A rate of 100 is reported as exempt with a 0 rate.
                    if (this.status.ptu[i].compareTo(TNumbersFactory.createNumber(100)) == 0) {
                        vatRate = TNumbersFactory.createNumber(0);
                        vatExempt = true;
                    } else {
                        vatRate = TNumbersFactory.createNumber(this.status.ptu[i]);
                        vatExempt = false;
                    }
                    // Net = gross / (1 + rate/100). For rate 23 the multiplier is 1.2300, so gross
                    // 123.00 gives net 100.00, rounded to 2 decimals.
                    INumber vatMf = vatRate.divideStd(TNumbersFactory.HUNDRED, 4).add(TNumbersFactory.createNumber(1));
                    textStatus.setTotalizer(
                            tot,
                            vatRate,
                            vatExempt,
                            (char) ('A' + i),
                            this.status.brutto[i].divideStd(vatMf, 2),
                            this.status.brutto[i]);
                    tot++;
                }
            }
            textStatus.isTotalizers = true;
            
        }
        
        // totalizery fakturowe
        if ((mask & STATUS_RQ_TOTALIZERS_FV) > 0) {
            
            
            // Same mapping as the receipt totalizers, but the gross values come from the invoice
            // totals in bruttoFV.
            int tot = 0;
            for (int i = 0; i < this.status.ptu.length; i++) {

                if (this.status.ptu[i].compareTo(TNumbersFactory.createNumber(101)) != 0) {
                    INumber vatRate;
                    boolean vatExempt;
                    if (this.status.ptu[i].compareTo(TNumbersFactory.createNumber(100)) == 0) {
                        vatRate = TNumbersFactory.createNumber(0);
                        vatExempt = true;
                    } else {
                        vatRate = TNumbersFactory.createNumber(this.status.ptu[i]);
                        vatExempt = false;
                    }
                    INumber vatMf = vatRate.divideStd(TNumbersFactory.HUNDRED, 4).add(TNumbersFactory.createNumber(1));
                    textStatus.setTotalizerFV(
                            tot,
                            vatRate,
                            vatExempt,
                            (char) ('A' + i),
                            this.status.bruttoFV[i].divideStd(vatMf, 2),
                            this.status.bruttoFV[i]);
                    tot++;
                }
            }
            textStatus.isTotalizersFV = true;
            
            
        }
        // informacje o urzadzeniu
        if ((mask & STATUS_RQ_SERVICEINFO) > 0) {
            textStatus.ramClearCount = this.status.ramResetCounter;

            textStatus.firmwareVersion = "";
            textStatus.uniqueNumber = this.status.serialNo;
            // fiscalMode 1 means FISCAL; any other value is reported as TRAINING.
            textStatus.workMode =
                    this.status.fiscalMode == 1
                    ? FPWorkMode.FISCAL
                    : FPWorkMode.TRAINING;
        
            textStatus.isRAMClearCount = true;
            textStatus.isUniqueNumber = true;
            textStatus.isVersionInfo = true;
            textStatus.isWorkMode = true;
        }
        

        return textStatus;
    }
    
       
    /**
     * Reads the first reply into status fields and derives the number of VAT rates from its word
     * count. It then reads a second reply with the invoice counter and invoice totals. Any parsing
     * failure ends as EFiscalPrinterException.
     */
    @Override
       protected void readStatus() throws EFiscalPrinterException {
        try {
            // Wynik wys³any przez drukarkê fiskaln¹ 
            String recStatus = "";

            sendOnly("");
            recStatus = receivePacket();

            // The word count picks the number of rate slots: 26 gives 7, and the others give
            // (count-13)/2, e.g. 13 gives 0, 19 gives 3 and 25 gives 6. Any count not in this list
            // throws.
            final int[] allowedLength = {13, 15, 17, 19, 21, 23, 25, 26};

            // Clears the previous values so none survive a partial parse.
            this.status.clear();

            int wordsCnt = TTools.countWords(recStatus, "");
            int ptuCount = -1;

            for (int aLength : allowedLength) {
                if (wordsCnt != aLength) {
                    continue;
                }
                if (wordsCnt != aLength) {
                    continue; // nie pasuje
                }

                if (wordsCnt == 26) {
                    ptuCount = 7;
                } else {
                    // pocz¹tek stanów wiêksza iloœæ stawek
                    ptuCount = (wordsCnt - 13) / 2;
                }
                break;
            }
            if (ptuCount == -1) {
                throw new EFiscalPrinterException(Messages.getInstance().getString(""));
            }

            // Fixed words: 0 is the last error, 1 the fiscal mode, 2 the work mode, 3 the
            // transaction flag and 4 the RAM reset counter. Word 5 is skipped, and words 6 to 8
            // are the last recording year, month and day.
            String cpyLastError = TTools.selectWord(recStatus, 0, "");
            cpyLastError = cpyLastError.replace("", "");
            this.status.lastErrorNo = Integer.valueOf(cpyLastError);
            this.status.fiscalMode = Integer.valueOf(TTools.selectWord(recStatus, 1, ""));

            this.status.workMode = Integer.valueOf(TTools.selectWord(recStatus, 2, ""));
            this.status.transactionFlag = Integer.valueOf(TTools.selectWord(recStatus, 3, ""));
            this.status.ramResetCounter = Integer.valueOf(TTools.selectWord(recStatus, 4, ""));
            //pomijam xdata
            this.status.lastRecordingPy = Integer.valueOf(TTools.selectWord(recStatus, 6, ""));
            this.status.lastRecordingPm = Integer.valueOf(TTools.selectWord(recStatus, 7, ""));
            this.status.lastRecordingPd = Integer.valueOf(TTools.selectWord(recStatus, 8, ""));

            // stawki PTU
            for (int i = 9; i < 9 + ptuCount; i++) {
                this.status.ptu[i - 9] = TNumbersFactory.createNumber(TTools.selectWord(recStatus, i, ""));
            }
            
            // ostatnia stawka oznaczona jako zwolniona
            this.status.ptu[6] = TNumbersFactory.createNumber(100);

            int na = 9 + ptuCount;
            // The receipt counter follows directly after the rates.
            this.status.parNum = Integer.valueOf(TTools.selectWord(recStatus, na, ""));
            na++;
            
            // Gross totals run up to the last two words. The first ptuCount go to matching slots
            // and any remaining word goes to slot 6. With 25 words (ptuCount 6), words 16 to 21
            // fill slots 0 to 5 and word 22 fills slot 6.
            for (int i = na; i < wordsCnt - 2; i++) {
                if (i < na + ptuCount) {
                    this.status.brutto[i - na] = TNumbersFactory.createNumber(TTools.selectWord(recStatus, i, ""));
                } else {
                    this.status.brutto[6] = TNumbersFactory.createNumber(TTools.selectWord(recStatus, i, ""));
                }
            }
            
            na = wordsCnt;
                    
            na--;

            
            // The second-to-last word is the cash amount and the last word is the serial number.
            this.status.totalCash = TNumbersFactory.createNumber(TTools.selectWord(recStatus, na - 1, ""));
            this.status.serialNo = TTools.selectWord(recStatus, na, "");            



            // pytamy o stan dodatkowy
            
            sendOnly("");
            sendOnly("");

          
            
            
            // Second reply: the first word carries the invoice counter, read from two characters
            // past the index returned by indexOf.
            recStatus = receivePacket();

            String cpyLastLastError =TTools.selectWord(recStatus, 0, "");
            int idomen = cpyLastLastError.indexOf("");
            
            String tmp2 = cpyLastLastError.substring(idomen+2,cpyLastLastError.length());
            this.status.fvNum = Integer.valueOf(tmp2);
            
            // Words 1 to 7 are the invoice gross totals for slots 0 to 6.
            for (int i = 1; i <= 7; i++) {
                this.status.bruttoFV[i - 1] = TNumbersFactory.createNumber(TTools.selectWord(recStatus, i, ""));
            }
                        
       sendOnly("");
    
        } catch (NumberFormatException ex) {
            // Wraps a malformed numeric word so callers get a single exception type.
            throw new EFiscalPrinterException(ex.getMessage(), ex);
        }
    }
    
       

}
