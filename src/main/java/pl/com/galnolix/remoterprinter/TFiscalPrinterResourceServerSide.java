/*
 * Serves one fiscal printer to remote tills. Each incoming task runs on its own daemon thread,
 * which holds the printer's monitor while it decodes the Command, calls the printer and builds the
 * reply struct. The monitor makes commands from all tills run one at a time. It also guards the
 * table that maps the integer receipt numbers given to tills onto the printer's own transaction
 * ids. While a command runs, the running task is published in a volatile field, so the printer's
 * error and question callbacks can forward messages to that till. Parameter structs become printer
 * interface objects through dynamic proxies that read UDR fields on demand.
 */
package pl.com.galnolix.remoterprinter;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException;
import pl.com.galnolix.fiscalprinter.IFPPreliminaryBill;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.FPPeriodicReportType;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPCurrencyPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPCustomShiftReportDef;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPDiscount;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPOperator;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPStatus;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTotalizer;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionExtInfo;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionId;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPVatRate;
import pl.com.galnolix.fiscalprinter.IFiscalPrinterErrorMessageListener;
import pl.com.galnolix.fiscalprinter.TFiscalPrinterFactory;
import pl.com.galnolix.kitchenserverdisplay.TDocDisplayFactory;
import pl.com.galnolix.remoteresources.server.AResourceServerSide;
import pl.com.galnolix.remoteresources.server.ERemoteTaskException;
import pl.com.galnolix.remoteresources.server.ETokenException;
import pl.com.galnolix.remoteresources.server.IRemoteTask;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Zasób serwera zasobów udostępniający drukarkę fiskalną kasom zdalnym (TRemoteFiscalPrinter).
 * <p>
 * Polecenie: pole "Command" (nazwa polecenia drukarki) i struktura "Params" z parametrami;
 * odpowiedź: "Result" (true - wykonano), wynik w strukturze "Return", a przy błędzie
 * "ErrorMessage", "ErrorType" i "ErrorCode". Paragon blokuje zasób (lock kasy) do jego
 * zakończenia; pojedyncze polecenia innych kas wykonywane są, gdy zasób nie jest zablokowany.
 * Komunikaty drukarki w trakcie polecenia trafiają do kasy, która je zleciła.
 */
class TFiscalPrinterResourceServerSide extends AResourceServerSide {

	/**
	 * Also used as the lock that serializes commands from all tills and guards locTransactions.
	 */
	private final IFiscalPrinter locPrinter;

	/** Transakcje otwarte przez kasy, pod numerami przekazanymi kasie. */
	private final Map<Integer, IFPTransactionId> locTransactions = new HashMap<Integer, IFPTransactionId>();
	/**
	 * Only grows: releasing the resource clears the map but not this counter. If numbers 1 and 2
	 * were handed out before a release, the next receipt still gets 3.
	 */
	private int locNextTransactionId = 1;

	/** Zadanie wykonywane właśnie na drukarce - adresat komunikatów drukarki. */
	private volatile IRemoteTask locCurrentTask = null;

	/**
	 * The listener is installed once here and sends printer messages to whichever task is running
	 * at the moment.
	 */
	TFiscalPrinterResourceServerSide(String aResourceName, String aResourceType, IFiscalPrinter aFiscalPrinter) {
		init(aResourceName, aResourceType);
		locPrinter = aFiscalPrinter;
		locPrinter.setFiscalPrinterErrorMessageListener(new IFiscalPrinterErrorMessageListener() {
			@Override
			public void showErrorMessage(String aMessage) {
				// Error messages ignore the delivery result. The ignorable flag of the second
				// variant makes no difference.
				forwardMessage(aMessage);
			}

			@Override
			public void showErrorMessage(String aMessage, boolean aIgnorable) {
				forwardMessage(aMessage);
			}

			@Override
			public boolean showQuestionMessage(String aMessage) {
				// the till only confirms it has shown the message, so a delivered question counts as yes
				return forwardMessage(aMessage);
			}
		});
	}

