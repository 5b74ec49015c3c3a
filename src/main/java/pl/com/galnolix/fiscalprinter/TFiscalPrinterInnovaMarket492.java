/*
 * Drives one model of thermal fiscal printer by specialising an inherited serial-port driver. It
 * refuses card-payment, prepaid and bill printouts, and it reports a fixed rounding method and
 * fixed capability flags. Package registrations and stornos each send their own command and update
 * the inherited packagesSold and packagesReturned lists. endFiscalReceipt later reads both lists,
 * together with the inherited item total, to build the closing command or the zero-value package
 * closing. Daily and periodic reports raise the port timeout only while their command runs, and
 * getSuplementaryMessage turns selected printer status codes into localised text.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Reuses the parent's connection, checksum and sending logic and its inherited receipt state
 * (total, operator, ecrNumber, openedReceiptId, packageNo). It overrides only the commands and
 * flags that differ for this model.
 */
class TFiscalPrinterInnovaMarket492 extends TFiscalPrinterThermal102 implements IFiscalPrinter {

	public TFiscalPrinterInnovaMarket492(
			ISIngleSectionConfigParams cfg,
			ISIngleSectionConfigParams cfgExtParams,
			IEventJournal eventJournal,
			ISerialPort serialPort) throws EFiscalPrinterException {
		super(cfg, cfgExtParams, eventJournal, serialPort);
		// Both lists are configured before any package can be added. Passing false controls
		// whether entries with identical prices are summed. stornoRecPackage depends on matching
		// single entries by exact price and quantity.
		packagesSold.setSumPackagesWithIdenticalPrices(false);
		packagesReturned.setSumPackagesWithIdenticalPrices(false);
	}

	@Override
	public IFiscalPrinter.FPRecItemRoundupMethod getRecItemRoundupMethod() {
		// The value is constant and does not depend on receipt state.
		return IFiscalPrinter.FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_2;
	}

	/**
	 * This method and the other five card-receipt methods below always throw with the same message
	 * key, so callers must handle ECardPaymentPrinterException for every one of them.
	 */
	@Override
	public void printRTAS(
			ICardPaymentPrinter.IEFTPrintableData efiPrinted,
			boolean insertForm)
			throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(
				Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
	}

	@Override
	public void printRTAP(
			ICardPaymentPrinter.IEFTPrintableData efiPrinted,
			boolean insertForm)
			throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(
				Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
	}

	@Override
	public void printRTAN(
			ICardPaymentPrinter.IEFTPrintableData efiPrinted,
			boolean insertForm)
			throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(
				Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
	}

	@Override
	public void printRTD(
			ICardPaymentPrinter.IEFTPrintableData efiPrinted,
			boolean insertForm)
			throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(
				Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
	}

	@Override
	public void printRTE(
			ICardPaymentPrinter.IEFTPrintableData efiPrinted,
			boolean insertForm)
			throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(
				Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
	}

	@Override
	public void printRTC(
			ICardPaymentPrinter.IEFTPrintableData efiPrinted,
			boolean insertForm)
			throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(
				Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
	}

