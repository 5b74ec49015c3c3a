/*
 * Maps command constants to and from their text names, and builds and reads the UDR structures
 * that carry a command and its reply. A request struct comes from createUdr, which stores the name
 * chosen by getCommandName in a Function field; getCommandByName reverses that mapping without
 * regard to case. A reply is tested with isResultOK and its payload is taken with getParams. On
 * failure, generateException rebuilds an EStoreServerDsException from the Message and Cause
 * fields, the same shape that generateUdrFromException writes. Every member is static, and the
 * class also holds fixed server names, negative result codes and an MD5 hex helper.
 */
package pl.com.galnolix.android.retail.storechainworker;

import java.security.MessageDigest;

import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.udridfactory.IUdrIdFactory;
import pl.com.galnolix.udridfactory.TUdrIdFactory;

/**
 * The two name mappings below must stay in step: each constant needs a case in getCommandName and
 * a matching branch in getCommandByName, or the round trip between constant and text name breaks
 * for that command.
 */
public class TStoreChainCommWorker
{
	/**
	 * Each constant stands for one command, but the text sent for it is the string from
	 * getCommandName, which does not always equal name(). For example, mmBlockDocumentToEdit is
	 * sent as BlockDocumentToEdit. Code that needs the wire name must go through getCommandName
	 * rather than name().
	 */
	public enum SCSCommandType {dataExchangeObject,
		readProductStock, echo, readMW, notifySavedDocument, saveDocument,
		readBarcodeFormats,	readCategories, readCurrencies,	readCustomersByTime,
		readCustomerCardFormats, readDiscountLevel, readDocNumberFormats,
		readOperators, readProfiles, readPaymentForms, readPricePlanProducts,
		readProductGroups, readShopInfo, readCompanyInfo, readCommentsForPayIn, readCommentsForPayOut, readCommentsForInvoiceForReceipt, 
		readCommentsForReceiptRefund, readCommentsForInternalDeliveryCorrection, readCommentsForDomesticRelease, readUnitNames, 
		readVatRates, readFormulaPatterns, readPos, readProductsByTime, readProductsByAsort, 
		readProductsToDeleteByAsort, readRulesDiscountLoyaltySystem, readServiceReceiptsOnMarketDb,
		sendDailyFiscalReport, sendCorrectionFormula, sendDomesticRelease, 
		sendExternalRelease, sendFormula, sendInvoice, sendReceiptBill, 
		sendReceiptRefund, sendReceipt, sendShiftClearingDoc, sendServiceReceipt, 
		signalPosPremiumExportCompleted, getInfoAllocateProductGroupOnPos, 
		startDbxSessionAsPrinter, stopDbxSession, 
		sendExternalDelivery, sendInternalDelivery, sendInternalDeliveryCorrection,
		sendWaste, sendInventory, getExternalDelivery, sendInternalIssue,
		sendExternalDeliveryCorrection, getInventory, getExternalDeliveryCorrection, 
		readPointsRuleLoyaltySystem, sendCustomer, sendProduct, sendZwrotDoDostawcy, getWaste, sendVignetteDoc, getContract, 
		sendPrzesuniecieTowarowPrzecenionych, sendOperator, readCustomerSaleLimitInfo, 
		sendFifo, sendLotClear, sendLotStore, ReadDokumentZmianaVat, sendZamowienieZewnetrzne,
		documentCounterIncAndRead, documentCounterRead, // pobieranie/zwiekszanie wartosci licznika dokumentow
		quantityIsAvailable, quantityLock, quantityRead, quantityRemoveLocked, // magazyn blokad
		quantityUnlock, quantityRemove, // magazyn blokad
		readAirportData, //odczytuje aktualna dobe lotniskowa
		sendReceiptRefundInvoice,
		mmBlockDocumentToEdit,		//zwraca flage informującą, czy dokument ma być otworzony w trybie edycji
		sendExceptionTab,
		sendAndReadTime, // METODA DO POBRANIA CZASU Z SERWERA I WYSŁANIA CZASU POS (służy do synchronizacji czasu)
		sendStanStacji,
		sendExternalIssue,
		readConfigParamsForPos,	// czytanie konfiguracji dla POS
		sendObrotOpakowaniami,	// MODUŁ OBRÓT OPAKOWANIAMI
		getObrotOpakowaniami,
		readWebRulesDiscountLoyaltySystem,
		sendReclamation,
		readCashOutForLatestShift,
		readCurrencyRates,
		getPartieTowaru, // zwraca dane  o partii towaru
		isAllDocsOneCommentList,
		readCommentForDoc,
		getReklamacja,
		readDataForGastroSet,
		getPW,
		getRW,
		isInventoryLotCleared,
		getZamowienieWewnetrzne,
		sendZamowienieWewnetrzne,
		getZwrotDoDostawy,
		getMW,
		readMMDocParam,
		getWZ,
		readImagesForConfig,
		readLotProfiles,
		sendMonitoringTypeDef,
		sendMonitoringOperation,
		sendMonitoringValChange,
		sendPartClearingDoc,
		readConfigParams,
        readReceipt,
        sendPosDbUUID,
        readCustomerAccount,
        rcpEventSend,
        readProductShiftPatterns,
        clPosRegister, // POS Connect
        clPosLoginRequest,
        clPosInitExchangeSession,
        initDbVatRate,
        initDbUnitName,
        initDbCurrency,
        initDbPaymentForm,
        initDbBarcodeFormat,
        initDbProductGroup,
        localParamWrite,
        localParamRead,
        initDbProductGroupTree,
        readReceiptFooter,
        clPosVerifyConnect,
        clPosStartDataExchange,
        readProductsByTimePaczka,
        readCustomersByTimePaczka,
        readMinimarketDok,
        readMinimarketPozDok,
        readWojewodztwa,
        readKraje,
        readCategoryGroups,
        sendInvoiceVAT,
        initDbGastroSet,
        sendEKopiaRaportuFiskalnego,
        readInternalOrderFromCustomer,
        clPosUnRegister,
        deleteEKopieRaportuFiskalnego,
        initDbCustomerCardFormat, // init CustomerCardFormat
        initDbDiscountLevel, // init DiscountLevel
        initDbRegula // init Regula
	};

