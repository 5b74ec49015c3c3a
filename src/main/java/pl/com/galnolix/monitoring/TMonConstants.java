/*
 * Builds static registries of monitoring type definitions for application types, module types and
 * operation types, each kept in a static ArrayList that all instances share. Application types are
 * filled by a static initializer when their nested class is first used. Module and operation lists
 * are filled on the first construction of their holder classes, which create each definition
 * through TFactoryMonitoring and fetch its localized description from Messages. After that, the
 * add methods append caller-supplied definitions that pass a type check, and the get methods
 * return array copies of the current list. TMonCategories supplies category labels, as fixed
 * Polish strings and as localized ones read per instance.
 */
package pl.com.galnolix.monitoring;

import java.util.ArrayList;

public class TMonConstants {

	/**
	 * Numbers 1 to 5 for five kinds of definition: application, module, operation, table name and
	 * value change. The last four match the four IMon...Types interfaces declared below.
	 */
	public static final int ApplicationType = 1;
	public static final int ModuleType = 2;
	public static final int OperationType = 3;
	public static final int TableNameType = 4;
	public static final int ValChangeType = 5;

	/**
	 * Shared undefined-module entry with id 1000 and code "---", built when TMonConstants is
	 * initialized. TMonModuleTypes.initialize puts this same object first in the module list,
	 * below the module id range that starts at 0x3E81 (16001).
	 */
	public static final IMonTypeDef moduleUndefined = new TMonModuleType(
			1000,
			"---",
			"Moduł niezdefiniowany", 
			Messages.getInstance().getString("TMonConstants.Modul_niezdefiniowany"));

	/**
	 * The static constants are fixed Polish names. The LNG_ instance fields are looked up through
	 * Messages each time an instance is created, so a caller needs an instance to get the
	 * localized text.
	 */
	public static class TMonCategories {
		public static final String PRODUCT = "Towar";
		public static final String LISTS = "Wykazy";
		public static final String GUI = "GUI";
		public static final String CARD_PANELS = "Panele";
		public static final String DISPENSER = "Dystrubytory";
		public static final String SCALE = "Waga elektroniczna";
		public static final String PAYMENT = "Serwisy płatności";
		public static final String PROGRAM = "PROGRAM";
		
		/**
		 * Each instance runs eight Messages lookups when constructed, one per LNG_ field, each
		 * paired by suffix with a static constant above.
		 */
		public final String LNG_PRODUCT = Messages.getInstance().getString("TMonConstants.Towar");
		public final String LNG_LISTS = Messages.getInstance().getString("TMonConstants.Wykazy");
		public final String LNG_GUI = Messages.getInstance().getString("TMonConstants.GUI");
		public final String LNG_CARD_PANELS = Messages.getInstance().getString("TMonConstants.Panele");
		public final String LNG_DISPENSER = Messages.getInstance().getString("TMonConstants.Dystrybutory");
		public final String LNG_SCALE = Messages.getInstance().getString("TMonConstants.Waga_elektroniczna");
		public final String LNG_PAYMENT = Messages.getInstance().getString("TMonConstants.Serwisy_platnosci");
		public final String LNG_PROGRAM = Messages.getInstance().getString("TMonConstants.Program");
	} 

	/**
	 * Each of the four interfaces pairs an add method taking an array of definitions with a get
	 * method returning an array. The shown implementations filter added entries by
	 * IMonTypeDef.EType and return copies of a static list.
	 */
	public static interface IMonTableNameTypes {
		void addTableNameTypes(IMonTypeDef[] tableNameTypes);
		IMonTypeDef[] getTableNameTypes();
	}

	public static interface IMonValChangeTypes {
		void addValChangeTypes(IMonTypeDef[] valChangeTypes);
		IMonTypeDef[] getValChangeTypes();
	}

	public static interface IMonModuleTypes {
		void addModuleTypes(IMonTypeDef[] moduleTypes);
		IMonTypeDef[] getModuleTypes();
	}

	public static interface IMonOperationTypes {
		void addOperationTypes(IMonTypeDef[] operTypes);
		IMonTypeDef[] getOperationTypes();
	}

