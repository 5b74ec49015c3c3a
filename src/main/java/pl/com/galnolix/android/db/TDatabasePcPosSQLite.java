/*
 * Stores and reads the point-of-sale data of a single Android SQLiteDatabase, which the
 * constructor opens writable and dispose closes. Most readers build SQL text whose WHERE starts
 * with 1=1 and gains " AND …" fragments from filters, then pass named parameters and a
 * column-to-type map to TSQLiteTools.readIterator; writers go through TSQLiteTools.execSQL. Five
 * dictionary lists are kept in fields, each tagged with the activity flags it was read with, and
 * saving one of those dictionaries drops or reloads its copy. Products, receipts, fiscal reports
 * and shift totals are built by calling simpler readers of this class in sequence, and saving an
 * existing product or receipt deletes its child rows before inserting them again. Methods
 * returning a Cursor leave it open for the caller.
 */
package pl.com.galnolix.android.db;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.db.documents.ADoc;
import pl.com.galnolix.android.db.documents.EReceiptDescriptionType;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptCurrency;
import pl.com.galnolix.android.db.documents.TBillerReceiptHeaderList;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem;
import pl.com.galnolix.android.db.documents.TBillerReceiptItemIndex;
import pl.com.galnolix.android.db.documents.TBillerReceiptList;
import pl.com.galnolix.android.db.documents.TBillerReceiptPayment;
import pl.com.galnolix.android.db.documents.TBillerReceiptPaymentPlan;
import pl.com.galnolix.android.db.documents.TBillerReceiptVat;
import pl.com.galnolix.android.db.documents.TDocCashInOut;
import pl.com.galnolix.android.db.documents.TDocSms;
import pl.com.galnolix.android.db.documents.TFiscalReport;
import pl.com.galnolix.android.db.documents.TFiscalReportList;
import pl.com.galnolix.android.db.documents.TOperatorShiftStatus;
import pl.com.galnolix.android.db.documents.gastroset.TGastroSetListEditor;
import pl.com.galnolix.android.db.documents.gastroset.TGastroSetProductEditor;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.filters.TProductItemFilter;
import pl.com.galnolix.android.db.product.EProductType;
import pl.com.galnolix.android.db.product.IDbRecord;
import pl.com.galnolix.android.db.product.TAdditionalBarcode;
import pl.com.galnolix.android.db.product.TAdditionalBarcodeList;
import pl.com.galnolix.android.db.product.TBarcodeFormat;
import pl.com.galnolix.android.db.product.TBarcodeFormatList;
import pl.com.galnolix.android.db.product.TCurrency;
import pl.com.galnolix.android.db.product.TCurrencyList;
import pl.com.galnolix.android.db.product.TCustomer;
import pl.com.galnolix.android.db.product.TCustomerCardFormat;
import pl.com.galnolix.android.db.product.TCustomerCardFormatList;
import pl.com.galnolix.android.db.product.TDiscountDefined;
import pl.com.galnolix.android.db.product.TDiscountDefinedList;
import pl.com.galnolix.android.db.product.TDiscountLevel;
import pl.com.galnolix.android.db.product.TDiscountLevelList;
import pl.com.galnolix.android.db.product.TDocumentNumberFormat;
import pl.com.galnolix.android.db.product.TDocumentNumberFormatList;
import pl.com.galnolix.android.db.product.TGastroSetElement;
import pl.com.galnolix.android.db.product.TGastroSetList;
import pl.com.galnolix.android.db.product.TGastroSetProduct;
import pl.com.galnolix.android.db.product.TGastroTransition;
import pl.com.galnolix.android.db.product.TGastroTransitionList;
import pl.com.galnolix.android.db.product.TList;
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
import pl.com.galnolix.android.db.product.TSaleTotalizer;
import pl.com.galnolix.android.db.product.TSaleTotalizerList;
import pl.com.galnolix.android.db.product.TShopInfo;
import pl.com.galnolix.android.db.product.TUnitName;
import pl.com.galnolix.android.db.product.TUnitNameList;
import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.android.db.product.TVatRateList;
import pl.com.galnolix.android.pcm72db.TCashInOutByExtType;
import pl.com.galnolix.android.privileges.TControlledOperation;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.ESQLLException;
import pl.com.galnolix.sqlite.TSQLLClosableIterator;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * SQLite access for the POS data. VAT rates, product groups and unit names are cached per set of
 * active and inactive flags, and group writes clear the group cache.
 *
 * Baza danych PcPOSa.
 *
 * SQLite implementation of the product part of IDatabase. A product's barcodes, descriptions and
 * gastro-set rows are stored in separate tables keyed by ProductId, and saving an existing product
 * rewrites them.
 *
 * SQLite-backed implementation of the point-of-sale database queries. Each query reads through a
 * UdrClosableIterator, which is always closed in a finally block.
 *
 * SQLite-backed receipt queries. Each method builds SQL text plus named parameters, reads rows
 * through TSQLiteTools.readIterator using a column-to-type map, and rethrows any failure as
 * EDatabaseException.
 *
 * SQLite implementation of the biller receipt reads. A receipt is loaded from the Receipt table
 * together with its rows in ReceiptItem, ReceiptPayment, ReceiptCurrency, PaymentPlan and
 * ReceiptItemIndex, matched by ReceiptId and PosId.
 *
 * Operacje na bazie danych dla aplikacji POS SQLite
 *
 * SQLite implementation of the database interface. Table names come from ETable.toString() and are
 * formatted straight into the SQL text.
 *
 * SQLite-backed store for shifts, shift totals and cash-in/out and SMS documents; every failure is
 * rethrown as EDatabaseException with the original as cause.
 *
 * SQLite implementation of the point-of-sale database, reading and writing through TSQLiteTools on
 * the wrapped SQLiteDatabase.
 *
 * SQLite implementation of the PC-POS database operations. Every method wraps failures in
 * EDatabaseException, and statements use named parameters bound through TSqlDbNamedFactory.
 *
 * This is the SQLite-backed database access, and all of its queries run against db.
 *
 * Klasa implementująca dostęp do danych bazy PcPos.
 *
 * Klasa TDatabasePcPosSQLite jest bazadanych pc-pos zaimplementowana na bazie
 * SQLite
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {
	private final IEventJournal log;
	//SQLite context
	private final SQLiteDatabase db;
	/**
	 * Cached lists; every save of a VAT rate, VAT letter table or unit name resets the matching
	 * one to null.
	 * One buffered list per dictionary, tagged with the flags it was read with.
	 */
	private TVatRateList bufVatRateList = null;
	/**
	 * Currency cache, tagged with the hasActive and hasNotActive flags it was read with. Unlike
	 * the other caches it is not cleared by a save: saveCurrency replaces it at once with a fresh
	 * read of active currencies only. A later request for all currencies therefore misses the
	 * cache and reads the table again.
	 */
	private TCurrencyList bufCurrencyList = null;
	/**
	 * Payment form cache, tagged like the others and set to null by savePaymentForm.
	 * convertForms2Ids, getReceiptPayments and readShiftValues3 all ask for (true, true, true), so
	 * the copy those callers share holds both active and inactive forms.
	 */
	private TPaymentFormList bufPaymentFormList = null;
	/**
	 * Product group cache. Its key is three flags: hasActive, hasNotActive and
	 * hideOnHiddenOnBiller. saveProductGroup and saveProductGroupTree reset it to null, but
	 * removeProductGroupTree leaves it as it is.
	 */
	private TProductGroupList bufProductGroupList = null;
	/**
	 * Unit name cache keyed by the two activity flags; saveUnitName resets it to null after every
	 * save.
	 */
	private TUnitNameList bufUnitNameList = null;

	/**
	 * Comma list of Receipt.Type values. The shift-total queries in getShiftValues and the
	 * readShiftValues helpers spell out the same list as literal text. A change to the document
	 * types counted in a shift has to be made in each of those places.
	 */
	private static final String SHIFT_DOC_TYPES_IN = "1,8,29,30";
	
	/**
	 * Opens the database through the helper's getWritableDatabase, which can run the helper's
	 * create or upgrade callbacks on first use. The handle is kept for the life of this object and
	 * every method below runs on it; nothing reopens it after dispose.
	 */
	public TDatabasePcPosSQLite(SQLiteOpenHelper dbOpenHelper, IEventJournal log) throws EDatabaseException {
		this.log = log;
		db = dbOpenHelper.getWritableDatabase();
	}
	
	/**
	 * Closes the one shared handle. Any call made after this runs against a closed database, so
	 * dispose has to be the last call on the instance.
	 */
	@Override
	public void dispose() {
		db.close();
	}
	
	/**
	 * Returns the cached group list unless useCache is false, nothing is cached yet, or the cached
	 * list was read with different hasActive, hasNotActive or hideOnHiddenOnBiller values. In
	 * those cases it reads the groups and the tree again and caches the result. withProductsCount
	 * only shapes a fresh read; it is not among the checks that decide whether to read.
	 */
	@Override
	public TProductGroupList getProductGroupList(boolean useCache, boolean hideOnHiddenOnBiller, boolean hasActiveProducts, boolean hasNotActiveProducts, boolean withProductsCount)
			throws EDatabaseException {
		if (!useCache || this.bufProductGroupList == null || 
			this.bufProductGroupList.hasActive != hasActiveProducts || 
			this.bufProductGroupList.hasNotActive != hasNotActiveProducts ||
			this.bufProductGroupList.hideOnHiddenOnBiller != hideOnHiddenOnBiller) {			
			// Two iterators are open at once here, one over groups and one over tree links. Both
			// are declared before the try so that the finally block can close whichever was
			// opened.
			UdrClosableIterator productGroupsIterator = null;
			UdrClosableIterator productGroupTreeIterator = null;
			try {			
				final ArrayList<IFilter> filters = new ArrayList<IFilter>();
				final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
	
				final StringBuilder where = new StringBuilder();
				
				// The activity flags go through the shared addIsActiveFilter, which fills where
				// and params. The builder is later pasted straight after WHERE 1=1, so every
				// fragment it holds begins with its own AND.
				addIsActiveFilter(filters, where, params, hasActiveProducts, hasNotActiveProducts);
				
				final String whereHideOnPos;
				// Boolean.parseBoolean is true only for the text "true" in any letter case. A
				// missing AndroBiller/HideOnPos entry, which readCfgValue returns as null,
				// therefore counts as false and leaves hidden products in the counts. The extra
				// condition narrows only the product-count subquery, not which groups are listed.
				final boolean dontShowHiddenGroupsOnPos = Boolean.parseBoolean(readCfgValue("AndroBiller", "HideOnPos"));
				if (dontShowHiddenGroupsOnPos) whereHideOnPos = " AND HideOnPos = 0";
				else whereHideOnPos = "";
				
		    	// With counts, ItemCount is a correlated subquery over active products of each
		    	// group; a group with seven active and two inactive products shows 7. Without
		    	// counts the column is the constant -1, so TProductGroupList always finds an
		    	// ItemCount column. The activity filter in where applies to the ProductGroup rows
		    	// themselves.
		    	final String SQL = withProductsCount
		    			? String.format("SELECT ProductGroup.*, (SELECT COUNT(*) FROM Product WHERE Product.GroupId = ProductGroup.GroupId AND Product.IsActive = 1%s) AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", whereHideOnPos, where.toString())
		    			: String.format("SELECT ProductGroup.*, -1 AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", where.toString());
				// The group rows are typed by TProductGroup.getFields(), so ItemCount and the
				// ProductGroup columns come back with the types the list expects.
				productGroupsIterator = TSQLiteTools.readIterator(db, SQL, params, TProductGroup.getFields());				
	
		    	// ProductGroupTree holds parent GroupId and ChildGroupId pairs. They are read raw
		    	// with a two-column type map and handed to TProductGroupList together with the
		    	// groups.
		    	final HashMap<String, FieldType> fields = new HashMap<String, FieldType>();
		    	fields.put("GroupId", FieldType.INTEGER);
		    	fields.put("ChildGroupId", FieldType.INTEGER);
				final String SQL2 = String.format("SELECT * FROM ProductGroupTree");
				
				productGroupTreeIterator = TSQLiteTools.readIterator(db, SQL2, null, fields);
				
				// The new list becomes the cache before it is returned. It carries the flags it
				// was read with, so the next call can tell whether it still fits.
				this.bufProductGroupList = new TProductGroupList(productGroupsIterator, productGroupTreeIterator, hideOnHiddenOnBiller, hasActiveProducts, hasNotActiveProducts);
				return this.bufProductGroupList;
			} catch (Exception e) {
				throw new EDatabaseException("Błąd podczas odczytu listy grup towarowych z bazy.", e);
			} finally {
				// Both iterators are closed here whether the list was built or an error was
				// thrown. TProductGroupList must therefore take everything it needs from them
				// during construction.
				if (productGroupsIterator != null) productGroupsIterator.close();
				if (productGroupTreeIterator != null) productGroupTreeIterator.close();
			}			
		}		
		return this.bufProductGroupList;
	}	
	
	/**
	 * Reads every GastroTransition row together with the name of its product. The LEFT JOIN keeps
	 * transitions whose ProductId matches no product; their Name is null. The VAT list comes from
	 * getVatRateList with the cache allowed and active rates only, and TGastroTransitionList
	 * receives it together with the rows.
	 */
	@Override
	public TGastroTransitionList getGastroTransitions() throws EDatabaseException {
		UdrClosableIterator iterator = null;
		try {
			final ArrayList<ISqlDbStatementNamedParam> prms = new ArrayList<ISqlDbStatementNamedParam>();
			final String SQL = String.format("SELECT gt.Type, gt.VatRateId, gt.ProductId, p.Name FROM GastroTransition gt LEFT JOIN Product p ON gt.ProductId = p.ProductId");
			iterator = TSQLiteTools.readIterator(db, SQL, prms, TGastroTransition.getFields());
			// Asking for the VAT list while the transition iterator is open is fine:
			// getVatRateList may run its own queries and closes its iterators before returning.
			final TVatRateList vatList = this.getVatRateList(true, true, false);

			return new TGastroTransitionList(iterator, vatList);
		} catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy usług gastronomicznych z bazy.", e);
		} finally {
			if (iterator != null) iterator.close();
		}
	}

	/**
	 * Replaces the whole gastro transition configuration inside one transaction. All rows are
	 * deleted, then only transitions with a ProductId above zero are inserted, so a list holding
	 * ProductId 5, 0 and 7 leaves two rows. If any statement throws, transactionSuccessful is
	 * never reached, and transactionEnd in the finally block rolls the delete back, so the old
	 * configuration survives.
	 */
	@Override
	public void saveGastroTransitions(TGastroTransitionList gastroTransitions) throws EDatabaseException {
		try {
			transactionBegin();
			try {
				// Usuń dotychczasową konfigurację
				final ArrayList<ISqlDbStatementNamedParam> prms = new ArrayList<ISqlDbStatementNamedParam>();
				TSQLiteTools.execSQL(db, "DELETE FROM GastroTransition", prms, null);
				
				// Zapisz nową konfigurację (tylko pozycje z przypisanym towarem)
				for (TGastroTransition tgt : gastroTransitions.getElements()) {
					if (tgt.getProductId() > 0)
						TSQLiteTools.execSQL(db, tgt.toSQLInsert(), tgt.toSQLParams(), "");
				}

				// Reached only after every insert succeeded. This is what lets transactionEnd
				// commit instead of rolling back.
				transactionSuccessful();
			}
			catch (ESQLLException e) {
				throw new EDatabaseException("Błąd podczas zapisu konfiguracji usług gastronomicznych", e);
			}
		}
		finally {
			// Runs on every path, including the one where the catch rethrows, so the transaction
			// opened above is always ended on this thread.
			transactionEnd();
		}
	}


	/**
	 * Uses the same cache test as the other dictionaries, keyed by hasActiveVatRates and
	 * hasNotActiveVatRates. A fresh read loads the VatRate rows ordered by Value and the whole
	 * VatRateLtr table ordered by Letter, copies both into UdrTables, and builds the list from the
	 * two tables.
	 */
	@Override
	public TVatRateList getVatRateList(boolean useCache, boolean hasActiveVatRates, boolean hasNotActiveVatRates) throws EDatabaseException {
		if (!useCache || this.bufVatRateList == null || this.bufVatRateList.hasActive != hasActiveVatRates || this.bufVatRateList.hasNotActive != hasNotActiveVatRates) {
			UdrClosableIterator vatRatesIterator = null;
			UdrClosableIterator vatRatesLtrIterator = null;
			try {			
				final ArrayList<IFilter> filters = new ArrayList<IFilter>();
				final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
	
				final StringBuilder where = new StringBuilder();
				// The activity filter narrows VatRate only; VatRateLtr is always read in full.
				addIsActiveFilter(filters, where, params, hasActiveVatRates, hasNotActiveVatRates);
				
				final String SQL = String.format("SELECT * FROM VatRate WHERE 1=1%s ORDER BY Value", where.toString());		
				vatRatesIterator = TSQLiteTools.readIterator(db, SQL, params, TVatRate.getFields());
	
				// The rows are copied out of the iterator into a UdrTable so that the first cursor
				// can be closed before the letter table is queried.
				final ArrayList<UdrStruct> reasonsList = new ArrayList<UdrStruct>();
				while (vatRatesIterator.next()) {
					final UdrStruct struct = vatRatesIterator.getCurrentValue();
					reasonsList.add(struct);
				}
				final UdrTable vatRates = UdrFactory.collection2UdrTable(reasonsList);
				// Closed early on purpose. The finally block closes only the most recently opened
				// iterator, so this one must already be closed by the time the letter iterator
				// exists.
				vatRatesIterator.close();		
	
				final String SQL_LTR = String.format("SELECT * FROM VatRateLtr ORDER BY Letter", where.toString());
				// The letter rows are read with the VatRate type map; Letter and Value are looked
				// up through it as well.
				vatRatesLtrIterator = TSQLiteTools.readIterator(db, SQL_LTR, params, TVatRate.getFields());
	
				final ArrayList<UdrStruct> vatRatesLtrList = new ArrayList<UdrStruct>();
				while (vatRatesLtrIterator.next()) {
					final UdrStruct struct = vatRatesLtrIterator.getCurrentValue();
					vatRatesLtrList.add(struct);
				}
				final UdrTable vatRatesLtr = UdrFactory.collection2UdrTable(vatRatesLtrList);
				
				// The combined list is cached with its flags. saveVatRate and
				// saveVatRateLettersTab set bufVatRateList back to null, so the next call after
				// either save reads again.
				this.bufVatRateList = new TVatRateList(vatRates, vatRatesLtr, hasActiveVatRates, hasNotActiveVatRates);
				return this.bufVatRateList;
			} catch (Exception e) {
				throw new EDatabaseException("Błąd podczas odczytu listy stawek VAT z bazy.", e);
			} finally {
				// Zamykany jest ostatnio otwarty iterator
				if (vatRatesLtrIterator != null) vatRatesLtrIterator.close();
				else if (vatRatesIterator != null) vatRatesIterator.close();
			}
		}
		
		return this.bufVatRateList;
	}

	/**
	 * Cached like the VAT list and keyed by the two activity flags. Names are sorted with COLLATE
	 * LOCALIZED, the Android SQLite collation that follows the device locale rather than raw
	 * character codes.
	 */
	@Override
	public TUnitNameList getUnitNameList(boolean useCache, boolean hasActiveUnits, boolean hasNotActiveUnits) throws EDatabaseException {
		if (!useCache || this.bufUnitNameList == null || 
			this.bufUnitNameList.hasActive != hasActiveUnits || this.bufUnitNameList.hasNotActive != hasNotActiveUnits) {			
			UdrClosableIterator iterator = null;
			try {			
				final ArrayList<IFilter> filters = new ArrayList<IFilter>();
				final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
	
				final StringBuilder where = new StringBuilder();
				addIsActiveFilter(filters, where, params, hasActiveUnits, hasNotActiveUnits);
				
				final String SQL = String.format("SELECT * FROM UnitName WHERE 1=1%s ORDER BY Name COLLATE LOCALIZED", where.toString());		
				iterator = TSQLiteTools.readIterator(db, SQL, params, TUnitName.getFields());
				// The list is built and cached before the finally block closes the iterator, so it
				// must copy all rows it needs while being constructed.
				this.bufUnitNameList = new TUnitNameList(iterator, hasActiveUnits, hasNotActiveUnits);
				return this.bufUnitNameList;
			} catch (Exception e) {
				throw new EDatabaseException("Błąd podczas odczytu listy jednostek miary z bazy.", e);
			} finally {
				if (iterator != null) iterator.close();
			}
		}
		
		return this.bufUnitNameList;
	}

	/**
	 * Reads barcode formats from the table on every call; there is no cache for them. The activity
	 * flags narrow the rows through addIsActiveFilter, and the result is ordered by Prefix.
	 */
	@Override
	public TBarcodeFormatList getBarcodeFormatList(boolean reload, boolean hasActiveBarcodes, boolean hasNotActiveBarcodes) throws EDatabaseException {
		UdrClosableIterator iterator = null;
		try {			
			final ArrayList<IFilter> filters = new ArrayList<IFilter>();
			final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			final StringBuilder where = new StringBuilder();
			addIsActiveFilter(filters, where, params, hasActiveBarcodes, hasNotActiveBarcodes);
			
			final String SQL = String.format("SELECT * FROM BarcodeFormat WHERE 1=1%s ORDER BY Prefix", where.toString());		
			iterator = TSQLiteTools.readIterator(db, SQL, params, TBarcodeFormat.getFields());
			return new TBarcodeFormatList(iterator);
		} catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy formatów kodów z bazy.", e);
		} finally {
			if (iterator != null) iterator.close();
		}
	}

	/**
	 * Builds each profile as a fresh TBasicUdrStruct holding ProfileId, Type, Name and ExternalId.
	 * A profile that has ProfileConfig rows also gets an authorities table. The structs are then
	 * fed to TOperatorProfileList through an in-memory iterator.
	 */
	@Override
	public TOperatorProfileList getOperatorProfileList() throws EDatabaseException {
		UdrClosableIterator iterator = null;
		try {			
			final String from = "SELECT ProfileId, Type, Name, ExternalId FROM OperatorProfile";
			final UdrClosableIterator profilesIterator = TSQLiteTools.readIterator(db, from, null, TOperatorProfile.getFields());
			// All ProfileConfig rows are grouped by profile in one pass before the profiles are
			// walked. The per-profile lookup below is then a map lookup rather than one query per
			// profile.
			final HashMap<Integer, UdrTable> profilesConfig = this.getProfilesConfig();
			final ArrayList<UdrStruct> structs = new ArrayList<UdrStruct>();
			while (profilesIterator.next()) {
				final UdrStruct struct = profilesIterator.getCurrentValue();
				// The lookup key is the profile's ProfileId as an Integer, matching the keys
				// getProfilesConfig builds from the same column.
				final UdrTable permissions = profilesConfig.get(struct.getFieldIntegerValue("ProfileId"));
				final TBasicUdrStruct extStruct = new TBasicUdrStruct();
				extStruct.addIntegerValue("ProfileId", struct.getFieldIntegerValue("ProfileId"));
				extStruct.addIntegerValue("Type", struct.getFieldIntegerValue("Type"));
				extStruct.addStringValue("Name", struct.getFieldStringValue("Name"));
				extStruct.addStringValue("ExternalId", struct.getFieldStringValue("ExternalId"));
				// A profile with no ProfileConfig rows gets no authorities field at all, rather
				// than an empty table.
				if (permissions != null) extStruct.addTableValue("authorities", permissions);
				structs.add(extStruct);
			}
			// The structs are turned back into a UdrClosableIterator because the
			// TOperatorProfileList constructor takes an iterator. This one is closed in finally
			// once the list is built.
			iterator = UdrFactory.udrStructArrayList2ClosableIterator(structs);
			return new TOperatorProfileList(iterator);
		} catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy profili operatorów z bazy.", e);
		} finally {
			if (iterator != null) iterator.close();
		}
	}
	/**
	 * Reads every ProfileConfig row whatever its ParamGroup, renaming ParamName to name and
	 * ParamValue to type, and groups the rows by ProfileId into one UdrTable per profile. Rows (1,
	 * A), (2, B), (1, C) give {1: [A, C], 2: [B]}, each list keeping the row order. The annotation
	 * silences the Android lint hint to use a sparse array for integer keys.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, UdrTable> getProfilesConfig() throws Exception {
		HashMap<String,FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
		fields.put("ProfileId", FieldType.INTEGER);
		fields.put("name", FieldType.STRING);
		fields.put("type", FieldType.STRING);

		final UdrClosableIterator iterator = TSQLiteTools.readIterator(db,"SELECT ProfileId, ParamName as name, ParamValue as type FROM ProfileConfig", null, fields);			
		final HashMap<Integer, ArrayList<UdrStruct>> profileAuthorities = new HashMap<Integer, ArrayList<UdrStruct>>();
		while (iterator.next()) {
			UdrStruct struct = iterator.getCurrentValue();
			final Integer profileId = struct.getFieldIntegerValue("ProfileId");
			// The first row of a profile creates its list; later rows of the same profile append
			// to it.
			ArrayList<UdrStruct> authorities = profileAuthorities.get(profileId);
			if (authorities == null) {
				authorities = new ArrayList<UdrStruct>();
				profileAuthorities.put(profileId, authorities);
			}
			authorities.add(struct);
		}
		final HashMap<Integer, UdrTable> result = new HashMap<Integer, UdrTable>();

		Set<Integer> keys = profileAuthorities.keySet();
		// HashMap key order is not defined, but that does not matter here because the result is
		// itself a map looked up by id.
		for (Integer key : keys) {
			final ArrayList<UdrStruct> authorities = profileAuthorities.get(key);
			final UdrTable udrAuthorities = UdrFactory.collection2UdrTable(authorities);
			result.put(key, udrAuthorities);
		}
		return result;
	}

	//
	// Zapis danych do bazy
	//

	@Override
	public void saveProductGroup(TProductGroup productGroup, boolean insertOnly) throws EDatabaseException {
		// Inserts when insertOnly is set or the group has no id yet; otherwise updates. The four
		// cases: insertOnly false with id 0 inserts and takes a new id; insertOnly true with id 12
		// inserts row 12; insertOnly true with id 0 inserts with a new id; insertOnly false with
		// id 12 updates row 12.
		try {
			if (insertOnly || productGroup.getGroupId() <= 0) {
				// setGroupId is true only for insertOnly with a positive id. toSQLInsert then
				// includes that id in the statement, and the value execSQL returns is not used.
				final boolean setGroupId = insertOnly && productGroup.getGroupId() > 0;
				// Called with an empty last argument. The return value becomes the new GroupId
				// only when the group's own id is not kept.
				final int newId = TSQLiteTools.execSQL(db, productGroup.toSQLInsert(setGroupId), productGroup.toSQLInsertParams(), "");		
				if (!setGroupId) {
					productGroup.setGroupId(newId);
				} else {
					productGroup.setGroupId(productGroup.getGroupId());
				}
			} else {
				// The update is bound with the insert parameter list, so toSQLUpdate uses the same
				// parameter names as toSQLInsert.
				TSQLiteTools.execSQL(db, productGroup.toSQLUpdate(), productGroup.toSQLInsertParams(), null);
			}
			// Any successful save invalidates the cached group list, so names, flags and counts
			// are read again next time.
			this.bufProductGroupList = null;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}
	
	/**
	 * Rewrites the whole group tree. clearTable empties ProductGroupTree and resets its
	 * sqlite_sequence entry, then one row is inserted per SparseIntArray entry, with the key as
	 * the child and the value as its parent. Because SparseIntArray keys are unique, each child
	 * ends up with exactly one parent: {3→1, 4→1} gives rows (1, 3) and (1, 4). No transaction is
	 * opened here; a caller wanting an atomic rewrite can wrap the call in transactionBegin and
	 * transactionEnd.
	 */
	@Override
	public void saveProductGroupTree(SparseIntArray treeSection) throws EDatabaseException {
		// clearTable sits outside the try, so its EDatabaseException reaches the caller directly,
		// before any insert is attempted.
		clearTable(ETable.ProductGroupTree);
		// Do rekordu podrzędnego przypisana jest grupa nadrzędna. Przy zapisie zmian w drzewie, pod wartość rodzica podstawiamy tylko nową wartość
		final ArrayList<ISqlDbStatementNamedParam> prms = new ArrayList<ISqlDbStatementNamedParam>();
		try {
			for (int i = 0; i < treeSection.size(); i++) {
				// One parameter list is reused for every row, so it is cleared before each row's
				// two values are added.
				prms.clear();
				prms.add(TSqlDbNamedFactory.createParam("ChildGroupId", treeSection.keyAt(i)));
				prms.add(TSqlDbNamedFactory.createParam("GroupId", treeSection.valueAt(i)));
				TSQLiteTools.execSQL(db, "INSERT INTO ProductGroupTree (GroupId, ChildGroupId) VALUES (:GroupId, :ChildGroupId)", prms, null);
			}			
			// Cached groups carry tree links, so the cache is dropped after the rewrite.
			this.bufProductGroupList = null;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}



	/**
	 * Builds the product query from the filters and returns its open iterator, which the caller
	 * then owns. Each filter contributes its AND clause and its parameters. isPosList picks a lean
	 * query over Product alone; otherwise Product is joined with VatRate and two counts are added:
	 * DescCount for description rows and GastroSetCount for gastro set elements.
	 */
	private TSQLLClosableIterator getProductItemListIterator(EItemsFields[] mainFields, EItemsFields sortFields, boolean descOrder, boolean isPosList, IFilter ... filters) throws EDatabaseException
	{
		UdrClosableIterator it = null;
		try{
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			StringBuilder whereFilter = new StringBuilder();
			//where
			for(IFilter filter : filters){
				// Clauses are appended in filter order and parameters in the same order, so each
				// filter's named parameters line up with its own fragment.
				whereFilter.append(filter.getSQLAndClause());
				for(ISqlDbStatementNamedParam param : filter.getSQLAndParams()){
					params.add(param);
				}
			}
			boolean hasActivityFilter = false;
			// Looks for an explicit activity filter. Any filter of type PRODUCT_ISACTIVE_IN turns
			// the default off; getProductItem, for example, passes one that accepts active and
			// inactive products.
			for(IFilter filter : filters){
				if(filter.getFilterType() == IFilter.EFilterType.PRODUCT_ISACTIVE_IN){
					hasActivityFilter = true;
					break;
				}
			}
			// Without an explicit activity filter only active products are returned, so a plain
			// call never sees inactive ones.
			if(!hasActivityFilter){ //domyślny filtr na aktywność towarów
				IFilter activityFilter = TProductItemFilter.createProductIsActive(true, false);
				whereFilter.append(activityFilter.getSQLAndClause());
				params.add(activityFilter.getSQLAndParams()[0]);
			}
			//order
			String mainFieldsSQL = prepareProductItemFieldNames(mainFields, true, false, false);
			// Column lists come from the base class helper. descOrder is passed to it for the sort
			// column and is also appended as ASC or DESC in the SQL text.
			String sortFieldsSQL = prepareProductItemFieldNames(new EItemsFields[]{sortFields}, false, true, descOrder);
			
			String SQL = null;
			if(isPosList){
				// Product.ProductId is exposed as _id because Android's CursorAdapter requires a
				// column of that name in any cursor it binds.
				SQL = String.format("SELECT Product.ProductId AS _id, %s FROM Product WHERE 1=1%s ORDER BY %s %s",
						mainFieldsSQL, whereFilter.toString(), sortFieldsSQL, descOrder ? "DESC" : "ASC");
			} else {
				// VatRate is an inner join here, so products whose VatRateId matches no VatRate
				// row drop out of this variant, while the POS variant still lists them.
				SQL = String.format("SELECT Product.ProductId AS _id, %s, "
						+ "(SELECT COUNT(*) FROM ProductDescription where ProductDescription.ProductId = Product.ProductId) AS DescCount, "
						+ "(SELECT COUNT(*) FROM GastroElement where GastroElement.GastroSetProductId = Product.ProductId) AS GastroSetCount "
						+ "FROM Product, VatRate WHERE Product.VatRateId=VatRate.VatRateId%s ORDER BY %s %s",
						mainFieldsSQL, whereFilter.toString(), sortFieldsSQL, descOrder ? "DESC" : "ASC");
			}

			it = TSQLiteTools.readIterator(db, SQL, params, TProductItem.getFields());
			// Only a TSQLLClosableIterator can expose the cursor that the …AsCursor methods hand
			// out; any other iterator type is treated as an error.
			if(it instanceof TSQLLClosableIterator){
				return (TSQLLClosableIterator)it;
			}
			throw new Exception("B\u0142\u0105d programisty: b\u0142\u0119dny iterator");
		} catch (Exception ex){
			// On failure the iterator is closed here, because the caller never receives it.
			if(it != null){ it.close(); }
			throw new EDatabaseException("B\u0142\u0105d podczas odczytu listy towar\u00f3w z bazy.", ex);
		}
	}

	/**
	 * Makes products follow their group's activity. It first counts active products sitting in
	 * inactive groups, runs the update only when that count is not zero, and returns the count.
	 * Three active products in a deactivated group give 3, and all three are set to IsActive = 0.
	 * Products are only ever switched off here, never on.
	 */
	@Override
	public int updateProductsActivityOnGroupActivity() throws EDatabaseException
	{
		int result = 0;
		UdrClosableIterator it = null;
		try{
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			String SQL = "SELECT count(*) AS Count1 FROM Product, ProductGroup WHERE ProductGroup.GroupId = Product.GroupId" +
					" AND ProductGroup.IsActive = 0 AND Product.IsActive = 1";
			
			HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
			fields.put("Count1", UdrStruct.FieldType.INTEGER);

			it = TSQLiteTools.readIterator(db, SQL, params, fields);

			// A COUNT query always yields one row; the check guards against a reader that returns
			// none, which leaves the result at 0.
			if (it.next()){
				UdrStruct item = it.getCurrentValue();
				result = item.getFieldIntegerValue("Count1");
			}
			
			if (result != 0){
				// The update covers every product of every inactive group; rows that are already
				// inactive are rewritten with the same value.
				SQL = "UPDATE Product SET IsActive = 0 WHERE GroupId IN(SELECT GroupId FROM ProductGroup WHERE IsActive = 0)";
				TSQLiteTools.execSQL(db, SQL);
			}
		} catch (Exception ex){
			throw new EDatabaseException("B\u0142\u0105d podczas modyfikacji flag IsActive towar\u00f3w na podstawie grup.", ex);
		} finally{
			if(it != null){ it.close(); }
		}
		return result;
	}

	/**
	 * Uses the same insert-or-update rule as saveProductGroup. It inserts when keepId is set or
	 * the id is not positive, keeps the existing id only when keepId is set and the id is
	 * positive, and otherwise updates. Both statements are bound with the insert parameter list.
	 * The VAT cache is dropped afterwards, whichever branch ran.
	 */
	@Override
	public void saveVatRate(TVatRate _vatRate, boolean keepId) throws EDatabaseException
	{
		try {
			if(keepId || _vatRate.getId().intValue() <= 0){
				boolean keepCurrentId = keepId && _vatRate.getId().intValue() > 0;
				int newId = TSQLiteTools.execSQL(
						db, _vatRate.toSQLInsert(keepCurrentId),
						_vatRate.toSQLInsertParams(),
						"");
				// With a kept id the statement already wrote that id, so setting it again only
				// restores the same value; otherwise the key returned by the insert is stored.
				_vatRate.setId(keepCurrentId ? _vatRate.getId().intValue() : newId);
			} else {
				TSQLiteTools.execSQL(
						db, _vatRate.toSQLUpdate(),
						_vatRate.toSQLInsertParams(),
						null);
			}
			bufVatRateList = null;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}

	/**
	 * Replaces the VAT letter table with the given rows, one Letter and one integer Value per
	 * UdrStruct. The cache is dropped before any statement runs, so even a save that fails part
	 * way makes the next getVatRateList read the table again. The delete and the inserts are
	 * separate statements; no transaction is opened here.
	 */
	@Override
	public void saveVatRateLettersTab(UdrTable table) throws EDatabaseException
	{
		bufVatRateList = null;

		try{
			TSQLiteTools.execSQL(db, "DELETE FROM VatRateLtr", new ArrayList<ISqlDbStatementNamedParam>(), null);
			
			// Every row must hold a Letter string and an integer Value; the cast to UdrStruct
			// assumes the table holds structs.
			for(int i=0; i<table.getCount(); i++){
				UdrStruct str = (UdrStruct)table.getValue(i);
				String letter = str.getFieldStringValue("Letter");
				int value = str.getFieldIntegerValue("Value");
				
				ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
				params.add(TSqlDbNamedFactory.createParam("Letter", letter));
				params.add(TSqlDbNamedFactory.createParam("Value", value));

				TSQLiteTools.execSQL(
						db, "INSERT INTO VatRateLtr(Letter, Value) VALUES(:Letter, :Value)",
						params,	"");
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}

	/**
	 * Insert-or-update with the same id rule as saveVatRate. The unit name cache is reset after
	 * either branch.
	 */
	@Override
	public void saveUnitName(TUnitName _unitName, boolean keepId) throws EDatabaseException
	{
		try {
			if(keepId || _unitName.getId() <= 0){
				boolean keepCurrentId = keepId && _unitName.getId() > 0;
				int newId = TSQLiteTools.execSQL(
						db, _unitName.toSQLInsert(keepCurrentId),
						_unitName.toSQLInsertParams(),
						"");
				_unitName.setId(keepCurrentId ? _unitName.getId().intValue() : newId);
			} else {
				TSQLiteTools.execSQL(
						db, _unitName.toSQLUpdate(),
						_unitName.toSQLInsertParams(),
						null);
			}
			bufUnitNameList = null;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}

	/**
	 * Insert-or-update with the same id rule as saveVatRate. Operators have no cache, so nothing
	 * is reset.
	 */
	@Override
	public void saveOperator(TOperator _operator, boolean keepId) throws EDatabaseException
	{
		try {
			if(keepId || _operator.getId() <= 0){
				boolean keepCurrentId = keepId && _operator.getId() > 0;
				int newId = TSQLiteTools.execSQL(
						db, _operator.toSQLInsert(keepCurrentId),
						_operator.toSQLInsertParams(),
						"");
				_operator.setId(keepCurrentId ? _operator.getId() : newId);
			} else {
				TSQLiteTools.execSQL(
						db, _operator.toSQLUpdate(),
						_operator.toSQLInsertParams(),
						null);
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}

	/**
	 * Inserts when keepId is set or the id is not positive, otherwise updates. In the insert
	 * branch the id returned by execSQL always replaces the profile's id, since toSQLInsert here
	 * takes no keep-id flag. Both branches then rewrite the profile's ProfileConfig rows, which
	 * needs the final id.
	 */
	@Override
	public void saveOperatorProfile(TOperatorProfile _operatorProfile, boolean keepId) throws EDatabaseException
	{
		try {
			if(keepId || _operatorProfile.getId().intValue() <= 0){
				int newId = TSQLiteTools.execSQL(
						db, _operatorProfile.toSQLInsert(),
						_operatorProfile.toSQLInsertParams(),
						"");
				_operatorProfile.setId(newId);
				
				// Runs after setId, so the config rows are keyed by the id just assigned.
				saveOperatorProfileConfig(_operatorProfile);
			} else {
				TSQLiteTools.execSQL(
						db, _operatorProfile.toSQLUpdate(),
						_operatorProfile.toSQLInsertParams(),
						null);
				saveOperatorProfileConfig(_operatorProfile);
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}
	
	/**
	 * Rewrites a profile's authorities. Every ProfileConfig row of the profile is deleted first,
	 * then one row is inserted for each TControlledOperation constant: ParamGroup authorities,
	 * ParamName the operation's name, Ordinal 0, and ParamValue the name of the authority type the
	 * profile holds for it. getProfilesConfig reads them back as name and type.
	 */
	private void saveOperatorProfileConfig(TOperatorProfile _operatorProfile) throws EDatabaseException{
		try {
			//usuwanie dotychczasowego wpisu
			ArrayList<ISqlDbStatementNamedParam> params = 
				TSqlDbNamedFactory.createOneIntParamList("ProfileId", _operatorProfile.getId());
			TSQLiteTools.execSQL(db, "DELETE FROM ProfileConfig WHERE ProfileId = :ProfileId", params, null);
			
			//wstawianie autoryzacji
			String sqlInsert = _operatorProfile.toSQLInsertProfileConfig();
			// Looping over all enum constants, not only the ones the profile grants, leaves
			// exactly one row per operation. With ten constants the profile gets ten rows.
			for (TControlledOperation op : TControlledOperation.values()){
				// The authority type's enum name is what gets stored, so renaming a constant of
				// that enum changes what older rows mean.
				String value = _operatorProfile.getAuthorityType(op).name();
				ArrayList<ISqlDbStatementNamedParam> insParams = new ArrayList<ISqlDbStatementNamedParam>();
				insParams.add(TSqlDbNamedFactory.createParam("ProfileId", _operatorProfile.getId()));
				insParams.add(TSqlDbNamedFactory.createParam("ParamGroup", "authorities"));
				insParams.add(TSqlDbNamedFactory.createParam("ParamName", op.name()));
				insParams.add(TSqlDbNamedFactory.createParam("Ordinal", 0));
				insParams.add(TSqlDbNamedFactory.createParam("ParamValue", value));
				TSQLiteTools.execSQL(db, sqlInsert, insParams, null);
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}

	/**
	 * Returns the ProductIds matching the filters, in ascending order of the sort field. Filters,
	 * including the default active-only filter, are handled as in getProductItemListIterator, but
	 * no descending order is ever applied. A query with no matches returns a zero-length array.
	 */
	@Override
	public int[] getProductItemIds(EItemsFields sortFields, IFilter ... filters) throws EDatabaseException
	{
		UdrClosableIterator it = null;
		try{
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			StringBuilder whereFilter = new StringBuilder();
			//where
			for(IFilter filter : filters){
				whereFilter.append(filter.getSQLAndClause());
				for(ISqlDbStatementNamedParam param : filter.getSQLAndParams()){
					params.add(param);
				}
			}
			boolean hasActivityFilter = false;
			for(IFilter filter : filters){
				if(filter.getFilterType() == IFilter.EFilterType.PRODUCT_ISACTIVE_IN){
					hasActivityFilter = true;
					break;
				}
			}
			// As in the list query, an explicit PRODUCT_ISACTIVE_IN filter is the only way to
			// include inactive products.
			if(!hasActivityFilter){ //domyślny filtr na aktywność towarów
				IFilter activityFilter = TProductItemFilter.createProductIsActive(true, false);
				whereFilter.append(activityFilter.getSQLAndClause());
				for(ISqlDbStatementNamedParam param : activityFilter.getSQLAndParams()){
					params.add(param);
				}
			}
			//order - nazwy pól
			String sortFieldsSQL = prepareProductItemFieldNames(new EItemsFields[]{sortFields}, false, true, false);
			// The ORDER BY carries no ASC or DESC, so SQLite's ascending default applies.
			String SQL = String.format("SELECT ProductId FROM Product WHERE 1=1%s ORDER BY %s",
					whereFilter.toString(), sortFieldsSQL);

			HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
			fields.put("ProductId", UdrStruct.FieldType.INTEGER);
			
			it = TSQLiteTools.readIterator(db, SQL, params, fields);
			// Ids are gathered in a list first because the row count is not known until the
			// iterator is drained; the list is then copied into a primitive array.
			ArrayList<Integer> idList = new ArrayList<Integer>();
			while(it.next()){
				UdrStruct item = it.getCurrentValue();
				int id = item.getFieldIntegerValue("ProductId").intValue();
				idList.add(Integer.valueOf(id));
			}
			
			int[] result = new int[idList.size()];
			for(int i=0; i<result.length; i++){
				result[i] = idList.get(i).intValue();
			}
			return result;
		} catch (Exception ex){
			throw new EDatabaseException("B\u0142\u0105d podczas odczytu listy id towar\u00f3w z bazy.", ex);
		} finally{
			if(it != null){ it.close(); }
		}
	}

	/**
	 * Counts products matching the filters under the same default active-only rule. Called with no
	 * filters it counts active products only. It returns 0 if the count query yields no row.
	 */
	@Override
	public int getProductItemCount(IFilter ... filters) throws EDatabaseException
	{
		UdrClosableIterator it = null;
		try{
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			StringBuilder whereFilter = new StringBuilder();
			//where
			for(IFilter filter : filters){
				whereFilter.append(filter.getSQLAndClause());
				for(ISqlDbStatementNamedParam param : filter.getSQLAndParams()){
					params.add(param);
				}
			}
			boolean hasActivityFilter = false;
			for(IFilter filter : filters){
				if(filter.getFilterType() == IFilter.EFilterType.PRODUCT_ISACTIVE_IN){
					hasActivityFilter = true;
					break;
				}
			}
			if(!hasActivityFilter){ //domyślny filtr na aktywność towarów
				IFilter activityFilter = TProductItemFilter.createProductIsActive(true, false);
				whereFilter.append(activityFilter.getSQLAndClause());
				for(ISqlDbStatementNamedParam param : activityFilter.getSQLAndParams()){
					params.add(param);
				}
			}

			// Only ProductId conditions from the filters are involved; there is no join, so
			// products without a VatRate row are counted too.
			String SQL = String.format("SELECT COUNT(*) AS RecCount FROM Product WHERE 1=1%s",
					whereFilter.toString());
		
			HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
			fields.put("RecCount", UdrStruct.FieldType.INTEGER);
			
			it = TSQLiteTools.readIterator(db, SQL, params, fields);
			
			int result = 0;
			if(it.next()){
				UdrStruct item = it.getCurrentValue();
				result = item.getFieldIntegerValue("RecCount").intValue();
			}
			return result;
		} catch (Exception ex){
			throw new EDatabaseException("B\u0142\u0105d podczas odczytu ilo\u015bci towar\u00f3w z bazy.", ex);
		} finally{
			if(it != null){ it.close(); }
		}
	}

	/**
	 * Wraps the non-POS query in a TProductItemList and closes the iterator in finally, so the
	 * list reads every row while being constructed. The list also receives this database for later
	 * lookups. Only UdrException is rewrapped; an EDatabaseException from the iterator builder
	 * passes through unchanged.
	 */
	@Override
	public TProductItemList getProductItemList(EItemsFields[] mainFields, EItemsFields sortFields, boolean descOrder, IFilter ... filters) throws EDatabaseException
	{
		UdrClosableIterator it = null;
		try{
			it = getProductItemListIterator(mainFields, sortFields, descOrder, false, filters);
			return new TProductItemList(it, this);
		} catch (UdrException ex){
			throw new EDatabaseException("B\u0142\u0105d podczas odczytu listy towar\u00f3w z bazy.", ex);
		} finally{
			if(it != null){ it.close(); }
		}
	}

	/**
	 * Returns the live cursor of the iterator without closing anything. The caller owns the cursor
	 * and must close it.
	 */
	@Override
	public Cursor getProductItemListAsCursor(EItemsFields[] mainFields, EItemsFields sortFields, boolean descOrder, boolean isPosList, IFilter ... filters) throws EDatabaseException
	{
		return getProductItemListIterator(mainFields, sortFields, descOrder, isPosList, filters).getCursor();
	}
	
	/**
	 * Unsorted variant. With a null sort field no ORDER BY is added, so the true passed as the
	 * direction has no effect.
	 */
	@Override
	public Cursor getReceiptProductItemListAsCursor(IFilter ... filters) throws EDatabaseException
	{
		return getReceiptProductItemListIterator2(null, true, filters).getCursor();
	}

	/**
	 * Sorted variant of the receipt product summary; the cursor stays open for the caller.
	 */
	@Override
	public Cursor getReceiptProductItemListAsCursor(EItemsFields sortFields, boolean desc, IFilter ... filters) throws EDatabaseException
	{
		return getReceiptProductItemListIterator2(sortFields, desc, filters).getCursor();
	}





	/**
	 * Builds a per-product sales summary over receipt rows and returns the open iterator. Each
	 * known filter type becomes an AND clause on the aliases p (Product), r (Receipt) or ri
	 * (ReceiptItem); unknown types are ignored. Storno rows and inactive receipts are always left
	 * out. Rows are grouped by product Name, so TotalBrutto and Quantity are sums per name, and
	 * products sharing a name share one row.
	 */
	private TSQLLClosableIterator getReceiptProductItemListIterator2(EItemsFields sortField, boolean sortDescending, IFilter ... filters) throws EDatabaseException {
		String finalOrderString = "";
		try { 
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>(); //filtry
			StringBuilder sbWhere = new StringBuilder();

			// Filters are applied in the order given. Named parameters such as GroupId are added
			// once per filter, so giving the same filter type twice binds the same name twice.
			for (IFilter filter : filters) {
				switch (filter.getFilterType()) {
				case PRODUCT_GROUP_ID: 
					sbWhere.append(" AND p.GroupId=:GroupId");
					params.add(TSqlDbNamedFactory.createParam("GroupId", (Integer) filter.getFilterValue())); 
					break;
				case COMMON_OPERATOR_ID:
					sbWhere.append(" AND r.OperatorId=:OperatorId");
					params.add(TSqlDbNamedFactory.createParam("OperatorId", (Integer) filter.getFilterValue())); 
					break;
				case COMMON_CUSTOMER_ID:
					sbWhere.append(" AND r.CustomerId=:CustomerId");
					params.add(TSqlDbNamedFactory.createParam("CustomerId", (Integer) filter.getFilterValue())); 
					break;
				// Open-ended periods start at the beginning of the day of startDate. BEGIN_AND_END
				// binds the start and stop values as they are, without widening them to whole
				// days. Other period types add no condition.
				case COMMON_DATE_OPERATION_PERIOD:
					IDatePeriod period = (IDatePeriod) filter.getFilterValue();
					switch (period.getPeriodType()) {
					case START_DAY: 
					case DAYS_BACK:
					case TODAY:
						sbWhere.append(" AND r.OperationDate>=:FromDate");
						params.add(TSqlDbNamedFactory.createParam("FromDate", TDateTimeFactory.createBeginOfDay(period.startDate())));
						break;
					case BEGIN_AND_END:
						sbWhere.append(" AND r.OperationDate>=:FromDate AND r.OperationDate<=:ToDate");
						params.add(TSqlDbNamedFactory.createParam("FromDate", period.startValue()));
						params.add(TSqlDbNamedFactory.createParam("ToDate", period.stopValue()));
						break;
					default: // do nothing 
						break;
					}
					break;
				// The filter value is pasted into the SQL as a ready comma list, so the text 1,8
				// becomes AND r.Type IN(1,8). It is not bound as a parameter.
				case DOCUMENT_TYPE:
					sbWhere.append(" AND r.Type IN(" + (String) filter.getFilterValue() + ")");
					break;	
				case PRODUCT_TYPE_IN:
					// Product types are turned into their numeric values joined with commas. Two
					// types whose getValue() returns 1 and 3 give 1,3, then the trailing comma is
					// dropped, giving IN(1,3).
					StringBuilder sbPTNI = new StringBuilder(); 
					for (EProductType productType : (EnumSet<EProductType>) filter.getFilterValue()) {
						sbPTNI.append(productType.getValue()); sbPTNI.append(',');
					}
					if (sbPTNI.toString().endsWith(",")) sbPTNI.deleteCharAt(sbPTNI.length()-1);
					sbWhere.append(" AND ri.ProductType IN(" + sbPTNI.toString() + ")");  
					break; 	
				// Same list building as PRODUCT_TYPE_IN, with NOT IN.
				case PRODUCT_TYPE_NOT_IN:
					StringBuilder sbPTIN = new StringBuilder(); 
					for (EProductType productType : (EnumSet<EProductType>) filter.getFilterValue()) {
						sbPTIN.append(productType.getValue()); sbPTIN.append(',');
					}
					if (sbPTIN.toString().endsWith(",")) sbPTIN.deleteCharAt(sbPTIN.length()-1);
					sbWhere.append(" AND ri.ProductType NOT IN(" + sbPTIN.toString() + ")");  
					break; 		
				// The value is pasted as ready SQL text, in the same way as DOCUMENT_TYPE.
				case PRODUCT_IS_EXISABLE:
					sbWhere.append(" AND p.isExisable IN(" + (String) filter.getFilterValue() + ")");
					break;
				default:
					break;
				}
			}

            // ORDER BY is added only when a sort field is given, and it comes after GROUP BY in
            // the final text.
            if (sortField != null) {
                String orderByString = prepareReceiptProductItemFieldNames(new EItemsFields[]{sortField});
                String strSort = sortDescending ? "DESC" : "ASC";
                finalOrderString = String.format("ORDER BY %s %s", orderByString, strSort);
            }


			// The type map covers only the columns that need a typed read; other selected columns,
			// such as the barcodes, are still present in the cursor.
			HashMap<String, FieldType> fieldsMap = new HashMap<String, FieldType>();
			fieldsMap.put("PosId", FieldType.INTEGER); 
			fieldsMap.put("ReceiptId", FieldType.INTEGER); 
			fieldsMap.put("ProductId", FieldType.INTEGER);
			fieldsMap.put("OperationDate", FieldType.DATE);
			fieldsMap.put("ReportDate", FieldType.DATE);
			fieldsMap.put("Name", FieldType.STRING);
			fieldsMap.put("GroupId", FieldType.INTEGER);
			fieldsMap.put("TotalBrutto", FieldType.BIGDECIMAL);
			fieldsMap.put("Quantity", FieldType.INTEGER);
			fieldsMap.put("OperatorId", FieldType.INTEGER);
			fieldsMap.put("ProductType", FieldType.INTEGER);
			fieldsMap.put("CustomerId", FieldType.INTEGER);

			// ReportDate is filled by the GETDATE() function named in the query, not from stored
			// data. Barcode_DefaultBarcode and Barcode_TangoBarcode come from the product's
			// Barcode row flagged IsDefault.
			String sqlQuery = String.format("select ri.PosId, ri.ReceiptId, ri.ProductId as _id, r.OperationDate, GETDATE() AS ReportDate, p.Name, p.GroupId, p.ProductType, p.isExisable, p.StockAmount, sum(ri.TotalBrutto) as TotalBrutto, sum(ri.Quantity) as Quantity, r.OperatorId, r.CustomerId, " +
					"sum((SELECT CASE WHEN EXISTS(SELECT 1 FROM ReceiptItem ri2 WHERE ri2.ReceiptId = ri.ReceiptId AND ri2.ProductId = p.ProductId LIMIT 1) THEN 1 ELSE 0 END)) as RcptCount, " +
					"(SELECT b.Code FROM Barcode b WHERE b.ProductId = p.ProductId AND b.IsDefault = 1) as Barcode_DefaultBarcode, " +
					"(SELECT b.CodeTango FROM Barcode b WHERE b.ProductId = p.ProductId AND b.IsDefault = 1) as Barcode_TangoBarcode " +
					"from Receipt r left join ReceiptItem ri on (r.PosId = ri.PosId AND r.ReceiptId = ri.ReceiptId) left join Product p on (p.ProductId = ri.ProductId) where ri.IsStorno = 0 AND r.IsActive = 1 %s GROUP BY Name %s", 
					sbWhere.toString(), finalOrderString);

			// The cast assumes readIterator returns a TSQLLClosableIterator. Any other type fails
			// with ClassCastException, which the catch turns into EDatabaseException.
			return (TSQLLClosableIterator)TSQLiteTools.readIterator(this.db, sqlQuery, params, fieldsMap);
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}

	/**
	 * Cursor over the packaging summary; the caller owns and closes it.
	 */
	@Override
	public Cursor getReceiptPackageItemListAsCursor(IFilter... filters) throws EDatabaseException {
		return getReceiptPackageItemListIterator(filters).getCursor();
	}

	/**
	 * Summarises packaging rows per product name: ri.ProductType=1, the type readShiftValues2
	 * counts as packaging. Sales are split from returns by ri.IsReturn. Group, operator, period
	 * and document type filters are read as in getReceiptProductItemListIterator2; there is no
	 * sorting and no customer filter.
	 */
	private TSQLLClosableIterator getReceiptPackageItemListIterator(IFilter ... filters) throws EDatabaseException {    	
		try { 
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>(); //filtry
			StringBuilder sbWhere = new StringBuilder();

			for (IFilter filter : filters) {
				switch (filter.getFilterType()) {
				case PRODUCT_GROUP_ID: 
					sbWhere.append(" AND p.GroupId=:GroupId");
					params.add(TSqlDbNamedFactory.createParam("GroupId", (Integer) filter.getFilterValue())); 
					break;
				case COMMON_OPERATOR_ID:
					sbWhere.append(" AND r.OperatorId=:OperatorId");
					params.add(TSqlDbNamedFactory.createParam("OperatorId", (Integer) filter.getFilterValue())); 
					break;
				case COMMON_DATE_OPERATION_PERIOD:
					IDatePeriod period = (IDatePeriod) filter.getFilterValue();
					switch (period.getPeriodType()) {
					case START_DAY: 
					case DAYS_BACK:
					case TODAY:
						sbWhere.append(" AND r.OperationDate>=:FromDate");
						params.add(TSqlDbNamedFactory.createParam("FromDate", TDateTimeFactory.createBeginOfDay(period.startDate())));
						break;
					case BEGIN_AND_END:
						sbWhere.append(" AND r.OperationDate>=:FromDate AND r.OperationDate<=:ToDate");
						params.add(TSqlDbNamedFactory.createParam("FromDate", period.startValue()));
						params.add(TSqlDbNamedFactory.createParam("ToDate", period.stopValue()));
						break;
					default: // do nothing 
						break;
					}
					break;
				case DOCUMENT_TYPE:
					sbWhere.append(" AND r.Type IN(" + (String) filter.getFilterValue() + ")");
					break;		
				default:
					break;
				}
			}

			HashMap<String, FieldType> fieldsMap = new HashMap<String, FieldType>();
			fieldsMap.put("PosId", FieldType.INTEGER); 
			fieldsMap.put("ReceiptId", FieldType.INTEGER); 
			fieldsMap.put("ProductId", FieldType.INTEGER); 
			fieldsMap.put("OperationDate", FieldType.DATE);
			fieldsMap.put("ReportDate", FieldType.DATE);
			fieldsMap.put("Name", FieldType.STRING);
			fieldsMap.put("GroupId", FieldType.INTEGER);
			fieldsMap.put("OperatorId", FieldType.INTEGER);
			fieldsMap.put("ProductType", FieldType.INTEGER);
			fieldsMap.put("SaleBrutto", FieldType.BIGDECIMAL);
			fieldsMap.put("SaleQuantity", FieldType.INTEGER);
			fieldsMap.put("ReturnsBrutto", FieldType.BIGDECIMAL);
			fieldsMap.put("ReturnsQuantity", FieldType.INTEGER);


			// Sale sums add only rows with IsReturn 0. Return sums are multiplied by -1, so a
			// return row stored with Quantity -2 and TotalBrutto -5.00 yields ReturnsQuantity 2
			// and ReturnsBrutto 5.00.
			String sqlQuery = String.format("select ri.PosId, ri.ReceiptId, ri.ProductId as _id, r.OperationDate, GETDATE() AS ReportDate, "
					+ "p.Name, p.GroupId, p.ProductType, (SELECT b.Code FROM Barcode b WHERE b.ProductId = p.ProductId AND b.IsDefault = 1) as Barcode_DefaultBarcode, "
					+ "(SELECT b.CodeTango FROM Barcode b WHERE b.ProductId = p.ProductId AND b.IsDefault = 1) as Barcode_TangoBarcode, " +
					"sum((select case when ri.IsReturn=0 then ri.TotalBrutto else 0 end)) as SaleBrutto, "+
					"sum((select case when ri.IsReturn=0 then ri.Quantity else 0 end)) as SaleQuantity, " +
					"sum((select case when ri.IsReturn=1 then ri.TotalBrutto else 0 end)) * -1 as ReturnsBrutto, " +
					"sum((select case when ri.IsReturn=1 then ri.Quantity else 0 end)) * -1 as ReturnsQuantity " +
					" from Receipt r left join ReceiptItem ri on (r.PosId = ri.PosId AND r.ReceiptId = ri.ReceiptId) left join Product p on (p.ProductId = ri.ProductId) where ri.IsStorno = 0 AND ri.ProductType=1 AND r.IsActive = 1 %s GROUP BY Name", sbWhere.toString());

			return (TSQLLClosableIterator)TSQLiteTools.readIterator(this.db, sqlQuery, params, fieldsMap);
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}

	/**
	 * Cursor over the groups and products of one level; the caller closes it.
	 */
	@Override
	public Cursor getProductCombinedListAsCursor(int groupId, EItemsFields sortField, boolean sortDescending) throws EDatabaseException {
		return getProductCombinedListIterator(groupId, sortField, sortDescending).getCursor();
	}

	/**
	 * Builds one cursor over two tables. With groupId 0 or less it lists the active top-level
	 * groups, meaning those that never appear as a ChildGroupId in ProductGroupTree. Otherwise it
	 * unions the active child groups of groupId with the active products of that group. Every row
	 * has the same columns: TableType 0 for groups and 1 for products, RecordId holding the real
	 * key, and ItemCount holding the active product count for groups and 0 for products.
	 */
	private TSQLLClosableIterator getProductCombinedListIterator(int groupId, EItemsFields sortField, boolean sortDescending) throws EDatabaseException {
		UdrClosableIterator iterator = null;
		try {
			//Symulujemy wspólny kursor

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			// Bound in both cases, although only the groupId > 0 query has the :GroupId
			// placeholders.
			params.add(TSqlDbNamedFactory.createParam("GroupId", groupId));

			HashMap<String, FieldType> fieldsMap = new HashMap<String, FieldType>();
			fieldsMap.put("TableType", FieldType.INTEGER); 
			fieldsMap.put("RecordId", FieldType.INTEGER); 
			fieldsMap.put("Name", FieldType.STRING);
			fieldsMap.put("ItemCount", FieldType.INTEGER);  
			fieldsMap.put("Price", FieldType.BIGDECIMAL);
			fieldsMap.put("Barcode", FieldType.STRING);
			fieldsMap.put("Description1", FieldType.STRING);
			fieldsMap.put("Favorite", FieldType.BOOLEAN);
			fieldsMap.put("ImageLink", FieldType.STRING);

			// A name sort uses the localized collation, a default-barcode sort uses the barcode
			// column, and any other field goes through prepareProductItemFieldNames. The chosen
			// order and direction are used only by the groupId > 0 query and come after TableType,
			// so groups always precede products. The top-level query has its own fixed name order.
			String orderByString = (sortField == EItemsFields.ifName) ? "Name COLLATE LOCALIZED" : (sortField == EItemsFields.ifOrderByDefaultBarcode) ? "Barcode_DefaultBarcode" : prepareProductItemFieldNames(new EItemsFields[]{sortField}, false, true, sortDescending);
			String strSort = sortDescending ? "DESC" : "ASC";

			// Product _id values are offset by 10000000 so they do not clash with group ids in the
			// same cursor; ProductId 42 appears as _id 10000042 with RecordId 42. The default
			// barcode is cast to int, so sorting on it is numeric. Description1 is the first chunk
			// (Ordinal 0) of description type 0.
			String sqlQuery = (groupId <= 0) ? "SELECT GroupId as _id, 0 as TableType, GroupId as RecordId, Name as Name, (SELECT COUNT(*) FROM Product WHERE Product.GroupId = ProductGroup.GroupId AND Product.IsActive = 1) AS ItemCount, 0 as Price, '' as Barcode_DefaultBarcode, '' AS Description1, 0 as Favorite, '' as ImageLink, 0 as ProductType FROM ProductGroup WHERE GroupId NOT IN (SELECT ChildGroupId from ProductGroupTree) AND IsActive = 1 ORDER BY Name COLLATE LOCALIZED" : String.format("SELECT GroupId as _id, 0 as TableType, GroupId as RecordId, Name as Name, (SELECT COUNT(*) FROM Product WHERE Product.GroupId = ProductGroup.GroupId AND Product.IsActive = 1) AS ItemCount, 0 as Price, '' as Barcode_DefaultBarcode, '' AS Description1, 0 as Favorite, '' as ImageLink, 0 as ProductType FROM ProductGroup WHERE GroupId IN (SELECT ChildGroupId from ProductGroupTree WHERE GroupId = :GroupId) AND IsActive = 1 UNION SELECT 10000000 + ProductId as _id, 1 as TableType, ProductId as RecordId, Name as Name, 0 as ItemCount, Price1 as Price, CAST((SELECT Code from Barcode where Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1) AS int) AS Barcode_DefaultBarcode, (SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 0 AND ProductDescription.Ordinal = 0) AS Description1, Favorite as Favorite, ImageLink as ImageLink, ProductType as ProductType FROM Product WHERE GroupId = :GroupId AND IsActive = 1 ORDER BY TableType, %s %s", orderByString, strSort);	   

			iterator = TSQLiteTools.readIterator(this.db, sqlQuery, params, fieldsMap);
			if (iterator instanceof TSQLLClosableIterator) 
				return (TSQLLClosableIterator)iterator;			

			throw new Exception("Błąd programisty: błędny iterator");
			
		} catch (Exception e) {
			// Closed only on failure; on success the cursor goes to the caller open.
			if (iterator != null) {
				iterator.close();
			}
			throw new EDatabaseException("Błąd podczas odczytu listy towarów z bazy.", e);
		}
	}

	/**
	 * Returns the one ProductDescription chunk for the given product, type and ordinal, or null
	 * when there is none. saveProductDescription stores long texts as 255-character chunks, so
	 * this yields a single chunk, not the joined text. Errors are printed and swallowed, and the
	 * method then returns null as well.
	 */
	@Override
	protected String getProductDescription(int productId, int descType, int ordinal) throws EDatabaseException {
		UdrClosableIterator iterator = null; 
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ProductId", productId));
			params.add(TSqlDbNamedFactory.createParam("DescType", descType));
			params.add(TSqlDbNamedFactory.createParam("Ordinal", ordinal));

			HashMap<String, FieldType> fieldsMap = new HashMap<String, FieldType>();
			fieldsMap.put("Description", FieldType.STRING);

			String sqlQuery = "SELECT Description FROM ProductDescription WHERE ProductId = :ProductId AND DescType = :DescType AND Ordinal = :Ordinal";

			iterator = TSQLiteTools.readIterator(this.db, sqlQuery, params, fieldsMap);

			if (iterator.next()) {
				UdrStruct tmpUdr = iterator.getCurrentValue();
				return  tmpUdr.getFieldStringValue("Description");
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (iterator != null) {
				iterator.close();
			}
		}
		return null;
	}

	/**
	 * Reads description types 0, 2, 3, 4, 5, 7 and 14 of one product and rejoins their chunks into
	 * one text per type, keyed by the field getDescType gives. Rows arrive ordered by DescType,
	 * then Ordinal, and a new description is detected when the ordinal stops growing. The result
	 * is an empty map when the product has no such rows, and null after a printed error.
	 */
	@Override
	public HashMap<EItemsFields, String> getProductItemInternalFields(int productId) throws EDatabaseException {    	
		UdrClosableIterator iterator = null;
		try {
            // opisy 1-5, atrybuty gastronomiczne, receptura
            int[] descTypes = new int[] {0, 2, 3, 4, 5, 7, 14};
            StringBuilder sbDescType = new StringBuilder("");

            for (int dtype : descTypes) {
                sbDescType.append(dtype);
                sbDescType.append(",");
            }
            // Removes the trailing comma, leaving 0,2,3,4,5,7,14 for the IN list.
            sbDescType.delete(sbDescType.length()-1, sbDescType.length());

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ProductId", productId));

			HashMap<String, FieldType> fieldsMap = new HashMap<String, FieldType>();
			fieldsMap.put("DescType", FieldType.INTEGER);
			fieldsMap.put("Description", FieldType.STRING);
			fieldsMap.put("Ordinal", FieldType.INTEGER);

			// The type list is fixed text, formatted into the query; only ProductId is a bound
			// parameter.
			String sqlQuery = String.format("SELECT DescType, Description, Ordinal FROM ProductDescription WHERE ProductId = :ProductId AND DescType IN (%s) ORDER BY DescType, Ordinal", sbDescType.toString());

			iterator = TSQLiteTools.readIterator(this.db, sqlQuery, params, fieldsMap);

			UdrStruct tmpUdr = null;
			int iOrdinal = -1;
			int iDescType = -1;
			int iOldOrdinal = -1;    	    	
			StringBuilder sbDescription = new StringBuilder();	
			HashMap<EItemsFields, String> f2fMap = new HashMap<EItemsFields, String>();

			while (iterator.next()) {
				tmpUdr = iterator.getCurrentValue();

				iOrdinal = tmpUdr.getFieldIntegerValue("Ordinal");

				// kolejny opis zaczyna się od nowa numeracją Ordinal
				if (iOrdinal <= iOldOrdinal) {
					// Stores the text gathered so far under the previous row's type. Trace for
					// rows (0, ab, 0), (0, cd, 1), (2, x, 0): at the third row the ordinal 0 is
					// not above 1, so abcd is stored under type 0 and the builder restarts.
					f2fMap.put(getDescType(iDescType), sbDescription.toString());	
					sbDescription = new StringBuilder();
				}
				// Chunks are appended without a separator, so they must have been split without
				// dropping characters.
				sbDescription.append(tmpUdr.getFieldStringValue("Description"));
				// The type is taken after the flush check, so the flush above still used the
				// previous row's type.
				iDescType = tmpUdr.getFieldIntegerValue("DescType");

				iOldOrdinal = iOrdinal;
			}
			// Stores the last description, x under type 2 in the trace. It is skipped when no row
			// was read, because iDescType then stays -1.
			if (iDescType != -1)
				f2fMap.put(getDescType(iDescType), sbDescription.toString());

			return f2fMap;			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iterator != null) {
				iterator.close();
			}
		}
		return null;
	}
    
    /**
     * Maps a stored DescType back to its field, the inverse of the switch in
     * saveProductDescription: 0 to ifDescription1, 2 to 5 to ifDescription2 to ifDescription5, 7
     * to ifGastroAttribs and 14 to ifZestawJakoReceptura. Any other number gives null, which would
     * become a null map key in getProductItemInternalFields.
     */
    private EItemsFields getDescType(int descType) {
        EItemsFields tmpFields = null;
        switch (descType) {
        case 2:
            tmpFields = EItemsFields.ifDescription2;
            break;
        case 3: 
            tmpFields = EItemsFields.ifDescription3;
            break;
        case 4:
            tmpFields = EItemsFields.ifDescription4;
            break;
        case 5:
            tmpFields = EItemsFields.ifDescription5;
            break;
        case 0: 
            tmpFields = EItemsFields.ifDescription1;
            break;
        case 7:
            tmpFields = EItemsFields.ifGastroAttribs;
            break;
        case 14:
            tmpFields = EItemsFields.ifZestawJakoReceptura;
            break;
        }

        return tmpFields;
    }




	
	/**
	 * Loads one product by id, with every field group when no fields are named. A missing product
	 * throws EDatabaseException; getReceiptItems relies on that exception to spot receipt rows
	 * whose product has been deleted.
	 */
	@Override
	public TProductItem getProductItem(final int productId, EItemsFields... produtcItemItemFields) throws EDatabaseException {
		
		// The default set asks for the base columns, all five descriptions, both barcodes and the
		// gastro data, so the returned item is complete.
		EItemsFields[] productFields = (produtcItemItemFields.length == 0)
			?	new EItemsFields[]
		        { EItemsFields.ifAll
                , EItemsFields.ifDescription1
                , EItemsFields.ifDescription2
                , EItemsFields.ifDescription3
                , EItemsFields.ifDescription4
                , EItemsFields.ifDescription5
                , EItemsFields.ifDefaultBarcode
                , EItemsFields.ifTangoBarcode
			    , EItemsFields.ifGastroAttribs
				, EItemsFields.ifGastroSetElements
		        }
			:	produtcItemItemFields
			;
		
		IFilter filterProduct = TProductItemFilter.createProductId(productId);
		
		// This filter accepts active and inactive products. Because it is of the activity type, it
		// also stops getProductItemListIterator from adding its active-only default.
		final TProductItemFilter additionalFilterIsActive = TProductItemFilter.createProductIsActive( true, true ); 

		// Sorted by ProductId ascending; with an id filter there is at most one row anyway.
		TProductItemList productList = getProductItemList( productFields, EItemsFields.ifProductId, false, filterProduct, additionalFilterIsActive );
		
		if(productList.getCount() == 0)
			throw new EDatabaseException("Brak towaru o ProductId = " + productId + ".");
		
		return productList.get(0);
		
	}

	/**
	 * Loads the product owning a barcode. orUnactive decides whether inactive products qualify. A
	 * miss throws EDatabaseWarning with a localized message ending in the barcode, a different
	 * type from the not-found error of the id lookup. When several products share the code, the
	 * one with the lowest ProductId is returned.
	 */
	@Override
	public TProductItem getProductItem(String productBarcode, boolean orUnactive, EItemsFields... produtcItemItemFields) throws EDatabaseException, EDatabaseWarning {
		
		EItemsFields[] productFields = (produtcItemItemFields.length == 0)
			?	new EItemsFields[]
		        { EItemsFields.ifAll
                , EItemsFields.ifDescription1
                , EItemsFields.ifDescription2
                , EItemsFields.ifDescription3
                , EItemsFields.ifDescription4
                , EItemsFields.ifDescription5
                , EItemsFields.ifDefaultBarcode
                , EItemsFields.ifTangoBarcode
			    , EItemsFields.ifGastroAttribs
				, EItemsFields.ifGastroSetElements
		        }
			:	produtcItemItemFields
			;
		
		IFilter filterBarcode = TProductItemFilter.createProductBarcode(productBarcode);
		
		final TProductItemFilter additionalFilterIsActive = TProductItemFilter.createProductIsActive( true, orUnactive );
		
		TProductItemList productList = getProductItemList( productFields, EItemsFields.ifProductId, false, filterBarcode, additionalFilterIsActive );
		
		if(productList.getCount() == 0) {
			throw new EDatabaseWarning(
				TApp.getContext().getString(R.string.db_NoItemWithBarcode) + " " + productBarcode + ".");
		}
		
		return productList.get(0);
		
	}
	
	/**
	 * Saves a list of products as a unit. Every saveProductItem call runs inside one transaction;
	 * if any of them throws, setTransactionSuccessful is skipped and endTransaction rolls all of
	 * them back. An empty list does nothing and opens no transaction.
	 */
	@Override
	public void saveProductItems(List<TProductItem> productItemList, boolean saveNew) throws EDatabaseException {
		
		if(productItemList.size() > 0) {
			
			db.beginTransaction();
			
			try {
				
				for ( TProductItem item : productItemList ) {
					
					saveProductItem( item, saveNew );
					
				}
				
				db.setTransactionSuccessful();
			}
			finally {
				
				// Runs on success and on failure alike; without the success mark it discards every
				// product written in this call.
				db.endTransaction();	
				
			}
			
		}
		
	}
	
	/**
	 * Bulk save using three precompiled statements, for insert, update and default barcode, all
	 * taken from the first item's SQL text; every item must therefore produce the same text for
	 * these. An item is updated when saveNew is false and it has an id, and inserted otherwise.
	 * Its child rows are then written as saveProductItem writes them, all inside one transaction.
	 */
	@Override
	public void saveProductItemsBatch(ArrayList<TProductItem> productItemList, boolean saveNew) throws EDatabaseException {
		try {
			if(productItemList.size() > 0) {
				String sInsertSql = productItemList.get(0).toSQLInsertForStatement(saveNew);
				String sUpdateSql = productItemList.get(0).toSQLUpdateForStatement();
				String sBarcodeSql = productItemList.get(0).toSQLInsertDefaultBarcodeForStatement();
				// Statements are compiled once, before the transaction starts, and rebound for
				// each item, so the SQL is parsed once per batch instead of once per row.
				SQLiteStatement stmtInsert = db.compileStatement(sInsertSql);
				SQLiteStatement stmtUpdate = db.compileStatement(sUpdateSql);
				SQLiteStatement stmtBarcode = db.compileStatement(sBarcodeSql);
				
				db.beginTransaction();
				try {
					for (TProductItem item : productItemList) {
						// Updating an existing product first deletes its barcodes, descriptions
						// and gastro set rows; the rest of the loop body writes them again from
						// the item.
						if (!saveNew && item.getProductId() > 0) {
							item.bindValues(stmtUpdate, true, false);
							stmtUpdate.executeUpdateDelete();
							ArrayList<ISqlDbStatementNamedParam> lista = new ArrayList<>();
							lista.clear();
							lista.add(TSqlDbNamedFactory.createParam("ProductId", item.getProductId()));
							TSQLiteTools.execSQL(db, "DELETE FROM Barcode WHERE ProductId=:ProductId", lista, null);
							lista.clear();
							lista.add(TSqlDbNamedFactory.createParam("ProductId", item.getProductId()));
							TSQLiteTools.execSQL(db, "DELETE FROM ProductDescription WHERE ProductId=:ProductId", lista, null);
							lista.clear();
							lista.add(TSqlDbNamedFactory.createParam("ProductId", item.getProductId()));
							TSQLiteTools.execSQL(db, "DELETE FROM GastroElement WHERE GastroSetProductId=:ProductId", lista, null);
							lista.clear();
							lista.add(TSqlDbNamedFactory.createParam("ProductId", item.getProductId()));
							TSQLiteTools.execSQL(db, "DELETE FROM GastroElementList WHERE GastroSetProductId=:ProductId", lista, null);
						} else {
							// As in saveProductItem, an explicit id is kept only for new items
							// that already carry one. Otherwise executeInsert returns the row id
							// of the insert, and that becomes the product id.
							boolean saveWithProductId = (saveNew && item.getProductId() > 0);
							item.bindValues(stmtInsert, false, saveWithProductId);
							int result = (int) stmtInsert.executeInsert();
							if (saveWithProductId) result = item.getProductId();
							
							// The id is set before any child row is written, because descriptions
							// use item.getProductId() and gastro rows read it through
							// getParentProduct().
							item.setProductId(result);
						}

						// The default barcode goes through its own statement, and only when it is
						// present and non-empty; additional barcodes are written at the end.
						if (item.getDefaultBarcode() != null && !item.getDefaultBarcode().isEmpty()) {
							item.bindValuesDefaultBarcode(stmtBarcode);
							stmtBarcode.executeInsert();
						}

						saveProductDescription(item.getProductId(), EItemsFields.ifDescription1, item.getDescription1());
						saveProductDescription(item.getProductId(), EItemsFields.ifDescription2, item.getDescription2());
						saveProductDescription(item.getProductId(), EItemsFields.ifDescription3, item.getDescription3());
						saveProductDescription(item.getProductId(), EItemsFields.ifDescription4, item.getDescription4());
						saveProductDescription(item.getProductId(), EItemsFields.ifDescription5, item.getDescription5());
						saveProductDescription(item.getProductId(), EItemsFields.ifZestawJakoReceptura, item.getZestawJakoRec());
						
						// Elements and their product choices are inserted in list order, each
						// choice after its element.
						TGastroSetList gastroSetList = item.getGastroSetList();
						for (int i = 0; i < gastroSetList.getCount(); i++) {
							
							TGastroSetElement element = gastroSetList.get(i);
							saveProductGastroSetElement( element );
							TList<TGastroSetProduct> products = element.getGastroSetProducts();
							for (int j = 0; j < products.getCount(); j++) {
								saveProductGastroSetProduct( products.get(j) );
							}
							
						}
						
						String[] gastroAttribs = item.getGastroAttribs();
						// Attributes are joined with | and stored as the ifGastroAttribs
						// description; an empty array stores nothing.
						if (gastroAttribs.length > 0) {
							StringBuilder sb = new StringBuilder();
							
							for (String ga : gastroAttribs) {
								sb.append(ga);
								sb.append("|");
							}
							if (sb.length() > 0) {
								sb.deleteCharAt(sb.length() - 1);
								saveProductDescription(item.getProductId(), EItemsFields.ifGastroAttribs, sb.toString());
							}
						}
						
						
						// saveAdditionalBarcodeList replaces the non-default barcodes and stamps
						// Product.LastUpdate for each item.
						TAdditionalBarcodeList additionalBarcodesList = item.getAdditionalBarcodes(this);
						saveAdditionalBarcodeList(item.getProductId(), additionalBarcodesList);
					}
					// Reached only if every item succeeded. An exception skips it, endTransaction
					// in finally rolls back the whole batch, and the catch then wraps the error.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}
	
	/**
	 * Saves one product and rebuilds all its dependent rows; it opens no transaction, and
	 * saveProductItems supplies one. A new product is inserted. An existing one is updated, and
	 * its Barcode, ProductDescription, GastroElement and GastroElementList rows are deleted. The
	 * default barcode, six descriptions, gastro set elements with their products, gastro
	 * attributes and additional barcodes are then inserted from the object.
	 */
	@Override
	public void saveProductItem( TProductItem productItem, boolean saveNew ) throws EDatabaseException {
		
		try {
			
			if ( saveNew || productItem.getProductId() <= 0 ) {
				
				// keep the given ProductId only when saving new items that already have one
				boolean saveWithProductId = ( saveNew && productItem.getProductId() > 0 );
				// With an explicit id the insert keeps it; otherwise the key produced by the
				// insert is stored on the item before any child row is written.
				int productId = TSQLiteTools.execSQL(db, productItem.toSQLInsert( saveWithProductId ), productItem.toSQLInsertParams(), "");
				productItem.setProductId( saveWithProductId ? productItem.getProductId() : productId );
				
			} else {
				
				ArrayList<ISqlDbStatementNamedParam> additionalParams = new ArrayList<ISqlDbStatementNamedParam>();
				
				// The update uses its own parameter list from toSQLUpdateParams, unlike the
				// dictionary saves, which reuse the insert parameters.
				TSQLiteTools.execSQL(db, productItem.toSQLUpdate(), productItem.toSQLUpdateParams(), null);
				
				additionalParams.clear();
				additionalParams.add(TSqlDbNamedFactory.createParam("ProductId", productItem.getProductId() ));
				// This delete covers every barcode of the product, the default one included, since
				// the default barcode is inserted again below.
				TSQLiteTools.execSQL(db, "DELETE FROM Barcode WHERE ProductId=:ProductId", additionalParams, null );
				
				additionalParams.clear();
				additionalParams.add(TSqlDbNamedFactory.createParam("ProductId", productItem.getProductId() ));
				TSQLiteTools.execSQL(db, "DELETE FROM ProductDescription WHERE ProductId=:ProductId", additionalParams, null );
				
				additionalParams.clear();
				additionalParams.add(TSqlDbNamedFactory.createParam("ProductId", productItem.getProductId() ));
				TSQLiteTools.execSQL(db, "DELETE FROM GastroElement WHERE GastroSetProductId=:ProductId", additionalParams, null );
				
				additionalParams.clear();
				additionalParams.add(TSqlDbNamedFactory.createParam("ProductId", productItem.getProductId() ));
				TSQLiteTools.execSQL(db, "DELETE FROM GastroElementList WHERE GastroSetProductId=:ProductId", additionalParams, null );
				
			}
			
			// For a new product nothing was deleted, and the default barcode is still inserted
			// only when the item has one.
			if ( productItem.getDefaultBarcode() != null && !productItem .getDefaultBarcode().isEmpty() ) {
				
				TSQLiteTools.execSQL(db, productItem.toSQLInsertDefaultBarcode(), productItem.toSQLInsertParamsDefaultBarcode(), null );
				
			}
			
			// Each text is stored under its own DescType; saveProductDescription skips empty
			// texts, so only filled descriptions produce rows.
			saveProductDescription( productItem.getProductId(), EItemsFields.ifDescription1, productItem.getDescription1() );
			saveProductDescription( productItem.getProductId(), EItemsFields.ifDescription2, productItem.getDescription2() );
			saveProductDescription( productItem.getProductId(), EItemsFields.ifDescription3, productItem.getDescription3() );
			saveProductDescription( productItem.getProductId(), EItemsFields.ifDescription4, productItem.getDescription4() );
			saveProductDescription( productItem.getProductId(), EItemsFields.ifDescription5, productItem.getDescription5() );
			saveProductDescription( productItem.getProductId(), EItemsFields.ifZestawJakoReceptura, productItem.getZestawJakoRec() );
			
			// Elements are written before their products. Each product row carries the parent
			// element's ordinal, which is the key getProductItemGastroSetElementList reads by.
			TGastroSetList gastroElementList = productItem.getGastroSetList();
			for ( int i = 0; i < gastroElementList.getCount(); i++ ) {
							
				TGastroSetElement element = gastroElementList.get(i);
				saveProductGastroSetElement( element );
				TList<TGastroSetProduct> products = element.getGastroSetProducts();
				for ( int j = 0 ; j < products.getCount(); j++ ) {
					saveProductGastroSetProduct( products.get(j) );
				}
				
			}
			
			// Attributes are joined with |, so {hot, spicy} becomes hot|spicy once the trailing
			// separator is removed. An empty array leaves the builder empty, and nothing is saved.
			String[] gastroAttribs = productItem.getGastroAttribs();
			StringBuilder sb = new StringBuilder();
			for ( String ga : gastroAttribs ) {
				sb.append(ga);
				sb.append("|");
			}
			
			if ( sb.length() > 0 ) {
				sb.deleteCharAt(sb.length() - 1);
				saveProductDescription( productItem.getProductId(), EItemsFields.ifGastroAttribs, sb.toString() );
			}
			
			// Additional barcodes come from the item and are written through
			// saveAdditionalBarcodeList, which also stamps Product.LastUpdate.
			TAdditionalBarcodeList additionalBarcodesList = productItem.getAdditionalBarcodes(this);
			saveAdditionalBarcodeList( productItem.getProductId(), additionalBarcodesList );
			
		} catch (Exception e) {
			
			throw new EDatabaseException(e.getMessage(), e);
			
		}
		
	}
	 
	/**
	 * Stores one description as numbered chunk rows. An empty text stores nothing, and a null text
	 * fails on isEmpty with NullPointerException. The field picks the DescType: 0 for description
	 * 1, 2 to 5 for descriptions 2 to 5, 14 for ifZestawJakoReceptura and 7 for ifGastroAttribs.
	 * Any other field returns without writing.
	 */
	private void saveProductDescription(int productId, EItemsFields descriptionType, String description) throws ESQLLException {
		
		if ( description.isEmpty() ) return;
				
		int type;
	    switch (descriptionType) {
		case ifDescription1:
			type = 0;
			break;
			
		case ifDescription2:
			type = 2;
			break;
	
		case ifDescription3:
			type = 3;
			break;
	
		case ifDescription4:
			type = 4;
			break;
	
		case ifDescription5:
			type = 5;
			break;
	
		case ifZestawJakoReceptura:
		    type = 14;
	        break;
		    
		case ifGastroAttribs:
		    type = 7;
	        break;
		    
		default:
				return;
	
		}
		
		// long descriptions are stored as consecutive rows of up to 255 characters
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
		String[] descriptionSplitted = TTools.split(description, 255);
		// Chunks get Ordinal 0, 1, 2 and so on, so a 600-character text becomes three rows.
		// getProductItemInternalFields relies on ordinals restarting at 0 for each description.
		for (int i = 0; i < descriptionSplitted.length; i++){
			
			// One parameter list is reused for every chunk, so it is cleared each time.
			params.clear();
			params.add(TSqlDbNamedFactory.createParam("ProductId", productId));
			params.add(TSqlDbNamedFactory.createParam("DescType", type));
			params.add(TSqlDbNamedFactory.createParam("Ordinal", i));
			params.add(TSqlDbNamedFactory.createParam("Description", descriptionSplitted[i]));
			TSQLiteTools.execSQL(db, "INSERT INTO ProductDescription (ProductId, DescType, Ordinal, Description)VALUES(:ProductId, :DescType, :Ordinal, :Description)", params, null);
		}
		
	}
	
	/**
	 * Inserts one GastroElement row keyed by the parent product's id and the element's ordinal.
	 * Type is the numeric value of the EGastroSetType built from the multi-select and obligatory
	 * flags, and IsDifferentPrice is stored as 1 or 0. The parent product must already hold its
	 * final id, because it is read here.
	 */
	private void saveProductGastroSetElement( TGastroSetElement gastroSetElement ) throws ESQLLException {
		
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
		
		params.add( TSqlDbNamedFactory.createParam( "GastroSetProductId", gastroSetElement.getParentProduct().getProductId() ) );
		params.add( TSqlDbNamedFactory.createParam( "Ordinal", gastroSetElement.getOrdinal() ) );
		
		params.add( TSqlDbNamedFactory.createParam( "Type", TGastroSetElement.EGastroSetType.createEnum( gastroSetElement.isMultiSelected(), gastroSetElement.isObligatory() ).getValue() ) );
		
		params.add( TSqlDbNamedFactory.createParam( "Price", gastroSetElement.getPrice() ) );
		params.add( TSqlDbNamedFactory.createParam( "Quantity", gastroSetElement.getQuantity() ) );
		
		params.add( TSqlDbNamedFactory.createParam( "Name", gastroSetElement.getName() ) );
		params.add( TSqlDbNamedFactory.createParam( "IsDifferentPrice", gastroSetElement.isDifferentPrice() ? 1 : 0 ) );
		
		TSQLiteTools.execSQL( db, "INSERT INTO GastroElement (GastroSetProductId, Ordinal, Type, Price, Quantity, Name, IsDifferentPrice)VALUES(:GastroSetProductId, :Ordinal, :Type, :Price, :Quantity, :Name, :IsDifferentPrice)" , params, null );	
		
	}
	
	/**
	 * Inserts one GastroElementList row for a product choice inside an element. The key is the set
	 * product's id and the element ordinal, both read through the parent element, plus the
	 * choice's own ListOrdinal. getProductItemGastroSetProductList selects by the first two and
	 * orders by the third.
	 */
	private void saveProductGastroSetProduct( TGastroSetProduct product ) throws ESQLLException {
		
		ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
		
		int gastroSetProductId = product.getParentElement().getParentProduct().getProductId();
		int ordinal = product.getParentElement().getOrdinal();
		
		params.add(TSqlDbNamedFactory.createParam("GastroSetProductId", gastroSetProductId));
		params.add(TSqlDbNamedFactory.createParam("Ordinal", ordinal));
		params.add(TSqlDbNamedFactory.createParam("ListOrdinal",product.getListOrdinal()));
		
		params.add(TSqlDbNamedFactory.createParam("ElementProductId", product.getProductId()));
		
		params.add(TSqlDbNamedFactory.createParam("Price", product.getPrice()));
		params.add(TSqlDbNamedFactory.createParam("Quantity", product.getQuantity()));	
		// Both flags are stored as 1 or 0 integers.
		params.add(TSqlDbNamedFactory.createParam("IsDefault", product.isDefault() ? 1 : 0 ));	
		params.add(TSqlDbNamedFactory.createParam("IsPriceFromProduct", product.isPriceFromProduct() ? 1 : 0 ));
		
		TSQLiteTools.execSQL( db, "INSERT INTO GastroElementList (GastroSetProductId, Ordinal, ListOrdinal, ElementProductId, Price, Quantity, IsDefault,IsPriceFromProduct)VALUES(:GastroSetProductId, :Ordinal, :ListOrdinal, :ElementProductId, :Price, :Quantity, :IsDefault, :IsPriceFromProduct)" , params, null );
		
	}
	
	/**
	 * Sets the ExternalId of one product. An unknown ProductId changes no row and raises no error.
	 */
	@Override
	public void updateProductItemExternalId( int productId, String externalId ) throws EDatabaseException {
		
		try {
		
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ProductId", productId));
			params.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
			
			TSQLiteTools.execSQL(db, "UPDATE Product SET ExternalId = :ExternalId WHERE ProductId = :ProductId", params, null );
		
		} catch (Exception e) {
			
			throw new EDatabaseException( e.getMessage(), e );
			
		}
		
	}
	
	/**
	 * Points one product at a package product through PackageId; deletePackageReferences later
	 * resets such links to 0.
	 */
	@Override
	public void updateProductItemPackageReference( int productId, int packageId ) throws EDatabaseException {
		
		try {
		
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ProductId", productId));
			params.add(TSqlDbNamedFactory.createParam("PackageId", packageId));
			
			TSQLiteTools.execSQL(db, "UPDATE Product SET PackageId = :PackageId WHERE ProductId = :ProductId", params, null );
		
		} catch (Exception e) {
			
			throw new EDatabaseException( e.getMessage(), e );
			
		}
		
	}
	
	/**
	 * Loads a product's gastro set. The GastroElement rows, ordered by Ordinal, are copied into
	 * TBasicUdrStructs, each element gets its product rows attached as a GastroSetProducts table,
	 * and the structs are wrapped in an iterator for TGastroSetList together with the parent
	 * product. A product with no elements gives an empty list.
	 */
	@Override
	public TGastroSetList getProductItemGastroSetElementList( int productId, TProductItem parentProductItem ) throws EDatabaseException {

        UdrClosableIterator elementIterator = null;
        UdrClosableIterator elementStructIterator = null;

	    try {

	        ArrayList<ISqlDbStatementNamedParam> lista = new ArrayList<ISqlDbStatementNamedParam>();

            lista.add( TSqlDbNamedFactory.createParam( "GastroSetProductId", productId ) );

            elementIterator = TSQLiteTools.readIterator(db, "SELECT * FROM GastroElement WHERE GastroSetProductId = :GastroSetProductId ORDER BY Ordinal", lista, TGastroSetElement.getFields());

            ArrayList<UdrStruct> elementStructList = new ArrayList<>();
            while(elementIterator.next()) {
                // Rows are turned into basic structs so a table value can be added to them later.
                // The element iterator is drained fully before any product query runs.
                elementStructList.add(UdrFactory.asBasicUdrStruct(elementIterator.getCurrentValue()));
            }

            ArrayList<UdrStruct> temp = new ArrayList<>();
            for (UdrStruct element : elementStructList) {
                UdrClosableIterator productIterator = null;

                try{
                    // One query per element, selected by the element's ordinal. The inner finally
                    // closes that iterator even when reading fails.
                    productIterator = getProductItemGastroSetProductList(productId, element.getFieldIntegerValue("Ordinal"));

                    // temp is reused for every element, so it is cleared before the element's
                    // product rows are collected.
                    temp.clear();
                    while(productIterator.next()) {
                        temp.add(UdrFactory.asBasicUdrStruct(productIterator.getCurrentValue()));
                    }

                    ((TBasicUdrStruct)element).addTableValue("GastroSetProducts", UdrFactory.collection2UdrTable(temp));


                } finally {
                    if(productIterator != null)
                        productIterator.close();
                }
            }

            elementStructIterator = UdrFactory.udrStructArrayList2ClosableIterator(elementStructList);

            // The list receives the parent item so that each element can reach its product, which
            // the save path reads through getParentProduct().
            TGastroSetList gastroSetList = new TGastroSetList(elementStructIterator, parentProductItem);

            return gastroSetList;


        } catch (Exception e) {
			
			throw new EDatabaseException( "Błąd podczas odczytu z bazy.", e );
			
		} finally {

            if(elementIterator != null) elementIterator.close();
            if(elementStructIterator != null) elementStructIterator.close();

		}
		
	}

	/**
	 * Returns the open iterator over one element's product choices, ordered by ListOrdinal.
	 * ProductPrice is taken from the chosen product's price1 column and is null when that product
	 * no longer exists. The caller closes the iterator.
	 */
	private UdrClosableIterator getProductItemGastroSetProductList(int productId, int productItemOrdinal) throws EDatabaseException {
		try {
            ArrayList<ISqlDbStatementNamedParam> lista = new ArrayList<ISqlDbStatementNamedParam>();

            lista.add(TSqlDbNamedFactory.createParam("GastroSetProductId", productId));
            lista.add(TSqlDbNamedFactory.createParam("Ordinal", productItemOrdinal));

            UdrClosableIterator iterator = TSQLiteTools.readIterator(db
                    , "SELECT GastroElementList.*, (select price1 from Product where ProductId = GastroElementList.ElementProductId ) as ProductPrice " +
                            " FROM GastroElementList " +
                            " WHERE GastroElementList.GastroSetProductId = :GastroSetProductId AND GastroElementList.Ordinal = :Ordinal ORDER BY GastroElementList.ListOrdinal"
                    , lista, TGastroSetProduct.getFields()
            );

            return iterator;

        } catch (Exception e){
        	throw new EDatabaseException( "Błąd podczas odczytu z bazy.", e );
        }
    }


	



    /**
     * Finds the name of a product other than productId that already uses the barcode, for
     * duplicate checks. For a code on product 7, asking with productId 7 gives null and asking
     * with 0 gives the name. Only the first match is read, and both active and inactive products
     * count.
     */
    @Override
    public String getProductItemNameByBarcode(String barcode, int productId) throws EDatabaseException {
        String result = null;
        String sql;
        UdrClosableIterator iterator = null;
        try {

            ArrayList<ISqlDbStatementNamedParam> params;
            HashMap<String, UdrStruct.FieldType> returnedFields;
            UdrStruct data;

            params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("Code", barcode));
            params.add(TSqlDbNamedFactory.createParam("ProductId", productId));
            returnedFields = new HashMap<>();
            returnedFields.put("Name", UdrStruct.FieldType.STRING);
            sql = String.format("SELECT Product.ProductId, Product.Name "
                            + "FROM Barcode, Product "
                            + "WHERE Code = :Code "
                            + "AND Barcode.ProductId = Product.ProductId "
                            + "AND Product.ProductId <> :ProductId");
            iterator = TSQLiteTools.readIterator(db, sql, params, returnedFields);
            if (iterator.next()) {
                data = iterator.getCurrentValue();
                result = data.getFieldStringValue("Name");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (iterator != null)
                iterator.close();
        }
        return result;
    }
    
    /**
     * Returns the name of the first active product whose barcode matches. With exact false the
     * pattern gets a %% suffix, so LIKE matches any code that starts with the text. With exact
     * true LIKE compares the whole code, and any % or _ in the barcode still behaves as a LIKE
     * wildcard.
     */
    @Override
    public String getProductItemNameByBarcodeFast(String barcode, boolean exact) throws EDatabaseException {
        String result = null;
        String sql;
        UdrClosableIterator iterator = null;
        try {

            ArrayList<ISqlDbStatementNamedParam> params;
            HashMap<String, UdrStruct.FieldType> returnedFields;
            UdrStruct data;

            params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("Code", barcode + (exact ? "" : "%%")));
            returnedFields = new HashMap<>();
            returnedFields.put("Name", UdrStruct.FieldType.STRING);
            sql = String.format("SELECT Product.Name "
                            + "FROM Product "
                            + "JOIN Barcode ON Barcode.ProductId=Product.ProductId "
                            + "WHERE Barcode.Code LIKE :Code "
                            + "AND Product.IsActive = 1");
            iterator = TSQLiteTools.readIterator(db, sql, params, returnedFields);
            if (iterator.next()) {
                data = iterator.getCurrentValue();
                result = data.getFieldStringValue("Name");
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (iterator != null)
                iterator.close();
        }
        return result;
    }

    /**
     * Counts Barcode rows whose code starts with the text, so 590 matches both 590 and 5901234.
     * Default and additional codes of active and inactive products are all counted.
     */
    @Override
    public int getProductItemCountByBarcodeFast(String barcode) throws EDatabaseException {
        int result = 0;
        String sql;
        UdrClosableIterator iterator = null;
        try {

            ArrayList<ISqlDbStatementNamedParam> params;
            HashMap<String, UdrStruct.FieldType> returnedFields;
            UdrStruct data;

            params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("Code", barcode+"%%"));
            returnedFields = new HashMap<>();
            returnedFields.put("Cnt", UdrStruct.FieldType.INTEGER);
            sql = String.format("SELECT COUNT(*) AS Cnt from Barcode "
                            + "WHERE Code LIKE :Code");
            iterator = TSQLiteTools.readIterator(db, sql, params, returnedFields);
            if (iterator.next()) {
                data = iterator.getCurrentValue();
                result = data.getFieldIntegerValue("Cnt");
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (iterator != null)
                iterator.close();
        }
        return result;
    }

    /**
     * Selects ReceiptIds by the filters, ordered by Creation, then loads each receipt in full
     * through getBillerReceipt, one after another, once the id query is closed. Unless a filter
     * says otherwise, only active receipts of Type 20 are taken. Null entries in filters are
     * skipped.
     */
    @Override
    public TBillerReceiptList getBillerReceipts(TBillerReceiptFilter... filters) throws EDatabaseException {
        String sql;
        ArrayList<Integer> idbillers = new ArrayList<>();
        UdrClosableIterator iterator = null;
        try {

            ArrayList<ISqlDbStatementNamedParam> params;
            HashMap<String, UdrStruct.FieldType> returnedFields;
            UdrStruct data;

            params = new ArrayList<>();
            StringBuilder filter = new StringBuilder();
            boolean lastSyncFilter = false;
            boolean typeFilter = false;
            for (TBillerReceiptFilter billerFilter : filters) {
                if (billerFilter != null) {
                    // The filter checks are separate ifs, not else-ifs, so every filter is tested
                    // against every type; each type matches at most one branch.
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.DOC_TYPE){
                        filter.append(" AND Type=:Type");
                        params.add(TSqlDbNamedFactory.createParam("Type", (Integer) billerFilter.getFilterValue()));
                        typeFilter = true;
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.OPERATOR_ID){
                        filter.append(" AND OperatorId=:OperatorId");
                        params.add(TSqlDbNamedFactory.createParam("OperatorId",(Integer) billerFilter.getFilterValue()));                        
                    }                              
                    // LASTUPDATE_AFTER, CREATED_AFTER and CREATED_BEFORE are all strict
                    // comparisons, and they use separate parameter names so they can be combined.
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.LASTUPDATE_AFTER) {
                        filter.append(" AND LastUpdate>:LastSync");
                        params.add(TSqlDbNamedFactory.createParam("LastSync", (IDateTime) billerFilter.getFilterValue()));
                    }                                                            
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.CREATED_AFTER) {
                        filter.append(" AND Creation>:LastSync2");
                        params.add(TSqlDbNamedFactory.createParam("LastSync2", (IDateTime) billerFilter.getFilterValue()));
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.CREATED_BEFORE) {
                        filter.append(" AND Creation<:LastSync3");
                        params.add(TSqlDbNamedFactory.createParam("LastSync3", (IDateTime) billerFilter.getFilterValue()));
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.EXTERNAL_ID) {
                        // External id filter: 0 selects receipts without an external id, 1 selects
                        // those with one, and any other value adds no condition.
                        int exId = (Integer) billerFilter.getFilterValue();
                        if (exId == 0)
                            filter.append(" AND ExternalId IS NULL");
                        else if (exId == 1)
                            filter.append(" AND ExternalId IS NOT NULL");                                                                        
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.PRINTER_NUMBER) {
                        filter.append(" AND PrinterNumber=:PrinterNumber");
                        params.add(TSqlDbNamedFactory.createParam("PrinterNumber", (Integer) billerFilter.getFilterValue()));
                    }          
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.PRINTER_REPORTNUMBER) {
                        filter.append(" AND PrinterReportNumber=:PrinterReportNumber");
                        params.add(TSqlDbNamedFactory.createParam("PrinterReportNumber", (Integer) billerFilter.getFilterValue()));
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.PRINTER_PRINTOUTNUMBER) {
                        filter.append(" AND PrintoutNumber=:PrintoutNumber");
                        params.add(TSqlDbNamedFactory.createParam("PrintoutNumber", (Integer) billerFilter.getFilterValue()));
                    }                        
                    // IS_ACTIVE with 0 selects inactive receipts and turns off the default. Any
                    // other value adds nothing, so the default IsActive=1 then applies.
                    // IS_ACTIVE_IN pastes its value list into the SQL as text.
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.IS_ACTIVE) {
                        if (((Integer) billerFilter.getFilterValue())==0){
                            filter.append("  AND IsActive=0"); 
                            lastSyncFilter = true; // skips the default IsActive=1 condition
                        }    
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.IS_ACTIVE_IN) {
                        filter.append(" AND IsActive IN("+(String) billerFilter.getFilterValue()+")"); 
                        lastSyncFilter = true; // skips the default IsActive=1 condition
                    }                    
                }
            }
            // The defaults are applied after the loop, so they never conflict with an explicit
            // filter. With no filters at all the query reads active receipts of Type 20.
            if (!lastSyncFilter)
            {
                filter.append(" AND IsActive=1");
            }
            if (!typeFilter)
            {
                filter.append(" AND Type=20");
            }

            returnedFields = new HashMap<>();
            returnedFields.put("ReceiptId", UdrStruct.FieldType.INTEGER);

            sql = String.format("select ReceiptId from Receipt WHERE 1=1%s "
                            + "ORDER BY Creation",
                    filter.toString());
            iterator = TSQLiteTools.readIterator(db, sql, params, returnedFields);
            while (iterator.next()) {
                data = iterator.getCurrentValue();
                Integer idbiller = data.getFieldIntegerValue("ReceiptId");
                idbillers.add(idbiller);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (iterator != null)
                iterator.close();
        }
        TBillerReceiptList billers = new TBillerReceiptList();
        for(int index=0;index<idbillers.size();index++)
        {
            // posId 0 is passed because getBillerReceipt looks a receipt up by ReceiptId alone.
            TBillerReceipt  biller=getBillerReceipt(idbillers.get(index),0);
            billers.add(biller);
        }
        return billers;
    }    



    /**
     * Reads receipt headers with operator names and a set of computed columns for list screens.
     * Filters add WHERE conditions and may switch on extra columns or tables. The document type
     * from DOC_TYPE, or the first of DOC_TYPES, decides whether CustomerName is selected. Rows are
     * ordered by Creation and wrapped in TBillerReceiptHeaderList, and the iterator is then
     * closed.
     */
    @Override
    public TBillerReceiptHeaderList getBillerReceiptHeaders(TBillerReceiptFilter... receiptFilters) throws EDatabaseException {
        DocType docType = DocType.dtUnknown;
        UdrClosableIterator it = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<>();

            StringBuilder where = new StringBuilder();
            String criteriaInvoice = "";
            // extra table joined into the FROM clause
            String receiptIdSQL = "";
            String PaymentCompleted = "1 AS PaymentCompleted, ";

            for (TBillerReceiptFilter filterReceiptItem : receiptFilters) {
                switch (filterReceiptItem.getFilterType()) {
                    case DATE_PERIOD:
                        IDatePeriod dd = (IDatePeriod) filterReceiptItem.getFilterValue();
                        // Open-ended periods start at the beginning of the day of startDate.
                        // BEGIN_AND_END runs from the beginning of the start day to the end of the
                        // stop day, so a period from the 1st to the 3rd covers all of the 3rd.
                        switch (dd.getPeriodType()) {
                            case START_DAY:
                            case TODAY:
                            case DAYS_BACK:
                                where.append(" AND Receipt.OperationDate>=:FromDate");
                                sqlParams.add(TSqlDbNamedFactory.createParam("FromDate", TDateTimeFactory.createBeginOfDay(dd.startDate())));
                                break;
                            case BEGIN_AND_END:
                                where.append(" AND Receipt.OperationDate>=:FromDate AND Receipt.OperationDate<=:ToDate");
                                sqlParams.add(TSqlDbNamedFactory.createParam("FromDate", TDateTimeFactory.createBeginOfDay(dd.startValue())));
                                sqlParams.add(TSqlDbNamedFactory.createParam("ToDate", TDateTimeFactory.createEndOfDay(dd.stopValue())));
                                break;
                        }
                        break;
                    case OPERATOR_ID:
                        where.append(" AND Receipt.OperatorId=:OperatorId");
                        sqlParams.add(TSqlDbNamedFactory.createParam("OperatorId", (Integer) filterReceiptItem.getFilterValue()));
                        break;
                    case DOC_TYPE:
                        where.append(" AND Receipt.Type=:Type");
                        int typeValue = (Integer) filterReceiptItem.getFilterValue();
                        sqlParams.add(TSqlDbNamedFactory.createParam("Type", typeValue));
                        // docType records the requested type so the CustomerName column can be
                        // chosen after the loop.
                        docType = DocType.createEnum(typeValue);
                        break;
                    case DOC_TYPES:
                        // The types are pasted as a comma list. Only the first one sets docType,
                        // so CustomerName appears when that first type is one of the receipt or
                        // invoice types.
                        int[] typesValues = (int[]) filterReceiptItem.getFilterValue();
                        where.append(" AND Receipt.Type IN(" + TTools.strJoinSeparated(",", typesValues) + ")");
                        if (typesValues.length > 0) {
                            docType = DocType.createEnum(typesValues[0]);
                        }
                        break;
                    case PRINTER_STATUS:
                        where.append(" AND Receipt.PrinterStatus=:PrinterStatus");
                        sqlParams.add(TSqlDbNamedFactory.createParam("PrinterStatus", ((TBillerReceipt.EPrinterStatus) filterReceiptItem.getFilterValue()).getValue()));
                        break;
                    case CUSTOMER_ID:
                        where.append(" AND Receipt.CustomerId=:CustomerId");
                        sqlParams.add(TSqlDbNamedFactory.createParam("CustomerId", (Integer) filterReceiptItem.getFilterValue()));
                        break;
                    case IS_ACTIVE:
                        where.append(" AND Receipt.IsActive=:IsActive");
                        sqlParams.add(TSqlDbNamedFactory.createParam("IsActive", (Integer) filterReceiptItem.getFilterValue()));
                        break;
                    case IS_ACTIVE_IN:
                        where.append(" AND IsActive IN(" + (String) filterReceiptItem.getFilterValue() + ")");
                        break;
                    case PAYMENT_FORMS_ARRAY:
                        // Payment types are mapped to payment form ids and joined with spaces, and
                        // the spaces then become commas, so ids 2 and 5 give IN(2,5). A receipt
                        // passes when its payments in those forms sum to anything other than zero.
                        ArrayList<String> idSet = convertForms2Ids((ArrayList<EPaymentType>) filterReceiptItem.getFilterValue());
                        String paymentFormsSQL =
                                " AND (SELECT SUM(ReceiptPayment.Value)" +
                                " FROM ReceiptPayment" +
                                " WHERE Receipt.ReceiptId=ReceiptPayment.ReceiptId" +
                                " AND Receipt.PosId=ReceiptPayment.PosId" +
                                " AND PaymentFormId IN(%s)" +
                                ") <> 0";
                        paymentFormsSQL = String.format(paymentFormsSQL, TTools.strJoinWords(idSet.toArray(new String[idSet.size()])).replace(' ', ','));
                        where.append(paymentFormsSQL);
                        break;
                    case HAS_INVOICE:
                        // The condition tests the InvoiceId column that criteriaInvoice adds: the
                        // ReceiptId of the ReceiptToReceipt row linking this receipt as ReceiptId2
                        // under the invoice-to-receipt type. A value of 1 keeps receipts that have
                        // such a link; any other value keeps those without one.
                        if ((int) filterReceiptItem.getFilterValue() == 1) {
                            where.append(" AND InvoiceId is not null");
                        } else {
                            where.append(" AND InvoiceId is null");
                        }
                        criteriaInvoice = "(SELECT ReceiptToReceipt.ReceiptId" +
                                " FROM ReceiptToReceipt" +
                                " WHERE ReceiptToReceipt.ReceiptId2=Receipt.ReceiptId" +
                                " And ReceiptToReceipt.Type=" + EReceiptToReceiptType.rtr01_invoiceToReceipt.getValue() +
                                ") AS InvoiceId, ";
                        break;
                    case PAYMENT_COMPLETED_IN:
                        // Adds PaymentPlan to FROM, takes PaymentCompleted from it instead of the
                        // constant 1, and lets appendPaymentCompletedIn add the condition on the
                        // given value list. Receipts without a PaymentPlan row drop out.
                        PaymentCompleted = "PaymentPlan.Completed AS PaymentCompleted, ";
                        receiptIdSQL = ", PaymentPlan";
                        where.append(" AND Receipt.ReceiptId = PaymentPlan.ReceiptId");
                        appendPaymentCompletedIn(where, sqlParams, (String) filterReceiptItem.getFilterValue());
                        break;
                    case ONLY_STORNO:
                        // Keeps only receipts that have at least one storno item.
                        String stornoSQL =
                                " AND (SELECT COUNT(*)" +
                                        " FROM ReceiptItem WHERE Receipt.ReceiptId = ReceiptItem.ReceiptId" +
                                        " AND Receipt.PosId = ReceiptItem.PosId" +
                                        " AND ReceiptItem.IsStorno = 1) <> 0";
                        stornoSQL = String.format(stornoSQL);
                        where.append(stornoSQL);
                        break;

                }
            }

            // The type map names every computed column; DocNr, TotalBrutto and similar columns are
            // read with these types.
            HashMap<String, UdrStruct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("PosId", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("ReceiptId", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("PrinterNumber", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("OperatorId", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("IsActive", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("DocNr", UdrStruct.FieldType.STRING);
            fieldTypes.put("OperationDate", UdrStruct.FieldType.DATE);
            fieldTypes.put("TotalBrutto", UdrStruct.FieldType.BIGDECIMAL);
            fieldTypes.put("PrinterStatus", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("ExternalId", UdrStruct.FieldType.STRING);
            fieldTypes.put("FirstName", UdrStruct.FieldType.STRING);
            fieldTypes.put("FamilyName", UdrStruct.FieldType.STRING);
            fieldTypes.put("PosCount", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("CustomerName", UdrStruct.FieldType.STRING);
            fieldTypes.put("PaymentCompleted", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("GastroTableNo", UdrStruct.FieldType.STRING);
            fieldTypes.put("GastroOrderPosNo", UdrStruct.FieldType.STRING);
            fieldTypes.put("GastroOrderNo", UdrStruct.FieldType.STRING);
            fieldTypes.put("GastroKosStatus", UdrStruct.FieldType.STRING);
            fieldTypes.put("ApplicationType", UdrStruct.FieldType.STRING);
            fieldTypes.put("ApplicationType", UdrStruct.FieldType.STRING);
            fieldTypes.put("TransactionUUID", UdrStruct.FieldType.STRING);
            fieldTypes.put("Description", UdrStruct.FieldType.STRING);

            String customerNameCol = "";
            // CustomerName is selected only for the five receipt and invoice types listed; for any
            // other type the column is absent from the rows.
            switch (docType) {
                case dtReceipt:
                case dtFrozenReceipt:
                case dtInvoice:
                case dtInvoiceCorrection:
                case dtInvoiceFromReceipt:
                    customerNameCol =
                            "(SELECT Customer.Name FROM Customer" +
                                    " WHERE Receipt.CustomerId=Customer.CustomerId) AS CustomerName, ";
                    break;
                default:
                    break;
            }

            // The three %s in the select list take customerNameCol, PaymentCompleted and
            // criteriaInvoice; each ends with a comma and space, so they chain before PosCount.
            // The fourth adds the optional PaymentPlan table and the last adds the WHERE
            // fragments. Operator is an inner join, so receipts whose OperatorId has no Operator
            // row are not listed. Each ReceiptDescription subquery yields null when its DescType
            // row is missing.
            String sql =
                    String.format("SELECT Receipt.PosId, Receipt.ReceiptId, Receipt.OperatorId,"
                                    + " Receipt.IsActive, Receipt.PrinterNumber, DocNr, OperationDate,"
                                    + " TotalBrutto, PrinterStatus, Receipt.ExternalId,"
                                    + " Operator.FirstName, Operator.FamilyName, %s%s%s"
                                    + "(SELECT COUNT(*) FROM ReceiptItem WHERE Receipt.ReceiptId = ReceiptItem.ReceiptId"
                                    + " AND Receipt.PosId = ReceiptItem.PosId AND ReceiptItem.IsStorno = 0 AND ReceiptItem.ProductType <> 6) AS PosCount,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 19) AS GastroTableNo,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 39) AS GastroOrderPosNo,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 40) AS GastroOrderNo,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 42) AS GastroKosStatus,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 35) AS ApplicationType,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 46) AS TransactionUUID,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 10) AS Description"
                                    + " FROM Receipt, Operator%s WHERE Operator.OperatorId=Receipt.OperatorId%s"
                                    + " ORDER BY Receipt.Creation",
                            customerNameCol, PaymentCompleted, criteriaInvoice, receiptIdSQL, where.toString());

            it = TSQLiteTools.readIterator(db, sql, sqlParams, fieldTypes);
            // The header list is built before the finally block closes the iterator, so it must
            // copy its rows while being constructed.
            return new TBillerReceiptHeaderList(it);

        } catch (Exception e) {
            e.printStackTrace();
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (it != null) {
                it.close();
            }
        }
    }

    /**
     * Maps payment types to the ids of the payment forms of those types, taken from the full
     * cached payment form list. A type with several forms adds each of their ids; a type with none
     * adds nothing. The ids come back as strings, in the order of paymentTypes and then of the
     * form list.
     */
    private ArrayList<String> convertForms2Ids(ArrayList<EPaymentType> paymentTypes) throws EDatabaseException {
        TPaymentFormList paymentForms = getPaymentFormList(true, true, true);
        ArrayList<String> out = new ArrayList<>();
        for (EPaymentType pt : paymentTypes) {
            for (TPaymentForm pf : paymentForms.getElements()) {
                if (pf.getType() == pt) {
                    out.add(String.valueOf(pf.getPaymentFormId()));
                }
            }
        }
        return out;
    }

    /**
     * Counts receipts of one document type, optionally only active ones and only those updated
     * after lastUpdate. The Type condition is always added, so the WHERE clause is never empty:
     * with lastUpdate set and activeOnly true it reads WHERE LastUpdate>:LastUpdate AND IsActive=1
     * AND Type=n.
     */
    @Override
    public int getBillerReceiptsCount(IDateTime lastUpdate, boolean activeOnly, DocType docType) throws EDatabaseException {
        UdrClosableIterator it = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<>();

            List<String> where = new ArrayList<>();

            if (lastUpdate != null) {
                sqlParams.add(TSqlDbNamedFactory.createParam("LastUpdate", lastUpdate));
                where.add("LastUpdate>:LastUpdate");
            }
            if (activeOnly) {
                where.add("IsActive=1");
            }
            where.add("Type=" + String.valueOf(docType.getValue()));

            StringBuilder cmd = new StringBuilder();

            // The conditions are joined with AND between them and none after the last.
            if (where.size() > 0) {
                cmd.append(" WHERE ");
                for (int i = 0; i < where.size(); i++) {
                    String element = where.get(i);
                    cmd.append(element);

                    if (i < where.size() - 1) {
                        cmd.append(" AND ");
                    }
                }
            }

            HashMap<String, UdrStruct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("ReceiptCount", UdrStruct.FieldType.INTEGER);
            String sql = String.format("SELECT COUNT(*) AS ReceiptCount FROM Receipt" + cmd.toString());

            it = TSQLiteTools.readIterator(db, sql, sqlParams, fieldTypes);
            int out = 0;
            if (it.next()) {
                out = it.getCurrentValue().getFieldIntegerValue("ReceiptCount");
            }

            return out;

        } catch (Exception e) {
            e.printStackTrace();
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (it != null) {
                it.close();
            }
        }
    }

    /**
     * Returns ReceiptIds for several document types, ordered by LastUpdate, with the same optional
     * lastUpdate and activity conditions as getBillerReceiptsCount. When extType values are given
     * they add an ExtType list: {2, 5} is built as 2,5, and then trimmed to ExtType IN(2,5).
     */
    @Override
    public ArrayList<Integer> getBillerReceiptsIds(IDateTime lastUpdate, boolean activeOnly, DocType[] docTypes, int... extType) throws EDatabaseException {
        ArrayList<Integer> out = new ArrayList<>();
        UdrClosableIterator it = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<>();

            List<String> where = new ArrayList<>();

            if (lastUpdate != null) {
                sqlParams.add(TSqlDbNamedFactory.createParam("LastUpdate", lastUpdate));
                where.add("LastUpdate>:LastUpdate");
            }
            if (activeOnly) {
                where.add("IsActive=1");
            }

            // Document types become their numeric values and are joined by TTools.strJoinSeparated
            // with commas.
            String[] types = new String[docTypes.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = String.valueOf(docTypes[i].getValue());
            }
            where.add("Type IN (" + TTools.strJoinSeparated(",", types) + ")");

            if (extType.length != 0) {
                StringBuilder extTypes = new StringBuilder();
                for (int i : extType) {
                    extTypes.append(i);
                    extTypes.append(",");
                }
                String result = extTypes.toString();
                // The check looks at a copy of the text, but the trailing comma is removed from
                // the builder that is formatted below.
                if (result.endsWith(",")) {
                    extTypes.deleteCharAt(extTypes.length() - 1);
                }
                where.add(String.format("ExtType IN(%s)", extTypes.toString()));
            }


            StringBuilder cmd = new StringBuilder();

            if (where.size() > 0) {
                cmd.append(" WHERE ");
                for (int i = 0; i < where.size(); i++) {
                    String element = where.get(i);
                    cmd.append(element);

                    if (i < where.size() - 1) {
                        cmd.append(" AND ");
                    }
                }
            }

            HashMap<String, UdrStruct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("ReceiptId", UdrStruct.FieldType.INTEGER);
            // Ordered by LastUpdate, so ids come oldest change first, which suits incremental sync
            // from a last-seen time.
            String sql = String.format("SELECT ReceiptId FROM Receipt" + cmd.toString() + " ORDER BY LastUpdate");

            it = TSQLiteTools.readIterator(db, sql, sqlParams, fieldTypes);
            while (it.next()) {
                out.add(it.getCurrentValue().getFieldIntegerValue("ReceiptId").intValue());
            }
            return out;

        } catch (Exception e) {
            e.printStackTrace();
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (it != null) {
                it.close();
            }
        }
    }




	/**
	 * Builds an id query from the filters and returns its open iterator; the caller closes it.
	 * Each recognised filter adds one condition string and the strings are joined with AND.
	 * Unrecognised filter types are ignored, and with no conditions every ReceiptId is returned.
	 * Id and printout ranges include both ends.
	 */
	@Override
	public UdrClosableIterator getBillerReceiptIdsIterator(IFilter... filters)
			throws EDatabaseException
	{
		try {

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			ArrayList<String> fields = new ArrayList<String>(filters.length);

			for ( IFilter filter: filters )
			{
				if ( filter.getFilterType() == IFilter.EFilterType.COMMON_ID_RANGE ) {

					fields.add("ReceiptId>=:FromId AND ReceiptId<=:ToId");

					// The pair's first value is the lower bound and its second the upper bound.
					Pair<Integer,Integer> fromToValue = (Pair<Integer,Integer>) filter.getFilterValue();
					params.add(TSqlDbNamedFactory.createParam("FromId", fromToValue.first));
					params.add(TSqlDbNamedFactory.createParam("ToId", fromToValue.second));
				}
				else if ( filter.getFilterType() == IFilter.EFilterType.DOCUMENT_TYPE ) {
					fields.add("Type IN (:typeValue)");
					params.add(TSqlDbNamedFactory.createParam("typeValue", (String) filter.getFilterValue()));
				}
				else if ( filter.getFilterType() == IFilter.EFilterType.DOCUMENT_EXT_TYPE ) {
					fields.add("ExtType IN (:extTypeValue)");
					params.add(TSqlDbNamedFactory.createParam("extTypeValue", (String) filter.getFilterValue()));
				}
				else if ( filter.getFilterType() == IFilter.EFilterType.COMMON_ISACTIVE_IN ) {
					fields.add("IsActive IN (:isActiveValue)");
					params.add(TSqlDbNamedFactory.createParam("isActiveValue", (String) filter.getFilterValue()));
				}
				else if ( filter.getFilterType() == IFilter.EFilterType.COMMON_DATE_LASTUPDATE_PERIOD ) {
					// Only START_DAY periods with a start date add a condition, and it requires
					// LastUpdate strictly after that moment; other period types add nothing.
					IDatePeriod datePeriod = (IDatePeriod) filter.getFilterValue();

					switch (datePeriod.getPeriodType())
					{
						case START_DAY: {
							if ( datePeriod.startDate() != null )
							{
								fields.add("LastUpdate > :LastUpdate");
								params.add(TSqlDbNamedFactory.createParam("LastUpdate", datePeriod.startDate()));
							}

							break;
						}

					}
				}
				else if ( filter.getFilterType() == IFilter.EFilterType.RECEIPT_PRINTOUT_NO_RANGE ) {

					fields.add("PrintoutNumber>=:FromPrintoutNo AND PrintoutNumber<=:ToPrintoutNo");

					Pair<Integer,Integer> fromToValue = (Pair<Integer,Integer>) filter.getFilterValue();
					params.add(TSqlDbNamedFactory.createParam("FromPrintoutNo", fromToValue.first));
					params.add(TSqlDbNamedFactory.createParam("ToPrintoutNo", fromToValue.second));

				}
				else if ( filter.getFilterType() == IFilter.EFilterType.RECEIPT_PRINTERSTATUS_IN ) {
					fields.add("PrinterStatus IN (:printerStatusTypes)");

					params.add(TSqlDbNamedFactory.createParam("printerStatusTypes", (String) filter.getFilterValue()));
				}
			}

			HashMap<String, UdrStruct.FieldType> fieldsTypes = new HashMap<String, UdrStruct.FieldType>();
			fieldsTypes.put("ReceiptId", UdrStruct.FieldType.INTEGER);

			// Budowanie warunku zapytania
			StringBuilder queryFields = new StringBuilder("");
			// Joins the conditions, so a, b and c become a AND b AND c.
			for ( int index = 0; index < fields.size(); index++ )
			{
				if ( index > 0 )
					queryFields.append(" AND ");
				queryFields.append(fields.get(index));
			}

			String query = "SELECT ReceiptId FROM Receipt";
			// WHERE is added only when at least one condition exists.
			query += !fields.isEmpty() ? (" WHERE "+queryFields.toString()) : "";

			return TSQLiteTools.readIterator(this.db, query, params, fieldsTypes);
		} catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy ID paragonów z bazy.", e);
		}
	}

	/**
	 * Drains the id iterator into a list and closes it in finally. If building the iterator fails,
	 * the exception passes straight up and there is nothing to close.
	 */
	@Override
	public ArrayList<Integer> getBillerReceiptIds( IFilter... filters)
			throws EDatabaseException
	{
		UdrClosableIterator iterator = getBillerReceiptIdsIterator(filters);

		ArrayList<Integer> resultList = new ArrayList<Integer>();
		try {
			while ( iterator.next() ) {
				resultList.add(iterator.getCurrentValue().getFieldIntegerValue("ReceiptId"));
			}
		} catch ( Exception e ) {
			throw new EDatabaseException("Błąd podczas odczytu listy ID paragonów z bazy.", e);
		} finally {
			if ( null != iterator )
				iterator.close();
		}

		return resultList;
	}

	/**
	 * Returns the last ReceiptId that SQLite's AUTOINCREMENT counter for Receipt handed out, read
	 * from SQLITE_SEQUENCE. That value can be above the largest ReceiptId still in the table after
	 * rows are deleted, and clearTable sets it back to 0. Before the first insert there is no
	 * sequence row, and the method returns 0.
	 */
	@Override
	public int getBillerReceiptMaxId() throws EDatabaseException {

		// Pobranie ostatniej wartości sekwencji ReceiptId tablicy Receipt (SQLITE_SEQUENCE).
		UdrClosableIterator iterator = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
			fields.put("seq", UdrStruct.FieldType.INTEGER);

			String query = String.format("SELECT * FROM SQLITE_SEQUENCE where name = 'Receipt'");
			iterator = TSQLiteTools.readIterator(db, query, params, fields);

			if (iterator.next()) {
				return iterator.getCurrentValue().getFieldIntegerValue("seq");
			} else
				return 0;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if ( null != iterator )
				iterator.close();
		}
	}

	/**
	 * Zwraca wartość ReceiptId ostatniego wykorzystanego paragonu/dokumentu
	 *
	 * @param type		DocType		- Typ dokumentu
	 * @return			int			- Numer wykorzystanego id paragonu w bazie
	 * @throws EDatabaseException
	 */
	@Override
	public int getBillerReceiptLastId( DocType type ) throws EDatabaseException {

		// Pobranie maksymalnego numeru ID dokumentu (TBillerReceipt) dla wskazanego typu dokumentu.
		UdrClosableIterator iterator = null;
		// Unlike getBillerReceiptMaxId, this looks only at rows that exist now, and only at rows
		// of the given document type.
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("Type", type.getValue()));

			HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
			fields.put("maxid", UdrStruct.FieldType.INTEGER);

			String query = String.format("SELECT MAX(ReceiptId) AS maxid FROM Receipt WHERE Type = :Type");
			iterator = TSQLiteTools.readIterator(db, query, params, fields);

			if (iterator.next())
				return iterator.getCurrentValue().getFieldIntegerValue("maxid");
			else
				return 0;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if ( null != iterator )
				iterator.close();
		}
	}

	/**
	 * Loads a receipt with everything attached. The header is matched by ReceiptId only; posId is
	 * not part of the query. The inner join with Pos adds PosNo and leaves out a receipt whose
	 * PosId has no Pos row. Items, payments with currencies, payment plan, descriptions and item
	 * indexes are then read by the header's ReceiptId and PosId, in that order.
	 */
	@Override
	public TBillerReceipt getBillerReceipt( int id, int posId )
			throws EDatabaseException
	{
		UdrClosableIterator receiptIterator = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", id));

			String query = "SELECT Receipt.*, Pos.Number AS PosNo FROM Receipt, Pos WHERE ReceiptId=:ReceiptId AND Pos.PosId = Receipt.PosId";
			receiptIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceipt.getFields());

			TBillerReceipt receipt = null;
			if( receiptIterator.next() )
			{
				UdrStruct receiptStruct = receiptIterator.getCurrentValue();

				receipt = new TBillerReceipt(receiptStruct);

				// Odczytanie pozycji dokumentu
				List<TBillerReceiptItem> itemList = getReceiptItems(receipt);
				// Items are added one by one in ReceiptItemId order; rows whose product no longer
				// exists were already left out by getReceiptItems.
				for ( TBillerReceiptItem item: itemList )
					receipt.itemAdd(item);

				// Odczytanie płatności dokumentu
				receipt.paymentSetAll( getReceiptPayments(receipt), getReceiptCurrencies(receipt) );

				// Odczytanie wybranego schematu płatności
				receipt.setPaymentPlan( getReceiptPaymentPlan(receipt) );

				// Odczytanie opisu dokumentu
				receipt.setDescriptions( getReceiptDescriptions(receipt) );

				// Odczytanie indeksów (dot. np. zestawów Gastro)
				receipt.setReceiptItemIndexes( getReceiptItemIndexes(receipt) );

				// Runs after items, descriptions and indexes are all attached, so it sees the full
				// receipt.
				receipt.cleanGastroSetItems();

				// Comes last, so none of the setters above leaves the receipt marked as changed.
				receipt.setModified(false);
			}
			else
				throw new EDatabaseException("Brak rachunku o ReceiptId = " + id);

			// receipt is never null here: the else branch throws before this point.
			return receipt;
		} catch( Exception e ) {
			e.printStackTrace();
			// The not-found exception thrown above is caught here too and wrapped again with the
			// generic read-error message, keeping it as the cause.
			throw new EDatabaseException("Błąd odczytu rachunku o ReceiptId=" + id, e);
		} finally {
			if ( null != receiptIterator )
				receiptIterator.close();
		}
	}

	/**
	 * Metoda zwraca listę dodatkowych rekordów z tablicy ReceiptItemIndex dla wskazanego paragonu
	 * @param doc			TBillerReceipt	- Nagłówek dokumentu
	 * @return				UdrStruct[] z rekordami tablicy ReceiptItemIndex
	 * @throws EDatabaseException
	 */
	private UdrStruct[] getReceiptItemIndexes(TBillerReceipt doc)
			throws EDatabaseException
	{
		// Returns the ReceiptItemIndex rows of a receipt ordered by ReceiptItemId, Type and
		// Ordinal, as an array that is empty when there are none. saveBillerReceipt writes these
		// rows only after every item has its id.
		UdrClosableIterator indexesIterator = null;
		try {

			ArrayList<UdrStruct> receiptItemIndexes = new ArrayList<UdrStruct>();

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));

			String query = "SELECT * FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId, Type, Ordinal";
			indexesIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceiptItemIndex.getFields());

			while( indexesIterator.next() )
			{
				receiptItemIndexes.add(indexesIterator.getCurrentValue());
			}

			return receiptItemIndexes.toArray(new UdrStruct[receiptItemIndexes.size()]);
		} catch( Exception e ) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if ( null != indexesIterator )
				indexesIterator.close();
		}
	}

	/**
	 * Metoda zwraca listę walut dla wskazanego paragonu/dokumentu
	 * @param doc			TBillerReceipt	- Nagłówek dokumentu
	 * @return				lista TBillerReceiptCurrency
	 * @throws EDatabaseException
	 */
	private List<TBillerReceiptCurrency> getReceiptCurrencies(TBillerReceipt doc)
			throws EDatabaseException
	{
		// Reads the receipt's ReceiptCurrency rows. Each becomes a TBillerReceiptCurrency built
		// with the full currency list, active and inactive, taken from the cache before the query.
		TCurrencyList currencyList = getCurrencyList(true, true, true);

		// ReceiptCurrency
		UdrClosableIterator paymentIterator = null;
		ArrayList<TBillerReceiptCurrency> itemList;
		try {

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));

			String query = "SELECT * FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
			paymentIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceiptCurrency.getFields());

			itemList = new ArrayList<TBillerReceiptCurrency>();
			while( paymentIterator.next() )
			{
				itemList.add(
						new TBillerReceiptCurrency(doc, paymentIterator.getCurrentValue(),currencyList)
				);
			}
		}
		catch( Exception e ) {
			throw new EDatabaseException("Błąd odczytu rekordu z tablicy ReceiptCurrency", e);
		}
		finally {
			if ( null != paymentIterator )
				paymentIterator.close();
		}
		return itemList;
	}

	/**
	 * Metoda zwraca listę płatności dla wskazanego paragonu/dokumentu
	 * @param doc			TBillerReceipt	- Nagłówek dokumentu
	 * @return				lista TBillerReceiptPayment
	 * @throws EDatabaseException
	 */
	private List<TBillerReceiptPayment> getReceiptPayments(TBillerReceipt doc)
			throws EDatabaseException
	{
		// Reads ReceiptPayment rows. Each becomes a TBillerReceiptPayment built with the full
		// payment form and currency lists, active and inactive, so forms and currencies that are
		// inactive now are still in the lists each row is given.
		TCurrencyList currencyList = getCurrencyList(true, true, true);
		TPaymentFormList paymentFormList = getPaymentFormList(true, true, true);

		// ReceiptPayment
		UdrClosableIterator paymentIterator = null;
		ArrayList<TBillerReceiptPayment> itemList;
		try {

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));

			String query = "SELECT * FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
			paymentIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceiptPayment.getFields());

			itemList = new ArrayList<TBillerReceiptPayment>();
			while( paymentIterator.next() )
			{
				itemList.add(
						new TBillerReceiptPayment(doc, paymentIterator.getCurrentValue(), paymentFormList,currencyList)
				);
			}
		}
		catch( Exception e ) {
			throw new EDatabaseException("Błąd odczytu rekordu z tablicy ReceiptPayment", e);
		}
		finally {
			if ( null != paymentIterator )
				paymentIterator.close();
		}

		return itemList;
	}

	/**
	 * Metoda zwraca schemat płatności dla wskazanego rachunku
	 * @param doc			ADoc	- Nagłówek dokumentu
	 * @return				TBillerReceiptPaymentPlan lub null, gdy rachunek nie ma schematu płatności
	 * @throws EDatabaseException
	 */
	private TBillerReceiptPaymentPlan getReceiptPaymentPlan(ADoc doc)
			throws EDatabaseException
	{
		// Pobieranie rekordu schematu płatności z tablicy PaymentPlan
		UdrClosableIterator paymentPlanIterator = null;
		// Only the first PaymentPlan row of the receipt is used. With none the method returns
		// null, and saveBillerReceipt later treats a null plan as nothing to write.
		try {

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));

			String query = "SELECT * FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
			paymentPlanIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceiptPaymentPlan.getFields());

			if( paymentPlanIterator.next() )
				return new TBillerReceiptPaymentPlan(doc, paymentPlanIterator.getCurrentValue());
		}
		catch( Exception e ) {
			throw new EDatabaseException("Błąd odczytu rekordu z tablicy PaymentPlan", e);
		}
		finally {
			if ( null != paymentPlanIterator )
				paymentPlanIterator.close();
		}
		return null;
	}

	/**
	 * Metoda zwraca listę pozycji dla wskazanego paragonu/dokumentu
	 * @param doc			TBillerReceipt	- Nagłówek dokumentu
	 * @return				lista TBillerReceiptItem (bez pozycji z nieistniejącymi towarami)
	 * @throws EDatabaseException
	 */
	private List<TBillerReceiptItem> getReceiptItems(TBillerReceipt doc)
			throws EDatabaseException
	{
		// Builds items in ReceiptItemId order, loading each row's product through getProductItem,
		// which also finds inactive products. A row whose product no longer exists throws there,
		// is left out, and has its ProductId collected. For rows with products 4, 9 and 4 where 9
		// is gone, two items are returned and [9] is stored through setNotExistedProductIds.
		UdrClosableIterator positionIterator = null;
		ArrayList<TBillerReceiptItem> itemList;
		try {

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();

			params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
			params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));

			String query = "SELECT * FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId";
			positionIterator = TSQLiteTools.readIterator(db, query, params, TBillerReceiptItem.getFields());

			itemList = new ArrayList<TBillerReceiptItem>();
			ArrayList<Integer> productNotExistIds = new ArrayList<Integer>(0);
			while( positionIterator.next() )
			{
				UdrStruct value = positionIterator.getCurrentValue();

				// Pobieranie informacji o towarze przypisanym do tej pozycji
				int productId = value.getFieldIntegerValue("ProductId");
				try {
					// Each product lookup runs its own query while the item iterator is still
					// open.
					TProductItem product = getProductItem(productId);
					TBillerReceiptItem item = new TBillerReceiptItem(doc, value, product);
					itemList.add(item);
				} catch( EDatabaseException e ) {
					productNotExistIds.add(productId);
				}
			}
			// The setter is called only when something is missing, so a receipt read without gaps
			// keeps whatever it held before.
			if( productNotExistIds.size() > 0 )
				doc.setNotExistedProductIds(productNotExistIds);
		}
		catch( Exception e ) {
			throw new EDatabaseException("Błąd odczytu pozycji rachunku", e);
		}
		finally {
			if ( null != positionIterator )
				positionIterator.close();
		}

		return itemList;
	}


    /**
     * Returns the ReceiptDescription rows of a document ordered by type and ordinal, as an array
     * that is empty when there are none. Receipts, SMS documents and shift-close documents all use
     * it, since it needs only ReceiptId and PosId from the document.
     */
    private UdrStruct[] getReceiptDescriptions(ADoc doc) throws EDatabaseException {
        ArrayList<UdrStruct> result_list = new ArrayList<>();

        UdrClosableIterator iter = null;
        ArrayList<ISqlDbStatementNamedParam> params;
        try {
            params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
            params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));
            iter = TSQLiteTools.readIterator(db,
                    "SELECT * FROM ReceiptDescription" +
                            " WHERE ReceiptId=:ReceiptId AND PosId=:PosId" +
                            " ORDER BY Desctype, Ordinal",
                    params, TBillerReceipt.getFieldsDescription());
            while (iter.next()) {
                UdrStruct data = iter.getCurrentValue();
                result_list.add(data);
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (iter != null)
                iter.close();
        }

        return result_list.toArray(new UdrStruct[result_list.size()]);
    }


    /**
     * Writes a receipt and all its dependent rows. A receipt with ReceiptId 0 is inserted and gets
     * its id from MAX(ReceiptId). An existing one is updated, and its rows in ReceiptItemIndex,
     * ReceiptItem, ReceiptDescription, ReceiptPayment, ReceiptCurrency, ReceiptVat and PaymentPlan
     * are deleted, so everything below is inserted fresh. With use_transaction false no
     * transaction is opened here, and atomicity is up to the caller.
     */
    @Override
    public int saveBillerReceipt(TBillerReceipt receipt, boolean use_transaction) throws EDatabaseException {
        ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

        // The id from before the save is kept so that a failed insert can restore it and leave the
        // receipt looking unsaved.
        int receipt_id = receipt.getReceiptId();

        try {
            if (use_transaction)
                db.beginTransaction();

            // Only an id of exactly 0 means new; any other value, negative ones included, takes
            // the update path.
            if (receipt.getReceiptId() == 0) {
                //Insert rachunku
                int new_receipt_id = TSQLiteTools.execSQL(db, receipt.toSQLInsert(true),
                        receipt.toSQLInsertParams(),
                        "SELECT MAX(ReceiptId) AS LastId FROM Receipt");
                // The id is stored on the receipt before any item is written, so the inserts below
                // are issued for the new ReceiptId.
                receipt.setReceiptId(new_receipt_id);
            } else {
                //Update rachunku
                TSQLiteTools.execSQL(db, receipt.toSQLUpdate(true),
                        receipt.toSQLUpdateParams(), null);

                //Aktualizacja powiązanych tabel
                //- indeksy pozycji rachunku
                params.clear();
                // Every child table is cleared by the pair ReceiptId and PosId, the same pair the
                // readers use.
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);

                //- pozycje rachunku
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);

                //- opisy rachunku
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);

                //- płatności
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);

                //- waluta pomocnicza
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);

                //- rozbicie kwot VAT
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptVat WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));

                //- plan płatności
                TSQLiteTools.execSQL(db,
                        "DELETE FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);
            }

            //Zapis pozycji rachunku
            ArrayList<TBillerReceiptItemIndex> indexes = new ArrayList<>();

            // Items are written in list order, and each set component directly after its set item.
            for (int itemIdx = 0; itemIdx < receipt.itemGetCount(); itemIdx++) {
                TBillerReceiptItem receipt_item = receipt.itemGet(itemIdx);

                // The gastro set row itself is not stored for receipts, invoices, invoice
                // corrections, returns to receipt and invoices from receipt; only its components
                // are. For any other document type, and for any other product type, the item row
                // is stored as it is.
                boolean saveConstituents = !(receipt_item.getProductItem().getProductType() == EProductType.v06_GASTROSET && (receipt.getDocType() == IDatabase.DocType.dtReceipt || receipt.getDocType() == IDatabase.DocType.dtInvoice || receipt.getDocType() == DocType.dtInvoiceCorrection || receipt.getDocType() == DocType.dtReturnToReceipt || receipt.getDocType() == DocType.dtInvoiceFromReceipt));

                if (saveConstituents) {
                    //Insert pozycji rachunku
                    int new_item_id = TSQLiteTools.execSQL(db, receipt_item.toSQLInsert(),
                            receipt_item.toSQLInsertParams(),
                            "SELECT MAX(ReceiptItemId) as LastId FROM ReceiptItem");
                    // The new ReceiptItemId is stored on the item before its indexes are
                    // collected, since index rows refer to the item.
                    receipt_item.setReceiptItemId(new_item_id);

                    //Indeksy pozycji
                    indexes.addAll(receipt_item.getReceiptItemIndexes());
                }

                //Sprawdz, czy byl gatroset
                if (receipt_item.getProductItem().getProductType() == EProductType.v06_GASTROSET) {
                    TGastroSetListEditor setListEditor = receipt_item.getGastroSetEditor();

                    // Each selected product of the set becomes its own receipt item, built from
                    // the set item and the editor entry. It takes storno and sent-to-kitchen state
                    // from the set item, and records the set item's UUID when the set list
                    // isReceptura.
                    for (TGastroSetProductEditor setProductEditor : setListEditor.getSelectedProducts()) {
                        TBillerReceiptItem item = new TBillerReceiptItem(receipt, receipt_item, setProductEditor);

                        //Jesli pozycja byla storno, to mark pozycje jako storno
                        if (receipt_item.isStorno())
                            item.setStorno(true);

                        //Jesli pozycja byla juz wyslana do kuchni, to mark jako wyslana do kuchni
                        item.setSentToKitchen(receipt_item.isSentToKitchen());

                        if (setListEditor.getGastroSetList().isReceptura())
                            item.setSkladnikZestawuProduktUUID(receipt_item.getUUID());

                        // Jeżeli sam zestaw nie jest zapisywany, ilość składnika mnożona jest przez ilość zestawu
                        if (!saveConstituents && receipt_item.getQuantity().compareTo(TNumbersFactory.ONE) != 0) {
                            // A set of quantity 3 with a component of quantity 2 stores the
                            // component with quantity 6. A set quantity of exactly 1 skips the
                            // multiplication.
                            item.setQuantity(receipt_item.getQuantity().multiply(item.getQuantity()));
                        }

                        //Insert pozycji rachunku
                        int item_id = TSQLiteTools.execSQL(db, item.toSQLInsert(),
                                item.toSQLInsertParams(),
                                "SELECT MAX(ReceiptItemId) as LastId FROM ReceiptItem");
                        // The component's new id is written to both the editor entry and the item
                        // before the item's indexes are collected.
                        setProductEditor.setReceiptItemId(item_id);
                        item.setReceiptItemId(item_id);

                        //Indeksy pozycji
                        indexes.addAll(item.getReceiptItemIndexes());

                    }
                }

            }

            //Zapis indeksow pozycji rachunku
            for (TBillerReceiptItemIndex idx : indexes) {
                // Indexes are written only after all items, set components included, have their
                // ids. Each index can yield several rows through toUdr, and they are bound by
                // matching parameter names.
                for (UdrStruct data1 : idx.toUdr()) {
                    params = TSqlDbNamedFactory.createParamList(data1);

                    TSQLiteTools.execSQL(db,
                            "INSERT INTO ReceiptItemIndex" +
                                    " (PosId, ReceiptId, ReceiptItemId, Type, Ordinal, ItemIndex)" +
                                    " VALUES (:PosId, :ReceiptId, :ReceiptItemId, :Type, :Ordinal, :ItemIndex)",
                            params, null);
                }
            }

            //Zapis opisu rachunku
            for (UdrStruct data1 : receipt.getDescriptions()) {
                // Description rows are bound straight from their UdrStruct fields by name, so
                // those fields must include ReceiptId and PosId.
                params = TSqlDbNamedFactory.createParamList(data1);

                TSQLiteTools.execSQL(db,
                        "INSERT INTO ReceiptDescription" +
                                " (ReceiptId, PosId, DescType, Ordinal, Description)" +
                                " VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)",
                        params, null);
            }

            //Zapisz płatności
            for (TBillerReceiptPayment payment : receipt.paymentGetAll()) {
                TSQLiteTools.execSQL(db, payment.toSQLInsert(),
                        payment.toSQLInsertParams(), null);
            }

            //Zapisz waluty
            for (TBillerReceiptCurrency payment : receipt.currencyGetAll()) {
                TSQLiteTools.execSQL(db, payment.toSQLInsert(),
                        payment.toSQLInsertParams(), null);
            }

            //Zapisz wartości VAT
            for (TBillerReceiptVat receiptVat : receipt.getVatTable(false, false)) {
                // The VAT breakdown is computed by the receipt at save time through
                // getVatTable(false, false) and stored in ReceiptVat.
                TSQLiteTools.execSQL(db, receiptVat.toSQLInsert(),
                        receiptVat.toSQLInsertParams(), null);
            }

            //Zapisz plan płatności
            TBillerReceiptPaymentPlan paymentPlan = receipt.getPaymentPlan();
            // A receipt without a plan writes none; the old plan row was already deleted for an
            // existing receipt.
            if (paymentPlan != null) {
                TSQLiteTools.execSQL(db, paymentPlan.toSQLInsert(),
                        paymentPlan.toSQLInsertParams(), null);
            }


            if (use_transaction)
                db.setTransactionSuccessful();
        } catch (Exception e) {
            // On any failure the original id is restored and the error wrapped. With
            // use_transaction set, the finally block ends the transaction without the success
            // mark, which rolls back every statement above.
            receipt.setReceiptId(receipt_id);
            throw new EDatabaseException("Nie powiódł się zapis rachunku do bazy.", e);
        } finally {
            if (use_transaction)
                db.endTransaction();
        }

        // Marked unmodified only after a save that did not throw.
        receipt.setModified(false);

        return receipt.getReceiptId();
    }

    /**
     * Stores the external id of a receipt and of its items. items_external_ids maps ReceiptItemId
     * to external id, so {12: A, 13: B} updates two item rows. Each statement stands alone; no
     * transaction is opened here.
     */
    @Override
    public void saveBillerReceiptExternalIds(int pos_id, int receipt_id, String receipt_external_id,
                                             SparseArray<String> items_external_ids) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

            //Zapisz external id rachunku
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
            params.add(TSqlDbNamedFactory.createParam("ExternalId", receipt_external_id));
            TSQLiteTools.execSQL(db, "UPDATE Receipt SET ExternalId=:ExternalId WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                    params, null);

            //Zapisz external id pozycji rachunku
            for (int item_idx = 0; item_idx < items_external_ids.size(); item_idx++) {
                // One parameter list is reused and cleared for every item.
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
                params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
                params.add(TSqlDbNamedFactory.createParam("ReceiptItemId", items_external_ids.keyAt(item_idx)));
                params.add(TSqlDbNamedFactory.createParam("ExternalId", items_external_ids.valueAt(item_idx)));
                TSQLiteTools.execSQL(db,
                        "UPDATE ReceiptItem SET ExternalId=:ExternalId" +
                                " WHERE ReceiptId=:ReceiptId AND PosId=:PosId AND ReceiptItemId=:ReceiptItemId",
                        params, null);
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Sets only LastUpdate of one receipt, to the time given rather than GETDATE().
     */
    @Override
    public void saveBillerReceiptLastUpdate(int pos_id, int receipt_id, IDateTime last_update) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

            //Zapisz pole LastUpdate
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
            params.add(TSqlDbNamedFactory.createParam("LastUpdate", last_update));
            TSQLiteTools.execSQL(db, "UPDATE Receipt SET LastUpdate=:LastUpdate WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                    params, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Deactivates a receipt and stamps LastUpdate through GETDATE(); the row stays in the table.
     * PosId is bound in both cases, even though the second statement does not use it.
     */
    @Override
    public void cancelBillerReceipt(int receipt_id, int pos_id) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
            //Ujemny PosId - rachunek wyszukiwany tylko po ReceiptId
            String sql = pos_id >= 0
                    ? "UPDATE Receipt SET IsActive=0, LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId AND PosId=:PosId"
                    : "UPDATE Receipt SET IsActive=0, LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId";
            TSQLiteTools.execSQL(db, sql, params, null);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Records a directed link between two receipts: the master goes in ReceiptId and PosId, the
     * connected one in ReceiptId2 and PosId2. getRelatedReceiptsTo and getRelatedReceiptsID search
     * from the master side; getRelatedToReceipts and the HAS_INVOICE header filter search from the
     * connected side.
     */
    @Override
    public void saveReceiptToReceipt(int master_receipt_id, int master_pos_id, int connected_receipt_id, int connected_pos_id, EReceiptToReceiptType type) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", master_receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", master_pos_id));
            params.add(TSqlDbNamedFactory.createParam("ReceiptId2", connected_receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId2", connected_pos_id));
            params.add(TSqlDbNamedFactory.createParam("Type", type.getValue()));
            TSQLiteTools.execSQL(db,
                    "INSERT INTO ReceiptToReceipt (ReceiptId, PosId, ReceiptId2, PosId2, Type) VALUES (:ReceiptId, :PosId, :ReceiptId2, :PosId2, :Type)",
                    params, null);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Stores a receipt's printer outcome. When update_report_fiscal_number is set,
     * PrinterReportNumber becomes the largest FiscalReportLastNum value in Config plus one, or 1
     * when there is none, so a stored 41 gives 42. getFiscalReportCalculated later picks up
     * receipts whose number is above the last saved report. LastUpdate is always stamped.
     */
    @Override
    public void updateBillerReceiptPrinterStatus(int receipt_id, int pos_id, TBillerReceipt.EPrinterStatus printer_status,
                                                 int printer_number, int printout_number_last,
                                                 boolean update_report_fiscal_number) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
            params.add(TSqlDbNamedFactory.createParam("PrinterStatus", printer_status.getValue()));
            params.add(TSqlDbNamedFactory.createParam("PrinterNumber", printer_number));
            params.add(TSqlDbNamedFactory.createParam("PrintoutNumber", printout_number_last));
            // The SQL is assembled from pieces. The optional part ends with its own comma, so
            // LastUpdate can follow in both cases.
            String sql = "UPDATE Receipt SET PrinterStatus=:PrinterStatus, PrinterNumber=:PrinterNumber," + " PrintoutNumber=:PrintoutNumber" + ", " +
                    (update_report_fiscal_number
                            ? "PrinterReportNumber=(SELECT ifnull(MAX(ParamValue), 0) + 1 FROM Config WHERE ParamName = 'FiscalReportLastNum')"
                            + ", "
                            : "") + "LastUpdate=GETDATE()" + " WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
            TSQLiteTools.execSQL(db, sql, params, null);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Sets IsActive to 1 or 0 and stamps LastUpdate.
     */
    @Override
    public void updateBillerReceiptIsActive(int receipt_id, int pos_id, boolean is_active) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
            params.add(TSqlDbNamedFactory.createParam("IsActive", is_active ? 1 : 0));
            TSQLiteTools.execSQL(db,
                    "UPDATE Receipt SET IsActive=:IsActive, LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                    params, null);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Reads operators joined with their profile type, ordered by Number; operators whose ProfileId
     * has no OperatorProfile row are left out. With switch_only each row also carries
     * BillerReceiptCount, the number of the operator's active Type 20 receipts. Otherwise that
     * column is the constant 0, so TOperatorList always finds it.
     */
    @Override
    public TOperatorList getOperatorList(boolean switch_only, boolean filter_is_active,
                                         boolean filter_is_inactive) throws EDatabaseException {
        UdrClosableIterator iter = null;
        ArrayList<ISqlDbStatementNamedParam> params;
        ArrayList<IFilter> filters = new ArrayList<>();
        try {
            params = new ArrayList<>();

            StringBuilder filter_sql = new StringBuilder();
            // The activity flags narrow the operator rows through the shared helper, in the same
            // way as the dictionary readers.
            addIsActiveFilter(filters, filter_sql, params, filter_is_active, filter_is_inactive);

            String fmt_sql = switch_only ?
                    "SELECT *, OperatorProfile.Type, (SELECT COUNT(*) FROM Receipt WHERE Receipt.OperatorId = Operator.OperatorId AND Receipt.Type = 20 AND IsActive=1) AS BillerReceiptCount" +
                            " FROM Operator, OperatorProfile" +
                            " WHERE OperatorProfile.ProfileId = Operator.ProfileId%s" +
                            " ORDER BY Number" :
                    "SELECT Operator.*, OperatorProfile.Type, 0 AS BillerReceiptCount" +
                            " FROM Operator, OperatorProfile" +
                            " WHERE OperatorProfile.ProfileId = Operator.ProfileId%s" +
                            " ORDER BY Number";
            String sql = String.format(fmt_sql, filter_sql.toString());
            iter = TSQLiteTools.readIterator(db, sql, params, TOperator.getFields());

            return new TOperatorList(iter);
        } catch (Exception e) {
            throw new EDatabaseException("Błąd podczas odczytu listy operatorów z bazy.", e);
        } finally {
            if (iter != null)
                iter.close();
        }
    }

    /**
     * Reads one operator by id, formatted into the SQL as a decimal integer, or returns null.
     * BillerReceiptCount is always 0 here.
     */
    @Override
    public TOperator getOperator(int operator_id) throws EDatabaseException {
        UdrClosableIterator iter = null;
        ArrayList<ISqlDbStatementNamedParam> params;
        try {
            params = new ArrayList<>();

            StringBuilder sql_filter = new StringBuilder();
            sql_filter.append(String.format(" AND OperatorId = %d", operator_id));

            String fmt_sql = "SELECT *, 0 AS BillerReceiptCount FROM Operator WHERE 1=1%s";
            String sql = String.format(fmt_sql, sql_filter.toString());
            iter = TSQLiteTools.readIterator(db, sql, params, TOperator.getFields());
            if (iter.next())
                return new TOperator(iter.getCurrentValue());

            return null;
        } catch (Exception e) {
            throw new EDatabaseException("Błąd podczas odczytu operatora z bazy.", e);
        } finally {
            if (iter != null)
                iter.close();
        }
    }




    /**
     * Lists active Pos rows of Type 0. The inner try wraps errors and the outer finally closes the
     * iterator; the list is built before that close.
     */
    @Override
    public TPosList getPosList() throws EDatabaseException {
        UdrClosableIterator ctlds = null;
        TPosList sl;
        try {
            try {
                HashMap<String, UdrStruct.FieldType> fieldsMap;
                String sql = String.format("SELECT * FROM Pos WHERE IsActive=1 AND Type = 0");
                fieldsMap = TPos.getFiels();
                ctlds = TSQLiteTools.readIterator(db, sql, new ArrayList<ISqlDbStatementNamedParam>(), fieldsMap);
                sl = new TPosList(ctlds);
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            }
        } finally {
            if (ctlds != null)
                ctlds.close();
        }
        return sl;
    }

    /**
     * Odczytuje słownik walut z bazy danych. Jesli "use_buffer" jest
     * <code>true</code> to najpierw sprawdza czy jest zbuforowany słownik walut
     * o podanych parametrach. Jesli tak, to go od razu zwraca. Jesli nie, to
     * odczytuje go z bazy danych, buforuje i zwraca.
     * 
     * @param has_active
     *            Czy ma zwrócic słownik walut zawierający waluty aktywne?
     * @param has_not_active
     *            Czy ma zwrócic słownik walut zawierający waluty nie aktywne?
     * @param use_buffer
     *            Czy ma zastosowac buforowanie?
     * @return Słownik walut.
     */
    @Override
        public TCurrencyList getCurrencyList(final boolean use_buffer, final boolean has_active,
            final boolean has_not_active) throws EDatabaseException {

        // A cache hit needs a buffer read with the same two flags. A miss reads Currency with the
        // default currency first, then by localized code, and stores the new list as the cache.
        if (use_buffer && (bufCurrencyList != null) && (bufCurrencyList.hasActive == has_active) && (bufCurrencyList.hasNotActive == has_not_active)) {
            return bufCurrencyList;
        }

        UdrClosableIterator ctlds = null;
        try {
            try {
                ArrayList<IFilter> filters = new ArrayList<IFilter>();
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
                StringBuilder where = new StringBuilder();

                addIsActiveFilter(filters, where, params, has_active, has_not_active);
                String sql = String.format(
                        "SELECT * FROM Currency WHERE 1=1%s ORDER BY IsDefault DESC, Code COLLATE LOCALIZED ASC",
                        where);
                ctlds = TSQLiteTools.readIterator(db, sql, params, TCurrency.getFields());
                bufCurrencyList = new TCurrencyList(ctlds, has_active, has_not_active);
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            }

            return bufCurrencyList;
        } finally {
            if (ctlds != null)
                ctlds.close();
        }
    }

    /**
     * Reads a product's barcodes ordered by code; with all false the default barcode is left out.
     */
    @Override
    public TAdditionalBarcodeList getAdditionalBarcodeList(int product_id, boolean all) throws EDatabaseException {
        UdrClosableIterator ctlds = null;
        TAdditionalBarcodeList sl;
        try {
            try {
                ArrayList<ISqlDbStatementNamedParam> params = TSqlDbNamedFactory.createOneIntParamList("ProductId", product_id);
                StringBuilder where = new StringBuilder();
                if (!all) where.append(" AND IsDefault <> 1");
                String sql = String.format("SELECT * FROM Barcode WHERE ProductId=:ProductId%s ORDER BY Code ASC", where);
                HashMap<String, UdrStruct.FieldType> fieldsMap = TAdditionalBarcode.getFields();
                ctlds = TSQLiteTools.readIterator(db, sql, params, fieldsMap);
                sl = new TAdditionalBarcodeList(ctlds);
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            }
        } finally {
            if (ctlds != null)
                ctlds.close();
        }
        return sl;
    }

    /**
     * Reads one barcode row by product and exact code, or returns null.
     */
    @Override
    public TAdditionalBarcode getAdditionalBarcode(int product_id, String barcode) throws EDatabaseException {
        UdrClosableIterator ctlds = null;
        try {
            try {
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
                params.add(TSqlDbNamedFactory.createParam("ProductId", product_id));
                params.add(TSqlDbNamedFactory.createParam("Code", barcode));
                ctlds = TSQLiteTools
                        .readIterator(db, "SELECT * FROM Barcode WHERE ProductId=:ProductId AND Code=:Code", params,
                                TAdditionalBarcode.getFields());
                if (ctlds.next()) {
                    return new TAdditionalBarcode(ctlds.getCurrentValue());
                }
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            }
        } finally {
            if (ctlds != null)
                ctlds.close();
        }
        return null;
    }

    /**
     * Replaces a product's additional barcodes. Non-default rows are deleted, each list element is
     * given product_id and inserted unless it is the default, and Product.LastUpdate is stamped.
     * The default barcode row is never touched. Because the product id is set before each save,
     * the delete-by-code branch of saveAdditionalBarcode runs here only when product_id itself is
     * -1.
     */
    @Override
    public void saveAdditionalBarcodeList(int product_id, TAdditionalBarcodeList ab) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = TSqlDbNamedFactory.createOneIntParamList("ProductId",
                    product_id);
            TSQLiteTools
                    .execSQL(db, "DELETE FROM Barcode WHERE ProductId = :ProductId AND IsDefault <> 1", params, null);
            for (TAdditionalBarcode b : ab.getElements()) {
                b.setProductId(product_id);
                // Each insert goes through the public overload, so LastUpdate is stamped once per
                // barcode as well as once at the end.
                if (!b.getIsDefault()) saveAdditionalBarcode(b);
            }
            params = TSqlDbNamedFactory.createOneIntParamList("ProductId", product_id);
            String sql = "UPDATE Product SET LastUpdate = GETDATE() WHERE ProductId = :ProductId";
            TSQLiteTools.execSQL(db, sql, params, null);
        } catch (EDatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Zapisuje informacje o dodatkowym kodzie kreskowym
     * 
     * @param ab
     *            Informacja o dodatkowym kodzie kreskowym.
     */
    private void saveAdditionalBarcode(TAdditionalBarcode ab, boolean lastUpdate) throws EDatabaseException {
        // ProductId -1 with a non-empty code means delete: every non-default barcode matching the
        // code is removed, from any product, and LIKE treats % and _ in the code as wildcards.
        // Otherwise the barcode is inserted and, with lastUpdate set, the owning product's
        // LastUpdate is stamped.
        try {
            if ((ab.getProductId() == -1) && (ab.getBarcode() != null) && (!ab.getBarcode().isEmpty())) {
                ArrayList<ISqlDbStatementNamedParam> params = TSqlDbNamedFactory.createOneStringParamList("barcode",
                        ab.getBarcode());
                String sql = "DELETE FROM Barcode WHERE Code LIKE :barcode AND IsDefault = 0";
                TSQLiteTools.execSQL(db, sql, params, null);
            } else {
                TSQLiteTools.execSQL(db, ab.toSQLInsert(), ab.toSQLInsertParams(), null);

                if (lastUpdate) {
                    ArrayList<ISqlDbStatementNamedParam> params = TSqlDbNamedFactory.createOneIntParamList(
                            "ProductId", ab.getProductId());
                    String sql = "UPDATE Product SET LastUpdate = GETDATE() WHERE ProductId = :ProductId";
                    TSQLiteTools.execSQL(db, sql, params, null);
                }
            }
        } catch (ESQLLException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * The public entry always stamps the product's LastUpdate.
     */
    @Override
    public void saveAdditionalBarcode(TAdditionalBarcode ab) throws EDatabaseException {
        saveAdditionalBarcode(ab, true);
    }

    /**
     * Cached like currencies and ordered by PaymentFormId; savePaymentForm drops the cache.
     */
    @Override
    public TPaymentFormList getPaymentFormList(boolean use_buffer, boolean has_active, boolean has_not_active)
            throws EDatabaseException {
        if (use_buffer && (bufPaymentFormList != null) && (bufPaymentFormList.hasActive == has_active)
                && (bufPaymentFormList.hasNotActive == has_not_active)) {
            return bufPaymentFormList;
        }

        UdrClosableIterator pfitlt = null;
        try {
            try {
                ArrayList<IFilter> filters = new ArrayList<IFilter>();
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
                StringBuilder where = new StringBuilder();
                addIsActiveFilter(filters, where, params, has_active, has_not_active);
                String sql = String.format("SELECT * FROM PaymentForm WHERE 1=1%s ORDER BY PaymentFormId", where);
                pfitlt = TSQLiteTools.readIterator(db, sql, params, TPaymentForm.getFields());
                bufPaymentFormList = new TPaymentFormList(pfitlt, has_active, has_not_active);
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            }

            return bufPaymentFormList;
        } finally {
            if (pfitlt != null)
                pfitlt.close();
        }
    }

    /**
     * Same insert-or-update rule as the other dictionaries, with lookup in the keep-id role.
     * lookup with a positive id inserts that id, lookup or a missing id inserts with a new one,
     * and anything else updates the form.
     */
    @Override
    public void savePaymentForm(final TPaymentForm pf, boolean lookup) throws EDatabaseException {
        try {
            if ((lookup || pf.getPaymentFormId() <= 0)) {
                boolean existing = lookup && pf.getPaymentFormId() > 0;
                int res = TSQLiteTools.execSQL(db, pf.toSQLInsert(existing), pf.toSQLInsertParams(), "");
                pf.setPaymentFormId(existing ? pf.getPaymentFormId() : res);
            } else {
                TSQLiteTools.execSQL(db, pf.toSQLUpdate(), pf.toSQLInsertParams(), null);
            }

            bufPaymentFormList = null;
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Same rule as savePaymentForm. Afterwards the cache is replaced with a fresh read of active
     * currencies only.
     */
    @Override
    public void saveCurrency(final TCurrency cur, boolean lookup) throws EDatabaseException {
        try {
            if ((lookup || cur.getCurrencyId() <= 0)) {
                boolean existing = lookup && cur.getCurrencyId() > 0;
                int res = TSQLiteTools.execSQL(db, cur.toSQLInsert(existing), cur.toSQLInsertParams(), "");
                cur.setCurrencyId(existing ? cur.getCurrencyId() : res);
            } else {
                TSQLiteTools.execSQL(db, cur.toSQLUpdate(), cur.toSQLInsertParams(), null);
            }

            bufCurrencyList = getCurrencyList(false, true, false);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Returns ParamValue of the first Config row with this group and name, or null when there is
     * none. Errors are printed, then wrapped.
     */
    @Override
    public String readCfgValue(String para_group, String para_name) throws EDatabaseException {
        UdrClosableIterator ctlds = null;

        try {
            try {
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
                params.add(TSqlDbNamedFactory.createParam("ParGroup", para_group));
                params.add(TSqlDbNamedFactory.createParam("ParName", para_name));
                HashMap<String, UdrStruct.FieldType> fieldsMap = new HashMap<String, UdrStruct.FieldType>();
                fieldsMap.put("ParamValue", UdrStruct.FieldType.STRING);
                String sql = String
                        .format("SELECT * FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:ParName");
                ctlds = TSQLiteTools.readIterator(db, sql, params, fieldsMap);
                if (ctlds.next()) {
                    return ctlds.getCurrentValue().getFieldStringValue("ParamValue");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new EDatabaseException(e.getMessage(), e);
            }
        } finally {
            if (ctlds != null)
                ctlds.close();
        }
        return null;
    }

    /**
     * Upserts a Config value: readCfgValue decides between an insert with Ordinal 0 and an update,
     * and both stamp LastUpdate. The same parameter list serves both statements.
     */
    @Override
    public void saveCfgValue(String para_group, String para_name, String value) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("ParGroup", para_group));
            params.add(TSqlDbNamedFactory.createParam("ParName", para_name));
            params.add(TSqlDbNamedFactory.createParam("ParValue", value));

            if (readCfgValue(para_group, para_name) == null) {
                String sql = "INSERT INTO Config (ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate) VALUES (:ParGroup, :ParName, 0, :ParValue, GETDATE())";
                TSQLiteTools.execSQL(db, sql, params, null);
            } else {
                String sql = "UPDATE Config SET ParamValue=:ParValue, LastUpdate=GETDATE() WHERE ParamGroup=:ParGroup AND ParamName=:ParName";
                TSQLiteTools.execSQL(db, sql, params, null);
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Deletes one Config entry; a missing entry is not an error.
     */
    @Override
    public void deleteCfgValue(String para_group, String para_name) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("ParGroup", para_group));
            params.add(TSqlDbNamedFactory.createParam("ParName", para_name));

            String sql = "DELETE FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:ParName";
            TSQLiteTools.execSQL(db, sql, params, null);
        } catch (ESQLLException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Deletes every entry of a Config group.
     */
    @Override
    public void deleteCfgGroup(String para_group) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("ParGroup", para_group));

            String sql = "DELETE FROM Config WHERE ParamGroup=:ParGroup";
            TSQLiteTools.execSQL(db, sql, params, null);
        } catch (ESQLLException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Returns the current month's counter for the document type, or 0 when none is stored yet.
     */
    @Override
    public int readDocCounter(IDatabase.DocType type) throws EDatabaseException {
        Integer res = locReadDocCounter(type);
        return res != null ? res : 0;
    }

    /**
     * Odczytuje wartość licznika z tabeli w bazie danych
     * 
     * @param type
     *            Typ dokumentu.
     * @return Wartość licznika.
     * @throws EDatabaseException
     */
    private Integer locReadDocCounter(IDatabase.DocType type) throws EDatabaseException {
        // Counters are keyed by year, month and document type, all taken from the device clock.
        // The first read in a new month finds no row and returns null, which readDocCounter turns
        // into 0 and saveDocCounter into an insert.
        UdrClosableIterator ctlds = null;

        try {
            try {
                IDateTime c = TDateTimeFactory.createDateTime();
    
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
                params.add(TSqlDbNamedFactory.createParam("Year", c.getYear()));
                params.add(TSqlDbNamedFactory.createParam("Month", c.getMonth()));
                params.add(TSqlDbNamedFactory.createParam("DocType", type.getValue()));
                HashMap<String, UdrStruct.FieldType> fieldsMap = new HashMap<String, UdrStruct.FieldType>();
                fieldsMap.put("Counter", UdrStruct.FieldType.INTEGER);
                String sql = String
                        .format("SELECT Counter FROM PosDocCounter WHERE Year=:Year AND Month=:Month AND DocType=:DocType");

                ctlds = TSQLiteTools.readIterator(db, sql, params, fieldsMap);
                if (ctlds.next()) {
                    return ctlds.getCurrentValue().getFieldIntegerValue("Counter");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new EDatabaseException(e.getMessage(), e);
            }
        } finally {
            if (ctlds != null)
                ctlds.close();
        }
        return null;
    }

    /**
     * Upserts the current month's counter. The existence check reads the clock again inside
     * locReadDocCounter.
     */
    @Override
    public void saveDocCounter(IDatabase.DocType type, int counter_value) throws EDatabaseException {
        try {
            IDateTime c = TDateTimeFactory.createDateTime();

            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("Year", c.getYear()));
            params.add(TSqlDbNamedFactory.createParam("Month", c.getMonth()));
            params.add(TSqlDbNamedFactory.createParam("DocType", type.getValue()));
            params.add(TSqlDbNamedFactory.createParam("Counter", counter_value));

            if (locReadDocCounter(type) == null) {
                String sql = "INSERT INTO PosDocCounter (Year, Month, DocType, Counter) VALUES (:Year, :Month, :DocType, :Counter)";
                TSQLiteTools.execSQL(db, sql, params, null);
            } else {
                String sql = "UPDATE PosDocCounter SET Counter=:Counter WHERE Year=:Year AND Month=:Month AND DocType=:DocType";
                TSQLiteTools.execSQL(db, sql, params, null);
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }




	/**
	 * Empties a table and resets its AUTOINCREMENT counter in sqlite_sequence to 0, so the next
	 * inserted row gets id 1. A table without a sequence row is simply emptied. The table name
	 * comes from ETable.toString() and is pasted into the SQL.
	 */
	@Override
	public void clearTable(ETable table) throws EDatabaseException {

		final String sqlDelete = String.format("DELETE FROM %s", table.toString());
		try {
			TSQLiteTools.execSQL(db, sqlDelete);
		} catch (ESQLLException e) {
			throw new EDatabaseException("Błąd podczas czyszczenia tabeli " + table.toString());
		}

		final String sqlSequenceReset = String.format("UPDATE sqlite_sequence SET seq = 0 WHERE name = '%s'",
				table.toString());
		try {
			TSQLiteTools.execSQL(db, sqlSequenceReset);
		} catch (ESQLLException e) {
			throw new EDatabaseException(
					"Błąd podczas czyszczenia indeksu sqlite_sequence tabeli " + table.toString());
		}
	}

	/**
	 * Returns true when none of the tables holds a row. A null array or an empty list of tables
	 * counts as empty. Each table is probed with select 1 … limit 1; the first table with a row
	 * ends the loop with false, and the finally block closes that open iterator.
	 */
	@Override
	public boolean isEmpty(ETable... tables) throws EDatabaseException {

		if (tables == null)
			return true;

		final ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
		final HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();

		UdrClosableIterator ci = null;
		try {
			for (ETable table : tables) {
				String sql = String.format("select 1 from %s limit 1", table.toString());

				ci = TSQLiteTools.readIterator(db, sql, sqlParams, fdt);
				if (ci.next())
					return false; // stop after first found record.
				// Each probe's iterator is closed before the next table is probed.
				ci.close();
			}
			return true;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null) {
				ci.close();
			}
		}
	}

	/**
	 * Sets ExternalId to an empty string in every row. An empty string is not NULL, so such
	 * receipts count as having an external id for the EXTERNAL_ID filter of getBillerReceipts.
	 */
	@Override
	public void clearExternalIds(ETable table) throws EDatabaseException {
		final String sql = String.format("UPDATE %s SET ExternalId = ''", table.toString());
		try {
			TSQLiteTools.execSQL(db, sql);
		} catch (ESQLLException e) {
			throw new EDatabaseException("Błąd podczas czyszczenia ExternalId w tabeli " + table.toString());
		}
	}

	/**
	 * Deletes every additional barcode of every product; default barcodes stay.
	 */
	@Override
	public void clearAdditionalBarcodes() throws EDatabaseException {
		try {
			TSQLiteTools.execSQL(db, "DELETE FROM Barcode WHERE IsDefault = 0");
		} catch (ESQLLException e) {
			throw new EDatabaseException("Błąd podczas usuwania kodów dodatkowych");
		}
	}

	/**
	 * Sets one column in every row. fieldValue is pasted as SQL text, so text values need their
	 * quotes, for example '' for an empty string, while numbers go in as they are.
	 */
	@Override
	public void resetFields(ETable table, String fieldName, String fieldValue) throws EDatabaseException {
		final String sql = String.format("UPDATE %s SET %s = %s", table.toString(), fieldName, fieldValue);
		try {
			TSQLiteTools.execSQL(db, sql);
		} catch (ESQLLException e) {
			throw new EDatabaseException("Błąd podczas resetowania pola " + fieldName + "w tabeli " + table.toString());
		}
	}

	/**
	 * Reads the device clock; no query is made.
	 */
	@Override
	public IDateTime getDbTime() throws EDatabaseException {
		return TDateTimeFactory.createDateTime();
	}

	/**
	 * Writes the receipt's ExternalId to its row, matched by ReceiptId and PosId.
	 */
	@Override
	public void updateBillerReceiptExternalId(TBillerReceipt billerReceipt) throws EDatabaseException {
		try {
			ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			sqlParams.add(TSqlDbNamedFactory.createParam("ReceiptId", billerReceipt.getReceiptId()));
			sqlParams.add(TSqlDbNamedFactory.createParam("PosId", billerReceipt.getPosId()));
			sqlParams.add(TSqlDbNamedFactory.createParam("ExternalId", billerReceipt.getExternalId()));

			String sql = "UPDATE Receipt SET ExternalId = :ExternalId" + " WHERE ReceiptId = :ReceiptId"
					+ " AND Posid = :PosId";
			TSQLiteTools.execSQL(db, sql, sqlParams, null);
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the ReceiptId of the first receipt with this external id and type whose IsActive is
	 * in the list that TBillerReceiptFilter.createIsActiveIn builds from isReservation and
	 * activeOnly, or -1 when there is none.
	 */
	@Override
	public int findDocByExternalId(final int externalId, DocType docType, boolean isReservation, boolean activeOnly)
			throws EDatabaseException {

		int result = -1;
		UdrClosableIterator ci = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			sqlParams.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
			sqlParams.add(TSqlDbNamedFactory.createParam("Type", docType.getValue()));
			String isActive = " AND IsActive IN("
					+ (String) TBillerReceiptFilter.createIsActiveIn(isReservation, activeOnly).getFilterValue() + ")";
			HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("ReceiptId", UdrStruct.FieldType.INTEGER);

			final String sqlSelect = String.format("SELECT ReceiptId FROM Receipt"
					+ " WHERE ExternalId = :ExternalId AND Type = :Type" + "%s",
					"" + isActive);

			ci = TSQLiteTools.readIterator(db, sqlSelect, sqlParams, fdt);
			if (ci.next()) {
				result = ci.getCurrentValue().getFieldIntegerValue("ReceiptId");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null) {
				ci.close();
			}
		}
		return result;
	}

	/**
	 * Finds a document by the transaction UUID kept as a ReceiptDescription of the
	 * transaction-UUID type, compared in its toString() form. The join matches on ReceiptId only.
	 * Returns -1 when there is none.
	 */
	@Override
	public int findDocByTransactionUUID(final UUID transactionUUID, DocType docType) throws EDatabaseException {

		int result = -1;
		UdrClosableIterator ci = null;
		try {
			final ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			sqlParams.add(TSqlDbNamedFactory.createParam("Description", transactionUUID.toString()));
			sqlParams.add(TSqlDbNamedFactory.createParam("DescType", EReceiptDescriptionType.DescTransactionUUID.getValue()));
			sqlParams.add(TSqlDbNamedFactory.createParam("DocType", docType.getValue()));
			final HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("ReceiptId", UdrStruct.FieldType.INTEGER);

			final String sqlSelect = "SELECT Receipt.ReceiptId FROM Receipt"
					+ " JOIN ReceiptDescription ON(Receipt.ReceiptId = ReceiptDescription.ReceiptId)"
					+ " WHERE ReceiptDescription.Description = :Description" + " AND ReceiptDescription.DescType = :DescType"
					+ " AND Receipt.Type=:DocType";

			ci = TSQLiteTools.readIterator(db, sqlSelect, sqlParams, fdt);
			if (ci.next()) {
				result = ci.getCurrentValue().getFieldIntegerValue("ReceiptId");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null) {
				ci.close();
			}
		}
		return result;
	}

	/**
	 * Returns the CustomerId with this external id, or -1.
	 */
	@Override
	public int findCustomerByExternalId(final int externalId) throws EDatabaseException {

		int result = -1;
		UdrClosableIterator ci = null;
		try {
			final ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			sqlParams.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
			HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("CustomerId", UdrStruct.FieldType.INTEGER);

			final String sqlSelect = "SELECT CustomerId FROM Customer" + " WHERE ExternalId = :ExternalId";

			ci = TSQLiteTools.readIterator(db, sqlSelect, sqlParams, fdt);
			if (ci.next()) {
				result = ci.getCurrentValue().getFieldIntegerValue("CustomerId");
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null)
				ci.close();
		}
		return result;
	}

	/**
	 * Returns a customer's ExternalId, or an empty string when no customer has the id.
	 */
	@Override
	public String getCustomerExternalId(final int customerId) throws EDatabaseException {

		String result = "";
		UdrClosableIterator ci = null;
		try {
			final ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			sqlParams.add(TSqlDbNamedFactory.createParam("CustomerId", customerId));
			final HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("Externalid", UdrStruct.FieldType.STRING);

			final String sqlSelect = "SELECT ExternalId FROM Customer" + " WHERE CustomerId = :CustomerId";

			ci = TSQLiteTools.readIterator(db, sqlSelect, sqlParams, fdt);
			if (ci.next()) {
				result = ci.getCurrentValue().getFieldStringValue("ExternalId");
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null)
				ci.close();
		}
		return result;
	}

	/**
	 * True when a row with this primary key value exists. The key column name comes from
	 * ETable.getPrimaryKeyName(), and the id is pasted in as a decimal number.
	 */
	@Override
	public boolean existsById(ETable table, int id) throws EDatabaseException {

		int result = 0;
		UdrClosableIterator ci = null;
		try {
			final ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("IdCount", UdrStruct.FieldType.INTEGER);

			final String sql = String.format("SELECT COUNT(%s) AS IdCount FROM %s WHERE %s = %s",
					table.getPrimaryKeyName(), table.toString(), table.getPrimaryKeyName(), String.valueOf(id));

			ci = TSQLiteTools.readIterator(db, sql, sqlParams, fdt);
			if (ci.next()) {
				result = ci.getCurrentValue().getFieldIntegerValue("IdCount");
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null)
				ci.close();
		}

		return result != 0;
	}

	/**
	 * Inserts a fiscal report header, takes its id from MAX(FiscalReportId), and stores the id on
	 * the report before writing the receipt VAT rows and then the invoice VAT rows. No transaction
	 * is opened here; the statements run in whatever transaction the caller holds, if any.
	 */
	@Override
	public int saveFiscalReport(TFiscalReport report) throws EDatabaseException {
		try {
			final int result = TSQLiteTools.execSQL(db, report.toSQLInsert(), report.toSQLInsertParams(),
					"SELECT MAX(FiscalReportId) as LastId FROM FiscalReport");
			report.setFiscalReportId(result);
			// save items00
			for (TFiscalReport.TFiscalReportVat item : report.getItems()) {
				TSQLiteTools.execSQL(db, item.toSQLInsert(), item.toSQLInsertParams(), null);
			}
			// save items01 (faktury vat)
			for (TFiscalReport.TFiscalReportVat item : report.getItemsFV()) {
				TSQLiteTools.execSQL(db, item.toSQLInsert(), item.toSQLInsertParams(), null);
			}

			return result;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}

	/**
	 * Reads fiscal reports filtered by creation period or id range, then attaches to each its
	 * receipt and invoice VAT rows. Each matching filter replaces the WHERE text rather than
	 * adding to it. A period runs from strictly after its start to the end of its stop day; an id
	 * range includes both ends.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public TFiscalReportList getFiscalReportList(IFilter... filters) throws EDatabaseException {
		TFiscalReportList result = null;
		UdrClosableIterator ci = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();

			// interpretujemy filtry
			String where = "";
			for (IFilter filter : filters) {

				if (filter.getFilterType() == IFilter.EFilterType.COMMON_DATE_CREATION_PERIOD) {
					where = " WHERE ReportDate>:FromDate AND ReportDate<=:ToDate";

					final IDatePeriod period = (IDatePeriod) filter.getFilterValue();
					final IDateTime fromDate = period.startDate();
					final IDateTime toDate = period.stopDate();
					sqlParams.add(TSqlDbNamedFactory.createParam("FromDate", fromDate));
					sqlParams.add(TSqlDbNamedFactory.createParam("ToDate", TDateTimeFactory.createEndOfDay(toDate)));

				} else if (filter.getFilterType() == IFilter.EFilterType.COMMON_ID_RANGE) {
					where = " WHERE FiscalReportId>=:FromId AND FiscalReportId<=:ToId";
					final Pair<Integer, Integer> range = (Pair<Integer, Integer>) filter.getFilterValue();
					sqlParams.add(TSqlDbNamedFactory.createParam("FromId", range.first));
					sqlParams.add(TSqlDbNamedFactory.createParam("ToId", range.second));
				}
			}

			HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("PosId", UdrStruct.FieldType.INTEGER);
			fdt.put("FiscalReportId", UdrStruct.FieldType.INTEGER);
			fdt.put("OperatorId", UdrStruct.FieldType.INTEGER);
			fdt.put("ReportDate", UdrStruct.FieldType.DATE);
			fdt.put("Type", UdrStruct.FieldType.INTEGER);
			fdt.put("FiscalReportNumber", UdrStruct.FieldType.INTEGER);
			fdt.put("ReceiptCount", UdrStruct.FieldType.INTEGER);
			fdt.put("ExternalId", UdrStruct.FieldType.STRING);

			final String sql = "SELECT * FROM FiscalReport" + where;

			ci = TSQLiteTools.readIterator(db, sql, sqlParams, fdt);
			result = new TFiscalReportList(ci);
			// pobierz pozycje VAT paragonów i faktur dla każdego raportu
			for (int i = 0; i < result.getCount(); i++) {
				// Two VAT queries per report, one per type, so every report in the list is
				// complete when returned.
				final TFiscalReport fr = result.get(i);
				getFiscalReportVat(fr, TFiscalReport.EFiscalReportVatType.ft00_Receipts);
				getFiscalReportVat(fr, TFiscalReport.EFiscalReportVatType.ft01_Invoices);
			}
		} catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu raportów fiskalnych z bazy.", e);
		} finally {
			if (ci != null)
				ci.close();
		}
		return result;
	}




  /**
   * Returns the FiscalReportIds matching the filters. Period and id range set the base WHERE
   * clause as in getFiscalReportList. COMMON_TYPE_NUMBER appends the filter's own clause and its
   * first parameter. DOCUMENT_NUMBER adds the number, opening the WHERE itself when nothing came
   * before.
   */
  @Override
  // Odczyt listy identyfikatorów raportów fiskalnych spełniających warunki przekazane w kryteriach
  public ArrayList<Integer> getFiscalReportIds(IFilter... filters) throws EDatabaseException {

    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();

      // Klauzula WHERE
      String sSQLWhereClause = "";

      // Przetwarza filtry
      for (IFilter iFilter : filters) {

        // Filtra służącego do wybierania dokumentów w przedziale dat (ograniczenie po ReportDate)
        if (iFilter.getFilterType() == IFilter.EFilterType.COMMON_DATE_CREATION_PERIOD) {

          sSQLWhereClause = " WHERE ReportDate>:FromDate AND ReportDate<=:ToDate";

          IDatePeriod period = (IDatePeriod) iFilter.getFilterValue();
          IDateTime fromDate = period.startDate();
          IDateTime toDate = period.stopDate();

          alParams.add(TSqlDbNamedFactory.createParam("FromDate", fromDate));
          alParams.add(TSqlDbNamedFactory.createParam("ToDate", TDateTimeFactory.createEndOfDay(toDate)));
        }

        // Jeżeli podano identyfikatory przedziału ograniczmy wybór do tego przedziału
        // Przedział jest domknięty, tj. fromId i toId są uwzględniane
        else if (iFilter.getFilterType() == IFilter.EFilterType.COMMON_ID_RANGE) {

          // Ograniczenie klauzuli WHERE
          sSQLWhereClause = " WHERE FiscalReportId>=:FromId AND FiscalReportId<=:ToId";

          // Przedział identyfikatorów odczytany z filtra
          Pair<?, ?> range = (Pair<?, ?>) iFilter.getFilterValue();

          // Identyfikator od i do
          alParams.add(TSqlDbNamedFactory.createParam("FromId", (Integer) range.first));
          alParams.add(TSqlDbNamedFactory.createParam("ToId", (Integer) range.second));
        }

        // Kategoria dokumentów
        if (iFilter.getFilterType() == IFilter.EFilterType.COMMON_TYPE_NUMBER) {

          // Doklej klauzulę SQL
          sSQLWhereClause += iFilter.getSQLAndClause();

          // Parametr doklejonej klauzuli
          alParams.add(iFilter.getSQLAndParams()[0]);
        }

        // Filtr służący do wybierania raportów o wskazanym numerze dokumentu
        if (iFilter.getFilterType() == IFilter.EFilterType.DOCUMENT_NUMBER) {

          // Doklej klauzulę SQL
          sSQLWhereClause += (sSQLWhereClause.isEmpty() ? " WHERE " : " AND ") + "FiscalReportNumber IN (:FiscalReportNumber)";

          // Wskazany numer dokumentu
          alParams.add(TSqlDbNamedFactory.createParam("FiscalReportNumber", (int) iFilter.getFilterValue()));

        }
      }

      // Pola do pobrania
      final HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
      fields.put("FiscalReportId", UdrStruct.FieldType.INTEGER);

      // Ostatecznie konstruuj SQL
      String sSQLFull = "SELECT FiscalReportId FROM FiscalReport" + sSQLWhereClause;

      // Wykonaj zapytanie
      liResult = TSQLiteTools.readIterator(db, sSQLFull, alParams, fields);

      // Przetwórz wynik
      final ArrayList<Integer> alDocumentIds = new ArrayList<>();
      while (liResult.next()) {

        // Weź id dokumentu
        int iFiscalReportId = liResult.getCurrentValue().getFieldIntegerValue("FiscalReportId");

        // I dodaj do listy
        alDocumentIds.add(iFiscalReportId);
      }

      // Zwróć listę dokumentów
      return alDocumentIds;
    }
    catch (final Exception ex) {
      throw new EDatabaseException("Błąd podczas odczytu raportów fiskalnych z bazy.", ex);
    }
    finally {
      if (liResult != null)
        liResult.close();
    }
  }

  /**
   * Reads one fiscal report with its VAT rows. A positive iPosId restricts the match to that POS;
   * 0 or less takes the first report with this id on any POS. Returns null when there is none.
   */
  @Override
  public TFiscalReport getFiscalReport(int iFiscalReportId, int iPosId) throws EDatabaseException {

    UdrClosableIterator liResultReports = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();
      alParams.add(TSqlDbNamedFactory.createParam("FiscalReportId", iFiscalReportId));
      if (iPosId > 0)
        alParams.add(TSqlDbNamedFactory.createParam("PosId", iPosId));

      // Pola do pobrania
      final HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
      fields.put("PosId", UdrStruct.FieldType.INTEGER);
      fields.put("FiscalReportId", UdrStruct.FieldType.INTEGER);
      fields.put("OperatorId", UdrStruct.FieldType.INTEGER);
      fields.put("ReportDate", UdrStruct.FieldType.DATE);
      fields.put("Type", UdrStruct.FieldType.INTEGER);
      fields.put("FiscalReportNumber", UdrStruct.FieldType.INTEGER);
      fields.put("ReceiptCount", UdrStruct.FieldType.INTEGER);
      fields.put("PrintoutCount", UdrStruct.FieldType.INTEGER);
      fields.put("ExternalId", UdrStruct.FieldType.STRING);

      // Ostatecznie konstruuj SQL
      String sSQLFull = "SELECT * FROM FiscalReport WHERE FiscalReportId=:FiscalReportId";
      if (iPosId > 0)
        sSQLFull += " AND PosId=:PosId";

      // Wykonaj zapytanie
      liResultReports = TSQLiteTools.readIterator(db, sSQLFull, alParams, fields);

      // Przetwarza raport fiskalny - zakładamy, że jest tylko 1
      if (liResultReports.next()) {

        // Konstruuj raport
        final TFiscalReport rFiscalReport = new TFiscalReport(liResultReports.getCurrentValue());

        // Odczytaj listę pozycji
        getFiscalReportVat(rFiscalReport, TFiscalReport.EFiscalReportVatType.ft00_Receipts);
        getFiscalReportVat(rFiscalReport, TFiscalReport.EFiscalReportVatType.ft01_Invoices);

        // Zwróć raport
        return rFiscalReport;
      } else
        // Brak raportu
        return null;
    }
    catch (final Exception ex) {
      throw new EDatabaseException("Błąd podczas odczytu raportów fiskalnych z bazy.", ex);
    }
    finally {
      if (liResultReports != null)
        liResultReports.close();
    }
  }

  //--------------------------------------------------------------------------

  /**
   * Dodaj pozycje podatkowe raportu fiskalnego
   */
  private void getFiscalReportVat(TFiscalReport rFiscalReport, TFiscalReport.EFiscalReportVatType ftFiscalReportType)
      throws UdrException, ESQLLException {

    // Adds the FiscalReportVat rows of one type to the report, matched on its id and POS. The rows
    // become inner TFiscalReportVat objects of this report and are added in query order. The
    // iterator is closed even when reading fails, and errors pass to the caller unwrapped.
    UdrClosableIterator liResult = null;

    // Pola do pobrania
    final HashMap<String, UdrStruct.FieldType> fieldsVat = new HashMap<>();
    fieldsVat.put("PosId", UdrStruct.FieldType.INTEGER);
    fieldsVat.put("FiscalReportId", UdrStruct.FieldType.INTEGER);
    fieldsVat.put("Type", UdrStruct.FieldType.INTEGER);
    fieldsVat.put("VatRateValue", UdrStruct.FieldType.BIGDECIMAL);
    fieldsVat.put("Brutto", UdrStruct.FieldType.BIGDECIMAL);
    fieldsVat.put("Vat", UdrStruct.FieldType.BIGDECIMAL);

    // Odczytaj pozycje podatkowe dla wskazanego raportu fiskalnego
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();
      alParams.add(TSqlDbNamedFactory.createParam("FiscalReportId", rFiscalReport.getFiscalReportId()));
      alParams.add(TSqlDbNamedFactory.createParam("PosId", rFiscalReport.getPosId()));
      alParams.add(TSqlDbNamedFactory.createParam("Type", ftFiscalReportType.getValue()));

      liResult = TSQLiteTools.readIterator(db,
          "SELECT * FROM FiscalReportVat WHERE FiscalReportId=:FiscalReportId AND PosId=:PosId AND Type=:Type",
          alParams, fieldsVat);

      // I dodaj je do raportu
      while (liResult.next())
        rFiscalReport.addItem(rFiscalReport.new TFiscalReportVat(liResult.getCurrentValue()));
    }
    finally {
      // Zamknij iterator
      if (liResult != null)
        liResult.close();
    }
  }

  //--------------------------------------------------------------------------

  @Override
  public TFiscalReport getFiscalReportCalculated(int iFiscalReportId, int iPosId) throws EDatabaseException {

    // Computes a daily report from receipts not yet covered by a saved one. It sums ReceiptVat per
    // VAT rate and document type over active receipts of Type 1 or 29 whose PrinterReportNumber is
    // above the highest FiscalReportNumber, or above 0 when no report exists; with a last report
    // of 41, receipts stamped 42 are counted. The report gets the given ids, the current time and
    // zero counters.
    UdrClosableIterator liResult = null;
    try {
      // Brak parametów
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();

      // Pola do pobrania
      final HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
      fields.put("DocType", UdrStruct.FieldType.INTEGER);
      fields.put("VatRate", UdrStruct.FieldType.INTEGER);
      fields.put("Netto", UdrStruct.FieldType.BIGDECIMAL);
      fields.put("Vat", UdrStruct.FieldType.BIGDECIMAL);
      fields.put("Brutto", UdrStruct.FieldType.BIGDECIMAL);

      // Konstruuj SQL
      String sSQLFull = "" +
          "SELECT R.Type AS DocType, Rv.VatRate, SUM (Rv.Netto) AS Netto, SUM(Rv.Vat) AS Vat, SUM(Rv.Brutto) AS Brutto FROM ReceiptVat Rv, Receipt R " +
          "WHERE Rv.ReceiptId = R.ReceiptId " +
          "AND R.IsActive = 1 " +
          "AND R.Type IN (1, 29) " +
          "AND R.PrinterReportNumber > ifnull((SELECT MAX(FiscalReportNumber) FROM FiscalReport), 0) " +
          "GROUP BY VatRate, DocType";

      // Wykonaj zapytanie
      liResult = TSQLiteTools.readIterator(db, sSQLFull, alParams, fields);

      // Przetwarza wynik
      final TFiscalReport rFiscalReport = new TFiscalReport(iFiscalReportId, iPosId, TDateTimeFactory.createDateTime(), 0, 0, 0, 0);

      while (liResult.next()) {

        // Weź wartość
        final UdrStruct struct = liResult.getCurrentValue();

        // I dodaj do listy
        rFiscalReport.addItem(rFiscalReport.new TFiscalReportVat(struct));
      }

      // Zwróć raport
      return rFiscalReport;
    }
    catch (final Exception ex) {
      throw new EDatabaseException("Błąd podczas obliczania raportu fiskalnego dobowego.", ex);
    }
    finally {
      // Zamknij iterator
      if (liResult != null) {
        liResult.close();
      }
    }
  }

  //--------------------------------------------------------------------------

  /**
   * Iterator po zmianach kasjerów
   *
   * @param filters - warunki wyszukiwania
   * @return - iterator po zmianach kasjerów
   */
  private TSQLLClosableIterator getShiftListIterator(IFilter... filters) throws EDatabaseException {

    // Shift rows with the operator's names, ordered by ShiftId, with ShiftId exposed as _id for
    // cursor adapters. The null type map leaves column types to the iterator. Filters supply their
    // own AND clauses and parameters. The iterator is returned open, or closed when anything
    // fails.
    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();

      // Przetwarza filtry i skleja klauzulę WHERE
      final StringBuilder sbSQLWhere = new StringBuilder();
      for (IFilter iFilter : filters) {
        // Dołącz klauzulę SQL
        sbSQLWhere.append(iFilter.getSQLAndClause());
        // I parametry
        for (ISqlDbStatementNamedParam param : iFilter.getSQLAndParams())
          alParams.add(param);
      }

      // Ostatecznie konstruuj SQL
      final String sSQLFull = String.format("" +
              "SELECT ShiftId AS _id, OperatorShift.*, Operator.FirstName, Operator.FamilyName " +
              "FROM OperatorShift, Operator " +
              "WHERE 1=1 " +
              "AND Operator.OperatorId = OperatorShift.OperatorId" +
              "%s " +
              "ORDER BY ShiftId",
          sbSQLWhere.toString());

      // Wykonaj zapytanie
      liResult = TSQLiteTools.readIterator(db, sSQLFull, alParams, null);
      if (liResult instanceof TSQLLClosableIterator)
        return (TSQLLClosableIterator) liResult;
      else
        throw new Exception("Błąd programisty: błędny iterator");
    }
    catch (final Exception ex) {
      // Zamknij iterator
      if (liResult != null)
        liResult.close();
      throw new EDatabaseException("Błąd podczas odczytu listy zmian kasjerów z bazy.", ex);
    }
  }

  /**
   * The caller owns the returned cursor and closes it.
   */
  @Override
  public Cursor getShiftListAsCursor(IFilter... filters) throws EDatabaseException {
    // Zwróć sam cursor, bo dzięki iteratorowi wiemy, że został dobrze otwarty
    return getShiftListIterator(filters).getCursor();
  }

  //--------------------------------------------------------------------------

  /**
   * Iterator po liście SMS-ów
   *
   * @param filters - warunki wyszukiwania
   * @return - iterator po SMS-ach
   */
  private TSQLLClosableIterator getSmsListIterator(IFilter... filters) throws EDatabaseException {

    // SMS documents are receipts joined with their ReceiptDescription of DescType 1 and ordinal 0,
    // giving one row per receipt that has such a description, ordered by ReceiptId. The iterator
    // is returned open for the cursor.
    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();

      // Przetwarza filtry i skleja klauzulę WHERE
      final StringBuilder sbSQLWhere = new StringBuilder();
      for (IFilter iFilter : filters) {
        // Dołącz klauzulę SQL
        sbSQLWhere.append(iFilter.getSQLAndClause());
        // I parametry
        for (ISqlDbStatementNamedParam param : iFilter.getSQLAndParams())
          alParams.add(param);
      }

      // Ostatecznie konstruuj SQL
      final String sSQLFull = String.format("" +
              "SELECT Receipt.ReceiptId AS _id, Receipt.*, ReceiptDescription.* " +
              "FROM Receipt, ReceiptDescription " +
              "WHERE 1=1 " +
              "AND ReceiptDescription.ReceiptId = Receipt.ReceiptId " +
              "AND ReceiptDescription.DescType = 1 " +
              // Otwierając dokument wiadomości SMS mamy na myśli zawsze tylko pierwszy opis (który jedyny istnieje)
              "AND ReceiptDescription.Ordinal = 0" +
              "%s " +
              "ORDER BY Receipt.ReceiptId",
          sbSQLWhere.toString());

      // Wykonaj zapytanie
      liResult = TSQLiteTools.readIterator(db, sSQLFull, alParams, null);
      if (liResult instanceof TSQLLClosableIterator)
        return (TSQLLClosableIterator) liResult;
      else
        throw new Exception("Błąd programisty: błędny iterator");
    }
    catch (final Exception ex) {
      // Zamknij iterator
      if (liResult != null)
        liResult.close();
      throw new EDatabaseException("Błąd podczas odczytu listy SMS-ów.", ex);
    }
  }

  /**
   * The caller owns the returned cursor and closes it.
   */
  @Override
  public Cursor getSmsListAsCursor(IFilter... filters) throws EDatabaseException {
    // Zwróć sam cursor, bo dzięki iteratorowi wiemy, że został dobrze otwarty
    return getSmsListIterator(filters).getCursor();
  }

  //--------------------------------------------------------------------------

  @Override
  public TDocSms getDocSms(int iReceiptId) throws EDatabaseException {
    // Reads one SMS document by ReceiptId, formatted into the SQL as a decimal integer, then
    // replaces its descriptions with the full set from getReceiptDescriptions. Returns null when
    // no such document exists.
    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();

      // Warunek na identyfikator dokumentu
      String sAndClause = String.format(" AND Receipt.ReceiptId = %d", iReceiptId);

      // Ostatecznie konstruuj SQL
      final String sSQLFull = String.format("" +
              "SELECT Receipt.ReceiptId AS _id, Receipt.*, ReceiptDescription.* " +
              "FROM Receipt, ReceiptDescription " +
              "WHERE 1=1 " +
              "AND ReceiptDescription.ReceiptId = Receipt.ReceiptId " +
              "AND ReceiptDescription.DescType = 1 " +
              // Otwierając dokument wiadomości SMS mamy na myśli zawsze tylko pierwszy opis (który jedyny istnieje)
              "AND ReceiptDescription.Ordinal = 0" +
              "%s",
          sAndClause);

      // Wykonaj zapytanie
      liResult = TSQLiteTools.readIterator(db, sSQLFull, alParams, TDocSms.getFields());

      // Przetwarzaj wynik
      if (liResult.next()) {
        // Dokument główny
        final TDocSms dSMS = new TDocSms(liResult.getCurrentValue());

        // Odczytaj opisy
        dSMS.setDescriptions(getReceiptDescriptions(dSMS));

        // Zwróć dokument SMS
        return dSMS;
      }

      // Zwróć brak dokumetu sms
      return null;
    }
    catch (final Exception ex) {
      throw new EDatabaseException("Błąd podczas odczytu wiadomości SMS z bazy.", ex);
    }
    finally {
      // Zamknij iterator
      if (liResult != null)
        liResult.close();
    }
  }

  @Override
  public TOperatorShiftStatus getShiftStatusSid(int iShiftId) throws EDatabaseException {
    // Reads one shift by id. A missing shift throws, and its message is kept when it is wrapped in
    // EDatabaseException.
    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
      params.add(TSqlDbNamedFactory.createParam("ShiftId", iShiftId));

      // Warunek na identyfikator zmiany
      String orClause = String.format(" WHERE ShiftId = :ShiftId");

      // Najpierw odczytaj rekord z bazy i zmapuj go na udr
      liResult = TSQLiteTools.readIterator(db, String.format("SELECT * FROM OperatorShift%s", orClause), params, TOperatorShiftStatus.getFields());

      // Przetwarzaj wynik
      if (liResult.next())
        // Przekształć otrzymaną strukturę danych na obiekt statusu zmiany
        return new TOperatorShiftStatus(liResult.getCurrentValue());
      else
        // Nie znaleziono rekordu - wyrzuć wyjątek bazodanowy
        throw new Exception("Błąd programisty: brak wskazanego rekordu w tabeli OperatorShift.");
    }
    catch (final Exception ex) {
      throw new EDatabaseException(ex.getMessage(), ex);
    }
    finally {
      if (liResult != null)
        liResult.close();
    }
  }

  @Override
  public TOperatorShiftStatus getShiftStatusOid(int operatorId) throws EDatabaseException {
    // Returns the status of the operator's highest ShiftId. When the value read is 0, a default
    // status is built: ids 0, both times now, st04_DayClosed and type tp99_Unknown.
    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
      params.add(TSqlDbNamedFactory.createParam("OperatorId", operatorId));

      // Warunek na identyfikator operatora
      String orClause = String.format(" WHERE OperatorId = :OperatorId");

      // Najpierw odczytaj rekord z bazy i zmapuj go na udr
      liResult = TSQLiteTools.readIterator(db, String.format("SELECT MAX(ShiftId) AS MaxShiftId FROM OperatorShift%s", orClause), params, TOperatorShiftStatus.getFields());

      // Przetwarzaj wynik
      liResult.next();

      // Pobieramy wartość MaxShiftId z wiersza otrzymanego wyniku
      int maxShiftId = liResult.getCurrentValue().getFieldIntegerValue("MaxShiftId");
      if (maxShiftId != 0)
        // Jeśli wartość różna od 0 to istnieje wyznaczony status
        return getShiftStatusSid(maxShiftId);
      else
        // W pozostałych przypadkach tworzymy i zwracamy pusty status z domyślnymi wartościami
        return new TOperatorShiftStatus(
            0,
            0,
            TDateTimeFactory.createDateTime(),
            TDateTimeFactory.createDateTime(),
            TOperatorShiftStatus.EShiftStatus.st04_DayClosed,
            TOperatorShiftStatus.EShiftType.tp99_Unknown);
    }
    catch (final Exception ex) {
      throw new EDatabaseException(ex.getMessage(), ex);
    }
    finally {
      if (liResult != null)
        liResult.close();
    }
  }

  @Override
  public List<TOperatorShiftStatus> getOpenShifts() throws EDatabaseException {
    UdrClosableIterator liResult = null;
    // Loads every shift whose ShiftStatus is 0 or 2, each through getShiftStatusSid, which runs
    // its own query while this iterator is still open.
    try {
      List<TOperatorShiftStatus> list = new ArrayList<>();

      // Najpierw odczytaj rekord z bazy i zmapuj go na udr
      liResult = TSQLiteTools.readIterator(db, String.format("SELECT ShiftId FROM OperatorShift WHERE ShiftStatus IN(0,2)"), null, TOperatorShiftStatus.getFields());
      // Przetwarzaj wynik
      while (liResult.next()) {
        // Pobieramy wartość ShiftId z wiersza otrzymanego wyniku zapytania
        int shiftId = liResult.getCurrentValue().getFieldIntegerValue("ShiftId");
        // Pobieramy status o wyznaczonym identyfikatorze i dodajemy go na listę
        list.add(getShiftStatusSid(shiftId));
      }
      return list;
    }
    catch (final Exception ex) {
      throw new EDatabaseException(ex.getMessage(), ex);
    }
    finally {
      if (liResult != null)
        liResult.close();
    }
  }



    @Override
    public int saveShiftStatus(TOperatorShiftStatus shiftStatus) throws EDatabaseException {
        // Inserts a shift without an id, taking its id from MAX(ShiftId), or updates an existing
        // one. The id is returned; shiftStatus.shiftId is left as it was.
        try {
            int result = shiftStatus.shiftId;
            if (shiftStatus.shiftId <= 0) {
                result = TSQLiteTools.execSQL(db,
                        shiftStatus.toSQLInsert(),
                        shiftStatus.toSQLInsertParams(),
                        "SELECT MAX(ShiftId) as LastId FROM OperatorShift");
            } else {
                TSQLiteTools.execSQL(db,
                        shiftStatus.toSQLUpdate(),
                        shiftStatus.toSQLInsertParams(),
                        null);
            }
            return result;
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Gathers the shift totals for one or more shifts into one struct; ids {3, 4} become the list
     * 3,4. It counts active receipts, counts and sums inactive ones, then merges in header sums,
     * non-storno item totals, storno figures, per-currency payment totals, the sum of discounted
     * receipts, and cash in and out. The active count is passed to the helpers, which skip their
     * query and return zeros when it is 0.
     */
    @Override
    public UdrStruct getShiftValues(int... aShiftIds) throws EDatabaseException {
        UdrClosableIterator it = null;
        TBasicUdrStruct result = new TBasicUdrStruct();

        try {
            String shiftIds = TTools.strJoinSeparated(",", aShiftIds);

            //Ile jest aktywnych paragonow
            int receiptCount = 0;

            //--Liczniki Aktywne
            String sql =
                    String.format(
                            "SELECT COUNT(*) AS ReceiptCount "
                                    + "FROM Receipt "
                                    + "WHERE ShiftId IN (%s) AND Type IN (%s) "
                                    + "AND IsActive = :IsActive",
                            shiftIds,
                            "1,8,29,30"
                    );

            HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
            fields.put("ReceiptCount", UdrStruct.FieldType.INTEGER);
            fields.put("SumTotalBruttoInactive", UdrStruct.FieldType.BIGDECIMAL);

            ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();
            paramList.add(TSqlDbNamedFactory.createParam("IsActive", 1)); // Aktywne
            it = TSQLiteTools.readIterator(db, sql, paramList, fields);
            // ReceiptCountActive is added only when a row comes back; a COUNT query always returns
            // one.
            if (it.next()) {
                receiptCount = it.getCurrentValue().getFieldIntegerValue("ReceiptCount");
                result.addIntegerValue("ReceiptCountActive", receiptCount);
            }
            // Closed and nulled before reuse, so the finally block closes only the second
            // iterator.
            it.close();
            it = null;

            //--Liczniki Nieaktywne
            sql =
                    String.format(
                            "SELECT COUNT(*) AS ReceiptCount, "
                                    + "SUM(TotalBrutto) AS SumTotalBruttoInactive "
                                    + "FROM Receipt "
                                    + "WHERE ShiftId IN (%s) AND Type IN (%s) "
                                    + "AND IsActive = :IsActive",
                            shiftIds,
                            "1,8,29,30"
                    );
            paramList.clear();
            paramList.add(TSqlDbNamedFactory.createParam("IsActive", 0)); // Nie aktywne
            it = TSQLiteTools.readIterator(db, sql, paramList, fields);
            if (it.next()) {
                UdrStruct record = it.getCurrentValue();
                result.addIntegerValue("ReceiptCountInactive", record.getFieldIntegerValue("ReceiptCount"));
                result.addBigDecimalValue("SumTotalBruttoInactive", record.getFieldBigDecimalValue("SumTotalBruttoInactive"));

            }
            // Podstawowe wartosci:
            TBasicUdrStruct tmpResult = UdrFactory.asBasicUdrStruct(UdrFactory.combineUdrStruct(
                    result,
                    readShiftValues1(true, receiptCount, shiftIds)
            ));

            /* Wartosci odczytane z pozycji paragonow (bez storn)
             * */
            tmpResult = UdrFactory.asBasicUdrStruct(UdrFactory.combineUdrStruct(
                    tmpResult,
                    readShiftValues2(true, false, receiptCount, shiftIds)
            ));

            /* Dodatkowo storna (informacje odczytene z pozycji paragonow)
             * */
            UdrStruct tmpResult2 = readShiftValues2(true, true, receiptCount, shiftIds);
            tmpResult.addIntegerValue("StornoItemsCount", tmpResult2.getFieldIntegerValue("ReceiptItemCount"));
            tmpResult.addBigDecimalValue("StornoSumTotalBrutto", tmpResult2.getFieldBigDecimalValue("ItemsTotalBrutto"));
            tmpResult.addIntegerValue("DiscountValueCount", tmpResult2.getFieldIntegerValue("DiscountValueCount"));
            tmpResult.addIntegerValue("DiscountPercentCount", tmpResult2.getFieldIntegerValue("DiscountPercentCount"));

            BigDecimal sumTotalBruttoOnlyWithDiscount;
            tmpResult.addTableValue("Currencies", readShiftValues3(true, receiptCount, shiftIds));
            sumTotalBruttoOnlyWithDiscount =
                    readShiftValues4(true, receiptCount, shiftIds).getFieldBigDecimalValue("SumTotalBrutto");
            tmpResult.addBigDecimalValue("SumTotalBruttoOnlyWithDiscount", sumTotalBruttoOnlyWithDiscount);

            result = UdrFactory.asBasicUdrStruct(
                    UdrFactory.combineUdrStruct(
                            tmpResult,
                            readShiftValues5(true, shiftIds)
                    )
            );

            return result;
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (it != null) {
                it.close();
            }
        }
    }

    private UdrStruct readShiftValues1(boolean isActive, int anReceiptCount, String anShiftIds) throws EDatabaseException {
        UdrClosableIterator it = null;
        TBasicUdrStruct tmpResult = new TBasicUdrStruct();
        if (anReceiptCount > 0) {
            try {
                ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();
                paramList.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
                String sql =
                        String.format(
                                "SELECT MIN(OperationDate) AS MinOperationDate, "
                                        + "SUM(TotalBrutto) AS SumTotalBrutto, "
                                        + "SUM(TotalDiscount) AS SumTotalDiscount, "
                                        + "SUM(DepositSold) AS SumDepositSold, "
                                        + "SUM(DepositReturned) AS SumDepositReturned, "
                                        + "SUM(TotalBill) AS SumTotalBill, "
                                        + "SUM(TotalPrepaid) AS SumTotalPrepaid "
                                        + "FROM Receipt "
                                        + "WHERE ShiftId IN (%s) AND Type IN (1,8,29,30) "
                                        + "AND IsActive = :IsActive",
                                anShiftIds
                        );
                it = TSQLiteTools.readIterator(db, sql, paramList, shiftValuesFields());
                if (it.next()) {
                    tmpResult = UdrFactory.asBasicUdrStruct(it.getCurrentValue());
                }
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            } finally {
                if (it != null) {
                    it.close();
                }
            }
        } else {
            tmpResult.addDateValue("MinOperationDate", TDateTimeFactory.createDateTime(0L).getTime());
            tmpResult.addBigDecimalValue("SumTotalBrutto", TNumbersFactory.ZERO.asBigDecimal());
            tmpResult.addBigDecimalValue("SumTotalDiscount", TNumbersFactory.ZERO.asBigDecimal());
            tmpResult.addBigDecimalValue("SumDepositSold", TNumbersFactory.ZERO.asBigDecimal());
            tmpResult.addBigDecimalValue("SumDepositReturned", TNumbersFactory.ZERO.asBigDecimal());
            tmpResult.addBigDecimalValue("SumTotalBill", TNumbersFactory.ZERO.asBigDecimal());
            tmpResult.addBigDecimalValue("SumTotalPrepaid", TNumbersFactory.ZERO.asBigDecimal());
        }
        return tmpResult;
    }


    private UdrStruct readShiftValues2(boolean isActive, boolean isStorno, int anReceiptCount, String anShiftIds) throws EDatabaseException {
        UdrClosableIterator it = null;
        INumber discountValueTotal = TNumbersFactory.ZERO;
        INumber discountPercentTotal = TNumbersFactory.ZERO;
        int discountValueCount = 0;
        int discountPercentCount = 0;
        INumber itemsTotal = TNumbersFactory.ZERO;
        int receiptItemPackageSoldCount = 0;
        int receiptItemPackageReturnedCount = 0;
        int receiptItemCount = 0;

        TBasicUdrStruct result = new TBasicUdrStruct();

        if (anReceiptCount > 0) {
            String sql;
            try {
                ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();
                paramList.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
                paramList.add(TSqlDbNamedFactory.createParam("IsStorno", isStorno ? 1 : 0));
                sql =
                        String.format(
                                "SELECT TotalBrutto, DiscountType, TotalDiscount, ProductType, Quantity "
                                        + "FROM ReceiptItem Ri "
                                        + "WHERE EXISTS(SELECT * FROM Receipt "
                                        + "WHERE Type IN (1,8,29,30) AND ShiftId IN (%s) AND ReceiptId=Ri.ReceiptId "
                                        + "AND IsActive = :IsActive) AND IsStorno = :IsStorno",
                                anShiftIds
                        );
                it = TSQLiteTools.readIterator(db, sql, paramList, shiftValuesFields());
                while (it.next()) {
                    UdrStruct record = it.getCurrentValue();
                    receiptItemCount++;
                    itemsTotal = itemsTotal.add(
                            TNumbersFactory.createNumber(
                                    record.getFieldBigDecimalValue("TotalBrutto"))
                    );
                    TBillerReceiptItem.EDiscountType discType = TBillerReceiptItem.EDiscountType.createEnum(record.getFieldIntegerValue("DiscountType"));
                    INumber discTotal;
                    if (discType != TBillerReceiptItem.EDiscountType.dt0_None) {
                        discTotal = TNumbersFactory.createNumber(record.getFieldBigDecimalValue("TotalDiscount"));
                        if (discType == TBillerReceiptItem.EDiscountType.dt1_Rate) {
                            discountPercentTotal = discountPercentTotal.add(discTotal);
                            discountPercentCount++;
                        } else {
                            if (discType == TBillerReceiptItem.EDiscountType.dt2_Value) {
                                discountValueTotal = discountValueTotal.add(discTotal);
                                discountValueCount++;
                            }
                        }
                    }
                    int productType = record.getFieldIntegerValue("ProductType");
                    int quantity;
                    // typ produktu 1 - opakowanie
                    if (productType == 1) {
                        quantity = record.getFieldIntegerValue("Quantity");
                        if (quantity > 0) {
                            receiptItemPackageSoldCount += quantity;
                        } else {
                            receiptItemPackageReturnedCount += -quantity;
                        }
                    }
                }
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            } finally {
                if (it != null) {
                    it.close();
                }
            }
        }
        result.addIntegerValue("ReceiptItemCount", receiptItemCount);
        result.addIntegerValue("DiscountValueCount", discountValueCount);
        result.addIntegerValue("DiscountPercentCount", discountPercentCount);
        result.addBigDecimalValue("ItemsTotalBrutto", itemsTotal.asBigDecimal());
        result.addBigDecimalValue("DiscountValueTotal", discountValueTotal.asBigDecimal());
        result.addBigDecimalValue("DiscountPercentTotal", discountPercentTotal.asBigDecimal());
        result.addIntegerValue("ReceiptItemPackageSoldCount", receiptItemPackageSoldCount);
        result.addIntegerValue("ReceiptItemPackageReturnedCount", receiptItemPackageReturnedCount);

        return result;
    }

    private UdrTable readShiftValues3(boolean isActive, int anReceiptCount, String anShiftIds) throws EDatabaseException {
        UdrClosableIterator it = null;
        TPaymentTree tree = new TPaymentTree(
                getCurrencyList(true, true, true),
                getPaymentFormList(true, true, true)
        );

        if (anReceiptCount > 0) {
            try {
                String sql =
                        String.format(
                                "SELECT * FROM ReceiptPayment Ri "
                                        + "WHERE EXISTS(SELECT * FROM Receipt "
                                        + "WHERE Type IN (1,8,29,30) AND ShiftId IN (%s) AND ReceiptId=Ri.ReceiptId "
                                        + "AND IsActive = :IsActive) "
                                        + "ORDER BY CurrencyId, PaymentFormId",
                                anShiftIds
                        );
                ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();
                paramList.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));

                it = TSQLiteTools.readIterator(db, sql, paramList, shiftValuesFields());
                while (it.next()) {
                    UdrStruct record = it.getCurrentValue();
                    tree.addValues(
                            record.getFieldIntegerValue("CurrencyId"),
                            record.getFieldIntegerValue("PaymentFormId"),
                            TNumbersFactory.createNumber(record.getFieldBigDecimalValue("Value")),
                            TNumbersFactory.createNumber(record.getFieldBigDecimalValue("ValueInCurrency")),
                            TNumbersFactory.createNumber(record.getFieldBigDecimalValue("Change")),
                            TNumbersFactory.createNumber(record.getFieldBigDecimalValue("ChangeInCurrency"))
                    );
                }
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            } finally {
                if (it != null) {
                    it.close();
                }
            }
        }
        return tree.toUdrTable();
    }

    @Override
    public int saveCashInOut(TDocCashInOut aDoc) throws EDatabaseException {
        try {
            if (aDoc.getReceiptId() == 0) {
                aDoc.setReceiptId(
                        TSQLiteTools.execSQL(
                                db,
                                aDoc.toSQLInsert(),
                                aDoc.toSQLInsertParams(),
                                "SELECT MAX(ReceiptId) AS LastId FROM Receipt"
                        )
                );
            }
            for (TBillerReceiptPayment payment : aDoc.paymentGetAll()) {
                TSQLiteTools.execSQL(
                        db,
                        payment.toSQLInsert(),
                        payment.toSQLInsertParams(),
                        null
                );
            }
            for (TBillerReceiptCurrency currency : aDoc.currencyGetAll()) {
                TSQLiteTools.execSQL(
                        db,
                        currency.toSQLInsert(),
                        currency.toSQLInsertParams(),
                        null
                );
            }
            for (UdrStruct descr : aDoc.getDescriptions()) {
                ArrayList<ISqlDbStatementNamedParam> paramList =
                        TSqlDbNamedFactory.createParamList(descr);
                TSQLiteTools.execSQL(db,
                        "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES "
                                + "(:ReceiptId, :PosId, :DescType, :Ordinal, :Description)",
                        paramList,
                        null);
            }
        } catch (Exception e) {
            throw new EDatabaseException("Nie powi\u00f3d\u0142 si\u0119 zapis dokumentu do bazy.", e);
        }
        return aDoc.getReceiptId();
    }

    @Override
    public int saveDocSms(TDocSms aDoc) throws EDatabaseException {
        try {
            if (aDoc.getReceiptId() == 0) {
                aDoc.setReceiptId(
                        TSQLiteTools.execSQL(
                                db,
                                aDoc.toSQLInsert(),
                                aDoc.toSQLInsertParams(),
                                "SELECT MAX(ReceiptId) AS LastId FROM Receipt"
                        )
                );
            } else {
                ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();

                TSQLiteTools.execSQL(db,
                        aDoc.toSQLUpdate(),
                        aDoc.toSQLInsertParams(),
                        null);

                paramList.clear();
                paramList.add(TSqlDbNamedFactory.createParam("ReceiptId", aDoc.getReceiptId()));
                paramList.add(TSqlDbNamedFactory.createParam("PosId", aDoc.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        paramList,
                        null);
            }

            for (UdrStruct descr : aDoc.getDescriptions()) {
                ArrayList<ISqlDbStatementNamedParam> paramList =
                        TSqlDbNamedFactory.createParamList(descr);
                TSQLiteTools.execSQL(db,
                        "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES "
                                + "(:ReceiptId, :PosId, :DescType, :Ordinal, :Description)",
                        paramList,
                        null);
            }
        } catch (Exception e) {
            throw new EDatabaseException("Nie powi\u00f3d\u0142 si\u0119 zapis dokumentu do bazy.", e);
        }
        return aDoc.getReceiptId();
    }

    private UdrStruct readShiftValues4(boolean isActive, int anReceiptCount, String anShiftIds) throws EDatabaseException {
        UdrClosableIterator it = null;
        TBasicUdrStruct tmpResult = new TBasicUdrStruct();
        if (anReceiptCount > 0) {
            try {
                ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();
                paramList.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
                String sql =
                        String.format(
                                "SELECT SUM(TotalBrutto) AS SumTotalBrutto "
                                        + "FROM Receipt "
                                        + "WHERE ShiftId IN (%s) AND Type = 1 "
                                        + "AND IsActive = :IsActive "
                                        + "AND TotalDiscount <> 0",
                                anShiftIds
                        );
                it = TSQLiteTools.readIterator(db, sql, paramList, shiftValuesFields());
                if (it.next()) {
                    tmpResult = UdrFactory.asBasicUdrStruct(it.getCurrentValue());
                }
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            } finally {
                if (it != null) {
                    it.close();
                }
            }
        } else {
            tmpResult.addBigDecimalValue("SumTotalBrutto", TNumbersFactory.ZERO.asBigDecimal());
        }
        return tmpResult;
    }


    @SuppressLint("UseSparseArrays")
    private UdrStruct readShiftValues5(boolean isActive, String shiftIds) throws EDatabaseException {
        INumber cashIn = TNumbersFactory.ZERO;
        INumber cashOut = TNumbersFactory.ZERO;
        INumber cashInEuro = TNumbersFactory.ZERO;
        INumber cashOutEuro = TNumbersFactory.ZERO;

        HashMap<Integer,TCashInOutByExtType> oCashInByExtType = new HashMap<>();
        HashMap<Integer,TCashInOutByExtType> oCashOutByExtType = new HashMap<>();

        UdrClosableIterator i = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();

            oParams.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));

            // Type 3 = cash in, Type 4 = cash out
            String sSelectClause = String.format("SELECT r.Type, r.ExtType, r.TotalBrutto, rp.CurrencyId, c.Code FROM Receipt r"
                    + " LEFT JOIN ReceiptPayment rp ON rp.ReceiptId = r.ReceiptId AND rp.PosId = r.PosId"
                    + " LEFT JOIN Currency c ON rp.CurrencyId = c.CurrencyId WHERE"
                    + " (r.Type = 3 OR r.Type = 4) AND r.IsActive=:IsActive AND r.ShiftId IN (%s)",
                    shiftIds);

            i = TSQLiteTools.readIterator(db, sSelectClause, oParams, shiftValuesFields());
            while (i.next()) {
                UdrStruct currentValue = i.getCurrentValue();
                int iDocType = currentValue.getFieldIntegerValue("Type");
                int iExtType = currentValue.getFieldIntegerValue("ExtType");
                INumber rValue = TNumbersFactory.createNumber(currentValue.getFieldBigDecimalValue("TotalBrutto"));
                String sCurrencyId = currentValue.getFieldStringValue("Code");

                switch (IDatabase.DocType.createEnum(iDocType)) {
                case dtCashIn:
                    cashIn = cashIn.add(rValue);
                    break;

                case dtCashOut:
                    cashOut = cashOut.add(rValue);
                    break;

                default:
                    break;
                }

                if ("EUR".equals(sCurrencyId)) {
                    if (iDocType == 3)
                        cashInEuro = cashInEuro.add(rValue);
                    else if (iDocType == 4)
                        cashOutEuro = cashOutEuro.add(rValue);
                }

                if (iDocType == 3) {
                    TCashInOutByExtType oCashInOutByExt = new TCashInOutByExtType(iExtType, 1, rValue);
                    TCashInOutByExtType oCashInOutByExtOld = oCashInByExtType.get(iExtType);
                    if (oCashInOutByExtOld != null) {
                        oCashInOutByExt.addExtType(oCashInOutByExtOld);
                    }
                    oCashInByExtType.put(iExtType, oCashInOutByExt);
                }
                if (iDocType == 4) {
                    TCashInOutByExtType oCashInOutByExt = new TCashInOutByExtType(iExtType, 1, rValue);
                    TCashInOutByExtType oCashInOutByExtOld = oCashOutByExtType.get(iExtType);
                    if (oCashInOutByExtOld != null) {
                        oCashInOutByExt.addExtType(oCashInOutByExtOld);
                    }
                    oCashOutByExtType.put(iExtType, oCashInOutByExt);
                }
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (null != i) i.close();
        }

        TBasicUdrStruct result = new TBasicUdrStruct();
        result.addBigDecimalValue("SumCashIn", cashIn.asBigDecimal());
        result.addBigDecimalValue("SumCashOut", cashOut.asBigDecimal());
        result.addBigDecimalValue("SumCashInEuro", cashInEuro.asBigDecimal());
        result.addBigDecimalValue("SumCashOutEuro", cashOutEuro.asBigDecimal());

        try {
            ArrayList<UdrStruct> cashInByExtTypeRows = new ArrayList<>();
            for (Integer extType : oCashInByExtType.keySet()) {
                TCashInOutByExtType oCashInOut = oCashInByExtType.get(extType);
                TBasicUdrStruct dataRow = new TBasicUdrStruct();

                dataRow.addIntegerValue("ExtType", oCashInOut.getExtType());
                dataRow.addIntegerValue("Count", oCashInOut.getCount());
                dataRow.addBigDecimalValue("Value", oCashInOut.getValue().asBigDecimal());
                cashInByExtTypeRows.add(dataRow);
            }
            ArrayList<UdrStruct> cashOutByExtTypeRows = new ArrayList<>();
            for (Integer extType : oCashOutByExtType.keySet()) {
                TCashInOutByExtType oCashInOut = oCashOutByExtType.get(extType);
                TBasicUdrStruct dataRow = new TBasicUdrStruct();

                dataRow.addIntegerValue("ExtType", oCashInOut.getExtType());
                dataRow.addIntegerValue("Count", oCashInOut.getCount());
                dataRow.addBigDecimalValue("Value", oCashInOut.getValue().asBigDecimal());
                cashOutByExtTypeRows.add(dataRow);
            }

            result.addTableValue("CashInByExtType", UdrFactory.collection2UdrTable(cashInByExtTypeRows));
            result.addTableValue("CashOutByExtType", UdrFactory.collection2UdrTable(cashOutByExtTypeRows));
        } catch (Exception e) {
        }
        return result;
    }

    private HashMap<String, UdrStruct.FieldType> shiftValuesFields() {
        HashMap<String, UdrStruct.FieldType> result = new HashMap<>();
        result.put("MinOperationDate", UdrStruct.FieldType.DATE);
        result.put("SumTotalBrutto", UdrStruct.FieldType.BIGDECIMAL);
        result.put("SumTotalDiscount", UdrStruct.FieldType.BIGDECIMAL);
        result.put("SumDepositSold", UdrStruct.FieldType.BIGDECIMAL);
        result.put("SumDepositReturned", UdrStruct.FieldType.BIGDECIMAL);
        result.put("SumTotalBill", UdrStruct.FieldType.BIGDECIMAL);
        result.put("SumTotalPrepaid", UdrStruct.FieldType.BIGDECIMAL);
        result.put("ReceiptItemCount", UdrStruct.FieldType.BIGDECIMAL);

        result.put("DiscountType", UdrStruct.FieldType.INTEGER);
        result.put("TotalDiscount", UdrStruct.FieldType.BIGDECIMAL);
        result.put("TotalBrutto", UdrStruct.FieldType.BIGDECIMAL);
        result.put("ProductType", UdrStruct.FieldType.INTEGER);
        result.put("Quantity", UdrStruct.FieldType.INTEGER);
        result.put("CurrencyId", UdrStruct.FieldType.INTEGER);
        result.put("PaymentFormId", UdrStruct.FieldType.INTEGER);
        result.put("Value", UdrStruct.FieldType.BIGDECIMAL);
        result.put("ValueInCurrency", UdrStruct.FieldType.BIGDECIMAL);
        result.put("Change", UdrStruct.FieldType.BIGDECIMAL);
        result.put("ChangeInCurrency", UdrStruct.FieldType.BIGDECIMAL);
        result.put("Type", UdrStruct.FieldType.INTEGER);
        result.put("ExtType", UdrStruct.FieldType.INTEGER);
        result.put("Code", UdrStruct.FieldType.STRING);
        return result;
    }


    public boolean hasProductsById(ArrayList<Integer> productId) throws EDatabaseException {
        if (productId.size() == 0)
            return true;

        int idCount = 0;
        final String SQL_SELECT_ELEMENTS_COUNT = "SELECT COUNT(*) AS IdCount FROM Product WHERE ProductId IN (%s)";
        UdrClosableIterator iMaxIncome = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();
            StringBuilder builder = new StringBuilder();

            for (Integer id : productId) {
                builder.append(String.valueOf(id));
                builder.append(',');
            }
            builder.deleteCharAt(builder.length() - 1);
            String sParams = String.format(SQL_SELECT_ELEMENTS_COUNT, builder.toString());

            iMaxIncome = TSQLiteTools.readIterator(db, sParams, oParams, TOperatorShiftStatus.getFields());
            if (iMaxIncome.next()) {
                UdrStruct udr = iMaxIncome.getCurrentValue();
                idCount = udr.getFieldIntegerValue("IdCount");
            } else {
                throw new Exception("Błąd programisty: hasProductsById");
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (null != iMaxIncome) iMaxIncome.close();
        }
        if (idCount == productId.size())
            return true;
        else
            return false;
    }

    @Override
    public String getFirstFreeBarcode(int ucMinBarcodeLen) throws EDatabaseException {
        int MaxCode = 1;
        final String SQL_SELECT_MAXCODE = "SELECT MAX(Code) AS MaxCode FROM Barcode WHERE length(Code) <= %d";

        UdrClosableIterator iMaxCode = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();
            HashMap<String, UdrStruct.FieldType> oFieldDef = new HashMap<>();
            oFieldDef.put("MaxCode", UdrStruct.FieldType.INTEGER);
            String sParams = String.format(SQL_SELECT_MAXCODE, ucMinBarcodeLen);

            iMaxCode = TSQLiteTools.readIterator(db, sParams, oParams, oFieldDef);
            if (iMaxCode.next()) {
                UdrStruct udr = iMaxCode.getCurrentValue();
                if (null == udr)
                    return "1";
                MaxCode = udr.getFieldIntegerValue("MaxCode");
                MaxCode++;
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (null != iMaxCode) iMaxCode.close();
        }

        return String.valueOf(MaxCode);
    }

    @Override
    public void removeProductGroupTree(int iGroupId, int iChildGroupId) throws EDatabaseException {
        String sWhere = "DELETE FROM ProductGroupTree WHERE GroupId = :GroupId AND ChildGroupId = :ChildGroupId";
        ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();
        oParams.add(TSqlDbNamedFactory.createParam("GroupId", iGroupId));
        oParams.add(TSqlDbNamedFactory.createParam("ChildGroupId", iChildGroupId));

        try {
            TSQLiteTools.execSQL(db, sWhere, oParams, null);
        } catch (ESQLLException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

  /* Wczytanie z bazy zapisanych danych o sklepie. */
    @Override
    public IShopInfo getShopInfo() throws EDatabaseException {
        IShopInfo oInfo = new TShopInfo();
        String val;

        val = readCfgValue("DaneSklepu", "name");
        if (null != val) oInfo.setName(val);
        val = readCfgValue("DaneSklepu", "city");
        if (null != val) oInfo.setCity(val);
        val = readCfgValue("DaneSklepu", "zipcode");
        if (null != val) oInfo.setZIPCode(val);
        val = readCfgValue("DaneSklepu", "street");
        if (null != val) oInfo.setStreet(val);
        val = readCfgValue("DaneSklepu", "house");
        if (null != val) oInfo.setHouse(val);
        val = readCfgValue("DaneSklepu", "apartmentno");
        if (null != val) oInfo.setApartment(val);
        val = readCfgValue("DaneSklepu", "bankaccount");
        if (null != val) oInfo.setBankAccount(val);
        val = readCfgValue("DaneSklepu", "bankname");
        if (null != val) oInfo.setBankName(val);
        val = readCfgValue("DaneSklepu", "nip");
        if (null != val) oInfo.setNip(val);
        val = readCfgValue("DaneSklepu", "phonenumber");
        if (null != val) oInfo.setPhoneNumber(val);
        val = readCfgValue("DaneSklepu", "shopnumber");
        if (null != val) oInfo.setShopNumber(TTools.parseInt(val, 0));
        return oInfo;
    }

    @Override
    public void saveShopInfo(IShopInfo oInfo) throws EDatabaseException {
        saveCfgValue("DaneSklepu", "name", oInfo.getName());
        saveCfgValue("DaneSklepu", "city", oInfo.getCity());
        saveCfgValue("DaneSklepu", "zipcode", oInfo.getZIPCode());
        saveCfgValue("DaneSklepu", "street", oInfo.getStreet());
        saveCfgValue("DaneSklepu", "house", oInfo.getHouse());
        saveCfgValue("DaneSklepu", "apartmentno", oInfo.getApartment());
        saveCfgValue("DaneSklepu", "bankaccount", oInfo.getBankAccount());
        saveCfgValue("DaneSklepu", "bankname", oInfo.getBankName());
        saveCfgValue("DaneSklepu", "nip", oInfo.getNip());
        saveCfgValue("DaneSklepu", "phonenumber", oInfo.getPhoneNumber());
        saveCfgValue("DaneSklepu", "shopnumber", Integer.toString(oInfo.getShopNumber()));
    }

    @Override
    public TCustomer getCustomer(int CustomerId) throws EDatabaseException {
        UdrClosableIterator iCustomer = null;

        try {
            ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();
            String sSQL = "SELECT * FROM Customer WHERE 1=1";
            sSQL = sSQL + String.format(" AND CustomerId = %d", CustomerId);

            iCustomer = TSQLiteTools.readIterator(db, sSQL, oParams, TCustomer.getFields());
            if (iCustomer.next()) {
                return new TCustomer(iCustomer.getCurrentValue());
            }
        } catch (Exception e) {
            throw new EDatabaseException("Błąd podczas odczytu kontrahenta z bazy.", e);
        } finally {
            if (null != iCustomer) iCustomer.close();
        }
        return null;
    }

    @Override
    public int saveRecord(IDbRecord pRecord, boolean override) throws EDatabaseException {
        try {
            if (override || (pRecord.getId() <= 0)) {
                boolean updateOnly = (override && (pRecord.getId() > 0));
                int newId = TSQLiteTools.execSQL(db, pRecord.toSQLInsert(updateOnly), pRecord.toSQLInsertParams(), "");
                pRecord.setId(updateOnly ? pRecord.getId() : newId);
            } else
                TSQLiteTools.execSQL(db, pRecord.toSQLUpdate(), pRecord.toSQLInsertParams(), null);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        return pRecord.getId();
    }

    private TSQLLClosableIterator getCustomerListIterator(ECustomerFields[] qFieldsList, ECustomerFields qOrderByField, boolean qDescOrder, IFilter... pFilters)
            throws EDatabaseException {
        UdrClosableIterator iCustomer = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();
            StringBuilder oFilterSQL = new StringBuilder();
            for (IFilter oFilter : pFilters) {
                oFilterSQL.append(oFilter.getSQLAndClause());
                for (ISqlDbStatementNamedParam oParam : oFilter.getSQLAndParams())
                    oParams.add(oParam);
            }
            // warunek na pole IsActive
            ArrayList<IFilter> oFilters = new ArrayList<>();
            for (IFilter oFilter : pFilters)
                oFilters.add(oFilter);
            this.addIsActiveFilter(oFilters, oFilterSQL, oParams, true, false);

            String sSelectClause = this.prepareCustomerFieldNames(qFieldsList, true, false);
            String sOrderByClause = this.prepareCustomerFieldNames(new ECustomerFields[]{qOrderByField}, false, true);

            String sSelectClause2 = "SELECT Customer.CustomerId AS _id, %s FROM Customer WHERE 1=1%s ORDER BY %s %s";

            String sFormated = String.format(sSelectClause2, sSelectClause, oFilterSQL.toString(), sOrderByClause, qDescOrder ? "DESC" : "ASC");
            iCustomer = TSQLiteTools.readIterator(db, sFormated, oParams, TCustomer.getFields());

            if (!(iCustomer instanceof TSQLLClosableIterator))
                throw new Exception("Błąd programisty: błędny iterator");

            return (TSQLLClosableIterator) iCustomer;
        } catch (Exception e) {
            if (null != iCustomer)
                iCustomer.close();
            throw new EDatabaseException("Błąd podczas odczytu listy kontrahentów z bazy.", e);
        }
    }

    @Override
    public Cursor getCustomerListAsCursor(ECustomerFields[] qFieldsList, ECustomerFields qOrderByField, boolean qDescOrder, IFilter... pFilters)
            throws EDatabaseException {
        TSQLLClosableIterator oCustomersIterator = this.getCustomerListIterator(qFieldsList, qOrderByField, qDescOrder, pFilters);
        return oCustomersIterator.getCursor();
    }



    // zwraca identyfikatory klientów zmienionych po podanej dacie
    @Override
    public ArrayList<Integer> getCustomerIds(IDateTime lastUpdate) throws EDatabaseException {
        ArrayList<Integer> resultList = new ArrayList<>();

        UdrClosableIterator clFields = null;
        try {
            String sql;

            // przygotowanie warunku na datę ostatniej aktualizacji rekordu
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            ArrayList<String> lstWheres = new ArrayList<String>();
            if (lastUpdate != null) {
                lstParams.add(TSqlDbNamedFactory.createParam("LastUpdate", lastUpdate));
                lstWheres.add("LastUpdate>:LastUpdate");
            }
            StringBuilder sWhere = new StringBuilder();
            if (lstWheres.size()>0) {
                sWhere.append(" WHERE ");
                for (int i=0; i<lstWheres.size(); i++) {
                    sWhere.append(lstWheres.get(i));
                    if (i<lstWheres.size()-1)
                        sWhere.append(" AND ");
                }
            }

            HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<String, UdrStruct.FieldType>();
            hmFields.put("CustomerId", UdrStruct.FieldType.INTEGER);
            sql = String.format("SELECT CustomerId FROM Customer"+sWhere.toString() + " ORDER BY LastUpdate");
            clFields = TSQLiteTools.readIterator(this.db, sql, lstParams, hmFields);

            while (clFields.next()) {
                UdrStruct udr = clFields.getCurrentValue();
                int i = udr.getFieldIntegerValue("CustomerId").intValue();
                resultList.add(i);
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (clFields != null)
                clFields.close();
        }

        return resultList;

    }

    /*
     * Modyfikuje informację o zewnętrznym identyfikatorze klienta
     */
    @Override
    public void updateCustomerExternalId(int customerId, String externalId) throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("CustomerId", customerId));
            lstParams.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));

            String sql = "UPDATE Customer SET ExternalId = :ExternalId WHERE CustomerId = :CustomerId";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /*
     * Modyfikuje status dokumentu PC-POS po jego anulowaniu.
     */
    @Override
    public void cancelBillerReceiptByExternalId(int externalId, int posId) throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
            lstParams.add(TSqlDbNamedFactory.createParam("PosId", posId));

            String sql = "UPDATE Receipt SET IsActive=0, LastUpdate=GETDATE() WHERE ExternalId=:ExternalId AND PosId=:PosId";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /*
     * Aktualizuje pola tkw totalizerów sprzedaży.
     */
    @Override
    public void saleTotalizerUpdate(int productId, INumber soldAmount, INumber soldValue, INumber stockAmount, INumber stockBlocked) throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ProductId", productId));
            lstParams.add(TSqlDbNamedFactory.createParam("SoldAmount", soldAmount));
            lstParams.add(TSqlDbNamedFactory.createParam("SoldValue", soldValue));
            lstParams.add(TSqlDbNamedFactory.createParam("StockAmount", stockAmount));
            lstParams.add(TSqlDbNamedFactory.createParam("StockBlocked", stockBlocked));

            String sql = "UPDATE Product SET SoldAmount = SoldAmount + :SoldAmount, SoldValue = SoldValue + :SoldValue, StockAmount = StockAmount - :StockAmount, StockBlocked = StockBlocked + :StockBlocked WHERE ProductId = :ProductId";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void saleTotalizerClearAll() throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();

            String sql = "UPDATE Product SET SoldAmount = 0, SoldValue = 0";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /*
     * return saleTotalizerList
     */
    @Override
    public TSaleTotalizerList saleTotalizerGetList() throws EDatabaseException {
        UdrClosableIterator clFields = null;
        try {
            String sql = "SELECT ProductId, SoldAmount, SoldValue, Name, (SELECT Code FROM Barcode WHERE Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1) AS Barcode_DefaultBarcode FROM Product WHERE SoldAmount <> 0";
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            clFields = TSQLiteTools.readIterator(this.db, sql, lstParams, TSaleTotalizer.getFields());
            TSaleTotalizerList ret = new TSaleTotalizerList(clFields);
            return ret;
        } catch (Exception e) {
            throw new EDatabaseException("Błąd podczas odczytu totalizerów sprzedaży z bazy.", e);
        } finally {
            if (clFields != null)
                clFields.close();
        }
    }

    /*
     * Aktualizuje stany magazynowe produktu.
     */
    @Override
    public void stockAmountUpdate(int productId, INumber stockAmount, INumber stockBlocked) throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ProductId", productId));
            lstParams.add(TSqlDbNamedFactory.createParam("StockAmount", stockAmount));
            lstParams.add(TSqlDbNamedFactory.createParam("StockBlocked", stockBlocked));

            String sql = "UPDATE Product SET StockAmount = StockAmount - :StockAmount, StockBlocked = StockBlocked + :StockBlocked WHERE ProductId = :ProductId";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void stockAmountClearAll() throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();

            String sql = "UPDATE Product SET StockAmount = 0, StockBlocked = 0";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public List<TBillerReceipt> getRelatedToReceipts(int RelReceiptId, int RelPosId, EReceiptToReceiptType reltype) throws EDatabaseException {
        UdrClosableIterator klFields = null;
        List<TBillerReceipt> lista = new ArrayList<TBillerReceipt>();
        HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<String, UdrStruct.FieldType>();
        hmFields.put("ReceiptId", UdrStruct.FieldType.INTEGER);
        hmFields.put("PosId", UdrStruct.FieldType.INTEGER);
        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ReceiptId", RelReceiptId));
            lstParams.add(TSqlDbNamedFactory.createParam("PosId", RelPosId));
            lstParams.add(TSqlDbNamedFactory.createParam("Type", reltype.getValue()));
            klFields = TSQLiteTools.readIterator(this.db, "Select ReceiptId, PosId from ReceiptToReceipt where ReceiptId2=:ReceiptId AND PosId2=:PosId AND Type=:Type", lstParams, hmFields);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        try {
            while (klFields.next()) {
                UdrStruct udr = klFields.getCurrentValue();
                int rid = udr.getFieldIntegerValue("ReceiptId");
                int rpos = udr.getFieldIntegerValue("PosId");
                if (rid!=0 && rpos!=0) {
                    TBillerReceipt rec = getBillerReceipt(rid, rpos);
                    lista.add(rec);
                }
            }
        } catch (UdrException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        return lista;
    }

    @Override
    public TBillerReceiptList getRelatedReceiptsTo(int RelReceiptId, int RelPosId, EReceiptToReceiptType reltype) throws EDatabaseException {
        UdrClosableIterator klFields = null;
        TBillerReceiptList lista = new TBillerReceiptList();
        HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<String, UdrStruct.FieldType>();
        hmFields.put("ReceiptId2", UdrStruct.FieldType.INTEGER);
        hmFields.put("PosId2", UdrStruct.FieldType.INTEGER);
        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ReceiptId", RelReceiptId));
            lstParams.add(TSqlDbNamedFactory.createParam("PosId", RelPosId));
            lstParams.add(TSqlDbNamedFactory.createParam("Type", reltype.getValue()));
            klFields = TSQLiteTools.readIterator(this.db, "Select ReceiptId2, PosId2 from ReceiptToReceipt where ReceiptId=:ReceiptId AND PosId=:PosId AND Type=:Type", lstParams, hmFields);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        try {
            if (klFields.next()) {
                UdrStruct udr = klFields.getCurrentValue();
                int rid = udr.getFieldIntegerValue("ReceiptId2");
                int rpos = udr.getFieldIntegerValue("PosId2");
                if (rid!=0 && rpos!=0) {
                    TBillerReceipt rec = getBillerReceipt(rid, rpos);
                    lista.add(rec);
                }
            }
        } catch (UdrException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        return lista;
    }

    @Override
    public List<String> getRelatedReceiptsID(int RelReceiptId, int RelPosId) throws EDatabaseException {
        UdrClosableIterator klFields = null;
        List<String> lista = new ArrayList<>();
        HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<String, UdrStruct.FieldType>();
        hmFields.put("ReceiptId2", UdrStruct.FieldType.INTEGER);
        hmFields.put("PosId2", UdrStruct.FieldType.INTEGER);
        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ReceiptId", RelReceiptId));
            lstParams.add(TSqlDbNamedFactory.createParam("PosId", RelPosId));
            klFields = TSQLiteTools.readIterator(this.db, "Select ReceiptId2, PosId2 from ReceiptToReceipt where ReceiptId=:ReceiptId AND PosId=:PosId AND Type=" + EReceiptToReceiptType.rtr01_invoiceToReceipt.getValue(), lstParams, hmFields);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        try {
            if (klFields.next()) {
                UdrStruct udr = klFields.getCurrentValue();
                int rid = udr.getFieldIntegerValue("ReceiptId2");
                int rpos = udr.getFieldIntegerValue("PosId2");
                if (rid!=0 && rpos!=0) {
                    lista.add(Integer.toString(rid));
                }
            }
        } catch (UdrException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        return lista;
    }

    @Override
    public UdrStruct getRelatedItemInfo(int receiptItemId) throws EDatabaseException {
        UdrClosableIterator klFields = null;
        HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<String, UdrStruct.FieldType>();
        hmFields.put("ReceiptPrinterNumber", UdrStruct.FieldType.INTEGER);
        hmFields.put("ReceiptSystemNumber", UdrStruct.FieldType.INTEGER);
        hmFields.put("ReceiptNr", UdrStruct.FieldType.STRING);
        hmFields.put("ReceiptExternalId", UdrStruct.FieldType.STRING);
        hmFields.put("ReceiptItemExternalId", UdrStruct.FieldType.STRING);
        hmFields.put("ReceiptDate", UdrStruct.FieldType.DATE);
        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ReceiptItemId", receiptItemId));
            klFields = TSQLiteTools.readIterator(this.db, "SELECT " +
                    "rec2.PrinterNumber AS ReceiptPrinterNumber, " +
                    "rec2.ReceiptId as ReceiptSystemNumber, " +
                    "rec2.DocNr as ReceiptNr, " +
                    "rec2.ExternalId as ReceiptExternalId, " +
                    "r2.ExternalId as ReceiptItemExternalId, " +
                    "rec2.OperationDate as ReceiptDate " +
                    "from ReceiptItem r2, ReceiptItem r1, Receipt rec2 " +
                    "where r2.ReceiptItemId = r1.ExtReceiptItemId " +
                    "and rec2.ReceiptId = r2.ReceiptId " +
                    "and r1.ReceiptItemId = :ReceiptItemId", lstParams, hmFields);
            if (klFields.next()) {
                return klFields.getCurrentValue();
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void transactionBegin() {
        db.beginTransaction();
    }

    @Override
    public void transactionSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void transactionEnd() {
        db.endTransaction();
    }

    @Override
    public Cursor getAdditionalBarcodeListAsCursor() throws EDatabaseException {
        UdrClosableIterator clFields = null;
        try {
            // inne kody kreskowe
            // a) są dla aktywnych produktów,
            // b) mają default,
            // c) nie mają flagi IsDefault,
            String sql = "SELECT a.*, b.Code AS DefaultBarcode, b.CodeTango AS DefaultBarcodeTango FROM Barcode a " +
                    "LEFT JOIN Barcode b ON b.ProductId = a.ProductId " +
                    "LEFT JOIN Product p ON p.ProductId = a.ProductId " +
                    "WHERE a.IsDefault = 0 AND b.IsDefault = 1 AND p.IsActive = 1";

            final HashMap<String, UdrStruct.FieldType> hmFields = TAdditionalBarcode.getFields();
            hmFields.put("DefaultBarcode", UdrStruct.FieldType.STRING);

            clFields = TSQLiteTools.readIterator(this.db, sql, null, hmFields);
            if (!(clFields instanceof TSQLLClosableIterator))
                throw new Exception("Błąd programisty: błędny iterator");
            return ((TSQLLClosableIterator) clFields).getCursor();
        } catch (Exception e) {
            if (clFields != null)
                clFields.close(); // w przypadku błędów zamknij iterator
            throw new EDatabaseException("Błąd podczas odczytu kodów dowiązanych z bazy.", e);
        }
    }

	@Override
	public Pair<Integer, Integer> getReceiptPrinterPrintoutRange(IFilter... params) throws EDatabaseException {
		UdrClosableIterator clFields = null;

		// propozycja minimalnej i maksymalnej wartości
		Pair<Integer,Integer> pResult = new Pair<>(0, 0);

		try {
            // warunki zapytania budowane na podstawie filtrów
            ArrayList<ISqlDbStatementNamedParam> lParameters = new ArrayList<>();
            ArrayList<String> lWhere = new ArrayList<>(params.length);
            for (IFilter filter : params) {
                if (filter.getFilterType() == IFilter.EFilterType.COMMON_ISACTIVE_IN) {
                    lWhere.add("IsActive IN (:isActiveValue)");
                    lParameters.add(TSqlDbNamedFactory.createParam("isActiveValue", (String) filter.getFilterValue()));
                } else if (filter.getFilterType() == IFilter.EFilterType.COMMON_DATE_LASTUPDATE_PERIOD) {
                    IDatePeriod period = (IDatePeriod) filter.getFilterValue();
                    switch (period.getPeriodType()) {
                        case START_DAY:
                            if (period.startDate() != null) {
                                lWhere.add("LastUpdate > :LastUpdate");
                                lParameters.add(TSqlDbNamedFactory.createParam("LastUpdate", period.startDate()));
                            }
                            break;
                        default:
                            break;
                    }
                } else if (filter.getFilterType() == IFilter.EFilterType.DOCUMENT_TYPE) {
                    lWhere.add("Type IN (:typeValue)");
                    lParameters.add(TSqlDbNamedFactory.createParam("typeValue", (String) filter.getFilterValue()));
                } else if (filter.getFilterType() == IFilter.EFilterType.RECEIPT_PRINTOUT_NO_RANGE) {
                    lWhere.add("PrintoutNumber>=:FromPrintoutNo AND PrintoutNumber<=:ToPrintoutNo");
                    Pair<?, ?> range = (Pair<?, ?>) filter.getFilterValue();
                    lParameters.add(TSqlDbNamedFactory.createParam("FromPrintoutNo", (Integer) range.first));
                    lParameters.add(TSqlDbNamedFactory.createParam("ToPrintoutNo", (Integer) range.second));
                }
            }
            StringBuilder sWhere = new StringBuilder("");
            for (int i = 0; i < lWhere.size(); i++) {
                if (i > 0)
                    sWhere.append(" AND ");
                sWhere.append(lWhere.get(i));
            }

            HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<>();
            hmFields.put("MinPrintoutNo", UdrStruct.FieldType.INTEGER);
            hmFields.put("MaxPrintoutNo", UdrStruct.FieldType.INTEGER);

            String sSQl = new StringBuilder()
                    .append("SELECT min(PrintoutNumber) AS MinPrintoutNo, max(PrintoutNumber) AS MaxPrintoutNo FROM Receipt")
                    .append(!lWhere.isEmpty() ? " WHERE " + sWhere.toString() : "")
                    .toString();

            clFields = TSQLiteTools.readIterator(this.db, sSQl, lParameters, hmFields);

            if (clFields.next()) {
                UdrStruct udr = clFields.getCurrentValue();
                int minPrintoutNo = udr.getFieldIntegerValue("MinPrintoutNo");
                int maxPrintoutNo = udr.getFieldIntegerValue("MaxPrintoutNo");
                pResult = new Pair<>(minPrintoutNo, maxPrintoutNo);
            }
        } catch (Exception e) {
            throw new EDatabaseException("Błąd podczas odczytu zakresu numerów wydruków paragonów.", e);
        } finally {
            if (clFields != null)
                clFields.close();
        }
		
		return pResult;
	}




    /**
     *
     * @param cashierId id kasjera
     * @param cashierShiftId id zmiany kasjera
     * @return paragon zamknięcia zmiany kasjera
     * @throws EDatabaseException
     */
    @Override
    public TBillerReceipt getCashierShiftClose(int cashierId, int cashierShiftId) throws EDatabaseException {
        UdrClosableIterator it = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("OperatorId", cashierId));
            params.add(TSqlDbNamedFactory.createParam("ShiftId", cashierShiftId));

            System.out.println("OperatorId " + cashierId);
            System.out.println("ShiftId " + cashierShiftId);

            String sql;
            sql = "SELECT Receipt.*, Pos.Number AS PosNo FROM Receipt, Pos " +
                  "WHERE Receipt.OperatorId=:OperatorId AND " +
                  "Receipt.ShiftId=:ShiftId AND " +
                  "Receipt.Type=6 AND " +
                  "Pos.PosId = Receipt.PosId";

            it = TSQLiteTools.readIterator(db, sql, params, TBillerReceipt.getFields());
            if (it.next()) {
                UdrStruct udrStruct = it.getCurrentValue();
                TBillerReceipt billerReceipt = new TBillerReceipt(udrStruct);
                UdrStruct[] descriptions = getReceiptDescriptions(billerReceipt);
                billerReceipt.setDescriptions(descriptions);
                billerReceipt.setModified(false);

                return billerReceipt;
            }
            else {
                throw new EDatabaseException("Brak zamknięcia zmiany o ShiftId = " + cashierShiftId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new EDatabaseException("Błąd odczytu zamknięcia zmiany o ShiftId=" + cashierShiftId, e);

        }
        finally {
            if (it != null) {
                it.close();
            }
        }

    }

    @Override
    public int saveFiscalReportECopy(UdrStruct fiscalReportECopy, int posId) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("PosId", posId));
            params.add(TSqlDbNamedFactory.createParam("FormatForPharmacyPrinter", fiscalReportECopy.getFieldIntegerValue("FormatDlaDrukarkiAptecznej")));
            params.add(TSqlDbNamedFactory.createParam("SupportForPharmacyFunctions", fiscalReportECopy.getFieldIntegerValue("ObslugaFunkcjiAptecznych")));
            params.add(TSqlDbNamedFactory.createParam("ReportDate", fiscalReportECopy.getFieldDateValue("DataRaportu")));
            params.add(TSqlDbNamedFactory.createParam("ReceiptCount", fiscalReportECopy.getFieldIntegerValue("IloscParagonow")));
            params.add(TSqlDbNamedFactory.createParam("CancelledReceiptCount", fiscalReportECopy.getFieldIntegerValue("IloscAnulowanychParagonow")));
            params.add(TSqlDbNamedFactory.createParam("DbChangesCount", fiscalReportECopy.getFieldIntegerValue("IloscZmianWBazieTowarowej")));
            params.add(TSqlDbNamedFactory.createParam("DailyReportNumber", fiscalReportECopy.getFieldIntegerValue("NrRaportuDobowego")));
            params.add(TSqlDbNamedFactory.createParam("SaleBruttoValue", fiscalReportECopy.getFieldBigDecimalValue("SumaSprzedazyBrutto")));
            params.add(TSqlDbNamedFactory.createParam("PTUValue", fiscalReportECopy.getFieldBigDecimalValue("SumaPTU")));
            params.add(TSqlDbNamedFactory.createParam("PrintoutCount", fiscalReportECopy.getFieldIntegerValue("IloscWydrukow")));
            params.add(TSqlDbNamedFactory.createParam("ResetCount", fiscalReportECopy.getFieldIntegerValue("IloscZerowan")));
            params.add(TSqlDbNamedFactory.createParam("LastReceiptNumber", fiscalReportECopy.getFieldIntegerValue("NumerOstatniegoParagonu")));
            params.add(TSqlDbNamedFactory.createParam("LastPrintoutNumber", fiscalReportECopy.getFieldIntegerValue("NumerOstatniegoWydruku")));
            params.add(TSqlDbNamedFactory.createParam("ValuationCount", fiscalReportECopy.getFieldIntegerValue("IloscWycen")));
            params.add(TSqlDbNamedFactory.createParam("CancelledReceiptValue", fiscalReportECopy.getFieldBigDecimalValue("WartoscAnulowanychParagonow")));
            params.add(TSqlDbNamedFactory.createParam("Payment", fiscalReportECopy.getFieldBigDecimalValue("Oplata")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerA", fiscalReportECopy.getFieldBigDecimalValue("TotalizerA")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerB", fiscalReportECopy.getFieldBigDecimalValue("TotalizerB")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerC", fiscalReportECopy.getFieldBigDecimalValue("TotalizerC")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerD", fiscalReportECopy.getFieldBigDecimalValue("TotalizerD")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerE", fiscalReportECopy.getFieldBigDecimalValue("TotalizerE")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerF", fiscalReportECopy.getFieldBigDecimalValue("TotalizerF")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerG", fiscalReportECopy.getFieldBigDecimalValue("TotalizerG")));
            params.add(TSqlDbNamedFactory.createParam("PTUA", fiscalReportECopy.getFieldBigDecimalValue("PTUA")));
            params.add(TSqlDbNamedFactory.createParam("PTUB", fiscalReportECopy.getFieldBigDecimalValue("PTUB")));
            params.add(TSqlDbNamedFactory.createParam("PTUC", fiscalReportECopy.getFieldBigDecimalValue("PTUC")));
            params.add(TSqlDbNamedFactory.createParam("PTUD", fiscalReportECopy.getFieldBigDecimalValue("PTUD")));
            params.add(TSqlDbNamedFactory.createParam("PTUE", fiscalReportECopy.getFieldBigDecimalValue("PTUE")));
            params.add(TSqlDbNamedFactory.createParam("PTUF", fiscalReportECopy.getFieldBigDecimalValue("PTUF")));
            params.add(TSqlDbNamedFactory.createParam("PTUG", fiscalReportECopy.getFieldBigDecimalValue("PTUG")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_A", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_A")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_B", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_B")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_C", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_C")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_D", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_D")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_E", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_E")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_F", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_F")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_G", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_G")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU")));
            params.add(TSqlDbNamedFactory.createParam("TotalSaleBrutto", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaSprzedazyBrutto")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerA_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerA_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerB_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerB_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerC_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerC_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerD_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerD_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerE_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerE_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerF_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerF_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerG_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerG_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUA_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUA_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUB_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUB_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUC_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUC_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUD_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUD_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUE_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUE_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUF_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUF_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUG_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUG_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_A_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_A_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_B_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_B_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_C_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_C_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_D_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_D_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_E_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_E_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_F_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_F_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_G_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_G_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalSaleBruttoFV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaSprzedazyBruttoFV")));
            params.add(TSqlDbNamedFactory.createParam("InvoiceCount", fiscalReportECopy.getFieldIntegerValue("IloscFaktur")));
            params.add(TSqlDbNamedFactory.createParam("LastInvoiceNumber", fiscalReportECopy.getFieldIntegerValue("NumerOstatniejFaktury")));
            params.add(TSqlDbNamedFactory.createParam("TotalSaleFV", fiscalReportECopy.getFieldBigDecimalValue("SumaSprzedazyFV")));
            params.add(TSqlDbNamedFactory.createParam("TotalPTU_FV", fiscalReportECopy.getFieldBigDecimalValue("SumaPTU_FV")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_A", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_A")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_B", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_B")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_C", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_C")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_D", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_D")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_E", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_E")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_F", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_F")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_G", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_G")));
            params.add(TSqlDbNamedFactory.createParam("CurrencyName", fiscalReportECopy.getFieldStringValue("NazwaWaluty")));
            params.add(TSqlDbNamedFactory.createParam("CancelledValuationCount", fiscalReportECopy.getFieldIntegerValue("IloscAnulowanychWycen")));
            params.add(TSqlDbNamedFactory.createParam("ShortcutFromElectronicCopyData", fiscalReportECopy.getFieldStringValue("SkrotZDanychZKopiiElektronicznej")));
            params.add(TSqlDbNamedFactory.createParam("FirstSale", fiscalReportECopy.getFieldDateValue("PierwszaSprzedaz")));
            params.add(TSqlDbNamedFactory.createParam("LastSale", fiscalReportECopy.getFieldDateValue("OstatniaSprzedaz")));

            return TSQLiteTools.execSQL(db,
                    "INSERT INTO FiscalReportECopy(PosId, LastUpdate, FormatForPharmacyPrinter, SupportForPharmacyFunctions, ReportDate, ReceiptCount, CancelledReceiptCount, DbChangesCount, DailyReportNumber, SaleBruttoValue, PTUValue, PrintoutCount, ResetCount, LastReceiptNumber, LastPrintoutNumber, ValuationCount, CancelledReceiptValue, Payment, TotalizerA, TotalizerB, TotalizerC, TotalizerD, TotalizerE, TotalizerF, TotalizerG, PTUA, PTUB, PTUC, PTUD, PTUE, PTUF, PTUG, TotalValuePTU_A, TotalValuePTU_B, TotalValuePTU_C, TotalValuePTU_D, TotalValuePTU_E, TotalValuePTU_F, TotalValuePTU_G, TotalValuePTU, TotalSaleBrutto, TotalizerA_FV, TotalizerB_FV, TotalizerC_FV, TotalizerD_FV, TotalizerE_FV, TotalizerF_FV, TotalizerG_FV, PTUA_FV, PTUB_FV, PTUC_FV, PTUD_FV, PTUE_FV, PTUF_FV, PTUG_FV, TotalValuePTU_A_FV, TotalValuePTU_B_FV, TotalValuePTU_C_FV, TotalValuePTU_D_FV, TotalValuePTU_E_FV, TotalValuePTU_F_FV, TotalValuePTU_G_FV, TotalValuePTU_FV, TotalSaleBruttoFV, InvoiceCount, LastInvoiceNumber, TotalSaleFV, TotalPTU_FV, RatePTU_A, RatePTU_B, RatePTU_C, RatePTU_D, RatePTU_E, RatePTU_F, RatePTU_G, CurrencyName, CancelledValuationCount, ShortcutFromElectronicCopyData, FirstSale, LastSale) VALUES (:PosId, GETDATE(), :FormatForPharmacyPrinter, :SupportForPharmacyFunctions, :ReportDate, :ReceiptCount, :CancelledReceiptCount, :DbChangesCount, :DailyReportNumber, :SaleBruttoValue, :PTUValue, :PrintoutCount, :ResetCount, :LastReceiptNumber, :LastPrintoutNumber, :ValuationCount, :CancelledReceiptValue, :Payment, :TotalizerA, :TotalizerB, :TotalizerC, :TotalizerD, :TotalizerE, :TotalizerF, :TotalizerG, :PTUA, :PTUB, :PTUC, :PTUD, :PTUE, :PTUF, :PTUG, :TotalValuePTU_A, :TotalValuePTU_B, :TotalValuePTU_C, :TotalValuePTU_D, :TotalValuePTU_E, :TotalValuePTU_F, :TotalValuePTU_G, :TotalValuePTU, :TotalSaleBrutto, :TotalizerA_FV, :TotalizerB_FV, :TotalizerC_FV, :TotalizerD_FV, :TotalizerE_FV, :TotalizerF_FV, :TotalizerG_FV, :PTUA_FV, :PTUB_FV, :PTUC_FV, :PTUD_FV, :PTUE_FV, :PTUF_FV, :PTUG_FV, :TotalValuePTU_A_FV, :TotalValuePTU_B_FV, :TotalValuePTU_C_FV, :TotalValuePTU_D_FV, :TotalValuePTU_E_FV, :TotalValuePTU_F_FV, :TotalValuePTU_G_FV, :TotalValuePTU_FV, :TotalSaleBruttoFV, :InvoiceCount, :LastInvoiceNumber, :TotalSaleFV, :TotalPTU_FV, :RatePTU_A, :RatePTU_B, :RatePTU_C, :RatePTU_D, :RatePTU_E, :RatePTU_F, :RatePTU_G, :CurrencyName, :CancelledValuationCount, :ShortcutFromElectronicCopyData, :FirstSale, :LastSale)",
                    params, "SELECT MAX(ReportId) as LastId FROM FiscalReportECopy"
            );
        }
        catch (Exception ex) {
            throw new EDatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Pobieranie bilansu otwarcia
     * @return kursor z bilansem otwarcia
     * @throws EDatabaseException
     */
    @Override
    public Cursor getOpeningBalance() throws EDatabaseException {

        UdrClosableIterator it = null;
        try {
            HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
            fields.put("ProductId", UdrStruct.FieldType.INTEGER);
            fields.put("ExternalID", UdrStruct.FieldType.STRING);
            fields.put("StockQuantity", UdrStruct.FieldType.BIGDECIMAL);
            fields.put("ProductName", UdrStruct.FieldType.STRING);
            fields.put("ProductGroupName", UdrStruct.FieldType.STRING);
            fields.put("ProductType", UdrStruct.FieldType.INTEGER);
            fields.put("VatRateValue", UdrStruct.FieldType.BIGDECIMAL);
            fields.put("Code", UdrStruct.FieldType.STRING);
            fields.put("HideOnPos", UdrStruct.FieldType.INTEGER);
            fields.put("IsActive", UdrStruct.FieldType.INTEGER);
            fields.put("GroupId", UdrStruct.FieldType.INTEGER);
            fields.put("UnitName", UdrStruct.FieldType.STRING);
            fields.put("Price1", UdrStruct.FieldType.BIGDECIMAL);

            IDatabase.DocType[] docTypes = new IDatabase.DocType[] {
                    IDatabase.DocType.dtReceipt, IDatabase.DocType.dtReturnToReceipt, IDatabase.DocType.dtInvoice, IDatabase.DocType.dtInvoiceCorrection
            };

            StringBuilder docTypeValues = new StringBuilder("");
            for (int i = 0; i < docTypes.length; i++) {
                docTypeValues.append(docTypes[i].getValue());
                if (i < docTypes.length - 1) {
                    docTypeValues.append(",");
                }
            }

            String sql = "SELECT p.ProductId, p.ExternalID, SUM(p.StockAmount + COALESCE((SELECT SUM(ri.Quantity) from ReceiptItem ri LEFT JOIN Receipt r ON r.ReceiptId = ri.ReceiptId WHERE ri.ProductId = p.ProductId AND ri.IsStorno = 0 AND r.IsActive = 1 AND r.Type IN(%s)), 0)) AS StockQuantity, " +
                         "p.Name AS ProductName, pg.Name AS ProductGroupName, p.ProductType, vr.Value AS VatRateValue, " +
                         "bc.Code, p.HideOnPos, p.IsActive, pg.GroupId, un.Name AS UnitName, p.Price1 " +
                         "FROM Product p " +
                         "LEFT JOIN ProductGroup pg ON pg.GroupId = p.GroupId " +
                         "LEFT JOIN VatRate vr ON vr.VatRateId = p.VatRateId " +
                         "LEFT JOIN UnitName un ON un.UnitNameId = p.UnitNameId " +
                         "LEFT JOIN Barcode bc ON bc.ProductId = p.ProductId " +
                         "WHERE bc.IsDefault = 1 AND p.IsActive = 1 " +
                         "GROUP BY p.ProductId";

            it = TSQLiteTools.readIterator(db, String.format(sql, docTypeValues.toString()), null, fields);
            if (it instanceof TSQLLClosableIterator) {
                return ((TSQLLClosableIterator) it).getCursor();
            }
            else {
                throw new Exception("Błąd programisty: błędny iterator");
            }
        }
        catch(Exception e) {
            if (it != null) {
                it.close();
            }
            throw new EDatabaseException("Błąd podczas tworzenia bilansu otwarcia.", e);
        }
    }

    @Override
    public int saveBillerReceipt(TBillerReceipt paragon) throws EDatabaseException {
        return saveBillerReceipt(paragon, false);
    }




    @Override
    public void connect() throws Exception {

    }

    @Override
    public TCustomerCardFormatList getCustomerCardFormatList(boolean includeAll, boolean unityGroupsOnly, boolean unityGroupsExclude) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            // przygotuj filtry sql
            ArrayList<IFilter> filters = new ArrayList<>();
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            StringBuilder sbFilters = new StringBuilder();
            addIsActiveFilter(filters, sbFilters, params, unityGroupsOnly, unityGroupsExclude);
            // wykonaj odczyt danych
            String sql = String.format("SELECT * FROM CustomerCardFormat WHERE 1=1%s ORDER BY Prefix", sbFilters.toString());
            iter = TSQLiteTools.readIterator(db, sql, params, TCustomerCardFormat.getFields());
            return new TCustomerCardFormatList(iter);
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy formatów kodów kart z bazy.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public TDiscountLevelList getDiscountLevelList(boolean includeAll, boolean unityGroupsOnly, boolean unityGroupsExclude) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            // przygotuj filtry sql
            ArrayList<IFilter> filters = new ArrayList<>();
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            StringBuilder sbFilters = new StringBuilder();
            addIsActiveFilter(filters, sbFilters, params, unityGroupsOnly, unityGroupsExclude);
            // wykonaj odczyt danych
            String sql = String.format("SELECT * FROM DiscountLevel WHERE 1=1%s ORDER BY LevelNumber", sbFilters.toString());
            iter = TSQLiteTools.readIterator(db, sql, params, TDiscountLevel.getFields());
            return new TDiscountLevelList(iter);
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy formatów kodów kart z bazy.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public TDiscountDefinedList getDiscountDefinedList(boolean includeAll, boolean unityGroupsOnly, boolean unityGroupsExclude) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            // przygotuj filtry sql
            ArrayList<IFilter> filters = new ArrayList<>();
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            StringBuilder sbFilters = new StringBuilder();
            addIsActiveFilter(filters, sbFilters, params, unityGroupsOnly, unityGroupsExclude);
            String sql = String.format("SELECT * FROM DiscountDefined WHERE 1=1%s", sbFilters.toString());
            iter = TSQLiteTools.readIterator(db, sql, params, TDiscountDefined.getFields());
            return new TDiscountDefinedList(iter);
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy rabatów zdefiniowanych z bazy.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public TRadDiscountDefinition getRadDiscountActive(String productCode) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            IDateTime DateCurrent = TDateTimeFactory.createDateTime();
            params.add(TSqlDbNamedFactory.createParam("ProductCode", productCode));
            params.add(TSqlDbNamedFactory.createParam("DateCurrent", DateCurrent));
            String sql = String.format("SELECT * FROM RadDiscountDefinition WHERE ProductCode = :ProductCode AND :DateCurrent >= DateStart AND :DateCurrent <= DateStop");
            iter = TSQLiteTools.readIterator(db, sql, params, TRadDiscountDefinition.getFields());
            TRadDiscountDefinitionList list = new TRadDiscountDefinitionList(iter);
            if (list.getCount() > 0) {
                return list.get(0);
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy zdefiniowanych rabatów RAD-a.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public TRadDiscountDefinitionList getRadDiscountDefinitionList() throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            String sql = String.format("SELECT * FROM RadDiscountDefinition ORDER BY ProductCode");
            iter = TSQLiteTools.readIterator(db, sql, params, TRadDiscountDefinition.getFields());
            return new TRadDiscountDefinitionList(iter);
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy zdefiniowanych rabatów RAD-a.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    private boolean getRadDiscountExists(String UniqueId) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("UniqueId", UniqueId));
            String sql = String.format("SELECT * FROM RadDiscountDefinition WHERE UniqueId = :UniqueId");
            iter = TSQLiteTools.readIterator(db, sql, params, TRadDiscountDefinition.getFields());
            return iter.next();
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas sprawdzania rekordu.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public void saveRadDiscountDefinition(TRadDiscountDefinition item) throws EDatabaseException {
        try {
            if (getRadDiscountExists(item.getUniqueId())) {
                TSQLiteTools.execSQL(db, item.toSQLUpdate(), item.toSQLParams(), null);
            } else {
                TSQLiteTools.execSQL(db, item.toSQLInsert(), item.toSQLParams(), null);
            }
        } catch (Exception ex) {
            throw new EDatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void deleteRadDiscountDefinition(String globalId) throws EDatabaseException {
        try {
            if (getRadDiscountExists(globalId)) {
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

                params.add(TSqlDbNamedFactory.createParam("UniqueId", globalId));
                TSQLiteTools.execSQL(db, "DELETE FROM RadDiscountDefinition WHERE UniqueId = :UniqueId", params, null);
            }
        } catch (Exception ex) {
            throw new EDatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public int execSQL(String sql) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            return TSQLiteTools.execSQL(db, sql, params, "SELECT changes() AS LastId");
        } catch (Exception ex) {
            throw new EDatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public IDateTime getFirstDocumentTime() throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
            fields.put("Creation", UdrStruct.FieldType.DATE);
            iter = TSQLiteTools.readIterator(db, "SELECT Creation FROM (SELECT min(Creation) AS Creation FROM Receipt) WHERE Creation IS NOT NULL", null, fields);
            if (iter.next()) {
                return TDateTimeFactory.createDateTime(iter.getCurrentValue().getFieldDateValue("Creation"));
            }
            return null;
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu z bazy daty pierwszego dokumentu.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public Pair<Integer, Integer> getReceiptPrintoutBounds(IFilter... filters) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            String typeSql = "";
            for (IFilter filter : filters) {
                if (filter.getFilterType() == IFilter.EFilterType.DOCUMENT_TYPE) {
                    typeSql = " AND Type IN (:typeValue)";
                    params.add(TSqlDbNamedFactory.createParam("typeValue", (String) filter.getFilterValue()));
                } else if (filter.getFilterType() == IFilter.EFilterType.COMMON_ID_RANGE) {
                    Pair<Integer, Integer> range = (Pair<Integer, Integer>) filter.getFilterValue();
                    params.add(TSqlDbNamedFactory.createParam("minReceiptId", range.first));
                    params.add(TSqlDbNamedFactory.createParam("maxReceiptId", range.second));
                }
            }
            HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
            fields.put("PrevPrintoutNum", UdrStruct.FieldType.INTEGER);
            fields.put("NextPrintoutNum", UdrStruct.FieldType.INTEGER);
            String sql = "select (select max(PrintoutNumber) from Receipt where PrintoutNumber IS NOT NULL and ReceiptId < :minReceiptId" + typeSql + ") as PrevPrintoutNum, (select min(PrintoutNumber) from Receipt where PrintoutNumber IS NOT NULL and ReceiptId > :maxReceiptId" + typeSql + ") as NextPrintoutNum";
            iter = TSQLiteTools.readIterator(db, sql, params, fields);
            if (iter.next()) {
                UdrStruct udrStruct = iter.getCurrentValue();
                return new Pair<>(udrStruct.getFieldIntegerValue("PrevPrintoutNum"), udrStruct.getFieldIntegerValue("NextPrintoutNum"));
            }
            return null;
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu z bazy zakresu numerów wydruków paragonów.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public void deletePackageReferences(int packageId) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

            params.add(TSqlDbNamedFactory.createParam("PackageId", packageId));
            TSQLiteTools.execSQL(db, "UPDATE Product SET PackageId = 0 WHERE PackageId = :PackageId", params, null);
        } catch (Exception ex) {
            throw new EDatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void setAndroBillerFlag(int fieldId, int value) {
        // no-op
    }

    //obsluga formatow numeracji
    @Override
    public TDocumentNumberFormatList getDocumentNumberFormats() throws EDatabaseException {
        try {
            TDocumentNumberFormatList list = new TDocumentNumberFormatList();
            for (IDatabase.DocType val : IDatabase.DocType.values()) {

                String format = readCfgValue("DocFormatNumber", val.name());
                if (format != null) {
                    list.add(new TDocumentNumberFormat(val, format));
                }
            }
            return list;
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy formatów numerów dokumentów z bazy.", ex);
        }
    }

    @Override
    public TDocumentNumberFormat getDocumentNumberFormat(IDatabase.DocType docType) throws EDatabaseException {
        try {
            String format = readCfgValue("DocFormatNumber", docType.name());
            if (format != null) {
                return new TDocumentNumberFormat(docType, format);
            }
            return null;
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu formatu numeru dokumentu z bazy.", ex);
        }
    }

    @Override
    public void saveDocumentNumberFormat(TDocumentNumberFormat docNumberFormat) throws EDatabaseException {
        try {
            saveCfgValue("DocFormatNumber", docNumberFormat.getDocType().name(), docNumberFormat.getFormat());
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas zapisu formatu numeru dokumentu do bazy.", ex);
        }
    }


    private class TPaymentTree {

        private class TPmt {

            private INumber sumValue = TNumbersFactory.ZERO;
            private INumber sumValueInCurrency = TNumbersFactory.ZERO;
            private INumber sumChange = TNumbersFactory.ZERO;
            private INumber sumChangeInCurrency = TNumbersFactory.ZERO;
            private final int paymentFormId;

            TPmt(int paymentFormId) {
                this.paymentFormId = paymentFormId;
            }

            void addValues(INumber value,
                    INumber valueInCurrency,
                    INumber change,
                    INumber changeInCurrency) {
                sumValue = sumValue.add(value);
                sumValueInCurrency = sumValueInCurrency.add(valueInCurrency);
                sumChange = sumChange.add(change);
                sumChangeInCurrency = sumChangeInCurrency.add(changeInCurrency);
            }

            UdrStruct toUdr() {
                TBasicUdrStruct s = new TBasicUdrStruct();
                s.addIntegerValue("PaymentFormId", paymentFormId);
                s.addBigDecimalValue("SumValue", sumValue.asBigDecimal());
                s.addBigDecimalValue("SumValueInCurrency", sumValueInCurrency.asBigDecimal());
                s.addBigDecimalValue("SumChange", sumChange.asBigDecimal());
                s.addBigDecimalValue("SumChangeInCurrency", sumChangeInCurrency.asBigDecimal());
                return s;
            }

        }

        private class TCurr {

            private final ArrayList<TPmt> paymentForms = new ArrayList<>();
            private final int currencyId;

            TCurr(int currencyId) {
                this.currencyId = currencyId;
            }

            void addValues(int paymentFormId,
                    INumber value,
                    INumber valueInCurrency,
                    INumber change,
                    INumber changeInCurrency) {
                TPmt pmt = null;
                for (TPmt p : paymentForms) {
                    if (p.paymentFormId == paymentFormId) {
                        pmt = p;
                        break;
                    }
                }
                if (pmt == null) {
                    pmt = new TPmt(paymentFormId);
                    paymentForms.add(pmt);
                }
                pmt.addValues(value, valueInCurrency, change, changeInCurrency);
            }

            UdrStruct toUdr() throws EDatabaseException {
                ArrayList<UdrStruct> l = new ArrayList<>();
                TBasicUdrStruct s = new TBasicUdrStruct();
                s.addIntegerValue("CurrencyId", currencyId);
                for (TPmt pmt : paymentForms) {
                    l.add(pmt.toUdr());
                }
                try {
                    s.addTableValue("PaymentForms", UdrFactory.collection2UdrTable(l));
                } catch (UdrException ex) {
                    throw new EDatabaseException(ex.getMessage(), ex);
                }
                return s;
            }

        }
        private final ArrayList<TCurr> currencies = new ArrayList<>();

        private TPaymentTree(TCurrencyList currencies, TPaymentFormList paymentForms) {
            for (TCurrency curr : currencies.getElements()) {
                for (TPaymentForm pf : paymentForms.getElements()) {
                    addValues(curr.getCurrencyId(),
                            pf.getPaymentFormId(),
                            TNumbersFactory.ZERO,
                            TNumbersFactory.ZERO,
                            TNumbersFactory.ZERO,
                            TNumbersFactory.ZERO);
                }
            }
        }

        void addValues(int currencyId,
                int paymentFormId,
                INumber value,
                INumber valueInCurrency,
                INumber change,
                INumber changeInCurrency) {
            TCurr curr = null;
            for (TCurr c : currencies) {
                if (c.currencyId == currencyId) {
                    curr = c;
                    break;
                }
            }
            if (curr == null) {
                curr = new TCurr(currencyId);
                currencies.add(curr);
            }
            curr.addValues(paymentFormId, value, valueInCurrency, change, changeInCurrency);
        }

        UdrTable toUdrTable() throws EDatabaseException {
            ArrayList<UdrStruct> l = new ArrayList<>();
            for (TCurr curr : currencies) {
                l.add(curr.toUdr());
            }
            try {
                return UdrFactory.collection2UdrTable(l);
            } catch (UdrException ex) {
                throw new EDatabaseException(ex.getMessage(), ex);
            }
        }

    }

}
