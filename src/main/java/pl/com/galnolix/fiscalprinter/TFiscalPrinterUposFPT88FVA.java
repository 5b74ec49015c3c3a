/*
 * Prints the FPT 88FVA's shift reports, closes fiscal receipts and prints card-payment slips,
 * building on the FPT260FV2 driver it extends. Each printout is a fixed series of
 * sendPredefinedPrint calls followed by a standard "N" packet: code 61 for the basic shift totals,
 * code 22 for the payment breakdown, and code 45 for card slips. Receipt closing uses inherited
 * receipt state (openedReceiptId, total, totalDiscount, the sold and returned package lists,
 * cfgDodLinia). It reads the day's receipt-close counter before and after the "E" packet to
 * confirm that the printer booked the receipt.
 */
package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Implementacja drukarki FPT 88FVA w oparciu o UPOS API
 */
public class TFiscalPrinterUposFPT88FVA extends TFiscalPrinterUposFPT260FV2 {

    /**
     * Adds no state of its own; every argument goes unchanged to the parent constructor.
     */
    TFiscalPrinterUposFPT88FVA(ISIngleSectionConfigParams cfgParams, ISIngleSectionConfigParams cfgExtraParams, IEventJournal aEventJournal, ISerialPort aPort) {
        super(cfgParams, cfgExtraParams, aEventJournal, aPort);
    }

    @Override
    public void printCustomReport(IFiscalPrinter.IFPCustomShiftReportDef aReportDef) throws EFiscalPrinterException {
        // Makes two separate printouts in a fixed order, the basic totals and then the payment
        // breakdown; each one ends with its own "N" packet.
        printCustomReportBasic(aReportDef);
        printSaleReport(aReportDef);
    }

    public void printCustomReportBasic(IFiscalPrinter.IFPCustomShiftReportDef aReportDef) throws EFiscalPrinterException {
        INumber total = aReportDef.getTotalCash().signum() == -1 ? TNumbersFactory.ZERO : aReportDef.getTotalCash();
        String cashier = convertPl(formatCashierName(aReportDef.getOperator()));

        sendPredefinedPrint(61, 1, "");
        sendPredefinedPrint(61, 2, "");

        sendPredefinedPrint(61, 18, TTools.strMax(cashier, 32));
        // Amounts use the "0.00" pattern, so an income of 1500 prints as 1500.00.
        sendPredefinedPrint(61, 19, aReportDef.getTotalIncome().toStringFormatted("0.00"));
        sendPredefinedPrint(61, 20, aReportDef.getTotalCashSale().toStringFormatted("0.00"));

        sendPredefinedPrint(61, 33, aReportDef.getTotalCashIn().toStringFormatted("0.00"));
        sendPredefinedPrint(61, 34, aReportDef.getTotalDeposit().toStringFormatted("0.00"));
        sendPredefinedPrint(61, 35, aReportDef.getTotalOutcome().toStringFormatted("0.00"));
        sendPredefinedPrint(61, 36, aReportDef.getTotalCashOut().toStringFormatted("0.00"));

        sendPredefinedPrint(61, 37, aReportDef.getTotalDepositReturned().toStringFormatted("0.00"));

        sendPredefinedPrint(61, 64, "");
        sendPredefinedPrint(61, 65, total.toStringFormatted("0.00"));
        // Counts are printed as plain integers without formatting.
        sendPredefinedPrint(61, 66, Integer.toString(aReportDef.getTotalReceiptCount()));
        sendPredefinedPrint(61, 67, Integer.toString(aReportDef.getTotalCanceledReceiptCount()));
        sendPredefinedPrint(61, 69, Integer.toString(aReportDef.getTotalStornoCount()));
        // Shift start and end times use a two-digit year and a 24-hour clock.
        sendPredefinedPrint(61, 81, aReportDef.getShiftBeginTime().toStringFormatted("yy-MM-dd HH:mm"));
        sendPredefinedPrint(61, 82, aReportDef.getShiftEndTime().toStringFormatted("yy-MM-dd HH:mm"));

        // Must come after every code 61 line; it ends this printout before printSaleReport starts
        // the next one.
        sendStandardPacket("N");
    }

