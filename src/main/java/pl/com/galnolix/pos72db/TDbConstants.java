/*
 * Declares the integer and string codes that tag documents, links between documents, description
 * and item-index slots, loyalty rules, statuses and device kinds, grouped into nested classes,
 * interfaces and enums with no behaviour of their own. The top-level document-type codes flow into
 * TDbSelectDateDocumentList, which turns each one into a decimal string key. For some keys it
 * appends a ":"-separated suffix or joins two codes with "WITH", and ReclamationStatus values feed
 * three of those keys. Numbers repeat across groups (101 is both LotStoreParam.Description1 and
 * ReceiptDescriptionType.zntxTekst1), so a code only has meaning together with the group it is
 * read from. The only mutable state is the non-final fields in ReceiptItemIndexType and
 * ConfigGroup.
 */
package pl.com.galnolix.pos72db;

public class TDbConstants {

    /**
     * Document-type codes. The low block covers 0 to 33 with no gap, the high block covers 1001 to
     * 1024 with no gap, and 1998 and 1999 stand apart. Declaration order differs from value order
     * (20, 19, 18, 16 and later 17), but no two codes share a value. As static final ints with
     * constant initializers they are inlined into classes compiled against them, so changing a
     * value needs those classes recompiled too.
     */
    public static final int Reserved = 0;
    public static final int Receipt = 1;
    public static final int Canceled_receipt = 2;
    public static final int Pay_in = 3;
    public static final int Pay_out = 4;
    public static final int Document_on_open = 5;
    public static final int Document_on_close = 6;
    public static final int Bills = 7;
    public static final int RECEIPTREFUND = 8;
    public static final int InvoiceForReceipt = 9;
    public static final int Formula = 10;
    public static final int Formula_Correction = 11;
    public static final int ReceiptRefundInvoice = 12;
    public static final int ReceiptExternalRelease = 13;
    public static final int ExternalRelease = 14;
    public static final int Domestic_Release = 15;
    public static final int FrozenReceipt = 20;
    public static final int DOKUMENT_FIFO = 19;
    public static final int PRZYJECIE_ZUZYTYCH_OPAKOWAN = 18;
    public static final int NOTAOBCIAZENIOWA = 16;
    public static final int SafeOpen = 21;
    public static final int SafeClose = 22;
    public static final int SafePayIn = 23;
    public static final int SafePayOut = 24;
    public static final int SafeAcceptation = 25;
    public static final int SafeRelease = 26;
    public static final int SafeInventory = 27;
    public static final int ZamowienieKuchenne = 28;
    public static final int FakturaFiskalna = 29;
    public static final int FakturaFiskalnaKorekta = 30;
    public static final int FakturaVat = 31;
    public static final int Document_on_close_group = 32;
    public static final int OrderFromCustomer = 33;
    public static final int FiscalReportList = 1998;
    public static final int Lot = 1999;
    /**
     * BO, RW and PW are declared in descending order (1022, 1021, 1020); together with 1023, 1024
     * and the 1001 to 1019 run below, they fill the high block.
     */
    public static final int BO = 1022;
    public static final int RW = 1021;
    public static final int PW = 1020;
    public static final int PrzerzutMW = 1023;
    public static final int WZOczekujacy = 1024;
    public static final int ExternalDelivery = 1001;
    public static final int InternalDelivery = 1002;
    public static final int InternalOrder = 1003;
    public static final int InternalDeliveryCorrection = 1004;
    public static final int Inventory = 1005;
    public static final int Reclamation = 1006;
    public static final int Waste = 1007;
    public static final int ExternalDeliveryCorrection = 1008;
    public static final int InternalIssue = 1009;
    public static final int ZwrotDoDostawcy = 1010;
    public static final int Kontrakt = 1011;
    public static final int ZamowienieZewnetrzne = 1012;
    public static final int PrzesuniecieTowarowPrzecenionych = 1013;
    public static final int ZmianaStawekVat = 1014;
    public static final int WydanieZewnetrzne = 1015;
    public static final int ObrotOpakowaniami = 1016;
    public static final int Tymczasowy = 1017;
    public static final int PoprzedniaWersja = 1018;
    public static final int Stan_Stacji = 1019;

    /**
     * Declared apart from the rest, 17 closes the gap between 16 and 18 in the low block.
     */
    public static final int WYDANIE_PREZENTU = 17;

    /**
     * Not a document-type code; its value 50 lies outside both code blocks above.
     */
    public static final int ExportDocumentPartSize = 50;

    /**
     * Ordinals follow declaration order: onlyAvailableItems 0, decreaseQuantityItem 1,
     * fullQuantityItem 2. Reordering or inserting constants changes ordinal() and compareTo
     * results, while name() stays tied to each identifier.
     */
    public enum OrderItemsRealizationStrategy {
        onlyAvailableItems,
        decreaseQuantityItem,
        fullQuantityItem
    }

