package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterThermal102 extends AFiscalPrinter implements IFiscalPrinter {

	protected class TTransactionId implements IFPTransactionId {
		// Tryb symulowany. To oznacza, że w rzeczywistości niczego nie drukujemy
		// na drukarce fiskalnej
		boolean simulateMode = false;

		INumber totalFV = TNumbersFactory.ZERO;

		final String systemNo;
		// Z tym numerem paragonu sprawdzamy anulowania paragonu
		final int dfParNum;

		TTransactionId(String systemNo, int dfParNum) {
			// A null systemNo throws NullPointerException here.
			this.systemNo = new String(systemNo);
			this.dfParNum = dfParNum;
		};
	}


	protected String ecrNumberLogOn; // Numery kas na które kasjer był zalogowany
	protected IFPOperator operatorLogOn; // Zalogowany kasjer


	protected TStatusThermal status = new TStatusThermal();
	protected int lineNo = 1;
	protected int packageNo = 1;
	protected INumber total = TNumbersFactory.createNumber(0); // Wartość paragonu

	protected INumber totalDiscount = TNumbersFactory.ZERO; // Suma rabatów udzielonych

	protected void localPrintRecItem(IFPTransactionId transactionId, String desc, String barcode,
			IFPVatRate vatRate, INumber count, INumber price, IFPDiscount discount, boolean storno, boolean last)
					throws EFiscalPrinterException {

		throwBadReceiptId(transactionId);

		INumber subTotal = TNumbersFactory.ZERO;
		INumber discVal = TNumbersFactory.ZERO;
		String itemDesc = formatItemName(desc, vatRate, 1, 40, ' '); // Posnet obsługuje maks. 40 znaków w wierszu

		String request = "";
		INumber iPrice = price;
		INumber iValue;

		// With separate line discounts, the full price and undiscounted value are sent, and the
		// discount is the difference from the discounted value.
		if (cfgPrintLineDiscount) {
			// dla rejestracji służymy się cenami pełnymi, rabaty rejestrowane są osobno
			iValue = count.multiply(price).round(2);
			// i wartość rabatu
			discVal = count.multiply(price).round(2).subtract(
					calculateItemValue(count, price, discount, getRecItemRoundupMethod()));
		} else {
			// Without separate line discounts, the discount is folded into the unit price. For
			// example, count 3 at 4.00 with a discounted value of 10.00 gives a unit price of
			// 3.33.
			iValue = calculateItemValue(count, price, discount, getRecItemRoundupMethod());
			if (discount.getType() != FPDiscountType.NONE && !discount.getValue().isZero()) {
				iPrice = iValue.divideStd(count, 2);
			}
			// The discount is measured against the rounded unit price, not iValue. In the same
			// example, 12.00 minus 9.99 gives 2.01, not 2.00.
			discVal = count.multiply(price).round(2).subtract(count.multiply(iPrice).round(2));
		}

		// The discount form of the command is used only when a discount exists and it changes the
		// line value. Otherwise the plain form below is sent.
		if (cfgPrintLineDiscount && discount.getType() != FPDiscountType.NONE && !discount.getValue().isZero()
				&& !discVal.isZero()) {
			// rodzaj rabatu przesyłany w komendzie
			int type = 0;
			// VALUE discounts map to 1 when positive and 3 otherwise. RATE discounts map to 2 when
			// positive and 4 otherwise. The amount is then sent as an absolute value, so the sign
			// travels only in the type.
			switch (discount.getType()) {
			case VALUE:
				if (discount.getValue().signum() > 0) {
					type = 1;
				} else {
					type = 3;
				}
				break;
			case RATE:
				if (discount.getValue().signum() > 0) {
					type = 2;
				} else {
					type = 4;
				}
				break;
			case NONE:
				break;
			}

			// Storno lines are sent with line number 0.
			request = String.format("\u001bP%d;%d$l%s\r%s\r%c/%s/%s/%s/",
					storno ? 0 : lineNo,
							type,
							itemDesc,
							count.toStringFormatted("0.000"),
							vatLetter(vatRate),
							iPrice.toStringFormatted("0.00"),
							iValue.toStringFormatted("0.00"),
							(discount.getValue().signum() < 0 ? //
									discount.getValue().negate() : //
										discount.getValue()).toStringFormatted("0.00"));
		} else {
			request = String.format("\u001bP%d$l%s\r%s\r%c/%s/%s/",
					storno ? 0 : lineNo,
							itemDesc,
							count.toStringFormatted("0.000"),
							vatLetter(vatRate),
							iPrice.toStringFormatted("0.00"),
							iValue.toStringFormatted("0.00"));
		}
		// The line counter advances before sending, for storno lines too, so a failed send still
		// uses up a number.
		lineNo++;

		sendAndCheck(calculateChecksum(request), 4000);

		// Totals always use the discounted value, because in line-discount mode iValue holds the
		// undiscounted one.
		if (storno) {
			total = total.subtract(calculateItemValue(count, price, discount, getRecItemRoundupMethod()));
			totalDiscount = totalDiscount.subtract(discVal);
		} else {
			total = total.add(calculateItemValue(count, price, discount, getRecItemRoundupMethod()));
			totalDiscount = totalDiscount.add(discVal);
		}


	}

	@Override
	public void printRecItem(IFPTransactionId transactionId, String desc, String barcode, IFPVatRate vatRate,
			INumber count, INumber price, IFPDiscount discount, String[] extraLines, String cmd, boolean last)
					throws EFiscalPrinterException {

		// Simulated transactions return before any printer I/O, so the receipt totals are not
		// touched either.
		if (transactionId != null && ((TTransactionId) transactionId).simulateMode)
			// W trybie symulowanym nic nie drukujemy na drukarce fiskalnej
			return;
		debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_Wartosci_przeslane_przez_paragon_") + count + Messages.getInstance().getString("TFiscalPrinterThermal102.szt._x_") + price  + "zl. = " + count.multiply(price), 1);


		// Count is rounded to 3 places and price to 2, the same precision used when formatting
		// them into the command.
		localPrintRecItem(transactionId, desc, barcode, vatRate, 
			count.round(3), price.round(2),
			discount, false, last);

	}

	@Override
	public void stornoRecItem(IFPTransactionId transactionId, String desc, String barcode, IFPVatRate vatRate,
			INumber count, INumber price, IFPDiscount discount) throws EFiscalPrinterException {

		if (transactionId != null && ((TTransactionId) transactionId).simulateMode)
			// W trybie symulowanym nic nie drukujemy na drukarce fiskalnej
			return;

		localPrintRecItem(transactionId, desc, barcode, vatRate, 
				count.round(3), price.round(2),
				discount, true, false);
	}

	protected void localPrintRecPackage(int mode, INumber count, INumber price)
			throws EFiscalPrinterException{

		// The package number increases on every package command and is never reset here. The count
		// goes out with two decimals.
		sendAndCheck(calculateChecksum(String.format("\u001bP%d$d%s/%d\r%s\r",
				mode,
				price.toStringFormatted("0.00"),
				packageNo++,
				count.toStringFormatted("0.00"))), 4000);
	}

	@Override
	public void printRecPackage(IFPTransactionId transactionId, String desc, INumber count, INumber price,
			IFPDiscount discount) throws EFiscalPrinterException {

		if (transactionId != null && ((TTransactionId) transactionId).simulateMode)
			// W trybie symulowanym nic nie drukujemy na drukarce fiskalnej
			return;
		debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_Opakowanie_") + desc, 1);

		throwBadReceiptId(transactionId);

		int mode;

		price = price.round(2);

		// Ilośc opakowań nie może być liczbą ułamkową
		if (!isPackageFractionalQuantityAllowed() && count.getPrecission() < 0) {
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
		}

		// Positive counts are sold packages (mode 6). Zero or negative counts are returns (mode
		// 10). The printer always gets the absolute count.
		if (count.signum() > 0) {
			mode = 6;
			packagesSold.add(desc, count.abs(), price);
		} else {
			mode = 10;
			packagesReturned.add(desc, count.abs(), price);
		}

		localPrintRecPackage(mode, count.abs(), price);
	}

	@Override
	public void stornoRecPackage(IFPTransactionId transactionId, String desc, INumber count, INumber price)
			throws EFiscalPrinterException {

		if (transactionId != null && ((TTransactionId) transactionId).simulateMode)
			// W trybie symulowanym nic nie drukujemy na drukarce fiskalnej
			return;

		int mode;

		throwBadReceiptId(transactionId);

		price = price.round(2);

		// Ilośc opakowań nie może być liczbą ułamkową
		if (!isPackageFractionalQuantityAllowed() && count.getPrecission() < 0) {
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
		}

		// Storno mirrors printRecPackage with modes 7 and 11, taking the count back off the
		// matching tally.
		if (count.signum() > 0) {
			mode = 7;
			packagesSold.sub(desc, count.abs(), price);
		} else {
			mode = 11;
			packagesReturned.sub(desc, count.abs(), price);
		}

		localPrintRecPackage(mode, count.abs(), price);

	}

	@Override
	public void cancelReceipt() throws EFiscalPrinterException {

		// Sprawdzamy, czy anulowany paragon nie został już wydrukowany na drukarce.
		// Takiego paragonu nie można już anulować.
		if (openedReceiptId != null) {
			readStatus();
			// The printer's receipt counter is read fresh just above. If it has already moved one
			// past the number recorded when this receipt was opened, the receipt is already on
			// paper and the cancel is refused.
			if (((TTransactionId) openedReceiptId).dfParNum == status.parNum - 1) {
				debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0);
				throw new EFiscalPrinterException(
						Messages.getInstance().getString("TFiscalPrinterThermal102.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."),
						getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, 0));
			}
		}

		// Local receipt state is reset before the cancel command is sent, so the reset still
		// happens if sendAndCheck throws.
		resetReceipt();
		sendAndCheck(calculateChecksum("\u001bP0$e"), 2000);


	}


	@Override
	public boolean isInTransaction() throws EFiscalPrinterException {
		openConnection();
		checkDLE();
		byte status;
		try {
			debugIt("PC:", "<ENQ>", 0);
			// The single ENQ byte is answered with one status byte. DC1 bytes received before it
			// are discarded.
			port.put((byte) 5, true); // ENQ

			do {
				status = port.get();
			} while (status == 17); // pomijamy DC1

			// Getting no byte at all counts as a communication failure, like any exception thrown
			// by the port.
			if (port.bytesReceived() == 0)
				throw new Exception();
		} catch (Exception e) {
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
		}

		// Bit 1 (value 2) of the status byte is the transaction flag.
		boolean trn = (status & 2) != 0; // Bit(1)
		debugIt("DF:", String.format("%s (TRN=%b)", Integer.toString(status, 2), trn), 0);
		return trn;
	}

	@Override
	public void printDailyReport(IFPTotalizer[] depVatRates)
			throws EFiscalPrinterException {
		openConnection();

		int time = port.getTimeout();
		IDateTime dateTime = getDeviceDateTime();

		try {
			port.setTimeout(30000);
			// The ECR number and cashier lines are added only when both are known, truncated to 8
			// and 17 characters. They are appended to the command only when cfgPrintCashierLogins
			// is false.
			String s = (ecrNumberLogOn == null || operatorLogOn == null) ? 
					"" :
						String.format("%s\r%s\r", 
								TTools.strMax(ecrNumberLogOn,8),
								TTools.strMax(convertPl(formatCashierName(operatorLogOn)),17));

			// Year modulo 2000 gives the last two digits for years 2000 to 2099.
			sendAndCheck(calculateChecksum(String.format("\u001bP1;%d;%d;%d#r%s",
					dateTime.getYear() % 2000,
					dateTime.getMonth(),
					dateTime.getDay(),
					cfgPrintCashierLogins ? "" : s)));
			// The saved timeout is restored whether the send succeeds or throws the printer
			// exception.
			port.setTimeout(time);
		} catch (EFiscalPrinterException e) {
			port.setTimeout(time);
			throw e;
		}

		try {
			// A failed clock correction is only logged, because the report has already been
			// printed.
			correctPrinterClock(true);
		} catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(Level.WARNING,
					Messages.getInstance().getString("TFiscalPrinterThermal102.Nie_powiodla_sie_korekta_czasu_na_drukarce._")+ e.getMessage());
		}
	}

	@Override
	public void printPeriodicReport(IDateTime from, IDateTime to, FPPeriodicReportType type)
			throws EFiscalPrinterException {
		openConnection();

		int time = port.getTimeout();
		int mode;

		switch (type) {
		case FULL:
			mode = 0;
			break;
		case SUMMARY:
			mode = 1;
			break;
		case MONTHLY_FULL:
			mode = 6;
			break;
		case MONTHLY_SUMMARY:
			mode = 7;
			break;
		// Unmapped report types fall back to mode 0, the same as FULL.
		default:
			mode = 0;
		}

		try {
			// Periodic reports get a five-minute timeout, against 30 seconds for the daily report.
			port.setTimeout(300000);

			String s = (ecrNumberLogOn == null || operatorLogOn == null) ? 
					"" :
						String.format("%s\r%s\r", 
								TTools.strMax(ecrNumberLogOn,8),
								TTools.strMax(convertPl(formatCashierName(operatorLogOn)),17));

			sendAndCheck(calculateChecksum(String.format("\u001bP%d;%d;%d;%d;%d;%d;%d#o%s",
					from.getYear() % 2000,
					from.getMonth(),
					from.getDay(),
					to.getYear() % 2000,
					to.getMonth(),
					to.getDay(),
					mode,
					cfgPrintCashierLogins ? "" : s)));

			port.setTimeout(time);
		} catch (EFiscalPrinterException e) {
			port.setTimeout(time);
			throw e;
		}
	}

	@Override
	public void printPeriodicReportByNumbers(int fromRep, int toRep,
			FPPeriodicReportType type) throws EFiscalPrinterException {

		openConnection();

		int time = port.getTimeout();
		int mode;

		switch (type) {
		case FULL:
			mode = 16;
			break;
		case SUMMARY:
			mode = 17;
			break;
		// Unmapped types fall back to mode 0 here too, which is not the FULL mode 16 of this
		// command.
		default:
			mode = 0;
		}

		try {
			port.setTimeout(300000);
			String s = (ecrNumberLogOn == null || operatorLogOn == null) ? 
					"" :
						String.format("%s\r%s\r", 
								TTools.strMax(ecrNumberLogOn,8),
								TTools.strMax(convertPl(formatCashierName(operatorLogOn)),17));

			sendAndCheck(calculateChecksum(String.format("\u001bP%d#o%d/%d/%s",
					mode,
					fromRep,
					toRep,
					cfgPrintCashierLogins ? "" : s )));

			port.setTimeout(time);
		} catch (EFiscalPrinterException e) {
			port.setTimeout(time);
			throw e;
		}
	}

	@Override
	public IFPStatus getPrinterStatus(int flags) throws EFiscalPrinterException {
		INumber cash = TNumbersFactory.createNumber(0);
		INumber in = TNumbersFactory.createNumber(0);
		INumber out = TNumbersFactory.createNumber(0);


		// Odczyt statusu drukarki
		readStatus();

		// odczytaj liczbę zarejestrowanych stawek
		int vatCount = 0;
		// Rate slots equal to 101 are not counted as registered rates.
		for (INumber rate : status.ptu) {
			if (rate.compareTo(TNumbersFactory.createNumber(101)) != 0)
				vatCount++;
		}

		// This local status shadows the field; this.status refers to the printer status read
		// above.
		TFPStatus status = new TFPStatus(vatCount, "Posnet Thermal 1.02");

		// Liczba paragonów
		if ((flags & 1) > 0) {
			status.receiptCount = this.status.parNum;
			status.isReceiptCount = true;
		}

		// Stan gotówki w kasie
		if ((flags & 2) > 0) {
			status.cash = TNumbersFactory.createNumber(this.status.totalCash);
			status.isCash = true;
		}

		// Stawki VAT i sumy sprzedaży
		if ((flags & 4) > 0) {
			int ix = 0;
			for (int rate = 0; rate < this.status.ptu.length; rate++) {
				if (this.status.ptu[rate].compareTo(TNumbersFactory.createNumber(101)) != 0) {
					INumber pctVal;
					boolean exempt;

					// A slot equal to 100 is reported as exempt with a 0% rate.
					if (this.status.ptu[rate].compareTo(TNumbersFactory.createNumber(100)) == 0) {
						pctVal = TNumbersFactory.createNumber(0);
						exempt = true;
					} else {
						pctVal = TNumbersFactory.createNumber(this.status.ptu[rate]);
						exempt = false;
					}
					// Net is derived from gross. At 23%, div is 1.2300, so a gross of 123.00 gives
					// a net of 100.00.
					INumber div = pctVal.divideStd(TNumbersFactory.HUNDRED, 4).add(TNumbersFactory.createNumber(1));
					// The VAT letter comes from the slot index, not ix, so letters stay tied to
					// slots when some slots are skipped.
					status.setTotalizer(ix,
							pctVal,	// Stawka VAT
							exempt,	// Zwolnienie VAT
							(char)((int)'A' + rate),// Symbol VAT (A-G)
							this.status.brutto[rate].divideStd(div, 2), //wylicz netto z brutto
							this.status.brutto[rate]);
					ix++;
				}
			}
			status.isTotalizers = true;
		}
		// Informacje o urządzeniu i tryb pracy drukarki
		if ((flags & 8) > 0) {
			status.ramClearCount = this.status.ramResetCounter;
			status.uniqueNumber = this.status.serialNo;
			status.firmwareVersion = "";
			status.workMode = this.status.fiscalMode == 1 ? FPWorkMode.FISCAL : FPWorkMode.TRAINING;

			status.isRAMClearCount = true;
			status.isUniqueNumber = true;
			status.isVersionInfo = true;
			status.isWorkMode = true;
		}
		return status;
	}

	@Override
	public void printCustomReport(IFPCustomShiftReportDef def)
			throws EFiscalPrinterException {

		// The custom report is printed before the sale report.
		printCustomReportM(def, false);
		printSaleReport(def);
	}

	protected void printCustomReportM(IFPCustomShiftReportDef def, boolean fromDailyReport)
			throws EFiscalPrinterException {

		String lstSpecCmd = "";
		String beginTime = def.getShiftBeginTime().toStringFormatted("yy-MM-dd HH:mm");
		String endTime = def.getShiftEndTime().toStringFormatted("yy-MM-dd HH:mm");
		String linePay = "";
		String lstValues = "";
		int payCount = 0;

		// Płatności w walucie domyślnej - uwzględniana jest tylko pierwsza taka pozycja
		for (IFPPayment pay : def.getPaymentInfo()) {
			if (!pay.isDefaultCurrency())
				continue;

			// Each non-zero payment form adds one entry to the code list, the label lines and the
			// values. payCount must equal the number of entries for the command to line up.
			if (!pay.getCard().isZero()) {
				payCount++;
				lstSpecCmd += ";1";
				linePay += TTools.strMax(convertPl(pay.getCardCode()), 16) + "\r";
				lstValues += pay.getCard().toStringFormatted("0.00") + "/";
			}
			if (!pay.getCheck().isZero()) {
				payCount++;
				lstSpecCmd += ";2";
				linePay += TTools.strMax(convertPl(pay.getCheckNumber()), 16) + "\r";
				lstValues += pay.getCheck().toStringFormatted("0.00") + "/";
			}
			if (!pay.getCoupon().isZero()) {
				payCount++;
				lstSpecCmd += ";3";
				linePay += "\r";
				lstValues += pay.getCoupon().toStringFormatted("0.00") + "/";
			}
			if (!pay.getMoneyTransfer().isZero()) {
				payCount++;
				lstSpecCmd += ";4";
				linePay += Messages.getInstance().getString("TFiscalPrinterThermal102.przelew");
				lstValues += pay.getMoneyTransfer().toStringFormatted("0.00") + "/";
			}
			// Residual payments are sent with code 4, the same code as money transfers.
			if (!pay.getResidual().isZero()) {
				payCount++;
				lstSpecCmd += ";4";
				linePay += "\r";
				lstValues += checkValue(pay.getResidual(), "Stan kasy w pozostałych formach płatności").toStringFormatted("0.00") + "/";
			}
			if (!pay.getCredit().isZero()) {
				payCount++;
				lstSpecCmd += ";5";
				linePay += TTools.strMax(convertPl(pay.getCreditCardCode()), 16) + "\r";
				lstValues += pay.getCredit().toStringFormatted("0.00") + "/";
			}
			break;
		}

		// Płatności w walutach obcych
		for (IFPPayment pay : def.getPaymentInfo()) {
			if (!pay.isDefaultCurrency()) {
				payCount++;
				lstSpecCmd += ";4";
				// A currency label looks like "100EURx4.3" for 100 in EUR at rate 4.3, with
				// trailing zeros dropped, then cut to 16 characters.
				linePay += TTools.strMax(
						String.format("%s%sx%s",
								pay.getTotalInCurrency().toStringFormatted("#.##"),
								pay.getCurrencyCode(),
								pay.getCurrencyRate().toStringFormatted("#.####")), 16) + "\r";
				lstValues += checkValue(pay.getTotal(), "Stan kasy w walucie " + pay.getCurrencyCode()).toStringFormatted("0.00") + "/";
			}
		}

		INumber totalCash = checkValue(def.getTotalCash(), "Stan kasy");
		INumber totalCashSale = checkValue(def.getTotalCashSale(), "Gotówka - sprzedaż gotówkowa");
		INumber totalIncome = checkValue(def.getTotalIncome(), "Przychód");
		INumber totalOutcome = checkValue(def.getTotalOutcome(), "Rozchód");

		// Placeholders must match the arguments one to one. Deposit and returned-deposit amounts
		// are each sent twice.
		sendAndCheck(calculateChecksum(String.format("\u001bP%d;%d;%d;%d%s#mKASJERA\r%s\r%s\r%s\r%s\r%s%s%s%s/%s/%s/%s/%s/%s%s/%s/%s/%s/%s/%d\r%d\r%d\r",
				1,
				1,
				payCount,
				1,
				lstSpecCmd,
				TTools.strMax(def.getECRNumber(), 2),
				TTools.strMax(convertPl(formatCashierName(def.getOperator())), 32),
				beginTime,
				endTime,
				linePay,
				"\r",
				"\r",
				totalIncome.toStringFormatted("0.00"),
				totalCashSale.toStringFormatted("0.00"),
				def.getTotalCashIn().toStringFormatted("0.00"),
				totalOutcome.toStringFormatted("0.00"),
				def.getTotalCashOut().toStringFormatted("0.00"),
				lstValues,
				def.getTotalDeposit().toStringFormatted("0.00"),
				def.getTotalDeposit().toStringFormatted("0.00"),
				def.getTotalDepositReturned().toStringFormatted("0.00"),
				def.getTotalDepositReturned().toStringFormatted("0.00"),
				totalCash.toStringFormatted("0.00"),
				def.getTotalReceiptCount(),
				def.getTotalCanceledReceiptCount(),
				def.getTotalStornoCount())));
	}

	protected void printCustomReportK(IFPCustomShiftReportDef def)
			throws EFiscalPrinterException{

		String lstReport = TTools.strMax(convertPl(formatCashierName(def.getOperator())),32);

		sendAndCheck(calculateChecksum(String.format(
				Messages.getInstance().getString("TFiscalPrinterThermal102.P0#kkasjera"),
				lstReport)));
	}
}
