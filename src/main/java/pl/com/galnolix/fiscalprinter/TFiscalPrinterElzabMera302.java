/*
 * Turns sales and service data into the text commands sent to a receipt printer, extending its
 * parent printer class with its own receipt-line and discount handling and its own non-fiscal
 * printout layouts. The receipt item methods check the receipt id with throwBadReceiptId and send
 * their lines through the inherited sendAndCheck. Item and discount methods add or subtract each
 * value on the total of the shared openedReceiptId, so a receipt must already be open when they
 * are called. The other printouts (card payment receipts, coupons, prepaid and bill confirmations,
 * kitchen and transport orders, invoices, order numbers, shift reports and card confirmations) are
 * each built as one string of fixed-width lines and sent in one call. Most of them rewrap printer
 * errors in the exception type of the interface they implement. Configuration fields from the
 * parent choose between layouts, such as summed or separate item discounts and the extended shift
 * report.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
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

//
//               O B S Ł U G A   D R U K A R E K   M E R A   3 0 2
//                             P R O T O K Ó Ł   E L Z A B
//

public class TFiscalPrinterElzabMera302 extends TFiscalPrinterElzabMera301 {

    /**
     * Package-private constructor, so instances are created from within this package; all four
     * arguments are passed unchanged to the parent constructor.
     */
    TFiscalPrinterElzabMera302(final ISIngleSectionConfigParams fiscalPrinterConfigParams,
            final ISIngleSectionConfigParams cardPaymentPrinterConfigParams, final IEventJournal eventJournal,
            final ISerialPort serialPort) {
        super(fiscalPrinterConfigParams, cardPaymentPrinterConfigParams, eventJournal, serialPort);
    }

    //
    // pozycja paragonu - rabat drukowany w osobnej linii
    //
    @Override
    protected void printRecItem(IFiscalPrinter.IFPTransactionId recTransId, String name, String symbol,
            IFiscalPrinter.IFPVatRate pkwiuCode, INumber amount, INumber price, IFiscalPrinter.IFPDiscount discount, boolean storno)
            throws EFiscalPrinterException {
        //
        if (storno) {
            // Storno items go to printRecItemNoDiscount, which folds any discount into the unit
            // price and sends a single line instead of a separate discount line; the return keeps
            // the code below from sending the same item again.
            printRecItemNoDiscount(recTransId, name, symbol, pkwiuCode, amount, price, discount, storno);
            return;
        }
        //
        // wywal gdy status niepoprawny
        //
        throwBadReceiptId(recTransId);
        final String cmd;
        // itemValue is the discounted value from calculateItemValue, using the configured rounding
        // method; this value goes into the receipt total, while the item line itself shows the
        // undiscounted value.
        final INumber itemValue = calculateItemValue(amount, price, discount, getRecItemRoundupMethod());
        // Undiscounted value, amount times price rounded to 2 decimals; for example 3 × 2.49 gives
        // 7.47.
        final INumber nonDiscountedValue = amount.multiply(price).round(2);
        final INumber discValue;
        // The amount for the separate discount line depends on the type: NONE gives zero, so no
        // second line is sent; RATE gives the difference between the undiscounted and discounted
        // value; any other type uses the stored discount value as it is.
        if (discount.getType() == IFiscalPrinter.FPDiscountType.NONE) {
            discValue = TNumbersFactory.ZERO;
        } else if (discount.getType() == IFiscalPrinter.FPDiscountType.RATE) {
            // Example: with 3 × 2.49 = 7.47 and calculateItemValue returning 6.72 for a 10% rate,
            // discValue is 0.75.
            discValue = nonDiscountedValue.subtract(itemValue);
        } else {
            // For non-rate types the raw value is used, so its sign decides how the second line is
            // marked: a positive value gets a leading '-', a negative one a space.
            discValue = discount.getValue();
        }
        //
        // nazwa nie moze zawierac symbolu i ceny
        //
        final String itemName = formatItemName(name, pkwiuCode, 1, 40, '.');
        //
        // pierwsza linia pozycji
        //
        cmd = String.format("%c%-40s%c%s%c%-4s%s\u001b%c%s",
                /*      stornoItem          */ storno ? '-' : ' ',
                /*      itemName            */ itemName,
                /*      discOperBeforeItem  */ discount.getType() == IFiscalPrinter.FPDiscountType.NONE || discount.getValue().isNegative() ? '0' : '1',
                /*      amount              */ valToString(amount, 3),
                /*  2 multiplDigits         */ 3,
                /*      symbol              */ TTools.strMax(convertPl(symbol), 4),
                /*      price               */ valToString(price, 2),
                /*      vatDigit            */ getVatDigit(pkwiuCode),
                /*      value               */ valToString(nonDiscountedValue, 2)
        );
        // The item line carries the undiscounted unit price and value, so in the example the
        // printer receives 7.47 and the discount follows on its own line. The flag character is
        // '0' for type NONE or a negative value and '1' otherwise. The int 3 formatted with %c
        // becomes the character with code 3, not the digit '3'.
        sendAndCheck(5, cmd, false, true, true, false);
        // rabat w drugiej linii
        if (!discValue.isZero()) {
            // The discount is sent as its absolute value behind a sign marker; with discValue 0.75
            // the text is '-' followed by valToString(0.75, 2), and with -0.75 it is a space
            // followed by the same digits.
            final String rbt = String.format(discValue.isPositive() ? "-%s" : " %s", valToString(discValue.isPositive() ? discValue : discValue.negate(), 2)/* Wartosc */);
            // Sent only after the item line went through; if the item send throws, neither the
            // discount line nor the total update happens.
            sendAndCheck(24, rbt, false, false, false, false);
        }
        //
        // zapamietaj sume
        //
        final TFiscalPrinterOmega14.TTransaction trs = (TFiscalPrinterOmega14.TTransaction) openedReceiptId;
        // openedReceiptId is the shared open receipt, cast to the parent's transaction type; its
        // total gains the discounted value, so for the example it grows by 6.72, not 7.47.
        if (storno) {
            trs.total = trs.total.subtract(itemValue);
        } else {
            trs.total = trs.total.add(itemValue);
        }
    }

    /**
     * Prints an item as a single line with any discount folded into the unit price, then adds the
     * discounted value to the receipt total. throwBadReceiptId runs before the simulate-mode
     * check, so a wrong receipt id still throws in simulate mode. In simulate mode nothing is sent
     * and the total stays unchanged.
     */
    protected void printRecItemNoDiscount(IFiscalPrinter.IFPTransactionId recTransId, String name, String symbol,
            IFiscalPrinter.IFPVatRate pkwiuCode, INumber amount, INumber price, IFiscalPrinter.IFPDiscount discount, boolean storno)
            throws EFiscalPrinterException {
        // cmd holds the single item line; here the discount flag character depends only on whether
        // the type is NONE, not on the sign of the value, and the value field is the discounted
        // itemValue.
        String cmd;
        //
        // wywal gdy status niepoprawny
        //
        throwBadReceiptId(recTransId);
        //
        // tryb symulacji
        //
        if (recTransId != null && ((TFiscalPrinterOmega14.TTransaction) recTransId).simulateMode) {
            return;
        }
        //
        // wylicz wartosc pozycji
        //
        final INumber itemValue = calculateItemValue(amount, price, discount, getRecItemRoundupMethod());
        // With a discount, the printed price is worked back from the discounted value, so price
        // times amount matches the line value: itemValue 6.72 over amount 3 gives 2.24. amount is
        // the divisor here, so it must be nonzero whenever a discount is set.
        final INumber nonDiscountedPrice = discount.getType() == IFiscalPrinter.FPDiscountType.NONE ? price : itemValue.divideStd(amount, 2);
        //
        // nazwa nie moze zawierac symbolu i ceny
        //
        final String itemName = formatItemName(name, pkwiuCode, 1, 40, '.');
        //
        // pierwsza linia pozycji
        //
        cmd = String.format("%c%-40s%c%s%c%-4s%s\u001b%c%s",
                /*      stornoItem          */ storno ? '-' : ' ',
                /*      itemName            */ itemName,
                /*      discOperBeforeItem  */ discount.getType() == IFiscalPrinter.FPDiscountType.NONE ? '0' : '1',
                /*      amount              */ valToString(amount, 3),
                /*  2 multiplDigits         */ 3,
                /*      symbol              */ TTools.strMax(convertPl(symbol), 4),
                /*      price               */ valToString(nonDiscountedPrice, 2),
                /*      vatDigit            */ getVatDigit(pkwiuCode),
                /*      value               */ valToString(itemValue, 2)
        );
        //
        // wyslij
        //
        sendAndCheck(5, cmd, false, true, true, false);
        //
        // zapamietaj sume
        //
        final TFiscalPrinterOmega14.TTransaction trs = (TFiscalPrinterOmega14.TTransaction) openedReceiptId;
        // The total is updated only after the line is sent, so it does not include this item if
        // sendAndCheck throws.
        if (storno) {
            trs.total = trs.total.subtract(itemValue);
        } else {
            trs.total = trs.total.add(itemValue);
        }
    }

    /**
     * Builds the text for one card-payment receipt and sends it as one printout; an
     * EFiscalPrinterException is rewrapped as ECardPaymentPrinterException with a localized
     * message. The text starts with "54" and a two-digit part chosen by transaction type, followed
     * by lines that each begin with a two-character code, some carrying right-aligned data, and
     * each ends with a newline.
     */
    @Override
    public void printRTAS(final ICardPaymentPrinter.IEFTPrintableData printableData, final boolean cancelled)
            throws ECardPaymentPrinterException {
        try {
            String cmd;
            //
            // zbuduj polecenie
            //
            cmd = "54";
            // Transaction type "R" gives "30" and any other type gives "10"; a null type would
            // throw NullPointerException from compareTo.
            if (printableData.getTransactionType().compareTo("R") != 0) //--zwrot platnosci
            {
                cmd += "10";
            } else // -- normalna transakcja
            {
                cmd += "30";
            }

            try {
                // 0: naglówek
                cmd += printEFTHeader(printableData);
                // 7: waluta
                if (printableData.getDCC_CurrencyAmount().isPositive()) {
                    cmd += printDCCTransaction(printableData);
                }
                // A: numer autoryzacji od RTA
                cmd += "85\n";
                // B: identyfikator pokwitowania
                if (printableData.getTransactionType().compareTo("R") != 0) //--zwrot platnosci
                {
                    // This line also depends on the transaction type: "A5" for "R" and "95" for
                    // anything else.
                    cmd += "95\n";
                } else // -- normalna transakcja
                {
                    cmd += "A5\n";
                }
                // D: nazwa karty i metoda weryfikacji
                cmd += "D5\n";
                // E: wersja EFTPOS
                cmd += "E5\n";
                // F: os³ona PAN-u
                cmd += "F5\n";
                // 6: PAN
                cmd += "46\n";
                // A: status transakcji
                if (cancelled) {
                    // cancelled selects "A6" instead of "96"; every card receipt builder in this
                    // class uses this same pair.
                    cmd += "A6\n";
                } else {
                    cmd += "96\n";
                }
                // B: ID transakcji na TID
                cmd += "B6\n";
                // p: pola EMV
                cmd += printEMVFields(printableData);
                // 8: deklaratory
                cmd += "D8\n";
                if (printableData.getDCC_CurrencyAmount().isPositive()) {
                    cmd += printDCCDeclaration(printableData);
                }

            } finally {
                // zakoncz wydruk
                cmd += "\u001BQ";
            }
            //
            // wyswietl pokwitowanie
            //
            // Every printout in this class goes through the same 115 call with the first flag set,
            // and the text always ends with ESC Q.
            sendAndCheck(115, cmd, true, false, false, false);
        } catch (EFiscalPrinterException ex) {
            // Only printer errors are converted; a runtime exception from the data accessors, for
            // example a null string, passes through unchanged.
            throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_pokwitowania_zaplaty_na_drukarce"), ex);
        }
    }

    /**
     * Same construction as printRTAS, but after the header it adds the lines "05", "55" and "65"
     * before the PAN line, and it has no receipt-identifier line that depends on the transaction
     * type.
     */
    @Override
    public void printRTAP(final ICardPaymentPrinter.IEFTPrintableData printableData, final boolean cancelled)
            throws ECardPaymentPrinterException {
        try {
            String cmd;
            //
            // zbuduj polecenie
            //
            cmd = "54";
            if (printableData.getTransactionType().compareTo("R") != 0) //--zwrot platnosci
            {
                cmd += "10";
            } else // -- normalna transakcja
            {
                cmd += "30";
            }

            try {
                // 0: nag³ówek
                cmd += printEFTHeader(printableData);
                // 7: waluta
                if (printableData.getDCC_CurrencyAmount().isPositive()) {
                    cmd += printDCCTransaction(printableData);
                }
                // 0: numer autoryzacji
                cmd += "05\n";
                // 5: numer transakcji do wydruku
                cmd += "55\n";
                // 5: numer transakcji na POS do wydruku
                cmd += "65\n";
                // 6: PAN
                cmd += "46\n";
                // A: status transakcji
                if (cancelled) {
                    cmd += "A6\n";
                } else {
                    cmd += "96\n";
                }
                // B: ID transakcji na TID
                cmd += "B6\n";
                // p: pola EMV
                cmd += printEMVFields(printableData);
                // 8: deklaratory
                cmd += "D8\n";
                if (printableData.getDCC_CurrencyAmount().isPositive()) {
                    cmd += printDCCDeclaration(printableData);
                }

            } finally {
                // zakoncz wydruk
                cmd += "\u001BQ";
            }
            //
            // wyswietl pokwitowanie
            //
            sendAndCheck(115, cmd, true, false, false, false);

        } catch (EFiscalPrinterException ex) {
            throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_pokwitowania_zaplaty_na_drukarce"), ex);
        }
    }

    /**
     * Same as printRTAP, minus the "65" line and the PAN line "46"; the type-dependent opening,
     * the DCC gating and the cancelled status work exactly as there.
     */
    @Override
    public void printRTAN(final ICardPaymentPrinter.IEFTPrintableData printableData, final boolean cancelled)
            throws ECardPaymentPrinterException {
        try {
            String cmd;
            //
            // zbuduj polecenie
            //
            cmd = "54";
            if (printableData.getTransactionType().compareTo("R") != 0) //--zwrot platnosci
            {
                cmd += "10";
            } else // -- normalna transakcja
            {
                cmd += "30";
            }

            try {
                // 0: nag³ówek
                cmd += printEFTHeader(printableData);
                // 7: waluta
                if (printableData.getDCC_CurrencyAmount().isPositive()) {
                    cmd += printDCCTransaction(printableData);
                }
                // 0: numer autoryzacji
                cmd += "05\n";
                // 5: numer transakcji do wydruku
                cmd += "55\n";
                // A: status transakcji
                if (cancelled) {
                    cmd += "A6\n";
                } else {
                    cmd += "96\n";
                }
                // B: ID transakcji na TID
                cmd += "B6\n";
                // p: pola EMV
                cmd += printEMVFields(printableData);
                // 8: deklaratory
                cmd += "D8\n";
                if (printableData.getDCC_CurrencyAmount().isPositive()) {
                    cmd += printDCCDeclaration(printableData);
                }

            } finally {
                // zakoncz wydruk
                cmd += "\u001BQ";
            }
            //
            // wyswietl pokwitowanie
            //
            sendAndCheck(115, cmd, true, false, false, false);
        } catch (EFiscalPrinterException ex) {
            throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_pokwitowania_zaplaty_na_drukarce"), ex);
        }
    }

    /**
     * Builds a receipt whose second code is always "40", whatever the transaction type, with no
     * currency or declaration blocks. After the shared header come the receipt message
     * right-aligned in 33 columns (%33s pads but never truncates), fixed lines "05", "18" and
     * "46", the status pair, "B6", the EMV fields and "D8".
     */
    @Override
    public void printRTD(final ICardPaymentPrinter.IEFTPrintableData printableData, final boolean cancelled)
            throws ECardPaymentPrinterException {
        try {
            String cmd;
            //
            // zbuduj polecenie
            //
            cmd = "54";
            cmd += "40";

            try {
                // nag³ówek
                cmd += printEFTHeader(printableData);
                // komunikat odbiorc
                cmd += String.format("C3%33s\n", printableData.getMessageReceipt());
                // numer autoryzacji
                cmd += "05" + "\n";
                // komunikat systemowy
                cmd += "18" + "\n";
                // PAN
                cmd += "46" + "\n";
                // status transakcji
                if (cancelled) {
                    cmd += "A6\n";
                } else {
                    cmd += "96\n";
                }
                // ID transakcji na TID
                cmd += "B6\n";
                // pola EMV
                cmd += printEMVFields(printableData);
                // deklaratory
                cmd += "D8\n";

            } finally {
                // zakoncz wydruk
                cmd += "\u001BQ";
            }
            //
            // wyswietl pokwitowanie
            //
            sendAndCheck(115, cmd, true, false, false, false);
        } catch (EFiscalPrinterException ex) {
            throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_pokwitowania_zaplaty_na_drukarce"), ex);
        }
    }

    /**
     * Unlike the other card receipts, this one does not call printEFTHeader: its header holds only
     * the POS number, the cashier name and the POS transaction number, in the same column widths
     * the shared header uses. Without a try/finally, the ESC Q terminator is simply appended after
     * "D8".
     */
    @Override
    public void printRTE(final ICardPaymentPrinter.IEFTPrintableData printableData, final boolean cancelled)
            throws ECardPaymentPrinterException {
        try {
            String cmd;
            //
            // zbuduj polecenie
            //
            cmd = "54";
            cmd += "40";
            // nag³ówek
            final String cn = TTools.strMax(convertPl(printableData.getPOSCashierName()), 17/* konto kasjera*/);

            // String.valueOf renders the POS number; %10s right-aligns it but does not cut it, so
            // a longer value makes the line wider.
            cmd += String.format("C0%10s\n", String.valueOf(printableData.getPOSNumber()));					// numer pos - 10
            cmd += String.format("D0%17s\n", cn/* konto kasjera*/);					// nazwa kasjera 17
            cmd += String.format("B1%18s\n", String.valueOf(printableData.getPOSTransactionNumber()));		// numer transakcji na POS 18

            cmd += "05" + "\n";			// System state
            cmd += "45" + "\n";			// Decline reason
            cmd += "46" + "\n";			// PAN

            // status transakcji
            if (cancelled) {
                cmd += "A6\n";
            } else {
                cmd += "96\n";
            }

            cmd += "B6\n"; // ID transakcji na TID
            // pola EMV
            cmd += printEMVFields(printableData);
            cmd += "D8\n";

            // zakoncz wydruk
            cmd += "\u001BQ";
            //
            // wyswietl pokwitowanie
            //
            sendAndCheck(115, cmd, true, false, false, false);
        } catch (EFiscalPrinterException ex) {
            throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_pokwitowania_zaplaty_na_drukarce"), ex);
        }
    }

    /**
     * Prints exactly what printRTD prints for the same data and cancelled flag.
     */
    @Override
    public void printRTC(final ICardPaymentPrinter.IEFTPrintableData printableData, final boolean cancelled)
            throws ECardPaymentPrinterException {
        printRTD(printableData, cancelled);
    }

    /**
     * Builds the header lines used by printRTAS, printRTAP, printRTAN and printRTD: date and time,
     * POS and cashier, transaction, terminal, merchant and batch identifiers, card name, card
     * number with input mode, expiry, optional approval code, amount and optional cashback. Each
     * line is a two-character code, right-aligned text and a newline.
     */
    protected String printEFTHeader(final ICardPaymentPrinter.IEFTPrintableData data)
            throws EFiscalPrinterException {
        final StringBuilder sb = new StringBuilder();

        // 0: data i czas
        sb.append(String.format("A0%22s\n", String.format("%1$ty-%1$tm-%1$td %1$tR", data.getDateTimeTransaction())));
        // 0: waluta i kurs
        sb.append("B0\n");

        // 0: nag³ówek
        final String cn = TTools.strMax(convertPl(data.getPOSCashierName()), 17/* konto kasjera*/);

        sb.append(String.format("C0%10s\n", String.valueOf(data.getPOSNumber())));					// numer pos - 10
        sb.append(String.format("D0%17s\n", cn/* konto kasjera*/));					// nazwa kasjera 17
        // 2: rozszerzenie nagl.
        sb.append(String.format("21%25s\n", String.valueOf(data.getTransactionNumber())));			// numer transakcji 25
        // Terminal and merchant identifiers are limited by strMax to 8 and 16 characters, then
        // right-aligned in 11 and 18 columns.
        final String termId = TTools.strMax(data.getCardAcceptorTerminalIdentification(), 8); 	// numer terminala 8
        final String merchantId = TTools.strMax(data.getCardAcceptorIdentificationCodeMID(), 16);// numer akceptanta 16
        sb.append(String.format("51%11s\n", termId));
        sb.append(String.format("61%18s\n", merchantId));
        // The transaction number appears twice, on the "21" line in 25 columns and on the "81"
        // line in 20 columns; the batch number goes on "71".
        sb.append(String.format("71%8s\n", String.valueOf(data.getBatchNumber())));
        sb.append(String.format("81%20s\n", String.valueOf(data.getTransactionNumber())));
        sb.append(String.format("B1%18s\n", String.valueOf(data.getPOSTransactionNumber())));		// numer transakcji na POS 18
        // 1
        sb.append(String.format("F1%32s\n", TTools.strMax(data.getCardName(), 32)));		// nazwa karty
        // 2: numer karty
        final String cardNumber = data.getPrimaryAccountNumber_Receipt() + " (" + data.getCardDataInputModeIndicator() + ")";
        // 2: data waznosci
        String yy = String.format("%02d", data.getDateExpiration().get(Calendar.YEAR) % 100);
        // Calendar.MONTH is zero-based, hence the + 1: month index 4 becomes "05", and year % 100
        // keeps the last two digits, so a year ending in 27 gives "27/05".
        String mm = String.format("%02d", (data.getDateExpiration().get(Calendar.MONTH) + 1));
        if (yy.equals("00")) {
            mm = "**";
            yy = "**";
        }
        // The number with the input mode in parentheses is limited to 20 characters by strMax; a
        // 16-character number plus a space and a one-character mode in parentheses is exactly 20.
        sb.append(String.format("02%20s\n", TTools.strMax(cardNumber, 20)));
        sb.append(String.format("12%8s\n", yy + "/" + mm));
        sb.append("22\n");
        // The approval code line appears only for a non-empty code; a null code would throw from
        // length().
        if (data.getApprovalCode().length() > 0) {
            sb.append(String.format("62%22s\n", TTools.strMax(data.getApprovalCode(), 22)));	// kod autoryzacji
        }

        // The transaction amount is divided by 100 to 2 decimals: 12345 becomes 123.45 and prints
        // as "123.45 PLN", right-aligned in 29 columns.
        final INumber valueOfTransaction = TNumbersFactory.createNumber(data.getAmountTransaction()).divideStd(TNumbersFactory.createNumber(100), 2);

        // Type "R" uses code "23", any other type "E2".
        sb.append(String.format("%s%29s\n", data.getTransactionType().equals("R") ? "23" : "E2", valueOfTransaction.toStringFormatted("0.00") + " PLN"));
        // gotowka
        if (!data.getCashbackAmountAuthorized().isZero()) {
            // Cashback appears only when its authorized amount is nonzero; unlike the main amount
            // it is formatted directly, without dividing by 100.
            sb.append(String.format("A8%15s\n", data.getCashbackAmountAuthorized().toStringFormatted("0.00") + " PLN"));	// cashback
        }

        return sb.toString();
    }

    /**
     * Adds one line per non-empty EMV value in the fixed order AID, AAC, TC, ARQC, each limited to
     * 33 characters and right-aligned in 33 columns; when all four are empty it returns an empty
     * string and callers append nothing.
     */
    protected String printEMVFields(final ICardPaymentPrinter.IEFTPrintableData data)
            throws EFiscalPrinterException {
        final StringBuilder sb = new StringBuilder();

        // pola EMV
        if (data.getEMV_AID().length() != 0) {
            sb.append(String.format("C6%33s\n", TTools.strMax(data.getEMV_AID(), 33)));
        }
        if (data.getEMV_AAC().length() != 0) {
            sb.append(String.format("F6%33s\n", TTools.strMax(data.getEMV_AAC(), 33)));
        }
        if (data.getEMV_TC().length() != 0) {
            sb.append(String.format("07%33s\n", TTools.strMax(data.getEMV_TC(), 33)));
        }
        if (data.getEMV_ARQC().length() != 0) {
            sb.append(String.format("27%33s\n", TTools.strMax(data.getEMV_ARQC(), 33)));
        }

        return sb.toString();
    }

    /**
     * Builds the currency-conversion block that printRTAS, printRTAP and printRTAN add when the
     * DCC amount is positive. The base amount is divided by 100 as in the header (12345 gives
     * 123.45) but printed in 11 columns with no currency suffix. The rate keeps 4 decimals, and
     * the markup goes through %s, so its text comes from its own toString.
     */
    protected String printDCCTransaction(
            final ICardPaymentPrinter.IEFTPrintableData data) throws EFiscalPrinterException {
        final StringBuilder sb = new StringBuilder();
        // 7: waluta
        sb.append("F3\n");
        // 0: waluta i kurs
        sb.append("04\n");

        final INumber valueOfTransaction = TNumbersFactory.createNumber(data.getAmountTransaction()).divideStd(TNumbersFactory.HUNDRED, 2);
        // Code "24" for type "R", "34" for any other type.
        sb.append(String.format("%s%11s\n", data.getTransactionType().equals("R") ? "24" : "34", valueOfTransaction.toStringFormatted("0.00")));

        // 4: przelicznik kwoty
        sb.append(String.format("44%11s\n", data.getDCC_ConversionRate().toStringFormatted("0.0000")));
        // 6: marza
        sb.append(String.format("64%11s\n", data.getDCC_ConversionCommision().toStringFormatted("0.00")));
        // 7: markup
        sb.append(String.format("74%11s\n", data.getDCC_ConversionMarkUp()));
        // C: waluta klienta
        sb.append("C4\n");
        // E: waluta sprzedawcy
        sb.append("E4\n");
        // F: kwota w walucie klienta
        sb.append(String.format("F4%38s\n", data.getDCC_CurrencyAmount().toStringFormatted("0.00") + " " + data.getDCC_CurrencyShortcut()));

        return sb.toString();
    }

    /**
     * Builds the currency-conversion declaration: "E8" first, then a set of lines chosen by
     * searching the upper-cased card name, and finally "4C" and "5C", which are added for any card
     * name. The first search string is tested first, so a name containing both strings gets only
     * the first set, and a name containing neither gets only the common lines.
     */
    protected String printDCCDeclaration(
            final ICardPaymentPrinter.IEFTPrintableData data) throws EFiscalPrinterException {
        final StringBuilder sb = new StringBuilder();

        // E: zgoda klienta
        sb.append("E8\n");

        // instrukcje dla kart VISA
        if (data.getCardName().toUpperCase().contains("VISA")) {
            if ("CARDPOINT".toUpperCase().equals("CARDPOINT")) {
                // naglówek instrukcji
                sb.append("F8\n");
                sb.append("09\n");

                // An empty string formatted with %4s gives four spaces, so this line is the code
                // followed by four blanks.
                sb.append(String.format("19%4s\n", ""));
                sb.append("29\n");
                sb.append("39\n");
                sb.append("49\n");
                sb.append(String.format("59%4s\n", ""));
                sb.append("79\n");
                // The customer currency shortcut is right-aligned in 6 columns, so "EUR" is
                // printed after three spaces.
                sb.append(String.format("89%6s\n", data.getDCC_CurrencyShortcut()));
                sb.append("99\n");
                sb.append("A9\n");

                sb.append("3A\n");
                sb.append("4A\n");
                sb.append("5A\n");
                sb.append("6A\n");
                sb.append("7A\n");
                sb.append(String.format("8A%6s\n", ""));
                sb.append("9A\n");
                sb.append("AA\n");
                sb.append("BA\n");
                sb.append("CA\n");

                sb.append(String.format("DA%6s\n", data.getDCC_CurrencyShortcut()));
            } else if ("CARDPOINT".toUpperCase().equals("POLCARD")) {
                // naglówek instrukcji
                sb.append("6B\n");
                sb.append("7B\n");
                sb.append("8B\n");
                sb.append("9B\n");
                sb.append("AB\n");
                sb.append("BB\n");
                sb.append("CB\n");
                sb.append("DB\n");

                sb.append(String.format("EB%5s\n", ""));
            }
        } // instrukcje dla kart MASTERCARD
        else if (data.getCardName().toUpperCase().contains("MASTERCARD")) {
            if ("CARDPOINT".toUpperCase().equals("CARDPOINT")) {
                // naglówek instrukcji
                sb.append("B9\n");

                sb.append(String.format("C9%4s\n", ""));
                sb.append("D9\n");
                sb.append("E9\n");

                sb.append("F9\n");
                sb.append("0A\n");
                sb.append("1A\n");
                sb.append("2A\n");
                sb.append("3A\n");

                sb.append("BA\n");
                sb.append("CA\n");
                sb.append(String.format("DA%4s\n", ""));
                sb.append("EA\n");
                sb.append("FA\n");

                sb.append("0B\n");
                sb.append("1B\n");
                sb.append("2B\n");
                sb.append("3B\n");
                sb.append("4B\n");

                sb.append("5B\n");
            } else if ("CARDPOINT".toUpperCase().equals("POLCARD")) {
                // naglówek instrukcji
                sb.append("FB\n");
                sb.append("0C\n");
                sb.append("1C\n");
                sb.append("2C\n");
                sb.append("3C\n");
            }
        }

        // 4: komentarz KLR-u
        sb.append("4C\n");
        // 5: podpis
        sb.append("5C\n");

        return sb.toString();
    }

    /**
     * Builds a coupon printout (blank header, coupon number, value, a description over up to four
     * lines, validity label and dates, barcode) and sends it as one printout; printer errors
     * become ECouponsException with false as the last argument. The barcode parameter fills the
     * "91" line, while the "09" line uses the coupon's own barcode limited to 16 characters.
     */
    @Override
    public void printCoupon(final ICouponsPmtCoupon coupon, final String barcode)
            throws ECouponsException {
        //
        final String NONE_VAL_DATE = "-";
        // Both bounds start as "-", so a coupon with no start or end date still prints a complete
        // validity line, with "-" between the localized from and to labels.
        String from = NONE_VAL_DATE;
        String to = NONE_VAL_DATE;

        try {
            //
            String cmd;
            //
            // zbuduj polecenie
            //
            cmd = "93";
            cmd += "30";

            // nag³ówek
            cmd += String.format("81%14s\n", "");
            // 1: numer bonu
            cmd += String.format("91%13s\n", barcode);
            // 2: wartoœæ
            if (coupon.getCouponAmountType() == ICouponsPmtCoupon.CouponAmountType.procent) {
                // Percentage coupons print the amount with " %" and no currency, so 15 becomes
                // "15.00 %".
                cmd += String.format("52%34s\n", coupon.getAmount().toStringFormatted("0.00") + " %");
            } else {
                final StringBuilder s = new StringBuilder();
                s.append(coupon.getAmount().toStringFormatted("0.00"));
                // A null or empty currency code falls back to " PLN", so 20 with no code prints
                // "20.00 PLN".
                if (coupon.getCurrencyCode() != null && coupon.getCurrencyCode().length() > 0) {
                    s.append(" ").append(coupon.getCurrencyCode());
                } else {
                    s.append(" PLN");
                }
                cmd += String.format("52%34s\n", s.toString());
            }

            // 6: opis
            if (coupon.getDescription() != null && coupon.getDescription().length() > 0) {
                final String desc = convertPl(coupon.getDescription());
                // Descriptions shorter than 34 characters fit on one "56" line. From 34 characters
                // on, the first 33 go on "56" and the rest is passed to TTools.split with 40. Only
                // the first three pieces are printed, on "66", "76" and "86"; the break drops any
                // further pieces. A 34-character text therefore prints 33 characters and then 1 on
                // "66".
                if (desc.length() < 34) {
                    cmd += String.format("56%34s\n", desc);
                } else {
                    cmd += String.format("56%34s\n", desc.substring(0, 33));
                    final String tab[] = TTools.split(desc.substring(33), 40);
                    for (int i = 0; i < tab.length; i++) {
                        if (i == 0) {
                            cmd += String.format("66%40s\n", tab[i]);
                        } else if (i == 1) {
                            cmd += String.format("76%40s\n", tab[i]);
                        } else if (i == 2) {
                            cmd += String.format("86%40s\n", tab[i]);
                        } else {
                            break;
                        }
                    }
                }
            }

            // 6: waznsc
            cmd += String.format("96%27s\n", convertPl(Messages.getInstance().getString("TFiscalPrinterElzabMera302.DATA_WAZNOSCI_BONU")));
            //
            if (coupon.getValidFrom() != null) {
                // Each bound is formatted as dd-MM-yyyy only when present; a null bound keeps "-".
                from = coupon.getValidFrom().toStringFormatted("dd-MM-yyyy");
            }
            if (coupon.getValidTo() != null) {
                to = coupon.getValidTo().toStringFormatted("dd-MM-yyyy");
            }
            cmd += String.format("07%40s\n", Messages.getInstance().getString("TFiscalPrinterElzabMera302.OD_") + from + Messages.getInstance().getString("TFiscalPrinterElzabMera302._DO_") + to);
            // 9: kod kreskowy
            cmd += String.format("09%s\n", TTools.strMax(coupon.getBarcode(), 16));

            // zakoncz wydruk
            cmd += "\u001BQ";
            //
            // wyswietl pokwitowanie
            //
            sendAndCheck(115, cmd, true, false, false, false);

        } catch (EFiscalPrinterException ex) {
            throw new ECouponsException(Messages.getInstance().getString("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_bonu"), ex, false);
        }

    }

    /**
     * Builds a prepaid top-up confirmation starting with "04" and "30": POS and cashier, optional
     * TID, product and serial number, amount, transaction date, optional expiry, transaction hash,
     * a confirm-or-cancel marker, wrapped instructions and the code. The text is sent as one
     * printout, and printer errors become EPrepaidPrinterException.
     */
    @Override
    public void printPrepaid(final IPrepaidPrintableData prepaidData, final boolean isTransactionStorned)
            throws EPrepaidPrinterException {
        try {
            //
            String cmd;
            //
            // zbuduj polecenie
            //
            cmd = "04";
            cmd += "30";
            //
            // naglowek
            //
            final String posNo = String.valueOf(prepaidData.getPOSNumber());
            final String cashierName = TTools.strMax(convertPl(prepaidData.getCashierName()), 17);
            //
            // 0+1 - numer kasy
            cmd += String.format("01%3s\n", posNo);
            // 1+1 - nazwa kasjera
            cmd += String.format("11%11s\n", cashierName);
            // 4 - TID
            if (prepaidData.getTID().length() != 0) {
                // A non-empty TID adds its own line, limited to 10 characters, followed by an
                // empty "51" line; an empty TID adds neither.
                cmd += String.format("41%10s\n", TTools.strMax(prepaidData.getTID(), 10));
                cmd += String.format("51%s\n", "");
            }
            // 7 - nazwa produktu
            if (prepaidData.getProductName().length() != 0) {
                cmd += String.format("71%31s\n", TTools.strMax(convertPl(prepaidData.getProductName()), 31));
            }
            // 0 - kwota
            cmd += String.format("02%20s\n", prepaidData.getValue().toStringFormatted("0.00"));
            // 7 - numer seryjny
            if (prepaidData.getSerialNo().length() != 0) {
                cmd += String.format("72%20s\n", TTools.strMax(prepaidData.getSerialNo(), 20));
            }
            // 8
            cmd += String.format("82\n");
            // data transakcji
            cmd += String.format("92%s", convertPl(Messages.getInstance().getString("TFiscalPrinterElzabMera302.Data_transakcji_")));
            // Formats the date as an ISO date followed by 24-hour time with seconds, on the same
            // line as the localized label before it.
            cmd += String.format("%1$tF %1$tT\n", prepaidData.getDateTimeCurrent());
            // data wa¿noœci
            if (prepaidData.getDateTimeExpiration() != null) {
                cmd += String.format("03%s", convertPl(Messages.getInstance().getString("TFiscalPrinterElzabMera302.Data_waznosci___")));
                cmd += String.format("%1$tF %1$tT\n", prepaidData.getDateTimeExpiration());
                // The hash line uses a localized format string, and the key chosen differs between
                // the expiry and no-expiry cases; each format takes the hash code as its only
                // argument, so the hash line always comes right after the last date line.
                cmd += String.format(Messages.getInstance().getString("TFiscalPrinterElzabMera302.13Nr_trans._%29s"), prepaidData.getHashCode());
            } else {
                cmd += String.format(Messages.getInstance().getString("TFiscalPrinterElzabMera302.03Nr_trans._%29s"), prepaidData.getHashCode());
            }
            // potwierdzenie doladowania/anulowania
            if (isTransactionStorned) {
                // A storned transaction gets "33" and a regular one "23"; no other line depends on
                // this flag.
                cmd += String.format("33\n");
            } else {
                cmd += String.format("23\n");
            }
            //
            // instrukcja
            //
            final String[] instrLines = TTools.wrapWordsToStrings(convertPl(prepaidData.getInstructions()).replace("$l", "\n$l\n"), 28);
            //
            if (instrLines.length != 0) {
                // The instructions get line breaks around each "$l" marker and are wrapped at 28.
                // Each wrapped line passes through convertPrepaidInstrLine and is right-aligned in
                // 28 columns under code "14"; empty instructions add no lines.
                for (String instrLine : instrLines) {
                    cmd += String.format("14%28s\n", convertPrepaidInstrLine(instrLine, 28));
                }
            }
            //
            // kod
            cmd += String.format("44%22s\n", prepaidData.getCode());
            // zakoncz wydruk
            cmd += "\u001BQ";
            //
            // wyswietl pokwitowanie
            //
            sendAndCheck(115, cmd, true, false, false, false);
        } catch (EFiscalPrinterException ex) {
            throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }

    /**
     * Builds a bill-payment confirmation starting with "54" and "20" and sends it. For a
     * non-storned transaction, the marketing notices follow as a separate printout through
     * printInstructions. If the first send fails, no notices are printed, and failures from either
     * printout surface as EPrepaidPrinterException.
     */
    @Override
    public void printBill(final IBillPrintableData billData, final boolean isTransactionSorned)
            throws EPrepaidPrinterException {
        try {

            String cmd;
            //
            // zbuduj polecenie
            //
            cmd = "54";
            cmd += "20";
            //
            // naglowek
            //
            final String posNo = String.valueOf(billData.getPOSNumber());
            final String cashierName = TTools.strMax(convertPl(billData.getCashierName()), 17);
            //
            // C+0 - numer kasy
            cmd += String.format("C0%10s\n", posNo);
            // D+0 - nazwa kasjera
            cmd += String.format("D0%17s\n", cashierName);
            // 2 - hashkod
            cmd += String.format("21%25s\n", TTools.strMax(billData.getHashCode(), 25));
            // Hash codes longer than 25 characters continue on a second "21" line: a 40-character
            // hash prints its first 25 characters, then the remaining 15.
            if (billData.getHashCode().length() > 25) {
                cmd += String.format("21%25s\n", billData.getHashCode().substring(25));
            }
            //
            // TID i UID
            //
            if (billData.getTID().length() != 0) {
                // 3+1 TID (billid)
                cmd += String.format("31%11s\n", TTools.strMax(billData.getTID(), 11));
                // 4+1 UID (billcode)
                cmd += String.format("41%18s\n", TTools.strMax(billData.getUID(), 18));
            }
            //
            // nazwa firmy
            cmd += String.format("C1%34s\n", TTools.strMax(convertPl(billData.getBillerName()), 34));
            //
            // kwota oryginalna
            cmd += String.format("E2%29s\n", billData.getValOriginalAmount().toStringFormatted("0.00"));
            //
            // prowizja
            cmd += String.format("33%29s\n", billData.getValCommission().toStringFormatted("0.00"));
            // odsetki
            cmd += String.format("33(ods.)%23s\n", billData.getValInterest().toStringFormatted("0.00"));
            // razem
            cmd += String.format("43%29s\n", billData.getValTotal().toStringFormatted("0.00"));
            //
            // nazwa produktu
            final String[] lines = TTools.wrapWordsToStrings(convertPl(billData.getProductName()), 33);
            // Only wrapped product lines at indexes 0, 1 and 2 get a prefix, and index 0 is
            // preceded by an A3 line. Lines left without a prefix are not sent.
            for (int i = 0; i < lines.length; i++) {
                String e = null;
                switch (i) {
                    case 0:
                        cmd += String.format("A3\n");		// pozycja
                        e = "C3";
                        break;
                    case 1:
                        e = "D3";      				// pozycja
                        break;

                    case 2:
                        e = "E3";		// wartoœæ
                        break;
                }
                if (e != null) {
                    cmd += String.format("%s%33s\n", e, lines[i]);
                }
            }
            //
            cmd += String.format("F3\n");

            // The due-date label and value lines are added only when an invoice payment date is
            // set.
            if (billData.getDateInvoicePayment() != null) {
                cmd += String.format("B4%38s\n", convertPl(Messages.getInstance().getString("TFiscalPrinterElzabMera302.Termin_platnosci_faktury")));
                cmd += String.format("F4%38s\n", String.format("%-20tF\n", billData.getDateInvoicePayment()));
            }

            //
            // FOOT
            //
            // drukuj
            cmd += String.format("86\n");

            // status transakcji
            if (isTransactionSorned) {
                // A storned bill gets status "A6", otherwise "96", the same pair the card receipts
                // use.
                cmd += String.format("A6\n");
            } else {
                cmd += String.format("96\n");
            }
            // status transakcji
            cmd += String.format("B6\n");
            // barcode
            cmd += String.format("AC%16s\n", TTools.strMax(billData.getProductBarcode(), 16));

            // zakoncz wydruk
            cmd += "\u001BQ";
            //
            // wyswietl pokwitowanie
            //
            sendAndCheck(115, cmd, true, false, false, false);
            // instrukcja
            if (!isTransactionSorned) {
                // Notices are sent only after the main printout succeeded, and only for bills that
                // were not storned.
                printInstructions(billData.getMarketingNotices());
            }
        } catch (EFiscalPrinterException ex) {
            throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMera302.Blad_podczas_wydruku_bonu"), ex);
        }

    }

    /**
     * Puts line breaks around each "$l" marker and wraps the text at 35. After a leading "93",
     * each line is sent as "83" plus the line passed through convertPrepaidInstrLine and
     * right-aligned in 35 columns. When wrapping yields no lines, nothing is sent.
     */
    private void printInstructions(final String instructions)
            throws EFiscalPrinterException {

        final String[] instrLines = TTools.wrapWordsToStrings(convertPl(instructions).replace("$l", "\n$l\n"), 35);
        //
        if (instrLines.length == 0) {
            return;
        }
        //
        String cmd = "";
        //
        // zbuduj polecenie
        //
        cmd += "93";
        //
        // instrukcja
        //
        for (String instrLine : instrLines) {
            cmd += String.format("%d%35s\n",
                    83,
                    convertPrepaidInstrLine(instrLine, 35)
            );
        }
        //
        // zakoncz wydruk
        //
        cmd += "\u001BQ";
        //
        // wyswietl pokwitowanie
        //
        sendAndCheck(115, cmd, true, false, false, false);
    }

    /**
     * Prints per-item discounts and surcharges and subtracts each nonzero value from the open
     * receipt total. In "SEPARATE" mode each nonzero entry is sent at once with its name and
     * description; in any other mode values are summed per VAT digit and one line per digit is
     * sent after the loop. Zero-valued entries are skipped entirely, both for sending and for the
     * total.
     */
    @Override
    public void printAddItemDiscount(IFiscalPrinter.IFPTransactionId recTransId, IFiscalPrinter.IFPItemDiscount[] rcrdItemDisc,
            boolean departmentLevelAdjustment, boolean ommitTotControll) throws EFiscalPrinterException {
        //
        // sumaryczne wartosci rabatow dla poszczeglnych stawek
        //
        HashMap<String, TFPItemDiscount> suggestedDiscount = new HashMap<String, TFPItemDiscount>();

        for (IFiscalPrinter.IFPItemDiscount idd : rcrdItemDisc) {
            //
            // jesli wartosc rabatu rozna od zera
            //
            if (!idd.getValue().isZero()) {
                // The VAT digit, as a one-character string, keys the per-rate sums; it is later
                // turned into a raw character by subtracting '0', so "3" becomes the character
                // with code 3.
                String vatDigit = String.valueOf(getVatDigit(idd.getVatRate()));
                //
                // drukuj rabat za pozycje
                //
                if (cfgPrintLineDiscountMode.equals("SEPARATE")) {
                    // Negative values are surcharges and get 'N', all others 'R'; the amount is
                    // sent as its absolute value, so -1.20 goes out as 'N' with 1.20. %c with 32
                    // emits a space, and the description is fitted to 22 characters by strMinMax.
                    final String industryData;
                    industryData = String.format("%c%c%-40s%c%s%s",
                            /*  1 printRcrd             */ 32,
                            /*      rabat / narzut      */ idd.getValue().isNegative() ? 'N' : 'R',
                            /*      nazwa               */ formatItemName(idd.getName(), idd.getVatRate(), 1, 40, '.'),
                            /*      VAT => cyfra        */ (char) (vatDigit.charAt(0) - '0'),
                            /*      rabat               */ valToString(idd.getValue().abs(), 2),
                            /*      alfa                */ TTools.strMinMax(convertPl(idd.getDescription()), 22, 22, ' ')
                    );
                    sendAndCheck(26, industryData, false, true, false, true);
                } else {
                    /*
                     * zsumuj rabaty dla danej stawki VAT
                     */
                    TFPItemDiscount previousItemDiscount = suggestedDiscount.get(vatDigit);
                    //
                    TFPItemDiscount currentDiscount;
                    // Each sum replaces the map entry: discounts of 1.50 and 2.00 at digit "3"
                    // leave one entry of 3.50 that carries the VAT rate of the latest item, with
                    // an empty name and description.
                    if (previousItemDiscount != null) {
                        INumber discValue = previousItemDiscount.getValue().add(idd.getValue());
                        currentDiscount = new TFPItemDiscount("", "", discValue, idd.getVatRate());
                    } else {
                        currentDiscount = new TFPItemDiscount("", "", idd.getValue(), idd.getVatRate());
                    }
                    suggestedDiscount.put(vatDigit, currentDiscount);
                }
                //
                // zapamietaj sume
                //
                TFiscalPrinterOmega14.TTransaction trs = (TFiscalPrinterOmega14.TTransaction) openedReceiptId;
                // The total is reduced by the signed value in both modes, so a 1.50 discount
                // lowers it by 1.50 and a -1.20 surcharge raises it by 1.20. In SEPARATE mode this
                // happens after the line was sent; in summed mode it happens before any summary
                // line is sent.
                trs.total = trs.total.subtract(idd.getValue());
            }
        }
        //
        // wyslij zsumowane rabaty dla kazdej stawki
        //
        if (!cfgPrintLineDiscountMode.equals("SEPARATE")) {
            // HashMap key order is unspecified, so the order of the per-rate lines does not follow
            // the order of the input items.
            Set<String> vatDigits = suggestedDiscount.keySet();
            for (String vatDigit : vatDigits) {
                //
                // info
                //
                String info = "towarów";
                // The rate suffix is added only when more than one VAT digit has a sum: with rates
                // 23 and 8 the lines read "towarów w stawce 23%" and "towarów w stawce 8%", and
                // with a single rate just "towarów".
                if (suggestedDiscount.size() > 1) {
                    info += " w stawce " + suggestedDiscount.get(vatDigit).getVatRate().getValue().toStringFormatted("0") + "%";
                }
                //
                // formuj komende - pozycje
                //
                final String disc = String.format("%c%c%-40s%c%s%s",
                        /*  1 printRcrd             */ 32,
                        /*      rabat / narzut      */ suggestedDiscount.get(vatDigit).getValue().isNegative() ? 'N' : 'R',
                        /*      itemName            */ convertPl(info),
                        /*      VAT => cyfra        */ (char) (vatDigit.charAt(0) - '0'),
                        /*      rabat               */ valToString(suggestedDiscount.get(vatDigit).getValue().abs(), 2),
                        /*      alfa                */ TTools.strMinMax("", 22, 22, ' ')
                );
                sendAndCheck(26, disc, false, true, false, true);
            }
        }
    }

    /**
     * Builds a transport order printout (title, current time, optional customer name, phone and
     * address, optional kitchen order number) and sends it as one printout; printer errors become
     * ETransportOrderException carrying the error's text.
     */
    @Override
    public void printTransportOrder(final IPropertyCustomerDef customerDef, final String kitchenOrderNo)
            throws ETransportOrderException {
        try {
            final StringBuilder sb = new StringBuilder();

            // 0: nagłówek
            sb.append(93);

            // 1: tytul
            sb.append(String.format("%d%35s\n", 83, convertPl("ZLECENIE TRANSPORTU")));
            // 2: data
            sb.append(String.format("%d%35s\n", 83, TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm")));
            sb.append(String.format("%d%35s\n", 83, ""));

            // 3: nazwa klienta
            if (customerDef.getCustomerName() != null) {
                sb.append(String.format("%d%35s\n", 83, "Nazwa klienta:"));
                sb.append(String.format("%d%35s\n", 83, TTools.strMax(convertPl(customerDef.getCustomerName()), 35)));
            }

            // 4: telefon i adres
            final ICustomer customer = customerDef.getCustomer();
            // Phone and address need a customer object; without one, only the name section can
            // print. With a customer, the "Adres:" heading is printed even when both address parts
            // are null and the address string is empty.
            if (customer != null) {
                if (customer.getPhoneNumber() != null) {
                    sb.append(String.format("%d%35s\n", 83, "Numer telefonu:"));
                    sb.append(String.format("%d%35s\n", 83, customer.getPhoneNumber()));
                }
                String address = "";
                if (customer.getUlicaDomLokal() != null) {
                    address = "" + customer.getUlicaDomLokal();
                }
                if (customer.getMiastoPoczta() != null) {
                    // Street and city parts are joined with one space only when both are present,
                    // so a city alone has no leading space.
                    address = address + (address.length() > 0 ? " " : "") + customer.getMiastoPoczta();
                }
                sb.append(String.format("%d%35s\n", 83, "Adres:"));
                for (String line : TTools.wrapWordsToStrings(address, 35)) {
                    sb.append(String.format("%d%35s\n", 83, convertPl(line)));
                }
            }

            // 5: numer zamowienia kuchennego
            if (kitchenOrderNo != null && kitchenOrderNo.length() > 0) {
                sb.append(String.format("%d%35s\n", 83, ""));
                // The label "Zamówienie kuchenne:" is 20 characters and the number is left-aligned
                // in 15 more, filling 35 columns for numbers of up to 15 characters.
                sb.append(String.format("%d%35s\n", 83, String.format("Zamówienie kuchenne:%-15s", kitchenOrderNo)));
            }

            // zakoncz
            sb.append("\u001BQ");

            // wyslij
            sendAndCheck(115, sb.toString(), true, false, false, false);

        } catch (EFiscalPrinterException ex) {
            throw new ETransportOrderException(ex.toString(), ex);
        }
    }

    @Override
    public int getMaxLinesCount() {
        return 200;
    }

    @Override
    public boolean isAdditionalDiscountAllowed() {
        return true;
    }

    @Override
    public boolean isCouponPrinterAvailable() {
        return true;
    }

    /**
     * Prints a non-fiscal preview of a receipt: each item's name, then a line with amount, price
     * and value; a separator; one line per VAT record; then VAT and gross totals. The gross total
     * is the sum of item values computed here, while the VAT total sums the records' own values.
     * Errors from sendAndCheck propagate as EFiscalPrinterException unchanged.
     */
    @Override
    public void printPreliminaryBill(final IFPPreliminaryBill preliminaryBillData)
            throws EFiscalPrinterException {
        final StringBuilder sb = new StringBuilder();

        // 0: nag³ówek
        sb.append(93);

        // 1: tytul
        sb.append(String.format("%d%35s\n", 83, convertPl("PARAGON")));
        INumber totalValue = TNumbersFactory.ZERO;

        //
        for (IFPReceiptItem item : preliminaryBillData.getRecItems()) {
            sb.append(String.format("%d%35s\n", 83, TTools.strMinMax(convertPl(item.getName()), 35, 35, ' ')));
            // Each value is price times amount rounded to 2 decimals before it is summed; 3 × 1.99
            // gives 5.97, and totalValue adds these rounded values.
            final INumber itemValue = item.getPrice().multiply(item.getAmount()).round(2);
            final String itemValueString = String.format("      %5s x %7s       %7s", item.getAmount().toStringFormatted("0.00"), item.getPrice().toStringFormatted("0.00"), itemValue.toStringFormatted("0.00"));
            sb.append(String.format("%d%35s\n", 83, itemValueString));
            totalValue = totalValue.add(itemValue);
        }
        //
        // kolejne stawki ptu
        //
        INumber totalVAT = TNumbersFactory.ZERO;
        //
        sb.append(String.format("%d%35s\n", 83, "___________________________________"));
        //
        for (IFPVatRecord vatRecord : preliminaryBillData.getRecVatTable()) {
            // The rate is printed with no decimals followed by a literal percent sign (%% in the
            // format), then the gross and VAT value of that record.
            final String itemValueString = String.format("SP. OP.   %2s%%   %7s      %6s",
                    vatRecord.getRate().getValue().toStringFormatted("0"),
                    vatRecord.getBrutto().toStringFormatted("0.00"),
                    vatRecord.getValue().toStringFormatted("0.00")
            );
            sb.append(String.format("%d%35s\n", 83, itemValueString));
            //
            totalVAT = totalVAT.add(vatRecord.getValue());
        }
        //
        // suma
        //
        final String totalVALstring = String.format("                 Suma PTU: %8s", totalVAT.toStringFormatted("0.00"));
        sb.append(String.format("%d%35s\n", 83, totalVALstring));
        sb.append(String.format("%d%35s\n", 83, "___________________________________"));
        final String totalPLNstring = String.format("                 Suma PLN: %8s", totalValue.toStringFormatted("0.00"));
        sb.append(String.format("%d%35s\n", 83, totalPLNstring));
        //
        // zakoncz wydruk
        sb.append("\u001BQ");
        //
        // wyslij polecenie
        //
        sendAndCheck(115, sb.toString(), true, false, false, false);
    }

    /**
     * Prints a kitchen order ticket: header with till or "Kuchnia", document name, time, order
     * number or "Wszystkie zamówienia", table and user, status notes, a three-column item table
     * with per-item comments, and a general comment. sortItems is called on the document itself
     * before the item loop. Any exception, not only printer errors, is rewrapped as
     * EKitchenDocException.
     */
    @Override
    public void printKitchenDoc(final IDocDisplay document) throws EKitchenDocException {
        try {
            final StringBuilder sb = new StringBuilder();

            // 0: nag³ówek
            sb.append(93);

            String placeholder;

            // 1: pusta linia
            placeholder = String.format("%d%35s\n", 83, "");
            sb.append(placeholder);

            // 1: tytul
            placeholder = String.format("%d%35s\n", 83, convertPl("   ZAMÓWIENIE KUCHENNE    "));
            sb.append(placeholder);

            // 1: pusta linia
            placeholder = String.format("%d%35s\n", 83, "");
            sb.append(placeholder);

            //
            // czy to wszystkie pozycje?
            //
            boolean isAllItems = document.getPosPrinterId() == -1;

            // 2: kasa
            placeholder = String.format("%d%35s\n", 83, "Kasa: " + (isAllItems ? "Kuchnia" : "" + document.getPosPrinterId()));
            // A printer id of -1 marks a document holding all items; it prints "Kuchnia" as the
            // till and "Wszystkie zamówienia" instead of the order number.
            sb.append(placeholder);

            // 2: numer
            placeholder = String.format("%d%35s\n", 83, "Dok.: " + document.getDocName());
            sb.append(placeholder);

            // 2: czas
            placeholder = String.format("%d%35s\n", 83, "Czas: " + document.getTime().toStringFormatted("HH:mm:ss"));
            sb.append(placeholder);

            //
            placeholder = String.format("%d%35s\n", 83, "");
            sb.append(placeholder);

            // 2: numer zlecenia
            placeholder = String.format("%d%35s\n",
                    83,
                    isAllItems ? convertPl("Wszystkie zamówienia") : convertPl("Zlecenie nr ") + document.getOrderNo());
            sb.append(placeholder);

            // 3:  nr stolika
            placeholder = String.format("%d%35s\n", 83, (document.getGastroTableNo() != null && document.getGastroTableNo().length() > 0) ? "Stolik nr " + document.getGastroTableNo() : "");
            sb.append(placeholder);

            // 3: uzytkownik
            placeholder = String.format("%d%35s\n", 83, (document.getUserName() != null && document.getUserName().length() > 0) ? convertPl(document.getUserName()) : "");
            sb.append(placeholder);

            //
            // anulowane zamowienie
            boolean anulled = false;
            if (document.isDeleted()) {
                placeholder = String.format("%d%35s\n", 83, "Anulowano");
                sb.append(placeholder);
                // anulled makes every item that has a quantity print "anu.", whatever its own
                // storno or done state.
                anulled = true;
            }

            // zmiany
            if (document.isChanged() && !document.isDeleted()) {
                // The changes note is left out for a deleted document, which shows only
                // "Anulowano".
                placeholder = String.format("%d%35s\n", 83, convertPl("Nastąpiły zmiany"));
                sb.append(placeholder);
            }

            // blad
            if (document.isError()) {
                placeholder = String.format("%d%35s\n", 83, convertPl("Przerwa w łączności"));
                sb.append(placeholder);
            }

            //
            placeholder = String.format("%d%35s\n", 83, "");
            sb.append(placeholder);

            placeholder = String.format("%d%35s\n", 83, TTools.strMinMax("", 35, 35, '-'));
            sb.append(placeholder);

            placeholder = String.format("%d%35s\n", 83, convertPl("LP | PRODUKT               | ILOŚĆ "));
            sb.append(placeholder);
            //
            placeholder = String.format("%d%35s\n", 83, TTools.strMinMax("", 35, 35, '-'));
            sb.append(placeholder);
            //
            // teraz pozycje wlasciwe
            //
            document.sortItems();

            for (int i = 0; i < document.getItemCount(); i++) {

                //
                // czy pozycja zostala juz wykonana?
                //
                boolean done = false;
                // An item counts as done when its non-null UUID equals the UUID of any entry in
                // getItemsDone(); an item with a null UUID is never done.
                for (int j = 0; j < document.getItemsDone().length; j++) {
                    if ((document.getItem(i).getUUID() != null) && document.getItem(i).getUUID().equals(document.getItemsDone()[j].getUUID())) {
                        done = true;
                    }
                }

                //
                // formatuj linie
                //
                final String comments[] = document.getItem(i).getSelectedGastroComments();
                // An item order of 999 leaves the LP column blank; any other order prints as its
                // number.
                String k = (document.getItem(i).getItemOrder() == 999 ? "" : Integer.toString(document.getItem(i).getItemOrder()));
                String l = convertPl(document.getItem(i).getName());
                // A changed item that is not done gets "# " in front, and a set or formula item
                // then gets "-" before that, so a changed set item reads "-# name".
                if (document.getItem(i).isChanged() && !done) {
                    l = "# " + l;
                } /* dodana pozycja */ //
                //
                // edytowana pozycja gastronomiczna?
                //
                if (document.getItem(i).isGastroSetItem()) {
                    l = "-" + l;
                } else if (document.getItem(i).isFormulaItem()) {
                    l = "-" + l;
                }
                //
                // ilosc?
                //
                String qs = "";
                String op = "";
                if (document.getItem(i).getQuantity() != null) {
                    // Quantity text precedence: "anu." for a normal storno or a cancelled
                    // document, then "wyk." for done items, then blank for item id -6, otherwise
                    // the quantity itself. An item with a null quantity gets an empty quantity
                    // column.
                    if ((document.getItem(i).isItemStorno() && "Normal".equals(document.getItem(i).getStornoType())) || anulled) {
                        qs = "anu.";
                    } else if (done) {
                        qs = "wyk.";
                    } else if (document.getItem(i).getItemId() == -6) {
                        /*
                         * konwencja : dla specjalnego towaru gastronomicznego "opis zamówienia" nie
                         * drukuj ilosci
                         */
                        qs = "";
                        op = "";
                    } else {
                        INumber quant = document.getItem(i).getQuantity();
                        // In a changed document the quantity gets an explicit sign and is printed
                        // as its magnitude: -2 becomes op "-" with "2.00", and 3 becomes "+" with
                        // "3.00".
                        if (document.isChanged()) {
                            op = quant.isPositive() ? "+" : "-";
                            if (quant.isNegative()) {
                                quant = quant.negate();
                            }
                        }
                        qs = quant.toStringFormatted("0.00");
                    }
                }
                // Column layout: 3 characters for LP, "|", 23 characters for the name, "|", then
                // sign and quantity padded by strPadRight to whatever is left of 35; 3 + 1 + 23 +
                // 1 = 28, which leaves 7 for sign and quantity.
                l = TTools.strMinMax(l.trim(), 23, 23, ' ');
                k = "" + TTools.strMinMax(k, 3, 3, ' ');
                String s;
                s = k + "|";
                s += l;
                s += "|";
                s += op;
                s += TTools.strPadRight(qs, 35 - s.length(), ' ');
                placeholder = String.format("%d%35s\n", 83, convertPl(s));
                sb.append(placeholder);

                //
                // jest informacja o komentarzu?
                //
                String commentsToItem = document.getItem(i).getCommentsToItem();
                //
                if (commentsToItem != null && commentsToItem.length() > 0) {
                    // Item comments are wrapped at 15, and each piece is fitted into 27 columns
                    // behind a prefix, "   |  * " for the first piece and "   |    " for later
                    // ones; the trailing "|       " adds 8 characters to reach 35.
                    final String[] tab = TTools.wrapWordsToStrings(commentsToItem, 15);
                    //
                    String commentsToItemHeader = "   |  * ";
                    for (int j = 0; j < tab.length; j++) {
                        commentsToItemHeader = TTools.strMinMax(commentsToItemHeader + convertPl(tab[j].replaceAll("(\\r|\\n)", "")), 27, 27, ' ');
                        placeholder = String.format("%d%35s\n", 83, commentsToItemHeader + "|       ");
                        sb.append(placeholder);
                        //
                        // formatuj
                        //
                        commentsToItemHeader = "   |    ";
                    }
                }
                //
                // drukuj tez komentarze dla pozycji gastronomicznej
                //
                if (!document.getItem(i).isFormulaItem() && comments != null) {
                    // Selected comments print for every item that is not a formula item. Each is
                    // fitted to 27 columns behind "   |  * " with CR and LF removed; unlike the
                    // comment text above, they are not wrapped.
                    for (int j = 0; j < comments.length; j++) {
                        placeholder = TTools.strMinMax("   |  * " + convertPl(comments[j].replaceAll("(\\r|\\n)", "")), 27, 27, ' ');
                        placeholder = String.format("%d%35s\n", 83, placeholder + "|       ");
                        sb.append(placeholder);
                    }
                }
            }

            placeholder = String.format("%d%35s\n", 83, TTools.strMinMax("", 35, 35, '-'));
            sb.append(placeholder);

            //
            // ogolny komentarz na temat zamowienia
            //
            if (document.getKitchenComment() != null && document.getKitchenComment().length() > 0) {

                // A changed general comment is flagged with "# " in its heading, the same marker
                // used for changed items.
                if (document.isKitchenCommentChanged()) {
                    placeholder = String.format("%d%35s\n", 83, "# Komentarz");
                    sb.append(placeholder);
                } else {
                    placeholder = String.format("%d%35s\n", 83, "Komentarz");
                    sb.append(placeholder);
                }
                //
                String[] lines = TTools.wrapWordsToStrings(convertPl(document.getKitchenComment()), 35);
                //
                for (String line : lines) {
                    //
                    // formatuj
                    //
                    placeholder = String.format("%d%35s\n", 83, line);
                    sb.append(placeholder);
                }
            }

            // 7: pusta
            sb.append(String.format("%d%35s\n", 83, ""));

            // zakoncz
            sb.append("\u001BQ");

            // wyslij
            sendAndCheck(115, sb.toString(),
                    true/*
                     * prewiewMode
                     */, false, false, false);

        } catch (Exception ex) {
            throw new EKitchenDocException("Błąd podczas wydruku zamówienia kuchennego", ex);
        }
    }

    /**
     * Prints a VAT invoice as one non-fiscal printout of 38-column lines prefixed "77". It covers
     * title and duplicate note, document data, copy or original marker, seller, optional payer,
     * buyer, item lines with optional discount lines, VAT summary, packages, amounts due and paid,
     * payment terms and method, and optional signature blocks. Printer errors are rewrapped in a
     * new EFiscalPrinterException with a fixed message.
     */
    @Override
    public void vatInvoice(final IInvoiceData vatInvoiceData, IFiscalPrinter.IFPPayment[] payments, boolean isDuplicate)
            throws EFiscalPrinterException {
        //
        String buff = new String();

        try {
            int t;

            // 0: nag³ówek
            StringBuilder sb = new StringBuilder();
            sb.append(93);
            // 1a: Naglowek glowny
            sb.append(String.format("%d%38s\n", 77, TTools.strCenter(convertPl("FAKTURA VAT"), 38, ' ')));
            // 1b: i ewentualnie duplikat faktury
            if (vatInvoiceData.isDuplicate()) {
                // The data's own duplicate flag adds a line with today's date; the isDuplicate
                // parameter separately chooses "KOPIA" or "ORYGINAŁ" further down, so one printout
                // can carry both.
                sb.append(String.format("%d%38s\n", 77, TTools.strCenter(convertPl("DUPLIKAT Z DNIA " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy")), 38, ' ')));
            }
            // 2: pusta linia
            sb.append(String.format("%d%38s\n", 77, ""));
            // 3a: Numer faktury
            sb.append(String.format("%d%38s\n", 77, convertPl("Numer dokumentu: ") + vatInvoiceData.getDocumentNumber()));
            // 3b: data wystawienia
            if (vatInvoiceData.getDocumentDate() != null) {
                sb.append(String.format("%d%38s\n", 77, convertPl("Data wystawienia: ") + vatInvoiceData.getDocumentDate().toStringFormatted("dd-MM-yyyy")));
            }
            // 3c: data sprzedazy
            if (vatInvoiceData.getDocumentDateOfSale() != null) {
                sb.append(String.format("%d%38s\n", 77, convertPl("Data dokonania dostawy")));
                sb.append(String.format("%d%38s\n", 77, convertPl("lub wykonania usługi: ") + vatInvoiceData.getDocumentDateOfSale().toStringFormatted("dd-MM-yyyy")));
            }
            // 3d: numer kasy
            sb.append(String.format("%d%38s\n", 77, convertPl("Numer kasy: ") + vatInvoiceData.getPosName()));
            // 3e: numer systemowy
            if (vatInvoiceData.getBaseReceiptDocumentNumber() != null && !vatInvoiceData.getBaseReceiptDocumentNumber().isEmpty()) {
                // Commas get a following space so wrapping can break between numbers. Pieces are
                // wrapped at 21 because the label "Numer systemowy: " is 17 characters and 17 + 21
                // = 38; later pieces are indented by 17 spaces to line up under the first.
                final String baseDocName[] = TTools.wrapWordsToStrings(vatInvoiceData.getBaseReceiptDocumentNumber().replace(",", ", "), 21);
                for (int x = 0; x < baseDocName.length; x++) {
                    if (x == 0) {
                        sb.append(String.format("%d%38s\n", 77, convertPl("Numer systemowy: ") + baseDocName[x]));
                    } else {
                        sb.append(String.format("%d%38s\n", 77, convertPl("                 ") + baseDocName[x]));
                    }
                }
            }
            sb.append(String.format("%d%38s\n", 77, ""));

            // czy to kopia?
            if (isDuplicate) {
                sb.append(String.format("%d%38s\n", 77, TTools.strCenter(convertPl("KOPIA"), 38, ' ')));
            } else {
                sb.append(String.format("%d%38s\n", 77, TTools.strCenter(convertPl("ORYGINAŁ"), 38, ' ')));
            }

            //
            sb.append(String.format("%d%38s\n", 77, ""));

            // SPRZEDAWCA
            sb.append(String.format("%d%38s\n", 77, convertPl("--------------------------------------")));
            sb.append(String.format("%d%38s\n", 77, convertPl("Sprzedawca:")));
            //
            String arr[] = TTools.wrapWordsToStrings(vatInvoiceData.getShopInfo().getName(), 38);
            for (int x = 0; x < arr.length; x++) {
                sb.append(String.format("%d%38s\n", 77, convertPl(arr[x])));
            }
            sb.append(String.format("%d%38s\n", 77, convertPl(vatInvoiceData.getShopInfo().getUlicaDomLokal())));
            sb.append(String.format("%d%38s\n", 77, convertPl(vatInvoiceData.getShopInfo().getMiastoPoczta())));
            sb.append(String.format("%d%38s\n", 77, convertPl("NIP: " + vatInvoiceData.getShopInfo().getNip())));
            // The bank account lines are skipped when the account is null or empty.
            if (vatInvoiceData.getShopInfo().getBankAccount() != null && vatInvoiceData.getShopInfo().getBankAccount().length() > 0) {
                sb.append(String.format("%d%38s\n", 77, convertPl("Numer konta bankowego:")));
                sb.append(String.format("%d%38s\n", 77, convertPl(vatInvoiceData.getShopInfo().getBankAccount())));
            }

            // jest platnik?
            if (vatInvoiceData.getTaxPayerInfo() != null) {
                // PLATNIK
                sb.append(String.format("%d%38s\n", 77, convertPl("--------------------------------------")));
                sb.append(String.format("%d%38s\n", 77, convertPl("Płatnik:")));
                String arrPl[] = TTools.wrapWordsToStrings(vatInvoiceData.getTaxPayerInfo().getName(), 38);
                for (int x = 0; x < arrPl.length; x++) {
                    sb.append(String.format("%d%38s\n", 77, convertPl(arrPl[x])));
                }
                sb.append(String.format("%d%38s\n", 77, convertPl(TTools.strMax(vatInvoiceData.getTaxPayerInfo().getStreetBuildingApartment(), 38))));
                sb.append(String.format("%d%38s\n", 77, convertPl(TTools.strMax(vatInvoiceData.getTaxPayerInfo().getMiastoPoczta(), 38))));
                sb.append(String.format("%d%38s\n", 77, convertPl("NIP: " + vatInvoiceData.getTaxPayerInfo().getNip())));
            }

            // KUPUJACY
            sb.append(String.format("%d%38s\n", 77, convertPl("--------------------------------------")));
            // With no separate payer, the buyer heading reads "Nabywca / Płatnik:"; with a payer
            // it reads "Odbiorca:".
            if (vatInvoiceData.getTaxPayerInfo() == null) {
                sb.append(String.format("%d%38s\n", 77, convertPl("Nabywca / Płatnik:")));
            } else {
                sb.append(String.format("%d%38s\n", 77, convertPl("Odbiorca:")));
            }
            String arrNab[] = TTools.wrapWordsToStrings(vatInvoiceData.getCustomerInfo().getName(), 38);
            for (int x = 0; x < arrNab.length; x++) {
                sb.append(String.format("%d%38s\n", 77, convertPl(arrNab[x])));
            }

            sb.append(String.format("%d%38s\n", 77, convertPl(vatInvoiceData.getCustomerInfo().getStreetBuildingApartment())));
            sb.append(String.format("%d%38s\n", 77, convertPl(vatInvoiceData.getCustomerInfo().getMiastoPoczta())));

            // KIEROWCA I SAMOCHOD
            if (vatInvoiceData.getCustomerInfo().getDriveName() != null && !vatInvoiceData.getCustomerInfo().getDriveName().isEmpty()) {
                sb.append(String.format("%d%38s\n", 77, convertPl("Kierowca: " + vatInvoiceData.getCustomerInfo().getDriveName())));
            }
            if (vatInvoiceData.getCustomerInfo().getRegistrationNumber() != null && !vatInvoiceData.getCustomerInfo().getRegistrationNumber().isEmpty()) {
                sb.append(String.format("%d%38s\n", 77, convertPl("Numer rejestracyjny: " + vatInvoiceData.getCustomerInfo().getRegistrationNumber())));
            }
            if (vatInvoiceData.getCustomerInfo().getMeterInfo() != null && !vatInvoiceData.getCustomerInfo().getMeterInfo().isEmpty()) {
                sb.append(String.format("%d%38s\n", 77, convertPl("Stan licznika: " + vatInvoiceData.getCustomerInfo().getMeterInfo())));
            }
            if (vatInvoiceData.getCustomerInfo().getCarType() != null && !vatInvoiceData.getCustomerInfo().getCarType().isEmpty()) {
                sb.append(String.format("%d%38s\n", 77, convertPl("Typ samochodu: " + vatInvoiceData.getCustomerInfo().getCarType())));
            }
            if (vatInvoiceData.getCustomerInfo().getComment() != null && !vatInvoiceData.getCustomerInfo().getComment().isEmpty()) {
                sb.append(String.format("%d%38s\n", 77, convertPl("Uwagi: " + vatInvoiceData.getCustomerInfo().getComment())));
            }
            sb.append(String.format("%d%38s\n", 77, convertPl("NIP: " + vatInvoiceData.getCustomerInfo().getNip())));

            //
            // Detale faktury
            //
            sb.append(String.format("%d%38s\n", 77, convertPl("--------------------------------------")));
            sb.append(String.format("%d%38s\n", 77, convertPl("Nazwa        Ilość*Cena Jedn. Brutto  ")));
            sb.append(String.format("%d%38s\n", 77, convertPl(" Wart.Netto Stawka Podatek Wart.Brutto")));
            sb.append(String.format("%d%38s\n", 77, convertPl("--------------------------------------")));
            //
            for (IInvoiceData.IInvoiceVATItem viit : vatInvoiceData.getItems()) {
                // Without a discount, or with per-line discounts turned off, the item line shows
                // the final gross price. Otherwise it shows the base gross price, and a second
                // line follows: "Rabat:" for a positive discount, or "Narzut:" for a surcharge
                // only when cfgPrintNarzut is set. The value is printed negated, so a discount of
                // 2.00 shows as -2.00 and a surcharge of -1.00 as 1.00.
                if (viit.getDiscountValue().isZero() || !cfgPrintLineDiscount) {
                    // Name fitted to 18 columns, quantity with 3 decimals padded to 7, then "*"
                    // and the price in 8; 18 + 7 + 1 + 8 = 34 columns.
                    String text = TTools.strMinMax(viit.getProductName(), 18, 18, ' ') + TTools.strPadRight(viit.getQuantity().toStringFormatted("0.000"), 7, ' ') + "*" + TTools.strMinMax(viit.getPriceBrutto().toStringFormatted("0.00"), 8, 8, ' ');
                    sb.append(String.format("%d%38s\n", 77, convertPl(text)));
                } else {
                    String text = TTools.strMinMax(viit.getProductName(), 18, 18, ' ') + TTools.strPadRight(viit.getQuantity().toStringFormatted("0.000"), 7, ' ') + "*" + TTools.strMinMax(viit.getPriceBaseBrutto().toStringFormatted("0.00"), 12, 12, ' ');
                    sb.append(String.format("%d%38s\n", 77, convertPl(text)));
                    //
                    // rabat / narzut na pozycji
                    //
                    if (viit.getDiscountValue().isPositive()) {
                        text = TTools.strMinMax("Rabat:", 24, 24, ' ') + TTools.strMinMax(viit.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' ');
                        sb.append(String.format("%d%38s\n", 77, convertPl(text)));
                    } else if (cfgPrintNarzut) {
                        text = TTools.strMinMax("Narzut:", 24, 24, ' ') + TTools.strMinMax(viit.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' ');
                        sb.append(String.format("%d%38s\n", 77, convertPl(text)));
                    }
                }
                // Second line of each item: two spaces and the net value in 9, rate padded to 3
                // plus "%", VAT amount in 8 and gross value in 15; 2 + 9 + 3 + 1 + 8 + 15 = 38.
                String text = "  " + TTools.strMinMax(viit.getAmountNetto().toStringFormatted("0.00"), 9, 9, ' ');
                text += TTools.strPadRight(viit.getVatRate(), 3, ' ') + "%";
                text += TTools.strPadRight(viit.getVatAmount().toStringFormatted("0.00"), 8, ' ');
                text += TTools.strPadRight(viit.getAmountBrutto().toStringFormatted("0.00"), 15, ' ');
                sb.append(String.format("%d%38s\n", 77, convertPl(text)));
            }
            //
            // Zestawienie stawek
            //
            sb.append(String.format("%d%38s\n", 77, convertPl("--------------------------------------")));
            sb.append(String.format("%d%38s\n", 77, convertPl("St.VAT Wart.Netto Wart.VAT Wart.Brutto")));
            sb.append(String.format("%d%38s\n", 77, convertPl("--------------------------------------")));
            //
            for (t = 0; t < vatInvoiceData.getVatInfo().length; t++) {
                ISingleVatRateInfo sv = vatInvoiceData.getVatInfo()[t];
                // The rate name gets "%" and is fitted into 3 columns, then net in 12, VAT in 11
                // and gross in 12, totalling 38; the totals row below puts three spaces in place
                // of the rate.
                String text = TTools.strMinMax(sv.getVatRate().getName() + "%", 3, 3, ' ');
                text += TTools.strPadRight(sv.getNetto().toStringFormatted("0.00"), 12, ' ');
                text += TTools.strPadRight(sv.getVat().toStringFormatted("0.00"), 11, ' ');
                text += TTools.strPadRight(sv.getBrutto().toStringFormatted("0.00"), 12, ' ');
                sb.append(String.format("%d%38s\n", 77, convertPl(text)));
            }
            String text = "   " + TTools.strPadRight(vatInvoiceData.getVatTotalNetto().toStringFormatted("0.00"), 12, ' ');
            text += TTools.strPadRight(vatInvoiceData.getVatTotalVat().toStringFormatted("0.00"), 11, ' ');
            text += TTools.strPadRight(vatInvoiceData.getVatTotalBrutto().toStringFormatted("0.00"), 12, ' ');
            sb.append(String.format("%d%38s\n", 77, convertPl(text)));
            sb.append(String.format("%d%38s\n", 77, convertPl("--------------------------------------")));

            //
            // Razem
            //
            String wartTotal = vatInvoiceData.getTotal().toStringFormatted("0.00");
            // Right-aligns the total by padding the label to 38 minus the value's length: with
            // "1234.56" (7 characters), "Razem: " is padded to 31, so the line is exactly 38.
            // Every amount and date line below uses the same scheme.
            String wartTotalStr = TTools.strMinMax("Razem: ", 38 - wartTotal.length(), 38 - wartTotal.length(), ' ') + wartTotal;
            sb.append(String.format("%d%38s\n", 77, wartTotalStr));
            //
            // zwrot opakowan
            //
            if (!vatInvoiceData.getPackagesReturnedAmount().isZero() || !vatInvoiceData.getPackagesSoldAmount().isZero()) {
                // wiersz "pusto"
                sb.append(String.format("%d%38s\n", 77, ""));
                // The packages section appears when either the returned or the sold amount is
                // nonzero.
                sb.append(String.format("%d%38s\n", 77, convertPl("        Opakowania zwrotne            ")));
                sb.append(String.format("%d%38s\n", 77, convertPl("--------------------------------------")));
                //
                if (!vatInvoiceData.getPackagesReturnedAmount().isZero()) {
                    for (IInvoiceData.IVatInvoicePackageItem vatInvoiceItem : vatInvoiceData.getPackagesReturned()) {
                        // Returned packages print with quantity and amount negated, so a stored
                        // quantity of -2 prints as 2; sold packages below print with their values
                        // as stored.
                        text = "Zwrot " + TTools.strMinMax(vatInvoiceItem.getProductName(), 12, 12, ' ');
                        text += TTools.strPadRight(vatInvoiceItem.getQuantity().negate().toStringFormatted("0"), 4, ' ') + "*";
                        text += TTools.strMinMax(vatInvoiceItem.getPrice().toStringFormatted("0.00"), 7, 7, ' ');
                        text += TTools.strPadRight(vatInvoiceItem.getAmount().negate().toStringFormatted("0.00"), 8, ' ');
                        sb.append(String.format("%d%38s\n", 77, convertPl(text)));
                    }
                }
                //
                // sprzedane
                //
                if (!vatInvoiceData.getPackagesSoldAmount().isZero()) {
                    for (IInvoiceData.IVatInvoicePackageItem vatInvoiceItem : vatInvoiceData.getPackagesSold()) {
                        text = "Sprz. " + TTools.strMinMax(vatInvoiceItem.getProductName(), 12, 12, ' ');
                        text += TTools.strPadRight(vatInvoiceItem.getQuantity().toStringFormatted("0"), 4, ' ') + "*";
                        text += TTools.strMinMax(vatInvoiceItem.getPrice().toStringFormatted("0.00"), 7, 7, ' ');
                        text += TTools.strPadRight(vatInvoiceItem.getAmount().toStringFormatted("0.00"), 8, ' ');
                        // wydrukuj wiersz tekstowy
                        sb.append(String.format("%d%38s\n", 77, convertPl(text)));
                    }
                }
                //
                // opakowania razem
                //
                String wartTotalStr2 = vatInvoiceData.getTotalPackages().toStringFormatted("0.00");
                String wartTotalStr3 = TTools.strMinMax("Razem: ", 38 - wartTotalStr2.length(), 38 - wartTotalStr2.length(), ' ') + wartTotalStr2;
                sb.append(String.format("%d%38s\n", 77, convertPl(wartTotalStr3)));
                sb.append(String.format("%d%38s\n", 77, convertPl("--------------------------------------")));
            }
            // wiersz "pusto"
            sb.append(String.format("%d%38s\n", 77, ""));
            //
            // do zaplaty
            //
            String wartToPay = vatInvoiceData.getValueToPay().toStringFormatted("0.00");
            String wartToPayStr = TTools.strMinMax("Do zapłaty: ", 38 - wartToPay.length(), 38 - wartToPay.length(), ' ') + wartToPay;
            sb.append(String.format("%d%38s\n", 77, convertPl(wartToPayStr)));
            //
            // Slownie
            //
            sb.append(String.format("%d%38s\n", 77, convertPl("Słownie:")));
            // The amount in words is limited to 38 characters with strMax, so it stays on one
            // line.
            String convertedToWords = TNumbersFactory.numberToText(vatInvoiceData.getValueToPay());
            sb.append(String.format("%d%38s\n", 77, convertPl(TTools.strMax(convertedToWords, 38))));
            // Pusta linia
            sb.append(String.format("%d%38s\n", 77, ""));

            //
            // Pole rabatu / Narzutu
            //
            if (!vatInvoiceData.getTotalDiscount().isZero()) {
                String wartDiscount = vatInvoiceData.getTotalDiscount().toStringFormatted("0.00");
                String wartDiscountStr;
                // A positive total discount prints under "Rabat:"; a zero discount was skipped by
                // the enclosing check; a negative one prints under "Narzut:" with its value as
                // stored, sign included.
                if (vatInvoiceData.getTotalDiscount().isPositive()) {
                    wartDiscountStr = TTools.strMinMax("Rabat: ", 38 - wartDiscount.length(), 38 - wartDiscount.length(), ' ') + wartDiscount;
                } else {
                    wartDiscountStr = TTools.strMinMax("Narzut: ", 38 - wartDiscount.length(), 38 - wartDiscount.length(), ' ') + wartDiscount;
                }
                sb.append(String.format("%d%38s\n", 77, wartDiscountStr));
            }
            //
            // Terminy rozliczen / platnosci
            //
            if (vatInvoiceData.getPaymentDate() != null) {
                // Payment type DAY prints "Płatne w dniu:", any other type "Płatne w terminie:",
                // each followed by the date as dd.MM.yyyy ending at column 38.
                if (vatInvoiceData.getPaymentType().equals(IInvoiceData.PAYMENT_DATE_TYPE.DAY)) {
                    String dateTermin = vatInvoiceData.getPaymentDate().toStringFormatted("dd.MM.yyyy");
                    String wartPayment = TTools.strMinMax("Płatne w dniu: ", 38 - dateTermin.length(), 38 - dateTermin.length(), ' ') + dateTermin;
                    sb.append(String.format("%d%38s\n", 77, convertPl(wartPayment)));
                } else {
                    String dateTermin = vatInvoiceData.getPaymentDate().toStringFormatted("dd.MM.yyyy");
                    String wartTermin = TTools.strMinMax("Płatne w terminie: ", 38 - dateTermin.length(), 38 - dateTermin.length(), ' ') + dateTermin;
                    sb.append(String.format("%d%38s\n", 77, convertPl(wartTermin)));
                }
            }
            //
            // Zaplacono
            //
            String wartPaid = vatInvoiceData.getValuePaid().toStringFormatted("0.00");
            String wartPaidStr = TTools.strMinMax("Zapłacono: ", 38 - wartPaid.length(), 38 - wartPaid.length(), ' ') + wartPaid;
            sb.append(String.format("%d%38s\n", 77, convertPl(wartPaidStr)));
            //
            // Forma platnosci
            //
            sb.append(String.format("%d%38s\n", 77, convertPl("Forma płatności:")));
            String p[] = TTools.wrapWordsToStrings(vatInvoiceData.getPaymentMethod(), 38);
            for (int i = 0; i < p.length; i++) {
                sb.append(String.format("%d%38s\n", 77, convertPl(p[i])));
            }
            // Pusta linia
            sb.append(String.format("%d%38s\n", 77, ""));

            //
            // Podpisy
            //
            if (cfgIsVatInvoiceSignature) {
                // Signature blocks print only when cfgIsVatInvoiceSignature is set, with the
                // cashier name centred above them.
                sb.append(String.format("%d%38s\n", 77, TTools.strCenter(vatInvoiceData.getCashierName(), 38, ' ')));
                sb.append(String.format("%d%38s\n", 77, ""));
                sb.append(String.format("%d%38s\n", 77, ""));
                sb.append(String.format("%d%38s\n", 77, convertPl("  ..................................  ")));
                sb.append(String.format("%d%38s\n", 77, convertPl("     imię, nazwisko, podpis osoby     ")));
                sb.append(String.format("%d%38s\n", 77, convertPl(" upoważnionej do wystaw. faktury VAT  ")));
                sb.append(String.format("%d%38s\n", 77, ""));
                sb.append(String.format("%d%38s\n", 77, ""));
                sb.append(String.format("%d%38s\n", 77, convertPl("  ..................................  ")));
                sb.append(String.format("%d%38s\n", 77, convertPl("     imię, nazwisko, podpis osoby     ")));
                sb.append(String.format("%d%38s\n", 77, convertPl(" upoważnionej do odbioru faktury VAT  ")));
            }

            sb.append("\u001BQ");

            //
            // wyslij
            //
            sendAndCheck(115, sb.toString(),
                    true/*
                     * prewiewMode
                     */, false, false, false);

        } catch (EFiscalPrinterException ex) {
            throw new EFiscalPrinterException("Błąd podczas wydruku faktury", ex);
        }
    }

    /**
     * Prints an order number slip: title, current time, cashier, optional table, the number
     * rendered by TTools.parseNumberToASCII with each row centred, and the number as text.
     * parseNumberToASCII receives 2 when cfgOrderNumberLimit is set and -1 otherwise. The current
     * time is read twice, for the line under the title and for the "Data:" line. Printer errors
     * become EOrderNumberException.
     */
    @Override
    public void printOrderNumber(int orderNo, String cashierName, final String tableNo) throws EOrderNumberException {
        try {
            final StringBuilder sb = new StringBuilder();

            // 0: nagłówek
            sb.append(93);

            String placeholder;

            // 1: tytul
            placeholder = String.format("%d%35s\n", 83, convertPl("NUMER ZLECENIA"));
            sb.append(placeholder);

            // 1: data
            placeholder = String.format("%d%35s\n", 83, TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"));
            sb.append(placeholder);

            // 1: pusta linia
            placeholder = String.format("%d%35s\n", 83, "");
            sb.append(placeholder);

            // 2: data
            placeholder = String.format("%d%35s\n", 83, "Data: " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"));
            sb.append(placeholder);

            // 2: kasjer
            placeholder = String.format("%d%35s\n", 83, "Kasjer: " + cashierName);
            sb.append(placeholder);

            // 2: numer stolika
            if (tableNo != null && tableNo.length() > 0) {
                placeholder = String.format("%d%35s\n", 83, "Numer stolika: " + tableNo);
                sb.append(placeholder);
            }

            //
            placeholder = String.format("%d%35s\n", 83, "");
            sb.append(placeholder);

            //
            // numer zlecenia duzymi znakami
            //
            final String[] desc = TTools.parseNumberToASCII(orderNo, cfgOrderNumberLimit ? 2 : -1);
            //
            for (int i = 0; i < desc.length; i++) {
                placeholder = String.format("%d%35s\n", 83, TTools.strCenter(desc[i], 35, ' '));
                sb.append(placeholder);
            }
            //
            placeholder = String.format("%d%35s\n", 83, "");
            sb.append(placeholder);

            //
            // a teraz wylicz ciag liczbowy z numeru
            //
            String ONumber = Integer.toString(orderNo);
            // With the limit, only the last two digits are kept, so 1234 gives "34", while one- or
            // two-digit numbers stay whole, so 7 gives "7"; without the limit the full number
            // prints.
            String RTOrderNo = (cfgOrderNumberLimit ? ONumber.substring(ONumber.length() > 2 ? ONumber.length() - 2 : 0) : ONumber);
            //
            placeholder = String.format("%d%35s\n", 83, "Numer: " + RTOrderNo);
            sb.append(placeholder);

            // zakoncz
            sb.append("\u001BQ");

            // wyslij
            sendAndCheck(115, sb.toString(),
                    true/*
                     * prewiewMode
                     */, false, false, false);

        } catch (EFiscalPrinterException ex) {
            throw new EOrderNumberException(ex.toString(), ex);
        }
    }

    /**
     * Unless cfgCashierShiftReportType is "EXTENDED", this delegates to the parent's report. The
     * extended report is built here from the shift definition as 38-column lines prefixed "77":
     * header data, document counters, cash in and out with a per-type breakdown, sales, discount
     * and invoice totals, then the default-currency block and one block per foreign currency.
     */
    @Override
    public void printCustomReport(IFiscalPrinter.IFPCustomShiftReportDef def) throws EFiscalPrinterException {
        //
        if (!cfgCashierShiftReportType.equals("EXTENDED")) {
            super.printCustomReport(def);
        } else {
            // The default locale's language picks English cash-type names for "en" and Polish
            // names for any other language.
            final String lang = Locale.getDefault().getLanguage();

            final StringBuilder sb = new StringBuilder();

            // 0: nagłówek
            sb.append(93);

            // 0: nagłówek
            sb.append(String.format("%d%38s\n", 77, TTools.strCenter(convertPl("RAPORT KASJERA"), 38, ' ')));
            sb.append(String.format("%d%38s\n", 77, ""));
            //
            // nazwa kasjera
            //
            sb.append(String.format("%d%38s\n", 77, prepareLine("Kasjer:", formatCashierName(def.getOperator()), 38)));
            //
            // data
            //
            sb.append(String.format("%d%38s\n", 77, prepareLine("Data:", TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), 38)));
            // numer kasy
            //
            sb.append(String.format("%d%38s\n", 77, prepareLine("Numer kasy:", def.getECRNumber(), 38)));
            //
            // zmiana otwarta
            //
            sb.append(String.format("%d%38s\n", 77, prepareLine("Zmianę otwarto:", def.getShiftBeginTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 38)));
            //
            // zmiana zamknieta
            //
            sb.append(String.format("%d%38s\n", 77, prepareLine("Zmianę zamknięto:", def.getShiftEndTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 38)));
            // spacja
            sb.append(String.format("%d%38s\n", 77, ""));
            // znak
            sb.append(String.format("%d%38s\n", 77, "--------------------------------------"));
            // liczniki dokumentow
            sb.append(String.format("%d%38s\n", 77, prepareLine("Ilość parg. wystawionych:", String.valueOf(def.getTotalReceiptCount()), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Ilość parg. anulowanych:", String.valueOf(def.getTotalCanceledReceiptCount()), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Ilość pozycji wystornowanych:", String.valueOf(def.getTotalStornoCount()), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Ilość sprz. sztuk na parg.:", def.getTotalReceiptItemsCount().toStringFormattedNoTrailingZeros(4), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Ilość faktur VAT wyst.:", String.valueOf(def.getTotalInvoiceVATCount()), 38)));
            sb.append(String.format("%d%38s\n", 77, "--------------------------------------"));

            //
            // wpłaty
            //
            sb.append(String.format("%d%38s\n", 77, prepareLine("Wpłaty (ilość/wartość):", def.getTotalCashIn().toStringFormatted("0.00"), 38)));
            //
            // wpłaty wg typu
            //
            for (IFiscalPrinter.IFPCashInOutByExtType cashIn : def.getCashInByExtType()) {
                String desc = lang.equalsIgnoreCase("en") ? " - " + TPcmTypWplatWyplat.getNameEN(cashIn.getExtType()) : " - " + TPcmTypWplatWyplat.getNamePL(cashIn.getExtType());
                String info = Integer.toString(cashIn.getCount()) + " / " + cashIn.getValue().toStringFormatted("0.00");
                sb.append(String.format("%d%38s\n", 77, prepareLine(desc, info, 38)));
            }
            //
            // wypłaty
            //
            sb.append(String.format("%d%38s\n", 77, prepareLine("Wypłaty (ilość/wartość):", def.getTotalCashOut().toStringFormatted("0.00"), 38)));
            //
            // wypłaty wg typu
            //
            for (IFiscalPrinter.IFPCashInOutByExtType cashOut : def.getCashOutByExtType()) {
                String desc = lang.equalsIgnoreCase("en") ? " - " + TPcmTypWplatWyplat.getNameEN(cashOut.getExtType()) : " - " + TPcmTypWplatWyplat.getNamePL(cashOut.getExtType());
                String info = Integer.toString(cashOut.getCount()) + " / " + cashOut.getValue().toStringFormatted("0.00");
                sb.append(String.format("%d%38s\n", 77, prepareLine(desc, info, 38)));
            }
            //
            sb.append(String.format("%d%38s\n", 77, prepareLine("Gotówka ze sprzedaży det.:", def.getTotalCashSale().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Wydane reszty:", def.getTotalChange().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Ilość sprz. doładowań:", String.valueOf(def.getTotalPrepaidCount()), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Wartość doładowań:", def.getTotalPrepaid().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Ilość sprz. rachunków:", String.valueOf(def.getTotalBillCount()), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Wartość rachunków:", def.getTotalBill().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Gotówka z rachunków:", def.getTotalCashInForBill().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Opakowania sprzedane:", def.getTotalDeposit().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Opakowania zwrócone:", def.getTotalDepositReturned().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Sprzedaż cał. det.:", def.getTotalSale().toStringFormatted("0.00"), 38)));
            // Sale without packages is total sale minus packages sold plus packages returned:
            // 100.00 minus 5.00 plus 2.00 gives 97.00.
            sb.append(String.format("%d%38s\n", 77, prepareLine("Sprzedaż cał.(bez opk) det.:", def.getTotalSale().subtract(def.getTotalDeposit()).add(def.getTotalDepositReturned()).toStringFormatted("0.00"), 38)));
            // Takings without returns subtract only the cash-outs linked to returns from the total
            // sale.
            sb.append(String.format("%d%38s\n", 77, prepareLine("Utarg bez zwrotów:", def.getTotalSale().subtract(def.getTotalCashOutConnectedWithReturns()).toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, ""));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Rabaty łącznie (sprz. det.):", def.getTotalDiscount().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Rabaty kwotowe (sprz. det.):", def.getTotalValueDiscount().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Rabaty procentowe (sprz. det.):", def.getTotalPercentDiscount().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Ilość paragonów z rabatami:", def.getReceiptWithDiscountCount().toString(), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine("Wartość faktur VAT:", def.getTotalInvoiceVat().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine(" - zapłacone gotówką", def.getTotalInvoiceVatCash().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine(" - zapłacone kartą", def.getTotalInvoiceVatPaymentCard().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, prepareLine(" - zapłacone przelewem", def.getTotalInvoiceVatMoneyTransfer().toStringFormatted("0.00"), 38)));
            sb.append(String.format("%d%38s\n", 77, "--------------------------------------"));
            //
            // waluta domyslna
            //
            for (IFiscalPrinter.IFPPayment payment : def.getPaymentInfo()) {
                // The payment list is walked twice, so default-currency blocks always come before
                // foreign ones, whatever the list order; each entry flagged as default gets its
                // own block.
                if (payment.isDefaultCurrency()) {
                    //
                    // nazwa waluty
                    //
                    sb.append(String.format("%d%38s\n", 77, TTools.strCenter(convertPl("Waluta domyślna"), 38, ' ')));
                    //
                    // podliczniki
                    //
                    sb.append(String.format("%d%38s\n", 77, prepareLine("Karty płatnicze:", payment.getCardInCurrency().toStringFormatted("0.00"), 38)));
                    sb.append(String.format("%d%38s\n", 77, prepareLine("Karty kredytowe:", payment.getCreditInCurrency().toStringFormatted("0.00"), 38)));
                    sb.append(String.format("%d%38s\n", 77, prepareLine("Czeki:", payment.getCheckInCurrency().toStringFormatted("0.00"), 38)));
                    sb.append(String.format("%d%38s\n", 77, prepareLine("Bony:", payment.getCouponInCurrency().toStringFormatted("0.00"), 38)));
                    sb.append(String.format("%d%38s\n", 77, prepareLine("Przelewy (paragony):", payment.getMoneyTransferInCurrency().toStringFormatted("0.00"), 38)));
                    sb.append(String.format("%d%38s\n", 77, prepareLine("Inne f. płat.:", payment.getResidualInCurrency().toStringFormatted("0.00"), 38)));
                    sb.append(String.format("%d%38s\n", 77, prepareLine("Wydane reszty gotówką:", payment.getChangeInCurrency().toStringFormatted("0.00"), 38)));
                    sb.append(String.format("%d%38s\n", 77, prepareLine("STAN KASY:", payment.getCashInCurrency().toStringFormatted("0.00"), 38)));
                }
            }
            //
            // waluty obce
            //
            for (IFiscalPrinter.IFPPayment payment : def.getPaymentInfo()) {
                if (!payment.isDefaultCurrency()) {
                    //
                    // nazwa waluty
                    //
                    sb.append(String.format("%d%38s\n", 77, TTools.strCenter(convertPl(payment.getCurrencyCode()), 38, ' ')));
                    // Foreign currencies show their rate with 4 decimals and then only change
                    // given and cash state, without the per-payment-type breakdown of the default
                    // block.
                    sb.append(String.format("%d%38s\n", 77, prepareLine("Aktualny kurs:", payment.getCurrencyRate().toStringFormatted("0.0000"), 38)));
                    //
                    // podliczniki
                    //
                    sb.append(String.format("%d%38s\n", 77, prepareLine("Wydane reszty tą walutą:", payment.getChangeInCurrency().toStringFormatted("0.00"), 38)));
                    sb.append(String.format("%d%38s\n", 77, prepareLine("STAN KASY:", payment.getCashInCurrency().toStringFormatted("0.00"), 38)));
                }
            }

            //
            // zakoncz wydruk
            //
            sb.append("\u001BQ");
            //
            // wyslij
            //
            sendAndCheck(115, sb.toString(), true, false, false, false);
        }
    }

    /**
     * Prints a card issue confirmation: title, card number and current time, then header, content
     * and footer texts, each wrapped at 35 and followed by a blank line only when wrapping
     * produced at least one line. Printer errors become EConfirmationException carrying the
     * error's text.
     */
    @Override
    public void printConfirmation(IConfirmationAddNewCardPrintData printData)
            throws EConfirmationException{
        try {
            final StringBuilder sb = new StringBuilder();

            // 0: nagłówek
            sb.append(93);

            String placeholder;
            // spacja
            sb.append(String.format("%d%35s\n", 83, ""));

            // 1: tytul
            placeholder = String.format("%d%35s\n", 83, convertPl("POTWIERDZENIE WYDANIA KARTY"));
            sb.append(placeholder);
            // numer karty
            placeholder = String.format("%d%35s\n", 83, convertPl("NR: ") + printData.getCardNumber());
            sb.append(placeholder);
            // data
            placeholder = String.format("%d%35s\n", 83, TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"));
            sb.append(placeholder);
            // spacja
            sb.append(String.format("%d%35s\n", 83, ""));

            final String header[] = TTools.wrapWordsToStrings(printData.getHeader(), 35);
            //
            if(header.length > 0) {
                //
                for(String line : header) {
                    //
                    String name = String.format("%d%35s\n", 83, convertPl(line));
                    sb.append(name);
                }
                // przerwa
                sb.append(String.format("%d%35s\n", 83, ""));
            } 
            //
            // tresc
            //
            final String content[] = TTools.wrapWordsToStrings(printData.getContent(), 35);
            //
            if(content.length > 0) {
                //
                for(String line : content) {
                    //
                    String name = String.format("%d%35s\n", 83, convertPl(line));
                    sb.append(name);
                }
                // przerwa
                sb.append(String.format("%d%35s\n", 83, ""));
            } 
            //
            // stopka
            //
            final String footer[] = TTools.wrapWordsToStrings(printData.getFooter(), 35);
            //
            if(footer.length > 0) {
                //
                for(String line : footer) {
                    //
                    final String name = String.format("%d%35s\n", 83, convertPl(line));
                    sb.append(name);
                }
                // przerwa
                sb.append(String.format("%d%35s\n", 83, ""));
            } 
            // zakoncz wydruk
            //
            sb.append("\u001BQ");
            //
            // wyswietl
            //
            sendAndCheck(115, sb.toString(),
                    true/*          prewiewMode */,
                    false, false, false);
            //
        } catch (EFiscalPrinterException ex) {
            throw new EConfirmationException(ex.toString(), ex);
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    // KONIEC
    ////////////////////////////////////////////////////////////////////////////
}
