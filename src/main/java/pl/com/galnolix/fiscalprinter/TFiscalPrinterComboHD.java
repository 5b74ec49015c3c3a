/*
 * Builds receipt item lines and a range of non-fiscal printouts for a fiscal printer by sending
 * parameter packets, on top of TFiscalPrinterCombo102. The printouts cover prepaid top-ups, bills,
 * coupons, kitchen orders, card day reports, VAT invoices, cash in/out slips, transport orders,
 * preliminary bills, order numbers, cashier shift reports and card confirmations. Each one follows
 * the same call order: printFormStart opens a form, then printFormLine, printFormCommand or
 * printFormLineBold send its lines, and printFormEnd closes it, most often from a finally block.
 * Text passes through convertPl and is wrapped or padded to fixed column widths. Receipt item
 * printing also keeps running total and discount sums on the opened receipt's transaction id.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.ArrayList;
import java.util.Locale;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.TCardPaymentDailyReportData;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.pcl.confirmation.EConfirmationException;
import pl.com.galnolix.coupons.pcl.confirmation.IConfirmationAddNewCardPrintData;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.kitchenserverdisplay.EKitchenDocException;
import pl.com.galnolix.kitchenserverdisplay.EOrderNumberException;
import pl.com.galnolix.kitchenserverdisplay.ETransportOrderException;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.pcm72db.TPcmTypWplatWyplat;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.retail.vatrate.ISingleVatRateInfo;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Reads configuration flags such as cfgPrintLineDiscount, cfgPrintNarzut and cfgOrderNumberLimit,
 * and the openedReceiptId, none of which are declared in this class. Overridden methods keep the
 * signatures and exception types of their interfaces, so callers see the same contract as with
 * other printer classes.
 */
class TFiscalPrinterComboHD extends TFiscalPrinterCombo102 {

    /**
     * Hands all four arguments to the superclass unchanged; this class adds no state of its own to
     * set up.
     */
    TFiscalPrinterComboHD(ISIngleSectionConfigParams printerSectionConfig, ISIngleSectionConfigParams applicationSectionConfig, final IEventJournal eventLog, final ISerialPort serialListener) {
        super(printerSectionConfig, applicationSectionConfig, eventLog, serialListener);
    }