	/**
	 * Public, static and not final, so any class can replace this value at runtime, and a
	 * replacement changes the value for every class that reads the field afterwards.
	 */
	public static String ENCRYPT_PASSWD = "<ENCRYPT_PASSWD>";

	/**
	 * Final text constant, so code that needs this marker can refer to the field instead of
	 * repeating the literal, and the spelling is kept in one place.
	 */
	public static final String TRANSMISJA_STOP = "TransmisjaStop";

	/**
	 * Result codes run from -1 down to -8 for the clPosRegister outcomes; being negative and
	 * distinct, each can be compared directly against an int result and told apart from the
	 * others.
	 */
	public final static int clPosRegisterBrakBazy = -1;
	public final static int clPosRegisterBledneHasloWymiany = -2;
	public final static int clPosRegisterBrakKasyOPodanymNumerze = -3;
	public final static int clPosRegisterBrakParamSerial = -4;
	public final static int clPosRegisterBrakRdbms = -5;
	public final static int clPosRegisterBladZalozeniaNowejKasy = -6;
	public final static int clPosRegisterBrakScs = -7;
	public final static int clPosRegisterBladPodczasRejestrowaniaKasy = -8;

	/**
	 * These continue the sequence from -9 to -13 with no value reused, so all thirteen codes in
	 * the class are distinct and a single switch over an int result can tell any of them apart.
	 */
	public final static int clPosVerifyConnectBrakKasyOPodanymNumerze = -9;
	public final static int clPosBrakOplaconejSubskrypcji = -10;
	public final static int clPosWymianaDnychJuzUruchomiona = -11;
	public final static int clPosLimitIlosciKasWykorzystany = -12;
	public final static int clPosBladPodczasUruchamianiaWymiany = -13;

    /**
     * Delegates to TUdrIdFactory.createIdFactory and hands back the IUdrIdFactory interface, so
     * callers depend only on the interface and the concrete factory is chosen in this one place.
     */
    public static IUdrIdFactory createIdFactory()
	{
		return TUdrIdFactory.createIdFactory();
	}

