package pl.com.galnolix.fiscalprinter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.EAppConfigException;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.pcl.confirmation.EConfirmationException;
import pl.com.galnolix.coupons.pcl.confirmation.IConfirmationAddNewCardPrintData;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.eventlog.IExceptionListener;
import pl.com.galnolix.kitchenserverdisplay.EKitchenDocException;
import pl.com.galnolix.kitchenserverdisplay.EOrderNumberException;
import pl.com.galnolix.kitchenserverdisplay.ETransportOrderException;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Abstrakcyjna klasa bazowa drukarek fiskalnych - wspólna konfiguracja
 * i domyślne implementacje operacji nieobsługiwanych przez drukarkę.
 */
abstract class AFiscalPrinter implements IFiscalPrinter {

	/**
	 * Dziennik zdarzen
	 */
	protected IEventJournal locEventJournal = null;

	/**
	 * Lista sprzedanych opakowań
	 */
	protected TPackagesList packagesSold = new TPackagesList();

	/**
	 * Lista zwróconych opakowań
	 */
	protected TPackagesList packagesReturned = new TPackagesList();

	/**
	 * Parametry odczytane z konfiguracji drukarki
	 */
	protected final boolean cfgLongName;
	
	protected final boolean cfgVatLetterInName; 
	
	protected final int cfgMaxNameLength;
	
	protected final boolean cfgPrintBarcodeSystemNo;
	
	protected final boolean cfgIsVatInvoiceSignature;
	
	protected final IFiscalPrinter.ECashierNameFormat cfgFullCashierName;

	protected final boolean cfgPrintNipNumberOnCashierField;

	protected final boolean cfgPrintLineDiscount;

	protected final boolean cfgPrintTransactionsOnSPReport;

	/**
	 * Nazwa portu drukarki
	 */
	protected final String cfgPortName;

	protected boolean cfgFiscalOnLineByPrinter;

	protected final String cfgAdditionalLine;
	
	protected final boolean cfgPrinterResetCustomReport;

	protected final boolean cfgShowPackagesOnDisplay;

	protected final boolean cfgClearPrinterTotalizers;

	protected final String cfgPrintLineDiscountMode;

	protected final boolean cfgPrintCashierLogins;
	
	protected final boolean cfgPrintNarzut;
	
	protected final boolean cfgOrderNumberLimit;
	
	protected final String cfgCashierShiftReportType;
	
	protected PRINTER_CUTTER cfgPrinterCutter;

	protected enum PRINTER_CUTTER {
		DISABLED, FULL, PARTIAL
	};

	
	/**
	 * Port komunikacyjny drukarki
	 */
	protected final ISerialPort port;
	
	protected final String cfgDodLinia[] = new String[3];

	protected AFiscalPrinter(ISIngleSectionConfigParams printerSection, ISIngleSectionConfigParams transportSection,  IEventJournal eventJournal, ISerialPort port) {
		// Without a journal, a console fallback is used. It prints only INFO and above, and only
		// for the three unflagged methods.
		if(eventJournal != null ) {
			locEventJournal = EventJournalFactory.createTypeDependentEventJournal("PRN",eventJournal);
		} else {
			locEventJournal = new TEventJournalSpoof();
		}

		this.port = port;
		
		cfgLongName = printerSection.readParamAsBooleanWithDefault("LongNameOnReceipt", false);
		cfgVatLetterInName = printerSection.readParamAsBooleanWithDefault("VatLetterOnReceipt", true);
		cfgMaxNameLength = printerSection.readParamAsIntWithDefault("MaxNameLength", 0);
		cfgPrintBarcodeSystemNo = printerSection.readParamAsBooleanWithDefault("PrintBarcodeSystemNo",false);
		cfgIsVatInvoiceSignature= printerSection.readParamAsBooleanWithDefault("VatInvoiceSignature", true);
		cfgFullCashierName=getCfgCashierNameFormat(printerSection);
		cfgPrintNipNumberOnCashierField=printerSection.readParamAsBooleanWithDefault("PrintNipNumberOnCashierField", false);
		cfgDodLinia[0]=printerSection.readParamAsStringWithDefault("AddLine1", "");
		cfgDodLinia[1]=printerSection.readParamAsStringWithDefault("AddLine2", "");
		cfgDodLinia[2]=printerSection.readParamAsStringWithDefault("AddLine3", "");
		cfgPrintLineDiscount=printerSection.readParamAsBooleanWithDefault("PrintLineDiscount", true);
		cfgPrintTransactionsOnSPReport=printerSection.readParamAsBooleanWithDefault("PrintTransactionsOnSPReport", true);
		
		String portName = transportSection.readParamAsStringWithDefault("Port", "COM1");
		// A value in "prefix:name" form keeps only the part after the colon, e.g. "X:COM3" gives
		// "COM3". A value with no colon, or with more than one colon, is used whole.
		String[] cfgPortNames = portName.split(":");
		if (cfgPortNames.length == 2) {
			cfgPortName = cfgPortNames[1];
		} else {
			cfgPortName = portName;
		}

		cfgFiscalOnLineByPrinter = printerSection.readParamAsBooleanWithDefault("FiscalOnLineByPrinter", true);
		cfgAdditionalLine = printerSection.readParamAsStringWithDefault("PrintLineDescription", "NONE");
		cfgPrinterResetCustomReport = printerSection.readParamAsBooleanWithDefault("PrintResetCustomReport", false);
		cfgShowPackagesOnDisplay = printerSection.readParamAsBooleanWithDefault("ShowPackagesOnDisplay", true);
		cfgClearPrinterTotalizers = printerSection.readParamAsBooleanWithDefault("EmarClearPrinterTotalizers",
				false);
		cfgPrintLineDiscountMode = printerSection.readParamAsStringWithDefault("PrintLineDiscountMode", "SEPARATE");
		cfgPrintCashierLogins = printerSection.readParamAsBooleanWithDefault("PrintCashierLogins", true);
		cfgPrintNarzut = printerSection.readParamAsBooleanWithDefault("DrukujNarzut", true);
		cfgOrderNumberLimit = printerSection.readParamAsBooleanWithDefault("OrderNumberLimit", false);
		cfgCashierShiftReportType =  printerSection.readParamAsStringWithDefault("CashierShiftReportType", "BASIC");
		
		try {
			// The value is upper-cased first, so "Partial" gives PARTIAL. Any value that does not
			// match a constant falls back to DISABLED.
			cfgPrinterCutter =  PRINTER_CUTTER.valueOf(printerSection.readParamAsStringWithDefault("CutterMode", "Disabled").toUpperCase());
		} catch (Exception e) {
			cfgPrinterCutter = PRINTER_CUTTER.DISABLED;
		}
		
	}

	
	/**
	 * Odczytuje format nazwy kasjera z pliku konfiguracyjnego. Format
	 * ustawiony domyślnie na imię+nazwisko. Wartość w starym formacie jest
	 * konwertowana i zapisywana w konfiguracji w nowym formacie.
	 *  
	 * @return
	 * 		format nazwy kasjera
	 */
	private ECashierNameFormat getCfgCashierNameFormat(ISIngleSectionConfigParams printerSection) {
		// valueOf is case-sensitive, so only exact enum names take the new-format path.
		String fcashname = printerSection.readParamAsStringWithDefault("FullCashierName", ECashierNameFormat.cnFullName.toString());
		
		ECashierNameFormat  res;
		try {
			//Nowy format - w postaci enuma
			res=ECashierNameFormat.valueOf(fcashname);
		} catch (IllegalArgumentException e) {
			// The legacy value "N" in any case maps to cnIdentifier. Any other unknown value,
			// including an empty one, maps to cnFullName.
			res=fcashname.equalsIgnoreCase("N")
					? ECashierNameFormat.cnIdentifier 		//stary format - 1 znak
					:  ECashierNameFormat.cnFullName;  	//jeszcze starszy format - nic
		
			try {
				// The converted value is written back so that later reads take the enum path. If
				// the write fails, it is only printed, and the converted value is still used for
				// this run.
				printerSection.writeParamAsString("FullCashierName", res.toString());
			} catch (EAppConfigException ee) {
				ee.printStackTrace();
			}
		}
		return res;
	}


