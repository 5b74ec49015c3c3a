/*
 * Drives a fiscal printer over a serial port on top of its parent driver: it closes receipts and
 * VAT invoices, prints card-terminal slips and prepaid bills, and reads counters and totalizers.
 * Receipt items pass through localPrintRecItem, which keeps the inherited this.total,
 * totalDiscount and lineNo up to date. endFiscalReceipt later reads those totals together with
 * packagesSold and packagesReturned. It flattens the payments into three parallel delimited
 * strings, then calls sendPayments, the end command, sendAdditionalLines and resetReceipt, in that
 * order. An invoice must go vatInvoiceBegin, then vatInvoicePrintItem, then vatInvoiceEnd, because
 * the operator, ECR number and total stored early are read at the end.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Overrides the parent's closing, invoice, slip, bill and status commands; the running totals and
 * the status record it uses are fields inherited from the parent.
 */
public class TFiscalPrinterEpson810 extends TFiscalPrinterAndros implements IFiscalPrinter {
	
    /**
     * Polling window in milliseconds for sendAndCheckInvoiceEnd; when it runs out with no reply,
     * the user sees a busy message and the window starts again.
     */
    private static final long TIMEOUT_MS_WAIT_FOR_INVOICE	= 30000;					// ms
	
    /**
     * Passes both configuration sections, the journal and the port to the parent; no extra state
     * is set up here.
     */
    public TFiscalPrinterEpson810(
    	ISIngleSectionConfigParams initialParams, 
    	ISIngleSectionConfigParams secondaryParams, 
    	IEventJournal eventJournal, 
    	ISerialPort port) throws EFiscalPrinterException {
        super(initialParams, secondaryParams, eventJournal, port);
    }


