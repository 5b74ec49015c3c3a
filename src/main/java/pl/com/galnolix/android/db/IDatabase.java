/*
 * Declares the storage contract for a point-of-sale data store, and extends IDatabaseBuffer so
 * that callers get a single handle for connection setup, grouped string configuration,
 * transactions and the records of each area. Those areas are products and groups, VAT rates,
 * units, operators, customers, payment forms, currencies, documents and their links, fiscal
 * reports, counters, stock and sale totals. The nested enums are the shared vocabulary.
 * EItemsFields and ECustomerFields choose columns, ETable names tables, and EPaymentType,
 * ECustomerID2Type, DocType and EReceiptToReceiptType map stored integer codes to constants
 * through createEnum, which falls back to a default when no code matches. DocType points into
 * EReceiptToReceiptType, which ties each kind of document to the relation used when it is linked
 * to another document.
 */
package pl.com.galnolix.android.db;

import android.database.Cursor;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptHeaderList;
import pl.com.galnolix.android.db.documents.TBillerReceiptList;
import pl.com.galnolix.android.db.documents.TDocCashInOut;
import pl.com.galnolix.android.db.documents.TDocSms;
import pl.com.galnolix.android.db.documents.TFiscalReport;
import pl.com.galnolix.android.db.documents.TFiscalReportList;
import pl.com.galnolix.android.db.documents.TOperatorShiftStatus;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.product.IDbRecord;
import pl.com.galnolix.android.db.product.TAdditionalBarcode;
import pl.com.galnolix.android.db.product.TAdditionalBarcodeList;
import pl.com.galnolix.android.db.product.TBarcodeFormatList;
import pl.com.galnolix.android.db.product.TCurrency;
import pl.com.galnolix.android.db.product.TCurrencyList;
import pl.com.galnolix.android.db.product.TCustomer;
import pl.com.galnolix.android.db.product.TCustomerCardFormatList;
import pl.com.galnolix.android.db.product.TDiscountDefinedList;
import pl.com.galnolix.android.db.product.TDiscountLevelList;
import pl.com.galnolix.android.db.product.TDocumentNumberFormat;
import pl.com.galnolix.android.db.product.TDocumentNumberFormatList;
import pl.com.galnolix.android.db.product.TGastroSetList;
import pl.com.galnolix.android.db.product.TGastroTransitionList;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.android.db.product.TOperatorList;
import pl.com.galnolix.android.db.product.TOperatorProfile;
import pl.com.galnolix.android.db.product.TOperatorProfileList;
import pl.com.galnolix.android.db.product.TPaymentForm;
import pl.com.galnolix.android.db.product.TPaymentFormList;
import pl.com.galnolix.android.db.product.TProductGroup;
import pl.com.galnolix.android.db.product.TProductGroupList;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.db.product.TProductItemList;
import pl.com.galnolix.android.db.product.TRadDiscountDefinition;
import pl.com.galnolix.android.db.product.TRadDiscountDefinitionList;
import pl.com.galnolix.android.db.product.TSaleTotalizerList;
import pl.com.galnolix.android.db.product.TUnitName;
import pl.com.galnolix.android.db.product.TUnitNameList;
import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.android.db.product.TVatRateList;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * Almost every operation declares the checked EDatabaseException, so callers must catch or
 * propagate it. The exceptions are connect, which declares plain Exception, dispose, which
 * declares nothing, and the barcode lookup of getProductItem, which adds EDatabaseWarning.
 */
public interface IDatabase extends IDatabaseBuffer {

    
    // konfiguracja bazy
    void connect() throws Exception;
    void dispose();
    /**
     * The table list is varargs, so one call can take a single ETable, several of them, or none at
     * all. The interface does not define what an empty list returns.
     */
    boolean isEmpty(ETable... tablesList) throws EDatabaseException;
    void clearTable( ETable table ) throws EDatabaseException;
    IDateTime getDbTime() throws EDatabaseException;
    