	/**
	 * Metoda zwraca nazwę rozkazu na podstawie typu wartości wyliczeniowej
	 */
	static String getCommandName(SCSCommandType command) throws EStoreServerConfigException
	{
		// Maps each constant to the command name that createUdr puts into the Function field. A
		// null command throws NullPointerException when the switch reads it, before any case is
		// tried.
		switch(command)
		{
		case dataExchangeObject:
			// Each case returns a newly built String, so two calls for the same command give equal
			// but distinct objects; callers must compare names with equals, not with ==.
			return new String("DataExchangeObject");
		case readProductStock:
			return new String("ReadProductStock");
		case echo:
			return new String("Echo");
		case readMW:
			return new String("ReadMW");
		case notifySavedDocument:
			return new String("NotifySavedDocument");
		case saveDocument:
			return new String("SaveDocument");
		case readBarcodeFormats:
			return new String("ReadBarcodeFormats");
		case readCategories:
			return new String("ReadCategories");
		case readCurrencies:
			return new String("ReadCurrencies");
		case readCurrencyRates:
			return new String("ReadCurrencyRates");
		case readCustomersByTime:
			return new String("ReadCustomersByTime");
		case readCustomerCardFormats:
			return new String("ReadCustomerCardFormats");
		case readDiscountLevel:
			return new String("ReadDiscountLevel");
		case readDocNumberFormats:
			return new String("ReadDocNumberFormats");
		case readOperators:
			return new String("ReadOperators");
		case readProfiles:
			return new String("ReadProfiles");
		case readPaymentForms:
			return new String("ReadPaymentForms");
		case readPricePlanProducts:
			return new String("ReadPricePlanProducts");
		case readProductGroups:
			return new String("ReadProductGroups");
		case readShopInfo:
			return new String("ReadShopInfo");
		case isAllDocsOneCommentList:
			return new String("IsAllDocsOneCommentList");
		case readCommentForDoc:
			return new String("ReadCommentForDoc");
		case readDataForGastroSet:
			return new String("ReadDataForGastroSet");
		case readCommentsForPayIn:
			return new String("ReadCommentsForPayIn");
		case readCommentsForPayOut:
			return new String("ReadCommentsForPayOut");
		case readCommentsForInvoiceForReceipt:
			return new String("ReadCommentsForInvoiceForReceipt");
		case readCommentsForReceiptRefund:
			return new String("ReadCommentsForReceiptRefund");
		case readCommentsForInternalDeliveryCorrection:
			return new String("ReadCommentsForInternalDeliveryCorrection");
		case readCommentsForDomesticRelease:
			return new String("ReadCommentsForDomesticRelease");
		case readUnitNames:
			return new String("ReadUnitNames");
		case readVatRates:
			return new String("ReadVatRates");
		case getInfoAllocateProductGroupOnPos:
			return new String("GetInfoAllocateProductGroupOnPos");
		case readFormulaPatterns:
			return new String("ReadFormulaPatterns");
		// Sent with a lower-case first letter, while getCommandByName looks for
		// ReadProductShiftPatterns; because that lookup ignores case, the name still maps back to
		// this constant.
		case readProductShiftPatterns:
			return new String("readProductShiftPatterns");
		case readPos:
			return new String("ReadPos");
		case readProductsByAsort:
			return new String("ReadProductsByAsort");
		case readProductsByTime:
			return new String("ReadProductsByTime");
		case readProductsToDeleteByAsort:
			return new String("ReadProductsToDeleteByAsort");
		case readRulesDiscountLoyaltySystem:
			return new String("ReadRulesDiscountLoyaltySystem");
		case sendCorrectionFormula:
			return new String("SendCorrectionFormula");
		case sendDailyFiscalReport:
			return new String("SendDailyFiscalReport");
		case sendDomesticRelease:
			// A plain literal rather than new String, unlike its neighbours; the returned text is
			// equal either way, so callers comparing with equals see no difference.
			return "SendDomesticRelease";
		case sendExternalRelease:
			return new String("SendExternalRelease");
		case sendFormula:
			return new String("SendFormula");
		case sendInvoice:
			return new String("SendInvoice");
		case sendReceipt:
			return new String("SendReceipt");
		case sendStanStacji:
			return new String("SendStanStacji");
		case sendReceiptBill:
			return new String("SendReceiptBill");
		case sendReceiptRefund:
			return new String("SendReceiptRefund");
		case sendServiceReceipt:
			return new String("SendServiceReceipt");
		case sendShiftClearingDoc:
			return new String("SendShiftClearingDoc");
		case signalPosPremiumExportCompleted:
			return new String("SignalPosPremiumExportCompleted");
		case startDbxSessionAsPrinter:
			return new String("StartDbxSessionAsPrinter");
		case stopDbxSession:
			return new String("StopDbxSession");
		case readServiceReceiptsOnMarketDb:
			return new String("ReadServiceReceiptsOnMarketDb");
		case sendExternalDelivery:
			return new String("SendExternalDelivery");
		case sendInternalDelivery:
			// These send and get names begin lower-case, unlike SendExternalDelivery above.
			// Because getCommandByName ignores case, the mix still round-trips:
			// sendInternalDeliveryCorrection here is matched by the SendInternalDeliveryCorrection
			// branch there.
			return new String("sendInternalDelivery");
		case sendInternalDeliveryCorrection:
			return new String("sendInternalDeliveryCorrection");
		case sendWaste:
			return new String("sendWaste");
		case sendInventory:
			return new String("sendInventory");
		case getExternalDelivery:
			return new String("getExternalDelivery");
		case getPW:
			return new String("getPW");
		case getRW:
			return new String("getRW");
		case getZwrotDoDostawy:
			return new String("getZwrotDoDostawy");
		case getZamowienieWewnetrzne:
			return new String("getZamowienieWewnetrzne");
		case getMW:
			return new String("getMW");
		case getWZ:
			return new String("getWZ");
		case getObrotOpakowaniami:
			return new String("getObrotOpakowaniami");			
		case getReklamacja:
			return new String("getReklamacja");			
		case getContract:
			return new String("getContract");			
		case sendInternalIssue:
			return new String("sendInternalIssue");
		case sendExternalIssue:
			return new String("sendExternalIssue");
		case sendObrotOpakowaniami:
			return new String("sendObrotOpakowaniami");
		case sendReclamation:
			return new String("sendReclamation");
		case sendZamowienieWewnetrzne:
			return new String("sendZamowienieWewnetrzne");
		case sendExternalDeliveryCorrection:
			return new String("sendExternalDeliveryCorrection");
		case getInventory:
			return new String("getInventory");
		case getExternalDeliveryCorrection:
			return new String("getExternalDeliveryCorrection");
		case readConfigParamsForPos:
			return new String("ReadConfigParamsForPos"); 
		case readPointsRuleLoyaltySystem:
			return new String("ReadPointsRuleLoyaltySystem"); 
		case readWebRulesDiscountLoyaltySystem:
			return new String("readWebRulesDiscountLoyaltySystem"); 
		case sendCustomer:
			return new String("SendCustomer"); 
		case sendProduct:
			return new String("SendProduct");
		case sendZwrotDoDostawcy:
			return new String("sendZwrotDoDostawcy");
		case sendPrzesuniecieTowarowPrzecenionych:
			return new String("sendPrzesuniecieTowarowPrzecenionych");
		case getWaste:
			return new String("getWaste");
		case sendVignetteDoc:
			return new String("SendVignetteDoc"); 
		case sendOperator:
			return new String("SendOperator"); 
		case readCustomerSaleLimitInfo:
			return new String("ReadCustomerSaleLimitInfo"); 
		case sendFifo:
			return new String("SendFifo"); 
		case sendLotClear:
			return new String("SendLotClear"); 
		case sendLotStore:
			return new String("SendLotStore"); 
		case ReadDokumentZmianaVat:
			return new String("ReadDokumentZmianaVat"); 
		case sendZamowienieZewnetrzne:
			return new String("sendZamowienieZewnetrzne");
		case documentCounterIncAndRead:
			return new String("documentCounterIncAndRead");
		case documentCounterRead:
			return new String("documentCounterRead");
		case quantityIsAvailable:
			return new String("quantityIsAvailable");
		case quantityLock:
			return new String("quantityLock");
		case quantityRead:
			return new String("quantityRead");
		case quantityRemove:
			return new String("quantityRemove");
		case quantityRemoveLocked:
			return new String("quantityRemoveLocked");
		case quantityUnlock:
			return new String("quantityUnlock");
		case readAirportData: 
			return new String("ReadAirportData");
		case sendReceiptRefundInvoice:
			return new String("SendReceiptRefundInvoice");
		case mmBlockDocumentToEdit:
			// The constant's prefix is dropped here: mmBlockDocumentToEdit is sent as
			// BlockDocumentToEdit, and getCommandByName maps BlockDocumentToEdit back to
			// mmBlockDocumentToEdit, so the pair stays consistent.
			return new String("BlockDocumentToEdit");
		case sendExceptionTab:
			return new String("SendExceptionTab");
		case sendAndReadTime:
			return new String("SendAndReadTime");
		case readCashOutForLatestShift:
			return new String("ReadCashOutForLatestShift"); 
		case getPartieTowaru:
			return new String("GetPartieTowaru"); 
		case isInventoryLotCleared:
			return new String("IsInventoryLotCleared");
		case readMMDocParam:
			return new String("readMMDocParam");
		case readImagesForConfig:
			return new String("readImagesForConfig");
		case readLotProfiles:
			return new String("readLotProfiles");
		case sendMonitoringTypeDef:
			return new String("sendMonitoringTypeDef"); 
		case sendMonitoringOperation:
			return new String("sendMonitoringOperation"); 
		case sendMonitoringValChange:
			return new String("sendMonitoringValChange"); 
		case sendPartClearingDoc:
			return new String("SendPartClearingDoc"); 
        case readConfigParams:
            return new String("readConfigParams");
        case readReceipt:
            return new String("readReceipt");
        case readCustomerAccount:
            return new String("readCustomerAccount");
        case sendPosDbUUID:
            return new String("sendPosDbUUID");
        case rcpEventSend:
            return new String("rcpEventSend");
            // POS Connect
        case clPosLoginRequest:
            return new String("clPosLoginRequest");
        case clPosRegister:
            return new String("clPosRegister");
        case clPosInitExchangeSession:
            return new String("clPosInitExchangeSession");

        case initDbVatRate:
            return new String("initDbVatRate");
        case initDbUnitName:
            return new String("initDbUnitName");
        case initDbCurrency:
            return new String("initDbCurrency");
        case initDbPaymentForm:
            return new String("initDbPaymentForm");
        case initDbBarcodeFormat:
            return new String("initDbBarcodeFormat");
        case initDbProductGroup:
            return new String("initDbProductGroup");
        case localParamWrite:
            return new String("localParamWrite");
        case localParamRead:
            return new String("localParamRead");
        case initDbProductGroupTree:
            return new String("initDbProductGroupTree");
        case readReceiptFooter:
            return new String("readReceiptFooter");
        case clPosVerifyConnect:
            return new String("clPosVerifyConnect");
        case clPosStartDataExchange:
            return new String("clPosStartDataExchange");
        case sendInvoiceVAT:
            return new String("sendInvoiceVAT");

        case initDbGastroSet:
            return new String("initDbGastroSet");

        case sendEKopiaRaportuFiskalnego:
            return new String("sendEKopiaRaportuFiskalnego");
        case clPosUnRegister:
            return new String("clPosUnRegister");
        case deleteEKopieRaportuFiskalnego:
            // Sent as DeleteEKopieRaportuFiskalnego with an upper-case first letter, although the
            // constant starts lower-case; the reverse lookup matches it ignoring case.
            return new String("DeleteEKopieRaportuFiskalnego");

        case initDbCustomerCardFormat:
            return new String("initDbCustomerCardFormat");
        case initDbDiscountLevel:
            return new String("initDbDiscountLevel");
        case initDbRegula:
            return new String("initDbRegula");

        // Reached by any constant that has no case above. createUdr then throws instead of
        // building a request, so a newly added constant cannot be sent until it gets its own case.
        default:
			throw new EStoreServerConfigException("Nieprawidłowy typ rozkazu");
		}
	}

