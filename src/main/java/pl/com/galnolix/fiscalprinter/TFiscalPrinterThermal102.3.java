package pl.com.galnolix.fiscalprinter;
import java.util.logging.Level;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterThermal102 extends AFiscalPrinter implements IFiscalPrinter {

	protected String ecrNumberLogOn;
	protected IFPOperator operatorLogOn;
	// Time of last initialization
	protected long lastInitTime = 0;

	protected boolean operatorIsLogOn = false;

	protected void printCustomReportF( IFPCustomShiftReportDef def ) throws EFiscalPrinterException {
		String shiftBegin, shiftEnd;
		INumber totalCard, totalCheck, totalCoupons, totalCash;

		totalCard = TNumbersFactory.ZERO;
		totalCheck = TNumbersFactory.ZERO;
		totalCoupons = TNumbersFactory.ZERO;

		IFPPayment[] aPayments = def.getPaymentInfo();
		shiftBegin = def.getShiftBeginTime().toStringFormatted("");
		shiftEnd = def.getShiftEndTime().toStringFormatted("");
		for (IFPPayment fpPayment : aPayments) {
			if (!fpPayment.isDefaultCurrency())
				continue;
			totalCard = fpPayment.getCard().add(fpPayment.getCredit());
			totalCheck = fpPayment.getCheck();
			totalCoupons = fpPayment.getCoupon().add(fpPayment.getResidual());
		}
		totalCash = def.getTotalCash().signum() == -1 ? TNumbersFactory.ZERO : def.getTotalCash();
		String sCashierName = TTools.strMax(convertPl(formatCashierName(def.getOperator())), 32);
		sendAndCheck(calculateChecksum(String.format("", !totalCard.isZero() ? 1 : 0, !totalCheck.isZero() ? 1 : 0,
				!totalCoupons.isZero() ? 1 : 0,
				Messages.getInstance().getString("TFiscalPrinterThermal102.kasjera"), // $NON-NLS-2$
				sCashierName, "\r\r\r" + "\r\r\r\r", "\r\r" + "\r", "\r\r" + "\r", shiftBegin, shiftEnd,
				def.getTotalIncome().toStringFormatted("0.00"), def.getTotalCashSale().toStringFormatted("0.00"),
				totalCard.toStringFormatted("0.00"), "",
				totalCheck.toStringFormatted("0.00"), "", totalCoupons.toStringFormatted("0.00"),
				"", def.getTotalCashIn().toStringFormatted("0.00"), def.getTotalDeposit().toStringFormatted("0.00"),
				def.getTotalCashOut().toStringFormatted("0.00"), def.getTotalDepositReturned().toStringFormatted("0.00"),
				totalCash.toStringFormatted("0.00"), def.getTotalReceiptCount(), def.getTotalCanceledReceiptCount(),
				def.getTotalStornoCount())));
	}

	protected void printSaleReport( IFPCustomShiftReportDef def ) throws EFiscalPrinterException {
		printExStart(4, 0);
		for (IFPPayment fpPayment : def.getPaymentInfo()) {
			printExLine(4, 3,
					fpPayment.getCurrencyCode() + " " + fpPayment.getTotalInCurrency().toStringFormatted("0.00"));
		}
		printExLine(4, 7, "");
		printExLine(4, 27, def.getTotalSale().toStringFormatted("0.00"));
		printExStop(4);
	}

	/**
	 * Logon operator
	 * 
	 * @param operatorLogOn
	 * @param ecrNumberLogOn
	 * @throws EFiscalPrinterException
	 */
	@Override
	public void operatorLogOn( IFPOperator operatorLogOn, String ecrNumberLogOn ) throws EFiscalPrinterException {
		this.operatorLogOn = operatorLogOn;
		this.ecrNumberLogOn = ecrNumberLogOn;
		if (cfgPrintCashierLogins) {
			String sCashierName = TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 32);
			String sPrinterNumber = TTools.strMax(ecrNumberLogOn, 8);
			sendAndCheck(calculateChecksum(String.format("", sCashierName, sPrinterNumber)));
		} else if (!operatorIsLogOn) {
			operatorIsLogOn = true;
			String sPrinterNumber = TTools.strMax(ecrNumberLogOn, 8);
			sendAndCheck(calculateChecksum(String.format("", sPrinterNumber)));
		}
	}

	@Override
	public void operatorLogOff( IFPOperator operator, String ecrNumber ) throws EFiscalPrinterException {
		if (cfgPrintCashierLogins) {
			String sCashierName = TTools.strMax(convertPl(formatCashierName(operator)), 32);
			String sPrinterNumber = TTools.strMax(ecrNumber, 8);
			sendAndCheck(calculateChecksum(String.format("", sCashierName, sPrinterNumber)));
		}
	}

	@Override
	public IDateTime getDeviceDateTime() throws EFiscalPrinterException {
		int year;
		int month;
		int day;
		int hour;
		int minute;
		try {
			sendOnly("");
			String sStatus = receivePacket();

			String sYear = TTools.selectWord(sStatus, 0, ";/");
			sYear = sYear.replace("", "");
			year = Integer.valueOf(sYear);
			month = Integer.valueOf(TTools.selectWord(sStatus, 1, ";/"));
			day = Integer.valueOf(TTools.selectWord(sStatus, 2, ";/"));

			hour = Integer.valueOf(TTools.selectWord(sStatus, 3, ";/"));
			minute = Integer.valueOf(TTools.selectWord(sStatus, 4, ";/"));

			year += 2000;
			try {
				return TDateTimeFactory.createDateTime(year, month, day, hour, minute);
			} catch (EInvalidDateTimeException e) {
				throw new EFiscalPrinterException(Messages.getInstance()
                                        .getString("TFiscalPrinterThermal102.Blad_odczytu_czasu_z_drukarki"), 
                                        getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
			}
		} catch (NumberFormatException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Print total cash in the drawer
	 * 
	 * @throws EFiscalPrinterException
	 */
	@Override
	public void printTotalCash() throws EFiscalPrinterException {
		String cashierInfo;

		if (ecrNumberLogOn != null && operatorLogOn != null) {
			cashierInfo = String.format("", TTools.strMax(ecrNumberLogOn, 8),
				TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));
		} else {
			cashierInfo = ""; //$NON-NLS-1$
		}

		sendAndCheck(calculateChecksum(String.format("", cfgPrintCashierLogins ? "" : cashierInfo)));
	}

	/**
	 * Open cash drawer
	 */
	@Override
	public void openDrawer() {
		try {
			sendOnly("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Feed paper
	 * 
	 * @param line
	 *            number of lines to put out
	 * @throws EFiscalPrinterException
	 */
	@Override
	public void paperFeed( int line ) throws EFiscalPrinterException {
		sendOnly(calculateChecksum("" + line + "")); //$NON-NLS-1$
	}

	/**
	 * Zbudowanie i wysyłnie strumienia dodającego gotówkę
	 * 
	 * @param title
	 *            tytuł
	 * @param value
	 *            kwota
	 * @throws EFiscalPrinterException FiscalPrinterException
	 */
	@Override
	public void cashIn( IFPOperator operator, String title, INumber value, String txt1, String txt2 )
			throws EFiscalPrinterException {
		String cashierInfo;

		if (ecrNumberLogOn != null && operatorLogOn != null) {
			cashierInfo = String.format("", TTools.strMax(ecrNumberLogOn, 8),
				TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));
		} else
			cashierInfo = ""; //$NON-NLS-1$

		String sPaid = value.toStringFormatted("0.00");

		sendAndCheck(calculateChecksum("" + sPaid + "/" + (cfgPrintCashierLogins ? "" : cashierInfo))); //$NON-NLS-1$
	}

	/**
	 * Zbudowanie i wysyłnie strumienia pobierającego gotówkę
	 * 
	 * @param title
	 *            tytuł
	 * @param value
	 *            kwota
	 * @throws EFiscalPrinterException FiscalPrinterException
	 */
	@Override
	public void cashOut( IFPOperator operator, String title, INumber value, String txt1, String txt2 )
			throws EFiscalPrinterException {
		String cashierInfo;

		if (ecrNumberLogOn != null && operatorLogOn != null) {
			cashierInfo = String.format("", TTools.strMax(ecrNumberLogOn, 8),
				TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));
		} else
			cashierInfo = ""; //$NON-NLS-1$

		String sPaid = value.toStringFormatted("0.00");
		sendAndCheck(calculateChecksum("" + sPaid + "/" + (cfgPrintCashierLogins ? "" : cashierInfo)));
	}

	/**
	 * Zbudowanie i wysyłnie strumienia dodającego gotówkę
	 * 
	 * @param title
	 *            tytuł
	 * @param payments
	 *            płatności
	 * @throws EFiscalPrinterException FiscalPrinterException
	 */
	@Override
	public void cashIn( IFPOperator operator, String title, String txt1, String txt2, IFPCurrencyPayment[] payments )
			throws EFiscalPrinterException {
		cashInOut(true, operator, title, txt1, txt2, payments);
	}

	/**
	 * Zbudowanie i wysyłnie strumienia pobierającego gotówkę
	 * 
	 * @param title
	 *            tytuł
	 * @param payments
	 *            płatności
	 * @throws EFiscalPrinterException FiscalPrinterException
	 */
	@Override
	public void cashOut( IFPOperator operator, String title, String txt1, String txt2, IFPCurrencyPayment[] payments )
			throws EFiscalPrinterException {
		cashInOut(false, operator, title, txt1, txt2, payments);
	}

	protected void cashInOut( boolean cashIn, IFPOperator operator, String title, String txt1, String txt2,
			IFPCurrencyPayment[] payments ) throws EFiscalPrinterException {
		printExStart(5, 0);
		int i = 1;
		for (IFPCurrencyPayment payment : payments) {
			String row = String.format("", i++);

			String code = TTools.strMax(payment.getNameAbbrev(), 3);

			String sPaid = (cashIn ? Messages.getInstance().getString("TFiscalPrinterThermal102.WPLATA") // $NON-NLS-2$
					: Messages.getInstance().getString("TFiscalPrinterThermal102.WYPLATA")); // $NON-NLS-2$

			String value = payment.getValue().toStringFormatted("0.00");

			printExLine(5, 1, new String[] { row, code, convertPl(sPaid), value });
		}
		printExStop(5);
	}

	@Override
	public FPRecItemRoundupMethod getRecItemRoundupMethod() {
		return cfgPrintLineDiscount ? FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_1
				: FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
	}

	/**
	 * Inicjalizacja kasy.
	 * 
	 * @throws EFiscalPrinterException FiscalPrinterException
	 */
	@Override
	public void initialize() throws EFiscalPrinterException {
		try {
			locEventJournal.logEvent(Level.FINER, "--> initialize()"); //$NON-NLS-1$
			lastInitTime = System.currentTimeMillis();
			sendOnly("");
			sendOnly(String.format("", 8));
			if (isAdditionalDiscountAllowed()) {
				try {
					readStatusReceiptTotalizers();
				} catch (EFiscalPrinterException e) {
					locEventJournal.logEvent(Level.WARNING,
						Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_wywolania_readStatusReceiptTotalizers()"), // $NON-NLS-2$
						e);
				}
			}
			try {
				correctPrinterClock(false);
			} catch (EFiscalPrinterException e) {
				EFiscalPrinterException.IFPErrorDescription errorDescription = e.getErrorDescription();
				locEventJournal.logEvent(Level.WARNING,
					errorDescription != null ? e.getErrorDescription().getMessage() : e.getMessage(), e);
			}
			readStatus();
			locEventJournal.logEvent(Level.FINER, "<-- initialize()"); //$NON-NLS-1$
		} catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(Level.FINER, "<--! initialize()"); //$NON-NLS-1$
			throw e;
		}
	}

	/**
	 * Wygenerowanie formularza anulowania transakcji
	 * 
	 * @param eftPrintableData
	 * @param isCustomerPrintout
	 * @throws ECardPaymentPrinterException
	 * 
	 */
	@Override
	public void printRTAS( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		if (eftPrintableData.getDCC_CurrencyAmount() != null && !eftPrintableData.getDCC_CurrencyAmount().isZero()
				&& eftPrintableData.getDCC_ConversionRate() != null
				&& !eftPrintableData.getDCC_ConversionRate().isZero()) {
			printRTASDCC(eftPrintableData, isCustomerPrintout);
		} else {
			try {
				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExStart(22, 3);
				else
					printExStart(22, 0);

				printEFTHeader(22, eftPrintableData);

				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExLine(22, 22, new String[0]);
				else
					printExLine(22, 21, new String[0]);

				printExEmptyLine(22);
				printExEmptyLine(22);
				printExLine(22, 25, new String[0]);
				printExLine(22, 26, new String[0]);
				printExEmptyLine(22);
				if (isCustomerPrintout)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printExStop(22);
			} catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}

	public void printRTASDCC( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {

		try {
			printExStart(3, 0);
			try {
				printEFTHeaderDCC(3, eftPrintableData, false);

				printExLine(3, 0, new String[] { "", "" });

				if (isCustomerPrintout) {
					printExLine(3, 0,
						new String[] { "", convertPl("   Signature is correct  ") });
					printExLine(3, 0, new String[] { "", "" });
				} else {
					printExLine(3, 0, new String[] { "", "" });
					printExLine(3, 0,
						new String[] { "", convertPl(" ....................... ") });
					printExLine(3, 0,
						new String[] { "", convertPl("   Cardholder signature  ") });
					printExLine(3, 0, new String[] { "", "" });
				}

				printEFTFooterDCC(3, eftPrintableData, isCustomerPrintout);
			} finally {
				printExStop(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Print PIN-verified payment confirmation
	 * 
	 * @param eftPrintableData
	 * @param isCustomerPrintout
	 * @throws ECardPaymentPrinterException
	 */
	@Override
	public void printRTAP( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		if (eftPrintableData.getDCC_CurrencyAmount() != null && !eftPrintableData.getDCC_CurrencyAmount().isZero()
				&& eftPrintableData.getDCC_ConversionRate() != null
				&& !eftPrintableData.getDCC_ConversionRate().isZero()) {
			printRTAPDCC(eftPrintableData, isCustomerPrintout);
		} else {
			try {
				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExStart(22, 3);
				else
					printExStart(22, 0);

				printEFTHeader(22, eftPrintableData);

				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExLine(22, 22, new String[0]);
				else
					printExLine(22, 21, new String[0]);

				printExEmptyLine(22);
				printExLine(22, 24, new String[0]);
				printExEmptyLine(22);

				if (isCustomerPrintout)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printExStop(22);
			} catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}

	public void printRTAPDCC( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {

		try {
			printExStart(3, 0);
			try {
				printEFTHeaderDCC(3, eftPrintableData, false);

				printExLine(3, 0, new String[] { "", "" });
				printExLine(3, 0, new String[] { "", convertPl("       PIN Verified      ") });
				printExLine(3, 0, new String[] { "", "" });

				printEFTFooterDCC(3, eftPrintableData, isCustomerPrintout);
			} finally {
				printExStop(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Generate authorization form
	 * 
	 * @param eftPrintableData
	 * @throws ECardPaymentPrinterException
	 * 
	 */
	@Override
	public void printRTAN( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		if (eftPrintableData.getDCC_CurrencyAmount() != null && !eftPrintableData.getDCC_CurrencyAmount().isZero()
				&& eftPrintableData.getDCC_ConversionRate() != null
				&& !eftPrintableData.getDCC_ConversionRate().isZero()) {
			printRTANDCC(eftPrintableData, isCustomerPrintout);
		} else {
			try {
				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExStart(22, 3);
				else
					printExStart(22, 0);

				printEFTHeader(22, eftPrintableData);

				if (eftPrintableData.getTransactionType().compareTo("") == 0)
					printExLine(22, 22, new String[0]);
				else
					printExLine(22, 21, new String[0]);
				printExEmptyLine(22);

				if (isCustomerPrintout)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printExStop(22);
			} catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}

	public void printRTANDCC( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {

		try {
			printExStart(3, 0);
			try {
				printEFTHeaderDCC(3, eftPrintableData, false);

				if (eftPrintableData.getAuthorizationText() != null
						&& eftPrintableData.getAuthorizationText().length() > 0) {
					printExLine(3, 0, new String[] { "", "" });

					String[] wrappedString = TTools.wrapWordsToStrings(eftPrintableData.getAuthorizationText(), 26);
					for (String line : wrappedString) {
						printExLine(3, 0, new String[] { "", convertPl(line) });
					}
					printExLine(3, 0, new String[] { "", "" });
				} else {
					if (eftPrintableData
							.getAuthorizationMethod() == ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.SIGNATURE) {
						printExLine(3, 0, new String[] { "", "" });

						if (isCustomerPrintout) {
							printExLine(3, 0,
								new String[] { "", convertPl("  Signature is correct   ") });
							printExLine(3, 0, new String[] { "", "" });
						} else {
							printExLine(3, 0, new String[] { "", "" });
							printExLine(3, 0,
								new String[] { "", convertPl(" ....................... ") });
							printExLine(3, 0,
								new String[] { "", convertPl("   Cardholder signature  ") });
							printExLine(3, 0, new String[] { "", "" });
						}

						if (eftPrintableData.getCardName().toLowerCase().contains("visa"))
							printExLine(3, 0,
								new String[] { "", convertPl("    VISA Contactless     ") });
						else
							printExLine(3, 0,
								new String[] { "", convertPl("  Paypass Contactless    ") });

						printExLine(3, 0, new String[] { "", "" });
					} else if (eftPrintableData
							.getAuthorizationMethod() == ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.PIN) {
						printExLine(3, 0, new String[] { "", "" });
						printExLine(3, 0,
							new String[] { "", convertPl("       PIN Verified      ") });
						printExLine(3, 0, new String[] { "", "" });

						if (eftPrintableData.getCardName().toLowerCase().contains("visa"))
							printExLine(3, 0,
								new String[] { "", convertPl("    VISA Contactless     ") });
						else
							printExLine(3, 0,
								new String[] { "", convertPl("  Paypass Contactless    ") });

						printExLine(3, 0, new String[] { "", "" });
					} else if (eftPrintableData
							.getAuthorizationMethod() == ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD.UNKNOWN) {
						printExLine(3, 0, new String[] { "", "" });
						printExLine(3, 0,
							new String[] { "", convertPl("  Signature not required ") });
						printExLine(3, 0, new String[] { "", "" });

						if (eftPrintableData.getCardName().toLowerCase().contains("visa"))
							printExLine(3, 0,
								new String[] { "", convertPl("    VISA Contactless     ") });
						else
							printExLine(3, 0,
								new String[] { "", convertPl("  Paypass Contactless    ") });

						printExLine(3, 0, new String[] { "", "" });
					}
				}

				printEFTFooterDCC(3, eftPrintableData, isCustomerPrintout);
			} finally {
				printExStop(3);
			}
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	@Override
	public void printRTD( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		if (eftPrintableData.getDCC_CurrencyAmount() != null && !eftPrintableData.getDCC_CurrencyAmount().isZero()
				&& eftPrintableData.getDCC_ConversionRate() != null
				&& !eftPrintableData.getDCC_ConversionRate().isZero()) {
			printRTADDCC(eftPrintableData, isCustomerPrintout);
		} else {
			try {
				printExStart(22, 4);
				printEFTHeader(22, eftPrintableData);

				printExLine(22, 23, new String[0]);
				printExEmptyLine(22);

				if (isCustomerPrintout)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printExStop(22);
			} catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}

	/**
	 * Wygenerowanie formularza potwierdzenia transakcji
	 * 
	 * @param eftPrintableData
	 * @param isCustomerPrintout
	 * @throws ECardPaymentPrinterException
	 * 
	 */

	@Override
	public void printRTE( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		if (eftPrintableData.getDCC_CurrencyAmount() != null && !eftPrintableData.getDCC_CurrencyAmount().isZero()
				&& eftPrintableData.getDCC_ConversionRate() != null
				&& !eftPrintableData.getDCC_ConversionRate().isZero()) {
			printRTADDCC(eftPrintableData, isCustomerPrintout);
		} else {
			try {
				printExStart(22, 4);

				printExLine(22, 0, new String[] { new Integer(eftPrintableData.getPOSNumber()).toString(),
						TTools.strMax(convertPl(eftPrintableData.getPOSCashierName()), 7) });

				printExEmptyLine(22);
				printExLine(22, 5,
					new Integer(eftPrintableData.getPOSTransactionNumber()).toString());
				printExLine(22, 23, new String[0]);
				printExEmptyLine(22);

				if (isCustomerPrintout)
					printExLine(22, 30, new String[0]);
				else
					printExLine(22, 29, new String[0]);

				printExStop(22);
			} catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
			}
		}
	}

	@Override
	public void printRTC( ICardPaymentPrinter.IEFTPrintableData eftPrintableData, boolean isCustomerPrintout )
			throws ECardPaymentPrinterException {
		printRTD(eftPrintableData, isCustomerPrintout);
	}

}