    /**
     * Configuration is a two-level string store addressed by group and name. Reading, saving and
     * deleting each take the same pair, so a value is only found again under exactly the group and
     * name it was saved with.
     */
    String readCfgValue( String cfgGroup, String cfgName ) throws EDatabaseException;
    void saveCfgValue( String cfgGroup, String cfgName, String cfgValue ) throws EDatabaseException;
    void deleteCfgValue( String cfgGroup, String cfgName ) throws EDatabaseException;
    /**
     * Only the group is passed here, unlike deleteCfgValue, so this call works on the group as a
     * whole rather than on a single name inside it.
     */
    void deleteCfgGroup( String cfgGroup ) throws EDatabaseException;


    // transakcje    
    void transactionBegin() throws EDatabaseException;
    void transactionEnd() throws EDatabaseException;
    void transactionSuccessful() throws EDatabaseException;


    /**
     * These helpers take an ETable, so they apply to any table constant. ETable.getPrimaryKeyName
     * supplies the key column name for those constants that declare one.
     */
    void clearExternalIds(ETable table) throws EDatabaseException;
    void resetFields(ETable table, String fieldName, String value) throws EDatabaseException;
    boolean existsById(ETable table, int objectId) throws EDatabaseException;


    // pomocnicze
    int execSQL(String statement) throws EDatabaseException;
    void deletePackageReferences(int posOid) throws EDatabaseException;

    // informacje o sklepie
    IShopInfo getShopInfo() throws EDatabaseException;
    void saveShopInfo(IShopInfo shopInfo) throws EDatabaseException;


    /**
     * Column and ordering selectors for product queries. Most constants name a single product
     * field, but ifAll stands for the whole record, and the ifOrderByDefaultBarcode variants carry
     * a sort direction instead of a field. The same enum is used both as a field list and as the
     * orderByField argument.
     */
    enum EItemsFields {ifAll, ifProductId, ifName, ifAbbrevName, ifVatRateId, ifUnitNameId,
        ifProductType, ifDescription1, ifDescription2, ifDescription3, ifDescription4,
        ifDescription5, ifPrice1, ifPrice2, ifPrice3, ifPrice4, ifGroupId, ifPackageId,
        ifDefaultBarcode, ifGastroAttribs, ifKitchenPrinterNumber, ifPriceModifyLevel,
        ifGastroSetElements, ifExternalId, ifIsActive, ifFavorite, ifImageLink, ifPrecission,
        ifSoldAmount, ifSoldValue, isStockAmount, ifHideOnPos, ifZestawJakoReceptura,
        ifOrderByDefaultBarcode, ifOrderByDefaultBarcodeAsc, ifOrderByDefaultBarcodeDesc, ifTangoBarcode,
        ifQuantity, ifTotalBrutto
    }
    /**
     * Takes an array of selected fields, one ordering field, a separate ascending flag, an
     * inactive-record switch and any number of filters. The result is an Android Cursor, which
     * holds database resources until the caller closes it.
     */
    Cursor getProductItemListAsCursor(EItemsFields fields [], final EItemsFields orderByField, boolean orderByAsc, boolean includeInactive, IFilter... filters) throws EDatabaseException;
    Cursor getProductCombinedListAsCursor(int groupId, EItemsFields orderByField, boolean orderByAsc) throws EDatabaseException;

    /**
     * Returns the requested product's fields in a map keyed by EItemsFields with string values.
     * The single-field variant below returns one of those values without building the map.
     */
    HashMap<EItemsFields, String> getProductItemInternalFields(int productId) throws EDatabaseException;
    String getProductItemInternalField(EItemsFields field, int productId) throws EDatabaseException;


    // zmiany kasjerskie
    Cursor getShiftListAsCursor( IFilter... filters ) throws EDatabaseException;

    List<TOperatorShiftStatus> getOpenShifts() throws EDatabaseException;
    /**
     * A shift status can be looked up by sid or by oid. Both lookups return the same
     * TOperatorShiftStatus type, so a caller must pick the method that matches the kind of id it
     * actually holds.
     */
    TOperatorShiftStatus getShiftStatusSid(int sid) throws EDatabaseException;
    TOperatorShiftStatus getShiftStatusOid(int oid) throws EDatabaseException;
    /**
     * Returns an int, in the same way as the other document saves here (saveBillerReceipt,
     * saveFiscalReport, saveCashInOut, saveDocSms, saveRecord).
     */
    int saveShiftStatus(TOperatorShiftStatus shiftStatus) throws EDatabaseException;
    /**
     * The oid parameter is varargs, so one call can ask for the values of several shifts and gets
     * them back in a single UdrStruct.
     */
    UdrStruct getShiftValues(int... oid) throws EDatabaseException;
    void clearAdditionalBarcodes() throws EDatabaseException;