	/**
	 * Because ProgramStart and operTypes are static, every instance shares them, so an operation
	 * added through one instance is visible through all others.
	 */
	public static class TMonOperationTypes implements IMonOperationTypes {
		/**
		 * Stays null until the first constructor call runs initialize(). The constructor uses that
		 * null as its only sign that the list still needs its first entry.
		 */
		public static IMonTypeDef ProgramStart;

		/**
		 * Starts empty and holds ProgramStart at index 0 after the first construction, since
		 * addOperationTypes is an instance method and can only run after that. Accepted entries
		 * then follow in call order.
		 */
		static ArrayList<IMonTypeDef> operTypes = new ArrayList<IMonTypeDef>();

		/**
		 * Static, and called from the constructor only while ProgramStart is still null. Each call
		 * reassigns ProgramStart and appends it again to the shared list.
		 */
		static void initialize() {
			// A categories object is built here only because LNG_PROGRAM is an instance field, and
			// building it performs all eight Messages lookups.
			TMonCategories categories = new TMonCategories();
			// Creates operation id 2000 with code "PROGRAM", a Polish description, a localized
			// description, the localized program category and application type ANY (id 0). Reading
			// TMonAppTypes.ANY here also initializes TMonAppTypes and fills its list.
			ProgramStart = TFactoryMonitoring.createOperation(2000, "Uruchomienie programu", "PROGRAM", Messages.getInstance().getString("TMonConstants.Uruchomienie_programu"),
					categories.LNG_PROGRAM, TMonAppTypes.ANY);
			
			operTypes.add(ProgramStart);
		}
		
		public TMonOperationTypes() {
			if (ProgramStart == null)
				initialize();
		}

		/**
		 * Returns a new array sized to the list, so callers can modify the array without changing
		 * the registry. The definition objects inside it are the same ones the list holds.
		 */
		public IMonTypeDef[] getOperationTypes() {
			return operTypes.toArray(new IMonTypeDef[operTypes.size()]);
		}

		/**
		 * Appends each element whose getType() is OperationType and silently drops the rest. There
		 * is no duplicate check, so passing a definition twice lists it twice. A null array or a
		 * null element throws NullPointerException.
		 */
		public void addOperationTypes(IMonTypeDef[] operationTypes) {
			for (IMonTypeDef oper : operationTypes) {
				if (oper.getType() == IMonTypeDef.EType.OperationType)
					operTypes.add(oper);
			}
		}
	}

	/**
	 * Application types with ids 0 to 7, created and listed in a static initializer when the class
	 * is first used, not on construction.
	 */
	public static class TMonAppTypes {
		public static final TMonAppType ANY = new TMonAppType(0, "ANY", "");
		public static final TMonAppType PcPos;
		public static final TMonAppType PcPos7_Param_Config;
		public static final TMonAppType PosAdmin;
		public static final TMonAppType MiniMarket;
		public static final TMonAppType PcPos7Petrol;
		public static final TMonAppType PcPos7Gastronom;
		public static final TMonAppType PcPos7GastronomNet;

		/**
		 * Java runs static initializers in text order, so ANY and this list are already set when
		 * the block below runs. The block must stay after both declarations.
		 */
		static ArrayList<TMonAppType> appTypes = new ArrayList<TMonAppType>();
		static {
			// ANY goes in first, so getAppTypes returns it at index 0, with the others following
			// in id order 1 to 7.
			appTypes.add(ANY);
			
			// The remaining final fields are assigned here rather than at declaration. Each is
			// followed at once by its add, so list order matches id order.
			PcPos = new TMonAppType(1, "PcPos", "");
			appTypes.add(PcPos);
			PcPos7_Param_Config = new TMonAppType(2, "PcPos7_Param_Config", "");
			appTypes.add(PcPos7_Param_Config);
			PosAdmin = new TMonAppType(3, "PosAdmin", "");
			appTypes.add(PosAdmin);
			MiniMarket = new TMonAppType(4, "MiniMarket", "");
			appTypes.add(MiniMarket);
			PcPos7Petrol = new TMonAppType(5, "PcPos7Petrol", "");
			appTypes.add(PcPos7Petrol);
			PcPos7Gastronom = new TMonAppType(6, "PcPos7Gastronom", "");
			appTypes.add(PcPos7Gastronom);
			PcPos7GastronomNet = new TMonAppType(7, "PcPos7GastronomNet", "");
			appTypes.add(PcPos7GastronomNet);
		}
	}

