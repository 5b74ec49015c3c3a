/*
 * Drives a Novitus Delio 300 fiscal printer by extending the Quarto driver and overriding receipt
 * closing, payment and footer lines, coupons, cash in/out, connection setup and the daily report.
 * Receipts with no sold or returned packages are closed by the inherited code. Receipts with
 * packages go through endFiscalReceiptDelio300, which builds one end-of-transaction command and
 * then calls sendAdditionalLines, which calls sendPayments. The methods share inherited receipt
 * state: the package lists, the running total, totalDiscount, openedReceiptId and airTicketInfo.
 * This state is read while the receipt closes and is then reset. The daily report uses its own
 * send-and-poll loop, so a long report doesn't hit the usual timeout.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Sterownik do drukarek Novitus Delio 300 SP01
 */
class TFiscalPrinterNovitusDelio300SP01 extends TFiscalPrinterNovitusQuarto implements IFiscalPrinter {

    /**
     * Wait between unanswered ENQ polls in sendAndCheckDailyReport, here 30 000 ms. When it runs
     * out, the operator is shown a message and the countdown starts again; the wait is not
     * abandoned.
     */
    private final static long TIMEOUT_MS_WAIT_FOR_DAILY_REPORT = 30*1000;

    /**
     * Passes all settings and the serial port to the Quarto driver; this model adds no state of
     * its own.
     */
    TFiscalPrinterNovitusDelio300SP01(
            ISIngleSectionConfigParams fpConfigParams,
            ISIngleSectionConfigParams commonConfigParams,
            IEventJournal eventJournal, ISerialPort sp) throws EFiscalPrinterException {
        super(fpConfigParams, commonConfigParams, eventJournal, sp);
    }


    /**
     * Chooses the closing path by package content: with no sold and no returned packages the
     * inherited Quarto closing is used, otherwise the Delio-specific one.
     */
    @Override
    public void endFiscalReceipt(IFPTransactionId transactionId,
            INumber total,
            IFPDiscount discount, IFPPayment[] paymentList, IFPTransactionExtInfo[] extInfos)
            throws EFiscalPrinterException {
        if (packagesSold.isEmpty() && packagesReturned.isEmpty()) {
            super.endFiscalReceipt(transactionId, total, discount, paymentList, extInfos);
        } else {
            endFiscalReceiptDelio300(transactionId, total, discount, paymentList, extInfos);
        }
        // Cleared after either path runs, so no air-ticket data is carried over to a later
        // receipt.
        airTicketInfo = null;
    }