	/**
	 * Metoda zwraca typ wartość wyliczeniowej 
	 */
	public static SCSCommandType getCommandByName(String commandName) throws EStoreServerConfigException
	{
		// Compares the name against each known spelling in turn, ignoring case, and returns the
		// first match. compareToIgnoreCase(...) == 0 and equalsIgnoreCase give the same answer, so
		// the mix of the two forms makes no difference. For example, readairportdata matches
		// ReadAirportData and yields readAirportData. No two branches share a spelling, so their
		// order only affects how many comparisons run. A null name throws NullPointerException at
		// the first comparison. An unknown name falls through every branch and throws
		// EStoreServerConfigException, with the name in its message.
		if(commandName.compareToIgnoreCase("DataExchangeObject") == 0)
			return SCSCommandType.dataExchangeObject;
		else if(commandName.compareToIgnoreCase("ReadProductStock") == 0)
			return SCSCommandType.readProductStock;
		else if(commandName.compareToIgnoreCase("Echo") == 0)
			return SCSCommandType.echo;
        else if(commandName.compareToIgnoreCase("ReadMW") == 0)
            return SCSCommandType.readMW;
		else if(commandName.compareToIgnoreCase("NotifySavedDocument") == 0)
			return SCSCommandType.notifySavedDocument;
		else if(commandName.compareToIgnoreCase("SaveDocument") == 0)
			return SCSCommandType.saveDocument;
		else if(commandName.equalsIgnoreCase("ReadBarcodeFormats"))
			return SCSCommandType.readBarcodeFormats;
		else if(commandName.equalsIgnoreCase("ReadCategories"))
			return SCSCommandType.readCategories;
		else if(commandName.equalsIgnoreCase("ReadCurrencies"))
			return SCSCommandType.readCurrencies;
		else if(commandName.equalsIgnoreCase("ReadCurrencyRates"))
			return SCSCommandType.readCurrencyRates;
		else if(commandName.equalsIgnoreCase("ReadCustomersByTime"))
			return SCSCommandType.readCustomersByTime;
		else if(commandName.equalsIgnoreCase("ReadCustomerCardFormats"))
			return SCSCommandType.readCustomerCardFormats;
		else if(commandName.equalsIgnoreCase("ReadDiscountLevel"))
			return SCSCommandType.readDiscountLevel;
		else if(commandName.equalsIgnoreCase("ReadDocNumberFormats"))
			return SCSCommandType.readDocNumberFormats;
		else if(commandName.equalsIgnoreCase("ReadOperators"))
			return SCSCommandType.readOperators;
		else if(commandName.equalsIgnoreCase("ReadProfiles"))
			return SCSCommandType.readProfiles;
		else if(commandName.equalsIgnoreCase("ReadPaymentForms"))
			return SCSCommandType.readPaymentForms;
		else if(commandName.equalsIgnoreCase("ReadPricePlanProducts"))
			return SCSCommandType.readPricePlanProducts;
		else if(commandName.equalsIgnoreCase("ReadProductGroups"))
			return SCSCommandType.readProductGroups;
		else if(commandName.equalsIgnoreCase("ReadShopInfo"))
			return SCSCommandType.readShopInfo;
		else if(commandName.equalsIgnoreCase("IsAllDocsOneCommentList"))
			return SCSCommandType.isAllDocsOneCommentList;
		else if(commandName.equalsIgnoreCase("ReadCommentForDoc"))
			return SCSCommandType.readCommentForDoc;
		else if(commandName.equalsIgnoreCase("ReadDataForGastroSet"))
			return SCSCommandType.readDataForGastroSet;
		else if(commandName.equalsIgnoreCase("ReadCommentsForPayIn"))
			return SCSCommandType.readCommentsForPayIn;
		else if(commandName.equalsIgnoreCase("ReadCommentsForPayOut"))
			return SCSCommandType.readCommentsForPayOut;
		else if(commandName.equalsIgnoreCase("ReadCommentsForInvoiceForReceipt"))
			return SCSCommandType.readCommentsForInvoiceForReceipt;
		else if(commandName.equalsIgnoreCase("ReadCommentsForReceiptRefund"))
			return SCSCommandType.readCommentsForReceiptRefund;
		else if(commandName.equalsIgnoreCase("ReadCommentsForInternalDeliveryCorrection"))
			return SCSCommandType.readCommentsForInternalDeliveryCorrection;
		else if(commandName.equalsIgnoreCase("ReadCommentsForDomesticRelease"))
			return SCSCommandType.readCommentsForDomesticRelease;
		else if(commandName.equalsIgnoreCase("ReadUnitNames"))
			return SCSCommandType.readUnitNames;
		else if(commandName.equalsIgnoreCase("ReadVatRates"))
			return SCSCommandType.readVatRates;
		else if(commandName.equalsIgnoreCase("GetInfoAllocateProductGroupOnPos"))
			return SCSCommandType.getInfoAllocateProductGroupOnPos;
		else if(commandName.equalsIgnoreCase("ReadFormulaPatterns"))
			return SCSCommandType.readFormulaPatterns;
		else if(commandName.equalsIgnoreCase("ReadProductShiftPatterns"))
			return SCSCommandType.readProductShiftPatterns;
		else if(commandName.equalsIgnoreCase("ReadPos"))
			return SCSCommandType.readPos;
		else if(commandName.equalsIgnoreCase("ReadProductsByAsort"))
			return SCSCommandType.readProductsByAsort;
		else if(commandName.equalsIgnoreCase("ReadProductsByTime"))
			return SCSCommandType.readProductsByTime;
		else if(commandName.equalsIgnoreCase("ReadProductsToDeleteByAsort"))
			return SCSCommandType.readProductsToDeleteByAsort;
		else if(commandName.equalsIgnoreCase("ReadRulesDiscountLoyaltySystem"))
			return SCSCommandType.readRulesDiscountLoyaltySystem;
		else if(commandName.equalsIgnoreCase("SendCorrectionFormula"))
			return SCSCommandType.sendCorrectionFormula;
		else if(commandName.equalsIgnoreCase("SendDailyFiscalReport"))
			return SCSCommandType.sendDailyFiscalReport;
		else if(commandName.equalsIgnoreCase("SendExternalRelease"))
			return SCSCommandType.sendExternalRelease;
		else if(commandName.equalsIgnoreCase("SendDomesticRelease"))
			return SCSCommandType.sendDomesticRelease;
		else if(commandName.equalsIgnoreCase("SendFormula"))
			return SCSCommandType.sendFormula;
		else if(commandName.equalsIgnoreCase("SendInvoice"))
			return SCSCommandType.sendInvoice;
		else if(commandName.equalsIgnoreCase("SendReceipt"))
			return SCSCommandType.sendReceipt;
		else if(commandName.equalsIgnoreCase("SendStanStacji"))
			return SCSCommandType.sendStanStacji;
		else if(commandName.equalsIgnoreCase("SendReceiptBill"))
			return SCSCommandType.sendReceiptBill;
		else if(commandName.equalsIgnoreCase("SendReceiptRefund"))
			return SCSCommandType.sendReceiptRefund;
		else if(commandName.equalsIgnoreCase("SendServiceReceipt"))
			return SCSCommandType.sendServiceReceipt;
		else if(commandName.equalsIgnoreCase("SendShiftClearingDoc"))
			return SCSCommandType.sendShiftClearingDoc;
		else if(commandName.equalsIgnoreCase("SignalPosPremiumExportCompleted"))
			return SCSCommandType.signalPosPremiumExportCompleted;
		else if(commandName.equalsIgnoreCase("StartDbxSessionAsPrinter"))
			return SCSCommandType.startDbxSessionAsPrinter;
		else if(commandName.equalsIgnoreCase("StopDbxSession"))
			return SCSCommandType.stopDbxSession;
		else if(commandName.equalsIgnoreCase("ReadServiceReceiptsOnMarketDb"))
			return SCSCommandType.readServiceReceiptsOnMarketDb;
		else if(commandName.equalsIgnoreCase("SendExternalDelivery"))
			return SCSCommandType.sendExternalDelivery;
		else if(commandName.equalsIgnoreCase("sendInternalDelivery"))
			return SCSCommandType.sendInternalDelivery;
		else if(commandName.equalsIgnoreCase("SendInternalDeliveryCorrection"))
			return SCSCommandType.sendInternalDeliveryCorrection;
		else if(commandName.equalsIgnoreCase("sendWaste"))
			return SCSCommandType.sendWaste;
		else if(commandName.equalsIgnoreCase("sendInventory"))
			return SCSCommandType.sendInventory;
		else if(commandName.equalsIgnoreCase("getExternalDelivery"))
			return SCSCommandType.getExternalDelivery;
		else if(commandName.equalsIgnoreCase("getPW"))
			return SCSCommandType.getPW;
		else if(commandName.equalsIgnoreCase("getRW"))
			return SCSCommandType.getRW;
		else if(commandName.equalsIgnoreCase("getZwrotDoDostawy"))
			return SCSCommandType.getZwrotDoDostawy;
		else if(commandName.equalsIgnoreCase("getZamowienieWewnetrzne"))
			return SCSCommandType.getZamowienieWewnetrzne;
		else if(commandName.equalsIgnoreCase("getMW"))
			return SCSCommandType.getMW;
		else if(commandName.equalsIgnoreCase("getWZ"))
			return SCSCommandType.getWZ;
		else if(commandName.equalsIgnoreCase("getObrotOpakowaniami"))
			return SCSCommandType.getObrotOpakowaniami;
		else if(commandName.equalsIgnoreCase("getReklamacja"))
			return SCSCommandType.getReklamacja;
		else if(commandName.equalsIgnoreCase("getContract"))
			return SCSCommandType.getContract;			
		else if(commandName.equalsIgnoreCase("sendInternalIssue"))
			return SCSCommandType.sendInternalIssue;
		else if(commandName.equalsIgnoreCase("sendExternalIssue"))
			return SCSCommandType.sendExternalIssue;
		else if(commandName.equalsIgnoreCase("sendObrotOpakowaniami"))
			return SCSCommandType.sendObrotOpakowaniami;
		else if(commandName.equalsIgnoreCase("sendReclamation"))
			return SCSCommandType.sendReclamation;
		else if(commandName.equalsIgnoreCase("sendZamowienieWewnetrzne"))
			return SCSCommandType.sendZamowienieWewnetrzne;
		else if(commandName.equalsIgnoreCase("sendExternalDeliveryCorrection"))
			return SCSCommandType.sendExternalDeliveryCorrection;
		else if(commandName.equalsIgnoreCase("getInventory"))
			return SCSCommandType.getInventory;
		else if(commandName.equalsIgnoreCase("getExternalDeliveryCorrection"))
			return SCSCommandType.getExternalDeliveryCorrection;
		else if(commandName.compareToIgnoreCase("ReadConfigParamsForPos") == 0)
			return SCSCommandType.readConfigParamsForPos;
		else if(commandName.compareToIgnoreCase("ReadPointsRuleLoyaltySystem") == 0)
			return SCSCommandType.readPointsRuleLoyaltySystem;
		else if(commandName.compareToIgnoreCase("readWebRulesDiscountLoyaltySystem") == 0)
			return SCSCommandType.readWebRulesDiscountLoyaltySystem;
		else if(commandName.compareToIgnoreCase("SendCustomer") == 0)
			return SCSCommandType.sendCustomer;
		else if(commandName.compareToIgnoreCase("SendProduct") == 0)
			return SCSCommandType.sendProduct;
		else if(commandName.compareToIgnoreCase("sendZwrotDoDostawcy") == 0)
			return SCSCommandType.sendZwrotDoDostawcy;
		else if(commandName.compareToIgnoreCase("getWaste") == 0)
			return SCSCommandType.getWaste;
		else if(commandName.compareToIgnoreCase("SendVignetteDoc") == 0)
			return SCSCommandType.sendVignetteDoc;
		else if(commandName.compareToIgnoreCase("sendPrzesuniecieTowarowPrzecenionych") == 0)
			return SCSCommandType.sendPrzesuniecieTowarowPrzecenionych;
		else if(commandName.compareToIgnoreCase("SendOperator") == 0)
			return SCSCommandType.sendOperator;
		else if(commandName.compareToIgnoreCase("ReadCustomerSaleLimitInfo") == 0)
			return SCSCommandType.readCustomerSaleLimitInfo;
		else if(commandName.compareToIgnoreCase("SendFifo") == 0)
			return SCSCommandType.sendFifo;
		else if(commandName.compareToIgnoreCase("SendLotClear") == 0)
			return SCSCommandType.sendLotClear;
		else if(commandName.compareToIgnoreCase("SendLotStore") == 0)
			return SCSCommandType.sendLotStore;
		else if(commandName.compareToIgnoreCase("ReadDokumentZmianaVat") == 0)
			return SCSCommandType.ReadDokumentZmianaVat;
		else if(commandName.compareToIgnoreCase("sendZamowienieZewnetrzne") == 0)
			return SCSCommandType.sendZamowienieZewnetrzne;
		else if(commandName.compareToIgnoreCase("documentCounterIncAndRead") == 0)
			return SCSCommandType.documentCounterIncAndRead;
		else if(commandName.compareToIgnoreCase("documentCounterRead") == 0)
			return SCSCommandType.documentCounterRead;
		else if(commandName.compareToIgnoreCase("quantityIsAvailable") == 0)
			return SCSCommandType.quantityIsAvailable;
		else if(commandName.compareToIgnoreCase("quantityLock") == 0)
			return SCSCommandType.quantityLock;
		else if(commandName.compareToIgnoreCase("quantityRead") == 0)
			return SCSCommandType.quantityRead;
		else if(commandName.compareToIgnoreCase("quantityRemove") == 0)
			return SCSCommandType.quantityRemove;
		else if(commandName.compareToIgnoreCase("quantityRemoveLocked") == 0)
			return SCSCommandType.quantityRemoveLocked;
		else if(commandName.compareToIgnoreCase("quantityUnlock") == 0)
			return SCSCommandType.quantityUnlock;
		else if(commandName.compareToIgnoreCase("ReadAirportData") == 0) //odczyt rozpoczecia aktualnej doby lotniskowej
			return SCSCommandType.readAirportData;
		else if(commandName.equalsIgnoreCase("SendReceiptRefundInvoice"))
			return SCSCommandType.sendReceiptRefundInvoice;
		else if(commandName.equalsIgnoreCase("BlockDocumentToEdit"))
			return  SCSCommandType.mmBlockDocumentToEdit;
		else if(commandName.equalsIgnoreCase("SendExceptionTab"))
			return SCSCommandType.sendExceptionTab;
		else if(commandName.equalsIgnoreCase("SendAndReadTime"))
			return SCSCommandType.sendAndReadTime;
		else if(commandName.equalsIgnoreCase("ReadCashOutForLatestShift"))
			return SCSCommandType.readCashOutForLatestShift;
		else if(commandName.equalsIgnoreCase("GetPartieTowaru"))
			return SCSCommandType.getPartieTowaru;
		else if(commandName.equalsIgnoreCase("IsInventoryLotCleared"))
			return SCSCommandType.isInventoryLotCleared;
		else if(commandName.equalsIgnoreCase("readMMDocParam"))
			return SCSCommandType.readMMDocParam;
		else if(commandName.equalsIgnoreCase("ReadImagesForConfig"))
			return SCSCommandType.readImagesForConfig;
		else if(commandName.equalsIgnoreCase("readLotProfiles"))
			return SCSCommandType.readLotProfiles;
		else if(commandName.equalsIgnoreCase("sendMonitoringTypeDef"))
			return SCSCommandType.sendMonitoringTypeDef;
		else if(commandName.equalsIgnoreCase("sendMonitoringOperation"))
			return SCSCommandType.sendMonitoringOperation;
		else if(commandName.equalsIgnoreCase("sendMonitoringValChange"))
			return SCSCommandType.sendMonitoringValChange;
		else if(commandName.equalsIgnoreCase("SendPartClearingDoc"))
			return SCSCommandType.sendPartClearingDoc;
		else if(commandName.equalsIgnoreCase("readConfigParams"))
			return SCSCommandType.readConfigParams;
		else if(commandName.equalsIgnoreCase("readReceipt"))
			return SCSCommandType.readReceipt;
		else if(commandName.equalsIgnoreCase("sendPosDbUUID"))
			return SCSCommandType.sendPosDbUUID;
		else if(commandName.equalsIgnoreCase("readCustomerAccount"))
			return SCSCommandType.readCustomerAccount;
        else if(commandName.equalsIgnoreCase("rcpEventSend"))
            return SCSCommandType.rcpEventSend;
            // POS Connect
        else if(commandName.equalsIgnoreCase("clPosLoginRequest"))
            return SCSCommandType.clPosLoginRequest;
        else if(commandName.equalsIgnoreCase("clPosRegister"))
            return SCSCommandType.clPosRegister;
        else if(commandName.equalsIgnoreCase("clPosInitExchangeSession"))
            return SCSCommandType.clPosInitExchangeSession;
        else if(commandName.equalsIgnoreCase("initDbVatRate"))
            return SCSCommandType.initDbVatRate;
        else if(commandName.equalsIgnoreCase("initDbUnitName"))
            return SCSCommandType.initDbUnitName;
        else if(commandName.equalsIgnoreCase("initDbCurrency"))
            return SCSCommandType.initDbCurrency;
        else if(commandName.equalsIgnoreCase("initDbPaymentForm"))
            return SCSCommandType.initDbPaymentForm;
        else if(commandName.equalsIgnoreCase("initDbBarcodeFormat"))
            return SCSCommandType.initDbBarcodeFormat;
        else if(commandName.equalsIgnoreCase("initDbProductGroup"))
            return SCSCommandType.initDbProductGroup;
        else if(commandName.equalsIgnoreCase("localParamRead"))
            return SCSCommandType.localParamRead;
        else if(commandName.equalsIgnoreCase("localParamWrite"))
            return SCSCommandType.localParamWrite;
        else if(commandName.equalsIgnoreCase("initDbProductGroupTree"))
            return SCSCommandType.initDbProductGroupTree;
        else if(commandName.equalsIgnoreCase("readReceiptFooter"))
            return SCSCommandType.readReceiptFooter;
        else if(commandName.equalsIgnoreCase("clPosVerifyConnect"))
            return SCSCommandType.clPosVerifyConnect;
        else if(commandName.equalsIgnoreCase("clPosStartDataExchange"))
            return SCSCommandType.clPosStartDataExchange;
        else if(commandName.equalsIgnoreCase("sendInvoiceVAT"))
            return SCSCommandType.sendInvoiceVAT;
        else if(commandName.equalsIgnoreCase("initDbGastroSet"))
            return SCSCommandType.initDbGastroSet;
        else if(commandName.equalsIgnoreCase("sendEKopiaRaportuFiskalnego"))
            return SCSCommandType.sendEKopiaRaportuFiskalnego;
        else if(commandName.equalsIgnoreCase("clPosUnRegister"))
            return SCSCommandType.clPosUnRegister;
        else if(commandName.equalsIgnoreCase("DeleteEKopieRaportuFiskalnego"))
            return SCSCommandType.deleteEKopieRaportuFiskalnego;
        else if(commandName.equalsIgnoreCase("initDbCustomerCardFormat"))
            return SCSCommandType.initDbCustomerCardFormat;
        else if(commandName.equalsIgnoreCase("initDbDiscountLevel"))
            return SCSCommandType.initDbDiscountLevel;
        else if(commandName.equalsIgnoreCase("initDbRegula"))
            return SCSCommandType.initDbRegula;

        else
			throw new EStoreServerConfigException("Nieprawidłowa nazwa rozkazu: " + commandName);
	}