    /**
     * Closes the open receipt. The caller's total is only logged: the amounts sent come from
     * this.total and from the package lists, and the paid amount is the sum of every payment entry
     * built below. A non-null id must be a TFiscalPrinterThermal102.TTransactionId, and
     * openedReceiptId must be set, because both are cast.
     */
    @Override
    public void endFiscalReceipt(IFPTransactionId transactionId,	//Mo¿e byæ == null
    		INumber total,
    		IFPDiscount recordDiscount, 
    		IFPPayment[] payments, IFPTransactionExtInfo[] transactionExtInfos) throws EFiscalPrinterException {
        // sendPayments takes the i-th ';' word of types, the i-th '/' word of wydania and the i-th
        // carriage-return word of nazwyWydan together, so each payment entry adds one piece to
        // each of the three strings.
        String types = "";
        String wydania = "";
        String nazwyWydan = "";
        // Every amount appended to wydania is also added here, and the result is sent as the paid
        // sum in the end command.
        INumber assumedSum = TNumbersFactory.createNumber(0);
        INumber nettoSoldPackages = TNumbersFactory.createNumber(0);
        INumber nettoReturnedPackages = TNumbersFactory.createNumber(0);
        
        // Runs before the casts below, which need a non-null id to be a
        // TFiscalPrinterThermal102.TTransactionId.
        throwBadReceiptId(transactionId);
        
        // In simulate mode nothing is sent to the printer: the open receipt is dropped and the
        // method returns without calling resetReceipt.
        if (transactionId != null) {
            if (((TFiscalPrinterThermal102.TTransactionId) transactionId).simulateMode) {
                openedReceiptId = null;
                return;
            }
        }
        // The caller's total and the driver's accumulated total are logged side by side so a
        // mismatch shows in the debug log; neither is checked.
        debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.###_TOTAL_przyslany_z_paragonu_") + total, 0);
        debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.###_TOTAL_obliczony_przez_sterownik_") + this.total, 0);
        if (!packagesReturned.isEmpty()) {
            debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.###_OPAK_ZWR._obliczone_przez_sterownik_") + packagesReturned.sum(), 0);
        }
        if (!packagesSold.isEmpty()) {
            debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.###_OPAK_SPRZ._obliczone_przez_sterownik_") + packagesSold.sum(), 0);
        }
        // Receipt discount code: 0 for none; RATE gives 1 for a positive value and 2 otherwise;
        // VALUE gives 3 or 4 the same way. For example, a VALUE discount of -5.00 gives 4. A NONE
        // type with a non-zero value is rejected before anything is sent.
        int typRabatu = 0;
        switch (recordDiscount.getType()) {
            case NONE:
                if (!recordDiscount.getValue().isZero()) {
                    throw new EFiscalPrinterException(
                    		Messages.getInstance().getString("TFiscalPrinterEpson810.Niezdefiniowany_rodzaj_rabatu"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
                }
                break;
            case RATE:
                typRabatu = recordDiscount.getValue().signum() > 0
                        ? 1
                        : 2;
                break;
            case VALUE:
                typRabatu = recordDiscount.getValue().signum() > 0
                        ? 3
                        : 4;
                break;
        }
        // Only one default-currency payment is used: foreign ones are skipped, and the break at
        // the end of the body leaves the loop after the first default-currency entry. Each
        // non-zero part of it becomes one entry, with type codes 0 for cash, 1 for card, 2 for
        // check, 3 for coupon, 4 for transfer and residual, and 5 for credit.
        for (IFPPayment payment : payments) {
            if (!payment.isDefaultCurrency()) {
				continue;
			}
            if (!payment.getCash().isZero()) {
                types += "0;";
                nazwyWydan += String.format("", convertPl("GOT"));
                wydania += payment.getCash().toStringFormatted("0.00") + "/";
                assumedSum = assumedSum.add(payment.getCash());
            }
            if (!payment.getCard().isZero()) {
                // The card total itself is not sent; each card description becomes its own type-1
                // entry with its own value, so two 25.00 descriptions give two entries.
                for (IFPExtPaymentDescription desc : payment.getCardDescription()) {
                    types += "1;";
                    // The name is lowercased and a leading "karta " is dropped, so "Karta
                    // Debetowa" becomes "debetowa" before it is cut to 16 characters.
                    String name = desc.getName().toLowerCase();
                    if (name.startsWith("karta ")) {
						name = name.replaceFirst("karta ", "");
					}
                    nazwyWydan += String.format("", TTools.strMax(convertPl(name), 16));
                    wydania += desc.getValue().toStringFormatted("0.00") + "/";
                    assumedSum = assumedSum.add(desc.getValue());
                }
            }
            // A check entry is labelled with the check number, cut to 16 characters.
            if (!payment.getCheck().isZero()) {
                types += "2;";
                nazwyWydan += TTools.strMax(convertPl(payment.getCheckNumber()), 16) + "\r";
                wydania += payment.getCheck().toStringFormatted("0.00") + "/";
                assumedSum = assumedSum.add(payment.getCheck());
            }
            if (!payment.getCoupon().isZero()) {
                for (IFPExtPaymentDescription desc : payment.getCouponDescription()) {
                    types += "3;";
                    String name = desc.getName().toLowerCase();
                    if (name.startsWith("")) {
						name = name.replaceFirst("", "");
					}
                    nazwyWydan += String.format("", TTools.strMax(convertPl(name), 16));
                    wydania += desc.getValue().toStringFormatted("0.00") + "/";
                    assumedSum = assumedSum.add(desc.getValue());
                }
            }
            // Money transfer and residual both use type 4; the transfer gets a label from the
            // message resources, while the residual gets an empty label.
            if (!payment.getMoneyTransfer().isZero()) {
                types += "4;";
                nazwyWydan += Messages.getInstance().getString("TFiscalPrinterEpson810.przelew") + "\r";
                wydania += payment.getMoneyTransfer().toStringFormatted("0.00") + "/";
                assumedSum = assumedSum.add(payment.getMoneyTransfer());
            }
            if (!payment.getResidual().isZero()) {
                types += "4;";
                nazwyWydan += "\r";
                wydania += payment.getResidual().toStringFormatted("0.00") + "/";
                assumedSum = assumedSum.add(payment.getResidual());
            }
            // A credit entry is labelled with the credit card code, cut to 16 characters.
            if (!payment.getCredit().isZero()) {
                types += "5;";
                nazwyWydan += TTools.strMax(convertPl(payment.getCreditCardCode()), 16) + "\r";
                wydania += payment.getCredit().toStringFormatted("0.00") + "/";
                assumedSum = assumedSum.add(payment.getCredit());
            }
            break;
        }
        // Foreign-currency payments with a non-zero foreign total are appended after the default
        // ones as type 4. The amount sent is getTotal, in the default currency, and the label is
        // cut to 16 characters and built from the foreign amount, the currency code and the rate.
        for (IFPPayment payment : payments) {
			if (!payment.isDefaultCurrency() && !payment.getTotalInCurrency().isZero()) {
                types += "4;";
                nazwyWydan += TTools.strMax(String.format("", payment.getTotalInCurrency().toStringFormatted("#.##"), payment.getCurrencyCode(), payment.getCurrencyRate().toStringFormatted("#.####")), 16) + "\r";
                wydania += payment.getTotal().toStringFormatted("0.00") + "/";
                assumedSum = assumedSum.add(payment.getTotal());
            }
		}
        // netto is a copy of the items total that localPrintRecItem accumulated.
        INumber netto = TNumbersFactory.createNumber(this.total);
        // When cfgPrintBarcodeSystemNo is set, the open receipt's system number is turned into a
        // barcode and wrapped in '#' marks; otherwise the raw systemNo is sent.
        String systemNumber = cfgPrintBarcodeSystemNo
                ? "#" + createBarCode(((TFiscalPrinterThermal102.TTransactionId) openedReceiptId).systemNo, ecrNumber, null, null) + "#"
                : ((TFiscalPrinterThermal102.TTransactionId) openedReceiptId).systemNo;
        String cashierName;
		// When configured, the customer's tax number from the extended infos takes the cashier
		// field. If none is found, the formatted cashier name cut to 17 characters is used, just
		// as on the other branch.
		if (cfgPrintNipNumberOnCashierField) {
			String customerNIP = getCustomerNIP(transactionExtInfos, 17, true);
			cashierName = customerNIP != null
			        ? customerNIP
			        : TTools.strMax(convertPl(formatCashierName(operator)), 17);
		} else {
			cashierName = TTools.strMax(convertPl(formatCashierName(operator)), 17);
		}
        
        // Amount due including deposits. For example, items 20.00, packages sold 1.50 and returned
        // 3.00 give 18.50. A negative result sets the refund flag in the command, and its absolute
        // value is what gets printed.
        INumber totalWithPackages = netto.add(packagesSold.sum()).subtract(packagesReturned.sum());

        // The field order is fixed. It starts with flags for refund, discount code, whether
        // packages were sold or returned, and whether the total is positive. Then come the ECR
        // number cut to 8, the cashier, the system number and the package separators. Last come
        // the amounts: netto, amount due, discount size, paid sum, a fixed 0.00 and the two
        // package sums.
        String msg = String.format(
                "", 0,
                3,
                0,
                totalWithPackages.signum() == -1 ? 1 : 0,
                typRabatu,
                packagesSold.count() > 0 ? 1 : 0,
                packagesReturned.count() > 0 ? 1 : 0,
                1,
                0,
                0,
                totalWithPackages.isPositive() ? 1 : 0,
                0,
                TTools.strMax(ecrNumber, 8),
                cashierName,
                systemNumber,
                packagesSold.count() > 0 ? "\r" : "",
                packagesSold.count() > 0 ? "\r" : "",
                packagesReturned.count() > 0 ? "\r" : "",
                packagesReturned.count() > 0 ? "\r" : "",
                netto.toStringFormatted("0.00"),
                totalWithPackages.abs().toStringFormatted("0.00"),
                recordDiscount.getValue().abs().toStringFormatted("0.00"),
                assumedSum.toStringFormatted("0.00"),
                "0.00",
                packagesSold.count() > 0 ? packagesSold.sum().toStringFormatted("0.00") + "/" : "",
                packagesReturned.count() > 0 ? packagesReturned.sum().toStringFormatted("0.00") + "/" : "");
        
        // Payments must reach the printer before the end command, and the footer lines come after
        // it; resetReceipt runs only when every earlier step returned normally.
        try {
        	sendPayments(types, nazwyWydan, wydania);
        	
            sendEndTransaction(msg);
            
            // A receipt whose items total is zero gets no footer lines and no final command from
            // sendAdditionalLines.
            if (!netto.isZero()) {
                sendAdditionalLines(transactionExtInfos);
            }
            
            resetReceipt();
        }
        catch(EFiscalPrinterException e) {
            // On failure, one more checksummed command is sent before the exception is rethrown;
            // openedReceiptId stays set in that case.
            sendOnly(calculateChecksum(""));
            throw e;
        }
        debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.###_Zakonczono_poprawnie"), 0);
        // The open receipt is cleared only after a successful close.
        openedReceiptId = null;
    }

    /**
     * Sends one command per payment entry, picking the matching word from each of the three
     * strings. The count is the number of ';' words in types, so cash plus one card gives two
     * commands. Each command goes through sendOnly, and an exception stops the loop and reaches
     * endFiscalReceipt.
     */
    protected void sendPayments(String types, String nazwyWydan, String wydania) throws EFiscalPrinterException {
        int licznik = TTools.countWords(types, ";");
        
        for (int i = 0; i < licznik; i++) {
        	String paymentType = TTools.selectWord(types, i, ";");
            String paymentMsg = String.format(
            		"", 
            		paymentType, 
            		TTools.selectWord(wydania, i, "/"), 
            		TTools.selectWord(nazwyWydan, i, "\r"));
            
            sendOnly(calculateChecksum(paymentMsg));
        }
    }

    /**
     * Prints the footer after the end command in a fixed order: sold packages, returned packages,
     * recognised extended infos, the summed discount, the configured extra lines and a last
     * command. Each send is wrapped on its own, so a failure is logged as a warning and the
     * remaining lines are still tried; nothing is thrown to the caller.
     */
    @Override
    protected void sendAdditionalLines(IFPTransactionExtInfo[] transactionExtInfos) {
        // Package lines are numbered from 1, and the amount is formatted with no decimals.
        for (int i = 0; i < packagesSold.count(); i++) {
            try {
                sendOnly(calculateChecksum(String.format("", i + 1, packagesSold.get(i).getAmount().toStringFormatted("0"), packagesSold.get(i).getPrice().toStringFormatted("0.00")))); 
            } catch (EFiscalPrinterException ex) {
                locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), ex);
            }
        }
        for (int i = 0; i < packagesReturned.count(); i++) {
            try {
                sendOnly(calculateChecksum(String.format("", i + 1, packagesReturned.get(i).getAmount().toStringFormatted("0"), packagesReturned.get(i).getPrice().toStringFormatted("0.00"))));
            } catch (EFiscalPrinterException ex) {
                locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), ex);
            }
        }
        // Info types map to printer codes: transaction number 0, points 1, points total 2,
        // customer card 6. Any other type keeps -1 and is skipped. The text is cut to 25
        // characters.
        for (IFPTransactionExtInfo info : transactionExtInfos) {
            int type = -1;
            switch (info.getType()) {
                case TRANSACTION_NUMBER:
                    type = 0;
                    break;
                case LS_POINTS:
                    type = 1;
                    break;
                case LS_POINTS_TOTAL:
                    type = 2;
                    break;
                case CUSTOMER_CARD:
                    type = 6;
                    break;
            }
            if (type < 0) {
				continue;
			}
            try {
                sendOnly(
                		calculateChecksum(
                				String.format("", type, TTools.strMax(info.getInfo(), 25))));
            } catch (EFiscalPrinterException ex) {
                locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), ex);
            }
        }
        // With per-line discounts off, localPrintRecItem folded each discount into the unit price
        // and added the difference to totalDiscount, so the sum is printed once here. A zero sum
        // prints nothing.
        if (!cfgPrintLineDiscount) {
            if (!totalDiscount.isZero()) {
                try {
                    sendOnly(
                    		calculateChecksum(
                    				String.format("", 29, totalDiscount.toStringFormatted("0.00"))));
                } catch (EFiscalPrinterException ex) {
                    locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), ex);
                }
            }
        }
        // Up to three non-empty configured lines, each cut to 40 characters and ended with a
        // carriage return, go out in one command together with their count; with none, no command
        // is sent.
        String linie = "";
        int count = 0;
        if (cfgDodLinia[0].length() != 0) {
            count++;
            linie += TTools.strMax(convertPl(cfgDodLinia[0]), 40) + "\r";
        }
        if (cfgDodLinia[1].length() != 0) {
            count++;
            linie += TTools.strMax(convertPl(cfgDodLinia[1]), 40) + "\r";
        }
        if (cfgDodLinia[2].length() != 0) {
            count++;
            linie += TTools.strMax(convertPl(cfgDodLinia[2]), 40) + "\r";
        }
        if (count != 0) {
            try {
                String dodLiniaMsg = String.format("", count, linie);
                sendOnly(calculateChecksum(dodLiniaMsg));
            } catch (EFiscalPrinterException ex) {
                locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), ex);
            }
        }
        
        // Unlike the sendOnly calls above, this last command goes through sendAndCheckOnlyOnce; a
        // failure is still only logged.
        String cutMsg = String.format("");
        try {
        	sendAndCheckOnlyOnce(calculateChecksum(cutMsg));
        } catch (EFiscalPrinterException ex) {
            locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), ex);
        }
    }
    
    /**
     * Opens a VAT invoice. If a transaction is already open, a checksummed command is sent first.
     * The operator and ECR number are then stored on the driver, because vatInvoiceEnd reads them,
     * and the header goes out with sendAndCheck. The returned id, which holds the invoice number,
     * becomes openedReceiptId.
     */
    @Override
    public IFPTransactionId vatInvoiceBegin(
    		IFPOperator operator, 
    		String ecrNumber, 
    		String invoiceNumber, 
    		IShopInfo shopInfo, 
    		String customerId, 
    		String vatInvoicePlace, 
    		IDateTime vatInvoiceDateTime, 
    		String customerName, 
    		String customerStreetName, 
    		String customerCity, 
    		String customerPaymentForm, 
    		String customerTown, 
    		String remarks) throws EFiscalPrinterException {
        
    	if (isInTransaction()) {
            sendOnly(calculateChecksum(""));
        }
        
    	this.operator = operator;
        this.ecrNumber = ecrNumber;
        
        // The customer block puts the name before the address, wraps both at 44 characters and
        // fills it to three lines; see formatVatCustomerName.
        String customerNameString = formatVatCustomerName(customerName, customerStreetName, customerCity, 44);
        
		// The flag computed as 1 XOR the signature setting is 0 when cfgIsVatInvoiceSignature is
		// set and 1 otherwise. Text fields are cut to fixed widths: customer id 15, payment form
		// 20, town and cashier 26, invoice number 30. The date is sent as dd-MM-yyyy.
		String msg = String.format(
        		"", 
        		1, 
        		0,
        		0, 
        		0, 
        		0,
        		0, 
        		0, 
        		1 ^ (cfgIsVatInvoiceSignature ? 1 : 0),
        		TTools.strMax(customerId, 15), 
        		customerNameString, 
        		TTools.strMax(customerPaymentForm, 20), 
        		vatInvoiceDateTime.toStringFormatted("dd-MM-yyyy"), 
        		convertPl(vatInvoicePlace), 
        		convertPl(TTools.strMax(customerTown, 26)), 
        		convertPl(TTools.strMax(formatCashierName(operator), 26)), 
        		TTools.strMax(invoiceNumber, 30));
        
        sendAndCheck(calculateChecksum(msg));
        
        // vatInvoicePrintItem adds each line's value to this id's totalFV, so callers must pass
        // this same id back.
        openedReceiptId = new TFiscalPrinterThermal102.TTransactionId(invoiceNumber, 0);
        return openedReceiptId;
    }
    
    /**
     * Folds the discount into the printed unit price. The discounted line value comes from
     * calculateItemValue with DISCOUNT_IN_PRICE and is divided by the quantity to two places. If
     * the value is 27.00 for a quantity of 3, the printed price is 9.00. A value of 10.00 for 3
     * prints 3.33, so quantity times price can differ from the value added to totalFV by a cent or
     * more.
     */
    @Override
    public void vatInvoicePrintItem(
    		IFPTransactionId transactionId, 
    		String itemName, 
    		String itemCode, 
    		IFPVatRate vatRate, 
    		INumber quantity, 
    		INumber price,
            IFPDiscount recordDiscount, 
            String[] attributes, 
            String measurementUnit) throws EFiscalPrinterException {
    	
    	INumber sum = calculateItemValue(quantity, price, recordDiscount, 
    			IFiscalPrinter.FPRecItemRoundupMethod.DISCOUNT_IN_PRICE);
    	
    	INumber priceToPrint = sum.divideStd(quantity, 2);
    	
    	((TFiscalPrinterThermal102.TTransactionId)transactionId).totalFV=((TFiscalPrinterThermal102.TTransactionId)transactionId).totalFV.add(sum);
    	
    	// The line goes through printRecItem with a NONE discount, so no separate discount is
    	// printed; the undivided value was already added to the id's totalFV.
    	printRecItem(
    			transactionId, 
                itemName, 
                itemCode, 
                vatRate,
                quantity, 
                priceToPrint, 
                new TFPDiscount(TFPDiscount.discountType2Int(FPDiscountType.NONE), TNumbersFactory.ZERO.asBigDecimal()), 
                null, 
                null, 
                false);
    }
    
    /**
     * Closes the invoice. The paid amount is totalled by the same rules endFiscalReceipt uses. The
     * closing command carries the configured extra lines, the paid sum and this.total, and it is
     * sent through the polling sender. The total argument is only logged.
     */
    @Override
    public void vatInvoiceEnd(IFPTransactionId vatInvoiceTransactionId, 
    		INumber total,
            IFPDiscount recordDiscount, 
            IFPPayment[] payments, 
            IFiscalPrinter.IFPTransactionExtInfo[] transactionExtInfos) throws EFiscalPrinterException {
    	
        debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.###_TOTAL_przyslany_z_paragonu_") + total, 0);
        debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.###_TOTAL_obliczony_przez_sterownik_") + this.total, 0);
        
        INumber totalPaid = TNumbersFactory.createNumber(0);
        // Only the first default-currency payment counts; card and coupon amounts are summed from
        // their descriptions, not from the component totals.
        for (IFPPayment payment : payments) {
        	if (!payment.isDefaultCurrency()) {
				continue;
			}
        	
            if (!payment.getCash().isZero()) {
            	totalPaid = totalPaid.add(payment.getCash());
            }
            
            if (!payment.getCard().isZero()) {
                IFPExtPaymentDescription[] payement = payment.getCardDescription();
                for (IFPExtPaymentDescription p : payement) {
                	totalPaid = totalPaid.add(p.getValue());
                }
            }
            if (!payment.getCheck().isZero()) {
            	totalPaid = totalPaid.add(payment.getCheck());
            }
            if (!payment.getCoupon().isZero()) {
                IFPExtPaymentDescription[] payement = payment.getCouponDescription();
                for (IFPExtPaymentDescription p : payement) {
                	totalPaid = totalPaid.add(p.getValue());
                }
            }
            if (!payment.getMoneyTransfer().isZero()) {
            	totalPaid = totalPaid.add(payment.getMoneyTransfer());
            }
            if (!payment.getResidual().isZero()) {
            	totalPaid = totalPaid.add(payment.getResidual());
            }
            if (!payment.getCredit().isZero()) {
            	totalPaid = totalPaid.add(payment.getCredit());
            }
            break;
        }
        // Foreign-currency payments add their getTotal amount in the default currency, matching
        // endFiscalReceipt.
        for (IFPPayment payment : payments) {
			if (!payment.isDefaultCurrency() && !payment.getTotalInCurrency().isZero()) {
            	totalPaid = totalPaid.add(payment.getTotal());
            }
		}
        
        // Builds the same up to three 40-character extra lines as sendAdditionalLines, counted in
        // licznik.
        String linie = "";
        int licznik = 0;
        if (cfgDodLinia[0].length() != 0) {
            licznik++;
            linie += TTools.strMax(convertPl(cfgDodLinia[0]), 40) + "\r";
        }
        if (cfgDodLinia[1].length() != 0) {
            licznik++;
            linie += TTools.strMax(convertPl(cfgDodLinia[1]), 40) + "\r";
        }
        if (cfgDodLinia[2].length() != 0) {
            licznik++;
            linie += TTools.strMax(convertPl(cfgDodLinia[2]), 40) + "\r";
        }
        
        // ecrNumber and operator are the values stored by vatInvoiceBegin. They pass through
        // strMinMax with bounds 1 and 2 and pad character '0'. The paid sum and this.total, both
        // formatted to two decimals, close the command.
        String msg = String.format(
        		"", 
        		1, 
        		0, 
        		licznik, 
        		2, 
        		TTools.strMinMax(ecrNumber, 1, 1, '0'), 
        		TTools.strMinMax(convertPl(operator.getName()), 2, 2, '0'), 
        		linie, 
        		totalPaid.toStringFormatted("0.00"), 
        		this.total.toStringFormatted("0.00"));
        
        // Sent through sendAndCheckInvoiceEnd, which can keep waiting and ask the user to wait
        // instead of failing on the first silent poll.
        sendAndCheckInvoiceEnd(calculateChecksum(msg));
    }
    

	/**
	 * Returns the customer block: the name lines, then the address "street, city", separated by
	 * carriage returns. The address keeps at most two wrapped lines. When it needs two, the name
	 * is cut to its first wrapped line; otherwise the name keeps up to two, so the block never
	 * goes over three lines.
	 */
	private String formatVatCustomerName(String customerName, String customerAddressStreet, String customerAddressCity, int maxLineLen) {
		// If wrapping the address throws, customer1 keeps the unwrapped "street, city", and
		// customer2 stays "!" because the name step is skipped.
		String customer1="!";  
		String customer2="!";   
		String[] customer1aux = null;
		try {
			customer1=customerAddressStreet+", "+customerAddressCity;
			customer1aux=TTools.wrapWordsToStrings(customer1, maxLineLen);
		
			// The default case covers two or more wrapped lines, and only the first two are kept;
			// zero lines give an empty address.
			switch(customer1aux.length) {
			default:
				customer1=customer1aux[0]+"\r"+customer1aux[1];
				break;
			case 1:
				customer1=customer1aux[0];
				break;
			case 0:
				customer1="";
				break;
			}
		} catch (Throwable e) {
			locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_formatowania_danych_odbiorcy_")+
					customerName+", "+customerAddressStreet+", "+customerAddressCity +"\"" , e);
			customer1aux = null;
		}
		
		// the customer name is formatted only when the address was formatted successfully
		if (customer1aux != null) {
			try {
				String[] customer23=TTools.wrapWordsToStrings(customerName, maxLineLen);
				// With a two-line address, only one name line is left within the three-line block.
				if (customer1aux.length>1) {
					customer2=customer23[0];
				} else {
					switch(customer23.length) {
					default:
						customer2=customer23[0]+"\r"+customer23[1];
						break;
					case 1:
						customer2=customer23[0];
						break;
					case 0:
						customer2="";
						break;
					}				
				}
			} catch (Throwable e) {
				// If wrapping the name throws, the raw name is used, whatever its length.
				customer2=customerName;
				locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_formatowania_danych_odbiorcy_")+
						customerName+", "+customerAddressStreet+", "+customerAddressCity +"\"" , e);
			}
		}
		
		// convertPl is applied once to the whole joined block.
		String customerTmp =convertPl(customer2+"\r"+customer1);
		
		// Appends (3 minus the carriage-return word count) carriage returns, so a shorter block is
		// padded up to three words and a longer one is left as is.
		int countWords = TTools.countWords(customerTmp, "\r");
		for (int i=countWords; i<3; i++) {
			customerTmp+="\r";
		}
        return customerTmp;
	}
    
	/**
	 * Sends the command up to two times. After each send it waits in checkDLE under a 30-second
	 * port timeout, then polls by sending byte 5 under a 5-second timeout and skips bytes equal to
	 * 17. A reply byte with bit value 4 set makes the method return; otherwise the printer's error
	 * number decides whether to send again or throw.
	 */
	public void sendAndCheckInvoiceEnd(String cmd) throws EFiscalPrinterException {
        int LIC_OPER_CZEK = 2;

        byte b;
        int error = 0;
        long time = System.currentTimeMillis();
        for (int i = 0; i < LIC_OPER_CZEK; i++) {
            sendOnly(cmd);
            TTools.sleep(100);
            // Only the first checkDLE call gets the long 30-second timeout; polling then runs at 5
            // seconds.
            port.setTimeout(30000);
            checkDLE();
            port.setTimeout(5000);
            
            try {
                while (true) {
                    debugIt("", "", 0);
                    port.put((byte) 5, true);

                    do {
                        b = port.get();
                    } while (b == 17);

                    // Any received byte ends the polling loop. With no byte, the loop ends only by
                    // an exception.
                    if (port.bytesReceived() != 0) {
                        break;
                    }
                    debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.(drukarka_nie_odpowiada)"), 0);

                    // Polling goes on while checkDLE returns true or the 30-second window since
                    // time is still open. After that, a busy message is shown, the window restarts
                    // and polling continues.
                    if (checkDLE() || System.currentTimeMillis() <= TIMEOUT_MS_WAIT_FOR_INVOICE + time) {
                        continue;
                    }
                    debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.(okienko_DRUKARKA_ZAJETA)"), 0);
                    errorMessageListener.showErrorMessage(Messages.getInstance().getString("TFiscalPrinterEpson810.Drukarka_jest_zajeta._Poczekaj_chwile_i_nacisnij_OK"));
                    time = System.currentTimeMillis();
                }
            } catch (ESerialPortException ex) {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterEpson810.Drukarka_nie_odpowiada"),
                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
            }
            // When bit value 4 is set, the debug line shows CMD=true and the command counts as
            // done.
            boolean cmdResponse = (b & 4) != 0;
            debugIt("", String.format("%s (CMD=%b)", Integer.toString(b, 2), cmdResponse), 0);
            if (cmdResponse) {
                return;
            }
            error = readErrorNo();
            // Errors 2 and 4 let the loop send the command again; 0 and every other code throw at
            // once as transaction errors.
            switch (error) {
                case 2:
                    break;    // B³¹d przepe³nienia bufora
                case 4:
                    break;     // Bufory zape³nione (d³ugi czas obs³ugi polecenia)
                case 0:
                    throw new EFiscalPrinterException(
                    		Messages.getInstance().getString("TFiscalPrinterEpson810.Drukarka_zglasza_blad,_lecz_kod_bledu_to_0"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, error));
                default:  // Inny b³¹d, który wyklucza ci¹g³oœæ transakcji
                    throw new EFiscalPrinterException(
                    		Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_komunikacji_z_drukarka"),
                            getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, error));
            }
        }
        // This is reached after both attempts ended with error 2 or 4, so the last of those codes
        // is reported as a transaction error.
        if (error != 0) {
            throw new EFiscalPrinterException(
            		Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_komunikacji_z_drukarka"),
                    getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, error));
        } else {
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_komunikacji_z_drukarka"),
			        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
		}
    }

    
    @Override
    public void printRTAS(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean reprint) throws ECardPaymentPrinterException {
    	
    	if(eftPrintableData.getDCC_CurrencyAmount()!=null && !eftPrintableData.getDCC_CurrencyAmount().isZero() &&
    		 eftPrintableData.getDCC_ConversionRate()!=null && !eftPrintableData.getDCC_ConversionRate().isZero()) {
    		
    		printRTASDCC(eftPrintableData, reprint);
    		
    		return;
    	}
    	
    	try {
    		    	   	
    	   	if(eftPrintableData.getTransactionType().compareTo("")==0) {
    	   	  printExStart(22, 3);
    	   	} else {
       	   	  printExStart(22, 0);
      	   	}	
    		
    		printEFTHeader(22, eftPrintableData);
    		if(eftPrintableData.getTransactionType().compareTo("")==0) {
        		printExLine(22, 22); 		
    		} else {
        		printExLine(22, 21);     			
    		}
    		printExEmptyLine(22);
    		printExEmptyLine(22);
    		printExLine(22, 25); 		
    		printExLine(22, 26); 		
    		printExEmptyLine(22);    		
    		if(reprint) {
    			printExLine(22, 30);
    		} else {
    			printExLine(22, 29);
    		}	  
    		printEMVFields(eftPrintableData, 22);
    		printExStop(22);
    		
    	} catch (EFiscalPrinterException ex) {
    		throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_wydruku_potwierdzenia"), ex);
    	}
    }
    
    @Override
    public void printRTAP(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean reprint) throws ECardPaymentPrinterException {

    	if(eftPrintableData.getDCC_CurrencyAmount()!=null && !eftPrintableData.getDCC_CurrencyAmount().isZero() &&
       		 eftPrintableData.getDCC_ConversionRate()!=null && !eftPrintableData.getDCC_ConversionRate().isZero()) {
   		
   		printRTAPDCC(eftPrintableData, reprint);
   		
   		return;
   	}

    	try {
  		    	   	
    	   	if(eftPrintableData.getTransactionType().compareTo("")==0) {
    	   	  printExStart(22, 3);
    	   	} else {
       	   	  printExStart(22, 0);
      	   	}	
    		
    		printEFTHeader(22, eftPrintableData);
    		if(eftPrintableData.getTransactionType().compareTo("")==0) {
        		printExLine(22, 22); 		
    		} else {
        		printExLine(22, 21);     			
    		}
    		printExEmptyLine(22);
    		printExLine(22, 24); 		
    		printExEmptyLine(22);    		
    		if(reprint) {
    			printExLine(22, 30);
    		} else {
    			printExLine(22, 29);
    		}	  
    		printEMVFields(eftPrintableData, 22);
    		printExStop(22);
    		
    	} catch (EFiscalPrinterException ex) {
    		throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_wydruku_potwierdzenia"), ex);
    	}
    }
    
    /**
     * Same flow as printRTAS with no body lines: one empty line after the type line, then the
     * reprint marker and the EMV fields; DCC goes to printRTANDCC.
     */
    @Override
    public void printRTAN(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean reprint) throws ECardPaymentPrinterException {
    	
    	if(eftPrintableData.getDCC_CurrencyAmount()!=null && !eftPrintableData.getDCC_CurrencyAmount().isZero() &&
      		 eftPrintableData.getDCC_ConversionRate()!=null && !eftPrintableData.getDCC_ConversionRate().isZero()) {
  		
  		printRTANDCC(eftPrintableData, reprint);
  		
  		return;
  	}

   	try {
  		    	   	
    	   	if(eftPrintableData.getTransactionType().compareTo("")==0) {
    	   	  printExStart(22, 3);
    	   	} else {
       	   	  printExStart(22, 0);
      	   	}	
    		
    		printEFTHeader(22, eftPrintableData);
    		if(eftPrintableData.getTransactionType().compareTo("")==0) {
        		printExLine(22, 22); 		
    		} else {
        		printExLine(22, 21);     			
    		}
    		printExEmptyLine(22);    		
    		if(reprint) {
    			printExLine(22, 30);
    		} else {
    			printExLine(22, 29);
    		}	  
    		printEMVFields(eftPrintableData, 22);
    		printExStop(22);
    		
    	} catch (EFiscalPrinterException ex) {
    		throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_wydruku_potwierdzenia"), ex);
    	}
    }
    
    @Override
    public void printRTD(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean reprint) throws ECardPaymentPrinterException {

    	if(eftPrintableData.getDCC_CurrencyAmount()!=null && !eftPrintableData.getDCC_CurrencyAmount().isZero() &&
       		 eftPrintableData.getDCC_ConversionRate()!=null && !eftPrintableData.getDCC_ConversionRate().isZero()) {
   		
   		printRTADDCC(eftPrintableData, reprint);
   		
   		return;
   	}
   	
   	try {
    	   	
   		printExStart(22, 4);
    		
    		printEFTHeader(22, eftPrintableData);

    		printExLine(22, 23);    
    		printExEmptyLine(22);
    		if(reprint) {
    			printExLine(22, 30);
    		} else {
    			printExLine(22, 29);
    		}	  
    		printEMVFields(eftPrintableData, 22);
    		printExStop(22);
    		
    	} catch (EFiscalPrinterException ex) {
    		throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_wydruku_potwierdzenia"), ex);
    	}

    }
    
    @Override
    public void printRTE(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean reprint) throws ECardPaymentPrinterException {
    	
    	if(eftPrintableData.getDCC_CurrencyAmount()!=null && !eftPrintableData.getDCC_CurrencyAmount().isZero() &&
       		 eftPrintableData.getDCC_ConversionRate()!=null && !eftPrintableData.getDCC_ConversionRate().isZero()) {
   		
   		printRTADDCC(eftPrintableData, reprint);
   		
   		return;
   	}

   	try {
    	   	
   		printExStart(22, 4);
    		
    		printExLine(22, 0,
    			new String[] {(new Integer(eftPrintableData.getPOSNumber())).toString(), TTools.strMax(convertPl(eftPrintableData.getPOSCashierName()), 7)});
    		printExEmptyLine(22);
    		printExLine(22, 5, (new Integer(eftPrintableData.getPOSTransactionNumber())).toString());
    		printExLine(22, 23);    
    		printExEmptyLine(22);
    		if(reprint) {
    			printExLine(22, 30);
    		} else {
    			printExLine(22, 29);
    		}	  
    		printEMVFields(eftPrintableData, 22);
    		printExStop(22);
    		
    	} catch (EFiscalPrinterException ex) {
    		throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_wydruku_potwierdzenia"), ex);
    	}
    }
      
    /**
     * Prints each non-empty EMV value on its own line, cut to its width; the TC and ARQC both use
     * line id 37. One empty line follows when any of the four values is non-empty.
     */
    @Override
    protected void printEMVFields(ICardPaymentPrinter.IEFTPrintableData eftPrintableData, int id) throws EFiscalPrinterException {
    
    	if(eftPrintableData.getEMV_AID().length()!=0) {
    		printExLine(id, 36, TTools.strMax(eftPrintableData.getEMV_AID(), 33));
    	}
    	if(eftPrintableData.getEMV_TC().length()!=0) {
    		printExLine(id, 37, TTools.strMax(eftPrintableData.getEMV_TC(), 35));
    	}
    	if(eftPrintableData.getEMV_AAC().length()!=0) {
    		printExLine(id, 38, TTools.strMax(eftPrintableData.getEMV_AAC(), 35));
    	}
    	if(eftPrintableData.getEMV_ARQC().length()!=0) {
    		printExLine(id, 37, "" + TTools.strMax(eftPrintableData.getEMV_ARQC(), 29));
    	}
    	if(eftPrintableData.getEMV_AID().length()!=0 || 
    		eftPrintableData.getEMV_TC().length()!=0 ||
    		eftPrintableData.getEMV_AAC().length()!=0 ||
    		eftPrintableData.getEMV_ARQC().length()!=0) {
    		printExEmptyLine(id);    		
    	}
    }
    
    /**
     * Per-line discounts on selects DISCOUNT_IN_VALUE_1; off selects DISCOUNT_IN_PRICE.
     * localPrintRecItem and endFiscalReceipt pass this to calculateItemValue so the running totals
     * stay consistent.
     */
    @Override
    public FPRecItemRoundupMethod getRecItemRoundupMethod() {
        return cfgPrintLineDiscount ? FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_1 : FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
    }
  
    /**
     * Prints a prepaid bill with print id 22 and start mode 1. In order: POS number and cashier,
     * hash code, TID and UID when a TID exists, product and biller, amounts, marker 30 for
     * eventReceipt or 29 otherwise, an optional due date, barcode and wrapped marketing notes.
     * Failures are rethrown as EPrepaidPrinterException.
     */
    @Override
    public void printBill(IBillPrintableData billPrintableData, boolean eventReceipt) throws EPrepaidPrinterException {
    	try {
    		printExStart(22, 1);
    		printExLine(22, 0, 
    				new String[] {String.valueOf(billPrintableData.getPOSNumber()), TTools.strMax(convertPl(billPrintableData.getCashierName()), 7)});
    		// The hash code's first 15 characters go on one line; anything longer goes on a second
    		// line uncut.
    		printExLine(22, 2, TTools.strMax(billPrintableData.getHashCode(), 15) + "\n");
    		if (billPrintableData.getHashCode().length() > 15) {
				printExLine(22, 2, billPrintableData.getHashCode().substring(15) + "\n");
			}
    		
    		if (billPrintableData.getTID().length() != 0) {
    			printExLine(22, 3, 
    				new String[] {TTools.strMax(billPrintableData.getTID(), 8), TTools.strMax(billPrintableData.getUID(), 16)});
    		}	
    		printExLine(22, 5, TTools.strMax(convertPl(billPrintableData.getProductName()), 19));
    		printExLine(22, 6, TTools.strMax(convertPl(billPrintableData.getBillerName()), 35));
    		printExLine(22, 10, 
    				String.format("", billPrintableData.getValOriginalAmount().toStringFormatted("0.00")));
    		// Commission and interest both use line id 15, and each is printed only when it is
    		// non-zero.
    		if (!billPrintableData.getValCommission().isZero()) {
    			printExLine(22, 
    					15, 
    					String.format(
    							"", 
    							billPrintableData.getValCommission().toStringFormatted("0.00")));
    		}
    		if (!billPrintableData.getValInterest().isZero()) {
    			printExLine(22, 15, 
    					String.format("", billPrintableData.getValInterest().toStringFormatted(
    							Messages.getInstance().getString("TFiscalPrinterEpson810.(odsetki)_0.00"))));
    		}
    		printExLine(22, 16,
    				String.format("",billPrintableData.getValTotal().toStringFormatted("0.00")));
    		printExLine(22, 
    				eventReceipt ? 30 : 29);
    		// The due date is printed only when present, formatted through a pattern taken from
    		// the message resources.
    		if (billPrintableData.getDateInvoicePayment() != null) {
				printExLine(22, 37, 
    					convertPl(String.format(Messages.getInstance().getString("TFiscalPrinterEpson810.Termin_platn_%-21tF"), 
    					billPrintableData.getDateInvoicePayment())));
			}
	    
    		printExLine(22, 37, TTools.strMax(billPrintableData.getProductBarcode() + "\n", 35));
    		
			// Notes are wrapped at 35 characters, and each wrapped line passes through
			// convertPrepaidInstrLine.
			String[] strings = TTools.wrapWordsToStrings(convertPl(billPrintableData.getMarketingNotices()).replace("", ""), 35);
			if (strings.length != 0) {
				for (String string : strings) {
					printExLine(22, 37, convertPrepaidInstrLine(string,35));
				}			
			}
    		printExStop(22);  		
    	} catch (EFiscalPrinterException ex) {
    		throw new EPrepaidPrinterException(
    			Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_wydruku_potwierdzenia"), ex);
    	}
    }

    /**
     * Sends one sale or cancel line and keeps this.total and this.totalDiscount in step. With
     * per-line discounts on, the line shows the gross value with its discount. With them off, the
     * discount is folded into the unit price, and the difference goes to totalDiscount for
     * sendAdditionalLines to print.
     */
    protected void localPrintRecItem(
    		IFPTransactionId transactionId, String itemName, String itemCode,
    		IFPVatRate vatRate, INumber quantity, INumber price,
    		IFPDiscount recordDiscount, boolean isCancel) throws EFiscalPrinterException {
    	
    	INumber vatValue = TNumbersFactory.ZERO;
        INumber quantityNetto = TNumbersFactory.ZERO;
        INumber discountValueToPrint = TNumbersFactory.ZERO;
        INumber discountValue = TNumbersFactory.ZERO;
        
        throwBadReceiptId(transactionId);
        String localItemName = formatItemName(itemName, vatRate, 1, 40, ' ');
        
        // Take 3 at 10.00 where calculateItemValue gives 27.00. With per-line discounts on,
        // vatValue is 30.00 and discountValue is 3.00. With them off, the unit price becomes 9.00,
        // vatValue is 27.00 and discountValueToPrint is 30.00 - 27.00 = 3.00.
        if (cfgPrintLineDiscount) {
            vatValue = (quantity.multiply(price)).round(2);
            discountValue = (quantity.multiply(price)).round(2).subtract(calculateItemValue(quantity, price, recordDiscount, getRecItemRoundupMethod()));
            quantityNetto = price;
        } else {
            quantityNetto = price;
            vatValue = calculateItemValue(quantity, price, recordDiscount, getRecItemRoundupMethod());
            if (recordDiscount.getType() != FPDiscountType.NONE && !recordDiscount.getValue().isZero()) {
                quantityNetto = vatValue.divideStd(quantity, 2);
            }
            discountValueToPrint = (quantity.multiply(price)).round(2).subtract(quantity.multiply(quantityNetto).round(2));
        }
        
        
        // A whole quantity prints with no decimals and any other with three, so 2 gives "2" and
        // 1.5 gives "1.500".
        String quantityStr = quantity.toStringFormatted(quantity.isIntegral() ? "0" : "0.000");
        char vatLetter = vatLetter(vatRate);
        String msg;
        // The discounted line form is used only when per-line discounts are on, the discount has a
        // type and a non-zero value, and the computed discount is non-zero. Its codes differ from
        // the receipt level: RATE gives 2 for positive and 4 otherwise, VALUE gives 1 or 3. The
        // discount size is sent as an absolute value.
        if (cfgPrintLineDiscount && recordDiscount.getType() != FPDiscountType.NONE && !recordDiscount.getValue().isZero() && !discountValue.isZero()) {
            int discountType = 0;
            switch (recordDiscount.getType()) {
                case RATE:
                    discountType = recordDiscount.getValue().signum() > 0
                            ? 2
                            : 4;
                    break;
                case VALUE:
                    discountType = recordDiscount.getValue().signum() > 0
                            ? 1
                            : 3;
                    break;
            }
            msg = String.format(
            		"", 
            		isCancel ? 0 : lineNo, 
            		discountType, 
            		localItemName, 
            		quantityStr, 
            		vatLetter, 
            		quantityNetto.toStringFormatted("0.00"),
                    vatValue.toStringFormatted("0.00"), (recordDiscount.getValue().signum() < 0 ? recordDiscount.getValue().negate() : recordDiscount.getValue()).toStringFormatted("0.00"));
        } else {
            // A cancel line is sent with line number 0, in both forms.
            msg = String.format("", isCancel ? 0 : lineNo, localItemName, quantityStr, vatLetter, quantityNetto.toStringFormatted("0.00"), vatValue.toStringFormatted("0.00"));   
        }
        // lineNo advances before the send, so a failed send still uses up a number.
        lineNo++;
        sendAndCheck(calculateChecksum(msg), 4000);
        // Totals change only after the send returns, and a cancel subtracts exactly what the
        // matching sale added.
        if (isCancel) {
            this.total = this.total.subtract(calculateItemValue(quantity, price, recordDiscount, getRecItemRoundupMethod()));
            this.totalDiscount = this.totalDiscount.subtract(discountValueToPrint);
        } else {
            this.total = this.total.add(calculateItemValue(quantity, price, recordDiscount, getRecItemRoundupMethod()));
            this.totalDiscount = this.totalDiscount.add(discountValueToPrint);
        }
    }

    /**
     * Refreshes the status record through readStatus, then fills a new status object with the
     * parts selected by the mode bits. Rate slots holding 101 are skipped, and 100 is reported as
     * a 0% exempt rate. Net equals gross divided by (1 + rate/100), so gross 123.00 at rate 23
     * gives net 100.00. Totalizer letters follow the slot index: slot 0 is 'A', slot 1 is 'B'.
     */
    @Override
    public IFPStatus getPrinterStatus(int mode) throws EFiscalPrinterException {
    	  TNumbersFactory.createNumber(0);
    	  TNumbersFactory.createNumber(0);
    	  TNumbersFactory.createNumber(0);
    	  
        readStatus();
        
        // The number of slots whose rate is not 101 becomes the totalizer count of the result.
        int l = 0;
		for (INumber ptu1 : status.ptu) {
			if (ptu1.compareTo(TNumbersFactory.createNumber(101)) != 0) {
				l++;
			}
		}
        
        // This local status hides the inherited field, so the printer values below are read
        // through this.status.
        AFiscalPrinter.TFPStatus status = new AFiscalPrinter.TFPStatus(l, "Posnet Thermal 1.02");
        if ((mode & STATUS_RQ_RECEIPT_NUMBER) > 0) {
            status.receiptCount = this.status.parNum;
            status.isReceiptCount = true;
            status.invoiceCount = this.status.fvNum;
            status.isInvoiceCount = true;
        }
        if ((mode & STATUS_RQ_CASH) > 0) {
            status.cash = TNumbersFactory.createNumber(this.status.totalCash);
            status.isCash = true;
        }
        if ((mode & STATUS_RQ_TOTALIZERS) > 0) {
            int f = 0;
            for (int i = 0; i < this.status.ptu.length; i++) {
                if (this.status.ptu[i].compareTo(TNumbersFactory.createNumber(101)) != 0) {
                    INumber vatRate;
                    boolean exemption = false;
                    if (this.status.ptu[i].compareTo(TNumbersFactory.createNumber(100)) == 0) {
                        vatRate = TNumbersFactory.createNumber(0);
                        exemption = true;
                    } else {
                        vatRate = TNumbersFactory.createNumber(this.status.ptu[i]);
                    }
                    INumber stawka = vatRate.divideStd(TNumbersFactory.HUNDRED, 4).add(TNumbersFactory.createNumber(1));
                    status.setTotalizer(f++, vatRate, exemption, (char) (i + 65), this.status.brutto[i].divideStd(stawka, 2), this.status.brutto[i]);
                }
            }
            status.isTotalizers = true;
        }
        if ((mode & STATUS_RQ_TOTALIZERS_FV) > 0) {
            int f = 0;
            for (int i = 0; i < this.status.ptu.length; i++) {
                if (this.status.ptu[i].compareTo(TNumbersFactory.createNumber(101)) != 0) {
                    INumber vatRate;
                    boolean exemption = false;
                    if (this.status.ptu[i].compareTo(TNumbersFactory.createNumber(100)) == 0) {
                        vatRate = TNumbersFactory.createNumber(0);
                        exemption = true;
                    } else {
                        vatRate = TNumbersFactory.createNumber(this.status.ptu[i]);
                    }
                    INumber stawka = vatRate.divideStd(TNumbersFactory.HUNDRED, 4).add(TNumbersFactory.createNumber(1));
                    status.setTotalizerFV(f++, vatRate, exemption, (char) (i + 65), this.status.bruttoFV[i].divideStd(stawka, 2), this.status.bruttoFV[i]);
                }
            }
            status.isTotalizersFV = true;
        }
        if ((mode & STATUS_RQ_SERVICEINFO) > 0) {
            status.ramClearCount = this.status.ramResetCounter;
            status.uniqueNumber = this.status.serialNo;
            status.firmwareVersion = "";
            // Fiscal mode 1 maps to FISCAL; any other value maps to TRAINING.
            status.workMode = this.status.fiscalMode == 1
                    ? FPWorkMode.FISCAL
                    : FPWorkMode.TRAINING;
            status.isRAMClearCount = true;
            status.isUniqueNumber = true;
            status.isVersionInfo = true;
            status.isWorkMode = true;
        }
        return status;
    }
    
    /**
     * Reads the status line, whose words are split on ';' or '/'. Its word count must be one of
     * the allowed values, and fields sit at fixed positions. A second request then fills the
     * invoice counter and seven invoice totalizers. The record is cleared first, and a non-numeric
     * field raises NumberFormatException, which is rethrown as EFiscalPrinterException.
     */
    @Override
    protected void readStatus() throws EFiscalPrinterException {
        try {
            sendOnly("");
            String recv = receivePacket();
            // The number of rate fields p1 comes from the word count: (count - 13) / 2 for 13 to
            // 25, so 13 gives 0 and 25 gives 6, while 26 gives 7. Any other count throws before
            // any parsing.
            int[] wordCounts = {13, 15, 17, 19, 21, 23, 25, 26};
            status.clear();
            int licznik = TTools.countWords(recv, ";/");
            int p1 = -1;
            for (int wordCount : wordCounts) {
                if (licznik == wordCount) {
                    if (licznik == 26) {
                        p1 = 7;
                    } else {
                        p1 = (licznik - 13) / 2;
                    }
                    break;
                }
            }
            if (p1 == -1) {
                throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24_lub_25."));
            }
            String word0 = TTools.selectWord(recv, 0, ";/").replace("", "");
            status.lastErrorNo = Integer.valueOf(word0);
            status.fiscalMode = Integer.valueOf(TTools.selectWord(recv, 1, ";/"));
            status.workMode = Integer.valueOf(TTools.selectWord(recv, 2, ";/"));
            status.transactionFlag = Integer.valueOf(TTools.selectWord(recv, 3, ";/"));
            status.ramResetCounter = Integer.valueOf(TTools.selectWord(recv, 4, ";/"));
            // Word 5 is not read.
            status.lastRecordingPy = Integer.valueOf(TTools.selectWord(recv, 6, ";/"));
            status.lastRecordingPm = Integer.valueOf(TTools.selectWord(recv, 7, ";/"));
            status.lastRecordingPd = Integer.valueOf(TTools.selectWord(recv, 8, ";/"));
            // Rates fill ptu[0] up to ptu[p1-1] from word 9 on; slot 6 is then set to 100 whatever
            // was parsed.
            for (int i = 9; i < p1 + 9; i++) {
                status.ptu[i - 9] = TNumbersFactory.createNumber(TTools.selectWord(recv, i, ";/"));
            }
            status.ptu[6] = TNumbersFactory.createNumber(100);
            status.parNum = Integer.valueOf(TTools.selectWord(recv, p1 + 9, ";/"));
            // p1 totalizers followed, when p1 is below seven, by the totalizer for exempt sales
            for (int i = p1 + 9 + 1; i < licznik - 2; i++) {
                // Example with 25 words: p1 is 6 and the receipt count is word 15. Words 16 to 21
                // fill brutto[0] to brutto[5], word 22 goes to brutto[6], cash is word 23 and the
                // serial number word 24.
                if (i < p1 + 9 + 1 + p1) {
                    status.brutto[i - p1 - 9 - 1] = TNumbersFactory.createNumber(TTools.selectWord(recv, i, ";/"));
                } else {
                    status.brutto[6] = TNumbersFactory.createNumber(TTools.selectWord(recv, i, ";/"));
                }
            }
            // The last two words are always the cash total and the serial number.
            status.totalCash = TNumbersFactory.createNumber(TTools.selectWord(recv, licznik - 2, ";/"));
            status.serialNo = TTools.selectWord(recv, licznik - 2 + 1, ";/");
            // A checksummed command closes the first exchange before the second request is sent.
            sendOnly(calculateChecksum(""));
            sendOnly("");
            recv = receivePacket();
            String wordFV = TTools.selectWord(recv, 0, ";/");
            // The invoice count starts two characters past a marker found in the first word; words
            // 1 to 7 fill bruttoFV[0] to bruttoFV[6].
            status.fvNum = Integer.valueOf(wordFV.substring(wordFV.indexOf("") + 2, wordFV.length()));
            for (int i = 1; i <= 7; i++) {
                status.bruttoFV[i - 1] = TNumbersFactory.createNumber(TTools.selectWord(recv, i, ";/"));
            }
            sendOnly(calculateChecksum(""));
        } catch (NumberFormatException ex) {
            throw new EFiscalPrinterException(ex.getMessage(), ex);
        }
    }

    @Override
    public int getMaxLinesCount() { 
    	// A fixed 145, independent of configuration.
    	return 145;
    }  
    
    @Override
    public boolean isVatInvoiceSupported() {
    	// Always true for this driver, which implements the three vatInvoice methods above.
    	return true;
    }
}