    /**
     * Closes an open receipt that has packages in one end-of-transaction command, then prints
     * package, payment, change and info lines and resets the receipt state. Payment data is
     * gathered into three parallel strings: codes ending in ';', names ending in '\r' and amounts
     * ending in '/'. sendPayments later splits them by position, so every payment kind must append
     * exactly one entry to each of the three.
     */
    protected void endFiscalReceiptDelio300(IFPTransactionId transactionId,
            INumber total,
            IFPDiscount discount, IFPPayment[] paymentList, IFPTransactionExtInfo[] extInfos)
            throws EFiscalPrinterException {

        // Change from the first default-currency payment; a footer change line is printed only
        // when it is positive.
        INumber eightyBucksPayment = TNumbersFactory.createNumber(0);
        // Cash amount of the default-currency payment; it goes into the cash field of the command
        // and also serves as the summary payment line in sendPayments.
        INumber expansesPayment = TNumbersFactory.createNumber(0);
        INumber expansesPrices = TNumbersFactory.createNumber(0);


        // Payment codes joined with ';', e.g. "1;3;" for one card and one coupon; they are written
        // into the command's parameter list just before its terminator.
        String PaymentSumCaption0 = "";
        String PaymentSumValue0 = "";


        // nothing to print in simulate mode
        if (transactionId != null && ((TFiscalPrinterThermal102.TTransactionId) transactionId).simulateMode) {
            return;
        }
        // Runs before openedReceiptId is cast to a transaction id further down, which needs an
        // open receipt.
        throwBadReceiptId(transactionId);

        // debug receiptTotal
        debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.###_TOTAL_przyslany_z_paragonu_") + total, 0);
        debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.###_TOTAL_obliczony_przez_sterownik_") + this.total, 0);
        if (!packagesReturned.isEmpty()) {
            debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.###_OPAK_ZWR._obliczone_przez_sterownik_") + packagesReturned.sum(), 0);
        }
        if (!packagesSold.isEmpty()) {
            debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.###_OPAK_SPRZ._obliczone_przez_sterownik_") + packagesSold.sum(), 0);
        }

        // build additional 3 (or less) lines
        String additionalLines = "";
        int additionalLinesNum = 0;
        // Each non-empty configured header line adds one to the count and is cut to 40 characters
        // with a '\r' ending. For example, two non-empty lines give a count of 2 and two
        // '\r'-ended lines.
        if (cfgDodLinia[0].length() != 0) {
            additionalLinesNum++;
            additionalLines = additionalLines
                    + TTools.strMax(convertPl(cfgDodLinia[0]), 40) + "\r";
        }
        if (cfgDodLinia[1].length() != 0) {
            additionalLinesNum++;
            additionalLines = additionalLines
                    + TTools.strMax(convertPl(cfgDodLinia[1]), 40) + "\r";
        }
        if (cfgDodLinia[2].length() != 0) {
            additionalLinesNum++;
            additionalLines = additionalLines
                    + TTools.strMax(convertPl(cfgDodLinia[2]), 40) + "\r";
        }

        // typ rabatu
        int discountKind = 0;
        // VALUE gives 3 for a positive value and 4 otherwise, RATE gives 1 or 2 the same way. NONE
        // with a zero value leaves 0, and NONE with a non-zero value aborts the receipt before
        // anything is printed.
        switch (discount.getType()) {
            case VALUE:
                discountKind = (discount.getValue().signum() > 0) ? 3 : 4;
                break;
            case RATE:
                discountKind = (discount.getValue().signum() > 0) ? 1 : 2;
                break;
            case NONE:
                if (!discount.getValue().isZero()) {
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Niezdefiniowany_rodzaj_rabatu"),getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
                }
        }


        /*
         * Wysylanie pozycji zwiazanych z opakowaniami
         */
        String AirTicketSumPrice = "";
        String packageBuyDescr = "";
        String packageRetDescr = "";
        String packageRetDescr2 = "";
        String packageRetDescr3 = "";
        String packageRetDescr4 = "";
        String paymentDescrTicket = "";


        // Each sold package adds an empty '\r' line to two description fields and its price times
        // amount, rounded to 2 places, to the sold values. For example, price 0.50 and amount 3
        // append "1.50/".
        for (int i = 0; i < packagesSold.count(); i++) {
            packageBuyDescr = packageBuyDescr + "\r";
            packageRetDescr = packageRetDescr + "\r";
            AirTicketSumPrice = AirTicketSumPrice
                    + (packagesSold.get(i).getPrice()
                    .multiply(packagesSold.get(i).getAmount()))
                    .round(2)
                    .toStringFormatted("0.00") + "/";
        }
        // Returned packages fill two more empty description fields and the returned values string
        // in the same way as sold packages.
        for (int i = 0; i < packagesReturned.count(); i++) {
            packageRetDescr2 = packageRetDescr2 + "\r";
            packageRetDescr3 = packageRetDescr3 + "\r";
            packageRetDescr4 = packageRetDescr4 + (packagesReturned.get(i).getPrice().multiply(packagesReturned.get(i).getAmount()))
                    .round(2)
                    .toStringFormatted("0.00") + "/";
        }

        /* HOW PAID */
        int paymentNumber = 0;
        // Only the first default-currency payment is used, because of the break at the end of the
        // loop body. Payments in other currencies are handled by the next loop.
        for (IFPPayment payment : paymentList) {
            // ignore payment in non-default currency
            if (!payment.isDefaultCurrency()) {
                continue;
            }
            // change
            eightyBucksPayment = payment.getChange();

            // cash
            if (!payment.getCash().isZero()) {
                expansesPayment = payment.getCash();
            }
            PaymentSumCaption0 = "";
            PaymentSumValue0 = "";

            // card
            if (!payment.getCard().isZero()) {
                IFPExtPaymentDescription nthCardDescription[]
                        = payment.getCardDescription();
                // Each card description is one payment form with code 1: its name is lowercased, a
                // leading "karta " is removed, and the result is cut to 16 characters. For
                // example, "Karta Visa" becomes "visa".
                for (IFPExtPaymentDescription cardDescription : nthCardDescription) {
                    paymentNumber++;
                    PaymentSumCaption0 = PaymentSumCaption0 + "1;";
                    String name = cardDescription.getName().toLowerCase();
                    if (name.startsWith("karta ")) {
                        name = name.replaceFirst("karta ", "");
                    }
                    paymentDescrTicket = paymentDescrTicket
                            + String.format("%s\r", TTools.strMax(convertPl(name), 16));
                    PaymentSumValue0 = PaymentSumValue0 + cardDescription.getValue().toStringFormatted("0.00") + "/";
                }
            }

            // checks
            if (!payment.getCheck().isZero()) {
                paymentNumber++;
                PaymentSumCaption0 = PaymentSumCaption0 + "2;";
                paymentDescrTicket = paymentDescrTicket + TTools.strMax(convertPl(payment.getCheckNumber()), 16) + "\r";
                PaymentSumValue0 = PaymentSumValue0 + payment.getCheck().toStringFormatted("0.00") + "/";
            }

            // coupons
            if (!payment.getCoupon().isZero()) {
                IFPExtPaymentDescription[]
                        nthCpDescription = payment.getCouponDescription();
                // Each coupon description is one form with code 3; a leading "bon " is removed
                // from its lowercased name.
                for (IFPExtPaymentDescription cpDescription : nthCpDescription) {
                    paymentNumber++;
                    PaymentSumCaption0 = PaymentSumCaption0 + "3;";
                    String name = cpDescription.getName().toLowerCase();
                    if (name.startsWith("bon ")) {
                        name = name.replaceFirst("bon ", "");
                    }
                    paymentDescrTicket = paymentDescrTicket + String.format("%s\r", TTools.strMax(convertPl(name), 16));
                    PaymentSumValue0 = PaymentSumValue0 + cpDescription.getValue().toStringFormatted("0.00") + "/";
                }
            }

            // money transfer (if any)
            if (!payment.getMoneyTransfer().isZero()) {
                paymentNumber++;
                PaymentSumCaption0 = PaymentSumCaption0 + "4;";
                paymentDescrTicket = paymentDescrTicket
                        + Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.przelew") + "\r";
                PaymentSumValue0 = PaymentSumValue0
                        + payment.getMoneyTransfer().toStringFormatted("0.00") + "/";
            }

            // A residual amount adds one form with code 4 and an empty name, so the three strings
            // stay the same length.
            if (!payment.getResidual().isZero()) {
                paymentNumber++;

                    PaymentSumCaption0 = PaymentSumCaption0 + "4;";
                    paymentDescrTicket = paymentDescrTicket +  "\r";


                PaymentSumValue0 = PaymentSumValue0
                        + payment.getResidual().toStringFormatted("0.00") + "/";
               }

            // credit (if any)
            if (!payment.getCredit().isZero()) {
                paymentNumber++;
                PaymentSumCaption0 = PaymentSumCaption0 + "5;";
                paymentDescrTicket = paymentDescrTicket + TTools.strMax(convertPl(payment.getCreditCardCode()), 16)+ "\r";
                PaymentSumValue0 = PaymentSumValue0 + payment.getCredit().toStringFormatted("0.00") + "/";
            }
            break;
        }
        // currencies
        for (IFPPayment payment : paymentList) {
            // find payment different than in default currency
            if (payment.isDefaultCurrency() || payment.getTotalInCurrency().isZero()) {
                continue;
            }

            paymentNumber++;
            PaymentSumCaption0 = PaymentSumCaption0 + "4;";
            paymentDescrTicket = paymentDescrTicket
                    + TTools.strMax(String.format("%s%sx%s",
                                    payment.getTotalInCurrency().toStringFormatted("#.##"),
                                    payment.getCurrencyCode(),
                                    payment.getCurrencyRate().toStringFormatted("#.####")),
                            16)
                    + "\r";
            PaymentSumValue0 = PaymentSumValue0
                    + payment.getTotal().toStringFormatted("0.00") + "/";
        }

        // The printed total is the sum of sales plus sold packages minus returned packages. For
        // example, 10.00 + 2.00 − 15.00 = −3.00 sets the sign flag to 1 and prints "3.00" as the
        // amount.
        INumber iTotal = TNumbersFactory.createNumber(this.total);
        INumber roznica = iTotal
                .add(packagesSold.sum())
                .subtract(packagesReturned.sum());

        String sysid;
        // When configured, the system number is sent as a barcode with a '#' prefix; otherwise the
        // plain number is sent.
        if (cfgPrintBarcodeSystemNo) {
            sysid = "#" + createBarCode(
                    ((TFiscalPrinterThermal102.TTransactionId) openedReceiptId).systemNo,
                    ecrNumber, null, null);
        } else {
            sysid = ((TFiscalPrinterThermal102.TTransactionId) openedReceiptId).systemNo;
        }

                String dod5 = "";
                // The 17-character field holds the customer's NIP when that option is on and
                // extInfos has one. Otherwise, or with the option off, it holds the cashier name.
                if (cfgPrintNipNumberOnCashierField) {
                    dod5 = getCustomerNIP(extInfos, 17, true) != null ? getCustomerNIP(extInfos, 17, true) : TTools.strMax(convertPl(formatCashierName(operator)), 17);
                }else{
                    dod5 =  TTools.strMax(convertPl(formatCashierName(operator)), 17);
                }
                // Numeric header fields are joined with ';' and followed by the payment codes,
                // which already end in ';'. Then come the text fields ended with '\r' and the
                // amount fields ended with '/'. The counts given here must match the entries in
                // the strings that follow, or the fields shift.
                sendEndTransaction(String.format("\u001BP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%s0$y%s\r%s\r%s\r%s%s%s%s%s%s%s%s/%s/%s/%s/%s%s/%s%s",
                additionalLinesNum, // liczba linii naglowka
                3,
                (false) ? 1 : 0,
                (roznica.signum() == -1) ? 1 : 0,
                discountKind, // 1=Rabat %;2=Narzut %;3=Rabat kwota, 4=Narzut kwota
                packagesSold.count(), // ilosc opakowan sprzedanych
                packagesReturned.count(), // ilosc opakowan zwrotnych
                1,
                paymentNumber, // liczba form platnosci
                0,
                1,
                PaymentSumCaption0, // kody form platnosci
                TTools.strMax(ecrNumber, 8), // numer kasy: 8 znakow
                dod5, // kasjer lub NIP: 17 znakow
                sysid, // numer systemowy
                additionalLines, // linie dodatkowe: 40 znakow
                paymentDescrTicket, // nazwy form platnosci
                packageBuyDescr,
                packageRetDescr,
                packageRetDescr2,
                packageRetDescr3,
                "",
                iTotal.toStringFormatted("0.00"),
                roznica.abs().toStringFormatted("0.00"),
                discount.getValue().abs().toStringFormatted("0.00"),
                expansesPayment.toStringFormatted("0.00"), // gotowka
                PaymentSumValue0, // wartosci form platnosci
                "0.00",
                AirTicketSumPrice, // wartosci opakowan sprzedanych
                packageRetDescr4 // wartosci opakowan zwrotnych
        ));

        // dodaj linie dodatkowe
        sendAdditionalLines(extInfos, PaymentSumCaption0, paymentDescrTicket, PaymentSumValue0, expansesPayment, eightyBucksPayment);

        // dane biletu lotniczego
        if (airTicketInfo != null) {
            sendAirTicketInfo(airTicketInfo);
        }

        resetReceipt();

        debugIt("",
                Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.###_Zakonczono_poprawnie"),
                0);
        // Cleared last, so a connection reopened from here on counts as having no open receipt and
        // may send an abort.
        openedReceiptId = null;
    }