	/**
	 * Always throws, so prepaid top-up printouts cannot be produced on this model.
	 */
	@Override
	public void printPrepaid(
			IPrepaidPrintableData prepaid,
			boolean insertForm)
			throws EPrepaidPrinterException {
		throw new EPrepaidPrinterException(
				Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_wydrukow_doladowan_pre-paid"));
	}

	/**
	 * Always throws, with the same exception type as printPrepaid but a different message key.
	 */
	@Override
	public void printBill(
			IBillPrintableData billData,
			boolean insertForm)
			throws EPrepaidPrinterException {
		throw new EPrepaidPrinterException(
				Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_wydrukow_zaplaty_za_rachunek"));
	}

	/**
	 * Shared sender for package registration and storno. The command code picks the operation, the
	 * line value is price times quantity rounded to 2 decimals, and packageName is the numeric
	 * package identifier. Example: command 6, qty 3, price 0.50, name 4 builds ESC
	 * "P6;1$d1.50/4\r3.00\r" before calculateChecksum processes it.
	 */
	protected void locPrintRecPackage(
			int command,
			INumber qty,
			INumber price,
			int packageName)
			throws EFiscalPrinterException {

		INumber summaryInPln = price.multiply(qty).round(2);

		sendAndCheck(calculateChecksum(String.format(
				"\u001bP%d;1$d%s/%d\r%s\r",
				command,
				summaryInPln.toStringFormatted("0.00"),
				packageName,
				qty.toStringFormatted("0.00"))),
				4000);
	}

	/**
	 * Szuka numeru uprzednio zefiniowanego w pamięci
	 * nazwy opakowania o zadanej liczbie sztuk i cenie
	 *
	 * @param qty - ilość opakowań
	 * @param price - cena opakowania
	 * @param packages - kolekcja zadeklarowanych wcześniej opakowań
	 * @return - numer wybranego opakowania
	 *
	 */
	private int findPackageName(
			INumber qty,
			INumber price,
			TPackagesList packages) {

		// Linear scan that returns the name of the first entry whose price and amount both compare
		// equal. Example: entries (2, 0.50, 3) and (3, 0.50, 2), searched with qty 2 and price
		// 0.50, return 3.
		for (int i = 0; i < packages.count(); i++) {
			TPackagesList.TPackage p = packages.get(i);
			if (p.getPrice().compareTo(price) == 0 && p.getAmount().compareTo(qty) == 0) {
				// Names are parsed as integers. printRecPackage only stores names made from the
				// packageNo counter, so they are numeric.
				return new Integer(p.getName());
			}
		}

		// An empty list or a list with no match yields package 1, so the storno is sent against
		// package 1.
		return 1;
	}

	@Override
	public void printRecPackage(
			IFPTransactionId recID,
			String description,
			INumber qty,
			INumber price,
			IFPDiscount discount)
			throws EFiscalPrinterException {
		// Simulated receipts return before validation, so nothing is sent and neither list
		// changes.
		if (recID != null && ((TTransactionId) recID).simulateMode) {
			return;
		}
		throwBadReceiptId(recID);

		int command;

		// Rounding before the price is stored keeps the stored entries comparable with the equally
		// rounded price in stornoRecPackage.
		price = price.round(2);

		if (!isPackageFractionalQuantityAllowed()) {
			// This check runs because isPackageFractionalQuantityAllowed returns false here.
			// Quantities whose getPrecission() is negative are rejected before any counter or list
			// changes.
			if (qty.getPrecission() < 0) {
				throw new EFiscalPrinterException(
						Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
						getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
			}
		}

		// The post-increment gives each registration the current counter value as its name and
		// advances the inherited counter. No method in this class resets the counter.
		String packName = new Integer(packageNo++).toString();

		// Only a positive quantity counts as a sale (command 6). Zero and negative quantities go
		// to the returned list with command 10, and the absolute value is stored in both cases.
		if (qty.signum() > 0) {
			command = 6;
			packagesSold.add(packName, qty.abs(), price);
		} else {
			command = 10;
			packagesReturned.add(packName, qty.abs(), price);
		}

		// The string name is converted back to int for the command, and the quantity is sent
		// unsigned because the command code already carries the direction.
		locPrintRecPackage(command, qty.abs(), price, new Integer(packName));
	}


	@Override
	public void stornoRecPackage(
			IFPTransactionId recID,
			String description,
			INumber qty,
			INumber price)
			throws EFiscalPrinterException {
		if (recID != null && ((TTransactionId) recID).simulateMode) {
			return;
		}
		throwBadReceiptId(recID);

		int command;
		int packageName;

		// The price is rounded the same way as in printRecPackage so that findPackageName can
		// match the stored entry.
		price = price.round(2);

		if (!isPackageFractionalQuantityAllowed()) {
			if (qty.getPrecission() < 0) {
				throw new EFiscalPrinterException(
						Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
						getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
			}
		}

		// A positive quantity stornos a sale (command 7) against packagesSold. Otherwise the
		// storno uses command 11 against packagesReturned. In both branches the entry is located
		// by price and absolute quantity and then reduced under that name.
		if (qty.signum() > 0) {
			command = 7;
			packageName = findPackageName(qty.abs(), price, packagesSold);
			packagesSold.sub(new Integer(packageName).toString(), qty.abs(), price);
		} else {
			command = 11;
			packageName = findPackageName(qty.abs(), price, packagesReturned);
			packagesReturned.sub(new Integer(packageName).toString(), qty.abs(), price);
		}

		locPrintRecPackage(command, qty.abs(), price, packageName);
	}

	@Override
	public void endFiscalReceipt(
			IFPTransactionId recId,
			INumber total,
			IFPDiscount discount,
			IFPPayment payments[],
			IFPTransactionExtInfo extInfo[])
			throws EFiscalPrinterException {

		INumber cash = TNumbersFactory.createNumber(0);
		INumber totalCard = TNumbersFactory.createNumber(0);
		INumber change = TNumbersFactory.createNumber(0);

		String paymentAmounts;//wysokości płatności
		String paymentForms;//rodzaje płatności
		String paymentNames;
		String pkgIDs;
		String pkgQtys;
		String pkgAmounts;

		// Unlike the package methods, the receipt id is validated before the simulate-mode check,
		// so a bad id throws even for simulated receipts.
		throwBadReceiptId(recId);

		if (recId != null && ((TTransactionId) recId).simulateMode) {
			return;
		}

		debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.###_TOTAL_przyslany_z_paragonu_") + total, 0);
		debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.###_TOTAL_obliczony_przez_sterownik_") + this.total, 0);
		if (!packagesReturned.isEmpty()) {
			debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.###_OPAK_ZWR._obliczone_przez_sterownik_") + packagesReturned.sum(), 0);
		}
		if (!packagesSold.isEmpty()) {
			debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.###_OPAK_SPRZ._obliczone_przez_sterownik_") + packagesSold.sum(), 0);
		}

		// When the caller's total is zero, the fixed package closing from endPackagesReceipt
		// replaces the full closing command, and no payment or package data is sent.
		if (total.isZero()) {
			endPackagesReceipt();
			return;
		}

		int discountType;
		int additionalLines = 0;
		String additionalLinesStr = "";

		// Each configured extra line that is not empty is converted, cut to 40 characters and
		// terminated with "\r". additionalLines counts them for the first command field. All three
		// cfgDodLinia entries must be non-null.
		if (cfgDodLinia[0].length() != 0) {
			additionalLinesStr += TTools.strMax(convertPl(cfgDodLinia[0]), 40) + "\r";
			additionalLines += 1;
		}

		if (cfgDodLinia[1].length() != 0) {
			additionalLines += 1;
			additionalLinesStr += TTools.strMax(convertPl(cfgDodLinia[1]), 40) + "\r";
		}

		if (cfgDodLinia[2].length() != 0) {
			additionalLines += 1;
			additionalLinesStr += TTools.strMax(convertPl(cfgDodLinia[2]), 40) + "\r";
		}

		// The discount direction goes into the type code because only the absolute value is sent.
		// NONE with a nonzero value throws, a positive RATE gives 1 and any other RATE gives 2, a
		// positive VALUE gives 3 and any other VALUE gives 4, and unlisted types give 0. Example:
		// VALUE -5.00 gives type 4 and sends 5.00.
		switch (discount.getType()) {
			case NONE:
				if (discount.getValue().isZero()) {
					discountType = 0;
				} else {
					throw new EFiscalPrinterException(
							Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Niezdefiniowany_rodzaj_rabatu"),
							getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
				}
				break;

			case RATE:
				discountType = discount.getValue().signum() > 0 ? 1 : 2;
				break;

			case VALUE:
				discountType = discount.getValue().signum() > 0 ? 3 : 4;
				break;

			default:
				discountType = 0;
		}

		pkgAmounts = "";
		pkgQtys = "";
		pkgIDs = "";
		// Builds three parallel lists: ids and quantities are each terminated with "\r", and line
		// values with "/". Example: package 2 with 3 at 0.50 adds "2\r", "3.00\r" and "1.50/".
		for (int i = 0; i < packagesSold.count(); i++) {
			INumber v = packagesSold.get(i).getPrice().multiply(packagesSold.get(i).getAmount()).round(2);
			pkgIDs += new Integer(packagesSold.get(i).getName()) + "\r";
			pkgQtys += packagesSold.get(i).getAmount().toStringFormatted("0.00") + "\r";
			pkgAmounts += v.toStringFormatted("0.00") + "/";
		}

		String pkgIDs2, pkgQtys2, pkgAmounts2;
		pkgQtys2 = "";
		pkgAmounts2 = "";
		pkgIDs2 = "";
		// Same layout for returned packages, which go into their own field groups of the closing
		// command.
		for (int i = 0; i < packagesReturned.count(); i++) {
			INumber v = packagesReturned.get(i).getPrice().multiply(packagesReturned.get(i).getAmount()).round(2);
			pkgIDs2 += new Integer(packagesReturned.get(i).getName()) + "\r";
			pkgQtys2 += packagesReturned.get(i).getAmount().toStringFormatted("0.00") + "\r";
			pkgAmounts2 += v.toStringFormatted("0.00") + "/";
		}

		paymentForms = "";
		paymentAmounts = "";
		paymentNames = "";
		int paymentsAmount = 0;
		// Only the first default-currency payment is used because of the break at the end of the
		// loop body. Payments in other currencies are skipped here and handled by the next loop.
		for (IFPPayment p : payments) {
			if (!p.isDefaultCurrency()) {
				continue;
			}//domyslna waluta
			// Cash is kept out of the form lists and sent in its own amount field.
			if (!p.getCash().isZero()) {
				cash = p.getCash();
			}
			// Either branch clears the three lists and the counter before this payment's forms are
			// added. When a card amount is present, each card description adds form 1 with its
			// lower-cased name, a leading "karta " removed, and the result cut to 16 characters.
			if (!p.getCard().isZero()) {
				IFPExtPaymentDescription cardPayment[] = p.getCardDescription();
				paymentForms = "";
				paymentAmounts = "";
				paymentNames = "";
				paymentsAmount = 0;
				for (IFPExtPaymentDescription cp : cardPayment) {
					paymentsAmount++;
					paymentForms += "1;";
					String name = cp.getName().toLowerCase();
					if (name.startsWith("karta ")) {
						name = name.replaceFirst("karta ", "");
					}
					paymentNames += String.format("%s\r", TTools.strMax(convertPl(name), 16));
					paymentAmounts += cp.getValue().toStringFormatted("0.00") + "/";
				}

			} else {
				paymentForms = "";
				paymentAmounts = "";
				paymentNames = "";
				paymentsAmount = 0;
			}

			// The check, coupon, transfer, residual and credit blocks below each append form code,
			// name and amount in the same order, so the three lists stay aligned. Coupon names
			// lose a leading "bon ", and the residual amount is sent as form 4 with an empty name.
			if (!p.getCheck().isZero()) {
				paymentsAmount++;
				paymentForms += "2;";
				paymentNames += TTools.strMax(convertPl(p.getCheckNumber()), 16) + "\r";
				paymentAmounts += p.getCheck().toStringFormatted("0.00") + "/";
			}

			if (!p.getCoupon().isZero()) {
				for (IFPExtPaymentDescription cp : p.getCouponDescription()) {
					paymentsAmount++;
					paymentForms += "3;";
					String name = cp.getName().toLowerCase();
					if (name.startsWith("bon ")) {
						name = name.replaceFirst("bon ", "");
					}
					paymentNames += String.format("%s\r", TTools.strMax(convertPl(name), 16));
					paymentAmounts += cp.getValue().toStringFormatted("0.00") + "/";
				}
			}

			if (!p.getMoneyTransfer().isZero()) {
				paymentsAmount++;
				paymentForms += "4;";
				paymentNames += Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.przelew") + "\r";
				paymentAmounts += p.getMoneyTransfer().toStringFormatted("0.00") + "/";
			}

			if (!p.getResidual().isZero()) {
				paymentsAmount++;
				paymentForms += "4;";
				paymentNames += "\r";
				paymentAmounts += p.getResidual().toStringFormatted("0.00") + "/";
			}

			if (!p.getCredit().isZero()) {
				paymentsAmount++;
				paymentForms += "5;";
				paymentNames += TTools.strMax(convertPl(p.getCreditCardCode()), 16) + "\r";
				paymentAmounts += p.getCredit().toStringFormatted("0.00") + "/";
			}

			// The change value from this payment is the one used for both the change flag and the
			// change amount field.
			change = p.getChange();

			break;
		}

		//rozliczenie walut
		for (IFPPayment p : payments) {
			if (p.isDefaultCurrency()) {
				continue;
			}//domyslna waluta
			if (p.getTotalInCurrency().isZero()) {
				continue;
			}
			paymentsAmount++;
			paymentForms += "4;";
			paymentNames += TTools.strMax(String.format("%s%sx%s", p.getTotalInCurrency().toStringFormatted("#.##"),
					p.getCurrencyCode(),
					p.getCurrencyRate().toStringFormatted("#.####")), 16) + "\r";
			paymentAmounts += p.getTotal().toStringFormatted("0.00") + "/";
		}

		// The driver's own item total is used instead of the caller's. The total parameter is
		// overwritten with items plus sold packages minus returned packages. Example: items 10.00,
		// sold 1.50, returned 3.00 give 8.50.
		INumber recValue = TNumbersFactory.createNumber(this.total);
		total = recValue.add(packagesSold.sum()).subtract(packagesReturned.sum());
		String org = "";
		// Depending on configuration, the customer NIP can replace the cashier name. The cashier
		// name, cut to 17 characters, is the fallback when getCustomerNIP returns null.
		if (cfgPrintNipNumberOnCashierField == true) {
			org = getCustomerNIP(extInfo, 17, true) != null ? getCustomerNIP(extInfo, 17, true)
					: TTools.strMax(convertPl(formatCashierName( this.operator ) ), 17);
		} else {
			org = TTools.strMax(convertPl(formatCashierName( this.operator ) ), 17);
		}
		// The numeric header fields are, in order: extra line count, two zeros, a flag set for a
		// negative total, discount type, sold and returned package counts, 1, payment count, a
		// change flag, and 1. The string and amount fields follow in the same order as the lists
		// built above. openedReceiptId must be a non-null TTransactionId here.
		sendEndTransaction(
				String.format(
				"\u001bP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%s0$y%s\r%s\r%s%s%s%s%s%s%s%s%s/%s/%s/%s/%s%s/%s%s",
				additionalLines, 0, 0,
				total.signum() == -1 ? 1 : 0,
				discountType,
				packagesSold.count(),
				packagesReturned.count(),
				1,
				paymentsAmount,
				change.isZero() ? 0 : 1,
				1,
				paymentForms, // lista form platnosci f(1,2,3,4,5) (karta - 1, czek - 2, bon - 3, przelew - 4, karta kredytowa - 5) (;)
				TTools.strMax(ecrNumber, 8),
				org,
				((TTransactionId) openedReceiptId).systemNo + "\r",
				additionalLinesStr,
				paymentNames,
				pkgIDs,
				pkgQtys,
				pkgIDs2,
				pkgQtys2,
				"",
				recValue.toStringFormatted("0.00"),
				total.abs().toStringFormatted("0.00"),
				discount.getValue().abs().toStringFormatted("0.00"),
				cash.toStringFormatted("0.00"),
				paymentAmounts,
				change.toStringFormatted("0.00"),
				pkgAmounts,
				pkgAmounts2));

		// These steps run only after sendEndTransaction returns. If sending throws, the exception
		// propagates, and the receipt is neither reset nor marked closed.
		sendAdditionalLines(adaptExtTransInfo(extInfo));
		resetReceipt();

		debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.###_Zakonczono_poprawnie"), 0);

		openedReceiptId = null;
	}

	/**
	 * Returns the input array itself when it has no TRANSACTION_NUMBER entry. Otherwise it returns
	 * a new array, one element shorter, holding the remaining entries in their original order. A
	 * null array throws NullPointerException.
	 */
	private IFPTransactionExtInfo[] adaptExtTransInfo(IFPTransactionExtInfo extTransInfo[]) {
		//usuń numer transakcji - jesli jest.
		boolean removeTransNumber = false;
		for (int i = 0, n = extTransInfo.length; i < n; i++) {
			if (extTransInfo[i].getType() == IFPTransactionExtInfo.FPTransactionExtInfoType.TRANSACTION_NUMBER) {
				removeTransNumber = true;
			}
		}

		if (removeTransNumber) {
			IFPTransactionExtInfo eti[] = new IFPTransactionExtInfo[extTransInfo.length - 1];
			int k = 0;
			for (int i = 0; i < extTransInfo.length; i++) {
				if (extTransInfo[i].getType() == IFPTransactionExtInfo.FPTransactionExtInfoType.TRANSACTION_NUMBER) {
					continue;
				}
				eti[k++] = extTransInfo[i];
			}
			extTransInfo = eti;
		}

		return extTransInfo;
	}

	/**
	 * Closes a receipt with a zero value. Unlike endFiscalReceipt, it does not call resetReceipt
	 * before clearing openedReceiptId.
	 */
	protected void endPackagesReceipt() throws EFiscalPrinterException {
		if (openedReceiptId != null && ((TTransactionId) openedReceiptId).simulateMode) {
			return;
		}
		int tillNumber = 0;
		// The till number is parsed from ecrNumber and capped at 99. A non-numeric value leaves it
		// at 0 because the exception is ignored. Example: "7" sends ESC "P1;0;0;0$e007\r" followed
		// by the two zero amounts.
		try {
			tillNumber = new Integer(ecrNumber);
			if (tillNumber > 99) {
				tillNumber = 99;
			}
		} catch (Exception ignore) {
		}

		sendAndCheck(calculateChecksum(String.format("\u001bP%d;%d;%d;%d$e%03d\r%s/%s/",
				1, 0, 0, 0,
				tillNumber,
				TNumbersFactory.ZERO.toStringFormatted("0.00"),
				TNumbersFactory.ZERO.toStringFormatted("0.00"))));

		debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.###_Zakonczono_poprawnie"), 0);

		openedReceiptId = null;
	}

	@Override
	public void printCustomReport(
			IFPCustomShiftReportDef rep)
			throws EFiscalPrinterException {

		INumber cashCard = TNumbersFactory.ZERO;
		INumber cashCheck = TNumbersFactory.ZERO;
		INumber cashCoupon = TNumbersFactory.ZERO;
		INumber cashOther = TNumbersFactory.ZERO;
		// The loop does not break, so when several payments are in the default currency, the last
		// one wins. Card and credit amounts are merged into one card total.
		for (IFPPayment p : rep.getPaymentInfo()) {
			if (p.isDefaultCurrency()) {
				cashCard = p.getCard().add(p.getCredit());
				cashCheck = p.getCheck();
				cashCoupon = p.getCoupon();
				cashOther = p.getResidual();
			}
		}

		String timeFrom = rep.getShiftBeginTime().toStringFormatted("yy-MM-dd HH:mm");
		String timeTo = rep.getShiftEndTime().toStringFormatted("yy-MM-dd HH:mm");

		// The first two header flags are 1 when card or check totals are nonzero. The third counts
		// nonzero coupon and other totals, giving 0 to 2. The literal "0.00" groups fill amount
		// slots that this driver leaves at zero.
		sendAndCheck(calculateChecksum(String.format(
				"\u001bP%d;%d;%d#f%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s\r%s\r%s\r",
				!cashCard.isZero() ? 1 : 0,
				!cashCheck.isZero() ? 1 : 0,
				(!cashCoupon.isZero() ? 1 : 0)
				+ (!cashOther.isZero() ? 1 : 0),
				Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.kasjera"),
				TTools.strMax(convertPl(formatCashierName( rep.getOperator() ) ), 32),
				"\r\r\r\r\r\r\r",
				"\r\r\r",
				Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.INNA"),
				timeFrom,
				timeTo,
				rep.getTotalIncome().toStringFormatted("0.00"),
				rep.getTotalCashSale().toStringFormatted("0.00"),
				cashCard.toStringFormatted("0.00"),
				"0.00/0.00/0.00/0.00/0.00/0.00/0.00",
				cashCheck.toStringFormatted("0.00"), "0.00/0.00/0.00",
				cashCoupon.toStringFormatted("0.00"), cashOther.toStringFormatted("0.00"), "0.00/0.00",
				rep.getTotalCashIn().toStringFormatted("0.00"),
				rep.getTotalDeposit().toStringFormatted("0.00"),
				rep.getTotalCashOut().toStringFormatted("0.00"),
				rep.getTotalDepositReturned().toStringFormatted("0.00"),
				// ujemna gotowka w kasie drukowana jako zero
				(rep.getTotalCash().signum() == -1
				? TNumbersFactory.ZERO.toStringFormatted("0.00")
				: rep.getTotalCash().toStringFormatted("0.00")),
				rep.getTotalReceiptCount(),
				rep.getTotalCanceledReceiptCount(),
				rep.getTotalStornoCount())));
	}

	@Override
	public void printAddItemDiscount(
			IFPTransactionId recId,
			IFPItemDiscount discounts[],
			boolean isPercentType,
			boolean dontPrintIfOwnerCardNA)
			throws EFiscalPrinterException {
		throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Ta_drukarka_nie_obsluguje_wydruku_dodatkowego_rabatu_w_liniach"));
	}

	@Override
	public boolean isAdditionalDiscountAllowed() {
		return false;
	}

	@Override
	public boolean isCashCalculated() {
		return true;
	}

	@Override
	public boolean isDepositAsOnlyItemAllowed() {
		return true;
	}

	@Override
	public boolean isDepositInFirstLineAllowed() {
		return true;
	}

	@Override
	public boolean isDepositReturnedInFirstLineAllowed() {
		return true;
	}

	@Override
	public boolean isDiscountLinesCountLimited() {
		return true;
	}

	@Override
	public boolean isPackageFractionalQuantityAllowed() {
		return false;
	}

	@Override
	public void printDailyReport(
			IFPTotalizer dailyTot[])
			throws EFiscalPrinterException {
		openConnection();

		// The current timeout is saved so that both the success path and the catch block can
		// restore it after the longer 30000 timeout used for the report.
		int oldTimeout = port.getTimeout();

		// The device date is read before the timeout changes, so a failure here leaves the timeout
		// untouched. The year is sent as year % 2000 together with the month and day.
		IDateTime now = getDeviceDateTime();
		try {
			port.setTimeout(30000);
			//Raport dobowy
			sendAndCheck(calculateChecksum(String.format(
					"\u001bP%d;%d;%d;%d#r",
					1,
					now.getYear() % 2000,
					now.getMonth(),
					now.getDay())));
			port.setTimeout(oldTimeout);
		} catch (EFiscalPrinterException ex) {
			port.setTimeout(oldTimeout);
			throw ex;
		}

		// Clock correction runs only after the report succeeds. A failure is only logged as a
		// warning, so the report still counts as printed.
		try {
			correctPrinterClock(true);
		} catch (EFiscalPrinterException ex) {
			locEventJournal.logEvent(Level.WARNING,
					Messages.getInstance().getString("TFiscalPrinterInnovaProfit451.Nie_powiodla_sie_korekta_czasu_na_drukarce._") + ex.getMessage());
		}
	}

	@Override
	public void printPeriodicReport(
			IDateTime from,
			IDateTime to,
			FPPeriodicReportType reportType)
			throws EFiscalPrinterException {
		openConnection();

		int oldTimeout = port.getTimeout();

		int rt;
		// FULL maps to 0, and every other report type maps to 1.
		if (reportType == FPPeriodicReportType.FULL) {
			rt = 0;
		} else {
			rt = 1;
		}

		try {
			// The 300000 timeout applies only while this command runs and is restored on both
			// success and failure.
			port.setTimeout(300000);
			sendAndCheck(calculateChecksum(String.format(
					"\u001bP%d;%d;%d;%d;%d;%d;%d#o",
					from.getYear() % 2000, from.getMonth(), from.getDay(),
					to.getYear() % 2000, to.getMonth(), to.getDay(),
					rt)));

			port.setTimeout(oldTimeout);
		} catch (EFiscalPrinterException ex) {
			port.setTimeout(oldTimeout);
			throw ex;
		}
	}

	/**
	 * Each listed status code returns its localised text with consumed set to true. Any other code
	 * returns an empty message with consumed set to false.
	 */
	@Override
	protected ISuplementaryMessage getSuplementaryMessage(int statusCode) {
		String msg;
		boolean consumed = true;

		switch (statusCode) {
			case 83:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Nieokreslone_stawki_PTU._Blad_moze_wystapic_z_zasady_tylko_w_trybie_niefiskalnym_gdy_stawki_sa_ustawione_w_trybie_FSK_lub_w_przypadku_zlej_fiskalizacji_uzadzenia.");
				break;
			case 84:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Przekroczenie_dopuszczalnej_ilosci_zmian_stawek_PTU_(30)");
				break;
			case 85:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Zapelnienie_bazy_towarowej.");
				break;
			case 86:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Zapelnienie_Pamieci_Podrecznej_drukarki");
				break;
			case 90:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Operacja_tylko_z_kaucjami_\u2013_nie_mozna_wysylac_towarow");
				break;
			case 91:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Byla_wyslana_forma_platnosci_\u2013_nie_mozna_wysylac_towarow");
				break;
			case 92:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Przepelnienie_bazy_towarowej");
				break;
			case 93:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Blad_anulowania_formy_platnosci");
				break;
			case 94:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Przekroczenie_maksymalnej_kwoty_sprzedazy");
				break;
			case 95:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Drukarka_w_trybie_transakcji_\u2013_operacja_niedozwolona");
				break;
			case 96:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Przekroczony_limit_czasu_na_wydruk_paragonu_(15_minut)");
				break;
			case 98:
				msg = Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Blokada_sprzedazy_z_powodu_zalozenia_zwory_serwisowej");
				break;
			case 99:
				Messages.getInstance().getString("TFiscalPrinterInnovaMarket492.Rozkaz_nierozpoznany_lub_tryb_tylko_do_odczytu_lub_wyslano_powtornie_sekwencje_rozpoczecia_transakcji");
				// przechodzi do default - komunikat nie jest przejmowany
			default:
				msg = "";
				consumed = false;
				break;
		}

		return new TSuplementaryMessage(msg, consumed);
	}

	/**
	 * Immutable result holder that pairs the message text with the consumed flag returned by
	 * getSuplementaryMessage.
	 */
	private class TSuplementaryMessage implements ISuplementaryMessage {

		final String msg;
		final boolean consumed;

		TSuplementaryMessage(
				String msg,
				boolean consumed) {
			this.msg = msg;
			this.consumed = consumed;

		}

		@Override
		public boolean consumed() {
			return consumed;
		}

		@Override
		public String getMessage() {
			return msg;
		}

	}

}