    /**
     * Prints the payment breakdown in three passes: the non-cash kinds of the first
     * default-currency payment, then each foreign-currency payment, then the default-currency cash
     * left after the foreign totals are subtracted.
     */
    protected void printSaleReport(IFiscalPrinter.IFPCustomShiftReportDef aReportDef) throws EFiscalPrinterException {
        sendPredefinedPrint(22, 1, "");
        sendPredefinedPrint(22, 2, "");
        // tylko pierwsza platnosc w walucie domyslnej
        for (IFiscalPrinter.IFPPayment payment : aReportDef.getPaymentInfo()) {
            if (payment.isDefaultCurrency()) {
                // Each non-zero kind gives one line: five spaces, the label right-aligned to 12
                // and the amount right-aligned to 7. A card total of 123.45 therefore ends in "
                // 123.45" and the line is 24 characters. Longer text widens the line instead of
                // being cut.
                if (!payment.getCard().isZero()) {
                    String label = Messages.getInstance().getString("TFiscalPrinterUposFPT88FVA.k._platnicze");
                    String value = payment.getCard().toStringFormatted("0.00");
                    label = String.format("%12s", label);
                    value = String.format("%7s", value);
                    sendPredefinedPrint(22, 4, "     " + label + value);
                }
                // Cheques, coupons, transfers, residual and credit follow the same layout under
                // their own labels; zero amounts print nothing.
                if (!payment.getCheck().isZero()) {
                    String label = Messages.getInstance().getString("TFiscalPrinterUposFPT88FVA.czeki");
                    String value = payment.getCheck().toStringFormatted("0.00");
                    label = String.format("%12s", label);
                    value = String.format("%7s", value);
                     sendPredefinedPrint(22, 4, "     " + label + value);
                } 
                if (!payment.getCoupon().isZero()) {
                    String label = Messages.getInstance().getString("TFiscalPrinterUposFPT88FVA.bony");
                    String value = payment.getCoupon().toStringFormatted("0.00");
                    label = String.format("%12s", label);
                    value = String.format("%7s", value);
                    sendPredefinedPrint(22, 4,"     "+ label + value);
                }
                if (!payment.getMoneyTransfer().isZero()) {
                    String label = Messages.getInstance().getString("TFiscalPrinterUposFPT88FVA.przelewy");
                    String value = payment.getMoneyTransfer().toStringFormatted("0.00");
                    label = String.format("%12s", label);
                    value = String.format("%7s", value);
                    sendPredefinedPrint(22, 4, "     "+label + value);
                }
                if (!payment.getResidual().isZero()) {
                    String label = Messages.getInstance().getString("TFiscalPrinterUposFPT88FVA.inne");
                    String value = payment.getResidual().toStringFormatted("0.00");
                    label = String.format("%12s", label);
                    value = String.format("%7s", value);
                    sendPredefinedPrint(22, 4, "     "+label + value);
                }
                if (!payment.getCredit().isZero()) {
                    String label = Messages.getInstance().getString("TFiscalPrinterUposFPT88FVA.k._kredytowe");
                    String value = payment.getCredit().toStringFormatted("0.00");
                    label = String.format("%12s", label);
                    value = String.format("%7s", value);
                    sendPredefinedPrint(22, 4, "     " + label + value); 
                }
                // Stops after the first default-currency payment, so any later default-currency
                // entries are left out of this section.
                break;
            }

        }

        // Sums the foreign payments' getTotal values, which are then subtracted from the cash sale
        // total in the last pass.
        INumber zl = TNumbersFactory.createNumber(0);
        for (IFiscalPrinter.IFPPayment payment : aReportDef.getPaymentInfo()) {
            if (!payment.isDefaultCurrency()) {
                String label = Messages.getInstance().getString("TFiscalPrinterUposFPT88FVA.w_PLN");
                String value = payment.getTotal().toStringFormatted("0.00");
                label = String.format("%12s", label);
                value = String.format("%7s", value);
                zl = zl.add(payment.getTotal());
                // The foreign-currency line starts with two spaces and the currency code, and the
                // label and amount use the same 12/7 padding as above.
                sendPredefinedPrint(22, 4,"  "+ payment.getCurrencyCode() + label + value);
                value = payment.getTotalInCurrency().toStringFormatted("0.00");
                value = String.format("%5s", value);
                // The foreign amount is padded to 5 characters and the currency code right-aligned
                // to 5 is placed in front of it, giving a 10-character field. A longer amount
                // widens the field instead of being cut.
                value = String.format("%5s", payment.getCurrencyCode()) + value;
                sendPredefinedPrint(22, 6, value);
            }
        }
        // Unlike the first pass there is no break here, so each default-currency payment prints
        // its own cash line with the same value.
        for (IFiscalPrinter.IFPPayment payment : aReportDef.getPaymentInfo()) {
            if (payment.isDefaultCurrency()) {
                String label = payment.getCurrencyCode();
                label = String.format("%12s", label);
                // Cash sale minus the foreign totals: a cash sale of 500.00 with 120.00 paid in
                // foreign currency prints 380.00.
                String value = aReportDef.getTotalCashSale().subtract(zl).toStringFormatted("0.00");
                value = String.format("%7s", value);
                sendPredefinedPrint(22, 4, "     " + label + value);
            }
        }

        // Ends the payment breakdown; it must come after all code 22 lines.
        sendStandardPacket("N");
    }