    // pos
    TPosList getPosList() throws EDatabaseException;
    /////////////////////////////////////////////////////////////////////////////////////////////
    // operator
    void saveOperator(TOperator operator, boolean saveAlways) throws EDatabaseException;
    TOperator getOperator(int oid) throws EDatabaseException;
    /**
     * List getters for the dictionaries share three flags: includeHidden, includeWczesniej and
     * asUdrStruct. Operators, customer card formats, barcode formats, VAT rates, units, payment
     * forms, currencies and both discount lists follow this signature. Product groups use their
     * own five-flag form instead.
     */
    TOperatorList getOperatorList(boolean includeHidden, boolean includeWczesniej, boolean asUdrStruct) throws EDatabaseException;
    TOperatorProfileList getOperatorProfileList() throws EDatabaseException;
    void saveOperatorProfile(TOperatorProfile operatorProfile, boolean saveAlways) throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // customers
    ArrayList<Integer> getCustomerIds(IDateTime changedFrom) throws EDatabaseException;
    /**
     * Takes the external id as an int, whereas getCustomerExternalId returns a String and
     * updateCustomerExternalId takes a String. Callers have to convert between the two forms
     * themselves.
     */
    int findCustomerByExternalId(int externalId) throws EDatabaseException;
    TCustomer getCustomer(int customerId) throws EDatabaseException;
    String getCustomerExternalId(int customerId) throws EDatabaseException;
    void updateCustomerExternalId(int customerId, String newExternalId) throws EDatabaseException;
    Cursor getCustomerListAsCursor(ECustomerFields fields [], ECustomerFields sortBy, boolean sortAscending, IFilter... filters) throws EDatabaseException;
    TCustomerCardFormatList getCustomerCardFormatList(boolean includeHidden, boolean includeWczesniej, boolean asUdrStruct) throws EDatabaseException;
    /**
     * Column selectors for getCustomerListAsCursor. cfAll asks for the whole record, while the
     * others name single fields. The same enum also serves as the sortBy argument.
     */
    enum ECustomerFields{cfAll, cfCustomerId, cfName, cfNameAbbrev, cfNip, cfIsActive }


    /////////////////////////////////////////////////////////////////////////////////////////////
    // product item modifications
    int updateProductsActivityOnGroupActivity() throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // barcodes
    String getFirstFreeBarcode(int productItemId) throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // known barcodes
    TBarcodeFormatList getBarcodeFormatList(boolean includeHidden, boolean includeWczesniej, boolean asUdrStruct) throws EDatabaseException;