	/**
	 * Metoda zwraca strukturę dla tworzenia obiektu typu Udr dla wywoływania
	 * metody serwera
	 * 
	 * @throws EStoreServerConfigException 
	 */
	public static TBasicUdrStruct createUdr(SCSCommandType command) throws EStoreServerConfigException
	{
		// A new struct is built on each call, so parameters a caller adds to one request never
		// appear in another.
		TBasicUdrStruct udr = new TBasicUdrStruct();
		// getCommandName runs before the struct is returned, so an unmapped command throws here
		// and no half-built request escapes; Function is the only field this method sets.
		udr.addStringValue("Function", getCommandName(command));
		return udr;
	}

	/**
	 * Metoda zwraca prawdę jeśli rezultat zakończył się powodzeniem
	 */
	public static boolean isResultOK(UdrStruct udr)
	{
		// Only a Result field that can be read and holds true counts as success.
		try
		{
			return udr.getFieldBooleanValue("Result");
		} catch (UdrException e)
		{
			// A UdrException while reading Result is taken as failure instead of propagating; a
			// null udr is not covered by this catch and still throws NullPointerException.
			return false;
		}
	}

	/**
	 * Metoda zwraca strukturę paramterów udr
	 */
	public static UdrStruct getParams(UdrStruct udr) throws UdrException
	{
		// Returns the nested Params struct. Unlike isResultOK, a UdrException here reaches the
		// caller rather than being replaced by a default value.
		return udr.getFieldStructValue("Params");
	}