    /**
     * Closes an open receipt. It sends the total, the discounts, the extra transaction info, the
     * payments, the currency rates, the packages and the extra lines, then the "E" packet, and
     * checks the close counter afterwards.
     */
    @Override
    public void endFiscalReceipt(IFiscalPrinter.IFPTransactionId id, INumber amountToPay, IFiscalPrinter.IFPDiscount discount, IFiscalPrinter.IFPPayment[] paymentInfo, IFiscalPrinter.IFPTransactionExtInfo[] transExtInfo) throws EFiscalPrinterException {
        // The id is validated first. A simulated transaction only clears openedReceiptId and sends
        // nothing to the printer.
        throwBadReceiptId(id);
        if (id != null && ((TFiscalPrinterUposFPT260FV.TTransactionId) id).simulateMode) {
            // jesli byla to tylko symulacja druku, nie zerujemy nic na drukarce
            openedReceiptId = null;
            return;
        }

        // A value-type discount is sent as an "fa" packet before the total.
        if (discount.getType() == IFiscalPrinter.FPDiscountType.VALUE) {
            sendStandardPacket("fa", "a" + discount.getValue());
        }
        //suma koncowa w formacie "a12.34"
        String totalS = "a"
                + ((amountToPay == null) ? total : amountToPay).toStringFormatted("0.00");
        // Read before any closing packet, so that after "E" the code can check that exactly one
        // receipt was booked. The total sent next is amountToPay when it is given and the
        // inherited total otherwise; 12.34 becomes "a12.34".
        int cc = readSingleCounter("day_n.rcpt_clos");
        // Decided before anything is sent: packages print only when they are not shown on the
        // display and at least one package was sold or returned.
        boolean print_packages = !cfgShowPackagesOnDisplay && packagesSold.count() + packagesReturned.count() != 0;

        sendStandardPacket("T", totalS);

        printReceiptAddLine((char) 0x66, "");

        // The accumulated receipt discount and the discount passed in are each printed as a 'k'
        // line, and only when non-zero.
        if (!totalDiscount.isZero()) {
            printReceiptAddLine('k', totalDiscount);
        }
        if (!discount.getValue().isZero()) {
            printReceiptAddLine('k', discount.getValue());
        }
        // Only four extra-info types have a line code; any other type is skipped.
        for (IFiscalPrinter.IFPTransactionExtInfo ei : transExtInfo) {
            switch (ei.getType()) {
                case TRANSACTION_NUMBER:
                    printReceiptAddLine('R', ei.getInfo());
                    break;
                case CUSTOMER_CARD:
                    printReceiptAddLine('o', ei.getInfo());
                    break;
                case LS_POINTS:
                    printReceiptAddLine('q', ei.getInfo());
                    break;
                case LS_POINTS_TOTAL:
                    printReceiptAddLine('n', ei.getInfo());
                    break;
                default:
                    break;
            }
        }
        printReceiptAddLine((char) 0x66, "");
        // Defaults to "PLN" when no default-currency payment is given. If there are several, the
        // last one's code is used in the rate packets below.
        String currencyCode = "PLN";
        for (IFiscalPrinter.IFPPayment payment : paymentInfo) {
            if (payment.isDefaultCurrency()) {
                currencyCode = payment.getCurrencyCode();
                // The cash line is always printed, even at zero. The other kinds print only when
                // non-zero, and both transfers and residual use code 'a'.
                printReceiptAddLine('E', payment.getCash());
                if (!payment.getCard().isZero()) {
                    printReceiptAddLine('t', payment.getCard());
                }
                if (!payment.getCheck().isZero()) {
                    printReceiptAddLine('F', payment.getCheck());
                }
                if (!payment.getCoupon().isZero()) {
                    // Coupons are sent as a raw "R+A" packet rather than as a receipt line.
                    sendStandardPacket("R+A" + payment.getCoupon());
                }
                if (!payment.getCredit().isZero()) {
                    printReceiptAddLine('G', payment.getCredit());
                }
                if (!payment.getMoneyTransfer().isZero()) {
                    printReceiptAddLine('a', payment.getMoneyTransfer());
                }
                if (!payment.getResidual().isZero()) {
                    printReceiptAddLine('a', payment.getResidual());
                }
                if (!payment.getChange().isZero()) {
                    printReceiptAddLine('B', payment.getChange());
                }
            }
        }
        // Each foreign payment with a non-zero amount in its own currency sends its rate to four
        // decimals and the currency pair. A rate of 4.3215 for EUR with PLN as the default gives
        // "c4.3215\nPLN-EUR".
        for (IFiscalPrinter.IFPPayment payment : paymentInfo) {
            if (!payment.isDefaultCurrency() && !payment.getTotalInCurrency().isZero()) {
                String fData = "c" + payment.getCurrencyRate().toStringFormatted("0.0000") + "\n" + currencyCode + "-" + payment.getCurrencyCode();
                sendStandardPacket(fData);
            }
        }
        //pakiety
        if (print_packages) {
            if (packagesSold.count() + packagesReturned.count() != 0) {
                printReceiptAddLine((char) 0x66, "");
            }
            // Sold packages go out as "ra" and returned ones as "rc", with "amount x price" and
            // the value. Two packages at 0.50 give "2.00 x 0.50" and "1.00".
            for (int i = 0; i < packagesSold.count(); i++) {
                AFiscalPrinter.TPackagesList.TPackage p = packagesSold.get(i);

                sendStandardPacket("ra",
                        p.getAmount().toStringFormatted("0.00") + " x " + p.getPrice().toStringFormatted("0.00"),
                        p.getValue().toStringFormatted("0.00"));
            }
            for (int i = 0; i < packagesReturned.count(); i++) {
                AFiscalPrinter.TPackagesList.TPackage p = packagesReturned.get(i);

                sendStandardPacket("rc",
                        p.getAmount().toStringFormatted("0.00") + " x " + p.getPrice().toStringFormatted("0.00"),
                        p.getValue().toStringFormatted("0.00"));
            }
        }

        // Up to three configured extra lines are printed with code 'h', and empty ones are
        // skipped. cfgDodLinia must hold at least three entries.
        if (!cfgDodLinia[0].isEmpty()) {
            printReceiptAddLine('h', cfgDodLinia[0]);
        }
        if (!cfgDodLinia[1].isEmpty()) {
            printReceiptAddLine('h', cfgDodLinia[1]);
        }
        if (!cfgDodLinia[2].isEmpty()) {
            printReceiptAddLine('h', cfgDodLinia[2]);
        }

        // Closes the receipt on the printer; after this the close counter should have grown by
        // one.
        sendStandardPacket("E");

        // If the counter did not grow by exactly one, the method throws and openedReceiptId stays
        // set, because the line that clears it is never reached.
        if (readSingleCounter("day_n.rcpt_clos") == cc + 1) {
            // zaksiegowano paragon
            debugIt("", Messages.getInstance().getString("TFiscalPrinterUposFPT88FVA.###_Zakonczono_poprawnie"), 0);
        } else {
            // cos poszlo zle
            throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterUposFPT88FVA.Blad_podczas_drukowania_zakonczenia_transakcji"));
        }
        // Cleared only after a confirmed close.
        openedReceiptId = null;
    }