    /////////////////////////////////////////////////////////////////////////////////////////////
    // vat rates
    TVatRateList getVatRateList(boolean includeHidden, boolean includeWczesniej, boolean asUdrStruct) throws EDatabaseException;
    void saveVatRate(TVatRate vatRate, boolean saveAlways) throws EDatabaseException;
    void saveVatRateLettersTab(UdrTable vatRateLtr) throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // unit names
    TUnitNameList getUnitNameList(boolean includeHidden, boolean includeWczesniej, boolean asUdrStruct) throws EDatabaseException;
    void saveUnitName(TUnitName unitName, boolean saveAlways) throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // product groups
    TProductGroupList getProductGroupList(boolean includeInactive, boolean includeMultiPosFiltered, boolean asUdrStruct, boolean includeVoidBarcode, boolean onlySystemGroups) throws EDatabaseException;
    /**
     * The group tree is addressed by the index and level of a root node, so both values have to
     * describe the same node.
     */
    void removeProductGroupTree(int rootIndex, int rootLevel) throws EDatabaseException;
    void saveProductGroup(TProductGroup productGroup, boolean saveAlways) throws EDatabaseException;
    /**
     * Takes a SparseIntArray, which maps int keys to int values. It is the only product-group save
     * that takes no saveAlways flag.
     */
    void saveProductGroupTree(SparseIntArray groupTableMap) throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // product items
    @Override
    TProductItem getProductItem(String barcode, boolean filterCorrectBarcode, EItemsFields... fieldsToRead) throws EDatabaseException, EDatabaseWarning;
    @Override
    TProductItem getProductItem(int productItemOid, EItemsFields... itemsFields) throws EDatabaseException;
    @Override
    TProductItemList getProductItemList(EItemsFields[] itemFields, EItemsFields orderByField, boolean orderByAsc, IFilter... filters) throws EDatabaseException;
    @Override
    int[] getProductItemIds(EItemsFields orderByField, IFilter... filters) throws EDatabaseException;
    int getProductItemCount(IFilter... filters) throws EDatabaseException;
    @Override
    int getProductItemCountByBarcodeFast(String barcode2Count) throws EDatabaseException;
    /**
     * Two name lookups by barcode. The first is scoped by a POS price level, and the Fast variant
     * instead takes a barcodeSearch switch.
     */
    String getProductItemNameByBarcode(String barcode2Find, int posPricelevel) throws EDatabaseException;
    String getProductItemNameByBarcodeFast(String barcode2Find, boolean barcodeSearch) throws EDatabaseException;
    void updateProductItemExternalId(int newId, String barcode) throws EDatabaseException;
    void updateProductItemPackageReference(int targetId, int toId) throws EDatabaseException;
    UdrStruct getRelatedItemInfo(int productId) throws EDatabaseException;

    /**
     * Receives both a product id and a TProductItem, so callers have to pass a matching pair.
     */
    TGastroSetList getProductItemGastroSetElementList(int productId, TProductItem productItem) throws EDatabaseException;

    @Override
    TAdditionalBarcode getAdditionalBarcode(int productItemOid, String barcode) throws EDatabaseException;
    /**
     * Two lookups with different scope. The list overload is scoped by product oid plus the
     * needSDCheck switch, while the Cursor overload takes no arguments.
     */
    TAdditionalBarcodeList getAdditionalBarcodeList(final int productItemOid, boolean needSDCheck) throws EDatabaseException;
    Cursor getAdditionalBarcodeListAsCursor() throws EDatabaseException;

    void saveProductItem(TProductItem productItem, boolean saveAlways) throws EDatabaseException;
    void saveAdditionalBarcode(TAdditionalBarcode additionalBarcode) throws EDatabaseException;
    void saveAdditionalBarcodeList(int productItemOid, TAdditionalBarcodeList additionalBarcodes) throws EDatabaseException;
    /**
     * Two bulk saves. One takes any List and the other requires an ArrayList; both carry the
     * shared saveAlways flag.
     */
    void saveProductItems(List<TProductItem> productsItems, boolean saveAlways) throws EDatabaseException;
    void saveProductItemsBatch(ArrayList<TProductItem> productsItems, boolean saveAlways) throws EDatabaseException;


    /////////////////////////////////////////////////////////////////////////////////////////////
    // payment forms
    TPaymentFormList getPaymentFormList(boolean includeHidden, boolean includeWczesniej, boolean asUdrStruct) throws EDatabaseException;
    void savePaymentForm(TPaymentForm paymentForm, boolean saveAlways) throws EDatabaseException;
    /**
     * Both range queries return a Pair of Integers built from the filters. Callers read the two
     * ends from first and second.
     */
    Pair<Integer, Integer> getReceiptPrinterPrintoutRange(IFilter... filters) throws EDatabaseException;
    Pair<Integer, Integer> getReceiptPrintoutBounds(IFilter... filters) throws EDatabaseException;
    Cursor getReceiptPackageItemListAsCursor(IFilter... filters) throws EDatabaseException;
    /**
     * Overloaded. The shorter form takes only filters and no ordering arguments.
     */
    Cursor getReceiptProductItemListAsCursor(EItemsFields orderByField, boolean orderByAsc, IFilter... filters) throws EDatabaseException;
    Cursor getReceiptProductItemListAsCursor(IFilter... filters) throws EDatabaseException;
    /**
     * Receipts are identified by an (oid, posOid) pair in this method and in most receipt methods
     * below, so an oid alone does not identify a receipt. The update also records critical and
     * printer error codes, and updateAbsoluteStatus is passed as its own switch.
     */
    void updateBillerReceiptPrinterStatus(int oid, int posOid, TBillerReceipt.EPrinterStatus newStatus, int criticalError, int printerError, boolean updateAbsoluteStatus) throws EDatabaseException;