	/**
	 * Package-private array copy of the application types. Touching TMonAppTypes.appTypes forces
	 * that class's static block to run first, so the result starts with the eight entries built
	 * there, ANY first.
	 */
	static TMonAppType[] getAppTypes() throws EMonitoringException {

		return TMonAppTypes.appTypes.toArray(new TMonAppType[TMonAppTypes.appTypes.size()]);
	}

	/**
	 * Module registry shaped like TMonOperationTypes: static fields and a static list shared by
	 * all instances, filled by initialize() on the first construction.
	 */
	public static class TMonModuleTypes implements IMonModuleTypes {
		/**
		 * Set first in initialize(). The constructor's null check on this field decides whether
		 * initialize() runs.
		 */
		public static IMonTypeDef undef;
		public static IMonTypeDef BarcodeReader;
		public static IMonTypeDef MagneticStripeReader;
		public static IMonTypeDef Printer;
		public static IMonTypeDef Drawer;
		public static IMonTypeDef Display;
		public static IMonTypeDef FiscalEventLogger;
		public static IMonTypeDef PetrolDistributor;
		public static IMonTypeDef PetrolTank;
		public static IMonTypeDef PetrolEditor;
		public static IMonTypeDef PetrolServer;
		public static IMonTypeDef PetrolServerClient;
		public static IMonTypeDef TPcmClient;
		public static IMonTypeDef CashierEventLog;
		public static IMonTypeDef CashierEventSerial;
		public static IMonTypeDef CashierEventTCPIP;
		public static IMonTypeDef Posbc;
		public static IMonTypeDef CSTicket;
		public static IMonTypeDef SkiWin;
		public static IMonTypeDef MPay;
		public static IMonTypeDef Globsoft;
		public static IMonTypeDef Elavon;
		public static IMonTypeDef CeltoS1;
		public static IMonTypeDef CeltoI3070;
		public static IMonTypeDef EuroKARTAEMV;
		public static IMonTypeDef Polcard26;
		public static IMonTypeDef EService;
		public static IMonTypeDef LabelPrinter;
		public static IMonTypeDef Exe;
		public static IMonTypeDef LabelScale;
		public static IMonTypeDef PriceChecker;
		public static IMonTypeDef TFleetLoyaltyService;
		public static IMonTypeDef TFleetServiceClient;
		public static IMonTypeDef ElectronicCard;
		public static IMonTypeDef OmniKey3821;
		public static IMonTypeDef DatabaseExchange;
		public static IMonTypeDef PepLoyaltyService;
		public static IMonTypeDef PepLoyCommClient;
		public static IMonTypeDef PePEvService;
		public static IMonTypeDef PePEvCommClient;
		public static IMonTypeDef PePCpService;
		public static IMonTypeDef PePCpCommClient;
		public static IMonTypeDef IlcCpService;
		public static IMonTypeDef ILCCommClient;
		public static IMonTypeDef DisplayUserInterface;
		public static IMonTypeDef CardPanels2;
		public static IMonTypeDef DocDisplayWarehouse;
		public static IMonTypeDef ClientKitchenServer;
		public static IMonTypeDef Android;
		public static IMonTypeDef FBLoyaltyService;

		/**
		 * After initialization, holds undef at index 0, then the modules in ascending id order,
		 * then entries from addModuleTypes in call order.
		 */
		static ArrayList<IMonTypeDef> moduleTypes = new ArrayList<IMonTypeDef>();

