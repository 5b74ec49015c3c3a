/*
 * Drives a fiscal receipt printer over a serial port by building escape-prefixed text commands and
 * passing them to inherited send helpers. Sale lines reach localPrintRecItem through printRecItem,
 * which picks one of four item layouts, advances lineNo and accumulates the inherited total and
 * totalDiscount. endFiscalReceipt later reads those fields and the package lists to build the
 * closing command, then sends packages, payments, customer id, that command and the footer lines
 * in that order. The non-fiscal printouts, from coupons and kitchen orders to invoices and the
 * extended shift report, each run printExStart(200, 1), a series of printExLine calls and
 * printExStop(200). sendAndCheck(String) adds a status enquiry with retries on top of sendOnly.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.Locale;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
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
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.retail.vatrate.ISingleVatRateInfo;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Declares no fields of its own apart from the ADD_LINE enum. Every counter and setting it reads
 * or changes, such as lineNo, total, totalDiscount, the package lists, openedReceiptId and the
 * cfg* options, is inherited, so this class and its base share one receipt state. The methods
 * below override the base layouts for item lines, receipt closing, footers, the status handshake
 * and the non-fiscal printouts.
 */
class TFiscalPrinterNovitusDelio403 extends TFiscalPrinterNovitusDelio300SP01 implements IFiscalPrinter {

    /**
     * Konstruktor
     *
     * @param cfgSection
     * @param cfgPrinter
     * @param locEventJournal
     * @param locPort
     * @throws EFiscalPrinterException
     */
    TFiscalPrinterNovitusDelio403(ISIngleSectionConfigParams cfgSection, ISIngleSectionConfigParams cfgPrinter,
            IEventJournal locEventJournal, ISerialPort locPort) throws EFiscalPrinterException {
        // Only forwards the configuration sections, event journal and serial port to the base
        // constructor; any EFiscalPrinterException raised there propagates unchanged, and no
        // further setup happens here.
        super(cfgSection, cfgPrinter, locEventJournal, locPort);
    }

    @Override
    public void printRecItem(IFPTransactionId id, String description, String itemCode, IFPVatRate vatRate, INumber quantity,
            INumber unitPrice, IFPDiscount discount, String[] additionalDescription, String invoiceAmountLabel, boolean isAlreadyReversed) throws EFiscalPrinterException {

        // A simulated transaction prints nothing and changes no counters. The cast means a
        // non-null id must be a TTransactionId, otherwise a ClassCastException is thrown; a null
        // id passes this test and is judged later by throwBadReceiptId inside localPrintRecItem.
        if ((id != null) && ((TFiscalPrinterThermal102.TTransactionId) id).simulateMode) {
            return;
        }

        //wydruk wartosci przeslanej przez paragon
        this.debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.###_Wartosci_przeslane_przez_paragon_") + quantity + Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.szt._x_") + unitPrice + "zl. = " + quantity.multiply(unitPrice), 1);

        // The debug line above logs the raw values, while the printer receives quantity rounded to
        // three decimals and unit price to two, so a price of 2.999 is sent as 3.00. voided is
        // false on this path, so the item gets the next line number and is added to the running
        // totals.
        localPrintRecItem(id, description, itemCode, vatRate, quantity.round(3), unitPrice.round(2), discount, false, additionalDescription, invoiceAmountLabel);
    }