    @Override
    public void printRTAP(ICardPaymentPrinter.IEFTPrintableData aSlipData, boolean isForPrinters) throws ECardPaymentPrinterException {
        // Any printer exception is rethrown as a card-payment exception. The finally block always
        // sends "N", even after a failure, and if that fails its exception replaces the earlier
        // one.
        try {
            sendPredefinedPrint(45, 1, "");
            printRTHeader(aSlipData);

            //Suma transkacji całkowita
            INumber amountTransaction = TNumbersFactory.createNumber(aSlipData.getAmountTransaction());
            // The slip amount is divided by 100 and kept to two places, so 1234 prints as 12.34.
            amountTransaction = amountTransaction.divideStd(TNumbersFactory.HUNDRED, 2);
            sendPredefinedPrint(
                    45,
                    aSlipData.getTransactionType().equals("R") ? 39 : 35,
                    amountTransaction.toStringFormatted("0.00"));

            // kwota cashback i suma z cashback
            if (aSlipData.getCashbackAmountAuthorized().isPositive()) {
                INumber amountCashback = aSlipData.getCashbackAmountAuthorized();
                INumber amountTransactionWithCashback = amountTransaction.add(amountCashback);
                sendPredefinedPrint(45, 37, amountCashback.toStringFormatted("0.00"));
                sendPredefinedPrint(45, 38, amountTransactionWithCashback.toStringFormatted("0.00"));
            }
            sendPredefinedPrint(45, 44, "");
            // The DCC block and its closing declaration print only when the DCC currency amount is
            // positive.
            if (aSlipData.getDCC_CurrencyAmount().isPositive()) {
                printDCCTransaction(aSlipData);
            }
            sendPredefinedPrint(45, 80, "");
            sendPredefinedPrint(45, 81, "");
            sendPredefinedPrint(45, 82, "");
            sendPredefinedPrint(45, 83, "");
            sendPredefinedPrint(45, 84, "");
            sendPredefinedPrint(45, 85, "");
            sendPredefinedPrint(45, 86, "");
            sendPredefinedPrint(45, 87, "");
            sendPredefinedPrint(45, 88, "");
            printEMVData(aSlipData);
            if (isForPrinters) {
                sendPredefinedPrint(45, 98, "");
            } else {
                sendPredefinedPrint(45, 97, "");
            }
            sendPredefinedPrint(45, 119, "");
            if (aSlipData.getDCC_CurrencyAmount().isPositive()) {
                printDCCDeclaration(aSlipData);
            }

        } catch (EFiscalPrinterException e) {
            throw new ECardPaymentPrinterException(e.getMessage(), e);
        } finally {
            try {
                sendStandardPacket("N");
            } catch (EFiscalPrinterException e) {
                throw new ECardPaymentPrinterException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void printRTAN(ICardPaymentPrinter.IEFTPrintableData aSlipData, boolean isForPrinters) throws ECardPaymentPrinterException {
        try {
            sendPredefinedPrint(45, 1, "");
            printRTHeader(aSlipData);

            INumber amountTransaction = TNumbersFactory.createNumber(aSlipData.getAmountTransaction());
            amountTransaction = amountTransaction.divideStd(TNumbersFactory.HUNDRED, 2);
            sendPredefinedPrint(
                    45,
                    aSlipData.getTransactionType().equals("R") ? 39 : 35,
                    amountTransaction.toStringFormatted("0.00"));

            // kwota cashback i suma z cashback
            if (aSlipData.getCashbackAmountAuthorized().isPositive()) {
                INumber amountCashback = aSlipData.getCashbackAmountAuthorized();
                INumber amountTransactionWithCashback = amountTransaction.add(amountCashback);
                sendPredefinedPrint(45, 37, amountCashback.toStringFormatted("0.00"));
                sendPredefinedPrint(45, 38, amountTransactionWithCashback.toStringFormatted("0.00"));
            }
            sendPredefinedPrint(45, 44, "");
            if (aSlipData.getDCC_CurrencyAmount().isPositive()) {
                printDCCTransaction(aSlipData);
            }
            sendPredefinedPrint(45, 80, "");
            sendPredefinedPrint(45, 81, "");
            sendPredefinedPrint(45, 85, "");
            sendPredefinedPrint(45, 86, "");
            sendPredefinedPrint(45, 87, "");
            sendPredefinedPrint(45, 88, "");
            if (isForPrinters) {
                sendPredefinedPrint(45, 98, "");
            } else {
                sendPredefinedPrint(45, 97, "");
            }
            printEMVData(aSlipData);
            sendPredefinedPrint(45, 119, "");
            if (aSlipData.getDCC_CurrencyAmount().isPositive()) {
                printDCCDeclaration(aSlipData);
            }

        } catch (EFiscalPrinterException e) {
            throw new ECardPaymentPrinterException(e.getMessage(), e);
        } finally {
            try {
                sendStandardPacket("N");
            } catch (EFiscalPrinterException e) {
                throw new ECardPaymentPrinterException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void printRTAS(ICardPaymentPrinter.IEFTPrintableData aSlipData, boolean isForPrinters) throws ECardPaymentPrinterException {
        try {
            sendPredefinedPrint(45, 1, "");
            printRTHeader(aSlipData);

            INumber amountTransaction = TNumbersFactory.createNumber(aSlipData.getAmountTransaction());
            amountTransaction = amountTransaction.divideStd(TNumbersFactory.HUNDRED, 2);
            sendPredefinedPrint(
                    45,
                    aSlipData.getTransactionType().equals("R") ? 39 : 35,
                    amountTransaction.toStringFormatted("0.00"));

            // kwota cashback i suma z cashback
            if (aSlipData.getCashbackAmountAuthorized().isPositive()) {
                INumber amountCashback = aSlipData.getCashbackAmountAuthorized();
                INumber amountTransactionWithCashback = amountTransaction.add(amountCashback);
                sendPredefinedPrint(45, 37, amountCashback.toStringFormatted("0.00"));
                sendPredefinedPrint(45, 38, amountTransactionWithCashback.toStringFormatted("0.00"));
            }
            sendPredefinedPrint(45, 44, "");
            if (aSlipData.getDCC_CurrencyAmount().isPositive()) {
                printDCCTransaction(aSlipData);
            }
            sendPredefinedPrint(45, 80, "");
            sendPredefinedPrint(45, 85, "");
            sendPredefinedPrint(45, 86, "");
            sendPredefinedPrint(45, 87, "");
            sendPredefinedPrint(45, 88, "");
            sendPredefinedPrint(45, 89, "");
            sendPredefinedPrint(45, 90, "");
            sendPredefinedPrint(45, 91, "");
            sendPredefinedPrint(45, 92, "");
            if (isForPrinters) {
                sendPredefinedPrint(45, 98, "");
            } else {
                sendPredefinedPrint(45, 97, "");
            }
            printEMVData(aSlipData);
            sendPredefinedPrint(45, 119, "");
            if (aSlipData.getDCC_CurrencyAmount().isPositive()) {
                printDCCDeclaration(aSlipData);
            }

        } catch (EFiscalPrinterException e) {
            throw new ECardPaymentPrinterException(e.getMessage(), e);
        } finally {
            try {
                sendStandardPacket("N");
            } catch (EFiscalPrinterException e) {
                throw new ECardPaymentPrinterException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void printRTC(ICardPaymentPrinter.IEFTPrintableData aSlipData, boolean isForPrinters) throws ECardPaymentPrinterException {
        printRTCDE(aSlipData, 'C', isForPrinters);
    }

    @Override
    public void printRTD(ICardPaymentPrinter.IEFTPrintableData aSlipData, boolean isForPrinters) throws ECardPaymentPrinterException {
        printRTCDE(aSlipData, 'D', isForPrinters);
    }

    @Override
    public void printRTE(ICardPaymentPrinter.IEFTPrintableData aSlipData, boolean isForPrinters) throws ECardPaymentPrinterException {
        printRTCDE(aSlipData, 'E', isForPrinters);
    }

    /**
     * Prints a slip for an unfinished card operation: header, amount, status, EMV data. It has no
     * cashback and no DCC parts, and it uses the same exception handling and closing "N" as the
     * other slips.
     */
    protected void printRTCDE(ICardPaymentPrinter.IEFTPrintableData aSlipData, char aCharReceiptType, boolean isForPrinters) throws ECardPaymentPrinterException {
        try {
            sendPredefinedPrint(45, 1, "");
            printRTHeader(aSlipData);
            INumber amountTransaction = TNumbersFactory.createNumber(aSlipData.getAmountTransaction());
            amountTransaction = amountTransaction.divideStd(TNumbersFactory.HUNDRED, 2);
            sendPredefinedPrint(
                    45,
                    aSlipData.getTransactionType().equals("R") ? 39 : 35,
                    amountTransaction.toStringFormatted("0.00"));
            // 'C' prints only the status line. 'D' and 'E' also print the terminal's message,
            // converted by convertPl and cut to 29 characters. Any other letter prints no status.
            switch (aCharReceiptType) {
                case 'C':
                    sendPredefinedPrint(45, 42, Messages.getInstance().getString("TFiscalPrinterUposFPT260FV2.OPERACJA_PRZERWANA"));
                    break;
                case 'D':
                    sendPredefinedPrint(45, 42, Messages.getInstance().getString("TFiscalPrinterUposFPT260FV2.ODMOWA!"));
                    //wiadomosc z bledem
                    sendPredefinedPrint(45, 43, TTools.strMax(convertPl(aSlipData.getMessageReceipt()), 29));
                    break;
                case 'E':
                    sendPredefinedPrint(45, 42, Messages.getInstance().getString("TFiscalPrinterUposFPT260FV2.OPERACJA_NIEWYKONALNA"));
                    //wiadomosc z bledem
                    sendPredefinedPrint(45, 43, TTools.strMax(convertPl(aSlipData.getMessageReceipt()), 29));
                    break;
                default:
                    break;
            }
            sendPredefinedPrint(45, 44, "");
            if (isForPrinters) {
                sendPredefinedPrint(45, 98, "");
            } else {
                sendPredefinedPrint(45, 97, "");
            }
            printEMVData(aSlipData);
            sendPredefinedPrint(45, 119, "");
        } catch (EFiscalPrinterException e) {
            throw new ECardPaymentPrinterException(e.getMessage(), e);
        } finally {
            try {
                sendStandardPacket("N");
            } catch (EFiscalPrinterException e) {
                throw new ECardPaymentPrinterException(e.getMessage(), e);
            }
        }
    }
}
