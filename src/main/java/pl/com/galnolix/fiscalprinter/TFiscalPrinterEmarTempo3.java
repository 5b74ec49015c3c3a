/*
 * Turns receipt, package, discount, VAT invoice, cash-out, card-slip, coupon, prepaid and
 * shift-report requests into checksummed text frames for a serial fiscal printer. It reuses the
 * parent driver's framing and transport: calculateChecksum, sendOnly, sendAndCheck, and the
 * printExStart/printExLine/printExStop sequence for non-fiscal printouts. A receipt is built by
 * localPrintRecItem, printRecPackage, stornoRecPackage and printAddItemDiscount, which all update
 * the shared running fields total, totalDiscount, packagesSold and packagesReturned.
 * endFiscalReceipt then reads those fields into its end frame and clears openedReceiptId on
 * success. A VAT invoice goes through vatInvoiceBegin, vatInvoicePrintItem and vatInvoiceEnd, and
 * the last frame is sent through sendAndCheckInvoiceEnd, which polls the printer with a long busy
 * timeout; readStatus fills the shared status object that getPrinterStatus turns into rates,
 * totalizers and counters.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pcm72db.TPcmTypWplatWyplat;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.retail.vatrate.ISingleVatRateInfo;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Overrides the item, package, receipt-end, invoice, card-slip and status handling of the parent
 * driver and relies on its fields (total, totalDiscount, lineNo, packageNo, openedReceiptId,
 * status, port and the cfg* settings) for all state.
 */
class TFiscalPrinterEmarTempo3 extends TFiscalPrinterEmarPrinto57T implements IFiscalPrinter {
	/**
	 * Czas oczekiwania na odpowiedz drukarki po zakonczeniu faktury VAT.
	 * Po tym czasie operator dostaje komunikat, ze drukarka jest zajeta.
	 */
	private static final long TIMEOUT_MS_WAIT_FOR_INVOICE = 30 * 1000;

	// ----------------------------------------------------------------
	// KONSTRUKTOR

	// --------------------------------------------------------------------------------
	// konstruktor
	// --------------------------------------------------------------------------------
	public TFiscalPrinterEmarTempo3(ISIngleSectionConfigParams sectionConfiguration,
			ISIngleSectionConfigParams cfgPrinterDriver,
			IEventJournal eventJournal, ISerialPort port) throws EFiscalPrinterException {
		// All configuration, port and journal wiring is done by the parent constructor; this class
		// keeps no extra instance state besides the constant above.
		super(sectionConfiguration, cfgPrinterDriver, eventJournal, port);
	}

	// ----------------------------------------------------------------
	// METODY PRZESLANIANE

	// --------------------------------------------------------------------------------
	// localPrintRecItem
	// --------------------------------------------------------------------------------
	@Override
	protected void localPrintRecItem(IFiscalPrinter.IFPTransactionId transactionId, String itemName, String plu, IFiscalPrinter.IFPVatRate vatRate, INumber quantity, INumber price, IFiscalPrinter.IFPDiscount itemDiscount, boolean toStorno, boolean lineDiscount) throws EFiscalPrinterException {
		// The unit price starts as the undiscounted price and is replaced only when a discount is
		// folded into it, while value and discountvalue are always set by one of the two branches
		// below before the frame is built.
		INumber baseprice = price;
		INumber value = TNumbersFactory.ZERO;
		INumber discountvalue = TNumbersFactory.ZERO;
		String line;
		int discounttype;

		// The id check runs before any frame is built, so if it throws, lineNo, total and
		// totalDiscount are all left unchanged.
		throwBadReceiptId(transactionId);
		itemName = formatItemName(itemName,vatRate,1,40,' ');

		// With both the configured and the per-call line-discount switch off, the discount is
		// hidden in the unit price: value is the discounted line value and baseprice is value
		// divided by quantity to two places. For example, quantity 3 at 10.00 with a discount for
		// which calculateItemValue returns 27.00 gives baseprice 9.00 and discountvalue 30.00 -
		// 27.00 = 3.00.
		if (!cfgPrintLineDiscount && !lineDiscount) {
			// nowa wartosc po rabacie
			value = calculateItemValue(quantity, price, itemDiscount, getRecItemRoundupMethod());

			// rabat wliczony w cene jednostkowa
			if (itemDiscount.getType() != FPDiscountType.NONE && !itemDiscount.getValue().isZero()){
				// This runs only for a real, non-zero discount. Otherwise baseprice stays equal to
				// price, and the subtraction on the next step yields exactly zero.
				baseprice = value.divideStd(quantity,2);
			}
			// Because baseprice is rounded to two places, the recorded discount follows the
			// printed unit price, not the exact value. For example, quantity 3 with value 10.00
			// gives baseprice 3.33, and 3 x 3.33 = 9.99 is what gets subtracted from the gross
			// amount.
			discountvalue = quantity.multiply(price).round(2).subtract(quantity.multiply(baseprice).round(2));
		}
		else {
			// In the visible-discount branch, the line value sent is the gross, undiscounted
			// amount, and the discount is the gross amount minus the discounted value that
			// calculateItemValue gives.
			value = quantity.multiply(price).round(2);
			discountvalue = quantity.multiply(price).round(2).subtract(calculateItemValue(quantity, price, itemDiscount, getRecItemRoundupMethod()));
		}

		// The && binds tighter than ||, so the plain frame without discount fields is chosen when
		// the discount is hidden in the price, when the type is NONE, when the discount value is
		// zero, or when rounding made the computed discount zero.
		if (!cfgPrintLineDiscount && !lineDiscount || itemDiscount.getType() == FPDiscountType.NONE
				|| itemDiscount.getValue().isZero() || discountvalue.isZero()) {
			// A storno line is sent with 0 in the line-number position, while a sale line carries
			// the current lineNo.
			line = String.format("", toStorno ? 0 : lineNo, itemName, quantity.toStringFormatted("0.000"), vatLetter(vatRate), baseprice.toStringFormatted("0.00"), value.toStringFormatted("0.00"));
		}
		else {
			// Item-level discount codes are RATE 2 (positive) or 4 (negative) and VALUE 1
			// (positive) or 3 (negative), with 0 for anything else. The amount itself is always
			// sent unsigned, so the code alone carries the sign.
			switch (itemDiscount.getType()){
				case RATE :{
					discounttype = ( (itemDiscount.getValue().signum() > 0) ? 2 : 4 );
					break;
				}
				case VALUE:{
					discounttype = ((itemDiscount.getValue().signum() > 0) ? 1 : 3);
					break;
				}
				default:{
					discounttype = 0;
					break;
				}
			}
			line = String.format("", toStorno ? 0 : lineNo, discounttype, itemName, quantity.toStringFormatted("0.000"), vatLetter(vatRate), baseprice.toStringFormatted("0.00"), value.toStringFormatted("0.00"),
					(itemDiscount.getValue().signum() < 0 ? itemDiscount.getValue().negate() : itemDiscount.getValue()).toStringFormatted("0.00"));
		}

		// The counter advances for storno lines too, and before the send, so a failed send still
		// consumes a line number.
		lineNo++;

		// The same 4000 argument is passed to sendAndCheck for item and package frames.
		this.sendAndCheck(this.calculateChecksum(line),4000);

		// total always moves by the discounted value from calculateItemValue, whichever branch
		// ran, while totalDiscount moves by the branch's discountvalue. A storno subtracts both,
		// and endFiscalReceipt and sendAdditionalLines later read these sums.
		if (toStorno) {
			total = total.subtract(calculateItemValue(quantity, price, itemDiscount, getRecItemRoundupMethod()));
			totalDiscount = totalDiscount.subtract(discountvalue);
		}
		else {
			total = total.add(calculateItemValue(quantity, price, itemDiscount, getRecItemRoundupMethod()));
			totalDiscount = totalDiscount.add(discountvalue);
		}

	}

	// --------------------------------------------------------------------------------
	// localPrintRecPackage
	// --------------------------------------------------------------------------------
	@Override
	protected void localPrintRecPackage(int opDoIlosci, INumber ilosc, INumber cena) throws EFiscalPrinterException {

		// packageNo is post-incremented, so each package frame carries the next sequence number.
		// The operation code (6, 7, 10 or 11) comes from the public package methods, and the
		// quantity is sent with two decimals.
		String msgBuffer = String.format("", opDoIlosci, cena.toStringFormatted("0.00"), packageNo++, ilosc.toStringFormatted("0.00"));

		String msgPrint = this.calculateChecksum(msgBuffer);

		sendAndCheck(msgPrint,4000);

	}