    /////////////////////////////////////////////////////////////////////////////////////////////
    // currency
    TCurrencyList getCurrencyList(boolean includeHidden, boolean includeWczesniej, boolean asUdrStruct) throws EDatabaseException;
    void saveCurrency(TCurrency currencyItem, boolean saveAlways) throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // discount sets
    TDiscountLevelList getDiscountLevelList(boolean includeHidden, boolean includeWczesniej, boolean asUdrStruct) throws EDatabaseException;
    TDiscountDefinedList getDiscountDefinedList(boolean includeHidden, boolean includeWczesniej, boolean asUdrStruct) throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // gastro
    TGastroTransitionList getGastroTransitions() throws EDatabaseException;
    void saveGastroTransitions(TGastroTransitionList transitions) throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // biller receipts
    TBillerReceipt getBillerReceipt(int oid, int posOid) throws EDatabaseException;
    /**
     * Cashier shift closes are fetched by sid plus posOid. This differs from getBillerReceipt,
     * which takes an oid.
     */
    TBillerReceipt getCashierShiftClose( int sid, int posOid ) throws EDatabaseException;
    /**
     * docTypeFilter is an array and posId is varargs, so one call can cover several document types
     * across several POS ids at the given posTime.
     */
    ArrayList<Integer> getBillerReceiptsIds(IDateTime posTime, boolean asLogical, DocType docTypeFilter[], int... posId) throws EDatabaseException;
    ArrayList<Integer> getBillerReceiptIds(IFilter... filters) throws EDatabaseException;
    /**
     * Hands the caller a UdrClosableIterator rather than a full list, so ids can be consumed one
     * at a time. The closable type means the caller is responsible for closing it.
     */
    UdrClosableIterator getBillerReceiptIdsIterator(IFilter... filters) throws EDatabaseException;
    TBillerReceiptList getBillerReceipts( TBillerReceiptFilter... toFilter ) throws EDatabaseException;
    TBillerReceiptHeaderList getBillerReceiptHeaders(TBillerReceiptFilter... toFilter) throws EDatabaseException;
    /**
     * The single-argument overload sits beside a form that takes an explicit updateCounter switch;
     * both return an int.
     */
    int saveBillerReceipt(TBillerReceipt biller, boolean updateCounter) throws EDatabaseException;
    int saveBillerReceipt(TBillerReceipt biller) throws EDatabaseException;
    /**
     * Receives the receipt's own externalId as a String together with a SparseArray of reply
     * external ids keyed by int.
     */
    void saveBillerReceiptExternalIds(int receiptOid, int posOid, String externalId, SparseArray<String> replyExternalIds) throws EDatabaseException;
    void saveBillerReceiptLastUpdate(int oid, int posOid, IDateTime lastUpdate) throws EDatabaseException;
    void cancelBillerReceipt(int oid, int posOid) throws EDatabaseException;
    void updateBillerReceiptExternalId(TBillerReceipt receipt) throws EDatabaseException;
    void setAndroBillerFlag(int oid, int posOid) throws EDatabaseException;
    void cancelBillerReceiptByExternalId(int externalId, int posOid) throws EDatabaseException;
    IDateTime getFirstDocumentTime() throws EDatabaseException;
    void updateBillerReceiptIsActive(int oid, int posOid, boolean isActive) throws EDatabaseException;
    /**
     * Counts take a single DocType, whereas getBillerReceiptsIds accepts an array of them.
     */
    int getBillerReceiptsCount(IDateTime posTime, boolean asLogical, DocType docTypeFilter) throws EDatabaseException;
    int getBillerReceiptMaxId() throws EDatabaseException;
    int getBillerReceiptLastId(DocType docType) throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // receipt related to receipt
    List<String> getRelatedReceiptsID(int oid, int posOid) throws EDatabaseException;
    TBillerReceiptList getRelatedReceiptsTo(int oid, int posOid, EReceiptToReceiptType relation) throws EDatabaseException;
    List<TBillerReceipt> getRelatedToReceipts(int oid, int posOid, EReceiptToReceiptType relation) throws EDatabaseException;
    void saveReceiptToReceipt(int oid, int posOid, int oidRelated, int posOidRelated, EReceiptToReceiptType relation) throws EDatabaseException;
    /**
     * Looks up a document by transaction UUID, optionally filtered by document type, and returns
     * an int.
     */
    int findDocByTransactionUUID( UUID transactionUUID, DocType docTypeFilter ) throws EDatabaseException;
    int findDocByExternalId( int externalId, DocType docType, boolean isActive, boolean isCashierShift) throws EDatabaseException;

