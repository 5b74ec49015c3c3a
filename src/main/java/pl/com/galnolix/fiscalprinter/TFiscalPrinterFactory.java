/*
 * Builds fiscal printer objects and wraps each one for logging and access control. createPrinter
 * picks the implementation. A remote connection takes precedence over configuration. Otherwise the
 * configured type selects a spoof printer, or createDriver loads by reflection a driver class
 * whose name must appear in DRIVER_NAMES. Every printer built this way is logged once and returned
 * inside TFiscalEventLogger. The class also builds small value objects for currency payments and
 * operators, and holds the monitoring operation definitions, which are created once into one
 * static list shared by all instances.
 */
package pl.com.galnolix.fiscalprinter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPCurrencyPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPOperator;
import pl.com.galnolix.monitoring.IMonTypeDef;
import pl.com.galnolix.monitoring.TFactoryMonitoring;
import pl.com.galnolix.monitoring.TMonConstants;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Fabryka drukarek fiskalnych: jedyne miejsce, w którym powstają sterowniki drukarek.
 * <p>
 * Typ drukarki to nazwa zapisana w parametrze {@value #CFG_PRINTER_TYPE} sekcji konfiguracji
 * drukarki: "Spoof" (drukarka-atrapa piszącą na standardowe wyjście), "SpoofTest", albo nazwa
 * sterownika z {@link #DRIVER_NAMES} - sterownik to klasa TFiscalPrinter&lt;nazwa&gt; tego pakietu.
 * Gdy podano połączenie zdalne, drukarką jest drukarka po stronie serwera osiągana przez to
 * połączenie (TRemoteFiscalPrinter). Każda utworzona drukarka jest opakowana w
 * TFiscalEventLogger (dziennik zdarzeń, sekcja krytyczna, monitoring).
 */
public class TFiscalPrinterFactory {

	/**
	 * Parametr sekcji drukarki z nazwą typu drukarki.
	 */
	public static final String CFG_PRINTER_TYPE = "PrinterType";

	/**
	 * The spoof names are compared without regard to case, before the driver list is searched, so
	 * they take precedence over any driver name.
	 */
	public static final String PRINTER_SPOOF = "Spoof";
	public static final String PRINTER_SPOOF_TEST = "SpoofTest";

	/**
	 * Nazwy sterowników drukarek fiskalnych; sterownik "X" to klasa TFiscalPrinterX.
	 */
	public static final String[] DRIVER_NAMES = {
		"Andros",
		"Combo101",
		"Combo101Ext",
		"ComboHD",
		"DuoPro310",
		"ElzabMera302",
		"ElzabMeraEFV201",
		"ElzabMeraTE",
		"ElzabZeta",
		"EmarPrinto57T",
		"EmarTempo3",
		"Epson810",
		"FasyShamal100",
		"InnovaDF1",
		"InnovaMarket492",
		"InnovaProfit451",
		"InnovaProfitEJ",
		"NovitusDelio110",
		"NovitusDelio300SP01",
		"NovitusDelio300SP05",
		"NovitusDelio403",
		"NovitusQuarto",
		"Omega14",
		"Temo101",
		"TemoHSEJ",
		"Thermal102",
		"Thermal201",
		"Thermal202",
		"Thermal391",
		"UposFPT260FV",
		"UposFPT260FV2",
		"UposFPT88FVA"
	};

	/**
	 * The fully qualified class name is this prefix plus the canonical driver name, e.g.
	 * "Combo101" gives pl.com.galnolix.fiscalprinter.TFiscalPrinterCombo101.
	 */
	private static final String DRIVER_CLASS_PREFIX = TFiscalPrinterFactory.class.getPackage().getName() + ".TFiscalPrinter";

	/**
	 * Tworzy drukarkę fiskalną.
	 *
	 * @param aAppName nazwa aplikacji korzystającej z drukarki
	 * @param aPrinterConfig sekcja konfiguracji drukarki (typ drukarki, opcje wydruku)
	 * @param aEcrConfig sekcja konfiguracji kasy (port drukarki)
	 * @param aJournal dziennik zdarzeń lub null
	 * @param aPort port komunikacyjny drukarki
	 * @param aDisconnectEveryCmd czy rozłączać port po każdym poleceniu
	 * @param aRemoteConnection połączenie z drukarką po stronie serwera lub null
	 * @param aHardDebugMode tryb diagnostyczny drukarki-atrapy
	 * @param aCriticalSection sekcja krytyczna dostępu do drukarki lub null
	 * @return drukarka opakowana w TFiscalEventLogger
	 * @throws EFiscalPrinterConfigException nieznany lub niedostępny typ drukarki
	 * @throws EFiscalPrinterException błąd tworzenia sterownika
	 */
	public static IFiscalPrinter createPrinter(String aAppName, ISIngleSectionConfigParams aPrinterConfig,
			ISIngleSectionConfigParams aEcrConfig, IEventJournal aJournal, ISerialPort aPort,
			boolean aDisconnectEveryCmd, IFPRemoteConnection aRemoteConnection, boolean aHardDebugMode,
			ICriticalSection aCriticalSection) throws EFiscalPrinterException, EFiscalPrinterConfigException {

		// printerType is used only in the log message below; for a remote printer it is the fixed
		// text "Remote".
		IFiscalPrinter printer;
		String printerType;

		// With a remote connection the configured PrinterType is never read, but both
		// configuration sections are still passed to the wrapper at the end.
		if (aRemoteConnection != null) {
			printerType = "Remote";
			printer = new TRemoteFiscalPrinter(aJournal, aRemoteConnection);
		} else {
			// A missing parameter defaults to "", and trim makes a value of only spaces count as
			// missing too.
			printerType = aPrinterConfig.readParamAsStringWithDefault(CFG_PRINTER_TYPE, "").trim();
			// An empty type stops creation before any port or driver is touched.
			if (printerType.length() == 0) {
				throw new EFiscalPrinterConfigException(
						Messages.getInstance().getString("TFiscalPrinterFactory.Nie_okreslono_typu_drukarki_fiskalnej"));
			}
			// Any letter case selects the spoof printer, e.g. "spoof" or "SPOOF"; only this
			// variant receives aHardDebugMode.
			if (printerType.equalsIgnoreCase(PRINTER_SPOOF)) {
				printer = new TSpoofFiscalPrinter(aPrinterConfig, aEcrConfig, aJournal, aPort, aHardDebugMode);
			} else if (printerType.equalsIgnoreCase(PRINTER_SPOOF_TEST)) {
				printer = new TSpoofTestFiscalPrinter(aPrinterConfig, aEcrConfig, aJournal, aPort);
			} else {
				// Every other name goes through the case-insensitive DRIVER_NAMES lookup, which
				// rejects unknown names.
				printer = createDriver(printerType, aPrinterConfig, aEcrConfig, aJournal, aPort);
			}
		}

		// One INFO entry is written per created printer, through a journal derived from aJournal
		// with the type tag "FPF".
		EventJournalFactory.createTypeDependentEventJournal("FPF", aJournal).logEvent(Level.INFO,
				String.format(Messages.getInstance().getString("TFiscalPrinterFactory.Utworzono_drukarke_fiskalna_%s_dla_aplikacji_%s"),
						printerType, aAppName));

		// The caller never gets the bare driver; the disconnect flag and the critical section go
		// only to this wrapper.
		return new TFiscalEventLogger(printer, aPrinterConfig, aEcrConfig, aJournal, aDisconnectEveryCmd, aCriticalSection);
	}

	/**
	 * Tworzy sterownik o podanej nazwie (wielkość liter bez znaczenia).
	 */
	private static IFiscalPrinter createDriver(String aName, ISIngleSectionConfigParams aPrinterConfig,
			ISIngleSectionConfigParams aEcrConfig, IEventJournal aJournal, ISerialPort aPort)
			throws EFiscalPrinterException, EFiscalPrinterConfigException {

		// The loop maps the configured name to its exact spelling in DRIVER_NAMES, because
		// Class.forName is case-sensitive: "combo101" becomes "Combo101".
		String driverName = null;
		for (String name : DRIVER_NAMES) {
			if (name.equalsIgnoreCase(aName)) {
				driverName = name;
				break;
			}
		}
		// An unknown name is reported with the text exactly as configured.
		if (driverName == null) {
			throw new EFiscalPrinterConfigException(
					Messages.getInstance().getString("TFiscalPrinterFactory.Nieznany_typ_drukarki_fiskalnej_") + aName);
		}

		try {
			// Only names listed in DRIVER_NAMES reach this call, so the loaded class is always one
			// of the listed drivers.
			Class<?> driverClass = Class.forName(DRIVER_CLASS_PREFIX + driverName);
			// Each driver must declare a constructor taking exactly (printer config, ECR config,
			// journal, port) in this order; the parameters are matched by exact type.
			Constructor<?> constructor = driverClass.getDeclaredConstructor(ISIngleSectionConfigParams.class,
					ISIngleSectionConfigParams.class, IEventJournal.class, ISerialPort.class);
			// Driver constructors are protected, so the reflective call needs access enabled.
			constructor.setAccessible(true);
			// A class that does not implement IFiscalPrinter fails this cast with
			// ClassCastException, which is reported below as a configuration error.
			return (IFiscalPrinter) constructor.newInstance(aPrinterConfig, aEcrConfig, aJournal, aPort);
		} catch (InvocationTargetException e) {
			// the driver's own failure reaches the caller unchanged
			if (e.getCause() instanceof EFiscalPrinterException) {
				// An EFiscalPrinterException from the driver's constructor is rethrown as is,
				// keeping its error description for the caller.
				throw (EFiscalPrinterException) e.getCause();
			}
			// Any other exception from the constructor is wrapped, and the cause's text becomes
			// the message.
			throw new EFiscalPrinterException(String.valueOf(e.getCause()), e.getCause());
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
				| ClassCastException e) {
			// Reflection problems (missing class, no matching constructor, abstract class, denied
			// access, wrong type) all become a "driver unavailable" configuration error naming the
			// driver.
			throw new EFiscalPrinterConfigException(
					Messages.getInstance().getString("TFiscalPrinterFactory.Sterownik_drukarki_fiskalnej_jest_niedostepny_") + driverName, e);
		}
	}

	/**
	 * Tworzy płatność w walucie do wpłaty/wypłaty.
	 */
	public static IFPCurrencyPayment createFPCurrencyPayment(String aName, String aNameAbbrev, String aCode,
			boolean aIsDefault, INumber aValue, INumber aRate, INumber aValueInDefaultCurrency) {
		// The arguments are stored as given; nothing is converted or validated here.
		return new TFPCurrencyPayment(aName, aNameAbbrev, aCode, aIsDefault, aValue, aRate, aValueInDefaultCurrency);
	}

	/**
	 * Tworzy opis operatora (kasjera) drukarki.
	 */
	public static IFPOperator createFPOperator(String aName, String aFirstName, String aFamilyName,
			String aDbLocalId, String aDbExternalId) {
		// The operator has no setters, so the values given here stay fixed for its lifetime.
		return new TFPOperator(aName, aFirstName, aFamilyName, aDbLocalId, aDbExternalId);
	}

	/**
	 * Private so that callers see operators only through IFPOperator and can only create them via
	 * createFPOperator.
	 */
	private static class TFPOperator implements IFPOperator {
		private final String name;
		private final String firstName;
		private final String familyName;
		private final String dbLocalId;
		private final String dbExternalId;

		TFPOperator(String aName, String aFirstName, String aFamilyName, String aDbLocalId, String aDbExternalId) {
			name = aName;
			firstName = aFirstName;
			familyName = aFamilyName;
			dbLocalId = aDbLocalId;
			dbExternalId = aDbExternalId;
		}

		@Override
		public String getDbLocalId() {
			return dbLocalId;
		}

		@Override
		public String getDbExternalId() {
			return dbExternalId;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getFamilyName() {
			return familyName;
		}

		@Override
		public String getFirstName() {
			return firstName;
		}
	}

	/**
	 * Operacje drukarki fiskalnej rejestrowane przez TFiscalEventLogger. Pola statyczne są null do
	 * utworzenia pierwszego obiektu; tylko to pierwsze utworzenie dopisuje definicje do wspólnej listy.
	 */
	public static class TMonFiscalPrinterOperationTypes implements TMonConstants.IMonOperationTypes {

		/**
		 * This untranslated category goes to createOperation next to the translated category read
		 * from Messages in initialize.
		 */
		private static final String OPERATION_CATEGORY = "Drukarka fiskalna";

		/**
		 * These fields stay null until the first TMonFiscalPrinterOperationTypes is constructed,
		 * so reading them earlier yields null.
		 */
		public static IMonTypeDef beginFiscalReceipt;
		public static IMonTypeDef cancelReceipt;
		public static IMonTypeDef cashIn;
		public static IMonTypeDef cashOut;
		public static IMonTypeDef displayMessage;
		public static IMonTypeDef endFiscalReceipt;
		public static IMonTypeDef operatorLogOff;
		public static IMonTypeDef operatorLogOn;
		public static IMonTypeDef printCustomReport;
		public static IMonTypeDef printDailyReport;
		public static IMonTypeDef printPeriodicReport;
		public static IMonTypeDef printRecItem;
		public static IMonTypeDef printRecPackage;
		public static IMonTypeDef printSubTotal;
		public static IMonTypeDef printTotalCash;
		public static IMonTypeDef stornoRecItem;
		public static IMonTypeDef stornoRecPackage;
		public static IMonTypeDef printBill;
		public static IMonTypeDef printPrepaid;
		public static IMonTypeDef printAddItemDiscount;

		/**
		 * Shared by all instances: initialize appends twenty definitions and addOperationTypes
		 * appends more, and nothing ever removes entries.
		 */
		static ArrayList<IMonTypeDef> operTypes = new ArrayList<IMonTypeDef>();

		/**
		 * beginFiscalReceipt is the first field initialize sets, so it serves as the marker that
		 * initialization has run. Later constructions skip initialize and do not add the
		 * definitions a second time.
		 */
		public TMonFiscalPrinterOperationTypes() {
			if (beginFiscalReceipt == null)
				initialize();
		}

		/**
		 * Calling initialize directly again would append a second set of twenty definitions to
		 * operTypes and replace every field.
		 */
		static void initialize() {
			// The translated category is read once and reused for all twenty definitions.
			final String category = Messages.getInstance().getString("TFiscalPrinterFactory.Drukarka_fiskalna");

			// The ids run consecutively from 10001 to 10020, and the definitions enter operTypes
			// in this order.
			beginFiscalReceipt = create(10001, "Rozpocz\u0119cie paragonu", "TFiscalPrinterFactory.Rozpoczecie_paragonu", category);
			cancelReceipt = create(10002, "Anulowanie paragonu", "TFiscalPrinterFactory.Anulowanie_paragonu", category);
			cashIn = create(10003, "Wp\u0142ata do kasy", "TFiscalPrinterFactory.Wplata_do_kasy", category);
			cashOut = create(10004, "Wyp\u0142ata z kasy", "TFiscalPrinterFactory.Wyplata_z_kasy", category);
			displayMessage = create(10005, "Wy\u015bwietlenie komunikatu", "TFiscalPrinterFactory.Wyswietlenie_komunikatu", category);
			endFiscalReceipt = create(10006, "Zako\u0144czenie paragonu", "TFiscalPrinterFactory.Zakonczenie_paragonu", category);
			operatorLogOff = create(10007, "Wylogowanie kasjera", "TFiscalPrinterFactory.Wylogowanie_kasjera", category);
			operatorLogOn = create(10008, "Zalogowanie kasjera", "TFiscalPrinterFactory.Zalogowanie_kasjera", category);
			printCustomReport = create(10009, "Wydruk raportu zmiany", "TFiscalPrinterFactory.Wydruk_raportu_zmiany", category);
			printDailyReport = create(10010, "Wydruk raportu dobowego", "TFiscalPrinterFactory.Wydruk_raportu_dobowego", category);
			printPeriodicReport = create(10011, "Wydruk raportu okresowego", "TFiscalPrinterFactory.Wydruk_raportu_okresowego", category);
			printRecItem = create(10012, "Sprzeda\u017c pozycji", "TFiscalPrinterFactory.Sprzedaz_pozycji", category);
			printRecPackage = create(10013, "Sprzeda\u017c opakowania", "TFiscalPrinterFactory.Sprzedaz_opakowania", category);
			printSubTotal = create(10014, "Wydruk podsumy", "TFiscalPrinterFactory.Wydruk_podsumy", category);
			printTotalCash = create(10015, "Wydruk stanu kasy", "TFiscalPrinterFactory.Wydruk_stanu_kasy", category);
			stornoRecItem = create(10016, "Storno pozycji", "TFiscalPrinterFactory.Storno_pozycji", category);
			stornoRecPackage = create(10017, "Storno opakowania", "TFiscalPrinterFactory.Storno_opakowania", category);
			printBill = create(10018, "Wydruk zap\u0142aty rachunku", "TFiscalPrinterFactory.Wydruk_zaplaty_rachunku", category);
			printPrepaid = create(10019, "Wydruk do\u0142adowania pre-paid", "TFiscalPrinterFactory.Wydruk_doladowania_pre-paid", category);
			printAddItemDiscount = create(10020, "Wydruk rabatu dodatkowego", "TFiscalPrinterFactory.Wydruk_rabatu_dodatkowego", category);
		}

		/**
		 * Builds the definition from the untranslated name and fixed category plus the translated
		 * name and category, appends it to operTypes, and returns it for the caller's field.
		 */
		private static IMonTypeDef create(int aId, String aName, String aKey, String aCategory) {
			IMonTypeDef def = TFactoryMonitoring.createOperation(aId, aName, OPERATION_CATEGORY,
					Messages.getInstance().getString(aKey), aCategory, null);
			operTypes.add(def);
			return def;
		}

		/**
		 * Returns a new array holding the list at the moment of the call; later additions do not
		 * appear in arrays already returned.
		 */
		public IMonTypeDef[] getOperationTypes() {
			return operTypes.toArray(new IMonTypeDef[operTypes.size()]);
		}

		/**
		 * Appends only entries of type OperationType and drops the rest without notice; duplicates
		 * are not checked, and a null array throws NullPointerException in the loop.
		 */
		public void addOperationTypes(IMonTypeDef[] operationTypes) {
			for (IMonTypeDef oper : operationTypes) {
				if (oper.getType() == IMonTypeDef.EType.OperationType)
					operTypes.add(oper);
			}
		}
	}
}
