package pl.com.galnolix.fiscalprinter;

import java.util.Calendar;

import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.stela.tools.TCrc16;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Obsługa drukarki Combo 101.
 */
class TFiscalPrinterCombo101 extends AFiscalPrinter implements IFiscalPrinter {

	protected class TPacketOut {

		protected final String commandID;
		protected final TParamOut[] params;

		protected TPacketOut(String commandID, TParamOut... params) {
			this.commandID = commandID;
			this.params = params;
		}

		@Override
		public String toString() {
			return new String(toBytes(), 0).replaceAll("\u0002", "[STX]").replaceAll("\u0003", "[ETX]").replaceAll("\t",
					"[TAB]").replaceAll("\n", "[LF]");
		}

		protected byte[] toBytes() {
			StringBuilder result = new StringBuilder();
			result.append((char) 2);
			result.append(commandID);
			result.append('\t');
			for (TParamOut param : params) {
				result.append(param.paramID);
				result.append(param.paramValue);
				result.append('\t');
			}
			result.append(String.format("#%04X", TCrc16.calculate(result.substring(1))));
			result.append((char) 3);
			return TTools.strLSBBytes(result.toString());
		}
	}

	protected void printEFTHeader(int receiptFormNo, ICardPaymentPrinter.IEFTPrintableData eft) throws EFiscalPrinterException {
		// Wydruk nagłówka terminala.
		String casherName = TTools.strMax(convertPl(eft.getPOSCashierName()), 7);
		printFormLine(receiptFormNo, 0, String.valueOf(eft.getPOSNumber()), casherName);
		printFormLine(receiptFormNo, 2, TTools.strPadRight(String.valueOf(eft.getTransactionNumber()), 15, ' '));
		printFormLine(receiptFormNo, 4, TTools.strMax(eft.getCardAcceptorTerminalIdentification(), 8), TTools
				.strMax(eft.getCardAcceptorIdentificationCodeMID(), 16));
		printFormCommand(receiptFormNo, 0);
		printFormLine(receiptFormNo, 5, TTools.strPadRight(String.valueOf(eft.getPOSTransactionNumber()), 19, ' '));
		// Wydruk danych transakcji
		printFormLine(receiptFormNo, 8, TTools.strMax(eft.getCardName(), 33));
		String PAN = eft.getPrimaryAccountNumber_Receipt() + "(" + eft.getCardDataInputModeIndicator() + ")";
		String year = String.format("%02d", eft.getDateExpiration().get(Calendar.YEAR) % 100);
		String month = String.format("%02d", eft.getDateExpiration().get(Calendar.MONTH) + 1);
		if (year.equals("00")) {
			year = month = "**";
		}
		printFormLine(receiptFormNo, 9, PAN, year, month);
		printFormCommand(receiptFormNo, 0);
		INumber transactionAmount = TNumbersFactory.createNumber(eft.getAmountTransaction()).divideStd(TNumbersFactory.createNumber(100), 2);
		String al;
		al = TTools.strPadRight(transactionAmount.toStringFormatted("0.00"), 22, ' ');
		printFormLine(receiptFormNo, eft.getTransactionType().equals("R") ? 11 : 10, al);
		if (!eft.getCashbackAmountAuthorized().isZero()) {
			al = TTools.strPadRight(eft.getCashbackAmountAuthorized().toStringFormatted("0.00"), 22, ' ');
			printFormLine(receiptFormNo, 12, al);
			al = TTools
					.strPadRight(eft.getCashbackAmountAuthorized().add(transactionAmount).toStringFormatted("0.00"), 22, ' ');
			printFormLine(receiptFormNo, 57, "PLN", al);
		}
		if (eft.getApprovalCode().length() > 0) {
			printFormLine(receiptFormNo, 17, TTools.strMax(eft.getApprovalCode(), 16));
		}
		printFormCommand(receiptFormNo, 0);
	}