    /**
     * Prints payment lines from the parallel strings built in endFiscalReceiptDelio300. A non-zero
     * paymentsLines first adds one line with form code 0 and an empty name. Then entry i of each
     * string makes line i. For example, codes "1;3;", names "visa\rbon\r" and values "20.00/5.00/"
     * give the lines (1, 20.00, visa) and (3, 5.00, bon).
     */
    @Override
    protected void sendPayments(String PaymentValue, String expansesPayments, String paymentsValue, INumber paymentsLines)
            throws EFiscalPrinterException {
        String name = "";

        int paymentsLenLine = 0;
        if (!paymentsLines.isZero()) {
            String cmd = String.format("\u001BP1;%s$b%s/%s\r", 0, paymentsLines.toStringFormatted("0.00"), name);
            cmd = calculateChecksum(cmd);
            sendOnly(cmd);
        }

        paymentsLenLine = TTools.countWords(PaymentValue, ";");
        for (int i = 0; i < paymentsLenLine; i++) {
            String formOfPaymentsNumber2 = TTools.selectWord(PaymentValue, i, ";");
            String expanseDescription = TTools.selectWord(expansesPayments, i, "\r");
            String expanseValue = TTools.selectWord(paymentsValue, i, "/");
            String cmd = String.format("\u001BP1;%s$b%s/%s\r", formOfPaymentsNumber2, expanseValue, expanseDescription);
            cmd = calculateChecksum(cmd);
            sendOnly(cmd);
        }

    }