    /**
     * Builds string keys from the document-type codes: the code in decimal, optionally followed by
     * ":" and a suffix, or two codes joined by "WITH" with no separator. Because String.valueOf is
     * a method call, these fields are not compile-time constants. They are computed when this
     * nested class is first initialized and are read at run time, so a renumbered type code above
     * carries through to every key built from it.
     */
    public static class TDbSelectDateDocumentList {

        /**
         * The suffix pieces are private, so other classes see only the finished keys. The "A", "U"
         * and numeric suffixes all go after this separator; the WITH joins do not use it.
         */
        private static final String separator = ":";
        private static final String postfixAcceptation = "A";
        private static final String postfixUpdate = "U";
        private static final String postfixWith = "WITH";

        /**
         * Plain keys are the bare code, e.g. "1" here and "8" for ReceiptRefund, which reads the
         * upper-case RECEIPTREFUND constant.
         */
        public static final String Receipt = String.valueOf(TDbConstants.Receipt);
        public static final String ReceiptExternalRelease = String.valueOf(TDbConstants.ReceiptExternalRelease);
        public static final String ExternalRelease = String.valueOf(TDbConstants.ExternalRelease);
        public static final String InvoiceForReceipt = String.valueOf(TDbConstants.InvoiceForReceipt);
        public static final String ReceiptRefundInvoice = String.valueOf(TDbConstants.ReceiptRefundInvoice);

        public static final String Domestic_Release = String.valueOf(TDbConstants.Domestic_Release);
        public static final String ReceiptRefund = String.valueOf(TDbConstants.RECEIPTREFUND);

        public static final String ExternalDelivery = String.valueOf(TDbConstants.ExternalDelivery);
        /**
         * Gives "1001:A"; the Update key on the next line gives "1001:U".
         */
        public static final String ExternalDeliveryAccceptation = String.valueOf(TDbConstants.ExternalDelivery) + separator + postfixAcceptation;
        public static final String ExternalDeliveryUpdate = String.valueOf(TDbConstants.ExternalDelivery) + separator + postfixUpdate;

        public static final String ExternalDeliveryCorrection = String.valueOf(TDbConstants.ExternalDeliveryCorrection);
        /**
         * Joins two codes with no separator: 1001 + "WITH" + 1008 gives "1001WITH1008".
         */
        public static final String ExternalDeliveryWithCorrection = String.valueOf(TDbConstants.ExternalDelivery) + postfixWith + String.valueOf(TDbConstants.ExternalDeliveryCorrection);

        public static final String Reclamation = String.valueOf(TDbConstants.Reclamation);
        /**
         * Gives "1006:U", and the acceptation key on the next line gives "1006:A".
         */
        public static final String ReclamationUpdate = String.valueOf(TDbConstants.Reclamation) + separator + postfixUpdate;
        public static final String ReclamationAccceptation = String.valueOf(TDbConstants.Reclamation) + separator + postfixAcceptation;
        /**
         * Appends the literal 2, giving "1006:2". Unlike the three keys below, it does not read
         * ReclamationStatus, so edits to that interface leave this key unchanged.
         */
        public static final String ReclamationActive = String.valueOf(TDbConstants.Reclamation) + separator + 2;
        /**
         * The int status is concatenated in decimal: odrzucona 6 gives "1006:6", and wymiana 5 on
         * the next line gives "1006:5".
         */
        public static final String ReclamationRejected = String.valueOf(TDbConstants.Reclamation) + separator + ReclamationStatus.odrzucona;
        public static final String ReclamationPositive = String.valueOf(TDbConstants.Reclamation) + separator + ReclamationStatus.wymiana;
        /**
         * The only three-part key: przyjecieZwrotu 4 plus a trailing literal 1 gives "1006:4:1".
         */
        public static final String ReclamationToRefund = String.valueOf(TDbConstants.Reclamation) + separator + ReclamationStatus.przyjecieZwrotu + separator + 1;

        /**
         * Both keys share the ZwrotDoDostawcy code and differ only in the trailing literal:
         * "1010:1" here and "1010:0" below. These digits match ReturnType.ExternalDeliveryReturn
         * and InternalDeliveryReturn by number only; they are written as literals, not read from
         * that interface.
         */
        public static final String ReturnExternal = String.valueOf(TDbConstants.ZwrotDoDostawcy) + separator + 1;
        public static final String ReturnInternal = String.valueOf(TDbConstants.ZwrotDoDostawcy) + separator + 0;

        public static final String InternalOrder = String.valueOf(TDbConstants.InternalOrder);
        /**
         * Gives "1003:A" and "1003:U". The OrderFromCustomer keys below follow the same pattern
         * from the low block, giving "33", "33:A" and "33:U".
         */
        public static final String InternalOrderAcceptation = String.valueOf(TDbConstants.InternalOrder) + separator + postfixAcceptation;
        public static final String InternalOrderUpdate = String.valueOf(TDbConstants.InternalOrder) + separator + postfixUpdate;
            