    /**
     * Shared worker for sale lines and, with voided true, for reversed lines. It picks the
     * optional extra description, derives unit price, value and line discount, chooses one of four
     * command layouts, sends it and then updates total and totalDiscount. A voided line goes out
     * with line number 0 and subtracts from the totals instead of adding.
     */
    protected void localPrintRecItem(IFPTransactionId id, String description, String itemCode, IFPVatRate vatRate, INumber quantity,
            INumber unitPrice, IFPDiscount discount, boolean voided, String[] additionalDescription, String invoiceAmountLabel) throws EFiscalPrinterException {
        String command;
        // itemPrice starts as the undiscounted unit price and is replaced only when the discount
        // is folded into the price, that is when cfgPrintLineDiscount is off and a non-zero
        // discount exists.
        INumber itemPrice = unitPrice;
        // localAdditionalDescription is filled only by TEXT or CODE and, when non-empty, switches
        // the command to the ^l layout that carries it as its own line;
        // localAdditionalDescription2 is filled only by DESC1 to DESC5 and is appended after the
        // $l layout together with a flag.
        String localAdditionalDescription = "";
        String localAdditionalDescription2 = "";

        // wybor drugiej linii opcjonalnego opisu
        try {
            // cfgAdditionalLine is matched against ADD_LINE after upper-casing, so "desc2" selects
            // DESC2. A null setting, an unknown name, a missing additionalDescription array or one
            // with too few entries all raise an exception that the catch below swallows, leaving
            // both extra descriptions empty.
            ADD_LINE addLine2 = ADD_LINE.valueOf(cfgAdditionalLine.toUpperCase());
            switch (addLine2) {
                case DESC1:
                    // DESC1 to DESC5 take entries 0 to 4 of additionalDescription and end them
                    // with a carriage return, the line separator used throughout these commands.
                    localAdditionalDescription2 = additionalDescription[0] + "\r";
                    break;
                case DESC2:
                    localAdditionalDescription2 = additionalDescription[1] + "\r";
                    break;
                case DESC3:
                    localAdditionalDescription2 = additionalDescription[2] + "\r";
                    break;
                case DESC4:
                    localAdditionalDescription2 = additionalDescription[3] + "\r";
                    break;
                case DESC5:
                    localAdditionalDescription2 = additionalDescription[4] + "\r";
                    break;
                case TEXT:
                    // TEXT places the label followed by a space and CODE prefixes it with '#';
                    // either one makes localAdditionalDescription non-empty and so selects the ^l
                    // layouts below.
                    localAdditionalDescription = invoiceAmountLabel + " ";
                    break;
                case CODE:
                    localAdditionalDescription = "#" + invoiceAmountLabel;
                    break;
                default:
                    //nie dodawaj 2. linii
                    break;
            }
        } catch (Throwable t) {
            //nie dodawaj 2. linii (nie udalo sie wybrac enuma)
        }

        // If throwBadReceiptId throws, nothing has been sent yet and lineNo, total and
        // totalDiscount stay unchanged.
        throwBadReceiptId(id);

        //przygotuj nazwe towaru
        String descriptionWithVat = formatItemName(description, vatRate, 1, 40, ' ');

        // descriptionWithVat, built just above by the inherited formatItemName from the name and
        // VAT rate with the arguments 1, 40 and a space, is the item text in all four layouts.
        // value and userDiscount are computed differently depending on cfgPrintLineDiscount.
        INumber value;
        INumber userDiscount;
        // With line discounts printed separately, value is the gross amount quantity × unit price
        // rounded to cents, and userDiscount is that gross minus the discounted value from
        // calculateItemValue. Example: 3 × 10.00 = 30.00; if calculateItemValue returns 27.00, the
        // printer gets price 10.00, value 30.00 and a separate discount, and userDiscount is 3.00.
        if (cfgPrintLineDiscount) {
            value = quantity.multiply(unitPrice).round(2);
            userDiscount = quantity.multiply(unitPrice).round(2).subtract(calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod()));
        } else {

            // Here the discount is folded into the price: value is the discounted amount from
            // calculateItemValue, and when the discount has a type and a non-zero value the unit
            // price becomes value ÷ quantity to two decimals.
            value = calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod());
            if (discount.getType() != IFiscalPrinter.FPDiscountType.NONE && !discount.getValue().isZero()) {
                // cena jednostkowa po rabacie
                itemPrice = value.divideStd(quantity, 2);
            }
            // userDiscount compares the gross against the rounded new price, not against value.
            // Example: 3 × 10.00 with value 27.00 gives itemPrice 9.00 and 30.00 − 27.00 = 3.00; 3
            // × 5.00 with value 10.00 gives itemPrice 3.33 and 15.00 − 9.99 = 5.01.
            userDiscount = quantity.multiply(unitPrice).round(2).subtract(quantity.multiply(itemPrice).round(2));
        }

        //wyslij komende drukowania
        if (cfgPrintLineDiscount && (discount.getType() != IFiscalPrinter.FPDiscountType.NONE) && !discount.getValue().isZero() && !userDiscount.isZero()) {
            //pozycja z rabatem
            int discountFlag;
            // The discounted layout is used only when line discounts are printed separately, the
            // discount has a type and a non-zero value, and userDiscount is non-zero; otherwise
            // the plain layout is sent even for a discounted item. Flags here: positive RATE 2,
            // other RATE 4, positive VALUE 1, other VALUE 3, whereas the closing command in
            // endFiscalReceipt numbers the same cases 1, 2, 3 and 4.
            switch (discount.getType()) {
                case RATE:
                    discountFlag = discount.getValue().signum() > 0 ? 2 : 4;
                    break;
                case VALUE:
                    discountFlag = discount.getValue().signum() > 0 ? 1 : 3;
                    break;
                case NONE:
                default:
                    discountFlag = 0;
            }

            //walidacja nazwy rabatu
            String discountName = TTools.strMax(discount.getName(), 40);

            // With a TEXT or CODE line the ^l layout is used: three numeric parameters, then name,
            // extra text and quantity on separate lines, followed by VAT letter, price, value,
            // absolute discount and discount name joined by '/'. The discount name is cut to 40
            // characters just above, and the third parameter is 16 only when that name is
            // non-empty.
            if (!localAdditionalDescription.isEmpty()) {
                command = String.format("\u001BP%d;%d;%d^l%s\r%s\r%s\r%c/%s/%s/%s/%s\r",
                        (voided ? 0 : lineNo), //1
                        discountFlag, //2
                        (discountName.isEmpty() ? 0 : 16), //3
                        descriptionWithVat, //4
                        localAdditionalDescription, //5
                        quantity.toStringFormattedNoTrailingZeros(3), //6
                        vatLetter(vatRate), //7
                        itemPrice.toStringFormatted("0.00"), //8
                        value.toStringFormatted("0.00"), //9
                        (discount.getValue().signum() < 0 ? discount.getValue().negate() : discount.getValue()).toStringFormatted("0.00"), //10
                        convertPl(discountName) //11
                );
            } else {

                // Without a TEXT or CODE line the $l layout adds a fourth numeric parameter that
                // is 1 when a DESC line was chosen, and that line, passed through convertPl,
                // trails the command after the discount fields. Because the chosen DESC text
                // always ends with '\r', even an empty description sets this flag to 1.
                command = String.format("\u001BP%d;%d;%d;%d$l%s\r%s\r%c/%s/%s/%s/%s\r%s",
                        (voided ? 0 : lineNo), //1
                        discountFlag, //2
                        (discountName.isEmpty() ? 0 : 16), //3
                        localAdditionalDescription2.length() > 0 ? 1 : 0, //4
                        descriptionWithVat, //5
                        quantity.toStringFormattedNoTrailingZeros(3), //6
                        vatLetter(vatRate), //7
                        itemPrice.toStringFormatted("0.00"), //8
                        value.toStringFormatted("0.00"), //9
                        (discount.getValue().signum() < 0 ? discount.getValue().negate() : discount.getValue()).toStringFormatted("0.00"), //10
                        convertPl(discountName), // 11
                        convertPl(localAdditionalDescription2) // 12
                );
            }

        } else {
            //bez rabatu
            if (!localAdditionalDescription.isEmpty()) {

                // Plain layout with a TEXT or CODE line: both discount parameters are fixed at 0,
                // and the discount value still fills the last '/'-separated field.
                command = String.format("\u001BP%d;%d;%d^l%s\r%s\r%s\r%c/%s/%s/%s\r",
                        (voided ? 0 : lineNo), //1
                        0,
                        0,
                        descriptionWithVat, //2
                        localAdditionalDescription, //3
                        quantity.toStringFormattedNoTrailingZeros(3), //4
                        vatLetter(vatRate), //5
                        itemPrice.toStringFormatted("0.00"), //6
                        value.toStringFormatted("0.00"), //7
                        discount.getValue().toStringFormatted("0.00"), //8
                        ""
                );
            } else {
                // Plain layout without TEXT or CODE: the $l form with discount parameters 0, no
                // discount value or name, and the optional DESC line appended last.
                command = String.format("\u001BP%d;%d;%d;%d$l%s\r%s\r%c/%s/%s/%s",
                        (voided ? 0 : lineNo), //1
                        0, //2
                        0, //3
                        localAdditionalDescription2.length() > 0 ? 1 : 0, //4
                        descriptionWithVat, //5
                        quantity.toStringFormattedNoTrailingZeros(3), //6
                        vatLetter(vatRate), //7
                        itemPrice.toStringFormatted("0.00"), //8
                        value.toStringFormatted("0.00"), //9
                        convertPl(localAdditionalDescription2) //10
                );
            }
        }

        // lineNo advances for every line, including voided ones sent with number 0, and it
        // advances before the send, so a line whose send throws still uses up its number.
        lineNo++;
        //wyslij przygotowana komende
        sendAndCheck(calculateChecksum(command), 4000);

        // The totals change only after the send returned; an exception there leaves total and
        // totalDiscount untouched. total always takes the discounted value from
        // calculateItemValue, even when the printer got the undiscounted value plus a discount,
        // and totalDiscount collects userDiscount for the footer line printed by
        // sendAdditionalLines.
        if (voided) {
            total = total.subtract(calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod()));
            totalDiscount = totalDiscount.subtract(userDiscount);
        } else {
            total = total.add(calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod()));
            totalDiscount = totalDiscount.add(userDiscount);
        }

    }

    /**
     * Zamyka paragon: wysyla kaucje, platnosci, identyfikator klienta,
     * zakonczenie transakcji i linie dodatkowe pod paragonem.
     */
    @Override
    public void endFiscalReceipt(IFPTransactionId id, INumber givenTotal, IFPDiscount discount, IFPPayment[] payment, IFPTransactionExtInfo[] infos) throws EFiscalPrinterException {

        //calculate all payment methods:
        String payMethods = "";
        // payMethods, pmtDescriptions and pmtameaunts are three parallel lists built in step: a
        // method code followed by ';', a description ending in '\r' and an amount ending in '/',
        // one entry per payment part.
        String pmtameaunts = "";
        String pmtDescriptions = "";
        // change stays 0 unless a default-currency payment has a non-zero cash amount; it then
        // takes that whole cash amount, which goes into the closing command and to sendPayments
        // but into none of the three lists.
        INumber change = TNumbersFactory.createNumber(0);
        INumber manualReceiptValue;

        // Simulated receipts return before any check or send, so the totals and the open receipt
        // stay as they were.
        if ((id != null) && ((TFiscalPrinterThermal102.TTransactionId) id).simulateMode) {
            return;
        }

        // A bad id stops the method here, before the debug output, the discount check and any
        // send.
        throwBadReceiptId(id);

        //wydruk total z klasy glownej
        debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.###_TOTAL_przyslany_z_paragonu_") + givenTotal, 0);
        //wydruk wartosci obliczonej przez sterownik
        debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.###_TOTAL_obliczony_przez_sterownik_") + total, 0);

        if (!packagesReturned.isEmpty()) {
            //wydruk wartosci obliczonej przez sterownik 
            debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.###_OPAK_ZWR._obliczone_przez_sterownik_") + packagesReturned.sum(), 0);
        }

        if (!packagesSold.isEmpty()) {
            //wydruk wartosci obliczonej przez sterownik 
            debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.###_OPAK_SPRZ._obliczone_przez_sterownik_") + packagesSold.sum(), 0);
        }

        //rabat na calym paragonie
        int discountFlag;
        // Receipt-level discount flag: positive RATE 1, other RATE 2, positive VALUE 3, other
        // VALUE 4, so a zero RATE value also yields 2. A NONE type with a non-zero value is
        // rejected with OPERATION_NOT_POSSIBLE before any package, payment or closing data is
        // sent; NONE with zero yields 0.
        switch (discount.getType()) {
            case RATE:
                discountFlag = discount.getValue().signum() > 0 ? 1 : 2;
                break;
            case VALUE:
                discountFlag = discount.getValue().signum() > 0 ? 3 : 4;
                break;
            case NONE:
                if (discount.getValue().isZero()) {
                    discountFlag = 0;
                } else {
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.Niezdefiniowany_rodzaj_rabatu"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
                }
                break;
            default:
                discountFlag = 0;
        }

        //platnosci w walucie domyslnej - uwzgledniana jest tylko pierwsza taka platnosc
        for (IFPPayment payMethod : payment) {

            // Only the first default-currency payment record is read: the break at the end of the
            // loop body leaves after it, and foreign-currency records are skipped until the next
            // loop.
            if (!payMethod.isDefaultCurrency()) {
                continue;
            }

            // Cash is carried only as change; it adds no entry to the three payment lists.
            if (!payMethod.getCash().isZero()) {
                // gotowka
                change = payMethod.getCash();

            }

            // Each card description adds method code 1, its name lower-cased, stripped of a
            // leading "karta ", converted and cut to 16 characters, and its amount. Example:
            // "Karta Debetowa" paid 50.00 adds "1;", "debetowa\r" and "50.00/". Lower-casing first
            // means a capitalised prefix is stripped too.
            if (!payMethod.getCard().isZero()) {
                // karty platnicze
                pmtameaunts = "";
                payMethods = "";
                for (IFPExtPaymentDescription extPaymentDescription : payMethod.getCardDescription()) {

                    payMethods += 1 + ";";
                    String cardName = extPaymentDescription.getName().toLowerCase();
                    if (cardName.startsWith("karta ")) {
                        cardName = cardName.replaceFirst("karta ", "");
                    }
                    pmtDescriptions += String.format("%s\r", TTools.strMax(convertPl(cardName), 16));
                    pmtameaunts += extPaymentDescription.getValue().toStringFormatted("0.00") + "/";
                }
            } else {
                pmtameaunts = "";
            }

            // Check, coupon, transfer, other and credit parts follow in this fixed order whatever
            // the customer paid first. Codes: check 2 with its number, coupon 3 once per coupon
            // description, transfer 4 with a localized label, other 4 with an empty description,
            // credit 5 with the card code; descriptions are cut to 16 characters.
            if (!payMethod.getCheck().isZero()) {
                // czek
                payMethods += 2 + ";";
                pmtDescriptions += TTools.strMax(convertPl(payMethod.getCheckNumber()), 16) + "\r";
                pmtameaunts += payMethod.getCheck().toStringFormatted("0.00") + "/";
            }
            if (!payMethod.getCoupon().isZero()) {
                // bony
                for (IFPExtPaymentDescription extPaymentDescription : payMethod.getCouponDescription()) {
                    payMethods += 3 + ";";

                    String couponName = extPaymentDescription.getName().toLowerCase();
                    // Coupon names lose a leading "bon " after lower-casing, the same way card
                    // names lose "karta ".
                    if (couponName.startsWith("bon ")) {
                        couponName = couponName.replaceFirst("bon ", "");
                    }
                    pmtDescriptions += String.format("%s\r", TTools.strMax(convertPl(couponName), 16));
                    pmtameaunts += extPaymentDescription.getValue().toStringFormatted("0.00") + "/";
                }
            }

            if (!payMethod.getMoneyTransfer().isZero()) {
                /* Przelew. */
                payMethods += 4 + ";";
                pmtDescriptions += Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.przelew") + "\r";
                pmtameaunts += payMethod.getMoneyTransfer().toStringFormatted("0.00") + "/";
            }
            if (!payMethod.getResidual().isZero()) {
                /* pozostale formy platnosci */
                payMethods += 4 + ";";
                pmtDescriptions += "\r";
                pmtameaunts += payMethod.getResidual().toStringFormatted("0.00") + "/";
            }
            if (!payMethod.getCredit().isZero()) {
                // karta kredytowa
                payMethods += 5 + ";";
                pmtDescriptions += TTools.strMax(convertPl(payMethod.getCreditCardCode()), 16) + "\r";
                pmtameaunts += payMethod.getCredit().toStringFormatted("0.00") + "/";
            }
            break;
        }

        // platnosci w innych walutach
        for (IFPPayment payMethod : payment) {
            // Each foreign-currency record with a non-zero foreign total adds one entry with code
            // 4. Its description packs the foreign amount, currency code, an 'x' and the rate into
            // at most 16 characters, while its amount field takes getTotal() rather than the
            // foreign amount; records with a zero foreign total are skipped.
            if (payMethod.isDefaultCurrency()) {
                continue;
            }
            if (payMethod.getTotalInCurrency().isZero()) {
                continue;
            }

            payMethods += "4" + ";";
            pmtDescriptions += TTools.strMax(String.format("%s%sx%s",
                    payMethod.getTotalInCurrency().toStringFormatted("#.##"), //kwota
                    payMethod.getCurrencyCode(),
                    payMethod.getCurrencyRate().toStringFormatted("#.####") //kurs
            ), 16) + "\r";
            pmtameaunts += payMethod.getTotal().toStringFormatted("0.00") + "/";
        }

        INumber receiptTotal = TNumbersFactory.createNumber(total);
        // manualReceiptValue adds sold package deposits to the sales total and subtracts returned
        // ones: 100.00 + 1.50 − 3.00 = 98.50. A result such as 2.00 − 5.00 = −3.00 sets the second
        // numeric parameter of the closing command to 1 and sends 3.00, its absolute value.
        manualReceiptValue = receiptTotal.add(packagesSold.sum()).subtract(packagesReturned.sum());
        
        String bottomLeft;
        // The bottom-left field comes from openedReceiptId, the receipt opened earlier, not from
        // the id argument, so a null openedReceiptId throws here. With cfgPrintBarcodeSystemNo the
        // system number is turned into a '#'-prefixed barcode together with ecrNumber; otherwise
        // it is printed as it is.
        if (this.cfgPrintBarcodeSystemNo) {
            bottomLeft = "#" + createBarCode(((TFiscalPrinterThermal102.TTransactionId) openedReceiptId).systemNo, this.ecrNumber, null, null);
        } else {
            bottomLeft = ((TFiscalPrinterThermal102.TTransactionId) openedReceiptId).systemNo;
        }

        //komenda zakonczenia transakcji
        String command = String.format("\u001BP%d;3;0;%d;%d;%d;%d;%d;0;0;1;%d$y%s\r%s\r%s\r%s%s%s%s%s/%s/%s/%s/%s/%s%s",
                0,
                (manualReceiptValue.signum() == -1) ? 1 : 0,
                discountFlag,
                (packagesSold.count() > 0) ? 1 : 0,
                (packagesReturned.count() > 0) ? 1 : 0,
                1,
                0,
                TTools.strMax(ecrNumber, 8),
                TTools.strMax(convertPl(formatCashierName(operator)), 17),
                bottomLeft,
                "",
                packagesSold.count() > 0 ? "\r\r" : "",
                packagesReturned.count() > 0 ? "\r\r" : "",
                "",
                receiptTotal.toStringFormatted("0.00"),
                manualReceiptValue.abs().toStringFormatted("0.00"),
                discount.getValue().abs().toStringFormatted("0.00"),
                change.toStringFormatted("0.00"), //reszta
                "0.00",
                ((packagesSold.count() > 0) ? packagesSold.sum().toStringFormatted("0.00") + "/" : ""),
                ((packagesReturned.count() > 0) ? packagesReturned.sum().toStringFormatted("0.00") + "/" : "")
        );

        // The closing command built above carries seven numeric parameters (fixed values plus the
        // negative-value, discount and two package flags), the ECR number cut to 8 characters, the
        // cashier cut to 17, the bottom-left text, a '\r\r' pair per non-empty package list, then
        // total, absolute adjusted value, absolute discount, change, a fixed 0.00 and the package
        // sums, separated by '/'. It goes out only after packages, payments and customer id.
        sendPackages();
        sendPayments(payMethods, pmtDescriptions, pmtameaunts, change);

        //wyslij identyfikator klienta (NIP, REGON lub PESEL)
        sendCustomerID(infos);
        //wysylam zakonczenie paragonu
        sendEndTransaction(command);

        // linie dodatkowe pod paragonem
        sendAdditionalLines(infos);

        // airTicketInfo is inherited receipt state; when present it is printed after the footer
        // lines and before resetReceipt runs.
        if (airTicketInfo != null) {
            sendAirTicketInfo(airTicketInfo);
        }

        //reset zmiennych
        this.resetReceipt();
        this.debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.###_Zakonczono_poprawnie"), 0);
        // resetReceipt and clearing openedReceiptId run only if nothing above threw, so after a
        // failure the receipt still counts as open and total, totalDiscount and the package lists
        // keep their values.
        this.openedReceiptId = null;
    }

    // wysyla linie kaucji pobranych i zwroconych (cena * ilosc)
    protected void sendPackages() {

        //1.zakupione
        for (int i = 0; i < packagesSold.count(); i++) {
            // Each sold package becomes its own line carrying price × amount rounded to cents, for
            // example 0.50 × 3 = 1.50 sent as the amount 1.50 followed by '/'; returned packages
            // below use the same layout with parameter 8 instead of 4.
            String packageCmd = String.format("\u001BP4$z%s/",
                    packagesSold.get(i).getPrice().multiply(packagesSold.get(i).getAmount()).round(2).toStringFormatted("0.00"));
            try {
                // sendOnly is the plain send that sendAndCheck follows with its own status
                // handshake, so no printer status is checked here; a failure is only logged as a
                // warning, and the remaining package lines and the receipt closing continue.
                this.sendOnly(calculateChecksum(packageCmd));
            } catch (EFiscalPrinterException e) {
                this.locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.Blad_podczas_drukowania_lini_kaucji_pobranych_pod_paragonem"), e);
            }
        }

        //2.zwrocone
        for (int i = 0; i < packagesReturned.count(); i++) {
            String packageCmd = String.format("\u001BP8$z%s/",
                    packagesReturned.get(i).getPrice().multiply(packagesReturned.get(i).getAmount()).round(2).toStringFormatted("0.00"));
            try {
                this.sendOnly(calculateChecksum(packageCmd));
            } catch (EFiscalPrinterException e) {
                this.locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.Blad_podczas_drukowania_lini_kaucji_zwroconych_pod_paragonem"), e);
            }
        }
    }

    // wydruk linii dodatkowych pod paragonem
    @Override
    protected void sendAdditionalLines(IFPTransactionExtInfo[] infos) {

        // Footer records go out in a fixed order: payment line, per-info records, total discount,
        // configured centred lines, marketing text and a closing record. Each step has its own
        // catch that only logs EFiscalPrinterException as a warning, so a printer error in one
        // step neither skips the later ones nor fails the receipt.
        try {
            // linia platnosci
            String command = "\u001BP12$z";
            this.sendOnly(calculateChecksum(command));
        } catch (EFiscalPrinterException e) {
            this.locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.Blad_podczas_drukowania_linii_platnosci"), e);
        }
        // Only four info types produce a record here: LS_POINTS as 1, LS_POINTS_TOTAL as 2,
        // CUSTOMER_CARD as 6 and CUSTOMER_OTHERID as 35; every other type maps to -1 and is
        // skipped. The text is cut to 25 characters and sent without convertPl.
        for (IFPTransactionExtInfo extInfo : infos) {
            String msg = extInfo.getInfo();
            int recordNo;
            switch (extInfo.getType()) {
                case LS_POINTS:
                    recordNo = 1;
                    break;
                case LS_POINTS_TOTAL:
                    recordNo = 2;
                    break;
                case CUSTOMER_OTHERID:
                    recordNo = 35; //id klienta
                    break;
                case CUSTOMER_CARD:
                    recordNo = 6; //karta klienta
                    break;
                default:
                    recordNo = -1; //nie drukuj
            }
            if (recordNo >= 0) {
                try {
                    String command = String.format("\u001BP20;%d$z%s\r", recordNo, TTools.strMax(msg, 25));
                    this.sendOnly(calculateChecksum(command));
                } catch (EFiscalPrinterException e) {
                    this.locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
                }
            }
        }
        // suma rabatow
        if (!this.totalDiscount.isZero()) {
            // The sum of line discounts collected by localPrintRecItem goes out as record 29 only
            // when non-zero: two lines with 3.00 and 1.50 give 4.50, and voiding the first of them
            // afterwards leaves 1.50.
            try {
                String command = String.format("\u001BP20;%d$z%s\r", 29, this.totalDiscount.toStringFormatted("0.00"));
                this.sendOnly(calculateChecksum(command));
            } catch (EFiscalPrinterException e) {
                this.locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
            }
        }
        // Up to three configured footer lines are centred to 42 columns and counted in zeroLine;
        // empty ones are skipped, so with only the first and third set the command declares 2
        // lines and carries just those two, each ending in '\r'. Nothing is sent when all three
        // are empty.
        try {
            int zeroLine;
            String bigSumLine_str = "";
            if (cfgDodLinia[0].length() != 0) {
                bigSumLine_str += String.format("%s\r", TTools.strCenter(cfgDodLinia[0], 42, ' '));
                zeroLine = 1;
            } else {
                zeroLine = 0;
            }

            if (cfgDodLinia[1].length() != 0) {
                bigSumLine_str += String.format("%s\r", TTools.strCenter(cfgDodLinia[1], 42, ' '));
                zeroLine++;
            }

            if (cfgDodLinia[2].length() != 0) {
                bigSumLine_str += String.format("%s\r", TTools.strCenter(cfgDodLinia[2], 42, ' '));
                zeroLine++;
            }

            if (zeroLine > 0) {
                String command = String.format("\u001BP24;%d$z%s", zeroLine, convertPl(bigSumLine_str));
                this.sendOnly(calculateChecksum(command));
            }

        } catch (EFiscalPrinterException e) {
            this.locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
        }

        // iteruj teksty marketingowe
        for (IFPTransactionExtInfo extInfo : infos) {
            // Marketing texts are word-wrapped to 19 characters when bold and to 38 otherwise;
            // each wrapped line goes through printExLine with the text's bold, inverse and centre
            // flags, and a failed line is logged while the next one is still printed.
            if (extInfo.getType() == IFPTransactionExtInfo.FPTransactionExtInfoType.MARKETING_TEXT) {
                String[] wrappedLines = extInfo.isInfoBold() ? TTools.wrapWordsToStrings(extInfo.getInfo(), 19) : TTools.wrapWordsToStrings(extInfo.getInfo(), 38);
                for (String line : wrappedLines) {
                    try {
                        printExLine(200, 0, convertPl(line), extInfo.isInfoBold(), extInfo.isInfoInwers(), 0,
                                extInfo.isInfoCenter(), 0);
                    } catch (EFiscalPrinterException e) {
                        this.locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
                    }
                }
            }
        }
        // The closing record is the only footer step sent through sendAndCheckOnlyOnce instead of
        // sendOnly, yet its failure is still only logged.
        try {
            String command = String.format("\u001BP28;0$z");
            this.sendAndCheckOnlyOnce(calculateChecksum(command));
        } catch (EFiscalPrinterException e) {
            this.locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
        }

    }

    /**
     * Wysyla ID klienta (NIP, REGON lub PESEL)
     */
    protected void sendCustomerID(IFPTransactionExtInfo[] infos) throws EFiscalPrinterException {

        // customerNo, flag and recordNo keep their null and -1 values until a NIP_NUMBER,
        // CUSTOMER_REGON or CUSTOMER_PESEL entry is found, which sets record 1, 2 or 3 and flag
        // 100.
        String customerNo = null;
        int flag = -1;
        int recordNo = -1;

        //w tablicy ext infos powinien byc NIP lub REGON lub PESEL zeby wyslic do drukarki
        for (IFPTransactionExtInfo extInfo : infos) {
            switch (extInfo.getType()) {
                case NIP_NUMBER:
                    customerNo = extInfo.getInfo();
                    recordNo = 1;
                    flag = 100;
                    break;
                case CUSTOMER_REGON:
                    customerNo = extInfo.getInfo();
                    recordNo = 2;
                    flag = 100;
                    break;
                case CUSTOMER_PESEL:
                    customerNo = extInfo.getInfo();
                    recordNo = 3;
                    flag = 100;
                    break;
                default:
                    break;
            }
            // The loop stops at the first matching entry, so when infos holds both a NIP and a
            // PESEL only the one listed first is sent.
            if (flag != -1)
                break;
        }
        // Nothing is sent when no identifier was found. Every matching case sets flag 100, so the
        // value is cut to 13 characters. A send error here is not caught: it propagates out of
        // endFiscalReceipt before the closing command is sent.
        if (recordNo != -1) {
            customerNo = flag == 100 ? TTools.strMax(customerNo, 13) : TTools.strMax(customerNo, 25);
            String command = String.format("\u001BP%d;%d$z%s\r", flag, recordNo, customerNo);
            this.sendOnly(calculateChecksum(command));
        }
    }

    /**
     * Prints a discount coupon as a non-fiscal printout with title, amount, cash desk, validity,
     * wrapped description and barcode; any printer error is rethrown as ECouponsException with the
     * third argument false.
     */
    @Override
    public void printCoupon(ICouponsPmtCoupon coupon, String cashDeskNo) throws ECouponsException {
        try {
            printExStart(200, 1);

            printExLine(200, 0, Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.BON_RABATOWY"), true, false, 0, true, 0);
            printExEmptyLine(200);
            if (coupon.getCouponAmountType() == ICouponsPmtCoupon.CouponAmountType.procent) {
                // Percentage coupons show the amount with " %"; amount coupons append the coupon's
                // currency code, or " PLN" when that code is null or empty. Both amount lines pass
                // 7 as the last printExLine argument, while the title passes 0.
                printExLine(200, 0, coupon.getAmount().toStringFormatted("0.00") + " %", true, false, 0, true, 7);
            } else {          
                printExLine(200, 0, coupon.getAmount().toStringFormatted("0.00") + (((coupon.getCurrencyCode() == null) || (coupon.getCurrencyCode().length() <= 0)) ? " PLN" : " " + coupon.getCurrencyCode()), true, false, 0, true, 7);
            }
            printExEmptyLine(200);
            printExLine(200, 0, Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.KASA_") + cashDeskNo);

            // The validity text starts with the localized label; "od" plus the start date is added
            // only when validFrom is set and "do" plus the end date only when validTo is set, so a
            // coupon with neither prints just the label.
            String vStr = convertPl(Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.WAZNY_"));
            if (coupon.getValidFrom() != null) {
                vStr = vStr + Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.od_") + coupon.getValidFrom().toStringFormatted("dd-MM-yyyy") + " ";
            }
            printExLine(200, 0, coupon.getValidTo() != null ? vStr + Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.do_") + coupon.getValidTo().toStringFormatted("dd-MM-yyyy") : vStr);
            printExEmptyLine(200);
            if ((coupon.getDescription() != null) && (coupon.getDescription().length() > 0)) {
                // The description is converted and wrapped at 40 characters; a null or empty
                // description prints nothing.
                String[] descTab = TTools.wrapWordsToStrings(convertPl(coupon.getDescription()), 40);
                for (String descLine : descTab) {
                    printExLine(200, 0, descLine);
                }
            }
            // The barcode line is the only printExLine call in this method that uses head number
            // 254 instead of 200.
            printExLine(254, 0, coupon.getBarcode());

            printExStop(200);

        } catch (EFiscalPrinterException e) {
            throw new ECouponsException(Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.Blad_podczas_wydruku_bonu"), e, false);
        }
    }

    /**
     * Builds one text-line command: head number, font, bold, inverse, line spacing, centring and
     * flag as ';'-separated numbers with booleans as 1 or 0, then "$w", the text after convertPl
     * and a carriage return. It is sent with sendOnly, so only an exception from the send itself
     * reports a failure, not a printer status.
     */
    protected void printExLine(int headNo, int fontNo, String textLine, boolean boldFlag, boolean inwersFlag, int lineSpacing, boolean centeredFlag, int flag) throws EFiscalPrinterException {

        String command = String.format("\u001BP%d;%d;%d;%d;%d;%d;%d$w%s\r", headNo, fontNo, boldFlag ? 1 : 0, inwersFlag ? 1 : 0, lineSpacing, centeredFlag ? 1 : 0, flag, convertPl(textLine));
        this.sendOnly(calculateChecksum(command));
    }

    /**
     * Sends a command and confirms it with an enquiry handshake, making at most two full attempts;
     * each attempt resends the command, calls checkDLE and then asks for the status up to twice.
     */
    @Override
    protected void sendAndCheck(String command) throws EFiscalPrinterException {

        boolean isResponseClear;
        byte recByte = (byte) 0;
        int errCode = 0;
        boolean isInnerAttempt;

        // Only a status byte with bit 0x04 set ends the method normally; every other path either
        // throws inside the loop or falls through to the exceptions after it.
        for (int attempt = 0; attempt < 2; ++attempt) {
            sendOnly(command);
            checkDLE();
            for (int i = 0; i < 2; i++) {

                // wyslij zapytanie
                try {
                    debugIt("PC:", "<ENQ>", 0);
                    // 0x05 is written as the enquiry byte logged as <ENQ>; incoming bytes equal to
                    // 0x11 are read past, and the first other byte is taken as the status.
                    this.port.put((byte) 0x05, true);

                    while (true) {
                        recByte = this.port.get();
                        if (recByte != (byte) 0x11) {
                            break;
                        }
                    }
                    // brak odpowiedzi drukarki
                    if (this.port.bytesReceived() == 0) {
                        // When bytesReceived() is 0 the printer is treated as silent: checkDLE
                        // decides whether to enquire again within this attempt through continue,
                        // or to leave the inner loop and resend the command in the next attempt.
                        this.debugIt("DF:", Messages.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
                        isInnerAttempt = checkDLE();
                        if (isInnerAttempt) {
                            continue;
                        }
                        break;
                    }

                } catch (ESerialPortException e) {
                    // A serial port error ends the whole call at once with IO_ERROR, without using
                    // any remaining attempts.
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
                }
                // sprawdz statusy
                isResponseClear = (recByte & 0x04) != 0;
                // Bit 0x04 of the status byte decides success: a status of binary 100 returns at
                // once, while binary 0 leads to reading the printer's error number.
                debugIt("DF:", String.format("%s (CMD=%b)", Integer.toString(recByte, 2), isResponseClear), 0);

                if (isResponseClear) {
                    return;                 // sukces
                }
                // Error numbers 0x00, 0x02 and 0x04 leave the inner loop and start the next full
                // attempt; any other number first sends the cancel command, ignoring whether that
                // send fails, and then throws TRANSACTION_ERROR with that number. Example: error 2
                // on both attempts ends in the TRANSACTION_ERROR below with code 2.
                errCode = readErrorNo();
                if ((errCode != 0x02) && (errCode != 0x04) && (errCode != 0x00)) {
                    // anuluj paragon (mozna utracic informacje o faktycznym stanie)
                    try {
                        sendOnly(calculateChecksum("\u001BP0$e"));
                    } catch (EFiscalPrinterException e) {
                        // nic nie rob
                    }
                    throw new EFiscalPrinterException(
                            Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errCode));
                }
                break;
            }
        } // for

        // operacja nie udana, poinformuj o bledzie
        if (errCode != 0) {
            // After both attempts, a non-zero last error number is reported as TRANSACTION_ERROR;
            // when it is 0, which includes the case where the printer never answered, IO_ERROR is
            // thrown instead.
            throw new EFiscalPrinterException(
                    Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errCode));
        }

        throw new EFiscalPrinterException(
                Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
                getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
    }

    /**
     * Wydruk zamowienia kuchennego
     *
     * @param kitchenDisplay
     * @throws EKitchenDocException
     */
    @Override
    public void printKitchenDoc(IDocDisplay kitchenDisplay) throws EKitchenDocException {

        // Prints a kitchen order: header, cash desk, document and time lines, order and table,
        // state notes, an item table 40 columns wide and the kitchen comment. Any printer error is
        // rethrown as EKitchenDocException.
        try {
            //początek wydruku
            printExStart(200, 1);
            //opis wydruku
            printExLine(200, 0, "ZAMÓWIENIE KUCHENNE", true, false, 0, true, 0);
            printExEmptyLine(200);
            //nr ecr
            boolean kuchnia = false;
            // A pos printer id of -1 marks the kitchen view: the cash desk field shows "Kuchnia"
            // and the order line shows "Wszystkie zamówienia" instead of an order number.
            if (kitchenDisplay.getPosPrinterId() == -1) {
                kuchnia = true;
            }
            // Labels and padded values keep these rows at 40 columns: "Kasa: " is 6 plus 34,
            // "Dokument: " 10 plus 30 and "Czas: " 6 plus 34.
            printExLine(200, 0, "Kasa: " + TTools.strPadRight((kuchnia ? "Kuchnia" : "" + kitchenDisplay.getPosPrinterId()), 34, ' '), false, false, 0, false, 0);
            //nazwa dokumentu
            printExLine(200, 0, "Dokument: " + TTools.strPadRight(kitchenDisplay.getDocName(), 30, ' '), false, false, 0, false, 0);
            //czas wydruku
            printExLine(200, 0, "Czas: " + TTools.strPadRight(kitchenDisplay.getTime().toStringFormatted("HH:mm:ss"), 34, ' '), false, false, 0, false, 0);
            printExEmptyLine(200);
            //nr zlecenia
            printExLine(200, 0, (kuchnia ? "Wszystkie zamówienia" : "Zlecenie nr " + kitchenDisplay.getOrderNo()), false, false, 1, true, 0);
            //stolik
            printExLine(200, 0, (kitchenDisplay.getGastroTableNo() != null && kitchenDisplay.getGastroTableNo().length() > 0 ? "Stolik nr " + kitchenDisplay.getGastroTableNo() : ""), true, false, 1, true, 0);
            //nazwa kelnera
            printExLine(200, 0, (kitchenDisplay.getUserName() != null && kitchenDisplay.getUserName().length() > 0 ? kitchenDisplay.getUserName() : ""), false, false, 0, true, 0);
            //zmiana stanu
            boolean isDeleted = false;
            // A deleted document prints "Anulowano" and also marks every item quantity "anul."
            // below; the change note appears only for changed documents that are not deleted, and
            // the connection-break note is independent of both.
            if (kitchenDisplay.isDeleted()) {
                printExLine(200, 0, "Anulowano", false, false, 1, true, 0);
                isDeleted = true;
            }
            if (kitchenDisplay.isChanged() && !kitchenDisplay.isDeleted()) {
                printExLine(200, 0, "Następiły zmiany", false, false, 1, true, 0);
            }
            if (kitchenDisplay.isError()) {
                printExLine(200, 0, "Przerwa w łączności", false, false, 1, true, 0);
            }
            printExEmptyLine(200);
            printExLine(200, 0, TTools.strMinMax("", 40, 40, '-'));

            printExLine(200, 0, "LP | PRODUKT                  | " + convertPl("ILOŚĆ") + "  ");
            printExLine(200, 0, TTools.strMinMax("", 40, 40, '-'));

            //sortuj pozycje
            kitchenDisplay.sortItems();
            // sortItems has already run, and the loop reads items by index, so the printed order
            // is the sorted one.
            String navigationBand;
            for (int i = 0; i < kitchenDisplay.getItemCount(); i++) {
                // An item counts as executed when its UUID is non-null and equals the UUID of any
                // entry in getItemsDone(); a null UUID never matches.
                boolean executed = false;

                for (int j = 0; j < kitchenDisplay.getItemsDone().length; j++) {
                    if (kitchenDisplay.getItem(i).getUUID() != null && kitchenDisplay.getItem(i).getUUID().equals(kitchenDisplay.getItemsDone()[j].getUUID())) {
                        executed = true;
                    }
                }
                //tablica opisow 
                String[] gastroComments = kitchenDisplay.getItem(i).getSelectedGastroComments();
                // 999 - pozycja bez numeru kolejnosci
                navigationBand = kitchenDisplay.getItem(i).getItemOrder() == 999 ? "" : Integer.toString(kitchenDisplay.getItem(i).getItemOrder());
                // The first column shows the item order, left blank for 999. The name is then
                // converted, prefixed with "## " when the item changed and is not yet executed,
                // and with "-" for set or formula items, giving for example "-## Zupa".
                String desc = kitchenDisplay.getItem(i).getName();
                desc = convertPl(desc);
                if (kitchenDisplay.getItem(i).isChanged() && !executed) {
                    desc = "## " + desc;
                }

                if (kitchenDisplay.getItem(i).isGastroSetItem()) {
                    desc = "-" + desc;
                } else if (kitchenDisplay.getItem(i).isFormulaItem()) {
                    desc = "-" + desc;
                }

                String quantity = "";
                String cnt = "";
                // Quantity text: a storno item of type "Normal" or any item of a deleted document
                // shows "anul.", an executed item "wyk.", item id -6 shows nothing, and otherwise
                // the quantity with three decimals. A null quantity also leaves the column blank.
                if (kitchenDisplay.getItem(i).getQuantity() != null) {

                    if ((kitchenDisplay.getItem(i).isItemStorno() && "Normal".equals(kitchenDisplay.getItem(i).getStornoType())) || isDeleted) {
                        quantity = "anul.";
                    } else if (executed) {
                        quantity = "wyk.";
                    } else {
                        if (kitchenDisplay.getItem(i).getItemId() == -6) {
                            quantity = "";
                            cnt = "";
                        } else {
                            INumber kitchenQty = kitchenDisplay.getItem(i).getQuantity();

                            // On a changed document the quantity gets a sign column, "+" when
                            // positive and "-" otherwise, and a negative amount is printed as its
                            // absolute value, so −2 prints as "-" followed by 2.000.
                            if (kitchenDisplay.isChanged()) {
                                cnt = kitchenQty.isPositive() ? "+" : "-";
                                if (kitchenQty.isNegative()) {
                                    kitchenQty = kitchenQty.negate();
                                }
                            }
                            quantity = kitchenQty.toStringFormatted("0.000");

                        }
                    }
                }
                //skroc nazwe do 30 znakow
                desc = desc.trim();
                // Names longer than 30 characters are cut to 27 plus "...", shorter ones padded to
                // exactly 30. The row is a 3-column order field, '|', the name, '|', the optional
                // sign and the quantity in the remaining width: 40 − 35 = 5 columns, or 4 after a
                // sign.
                String name = (desc.length() > 30 ? desc.substring(0, 27).concat("...") : TTools.strMinMax(desc, 30, 30, ' '));
                String line = "" + TTools.strMinMax(navigationBand, 3, 3, ' ');
                line += "|";
                line += name;
                line += "|";
                line += cnt;
                line += TTools.strPadRight(quantity, 40 - line.length(), ' ');
                printExLine(200, 0, line);

                // komentarz do produktu
                String productComments = kitchenDisplay.getItem(i).getCommentsToItem();
                // Item comments are wrapped at 22 characters with line breaks removed, and each
                // line is padded or cut to 30 columns plus "|        "; only the first line gets
                // the "  * " marker, later ones are indented.
                if (productComments != null && productComments.length() > 0) {
                    String commentPrefix = "   |  * ";
                    String[] commentLinesTab = TTools.wrapWordsToStrings(productComments, 22);
                    for (int x = 0; x < commentLinesTab.length; x++) {
                        printExLine(200, 0, TTools.strMinMax(commentPrefix + convertPl(commentLinesTab[x].replaceAll("(\\r|\\n)", "")), 30, 30, ' ') + "|        ");
                        commentPrefix = "   |" + "    ";
                    }
                }

                //opis
                if (!kitchenDisplay.getItem(i).isFormulaItem() && gastroComments != null) {
                    // Selected gastro comments print one per line with the marker, except for
                    // formula items, which print none of them.
                    for (int k = 0; k < gastroComments.length; k++) {
                        String prefix = "   |  * ";
                        printExLine(200, 0, TTools.strMinMax(prefix + convertPl(gastroComments[k].replaceAll("(\\r|\\n)", "")), 30, 30, ' ') + "|        ");
                    }
                }
            }
            printExLine(200, 0, TTools.strMinMax("", 40, 40, '-'));
            // The order-level comment is printed after the closing rule only when non-empty,
            // headed "## Komentarz" when it changed and wrapped at 40 characters.
            if (kitchenDisplay.getKitchenComment() != null && kitchenDisplay.getKitchenComment().length() > 0) {
                //zmieniony komentarz (wiadomosc w nagłówku)
                if (kitchenDisplay.isKitchenCommentChanged()) {
                    printExLine(200, 0, "## Komentarz", false, false, 0, true, 0);
                } else {
                    printExLine(200, 0, "Komentarz", false, false, 0, true, 0);
                }
                String[] commentsTab = TTools.wrapWordsToStrings(convertPl(kitchenDisplay.getKitchenComment()), 40);
                for (String comment : commentsTab) {
                    printExLine(200, 0, comment);
                }
            }
            printExEmptyLine(200);

            printExStop(200);

        } catch (EFiscalPrinterException e) {
            throw new EKitchenDocException("Błąd podczas wydruku zamówienia kuchennego", e);
        }
    }

    /**
     * Wydruk faktury VAT
     */
    @Override
    public void vatInvoice(IInvoiceData invoiceData, IFPPayment[] payments, boolean isDuplicate) throws EFiscalPrinterException {

        final String separator = convertPl("----------------------------------------");
        String companyInfo;
        String bodyRow;
        String billRow;

        companyInfo = new String();

        // Prints the VAT invoice as a non-fiscal printout in fixed 40-column rows; every
        // EFiscalPrinterException is wrapped in a new one with an invoice-specific message.
        try {

            this.printExStart(200, 1);

            printExLine(200, 0, convertPl("FAKTURA VAT"), true, false, 0, true, 0);
            // invoiceData.isDuplicate() adds a duplicate heading stamped with today's date, while
            // the isDuplicate parameter separately chooses between "KOPIA" and "ORYGINAŁ" further
            // down.
            if (invoiceData.isDuplicate()) {
                printExLine(200, 0, convertPl("DUPLIKAT Z DNIA " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy")), true, false, 0, true, 0);
            }
            printExEmptyLine(200);
            printExLine(200, 0, convertPl("Numer dokumentu: ") + invoiceData.getDocumentNumber(), false, false, 0, false, 0);
            if (invoiceData.getDocumentDate() != null) {
                printExLine(200, 0, convertPl("Data wystawienia: ") + invoiceData.getDocumentDate().toStringFormatted("dd-MM-yyyy"), false, false, 0, false, 0);
            }
            if (invoiceData.getDocumentDateOfSale() != null) {
                printExLine(200, 0, convertPl("Data dokonania dostawy"), false, false, 0, false, 0);
                printExLine(200, 0, convertPl("lub wykonania usługi: ") + invoiceData.getDocumentDateOfSale().toStringFormatted("dd-MM-yyyy"), false, false, 0, false, 0);
            }
            printExLine(200, 0, convertPl("Numer kasy: ") + invoiceData.getPosName(), false, false, 0, false, 0);
            // Base receipt numbers get a space after each comma so the wrap at 23 characters can
            // break between them; continuation lines are indented by 17 spaces, the width of
            // "Numer systemowy: ", so the numbers line up.
            if ((invoiceData.getBaseReceiptDocumentNumber() != null) && (!invoiceData.getBaseReceiptDocumentNumber().isEmpty())) {
                String gidParagonu = invoiceData.getBaseReceiptDocumentNumber().replace(",", ", ");
                String[] baseDocNoTab = TTools.wrapWordsToStrings(gidParagonu, 23);
                for (int i = 0; i < baseDocNoTab.length; i++) {
                    if (i == 0) {
                        printExLine(200, 0, convertPl("Numer systemowy: ") + baseDocNoTab[i], false, false, 0, false, 0);
                    } else {
                        printExLine(200, 0, convertPl("                 ") + baseDocNoTab[i], false, false, 0, false, 0);
                    }
                }
            }

            if (isDuplicate) {
                printExLine(200, 0, convertPl("KOPIA"), true, false, 0, true, 0);
            } else {
                printExLine(200, 0, convertPl("ORYGINAŁ"), true, false, 0, true, 0);
            }
            printExLine(200, 0, convertPl("----------------------------------------"), false, false, 0, false, 0);

            printExLine(200, 0, convertPl("Sprzedawca:"), false, false, 0, false, 0);
            String[] nameTab = TTools.wrapWordsToStrings(invoiceData.getShopInfo().getName(), 40);
            for (int i = 0; i < nameTab.length; i++) {
                printExLine(200, 0, convertPl(nameTab[i]), false, false, 0, true, 0);
            }
            printExLine(200, 0, convertPl(invoiceData.getShopInfo().getUlicaDomLokal()), false, false, 0, true, 0);
            printExLine(200, 0, convertPl(invoiceData.getShopInfo().getMiastoPoczta()), false, false, 0, true, 0);
            printExLine(200, 0, convertPl("NIP: " + invoiceData.getShopInfo().getNip()), false, false, 0, true, 0);

            if ((invoiceData.getShopInfo().getBankAccount() != null) && (invoiceData.getShopInfo().getBankAccount().length() > 0)) {
                printExLine(200, 0, convertPl("Numer konta bankowego:"), false, false, 0, true, 0);
                printExLine(200, 0, convertPl(invoiceData.getShopInfo().getBankAccount()), false, false, 0, true, 0);
            }

            // The tax payer block appears only when getTaxPayerInfo() is non-null, and its
            // presence also changes the customer heading from "Nabywca / Płatnik:" to "Odbiorca:".
            if (invoiceData.getTaxPayerInfo() != null) {
                printExLine(200, 0, convertPl("----------------------------------------"), false, false, 0, false, 0);
                printExLine(200, 0, convertPl("Płatnik:"), false, false, 0, false, 0);
                // wyswietlana nazwa
                nameTab = TTools.wrapWordsToStrings(invoiceData.getTaxPayerInfo().getName(), 40);
                for (int i = 0; i < nameTab.length; i++) {
                    printExLine(200, 0, convertPl(nameTab[i]), false, false, 0, true, 0);
                }
                printExLine(200, 0, convertPl(TTools.strMax(invoiceData.getTaxPayerInfo().getStreetBuildingApartment(), 40)), false, false, 0, true, 0);
                printExLine(200, 0, convertPl(TTools.strMax(invoiceData.getTaxPayerInfo().getMiastoPoczta(), 40)), false, false, 0, true, 0);
                printExLine(200, 0, convertPl("NIP: " + invoiceData.getTaxPayerInfo().getNip()), false, false, 0, true, 0);
            }

            printExLine(200, 0, convertPl("----------------------------------------"), false, false, 0, false, 0);
            if (invoiceData.getTaxPayerInfo() == null) {
                printExLine(200, 0, convertPl("Nabywca / Płatnik:"), false, false, 0, false, 0);
            } else {
                printExLine(200, 0, convertPl("Odbiorca:"), false, false, 0, false, 0);
            }
            nameTab = TTools.wrapWordsToStrings(invoiceData.getCustomerInfo().getName(), 40);
            for (int i = 0; i < nameTab.length; i++) {
                printExLine(200, 0, convertPl(nameTab[i]), false, false, 0, true, 0);
            }
            printExLine(200, 0, convertPl(invoiceData.getCustomerInfo().getStreetBuildingApartment()), false, false, 0, true, 0);
            printExLine(200, 0, convertPl(invoiceData.getCustomerInfo().getMiastoPoczta()), false, false, 0, true, 0);

            // kierowca
            if ((invoiceData.getCustomerInfo().getDriveName() != null) && (!invoiceData.getCustomerInfo().getDriveName().isEmpty())) {
                printExLine(200, 0, convertPl("Kierowca: " + invoiceData.getCustomerInfo().getDriveName()), false, false, 0, true, 0);
            }
            // rejestracja
            if ((invoiceData.getCustomerInfo().getRegistrationNumber() != null) && (!invoiceData.getCustomerInfo().getRegistrationNumber().isEmpty())) {
                printExLine(200, 0, convertPl("Numer rejestracyjny: " + invoiceData.getCustomerInfo().getRegistrationNumber()), false, false, 0, true, 0);
            }
            // licznik
            if ((invoiceData.getCustomerInfo().getMeterInfo() != null) && (!invoiceData.getCustomerInfo().getMeterInfo().isEmpty())) {
                printExLine(200, 0, convertPl("Stan licznika: " + invoiceData.getCustomerInfo().getMeterInfo()), false, false, 0, true, 0);
            }
            // samochod
            if ((invoiceData.getCustomerInfo().getCarType() != null) && (!invoiceData.getCustomerInfo().getCarType().isEmpty())) {
                printExLine(200, 0, convertPl("Typ samochodu: " + invoiceData.getCustomerInfo().getCarType()), false, false, 0, true, 0);
            }
            // komentarz
            if ((invoiceData.getCustomerInfo().getComment() != null) && (!invoiceData.getCustomerInfo().getComment().isEmpty())) {
                printExLine(200, 0, convertPl("Uwagi: " + invoiceData.getCustomerInfo().getComment()), false, false, 0, true, 0);
            }
            printExLine(200, 0, convertPl("NIP: " + invoiceData.getCustomerInfo().getNip()), false, false, 0, true, 0);

            // naglowek pozycji
            printExLine(200, 0, separator, false, false, 0, false, 0);
            bodyRow = "Nazwa          Ilość*Cena Jedn. Brutto  ";
            bodyRow = convertPl(bodyRow);
            printExLine(200, 0, bodyRow, false, false, 0, false, 0);
            bodyRow = "  Wart.Netto Stawka Podatek  Wart.Brutto";
            bodyRow = convertPl(bodyRow);
            printExLine(200, 0, bodyRow, false, false, 0, false, 0);
            printExLine(200, 0, separator, false, false, 0, false, 0);
            // wyswietlanie pozycji na fakturze

            for (IInvoiceData.IInvoiceVATItem item : invoiceData.getItems()) {

                // rabaty na fakturze
                if (!item.getDiscountValue().isZero() && cfgPrintLineDiscount) {

                    // pierwsza linia z nazwa i cena
                    bodyRow = TTools.strMinMax(item.getProductName(), 20, 20, ' ');
                    // ilosc * cena
                    bodyRow += TTools.strPadRight(item.getQuantity().toStringFormatted("0.000"), 7, ' ');
                    bodyRow += "*";
                    bodyRow += TTools.strMinMax(item.getPriceBaseBrutto().toStringFormatted("0.00"), 12, 12, ' ');
                    bodyRow = convertPl(bodyRow);
                    // With a non-zero line discount and cfgPrintLineDiscount the first row shows
                    // the base gross price in 12 columns (20 + 7 + 1 + 12 = 40). A second row then
                    // shows the discount negated: "Rabat:" for a positive discount, "Narzut:" for
                    // a negative one only when cfgPrintNarzut is set, otherwise no second row.
                    printExLine(200, 0, bodyRow, false, false, 0, false, 0);
                    // rabat w drugiej linii
                    if (item.getDiscountValue().isPositive()) {
                        bodyRow = convertPl(TTools.strMinMax("Rabat:", 24, 24, ' ') + TTools.strMinMax(item.getDiscountValue().negate().toStringFormatted("0.00"), 16, 16, ' '));
                        printExLine(200, 0, bodyRow, false, false, 0, false, 0);
                    } //narzut - wg konfiguracji
                    else if (cfgPrintNarzut) {
                        bodyRow = convertPl(TTools.strMinMax("Narzut:", 24, 24, ' ') + TTools.strMinMax(item.getDiscountValue().negate().toStringFormatted("0.00"), 16, 16, ' '));
                        printExLine(200, 0, bodyRow, false, false, 0, false, 0);
                    }

                } else {
                    // Otherwise the row shows the final gross price in 8 columns, 36 in total,
                    // with no discount row.
                    bodyRow = TTools.strMinMax(item.getProductName(), 20, 20, ' ');
                    bodyRow += TTools.strPadRight(item.getQuantity().toStringFormatted("0.000"), 7, ' ');
                    bodyRow += "*";
                    bodyRow += TTools.strMinMax(item.getPriceBrutto().toStringFormatted("0.00"), 8, 8, ' ');
                    bodyRow = convertPl(bodyRow);
                    printExLine(200, 0, bodyRow, false, false, 0, false, 0);
                }

                // 2. linia
                // cena netto
                bodyRow = "  ";
                // Second row of every item: two spaces, net amount in 10 columns, VAT rate in 4
                // plus '%', VAT amount in 8 and gross in 15, adding up to 40.
                bodyRow += TTools.strMinMax(item.getAmountNetto().toStringFormatted("0.00"), 10, 10, ' ');
                bodyRow += TTools.strPadRight(item.getVatRate(), 4, ' ');
                bodyRow += "%";
                bodyRow += TTools.strPadRight(item.getVatAmount().toStringFormatted("0.00"), 8, ' ');
                bodyRow += TTools.strPadRight(item.getAmountBrutto().toStringFormatted("0.00"), 15, ' ');
                bodyRow = convertPl(bodyRow);
                printExLine(200, 0, bodyRow, false, false, 0, false, 0);
            }
            printExLine(200, 0, separator, false, false, 0, false, 0);

            // wyswietlanie tabeli sum na fakturze
            billRow = "St.VAT  Wart.Netto Wart.VAT  Wart.Brutto";
            billRow = convertPl(billRow);
            printExLine(200, 0, billRow, false, false, 0, false, 0);
            printExLine(200, 0, separator, false, false, 0, false, 0);

            // wyswietlanie tabeli sum gdzie jest stawka vat, na fakturze
            for (int i = 0; i < invoiceData.getVatInfo().length; i++) {
                ISingleVatRateInfo sri = invoiceData.getVatInfo()[i];
                // Each VAT summary row is the rate name with '%' in 4 columns and net, VAT and
                // gross in 12 each, 40 in all; the totals row below puts four spaces in place of
                // the rate.
                billRow = TTools.strMinMax(sri.getVatRate().getName() + "%", 4, 4, ' ');
                billRow += TTools.strPadRight(sri.getNetto().toStringFormatted("0.00"), 12, ' ');
                billRow += TTools.strPadRight(sri.getVat().toStringFormatted("0.00"), 12, ' ');
                billRow += TTools.strPadRight(sri.getBrutto().toStringFormatted("0.00"), 12, ' ');
                billRow = convertPl(billRow);
                printExLine(200, 0, billRow, false, false, 0, false, 0);
            }

            // suma wszystkich stawek
            billRow = "    ";
            billRow += TTools.strPadRight(invoiceData.getVatTotalNetto().toStringFormatted("0.00"), 12, ' ');
            billRow += TTools.strPadRight(invoiceData.getVatTotalVat().toStringFormatted("0.00"), 12, ' ');
            billRow += TTools.strPadRight(invoiceData.getVatTotalBrutto().toStringFormatted("0.00"), 12, ' ');
            billRow = convertPl(billRow);
            printExLine(200, 0, billRow, false, false, 0, false, 0);

            printExLine(200, 0, separator, false, false, 0, false, 0);

            String totaltodisplay = invoiceData.getTotal().toStringFormatted("0.00");
            // The label is padded so label plus amount fill 20 columns, so with "123.45" the label
            // takes 14; this row and "Do zapłaty" are printed bold.
            billRow = TTools.strMinMax("Razem: ", 20 - totaltodisplay.length(), 20 - totaltodisplay.length(), ' ') + totaltodisplay;
            printExLine(200, 0, billRow, true, false, 0, false, 0);

            // wyswietlanie opakowan zwrotnych i sprzedanych
            if ((!invoiceData.getPackagesReturnedAmount().isZero()) || (!invoiceData.getPackagesSoldAmount().isZero())) {
                // The package section appears when either returned or sold packages have a
                // non-zero amount; returned quantities and amounts are printed negated, sold ones
                // as they are, each row 6 + 14 + 4 + 1 + 7 + 8 = 40 columns.
                printExEmptyLine(200);
                printExLine(200, 0, convertPl("         Opakowania zwrotne             "), false, false, 0, false, 0);
                printExLine(200, 0, separator, false, false, 0, false, 0);
                // sprawdz czy byly zwroty
                if (!invoiceData.getPackagesReturnedAmount().isZero()) {
                    for (IInvoiceData.IVatInvoicePackageItem item : invoiceData.getPackagesReturned()) {
                        billRow = "Zwrot ";
                        billRow += TTools.strMinMax(item.getProductName(), 14, 14, ' ');
                        billRow += TTools.strPadRight(item.getQuantity().negate().toStringFormatted("0"), 4, ' ');
                        billRow += "*";
                        billRow += TTools.strMinMax(item.getPrice().toStringFormatted("0.00"), 7, 7, ' ');
                        billRow += TTools.strPadRight(item.getAmount().negate().toStringFormatted("0.00"), 8, ' ');
                        printExLine(200, 0, convertPl(billRow), false, false, 0, false, 0);
                    }
                }
                // sprawdz czy byly sprzedaze
                if (!invoiceData.getPackagesSoldAmount().isZero()) {
                    for (IInvoiceData.IVatInvoicePackageItem item : invoiceData.getPackagesSold()) {
                        billRow = "Sprz. ";
                        billRow += TTools.strMinMax(item.getProductName(), 14, 14, ' ');
                        billRow += TTools.strPadRight(item.getQuantity().toStringFormatted("0"), 4, ' ');
                        billRow += "*";
                        billRow += TTools.strMinMax(item.getPrice().toStringFormatted("0.00"), 7, 7, ' ');
                        billRow += TTools.strPadRight(item.getAmount().toStringFormatted("0.00"), 8, ' ');
                        printExLine(200, 0, convertPl(billRow), false, false, 0, false, 0);
                    }
                }
                //podsumowanie opakowan
                String kwotaDoZaplaty = invoiceData.getTotalPackages().toStringFormatted("0.00");
                billRow = convertPl(TTools.strMinMax("Razem: ", 40 - kwotaDoZaplaty.length(), 40 - kwotaDoZaplaty.length(), ' ') + kwotaDoZaplaty);
                printExLine(200, 0, billRow, false, false, 0, false, 0);
                printExLine(200, 0, separator, false, false, 0, false, 0);
            }
            printExEmptyLine(200);

            // wyświetlanie kwoty do zapłaty
            String kwotaDoZaplaty = invoiceData.getValueToPay().toStringFormatted("0.00");
            billRow = convertPl(TTools.strMinMax("Do zapłaty: ", 20 - kwotaDoZaplaty.length(), 20 - kwotaDoZaplaty.length(), ' ') + kwotaDoZaplaty);
            printExLine(200, 0, billRow, true, false, 0, false, 0);
            // kwota slownie
            printExLine(200, 0, convertPl("Słownie:"), false, false, 0, false, 0);
            // The amount in words from TNumbersFactory.numberToText is cut to 40 characters, so a
            // longer text is truncated rather than wrapped.
            printExLine(200, 0, convertPl(TTools.strMax(TNumbersFactory.numberToText(invoiceData.getValueToPay()), 40)), false, false, 0, false, 0);
            printExEmptyLine(200);

            // rabat lub narzut dla calej faktury
            if (!invoiceData.getTotalDiscount().isZero()) {
                String rabatKwota = invoiceData.getTotalDiscount().toStringFormatted("0.00");
                // A positive invoice-level discount is labelled "Rabat:" and a negative one
                // "Narzut:", each padded so label plus amount fill 40 columns.
                if (invoiceData.getTotalDiscount().isPositive()) {
                    billRow = TTools.strMinMax("Rabat: ", 40 - rabatKwota.length(), 40 - rabatKwota.length(), ' ') + rabatKwota;
                } else {
                    billRow = TTools.strMinMax("Narzut: ", 40 - rabatKwota.length(), 40 - rabatKwota.length(), ' ') + rabatKwota;
                }
                printExLine(200, 0, billRow, false, false, 0, false, 0);
            }

            // termin platnosci
            if (invoiceData.getPaymentDate() != null) {
                // A DAY payment type prints "Płatne w dniu:" and any other type "Płatne w
                // terminie:", both followed by the date; nothing is printed when there is no
                // payment date.
                if (invoiceData.getPaymentType().equals(IInvoiceData.PAYMENT_DATE_TYPE.DAY)) {
                    String payDate = invoiceData.getPaymentDate().toStringFormatted("dd.MM.yyyy");
                    billRow = convertPl(TTools.strMinMax("Płatne w dniu: ", 40 - payDate.length(), 40 - payDate.length(), ' ') + payDate);
                    printExLine(200, 0, billRow, false, false, 0, false, 0);
                } else {
                    String payDate = invoiceData.getPaymentDate().toStringFormatted("dd.MM.yyyy");
                    billRow = convertPl(TTools.strMinMax("Płatne w terminie: ", 40 - payDate.length(), 40 - payDate.length(), ' ') + payDate);
                    printExLine(200, 0, billRow, false, false, 0, false, 0);
                }
            }
            String payedText = invoiceData.getValuePaid().toStringFormatted("0.00");
            billRow = convertPl(TTools.strMinMax("Zapłacono: ", 40 - payedText.length(), 40 - payedText.length(), ' ') + payedText);
            printExLine(200, 0, billRow, false, false, 0, false, 0);

            printExLine(200, 0, convertPl("Forma płatności:"), false, false, 0, false, 0);
            String[] paymentTab = TTools.wrapWordsToStrings(invoiceData.getPaymentMethod(), 40);
            for (String payment : paymentTab) {
                printExLine(200, 0, convertPl(payment), false, false, 0, false, 0);
            }
            printExEmptyLine(200);

            // The cashier name and the two signature blocks are printed only when
            // cfgIsVatInvoiceSignature is set.
            if (cfgIsVatInvoiceSignature) {
                // kasjer wystawiajacy
                String cashierName = invoiceData.getCashierName();
                printExLine(200, 0, convertPl(cashierName), false, false, 0, true, 0);
                printExEmptyLine(200);
                printExEmptyLine(200);

                // podpisy
                printExLine(200, 0, convertPl("  ....................................  "), false, false, 0, false, 0);
                printExLine(200, 0, convertPl("      imię, nazwisko, podpis osoby      "), false, false, 0, false, 0);
                printExLine(200, 0, convertPl(" upoważnionej do wystawienia faktury VAT"), false, false, 0, false, 0);
                printExEmptyLine(200);
                printExEmptyLine(200);
                printExLine(200, 0, convertPl("  ....................................  "), false, false, 0, false, 0);
                printExLine(200, 0, convertPl("      imię, nazwisko, podpis osoby      "), false, false, 0, false, 0);
                printExLine(200, 0, convertPl(" upoważnionej do odbioru faktury VAT    "), false, false, 0, false, 0);
            }
            this.printExStop(200);

        } catch (EFiscalPrinterException e) {
            throw new EFiscalPrinterException("Błąd podczas wydruku faktury", e);
        }

    }

    // potwierdzenie wydruku zlecenia transportu
    @Override
    public void printTransportOrder(IPropertyCustomerDef customerPropertyDef, String docName) throws ETransportOrderException {
        String repRow;
        repRow = new String();

        // Prints a transport order confirmation; printer errors become ETransportOrderException.
        try {
            this.printExStart(200, 1);
            //naglowek
            printExLine(200, 0, convertPl("ZLECENIE TRANSPORTU"), true, false, 0, true, 0);

            //data i czas
            printExLine(200, 0, TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), false, false, 0, true, 0);
            printExEmptyLine(200);

            //klient
            if (customerPropertyDef.getCustomerName() != null) {
                // The customer name is converted, cut to 26 characters and right-aligned, so label
                // plus name fill 40 columns.
                String name = TTools.strMax(convertPl(customerPropertyDef.getCustomerName()), 26);
                printExLine(200, 0, convertPl(TTools.strMinMax("Nazwa klienta:", 40 - name.length(), 40 - name.length(), ' ') + name), false, false, 0, false, 0);
            }

            ICustomer customer = customerPropertyDef.getCustomer();
            if (customer != null) {
                if (customer.getPhoneNumber() != null) {
                    String phone = customer.getPhoneNumber();
                    printExLine(200, 0, convertPl(TTools.strMinMax("Numer telefonu:", 40 - phone.length(), 40 - phone.length(), ' ') + phone), false, false, 0, false, 0);
                }
                // The address joins city, a space and ZIP code; if it exceeds 40 characters city
                // and ZIP print on separate lines, and if both are null only the "Adres:" label
                // appears. The street is word-wrapped at 40.
                String address = "";
                if (customer.getCity() != null) {
                    address = customer.getCity() + " ";
                }
                if (customer.getZIPCode() != null) {
                    address = address + customer.getZIPCode();
                }
                printExLine(200, 0, convertPl("Adres:"), false, false, 0, false, 0);
                if (address.length() > 40) {
                    printExLine(200, 0, convertPl(customer.getCity()), false, false, 0, false, 0);
                    printExLine(200, 0, customer.getZIPCode(), false, false, 0, false, 0);
                } else {
                    if (address.length() > 0) {
                        printExLine(200, 0, convertPl(address), false, false, 0, false, 0);
                    }
                }
                if (customer.getUlicaDomLokal() != null) {
                    String[] tmpTab = TTools.wrapWordsToStrings(customer.getUlicaDomLokal(), 40);
                    for (String tmp1 : tmpTab) {
                        printExLine(200, 0, convertPl(tmp1), false, false, 0, false, 0);
                    }

                }
            }

            // The kitchen document line is added only for a non-empty docName, padded so label
            // plus name fill 40 columns.
            if ((docName != null) && (docName.length() > 0)) {
                printExEmptyLine(200);
                printExLine(200, 0, convertPl(TTools.strMinMax("Zamówienie kuchenne:", 40 - docName.length(), 40 - docName.length(), ' ') + docName), false, false, 0, false, 0);
            }
            this.printExStop(200);
        } catch (EFiscalPrinterException e) {
            throw new ETransportOrderException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
        }
    }

    /**
     * Wydruk rachunku wstepnego (pozycje, tabela PTU i suma)
     *
     * @param bill
     * @throws EFiscalPrinterException
     */
    @Override
    public void printPreliminaryBill(IFPPreliminaryBill bill) throws EFiscalPrinterException {
        // There is no try block here: printer errors propagate to the caller as
        // EFiscalPrinterException, unlike the other printouts, which wrap them.
        this.printExStart(200, 1);
        printExLine(200, 0, convertPl("PARAGON"), true, false, 0, true, 0);

        // suma dokumentu
        INumber totalSum = TNumbersFactory.ZERO;

        // wydruk pozycji
        for (IFPReceiptItem tmp1 : bill.getRecItems()) {
            printExLine(200, 0, new String[]{"", TTools.strMinMax(convertPl(tmp1.getName()), 26, 26, ' ')});
            // Each item total is price × amount rounded to cents, for example 2.00 x 3.35 gives
            // 6.70; the row is 8 spaces, amount, " x ", price, two spaces and total in 9-wide
            // fields, 40 columns in all.
            INumber positionTotal = tmp1.getPrice().multiply(tmp1.getAmount()).round(2);
            String itemLine = String.format(
                    "        %9s x %9s  %9s",
                    tmp1.getAmount().toStringFormatted("0.00"),
                    tmp1.getPrice().toStringFormatted("0.00"),
                    positionTotal.toStringFormatted("0.00"));
            printExLine(200, 0, convertPl(itemLine), false, false, 0, false, 0);
            // totalSum adds the rounded item totals and becomes the final "Suma PLN", computed
            // independently of the VAT table.
            totalSum = totalSum.add(positionTotal);
        }

        // pozycja z sumą PTU
        INumber ptuSum = TNumbersFactory.ZERO;
        printExLine(200, 0, "________________________________________", false, false, 0, false, 0);
        for (IFPVatRecord tmp1 : bill.getRecVatTable()) {
            // Each VAT row shows the rate without decimals, the gross amount and the VAT amount;
            // ptuSum adds the VAT amounts for the "Suma PTU" line.
            String vatLine = String.format(
                    "SP. OP.        %4s%% %10s %8s",
                    tmp1.getRate().getValue().toStringFormatted("0"),
                    tmp1.getBrutto().toStringFormatted("0.00"),
                    tmp1.getValue().toStringFormatted("0.00"));
            printExLine(200, 0, convertPl(vatLine), false, false, 0, false, 0);
            ptuSum = ptuSum.add(tmp1.getValue());
        }
        String str = String.format(
                "                  Suma PTU: %12s",
                ptuSum.toStringFormatted("0.00"));
        printExLine(200, 0, convertPl(str), false, false, 0, false, 0);

        printExLine(200, 0, "________________________________________", false, false, 0, false, 0);

        str = String.format(
                "                  Suma PLN: %12s",
                totalSum.toStringFormatted("0.00"));
        printExLine(200, 0, convertPl(str), false, false, 0, false, 0);

        this.printExStop(200);
    }

    @Override
    public void printOrderNumber(int orderNo, String userName, String tableNo) throws EOrderNumberException {
        // Prints an order number slip; printer errors become EOrderNumberException.
        try {
            this.printExStart(200, 1);
            printExLine(200, 0, convertPl("NUMER ZLECENIA"), true, false, 0, true, 0);
            printExEmptyLine(200);
            // Labels and padded values keep these rows at 40 columns: "Data:" plus padding is 24
            // and the date with time 16, "Kasjer: " 8 plus 32, "Numer stolika:" 14 plus 26.
            printExLine(200, 0, "Data:                   " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), false, false, 0, false, 0);
            //linia z kasjerem
            printExLine(200, 0, "Kasjer: " + TTools.strPadRight(userName, 32, ' '), false, false, 0, false, 0);
            if ((tableNo != null) && (tableNo.length() > 0)) {
                printExLine(200, 0, "Numer stolika:" + TTools.strPadRight(tableNo, 26, ' '));

            }
            printExEmptyLine(200);
            // -1 - bez ograniczenia liczby cyfr
            String[] orderNoTab = TTools.parseNumberToASCII(orderNo, cfgOrderNumberLimit ? 2 : -1);
            // parseNumberToASCII gets a digit limit of 2 when cfgOrderNumberLimit is set and -1
            // (no limit) otherwise; every returned row is printed bold and centred.
            for (int i = 0; i < orderNoTab.length; i++) {
                printExLine(200, 0, orderNoTab[i], true, false, 0, true, 0);
            }

            printExEmptyLine(200);
            // przy limicie drukowane sa tylko dwie ostatnie cyfry
            String stringOrderNo = Integer.toString(orderNo);
            // With the limit only the last two digits are printed: 1234 becomes "34", while 7
            // stays "7".
            if (cfgOrderNumberLimit) {
                stringOrderNo = stringOrderNo.substring((stringOrderNo.length() > 2) ? stringOrderNo.length() - 2 : 0);
            }
            printExLine(200, 0, "Numer: " + TTools.strPadRight(stringOrderNo, 33, ' '), false, false, 0, false, 0);
            printExStop(200);
        } catch (EFiscalPrinterException e) {
            throw new EOrderNumberException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
        }
    }

    /**
     * Values accepted for cfgAdditionalLine after upper-casing. DESC1 to DESC5 pick
     * additionalDescription entries 0 to 4 as the second line, TEXT and CODE use the invoice
     * amount label, and NONE adds nothing.
     */
    public enum ADD_LINE {
        NONE, DESC1, DESC2, DESC3, DESC4, DESC5, TEXT, CODE
    }

    /**
     * Any report type other than exactly "EXTENDED", compared case-sensitively, falls back to the
     * base report; the extended report is printed here row by row, each value line built by
     * prepareLine with width 40.
     */
    @Override
    public void printCustomReport(IFPCustomShiftReportDef cfg) throws EFiscalPrinterException {
        if (!cfgCashierShiftReportType.equals("EXTENDED")) {
            //brak wartosci EXTENDED to standardowy wydruk
            super.printCustomReport(cfg);
        } else {
            this.printExStart(200, 1);
            // The default locale's language selects English cash-in and cash-out type names for
            // "en" and Polish names for anything else.
            String currentLang = Locale.getDefault().getLanguage();

            //tytul raportu
            printExLine(200, 0, convertPl("RAPORT KASJERA"), true, false, 0, true, 0);
            printExEmptyLine(200);

            //kasjer, data, nr kasy, otwarcie i zamkniecie zmiany
            printExLine(200, 0, prepareLine("Kasjer:", formatCashierName(cfg.getOperator()), 40));
            printExLine(200, 0, prepareLine("Data:", TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), 40));

            printExLine(200, 0, prepareLine("Numer kasy:", cfg.getECRNumber(), 40));
            printExLine(200, 0, prepareLine("Zmianę otwarto:", cfg.getShiftBeginTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 40));
            printExLine(200, 0, prepareLine("Zmianę zamknięto:", cfg.getShiftEndTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 40));
            printExEmptyLine(200);

            //1. ilosci
            printExLine(200, 0, "----------------------------------------");
            printExLine(200, 0, prepareLine("Ilość parg. wystawionych:", String.valueOf(cfg.getTotalReceiptCount()), 40));
            printExLine(200, 0, prepareLine("Ilość parg. anulowanych:", String.valueOf(cfg.getTotalCanceledReceiptCount()), 40));
            printExLine(200, 0, prepareLine("Ilość pozycji wystornowanych:", String.valueOf(cfg.getTotalStornoCount()), 40));
            printExLine(200, 0, prepareLine("Ilość sprz. sztuk na parg.:", cfg.getTotalReceiptItemsCount().toStringFormattedNoTrailingZeros(4), 40));
            printExLine(200, 0, prepareLine("Ilość faktur VAT wyst.:", String.valueOf(cfg.getTotalInvoiceVATCount()), 40));

            //2. wplaty i wyplaty wg typu
            printExLine(200, 0, "----------------------------------------");
            printExLine(200, 0, prepareLine("Wpłaty (ilość/wartość):", cfg.getTotalCashIn().toStringFormatted("0.00"), 40));
            for (IFPCashInOutByExtType cash : cfg.getCashInByExtType()) {
                printExLine(200, 0,
                        prepareLine(
                                (currentLang.equalsIgnoreCase("en")) ? " - " + TPcmTypWplatWyplat.getNameEN(cash.getExtType()) : " - " + TPcmTypWplatWyplat.getNamePL(cash.getExtType()),
                                Integer.toString(cash.getCount()) + " / " + cash.getValue().toStringFormatted("0.00"),
                                40));
            }
            printExLine(200, 0, prepareLine("Wypłaty (ilość/wartość):", cfg.getTotalCashOut().toStringFormatted("0.00"), 40));
            for (IFPCashInOutByExtType cash : cfg.getCashOutByExtType()) {
                printExLine(200, 0,
                        prepareLine(
                                (currentLang.equalsIgnoreCase("en")) ? " - " + TPcmTypWplatWyplat.getNameEN(cash.getExtType()) : " - " + TPcmTypWplatWyplat.getNamePL(cash.getExtType()),
                                Integer.toString(cash.getCount()) + " / " + cash.getValue().toStringFormatted("0.00"),
                                40));
            }

            //3. sprzedaz
            printExLine(200, 0, prepareLine("Gotówka ze sprzedaży det.:", cfg.getTotalCashSale().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine("Wydane reszty:", cfg.getTotalChange().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine("Ilość sprz. doładowań:", String.valueOf(cfg.getTotalPrepaidCount()), 40));
            printExLine(200, 0, prepareLine("Wartość doładowań:", cfg.getTotalPrepaid().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine("Ilość sprz. rachunków:", String.valueOf(cfg.getTotalBillCount()), 40));
            printExLine(200, 0, prepareLine("Wartość rachunków:", cfg.getTotalBill().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine("Gotówka z rachunków:", cfg.getTotalCashInForBill().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine("Opakowania sprzedane:", cfg.getTotalDeposit().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine("Opakowania zwrócone:", cfg.getTotalDepositReturned().toStringFormatted("0.00"), 40));
            // The next two rows are derived: sales without packages = total sale − deposits sold +
            // deposits returned, for example 1000.00 − 50.00 + 20.00 = 970.00, and revenue without
            // returns = total sale − cash-out tied to returns.
            printExLine(200, 0, prepareLine("Sprzedaż cał. det.:", cfg.getTotalSale().toStringFormatted("0.00"), 40));
            //sprzedaz bez opakowan
            printExLine(200, 0, prepareLine("Sprzedaż cał.(bez opk) det.:", ((cfg.getTotalSale().subtract(cfg.getTotalDeposit())).add(cfg.getTotalDepositReturned())).toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine("Utarg bez zwrotów:", (cfg.getTotalSale().subtract(cfg.getTotalCashOutConnectedWithReturns())).toStringFormatted("0.00"), 40));
 
            printExEmptyLine(200);

            //4. informacje o rabatach
            printExLine(200, 0, prepareLine("Rabaty łącznie (sprz. det.):", cfg.getTotalDiscount().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine("Rabaty kwotowe (sprz. det.):", cfg.getTotalValueDiscount().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine("Rabaty procentowe (sprz. det.):", cfg.getTotalPercentDiscount().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine("Ilość paragonów z rabatami:", cfg.getReceiptWithDiscountCount().toString(), 40));

            //5. faktury
            printExLine(200, 0, prepareLine("Wartość faktur VAT:", cfg.getTotalInvoiceVat().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine(" - zapłacone gotówką", cfg.getTotalInvoiceVatCash().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine(" - zapłacone kartą", cfg.getTotalInvoiceVatPaymentCard().toStringFormatted("0.00"), 40));
            printExLine(200, 0, prepareLine(" - zapłacone przelewem", cfg.getTotalInvoiceVatMoneyTransfer().toStringFormatted("0.00"), 40));
            printExLine(200, 0, "--------------------------------------");

            // Payment info is walked twice so the default-currency blocks always come before the
            // foreign-currency ones, whatever the array order.
            for (IFPPayment type : cfg.getPaymentInfo()) {
                if (type.isDefaultCurrency()) {
                    printExLine(200, 0, TTools.strCenter(convertPl("Waluta domyślna"), 40, ' '));
                    printExLine(200, 0, prepareLine("Karty płatnicze:", type.getCardInCurrency().toStringFormatted("0.00"), 40));
                    printExLine(200, 0, prepareLine("Karty kredytowe:", type.getCreditInCurrency().toStringFormatted("0.00"), 40));
                    printExLine(200, 0, prepareLine("Czeki:", type.getCheckInCurrency().toStringFormatted("0.00"), 40));
                    printExLine(200, 0, prepareLine("Bony:", type.getCouponInCurrency().toStringFormatted("0.00"), 40));
                    printExLine(200, 0, prepareLine("Przelewy (paragony):", type.getMoneyTransferInCurrency().toStringFormatted("0.00"), 40));
                    printExLine(200, 0, prepareLine("Inne f. płat.:", type.getResidualInCurrency().toStringFormatted("0.00"), 40));
                    printExLine(200, 0, prepareLine("Wydane reszty gotówką:", type.getChangeInCurrency().toStringFormatted("0.00"), 40));
                    printExLine(200, 0, prepareLine("STAN KASY:", type.getCashInCurrency().toStringFormatted("0.00"), 40));
                }
            }

            for (IFPPayment type : cfg.getPaymentInfo()) {
                if (!type.isDefaultCurrency()) {
                    printExLine(200, 0, TTools.strCenter(convertPl(type.getCurrencyCode()), 40, ' '));
                    printExLine(200, 0, prepareLine("Aktualny kurs:", type.getCurrencyRate().toStringFormatted("0.0000"), 40));
                    printExLine(200, 0, prepareLine("Wydane reszty tą walutą:", type.getChangeInCurrency().toStringFormatted("0.00"), 40));
                    printExLine(200, 0, prepareLine("STAN KASY:", type.getCashInCurrency().toStringFormatted("0.00"), 40));
                }
            }

            this.printExStop(200);
        }
    }

    @Override
    public void printConfirmation(IConfirmationAddNewCardPrintData data) throws EConfirmationException {

        try {
            // Prints a card issue confirmation; header, content and footer are wrapped at 40
            // characters and each non-empty block is followed by a blank line. Printer errors
            // become EConfirmationException.
            this.printExStart(200, 1);
            this.printExEmptyLine(200);
            printExLine(200, 0, convertPl("POTWIERDZENIE WYDANIA KARTY"), true, false, 0, true, 0);
            printExLine(200, 0, convertPl("NR: ") + data.getCardNumber(), true, false, 0, true, 0);
            printExLine(200, 0, TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), false, false, 0, true, 0);
            printExEmptyLine(200);

            int headerRowsCount = 0;
            String[] tmpTab = TTools.wrapWordsToStrings(data.getHeader(), 40);
            headerRowsCount = tmpTab.length;
            if (headerRowsCount > 0) {
                for (String tmp1 : tmpTab) {
                    printExLine(200, 0, convertPl(tmp1), false, false, 0, false, 0);
                }
                this.printExEmptyLine(200);
            }

            tmpTab = TTools.wrapWordsToStrings(data.getContent(), 40);
            if (tmpTab.length > 0) {
                for (String tmp1 : tmpTab) {
                    printExLine(200, 0, convertPl(tmp1), false, false, 0, false, 0);
                }
                this.printExEmptyLine(200);
            }

            tmpTab = TTools.wrapWordsToStrings(data.getFooter(), 40);
            if (tmpTab.length > 0) {
                for (String tmp1 : tmpTab) {
                    printExLine(200, 0, convertPl(tmp1), false, false, 0, false, 0);
                }
                this.printExEmptyLine(200);
            }

            this.printExStop(200);
        } catch (EFiscalPrinterException e) {
            throw new EConfirmationException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
        }
    }

    /**
     * Always reports coupon printing as available, in line with the printCoupon implementation
     * above.
     */
    @Override
    public boolean isCouponPrinterAvailable() {
        return true;
    }

}
