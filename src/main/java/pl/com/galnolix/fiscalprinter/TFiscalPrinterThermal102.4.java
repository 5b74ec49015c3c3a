package pl.com.galnolix.fiscalprinter;

import java.util.Calendar;

import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterThermal102 extends AFiscalPrinter implements
		IFiscalPrinter {

	public void printRTADDCC(ICardPaymentPrinter.IEFTPrintableData EFTdata, boolean mustSignature)
			throws ECardPaymentPrinterException {
		try {
			printExStart(3, 0);
			try {

				// canceled is always true here, so the header prints "TRANSACTION VOIDED" and no
				// cardholder statement is printed.
				printEFTHeaderDCC(3, EFTdata, true);
				printExLine(3, 0, new String[] { "", "" });
				if ((EFTdata.getMessageReceipt() != null)
						&& (EFTdata.getMessageReceipt().length() > 0)) {
					String tmp[] = TTools.wrapWordsToStrings(
							EFTdata.getMessageReceipt(), 26);
					for (int counter = 0, max = tmp.length; counter < max; counter++) {
						printExLine(3, 0, new String[] { "", tmp[counter] });
					}
					printExLine(3, 0, new String[] { "", "" });
				}
				printEFTFooterDCC(3, EFTdata, mustSignature);
			} finally {
				// The finally block closes the document even when a line fails, and the printer
				// error is then rewrapped as a card-payment exception.
				printExStop(3);
			}

		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	@Override
	public void printPrepaid(IPrepaidPrintableData prepaidData,boolean isCopy)
			throws EPrepaidPrinterException {
		try {
			printExStart(3, 0);
			StringBuilder prepaidReportBuilder = new StringBuilder();

			prepaidReportBuilder.append("\n");
			prepaidReportBuilder.append(Messages.getInstance().getString("TFiscalPrinterThermal102.$cPOTWIERDZENIE_DOLADOWANIA"));
			prepaidReportBuilder.append(String.format("$c%s NR:\n", isCopy ? Messages.getInstance().getString("TFiscalPrinterThermal102.KOPIA") : Messages.getInstance().getString("TFiscalPrinterThermal102.ORYGINAL")));
			
			prepaidReportBuilder.append("$c"
					+ TTools.strMax(prepaidData.getHashCode(), 26) + "\n");
			
			prepaidReportBuilder.append(" \n");
			
			prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Kasa__%19d"),
					prepaidData.getPOSNumber()));
			
			prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Kasjer%19s"), TTools
					.strMax(convertPl(prepaidData.getCashierName()), 19)));
			
			prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Data_trans.___%1$tF_%1$tT"),
					prepaidData.getDateTimeCurrent()));
			
			if (prepaidData.getDateTimeExpiration() != null)
				prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Data_waznosci_%tF"),
						prepaidData.getDateTimeExpiration())); // format daty - patrz klasa java.util.Formatter
			if (prepaidData.getTID().length() != 0)
				prepaidReportBuilder.append(String.format("TID: %21s\n", TTools
						.strMax(prepaidData.getTID(), 21)));
			if (prepaidData.getSerialNo().length() != 0)
				prepaidReportBuilder.append(String.format("SN:  %21s\n", TTools
						.strMax(prepaidData.getSerialNo(), 21)));
			if (prepaidData.getProductName().length() != 0)
				prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Tytulem_%17s"), TTools
						.strMax(convertPl(prepaidData.getProductName()), 17)));
			prepaidReportBuilder.append(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Wartosc_PLN_%13s"), prepaidData
					.getValue().toStringFormatted("0.00")));
			if (prepaidData.getCode().length() != 0) {
				// The code is cut into 17-character chunks so that "TELEKOD: " (9 characters) plus
				// one chunk fills exactly 26 characters, e.g. a 30-character code prints on two
				// lines.
				String tokenCode[] = TTools
						.split(prepaidData.getCode(), 17);
				
				for(int i=0; i<tokenCode.length; i++)
				{
					prepaidReportBuilder.append(String.format("\nTELEKOD: %17s",
							tokenCode[i]));
				}
			}
			
			// The "$l" marker is turned into a line of its own by printInstructions. usingExStart
			// is false because this text must stay inside the document already opened with
			// printExStart(3, 0).
			printInstructions(prepaidReportBuilder.append("$l").append(prepaidData.getInstructions()).toString(), 26, false);

			// Wysyłanie wywoływania kodu kreskowego i jego druk.
			if (!isCopy && prepaidData.getCode().length() > 0)
				sendOnly(calculateChecksum(String.format(
						"\u001BP%d;%d;0$w%s\r", 3, 254, prepaidData.getCode())));

			printExStop(3);
		} catch (EFiscalPrinterException exc) {
			throw new EPrepaidPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), exc);
		}
	}

	/**
	 * Drukowanie bonu promocyjnego
	 */
	@Override
	public void printCoupon(ICouponsPmtCoupon coupon, String mktNoticesMessage) throws ECouponsException {
		try {
			// Nagłówek bonu
			printExStart(25, 0);
			
			// zostawiamy pusta linię pomiędzy informacją na bilingu a wydrukiem bonu
			printExEmptyLine(25);

			// kod kreskowy bonu
			sendOnly(calculateChecksum(String.format("\u001BP%d;%d;0$w%s\r", 25, 254, coupon.getBarcode())));

			// Treść główna
			printExLine(25, 0, new String[] { "", mktNoticesMessage, "" }); 
			
			if (coupon.getCouponAmountType() == ICouponsPmtCoupon.CouponAmountType.procent) {		// rabat procentowy
				printExLine(25, 4, coupon.getAmount().toStringFormatted("0.00") + " %");	
			} else {
				// Without a currency code the amount is labelled PLN; a percentage discount never
				// gets a currency.
				String currencyShortcut = coupon.getCurrencyCode() != null && coupon.getCurrencyCode().length() > 0
						? " " + coupon.getCurrencyCode() : " PLN";
				printExLine(25, 4, coupon.getAmount().toStringFormatted("0.00") + currencyShortcut);
			}
			
			// A missing validity date prints as "-".
			String fromDate = "-", toDate = "-";
			if (coupon.getValidFrom() != null) fromDate = coupon.getValidFrom().toStringFormatted("dd-MM-yyyy");
			if (coupon.getValidTo() != null) toDate = coupon.getValidTo().toStringFormatted("dd-MM-yyyy");
			printExLine(25, 7, Messages.getInstance().getString("TFiscalPrinterThermal102._______od_") + fromDate + Messages.getInstance().getString("TFiscalPrinterThermal102._do_") + toDate);

			printExStop(25);
		} catch (EFiscalPrinterException e) {
			throw new ECouponsException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_bonu"), e, false);
		}
	}

	/**
	 * Drukuje potwierdzenie płatności rachunku. Inne typy nagłówka nie są
	 * drukowane.
	 */
	@Override
	public void printBill(IBillPrintableData billData, boolean isCopy) throws EPrepaidPrinterException {
		// Every header type other than ACCEPT_BILL returns without printing anything.
		if (billData.getHeaderType() != IBillPrintableData.HeaderTypes.ACCEPT_BILL) return;
		try {
			// potwierdzenie płatności rachunku
			printExStart(22, 1);
			printExLine(22, 0, new String[] { String.valueOf(billData.getPOSNumber()),
					TTools.strMax(convertPl(billData.getCashierName()), 7) });
			printExLine(22, 2, TTools.strMax(billData.getHashCode(), 15) + "\n");
			// The first 15 characters of the hash code go on one line and the rest goes on a
			// second line without truncation, e.g. 20 characters print as 15 + 5.
			if (billData.getHashCode().length() > 15) {
				printExLine(22, 2,
						billData.getHashCode().substring(15) + "\n");
			}
			if (billData.getTID().length() != 0) {
				printExLine(22, 3, new String[] { TTools.strMax(billData.getTID(), 8),
						TTools.strMax(billData.getUID(), 16) });
			}
			printExLine(22, 5, TTools.strMax(convertPl(billData.getProductName()), 19));
			printExLine(22, 6, TTools.strMax(convertPl(billData.getBillerName()), 35));
			printExLine(22, 10, String.format("%22s",
					billData.getValOriginalAmount().toStringFormatted("0.00")));
			if (!billData.getValCommission().isZero()) {
				printExLine(22, 15, String.format("%18s", billData.getValCommission().toStringFormatted("0.00")));
			}
			if (!billData.getValInterest().isZero()) {
				printExLine(22, 15, String.format("%18s",
						billData.getValInterest().toStringFormatted(Messages.getInstance().getString("TFiscalPrinterThermal102.(odsetki)_0.00"))));
			}
			printExLine(22, 16, String.format("%18s", billData.getValTotal().toStringFormatted("0.00")));
			printExLine(22, isCopy ? 30 : 29, new String[0]);
			if (billData.getDateInvoicePayment() != null) {
				printExLine(22, 6, convertPl(String.format(Messages.getInstance().getString("TFiscalPrinterThermal102.Termin_platn_%-20tF"), billData.getDateInvoicePayment())));
			}
			printExLine(22, 6, TTools.strMax(billData.getProductBarcode(), 34));

			printExStop(22);

			// Na końcu wysyłamy reklamy
			printInstructions(billData.getMarketingNotices(), 26);

		} catch (EFiscalPrinterException exc) {
			throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), exc);
		}
	}
	
	private void printInstructions(String text, int lineLength) throws EFiscalPrinterException {
		printInstructions(text, lineLength, true);
	}

	
	/**
	 * Drukuje tekst instrukcji zawinięty do podanej długości linii,
	 * opcjonalnie w osobnym wydruku (printExStart/printExStop).
	 */
	private void printInstructions(String text, int lineLength, boolean usingExStart) throws EFiscalPrinterException {
		// Markers are expanded before wrapping: "$n" becomes a line break and "$l" is put on a
		// line of its own. Any line containing "$d" is dropped entirely.
		text = convertPl(text);
		text = text.replace("$n", "\n");
		text = text.replace("$l", "\n$l\n");
		String tokens[] = TTools.strSplit(text, "\n");
		text = "";
		for (String wrappedString : tokens) {
			if (!wrappedString.contains("$d")) // NOTE: bez drukowania dolnych separatorów.
				text += wrappedString + "\n";
		}
		String words[] = TTools.wrapWordsToStrings(text, lineLength);
		// Returns before printExStart when there is nothing to print, so an empty text never opens
		// an empty document.
		if (words.length == 0) return;
		if (usingExStart) printExStart(3, 0);
		for (String wrappedString : words) {
			printExLine(3, 0,
					new String[] { "", convertPrepaidInstrLine(wrappedString, lineLength) });
		}
		if (usingExStart) printExStop(3);
	}

	@Override
	public void freePrinter(boolean closeConnection, boolean reset,
			String param) {
		// reset and param are ignored; only the connection may be closed.
		if (closeConnection)
			this.closeConnection();
	}

	@Override
	public void printCashStatusReport(
		IFPCustomShiftReportDef shiftReportDef) throws EFiscalPrinterException {
		
			try {
				printExStart(5, 0);
				printExLine(5, 0, convertPl(TTools.strMax(formatCashierName(shiftReportDef.getOperator()),8)));
				

				/**
				 * Najpierw płatności w walucie domyślnej, potem w pozostałych
				 * walutach; numeracja linii jest ciągła (01, 02, 03 ...).
				 */
				int globalCounter = 1;

				// The default currency is listed first, and the break stops after the first entry
				// that has it. The second loop then adds every other currency, and numbering
				// continues across both loops.
				for (IFPPayment fpPayment : shiftReportDef.getPaymentInfo()){
					
					if (fpPayment.isDefaultCurrency()){
						// Zero amounts are skipped and use no number, so lines stay 01, 02, 03
						// with no gaps. Past 99, "%02d" prints three digits.
						if (!fpPayment.getCashInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.GOTOWKA"), fpPayment.getCashInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCardInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.KARTY"), fpPayment.getCardInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCheckInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.CZEKI"), fpPayment.getCheckInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCouponInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.BONY"), fpPayment.getCouponInCurrency());
							globalCounter++;
						}
						if (!fpPayment.getResidualInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.INNE"), fpPayment.getResidualInCurrency());
							globalCounter++;
						}
						break;
					}
				}
				for (IFPPayment fpPayment : shiftReportDef.getPaymentInfo()){
					if (!fpPayment.isDefaultCurrency()){
						if (!fpPayment.getCashInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.GOTOWKA"), fpPayment.getCashInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCardInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.KARTY"), fpPayment.getCardInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCheckInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.CZEKI"), fpPayment.getCheckInCurrency());
							globalCounter++;	
						}
						if (!fpPayment.getCouponInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.BONY"), fpPayment.getCouponInCurrency());
							globalCounter++;
						}
						if (!fpPayment.getResidualInCurrency().isZero()){
							printCashStatusLine(globalCounter, fpPayment.getCurrencyCode(), Messages.getInstance().getString("TFiscalPrinterThermal102.INNE"), fpPayment.getResidualInCurrency());
							globalCounter++;
						}
					}
				}	
						
		} finally {
			printExStop(5);
		}
	}

	private void printCashStatusLine(int counter, String currencyCode,	String paymentType, INumber amountInCurrency) throws EFiscalPrinterException {
		printExLine(5, 1, new String[]{String.format("%02d", counter),convertPl(TTools.strMax(currencyCode,3)),convertPl(TTools.strMax(paymentType,12)), ""});	
		printExLine(5, 2, new String[]{"", TTools.strMax(amountInCurrency.toStringFormatted("0.00"),15)});
	}

	protected void printExLine(int groupNo, int lineNo, String text) throws EFiscalPrinterException {		
		printExLine(groupNo, lineNo, new String[]{text});		
	}

	/**
	 * Builds one ESC P command: the group and line number, then every column followed by a
	 * carriage return. An empty column still sends its '\r', so blank leading columns keep the
	 * following text in its column; an empty array sends the bare command with no text.
	 */
	protected void printExLine(int groupNo, int lineNo, String[] columns) throws EFiscalPrinterException {
		
		String commandStr = String.format("\u001BP%d;%d$w", groupNo, lineNo);
		
		int maxCol = columns.length;
		
		for (int curCol = 0; curCol < maxCol; curCol++){ 
			commandStr += columns[curCol];
			commandStr +=	'\r';
		}
		sendOnly(calculateChecksum(commandStr));
	}
	
	protected void printExEmptyLine(int groupNo) throws EFiscalPrinterException {
		// Line number 255 is the empty-line code in this protocol; no text follows the command.
		String commandStr = String.format("\u001BP%d;255$w", groupNo);
		sendOnly(calculateChecksum(commandStr));
	}

	protected void printExStart(int docNo, int isFiscal) throws EFiscalPrinterException {
		sendOnly(calculateChecksum(String.format("\u001BP0;%d;%d$w", docNo, isFiscal)));
	}
	
	protected void printExStop(int docNo) throws EFiscalPrinterException {
		// Only the closing command waits for and checks the printer's reply; start and line
		// commands are sent without checking, so errors in a document surface here.
		sendAndCheckOnlyOnce(calculateChecksum(String.format("\u001BP1;%d;0;0$w", docNo)));
	}
	
	protected void printEFTHeader(int docNo, ICardPaymentPrinter.IEFTPrintableData EFTdata) throws EFiscalPrinterException {
		
		printExLine(docNo, 0, new String[] {new Integer(
				EFTdata.getPOSNumber()).toString(),
			TTools.strMax(convertPl(EFTdata.getPOSCashierName()), 7)});
		printExLine(docNo, 2, new Integer(EFTdata.getTransactionNumber()).toString());
		printExLine(docNo, 4, new String[]{EFTdata.getCardAcceptorTerminalIdentification(), EFTdata.getCardAcceptorIdentificationCodeMID()});
		printExEmptyLine(docNo);
		printExLine(docNo, 5, new Integer(EFTdata.getPOSTransactionNumber()).toString());
		printExLine(docNo, 8, EFTdata.getCardName());
		
		String expYear, expMonth;
		// The year is shortened to two digits and the month shifted from Calendar's zero-based
		// value, e.g. 2027 and MONTH 0 give "27" and "01". Any year ending in 00 is treated as a
		// missing date, and both fields print "**".
		expYear  = String.format("%02d",EFTdata.getDateExpiration().get(Calendar.YEAR) % 100);
		expMonth = String.format("%02d",EFTdata.getDateExpiration().get(Calendar.MONTH) + 1);
		
		// Brak daty ważności - drukujemy "**"
		if (expYear.equals("00")) { expMonth = "**"; expYear = "**"; }
		
		printExLine(docNo, 9, new String[]{EFTdata.getPrimaryAccountNumber_Receipt() + "("+EFTdata.getCardDataInputModeIndicator()+")",
			expMonth,
			expYear});
		printExEmptyLine(docNo);
		// The transaction amount arrives in minor units, e.g. 12345 becomes 123.45.
		INumber amount =
			TNumbersFactory.createNumber(EFTdata.getAmountTransaction())
					.divideStd(TNumbersFactory.createNumber(100), 2);
		printExLine(docNo, EFTdata.getTransactionType().equals("R") ? 11 : 10, amount
				.toStringFormatted("0.00"));
		if (!EFTdata.getCashbackAmountAuthorized().isZero()) {
			printExLine(docNo, 12, EFTdata.getCashbackAmountAuthorized()
					.toStringFormatted("0.00"));
			printExLine(docNo, 16, EFTdata.getCashbackAmountAuthorized().add(amount)
					.toStringFormatted("0.00"));
		}
		if (EFTdata.getApprovalCode().length() > 0)
			printExLine(docNo, 17, EFTdata.getApprovalCode());
		printExEmptyLine(docNo);
	}
	
	protected void printEFTHeaderDCC(int docNo, ICardPaymentPrinter.IEFTPrintableData EFTdata, boolean canceled) throws EFiscalPrinterException {
		printExLine(docNo, 0, new String[] { "",
				prepareLine("POS ID:", String.valueOf(EFTdata.getPOSNumber()))});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("Cashier:", convertPl(EFTdata
						.getPOSCashierName()))});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("Slip number:", String.valueOf(EFTdata
						.getTransactionNumber()))});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("Tran. number:", String.valueOf(EFTdata
						.getPOSTransactionNumber()))});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("TID:", EFTdata.getCardAcceptorTerminalIdentification())});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("MID:", EFTdata.getCardAcceptorIdentificationCodeMID())});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("Card:", TTools.strMax(EFTdata.getCardName(),26))});

		String expYear, expMonth;
		expYear = String.format("%02d", EFTdata.getDateExpiration().get(
				Calendar.YEAR) % 100);
		expMonth = String.format("%02d", EFTdata.getDateExpiration().get(
				Calendar.MONTH) + 1);

		if (expYear.equals("00")) {
			expMonth = "**";
			expYear = "**";
		}

		printExLine(docNo, 0, new String[] { "", prepareLine("Valid to:",
				String.format("%s/%s", expMonth, expYear))});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("", EFTdata.getPrimaryAccountNumber_Receipt() + " ("
						+ EFTdata.getCardDataInputModeIndicator() + ")")});

		printExLine(docNo, 0, new String[] { "", ""});

		// A voided slip shows only the voided banner. Otherwise the banner is REFUND for type "R"
		// and SALE for any other type.
		if (canceled) {
			printExLine(docNo, 0, new String[] { "",
					convertPl("    TRANSACTION VOIDED    ")});
		} else {
			if (EFTdata.getTransactionType().compareTo("R") == 0) {
				printExLine(docNo, 0, new String[] { "",
						convertPl("          REFUND          ")});
			} else {
				printExLine(docNo, 0, new String[] { "",
						convertPl("           SALE           ")});
			}

		}

		// Kwota transakcji
		INumber amount = TNumbersFactory.createNumber(EFTdata
				.getAmountTransaction())
				.divideStd(TNumbersFactory.createNumber(100), 2);
		// Jeśli sprzedaż, to oznaczamy normalnie
		if (!EFTdata.getTransactionType().equals("R"))
			printExLine(docNo, 0, new String[] { "",
					prepareLine("Amount:", amount.toStringFormatted("0.00")+" PLN")});
		else
			// Jak jest zwrotem, to wiadomo
			printExLine(docNo, 0, new String[] { "",
					prepareLine("Refund:", amount.toStringFormatted("0.00")+" PLN")});
		if (!EFTdata.getCashbackAmountAuthorized().isZero()) {
			printExLine(docNo, 0, new String[] { "",
					prepareLine("Cashback:", EFTdata
							.getCashbackAmountAuthorized().toStringFormatted(
									"0.00"))});
		}

		printExLine(docNo, 0, new String[] { "", prepareLine("Exchange Rate*:","")});
		printExLine(docNo, 0, new String[] { "",
				prepareLine("1 PLN =", EFTdata.getDCC_ConversionRate()
						.toStringFormatted("0.0000")
						+ " " + EFTdata.getDCC_CurrencyShortcut())});
		// A zero commission prints as "no commission" text instead of 0.00.
		if (EFTdata.getDCC_ConversionCommision().isZero()) {
			printExLine(docNo, 0, new String[] { "",
					prepareLine("Commision:", "no commision")});
		} else {
			printExLine(docNo, 0, new String[] { "",
					prepareLine("Commision:", EFTdata
							.getDCC_ConversionCommision().toStringFormatted(
									"0.00"))});
		}
		printExLine(docNo, 0, new String[] { "",
				prepareLine("Fee/Mark-Up:", EFTdata.getDCC_ConversionMarkUp())});

		printExLine(docNo, 0, new String[] { "", ""});
		printExLine(docNo, 0, new String[] { "",
				convertPl("      Final amount in     ")});
		printExLine(docNo, 0, new String[] { "",
				convertPl("   transaction currency   ")});
		printExLine(docNo, 0, new String[] { "",
				convertPl(TTools.strCenter(EFTdata.getDCC_CurrencyAmount()
						.toStringFormatted("0.00")+ " "+EFTdata.getDCC_CurrencyShortcut() , 26, ' '))});
		printExLine(docNo, 0, new String[] { "", ""});
		// The provider block is printed only when a service name is set; each wrapped line is
		// centred in 26 characters.
		if ((EFTdata.getDCC_Service() != null)
				&& (EFTdata.getDCC_Service().length() > 0)) {

			printExLine(docNo, 0, new String[] { "",
					prepareLine("* This currency conversion", "")});
			printExLine(docNo, 0, new String[] { "",
					prepareLine("    and exchange rate is  ", "")});
			printExLine(docNo, 0, new String[] { "",
					prepareLine("         provided by:     ", "")});
			String tmp[] = TTools.wrapWordsToStrings(convertPl(EFTdata
					.getDCC_Service()), 26);
			for (int counter = 0, max = tmp.length; counter < max; counter++) {
				printExLine(docNo, 0, new String[] { "",
						TTools.strCenter(tmp[counter], 26, ' ')});
			}
		}

		// The cardholder statement and the charge request are printed only when the transaction is
		// not canceled.
		if (canceled == false) {
			printExLine(docNo, 0, new String[] { "", ""});
			// A literal backslash-n in the configured statement becomes a line break. An empty or
			// null statement falls back to the built-in English text.
			String cardholderStatement = new String();
			if ((EFTdata.getDCC_Statement() != null)
					&& (EFTdata.getDCC_Statement().length() > 0)) {
				// makes ability of using multiple lines
				cardholderStatement = EFTdata.getDCC_Statement().replace("\\n",
						"\n");
			} else {
				cardholderStatement = "I have chosen not to use card issuer currency conversion method and I will have no recourse against card issuer concerning the currency conversion or its disclosure";
			}
			String tmp[] = TTools.wrapWordsToStrings(cardholderStatement, 26);
			for (int counter = 0, max = tmp.length; counter < max; counter++)
				printExLine(docNo, 0, new String[] { "", tmp[counter]});

			printExLine(docNo, 0, new String[] { "", ""});

			printExLine(docNo, 0, new String[] { "",
					convertPl(" Please charge my account ")});
		}
	}
}