        public static final String OrderFromCustomer = String.valueOf(TDbConstants.OrderFromCustomer);
        public static final String OrderFromCustomerAcceptation = String.valueOf(TDbConstants.OrderFromCustomer) + separator + postfixAcceptation;
        public static final String OrderFromCustomerUpdate = String.valueOf(TDbConstants.OrderFromCustomer) + separator + postfixUpdate;

        /**
         * Built from ZamowienieZewnetrzne, so the key is "1012".
         */
        public static final String ExternalOrder = String.valueOf(TDbConstants.ZamowienieZewnetrzne);

        public static final String InternalDelivery = String.valueOf(TDbConstants.InternalDelivery);
        public static final String InternalDeliveryAccceptation = String.valueOf(TDbConstants.InternalDelivery) + separator + postfixAcceptation;
        public static final String InternalDeliveryUpdate = String.valueOf(TDbConstants.InternalDelivery) + separator + postfixUpdate;

        public static final String InternalDeliveryCorrection = String.valueOf(TDbConstants.InternalDeliveryCorrection);
        /**
         * Gives "1002WITH1004", built the same way as ExternalDeliveryWithCorrection.
         */
        public static final String InternalDeliveryWithCorrection = String.valueOf(TDbConstants.InternalDelivery) + postfixWith + String.valueOf(TDbConstants.InternalDeliveryCorrection);

        public static final String InternalIssue = String.valueOf(TDbConstants.InternalIssue);
        /**
         * Built from WydanieZewnetrzne, giving "1015", while InternalIssue above gives "1009".
         */
        public static final String ExternalIssue = String.valueOf(TDbConstants.WydanieZewnetrzne);

        public static final String Waste = String.valueOf(TDbConstants.Waste);
        /**
         * Gives "1007:U"; Waste has no acceptation key here.
         */
        public static final String WasteUpdate = String.valueOf(TDbConstants.Waste) + separator + postfixUpdate;

        public static final String Formula = String.valueOf(TDbConstants.Formula);
        /**
         * Built from PrzesuniecieTowarowPrzecenionych, giving "1013".
         */
        public static final String ProductShift = String.valueOf(TDbConstants.PrzesuniecieTowarowPrzecenionych);

        public static final String Inventory = String.valueOf(TDbConstants.Inventory);
        public static final String InventoryUpdate = String.valueOf(TDbConstants.Inventory) + separator + postfixUpdate;
        /**
         * Uses a numeric suffix, "1005:1", which is distinct from InventoryUpdate "1005:U".
         */
        public static final String InventoryAnalyse = String.valueOf(TDbConstants.Inventory) + separator + 1;

        public static final String PackageRotation = String.valueOf(TDbConstants.ObrotOpakowaniami);
        /**
         * Gives "1016:U", from ObrotOpakowaniami 1016.
         */
        public static final String PackageRotationUpdate = String.valueOf(TDbConstants.ObrotOpakowaniami) + separator + postfixUpdate;

        /**
         * Gives "1020" here and "1021" on the next line.
         */
        public static final String PW = String.valueOf(TDbConstants.PW);
        public static final String RW = String.valueOf(TDbConstants.RW);

        /**
         * Both keys come from the low block: "3" here and "31" for FakturaVat.
         */
        public static final String Pay_in = String.valueOf(TDbConstants.Pay_in);
        public static final String FakturaVat = String.valueOf(TDbConstants.FakturaVat);
    }

    /**
     * Interface constants are implicitly public static final, so these modifiers, and those in the
     * other interfaces below, add nothing; the values run 0 to 4.
     */
    public interface DocumentSourceType {

        public static final int unknown = 0;
        public static final int pos = 1;
        public static final int minimatket = 2;
        public static final int exchange = 3;
        public static final int edi = 4;
    }

    /**
     * Values start at 1, so 0 matches none of these lot types.
     */
    public interface LotType {

        public static final int defaultValue = 1;
        public static final int storno = 2;
        public static final int notRelatedToLot = 3;
        public static final int fifoLot = 4;
    }

    /**
     * Uses 101 to 104, the same numbers as ReceiptDescriptionType.zntxTekst1 to zntxTekst4; only
     * the group a reader consults tells them apart.
     */
    public interface LotStoreParam {

        public static final int Description1 = 101;
        public static final int Description2 = 102;
        public static final int Description3 = 103;
        public static final int Description4 = 104;
    }

    /**
     * Values are sparse, from 0 to 120 with gaps (none between 1 and 5, or between 90 and 119).
     * All 24 are distinct, and a new entry must take an unused number to keep them so.
     */
    public static class PointsRuleParamType {