    // free documents
    int readDocCounter(DocType docType) throws EDatabaseException;
    void saveDocCounter(DocType docType, int value) throws EDatabaseException;

    // raporty fiskalne
    TFiscalReport getFiscalReport(int oid, int signedPosId) throws EDatabaseException;
    TFiscalReport getFiscalReportCalculated(int oid, int signedPosId) throws EDatabaseException;
    TFiscalReportList getFiscalReportList(IFilter... filters) throws EDatabaseException;
    ArrayList<Integer> getFiscalReportIds(IFilter... filters) throws EDatabaseException;

    int saveFiscalReport(TFiscalReport report) throws EDatabaseException;
    /**
     * Stores an electronic copy as a UdrStruct under a report oid. ETable names ReportId as the
     * primary key column of FiscalReportECopy.
     */
    int saveFiscalReportECopy(UdrStruct eCopy, int oid) throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // opening balance

    Cursor getOpeningBalance() throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // cash in out

    int saveCashInOut( TDocCashInOut doc ) throws EDatabaseException;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // sms info

    TDocSms getDocSms(int recId) throws EDatabaseException;
    Cursor getSmsListAsCursor( IFilter... filters ) throws EDatabaseException;
    int saveDocSms(TDocSms docSms) throws EDatabaseException;


    ////////////////////////////////////////////////////////////////////////////
    // Formats
    void saveDocumentNumberFormat( TDocumentNumberFormat data ) throws EDatabaseException;
    TDocumentNumberFormat getDocumentNumberFormat(DocType docType) throws EDatabaseException;
    TDocumentNumberFormatList getDocumentNumberFormats() throws EDatabaseException;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // stock
    void stockAmountClearAll() throws EDatabaseException;
    /**
     * Updates stock for one product using an INumber amount and tolerance. stockAmountClearAll
     * covers every product in one call.
     */
    void stockAmountUpdate( int productItemId, INumber amount, INumber tolerance ) throws EDatabaseException;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // sale totalizers
    TSaleTotalizerList saleTotalizerGetList() throws EDatabaseException;
    /**
     * Sale totalizers take four separate INumber amounts for each product, and
     * saleTotalizerClearAll clears them all.
     */
    void saleTotalizerUpdate(int productItemId, INumber amount1,  INumber amount2,  INumber amount3,  INumber amount4) throws EDatabaseException;
    void saleTotalizerClearAll() throws EDatabaseException;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // RAD
    TRadDiscountDefinitionList getRadDiscountDefinitionList() throws EDatabaseException;
    void saveRadDiscountDefinition(TRadDiscountDefinition radDiscount) throws EDatabaseException;
    /**
     * RAD discount definitions are deleted by a String code, and getRadDiscountActive looks one up
     * by a POS code.
     */
    void deleteRadDiscountDefinition(String code) throws EDatabaseException;
    TRadDiscountDefinition getRadDiscountActive(String posCode) throws EDatabaseException;


    /**
     * A generic save for any IDbRecord. haveToUpdate is passed through to choose the write mode.
     */
    int saveRecord(final IDbRecord udrRecord, boolean haveToUpdate) throws EDatabaseException;