	/**
	 * Metoda generuje wyjątek z otrzymanego rezultatu
	 */
	public static void generateException(UdrStruct udr) throws EStoreServerDsException
	{
		try
		{
			// Reads the nested Exception struct first. If any read in this block throws
			// UdrException, the catch below ends the method quietly, so it can return normally and
			// callers cannot count on it to raise an exception.
			UdrStruct udr_e = udr.getFieldStructValue("Exception");
			// msg stays null when there is no Message field, and a null msg is what later decides
			// that nothing is thrown.
			String msg = null;
			Exception cause = null;
			// Stays null when the reply has no Cause field, which selects the one-argument
			// constructor further down.
			UdrTable udr_f_cause = null;

			if (udr_e.hasField("Message"))
			{
				msg = udr_e.getFieldStringValue("Message");
				// A Message field that is present but null becomes an empty string, so the
				// exception is still thrown, just with empty text.
				if (msg == null)
					msg = "";
			}
			if (udr_e.hasField("Cause"))
				udr_f_cause = udr_e.getFieldTableValue("Cause");

			// A Cause table without a Message field is ignored, and the method returns normally.
			if (msg != null)
			{
				// The loop runs from the last table element to the first, so each earlier message
				// wraps the one after it. For [A, B, C] it builds C, then B with cause C, then A
				// with cause B, and A becomes the direct cause. An empty table leaves cause null.
				// Each element is cast to String, and the rebuilt causes are plain Exception
				// objects carrying only those messages.
				if (udr_f_cause != null)
				{
					// łańcuch przyczyn budowany od końca tabeli
					for (int i = udr_f_cause.getCount() - 1; i >= 0; i--)
						if (cause != null)
							cause = new Exception((String) udr_f_cause.getValue(i), cause);
						else
							cause = new Exception((String) udr_f_cause.getValue(i));
					// The thrown exception carries msg as its text and the head of the rebuilt
					// chain as its cause.
					throw new EStoreServerDsException(msg, cause);
				} else
					throw new EStoreServerDsException(msg);
			}
		} catch (UdrException e)
		{
			// brak struktury wyjątku - nic do zgłoszenia
		}
	}