        public static final int Excluded = 0;
        public static final int ZNACZENIE_ASORTYMENTY_WYZWALAJACE = 1;
        public static final int ZNACZENIE_PREFIXKODU_LUB_PROG_Z_WYKL_ASORT_DLA_REG_PUNKT_PROP = 5;
        public static final int ZNACZENIE_OGRPODSTAWYRABATU = 10;
        public static final int ZNACZENIE_TOWARY = 11;
        public static final int ZNACZENIE_ASORTYMENTY = 12;
        public static final int ZNACZENIE_WYZWALACZ_TOWAR = 15;
        public static final int ZNACZENIE_WYZWALACZ_ASORTYMENTY = 16;
        public static final int ZNACZENIE_KODPROMOEMISJA = 20;
        public static final int ZNACZENIE_KODPROMO = 21;
        public static final int ZNACZENIE_GODZ_OD = 30;
        public static final int ZNACZENIE_GODZ_DO = 31;
        public static final int ZNACZENIE_GODZ_DNI_TYGODNIA = 32;
        public static final int ZNACZENIE_ZAOKRRABATU = 40;
        public static final int ZNACZENIE_INFONAKUPON = 50;
        public static final int ZNACZENIE_REKLAMANAPARAGONIE = 51;
        public static final int ZNACZENIE_TEKST_POD_RABATOWANA_POZYCJA = 52;
        public static final int ZNACZENIE_TRYB_KOMUNIKATU = 55;
        public static final int ZNACZENIE_TRYB_WYLICZANIA_PROGU = 60;
        public static final int ZNACZENIE_GRAFIKA_0 = 70;
        public static final int ZNACZENIE_GRAFIKA_1 = 71;
        public static final int ZNACZENIE_TRYB_REGULASKLEP = 90;

        public static final int ZNACZENIE_ID_PCM_119 = 119;

        public static final int ZNACZENIE_MPLATFORM_PROMOTIONID = 120;
    }

    /**
     * One-character strings, "L" and "P"; as compile-time constants they are inlined where used.
     */
    public static class PointsRulePrefixExternalId {
        public static final String PrefixLP = "L";
        public static final String PrefixPCL = "P";
    }

    /**
     * Three-character string prefixes 990 to 993. Each long form below repeats the matching short
     * one with 8 in place of the leading 9, e.g. Points "991" and PointsLong "891".
     */
    public static class PCLoyaltyPrefixCouponCode {
        public static final String Offline = "990";
        public static final String Points = "991";
        public static final String Voucher = "992";
        public static final String Online = "993";

        public static final String OfflineLong = "890";
        public static final String PointsLong = "891";
        public static final String VoucherLong = "892";
        public static final String OnlineLong = "893";
    }

    /**
     * Index slots run 0 to 24 with no gap and no repeat, though DiscountName 24 is declared before
     * StockQuantity 23.
     */
    public static class ReceiptItemIndexType {

        public static final int Petrol = 0;
        /**
         * description through Comment2 are plain static ints, not final. They are read at run time
         * rather than inlined, cannot serve as switch case labels, and an assignment anywhere
         * changes the index for every reader in the process.
         */
        public static int description = 1;
        public static int serialNumber = 2;
        public static int PowiazaniePoz = 3;
        public static int ParentUUID = 4;
        public static int ExtRecItemInfo = 5;
        public static int GastroComments = 6;
        public static int ModifiedForKitchen = 7;
        public static int StornoTypeForKitchen = 8;
        public static int UUID = 9;
        public static int SentToKitchen = 10;
        public static int ParentReceiptItemId = 11;
        public static int Lot = 12;
        public static int Comment1 = 13;
        public static int Comment2 = 14;
        /**
         * From here the fields are final again and act as compile-time constants.
         */
        public static final int BaseItemExtId = 15;
        public static final int ItemRelatedInfo = 16;
        public static final int ItemOrderForKitchen = 17;
        public static final int CommentsToItem = 18;
        public static final int ItemRelatedInfoExt = 19;
        public static final int ItemChangedPriceRetail = 20;
        public static final int SkladnikZestawuProduktUUID = 21;
        public static final int LinkItemToOrderFromCustomerItem = 22;
        public static final int DiscountName = 24;
        /**
         * ilość towaru na stanie
         */
        public static final int StockQuantity = 23;
    }

    public static class ReceiptCouponType {
        public static final int Default = 0;
    }

    /**
     * Link kinds run 0 to 23 with no gap and no repeat.
     */
    public static class ReceiptToReceiptType {

        public static final int Default = 0;
        /**
         * faktura na paragon
         */
        public static final int InvoiceToReceipt = 1;
        public static final int RefundToReciept = 2;
        public static final int CashTransferToRefund = 3;
        public static final int FormulaToReceipt = 4;
        public static final int FormulaCorrectiveToRefund = 5;
        public static final int ReclamationForReceipt = 6;
        public static final int ReturnForDocument = 7;
        public static final int PackagesRotationToReceipt = 8;
        public static final int TemporaryDocumentToReceipt = 9;
        public static final int PreviousVersionToReceipt = 10;
        public static final int SafeCloseToOpen = 11;
        public static final int SafeInventoryPayIn = 12;
        public static final int SafeInventoryPayOut = 13;
        public static final int FrozenToFrozen = 14;
        public static final int RefundToReclamation = 15;
        /**
         * dokument do zamrożenia
         */
        public static final int ReceiptToFrozen = 16;
        public static final int InvoiceVatToWZ = 17;
        public static final int PayInToInvoiceVat = 18;
        public static final int CashierShiftCloseGroup = 19;
        public static final int FormulaToDocument = 20;
        public static final int InvoiceCorrectionToInvoice = 21;
        public static final int CreatedByOrderFromCustomer = 22;
        public static final int FormulaToFormula = 23;
    }

