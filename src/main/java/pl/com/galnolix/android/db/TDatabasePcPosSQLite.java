package pl.com.galnolix.android.db;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseIntArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.product.TBarcodeFormat;
import pl.com.galnolix.android.db.product.TBarcodeFormatList;
import pl.com.galnolix.android.db.product.TCurrencyList;
import pl.com.galnolix.android.db.product.TGastroTransition;
import pl.com.galnolix.android.db.product.TGastroTransitionList;
import pl.com.galnolix.android.db.product.TOperatorProfile;
import pl.com.galnolix.android.db.product.TOperatorProfileList;
import pl.com.galnolix.android.db.product.TPaymentFormList;
import pl.com.galnolix.android.db.product.TProductGroup;
import pl.com.galnolix.android.db.product.TProductGroupList;
import pl.com.galnolix.android.db.product.TUnitName;
import pl.com.galnolix.android.db.product.TUnitNameList;
import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.android.db.product.TVatRateList;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.ESQLLException;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrTable;

/**
 * SQLite access for the POS data. VAT rates, product groups and unit names are cached per set of
 * active and inactive flags, and group writes clear the group cache.
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {
	private final IEventJournal log;
	private final SQLiteDatabase db;
	private TVatRateList bufVatRateList = null;
	private TCurrencyList bufCurrencyList = null;
	private TPaymentFormList bufPaymentFormList = null;
	private TProductGroupList bufProductGroupList = null;
	private TUnitNameList bufUnitNameList = null;

	private static final String SHIFT_DOC_TYPES_IN = "1,8,29,30";
	
	/**
	 * The writable handle is opened once and shared by all methods until dispose closes it.
	 */
	public TDatabasePcPosSQLite(SQLiteOpenHelper dbOpenHelper, IEventJournal log) throws EDatabaseException {
		this.log = log;
		db = dbOpenHelper.getWritableDatabase();
	}
	
	@Override
	public void dispose() {
		db.close();
	}
	
	@Override
	public TProductGroupList getProductGroupList(boolean useCache, boolean hideOnHiddenOnBiller, boolean hasActiveProducts, boolean hasNotActiveProducts, boolean withProductsCount)
			throws EDatabaseException {
		// The cached list is reused only when all three flags it was built with match this call;
		// any mismatch rebuilds and replaces the cache.
		if (!useCache || this.bufProductGroupList == null || 
			this.bufProductGroupList.hasActive != hasActiveProducts || 
			this.bufProductGroupList.hasNotActive != hasNotActiveProducts ||
			this.bufProductGroupList.hideOnHiddenOnBiller != hideOnHiddenOnBiller) {			
			UdrClosableIterator productGroupsIterator = null;
			UdrClosableIterator productGroupTreeIterator = null;
			try {			
				final ArrayList<IFilter> filters = new ArrayList<IFilter>();
				final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
	
				final StringBuilder where = new StringBuilder();
				
				addIsActiveFilter(filters, where, params, hasActiveProducts, hasNotActiveProducts);
				
				final String whereHideOnPos;
				final boolean dontShowHiddenGroupsOnPos = Boolean.parseBoolean(readCfgValue("AndroBiller", "HideOnPos"));
				// This condition is applied only inside the count subquery, so it changes
				// ItemCount, not which groups are listed. Boolean.parseBoolean gives false for a
				// missing or non-"true" value.
				if (dontShowHiddenGroupsOnPos) whereHideOnPos = " AND HideOnPos = 0";
				else whereHideOnPos = "";
				
		    	// "WHERE 1=1" lets the filter text from addIsActiveFilter be appended as is,
		    	// whether or not it adds a condition.
		    	final String SQL = withProductsCount
		    			? String.format("SELECT ProductGroup.*, (SELECT COUNT(*) FROM Product WHERE Product.GroupId = ProductGroup.GroupId AND Product.IsActive = 1%s) AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", whereHideOnPos, where.toString())
		    			: String.format("SELECT ProductGroup.*, -1 AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", where.toString());
				productGroupsIterator = TSQLiteTools.readIterator(db, SQL, params, TProductGroup.getFields());				
	
		    	final HashMap<String, FieldType> fields = new HashMap<String, FieldType>();
		    	fields.put("GroupId", FieldType.INTEGER);
		    	fields.put("ChildGroupId", FieldType.INTEGER);
				// The whole tree is read unfiltered, whatever the active flags are.
				final String SQL2 = String.format("SELECT * FROM ProductGroupTree");
				
				productGroupTreeIterator = TSQLiteTools.readIterator(db, SQL2, null, fields);
				
				this.bufProductGroupList = new TProductGroupList(productGroupsIterator, productGroupTreeIterator, hideOnHiddenOnBiller, hasActiveProducts, hasNotActiveProducts);
				return this.bufProductGroupList;
			} catch (Exception e) {
				throw new EDatabaseException("Błąd podczas odczytu listy grup towarowych z bazy.", e);
			} finally {
				if (productGroupsIterator != null) productGroupsIterator.close();
				if (productGroupTreeIterator != null) productGroupTreeIterator.close();
			}			
		}		
		return this.bufProductGroupList;
	}	
	
	@Override
	public TGastroTransitionList getGastroTransitions() throws EDatabaseException {
		UdrClosableIterator iterator = null;
		try {
			final ArrayList<ISqlDbStatementNamedParam> prms = new ArrayList<ISqlDbStatementNamedParam>();
			// The LEFT JOIN keeps transitions whose product row is missing; their Name is then
			// null.
			final String SQL = String.format("SELECT gt.Type, gt.VatRateId, gt.ProductId, p.Name FROM GastroTransition gt LEFT JOIN Product p ON gt.ProductId = p.ProductId");
			iterator = TSQLiteTools.readIterator(db, SQL, prms, TGastroTransition.getFields());
			// Uses the cached list of active VAT rates only.
			final TVatRateList vatList = this.getVatRateList(true, true, false);

			return new TGastroTransitionList(iterator, vatList);
		} catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy usług gastronomicznych z bazy.", e);
		} finally {
			if (iterator != null) iterator.close();
		}
	}

	@Override
	public void saveGastroTransitions(TGastroTransitionList gastroTransitions) throws EDatabaseException {
		try {
			transactionBegin();
			try {
				// Usuń dotychczasową konfigurację
				final ArrayList<ISqlDbStatementNamedParam> prms = new ArrayList<ISqlDbStatementNamedParam>();
				// Deleting and re-inserting run in one transaction, and transactionSuccessful is
				// reached only after every insert succeeds.
				TSQLiteTools.execSQL(db, "DELETE FROM GastroTransition", prms, null);
				
				// Zapisz nową konfigurację (tylko pozycje z przypisanym towarem)
				for (TGastroTransition tgt : gastroTransitions.getElements()) {
					// Entries without a product (id zero or less) are dropped, so they vanish from
					// the saved configuration.
					if (tgt.getProductId() > 0)
						TSQLiteTools.execSQL(db, tgt.toSQLInsert(), tgt.toSQLParams(), "");
				}

				transactionSuccessful();
			}
			catch (ESQLLException e) {
				throw new EDatabaseException("Błąd podczas zapisu konfiguracji usług gastronomicznych", e);
			}
		}
		finally {
			// Ends the transaction on every path, including exceptions other than ESQLLException,
			// which pass through unwrapped.
			transactionEnd();
		}
	}


	@Override
	public TVatRateList getVatRateList(boolean useCache, boolean hasActiveVatRates, boolean hasNotActiveVatRates) throws EDatabaseException {
		if (!useCache || this.bufVatRateList == null || this.bufVatRateList.hasActive != hasActiveVatRates || this.bufVatRateList.hasNotActive != hasNotActiveVatRates) {
			UdrClosableIterator vatRatesIterator = null;
			UdrClosableIterator vatRatesLtrIterator = null;
			try {			
				final ArrayList<IFilter> filters = new ArrayList<IFilter>();
				final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
	
				final StringBuilder where = new StringBuilder();
				addIsActiveFilter(filters, where, params, hasActiveVatRates, hasNotActiveVatRates);
				
				final String SQL = String.format("SELECT * FROM VatRate WHERE 1=1%s ORDER BY Value", where.toString());		
				vatRatesIterator = TSQLiteTools.readIterator(db, SQL, params, TVatRate.getFields());
	
				final ArrayList<UdrStruct> reasonsList = new ArrayList<UdrStruct>();
				while (vatRatesIterator.next()) {
					final UdrStruct struct = vatRatesIterator.getCurrentValue();
					reasonsList.add(struct);
				}
				final UdrTable vatRates = UdrFactory.collection2UdrTable(reasonsList);
				// Closed as soon as its rows are copied, before the second query opens.
				vatRatesIterator.close();		
	
				final String SQL_LTR = String.format("SELECT * FROM VatRateLtr ORDER BY Letter", where.toString());
				vatRatesLtrIterator = TSQLiteTools.readIterator(db, SQL_LTR, params, TVatRate.getFields());
	
				final ArrayList<UdrStruct> vatRatesLtrList = new ArrayList<UdrStruct>();
				while (vatRatesLtrIterator.next()) {
					final UdrStruct struct = vatRatesLtrIterator.getCurrentValue();
					vatRatesLtrList.add(struct);
				}
				final UdrTable vatRatesLtr = UdrFactory.collection2UdrTable(vatRatesLtrList);
				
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

	@Override
	public TUnitNameList getUnitNameList(boolean useCache, boolean hasActiveUnits, boolean hasNotActiveUnits) throws EDatabaseException {
		// As for the other cached lists, only a change in either active flag forces a reload when
		// useCache is set.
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

	@Override
	public TBarcodeFormatList getBarcodeFormatList(boolean reload, boolean hasActiveBarcodes, boolean hasNotActiveBarcodes) throws EDatabaseException {
		// No cache is kept here; every call queries BarcodeFormat.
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

	@Override
	public TOperatorProfileList getOperatorProfileList() throws EDatabaseException {
		UdrClosableIterator iterator = null;
		try {			
			final String from = "SELECT ProfileId, Type, Name, ExternalId FROM OperatorProfile";
			final UdrClosableIterator profilesIterator = TSQLiteTools.readIterator(db, from, null, TOperatorProfile.getFields());
			final HashMap<Integer, UdrTable> profilesConfig = this.getProfilesConfig();
			final ArrayList<UdrStruct> structs = new ArrayList<UdrStruct>();
			while (profilesIterator.next()) {
				final UdrStruct struct = profilesIterator.getCurrentValue();
				// Profiles without ProfileConfig rows get no "authorities" field at all.
				final UdrTable permissions = profilesConfig.get(struct.getFieldIntegerValue("ProfileId"));
				final TBasicUdrStruct extStruct = new TBasicUdrStruct();
				extStruct.addIntegerValue("ProfileId", struct.getFieldIntegerValue("ProfileId"));
				extStruct.addIntegerValue("Type", struct.getFieldIntegerValue("Type"));
				extStruct.addStringValue("Name", struct.getFieldStringValue("Name"));
				extStruct.addStringValue("ExternalId", struct.getFieldStringValue("ExternalId"));
				if (permissions != null) extStruct.addTableValue("authorities", permissions);
				structs.add(extStruct);
			}
			// The profiles are copied into memory first, so the iterator passed on does not depend
			// on an open query.
			iterator = UdrFactory.udrStructArrayList2ClosableIterator(structs);
			return new TOperatorProfileList(iterator);
		} catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu listy profili operatorów z bazy.", e);
		} finally {
			if (iterator != null) iterator.close();
		}
	}
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, UdrTable> getProfilesConfig() throws Exception {
		HashMap<String,FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
		fields.put("ProfileId", FieldType.INTEGER);
		fields.put("name", FieldType.STRING);
		fields.put("type", FieldType.STRING);

		// ParamName and ParamValue are renamed to name and type to match the field map above.
		final UdrClosableIterator iterator = TSQLiteTools.readIterator(db,"SELECT ProfileId, ParamName as name, ParamValue as type FROM ProfileConfig", null, fields);			
		final HashMap<Integer, ArrayList<UdrStruct>> profileAuthorities = new HashMap<Integer, ArrayList<UdrStruct>>();
		while (iterator.next()) {
			UdrStruct struct = iterator.getCurrentValue();
			final Integer profileId = struct.getFieldIntegerValue("ProfileId");
			ArrayList<UdrStruct> authorities = profileAuthorities.get(profileId);
			if (authorities == null) {
				authorities = new ArrayList<UdrStruct>();
				profileAuthorities.put(profileId, authorities);
			}
			authorities.add(struct);
		}
		final HashMap<Integer, UdrTable> result = new HashMap<Integer, UdrTable>();

		Set<Integer> keys = profileAuthorities.keySet();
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
		try {
			// Inserts when insertOnly is set or the group has no id yet (zero or negative); only a
			// positive id without insertOnly leads to an UPDATE.
			if (insertOnly || productGroup.getGroupId() <= 0) {
				// An explicit id is kept only when insertOnly is set and the id is positive;
				// otherwise the id returned by execSQL is written back. For example, insertOnly
				// with id 15 inserts row 15, while id 0 takes the generated id.
				final boolean setGroupId = insertOnly && productGroup.getGroupId() > 0;
				final int newId = TSQLiteTools.execSQL(db, productGroup.toSQLInsert(setGroupId), productGroup.toSQLInsertParams(), "");		
				if (!setGroupId) {
					productGroup.setGroupId(newId);
				} else {
					productGroup.setGroupId(productGroup.getGroupId());
				}
			} else {
				TSQLiteTools.execSQL(db, productGroup.toSQLUpdate(), productGroup.toSQLInsertParams(), null);
			}
			// Any save clears the cached group list so the next read reloads it.
			this.bufProductGroupList = null;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}
	
	@Override
	public void saveProductGroupTree(SparseIntArray treeSection) throws EDatabaseException {
		// The tree is rebuilt from scratch: every existing row is removed before the new pairs are
		// written.
		clearTable(ETable.ProductGroupTree);
		// Do rekordu podrzędnego przypisana jest grupa nadrzędna. Przy zapisie zmian w drzewie, pod wartość rodzica podstawiamy tylko nową wartość
		final ArrayList<ISqlDbStatementNamedParam> prms = new ArrayList<ISqlDbStatementNamedParam>();
		try {
			for (int i = 0; i < treeSection.size(); i++) {
				prms.clear();
				// The key is the child and the value its parent, so each child gets at most one
				// parent. For example, the pair 5→2 stores GroupId 2, ChildGroupId 5.
				prms.add(TSqlDbNamedFactory.createParam("ChildGroupId", treeSection.keyAt(i)));
				prms.add(TSqlDbNamedFactory.createParam("GroupId", treeSection.valueAt(i)));
				TSQLiteTools.execSQL(db, "INSERT INTO ProductGroupTree (GroupId, ChildGroupId) VALUES (:GroupId, :ChildGroupId)", prms, null);
			}			
			// The tree is part of the cached group list, so the cache is dropped after writing.
			this.bufProductGroupList = null;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}
}