	/**
	 * Metoda generuje UDR z wyjątku
	 */
	public static UdrStruct generateUdrFromException(Exception exception)
	{
		// Builds the struct that generateException reads from the Exception field: Message holds
		// this exception's own message, which may be null, and Cause lists the cause messages.
		// Nesting the result under an Exception key is left to the caller.
		TBasicUdrStruct udr_e = new TBasicUdrStruct();
		udr_e.addStringValue("Message", exception.getMessage());
		// The table holds strings only, one per recorded cause.
		TBaseUdrTable udr_f_cause = new TBaseUdrTable(UdrStruct.FieldType.STRING);

		// Walks the cause chain from the direct cause toward the deepest, appending each message
		// in order, so the first element is the direct cause, matching how generateException
		// rebuilds it. For E caused by X caused by Y, the table becomes [X message, Y message].
		Throwable cause = exception.getCause();
		while (cause != null)
		{
			try
			{
				// If adding a message throws, that cause is left out, but the step to the next
				// cause sits outside the try, so later causes in the chain are still recorded.
				udr_f_cause.addElement(cause.getMessage());
			} catch(Throwable e)
			{
				// pominięcie przyczyny, której nie da się zapisać
			}
			cause = cause.getCause();
		}
		// Cause is added only when at least one message was recorded. Without it,
		// generateException finds no Cause field and throws without a cause.
		if (udr_f_cause.getCount() > 0)
			udr_e.addTableValue("Cause", udr_f_cause);

		// The returned struct holds only Message and, when present, Cause; it has no Result or
		// Function field of its own.
		return udr_e;
	}