    /**
     * Slot numbers run from 0 to 113 and are declared out of value order (52 before 51, 93 before
     * 92, 113 between 58 and 59). Only 99 and 100 are unused, and the rest are distinct within
     * this group.
     */
    public interface ReceiptDescriptionType {

        public static final int Default = 0;
        public static final int DocumentTextComment = 1;
        public static final int ReceipRefundCashOutDescription = 2;
        public static final int InvoiceAddtionalInfoRegistrationNumber = 3;
        public static final int InvoiceAddtionalInfoName = 4;
        public static final int InvoiceAddtionalInfoMeterInfo = 5;
        public static final int InvoiceAddtionalInfoComment = 6;
        public static final int InvoiceAddtionalInfoCarType = 7;
        public static final int DocumentSource = 8;
        public static final int ZmianaTime = 9;
        public static final int TextInfo = 10;
        public static final int KitchenInfo = 11;
        public static final int ExportedReceipt = 12;
        public static final int SendedPart = 13;
        public static final int PcmCustomerId = 14;
        public static final int NotChangeStockOnPcmSynchronization = 15;
        public static final int AirlineTicket = 16;
        public static final int ReceiptQuestion = 17;
        public static final int KitchenComment = 18;
        public static final int GastroTableNumber = 19;
        /**
         * da dokumentu iformacja czy bylo ruszane
         */
        public static final int RecEditorInfo = 20;
        public static final int Tandems = 21;
        public static final int ExtRecInfo = 22;
        /**
         * informacja dodatkowa
         */
        public static final int ExtRecItemsInfo = 23;
        public static final int ChangedByFifo = 24;
        public static final int UpdatetByPcm = 25;
        public static final int GastroComments = 26;
        /**
         * histroia platnosci ReceiptPaymentsHistoryBean
         */
        public static final int ReceiptPaymentHistory = 27;
        public static final int ReclamationReason = 28;