		/**
		 * Each call creates every module definition again, reassigns all fields and appends all of
		 * them to the list, without checking for earlier entries.
		 */
		public static void initialize() {
			// Reuses the outer moduleUndefined object instead of creating one, so undef and
			// TMonConstants.moduleUndefined are the same instance.
			undef = moduleUndefined;
			moduleTypes.add(undef);
			
			// Each createModule call takes an id, a three-letter code, a fixed Polish description
			// and a localized one from Messages. Ids rise by one from 0x3E81 (16001) in the order
			// of the adds below, not in field declaration order.
			Printer = TFactoryMonitoring.createModule(0x3E81, "PRN",
					"Sterownik konkretnej drukarki fiskalnej", Messages.getInstance().getString("TMonConstants.Sterownik_konretnej_drukarki_fiskalnej"));
			moduleTypes.add(Printer);
			
			FiscalEventLogger = TFactoryMonitoring
					.createModule(0x3E82, "FEL",
							"Moduł nadrzędny nad sterownikami drukarek fiskalnych", Messages.getInstance().getString("TMonConstants.Modul_nadrzedny_nad)sterownikami_drukarek_fiskalnych"));
			moduleTypes.add(FiscalEventLogger);
			
			CashierEventSerial = TFactoryMonitoring.createModule(0x3E83, "CES",
					"Loguje zdarzenia kasjera na port RS-232 (kamery - monitoring)", Messages.getInstance().getString("TMonConstants.Loguje_zdarzenia_kasjera_na_port_RS232_kamery_monitoring"));
			moduleTypes.add(CashierEventSerial);
			
			CashierEventTCPIP = TFactoryMonitoring.createModule(0x3E84, "CET",
					"Loguje zdarzenia kasjera na port TCP/IP (kamery - monitoring)", Messages.getInstance().getString("TMonConstants.Loguje_zdarzenia_kasjera_na_port_tcpip_kamery_monitoring"));
			moduleTypes.add(CashierEventTCPIP);
			
			CashierEventLog = TFactoryMonitoring.createModule(0x3E85, "CEL",
					"Moduł logujący zdarzenia kasjera do pliku", Messages.getInstance().getString("TMonConstants.Modul_logujacy_zdarzenia_kasjera_do_pliku"));
			moduleTypes.add(CashierEventLog);
			
			Posbc = TFactoryMonitoring.createModule(0x3E86, "PBC", "Moduł komunikacyjny IBM Self Checkout", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_IBM_Self_Checkout"));
			moduleTypes.add(Posbc);
			
			CSTicket = TFactoryMonitoring.createModule(0x3E87, "CST", "Moduł obsługi płatności CS Ticket", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_CS_Ticket"));
			moduleTypes.add(CSTicket);
			
			SkiWin = TFactoryMonitoring.createModule(0x3E88, "SKI", "Moduł obsługi płatności SkiWin", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_SkiWin"));
			moduleTypes.add(SkiWin);
			
			MPay = TFactoryMonitoring.createModule(0x3E89, "MPY", "Moduł obsługi płatności telefonem komórkowym", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_telefonem_komorkowym"));
			moduleTypes.add(MPay);

			Elavon = TFactoryMonitoring.createModule(0x3E8A, "ELV", "Moduł obsługi płatności przez terminale Elavon", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_przez_terminale_Elavon"));
			moduleTypes.add(Elavon);
			
			CeltoS1 = TFactoryMonitoring.createModule(0x3E8B, "CLT", "Moduł obsługi płatności przez program Celto S1", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_przez_program_Celto_S1"));
			moduleTypes.add(CeltoS1);
			
			CeltoI3070 = TFactoryMonitoring.createModule(0x3E8C, "CL2", "Moduł obsługi płatności przez program Celto I3070 (terminal Ingenico I3070)", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_przez_program_Celto_I13070"));
			moduleTypes.add(CeltoI3070);
				
			EuroKARTAEMV = TFactoryMonitoring.createModule(0x3E8D, "EMV",
					"Moduł obsługi płatności kartami płatniczymi (nowsza wersja z "
							+ "obsługa kart EMV)", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_kartami_platniczymi_nowsza_wersja_z_obsluga_kart_EMV"));
			moduleTypes.add(EuroKARTAEMV);
			
			Polcard26 = TFactoryMonitoring.createModule(0x3E8E, "P26",
					"Moduł obsługi płatności kartami płatniczymi przez "
							+ "terminale Polcard VeriFone Vx510", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_kartami_platniczymi_przez_terminale_Polcard_VeriFone"));
			moduleTypes.add(Polcard26);
			
			EService = TFactoryMonitoring.createModule(0x3E8F, "ESV",
					"Moduł obsługi płatności kartami płatniczymi przez "
							+ "terminale eService VeriFone Vx510", Messages.getInstance().getString("TMonConstants.Modul_obslugi_platnosci_kartami_platniczymi_przez_terminale_eService_VeriFone"));
			moduleTypes.add(EService);
			
			// Ids continue without gaps: 0x3E90 is 16016, the sixteenth module added.
			MagneticStripeReader = TFactoryMonitoring.createModule(0x3E90,
					"MSR", "Czytnik kart magnetycznych", Messages.getInstance().getString("TMonConstants.Czytnik_kart_magnetycznych"));
			moduleTypes.add(MagneticStripeReader);
			
			BarcodeReader = TFactoryMonitoring.createModule(0x3E91, "BCR",
					"Czytnik kodów kreskowych", Messages.getInstance().getString("TMonConstants.Czytnik_kodow_kreskowych"));
			moduleTypes.add(BarcodeReader);
			
			Drawer = TFactoryMonitoring.createModule(0x3E92, "DRW", "Szuflada", Messages.getInstance().getString("TMonConstants.Szuflada"));
			moduleTypes.add(Drawer);
			
			Display = TFactoryMonitoring
					.createModule(0x3E93, "DSP", "Wyswietlacz klienta", Messages.getInstance().getString("TMonConstants.Wyswietlacz_klienta"));
			moduleTypes.add(Display);
			
			PetrolDistributor = TFactoryMonitoring
					.createModule(0x3E94, "PLD", "Dystrybutor paliwa", Messages.getInstance().getString("TMonConstants.Dystrybutory_paliwa"));
			moduleTypes.add(PetrolDistributor);
			
			PetrolTank = TFactoryMonitoring
					.createModule(0x3E95, "PLT", "Zniornik paliwa", Messages.getInstance().getString("TMonConstants.Zbiornik_paliwa"));
			moduleTypes.add(PetrolTank);
			
			PetrolEditor = TFactoryMonitoring.createModule(0x3E96, "PLE",
					"Wizualna reprezentacja dystrybutorów", Messages.getInstance().getString("TMonConstants.Wizualna_reprezentacja_dystrybutorow"));
			moduleTypes.add(PetrolEditor);
			
			TPcmClient = TFactoryMonitoring
					.createModule(0x3E97, "PLC", "Aplikacja do odczytu danych z serwera używana przez PC-Market 7", Messages.getInstance().getString("TMonConstants.Aplikacja_do_odczytu_danych_z_serwera_uzywana_przez_pc_market"));
			moduleTypes.add(TPcmClient);
			
			PetrolServerClient = TFactoryMonitoring
					.createModule(0x3E98, "PSC", "Aplikacja kliencka Petrol Servera (wmontowana w PC-POS 7 lub TPcmClient)", Messages.getInstance().getString("TMonConstants.Aplikacja_kliencka_Petrol_servera_wmontowana_w_pcpos_lub_TPcmClient"));
			moduleTypes.add(PetrolServerClient);
			
			PetrolServer = TFactoryMonitoring
					.createModule(0x3E99, "WWW", "Moduł obsługujący strony WWW", Messages.getInstance().getString("TMonConstants.Modul_obslugujacy_strony_WWW"));
			moduleTypes.add(PetrolServer);
			
			Globsoft = TFactoryMonitoring
					.createModule(0x3E9A, "GST", "Moduł lojalnościowy Globsoft", Messages.getInstance().getString("TMonConstants.Modul_lojalnosciowy_globsoft"));
			moduleTypes.add(Globsoft);
			
			LabelPrinter = TFactoryMonitoring
					.createModule(0x3E9B, "PRL", "Drukarka etykiet", Messages.getInstance().getString("TMonConstants.Drukarka_etykiet"));
			moduleTypes.add(LabelPrinter);
			
			Exe = TFactoryMonitoring
					.createModule(0x3E9C, "EXE", "Aplikacja zewnętrzna", Messages.getInstance().getString("TMonConstants.Aplikacja_zewnetrzna"));
			moduleTypes.add(Exe);
			
			LabelScale = TFactoryMonitoring
					.createModule(0x3E9D, "SCL", "Waga etykietująca", Messages.getInstance().getString("TMonConstants.Waga_etykietujaca"));
			moduleTypes.add(LabelScale);

			// 0x3E9E is 16030, the thirtieth module, still one above the previous id.
			PriceChecker =  TFactoryMonitoring
					.createModule(0x3E9E, "PCR", "Sprawdzarka cen", Messages.getInstance().getString("TMonConstants.Sprawdzarka_cen"));
			moduleTypes.add(PriceChecker);
			
			TFleetLoyaltyService = TFactoryMonitoring
					.createModule(0x3E9F, "FLS", "Obsługa domyślnego systemu flotowego - poziom aplikacji", Messages.getInstance().getString("TMonConstants.Obsluga_domyslnego_systemu_flotowego_poziom_aplikacji"));	
			moduleTypes.add(TFleetLoyaltyService);
			
			TFleetServiceClient = TFactoryMonitoring
					.createModule(0x3EA0, "FLC", "Obsługa domyślnego systemu flotowego - poziom komunikacji", Messages.getInstance().getString("TMonConstants.Obsluga_domyslnego_systemu_flotowego_poziom_komunikacji"));	
			moduleTypes.add(TFleetServiceClient);
			
			ElectronicCard =  TFactoryMonitoring
					.createModule(0x3EA1, "ICC", "Karta elektroniczna", Messages.getInstance().getString("TMonConstants.Karta_elektroniczna"));
			moduleTypes.add(ElectronicCard);
			
			OmniKey3821 = TFactoryMonitoring
					.createModule(0x3EA2, "OKY", "Pinpad OmniKey 3821", Messages.getInstance().getString("TMonConstants.Pinpad_OmniKey_3821"));
			moduleTypes.add(OmniKey3821);
			
			DatabaseExchange = TFactoryMonitoring
					.createModule(0x3EA3, "DEE", "Moduł wymiany danych z bazą zdalną", Messages.getInstance().getString("TMonConstants.Modul_wymiany_danych_z_baza_zdalna"));	
			moduleTypes.add(DatabaseExchange);
			
			PepLoyaltyService = TFactoryMonitoring
					.createModule(0x3EA4, "PES", "Serwis lojalnościowy Polskie ePłatności", Messages.getInstance().getString("TMonConstants.Serwis_lojalnosciowy_polskie_ePlatnosci"));	
			moduleTypes.add(PepLoyaltyService);
			
			PepLoyCommClient = TFactoryMonitoring
					.createModule(0x3EA5, "PEC", "Moduł komunikacyjny serwisu lojalnościowego Polskie ePłatności", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_serwisu_lojalnosciowego_polskie_eplatnosci"));	
			moduleTypes.add(PepLoyCommClient);
			
			PePEvService = TFactoryMonitoring
					.createModule(0x3EA6, "PVS", "Serwis eVoucher (prepaidów) Polskich ePłatności", Messages.getInstance().getString("TMonConstants.Serwis_eVoucher_polskich_ePlatnosci"));	
			moduleTypes.add(PePEvService);
			
			PePEvCommClient = TFactoryMonitoring
					.createModule(0x3EA7, "PVC", "Moduł komunikacyjny serwisu eVoucher (prepaidów) Polskie ePłatności", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_serwisu_eVoucher_polskie_ePlatnosci"));	
			moduleTypes.add(PePEvCommClient);
			
			PePCpService = TFactoryMonitoring
					.createModule(0x3EA8, "PCS", "Serwis kuponów (bonów) Polskich ePłatności", Messages.getInstance().getString("TMonConstants.Serwis_kuponow_bonow_polskich_ePlatnosci"));	
			moduleTypes.add(PePCpService);
			
			PePCpCommClient = TFactoryMonitoring
					.createModule(0x3EA9, "PCC", "Moduł komunikacyjny serwisu kuponów (bonów) Polskich ePłatności", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_serwisu_kuponow_bonow_Polskich_ePlatnosci"));	
			moduleTypes.add(PePCpCommClient);
			
			IlcCpService = TFactoryMonitoring
					.createModule(0x3EAA, "ILS", "Serwis kuponów (bonów) ILC", Messages.getInstance().getString("TMonConstants.Serwis_kuponow_bonow_ILC"));	
			moduleTypes.add(IlcCpService);
			
			ILCCommClient = TFactoryMonitoring
					.createModule(0x3EAB, "ILC", "Moduł komunikacyjny serwisu kuponów (bonów) ILC", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_serwisu_kuponow_bonow_ILC"));	
			moduleTypes.add(ILCCommClient);
			
			DisplayUserInterface = TFactoryMonitoring
					.createModule(0x3EAC, "DUI", "Interfejs użytkownika dla wyświetlacza LCD 4x20 znaków", Messages.getInstance().getString("TMonConstants.Interfejs_uzytkownika_dla_wyswietlacza_LCD_4x20_znakow"));	
			moduleTypes.add(DisplayUserInterface);
			
			CardPanels2 = TFactoryMonitoring
					.createModule(0x3EAD, "PAN", "Panele użytkownika", Messages.getInstance().getString("TMonConstants.Panele_uzytkownika"));	
			moduleTypes.add(CardPanels2);
			
			DocDisplayWarehouse = TFactoryMonitoring
					.createModule(0x3EAE, "DWH", "Moduł komunikacyjny serwera kuchennego", Messages.getInstance().getString("TMonConstants.Modul_komunikacyjny_serwera_kuchennego"));	
			moduleTypes.add(DocDisplayWarehouse);
			
			ClientKitchenServer = TFactoryMonitoring
					.createModule(0x3EAF, "CKS", "Klient (po stronie PC-POS-a) połączenia do serwera kuchennego", Messages.getInstance().getString("TMonConstants.Klient_po_stronie_pocposa_polaczenia_do_serwera_kuchennego"));	
			moduleTypes.add(ClientKitchenServer);
			
			Android = TFactoryMonitoring
					.createModule(0x3EB0, "AND", "Aplikacje Android", Messages.getInstance().getString("TMonConstants.Aplikacje_android"));	
			moduleTypes.add(Android);
			
			// 0x3EB1 is 16049, the highest id in this block.
			FBLoyaltyService = TFactoryMonitoring
					.createModule(0x3EB1, "FBS", "Serwis lojalnościowy FreeBee", Messages.getInstance().getString("TMonConstants.Serwis_lojalnosciowy_FreeBee"));	
			moduleTypes.add(FBLoyaltyService);
		}
		
		/**
		 * The static initialize() runs on construction only if it has not run yet, so the 50
		 * entries (the undefined module plus the 49 modules with ids 0x3E81..0x3EB1) are added
		 * once.
		 */
		public TMonModuleTypes() {
			if (undef == null)
				initialize();
		}
		
		/**
		 * Array copy of the current list, as in getOperationTypes. A new instance does not
		 * reinitialize once undef is set, so every instance sees the same contents.
		 */
		public IMonTypeDef[] getModuleTypes() {
			return moduleTypes.toArray(new IMonTypeDef[moduleTypes.size()]);
		}

		/**
		 * Accepts only definitions whose getType() is ModuleType and skips others with no error.
		 * Duplicates are kept, and a null array or null element throws NullPointerException.
		 */
		public void addModuleTypes(IMonTypeDef[] defs) {
			for (IMonTypeDef module : defs) {
				if (module.getType() == IMonTypeDef.EType.ModuleType)
					moduleTypes.add(module);
			}
		}
	}

}