    /**
     * Prints a coupon as a free-form printout between printExStart and printExStop, with the
     * register number, a description wrapped to 24-character rows, the amount, the validity dates
     * and a barcode.
     */
    @Override
     public void printCoupon(ICouponsPmtCoupon coupon, String fpNumber) throws ECouponsException {
        String cpValidFrom = "-";
        String cpValidTo = "-";
         try {
             printExStart(0x70, 0x0);
             printExEmptyLine(0x70);
             printExLine(0x70, 0x3, Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Kasa_") + fpNumber);
             if (coupon.getDescription() != null && coupon.getDescription().length() > 0) {
                 String description = convertPl(coupon.getDescription());
                 printExLine(0x70, 0x3, Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Opis"));
                 String descriptionRows[] = TTools.wrapWordsToStrings(description, 24);
                 for (String row : descriptionRows) {
                     printExLine(0x70, 0x3, row);
                 }
             }
             // Percentage coupons show the amount with " %"; other coupons show their currency
             // code, or " PLN" when none is set.
             if (coupon.getCouponAmountType() == ICouponsPmtCoupon.CouponAmountType.procent) {
                 printExLine(0x70, 0x5, coupon.getAmount().toStringFormatted("0.00") + " %");
             } else {
                 printExLine(
                         0x70,
                         0x5,
                         coupon.getAmount().toStringFormatted("0.00")
                                 + ((coupon.getCurrencyCode() != null && coupon.getCurrencyCode().length() > 0) ? (" " + coupon.getCurrencyCode()) : " PLN"));
             }
             // A missing validity date prints as "-" instead of a date.
             printExLine(0x70, 0x7, new String[] { (coupon.getValidFrom() != null) ? coupon.getValidFrom().toStringFormatted("dd-MM-yyyy") : cpValidFrom,
                     (coupon.getValidTo() != null) ? coupon.getValidTo().toStringFormatted("dd-MM-yyyy") : cpValidTo });
             printExEmptyLine(0x70);
             printExLine(0xFE, 0x0, coupon.getBarcode());
             printExStop(0x70);
         } catch (EFiscalPrinterException e) {
             throw new ECouponsException(
                     Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_podczas_wydruku_bonu"), e, false);
         }
     }


    /**
     * Prints the footer after the end-of-transaction command. Each section has its own try block,
     * so a failure in one is only logged and the later sections still print. The final command is
     * always attempted.
     */
    protected void sendAdditionalLines(IFPTransactionExtInfo[] extInfos, String PaymentValue, String bcaDescr,
            String addLines, INumber paymentsLines, INumber eightyBucksPayment) {
        // opakowania
        try {
            for (int i = 0; i < packagesSold.count(); i++) {
                AFiscalPrinter.TPackagesList.TPackage p = packagesSold.get(i);
                String cmd = String.format("\u001BP4$z%s\r%s\r%s/", "", p.getAmount()
                        .toStringFormatted("0.00"), p.getValue().toStringFormatted(
                        "0.00"));
                cmd = calculateChecksum(cmd);
                sendOnly(cmd);
            }
            for (int i = 0; i < packagesReturned.count(); i++) {
                AFiscalPrinter.TPackagesList.TPackage p = packagesReturned.get(i);
                String cmd = String.format("\u001BP8$z%s\r%s\r%s/", "", p.getAmount()
                        .toStringFormatted("0.00"), p.getValue().toStringFormatted(
                        "0.00"));
                cmd = calculateChecksum(cmd);
                sendOnly(cmd);
            }
        } catch (EFiscalPrinterException ex) {
            locEventJournal.logEvent(Level.WARNING,
                    Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_podczas_drukowania_linii_opakowan"),
                    ex);
        }

        // wiersze karta, bon itp
        try {
            // The summary payment line is sent only when some package value is non-zero; otherwise
            // zero is passed, and sendPayments skips that line.
            INumber exPaymentsLineGT0 = (packagesSold.sum().isZero()
                    && packagesReturned.sum().isZero())
                    ? TNumbersFactory.ZERO : paymentsLines;
            sendPayments(PaymentValue, bcaDescr, addLines,  exPaymentsLineGT0);
        } catch (EFiscalPrinterException ex) {
            locEventJournal.logEvent(Level.WARNING,
                    Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_podczas_drukowania_linii_platnosci"),
                    ex);
        }

        // wiersz reszta
        try {
            // The change line is printed only for a strictly positive change amount, which is used
            // both before and after the fixed middle field.
            if (eightyBucksPayment.isPositive()) {
                String cmd = String.format(
                        "\u001BP1;8;;;1;0$b%1$s/\r10000\r%1$s/",
                        eightyBucksPayment.toStringFormatted("0.00"));
                cmd = calculateChecksum(cmd);
                sendOnly(cmd);
            }
        } catch (EFiscalPrinterException ex) {
            locEventJournal.logEvent(Level.WARNING,
                    Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_podczas_drukowania_reszty"),
                    ex);
        }


        // dodatkowe linie infomacyjne
        for (IFPTransactionExtInfo extInfo : extInfos) {
            int qtrLineType = -1;

            // znajdz liczbę odpowiadajacą numerowi dodatkowej linii drukarki
            switch (extInfo.getType()) {
                case CUSTOMER_CARD:
                    qtrLineType = 6;
                    break;
                case LS_POINTS:
                    qtrLineType = 1;
                    break;
                case LS_POINTS_TOTAL:
                    qtrLineType = 2;
                    break;
                case CAR_LICENSE_PLATE:
                    qtrLineType = 3;
                    break;
                case CAR_DRIVER_NAME:
                    qtrLineType = 4;
                    break;
                case CAR_MILEAGE:
                    qtrLineType = 12;
                    break;
                case NIP_NUMBER:
                    // The NIP is printed here only if it was not already printed in the cashier
                    // field.
                    if (!cfgPrintNipNumberOnCashierField) {
                        qtrLineType = 25;
                    }
                    break;
            }

            // drukuj
            if (qtrLineType >= 0) {
                try {
                    // Text is cut to 25 characters; for the NIP line the "NIP " prefix is counted
                    // in those 25.
                    String cmd = (qtrLineType == 25)
                            ? String.format("\u001BP20;%d$z%s\r", qtrLineType,TTools.strMax("NIP " + extInfo.getInfo(), 25))
                            : String.format("\u001BP20;%d$z%s\r", qtrLineType,TTools.strMax(extInfo.getInfo(), 25));
                    sendOnly(calculateChecksum(cmd));
                } catch (EFiscalPrinterException ex) {
                    locEventJournal.logEvent(Level.WARNING,
                            Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
                            ex);
                }
            }
        }
        // dodatkowa linia z wartościa rabatu
        if (!totalDiscount.isZero()) {
            try {
                String cmd;
                cmd = String.format("\u001BP20;%d$z%s\r", 24, TTools
                        .strMax(convertPl(Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.UDZIELONO_RABATU")), 40));
                sendOnly(calculateChecksum(cmd));

                cmd = String.format("\u001BP20;%d$z%s\r", 17, totalDiscount
                        .toStringFormatted("0.00"));
                sendOnly(calculateChecksum(cmd));

            } catch (EFiscalPrinterException ex) {
                locEventJournal.logEvent(Level.WARNING,
                        Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
                        ex);
            }
        }

        String cmd = String.format("\u001BP28;0$z");
        try {
            sendOnly(calculateChecksum(cmd));
        } catch (EFiscalPrinterException ex) {
            locEventJournal.logEvent(Level.WARNING,
                    Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
                    ex);
        }
    }

    /**
     * Returns at once if the port is already active, so a second call doesn't reconnect, abort or
     * reinitialise.
     */
    @Override
    protected void openConnection() throws EFiscalPrinterException {
        if (port.isActive()) {
            return;
        }
        // otworz polaczenie
        try {
            if (cfgPortName.contains(":")) {
                // musi być URL
                port.open(cfgPortName);
            } else {
                // A plain port name is opened as a serial line at 9600 baud, 8 data bits, 1 stop
                // bit, no parity.
                port.open(cfgPortName, ISerialPort.ESpeed.BR__9600,
                        ISerialPort.EDataBits.DATABITS_8,
                        ISerialPort.EStopBits.STOPBITS_1,
                        ISerialPort.EParity.PARITY_NONE);
            }

            port.setRTS(true);
            port.setDTR(true);

            // Waits for reads are 20 s; the daily report adds its own longer polling loop on top.
            port.setTimeout(20000);
        } catch (ESerialPortException ex) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_otwarcia_portu_komunikacyjnego"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
        }

        // przerwij transakcje tylko wtedy, gdy nie ma otwartego paragonu
        boolean sendAbort = false;
        // An abort is sent only when the printer reports a transaction while this driver has no
        // receipt open. A receipt this driver opened is left untouched.
        if (isInTransaction()) {
            if (openedReceiptId == null) {
                sendAbort = true;
            }
        }

        // anuluj potencjalna wczesniejsza transakcje
        if (sendAbort) {
            String cmd = String.format("\u001BP0$e");
            cmd = calculateChecksum(cmd);
            sendOnly(cmd);
        }

        // inicjalizuj drukarke nie czesciej niz co 10 minut
        long timeFromLastInit = System.currentTimeMillis();
        // Re-initialises only when more than 600 000 ms have passed since lastInitTime. For
        // example, a connection 5 minutes after the last initialise skips it.
        if (timeFromLastInit - 600*1000 > lastInitTime) {
            lastInitTime = timeFromLastInit;
            initialize();
        }

    }


    /**
     * Sends a single cash-in command with the amount to 2 decimals and checks the reply; operator,
     * comment, payment name and model info are not used.
     */
    @Override
    public void cashIn(IFPOperator operator, String comment, INumber value,
            String paymentName, String fpModelDependentInfo)
            throws EFiscalPrinterException {
        String cmd = String.format("\u001BP0#i%s/", value.toStringFormatted("0.00"));
        String str = calculateChecksum(cmd);
        sendAndCheck(str);
    }

    /**
     * Same as the single-amount cash-in, with a different command letter.
     */
    @Override
    public void cashOut(IFPOperator operator, String comment, INumber value,
            String paymentName, String fpModelDependentInfo)
            throws EFiscalPrinterException {
        String cmd = String.format("\u001BP0#d%s/", value.toStringFormatted("0.00"));
        String str = calculateChecksum(cmd);
        sendAndCheck(str);
    }



    /**
     * Multi-currency cash-in; the shared cashInOut prints it as a free-form printout.
     */
    @Override
    public void cashIn(IFPOperator operator, String transId, String transInfo,
            String refId, IFPCurrencyPayment[] payments)
            throws EFiscalPrinterException {
        cashInOut(true, operator, transId, transInfo, refId, payments);
    }

    @Override
    public void cashOut(IFPOperator operator, String transId, String transInfo,
            String refId, IFPCurrencyPayment[] payments)
            throws EFiscalPrinterException {
        cashInOut(false, operator, transId, transInfo, refId, payments);
    }

    /**
     * Prints one free-form line per currency, numbered 01, 02 and so on, with the currency
     * abbreviation cut to 3 characters, the operation name and the amount. An empty array prints
     * only the start and stop of the printout.
     */
    @Override
    protected void cashInOut(boolean cashIn, IFPOperator operator,
            String transId, String transInfo, String refId,
            IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
        // uruchom tryb drukowania pozycji dowolnej
        printExStart(5, 0);

        // drukuj wiersze dla wplywu/wyplywu w kilku walutach
        int currNo = 1;
        for (IFPCurrencyPayment currency : payments) {
            String lineNo = String.format("%02d", currNo++);
            String currencyAbbrev = TTools.strMax(currency.getNameAbbrev(), 3);
            String operationName
                    = convertPl(cashIn
                            ? Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.WPLATA")
                            : Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.WYPLATA"));
            String amount = currency.getValue().toStringFormatted("0.00");

            printExLine(5, 1, new String[]{lineNo, currencyAbbrev, operationName, amount});
        }

        // konczenie trybu drukowania pozycji dowolnej
        printExStop(5);
    }






    /**
     * Opens the connection first, because it may abort a pending transaction and initialise the
     * printer. It then sends the report with the printer's own date and corrects the clock.
     */
    @Override
    public void printDailyReport(IFPTotalizer[] resets)
            throws EFiscalPrinterException {
        openConnection();

        // pobierz datę i czas
        IDateTime dateTime = getDeviceDateTime();

        // pobierz nr kasjera/sprzedawcy
        String operatorData = "";
        // Register and cashier data are built only when both are logged on. They are sent only
        // when cashier logins are not printed by configuration.
        if (ecrNumberLogOn != null && operatorLogOn != null) {
            operatorData += String.format("%s\r%s\r",
                    TTools.strMax(ecrNumberLogOn, 8),
                    TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));
        }

        // drukuj raport
        String cmd = String.format(
                "\u001BP1;%d;%d;%d#r%s", // polecenie
                dateTime.getYear() % 2000, // cyfry z zakresu 00..99
                dateTime.getMonth(), // cyfry z zakresu 01..12
                dateTime.getDay(), // cyfry z zakresu 01..31
                cfgPrintCashierLogins ? "" : operatorData); // nr. kasjera
        // Sent with the longer wait of sendAndCheckDailyReport, because the printer can take a
        // long time to answer while the report prints.
        cmd = calculateChecksum(cmd);
        sendAndCheckDailyReport(cmd);
        // wywołaj korektę zegara w drukarce
        try {
            // A failed clock correction is only logged, so the report already printed still counts
            // as successful.
            correctPrinterClock(true);


        } catch (EFiscalPrinterException ex) {
            locEventJournal.logEvent(Level.WARNING,
                    Messages.getInstance().getString("TFiscalPrinterInnovaProfit451.Nie_powiodla_sie_korekta_czasu_na_drukarce._")
                    + ex.getMessage());
        }
    }

    // wysyla polecenie raportu dobowego i czeka na potwierdzenie drukarki
    private void sendAndCheckDailyReport(String cmd) throws EFiscalPrinterException {
        long tm = System.currentTimeMillis();
        int errCode = 0;
        for (int i = 0; i < 2; i++) { // max 2 try to send this command
            sendOnly(cmd);
            // Gives the printer a moment before its DLE state is checked.
            TTools.sleep(100);
            checkDLE();

            byte status;
            try {
                // wysyłaj ENQ
                while (true) {
                    debugIt("PC:", "<ENQ>", 0);
                    port.put((byte) 0x05, true);

                    // pobieraj bajty, az otrzymasz bajt inny niz DC1
                    do {
                        // DC1 bytes are skipped, so only a different byte is treated as the
                        // status.
                        status = port.get();

                    } while (status == 0x11);


                    // sprawdz, czy drukarka przyslala odpowiedz
                    if (port.bytesReceived() != 0) {
                        break;
                    }

                    debugIt("DF:",
                            Messages.getInstance().getString("TFiscalPrinterInnovaProfit451.(drukarka_nie_odpowiada)"),
                            0);

                    // When the DLE check reports true, ENQ is sent again at once without checking
                    // the timeout.
                    if (checkDLE()) {
                        continue;
                    }

                    // wysylaj ENQ tak dlugo, az otrzymasz odpowiedz lub uplynie timeout
                    if (System.currentTimeMillis() > tm
                            +  TIMEOUT_MS_WAIT_FOR_DAILY_REPORT){
                        // wywołanie okna informującego o braku połączenia
                        debugIt("PC:",
                                Messages.getInstance().getString("TFiscalPrinterInnovaProfit451.(okienko_DRUKARKA_ZAJETA_RAPORTEM)"),

                                0);
                        // Blocks on the operator's confirmation; then the 30 s window starts over.
                        errorMessageListener.showErrorMessage(
                                Messages.getInstance().getString("TFiscalPrinterInnovaProfit451.Drukarka_jest_zajeta_wykonywaniem_raportu_fiskalnego._Poczekaj_chwile_i_nacisnij_OK"));

                        // restart timera dla dalszego odliczania
                        tm = System.currentTimeMillis();
                    }

                }


            } catch (ESerialPortException ex) {
                // nie udalo sie wyslac ENQ, lub timeout
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterInnovaProfit451.Drukarka_jest_zajeta_wykonywaniem_raportu_fiskalnego._Poczekaj_chwile_i_nacisnij_OKDrukarka_nie_odpowiada"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }

            // bajt statusu zawiera informacje o drukarce
            boolean isCmd = (status & 0x04) != 0;
            debugIt("DF:", String.format("%s (CMD=%b)",
                    Integer.toString(status, 2), isCmd), 0);

            if (isCmd) {
                return; // potwierdzenie CMD
            }

            // odczytaj kod bledu
            errCode = readErrorNo();

            // retransmisja jest potrzebna?
            if (errCode == 2 || errCode == 4) {
                continue; // tak
            }

            // A status without CMD but with error code 0 is contradictory and is reported as a
            // transaction error.
            if (errCode == 0) {
                throw new EFiscalPrinterException(
                        Messages.getInstance().getString("TFiscalPrinterInnovaProfit451.Drukarka_zglasza_blad,_lecz_kod_bledu_to_0"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errCode));
            }

            // blad komunikacji ze sterownikiem
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterInnovaProfit451.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errCode));
        }

        // Reached after both sends asked for a retransmission, and reports the last error code.
        if (errCode != 0) {
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterInnovaProfit451.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errCode));
        }

        throw new EFiscalPrinterException(
                Messages.getInstance().getString("TFiscalPrinterInnovaProfit451.Blad_komunikacji_z_drukarka"),
                getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
    }


    /**
     * This model always reports that it can print coupons, through printCoupon above.
     */
    @Override
    public boolean isCouponPrinterAvailable() {
        return true;
    }

}