        public static final int ReclamationRealisation = 29;
        public static final int ReclamationDecision = 30;
        public static final int OperationDateAfterAccept = 31;
        /**
         * Status zamrażanego dokumentu
         */
        public static final int FrozenKitchenOrderStatus = 32;
        /**
         * informacja o ostatniej aktualizacji zestawy inwentaryzacyjnego
         * (lotu)
         */
        public static final int InventoryLotCleared = 33;
        /**
         * informacja o NIP klienta
         */
        public static final int CustomerNip = 34;
        public static final int ApplicationType = 35;
        public static final int ReturnType = 36;
        public static final int ItemTandemGroup = 37;
        public static final int ItemTandemParent = 38;
        public static final int KitchenInfoPosNo = 39;
        public static final int KitchenInfoOrderNo = 40;
        public static final int KitchenInfoOrderTime = 41;
        public static final int FrozenKOSOrderStatus = 42;
        public static final int FrozenKOSOperatorLogin = 43;
        public static final int FrozenKOSDoneMessage = 44;
        public static final int ReceiptRefundComment2 = 45;
        public static final int TransactionUUID = 46;
        /**
         * data sprzedaży na fakturze
         */
        public static final int InvoiceDateOfSale = 47;
        /**
         * Id paragonu, na którym odsprzedawano
         */
        public static final int OriginalReceiptExtId = 48;
        public static final int ServiceRequestId = 49;
        /**
         * Decyzja operatora aplikacji serwisowej po sprawdzeniu aktualnego stanu
         * zespolenia obu dokumentów w przypadku usterki - podjecie decyzji,
         * ktory dokument wysyłamy na serwer. 0 - rozpatrywane, 1-
         * wysyłany/znaleziony MT, 2- wysyłany/znaleziony Pos 3 - oba istnieją
         * 4- żaden z dokumentów nie istnieje
         */
        public static final int ServiceOfflineResponse = 50;
        /**
         * Declared ahead of SmsSentDateTime 51 although its value is higher.
         */
        public static final int DeliveryInTransit = 52;
        /**
         * czas w milisekundach wysłania smsa do klienta
         */
        public static final int SmsSentDateTime = 51;
        public static final int FrozenReceiptLastEditedPosId = 53;
        public static final int InvoicePaidIn = 54;
        public static final int InvoicePaymentFormType = 55;
        /**
         * czy dokument pending na ktorym operujemy jest zablokowany do edycji
         */
        public static final int LockedForEdition = 56;
        /**
         * czy dokument pending na ktorym operujemy jest zablokowany do edycji
         */
        public static final int LockedForEditionGastro = 57;
        public static final int PcmDokZmiana = 58;
        /**
         * The highest value in the group, declared between 58 and 59.
         */
        public static final int roomReservationId = 113;
        /**
         * The sixteen zntxDruk fields take 59 to 74. The zntxPlatnikDruk fields below repeat the
         * same sixteen suffixes in the same order at 75 to 90, so each payer slot is its
         * counterpart plus 16, e.g. zntxDrukNIP 60 and zntxPlatnikDrukNIP 76.
         */
        public static final int zntxDrukNazwa = 59;
        public static final int zntxDrukNIP = 60;
        public static final int zntxDrukUlica = 61;
        public static final int zntxDrukKod = 62;
        public static final int zntxDrukMiasto = 63;
        public static final int zntxDrukAdres = 64;
        public static final int zntxDrukBank = 65;
        public static final int zntxDrukKonto = 66;
        public static final int zntxDrukNrDomu = 67;
        public static final int zntxDrukNrLokalu = 68;
        public static final int zntxDrukWojewodztwo = 69;
        public static final int zntxDrukPowiat = 70;
        public static final int zntxDrukGmina = 71;
        public static final int zntxDrukPoczta = 72;
        public static final int zntxDrukKrajNazwa = 73;
        public static final int zntxDrukKrajKod = 74;
        public static final int zntxPlatnikDrukNazwa = 75;
        public static final int zntxPlatnikDrukNIP = 76;
        public static final int zntxPlatnikDrukUlica = 77;
        public static final int zntxPlatnikDrukKod = 78;
        public static final int zntxPlatnikDrukMiasto = 79;
        public static final int zntxPlatnikDrukAdres = 80;
        public static final int zntxPlatnikDrukBank = 81;
        public static final int zntxPlatnikDrukKonto = 82;
        public static final int zntxPlatnikDrukNrDomu = 83;
        public static final int zntxPlatnikDrukNrLokalu = 84;
        public static final int zntxPlatnikDrukWojewodztwo = 85;
        public static final int zntxPlatnikDrukPowiat = 86;
        public static final int zntxPlatnikDrukGmina = 87;
        public static final int zntxPlatnikDrukPoczta = 88;
        public static final int zntxPlatnikDrukKrajNazwa = 89;
        public static final int zntxPlatnikDrukKrajKod = 90;
        /**
         * The payer Przelew pair, 97 and 98, does not follow the plus-16 pattern: it sits 2 above
         * zntxDrukPrzelew1 95 and zntxDrukPrzelew2 96.
         */
        public static final int zntxPlatnikDrukPrzelew1 = 97;
        public static final int zntxPlatnikDrukPrzelew2 = 98;

        /**
         * Values 91 to 98 are split across the two print groups and the order-from-customer
         * fields, and are declared out of order (93 before 92).
         */
        public static final int CashierShiftType = 91;
        /**
         * Typ dokumentu, jaki ma być wygenerowany z OrderFromCustomer
         */
        public static final int OrderFromCustomerCreateDocument = 93;
        public static final int OrderFromCustomerPayment = 92;
        public static final int AndroBillerFlag = 94;
        public static final int zntxDrukPrzelew1 = 95;
        public static final int zntxDrukPrzelew2 = 96;
        public static final int zntxCustomerCannotBeChanged = 111;
        /**
         * ID_TRANSAKCJI z loyalty wykorzystana do powiazania z voucherem
         */
        public static final int LoyaltyTransactionId = 112;
        /**
         * Text slots 101 to 110 in order; LotStoreParam reuses 101 to 104.
         */
        public static final int zntxTekst1 = 101;
        public static final int zntxTekst2 = 102;
        public static final int zntxTekst3 = 103;
        public static final int zntxTekst4 = 104;
        public static final int zntxTekst5 = 105;
        public static final int zntxTekst6 = 106;
        public static final int zntxTekst7 = 107;
        public static final int zntxTekst8 = 108;
        public static final int zntxTekst9 = 109;
        public static final int zntxTekst10 = 110;

    }

    /**
     * Pending states run 0 to 4 with no gap.
     */
    public static class ReceiptIsPendingType {

        public static final int Default = 0;
        /**
         * dokument czeka
         */
        public static final int IsPending = 1;
        /**
         * dokument czeka na wyslanie za pomoca EDI
         */
        public static final int IsWaitingForSendingViaEDI = 2;
        public static final int UnfinishedDoc = 3;
        public static final int SendToBlockEdit = 4;

    }

    /**
     * Package-private, so only classes in pl.com.galnolix.pos72db can reach this group.
     */
    static class ConfigGroup {

        /**
         * Not final, so any class in the package can reassign it and every later reader sees the
         * new value; unlike the final constants, it is not inlined.
         */
        static String DocDescription = "_docDescription";
    }

    public static class CashierClearingType {