	/**
	 * Zapisuje komunikat diagnostyczny w dzienniku zdarzeń.
	 * @param class2
	 * @param string
	 * @param i
	 * @param b
	 */
	protected void debugIt(String class2, String string, int i, boolean b) {
		// i is not used. FINE is below INFO, so the console fallback journal never prints these
		// messages.
		String log=class2+" "+string;
		locEventJournal.logEvent(Level.FINE, log,b );
	}
	
	/**
	 * Zapisuje komunikat diagnostyczny w dzienniku zdarzeń.
	 * @param class2
	 * @param string
	 * @param i
	 */
	protected void debugIt(String class2, String string, int i) {
		String log=class2+" "+string;
		locEventJournal.logEvent(Level.FINE, log);
	}
	
	/**
	 * Computes the line value from amount, unit price and discount under one of three rounding
	 * schemes. discount must not be null; type NONE means no discount. A method or discount type
	 * not listed in the switches leaves the result at zero.
	 */
	protected INumber calculateItemValue(INumber amount, INumber priceValue,
			IFPDiscount discount, FPRecItemRoundupMethod roundupMethod) {
		INumber discRate = TNumbersFactory.createNumber(0);
		INumber discValue = TNumbersFactory.createNumber(0);
		INumber result = TNumbersFactory.createNumber(0);

		switch (roundupMethod) {
		case DISCOUNT_IN_PRICE:
			switch (discount.getType()) {
			case NONE:
				result = amount.multiply(priceValue).round(2);
				break;
			// The rate is first turned into a fraction with four decimals (15 -> 0.15). The
			// discounted unit price is rounded to two decimals before it is multiplied by the
			// amount. Example: 3 x 1.17 at 15%: 1.17 x 0.85 = 0.9945 -> 0.99, x 3 = 2.97.
			case RATE:
				// Liczę procent
				discRate = discount.getValue().divideStd(
						TNumbersFactory.createNumber(100), 4); // Przliczam na
																// setne
				result = amount.multiply(priceValue.multiply(
						TNumbersFactory.createNumber(1).subtract(discRate))
						.round(2)).round(2);
				break;
			// A VALUE discount is subtracted from the rounded line value, the same way in all
			// three methods.
			case VALUE:
				result = amount.multiply(priceValue).round(2)
						.subtract(discount.getValue());
				break;
			}
			break;
		case DISCOUNT_IN_VALUE_1:
			discValue = amount.multiply(priceValue).round(2);
			discValue = discValue.round(2);
			switch (discount.getType()) {
			case NONE:
				result = discValue;
				break;
			// Here the line value is rounded first and the rate is applied to it. Example: 3 x
			// 1.17 = 3.51, x 0.85 = 2.9835 -> 2.98, which is one cent more than DISCOUNT_IN_PRICE
			// gives for the same input.
			case RATE:
				// Liczę procent
				discRate = discount.getValue().divideStd(
						TNumbersFactory.createNumber(100), 4); // Przliczam na
																// setne
				result = discValue.multiply(
						TNumbersFactory.createNumber(1).subtract(discRate))
						.round(2);
				break;
			case VALUE:
				result = discValue.subtract(discount.getValue());
				break;
			}
			break;
		case DISCOUNT_IN_VALUE_2:
			discValue = amount.multiply(priceValue).round(2);
			discValue = discValue.round(2);
			switch (discount.getType()) {
			case NONE:
				result = discValue;
				break;
			// The discount amount itself is computed at two decimals and then subtracted. The rate
			// is not cut to four decimals here, unlike the other two methods.
			case RATE:
				result = discValue.subtract(discValue.multiply(
						discount.getValue()).divideStd(
						TNumbersFactory.createNumber(100), 2));
				break;
			case VALUE:
				result = discValue.subtract(discount.getValue());
				break;
			}
			break;
		}
		return result;
	}

