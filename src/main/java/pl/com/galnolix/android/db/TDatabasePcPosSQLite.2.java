package pl.com.galnolix.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.filters.TProductItemFilter;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.android.db.product.TOperatorProfile;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.db.product.TProductItemList;
import pl.com.galnolix.android.db.product.TUnitName;
import pl.com.galnolix.android.db.product.TUnitNameList;
import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.android.db.product.TVatRateList;
import pl.com.galnolix.android.privileges.TControlledOperation;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.TSQLLClosableIterator;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;

public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

	/**
	 * Cached lists; every save of a VAT rate, VAT letter table or unit name resets the matching
	 * one to null.
	 */
	private final SQLiteDatabase db;
	private TVatRateList bufVatRateList = null;
	private TUnitNameList bufUnitNameList = null;

	private TSQLLClosableIterator getProductItemListIterator(EItemsFields[] mainFields, EItemsFields sortFields, boolean descOrder, boolean isPosList, IFilter ... filters) throws EDatabaseException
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
			// A caller that passes its own PRODUCT_ISACTIVE_IN filter replaces this default
			// completely.
			if(!hasActivityFilter){ //domyślny filtr na aktywność towarów
				IFilter activityFilter = TProductItemFilter.createProductIsActive(true, false);
				whereFilter.append(activityFilter.getSQLAndClause());
				params.add(activityFilter.getSQLAndParams()[0]);
			}
			//order
			String mainFieldsSQL = prepareProductItemFieldNames(mainFields, true, false, false);
			// descOrder goes to the field-name builder and also becomes the ASC/DESC keyword
			// below.
			String sortFieldsSQL = prepareProductItemFieldNames(new EItemsFields[]{sortFields}, false, true, descOrder);
			
			String SQL = null;
			if(isPosList){
				// "1=1" gives the appended filter clauses a base, so each clause must bring its
				// own leading connector and no separator is added between them.
				SQL = String.format("SELECT Product.ProductId AS _id, %s FROM Product WHERE 1=1%s ORDER BY %s %s",
						mainFieldsSQL, whereFilter.toString(), sortFieldsSQL, descOrder ? "DESC" : "ASC");
			} else {
				// The join with VatRate drops products whose VatRateId has no VatRate row. The two
				// subqueries count description rows and gastro set elements for each product.
				SQL = String.format("SELECT Product.ProductId AS _id, %s, "
						+ "(SELECT COUNT(*) FROM ProductDescription where ProductDescription.ProductId = Product.ProductId) AS DescCount, "
						+ "(SELECT COUNT(*) FROM GastroElement where GastroElement.GastroSetProductId = Product.ProductId) AS GastroSetCount "
						+ "FROM Product, VatRate WHERE Product.VatRateId=VatRate.VatRateId%s ORDER BY %s %s",
						mainFieldsSQL, whereFilter.toString(), sortFieldsSQL, descOrder ? "DESC" : "ASC");
			}

			it = TSQLiteTools.readIterator(db, SQL, params, TProductItem.getFields());
			// Callers need getCursor(), which only TSQLLClosableIterator offers, so any other
			// iterator type is closed and rejected.
			if(it instanceof TSQLLClosableIterator){
				return (TSQLLClosableIterator)it;
			}
			throw new Exception("B\u0142\u0105d programisty: b\u0142\u0119dny iterator");
		} catch (Exception ex){
			// Closed only on failure; on success the caller owns the iterator and its cursor.
			if(it != null){ it.close(); }
			throw new EDatabaseException("B\u0142\u0105d podczas odczytu listy towar\u00f3w z bazy.", ex);
		}
	}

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

			// The count covers only active products in inactive groups, so the returned number is
			// how many products the UPDATE switches off; the UPDATE runs only when that number is
			// not zero.
			if (it.next()){
				UdrStruct item = it.getCurrentValue();
				result = item.getFieldIntegerValue("Count1");
			}
			
			if (result != 0){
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

	@Override
	public void saveVatRate(TVatRate _vatRate, boolean keepId) throws EDatabaseException
	{
		try {
			// Inserts when keepId is set or the id is not positive, and updates otherwise. For
			// example, keepId=true with id 5 inserts with id 5; keepId=false with id 0 inserts and
			// takes the generated id; keepId=false with id 7 updates row 7.
			if(keepId || _vatRate.getId().intValue() <= 0){
				// An explicit id is written only when it is positive; keepId with id 0 still gets
				// a generated id.
				boolean keepCurrentId = keepId && _vatRate.getId().intValue() > 0;
				int newId = TSQLiteTools.execSQL(
						db, _vatRate.toSQLInsert(keepCurrentId),
						_vatRate.toSQLInsertParams(),
						"");
				_vatRate.setId(keepCurrentId ? _vatRate.getId().intValue() : newId);
			} else {
				TSQLiteTools.execSQL(
						db, _vatRate.toSQLUpdate(),
						_vatRate.toSQLInsertParams(),
						null);
			}
			// Clears the cached list after a successful save so the next read reloads it.
			bufVatRateList = null;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}

	@Override
	public void saveVatRateLettersTab(UdrTable table) throws EDatabaseException
	{
		// The cache is cleared before the try, so it is dropped even when the rewrite fails.
		bufVatRateList = null;

		try{
			// Replaces the whole letter table; an empty input table leaves VatRateLtr empty.
			TSQLiteTools.execSQL(db, "DELETE FROM VatRateLtr", new ArrayList<ISqlDbStatementNamedParam>(), null);
			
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
			// Clears the cached unit list after a successful save.
			bufUnitNameList = null;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}		
	}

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
				// Keeps the current id only when keepId is set and the id is positive; otherwise
				// the generated id is stored.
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

	@Override
	public void saveOperatorProfile(TOperatorProfile _operatorProfile, boolean keepId) throws EDatabaseException
	{
		try {
			// keepId only chooses insert over update here; unlike the other save methods, the
			// profile always receives the generated id, even when it already had a positive one.
			if(keepId || _operatorProfile.getId().intValue() <= 0){
				int newId = TSQLiteTools.execSQL(
						db, _operatorProfile.toSQLInsert(),
						_operatorProfile.toSQLInsertParams(),
						"");
				_operatorProfile.setId(newId);
				
				// Runs after setId so the ProfileConfig rows are written under the id the profile
				// now has.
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
	
	private void saveOperatorProfileConfig(TOperatorProfile _operatorProfile) throws EDatabaseException{
		try {
			//usuwanie dotychczasowego wpisu
			ArrayList<ISqlDbStatementNamedParam> params = 
				TSqlDbNamedFactory.createOneIntParamList("ProfileId", _operatorProfile.getId());
			// Old rows must go first, otherwise each save would add a second set of authority rows
			// for the same profile.
			TSQLiteTools.execSQL(db, "DELETE FROM ProfileConfig WHERE ProfileId = :ProfileId", params, null);
			
			//wstawianie autoryzacji
			String sqlInsert = _operatorProfile.toSQLInsertProfileConfig();
			// Writes one row per TControlledOperation constant, so a new constant gets a row at
			// the next save. Each row uses group "authorities" and Ordinal 0, with the authority
			// type's enum name as the value.
			for (TControlledOperation op : TControlledOperation.values()){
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
			if(!hasActivityFilter){ //domyślny filtr na aktywność towarów
				IFilter activityFilter = TProductItemFilter.createProductIsActive(true, false);
				whereFilter.append(activityFilter.getSQLAndClause());
				for(ISqlDbStatementNamedParam param : activityFilter.getSQLAndParams()){
					params.add(param);
				}
			}
			//order - nazwy pól
			String sortFieldsSQL = prepareProductItemFieldNames(new EItemsFields[]{sortFields}, false, true, false);
			String SQL = String.format("SELECT ProductId FROM Product WHERE 1=1%s ORDER BY %s",
					whereFilter.toString(), sortFieldsSQL);

			HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
			fields.put("ProductId", UdrStruct.FieldType.INTEGER);
			
			it = TSQLiteTools.readIterator(db, SQL, params, fields);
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

			String SQL = String.format("SELECT COUNT(*) AS RecCount FROM Product WHERE 1=1%s",
					whereFilter.toString());
		
			HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
			fields.put("RecCount", UdrStruct.FieldType.INTEGER);
			
			it = TSQLiteTools.readIterator(db, SQL, params, fields);
			
			// Stays 0 if the query returns no row.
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

	@Override
	public TProductItemList getProductItemList(EItemsFields[] mainFields, EItemsFields sortFields, boolean descOrder, IFilter ... filters) throws EDatabaseException
	{
		UdrClosableIterator it = null;
		try{
			// The iterator is closed in finally right after the list is built, so the list cannot
			// read more rows from it later.
			it = getProductItemListIterator(mainFields, sortFields, descOrder, false, filters);
			return new TProductItemList(it, this);
		} catch (UdrException ex){
			throw new EDatabaseException("B\u0142\u0105d podczas odczytu listy towar\u00f3w z bazy.", ex);
		} finally{
			if(it != null){ it.close(); }
		}
	}

	@Override
	public Cursor getProductItemListAsCursor(EItemsFields[] mainFields, EItemsFields sortFields, boolean descOrder, boolean isPosList, IFilter ... filters) throws EDatabaseException
	{
		// The returned Cursor is never closed here; the caller must close it.
		return getProductItemListIterator(mainFields, sortFields, descOrder, isPosList, filters).getCursor();
	}
	
	@Override
	public Cursor getReceiptProductItemListAsCursor(IFilter ... filters) throws EDatabaseException
	{
		return getReceiptProductItemListIterator2(null, true, filters).getCursor();
	}

	@Override
	public Cursor getReceiptProductItemListAsCursor(EItemsFields sortFields, boolean desc, IFilter ... filters) throws EDatabaseException
	{
		return getReceiptProductItemListIterator2(sortFields, desc, filters).getCursor();
	}

}