        public static final int CashierClearing = 0;
        public static final int CashierPartClearing = 1;
    }

    /**
     * Each PCL entry is its default counterpart plus 1000: CouponDefaultUsed 1 pairs with
     * CouponPCLUsed 1001, and CouponDefaultValue 2 with CouponPCLValue 1002.
     */
    public static class CashierClearingDescriptionType {

        public static final int CouponDefaultUsed = 1;
        public static final int CouponDefaultValue = 2;
        public static final int CouponPCLUsed = 1001;
        public static final int CouponPCLValue = 1002;
    }

    /**
     * InActivePromotion 1001 stands apart from the 0 to 2 run.
     */
    public static class PricePlanType {

        public static final int Default = 0;
        public static final int ProgrammedPriceChange = 1;
        public static final int Promotion = 2;
        public static final int InActivePromotion = 1001;
    }

    /**
     * Device kinds run 0 to 5 with no gap.
     */
    public static class PosType {

        public static final int Printer = 0;
        public static final int SupervisorBackOffice = 1;
        public static final int MinimarketBackOffice = 2;
        public static final int LabelScale = 3;
        public static final int PriceChecker = 4;
        public static final int AndroBiller = 5;
    }

    /**
     * Ordinals follow declaration order (PurchaseStandardPrice 0, PurchaseWarehousePrice 1,
     * RetailPrice 2), so reordering changes ordinal(). These constants are separate from the int
     * codes in PriceLevel, where RetailPrice is 1.
     */
    public enum InternalReturnDocumentPriceLevel {
        PurchaseStandardPrice,
        PurchaseWarehousePrice,
        RetailPrice
    }

    /**
     * Levels run 1 to 6, so 0 names no price level.
     */
    public static interface PriceLevel {

        public static final int RetailPrice = 1;
        public static final int WholesalePrice = 2;
        public static final int NightPrice = 3;
        public static final int AdditionalPrice = 4;
        public static final int PurchasePrice = 5;
        public static final int WarehousePrice = 6;
    }

    /**
     * Shift states run 0 to 5 with no gap.
     */
    public static class OperatorShiftStatus {

        public static final int Open = 0;
        public static final int Close = 1;
        public static final int Lock = 2;
        public static final int CloseAndCleared = 3;
        public static final int CloseAndClearedAndDayClosed = 4;
        public static final int ServiceOpen = 5;
    }

    public interface DocumentSSDescriptionType {

        public static final int DocumentSS_Hose_Description = 0;
        public static final int DocumentSS_Tank_Description = 1;
    }

    /**
     * Description types run 0 to 16 with no gap, with FleetCode taking 1 between
     * DescType_Description_1 and DescType_Description_2.
     */
    public interface ProductDescriptionType {

        public static final int DescType_Description_1 = 0;
        public static final int FleetCode = 1;
        public static final int DescType_Description_2 = 2;
        public static final int DescType_Description_3 = 3;
        public static final int DescType_Description_4 = 4;
        public static final int DescType_Description_5 = 5;
        public static final int DescType_DiscountLimits = 6;
        public static final int DescType_GastroComments = 7;
        public static final int SaleDestination = 8;
        public static final int DiscountedProductCode = 9;
        public static final int StanCentralnegoMagazynu = 10;
        public static final int GastroSerwisProc = 11;
        public static final int KitchenPrinterNumberTab = 12;
        public static final int DanieNaWage = 13;
        public static final int ZestawJakoReceptura = 14;
        public static final int UslugaGastronomiczna = 15;
        public static final int UslugaCateringowa = 16;

    }

    public interface ReturnType {

        public static final int InternalDeliveryReturn = 0;
        public static final int ExternalDeliveryReturn = 1;
    }

    public interface FiscalDocType {

        public static final int Reserved = 0;
        public static final int DailyReport = 1;
    }

    /**
     * Order states run 0 to 7 with no gap.
     */
    public interface OrderStatus {

        public static final int Oczekujace = 0;
        public static final int Odrzucone = 1;
        public static final int Potwierdzone = 2;
        public static final int Wrealizacji = 3;
        public static final int CzesciowoZrealizowane = 4;
        public static final int Zrealizowane = 5;
        public static final int Przygotowane = 6;
        public static final int ZrealizowanePDFEmail = 7;

    }

    /**
     * States run 0 to 2.
     */
    public interface CorrectedReceiptType {

        public static final int NotCorrected = 0;
        public static final int CorrectedNotReaded = 1;
        public static final int CorrectedReaded = 2;
    }

    public static class IngredientType {

        public static final int Reserved = 0;
        public static final int ImportDataExchange = 1;
        public static final int ProductShift = 2;
    }

    public static class Pos72ImageGroupType {
        public final static int PointsRule = 1;
    }

    public static class Pos72ImageRelationType {
        public final static int PCLRule = 1;
    }

    /**
     * Customer description types run 0 to 15 with no gap.
     */
    public interface CustomerDescriptionType {