    // pomocnicze
    enum ETable
    {Config(""), Pos("PosId"), PosGroup("PosGroupId"), Operator("OperatorId"), OperatorProfile("ProfileId"),
        Barcode(""),
        ProductDescription(""),
        Product("ProductId"), ProductGroup("GroupId"), VatRate("VatRateId"), VatRateLtr(""), UnitName("UnitNameId"),
        ReceiptDescription(""),
        ReceiptItem(""), ReceiptItemIndex(""), ReceiptCurrency(""),
        ReceiptPayment(""), ReceiptVat(""),
        Receipt(""), ReceiptToReceipt(""),
        PaymentPlan(""),
        GastroElement(""), GastroElementList(""),
        ProductGroupTree(""),  PosDocCounter(""),
        FiscalReportVat(""), FiscalReport(""),
        OperatorShift(""),
        Currency(""), PaymentForm(""), BarcodeFormat(""), ProfileConfig(""),
        Customer(""),
        FiscalReportECopy("ReportId"), GastroTransition(""), CustomerCardFormat("CustomerCardFormatId"), DiscountLevel("LevelNumber"),
        DiscountDefined("DiscountDefinedId"), Country("CountryId"), RadDiscountDefinition("");

        /**
         * Fixed when each constant is built and exposed only through getPrimaryKeyName, so it
         * cannot change at runtime.
         */
        private final String primaryKeyName;

        ETable(String primaryKeyName) {
            this.primaryKeyName = primaryKeyName;
        }

        public String getPrimaryKeyName() {
            return primaryKeyName;
        }
    }

    /**
     * Payment types, each pairing a stored integer code (0 to 6) with an Android string resource
     * id from R for its display name.
     */
    enum EPaymentType {
        pt00_Cash(0, R.string.app_pform_Cash),
        pt01_Credit(1, R.string.app_pform_Credit),
        pt02_Card(2, R.string.app_pform_Card),
        pt03_Check(3, R.string.app_pform_Check),
        pt04_Coupon(4, R.string.app_pform_Coupon),
        pt05_Moneytransfer(5, R.string.app_pform_MoneyTransfer),
        pt06_Other(6, R.string.app_pform_Other);

        private final int value;
        private final int nameResId;

        EPaymentType(int value, int nameResId) {
            this.value = value;
            this.nameResId = nameResId;
        }

        public int getValue() {
            return value;
        }

        public int getNameResId() {
            return nameResId;
        }

        /**
         * Scans values() in declaration order for a matching code. An unknown code falls back to
         * pt00_Cash, so createEnum(7) and createEnum(0) both return pt00_Cash, and the original
         * code cannot be recovered from the result.
         */
        static public EPaymentType createEnum(int value) {
            for (EPaymentType type : EPaymentType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return pt00_Cash;
        }
    }

    /**
     * Customer second-id kinds keyed by integer code. The codes skip from 3 to 9 and then jump to
     * 9999 for id99_Unknown.
     */
    enum ECustomerID2Type {
        id00_None(0),
        id01_Nip(1),
        id02_Pesel(2),
        id03_Regon(3),
        id09_Other(9),
        id99_Unknown(9999);

        private final int value;

        ECustomerID2Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unmatched codes map to id99_Unknown, so createEnum(5) returns id99_Unknown. Its getValue
         * then gives 9999, not 5, which means a round trip does not keep an unknown code.
         */
        public static ECustomerID2Type createEnum(int value) {
            for (ECustomerID2Type type : ECustomerID2Type.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return id99_Unknown;
        }

    }