	/**
	 * Sprawdza, czy id transakcji odpowiada aktualnie otwartej transakcji.
	 * 
	 * @param transactionId
	 * @throws EFiscalPrinterException 
	 */
	protected void throwBadReceiptId(IFPTransactionId transactionId) throws EFiscalPrinterException {
		if (transactionId == null)
			return;
	
		// This is a reference comparison: only the same id object that opened the receipt passes,
		// not an equal copy. A null id skips the check entirely.
		if (transactionId != openedReceiptId) {
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("AFiscalPrinter.Nieprawidlowa_transakcja"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
		}
	}

	/**
	 * Id aktualnie aktywnej transakcji
	 */
	protected IFPTransactionId openedReceiptId = null;

	/**
	 * Tworzy opis błędu
	 * 
	 * @param errorType
	 *            - typ błędu
	 * @param errorCode
	 *            - kod błędu
	 * @return - opis błędu
	 */
	protected EFiscalPrinterException.IFPErrorDescription getErrorDescription(EFiscalPrinterException.FPErrorType errorType,
			int errorCode) {
		return new TFPErrorDescription(errorType, errorCode, Messages.getInstance().getString("AFiscalPrinter.Abstract_printer_niezidentyfikowany_blad"));
	}

	protected abstract String convertPl(String plString);

	@Override
	public abstract IDateTime getDeviceDateTime() throws EFiscalPrinterException;

	@Override
	public abstract IFPStatus getPrinterStatus(int statusType) throws EFiscalPrinterException;

	/**
	 * Ustawia zegar drukarki
	 * 
	 * @param calendar
	 *            - nowy czas
	 * @throws EFiscalPrinterException
	 */
	protected abstract void setPrinterRTC(GregorianCalendar calendar) throws EFiscalPrinterException;

	
	/**
	 * The column width is MaxNameLength when it is positive, else maxNameWidth, and never more
	 * than maxNameWidth. With the VAT letter on, two characters go to " X". Example: width 40
	 * leaves 38 for the name.
	 */
	protected String formatItemName(String name, IFiscalPrinter.IFPVatRate vatrate, int trim, int maxNameWidth, char fillSign) {
		String vatletter="";
		
		int realNameWidth;
		if (cfgMaxNameLength > 0) {
			realNameWidth = cfgMaxNameLength;
		} else {
			realNameWidth = maxNameWidth;
		}

		realNameWidth = realNameWidth > maxNameWidth ? maxNameWidth : realNameWidth;

		if (cfgVatLetterInName) {
			try {
				vatletter = String.format(" %c",
						vatLetter(vatrate));
			} catch (EFiscalPrinterException e1) {
				// Keeps the same two-character width when the rate has no letter.
				vatletter = String.format(" ?");
			}
		}

		String result;
		// With LongNameOnReceipt both bounds are the same width, so the name is padded with
		// fillSign to the full column. Otherwise trim is the lower bound.
		if (cfgLongName) {
			result = TTools.strMinMax(convertPl(name),
					realNameWidth-vatletter.length(), realNameWidth-vatletter.length(), fillSign);
		} else {
			result = TTools.strMinMax(convertPl(name), trim,
					realNameWidth-vatletter.length(), fillSign);
		}
		
		return result + vatletter;
	}

	/**
	 * Zwraca literę oznaczającą stawkę VAT
	 * 
	 * @param vatrate
	 *            - stawka VAT
	 * @return - litera stawki
	 * @throws EFiscalPrinterException
	 */
	protected abstract char vatLetter(
			IFiscalPrinter.IFPVatRate vatrate) throws EFiscalPrinterException;

	/**
	 * Formatuje nazwę operatora wg ustawień konfiguracyjnych.
	 * 
	 * @param operator
	 * @return
	 * @see ECashierNameFormat
	 */
	protected String formatCashierName(IFiscalPrinter.IFPOperator operator) {
		switch (cfgFullCashierName) {
		case cnIdentifier:
			return operator.getName();
		case cnFullName:
			// An empty first name gives just the family name, with no leading space.
			if(operator.getFirstName().length()!=0)
				return operator.getFirstName() + " " + operator.getFamilyName();
			else return operator.getFamilyName();
		case cnDbId:
			return operator.getDbLocalId();
		case cnDbExternalId:
			return operator.getDbExternalId();
		}

		return "";
	}

	/**
	 * Formatuje nazwę operatora na fakturze VAT - imię i nazwisko.
	 * 
	 * @param operator
	 * @return
	 */
	protected String formatCashierNameVatInvoice(IFiscalPrinter.IFPOperator operator) {
		 if(operator.getFirstName().length()!=0)
				return operator.getFirstName() + " " + operator.getFamilyName();
			else return operator.getFamilyName();
	}
	
	/**
	 * Sprawdza synchronizację czasu między komputerem, a drukarką i
	 * koryguje czas na drukarce. Ustawia zegar na drukarce tylko jeśli totalizery sa zerowe.
	 * 
	 * @param afterDailyReport
	 * 		flaga, czy metoda jest wywoływana po raporcie dobowym. Jeśli tak, to
	 * 		cofanie czasu na drukarce jest zabronione.
	 * @throws EFiscalPrinterException
	 */
	protected void correctPrinterClock(boolean afterDailyReport)
			throws EFiscalPrinterException {

		IFPStatus fps = null;

		// Pobieram najświeższe informacje o czasie z drukarki
		IDateTime deviceTime = getDeviceDateTime();

		GregorianCalendar dc = deviceTime.getCalendar();
	
		// Muszę wyznaczyć różnicę czasu między drukarką, a komputerem.
		GregorianCalendar cc = new GregorianCalendar();

		// Positive means the printer is ahead of the PC. temp records that the printer is behind,
		// and timeDiff is then made absolute.
		long timeDiff = dc.getTimeInMillis() - cc.getTimeInMillis();

		// Drukarka spóźnia się względem komputera
		boolean temp = false;
		if (timeDiff < 0) {
			temp = true;
			timeDiff *= -1;
		}

		
		
		// Koryguję czas tylko wtedy, kiedy różnica czasu jest powyżej 2 minut
		if (timeDiff >= 2 * 60 * 1000) {
			String msg = String
					.format("Wykryto różnicę czasu między PC, a drukarką. Zegar na drukarce zostanie skorygowany. PC: %1$tY-%1$tm-%1$td %1$tH:%1$tM, DF: %2$tY-%2$tm-%2$td %2$tH:%2$tM",
							cc, dc);
			locEventJournal.logEvent(Level.INFO, msg);

			// The clock is left alone if either reported totalizer set has a non-zero gross sum. A
			// set the status does not report is not checked.
			fps = getPrinterStatus(0x14);

			if (fps.isTotalizers()) {
				INumber res = TNumbersFactory.ZERO;
				IFPTotalizer[] totalizers = fps
						.getTotalizers();
				for (IFiscalPrinter.IFPTotalizer totalizer : totalizers) {
					res = res.add(totalizer.getTotalBrutto());
				}
				// Jeśli totalizery nie są zerowe, ignoruję korektę czasu.
				if (!res.isZero()) {
					locEventJournal
							.logEvent(
									Level.WARNING,
									Messages.getInstance().getString("AFiscalPrinter.Niezerowe_totalizery._Nie_mozna_skorygowac_czasu"));
					return;
				}
			}

			if (fps.isTotalizersFV()) {
				INumber res = TNumbersFactory.ZERO;
				IFPTotalizer[] totalizersFV = fps
						.getTotalizersFV();
				for (IFiscalPrinter.IFPTotalizer totalizer : totalizersFV) {
					res = res.add(totalizer.getTotalBrutto());
				}
				// Jeśli totalizery nie są zerowe, ignoruję korektę czasu.
				if (!res.isZero()) {
					locEventJournal
							.logEvent(
									Level.WARNING,
									Messages.getInstance().getString("AFiscalPrinter.Niezerowe_totalizery._Nie_mozna_skorygowac_czasu"));
					return;
				}
			}
			
			// Only a backward move is blocked after the daily report. dc.after(cc) means the
			// printer is ahead and would have to go back.
			if (afterDailyReport&& dc.after(cc)) {
				locEventJournal
				.logEvent(
						Level.WARNING,
						Messages.getInstance().getString("AFiscalPrinter.Zaraz_po_raporcie_dobowym_nie_mozna_korygowac_czasu_na_wczesniejszy."));
				
				return;
			}
		
			// Differences under one hour are set straight to PC time. Larger ones move one hour
			// toward the PC per call. Example: a printer 3 h 10 min behind ends up 2 h 10 min
			// behind, and later calls close the rest an hour at a time.
			if (timeDiff < 1 * 60 * 60 * 1000) {
				setPrinterRTC(cc);
			} else {
				locEventJournal
						.logEvent(
								Level.WARNING,
								Messages.getInstance().getString("AFiscalPrinter.Czas_na_drukarce_rozni_sie_o_wiecej,_niz_godzine_od_czasu_komputera._Koryguje_czas_na_drukarce_tylko_o_godzine."));
				// dc is the printer's own reading, so its minutes are kept rather than copied from
				// the PC.
				dc.add(Calendar.HOUR_OF_DAY, (temp ? 1 : -1));
				setPrinterRTC(dc);
			}
		}
	}

	@Override
	public void setFiscalPrinterErrorMessageListener(IFiscalPrinterErrorMessageListener errorMessageListener) {
		this.errorMessageListener = errorMessageListener;
	}

	/**
	 * Prosty dziennik zdarzeń wypisujący na konsolę komunikaty od poziomu INFO
	 */
	private class TEventJournalSpoof implements IEventJournal{

		/**
		 * INFO, WARNING and SEVERE pass; FINE and below are dropped.
		 */
		private boolean isEnoughImportant(Level level) {
			return level.intValue()>=Level.INFO.intValue();
		}

		@Override
		public void addExceptionListener(IExceptionListener listener) {
		}

		@Override
		public void logBytes(Level level, String message, byte[] bytes) {
			if(isEnoughImportant(level))
				System.out.println(Messages.getInstance().getString("AFiscalPrinter.Drukarka_fisk") + message);
		}

		@Override
		public void logBytes(Level level, String message, byte[] bytes, boolean b) {
		}

		@Override
		public void logEvent(Level level, String message) {
			if(isEnoughImportant(level))
				System.out.println(Messages.getInstance().getString("AFiscalPrinter.Drukarka_fisk") + message);
		}

		@Override
		public void logEvent(Level level, String message, Throwable thrw) {
			if(isEnoughImportant(level)) {
				System.out.println(Messages.getInstance().getString("AFiscalPrinter.Drukarka_fisk") + message);
				thrw.printStackTrace();
			}
		}

		@Override
		public void logEvent(Level level, String message, Throwable thrw, boolean b) {
		}

		@Override
		public void logEvent(Level level, String message, boolean b) {
		}

		@Override
		public void removeExceptionListener(IExceptionListener listener) {
		}

		@Override
		public void setAdditionalConsoleOutput(boolean w) {
		}
		
	}
	/**
	 * Domyślny listener - nie wyświetla komunikatów, na pytania odpowiada twierdząco
	 *
	 */
	private class TFiscalPrinterErrorMessageListener implements IFiscalPrinterErrorMessageListener
	{

		@Override
		public void showErrorMessage(String prompt) {
		
		}

		@Override
		public boolean showQuestionMessage(String question) {
			// Without a listener set, every question the printer asks is answered yes and every
			// error stays silent.
			return true;
		}

		@Override
		public void showErrorMessage(String prompt, boolean err) 
		{
			
		}
	}
	protected IFiscalPrinterErrorMessageListener errorMessageListener = new TFiscalPrinterErrorMessageListener();

	/**
	 * Lista opakowań w transakcji
	 */
	protected  class TPackagesList {
		/**
		 * Jesli sa opakowania o identycznych nazwach i cenach jednostkowych, to sa
		 * sumowane do jednego zapisu.
		 */
		private boolean sumPackagesWithIdenticalPrices = true;

		/**
		 * Lista opakowań. Opakowania o tej samej nazwie, ale różnych cenach
		 * jednostkowych są traktowane jak dwa różne.
		 */
		private ArrayList<TPackage> plist;

		TPackagesList() {
			plist = new ArrayList<TPackagesList.TPackage>();
		}

		void setSumPackagesWithIdenticalPrices(boolean value) {
			sumPackagesWithIdenticalPrices = value;
		}

		/**
		 * Dodaje opakowanie do listy. Jeśli włączone jest sumowanie, to
		 * opakowanie o tej samej nazwie i cenie zostanie dopisane do istniejącego wpisu.
		 * 
		 * @param tpack
		 */
		private void add(TPackage tpack) {
			// Matching is by name and unit price. When entries are merged, the existing entry
			// keeps its package number and the new one's number is dropped.
			if (sumPackagesWithIdenticalPrices) {
				for (TPackage erpack : plist) {
					if (erpack.compareTo(tpack)) {
						erpack.add(tpack);
						return;
					}
				}
			}
			
			// A duplicate is stored, so the list never shares a TPackage with its caller.
			plist.add(tpack.duplicate());
		}

		public void add(String name, INumber amount, INumber price) {
			add(new TPackage(name, amount, price));
		}
		
		public void add(String packageNumber, int packageNo, INumber amount, INumber price) {
			add(new TPackage(packageNumber, packageNo, amount, price));
		}
		/**
		 * Subtracts packages from the list.
		 * 
		 * @param tpack
		 * 			- package to delete
		 * @return
		 * 			- package number, 0 if not found
		 */
		private int sub(TPackage tpack) {
			// Removing inside the for-each loop works only because the method returns right after.
			// Continuing the loop would throw ConcurrentModificationException.
			for (TPackage erpack : plist) {
				if (erpack.compareTo(tpack)) {
					erpack.sub(tpack);
					// An entry that drops to zero or below is removed. Any excess subtracted
					// beyond the stored amount is lost.
					if (erpack.getAmount().signum()<=0) {
						plist.remove(erpack);
					}
					return erpack.getPackageNo(); 
				}
			}
			// 0 is also the number carried by packages added without a number, so 0 does not prove
			// the package was missing.
			return 0; //invalid package No
		}

		public int sub(String sname, INumber samount, INumber sprice) {
			return sub(new TPackage(sname, samount, sprice));
		}

		/**
		 * Liczba pozycji na liście
		 * @return
		 * 			- liczba pakietów
		 */
		public int count() {
			return plist.size();
		}
		
		public boolean isEmpty()
		{
			return plist.isEmpty();
		}
		
		public void clear()
		{
			plist.clear();
		}

		/**
		 * Sumuje wartości wszystkich pakietów
		 *  
		 * @return
		 * 			- suma wartości pakietów
		 */
		public INumber sum() {
			INumber res = TNumbersFactory.createNumber(0);
			for (TPackage p : plist) {
				res = res.add(p.getValue()) ;
			}
			return res;
		}

		/**
		 * Pobiera pakiet wg jego pozycji w liście.
		 * @param pos
		 * 			- pozycja w liście zaczynając od 0
		 * @return
		 * 			- duplikat objektu pakietu
		 */
		public TPackage get(int pos) {
			// The caller gets a duplicate; changing it does not change the list.
			return plist.get(pos).duplicate();
		}


		class TPackage {
			/**
			 * Nazwa pakietu 
			 */
			private final String name;
			
			/**
			 * Numer opakowania
			 */
			private final int packageNo;

			/**
			 * Cena jednostkowa
			 */
			private final INumber price;
			
			/**
			 * Ilość
			 */
			private INumber amount = TNumbersFactory.ZERO;

			/**
			 * inicjuje obiekt informacją z parametru
			 * @param name
			 * @param packageNo
			 * @param amount
			 * @param price
			 */
			public TPackage(String name, int packageNo, INumber amount, INumber price) {
				this.name = name;
				this.packageNo=packageNo;
				this.amount = TNumbersFactory.createNumber(amount);
				this.price = TNumbersFactory.createNumber(price);
			}
			
			public TPackage(String name, INumber amount, INumber price) {
				this.name = name;
				this.packageNo=0; //invalid package number
				this.amount = TNumbersFactory.createNumber(amount);
				this.price = TNumbersFactory.createNumber(price);
			}
			
			/**
			 * Zwiększa liczbę opakowań odpowiednio do parametru.
			 * @param p
			 */
			public void add(TPackage p) {
				this.amount=this.amount.add(p.amount);
			}
			
			/**
			 * Zmniejsza liczbę opakowań odpowiednio do parametru.
			 * @param p
			 */
			public void sub(TPackage p) {
				this.amount=this.amount.subtract(p.amount);
			}
			
			/**
			 * Pobiera nazwę pakietu
			 * @return
			 */
			public String getName() {
				return new String(name);
			}
			
			/**
			 * Pobiera numer pakietu
			 * @return
			 */
			public int getPackageNo() {
				return this.packageNo;
			}

			/**
			 * Wartość - ilość razy cena
			 * @return
			 */
			public INumber getValue() {
				// Amount times price, with no rounding applied here.
				return TNumbersFactory.createNumber(amount.multiply(price));
			}

			/**
			 * Pobiera ilośc
			 * @return
			 * 			- ilość
			 */
			public INumber getAmount() {
				return TNumbersFactory.createNumber(amount);
			}

			/**
			 * Pobiera cenę
			 * @return
			 * 			- cena jednostkowa
			 */
			public INumber getPrice() {
				return TNumbersFactory.createNumber(price);
			}
			
			/**
			 * Sprawdza, czy opakowanie jest o tej samej nazwie i cenie.
			 * @param p - drugie porównywane opakowanie
			 * @return
			 * 			- true, jeśli porównywane opakowanie ma tę samą nazwę i cenę
			 */
			public boolean compareTo(TPackage p) {
				// This is an equality test, not an ordering. The name comparison is
				// case-sensitive.
				return name.compareTo(p.name)==0 
							&& price.compareTo(p.price) == 0;
			}
		
			public TPackage duplicate() {
				return new TPackage(name, packageNo,  amount, price);
			}
		}
	}

	protected class TFPStatus implements IFPStatus {
		/**
		 * Liczba paragonów
		 */
		int receiptCount;

		/**
		 * Czy zawiera liczbę paragonów
		 */
		boolean isReceiptCount = false;

		/**
		 * Liczba faktur
		 */
		int invoiceCount;

		/**
		 * Czy zawiera liczbę faktur
		 */
		boolean isInvoiceCount = false;

		/**
		 * Liczba raportów
		 */
		int reportCount;

		/**
		 * Czy zawiera liczbę raportów
		 */
		boolean isReportCount = false;

		/**
		 * Liczba wydruków
		 */
		int printsCount;

		/**
		 * Czy zawiera liczbę wydruków
		 */
		boolean isPrintsCount = false;

		/**
		 * Czy zawiera stan gotówki
		 */
		boolean isCash = false;

		/**
		 * Czy zawiera informacje o totalizerach
		 */
		boolean isTotalizers = false;

		/**
		 * Czy zawiera informacje o totalizerach FV
		 */
		boolean isTotalizersFV = false;

		/**
		 * Czy zawiera liczbę kasowań pamięci
		 */
		boolean isRAMClearCount = false;

		/**
		 * Czy zawiera unikalny numer
		 */
		boolean isUniqueNumber = false;

		/**
		 * Czy zawiera informacje o wersji
		 */
		boolean isVersionInfo = false;

		/**
		 * Czy zawiera informacje o trybie pracy
		 */
		boolean isWorkMode = false;

		/**
		 * Stan gotówki
		 */
		INumber cash = TNumbersFactory.createNumber(0);

		/**
		 * Liczba kasowań pamięci
		 */
		int ramClearCount;

		/**
		 * Unikalny numer
		 */
		String uniqueNumber = "";

		/**
		 * Wersja oprogramowania drukarki
		 */
		String firmwareVersion = "";

		/**
		 * Tryb pracy drukarki
		 */
		FPWorkMode workMode = FPWorkMode.FISCAL;

		/**
		 * Model drukarki
		 */
		String deviceType = "";

		/**
		 * Lista totalizerów
		 */
		IFPTotalizer[] totalizers = null;

		/**
		 * Lista totaliserów FV
		 */
		IFPTotalizer[] totalizersFV = null;

		private class TFPVatRate implements IFPVatRate {

			private final INumber value;
			private final boolean taxFree;
			private final char letter;
			
			TFPVatRate(INumber value, boolean taxFree, char letter) {
				this.value = TNumbersFactory.createNumber(value);
				this.taxFree = taxFree;
				this.letter=letter;
			}

			@Override
			public INumber getValue() {
				return TNumbersFactory.createNumber(value);
			}

			@Override
			public boolean isTaxFree() {
				return taxFree;
			}

			public IFPVatRate duplicate() {
				return new TFPVatRate(value, taxFree, letter);
			}

			@Override
			public String toString() {
				return String.format("%s/%s", value,
						taxFree);
			}

			@Override
			public char getLetter() {
				return letter;
			}

		}

		private class TFPTotalizer implements IFPTotalizer {

			private final IFPVatRate vat;
			private final INumber netto;
			private final INumber brutto;

			TFPTotalizer(IFPVatRate vat, INumber netto, INumber brutto) {
				this.vat = vat;
				this.netto = TNumbersFactory.createNumber(netto);
				this.brutto = TNumbersFactory.createNumber(brutto);
			}

			@Override
			public IFPVatRate getVatRate() {
				return vat;
			}

			@Override
			public INumber getTotalBrutto() {
				return brutto;
			}

			@Override
			public INumber getTotalVat() {
				// VAT is derived as gross minus net, e.g. 123.00 - 100.00 = 23.00.
				return this.brutto.subtract(this.netto);
			}
			
			@Override
			public String toString() {
				return String.format("(%s) Net: %s Brt: %s", vat, netto, brutto);
			}
		}

		/**
		 * Both arrays start with null entries. Every slot must be filled through setTotalizer
		 * before the matching is-flag is set, because correctPrinterClock calls getTotalBrutto on
		 * all of them.
		 */
		TFPStatus(int numberOfTotalizers, String deviceType) {
			totalizers = new IFPTotalizer[numberOfTotalizers];
			totalizersFV = new IFPTotalizer[numberOfTotalizers];
			this.deviceType=deviceType;
		}

		void setTotalizer(int i, INumber vatValue, boolean taxFree, char vatLetter,
				INumber netto, INumber brutto) {
			totalizers[i] = new TFPTotalizer(new TFPVatRate(vatValue, taxFree, vatLetter), netto, brutto);
		}

		void setTotalizerFV(int i, INumber vatValue, boolean taxFree, char vatLetter,
				INumber netto, INumber brutto) {
			totalizersFV[i] = new TFPTotalizer(new TFPVatRate(vatValue, taxFree, vatLetter), netto, brutto);
		}

		@Override
		public boolean isReceiptCount() {
			return isReceiptCount;
		}

		@Override
		public int getReceiptCount() {
			return receiptCount;
		}

		@Override
		public boolean isInvoiceCount() {
			return isInvoiceCount;
		}

		@Override
		public int getInvoiceCount() {
			return invoiceCount;
		}

		@Override
		public boolean isReportCount() {
			return isReportCount;
		}

		@Override
		public int getReportCount() {
			return reportCount;
		}

		@Override
		public boolean isTotalizers() {
			return isTotalizers;
		}

		@Override
		public IFPTotalizer[] getTotalizers() {
			// Returns the internal array itself; changes by the caller affect this status.
			return totalizers;
		}

		@Override
		public boolean isTotalizersFV() {
			return isTotalizersFV;
		}

		@Override
		public IFPTotalizer[] getTotalizersFV() {
			return totalizersFV;
		}

		@Override
		public boolean isCash() {
			return isCash;
		}

		@Override
		public INumber getCash() {
			return TNumbersFactory.createNumber(cash);
		}

		@Override
		public boolean isWorkMode() {
			return isWorkMode;
		}

		@Override
		public FPWorkMode getWorkMode() {
			return workMode;
		}

		@Override
		public boolean isRAMClearCount() {
			return isRAMClearCount;
		}

		@Override
		public int getRAMClearCount() {
			return ramClearCount;
		}

		@Override
		public boolean isUniqueNumber() {
			return isUniqueNumber;
		}

		@Override
		public String getUniqueNumber() {
			return uniqueNumber;
		}

		@Override
		public boolean isVersionInfo() {
			return isVersionInfo;
		}

		@Override
		public String getDeviceType() {
			return deviceType;
		}

		@Override
		public String getFirmwareVersion() {
			return firmwareVersion;
		}

		@Override
		public int getPrintsCount() {
			return printsCount;
		}

		@Override
		public boolean isPrintstCount() {
			return isPrintsCount;
		}
	}
	
	/**
	 * Konwertuje linię instrukcji prepaid do postaci akceptowalnej przez drukarkę.
	 * Usuwa znaczniki $w, $i, $h, $b, zamienia sekwencje $x, centruje linie
	 * oznaczone $c, $e lub $k, a linię $l zastępuje linią z kresek.
	 * Pusta linia jest uzupełniana spacjami.
	 * 
	 * @param prLine
	 * 		- linia wejściowa
	 * @param maxLineLen
	 * 		- szerokość linii
	 * @return
	 * 		- linia przekonwertowana
	 */
	protected String convertPrepaidInstrLine(String prLine, int maxLineLen) {
		
		// Step order matters. Markers are stripped and $x sequences decoded first, then $e and $k
		// become $c for centering. $l replaces the whole line last, and an empty result becomes a
		// full-width line of spaces.
		String prLineAfterDollar=parseDollarX(new String(prLine).replace("$w", "").replace("$i", "").replace("$h", "").replace("$b", ""));

		
		String res = prLineAfterDollar
				.replace("$e", "$c")
				.replace("$k", "$c");

		//Line centered - budujemy wycentrowany string
		if (res.contains("$c")) {
			String tmp=res.replace("$c", "");
			StringBuilder sb=new StringBuilder(tmp);
			// Each pass puts one space on the left, then one on the right if still short, so odd
			// padding goes to the left. Example: "AB" at width 5 becomes "  AB ". Text longer than
			// the width is left as it is.
			while (sb.length()<maxLineLen) {
				sb.insert(0, ' ');
				if (sb.length()<maxLineLen) {
					sb.append(' ');
				}
			}
			res=sb.toString();
		}
		
		//separator line - line of dashes
		if (res.contains("$l")) {
			res = TTools.strMinMax("", maxLineLen, maxLineLen , '-');
		}

		if (res.length() == 0) {
			res = TTools.strMinMax("", maxLineLen, maxLineLen , ' ');
		}
		return res;
	}

	/**
	 * Convert '$x' followed by two hex digits to the normal char
	 */
	protected String parseDollarX(String pPrLine) {
		String prLine=new String(pPrLine);
		int searchFrom=0;
		while (true) {
			int idx=prLine.indexOf("$x", searchFrom);
			
			if (idx==-1 || idx+4>prLine.length()) { //leave cycle when there is no more complete $x occurences
				break;
			}
			// Each "$x" is followed by two hex digits. A pair that does not parse stays in the
			// text, and the search moves past it.
			String hexNum=prLine.substring(idx+2, idx+4);

			try {
				byte b=(byte)(Integer.valueOf(hexNum,16)&0x0ff);
				// Every occurrence of this exact sequence is replaced at once. The byte becomes the
				// char of the same value, so the printer gets that byte back, also from 0x80 up.
				prLine=prLine.replace("$x"+hexNum, TTools.strLSBBytes(new byte[]{b}) );
			} catch (NumberFormatException e) {
				//ignoring bad number, searching further
				searchFrom=idx+2;
			}
		}
		return prLine;
	}

	/**
	 * Składa linię: tekst wyrównany do lewej, sufiks do prawej krawędzi.
	 * @param value
	 * 			- tekst
	 * @param suffix
	 * 			- sufiks
	 * @param lineWidth
	 * 			- szerokość linii
	 * @return
	 */
	public String prepareLine(String value,  String suffix, int lineWidth) {
		// The suffix is cut to the line width, and the text is padded or cut to the rest of the
		// width. Example: width 40 with a 5-char suffix leaves 35 chars for the text. convertPl
		// runs after assembly, so the widths count the original characters.
		String suffix2 = TTools.strMax(suffix,lineWidth);
		
		value = TTools.strMinMax(value, lineWidth-suffix2.length(), lineWidth-suffix2.length() , ' ');

		value+=suffix2;
		
		return convertPl(value);
	}


	@Override
	public IFPTransactionId vatInvoiceBegin(
			IFPOperator operator, String invoiceNo,
			String customerName, IShopInfo shopInfo,
			String customerAddress, String customerCity,
			IDateTime saleDate, String customerNip,
			String paymentForm, String paymentDate, String issuedBy,
			String receivedBy, String additionalInfo) throws EFiscalPrinterException {
		// These defaults throw to report the operation as unsupported. A printer that does print
		// invoices has to override them together with isVatInvoiceSupported, which returns false
		// here.
		throw new EFiscalPrinterException(Messages.getInstance().getString("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT"));
	}

	@Override
	public void vatInvoicePrintItem(IFPTransactionId transactionId, String itemName,
			String itemCode, IFPVatRate vatRate, INumber amount,
			INumber price, IFPDiscount discount, String[] additionalLines, String description) throws EFiscalPrinterException  {
		throw new EFiscalPrinterException(Messages.getInstance().getString("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT"));
	}

	@Override
	public void vatInvoiceEnd(IFiscalPrinter.IFPTransactionId transactionId,	INumber recRounding, IFiscalPrinter.IFPDiscount discount,
			IFiscalPrinter.IFPPayment[] payments, IFiscalPrinter.IFPTransactionExtInfo[] extInfo) throws EFiscalPrinterException  {
		throw new EFiscalPrinterException(Messages.getInstance().getString("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT"));
	}

	@Override
	public void vatInvoice(IInvoiceData invoiceData,
			IFiscalPrinter.IFPPayment[] payments, boolean isEet) throws EFiscalPrinterException{

		throw new EFiscalPrinterException(Messages.getInstance().getString("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT"));
	}

	@Override
	public void infoPrintItems(IShopInfo shopInfo, IItemInfoPrinter.IItemPrintInfo[] itemsInfo)
			throws EFiscalPrinterException {
		throw new EFiscalPrinterException(Messages.getInstance().getString("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_dodatkowych_informacji_o_towarach"));
	}

	@Override
	public boolean isCouponPrinterAvailable() {
		return false;
	}

	@Override
	public void printCoupon(ICouponsPmtCoupon coupon,
			String couponLocationPath) throws ECouponsException {
		throw new ECouponsException(Messages.getInstance().getString("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_bonow"), false);
	}

	@Override
	public boolean isSpoofFiscalPrinter() {
		return false;
	}

	@Override
	public boolean isVatInvoiceSupported() {
		return false;
	}


	@Override
	public boolean isZeroTotalizersAllowed() {
		return false;
	}


	@Override
	public void printPeriodicReportByNumbers(int begin, int end,
			FPPeriodicReportType reportType) throws EFiscalPrinterException {
		throw new EFiscalPrinterException(Messages.getInstance().getString("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_raportu_fiskalnego_wedlug_numerow"));
		
	}


	@Override
	public void printKitchenDoc(IDocDisplay docDisplay)
			throws EKitchenDocException {
		throw new EKitchenDocException("Ta drukarka nie obsługuje wydruku zamówień kuchennych");
		
	}


	@Override
	public void printTransportOrder(IPropertyCustomerDef customer,
			String fromLocation) throws ETransportOrderException {
		throw new ETransportOrderException("Ta drukarka nie obsługuje wydruku zleceń transportu");
		
	}




	@Override
	public void printOrderNumber(int orderNo, String line1, String line2)
			throws EOrderNumberException {
		throw new EOrderNumberException("Ta drukarka nie obsługuje wydruku numeru zamówienia");
	}
	
	
	@Override
	public void printConfirmation(IConfirmationAddNewCardPrintData data) throws EConfirmationException {
		throw new EConfirmationException("Ta drukarka nie obsługuje wydruku potwierdzenia (rejestracja karty PC-Loyalty)");
	}

	@Override
	public void cashIn(IFPOperator operator, String aTitle,
			String name, String taxId, IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
		// Only the default payment's value is passed on. Any other payments in the array are
		// dropped.
		cashIn(operator, aTitle, getDefaultPayment(payments).getValue(), name, taxId);
	}

	@Override
	public void cashOut(IFPOperator operator, String aTitle,
			String name, String taxId,
			IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
		cashOut(operator, aTitle, getDefaultPayment(payments).getValue(), name, taxId);
	}
	
	@Override
	public void cashIn(
			IFiscalPrinter.IFPOperator operator, 
			String aTitle, 
			INumber value, 
			String name, 
			String taxId) throws EFiscalPrinterException {

		// Both cashIn overloads call each other by default, and so do the two cashOut overloads
		// below. A subclass must override at least one overload of each pair. Otherwise a call
		// recurses until StackOverflowError. This default wraps the value in one PLN payment,
		// marked as default, with rate ONE.
		cashIn(operator, aTitle, name, taxId, 
				new IFPCurrencyPayment[] { 
					TFiscalPrinterFactory.createFPCurrencyPayment("", "zł", "PLN", true, value, TNumbersFactory.ONE, value)
				});
	}

	@Override
	public void cashOut(
			IFiscalPrinter.IFPOperator operator, 
			String aTitle, 
			INumber value, 
			String name, 
			String taxId) throws EFiscalPrinterException {
		cashOut(operator, aTitle, name, taxId, 
				new IFPCurrencyPayment[] { 
					TFiscalPrinterFactory.createFPCurrencyPayment("", "zł", "PLN", true, value, TNumbersFactory.ONE, value)
				});
	}


	/**
	 * Zwraca domyślną płatność z listy, a jeśli żadna nie jest domyślna - pierwszą
	 * @param payments
	 * 			lista dostępnych płatności
	 * @return
	 * 			płatność domyślna
	 */
	protected IFPCurrencyPayment getDefaultPayment(IFPCurrencyPayment[] payments) throws EFiscalPrinterException {
		// An empty array is rejected. The first payment marked default wins; if none is marked,
		// the first element is used.
		if (payments.length==0)
			throw new EFiscalPrinterException(Messages.getInstance().getString("AFiscalPrinter.Musi_byc_co_najmniej_jedna_platnosc"));
		IFPCurrencyPayment result=null;
		for (IFPCurrencyPayment fpp: payments) {
			if (fpp.isDefault()) {
				result=fpp; break;
			}
		}
		if (result==null) {
			result=payments[0];	//zwracamy element płatności z zerowym indeksem
		}
		return result;
	}

	/**
	 * The barcode for regular fiscal receipt
	 * @param receiptNo - system receipt number
	 * @param cashierNo - cash register number
	 * @param trunkNo
	 * @param cashPointId
	 * @return
	 */
	protected String createBarCode(String receiptNo, String cashierNo, String trunkNo, String cashPointId) {		
		// Format: 0001 + cash register (2 digits) + 01 + receipt number (7 digits)
		
		int cashierNoInt=0,receiptNoInt=0;
		try {
			// A number that does not parse is logged and encoded as 0.
			cashierNoInt=Integer.valueOf(cashierNo);
		} catch (NumberFormatException e) {
			locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("AFiscalPrinter.Blad_konwersji_numeru_kasy_na_int"), e);
		}

		try {
			receiptNoInt=Integer.valueOf(receiptNo);
		} catch (Exception e) {
			locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("AFiscalPrinter.Blad_konwersji_numeru_systemowego_na_int"), e);
		}
		
		
		