        public static final int Default = 0;
        public static final int LicensePlates = 1;
        public static final int CarDriverNames = 2;
        public static final int Imie = 3;
        public static final int Nazwisko = 4;
        public static final int Haslo = 5;
        public static final int OdbPlatnik = 6;
        public static final int DostPlatnik = 7;
        public static final int PlatnikKontrahenta = 8;
        public static final int ZgodaNaPrzetwarzanieDanychOsobowych = 9;
        public static final int FleetCentralId = 10;
        public static final int CzynnyPodatnikUE = 11;
        public static final int CzynnyPodatnikNonUE = 12;
        public static final int CzynnyPodatnikVat = 13;
        public static final int BlokadaSprzedazy = 14;
        public static final int CzynnyPodatnikVatDataSprawdzenia = 15;
    }

    public static class LicensePlateType {

        public static final int LicensePlateForCustomer = 0;
        public static final int LicensePlateForCustomerCard = 1;
    }

    public static class DocExtStatus {

        public static final int DEFAULT = 0;
        /**
         * Written in hexadecimal; 0x01 equals 1.
         */
        public static final int INVOICE_VAT_CREATED_FROM_RECEIPT = 0x01;
    }

    public static class DiscountRuleLoyaltySystem {

        public static final int Reserved = 0;
        public static final int DiscountForReceipt = 1;
        public static final int NewCustomerCard = 2;
    }

    /**
     * Only 0 and 2 are defined, so 1 matches no product type here.
     */
    public static class PointsRuleProductType {

        public static final int DISCOUNT = 0;
        public static final int TRIGGER = 2;
    }

    /**
     * Values fall in groups: 0 to 3; 10, 14, 15 and 17; 100 to 112 with no gap; and 9999 on its
     * own. All are distinct.
     */
    public interface PointsRuleLoyaltySystem {
        public static final int Reserved = 0;
        public static final int ProportionalValue = 1;
        public static final int ProductMix = 2;
        public static final int ProductAny = 3;
        public static final int RabatProc_ZRekiNaParagon = 100;
        public static final int RabatProc_ZRekiNaPozycje = 101;
        public static final int RabatProc_WidelkiRabatowe = 102;
        public static final int RabatProc_KartotekaKlienta = 103;
        public static final int RabatProc_KartotekaTowaru = 104;
        public static final int RabatProc_PoziomyRabatowe = 105;
        public static final int RabatProc_RegulRabatowych = 106;
        public static final int ZmianaCenyZReki = 107;
        public static final int RabatKwotowy_NaParagon = 108;
        public static final int RabatKwotowy_Kuponowy = 109;
        /**
         * Declared before 110, so declaration order is not value order here.
         */
        public static final int NarzutProcentowy_NaPozycje = 111;
        public static final int NarzutProcentowy_NaParagon = 110;
        public static final int NarzutKwotowy_NaParagon = 112;
        public static final int FiscalPresent = 10;
        public static final int PresentIssue = 14;
        public static final int NoPoints = 15;
        public static final int Package = 17;
        /**
         * Far above every other value in the group.
         */
        public static final int AllNotKnownRulesFromPcm = 9999;

    }

    /**
     * Statuses run 0 to 4.
     */
    public static class TaskStatus {

        public static final int Reserved = 0;
        public static final int Acknolege = 1;
        public static final int OK = 2;
        public static final int Error = 3;
        public static final int Request = 4;
    }

    /**
     * Two ranges: 0 to 3 and 1001 to 1003.
     */
    public static class TaskType {

        public static final int Reserved = 0;
        public static final int FiscalReportDaily = 1;
        public static final int PeriodReportShort = 2;
        public static final int PeriodReportFull = 3;
        public static final int BrakRaportuDobowego = 1001;
        public static final int LukaWRaportachDobowych = 1002;
        public static final int NadmiarowyRaportDobowy = 1003;
    }

    /**
     * Three of these values, przyjecieZwrotu 4, wymiana 5 and odrzucona 6, are concatenated into
     * TDbSelectDateDocumentList keys, so renumbering them changes those keys too.
     */
    public interface ReclamationStatus {

        public final static int przyjeta = 0;
        public final static int wRozpatrzeniu = 1;
        public final static int uRzeczoznawcy = 2;
        public final static int naprawa = 3;
        public final static int przyjecieZwrotu = 4;
        public final static int wymiana = 5;
        public final static int odrzucona = 6;
    }

    /**
     * String tags whose values equal their field names.
     */
    public interface PendingOwner {

        public static final String Unfinished = "Unfinished";
        public static final String EdiImport = "EdiImport";
        public static final String MarketImp = "MarketImp";
    }

    /**
     * "PCM5" starts with "PCM", so a startsWith test against pcm also matches pcm5, while equals
     * tells them apart.
     */
    public interface EdiFormat {

        public static final String pcm = "PCM";
        public static final String pcm5 = "PCM5";
    }

}