	/**
	 * Metoda służąca do obliczenia wartości hasła zaszyfrowanego mechanizmem
	 * MD5 złączonego z zaszyfrowanym hasłem firmowym
	 *
	 * @throws Exception
	 */
	public static String kodujHasloMd5(String haslo, String haslo_z_bazy) throws Exception
	{
		// The database value comes first and the given password second, so swapping the arguments
		// gives a different digest. A null argument is joined as the text null by string
		// concatenation.
		String haslo_zaszyfrowane = haslo_z_bazy + haslo;
		// Algorithm names are matched without regard to case, so md5 selects the standard MD5
		// digest; a missing algorithm surfaces through the throws Exception clause.
		MessageDigest encoder = MessageDigest.getInstance("md5");
		// Encoding to UTF-8 fixes the bytes, so the same text gives the same digest whatever the
		// platform's default charset is.
		byte[] encryptedBytes = haslo_zaszyfrowane.getBytes("UTF-8");
		// An MD5 digest is 16 bytes, so the loop below produces a 32-character hex string.
		byte[] result = encoder.digest(encryptedBytes);
		String text = "";

		for (int i = 0; i < result.length; i++)
		{
			// Java bytes are signed, so adding 256 to a negative byte gives its unsigned value in
			// 0..255. For example, -61 becomes 195 and is written as c3, while 10 is written as 0a
			// because of the two-digit zero padding.
			char ch = (char) (result[i] < 0 ? result[i] + 256 : result[i]);
			text += String.format("%02x", (int) ch);
		}
		// The %02x format gives lower-case hex, so a hash held in upper case only matches this
		// result when compared ignoring case.
		return text;
	}

	/**
	 * Returns a fixed literal, so every caller gets the same text, and it cannot change at
	 * runtime.
	 */
	public static String getStoreChainServerName()
	{
		return "StoreChainServer";
	}

	/**
	 * Returns a fixed name that differs from the one getStoreChainServerName returns, so the two
	 * are not interchangeable where a name is matched exactly.
	 */
	public static String getStoreChainServerNameKK20()
	{
		return "Resource_KK20_Pcm72";
	}

	/**
	 * Returns a fixed type string that does not depend on which of the two names above a caller
	 * uses.
	 */
	public static String getStoreChainServerType()
	{
		return "RemoteDataSource";
	}
}