		// Widths are minimums. Example: cashier "5" and receipt "1234" give "000105010001234" (15
		// digits). A cashier number of 100 or more makes the code longer.
		return String.format(
				"%04d%02d%02d%07d",
				1,
				cashierNoInt, 			//Cash register
				1,
				receiptNoInt			//System (fiscal) receipt number
		);
	}
	
	/**
	 * The EAN-13 barcode for regular fiscal invoice
	 * @param receiptNo - system receipt number
	 * @param cashierNo - cash register number
	 * @return
	 */
	protected String createBarCode(String receiptNo, String cashierNo) {		
		// Format: cash register (5 digits) + receipt number (7 digits) + EAN-13 check digit
		
		int cashierNoInt=0,receiptNoInt=0;
		try {
			cashierNoInt=Integer.valueOf(cashierNo);
		} catch (NumberFormatException e) {
			locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("AFiscalPrinter.Blad_konwersji_numeru_kasy_na_int"), e);
		}

		try {
			receiptNoInt=Integer.valueOf(receiptNo);
		} catch (Exception e) {
			locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("AFiscalPrinter.Blad_konwersji_numeru_systemowego_na_int"), e);
		}
		
			
		// Gives 12 digits: cashier padded to 5 and receipt padded to 7, e.g. "12" and "345" give
		// "000120000345". The check digit is added after these.
		String attr =String.format(
				"%05d%07d",
				cashierNoInt, 			//Cash register
				receiptNoInt	//System (fiscal) receipt number
		);
		
		return TTools.calculateEAN13Sum(attr);
	}

	/**
	 * Returns the customer NIP number from the transaction extended info
	 * (the last one found), or null if there is none.
	 * 
	 * @param extInfo
	 * @param maxLen
	 * @param withValue - prefix the number with "NIP "
	 * @return
	 */
	protected String getCustomerNIP(IFiscalPrinter.IFPTransactionExtInfo[] extInfo, int maxLen, boolean withValue) {
		String val=null;
		// extInfo must not be null. The last NIP_NUMBER entry wins. With the prefix on, its 4
		// characters are taken from maxLen.
		for (IFiscalPrinter.IFPTransactionExtInfo prop:extInfo) {
			switch (prop.getType()) {
			case NIP_NUMBER:
				val = withValue
					? "NIP "+ TTools.strMax(prop.getInfo(), maxLen - 4)
					: TTools.strMax(prop.getInfo(), maxLen);
				break;
			}
		}
		return val;
	}

	
	

	/**
	 * Programowanie stawek VAT - domyślnie nieobsługiwane
	 * 
	 * @param vatrates
	 *            - lista stawek
	 * @throws EFiscalPrinterException
	 */
	@Override
	public void sendVatRates(IFiscalPrinter.IFPVatRate[] vatrates)
			throws EFiscalPrinterException {
		throw new EFiscalPrinterException(
				"Na tej drukarce nie jest zaimplementowane programowanie stawek VAT.");
	}


	@Override
	public void printCashierReport(IFPCashierShiftReportDef reportDef) throws EFiscalPrinterException {
		throw new EFiscalPrinterException("Na tej drukarce nie jest oprogramowana funkcja printCashierReport()");
	}
}