	// --------------------------------------------------------------------------------
	// printRecPackage - dodaje opakowanie do sprzedazy lub zwrotow
	// --------------------------------------------------------------------------------
	@Override
	public void printRecPackage(IFiscalPrinter.IFPTransactionId transactionId, String name, INumber ilosc, INumber cena, IFiscalPrinter.IFPDiscount discount) throws EFiscalPrinterException{
		// In simulate mode the method returns before validation and before the package lists
		// change, so simulated packages never reach the end-of-receipt sums. A transaction id of
		// any other implementation type would fail the cast with ClassCastException.
		if (transactionId != null && ((TFiscalPrinterThermal102.TTransactionId) transactionId).simulateMode)
			return;

		this.debugIt("", Messages.getInstance().getString("TFiscalPrinterThermal102.###_Opakowanie_") + name,1);

		// Identyfikacja oraz sprawdzenie czy mozna drukowac
		throwBadReceiptId(transactionId);

		// The price is rounded once here, so the package list and the printer frame see the same
		// two-decimal value.
		cena = cena.round(2);

		// A negative precision is what this check treats as a fractional quantity, and it rejects
		// it only when the configuration does not allow fractional packages.
		if (!isPackageFractionalQuantityAllowed() && ilosc.getPrecission() < 0)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));

		int opDoIlosci;
		// The sign picks the direction: a positive quantity is a sale (code 6, packagesSold),
		// while zero or negative is a return (code 10, packagesReturned). The lists and the frame
		// always get the absolute quantity, so -2 at 0.50 records a return of 2 x 0.50.
		if (ilosc.signum() > 0) {
			opDoIlosci = 6; // sprzedaz
			packagesSold.add(name, ilosc.abs(), cena);
		}
		else {
			opDoIlosci = 10; // zwrot
			packagesReturned.add(name, ilosc.abs(), cena);
		}

		localPrintRecPackage(opDoIlosci, ilosc.abs(), cena);
	}

	// --------------------------------------------------------------------------------
	// stornoRecPackage - anuluje opakowania sprzedane lub zwrocone
	// --------------------------------------------------------------------------------
	@Override
	public void stornoRecPackage(IFiscalPrinter.IFPTransactionId transactionId, String name, INumber ilosc, INumber cena) throws EFiscalPrinterException{
		// This mirrors printRecPackage but only removes from the package lists, and it writes no
		// debug line.
		if (transactionId != null && ((TFiscalPrinterThermal102.TTransactionId) transactionId).simulateMode)
			return;

		throwBadReceiptId(transactionId);

		cena = cena.round(2);

		if (!isPackageFractionalQuantityAllowed() && ilosc.getPrecission() < 0)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));

		int opDoIlosci;
		// The undo must be called with the same sign as the original call: positive removes from
		// packagesSold with code 7, and anything else removes from packagesReturned with code 11.
		if (ilosc.signum() > 0) {
			opDoIlosci = 7; // storno sprzedazy
			packagesSold.sub(name, ilosc.abs(), cena);
		}
		else {
			opDoIlosci = 11; // storno zwrotu
			packagesReturned.sub(name, ilosc.abs(), cena);
		}

		localPrintRecPackage(opDoIlosci, ilosc.abs(), cena);
	}

	// --------------------------------------------------------------------------------
	// endFiscalReceipt
	// --------------------------------------------------------------------------------
	@Override
	public void endFiscalReceipt(IFiscalPrinter.IFPTransactionId transactionId, INumber receiptTotal,
			IFiscalPrinter.IFPDiscount discount, IFiscalPrinter.IFPPayment[] payments, IFiscalPrinter.IFPTransactionExtInfo info[])
			throws EFiscalPrinterException {

		// These three strings grow in step, one entry per payment form, so that the n-th type,
		// description and amount belong together. Cash is kept apart in cashPayment, while
		// totalPayment sums every form including cash.
		String paymentTypes = "";		// rodzaje płatności
		String paymentAmounts = "";		// wartości płatności
		String paymentDescr = "";		// opisy płatności
		INumber cashPayment = TNumbersFactory.createNumber(0);
		INumber totalPayment = TNumbersFactory.createNumber(0);

		// A simulated receipt returns here, so openedReceiptId stays set and nothing is sent.
		if (transactionId != null && ((TFiscalPrinterThermal102.TTransactionId) transactionId).simulateMode) return;

		// Identyfikacja oraz sprawdzenie czy mozna drukowac
		throwBadReceiptId(transactionId);

		// receiptTotal is only logged and used for the zero-receipt test; the end frame itself
		// uses the driver's own running total.
		debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.###_TOTAL_przyslany_z_paragonu_") + receiptTotal, 0);
		debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.###_TOTAL_obliczony_przez_sterownik_") + total, 0);
		if (!packagesReturned.isEmpty())
			debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.###_OPAK_ZWR._obliczone_przez_sterownik_") + packagesReturned.sum(), 0);
		if (!packagesSold.isEmpty())
			debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.###_OPAK_SPRZ._obliczone_przez_sterownik_") + packagesSold.sum(), 0);

		// paragon zerowy
		if (receiptTotal.isZero())
		{
			// The ECR number is parsed as an integer and capped at 99: "5" gives 5, "150" gives
			// 99, and a non-numeric or null value leaves 0 because the exception is swallowed.
			int ecr = 0;
			try { ecr = new Integer(this.ecrNumber); if (ecr > 99) ecr = 99; }
			catch (Exception e) {}

			String line = String.format("", ecr,
					TNumbersFactory.ZERO.toStringFormatted("0.00"),
					TNumbersFactory.ZERO.toStringFormatted("0.00"));

			// A zero receipt sends just this one frame, with no payments, packages or footer, and
			// then clears openedReceiptId.
			this.sendAndCheck(this.calculateChecksum(line));

			debugIt("", "### Zakonczono poprawnie", 0);

			this.openedReceiptId = null;
			return;
		}

		// ---- rodzaj rabatu ----
		int discountType;
		// Receipt-level discount codes are RATE 1 (positive) or 2 (negative) and VALUE 3
		// (positive) or 4 (negative). These differ from the item-level codes in localPrintRecItem.
		// NONE with a non-zero value is rejected before any frame is sent.
		switch(discount.getType())
		{
			case RATE:
				discountType = (discount.getValue().signum() > 0) ? 1 : 2;
				break;
			case VALUE:
				discountType = (discount.getValue().signum() > 0) ? 3 : 4;
				break;
			case NONE:
				if (!discount.getValue().isZero())
					throw new EFiscalPrinterException(
							Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.Niezdefiniowany_rodzaj_rabatu"),
							getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
				discountType = 0;
				break;
			default:
				discountType = 0;
				break;
		}

		// ---- Formy Platnosci (tylko pierwsza platnosc w walucie domyslnej) ----

		for (IFiscalPrinter.IFPPayment payment : payments)
		{
			// The break at the end of this loop body means only the first default-currency payment
			// is read; later default-currency entries are ignored, and foreign currencies are
			// handled by the next loop.
			if (!payment.isDefaultCurrency())
				continue;

			if (!payment.getCash().isZero()) {
				// Cash is assigned rather than added, since only one default-currency payment ever
				// reaches this point.
				cashPayment = payment.getCash();
				totalPayment = totalPayment.add(payment.getCash());
			}

			if (!payment.getCard().isZero()) { // karty platnicze

				IFiscalPrinter.IFPExtPaymentDescription[] cardDescriptions = payment.getCardDescription();

				paymentAmounts = "";
				paymentTypes = "";

				for (IFiscalPrinter.IFPExtPaymentDescription description : cardDescriptions)
				{
					// Each card description adds type 1, its lower-cased name with a leading
					// "karta " removed and cut to 16 characters, and its amount followed by "/".
					// For example, "Karta VISA" for 25.00 yields "1;", "visa" and "25.00/". The
					// amounts come from the descriptions, not from payment.getCard().
					paymentTypes += "1;";
					String name = description.getName().toLowerCase();
					if (name.startsWith("karta "))
						name = name.replaceFirst("karta ", "");
					paymentDescr += String.format("", TTools.strMax(convertPl(name), 16));
					paymentAmounts += description.getValue().toStringFormatted("0.00")+"/";
					totalPayment = totalPayment.add(description.getValue());
				}
			}

			if (!payment.getCheck().isZero()) { // czek
				// The check adds type 2, with its number cut to 16 characters as the description.
				paymentTypes += "2;";
				paymentDescr += TTools.strMax(convertPl(payment.getCheckNumber()), 16)+ "\r";
				paymentAmounts += payment.getCheck().toStringFormatted("0.00")+"/";
				totalPayment = totalPayment.add(payment.getCheck());
			}

			if (!payment.getCoupon().isZero()) { // bony

				IFiscalPrinter.IFPExtPaymentDescription[] couponDescriptions = payment.getCouponDescription();

				for (IFiscalPrinter.IFPExtPaymentDescription description : couponDescriptions)
				{
					// Each coupon description adds type 3 and its own amount, so several coupons
					// become several entries.
					paymentTypes += "3;";
					String wc = description.getName().toLowerCase();
					if (wc.startsWith(""))
						wc = wc.replaceFirst("", "");
					paymentDescr += String.format("", TTools.strMax(convertPl(wc), 16));
					paymentAmounts += description.getValue().toStringFormatted("0.00")+"/";

					totalPayment = totalPayment.add(description.getValue());
				}
			}

			if (!payment.getMoneyTransfer().isZero()) { // przelew
				// A money transfer adds type 4 with a localized label as the description.
				paymentTypes += "4;";

				paymentDescr += Messages.getInstance().getString("TFiscalPrinterNovitusDelio403.przelew") + "\r";
				paymentAmounts += payment.getMoneyTransfer().toStringFormatted("0.00")+"/";

				totalPayment = totalPayment.add(payment.getMoneyTransfer());
			}

			if (!payment.getResidual().isZero()) { // inna forma platnosci
				// The residual form also uses type 4, with an empty description before the
				// carriage return.
				paymentTypes += "4;";

				paymentDescr += "\r";
				paymentAmounts += payment.getResidual().toStringFormatted("0.00")+"/";

				totalPayment = totalPayment.add(payment.getResidual());
			}

			if (!payment.getCredit().isZero()) { // karta kredytowa
				// The credit card adds type 5, with the card code cut to 16 characters as the
				// description.
				paymentTypes += "5;";

				paymentDescr += TTools.strMax(convertPl(payment.getCreditCardCode()), 16)+ "\r";
				paymentAmounts += payment.getCredit().toStringFormatted("0.00")+"/";
				totalPayment = totalPayment.add(payment.getCredit());
			}

			break;
		}

		// platnosci w walutach obcych
		for (IFiscalPrinter.IFPPayment payment : payments)
		{
			// Every foreign-currency payment with a non-zero amount in its currency adds one
			// type-4 entry. The description is built from that amount, the currency code and the
			// rate, cut to 16 characters, while the amount column takes payment.getTotal().
			if (payment.isDefaultCurrency() || payment.getTotalInCurrency().isZero())
				continue;
			paymentTypes += "4;";

			paymentDescr += TTools.strMax( String.format("",payment.getTotalInCurrency().toStringFormatted("#.##"),payment.getCurrencyCode(),payment.getCurrencyRate().toStringFormatted("#.####")),16) + "\r";

			paymentAmounts += payment.getTotal().toStringFormatted("0.00") + "/";

			totalPayment = totalPayment.add(payment.getTotal());
		}

		// rejestracja paragonu fiskalnego ----------------------------------------------------

		INumber ptotal = TNumbersFactory.createNumber(this.total);

		String informacjaSystemowa;

		// The system number is read from openedReceiptId, not from the transactionId argument.
		// With the barcode option on, it is sent as '#' followed by the barcode built from it and
		// the ECR number.
		if (this.cfgPrintBarcodeSystemNo)
			informacjaSystemowa = '#' +
				createBarCode( ((TFiscalPrinterThermal102.TTransactionId)openedReceiptId).systemNo, this.ecrNumber, null, null );
		else
			informacjaSystemowa = ((TFiscalPrinterThermal102.TTransactionId)openedReceiptId).systemNo;

		String cashierField;

		if (this.cfgPrintNipNumberOnCashierField) { // nip w polu kasjera, jesli jest podany
			// getCustomerNIP is tested with 17 and its value taken with 24. When a NIP is found it
			// replaces the cashier name; otherwise the formatted cashier name cut to 24 characters
			// is used.
			cashierField =
				(getCustomerNIP(info, 17, true) != null) ?
					getCustomerNIP(info, 24, true)
				:
					TTools.strMax( convertPl(formatCashierName(this.operator)), 24);
		}
		else {
			cashierField = TTools.strMax( convertPl(formatCashierName(this.operator)), 24);
		}

		// The end frame carries the discount code, the ECR number (at most 8 characters), the
		// cashier field, system info, the driver total, the unsigned discount, the payment sum and
		// the package sums, where an empty package list is sent as "0.00/".
		String line = String.format("",
				0, discountType, 1, 0, TTools.strMax(this.ecrNumber, 8), cashierField
				, informacjaSystemowa
				, ""
				, "\r\r"
				, "\r\r"
				, ""
				, ptotal.toStringFormatted("0.00")
				, "0.00"
				, discount.getValue().abs().toStringFormatted("0.00")
				, totalPayment.toStringFormatted("0.00")
				, "0.00"
				, this.packagesSold.count() > 0 ? this.packagesSold.sum().toStringFormatted("0.00") + "/" : "0.00/"
				, this.packagesReturned.count() > 0 ? this.packagesReturned.sum().toStringFormatted("0.00") + "/" : "0.00/"
				);

		try {
			// The order is fixed: payments, then the end frame, then packages and extra lines for
			// a non-zero total, then resetReceipt. sendPackages and sendAdditionalLines log their
			// own failures, so exceptions caught below come from the other three calls.
			sendPayments(paymentTypes, paymentDescr, paymentAmounts, cashPayment);
			sendEndTransaction(line);

			if (!ptotal.isZero()) {
				sendPackages();
				sendAdditionalLines(info);
			}

			resetReceipt();
		}
		catch (EFiscalPrinterException e) {
			// sprobuj zakonczyc paragon i rzuc wyjatek dalej
			sendOnly(this.calculateChecksum(""));
			// After any printer exception, one fixed checksummed frame is sent unchecked and the
			// exception is rethrown, leaving openedReceiptId set.
			throw e;
		}

		debugIt("", "### Zakonczono poprawnie", 0);

		// The receipt id is cleared only after every step has succeeded.
		this.openedReceiptId = null;
	}

	// --------------------------------------------------------------------------------
	// sendPackages - opakowania w dodatkowych liniach
	// --------------------------------------------------------------------------------
	protected void sendPackages() {

		// The loop body is the whole try statement, so a failed frame is logged and the next
		// package is still sent. Each frame carries a 1-based index, the amount with no decimals
		// and the price with two decimals.
		for (int i = 0; i < this.packagesSold.count(); i++)
		try {
			this.sendOnly(calculateChecksum(String.format("", i+1,
				this.packagesSold.get(i).getAmount().toStringFormatted("0"),
				this.packagesSold.get(i).getPrice().toStringFormatted("0.00")
				) ) );
		}
		catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),e);
		}

		// Returned packages are sent after sold ones, and their index restarts at 1.
		for (int i = 0; i < this.packagesReturned.count(); i++)
		try {
			this.sendOnly(calculateChecksum( String.format("", i+1,
					this.packagesReturned.get(i).getAmount().toStringFormatted("0"),
					this.packagesReturned.get(i).getPrice().toStringFormatted("0.00")
					) ));
		}
		catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),e);
		}
	}

	// --------------------------------------------------------------------------------
	// sendAdditionalLines - informacje w dodatkowych liniach
	// --------------------------------------------------------------------------------
	@Override
	protected void sendAdditionalLines(IFiscalPrinter.IFPTransactionExtInfo[] info) {

		// A fixed frame opens the block. Here and in every later step a failure is only logged as
		// a warning, so the method never throws.
		try {this.sendOnly(calculateChecksum(""));} catch (EFiscalPrinterException e) {locEventJournal.logEvent(Level.WARNING, "Błąd podczas drukowania linii platnosci",e);}

		// Przeslanie informacji
		for(IFiscalPrinter.IFPTransactionExtInfo extInfo: info) {

			String infoText = extInfo.getInfo();
			int lineCode;

			// Info types map to line codes CUSTOMER_CARD 20, LS_POINTS 1, LS_POINTS_TOTAL 2 and
			// NIP_NUMBER 28, and the text is cut to 25 characters. Any other type is skipped by
			// continue.
			switch (extInfo.getType()){
				case CUSTOMER_CARD : lineCode = 20; break;
				case LS_POINTS : lineCode = 1; break;
				case LS_POINTS_TOTAL : lineCode = 2; break;
				case NIP_NUMBER: lineCode = 28; break;
				default: continue;
			}

			try
				{this.sendOnly(this.calculateChecksum(String.format("", lineCode, TTools.strMax(infoText, 25))));}
			catch (EFiscalPrinterException e)
				{this.locEventJournal.logEvent(Level.WARNING, "Błąd podczas drukowania dodatkowej linii info pod paragonem",e);}
		}

		// When discounts were folded into prices, the per-line discounts are not printed, so the
		// accumulated totalDiscount is shown afterwards as two lines with codes 33 and 34; this
		// happens only when the sum is non-zero.
		if (!cfgPrintLineDiscount && !this.totalDiscount.isZero()){
			try {
				this.sendOnly(calculateChecksum(String.format("",33,convertPl(""))));
				this.sendOnly(this.calculateChecksum(String.format("",34,this.totalDiscount.toStringFormatted("0.00"))));
			}
			catch (EFiscalPrinterException e) {locEventJournal.logEvent(Level.WARNING, "B\u0142ad podczas drukowania dodatkowej linii info pod paragonem",e);}
		}


		// -- dodatkowe linie stopki --
		try {
			String footer = ""; int footerLines = 0;

			if (this.cfgDodLinia[0].length() != 0) {footer = footer + parseFooterLine(this.cfgDodLinia[0]); footerLines = 1;}
			if (this.cfgDodLinia[1].length() != 0) {footer = footer + parseFooterLine(this.cfgDodLinia[1]); footerLines++;}
			if (this.cfgDodLinia[2].length() != 0) {footer = footer + parseFooterLine(this.cfgDodLinia[2]); footerLines++;}

			if (footerLines>0) this.sendOnly(this.calculateChecksum(String.format("",footerLines , footer)));
		}
		catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(Level.WARNING, "Błąd podczas drukowania dodatkowej linii info pod paragonem",e);
		}

		// A closing frame is sent last, after the info, discount and footer lines.
		String emptyLine = String.format("");
		try {this.sendOnly(this.calculateChecksum(emptyLine));}
		catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(Level.WARNING, "Błąd podczas drukowania dodatkowej linii info pod paragonem",e);
		}


	}

	// -- formatuje linie stopki --

	private String parseFooterLine(String foot) {
		// Text containing any digit is cut to 41 characters, padded to 41 and prefixed with '*'.
		// Other text is padded to 42 without a prior cut. Both get a trailing carriage return, so
		// "Tel 123" becomes "*Tel 123" padded to 42 characters.
		boolean isNumbers =  TTools.containsAnyChar(foot, TTools.DIGITS);
		if (isNumbers)
			foot = "*" + TTools.strPadRight(TTools.strMax(foot, 41),41, ' ');
		return TTools.strPadRight(foot,42, ' ')+"\r";
	}

	// --------------------------------------------------------------------------------
	// Rabaty w stawkach VAT
	// --------------------------------------------------------------------------------
	@Override
	public void printAddItemDiscount(IFiscalPrinter.IFPTransactionId transactionId,
		IFiscalPrinter.IFPItemDiscount discounts[],
		boolean vatInclusive,
		boolean recalculateTotal) throws EFiscalPrinterException
	{
		INumber totalizer;
		int discountType;

		// The per-rate totalizers are read from the printer once. Each discount is then checked
		// against this local copy, which is lowered after each use, so several discounts in one
		// rate are checked against the reduced value.
		TFiscalPrinterThermal102.TStatusThermal status = readStatusReceiptTotalizers();
		HashMap<Integer, TFPItemDiscount> discountsByVat = new HashMap<Integer, TFPItemDiscount>();

		for (IFiscalPrinter.IFPItemDiscount discount : discounts){
			// Zero discounts are skipped entirely and change neither the frames nor the totals.
			if (discount.getValue().isZero()) continue; // nie ma rabatu

			int vatIndex = status.getVatIndex( discount.getVatRate() );
			if (cfgPrintLineDiscountMode.equals("SEPARATE"))
			{
				totalizer = status.getTotalizer( discount.getVatRate() );
				// The rate totalizer must stay strictly positive after the discount. With 50.00 in
				// the totalizer, 10.00 passes and leaves 40.00, but 50.00 gives 0.00 and throws.
				if (!totalizer.subtract(discount.getValue()).isPositive())
					throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterThermal102.Wartosc_totalizera_drukarki_w_stawce_VAT_po_odjeciu_rabatu_musi_byc_dodatnia") );
				status.setTotalizer( discount.getVatRate(), totalizer.subtract(discount.getValue()) );
				// Discount code 4 is used for a negative value and 3 otherwise, the amount is sent
				// unsigned, and the frame carries the totalizer value as it was before this
				// discount.
				discountType = discount.getValue().isNegative() ? 4 : 3;

				this.sendAndCheckWithoutSleep(this.calculateChecksum(String.format("",
						vatIndex, discountType, totalizer.toStringFormatted("0.00"), discount.getValue().abs().toStringFormatted("0.00"), convertPl( TTools.strMax(TTools.strJoinWords(discount.getDescription(),discount.getName()),20) ) )));
			} else
			{
				// rabaty sumowane w ramach stawki VAT
				TFPItemDiscount itmDiscount = discountsByVat.get(vatIndex);
				if (itmDiscount != null)
				{
					INumber x = itmDiscount.getValue().add(discount.getValue());
					itmDiscount = new TFPItemDiscount("","", x, discount.getVatRate());

				} else
					itmDiscount = new TFPItemDiscount("","", discount.getValue(), discount.getVatRate());

				discountsByVat.put( vatIndex , itmDiscount );
			}
			// total and totalDiscount change here, in the first loop, before any summed-mode frame
			// is checked or sent.
			total = total.subtract(discount.getValue());
			totalDiscount = totalDiscount.add(discount.getValue());
		}
		if (!cfgPrintLineDiscountMode.equals("SEPARATE"))
		{
			// HashMap iteration order is unspecified, so the per-rate frames may come out in any
			// order of VAT index. The index itself is the first field of each frame.
			for (Integer i : discountsByVat.keySet())
			{
				totalizer = status.getTotalizer( discountsByVat.get(i).getVatRate() );
				if (!totalizer.subtract(discountsByVat.get(i).getValue()).isPositive())
					throw new EFiscalPrinterException( Messages.getInstance().getString("TFiscalPrinterThermal102.Wartosc_totalizera_drukarki_w_stawce_VAT_po_odjeciu_rabatu_musi_byc_dodatnia") );
				status.setTotalizer( discountsByVat.get(i).getVatRate(), totalizer.subtract(discountsByVat.get(i).getValue()) );
				discountType = discountsByVat.get(i).getValue().isNegative() ? 4 : 3;
				String extendedDescription = " ";
				// A rate label such as "w stawce 23%" is added only when discounts fall into more
				// than one rate; a single rate gets one space as its description.
				if (discountsByVat.size() > 1) // dodaj opis w rodzaju "w stawce 5%"
					extendedDescription = "w stawce " + discountsByVat.get(i).getVatRate().getValue().toStringFormatted("0")+"%";
				this.sendAndCheckWithoutSleep(this.calculateChecksum( String.format("" , i, discountType, totalizer.toStringFormatted("0.00"), discountsByVat.get(i).getValue().abs().toStringFormatted("0.00"), convertPl( extendedDescription ) )));
			}
		}
	}


	// ---------------------------------------------------------------------------------
	// vatInvoiceBegin
	// ---------------------------------------------------------------------------------

	@Override
	public IFiscalPrinter.IFPTransactionId vatInvoiceBegin(IFiscalPrinter.IFPOperator operator, String ecr, String systemno,
			IShopInfo shop, String initialFea, String fiscalEntityName, IDateTime dt, String klientNazwa,
			String klientUlica, String klientKod, String klientPocztaParagon, String klientNip, String amountBase)
			throws EFiscalPrinterException {

		// A transaction still open on the printer is closed with a fixed unchecked frame before
		// the invoice header is sent.
		if (this.isInTransaction())
			this.sendOnly(calculateChecksum( "" )); // kończenie otwartej transakcji

		// The operator and ECR number are stored here because vatInvoiceEnd later reads them for
		// its end frame.
		this.operator = operator;
		this.ecrNumber = ecr;

		// The customer name and address are packed into a three-line block at most 40 characters
		// wide by formatVatCustomerName.
		String x = formatVatCustomerName(klientNazwa, klientUlica, klientKod, 40);

		// The signature flag is inverted by XOR: a configured signature line sends 0 and no
		// signature sends 1. Text fields are cut to their limits (15, 20, 26, 26, 30) and the date
		// uses dd-MM-yyyy.
		this.sendAndCheck(this.calculateChecksum(String.format("",
			1,
			0,
			0,
			0,
			0,
			0,
			0,
			1^(this.cfgIsVatInvoiceSignature ? 1 : 0), // linia podpisu na FV

			TTools.strMax( initialFea, 15 ),
			x,
			TTools.strMax( klientPocztaParagon, 20),
			dt.toStringFormatted("dd-MM-yyyy"),
			convertPl(fiscalEntityName),
			convertPl( TTools.strMax(klientNip, 26) ),
			convertPl( TTools.strMax(this.formatCashierName(operator), 26) ),
			TTools.strMax( systemno, 30 )
		)));

		// The new id, with a count of 0, becomes openedReceiptId, so later item calls that pass it
		// get through the receipt-id check.
		this.openedReceiptId = new TFiscalPrinterThermal102.TTransactionId(systemno, 0);

		return this.openedReceiptId;
	}

	// --------------------------------------------------------------------------------
	// vatInvoiceItem
	// --------------------------------------------------------------------------------
	@Override
	public void vatInvoicePrintItem(IFiscalPrinter.IFPTransactionId id, String pozycja, String pluid, IFiscalPrinter.IFPVatRate vatRate, INumber ilosc, INumber cena, IFiscalPrinter.IFPDiscount rabat,
		String[] lines, String fw) throws EFiscalPrinterException {

		// The invoice always hides the discount in the price: the discounted value is computed
		// with DISCOUNT_IN_PRICE and the unit price is that value over quantity to two places. For
		// example, 2 items at 10.00 worth 18.00 after discount print as 2 x 9.00.
		INumber itemValue = this.calculateItemValue(ilosc, cena, rabat, IFiscalPrinter.FPRecItemRoundupMethod.DISCOUNT_IN_PRICE);

		// cena jednostkowa z rabatem wliczonym w cene
		INumber unitPrice = itemValue.divideStd(ilosc, 2);

		TFiscalPrinterThermal102.TTransactionId transactionId = (TFiscalPrinterThermal102.TTransactionId) id;
		// totalFV takes the exact item value, while the printed unit price is rounded. For
		// example, value 10.00 for quantity 3 prints a unit price of 3.33.
		transactionId.totalFV = transactionId.totalFV.add(itemValue);

		// The item is printed through the regular receipt path with a NONE discount of zero, so
		// the line-discount branches in localPrintRecItem never apply to invoices.
		printRecItem(id, pozycja, pluid, vatRate, ilosc, unitPrice,
				new TFPDiscount(TFPDiscount.discountType2Int(IFiscalPrinter.FPDiscountType.NONE), TNumbersFactory.ZERO.asBigDecimal()),
				null, null,false);
	}

	// --------------------------------------------------------------------------------
	// vatInvoiceEnd
	// --------------------------------------------------------------------------------

	@Override
	public void vatInvoiceEnd(IFiscalPrinter.IFPTransactionId transactionId, INumber totalpaid,
			IFiscalPrinter.IFPDiscount rabat, IFiscalPrinter.IFPPayment[] p,IFiscalPrinter.IFPTransactionExtInfo[] d)
			throws EFiscalPrinterException {

		this.debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.###_TOTAL_przyslany_z_paragonu_")+totalpaid, 0);
		debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.###_TOTAL_obliczony_przez_sterownik_")+ total, 0);

		// Only the payment sum is needed here. It is built with the same rules as
		// endFiscalReceipt: the first default-currency payment plus every foreign payment with a
		// non-zero currency amount.
		INumber totalPayment = TNumbersFactory.createNumber(0);

		// suma platnosci (pierwsza platnosc w walucie domyslnej)
		for (IFiscalPrinter.IFPPayment payment : p)
		{
			if (!payment.isDefaultCurrency())
				continue;

			if (!payment.getCash().isZero()) totalPayment = totalPayment.add(payment.getCash());
			if (!payment.getCard().isZero()) {
				IFiscalPrinter.IFPExtPaymentDescription[] rn = payment.getCardDescription();

				for (IFiscalPrinter.IFPExtPaymentDescription description : rn)
					totalPayment = totalPayment.add(description.getValue());
			}
			if (!payment.getCheck().isZero()) totalPayment = totalPayment.add(payment.getCheck());

			if (!payment.getCoupon().isZero()) {
				IFiscalPrinter.IFPExtPaymentDescription[] rn = payment.getCouponDescription();

				for (IFiscalPrinter.IFPExtPaymentDescription description : rn)
					totalPayment = totalPayment.add(description.getValue());
			}

			if (!payment.getMoneyTransfer().isZero())
				totalPayment = totalPayment.add(payment.getMoneyTransfer());
			if (!payment.getResidual().isZero())
				totalPayment = totalPayment.add(payment.getResidual());
			if (!payment.getCredit().isZero())
				totalPayment = totalPayment.add(payment.getCredit());
			break;
		}

		// platnosci w walutach obcych
		for (IFiscalPrinter.IFPPayment payment : p)
		{
			if (payment.isDefaultCurrency() || payment.getTotalInCurrency().isZero())
				continue;
			totalPayment = totalPayment.add(payment.getTotal());
		}

		// dodatkowe linie stopki
		String fff = "";
		// Each configured footer line is converted, cut to 40 characters and ended with a carriage
		// return, with no '*' marker or padding. dodatkowaLinia counts the lines that were set.
		int dodatkowaLinia = 0;

		if (this.cfgDodLinia[0].length() != 0) {
			dodatkowaLinia = 1;

			fff = TTools.strMax(convertPl(this.cfgDodLinia[0]), 40);

			fff = fff + "\r";
		}

		if (this.cfgDodLinia[1].length() != 0) { dodatkowaLinia++;
			fff = fff + TTools.strMax(convertPl(this.cfgDodLinia[1]), 40) + "\r";
		}

		if (this.cfgDodLinia[2].length() != 0) { dodatkowaLinia++;
			fff = fff +  TTools.strMax(convertPl(this.cfgDodLinia[2]), 40) + "\r";
		}

		// The end frame carries the footer count and text, the ECR number and operator name shaped
		// by strMinMax with bounds 1..1 and 2..2 and '0' as padding, then the payment sum and the
		// driver's running total.
		String cd =  String.format("",
				1, 0, dodatkowaLinia, 2 , TTools.strMinMax(this.ecrNumber,1,1,'0') ,  TTools.strMinMax(convertPl(this.operator.getName()), 2,2,'0'),
				fff, totalPayment.toStringFormatted("0.00"), total.toStringFormatted("0.00")
		);

		// The frame goes through sendAndCheckInvoiceEnd rather than sendAndCheck, so a slow
		// invoice printout ends in repeated polling and operator prompts instead of a plain
		// failure.
		sendAndCheckInvoiceEnd(this.calculateChecksum(cd));
	}

	/**
	 * Sends the frame up to twice. After each send it waits for the printer to answer an ENQ poll
	 * and accepts the command when bit 0x04 of the answer is set; error numbers 2 and 4 trigger a
	 * resend and any other error throws at once.
	 */
	public void sendAndCheckInvoiceEnd(String buf) throws EFiscalPrinterException {
		long currentTime = System.currentTimeMillis();

		int retryCount = 0;
		int errorNo = 0;

		while (retryCount < 2) {
			sendOnly(buf);

			TTools.sleep(100);

			// The DLE check runs with a 30 000 ms port timeout, and the timeout is then set back
			// to 5000 for the poll loop.
			port.setTimeout(30000);

			checkDLE();

			port.setTimeout(5000);

			int message = 0;
			try {
				// odpytywanie drukarki (ENQ) az do otrzymania odpowiedzi
				while (true) {
					debugIt("", "", 0);
					port.put((byte)0x05, true);

					// Bytes of value 17 are discarded, and the first other byte is taken as the
					// answer.
					do {message = port.get();} while (message == 17);

					if (port.bytesReceived() != 0)
						break;

					debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.(drukarka_nie_odpowiada)"),0);
					// While the printer stays silent, polling continues as long as checkDLE
					// reports true or the busy window has not run out. After that the operator
					// gets the busy message and the window restarts, so this loop ends only on an
					// answer or a serial exception.
					if (checkDLE() || System.currentTimeMillis() <= currentTime + TIMEOUT_MS_WAIT_FOR_INVOICE)
						continue;

					debugIt("", Messages.getInstance().getString("TFiscalPrinterEpson810.(okienko_DRUKARKA_ZAJETA)"),0);

					errorMessageListener.showErrorMessage(
							Messages.getInstance().getString("TFiscalPrinterEpson810.Drukarka_jest_zajeta._Poczekaj_chwile_i_nacisnij_OK")
					);
					currentTime = System.currentTimeMillis();
				}
			}
			catch (ESerialPortException e) {
				// A serial-port exception is not retried; it becomes an IO_ERROR fiscal exception
				// straight away.
				throw new EFiscalPrinterException(
						Messages.getInstance().getString("TFiscalPrinterEpson810.Drukarka_nie_odpowiada"),
						getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0) );
			}

			// Only bit 0x04 decides acceptance: an answer of 6 (binary 110) is accepted, while 3
			// (binary 011) is not.
			boolean ACK = (message & 0x04) != 0;
			debugIt("", String.format("%s (CMD=%b)", Integer.toString(message, 2), ACK),0);

			if (ACK) return;

			// currentTime is not reset before a resend, so the second attempt shares the busy
			// window that started with the first send.
			errorNo = readErrorNo();

			switch(errorNo) {
				case 2:
				case 4:
					retryCount++;
					break;
				case 0:
					throw new EFiscalPrinterException(
							Messages.getInstance().getString("TFiscalPrinterEpson810.Drukarka_zglasza_blad,_lecz_kod_bledu_to_0"),
							getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorNo));
				default:
					throw new EFiscalPrinterException(
							Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_komunikacji_z_drukarka"),
							getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorNo) );
			}
		}

		// The loop ends normally only after two errors of type 2 or 4, and the last such error
		// number is reported as a transaction error.
		if (errorNo != 0)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_komunikacji_z_drukarka"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, errorNo));
		else
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_komunikacji_z_drukarka"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0) );
	}

	// -------------------------------------------------------------------------
	// Dane odbiorcy faktury - razem 3 linie (nazwa i adres)

	private String formatVatCustomerName(String klientNazwa, String klientUlica, String klientKod, int colWidth) {

		// Both parts start as "!", which is what gets printed if wrapping the address fails.
		String _klientNazwa = "!";
		String _klientDane = "!";
		String[] _dane = null;
		Throwable error = null;

		try {
			// The address is "street, code" wrapped to colWidth, and at most two of its lines are
			// kept: three wrapped lines keep only the first two.
			_klientDane = klientUlica + ", " + klientKod;
			_dane = TTools.wrapWordsToStrings(_klientDane, colWidth);

			switch (_dane.length) {
				case 0: _klientDane = ""; break;
				case 1: _klientDane = _dane[0]; break;
				default: _klientDane = _dane[0]+"\r"+_dane[1]; break;
			}
		} catch (Throwable t) {
			error = t;
		}

		if (error == null) {
			try {
				String[] _s = TTools.wrapWordsToStrings(klientNazwa, colWidth);

				// When the address needs two lines, the name gets only its first wrapped line,
				// keeping the block at three lines. If the name wraps to nothing, _s[0] throws,
				// the error is caught and the unwrapped name is used.
				if (_dane.length > 1) {
					// adres zajmuje dwie linie - nazwa klienta tylko w jednej
					_klientNazwa = _s[0];
				}
				else {
					// When the address fits in one line, the name may take up to two lines, for
					// example "name1\rname2\raddress".
					switch (_s.length) {
					case 0: _klientNazwa = ""; break;
					case 1: _klientNazwa = _s[0]; break;
					default: _klientNazwa = _s[0]+"\r"+_s[1]; break;
					}
				}
			} catch (Throwable t) {
				error = t;
				_klientNazwa = klientNazwa;
			}
		}

		// Any failure is logged as SEVERE together with the raw name, street and code. The method
		// still returns a block rather than throwing.
		if (error != null)
			this.locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("TFiscalPrinterEpson810.Blad_podczas_formatowania_danych_odbiorcy_") + klientNazwa + ", "+ klientUlica + ", "+ klientKod +"\"",error);

		String customer = convertPl( _klientNazwa + "\r" + _klientDane );
		int wordCount = TTools.countWords(customer, "\r");
		// Carriage returns are appended while countWords on the block reports fewer than three
		// fields, so a short block is padded out to three lines.
		for (int i = wordCount; i < 3; i++) customer += "\r";
		return customer;
	}

	// --------------------------------------------------------------------------------
	// cashOut
	// --------------------------------------------------------------------------------
	@Override
	public void cashOut(IFiscalPrinter.IFPOperator operator, String ecr, String cashOutType1, String cashOutType2, IFiscalPrinter.IFPCurrencyPayment[] wyplaty)
			throws EFiscalPrinterException {

		// The array form takes the value of the default payment and delegates to the amount form.
		this.cashOut(operator,ecr, this.getDefaultPayment(wyplaty).getValue(), cashOutType1, cashOutType2);
	}

	@Override
	public void cashOut(IFiscalPrinter.IFPOperator operator, String ecr, INumber wyplata, String cashOutType1, String cashOutType2)
			throws EFiscalPrinterException {

		// The logon ECR number (at most 8 characters) and operator name (at most 17) are prepared
		// only when both are known. They are appended to the frame only when printing cashier
		// logins is switched off.
		String buf = ((this.ecrNumberLogOn != null) && (this.operatorLogOn != null)) ? String.format("", TTools.strMax(this.ecrNumberLogOn, 8), TTools.strMax(convertPl(this.formatCashierName(this.operatorLogOn)), 17) ) : "";

		this.sendAndCheck(this.calculateChecksum("" + wyplata.toStringFormatted("0.00") + "/" + (this.cfgPrintCashierLogins ? "" : buf)));
	}

	// --------------------------------------------------------------------------------
	// printEFTHeader
	// --------------------------------------------------------------------------------
	@Override
	protected void printEFTHeader(int lineAttributes, ICardPaymentPrinter.IEFTPrintableData data) throws EFiscalPrinterException{

		// Header lines for a card slip are printed with the caller's attribute set: line codes 0
		// (POS number and cashier cut to 7), 1 and 2 (transaction numbers), 4 (terminal and
		// merchant ids) and 8 (card name).
		this.printExLine(lineAttributes, 0, new String[]{Integer.valueOf(data.getPOSNumber()).toString(),
				TTools.strMax(convertPl(data.getPOSCashierName()),7)});
		this.printExLine(lineAttributes, 1, Integer.valueOf(data.getPOSTransactionNumber()).toString());
		this.printExLine(lineAttributes, 2, Integer.valueOf(data.getTransactionNumber()).toString());
		this.printExLine(lineAttributes, 4, new String[]{data.getCardAcceptorTerminalIdentification(),
			data.getCardAcceptorIdentificationCodeMID()});
		this.printExLine(lineAttributes, 8, data.getCardName());

		// data ważności karty oraz numer karty ze sposobem jego wprowadzenia
		String month;
		// Calendar.MONTH is zero-based, so one is added: March, stored as 2, becomes 3. The year
		// is reduced to its last two digits with % 100.
		String year = String.format("", data.getDateExpiration().get(Calendar.YEAR) % 100);
		month = String.format("", data.getDateExpiration().get(Calendar.MONTH)+1);
		// When the formatted year equals "00", both month and year are masked as "**".
		if (year.equals("00"))
		{
			month = "**";
			year = "**";
		}

		this.printExLine(lineAttributes, 9, new String[]{data.getPrimaryAccountNumber_Receipt() + "(" + data.getCardDataInputModeIndicator() + ")",
						month, year});
		// The transaction amount arrives in minor units and is divided by 100 to two places, so
		// 12345 becomes 123.45.
		INumber amount = TNumbersFactory.createNumber(data.getAmountTransaction()).divideStd(TNumbersFactory.createNumber(100),2);

		// The transaction-type test picks line code 11 when it matches and 10 otherwise. Cashback
		// (code 12) and approval code (code 17) lines are added only when present.
		this.printExLine(lineAttributes, data.getTransactionType().equals("") ? 11 : 10, amount.toStringFormatted("0.00"));
		if (!data.getCashbackAmountAuthorized().isZero())
			this.printExLine(lineAttributes, 12, data.getCashbackAmountAuthorized().toStringFormatted("0.00"));
		if(data.getApprovalCode().length()>0)
			this.printExLine(lineAttributes, 17, data.getApprovalCode());
	}

	// --------------------------------------------------------------------------------
	// printRTAS
	// --------------------------------------------------------------------------------

	@Override
	public void printRTAS(ICardPaymentPrinter.IEFTPrintableData bankowe, boolean ale_to_jest_aneks) throws ECardPaymentPrinterException{
		// A DCC slip is chosen only when both the currency amount and the conversion rate are
		// non-null and non-zero; otherwise the standard slip is printed with attribute set 22.
		if (bankowe.getDCC_CurrencyAmount() != null && !bankowe.getDCC_CurrencyAmount().isZero() &&
			bankowe.getDCC_ConversionRate() != null && !bankowe.getDCC_ConversionRate().isZero())
		{
			printRTASDCC(bankowe, ale_to_jest_aneks);
		}
		else
		{
			try{
				if (bankowe.getTransactionType().compareTo("") == 0)
					this.printExStart(22, 3);
				else
					this.printExStart(22, 0);

				this.printEFTHeader(22, bankowe);

				if (bankowe.getTransactionType().compareTo("") == 0)
					this.printExLine(22, 22, new String[0]);
				else
					this.printExLine(22, 21, new String[0]);

				this.printExLine(22, 25, new String[0]);
				this.printExLine(22, 26, new String[0]);
				if (ale_to_jest_aneks == false) this.printExLine(22, 29, new String[0]);
				else this.printExLine(22, 30, new String[0]);
				// Any printer exception is rethrown as a card-payment exception. If it happens
				// mid-slip, printExStop is not reached.
				this.printExStop(22);
			} catch(EFiscalPrinterException e){throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia"), e);}
		}
	}

	// --------------------------------------------------------------------------------
	// printRTAP
	// --------------------------------------------------------------------------------
	@Override
	public void printRTAP(ICardPaymentPrinter.IEFTPrintableData bankowe, boolean ale_to_jest_aneks) throws ECardPaymentPrinterException{
		if (bankowe.getDCC_CurrencyAmount() != null && !bankowe.getDCC_CurrencyAmount().isZero() &&
			bankowe.getDCC_ConversionRate() != null && !bankowe.getDCC_ConversionRate().isZero())
		{
			printRTAPDCC(bankowe, ale_to_jest_aneks);
		}
		else
		{
			try{
				if (bankowe.getTransactionType().compareTo("") == 0)
					this.printExStart(22, 3);
				else
					this.printExStart(22, 0);
				this.printEFTHeader(22, bankowe);
				if (bankowe.getTransactionType().compareTo("") == 0)
					this.printExLine(22, 22, new String[0]);
				else
					this.printExLine(22, 21, new String[0]);
				this.printExLine(22, 24, new String[0]);
				if (ale_to_jest_aneks == false) this.printExLine(22, 29, new String[0]);
				else this.printExLine(22, 30, new String[0]);
				this.printExStop(22);
			} catch(EFiscalPrinterException e){throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia"), e);}
		}
	}

	// --------------------------------------------------------------------------------
	// printRTAN
	// --------------------------------------------------------------------------------
	@Override
	public void printRTAN(ICardPaymentPrinter.IEFTPrintableData bankowe, boolean ale_to_jest_aneks) throws ECardPaymentPrinterException{
		if (bankowe.getDCC_CurrencyAmount() != null && !bankowe.getDCC_CurrencyAmount().isZero() &&
			bankowe.getDCC_ConversionRate() != null && !bankowe.getDCC_ConversionRate().isZero())
		{
			printRTANDCC(bankowe, ale_to_jest_aneks);
		}
		else
		{
			try {
				if (bankowe.getTransactionType().compareTo("") == 0)
					this.printExStart(22, 3);
				else
					this.printExStart(22, 0);
				this.printEFTHeader(22, bankowe);

				if (bankowe.getTransactionType().compareTo("") == 0)
					this.printExLine(22, 22, new String[0]);
				else
					this.printExLine(22, 21, new String[0]);

				if (ale_to_jest_aneks == false) this.printExLine(22, 29, new String[0]);
				else this.printExLine(22, 30, new String[0]);
				this.printExStop(22);
			} catch(EFiscalPrinterException e){throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia"), e);}
		}
	}

	// --------------------------------------------------------------------------------
	// printRTD
	// --------------------------------------------------------------------------------

	@Override
	public void printRTD(ICardPaymentPrinter.IEFTPrintableData bankowe, boolean ale_to_jest_aneks) throws ECardPaymentPrinterException{
		if (bankowe.getDCC_CurrencyAmount() != null && !bankowe.getDCC_CurrencyAmount().isZero() &&
			bankowe.getDCC_ConversionRate() != null && !bankowe.getDCC_ConversionRate().isZero())
		{
			printRTADDCC(bankowe, ale_to_jest_aneks);
		}
		else
		{
			try{
				this.printExStart(22, 4);
				this.printEFTHeader(22, bankowe);
				this.printExLine(22, 23, new String[0]);
				if( ale_to_jest_aneks == false ) this.printExLine(22, 29, new String[0]);
				else this.printExLine(22, 30, new String[0]);
				this.printExStop(22);
			} catch(EFiscalPrinterException e){throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia"), e);}
		}
	}

	// printRTE
	@Override
	public void printRTE(ICardPaymentPrinter.IEFTPrintableData bankowe, boolean ale_to_jest_aneks) throws ECardPaymentPrinterException
	{
		if (bankowe.getDCC_CurrencyAmount() != null && !bankowe.getDCC_CurrencyAmount().isZero() &&
			bankowe.getDCC_ConversionRate() != null && !bankowe.getDCC_ConversionRate().isZero())
		{
			// The DCC case reuses the same DCC slip as printRTD.
			printRTADDCC(bankowe, ale_to_jest_aneks);
		}
		else
		{
			try {
				this.printExStart(22, 4);
				// Only the POS line (code 0) and the POS transaction number (code 5) are printed
				// instead of the full card header.
				this.printExLine(22, 0, new String[]{Integer.valueOf(bankowe.getPOSNumber()).toString(), TTools.strMax(convertPl(bankowe.getPOSCashierName()),7)});
				this.printExLine(22, 5, Integer.valueOf(bankowe.getPOSTransactionNumber()).toString());
				this.printExLine(22, 23, new String[0]);
				if( ale_to_jest_aneks == false ) this.printExLine(22, 29, new String[0]);
				else this.printExLine(22, 30, new String[0]);
				this.printExStop(22);

			} catch(EFiscalPrinterException e){throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterEmarPrinto57T.Blad_podczas_wydruku_potwierdzenia"), e);}
		}
	}

	// printRTC
	@Override
	public void printRTC(ICardPaymentPrinter.IEFTPrintableData bankowe, boolean ale_to_jest_aneks) throws ECardPaymentPrinterException{

		// This slip is printed exactly like printRTD.
		printRTD(bankowe, ale_to_jest_aneks);
	}


	// ----------------------------------------------------------------------------
	// -- STATUS DRUKARKI -----

	@Override
	public IFiscalPrinter.IFPStatus getPrinterStatus(int f) throws EFiscalPrinterException {
		INumber n1, n2, n3;
		n1 = n2 = n3 = TNumbersFactory.createNumber(0);

		// Every call re-reads the printer status first, so all returned values reflect this read.
		this.readStatus();

		AFiscalPrinter.TFPStatus s;

		INumber[] x = this.status.ptu;

		// liczba zdefiniowanych stawek PTU (101 = stawka nieaktywna)
		int b = 0;
		// A rate equal to 101 marks an inactive slot. Only the other slots are counted and passed
		// to the status object, together with a fixed model string.
		for (INumber i : x) {
			if (i.compareTo(TNumbersFactory.createNumber(101)) != 0)
				b++;
		}

		s = new AFiscalPrinter.TFPStatus(b, "Posnet Thermal 1.02");

		// Each bit of f selects one group of fields to copy from the status, and the group's is*
		// flag is set so callers know it was filled.
		if ((f & STATUS_RQ_RECEIPT_NUMBER) > 0) {
			s.receiptCount = this.status.parNum;
			s.isReceiptCount = true;

			s.invoiceCount = this.status.fvNum;
			s.isInvoiceCount = true;
		}
		if ((f & STATUS_RQ_CASH) > 0) {
			s.cash = TNumbersFactory.createNumber(this.status.totalCash);
			s.isCash = true;
		}

		if ((f & STATUS_RQ_TOTALIZERS) > 0) {
			int k = 0;
			for (int i = 0; i < this.status.ptu.length; i++)
				if (this.status.ptu[i].compareTo(TNumbersFactory
						.createNumber(101)) != 0) {
					INumber rv = null;
					INumber va = null;
					boolean z_e = false;

					// A rate of 100 marks the exempt slot, which is reported with rate 0 and the
					// exempt flag. Any other value is used as the percentage itself.
					if (this.status.ptu[i]
							.compareTo(TNumbersFactory.createNumber(100)) == 0) {
						// Zw
						rv = TNumbersFactory.createNumber(0);
						z_e = true;
					} else {
						rv = TNumbersFactory.createNumber(this.status.ptu[i]);

					}

					// Net is gross divided by 1 + rate/100. For example, rate 23 and gross 123.00
					// give a divisor of 1.23 and a net of 100.00.
					va = rv.divideStd(TNumbersFactory.HUNDRED, 4);
					va = va.add(TNumbersFactory.createNumber(1));

					// The letter follows the printer slot index i, while k packs active rates into
					// consecutive positions. If slot 1 is inactive, slot 2 lands at position 1
					// with letter 'C'.
					s.setTotalizer(k, rv, z_e, (char) ('A' + i), this.status.brutto[i].divideStd(va, 2), this.status.brutto[i]);

					k++;
				}
			s.isTotalizers = true;
		}

		if ((f & STATUS_RQ_TOTALIZERS_FV) > 0) {
			int k = 0;
			for (int i = 0; i < this.status.ptu.length; i++)
				if (this.status.ptu[i].compareTo(TNumbersFactory
						.createNumber(101)) != 0) {
					INumber rv = null;
					INumber va = null;
					boolean z_e = false;

					if (this.status.ptu[i].compareTo(TNumbersFactory.createNumber(100)) == 0) {
						// Zw
						rv = TNumbersFactory.createNumber(0);
						z_e = true;
					} else {
						rv = TNumbersFactory.createNumber(this.status.ptu[i]);
					}

					va = rv.divideStd(TNumbersFactory.HUNDRED, 4);
					va = va.add(TNumbersFactory.createNumber(1));

					// This is the same calculation as for receipts, using the invoice gross sums
					// filled from the second status reply.
					s.setTotalizerFV(k, rv, z_e, (char) ('A' + i),
					this.status.bruttoFV[i]
					.divideStd(va, 2),
					this.status.bruttoFV[i]);

					k++;
				}
			s.isTotalizersFV = true;
		}

		if ((f & STATUS_RQ_SERVICEINFO) > 0) {
			s.ramClearCount = this.status.ramResetCounter;
			s.uniqueNumber = this.status.serialNo;
			s.firmwareVersion = "";
			// Only fiscalMode 1 counts as fiscal; any other value is reported as training. The
			// firmware version is always empty.
			s.workMode = (this.status.fiscalMode == 1) ? FPWorkMode.FISCAL
					: FPWorkMode.TRAINING;

			s.isRAMClearCount = s.isUniqueNumber = s.isVersionInfo = s.isWorkMode = true;
		}
		return s;
	}

	@Override
	protected void readStatus() throws EFiscalPrinterException {
		try {
			this.sendOnly("");

			String buf = this.receivePacket();

			// The number of reply fields fixes how many rates were sent: (count - 13) / 2 for the
			// odd counts 13 to 25, and 7 for 26. So 13 gives 0 rates, 21 gives 4 and 25 gives 6.
			int[] allowedWordCounts = {13, 15, 17, 19, 21, 23, 25, 26};
			// The status is cleared before the field count is checked, so a rejected reply leaves
			// it empty.
			this.status.clear();

			int wordCount = TTools.countWords(buf, ";/");

			// liczba stawek PTU wynika z liczby pol w linii statusu
			int ptuCount = -1;
			for (int allowed : allowedWordCounts) {
				if (wordCount == allowed) {
					ptuCount = (wordCount == 26) ? 7 : (wordCount - 13) / 2;
					break;
				}
			}

			// Any other field count throws before any field is parsed.
			if (ptuCount == -1)
				throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24_lub_25.")
				);

			String statusError = TTools.selectWord(buf, 0, ";/").replace("", "");
			// Field 0 holds the last error number, fields 1 to 4 hold mode and flag values and the
			// reset counter, field 5 is not read, and fields 6 to 8 hold the date of the last
			// record.
			this.status.lastErrorNo = Integer.valueOf( statusError );

			this.status.fiscalMode = Integer.valueOf( TTools.selectWord(buf, 1, ";/") );
			this.status.workMode = Integer.valueOf( TTools.selectWord(buf, 2, ";/") );
			this.status.transactionFlag = Integer.valueOf( TTools.selectWord(buf, 3, ";/") );

			this.status.ramResetCounter = Integer.valueOf(TTools.selectWord(buf, 4, ";/") );

			// data ostatniego zapisu
			this.status.lastRecordingPy = Integer.valueOf( TTools.selectWord(buf, 6, ";/") );
			this.status.lastRecordingPm = Integer.valueOf( TTools.selectWord(buf, 7, ";/") );
			this.status.lastRecordingPd = Integer.valueOf( TTools.selectWord(buf, 8, ";/") );

			int n;
			// Rates are read from field 9 onward. The seventh slot is then always forced to 100,
			// the exempt marker, which overwrites a parsed seventh rate when 26 fields were sent.
			for (n = 9; n < (9 + ptuCount); n++)
				this.status.ptu[n - 9] = TNumbersFactory.createNumber(TTools.selectWord(buf, n, ";/"));
			this.status.ptu[6] = TNumbersFactory.createNumber(100);

			// The receipt number follows the rates. For 21 fields with 4 rates, the rates are
			// fields 9 to 12 and the receipt number is field 13.
			this.status.parNum = Integer.valueOf(TTools.selectWord(buf, n, ";/"));

			int x = n + 1;

			// Fields after the receipt number and before the last two are gross sums: the first
			// ptuCount fill brutto[0..], and any further field goes to brutto[6]. With 21 fields,
			// fields 14 to 17 fill slots 0 to 3 and field 18 fills slot 6.
			for (int i = x; i < wordCount - 2; i++)
				if (i < x + ptuCount)
					this.status.brutto[i - x] = TNumbersFactory.createNumber(TTools.selectWord(buf, i, ";/"));
				else
					this.status.brutto[6] = TNumbersFactory.createNumber(TTools.selectWord(buf, i, ";/"));

			// The last two fields are always the cash amount and the serial number, whatever the
			// number of rates.
			int cashIndex = wordCount - 2;

			this.status.totalCash = TNumbersFactory.createNumber(TTools.selectWord(buf, cashIndex, ";/"));
			this.status.serialNo = TTools.selectWord(buf, cashIndex + 1, ";/");

			// After each reply, a checksummed frame is sent before the next request.
			this.sendOnly(this.calculateChecksum(""));

			this.sendOnly("");

			String s = this.receivePacket();

			String fvWord = TTools.selectWord(s, 0, ";/");

			// The invoice count is read from field 0, starting two characters after the position
			// indexOf finds.
			this.status.fvNum = Integer.valueOf(fvWord.substring( fvWord.indexOf("")+2, fvWord.length() ));

			// The invoice gross sums are always read from fields 1 to 7 into all seven slots,
			// without the count check used for the first reply.
			for (int i = 1; i <= 7; i++)
				this.status.bruttoFV[i - 1] = TNumbersFactory.createNumber(TTools.selectWord(s, i, ";/"));

			// A NumberFormatException from any field becomes a fiscal exception with the same
			// message.
			this.sendOnly(this.calculateChecksum(""));

		} catch (NumberFormatException e) { throw new EFiscalPrinterException(e.getMessage(), e); }
	}

	@Override
	public void vatInvoice(IInvoiceData invoiceData, IFiscalPrinter.IFPPayment payments[], boolean copy) throws EFiscalPrinterException{

		String line = new String();

		try{
			// The whole invoice is printed as one non-fiscal printout with attribute set 42, and
			// every line is laid out for 38 columns.
			this.printExStart(42, 0);

			this.printExLine(42, 0, TTools.strCenter( convertPl("FAKTURA VAT"), 38, ' '));


			if ( invoiceData.isDuplicate() ) {
				// A duplicate is dated with the current date, not the document date.
				this.printExLine(42, 0, TTools.strCenter( convertPl("DUPLIKAT Z DNIA " + TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy")), 38, ' '));
			}
			this.printExLine(42, 0, "");

			this.printExLine(42, 0, TTools.strMinMax(convertPl("Numer dokumentu: ")+ invoiceData.getDocumentNumber(), 38, 38, ' '));

			if (invoiceData.getDocumentDate()!=null)
				this.printExLine(42, 0, TTools.strMinMax(convertPl("Data wystawienia: ")+ invoiceData.getDocumentDate().toStringFormatted("dd-MM-yyyy"), 38, 38, ' '));

			if (invoiceData.getDocumentDateOfSale()!=null) {
				this.printExLine(42, 0, TTools.strMinMax(convertPl("Data dokonania dostawy"), 38, 38, ' '));
				this.printExLine(42, 0, TTools.strMinMax(convertPl("")+ invoiceData.getDocumentDateOfSale().toStringFormatted("dd-MM-yyyy"), 38, 38, ' '));
			}

			this.printExLine(42, 0, TTools.strMinMax(convertPl("Numer kasy: ")+ invoiceData.getPosName(), 38, 38, ' '));

			if (invoiceData.getBaseReceiptDocumentNumber() != null && !invoiceData.getBaseReceiptDocumentNumber().isEmpty()) {
				// A space is added after each comma before wrapping at 21 characters, so "P1,P2"
				// prints as "P1, P2". Continuation lines are indented by 17 spaces, the width of
				// the "Numer systemowy: " label.
				String[] _s = TTools.wrapWordsToStrings(invoiceData.getBaseReceiptDocumentNumber().replace(",", ", "), 21);

				for (int a=0; a<_s.length; a++) {
					if (a == 0)
						this.printExLine(42, 0, TTools.strMinMax(convertPl("Numer systemowy: ") + _s[a], 38, 38, ' '));
					else
						this.printExLine(42, 0, TTools.strMinMax(convertPl("                 ") + _s[a], 38, 38, ' '));
				}
			}

			this.printExLine(42, 0, "");

			if( copy )
				this.printExLine(42, 0, TTools.strCenter(convertPl("KOPIA"), 38, ' '));
			else
				this.printExLine(42, 0, TTools.strCenter(convertPl(""), 38, ' '));
			this.printExLine(42, 0, "");


			// Sprzedawca

			this.printExLine(42, 0, convertPl("--------------------------------------"));

			this.printExLine(42, 0, TTools.strCenter(convertPl("Sprzedawca:"), 38, ' '));

			String[] _s = TTools.wrapWordsToStrings(invoiceData.getShopInfo().getName(), 38);


			for (int a=0; a<_s.length; a++){
				this.printExLine(42, 0, convertPl( _s[a]));
			}

			this.printExLine(42, 0, convertPl(invoiceData.getShopInfo().getUlicaDomLokal()));
			this.printExLine(42, 0, convertPl(invoiceData.getShopInfo().getMiastoPoczta()));
			this.printExLine(42, 0, convertPl(""+invoiceData.getShopInfo().getNip()));

			if (invoiceData.getShopInfo().getBankAccount() != null && invoiceData.getShopInfo().getBankAccount().length() > 0) {
				this.printExLine(42, 0, convertPl("Numer konta bankowego:"));
				this.printExLine(42, 0, convertPl(invoiceData.getShopInfo().getBankAccount()));
			}

			// The payer block is printed only when payer data is present, and the next heading for
			// the customer block depends on that same check.
			if (invoiceData.getTaxPayerInfo()!=null) {
				this.printExLine(42, 0, convertPl("--------------------------------------"));
				this.printExLine(42, 0, TTools.strCenter( convertPl("Płatnik:"), 38, ' '));

				_s = TTools.wrapWordsToStrings( invoiceData.getTaxPayerInfo().getName(), 38);
				for (int a=0; a<_s.length; a++){
					this.printExLine(42, 0, convertPl( _s[a]));
				}
				this.printExLine(42, 0, convertPl(TTools.strMax(invoiceData.getTaxPayerInfo().getStreetBuildingApartment(), 38)));
				this.printExLine(42, 0, convertPl(TTools.strMax(invoiceData.getTaxPayerInfo().getMiastoPoczta(), 38)));
				this.printExLine(42, 0, convertPl(""+invoiceData.getTaxPayerInfo().getNip()));
			}

			this.printExLine(42, 0, convertPl("--------------------------------------"));

			if (invoiceData.getTaxPayerInfo() == null)
				this.printExLine(42, 0, TTools.strCenter(convertPl(""), 38, ' '));
			else
				this.printExLine(42, 0, TTools.strCenter( convertPl("Odbiorca:"), 38, ' '));

			_s = TTools.wrapWordsToStrings(invoiceData.getCustomerInfo().getName(), 38);

			for (int a=0; a<_s.length; a++){
				this.printExLine(42, 0, convertPl( _s[a]));
			}

			this.printExLine(42, 0, convertPl(invoiceData.getCustomerInfo().getStreetBuildingApartment()));
			this.printExLine(42, 0, convertPl(invoiceData.getCustomerInfo().getMiastoPoczta()));

			// Samochodowe
			if( invoiceData.getCustomerInfo().getDriveName()!= null && !invoiceData.getCustomerInfo().getDriveName().isEmpty() )
				this.printExLine(42, 0, convertPl("Kierowca: "+invoiceData.getCustomerInfo().getDriveName()));
			if( invoiceData.getCustomerInfo().getRegistrationNumber()!= null && !invoiceData.getCustomerInfo().getRegistrationNumber().isEmpty() )
				this.printExLine(42, 0, convertPl("Numer rejestracyjny: "+invoiceData.getCustomerInfo().getRegistrationNumber()));
			if( invoiceData.getCustomerInfo().getMeterInfo() != null && !invoiceData.getCustomerInfo().getMeterInfo().isEmpty() )
				this.printExLine(42, 0, convertPl(""+invoiceData.getCustomerInfo().getMeterInfo()));
			if( invoiceData.getCustomerInfo().getCarType()!= null && !invoiceData.getCustomerInfo().getCarType().isEmpty() )
				this.printExLine(42, 0, convertPl("Typ samochodu: "+invoiceData.getCustomerInfo().getCarType()));
			if( invoiceData.getCustomerInfo().getComment() != null && !invoiceData.getCustomerInfo().getComment().isEmpty() )
				this.printExLine(42, 0, convertPl(""+invoiceData.getCustomerInfo().getComment()));

			this.printExLine(42, 0, convertPl(""+invoiceData.getCustomerInfo().getNip()));
			// Pozycje

			this.printExLine(42, 0, convertPl("--------------------------------------"));
			this.printExLine(42, 0, convertPl("Nazwa        Ilość*Cena Jedn. Brutto  "));
			this.printExLine(42, 0, convertPl(" Wart.Netto Stawka Podatek Wart.Brutto"));
			this.printExLine(42, 0, convertPl("--------------------------------------"));


			for (IInvoiceData.IInvoiceVATItem vati : invoiceData.getItems()){
				// When line discounts are off or there is no discount, the price column shows the
				// discounted gross price. Otherwise it shows the base price followed by a discount
				// line.
				if(vati.getDiscountValue().isZero() || !cfgPrintLineDiscount){
					// The name (18), quantity (7), '*' and price (12) add up to the 38-column
					// width.
					line = TTools.strMinMax(vati.getProductName(), 18,18,' ') + TTools.strPadRight(vati.getQuantity().toStringFormatted("0.000"),7,' ')+"*";
					this.printExLine(42, 0, convertPl( line + TTools.strMinMax(vati.getPriceBrutto().toStringFormatted("0.00"), 12,12,' ') ) );
				}
				else{
					line = TTools.strMinMax(vati.getProductName(), 18,18,' ') + TTools.strPadRight(vati.getQuantity().toStringFormatted("0.000"),7,' ')+"*";
					this.printExLine(42, 0, convertPl( line + TTools.strMinMax(vati.getPriceBaseBrutto().toStringFormatted("0.00"), 12,12,' ') ) );

					// A positive discount is printed negated under "Rabat:". A negative one is
					// printed only when cfgPrintNarzut is set.
					if (vati.getDiscountValue().isPositive())
						this.printExLine(42, 0, convertPl(TTools.strMinMax("Rabat:", 26, 26, ' ') + TTools.strMinMax(vati.getDiscountValue().negate().toStringFormatted("0.00"), 12,12,' ')));
					else if(cfgPrintNarzut)
						this.printExLine(42, 0, convertPl(TTools.strMinMax("", 26, 26, ' ') + TTools.strMinMax(vati.getDiscountValue().negate().toStringFormatted("0.00"), 12,12,' ')));
				}
				// The second item line is 2 + 9 + 3 + 1 + 8 + 15 = 38 columns: net amount, rate
				// with '%', VAT amount and gross amount.
				line =	"  " +  TTools.strMinMax(vati.getAmountNetto().toStringFormatted("0.00"),9,9,' ');
				line =  line +  TTools.strPadRight(vati.getVatRate(),3,' ')+"%";
				line =  line +  TTools.strPadRight(vati.getVatAmount().toStringFormatted("0.00"),8,' ');
				line = line +  TTools.strPadRight(vati.getAmountBrutto().toStringFormatted("0.00"),15,' ');
				this.printExLine(42, 0, convertPl(line));
			}



			// Podsumowanie stawek VAT

			this.printExLine(42, 0, convertPl("--------------------------------------"));
			this.printExLine(42, 0, convertPl("St.VAT Wart.Netto Wart.VAT Wart.Brutto"));
			this.printExLine(42, 0, convertPl("--------------------------------------"));



			for (int a=0; a<invoiceData.getVatInfo().length; a++){
				ISingleVatRateInfo sVat = invoiceData.getVatInfo()[a];
				line = "";
				// Each rate row is rate name with '%' (3), net (12), VAT (11) and gross (12), and
				// the totals row replaces the rate with three spaces.
				line = line + TTools.strMinMax(sVat.getVatRate().getName()+"%",3,3,' ');
				line = line + TTools.strPadRight(sVat.getNetto().toStringFormatted("0.00"), 12,' ');
				line = line + TTools.strPadRight(sVat.getVat().toStringFormatted("0.00"), 11, ' ');
				line = line + TTools.strPadRight(sVat.getBrutto().toStringFormatted("0.00"), 12,' ');
				this.printExLine(42, 0, convertPl(line));
			}
			line = "";
			line = line + "   "+TTools.strPadRight(invoiceData.getVatTotalNetto().toStringFormatted("0.00"), 12,' ');
			line = line + TTools.strPadRight(invoiceData.getVatTotalVat().toStringFormatted("0.00"), 11, ' ');
			line = line + TTools.strPadRight(invoiceData.getVatTotalBrutto().toStringFormatted("0.00"), 12,' ');
			this.printExLine(42, 0, convertPl(line));
			this.printExLine(42, 0, convertPl("--------------------------------------"));

			String tot = invoiceData.getTotal().toStringFormatted("0.00");
			// The label is padded so the value ends at column 38. A total of "123.45" (6
			// characters) gets a 32-character label field.
			this.printExLine(42, 0, TTools.strMinMax("Razem: ", 38-tot.length(), 38-tot.length(), ' ')+ tot);

			if (!invoiceData.getPackagesReturnedAmount().isZero() || !invoiceData.getPackagesSoldAmount().isZero()) {

				this.printExLine(42, 0, convertPl(""));
				this.printExLine(42, 0, convertPl(""));

				this.printExLine(42, 0, convertPl("--------------------------------------"));

				if (!invoiceData.getPackagesReturnedAmount().isZero()) {
					for (IInvoiceData.IVatInvoicePackageItem vpi : invoiceData.getPackagesReturned()){
						line = "";
						line = line + TTools.strMinMax(vpi.getProductName(),12,12,' ');
						// Returned packages show negated quantity and amount, so a return prints
						// with the opposite sign to a sale.
						line = line + TTools.strPadRight(vpi.getQuantity().negate().toStringFormatted("0"), 4, ' ')+"*";
						line = line + TTools.strMinMax(vpi.getPrice().toStringFormatted("0.00"),7,7,' ');
						line = line + TTools.strPadRight(vpi.getAmount().negate().toStringFormatted("0.00"), 8, ' ');
						this.printExLine(42, 0, convertPl(line));
					}
				}

				if (!invoiceData.getPackagesSoldAmount().isZero()) {
					for (IInvoiceData.IVatInvoicePackageItem vpi : invoiceData.getPackagesSold()){
						line = "";
						line = line + TTools.strMinMax(vpi.getProductName(),12,12,' ');
						line = line + TTools.strPadRight(vpi.getQuantity().toStringFormatted("0"), 4, ' ')+"*";
						line = line + TTools.strMinMax(vpi.getPrice().toStringFormatted("0.00"),7,7,' ');
						line = line + TTools.strPadRight(vpi.getAmount().toStringFormatted("0.00"), 8, ' ');
						this.printExLine(42, 0, convertPl(line));
					}
				}

				String tot_opakow = invoiceData.getTotalPackages().toStringFormatted("0.00");
				this.printExLine(42, 0, convertPl(TTools.strMinMax("Razem: ", 38-tot_opakow.length(), 38-tot_opakow.length(), ' ')+ tot_opakow));

				this.printExLine(42, 0, convertPl("--------------------------------------"));
			}


			this.printExLine(42, 0, "");

			String valToPay = invoiceData.getValueToPay().toStringFormatted("0.00");
			this.printExLine(42, 0, convertPl(TTools.strMinMax("Do zapłaty: ", 38 - valToPay.length(), 38-valToPay.length(),  ' ')+ valToPay));
			this.printExLine(42, 0, TTools.strMinMax( convertPl("Słownie:"), 38, 38, ' '));
			// The amount to pay is also printed in words, from numberToText, padded to 38.
			this.printExLine(42, 0, TTools.strMinMax( convertPl(TNumbersFactory.numberToText(invoiceData.getValueToPay())),38,38,' '));
			this.printExLine(42, 0, "");

			if (invoiceData.getTotalDiscount().isZero() == false) {
				String rabat = invoiceData.getTotalDiscount().toStringFormatted("0.00");
				// A positive total discount uses the "Rabat: " label, and any other non-zero
				// discount uses the alternative label.
				if (invoiceData.getTotalDiscount().isPositive())
					this.printExLine(42, 0, TTools.strMinMax("Rabat: ", 38 - rabat.length(), 38 - rabat.length(),  ' ')+ rabat);
				else
					this.printExLine(42, 0, TTools.strMinMax("", 38 - rabat.length(), 38 - rabat.length(), ' ')+ rabat);
			}

			if (invoiceData.getPaymentDate()!=null) {
				// A DAY-type payment date and the other types use different labels, but both print
				// the date as dd.MM.yyyy right-aligned.
				if (invoiceData.getPaymentType().equals(IInvoiceData.PAYMENT_DATE_TYPE.DAY)) {
					String d = invoiceData.getPaymentDate().toStringFormatted("dd.MM.yyyy");
					this.printExLine(42, 0, convertPl(TTools.strMinMax("", 38-d.length(), 38-d.length(), ' ') + d));
				}
				else {
					String d = invoiceData.getPaymentDate().toStringFormatted("dd.MM.yyyy");
					this.printExLine(42, 0, convertPl(TTools.strMinMax("Płatne w terminie: ", 38-d.length(), 38-d.length(), ' ') + d));
				}
			}

			// Platnosc


			String zaplata = invoiceData.getValuePaid().toStringFormatted("0.00");
			this.printExLine(42, 0, convertPl( TTools.strMinMax("Zapłacono: ", 38 - zaplata.length(), 38-zaplata.length(),  ' ')+ zaplata));

			this.printExLine(42, 0, TTools.strMinMax( convertPl("Forma płatności:"), 38, 38, ' '));

			_s = TTools.wrapWordsToStrings(invoiceData.getPaymentMethod(), 38);

			for (String line_ : _s)
				this.printExLine(42, 0, TTools.strMinMax(convertPl(line_), 38,38,' '));

			this.printExLine(42, 0, "");

			// Podpisy

			if (cfgIsVatInvoiceSignature) {

				this.printExLine(42, 0, convertPl(TTools.strCenter(invoiceData.getCashierName(), 38, ' ')));
				this.printExLine(42, 0, convertPl(""));
				this.printExLine(42, 0, convertPl(""));
				this.printExLine(42, 0, convertPl("  ..................................  "));
				this.printExLine(42, 0, convertPl("     imię, nazwisko, podpis osoby     "));
				this.printExLine(42, 0, convertPl(" upoważnionej do wystaw. faktury VAT  "));
				this.printExLine(42, 0, convertPl(""));
				this.printExLine(42, 0, convertPl(""));
				this.printExLine(42, 0, convertPl("  ..................................  "));
				this.printExLine(42, 0, convertPl("     imię, nazwisko, podpis osoby     "));
				this.printExLine(42, 0, convertPl(" upoważnionej do odbioru faktury VAT  "));
			}

			this.printExStop(42);


		} catch(EFiscalPrinterException e){
			// Any printer exception is wrapped with a generic invoice message. printExStop is not
			// reached in that case.
			throw new EFiscalPrinterException("Błąd podczas wydruku faktury", e);
		}
	}


	@Override
	public void printCoupon( ICouponsPmtCoupon coupon, String nazwaClientINFO ) throws ECouponsException {

		// "-" stands in for a missing start or end date on the printed validity line.
		String validFrom_str = "-";
		String validTo_str = "-";

		try {
			this.printExStart(25, 0);
				this.printExLine(25, 0, new String[]{"",nazwaClientINFO,""});
			// A percentage coupon shows its amount with " %". A value coupon appends the currency
			// code only when one is set.
			if (coupon.getCouponAmountType() == ICouponsPmtCoupon.CouponAmountType.procent){
				this.printExLine(25, 4, coupon.getAmount().toStringFormatted("0.00")+" %");
			}else{
				this.printExLine(25, 4, coupon.getAmount().toStringFormatted("0.00")+((coupon.getCurrencyCode() != null && coupon.getCurrencyCode().length() > 0) ? " " + coupon.getCurrencyCode() : ""));
			}

			// Okres waznosci
			if (coupon.getValidFrom()!= null) validFrom_str = coupon.getValidFrom().toStringFormatted("dd-MM-yyyy");
			if (coupon.getValidTo()!= null) validTo_str = coupon.getValidTo().toStringFormatted("dd-MM-yyyy");


			this.printExLine(25, 7, Messages.getInstance().getString("TFiscalPrinterThermal102._______od_")+validFrom_str+Messages.getInstance().getString("TFiscalPrinterThermal102._do_")+validTo_str);

			// The barcode is sent as a separate checksummed frame between the printout lines,
			// before the stop frame.
			this.sendOnly(this.calculateChecksum( String.format("", 25, coupon.getBarcode() ) ) );

			this.printExStop(25);
		} catch(EFiscalPrinterException e){throw new ECouponsException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_bonu"), e,false);}

	}

	@Override
	public void printPrepaid(IPrepaidPrintableData data, boolean copy)
			throws EPrepaidPrinterException {

		try{

			StringBuilder buf = new StringBuilder();
			buf.append(Messages.getInstance().getString("TFiscalPrinterThermal102.$cPOTWIERDZENIE_DOLADOWANIA"));

			buf.append(String.format("",copy ? Messages.getInstance().getString("TFiscalPrinterThermal102.KOPIA") : Messages.getInstance().getString("TFiscalPrinterThermal102.ORYGINAL")));

			// The hash code is cut to 38 characters to fit the printout width.
			buf.append(""+TTools.strMax(data.getHashCode(), 38)+"\n");
			buf.append(" \n");

			buf.append(String.format("Kasa:   %30d\n", data.getPOSNumber() ) );
			buf.append(String.format("Kasjer: %30s\n", convertPl(data.getCashierName()) ) );

			buf.append(String.format("Data trans.: %25s\n", String.format("",data.getDateTimeCurrent())));

			// The optional lines (expiry, TID, serial number, product) are added only when
			// present. getTID, getSerialNo and getProductName must not return null, as length() is
			// called on them.
			if (data.getDateTimeExpiration() != null)
				buf.append(String.format("", String.format("",data.getDateTimeExpiration())));

			if (data.getTID().length() != 0)
				buf.append(String.format("", TTools.strMax(data.getTID(), 33)));
			if (data.getSerialNo().length() != 0)
				buf.append(String.format("", TTools.strMax(data.getSerialNo(), 33)));
			if (data.getProductName().length() != 0)
				buf.append(String.format("Tytulem: %29s\n", TTools.strMax(convertPl(data.getProductName()),29)));
			buf.append(String.format("Wartość PLN: %25s\n",data.getValue().toStringFormatted("0.00")));

			if (data.getCode().length() != 0) {
				// The code is split into 29-character pieces, each with its own "TELEKOD:" prefix,
				// so a 60-character code gives pieces of 29, 29 and 2.
				String[] codeParts = TTools.split(data.getCode(), 29);
				for (int fw = 0; fw < codeParts.length; fw++) {
					buf.append(String.format("\nTELEKOD: %29s", codeParts[fw]));
				}
			}
			// The receipt text and the instructions are joined into one string and printed
			// together by printInstructions at 38 columns.
			this.printInstructions(buf.append("").append(data.getInstructions()).toString(), 38);
		} catch(EFiscalPrinterException e){throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);}
	}

	private void printInstructions(String instructions, int colWidth) throws EFiscalPrinterException {
		// The text is converted and wrapped to colWidth. An empty result prints nothing and sends
		// no start or stop frame.
		String[] lns = TTools.wrapWordsToStrings(convertPl(instructions).replace("", ""), colWidth);
		if (lns.length == 0)
			return;

		this.printExStart(42, 0);

		for (String ln : lns)
			this.printExLine(42, 0, convertPrepaidInstrLine(ln,colWidth));

		this.printExStop(42);
	}

	@Override
	public void printCustomReport(IFPCustomShiftReportDef rd) throws EFiscalPrinterException {

		// Only the EXTENDED report type uses this layout; every other setting falls back to the
		// parent report.
		if (!cfgCashierShiftReportType.equals("EXTENDED")) {
			super.printCustomReport(rd);
			return;
		}

		this.printExStart(42, 1);

		// The default locale's language, checked by the test below, decides whether cash-in and
		// cash-out type names come from getNameEN or getNamePL.
		String language = Locale.getDefault().getLanguage();

		this.printExLine(42, 19, TTools.strCenter(convertPl("RAPORT KASJERA"), 38, ' '));
		this.printExEmptyLine(42);
		// prepareLine pairs each label with its value in a 38-column line, and every report line
		// uses attribute 19.
		this.printExLine(42, 19, prepareLine("Kasjer:", formatCashierName( rd.getOperator()), 38));
		this.printExLine(42, 19, prepareLine("Data:", TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"), 38));
		this.printExLine(42, 19, prepareLine("Numer kasy:", rd.getECRNumber(),38));

		this.printExLine(42, 19, prepareLine("Zmianę otwarto:", rd.getShiftBeginTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 38));

		this.printExLine(42, 19, prepareLine("", rd.getShiftEndTime().toStringFormatted("yyyy-MM-dd HH:mm:ss"), 38));
		this.printExEmptyLine(42);

		this.printExLine(42, 19, "--------------------------------------");

		this.printExLine(42, 19, prepareLine("Ilość parg. wystawionych:", String.valueOf(rd.getTotalReceiptCount()), 38));
		this.printExLine(42, 19, prepareLine("Ilość parg. anulowanych:", String.valueOf(rd.getTotalCanceledReceiptCount()), 38));
		this.printExLine(42, 19, prepareLine("Ilość pozycji wystornowanych:", String.valueOf(rd.getTotalStornoCount()), 38));
		this.printExLine(42, 19, prepareLine("", rd.getTotalReceiptItemsCount().toStringFormattedNoTrailingZeros(4), 38));

		this.printExLine(42, 19, prepareLine("Ilość faktur VAT wyst.:", String.valueOf(rd.getTotalInvoiceVATCount()), 38));
		this.printExLine(42, 19, "--------------------------------------");
		this.printExLine(42, 19, prepareLine("", rd.getTotalCashIn().toStringFormatted("0.00"), 38));

		IFPCashInOutByExtType[] cio = rd.getCashInByExtType();

		// Each cash-in type is printed as "count / value" under its translated name.
		for (IFPCashInOutByExtType x : cio) {
			this.printExLine(42,
				19,
				prepareLine(
					(language.equalsIgnoreCase("")) ?
						" - " + TPcmTypWplatWyplat.getNameEN(x.getExtType()) : " - " + TPcmTypWplatWyplat.getNamePL(x.getExtType()),
					Integer.toString(x.getCount()) + " / " + x.getValue().toStringFormatted("0.00"
					), 38
				)
			);
		}

		this.printExLine(42, 19, prepareLine("", rd.getTotalCashOut().toStringFormatted("0.00"), 38));

		for (IFPCashInOutByExtType x : rd.getCashOutByExtType()) {
			this.printExLine(42,
				19,
				prepareLine(
					(language.equalsIgnoreCase("")) ?
						" - " + TPcmTypWplatWyplat.getNameEN(x.getExtType()) : " - " + TPcmTypWplatWyplat.getNamePL(x.getExtType()),
					Integer.toString(x.getCount()) + " / " + x.getValue().toStringFormatted("0.00"
					), 38
				)
			);
		}

		this.printExLine(42, 19, prepareLine("", rd.getTotalCashSale().toStringFormatted("0.00"), 38));
		this.printExLine(42, 19, prepareLine("", rd.getTotalChange().toStringFormatted("0.00"), 38));

		this.printExLine(42, 19, prepareLine("Ilość sprz. doładowań:", String.valueOf(rd.getTotalPrepaidCount()), 38));
		this.printExLine(42, 19, prepareLine("", rd.getTotalPrepaid().toStringFormatted("0.00"), 38));

		this.printExLine(42, 19, prepareLine("Ilość sprz. rachunków:", String.valueOf(rd.getTotalBillCount()), 38));
		this.printExLine(42, 19, prepareLine("Wartość rachunków:", rd.getTotalBill().toStringFormatted("0.00"), 38));
		this.printExLine(42, 19, prepareLine("", rd.getTotalCashInForBill().toStringFormatted("0.00"), 38));

		this.printExLine(42, 19, prepareLine("Opakowania sprzedane:", rd.getTotalDeposit().toStringFormatted("0.00"), 38));
		this.printExLine(42, 19, prepareLine("Opakowania zwrócone:", rd.getTotalDepositReturned().toStringFormatted("0.00"), 38));
		this.printExLine(42, 19, prepareLine("", rd.getTotalSale().toStringFormatted("0.00"), 38));

		// Sales net of deposits are sale minus sold deposits plus returned deposits. For example,
		// 1000.00 - 50.00 + 20.00 gives 970.00.
		this.printExLine(42, 19, prepareLine("", rd.getTotalSale().subtract(rd.getTotalDeposit()).add(rd.getTotalDepositReturned()).toStringFormatted("0.00"), 38));

		// The next figure subtracts the cash paid out for returns from total sales.
		this.printExLine(42, 19, prepareLine("", rd.getTotalSale().subtract(rd.getTotalCashOutConnectedWithReturns()).toStringFormatted("0.00"), 38));

		this.printExEmptyLine(42);
		this.printExLine(42, 19, prepareLine("", rd.getTotalDiscount().toStringFormatted("0.00"), 38));
		this.printExLine(42, 19, prepareLine("Rabaty kwotowe (sprz. det.):", rd.getTotalValueDiscount().toStringFormatted("0.00"), 38));
		this.printExLine(42, 19, prepareLine("Rabaty procentowe (sprz. det.):", rd.getTotalPercentDiscount().toStringFormatted("0.00"), 38));
		this.printExLine(42, 19, prepareLine("Ilość paragonów z rabatami:", rd.getReceiptWithDiscountCount().toString(), 38));
		this.printExLine(42, 19, prepareLine("Wartość faktur VAT:", rd.getTotalInvoiceVat().toStringFormatted("0.00"), 38));
		this.printExLine(42, 19, prepareLine(" - zapłacone gotówką", rd.getTotalInvoiceVatCash().toStringFormatted("0.00"), 38));
		this.printExLine(42, 19, prepareLine(" - zapłacone kartą", rd.getTotalInvoiceVatPaymentCard().toStringFormatted("0.00"), 38));
		this.printExLine(42, 19, prepareLine(" - zapłacone przelewem", rd.getTotalInvoiceVatMoneyTransfer().toStringFormatted("0.00"), 38));
		this.printExLine(42, 19, "--------------------------------------");

		// Two passes over the payment info print every default-currency block before any
		// foreign-currency block, whatever the order of the list.
		for (IFPPayment x : rd.getPaymentInfo()) {
			if (x.isDefaultCurrency()) {
				this.printExLine(42, 19, TTools.strCenter(convertPl("Waluta domyślna"), 38, ' '));
				this.printExLine(42, 19, prepareLine("Karty płatnicze:", x.getCardInCurrency().toStringFormatted("0.00"), 38));
				this.printExLine(42, 19, prepareLine("Karty kredytowe:", x.getCreditInCurrency().toStringFormatted("0.00"), 38));
				this.printExLine(42, 19, prepareLine("", x.getCheckInCurrency().toStringFormatted("0.00"), 38));
				this.printExLine(42, 19, prepareLine("Bony:", x.getCouponInCurrency().toStringFormatted("0.00"), 38));
				this.printExLine(42, 19, prepareLine("Przelewy (paragony):", x.getMoneyTransferInCurrency().toStringFormatted("0.00"), 38));
				this.printExLine(42, 19, prepareLine("Inne f. płat.:", x.getResidualInCurrency().toStringFormatted("0.00"), 38));
				this.printExLine(42, 19, prepareLine("Wydane reszty gotówką:", x.getChangeInCurrency().toStringFormatted("0.00"), 38));
				this.printExLine(42, 19, prepareLine("STAN KASY:", x.getCashInCurrency().toStringFormatted("0.00"), 38));
			}

		}

		for (IFPPayment x : rd.getPaymentInfo()) {
			if (!x.isDefaultCurrency()) {
				// Each foreign currency prints its code, its rate with four decimals, the change
				// given in that currency and its cash balance.
				this.printExLine(42, 19, TTools.strCenter(convertPl(x.getCurrencyCode()), 38, ' '));
				this.printExLine(42, 19, prepareLine("", x.getCurrencyRate().toStringFormatted("0.0000"), 38));
				this.printExLine(42, 19, prepareLine("Wydane reszty tą walutą:", x.getChangeInCurrency().toStringFormatted("0.00"), 38));
				this.printExLine(42, 19, prepareLine("STAN KASY:", x.getCashInCurrency().toStringFormatted("0.00"), 38));
			}

		}

		this.printExStop(42);

	}

	@Override
	public boolean isAdditionalDiscountAllowed() {
		// Always returns true, with no check of configuration or printer state.
		return true;
	}

	@Override
	public boolean isVatInvoiceSupported() {
		// Always returns true, matching the vatInvoice and vatInvoiceBegin paths this class
		// provides.
		return true;
	}
}