	protected void printEFTHeaderDCC(int receiptFormNo, ICardPaymentPrinter.IEFTPrintableData eft, boolean isVoid) throws EFiscalPrinterException {
		// Wydruk nagłówka terminala.
		printFormLine(receiptFormNo, 0, "", prepareLine("POS ID:", String.valueOf(eft.getPOSNumber())));
		printFormLine(receiptFormNo, 0, "", prepareLine("Cashier:", convertPl(eft.getPOSCashierName())));
		printFormLine(receiptFormNo, 0, "", prepareLine("Slip number:", String.valueOf(eft.getTransactionNumber())));
		printFormLine(receiptFormNo, 0, "", prepareLine("Tran. number:", String.valueOf(eft.getPOSTransactionNumber())));
		printFormLine(receiptFormNo, 0, "", prepareLine("TID:", eft.getCardAcceptorTerminalIdentification()));
		printFormLine(receiptFormNo, 0, "", prepareLine("MID:", eft.getCardAcceptorIdentificationCodeMID()));

		// Wydruk danych transakcji
		printFormLine(receiptFormNo, 0, "", prepareLine("Card:", TTools.strMax(eft.getCardName(), 26)));

		String year = String.format("%02d", eft.getDateExpiration().get(Calendar.YEAR) % 100);
		String month = String.format("%02d", eft.getDateExpiration().get(Calendar.MONTH) + 1);
		if (year.equals("00")) {
			year = month = "**";
		}
		printFormLine(receiptFormNo, 0, "", prepareLine("Valid to:", String.format("%s/%s", month, year)));
		printFormLine(receiptFormNo, 0, "", prepareLine("", eft.getPrimaryAccountNumber_Receipt() + " (" + eft.getCardDataInputModeIndicator() + ")"));
		printFormLine(receiptFormNo, 0, "", "");
		if (isVoid) {
			printFormLine(receiptFormNo, 0, "", convertPl("    TRANSACTION VOIDED    "));
		} else if (eft.getTransactionType().compareTo("R") == 0) {
			printFormLine(receiptFormNo, 0, "", convertPl("          REFUND          "));
		} else {
			printFormLine(receiptFormNo, 0, "", convertPl("           SALE           "));
		}

		INumber transactionAmount = TNumbersFactory.createNumber(eft.getAmountTransaction()).divideStd(TNumbersFactory.createNumber(100), 2);

		if (!eft.getTransactionType().equals("R")) {
			printFormLine(receiptFormNo, 0, "", prepareLine("Amount:", transactionAmount.toStringFormatted("0.00") + " PLN"));
		} else {
			printFormLine(receiptFormNo, 0, "", prepareLine("Refund:", transactionAmount.toStringFormatted("0.00") + " PLN"));
		}

		if (!eft.getCashbackAmountAuthorized().isZero()) {
			printFormLine(receiptFormNo, 0, "", prepareLine("Cashback:", eft.getCashbackAmountAuthorized().toStringFormatted("0.00")));
		}

		printFormLine(receiptFormNo, 0, "", prepareLine("Exchange Rate:*:", ""));
		printFormLine(receiptFormNo, 0, "", prepareLine("1PLN = ", eft.getDCC_ConversionRate().toStringFormatted("0.0000") + " "
				+ eft.getDCC_CurrencyShortcut()));
		if (eft.getDCC_ConversionCommision().isZero()) {
			printFormLine(receiptFormNo, 0, "", prepareLine("Commision:", "no commision"));
		} else {
			printFormLine(receiptFormNo, 0, "", prepareLine("Commision:", eft.getDCC_ConversionCommision().toStringFormatted("0.00")));
		}
		printFormLine(receiptFormNo, 0, "", prepareLine("Fee/Mark-Up:", eft.getDCC_ConversionMarkUp()));
		printFormLine(receiptFormNo, 0, "", "");
		printFormLine(receiptFormNo, 0, "", convertPl("      Final amount in     "));
		printFormLine(receiptFormNo, 0, "", convertPl("   transaction currency   "));
		printFormLine(receiptFormNo, 0, "",
				convertPl(TTools.strCenter(
						eft.getDCC_CurrencyAmount().toStringFormatted("0.00") + " " + eft.getDCC_CurrencyShortcut(), 26, ' ')));
		printFormLine(receiptFormNo, 0, "", "");
		if (eft.getDCC_Service() != null && eft.getDCC_Service().length() > 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("* This currency conversion", ""));
			printFormLine(receiptFormNo, 0, "", prepareLine("    and exchange rate is  ", ""));
			printFormLine(receiptFormNo, 0, "", prepareLine("         provided by:     ", ""));
			for (String line : TTools.wrapWordsToStrings(convertPl(eft.getDCC_Service()), 26)) {
				printFormLine(receiptFormNo, 0, "", prepareLine("", TTools.strCenter(line, 26, ' ')));
			}
		}
		if (!isVoid) {
			printFormLine(receiptFormNo, 0, "", "");
			String statement = new String();
			if (eft.getDCC_Statement() != null && eft.getDCC_Statement().length() > 0) {
				statement = eft.getDCC_Statement().replace("\\n", "\n");
			} else {
				statement = "I have chosen not to use card issuer currency conversion method and I will have no recourse against card issuer concerning the currency conversion or its disclosure";
			}
			for (String line : TTools.wrapWordsToStrings(statement, 26)) {
				printFormLine(receiptFormNo, 0, "", line);
			}
			printFormLine(receiptFormNo, 0, "", "");
			printFormLine(receiptFormNo, 0, "", convertPl(" Please charge my account "));
		}
	}

	protected void printEFTFooterDCC(int receiptFormNo, ICardPaymentPrinter.IEFTPrintableData eft, boolean isCopy) throws EFiscalPrinterException {
		// Wydruk stopki terminala.
		if (eft.getEMV_AID().length() != 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("AID:", eft.getEMV_AID()));
		}
		if (eft.getEMV_TC().length() != 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("TC:", eft.getEMV_TC()));
		}
		if (eft.getEMV_ATC().length() != 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("ATC:", eft.getEMV_ATC()));
		}
		if (eft.getEMV_AAC().length() != 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("AAC:", eft.getEMV_AAC()));
		}
		if (eft.getEMV_ARQC().length() != 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("ARQC:", eft.getEMV_ARQC()));
		}
		if (eft.getApprovalCode().length() > 0) {
			printFormLine(receiptFormNo, 0, "", prepareLine("Auth. code:", eft.getApprovalCode()));
		}
		printFormLine(receiptFormNo, 0, "", prepareLine("Date:", String.format("%1$tF %1$tT", eft.getDateTimeTransaction())));
		if (isCopy) {
			printFormLine(receiptFormNo, 0, "", convertPl("     CARDHOLDER COPY      "));
		} else {
			printFormLine(receiptFormNo, 0, "", convertPl("         ORIGINAL         "));
		}
		printFormLine(receiptFormNo, 0, "", "");
		printFormLine(receiptFormNo, 0, "", convertPl("   Please retain receipt  "));
	}

	protected void printEMVFields(int receiptFormNo, ICardPaymentPrinter.IEFTPrintableData eft) throws EFiscalPrinterException {
		// Wydruk pól EMV.
		if (eft.getEMV_AID().length() != 0) {
			printFormLine(receiptFormNo, 36, TTools.strMax(eft.getEMV_AID(), 33));
		}
		if (eft.getEMV_TC().length() != 0) {
			printFormLine(receiptFormNo, 37, TTools.strMax(eft.getEMV_TC(), 35));
		}
		if (eft.getEMV_AAC().length() != 0) {
			printFormLine(receiptFormNo, 38, TTools.strMax(eft.getEMV_AAC(), 35));
		}
		if (eft.getEMV_ATC().length() != 0) {
			printFormLine(receiptFormNo, 40, TTools.strMax(eft.getEMV_ATC(), 35));
		}
		if (eft.getEMV_ARQC().length() != 0) {
			printFormLine(receiptFormNo, 41, TTools.strMax(eft.getEMV_ARQC(), 35));
		}

	}

	private String prepareLine(String title, String value) {

		if (value.length() > 26) {
			return convertPl(TTools.strMax(value, 26));
		} else {
			return convertPl(TTools.strMinMax(title, 26 - value.length(), 26 - value.length(), ' ') + value);
		}
	}

	@Override
	public void printBill(IBillPrintableData bill, boolean reprint) throws EPrepaidPrinterException {
		// Wydruk rachunku
		if (bill.getHeaderType() != IBillPrintableData.HeaderTypes.ACCEPT_BILL) {
			return;// tylko dla rachunków i pobraniu.
		}
		try {
			printFormStart(22, 1);
			try {
				// Nagłówek rachunku.
				printFormLine(22, 0, String.valueOf(bill.getPOSNumber()), TTools.strMax(convertPl(bill.getCashierName()), 7));
				printFormLine(22, 2, TTools.strMax(bill.getHashCode(), 15));
				if (bill.getHashCode().length() > 15) {
					printFormLine(22, 2, bill.getHashCode().substring(15));
				}
				if (bill.getTID().length() != 0) {
					printFormLine(22, 3, TTools.strMax(bill.getTID(), 8), TTools.strMax(bill.getUID(), 16));
				}
				printFormCommand(22, 0);
				// Dane rachunku.
				printFormLine(22, 5, TTools.strMax(convertPl(bill.getProductName()), 19));
				printFormLine(22, 6, TTools.strMax(convertPl(bill.getBillerName()), 35));
				if (bill.getDateInvoicePayment() != null) {
					printFormLine(22, 37, convertPl(String.format(Messages
							.getInstance().getString("TFiscalPrinterCombo101.Termin_platn_%-21tF"), bill.getDateInvoicePayment())));
				}
				printFormCommand(22, 0);

				printFormLine(22, 10, String.format("%22s", bill.getValOriginalAmount().toStringFormatted("0.00")));
				if (!bill.getValCommission().isZero()) {
					printFormLine(22, 15, String.format("%18s", bill.getValCommission().toStringFormatted("0.00")));
				}
				if (!bill.getValInterest().isZero()) {
					printFormLine(22, 15, String.format(
							"%18s",
							bill.getValInterest().toStringFormatted(
									Messages.getInstance().getString("TFiscalPrinterCombo101.(odsetki)_0.00"))));
				}
				printFormLine(22, 16, String.format("%18s", bill.getValTotal().toStringFormatted("0.00")));
				printFormCommand(22, 0);
				// Wydruk kodu kreskowego.
				boolean isNumberBarcode = TTools.strContainsAnyChar(bill.getProductBarcode(), TTools.LETTERS);
				if (isNumberBarcode) {
					if (bill.getProductBarcode().length() <= 15) {
						printFormBarcode(22, bill.getProductBarcode());
					} else {
						printFormLine(22, 37, TTools.strMax(bill.getProductBarcode(), 35));
					}
				} else {
					if (bill.getProductBarcode().length() <= 30) {
						printFormBarcode(22, bill.getProductBarcode());
					} else {
						printFormLine(22, 37, TTools.strMax(bill.getProductBarcode(), 35));
					}
				}
				printFormCommand(22, 0);
				// Stopka rachunku.
				printFormLine(22, reprint ? 30 : 29);
				printFormCommand(22, 0);
				printFormCommand(22, 1);
				printInstructions(bill.getMarketingNotices());
				printFormCommand(22, 0);
			} finally {
				printFormEnd(22);
			}

		} catch (EFiscalPrinterException fpe) {
			throw new EPrepaidPrinterException(fpe.getMessage(), fpe);
		}

	}

	@Override
	public void printPrepaid(IPrepaidPrintableData prepaid, boolean copy) throws EPrepaidPrinterException {
		try {
			// Wydruk formularza drukarki.
			printFormStart(22, 2);
			try {
				if (!copy) {
					if (prepaid.getCode().length() != 0) {
						TParamOut barcode = new TParamOut("bc", prepaid.getCode());
						sendAndReceive(new TPacketOut("ftrcfg", barcode));
					}
				}
				StringBuilder prints = new StringBuilder();
				prints.append("\n");
				prints.append(Messages.getInstance().getString("TFiscalPrinterCombo101.$cPOTWIERDZENIE_DOLADOWANIA"));
				String pattern = copy ? Messages.getInstance().getString("TFiscalPrinterCombo101.KOPIA") : Messages
						.getInstance().getString("TFiscalPrinterCombo101.ORYGINAL");
				prints.append(String.format("$c%s NR:\n", pattern));
				prints.append("$c" + TTools.strMax(prepaid.getHashCode(), 33) + "\n");
				prints.append(" \n"); // Odstęp po kodzie haszującym.

				prints.append(String.format(Messages.getInstance()
						.getString("TFiscalPrinterCombo101.Kasa__%27d"), prepaid.getPOSNumber()));
				prints.append(String.format(Messages.getInstance()
						.getString("TFiscalPrinterCombo101.Kasjer%27s"), TTools.strMax(convertPl(prepaid.getCashierName()), 27)));
				prints.append(String.format(Messages.getInstance()
						.getString("TFiscalPrinterCombo101.Data_trans.___%1$tF_%1$tT"), prepaid.getDateTimeCurrent()));
				if (prepaid.getDateTimeExpiration() != null) {
					prints.append(String.format(Messages.getInstance().getString(
							"TFiscalPrinterCombo101.Data_waznosci_%tF"), prepaid.getDateTimeExpiration()));
				}
				if (prepaid.getTID().length() != 0) {
					prints.append(String.format("TID: %29s\n", TTools.strMax(prepaid.getTID(), 29)));
				}
				if (prepaid.getSerialNo().length() != 0) {
					prints.append(String.format("SN:  %29s\n", TTools.strMax(prepaid.getSerialNo(), 29)));
				}

				if (prepaid.getProductName().length() != 0) {
					prints.append(String.format(Messages.getInstance().getString("TFiscalPrinterCombo101.Tytulem_%25s"), TTools
							.strMax(convertPl(prepaid.getProductName()), 25)));
				}

				prints.append(String.format(Messages.getInstance().getString("TFiscalPrinterCombo101.Wartosc_PLN_%21s"), prepaid
						.getValue().toStringFormatted("0.00")));
				if (prepaid.getCode().length() != 0) {
					if (prepaid.getCode().length() > 25) {
						prints.append("$cTELEKOD:\n");
						for (String line : TTools.split(prepaid.getCode(), 25)) {
							prints.append(String.format("$c%s\n", line));
						}
					} else {
						String pattern2 = TTools.strPadRight(TTools.strMax(prepaid.getCode(), 25), 25, ' ');
						prints.append(String.format("\nTELEKOD: %25s", pattern2));
					}
				}
				prints.append("$l").append(prepaid.getInstructions());
				printInstructions(prints.toString());
			} finally {
				printFormEnd(22);
			}
		} catch (EFiscalPrinterException fpe) {
			throw new EPrepaidPrinterException(fpe.getMessage(), fpe);
		}
	}

	@Override
	public void printCoupon(ICouponsPmtCoupon coupon, String legend) throws ECouponsException {
		String coupon_validFrom_txt = "-";
		String coupon_validTo_txt = "-";

		try {
			printFormStart(42, 2);
			TParamOut barcode = new TParamOut("bc", coupon.getBarcode());
			sendAndReceive(new TPacketOut("ftrcfg", barcode));

			if (coupon.getValidFrom() != null) {
				coupon_validFrom_txt = coupon.getValidFrom().toStringFormatted("dd-MM-yyyy");
			}
			if (coupon.getValidTo() != null) {
				coupon_validTo_txt = coupon.getValidTo().toStringFormatted("dd-MM-yyyy");
			}

			printFormLine(
					42,
					3,
					convertPl(Messages.getInstance().getString("TFiscalPrinterCombo101.wazny_od_") + coupon_validFrom_txt
							+ Messages.getInstance().getString("TFiscalPrinterCombo101._do_") + coupon_validTo_txt));

			printFormLine(42, 8, "", legend);
			if (coupon.getDescription() != null && coupon.getDescription().length() > 0) {
				printFormLine(42, 10, (convertPl(TTools.strMax(coupon.getDescription(), 35))));
			}
			if (coupon.getCouponAmountType() == ICouponsPmtCoupon.CouponAmountType.procent) {
				printFormLine(42, 35, coupon.getAmount().toStringFormatted("0.00") + " %");
			} else {
				printFormLine(
						42,
						35,
						coupon.getAmount().toStringFormatted("0.00")
								+ ((coupon.getCurrencyCode() != null && coupon.getCurrencyCode().length() > 0) ? " " + coupon
										.getCurrencyCode() : " PLN"));
			}

			printFormEnd(42);
		} catch (EFiscalPrinterException fpe) {
			throw new ECouponsException(fpe.getMessage(), fpe, false);
		}
	}

	//
	// PRINT FORMS.
	//

	protected void printFormStart(int printFormNumber, int headerNumber) throws EFiscalPrinterException {
		TParamOut formNumberParam = new TParamOut("fn", printFormNumber);
		TParamOut headerNumberParam = new TParamOut("fh", headerNumber);
		sendAndReceive(new TPacketOut("formstart", formNumberParam, headerNumberParam));
	}

	protected void printFormLine(int printFormNumber, int lineNumber, String... lines) throws EFiscalPrinterException {
		StringBuilder lineParamValue = new StringBuilder();
		for (String line : lines) {
			if (line.length() != 0) {
				lineParamValue.append(line);
			} else {
				lineParamValue.append(" ");
			}
			lineParamValue.append("\n");
		}
		if (lineParamValue.toString().endsWith("\n")) {
			lineParamValue.deleteCharAt(lineParamValue.length() - 1);
		}
		TParamOut lineParam = new TParamOut("s1", lineParamValue.toString());
		TParamOut formNumberParam = new TParamOut("fn", printFormNumber);
		TParamOut lineNumberParam = new TParamOut("fl", lineNumber);
		if (lines.length == 0) {
			sendAndReceive(new TPacketOut("formline", formNumberParam, lineNumberParam));
		} else {
			sendAndReceive(new TPacketOut("formline", lineParam, formNumberParam, lineNumberParam));
		}
	}

	protected void printFormCommand(int printFormNumber, int commandNumber) throws EFiscalPrinterException {
		TParamOut formNumberParam = new TParamOut("fn", printFormNumber);
		TParamOut commandNumberParam = new TParamOut("cm", commandNumber);
		sendAndReceive(new TPacketOut("formcmd", formNumberParam, commandNumberParam));
	}

	protected void printFormBarcode(int printFormNumber, String barcode) throws EFiscalPrinterException {
		TParamOut formNumberParam = new TParamOut("fn", printFormNumber);
		TParamOut barcodeParam = new TParamOut("bc", barcode);
		sendAndReceive(new TPacketOut("formbarcode", formNumberParam, barcodeParam));
	}

	protected void printFormEnd(int printFormNumber) throws EFiscalPrinterException {
		TParamOut formNumberParam = new TParamOut("fn", printFormNumber);
		sendAndReceive(new TPacketOut("formend", formNumberParam));
	}

}