    /**
     * Wydruk pozycji paragonu.
     *
     */
    @Override
    protected void locPrintRecItem(IFPTransactionId transactionId, String name, String unit, IFPVatRate vatCode,
            INumber quantity, INumber unitPrice, IFPDiscount discount, boolean storno, boolean negativeLine) throws EFiscalPrinterException {

        // The price starts as the unit price. It is replaced only on the branch where the printer
        // is not told about the discount and a non-zero discount exists, so in every other case
        // the printer receives the undiscounted unit price.
        INumber price = unitPrice;
        INumber itemDiscount;

        // The packet parameters are collected in the order they are added here. They are turned
        // into the array the TPacketOut constructor takes just before sending.
        ArrayList<TParamOut> lst = new ArrayList<>();

        //Jesli transakcja jest symulowana, olewamy wypuszczenie ramki i tresci
        if (transactionId != null && ((TCombo101TransactionId) transactionId).simulateMode) {
            // Simulated transactions return here before any packet is built and before the running
            // totals at the end are touched, so a simulated item changes neither total nor
            // totalDiscount. A null transactionId skips this test and goes on to the receipt id
            // check.
            return;
        }

        // Runs before any parameter is built, so if it throws, nothing is sent to the printer and
        // the totals stay as they were.
        throwBadReceiptId(transactionId);

        // The formatted name goes into the na field and the VAT index into vt; both are sent on
        // every branch, whatever the discount settings.
        String fixedName = formatItemName(name, vatCode, 1, 56, ' ');
        lst.add(new TParamOut("na", fixedName));
        lst.add(new TParamOut("vt", vatIndex(vatCode)));

        // On this branch the printer gets the full unit price and prints the discount itself.
        // itemDiscount becomes the gross value minus the discounted value from calculateItemValue.
        // For example, 2 × 10.00 gives 20.00; if calculateItemValue returns 18.00, itemDiscount is
        // 2.00. negativeLine forces this branch even when cfgPrintLineDiscount is off.
        if (cfgPrintLineDiscount || negativeLine) {
            //Drukarka drukuje rabat na pozycji paragonu
            //Wylicz rabat na pozycji
            quantity.multiply(unitPrice).round(2);
            // The gross value is quantity × unit price rounded to 2 decimals. Subtracting the
            // discounted value from it leaves the discount as a plain amount with the same scale.
            itemDiscount = quantity.multiply(unitPrice).round(2);
            itemDiscount = itemDiscount.subtract(calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod()));
        } else {
            //Drukarka nie drukuje rabatu na pozycji paragonu, przekaż cenę po rabacie
            INumber itemValue = calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod());
            // A discount of type NONE or with a zero value keeps the original unit price. The
            // printer then receives the undiscounted price, and itemDiscount works out to zero.
            if (discount.getType() != FPDiscountType.NONE && !discount.getValue().isZero()) {//najpierw sprawdzamy czy w ogóle rabat wystąpił
                // The printer is told only a lowered unit price: the discounted item value divided
                // by quantity to 2 decimals. For example, a value of 18.00 over quantity 2 gives
                // 9.00, so the printer computes 2 × 9.00 = 18.00 itself.
                price = itemValue.divideStd(quantity, 2); //wyliczamy pomniejszoną cenę jednostkową
            }
            itemDiscount = quantity.multiply(unitPrice).round(2);
            // The discount is taken as gross minus quantity × the lowered price rather than gross
            // minus itemValue. This way it matches what the printer will actually print when
            // rounding the divided price shifts the line value by a cent.
            itemDiscount = itemDiscount.subtract(quantity.multiply(price).round(2)); // wyliczamy rabat
        }

        // Whichever price was chosen above goes out as pr, and the quantity as il with 3 as the
        // extra argument.
        lst.add(new TParamOut("pr", TTools.num2Int(price, 2)));
        lst.add(new TParamOut("il", quantity, 3));

        //Jesli nalezy drukowac rabat i rabat istnieje, dodaj elementy danych rabatu
        if ((cfgPrintLineDiscount || negativeLine) && discount.getType() != FPDiscountType.NONE && !discount.getValue().isZero()) {
            // A discount whose effect rounds away, so that gross equals the discounted value,
            // sends no discount fields even though the discount is configured.
            if (!itemDiscount.isZero()) {
                String fld = null;
                // A RATE discount is sent in rp. Any other non-NONE type is sent in rw.
                if (discount.getType() == FPDiscountType.RATE) {
                    fld = "rp";
                } else {
                    fld = "rw";
                }
                // rd carries the direction and the value field always carries a magnitude. A
                // positive discount of 5.00 sends rd true with 5.00; a negative one of −5.00 sends
                // rd false with the negated 5.00.
                if (discount.getValue().signum() > 0) {
                    lst.add(new TParamOut("rd", true));
                    lst.add(new TParamOut(fld, TTools.num2Int(discount.getValue(), 2)));
                } else {
                    lst.add(new TParamOut("rd", false));
                    lst.add(new TParamOut(fld, TTools.num2Int(discount.getValue().negate(), 2)));
                }

            }
        }
        // The unit is cut with strMax to 4 before convertPl.
        lst.add(new TParamOut("jm", convertPl(TTools.strMax(unit, 4))));
        // st passes the storno flag through; the same flag decides below whether the totals are
        // decreased or increased.
        lst.add(new TParamOut("st", storno));

        TParamOut[] rs = new TParamOut[lst.size()];
        lst.toArray(rs);

         //Wydrukuj pozycję paragonu
        sendAndReceive(new TPacketOut("trline", rs));

        // The running sums live on openedReceiptId, not on the transactionId argument. The cast
        // requires the opened receipt id to be a TCombo101TransactionId.
        TCombo101TransactionId rId = ((TCombo101TransactionId) openedReceiptId);
        // A storno line subtracts exactly what a normal line with the same arguments adds.
        // Reversing an item therefore returns total and totalDiscount to their earlier values.
        if (storno) {
            // calculateItemValue is called again here with the same arguments as above, so the
            // value added to total matches the one the discount was derived from.
            rId.total = rId.total.subtract(calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod()));
            rId.totalDiscount = rId.totalDiscount.subtract(itemDiscount);
        } else {
             //Dodaj wartość pozycji paragonu
            //i rabatu do rejestru wartości paragonu
            rId.total = rId.total.add(calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod()));
            rId.totalDiscount = rId.totalDiscount.add(itemDiscount);
        }
    }

    @Override
    public void printPrepaid(IPrepaidPrintableData prepaidData, boolean demoMode) throws EPrepaidPrinterException {
        try {
            // Every form call in this printout passes 200 as its first argument. printEmptyLine
            // and printInstructions hard-code 200, so this value must stay equal to theirs.
            int formWidth = 200;
            printFormStart(formWidth, 41);
            printEmptyLine();
            // demoMode changes only which frame is used for this line, 199 instead of 198; every
            // other line is the same in both modes.
            if (demoMode) {
                printFormLine(formWidth, 199);
            } else {
                printFormLine(formWidth, 198);
            }
            printEmptyLine();
            // The hash code is split with TTools.split into 26-character pieces, and each piece is
            // printed as its own frame 637 line.
            String[] hashes = TTools.split(prepaidData.getHashCode(), 26);
            for (int i = 0; i < hashes.length; i++) {
                printFormLine(formWidth, 637, hashes[i]);
            }
            printEmptyLine();
            printFormLine(formWidth, 0, Integer.toString(prepaidData.getPOSNumber()));
            printFormLine(formWidth, 110, TTools.strMax(convertPl(prepaidData.getCashierName()), 32));
            // %1$tF %1$tT formats the single date argument as yyyy-MM-dd HH:mm:ss. The result is
            // padded to 29 and printed next to the label read from Messages.
            printFormLine(formWidth, 709,
                    Messages.getInstance().getString("TFiscalPrinterComboHD.Data_tr."), //$NON-NLS-1$
                    TTools.strPadRight(String.format("%1$tF %1$tT", prepaidData.getDateTimeCurrent(), 29), 29, ' ')
            );
            // The expiration line appears only when a date is set, and it shows the date without
            // the time.
            if (prepaidData.getDateTimeExpiration() != null) {
            printFormLine(formWidth, 709,
                    convertPl(Messages.getInstance().getString("TFiscalPrinterComboHD.Data_waz.")), //$NON-NLS-1$
                    TTools.strPadRight(String.format("%1$tF", prepaidData.getDateTimeExpiration(), 29), 29, ' '));

            }
            // The TID line is skipped for an empty TID. Otherwise the TID is cut and padded to 35.
            if (prepaidData.getTID().length() != 0) {
                //identyfikator punktu, jesli istnieje
            printFormLine(formWidth, 680, TTools.strPadRight(TTools.strMax(prepaidData.getTID(), 35), 35, ' '));
            }
            if (prepaidData.getSerialNo().length() != 0) {
                // The serial number shares the line with the "SN:" label, so it gets 34 characters
                // instead of 35.
                printFormLine(formWidth, 706, "SN:",TTools.strPadRight(TTools.strMax(prepaidData.getSerialNo(), 34), 34, ' '));
            }
            if (prepaidData.getProductName().length() != 0) {
            printFormLine(formWidth, 580, TTools.strPadRight(TTools.strMax(convertPl(prepaidData.getProductName()), 32), 32, ' '));
            }
            // The value is always printed, formatted with 2 decimals and padded to 11.
            printFormLine(formWidth, 289, TTools.strPadRight(prepaidData.getValue().toStringFormatted("0.00"), 11, ' '));

            if (prepaidData.getCode().length() != 0) {
                //wydruk całego kodu
                if(prepaidData.getCode().length()>22){
                    String[] barcode = TTools.split(prepaidData.getCode(),22);
                    for (int i=0,  limit = barcode.length;i <limit; i++) {
                        printFormLine(formWidth, 268, TTools.strPadRight(TTools.strMax(barcode[i], 22), 22, ' '));
                    }
                } else{
                    printFormLine(formWidth, 268, TTools.strPadRight(TTools.strMax(prepaidData.getCode(), 22), 22, ' '));
                }
            }

            printEmptyLine();
            // Instructions are wrapped and placed by printInstructions, which also handles the $l
            // marker.
            printInstructions(prepaidData.getInstructions());
            printEmptyLine();
            printFormEnd(formWidth);
        } catch (EFiscalPrinterException e) {
            // Any printer failure is rethrown as the prepaid exception type the interface
            // declares, keeping the message and the cause.
            throw new EPrepaidPrinterException(e.getMessage(), e);
        }
    }

    @Override
    public void printBill(IBillPrintableData billData, boolean demoMode) throws EPrepaidPrinterException {
        try {
            int formWidth = 200;
            // This uses the same layout calls as printPrepaid but passes 30 instead of 41 as the
            // second printFormStart argument.
            printFormStart(formWidth, 30);
            printEmptyLine();
            if (demoMode) {
                printFormLine(formWidth, 199);
            } else {
                printFormLine(formWidth, 198);
            }
            printEmptyLine();
            String[] hashes = TTools.split(billData.getHashCode(), 26);//kod HASH dzielony na części po 26 znaków
            for (int i = 0; i < hashes.length; i++) {
                printFormLine(formWidth, 637, hashes[i]);
            }
            // The POS number and the cashier name share one frame 285 line, with the name cut to 7
            // characters.
            printFormLine(formWidth, 285, String.valueOf(billData.getPOSNumber()),
                    TTools.strMax(convertPl(billData.getCashierName()), 7));
            // The UID is printed only together with a non-empty TID; the TID is cut to 8 and the
            // UID to 16.
            if (billData.getTID().length() != 0) {
                printFormLine(formWidth, 172, TTools.strMax(billData.getTID(), 8), TTools.strMax(billData.getUID(), 16));
            }
            printEmptyLine();
            // An empty-text frame 174 line is sent just before the wrapped product name that
            // printInstructions prints.
            printFormLine(formWidth, 174, "");
            printInstructions(billData.getProductName());
            printFormLine(formWidth, 175, TTools.strMax(convertPl(billData.getBillerName()), /*limit drukarki=*/35));
            //Jesli jest określony termin płatności
            if (billData.getDateInvoicePayment()!=null) {
                 // The payment deadline line shows only the date, padded to 29 like the other date
                 // lines.
                 printFormLine(formWidth, 709,
                 convertPl(Messages.getInstance().getString("TFiscalPrinterComboHD.Termin_pl.")),//$NON-NLS-1$
                 TTools.strPadRight(String.format("%1$tF", billData.getDateInvoicePayment(), 29), 29, ' ')
             );
            }
            printEmptyLine();

            //Drukuj wszystkie niezerowe kwoty
            if (!billData.getValOriginalAmount().isZero()) {
                 // Only non-zero component amounts are printed. The original amount is
                 // right-aligned in 22 characters through %22s, while commission and interest use
                 // 18.
                 printFormLine(formWidth, 179, String.format("%22s", billData.getValOriginalAmount().toStringFormatted("0.00")));
            }
            if (!billData.getValCommission().isZero()) {
                printFormLine(formWidth, 184, String.format("%18s", billData.getValCommission().toStringFormatted("0.00")));
            }
            if (!billData.getValInterest().isZero()) {
                // Here the format pattern itself is read from Messages, so the interest line's
                // text is carried inside the pattern passed to toStringFormatted.
                printFormLine(formWidth, 184, String.format("%18s",
                        billData.getValInterest().toStringFormatted(Messages.getInstance().getString("TFiscalPrinterComboHD.(odsetki)_0.00"))));
            }
            // The total is printed even when it is zero, unlike the components above it.
            printFormLine(formWidth, 185, String.format("%18s", billData.getValTotal().toStringFormatted("0.00")));
            printEmptyLine();
            // A barcode containing letters is printed as a barcode only up to 15 characters; a
            // letter-free one up to 30. Longer codes become a text line cut to 38. For example,
            // "AB123" and a 20-digit code both print as barcodes, while a 20-character code with a
            // letter prints as text.
            if (TTools.strContainsAnyChar(billData.getProductBarcode(), TTools.LETTERS)) {
                if (billData.getProductBarcode().length() <= 15) {
                     printFormBarcode(formWidth, billData.getProductBarcode());
                }else{
                    printFormLine(formWidth, 711, TTools.strMax(billData.getProductBarcode(), 38));
                }
            }else{
            // The negated test is simply length over 30, which sends long numeric codes to the
            // text line.
            if (!(billData.getProductBarcode().length() <= 30)) {
                printFormLine(formWidth, 711, TTools.strMax(billData.getProductBarcode(), 38));
            } else {
                 printFormBarcode(formWidth, billData.getProductBarcode());
            }
            }
            printEmptyLine();
            // The marketing notices go through the same wrapping as the instructions.
            printInstructions(billData.getMarketingNotices());
            printEmptyLine();
            printFormEnd(formWidth);
        } catch (EFiscalPrinterException e) {
            throw new EPrepaidPrinterException(e.getMessage(), e);
        }
    }

    @Override
    protected void printEFTDateTime(int formNumber, ICardPaymentPrinter.IEFTPrintableData data) throws EFiscalPrinterException {
        // The date line is surrounded by two blank commands on the form number the caller passes
        // in, rather than on the hard-coded 200.
        printFormCommand(formNumber, 0);
        // The format puts two spaces between the date and the time here, unlike the single space
        // on the prepaid printout.
        printFormLine(formNumber, 132,
                convertPl(Messages.getInstance().getString("TFiscalPrinterComboHD.Data")), //$NON-NLS-1$
                TTools.strPadRight(String.format("%1$tF  %1$tT", data.getDateTimeTransaction(), 29), 29, ' ')
        );
        printFormCommand(formNumber, 0);

    }

    /**
     * Wydruk instrukcji zawiniętych do szerokości wydruku.
     * <BR> Znacznik $l umieszczany jest w osobnej linii
     */
    @Override
    protected void printInstructions(String instructions) throws EFiscalPrinterException {
        // Putting line breaks around every $l is how the marker ends up alone on its own line. The
        // text is then wrapped to 38 characters.
        String[] instrList = TTools.wrapWordsToStrings(
                convertPl(instructions).replace("$l", "\n$l\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                , /*limitDrukarki*/38
        );
        // Empty or blank instructions print nothing at all, not even a blank line.
        if (instrList.length == 0) {
            return;
        }

        for (String line : instrList) {
            // Each wrapped line goes through convertPrepaidInstrLine with a margin of 38 and is
            // printed on frame 711 of form 200, whatever form the caller opened.
            printFormLine(200, 711, convertPrepaidInstrLine(line, /*marginSize*/38));
        }
    }

    private void printEmptyLine() throws EFiscalPrinterException {
        // A form command with 0 on form 200 is what every 200-based printout uses for a blank
        // line. The card day report, which uses form 17, calls printFormCommand directly instead.
        printFormCommand(200, 0);
    }

    @Override
    public void printCoupon(final ICouponsPmtCoupon coupon, String description) throws ECouponsException {
        int formWidth=200;
        // Starting with seven spaces keeps the validity line indented even when there is no start
        // date.
        String validFrom = "       ";
        try {
            // printFormStart sits outside the inner try. If opening the form fails, printFormEnd
            // is not called; once it has succeeded, the inner finally closes the form on any
            // failure.
            printFormStart(formWidth,46);
            try {
            // The coupon barcode is sent in its own ftrcfg packet before any form line.
            TParamOut fld = new TParamOut("bc", coupon.getBarcode());
            sendAndReceive(new TPacketOut("ftrcfg", fld));
            printFormLine(formWidth,563);
            // A percentage coupon prints its amount followed by " %". Any other amount type prints
            // the currency code, or " PLN" when the code is null or empty; for example, 10.00 with
            // "EUR" gives "10.00 EUR".
            if (coupon.getCouponAmountType() == ICouponsPmtCoupon.CouponAmountType.procent) {
                // The bold line receives an empty first text, which printFormLineBold turns into a
                // single space so the amount stays in the second slot.
                printFormLineBold(formWidth, 706, "",coupon.getAmount().toStringFormatted("0.00") + " %");
            } else {
                printFormLineBold(formWidth, 706, "",coupon.getAmount().toStringFormatted("0.00") +
                (coupon.getCurrencyCode() != null && coupon.getCurrencyCode().length() > 0 ? " " + coupon.getCurrencyCode() : " PLN"));
            }
            printFormLine(formWidth,563);
            printFormLine(formWidth,91,"",description);
            if (coupon.getValidFrom() != null) {
                // With a start date the prefix becomes the seven spaces, the "from" text from
                // Messages and the date in dd-MM-yyyy.
                validFrom = "       "+Messages.getInstance().getString("TFiscalPrinterComboHD.od_")+coupon.getValidFrom().toStringFormatted("dd-MM-yyyy");
            }
            // With both dates the line reads prefix + from-date + "to" text + to-date. With only
            // an end date, the seven spaces are followed by the "to" part. With neither date, only
            // the seven spaces are printed.
            printFormLine(formWidth,299,coupon.getValidTo() != null ? validFrom+Messages.getInstance().getString("TFiscalPrinterComboHD._do_")+ //$NON-NLS-1$
            coupon.getValidTo().toStringFormatted("dd-MM-yyyy") : validFrom);

            printEmptyLine();
                    // The coupon's own description is printed only when it is non-empty. It goes
                    // through printText with an empty title, which selects frame 706 and
                    // 34-character lines.
                    if (coupon.getDescription() != null && coupon.getDescription().length() > 0)
                    {
                        printText("",coupon.getDescription());
                    }
            printEmptyLine();
            } finally {
                printFormEnd(formWidth);
            }

        } catch (EFiscalPrinterException e) {
            // Printer failures are rethrown as the coupon exception type with the original message
            // and cause.
            throw new ECouponsException(e.getMessage(), e, false);
        }
    }


    /**
     * Wydruk tekstu z opcjonalnym tytułem.
     * Tekst dzielony na linie po słowach
     */
     protected void printText(String title, String detail) throws EFiscalPrinterException {

         int formId, formTitle, lineLength;

         // The title length picks the layout. Titles longer than 5 characters use frame 709 with
         // room for 10 title characters and 29 text characters; shorter titles use frame 706 with
         // 5 and 34. For example, "Kasjer:" (7 characters) takes the first layout and "" takes the
         // second.
         if (title.length() > 5) {
            formId = /*id formularza*/709;
            formTitle = /*przyjmowalna dlugosc tekstu*/10;
            lineLength = /*limitDrukarki*/29;
        } else {
            formId = /*id formularza*/706;
            formTitle = /*przyjmowalna dlugosc tekstu*/5;
            lineLength = /*limitDrukarki*/34;
        }

        // The title is cut to the size the chosen layout allows.
        String fixedTitle = TTools.strMax(convertPl(title), formTitle);
        // The $l marker gets its own line here as well, and the text is wrapped to the width of
        // the chosen layout.
        String[] lines = TTools.wrapWordsToStrings(
                convertPl(detail).replace("$l", "\n$l\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                , lineLength);

        // When the detail wraps to no lines, the method returns before printing anything, so the
        // title is dropped too.
        if (lines.length == 0) {
                return;
        }

        boolean firstLine = true;
        final int formWidth = 200;

            for (String line : lines) {
                // Only the first wrapped line carries the title; later lines get an empty title so
                // the text column lines up below it.
                if (firstLine) {
                   printFormLine(formWidth,formId, fixedTitle, convertPrepaidInstrLine(line, /*marginSize*/lineLength));
                    firstLine = false;
                } else {
                   printFormLine(formWidth,formId, "", convertPrepaidInstrLine(line, /*marginSize*/lineLength));
                }
            }
        }

    /**
     * Wydruk linii formularza z ustawionymi parametrami sw i sh.
     * */
     private void printFormLineBold(int formId, int frameId, String... textArray) throws EFiscalPrinterException {
        // All texts are joined into a single s1 value separated by "\n", so several columns go out
        // in one formline packet.
        StringBuilder sbString = new StringBuilder();

        for (String text : textArray) {
            // An empty text is sent as a single space so it still takes its slot. For example,
            // ("", "5.00 %") becomes " \n5.00 %".
            if (text.length() != 0) {
                sbString.append(text);
            } else {
                sbString.append(" ");
            }
            sbString.append("\n");
        }

        // The separator after the last text is removed. When no texts were given, the builder is
        // empty and nothing is removed.
        if (sbString.toString().endsWith("\n")) {
            sbString.deleteCharAt(sbString.length() - 1);
        }

        TParamOut tempLine = new TParamOut("s1", sbString.toString());
        TParamOut toutFormId = new TParamOut("fn", formId);
        TParamOut toutFrameId = new TParamOut("fl", frameId);
        // The sw and sh parameters are both sent as "1" on every line that has text.
        TParamOut height = new TParamOut("sw", "1");
        TParamOut width = new TParamOut("sh", "1");

        // With no texts, the packet carries only fn and fl, the same shape printFormLine calls
        // with no text appear to need.
        if (textArray.length == 0) {
            sendAndReceive(new TPacketOut("formline", toutFormId, toutFrameId));

        } else {
            sendAndReceive(new TPacketOut("formline", tempLine, toutFormId, toutFrameId, height, width));
        }

    }

    /**
     * Wydrukowanie dokumentu dla kuchni
     */
    @Override
    public void printKitchenDoc(IDocDisplay doc) throws EKitchenDocException {
        try {
            // Form 200 opened with 74 as the second argument; all later lines use the same formId.
            int formId = 200, formType = 74;
            String linia = "";
            String itemOrder;
            INumber quantity;
            // The starting "0" is never printed, because each item resets quantityString before
            // building its row.
            String quantityString = "0";

            printFormStart(formId, formType);

            printEmptyLine();

            //Nagłówek
            boolean onlyFL = false;//dokument kuchni (brak drukarki kasy)
            // A POS printer id of −1 marks a kitchen-only document. It then prints "Kuchnia"
            // instead of a till number, and "Wszystkie zamówienia" instead of an order number.
            onlyFL = (doc.getPosPrinterId() == -1);
            printFormLine(formId, 709, "Kasa:", onlyFL ? "Kuchnia" : String.valueOf(doc.getPosPrinterId()));
            printFormLine(formId, 709, "Dokument:", doc.getDocName());
            printFormLine(formId, 709, "Czas:", doc.getTime().toStringFormatted("HH:mm:ss"));
            printEmptyLine();
            printFormLine(formId, 709, "", onlyFL ? "Wszystkie zamówienia" : "Zlecenie nr " + doc.getOrderNo());
            // A line is sent even without a table number, with empty text, so the header always
            // has the same number of lines; the same holds for the user name below.
            printFormLine(formId, 709, "", doc.getGastroTableNo() != null && doc.getGastroTableNo().length() > 0 ? "Stolik nr " + doc.getGastroTableNo() : "");
            printFormLine(formId, 709, "", doc.getUserName() != null && doc.getUserName().length() > 0 ? doc.getUserName() : "");
            boolean informacjaOStornie = false; 
                // A deleted document prints "Anulowano" and sets informacjaOStornie. That flag
                // later turns every item's quantity column into "anul.", whatever the item's own
                // state.
                if (doc.isDeleted()) {
                    printFormLine(formId, 709, "", "Anulowano");
                    informacjaOStornie = true;
                }
            // "Nastąpiły zmiany" is printed only for a changed document that is not deleted, so a
            // deleted document never shows both notes.
            if ((doc.isChanged()) && !doc.isDeleted()) {
                printFormLine(formId, 709, "", "Nastąpiły zmiany");
            }
                // jesli wystapil blad komunikacji z serwerem
                if (doc.isError()) {
                    // A communication error with the server is reported by a line of its own,
                    // independent of the deleted and changed flags.
                    printFormLine(formId, 709, "", "Przerwa w łączności");
                }

            printEmptyLine();
               
            //Pozycje paragonu
            printFormLine(formId, 711, TTools.strMinMax("", 38, 38, '-'));

            // The column header is framed by two 38-dash rules.
            printFormLine(formId, 711, "LP | " + "PRODUKT                | " + convertPl("ILOŚĆ") + "  ");
            printFormLine(formId, 711, TTools.strMinMax("", 38, 38, '-'));
                //posortuj nazwy pozycji zgodnie z wartością order pozycji
                doc.sortItems();
                // get the item details
                for (int c = 0; c < doc.getItemCount(); c++) {
                // An item counts as done when its UUID equals the UUID of any entry in
                // getItemsDone. An item with a null UUID is never done. Each item is compared with
                // every done entry.
                boolean done = false;
                    // check if this item is  marked as DONE
                    for (int k = 0; k < doc.getItemsDone().length; k++) {
                        if (doc.getItem(c).getUUID() != null && doc.getItem(c).getUUID().equals(doc.getItemsDone()[k].getUUID())) {
                        done = true;
                        }
                    }

                // The gastro comments are fetched before the row is built but printed after the
                // item comment, and only for items that are not formula items.
                String[] gsComments = doc.getItem(c).getSelectedGastroComments();
                // An item order of 999 leaves the order column blank; any other value is printed
                // as a number.
                itemOrder = doc.getItem(c).getItemOrder() == 999 ? "" : Integer.toString(doc.getItem(c).getItemOrder());
                String linee = convertPl(doc.getItem(c).getName());
                // "## " flags an item changed since the last printout, unless it is already done.
                if (doc.getItem(c).isChanged() && !done) {
                    linee = "## " + linee;
                }
                    //linia zestawu gastronomicznego
                if (doc.getItem(c).isGastroSetItem()) {
                    // Gastro set items and formula items are both indented with "-" in front of
                    // the name. The else branch means the "-" is never added twice.
                    linee = "-" + linee;
                }else {
                    //linia formuły gastro
                    if (doc.getItem(c).isFormulaItem()) {
                        linee = "-" + linee;
                    }
                }
                // Both column values are reset for every item so nothing carries over from the
                // previous row.
                quantityString = "";
                linia = "";
                if (doc.getItem(c).getQuantity() != null) {
                     // Priority order: a Normal storno or a deleted document gives "anul.", then a
                     // done item gives "wyk.", then an item id of −6 gives an empty column, and
                     // only otherwise is the quantity printed. A null quantity leaves the column
                     // empty.
                     if ((doc.getItem(c).isItemStorno() && "Normal".equals(doc.getItem(c).getStornoType())) || informacjaOStornie) {//anulowana pozycja (storno)
                        quantityString = "anul.";
                    } else {
                        if (done) {//pozycja wykonana
                            quantityString = "wyk.";
                        }else{
                        if(doc.getItem(c).getItemId()==-6){
                            quantityString = "";linia = "";
                            }else{//pozycje w rozkazie
                                    quantity = doc.getItem(c).getQuantity();
                                    // On a changed document the quantity is printed with an
                                    // explicit sign and as a magnitude. For example, −2 prints as
                                    // "-" followed by "2.000".
                                    if (doc.isChanged()) {
                                        linia = quantity.isPositive() ? "+" : "-";
                                        if (quantity.isNegative()) {
                                            quantity = quantity.negate();
                                        }
                                    }
                                    quantityString = quantity.toStringFormatted("0.000");
                                }
                            }
                     }
                }
                    // Names over 24 characters keep their first 21 and get "...", so the name
                    // column is exactly 24 wide. Shorter names are fitted to 24 with spaces.
                    String fixedName = linee.trim();
                    fixedName = fixedName.length() > 24 ? fixedName.substring(0, 21).concat("...") : TTools.strMinMax(fixedName, /*dlugoscDocelowa*/24, /*ograniczenie*/24, ' ');
                    String lineForList = itemOrder + "";
                    //formatuj liczbe na trzech znakach
                    lineForList = TTools.strMinMax(lineForList, /*dlugoscDocelowa*/3, /*ograniczenie*/3, ' ');
                    // The row is built as order (3) + "|" + name (24) + "|" + optional sign. That
                    // is 29 characters, or 30 with the sign.
                    lineForList = lineForList + "|";
                    lineForList = lineForList + fixedName;//Nazwa
                    lineForList = lineForList + "|";
                    lineForList = lineForList + linia; //znak zmiany ilości
                    // The quantity is padded to whatever is left of 38: 9 characters without a
                    // sign or 8 with one, so every row has the same width.
                    lineForList = lineForList + TTools.strPadRight(quantityString, 38 - lineForList.length(), ' ');
                    linia = lineForList;
                    printFormLine(formId, 711, linia);

                // The item comment is wrapped to 20 characters.
                String comment = doc.getItem(c).getCommentsToItem();
                    //wyswietla komentarz do pozycji
                    if ((comment != null) && comment.length() > 0) {
                        String[] ccomm = TTools.wrapWordsToStrings(
                                comment, 20
                        );
                        // The first wrapped line is marked with " * ". Later lines swap the star
                        // for spaces, so a multi-line comment reads as one indented note under the
                        // item's name column.
                        String space = "   |  * ";
                        int licznik = 0;
                        for (String line : ccomm) {
                            if (licznik > 0) {
                                space = "   |    ";
                            }
                        // Each comment line has CR and LF removed and is fitted to 28. The
                        // trailing "|" plus 8 spaces keeps the quantity column border, for 37
                        // characters in all.
                        printFormLine(formId, 711, TTools.strMinMax(space+convertPl(line.replaceAll("(\\r|\\n)","")),28/*firstLineLength*/, 28, ' ')+"|        ");
                            licznik++;
                        }
                    }

                    if (!doc.getItem(c).isFormulaItem() && gsComments != null) {
                        for (int i = 0; i < gsComments.length; i++) {
                            // Each gastro comment is printed as one fitted line, not wrapped, so
                            // text past 28 characters is cut.
                            printFormLine(formId, 711, TTools.strMinMax("   |  * " + convertPl(gsComments[i].replaceAll("(\\r|\\n)","")), 28, 28, ' ')+"|        ");
                        }
                    }
                }
            // A closing 38-dash rule ends the item table before the kitchen comment.
            printFormLine(formId, 711, TTools.strMinMax("", 38, 38, '-'));

            //Komentarz
            if ((doc.getKitchenComment() != null) && doc.getKitchenComment().length() > 0) {
                // "## Komentarz" flags a comment that changed since the last printout, in the same
                // way "## " flags changed items.
                if (doc.isKitchenCommentChanged()) {
                    printFormLine(formId, 709, "", "## Komentarz");
                } else {
                    printFormLine(formId, 709, "", "Komentarz");
                }

                // The kitchen comment uses the full 38-character width, unlike item comments.
                String[] bcomm = TTools.wrapWordsToStrings(
                        convertPl(doc.getKitchenComment()), 38);
                for (String line : bcomm) {
                    printFormLine(formId, 711, line);
                }
            }

            printEmptyLine();
            printFormEnd(formId);
            } catch (EFiscalPrinterException e) {
            // Printer failures are rethrown with a fixed message and the original exception as the
            // cause.
            throw new EKitchenDocException("Błąd podczas wydruku zamówienia kuchennego", e);
        }
    }

    @Override
    public void printCardPaymentDailyReport(ICardPaymentPrinter.IEFTDailyReportPrintableData raport, ICardPaymentPrinter.REPORT_MODE mode) throws ECardPaymentPrinterException {
        try {
            // This printout uses form 17 with 0 as the second start argument. Every line is sent
            // on frame 0, and blanks come from printFormCommand(17, 0) rather than printEmptyLine.
            int formId = 17;
            printFormStart(formId, 0);
            try {
                printFormCommand(formId, 0);
                // The title is padded with spaces so it sits centred in the line.
                printFormLine(formId, 0, convertPl("         ZAMKNIĘCIE DNIA          ")); //$NON-NLS-1$
                printFormLine(formId, 0, "        " + raport.getDate().toStringFormatted("dd.MM.yyyy HH:mm")); //$NON-NLS-1$ //$NON-NLS-2$
                printFormCommand(formId, 0);
                //Numery transakcji
                printFormLine(formId, 0, "od rach.: " + raport.getReceiptBegin()); //$NON-NLS-1$
                printFormLine(formId, 0, "do rach.: " + raport.getReceiptEnd()); //$NON-NLS-1$
                printFormLine(formId, 0, "TID: " + raport.getTID()); //$NON-NLS-1$
                printFormLine(formId, 0, "MID: " + raport.getMID()); //$NON-NLS-1$
                // Each amount row below is a 17-character label, a count padded to 3, two spaces
                // and an amount padded to 11. That is 33 columns, the same as the "ilość / kwota"
                // header row.
                printFormCommand(formId, 0);
                //Wartości
                printFormLine(formId, 0, convertPl("                ilość       kwota")); //$NON-NLS-1$
                //Sprzedaż
                printFormLine(formId, 0,
                        convertPl("Sprzedaż         ") //$NON-NLS-1$
                        + TTools.strPadRight(Integer.toString(raport.getSaleNumber()), 3, ' ') + "  " //$NON-NLS-1$
                        + TTools.strPadRight(raport.getSaleAmount().toStringFormatted("0.00"), 11, ' ') //$NON-NLS-1$
                        );
                //Anulowanie sprzedaży
                printFormLine(formId, 0,
                        convertPl("Sprzedaż anul.   ") //$NON-NLS-1$
                        + TTools.strPadRight(Integer.toString(raport.getSaleCancelNumber()), 3, ' ') + "  " //$NON-NLS-1$
                        + TTools.strPadRight(raport.getSaleCancelAmount().toStringFormatted("0.00"), 11, ' ') //$NON-NLS-1$
                        );
                //Zwrot
                printFormLine(formId, 0,
                        "Zwrot            " + TTools.strPadRight(Integer.toString(raport.getRefundNumber()), 3, ' ') + "  " //$NON-NLS-1$ //$NON-NLS-2$
                        + TTools.strPadRight(raport.getRefundAmount().toStringFormatted("0.00"), 11, ' ') //$NON-NLS-1$
                        );
                //Anulowanie zwrotu
                printFormLine(formId, 0,
                        "Zwrot anul.      " + TTools.strPadRight(Integer.toString(raport.getRefundCancelNumber()), 3, ' ') + "  " //$NON-NLS-1$ //$NON-NLS-2$
                        + TTools.strPadRight(raport.getRefundCancelAmount().toStringFormatted("0.00"), 11, ' ') //$NON-NLS-1$
                        );
                //Separator
                printFormLine(formId, 0, "----------------------------------"); //$NON-NLS-1$

                //Razem
                printFormLine(formId, 0,
                        "Razem            " + TTools.strPadRight(Integer.toString(raport.getTotalNumber()), 3, ' ') + "  " //$NON-NLS-1$ //$NON-NLS-2$
                        + TTools.strPadRight(raport.getTotalAmount().toStringFormatted("0.00"), 11, ' ') //$NON-NLS-1$
                        );
                // A blank command separates the totals from the cash back row.
                printFormCommand(formId, 0);

                //Wyplata gotówki
                printFormLine(formId, 0,
                        convertPl("Wypłata gotówki  ") //$NON-NLS-1$
                        + TTools.strPadRight(Integer.toString(raport.getCashBackNumber()), 3, ' ') + "  " //$NON-NLS-1$
                        + TTools.strPadRight(raport.getCashBackAmount().toStringFormatted("0.00"), 11, ' ') //$NON-NLS-1$
                        );
                printFormCommand(formId, 0);

                //Transakcje (jeśli potrzebne)
                if (cfgPrintTransactionsOnSPReport || (mode != ICardPaymentPrinter.REPORT_MODE.SIMPLIFIED)) {
                    // The transaction section is printed when the config flag is set or the mode
                    // is not SIMPLIFIED. SIMPLIFIED with the flag on, and UNKNOWN with the flag
                    // off, both reach this point but match neither row branch, so they print only
                    // this header and the closing rule.
                    printFormLine(formId, 0, "------------TRANSAKCJE------------");
                    for (TCardPaymentDailyReportData.TDailyReportTransaction moc : raport.getTransactions()) {
                        String wynik = null;
                        // Transaction types are printed as short codes: S, SC, R and RC. Any other
                        // type prints as UN.
                        switch (moc.getType()) {
                            case SALE:
                                wynik = "S";
                                break;
                            case SALE_CANCEL:
                                wynik = "SC";
                                break;
                            case REFUND:
                                wynik = "R";
                                break;
                            case REFUND_CANCEL:
                                wynik = "RC";
                                break;
                            default:
                                wynik = "UN";
                                break;
                        }

                        //Jesli zostala zdeklarowana metoda dluga lub metoda nie byla zdeklarowana,
                        //a transakcje maja byc drukowane na raporcie
                        if (mode == ICardPaymentPrinter.REPORT_MODE.EXTENDED || ((mode == ICardPaymentPrinter.REPORT_MODE.UNKNOWN && cfgPrintTransactionsOnSPReport))) {
                            // The detailed layout's first line is type (2), number cut to 6, date
                            // and time (14) and amount (9), separated by single spaces: 34
                            // characters. strMax caps it at 34 as well.
                            printFormLine(formId, 0, TTools.strMax(
                                    String.format("%-2s %6s %14s %9s"
                                    , wynik
                                    , TTools.strMax(moc.getTransactionNumber(), 6)
                                    , moc.getDate().toStringFormatted("HH:mm dd.MM.yy") //$NON-NLS-1$
                                    , moc.getAmount().toStringFormatted("0.00") //$NON-NLS-1$
                                    )
                                    , 34/*max Length*/
                                    )
                            );

                            // The second line holds card number (16), card name cut to 8 and cash
                            // back (8), adding up to 34.
                            printFormLine(formId, 0,
                                    TTools.strMax(
                                    String.format("%16s %-8s %8s" //$NON-NLS-1$
                                    , TTools.strMax(moc.getCardNumber(), 16)
                                    , TTools.strMax(moc.getCardName(), 8)
                                    , moc.getCashback().toStringFormatted("0.00") //$NON-NLS-1$
                                    )
                                    , 34/*max Length*/
                                    )
                            );

                            // The third line appears only when at least one of authorization code,
                            // authorization method or card read method is non-empty. Its leading
                            // empty text adds a column before the line.
                            if ((moc.getAuthorizationCode().length() > 0) || (moc.getAuthorizationMethod().length() > 0) || (moc.getCardReadMethod().length() > 0)) {
                                printFormLine(formId, 0, "", //dopisz kolumne dla linii
                                        TTools.strMax(
                                        String.format("%-20s %-6s %6s" //$NON-NLS-1$
                                        , TTools.strMax(moc.getAuthorizationCode(), 20)
                                        , TTools.strMax(moc.getAuthorizationMethod(), 6)
                                        , TTools.strMax(moc.getCardReadMethod(), 6)
                                        )
                                        , 34/*max Length*/
                                        )
                                );
                            }
                            // An empty line separates detailed transactions from each other.
                            printFormLine(formId, 0, "");
                        }  //Skrocona metoda 
                        else if (mode == ICardPaymentPrinter.REPORT_MODE.NORMAL) {
                            // The NORMAL layout is one line: type (2), card name in 8, number in
                            // 7, cash back in 8 and amount in 8, 34 in all. The transaction number
                            // is not cut here, so only the outer strMax keeps the line at 34.
                            printFormLine(formId, 0, TTools.strMax(
                                    String.format("%-2s %8s%7s%8s%8s", wynik //$NON-NLS-1$
                                    , TTools.strMax(moc.getCardName(), 7)
                                    , moc.getTransactionNumber()
                                    , moc.getCashback().toStringFormatted("0.00") //$NON-NLS-1$
                                    , moc.getAmount().toStringFormatted("0.00") //$NON-NLS-1$
                                    )
                                    , 34/*max Length*/
                                    )
                            );
                        }
                    }
                    printFormLine(formId, 0, "----------------------------------"); //$NON-NLS-1$
                }
            } finally {
                // printFormEnd runs whether the lines succeed or fail, once the form has been
                // started.
                printFormEnd(formId);
            }
        } catch (EFiscalPrinterException e) {
            // Printer failures are rethrown as the card payment exception type with message and
            // cause.
            throw new ECardPaymentPrinterException(e.getMessage(), e);
        }
    }

    @Override
    public void vatInvoice(IInvoiceData fd, IFPPayment[] payments, boolean duplicate) throws EFiscalPrinterException {
        // tinyB is set to "*" on both item branches, so the quantity and price columns are always
        // separated by "*".
        String tinyB = "";
        try {
            int formId = 200, formType = 84;
            printFormStart(formId, formType);
            try {
            // Headings are centred in 38 characters, the line width used throughout this invoice.
            printFormLine(formId, 711, TTools.strCenter(convertPl("FAKTURA VAT"), 38, ' '));
            if (fd.isDuplicate()) {
                // fd.isDuplicate adds a line with today's date. It is independent of the duplicate
                // argument, which only chooses between KOPIA and ORYGINAŁ further down.
                printFormLine(formId, 711, TTools.strCenter(convertPl("DUPLIKAT Z DNIA " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy")), 38, ' '));
            }
            printFormLine(formId, 711, "");
            printFormLine(formId, 711, convertPl("Numer dokumentu: ") + fd.getDocumentNumber());
            if (fd.getDocumentDate() != null) {
                printFormLine(formId, 711, convertPl("Data wystawienia: ") + fd.getDocumentDate().toStringFormatted("dd-MM-yyyy"));
            }

            if (fd.getDocumentDateOfSale() != null) {
                printFormLine(formId, 711, convertPl("Data dokonania dostawy"));
                printFormLine(formId, 711, convertPl("lub wykonania usługi: ") + fd.getDocumentDateOfSale().toStringFormatted("dd-MM-yyyy"));
            }
            printFormLine(formId, 711, convertPl("Numer kasy: ") + fd.getPosName());
            if ((fd.getBaseReceiptDocumentNumber() != null) && !fd.getBaseReceiptDocumentNumber().isEmpty()) {

                // A space is added after each comma so the list of receipt numbers can wrap at
                // commas, for example "12/A,13/A" becomes "12/A, 13/A". The 21-character wrap plus
                // the 17-character label or indent gives 38.
                String[] replacedDoc = TTools.wrapWordsToStrings(fd.getBaseReceiptDocumentNumber().replace(",", ", "), 21);
                //Dla kazdego numeru paragonu z ciagu numerow paragonow
                for (int line = 0; line < replacedDoc.length; line++) {
                    if (line == 0) {
                        printFormLine(formId, 711, convertPl("Numer systemowy: ") + replacedDoc[line]);
                    } else {
                        printFormLine(formId, 711, convertPl("                 ") + replacedDoc[line]);
                    }
                }
            }
            printFormLine(formId, 711, "");
            if (duplicate) {
                printFormLine(formId, 711, TTools.strCenter(convertPl("KOPIA"), 38, ' '));
            } else {
                printFormLine(formId, 711, TTools.strCenter(convertPl("ORYGINAŁ"), 38, ' '));
            }

            printFormLine(formId, 711, "");
            printFormLine(formId, 711, convertPl("--------------------------------------"));

            printFormLine(formId, 711, convertPl("Sprzedawca:"));
            // The seller's name is wrapped to 38. Address and NIP follow on single lines.
            String[] shopName = TTools.wrapWordsToStrings(fd.getShopInfo().getName(), 38);
            //Dla kazdej linii sklepu
            for (int line = 0; line < shopName.length; line++) {
                printFormLine(formId, 711, convertPl(shopName[line]));
            }

            printFormLine(formId, 711, convertPl(fd.getShopInfo().getUlicaDomLokal()));
            printFormLine(formId, 711, convertPl(fd.getShopInfo().getMiastoPoczta()));

            printFormLine(formId, 711, convertPl("NIP: " + fd.getShopInfo().getNip()));

            // The bank account lines appear only when an account is set.
            if ((fd.getShopInfo().getBankAccount() != null) && fd.getShopInfo().getBankAccount().length() > 0) {
                printFormLine(formId, 711, convertPl("Numer konta bankowego:"));
                printFormLine(formId, 711, convertPl(fd.getShopInfo().getBankAccount()));
            }

            // With tax payer data the payer gets its own block, and the customer block below is
            // headed "Odbiorca:". Without it, the customer is headed "Nabywca / Płatnik:".
            if (fd.getTaxPayerInfo() != null) {
                printFormLine(formId, 711, convertPl("--------------------------------------"));
                printFormLine(formId, 711, convertPl("Płatnik:"));
                String[] taxPayerData = TTools.wrapWordsToStrings(fd.getTaxPayerInfo().getName(), 38);
                //Dla kazdej linii danych Płatnika
                for (int o = 0; o < taxPayerData.length; o++) {
                    printFormLine(formId, 711, convertPl(taxPayerData[o]));
                }
                printFormLine(formId, 711, convertPl(fd.getTaxPayerInfo().getStreetBuildingApartment()));
                printFormLine(formId, 711, convertPl(fd.getTaxPayerInfo().getMiastoPoczta()));

                printFormLine(formId, 711, convertPl("NIP: " + fd.getTaxPayerInfo().getNip()));
            }

            printFormLine(formId, 711, convertPl("--------------------------------------"));
            //Jesli brak danych płatnika
            if (fd.getTaxPayerInfo() == null) {
                printFormLine(formId, 711, convertPl("Nabywca / Płatnik:"));
            } else {
            printFormLine(formId, 711, convertPl("Odbiorca:"));
            }
 
            String[] buyerName = TTools.wrapWordsToStrings(fd.getCustomerInfo().getName(), 38);
            //Dla kazdej linii danych Kupującego
            for (int o = 0; o < buyerName.length; o++) {
                printFormLine(formId, 711, convertPl(buyerName[o]));
            }
            printFormLine(formId, 711, convertPl(fd.getCustomerInfo().getStreetBuildingApartment()));
            printFormLine(formId, 711, convertPl(fd.getCustomerInfo().getMiastoPoczta()));

            // Driver, registration number, meter reading, car type and comment are printed only
            // when non-empty. The customer NIP after them is always printed.
            if ((fd.getCustomerInfo().getDriveName() != null) && !fd.getCustomerInfo().getDriveName().isEmpty()) {
                printFormLine(formId, 711, convertPl("Kierowca: " + fd.getCustomerInfo().getDriveName()));
            }
            if ((fd.getCustomerInfo().getRegistrationNumber() != null) && !fd.getCustomerInfo().getRegistrationNumber().isEmpty()) {
                printFormLine(formId, 711, convertPl("Numer rejestracyjny: " + fd.getCustomerInfo().getRegistrationNumber()));
            }
            if ((fd.getCustomerInfo().getMeterInfo() != null) && !fd.getCustomerInfo().getMeterInfo().isEmpty()) {
                printFormLine(formId, 711, convertPl("Stan licznika: " + fd.getCustomerInfo().getMeterInfo()));
            }
            if ((fd.getCustomerInfo().getCarType() != null) && !fd.getCustomerInfo().getCarType().isEmpty()) {
                printFormLine(formId, 711, convertPl("Typ samochodu: " + fd.getCustomerInfo().getCarType()));
            }

            if ((fd.getCustomerInfo().getComment() != null) && !fd.getCustomerInfo().getComment().isEmpty()) {
                printFormLine(formId, 711, convertPl("Uwagi: " + fd.getCustomerInfo().getComment()));
            }

            printFormLine(formId, 711, convertPl("NIP: " + fd.getCustomerInfo().getNip()));

            printFormLine(formId, 711, convertPl("--------------------------------------"));

            // The two header rows describe the two lines each item takes: name, quantity and price
            // first, then netto, rate, VAT and brutto.
            printFormLine(formId, 711, convertPl("Nazwa        Ilość*Cena Jedn. Brutto  "));
            printFormLine(formId, 711, convertPl(" Wart.Netto Stawka Podatek Wart.Brutto"));

            printFormLine(formId, 711, convertPl("--------------------------------------"));
            String psr;//wcięcie wiersza
            String linia;
            // psr indents the netto line by two spaces.
            psr = "  ";//żeby z dwoma spacjami

            //wygenerować wiersze z nazwami i ilościami pozycji
            //Dla kazdego elementu faktury
            for (IInvoiceData.IInvoiceVATItem item : fd.getItems()) {
                //jesli wartosc rabatu nie wynosi 0
                if (!item.getDiscountValue().isZero() && cfgPrintLineDiscount) {
                    // With a non-zero discount and line discounts enabled, the first line shows
                    // the base price before discount. Name 18 + quantity 7 + "*" + price 12 = 38.
                    tinyB = "*";

                    linia = TTools.strMinMax(item.getProductName(),18,18,' ')+
                    TTools.strPadRight(item.getQuantity().toStringFormatted("0.000"), 7, ' ')
                            + tinyB;
                    linia += TTools.strMinMax(item.getPriceBaseBrutto().toStringFormatted("0.00"),12, 12, ' ');
                    printFormLine(formId, 711, convertPl(linia));

                    // The label is "Rabat:" for a positive discount and "Narzut:" otherwise,
                    // fitted to 24. The value is printed negated, so a 5.00 discount shows as
                    // -5.00.
                    linia = TTools.strMinMax(item.getDiscountValue().isPositive() ? "Rabat:" : "Narzut:", 24, 24, ' ');
                    // uwzględnienie rabatu

                    if (item.getDiscountValue().isPositive()) {
                        linia += TTools.strMinMax(item.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' ');
                        printFormLine(formId, 711, convertPl(linia));
                    } else {
                        // A markup line is printed only when cfgPrintNarzut is set; otherwise the
                        // label built above is discarded.
                        if(TFiscalPrinterComboHD.this.cfgPrintNarzut){
                           linia += TTools.strMinMax(item.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' ');
                            printFormLine(formId, 711, convertPl(linia));
                        }
                    }
                } else {
                    // Without a printed discount, the line shows the item's brutto price instead
                    // of the base price. Name 18 + quantity 7 + "*" + price 8 = 34.
                    tinyB = "*";

                    linia = TTools.strMinMax(item.getProductName(),18,18,' ')
                    + TTools.strPadRight(item.getQuantity().toStringFormatted("0.000"), 7, ' ')
                            + tinyB;
                    linia += TTools.strMinMax(item.getPriceBrutto().toStringFormatted("0.00"), 8, 8, ' ');
                    printFormLine(formId, 711, convertPl(linia));
                }
                // The second item line is indent 2 + netto 9 + rate 3 + "%" + VAT 8 + brutto 15 =
                // 38.
                linia = psr + TTools.strMinMax(item.getAmountNetto().toStringFormatted("0.00"), 9, 9, ' ');
                linia = linia + TTools.strPadRight(item.getVatRate(), 3, ' ') + "%";
                linia = linia + TTools.strPadRight(item.getVatAmount().toStringFormatted("0.00"), 8, ' ');
                linia = linia + TTools.strPadRight(item.getAmountBrutto().toStringFormatted("0.00"), 15, ' ');
                printFormLine(formId, 711, convertPl(linia));
            }

            printFormLine(formId, 711, convertPl("--------------------------------------"));

            printFormLine(formId, 711, convertPl("St.VAT Wart.Netto Wart.VAT Wart.Brutto"));

            printFormLine(formId, 711, convertPl("--------------------------------------"));

            //Dla kazdej stawki br z vatInfo
            for (int c = 0; c < fd.getVatInfo().length; c++) {
                // Each VAT rate row is rate name with "%" fitted to 3, then netto 12, VAT 11 and
                // brutto 12: 38 in all.
                ISingleVatRateInfo si = fd.getVatInfo()[c];
                linia = TTools.strMinMax(si.getVatRate().getName() + "%", 3, 3, ' ') + TTools.strPadRight(si.getNetto().toStringFormatted("0.00"), 12, ' ');
                linia = linia + TTools.strPadRight(si.getVat().toStringFormatted("0.00"), 11, ' ');
                linia = linia + TTools.strPadRight(si.getBrutto().toStringFormatted("0.00"), 12, ' ');
                printFormLine(formId, 711, convertPl(linia));

            }

            //Podsumowanie stawek VAT
            psr = "   ";//żeby z trzema spacjami

            // The three-space indent takes the place of the rate column, so the totals line up
            // under the rows above.
            linia = psr + TTools.strPadRight(fd.getVatTotalNetto().toStringFormatted("0.00"), 12, ' ');
            linia = linia + TTools.strPadRight(fd.getVatTotalVat().toStringFormatted("0.00"), 11, ' ');
            linia = linia + TTools.strPadRight(fd.getVatTotalBrutto().toStringFormatted("0.00"), 12, ' ');

            printFormLine(formId, 711, convertPl(linia));

            printFormLine(formId, 711, convertPl("--------------------------------------"));
            String strdo = fd.getTotal().toStringFormatted("0.00");
            // Right-aligned lines pad the label to 38 minus the value's length. For example,
            // "123.45" pads "Razem: " to 32, giving 38 characters.
            printFormLine(formId, 711, TTools.strMinMax("Razem: ", 38 - strdo.length(), 38 - strdo.length(), ' ') + strdo);

            //Sprawdz czy wystąpiły opakowania zwrotne
            if (!fd.getPackagesReturnedAmount().isZero() || !fd.getPackagesSoldAmount().isZero()) {
                // The packaging section appears only when returned or sold packaging has a
                // non-zero amount.
                printFormLine(formId, 711, "");
                printFormLine(formId, 711, convertPl("        Opakowania zwrotne            "));
                printFormLine(formId, 711, convertPl("--------------------------------------"));

                //Jesli istnieja zwroty
                if (!fd.getPackagesReturnedAmount().isZero()) {
                    //Dla kazdego elementu w opakowaniach zwracanych
                    for (IInvoiceData.IVatInvoicePackageItem item : fd.getPackagesReturned()) {
                        // A returned packaging row is "Zwrot " 6 + name 12 + quantity 4 + "*" +
                        // price 7 + amount 8 = 38. Quantity and amount are negated for printing.
                        linia = "Zwrot "+TTools.strMinMax(item.getProductName(),12,12,' ');
                        linia += TTools.strPadRight(item.getQuantity().negate().toStringFormatted("0"), 4, ' ') + "*";
                        linia += TTools.strMinMax(item.getPrice().toStringFormatted("0.00"),7,7,' ');
                        linia = linia + TTools.strPadRight(item.getAmount().negate().toStringFormatted("0.00"), 8, ' ');
                        printFormLine(formId, 711, convertPl(linia));
                    }
                }

                //Jesli istnieja sprzedaże
                if (!fd.getPackagesSoldAmount().isZero()) {
                    //Dla kazdego elementu w opakowaniach sprzedawanych
                    for (IInvoiceData.IVatInvoicePackageItem item : fd.getPackagesSold()) {
                        // Sold packaging uses the same widths with "Sprz. " and unchanged signs.
                        linia = "Sprz. "+TTools.strMinMax(item.getProductName(),12,12,' ');
                        linia += TTools.strPadRight(item.getQuantity().toStringFormatted("0"), 4, ' ') + "*";
                        linia += TTools.strMinMax(item.getPrice().toStringFormatted("0.00"),7,7,' ');
                        linia = linia + TTools.strPadRight(item.getAmount().toStringFormatted("0.00"), 8, ' ');
                        printFormLine(formId, 711, convertPl(linia));
                    }
                }

                // The packaging total uses the same right-alignment as the invoice total.
                strdo = fd.getTotalPackages().toStringFormatted("0.00");
                printFormLine(formId, 711, convertPl(TTools.strMinMax("Razem: ", 38 - strdo.length(), 38 - strdo.length(), ' ') + strdo));

                printFormLine(formId, 711, convertPl("--------------------------------------"));
            }

            printFormLine(formId, 711, "");

            strdo = fd.getValueToPay().toStringFormatted("0.00");
            printFormLine(formId, 711, convertPl(TTools.strMinMax("Do zapłaty: ", 38 - strdo.length(), 38 - strdo.length(), ' ') + strdo));
            printFormLine(formId, 711, convertPl("Słownie:"));
            // The amount in words from TNumbersFactory.numberToText is cut to 38, so longer texts
            // lose their end.
            printFormLine(formId, 711, convertPl(TTools.strMax(TNumbersFactory.numberToText(fd.getValueToPay()), 38)));

            printFormLine(formId, 711, "");

            if (!fd.getTotalDiscount().isZero()) {
                // The total discount is printed as it stands, not negated as on item lines. A
                // positive value is labelled "Rabat:", any other non-zero value "Narzut:".
                strdo = fd.getTotalDiscount().toStringFormatted("0.00");
                if (fd.getTotalDiscount().isPositive()) {
                    printFormLine(formId, 711, TTools.strMinMax("Rabat: ", 38 - strdo.length(), 38 - strdo.length(), ' ') + strdo);
                } else {
                    printFormLine(formId, 711, TTools.strMinMax("Narzut: ", 38 - strdo.length(), 38 - strdo.length(), ' ') + strdo);
                }
            }

            //Jezeli jest iformacja o terminie lub dacie platnosci
            if (fd.getPaymentDate() != null) {
                // A DAY payment type prints "Płatne w dniu:". Any other type with a date prints
                // "Płatne w terminie:", both with the date in dd.MM.yyyy.
                if (fd.getPaymentType().equals(IInvoiceData.PAYMENT_DATE_TYPE.DAY)) {
                    strdo = fd.getPaymentDate().toStringFormatted("dd.MM.yyyy");
                    printFormLine(formId, 711, convertPl(TTools.strMinMax("Płatne w dniu: ", 38 - strdo.length(), 38 - strdo.length(), ' ') + strdo));
                } else {
                    strdo = fd.getPaymentDate().toStringFormatted("dd.MM.yyyy");
                    printFormLine(formId, 711, convertPl(TTools.strMinMax("Płatne w terminie: ", 38 - strdo.length(), 38 - strdo.length(), ' ') + strdo));
                }
            }

            strdo = fd.getValuePaid().toStringFormatted("0.00");
            printFormLine(formId, 711, convertPl(TTools.strMinMax("Zapłacono: ", 38 - strdo.length(), 38 - strdo.length(), ' ') + strdo));
            printFormLine(formId, 711, convertPl("Forma płatności:"));

            // The payment method text is wrapped to 38, one line per piece.
            String[] payments2 = TTools.wrapWordsToStrings(fd.getPaymentMethod(), /*formatDrukarki*/38);
            //Dla kazdej linii wartosci forma płatnosci
            for (String linef : payments2) {
                   printFormLine(formId, 711, convertPl(linef));
            }
            printFormLine(formId, 711, "");

            // The cashier name and the two signature blocks are printed only when
            // cfgIsVatInvoiceSignature is set.
            if (cfgIsVatInvoiceSignature) {
                printFormLine(formId, 711, convertPl(TTools.strCenter(fd.getCashierName(), 38, ' ')));

                printFormLine(formId, 711, "");
                printFormLine(formId, 711, "");
                printFormLine(formId, 711, convertPl("  ..................................  "));
                printFormLine(formId, 711, convertPl("     imię, nazwisko, podpis osoby     "));
                printFormLine(formId, 711, convertPl(" upoważnionej do wystaw. faktury VAT  "));

                printFormLine(formId, 711, "");
                printFormLine(formId, 711, "");
                printFormLine(formId, 711, convertPl("  ..................................  "));
                printFormLine(formId, 711, convertPl("     imię, nazwisko, podpis osoby     "));
                printFormLine(formId, 711, convertPl(" upoważnionej do odbioru faktury VAT  "));
            }

            } finally {
                // The form is closed whether or not the invoice lines succeed.
                printFormEnd(formId);
            }
        } catch (EFiscalPrinterException ex) {
            // The failure is wrapped in a new printer exception with a fixed message, keeping the
            // original as the cause.
            throw new EFiscalPrinterException("Błąd podczas wydruku faktury", ex);
        }
    }


    @Override
    public void cashIn(IFPOperator operator, String docId, String docText, String commentText, IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
        // Cash in and cash out share one layout. Only the flag passed here differs, and it chooses
        // the form type and the label on the payment lines.
        cashInOut(true, operator, docId, docText, commentText, payments);
    }

    @Override
    public void cashOut(IFPOperator operator, String docId, String docText, String commentText, IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
        cashInOut(false, operator, docId, docText, commentText, payments);
    }

    private void cashInOut(boolean isCashIn, IFPOperator operator, String docId, String docText, String commentText, IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
        int formId = 200;
        int formType;
        if (isCashIn) {
            formType = 82; //wydruk wplaty
        } else {
            formType = 81; //wydruk wyplaty
        }

        // There is no catch here: printer exceptions reach the caller unchanged after the finally
        // block has closed the form. Because printFormStart is inside the try, the finally block
        // also runs when opening the form fails.
        try {
            printFormStart(formId, formType);

            printEmptyLine();

            //Nagłówek
            printFormLine(formId, 0, docId);

            // The operator name is padded to 29 next to the label.
            printFormLine(formId, 709, convertPl("Kasjer:"), convertPl(TTools.strPadRight(operator.getName(), 29, ' ')));

            // One line per currency payment. The abbreviation is fitted to 3 after the value,
            // padded to 29 in all.
            for (IFPCurrencyPayment cp : payments) {
                String abbrev = TTools.strMinMax(cp.getNameAbbrev(), 3, 3, ' ');
                printFormLine(formId, 709,
                        convertPl(isCashIn ? "Wpłata: " : "Wypłata:"),
                        TTools.strPadRight(cp.getValue().toStringFormatted("0.00") + " " + abbrev, 29, ' ')
                );
            }

            // The comment is wrapped to 29. Only its first line carries the "Komentarz:" label;
            // later lines get an empty label. An empty comment prints nothing.
            String[] comment = TTools.wrapWordsToStrings(commentText, 29);
            if (comment.length > 0) {
                for (int l = 0; l < comment.length; l++) {
                    printFormLine(formId, 709, l == 0 ? convertPl("Komentarz:"/*Nagłówek*/) : "", convertPl(comment[l]));
                }
            }

            printEmptyLine();
            // Frames 439, 440 and 441 are sent with no text, each surrounded by the blank lines
            // shown.
            printFormLine(formId, 439);
            printEmptyLine();

            printEmptyLine();

            //stopka
            printFormLine(formId, 440);

            printFormLine(formId, 441);
        } finally {
            printFormEnd(formId);
        }
    }

    @Override
    public void printTransportOrder(IPropertyCustomerDef reservation, String order) throws ETransportOrderException {
        try {
            int formId = 200;
            int formType = 84;

            printFormStart(formId, formType);
            try {

                //Head
                printFormLine(formId, 711, TTools.strCenter(convertPl("ZLECENIE TRANSPORTU"), 38, ' '));
                // The current date and time are centred under the title.
                printFormLine(formId, 711, TTools.strCenter(TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), 38, ' '));
                printFormLine(formId, 711, "");

                // The customer name block appears only when a name is set, cut to 38.
                if (reservation.getCustomerName() != null) {
                    printFormLine(formId, 711, convertPl("Nazwa klienta:"));
                    printFormLine(formId, 711, TTools.strMax(convertPl(reservation.getCustomerName()), 38));
                }

                // The phone and address lines need a customer object; without one, only the name
                // and the order are printed.
                ICustomer customer = reservation.getCustomer();
                if (customer != null) {

                    if (customer.getPhoneNumber() != null) {
                        printFormLine(formId, 711, "Numer telefonu:");
                        printFormLine(formId, 711, customer.getPhoneNumber());
                    }

                    // The address line is city + " " + ZIP code. With only a ZIP code it is just
                    // the code; with only a city it keeps a trailing space.
                    String city = "";
                    if (customer.getCity() != null) {
                        city = customer.getCity() + " ";
                    }
                    if (customer.getZIPCode() != null) {
                        city += customer.getZIPCode();
                    }
                    // The "Adres:" label is printed even when neither city nor ZIP code is set.
                    printFormLine(formId, 711, "Adres:");
                    // When the combined line is longer than 38, city and ZIP code are printed on
                    // separate lines; when it is empty, nothing follows the label.
                    if (city.length() > 38) {
                        printFormLine(formId, 711, convertPl(customer.getCity()));
                        printFormLine(formId, 711, customer.getZIPCode());
                    } else if (city.length() > 0) {
                        printFormLine(formId, 711, convertPl(city));
                    }

                    if (customer.getUlicaDomLokal() != null) {
                        // The street address is wrapped to 38 characters, one line each.
                        String[] ulic = TTools.wrapWordsToStrings(customer.getUlicaDomLokal(), 38);
                        for (String uli : ulic) {
                            printFormLine(formId, 711, convertPl(uli));
                        }
                    }
                }

                if (order != null && order.length() > 0) {
                    printFormLine(formId, 711, "");
                    // The order is padded to 18 after the 20-character label, filling 38.
                    printFormLine(formId, 711, convertPl(String.format("Zamówienie kuchenne:%-18s", order)));
                }

            } finally {
                printFormEnd(formId);
            }
        } catch (EFiscalPrinterException e) {
            throw new ETransportOrderException(e.getMessage(), e);
        }
    }

    @Override
    public void printPreliminaryBill(IFPPreliminaryBill bill) throws EFiscalPrinterException {
        try {
            int formId = 200;
            int formType = 84;
            printFormStart(formId, formType);
            try {
                printFormLine(formId, 711, TTools.strCenter(convertPl("PARAGON"), 38, ' '));

                //Razem
                INumber rb = TNumbersFactory.ZERO;
                // Every item prints its name fitted to 38 and then a line amount × price = brutto.
                // Its brutto is added to rb.
                for (IFPReceiptItem rec : bill.getRecItems()) {
                    printFormLine(formId, 711, TTools.strMinMax(convertPl(rec.getName()), 38, 38, ' '));
                    // Brutto is price × amount rounded to 2 decimals per line, for example 2.50 ×
                    // 3 = 7.50. The total is the sum of these rounded values.
                    INumber brutto = rec.getPrice().multiply(rec.getAmount()).round(2);
                    // The widths 6 + 9 + 3 + 9 + 2 + 9 add up to 38.
                    printFormLine(formId, 711, String.format("      %9s x %9s  %9s", rec.getAmount().toStringFormatted("0.00"),
                            rec.getPrice().toStringFormatted("0.00"), brutto.toStringFormatted("0.00")));
                    rb = rb.add(brutto);
                }

                INumber ptu = TNumbersFactory.ZERO;
                printFormLine(formId, 711, "______________________________________");
                for (IFPVatRecord vrd : bill.getRecVatTable()) {
                    // Each VAT row shows the rate with no decimals (23 prints as "23"), then the
                    // brutto and the tax value: 13 + 4 + "%" + 1 + 10 + 1 + 8 = 38. The tax values
                    // are summed in ptu.
                    printFormLine(formId, 711, String.format("SP. OP.      %4s%% %10s %8s", vrd.getRate().getValue().toStringFormatted("0"),
                            vrd.getBrutto().toStringFormatted("0.00"), vrd.getValue().toStringFormatted("0.00")));
                    ptu = ptu.add(vrd.getValue());
                }

                printFormLine(formId, 711, String.format("                Suma PTU: %12s", ptu.toStringFormatted("0.00")));
                printFormLine(formId, 711, "______________________________________");

                // The "Suma PLN" line comes from the item lines, not from the VAT table, so the
                // two sections are summed independently.
                printFormLine(formId, 711, String.format("                Suma PLN: %12s", rb.toStringFormatted("0.00")));
            } finally {
                printFormEnd(formId);
            }

        } catch (Exception e) {
            // Any exception, not just printer ones, is turned into an EFiscalPrinterException with
            // its message and cause.
            throw new EFiscalPrinterException(e.getMessage(), e);
        }
    }

    @Override
    public void printOrderNumber(int orderNumber, String cashierName, String gastroTableNo) throws EOrderNumberException {
        try {
            int formId = 200;
            int formType = 84;
            printFormStart(formId, formType);
            try {
                printFormLine(formId, 711, TTools.strCenter(convertPl("NUMER ZLECENIA"), 38, ' '));
                printFormLine(formId, 711, "");
                // The label padded to 22 plus the 16-character dd.MM.yyyy HH:mm timestamp gives
                // 38.
                printFormLine(formId, 711, "Data:                 "
                        + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"));

                // "Kasjer: " (8) plus the name padded to 30 gives 38.
                printFormLine(formId, 711, "Kasjer: " + TTools.strPadRight(cashierName, 30, ' '));

                if (gastroTableNo != null && gastroTableNo.length() > 0) {
                    // The table number line is sent on frame 0 with an empty first text, unlike
                    // the frame 711 lines around it. It appears only when a table number is set.
                    printFormLine(formId, 0, "", "Numer stolika:" + TTools.strPadRight(gastroTableNo, 24, ' '));
                }
                printFormLine(formId, 711, "");

                // parseNumberToASCII gets 2 when cfgOrderNumberLimit is set and −1 otherwise. Each
                // string it returns is printed centred as its own line.
                String[] number = TTools.parseNumberToASCII(orderNumber, cfgOrderNumberLimit ? 2 : -1);
                for (int c = 0; c < number.length; c++) {
                    printFormLine(formId, 711, TTools.strCenter(number[c], 38, ' '));
                }

                printFormLine(formId, 711, "");

                String orderNumberStringLong = Integer.toString(orderNumber);
                String orderNumberString = orderNumberStringLong;//przy ograniczeniu tylko dwie ostatnie cyfry numeru
                if (cfgOrderNumberLimit) {
                    // With the limit on, only the last two digits are printed. For example, 1234
                    // prints as "34", while 7 or 42 are printed whole.
                    orderNumberString = orderNumberString.substring(orderNumberString.length() > 2 ? orderNumberString.length() - 2 : 0);
                }

                // "Numer: " (7) plus the number padded to 31 gives 38.
                printFormLine(formId, 711, "Numer: " + TTools.strPadRight(orderNumberString, 31, ' '));
                printFormLine(formId, 711, "");
            } finally {
                printFormEnd(formId);
            }

        } catch (EFiscalPrinterException e) {
            // The printer exception is replaced by a localized message from Messages, with the
            // original kept as the cause.
            throw new EOrderNumberException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), //$NON-NLS-1$
                    e);
        }
    }

    @Override
    public void printCustomReport(IFPCustomShiftReportDef report) throws EFiscalPrinterException {
        // Any report type other than "EXTENDED" is printed by the superclass. Only the extended
        // type uses the layout below.
        if (!cfgCashierShiftReportType.equals("EXTENDED")) {
            super.printCustomReport(report);
        } else {
            try {
                int l_formId = 200;
                int l_formType = 84;
                // The default locale's language chooses the English type names for "en" and the
                // Polish ones for every other language.
                String l_lang = Locale.getDefault().getLanguage();

                // There is no catch: printer exceptions propagate after the finally block has
                // closed form 200.
                printFormStart(l_formId, l_formType);
                printFormLine(l_formId, 711, TTools.strCenter(convertPl("RAPORT KASJERA"), 38, ' '));
                printFormLine(l_formId, 711, ""); //$NON-NLS-1$
                // Each row is built by prepareLine with the label, the value and a width of 38.
                printFormLine(l_formId, 711, prepareLine("Kasjer:", formatCashierName(report.getOperator()), 38));
                printFormLine(l_formId, 711, prepareLine("Data:", TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), 38));
                printFormLine(l_formId, 711, prepareLine("Numer kasy:", report.getECRNumber(), 38));
                printFormLine(l_formId, 711, prepareLine("Zmianę otwarto:", report.getShiftBeginTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 38));
                printFormLine(l_formId, 711, prepareLine("Zmianę zamknięto:", report.getShiftEndTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 38));
                printFormLine(l_formId, 711, ""); //$NON-NLS-1$
                printFormLine(l_formId, 711, "--------------------------------------"); //$NON-NLS-1$

                printFormLine(l_formId, 711, prepareLine("Ilość parg. wystawionych:", String.valueOf(report.getTotalReceiptCount()), 38));
                printFormLine(l_formId, 711, prepareLine("Ilość parg. anulowanych:", String.valueOf(report.getTotalCanceledReceiptCount()), 38));
                printFormLine(l_formId, 711, prepareLine("Ilość pozycji wystornowanych:", String.valueOf(report.getTotalStornoCount()), 38));
                // The item count may be fractional, so it is printed with up to 4 decimals and no
                // trailing zeros.
                printFormLine(l_formId, 711, prepareLine("Ilość sprz. sztuk na parg.:",
                        report.getTotalReceiptItemsCount().toStringFormattedNoTrailingZeros(4), 38));
                printFormLine(l_formId, 711, prepareLine("Ilość faktur VAT wyst.:", String.valueOf(report.getTotalInvoiceVATCount()), 38));
                printFormLine(l_formId, 711, "--------------------------------------"); //$NON-NLS-1$
                printFormLine(l_formId, 711, prepareLine("Wpłaty (ilość/wartość):", report.getTotalCashIn().toStringFormatted("0.00"), 38));
                for (IFPCashInOutByExtType cio : report.getCashInByExtType()) {
                    // Each cash-in type prints its name with count / value, for example 3 /
                    // 150.00. Cash-out types are listed the same way below.
                    printFormLine(l_formId, 711, prepareLine(l_lang.equalsIgnoreCase("en") ? " - " + TPcmTypWplatWyplat.getNameEN(cio.getExtType()) : " - " + TPcmTypWplatWyplat.getNamePL(cio.getExtType()), Integer.toString(cio.getCount()) + " / " + cio.getValue().toStringFormatted("0.00"), 38));
                }
                printFormLine(l_formId, 711, prepareLine("Wypłaty (ilość/wartość):", report.getTotalCashOut().toStringFormatted("0.00"), 38));
                for (IFPCashInOutByExtType cio : report.getCashOutByExtType()) {
                    printFormLine(l_formId, 711, prepareLine(l_lang.equalsIgnoreCase("en") ? " - " + TPcmTypWplatWyplat.getNameEN(cio.getExtType()) : " - " + TPcmTypWplatWyplat.getNamePL(cio.getExtType()), Integer.toString(cio.getCount()) + " / " + cio.getValue().toStringFormatted("0.00"), 38));
                }
                printFormLine(l_formId, 711, prepareLine("Gotówka ze sprzedaży det.:", report.getTotalCashSale().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine("Wydane reszty:", report.getTotalChange().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine("Ilość sprz. doładowań:", String.valueOf(report.getTotalPrepaidCount()), 38));
                printFormLine(l_formId, 711, prepareLine("Wartość doładowań:", report.getTotalPrepaid().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine("Ilość sprz. rachunków:", String.valueOf(report.getTotalBillCount()), 38));
                printFormLine(l_formId, 711, prepareLine("Wartość rachunków:", report.getTotalBill().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine("Gotówka z rachunków:", report.getTotalCashInForBill().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine("Opakowania sprzedane:", report.getTotalDeposit().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine("Opakowania zwrócone:", report.getTotalDepositReturned().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine("Sprzedaż cał. det.:", report.getTotalSale().toStringFormatted("0.00"), 38));
                // Sale without packaging is total sale − packaging sold + packaging returned. For
                // example, 1000.00 − 50.00 + 20.00 prints 970.00.
                printFormLine(l_formId, 711, prepareLine("Sprzedaż cał.(bez opk) det.:", report.getTotalSale().subtract(report.getTotalDeposit()).add(report.getTotalDepositReturned()).toStringFormatted("0.00"), 38));
                // Takings without returns subtract the cash paid out in connection with returns
                // from total sale.
                printFormLine(l_formId, 711, prepareLine("Utarg bez zwrotów:", report.getTotalSale().subtract(report.getTotalCashOutConnectedWithReturns()).toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, ""); //$NON-NLS-1$
                printFormLine(l_formId, 711, prepareLine("Rabaty łącznie (sprz. det.):", report.getTotalDiscount().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine("Rabaty kwotowe (sprz. det.):", report.getTotalValueDiscount().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine("Rabaty procentowe (sprz. det.):", report.getTotalPercentDiscount().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine("Ilość paragonów z rabatami:", report.getReceiptWithDiscountCount().toString(), 38));
                printFormLine(l_formId, 711, prepareLine("Wartość faktur VAT:", report.getTotalInvoiceVat().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine(" - zapłacone gotówką", report.getTotalInvoiceVatCash().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine(" - zapłacone kartą", report.getTotalInvoiceVatPaymentCard().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, prepareLine(" - zapłacone przelewem", report.getTotalInvoiceVatMoneyTransfer().toStringFormatted("0.00"), 38));
                printFormLine(l_formId, 711, "--------------------------------------"); //$NON-NLS-1$

                // The default currency block is printed first by its own loop, whatever order
                // getPaymentInfo uses; the second loop then prints every other currency.
                for (IFPPayment payment : report.getPaymentInfo()) {
                    if (payment.isDefaultCurrency()) {
                        printFormLine(l_formId, 711, TTools.strCenter(convertPl("Waluta domyślna"), 38, ' '));
                        printFormLine(l_formId, 711, prepareLine("Karty płatnicze:", payment.getCardInCurrency().toStringFormatted("0.00"), 38));
                        printFormLine(l_formId, 711, prepareLine("Karty kredytowe:", payment.getCreditInCurrency().toStringFormatted("0.00"), 38));
                        printFormLine(l_formId, 711, prepareLine("Czeki:", payment.getCheckInCurrency().toStringFormatted("0.00"), 38));
                        printFormLine(l_formId, 711, prepareLine("Bony:", payment.getCouponInCurrency().toStringFormatted("0.00"), 38));
                        printFormLine(l_formId, 711, prepareLine("Przelewy (paragony):", payment.getMoneyTransferInCurrency().toStringFormatted("0.00"), 38));
                        printFormLine(l_formId, 711, prepareLine("Inne f. płat.:", payment.getResidualInCurrency().toStringFormatted("0.00"), 38));
                        printFormLine(l_formId, 711, prepareLine("Wydane reszty gotówką:", payment.getChangeInCurrency().toStringFormatted("0.00"), 38));
                        printFormLine(l_formId, 711, prepareLine("STAN KASY:", payment.getCashInCurrency().toStringFormatted("0.00"), 38));
                    }
                }

                for (IFPPayment payment : report.getPaymentInfo()) {
                    if (!payment.isDefaultCurrency()) {
                        printFormLine(l_formId, 711, TTools.strCenter(convertPl(payment.getCurrencyCode()), 38, ' '));
                        // Foreign currencies show their rate with 4 decimals, then change given
                        // and cash in that currency.
                        printFormLine(l_formId, 711, prepareLine("Aktualny kurs:", payment.getCurrencyRate().toStringFormatted("0.0000"), 38));
                        printFormLine(l_formId, 711, prepareLine("Wydane reszty tą walutą:", payment.getChangeInCurrency().toStringFormatted("0.00"), 38));
                        printFormLine(l_formId, 711, prepareLine("STAN KASY:", payment.getCashInCurrency().toStringFormatted("0.00"), 38));
                    }
                }

                printFormLine(l_formId, 711, "");

            } finally {
                printFormEnd(200);
            }
        }
    }

    @Override
    public void printConfirmation(IConfirmationAddNewCardPrintData data) throws EConfirmationException {
        try {
            int formId = 200;
            int formType = 84;

            printFormStart(formId, formType);
            try {
                String[] lines;
                printFormLine(formId, 711, "");
                printFormLine(formId, 711, TTools.strCenter(convertPl("POTWIERDZENIE WYDANIA KARTY"), 38, ' '));
                // Only the "NR: " label passes through convertPl; the card number is printed as
                // given.
                printFormLine(formId, 711, TTools.strCenter(convertPl("NR: ") + data.getCardNumber(), 38, ' '));
                printFormLine(formId, 711, TTools.strCenter(TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), 38, ' '));
                printFormLine(formId, 711, "");
                // Header, content and footer are each wrapped to 38. A blank line follows a
                // section only when it produced lines, so an empty section leaves no gap.
                lines = TTools.wrapWordsToStrings(data.getHeader(), 38);
                if (lines.length > 0) {
                    for (String line : lines) {
                        printFormLine(formId, 711, convertPl(line));
                    }
                    printFormLine(formId, 711, "");
                }

                lines = TTools.wrapWordsToStrings(data.getContent(), 38);
                if (lines.length > 0) {
                    for (String line : lines) {
                        printFormLine(formId, 711, convertPl(line));
                    }
                    printFormLine(formId, 711, "");
                }

                lines = TTools.wrapWordsToStrings(data.getFooter(), 38);
                if (lines.length > 0) {
                    for (String line : lines) {
                        printFormLine(formId, 711, convertPl(line));
                    }
                    printFormLine(formId, 711, "");
                }

            } finally {
                // The form is closed whether or not the lines succeed.
                printFormEnd(formId);
            }
        } catch (EFiscalPrinterException ex) {
            // Printer failures are rethrown as the confirmation exception type with message and
            // cause.
            throw new EConfirmationException(ex.getMessage(), ex);
        }
    }

    /**
     * Pobranie dostępności drukowania kuponów
     *
     * @return dostępność drukarki fiskalnej do drukowania kuponów
     */
    @Override
    public boolean isCouponPrinterAvailable() {
        // This printer reports coupon printing as available without asking the device.
        return true;
    }
}
