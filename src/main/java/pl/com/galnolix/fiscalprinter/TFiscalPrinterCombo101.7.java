package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.kitchenserverdisplay.EOrderNumberException;
import pl.com.galnolix.retail.vatrate.ISingleVatRateInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Prints VAT invoices and order-number slips line by line through the printFormStart,
 * printFormLine and printFormEnd calls.
 */
class TFiscalPrinterCombo101 extends AFiscalPrinter implements IFiscalPrinter {
    
    
    /**
     * <p>Print VAT invoice</p>
     *
     * @param cInvoice invoice data
     * @param cPayments payment list
     * @param vat1 true to print a copy, false to print the original
     */
    @Override
    public void vatInvoice(IInvoiceData cInvoice, IFPPayment[] cPayments, boolean vat1) throws EFiscalPrinterException {
        String strLine = new String();

        // Invoice lines are 42 characters wide, while content and separators are laid out to 38
        // (nWidthChars - 4).
        int nWidthChars = 42;

        try {
            printFormStart(nWidthChars, 1);

            printFormLine(nWidthChars, 19, ""); 
            printFormLine(nWidthChars, 19, TTools.strCenter(convertPl("FAKTURA VAT"), nWidthChars - 4, ' '));

            if (cInvoice.isDuplicate()) {
                // The duplicate is dated with the current date at print time, not with the
                // document date.
                printFormLine(nWidthChars, 19, TTools.strCenter(convertPl("DUPLIKAT Z DNIA " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy")), nWidthChars - 4, ' '));
            }
            
            printFormLine(nWidthChars, 19, "");
            printFormLine(nWidthChars, 19, convertPl("Numer dokumentu: ") + cInvoice.getDocumentNumber());
            
            if( cInvoice.getDocumentDate() != null ) {
                printFormLine(nWidthChars, 19, convertPl("Data wystawienia: ") + cInvoice.getDocumentDate().toStringFormatted("dd-MM-yyyy"));
            }
            
            if( cInvoice.getDocumentDateOfSale() != null ) {
                printFormLine(nWidthChars, 19, convertPl("Data dokonania dostawy"));
                printFormLine(nWidthChars, 19, convertPl("lub wykonania usługi: ") + cInvoice.getDocumentDateOfSale().toStringFormatted("dd-MM-yyyy"));
            }

            printFormLine(nWidthChars, 19, convertPl("Numer kasy: ") + cInvoice.getPosName());
            
            
            if( cInvoice.getBaseReceiptDocumentNumber() != null && !cInvoice.getBaseReceiptDocumentNumber().isEmpty() ) {
                // A space after each comma lets the word wrap break between listed receipt
                // numbers. The wrap width of 21 plus the 17-character label, or the matching
                // 17-space indent, gives 38.
                String[] sLines = TTools.wrapWordsToStrings(cInvoice.getBaseReceiptDocumentNumber().replace(",", ", "), nWidthChars - 21);
        
                for(int i=0; i<sLines.length; i++ ) {
                    if( i == 0 ) {
                        printFormLine(nWidthChars, 19, convertPl("Numer systemowy: ") + sLines[i]);
                    } else {
                        printFormLine(nWidthChars, 19, convertPl("                 ") + sLines[i]);
                    }
                }
            }

            printFormLine(nWidthChars, 19, "");

            // vat1 true marks this printout as the copy; false marks it as the original.
            if (vat1) {
                printFormLine(nWidthChars, 19, TTools.strCenter(convertPl("KOPIA"), nWidthChars - 4, ' '));
            } else {
                printFormLine(nWidthChars, 19, TTools.strCenter(convertPl("ORYGINAŁ"), nWidthChars - 4, ' '));
            }

            printFormLine(nWidthChars, 19, "");
            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
            printFormLine(nWidthChars, 19, convertPl("Sprzedawca:"));

            strLine = cInvoice.getShopInfo().getName();            
            String[] sLines = TTools.wrapWordsToStrings(strLine, nWidthChars - 4);
            for(int i=0; i<sLines.length; i++ ) {
                printFormLine(nWidthChars, 19, convertPl(sLines[i]));
            }

            // Address lines are truncated to 38 characters, unlike names, which wrap onto as many
            // lines as they need.
            printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getShopInfo().getUlicaDomLokal(), nWidthChars - 4)));
            printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getShopInfo().getMiastoPoczta(), nWidthChars - 4)));
            printFormLine(nWidthChars, 19, convertPl("NIP: " + cInvoice.getShopInfo().getNip()));

            if (cInvoice.getShopInfo().getBankAccount() != null && cInvoice.getShopInfo().getBankAccount().length() > 0) {
                printFormLine(nWidthChars, 19, convertPl("Numer konta bankowego:"));
                printFormLine(nWidthChars, 19, convertPl(cInvoice.getShopInfo().getBankAccount()));
            }

            if (cInvoice.getTaxPayerInfo() != null) {
                printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
                printFormLine(nWidthChars, 19, convertPl("Płatnik:"));

                strLine = cInvoice.getTaxPayerInfo().getName();
                sLines = TTools.wrapWordsToStrings(strLine, nWidthChars - 4);
                
                for(int i=0; i<sLines.length; i++ ) {
                    printFormLine(nWidthChars, 19, convertPl(sLines[i]));
                }

                printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getTaxPayerInfo().getStreetBuildingApartment(), nWidthChars - 4)));

                printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getTaxPayerInfo().getMiastoPoczta(), nWidthChars - 4)));
                printFormLine(nWidthChars, 19, convertPl("NIP: " + cInvoice.getTaxPayerInfo().getNip()));
            }

            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));

            // When a separate tax payer was printed above, the customer is only the recipient.
            // Otherwise the customer is both buyer and payer.
            if (cInvoice.getTaxPayerInfo() == null) {
                printFormLine(nWidthChars, 19, convertPl("Nabywca / Płatnik:"));
            } else {
                printFormLine(nWidthChars, 19, convertPl("Odbiorca:"));
            }

            strLine = cInvoice.getCustomerInfo().getName();
            sLines = TTools.wrapWordsToStrings(strLine, nWidthChars - 4);
            
            for(int i=0; i<sLines.length; i++ ) {
                printFormLine(nWidthChars, 19, convertPl(sLines[i]));
            }
            
            printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getCustomerInfo().getStreetBuildingApartment(), nWidthChars - 4)));
            printFormLine(nWidthChars, 19, convertPl(TTools.strMax(cInvoice.getCustomerInfo().getZIPCode() + " " + cInvoice.getCustomerInfo().getCity(), nWidthChars - 4)));
            
            if( cInvoice.getCustomerInfo().getDriveName() != null && !cInvoice.getCustomerInfo().getDriveName().isEmpty()  ) {
                printFormLine(nWidthChars, 19, convertPl("Kierowca: " + cInvoice.getCustomerInfo().getDriveName()));
            }
            
            if( cInvoice.getCustomerInfo().getRegistrationNumber() != null && !cInvoice.getCustomerInfo().getRegistrationNumber().isEmpty()  ) {
                printFormLine(nWidthChars, 19, convertPl("Numer rejestracyjny: " + cInvoice.getCustomerInfo().getRegistrationNumber()));
            }
            
            if( cInvoice.getCustomerInfo().getMeterInfo() != null && !cInvoice.getCustomerInfo().getMeterInfo().isEmpty()  ) {
                printFormLine(nWidthChars, 19, convertPl("Stan licznika: " + cInvoice.getCustomerInfo().getMeterInfo()));
            }
            
            if( cInvoice.getCustomerInfo().getCarType() != null && !cInvoice.getCustomerInfo().getCarType().isEmpty()  ) {
                printFormLine(nWidthChars, 19, convertPl("Typ samochodu: " + cInvoice.getCustomerInfo().getCarType()));
            }
            
            if( cInvoice.getCustomerInfo().getComment() != null && !cInvoice.getCustomerInfo().getComment().isEmpty()  ) {
                // The "Uwagi: " prefix counts toward the 38-character limit, so at most 31
                // characters of the comment itself are printed.
                printFormLine(nWidthChars, 19, convertPl(TTools.strMax("Uwagi: " + cInvoice.getCustomerInfo().getComment(), nWidthChars - 4)));
            }
            
            printFormLine(nWidthChars, 19, convertPl("NIP: " + cInvoice.getCustomerInfo().getNip()));

            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
            printFormLine(nWidthChars, 19, convertPl("Nazwa        Ilość*Cena Jedn. Brutto  "));
            printFormLine(nWidthChars, 19, convertPl(" Wart.Netto Stawka Podatek Wart.Brutto"));
            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));

            for (IInvoiceData.IInvoiceVATItem cItem : cInvoice.getItems()) {
                // An item with a non-zero discount shows its base price before the discount,
                // followed by a separate discount line. With cfgPrintLineDiscount off, every item
                // takes the simpler form below.
                if (!cItem.getDiscountValue().isZero() && cfgPrintLineDiscount) {
                    // The name column is sized to nWidthChars - 16 - 4 - (nWidthChars - 38) = 42 -
                    // 16 - 4 - 4 = 18 characters. The quantity takes 7 plus "*" (26 so far), and
                    // the 12-character base price ends the line at 38.
                    strLine = TTools.strMinMax(cItem.getProductName(), nWidthChars - 16 - 4 - (nWidthChars - 38), nWidthChars - 16 - 4 - (nWidthChars - 38), ' ');
                    strLine = strLine + TTools.strPadRight(cItem.getQuantity().toStringFormatted("0.000"), 7, ' ') + "*";
                    printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strMinMax(cItem.getPriceBaseBrutto().toStringFormatted("0.00"), 12, 12, ' ')));

                    // A positive value is a discount and is printed negated. A negative value is a
                    // surcharge and is printed only when cfgPrintNarzut is set; with it off, no
                    // second line appears, but the item line above still shows the base price.
                    if (cItem.getDiscountValue().isPositive()) {
                        printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Rabat:", 26, 26, ' ') + TTools.strMinMax(cItem.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' ')));
                    } else {
                        if (cfgPrintNarzut) {
                            printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Narzut:", 26, 26, ' ') + TTools.strMinMax(cItem.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' ')));
                        }
                    }
                } else {
                    strLine = TTools.strMinMax(cItem.getProductName(), nWidthChars - 16 - 4 - (nWidthChars - 38), nWidthChars - 16 - 4 - (nWidthChars - 38), ' ');
                    strLine = strLine + TTools.strPadRight(cItem.getQuantity().toStringFormatted("0.000"), 7, ' ') + "*";

                    // Without a discount the price column is only 8 wide, so this line ends at 34
                    // characters rather than 38.
                    printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strMinMax(cItem.getPriceBrutto().toStringFormatted("0.00"), 8, 8, ' ')));
                }

                // Second item line: 2 spaces, net 9 (42 - 33), rate 3 (42 - 39), "%", VAT 8 (42 -
                // 34) and gross 15, which adds up to 38 characters.
                strLine = "  " + TTools.strMinMax(cItem.getAmountNetto().toStringFormatted("0.00"), nWidthChars - 33, nWidthChars - 33, ' ');
                strLine = strLine + TTools.strPadRight(cItem.getVatRate(), nWidthChars - 39, ' ') + "%";
                strLine = strLine + TTools.strPadRight(cItem.getVatAmount().toStringFormatted("0.00"), nWidthChars - 34, ' ');
                printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strPadRight(cItem.getAmountBrutto().toStringFormatted("0.00"), 15, ' ')));
            }

            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
            printFormLine(nWidthChars, 19, convertPl("St.VAT Wart.Netto Wart.VAT Wart.Brutto"));
            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));

            for (int i = 0; i < cInvoice.getVatInfo().length; i++) {
                ISingleVatRateInfo cRate = cInvoice.getVatInfo()[i];

                // Summary row: the rate name with "%" is cut to 3 characters, then net 12, VAT 11
                // (42 - 31) and gross 12, for 38 in total. A rate name longer than 2 characters
                // loses its tail.
                strLine = TTools.strMinMax(cRate.getVatRate().getName() + "%", nWidthChars - 39,
                        nWidthChars - 39, ' ');

                strLine = strLine + TTools.strPadRight(cRate.getNetto().toStringFormatted("0.00"), 12, ' ');
                strLine = strLine + TTools.strPadRight(cRate.getVat().toStringFormatted("0.00"), nWidthChars - 31, ' ');
                printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strPadRight(cRate.getBrutto().toStringFormatted("0.00"), 12, ' ')));
            }

            // The three leading spaces take the width of the rate column, so the totals fall under
            // the net, VAT and gross columns of the rows above.
            strLine = "   " + TTools.strPadRight(cInvoice.getVatTotalNetto().toStringFormatted("0.00"), 12, ' ');
            strLine = strLine + TTools.strPadRight(cInvoice.getVatTotalVat().toStringFormatted("0.00"), nWidthChars - 31, ' ');
            printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strPadRight(cInvoice.getVatTotalBrutto().toStringFormatted("0.00"), 12, ' ')));
            printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
            
            String sTextTmp = cInvoice.getTotal().toStringFormatted("0.00");
            // Right-aligns the amount at column 38. For "123.45" (6 characters) the label is
            // padded to 38 - 6 = 32. The later label and amount lines use the same pattern.
            printFormLine(nWidthChars, 19, TTools.strMinMax("Razem: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp);

            // The returnable packages block appears when either amount is non-zero. Each list
            // inside it is printed only when its own amount is non-zero.
            if (!cInvoice.getPackagesReturnedAmount().isZero() || 
                !cInvoice.getPackagesSoldAmount().isZero()) {
                printFormLine(nWidthChars, 19, convertPl(""));
                printFormLine(nWidthChars, 19, convertPl("        Opakowania zwrotne            "));
                printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));

                if (!cInvoice.getPackagesReturnedAmount().isZero() ) {

                    for (IInvoiceData.IVatInvoicePackageItem cItem : cInvoice.getPackagesReturned()) {
                        
                        // Returned row: "Zwrot " 6, name 12 (42 - 25 - 5), quantity 4, "*", price
                        // 7 and amount 8, for 38 in total. Quantity and amount are negated for
                        // display.
                        strLine = "Zwrot " + TTools.strMinMax(cItem.getProductName(), nWidthChars - 25 - 5, nWidthChars - 25 - 5, ' ');
                        strLine = strLine + TTools.strPadRight(cItem.getQuantity().negate().toStringFormatted("0"), 4, ' ') + "*";

                        strLine = strLine + TTools.strMinMax(cItem.getPrice().toStringFormatted("0.00"), 8-1, 8-1, ' ');
                        printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strPadRight(cItem.getAmount().negate().toStringFormatted("0.00"), 8, ' ')));
                    }
                }

                if (!cInvoice.getPackagesSoldAmount().isZero() ) {

                    for (IInvoiceData.IVatInvoicePackageItem cItem : cInvoice.getPackagesSold()) {
                        
                        // Sold row uses the same 38-character layout as returns, without negating
                        // quantity or amount.
                        strLine = "Sprz. " + TTools.strMinMax(cItem.getProductName(), nWidthChars - 25 - 5, nWidthChars - 25 - 5, ' ');
                        strLine = strLine + TTools.strPadRight(cItem.getQuantity().toStringFormatted("0"), 4, ' ') + "*";

                        strLine = strLine + TTools.strMinMax(cItem.getPrice().toStringFormatted("0.00"), 8-1, 8-1, ' ');
                        printFormLine(nWidthChars, 19, convertPl(strLine + TTools.strPadRight(cItem.getAmount().toStringFormatted("0.00"), 8, ' ')));
                    }
                }

                sTextTmp = cInvoice.getTotalPackages().toStringFormatted("0.00");
                printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Razem: ", nWidthChars - 4 - sTextTmp.length(), 
                                                            nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp));

                printFormLine(nWidthChars, 19, convertPl("--------------------------------------"));
            }

            printFormLine(nWidthChars, 19, "");

            sTextTmp = cInvoice.getValueToPay().toStringFormatted("0.00");
            printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Do zapłaty: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp));
            printFormLine(nWidthChars, 19, convertPl("Słownie:"));
            printFormLine(nWidthChars, 19, convertPl(TTools.strMax(TNumbersFactory.numberToText(cInvoice.getValueToPay()), nWidthChars - 4)));

            printFormLine(nWidthChars, 19, "");

            if (!cInvoice.getTotalDiscount().isZero() ) {
                sTextTmp = cInvoice.getTotalDiscount().toStringFormatted("0.00");
                
                printFormLine(nWidthChars, 19,
                        cInvoice.getTotalDiscount().isPositive() ? TTools.strMinMax("Rabat: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp : TTools.strMinMax("Narzut: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp);
            }

            if (cInvoice.getPaymentDate() != null) {
                // Both branches format the date the same way. Only the label differs: a fixed
                // payment day versus a payment term.
                if (cInvoice.getPaymentType().equals(IInvoiceData.PAYMENT_DATE_TYPE.DAY) ) {
                    sTextTmp = cInvoice.getPaymentDate().toStringFormatted("dd.MM.yyyy");
                    
                    printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Płatne w dniu: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp));
                } else {
                    sTextTmp = cInvoice.getPaymentDate().toStringFormatted("dd.MM.yyyy");
                    
                    printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Płatne w terminie: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp));
                }
            }

            sTextTmp = cInvoice.getValuePaid().toStringFormatted("0.00");
            
            printFormLine(nWidthChars, 19, convertPl(TTools.strMinMax("Zapłacono: ", nWidthChars - 4 - sTextTmp.length(), nWidthChars - 4 - sTextTmp.length(), ' ') + sTextTmp));
            printFormLine(nWidthChars, 19, convertPl("Forma płatności:"));

            String[] cPayment = TTools.wrapWordsToStrings(cInvoice.getPaymentMethod(), nWidthChars - 4);
            for (String cPayment1 : cPayment) {
                printFormLine(nWidthChars, 19, convertPl(cPayment1));
            }

            printFormLine(nWidthChars, 19, "");

            if (cfgIsVatInvoiceSignature) {
                printFormLine(nWidthChars, 19, convertPl(TTools.strCenter(cInvoice.getCashierName(), nWidthChars - 4, ' ')));
                printFormLine(nWidthChars, 19, convertPl(""));
                printFormLine(nWidthChars, 19, convertPl(""));
                printFormLine(nWidthChars, 19, convertPl("  ..................................  "));
                printFormLine(nWidthChars, 19, convertPl("     imię, nazwisko, podpis osoby     "));
                printFormLine(nWidthChars, 19, convertPl(" upoważnionej do wystaw. faktury VAT  "));
                printFormLine(nWidthChars, 19, convertPl(""));
                printFormLine(nWidthChars, 19, convertPl(""));
                printFormLine(nWidthChars, 19, convertPl("  ..................................  "));
                printFormLine(nWidthChars, 19, convertPl("     imię, nazwisko, podpis osoby     "));
                printFormLine(nWidthChars, 19, convertPl(" upoważnionej do odbioru faktury VAT  "));
            }

            printFormEnd(nWidthChars);

        } catch (EFiscalPrinterException ex) {
            // A printer failure is rethrown with an invoice-printing message, keeping the original
            // exception as the cause.
            throw new EFiscalPrinterException("Błąd podczas wydruku faktury", ex);
        }
    }
    
    /**
     * <p>Print order number</p>
     * @param orderNumber order number
     * @param userName operator name
     * @param tableNumber table number, empty if no table specified
     * @throws EOrderNumberException when fail to print
     */
    @Override
    public void printOrderNumber(int orderNumber, String userName, String tableNumber) throws EOrderNumberException {
        
        String[] sNumber;
        // The order slip is 26 characters wide; the literal header line below is exactly that
        // width.
        int nWidthChars = 26;

        try {
            printFormStart(3, 0);

            try {
                printFormLine(3, 0, "", "");
                
                printFormLine(3, 0, "", convertPl("      NUMER ZLECENIA      "));                    
                printFormLine(3, 0, "", "");
        
                printFormLine(3, 0, "", "Data:    " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"));
                // "Kasjer:" plus 18 characters gives 25, within the 26-character slip.
                printFormLine(3, 0, "", "Kasjer:" + TTools.strPadRight(userName, 12+6, ' '));

                if (tableNumber != null && tableNumber.length() > 0) {
                    // "Numer stolika:" (14) plus 12 fills the full 26 characters. The line is
                    // skipped when the table number is null or empty.
                    printFormLine(3, 0, "", "Numer stolika:" + TTools.strPadRight(tableNumber, 8+4, ' '));
                }
                printFormLine(3, 0, "", "");
                
                // The cfgOrderNumberLimit flag passes 2 here and also trims the "Numer:" line
                // below to two digits.
                sNumber = TTools.parseNumberToASCII(orderNumber, cfgOrderNumberLimit ? 2 : -1);
                for (int i = 0; i < sNumber.length; i++) {
                    printFormLine(3, 0, "", TTools.strCenter(sNumber[i], nWidthChars, ' '));
                }
                printFormLine(3, 0, "", "");
                
                String orderStr = Integer.toString(orderNumber);
                // with the limit on, only the last two digits are printed
                if (cfgOrderNumberLimit) {
                    // Keeps the last two digits: 1234 prints as "34", while 7 stays "7".
                    orderStr = orderStr.substring(orderStr.length() > 2 ? orderStr.length() - 2 : 0);
                }
                printFormLine(3, 0, "", "Numer: " + TTools.strPadRight(orderStr, nWidthChars - 9, ' '));

                printFormLine(3, 0, "", "");
            
            } finally {
                // Runs in finally so the form is closed even when a line fails. A failure here is
                // caught below and wrapped as well.
                printFormEnd(3);
            }
        } catch (EFiscalPrinterException ex) {
            throw new EOrderNumberException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), ex);
        }
    }
}