    /**
     * Document kinds. Each carries a stored integer code, a primary EReceiptToReceiptType (null
     * for several kinds, such as dtCashIn and dtFrozenReceipt) and a string resource for the
     * comment title. Several kinds share commentTitle_Unspecified.
     */
    enum DocType {
        dtReceipt(1, EReceiptToReceiptType.rtr16_receiptToFrozen, R.string.commentTitle_Receipt),
        dtCashIn(3, null, R.string.commentTitle_CashIn),
        dtCashOut(4, null, R.string.commentTitle_CashOut),
        dtDocumentOnOpen(5, null, R.string.commentTitle_Unspecified),
        dtDocumentOnClose(6, null, R.string.commentTitle_Unspecified),
        dtReturnToReceipt(8, EReceiptToReceiptType.rtr02_refundToReciept, R.string.commentTitle_ReturnToReceipt),
        dtInvoiceFromReceipt(9, EReceiptToReceiptType.rtr01_invoiceToReceipt, R.string.commentTitle_InvoiceFromReceipt),
        dtFrozenReceipt(20, null, R.string.commentTitle_FrozenReceipt),
        dtInvoice(29, EReceiptToReceiptType.rtr17_invoiceToFrozen, R.string.commentTitle_Invoice),
        dtInvoiceCorrection(30, EReceiptToReceiptType.rtr21_invoiceCorrectionToInvoice, R.string.commentTitle_InvoiceCorrection),
        dtDocumentOnCloseGroup(32, null, R.string.commentTitle_Unspecified),
        dtOrderInternal(1003, null, R.string.commentTitle_Unspecified),
        dtInventory(1005, null, R.string.commentTitle_Unspecified),
        dtWZ(1015, null, R.string.commentTitle_Unspecified),
        dtBO(1022, null, R.string.commentTitle_Unspecified),
        dtSms(5001, null, R.string.commentTitle_Unspecified),
        dtUnknown( 9999, null, R.string.commentTitle_Unspecified );

        private final int value;
        /**
         * Can be null, so callers of getPrimaryRelationType must check for null before use. For
         * example, dtReceipt yields rtr16_receiptToFrozen, dtInvoice yields rtr17_invoiceToFrozen
         * and dtCashOut yields null.
         */
        private final EReceiptToReceiptType primaryRelationType;
        private final int commentTitleResId;

        DocType(int value, EReceiptToReceiptType primaryRelationType, int commentTitleResId) {
            this.value = value;
            this.primaryRelationType = primaryRelationType;
            this.commentTitleResId = commentTitleResId;
        }

        public int getValue() {
            return value;
        }

        public EReceiptToReceiptType getPrimaryRelationType()  {
            return primaryRelationType;
        }

        public int getCommentTitleResId() {
            return commentTitleResId;
        }

        /**
         * Linear scan over values(), which builds a new array on each call in Java. The codes have
         * gaps, so createEnum(2) matches nothing and returns dtUnknown, whose own code is 9999.
         */
        static public DocType createEnum( int value ) {
            for ( DocType type: DocType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return dtUnknown;
        }

    }

    /**
     * Relation kinds linking one document to another, keyed by integer code. The sequence skips 18
     * and 20 and jumps to 21; rtrXX_Unknown uses 9999.
     */
    enum EReceiptToReceiptType {
        rtr00_default(0),
        rtr01_invoiceToReceipt(1),
        rtr02_refundToReciept(2),
        rtr03_cashTransferToRefund(3),
        rtr04_formulaToReceipt(4),
        rtr05_formulaCorrectiveToRefund(5),
        rtr06_reclamationForReceipt(6),
        rtr07_returnForDocument(7),
        rtr08_packagesRotationToReceipt(8),
        rtr09_temporaryDocumentToReceipt(9),
        rtr10_previousVersionToReceipt(10),
        rtr11_safeCloseToOpen(11),
        rtr12_safeInventoryPayIn(12),
        rtr13_safeInventoryPayOut(13),
        rtr14_frozenToFrozen(14),
        rtr15_refundToReclamation(15),
        rtr16_receiptToFrozen(16),
        rtr17_invoiceToFrozen(17),
        rtr19_cashierShiftsGroup(19),
        rtr21_invoiceCorrectionToInvoice(21),
        rtrXX_Unknown( 9999 );
        private final int value;

        EReceiptToReceiptType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Falls back to rtrXX_Unknown when no constant matches. For example, createEnum(18) and
         * createEnum(20) both return rtrXX_Unknown because those codes are absent from the list.
         */
        static public EReceiptToReceiptType createEnum(int value) {
            for ( EReceiptToReceiptType type: EReceiptToReceiptType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return rtrXX_Unknown;
        }

    }


}