	/**
	 * Przekazuje komunikat kasie i czeka na jej odpowiedź.
	 *
	 * @return czy komunikat dotarł do kasy
	 */
	private boolean forwardMessage(String aMessage) {
		// The volatile field is read once, so the null check and the call use the same task even
		// if the worker clears the field in between.
		IRemoteTask task = locCurrentTask;
		// With no command running there is no till to ask, so a question returns false.
		if (task == null) {
			return false;
		}
		try {
			task.notifyMessage(aMessage, true);
			return true;
		} catch (ERemoteTaskException e) {
			// A failed delivery is reported as false instead of propagating into the printer code.
			return false;
		}
	}

	/**
	 * Zadanie wykonuje się w osobnym wątku: w czasie jego trwania połączenie przekazuje kasie
	 * komunikaty drukarki i jej odpowiedzi.
	 */
	@Override
	public void executeRemoteTask(final IRemoteTask aRemoteTask) throws ETokenException {
		// Only a locked resource checks the task's token. Any ETokenException from that comparison
		// reaches the caller before a worker thread exists, so the command never touches the
		// printer.
		if (isResourceLocked()) {
			compareResourceToken(aRemoteTask);
		}
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				UdrStruct answer;
				// Commands from different tills run one at a time under the printer monitor.
				// locCurrentTask is set inside that section, so printer messages reach only this
				// task.
				synchronized (locPrinter) {
					locCurrentTask = aRemoteTask;
					try {
						answer = execute(aRemoteTask.getUdrStructTask());
					} finally {
						// Cleared even when execute throws, so a later printer message cannot go
						// to a finished task.
						locCurrentTask = null;
					}
				}
				// The reply is sent after the monitor is released, so a slow or disconnected till
				// does not hold up the next command.
				try {
					aRemoteTask.notifyUdrStructTask(answer);
				} catch (ERemoteTaskException e) {
					// połączenie z kasą przestało istnieć
				}
			}
		}, "FiscalPrinterResource " + getResourceName());
		// Daemon threads do not keep the JVM alive while a command is still waiting on the
		// printer.
		worker.setDaemon(true);
		worker.start();
	}

	@Override
	protected void onReleaseResource() {
		// Once the resource is released, every receipt number handed out becomes invalid. A later
		// command using one fails in transaction and gets an error reply.
		synchronized (locPrinter) {
			locTransactions.clear();
		}
	}

	/**
	 * Wykonuje polecenie na drukarce i zwraca odpowiedź.
	 */
	private UdrStruct execute(UdrStruct aCommand) {
		// On success the reply holds Result true and a Return struct. On failure it holds Result
		// false with ErrorMessage, and a printer exception may add ErrorType and ErrorCode.
		TBasicUdrStruct answer = new TBasicUdrStruct();
		try {
			String command = aCommand.getFieldStringValue("Command");
			// Params may be omitted; an empty struct is then used, which is enough for commands
			// that read no parameters.
			UdrStruct params = aCommand.hasField("Params") ? aCommand.getFieldStructValue("Params") : new TBasicUdrStruct();
			TBasicUdrStruct result = new TBasicUdrStruct();
			execute(command, params, result);
			answer.addBooleanValue("Result", Boolean.TRUE);
			answer.addStructValue("Return", result);
		} catch (EFiscalPrinterException e) {
			// When the printer exception carries an error description, its type's enum name and
			// the device's native code are added to the error reply.
			answer = error(e.getMessage());
			if (e.getErrorDescription() != null) {
				answer.addStringValue("ErrorType", e.getErrorDescription().getType().name());
				answer.addIntegerValue("ErrorCode", Integer.valueOf(e.getErrorDescription().getNativeErrorCode()));
			}
		} catch (Exception e) {
			// Any other failure, including an unknown command, becomes a plain error. An exception
			// with no message is reported through toString, e.g. java.lang.NullPointerException.
			answer = error(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		return answer;
	}

	private static TBasicUdrStruct error(String aMessage) {
		TBasicUdrStruct answer = new TBasicUdrStruct();
		answer.addBooleanValue("Result", Boolean.FALSE);
		answer.addStringValue("ErrorMessage", aMessage);
		return answer;
	}

	/**
	 * Dispatches on the command name: p holds the till's parameters and r collects the return
	 * fields. Each case either calls the printer and returns or throws.
	 */
	private void execute(String aCommand, UdrStruct p, TBasicUdrStruct r) throws Exception {
		switch (aCommand) {
			case "beginFiscalReceipt": {
				// The till never sees the printer's transaction id. The id is stored under the
				// next integer, which is returned as TransactionId and must come back as
				// ReceiptId. On a fresh resource the first receipt gets 1 and the second gets 2.
				IFPTransactionId id = locPrinter.beginFiscalReceipt(operator(p), p.getFieldStringValue("EcrNumber"),
						p.getFieldStringValue("SystemNo"), false, null, p.getFieldStringValue("ShopNo"));
				int number = locNextTransactionId++;
				locTransactions.put(Integer.valueOf(number), id);
				r.addIntegerValue("TransactionId", Integer.valueOf(number));
				return;
			}
			case "printRecItem":
				// Arguments with no counterpart in the request get fixed values: an empty string
				// array, an empty string and false.
				locPrinter.printRecItem(transaction(p), p.getFieldStringValue("Name"), p.getFieldStringValue("UnitName"),
						fromUdr(IFPVatRate.class, p.getFieldStructValue("VatRate")), number(p, "Amount"), number(p, "Price"),
						fromUdr(IFPDiscount.class, p.getFieldStructValue("Discount")), new String[0], "", false);
				return;
			case "stornoRecItem":
				locPrinter.stornoRecItem(transaction(p), p.getFieldStringValue("Name"), p.getFieldStringValue("UnitName"),
						fromUdr(IFPVatRate.class, p.getFieldStructValue("VatRate")), number(p, "Amount"), number(p, "Price"),
						fromUdr(IFPDiscount.class, p.getFieldStructValue("Discount")));
				return;
			case "printRecPackage":
				locPrinter.printRecPackage(transaction(p), p.getFieldStringValue("Name"), number(p, "Amount"),
						number(p, "Price"), fromUdr(IFPDiscount.class, p.getFieldStructValue("Discount")));
				return;
			case "stornoRecPackage":
				locPrinter.stornoRecPackage(transaction(p), p.getFieldStringValue("Name"), number(p, "Amount"),
						number(p, "Price"));
				return;
			case "endFiscalReceipt": {
				IFPTransactionId id = transaction(p);
				locPrinter.endFiscalReceipt(id, number(p, "Total"), fromUdr(IFPDiscount.class, p.getFieldStructValue("Discount")),
						array(IFPPayment.class, p.getFieldTableValue("PaymentInfo")),
						array(IFPTransactionExtInfo.class, p.getFieldTableValue("ExtTransInfo")));
				// The number is removed only after endFiscalReceipt returns. If the printer
				// throws, the mapping stays and the same ReceiptId can be used again.
				locTransactions.remove(p.getFieldIntegerValue("ReceiptId"));
				return;
			}
			case "cancelReceipt":
				locPrinter.cancelReceipt();
				// Cancelling forgets every open receipt number, not just one, because the printer
				// call takes no transaction.
				locTransactions.clear();
				return;
			case "cashIn":
				// If PaymentInfo is present, the per-currency variant is used; without it, a
				// single Value amount is used.
				if (p.hasField("PaymentInfo")) {
					locPrinter.cashIn(operator(p), p.getFieldStringValue("EcrNumber"), p.getFieldStringValue("CustomerName"),
							p.getFieldStringValue("Comment"), array(IFPCurrencyPayment.class, p.getFieldTableValue("PaymentInfo")));
				} else {
					locPrinter.cashIn(operator(p), p.getFieldStringValue("EcrNumber"), number(p, "Value"),
							p.getFieldStringValue("CustomerName"), p.getFieldStringValue("Comment"));
				}
				return;
			case "cashOut":
				if (p.hasField("PaymentInfo")) {
					locPrinter.cashOut(operator(p), p.getFieldStringValue("EcrNumber"), p.getFieldStringValue("CustomerName"),
							p.getFieldStringValue("Comment"), array(IFPCurrencyPayment.class, p.getFieldTableValue("PaymentInfo")));
				} else {
					locPrinter.cashOut(operator(p), p.getFieldStringValue("EcrNumber"), number(p, "Value"),
							p.getFieldStringValue("CustomerName"), p.getFieldStringValue("Comment"));
				}
				return;
			case "displayMessage":
				// Only a stored true makes the message operator-only; false or null does not.
				locPrinter.displayMessage(p.getFieldStringValue("Message"),
						Boolean.TRUE.equals(p.getFieldBooleanValue("OperatorOnly")));
				return;
			case "getDeviceDateTime":
				r.addDateValue("DateTime", locPrinter.getDeviceDateTime().getTime());
				return;
			case "getMaxLinesCount":
				r.addIntegerValue("MaxLinesCount", Integer.valueOf(locPrinter.getMaxLinesCount()));
				return;
			case "getPrinterStatus":
				status(locPrinter.getPrinterStatus(p.getFieldIntegerValue("StatusRequest").intValue()), r);
				return;
			case "getRecItemRoundupMethod":
				// The printer's method is mapped to the till's code. Any method other than the two
				// value-discount ones is sent as InPrice.
				switch (locPrinter.getRecItemRoundupMethod()) {
					case DISCOUNT_IN_VALUE_1:
						r.addStringValue("RoundupMethod", "InValue1");
						break;
					case DISCOUNT_IN_VALUE_2:
						r.addStringValue("RoundupMethod", "InValue2");
						break;
					default:
						r.addStringValue("RoundupMethod", "InPrice");
						break;
				}
				return;
			case "initialize":
				locPrinter.initialize();
				return;
			case "isCashCalculated":
				r.addBooleanValue("IsCashCalculated", Boolean.valueOf(locPrinter.isCashCalculated()));
				return;
			case "isDepositAsOnlyItemAllowed":
				r.addBooleanValue("IsDepositAsOnlyItemAllowed", Boolean.valueOf(locPrinter.isDepositAsOnlyItemAllowed()));
				return;
			case "isDepositInFirstLineAllowed":
				r.addBooleanValue("IsDepositInFirstLineAllowed", Boolean.valueOf(locPrinter.isDepositInFirstLineAllowed()));
				return;
			case "isDepositReturnedInFirstLineAllowed":
				r.addBooleanValue("IsDepositReturnedInFirstLineAllowed",
						Boolean.valueOf(locPrinter.isDepositReturnedInFirstLineAllowed()));
				return;
			case "isInTransaction":
				r.addBooleanValue("IsInTransaction", Boolean.valueOf(locPrinter.isInTransaction()));
				return;
			case "isPackageFractionalQuantityAllowed":
				r.addBooleanValue("IsPackageFractionalQuantityAllowed",
						Boolean.valueOf(locPrinter.isPackageFractionalQuantityAllowed()));
				return;
			case "isZeroTotalizersAllowed":
				r.addBooleanValue("IsZeroTotalizersAllowed", Boolean.valueOf(locPrinter.isZeroTotalizersAllowed()));
				return;
			case "openDrawer":
				locPrinter.openDrawer();
				return;
			case "operatorLogOn":
				locPrinter.operatorLogOn(operator(p), p.getFieldStringValue("EcrNumber"));
				return;
			case "operatorLogOff":
				locPrinter.operatorLogOff(operator(p), p.getFieldStringValue("EcrNumber"));
				return;
			case "paperFeed":
				locPrinter.paperFeed(p.getFieldIntegerValue("LineCount").intValue());
				return;
			case "printCustomReport":
				locPrinter.printCustomReport(fromUdr(IFPCustomShiftReportDef.class, p));
				return;
			case "printDailyReport":
				// The daily report is requested with an empty totalizer array.
				locPrinter.printDailyReport(new IFPTotalizer[0]);
				return;
			case "printPeriodicReport":
				// Type 1 selects the summary report. A missing Type or any other value gives the
				// full report.
				locPrinter.printPeriodicReport(TDateTimeFactory.createDateTime(p.getFieldDateValue("StartDate")),
						TDateTimeFactory.createDateTime(p.getFieldDateValue("EndDate")),
						p.hasField("Type") && p.getFieldIntegerValue("Type").intValue() == 1 ? FPPeriodicReportType.SUMMARY
								: FPPeriodicReportType.FULL);
				return;
			case "printKitchenDoc":
				locPrinter.printKitchenDoc(TDocDisplayFactory.createDocDisplay(p));
				return;
			case "printOrderNumber":
				locPrinter.printOrderNumber(p.getFieldIntegerValue("Number").intValue(), p.getFieldStringValue("Cashier"),
						p.getFieldStringValue("TableNo"));
				return;
			case "printPreliminaryBill":
				// Report and bill definitions are proxies over the whole params struct, so their
				// getters read top-level fields of p.
				locPrinter.printPreliminaryBill(fromUdr(IFPPreliminaryBill.class, p));
				return;
			case "printSubTotal":
				locPrinter.printSubTotal();
				return;
			case "printTotalCash":
				locPrinter.printTotalCash();
				return;
			case "printRTAN":
				// Each RT printout wraps the params struct as EFT printable data and reads the
				// client-copy flag from the same struct.
				locPrinter.printRTAN(eft(p), clientCopy(p));
				return;
			case "printRTAP":
				locPrinter.printRTAP(eft(p), clientCopy(p));
				return;
			case "printRTAS":
				locPrinter.printRTAS(eft(p), clientCopy(p));
				return;
			case "printRTC":
				locPrinter.printRTC(eft(p), clientCopy(p));
				return;
			case "printRTD":
				locPrinter.printRTD(eft(p), clientCopy(p));
				return;
			case "printRTE":
				locPrinter.printRTE(eft(p), clientCopy(p));
				return;
			default:
				// An unknown name throws here, and the generic catch in execute(UdrStruct) turns
				// it into an error reply.
				throw new IllegalArgumentException("Nieznane polecenie drukarki fiskalnej: " + aCommand);
		}
	}

	private IFPTransactionId transaction(UdrStruct p) throws UdrException, EFiscalPrinterException {
		// The till's number is looked up by ReceiptId. A number that was never issued, or was
		// already ended or cleared, raises the printer exception below, and its message reaches
		// the till.
		IFPTransactionId id = locTransactions.get(p.getFieldIntegerValue("ReceiptId"));
		if (id == null) {
			throw new EFiscalPrinterException("Nieprawidłowy identyfikator transakcji");
		}
		return id;
	}

	private static IFPOperator operator(UdrStruct p) throws UdrException {
		// Missing name fields become empty strings, and the last two operator arguments are always
		// empty.
		return TFiscalPrinterFactory.createFPOperator(text(p, "OperatorName"), text(p, "OperatorFirstName"),
				text(p, "OperatorFamilyName"), "", "");
	}

	private static ICardPaymentPrinter.IEFTPrintableData eft(UdrStruct p) {
		return fromUdr(ICardPaymentPrinter.IEFTPrintableData.class, p);
	}

	private static boolean clientCopy(UdrStruct p) throws UdrException {
		// Only a stored true requests a client copy; false or a null value does not.
		return Boolean.TRUE.equals(p.getFieldBooleanValue("IsClientCopyRequired"));
	}

	private static INumber number(UdrStruct p, String aField) throws UdrException {
		// Unlike text, no default is applied here; the field is converted as it is read.
		return TNumbersFactory.createNumber(p.getFieldBigDecimalValue(aField));
	}

	private static String text(UdrStruct p, String aField) throws UdrException {
		// An absent field reads as an empty string instead of failing.
		return p.hasField(aField) ? p.getFieldStringValue(aField) : "";
	}

	/**
	 * Status w postaci czytanej przez kasę: wartość, której drukarka nie podała, nie jest
	 * przesyłana.
	 */
	private static void status(IFPStatus s, TBasicUdrStruct r) throws UdrException {
		// Each group is written only when the status reports it as present, so the till must treat
		// every one of these fields as optional.
		if (s.isVersionInfo()) {
			r.addStringValue("DeviceType", s.getDeviceType());
			r.addStringValue("FirmwareVersion", s.getFirmwareVersion());
		}
		if (s.isCash()) {
			r.addBigDecimalValue("Cash", s.getCash().asBigDecimal());
		}
		if (s.isInvoiceCount()) {
			r.addIntegerValue("InvoiceCount", Integer.valueOf(s.getInvoiceCount()));
		}
		if (s.isPrintstCount()) {
			r.addIntegerValue("PrintsCount", Integer.valueOf(s.getPrintsCount()));
		}
		if (s.isRAMClearCount()) {
			r.addIntegerValue("RAMClearCount", Integer.valueOf(s.getRAMClearCount()));
		}
		if (s.isReceiptCount()) {
			r.addIntegerValue("ReceiptCount", Integer.valueOf(s.getReceiptCount()));
		}
		if (s.isReportCount()) {
			r.addIntegerValue("ReportCount", Integer.valueOf(s.getReportCount()));
		}
		if (s.isTotalizers()) {
			r.addTableValue("Totalizers", totalizers(s.getTotalizers()));
		}
		if (s.isTotalizersFV()) {
			r.addTableValue("TotalizersFV", totalizers(s.getTotalizersFV()));
		}
		if (s.isUniqueNumber()) {
			r.addStringValue("UniqueNumber", s.getUniqueNumber());
		}
		if (s.isWorkMode()) {
			r.addStringValue("WorkMode", s.getWorkMode().name());
		}
	}

	private static UdrTable totalizers(IFPTotalizer[] aTotalizers) throws UdrException {
		TBaseUdrTable table = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
		// Null entries are skipped, so the table can be shorter than the array.
		for (IFPTotalizer t : aTotalizers) {
			if (t == null) {
				continue;
			}
			TBasicUdrStruct row = new TBasicUdrStruct();
			row.addBigDecimalValue("TotalBrutto", t.getTotalBrutto().asBigDecimal());
			row.addBigDecimalValue("TotalVat", t.getTotalVat().asBigDecimal());
			row.addBigDecimalValue("VatRateValue", t.getVatRate().getValue().asBigDecimal());
			row.addBooleanValue("IsTaxFree", Boolean.valueOf(t.getVatRate().isTaxFree()));
			table.addElement(row);
		}
		return table;
	}

	// ------------------------------------------------------------------------------------------
	// Dane poleceń: obiekty interfejsów drukarki odczytywane ze struktur UDR kasy. Wartość getX()
	// (isX()) to pole "X" ("IsX"); brakujące pole daje wartość pustą.
	// ------------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private static <T> T fromUdr(Class<T> aType, UdrStruct aUdr) {
		// The proxy keeps the struct itself and reads a field on each getter call, so no values
		// are copied in advance.
		return (T) Proxy.newProxyInstance(aType.getClassLoader(), new Class<?>[]{aType}, new TUdrValues(aUdr));
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] array(Class<T> aType, UdrTable aTable) {
		// The array has the table's length, one proxy per row, and every row must be a struct.
		T[] result = (T[]) Array.newInstance(aType, aTable.getCount());
		for (int i = 0; i < result.length; i++) {
			result[i] = fromUdr(aType, (UdrStruct) aTable.getValue(i));
		}
		return result;
	}

	/**
	 * Answers interface getters from the fields of one UDR struct, converting each value to the
	 * getter's return type.
	 */
	private static class TUdrValues implements InvocationHandler {

		private final UdrStruct locUdr;

		TUdrValues(UdrStruct aUdr) {
			locUdr = aUdr;
		}

		@Override
		public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable {
			// Object methods are handled directly: equals and hashCode use proxy identity, and any
			// other Object method, such as toString, returns the struct's text.
			if (aMethod.getDeclaringClass() == Object.class) {
				switch (aMethod.getName()) {
					case "equals":
						return Boolean.valueOf(aProxy == aArgs[0]);
					case "hashCode":
						return Integer.valueOf(System.identityHashCode(aProxy));
					default:
						return String.valueOf(locUdr);
				}
			}
			Class<?> type = aMethod.getReturnType();
			// An operator getter is built from the Operator fields of the same struct, whatever
			// the method is named.
			if (type == IFPOperator.class) {
				return operator(locUdr);
			}
			String name = aMethod.getName();
			String field;
			// The field name is derived from the method name: getTotal reads Total, isTaxFree
			// reads IsTaxFree, and any other name is capitalized, so amount reads Amount.
			if (name.startsWith("get")) {
				field = name.substring(3);
			} else if (name.startsWith("is")) {
				field = "Is" + name.substring(2);
			} else {
				field = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			}
			if (!locUdr.hasField(field)) {
				// A missing field yields the type's empty value instead of an exception.
				return empty(type);
			}
			return value(field, type, aMethod.getGenericReturnType());
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		private Object value(String aField, Class<?> aType, Type aGenericType) throws UdrException {
			if (aType == String.class) {
				return locUdr.getFieldStringValue(aField);
			}
			if (aType == INumber.class) {
				return TNumbersFactory.createNumber(locUdr.getFieldBigDecimalValue(aField));
			}
			if (aType == int.class || aType == Integer.class) {
				Integer v = locUdr.getFieldIntegerValue(aField);
				// A stored null integer also becomes 0.
				return v != null ? v : empty(aType);
			}
			if (aType == boolean.class || aType == Boolean.class) {
				// Only true gives true; false or null gives false.
				return Boolean.valueOf(Boolean.TRUE.equals(locUdr.getFieldBooleanValue(aField)));
			}
			if (aType == char.class) {
				String v = locUdr.getFieldStringValue(aField);
				// A char takes the first character of the text, or a space when the text is null
				// or empty.
				return Character.valueOf(v != null && v.length() > 0 ? v.charAt(0) : ' ');
			}
			if (aType.isEnum()) {
				// An integer field selects an enum constant by ordinal, so 1 picks the second
				// constant. Any other field is matched to a constant by name.
				if (locUdr.getFieldType(aField) == UdrStruct.FieldType.INTEGER) {
					return aType.getEnumConstants()[locUdr.getFieldIntegerValue(aField).intValue()];
				}
				return Enum.valueOf((Class<Enum>) aType, locUdr.getFieldStringValue(aField));
			}
			if (aType == IDateTime.class) {
				Date d = locUdr.getFieldDateValue(aField);
				return d != null ? TDateTimeFactory.createDateTime(d) : null;
			}
			if (aType == GregorianCalendar.class || aType == Calendar.class) {
				Date d = locUdr.getFieldDateValue(aField);
				if (d == null) {
					return null;
				}
				GregorianCalendar c = new GregorianCalendar();
				c.setTime(d);
				return c;
			}
			if (aType == Date.class) {
				return locUdr.getFieldDateValue(aField);
			}
			if (aType.isArray() && aType.getComponentType().isInterface()) {
				// An array of an interface type becomes one proxy per table row, through array.
				return array(aType.getComponentType(), locUdr.getFieldTableValue(aField));
			}
			if (List.class.isAssignableFrom(aType) && aGenericType instanceof ParameterizedType) {
				// The element class comes from the list's type argument; for example,
				// List<IFPPayment> gives IFPPayment rows.
				Class<?> element = (Class<?>) ((ParameterizedType) aGenericType).getActualTypeArguments()[0];
				return new ArrayList<Object>(java.util.Arrays.asList(array(element, locUdr.getFieldTableValue(aField))));
			}
			if (aType.isInterface()) {
				// Any other interface is read as a nested struct and wrapped in its own proxy.
				return fromUdr(aType, locUdr.getFieldStructValue(aField));
			}
			// Types not handled above read as null.
			return null;
		}

		/**
		 * The empty values are: an empty string, the zero number, 0, a space, the primitive
		 * default, an empty array or an empty list. Anything else, including Boolean, dates and
		 * nested interfaces, is null.
		 */
		private static Object empty(Class<?> aType) {
			if (aType == String.class) {
				return "";
			}
			if (aType == INumber.class) {
				return TNumbersFactory.ZERO;
			}
			if (aType == int.class || aType == Integer.class) {
				return Integer.valueOf(0);
			}
			if (aType == char.class) {
				return Character.valueOf(' ');
			}
			if (aType.isPrimitive()) {
				// A one-element array of the primitive type holds its default, e.g. false for
				// boolean or 0 for long.
				return Array.get(Array.newInstance(aType, 1), 0);
			}
			if (aType.isArray()) {
				return Array.newInstance(aType.getComponentType(), 0);
			}
			if (List.class.isAssignableFrom(aType)) {
				return new ArrayList<Object>();
			}
			return null;
		}
	}
}
