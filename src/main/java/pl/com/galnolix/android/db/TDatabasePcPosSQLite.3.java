package pl.com.galnolix.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.product.EProductType;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.TSQLLClosableIterator;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Baza danych PcPOSa.
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

	private final SQLiteDatabase db;


	private TSQLLClosableIterator getReceiptProductItemListIterator2(EItemsFields sortField, boolean sortDescending, IFilter ... filters) throws EDatabaseException {
		String finalOrderString = "";
		try { 
			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>(); //filtry
			StringBuilder sbWhere = new StringBuilder();

			for (IFilter filter : filters) {
				switch (filter.getFilterType()) {
				case PRODUCT_GROUP_ID: 
					sbWhere.append(" AND p.GroupId=:GroupId");
					// Parameter names are fixed, so each filter type is expected at most once.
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
				case COMMON_DATE_OPERATION_PERIOD:
					IDatePeriod period = (IDatePeriod) filter.getFilterValue();
					switch (period.getPeriodType()) {
					case START_DAY: 
					case DAYS_BACK:
					case TODAY:
						// These period types bound only the start, from the beginning of the start
						// date's day. BEGIN_AND_END uses the raw start and stop values with both
						// ends inclusive. Any other period type adds no condition.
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
					// The value is put into the SQL text as is, so it must already be a
					// comma-separated list of literals.
					sbWhere.append(" AND r.Type IN(" + (String) filter.getFilterValue() + ")");
					break;	
				case PRODUCT_TYPE_IN:
					StringBuilder sbPTNI = new StringBuilder(); 
					for (EProductType productType : (EnumSet<EProductType>) filter.getFilterValue()) {
						sbPTNI.append(productType.getValue()); sbPTNI.append(',');
					}
					// Strips the trailing comma. For example, types with values 1 and 3 give
					// IN(1,3).
					if (sbPTNI.toString().endsWith(",")) sbPTNI.deleteCharAt(sbPTNI.length()-1);
					sbWhere.append(" AND ri.ProductType IN(" + sbPTNI.toString() + ")");  
					break; 	
				case PRODUCT_TYPE_NOT_IN:
					StringBuilder sbPTIN = new StringBuilder(); 
					for (EProductType productType : (EnumSet<EProductType>) filter.getFilterValue()) {
						sbPTIN.append(productType.getValue()); sbPTIN.append(',');
					}
					// Strips the trailing comma, the same way as the IN list above.
					if (sbPTIN.toString().endsWith(",")) sbPTIN.deleteCharAt(sbPTIN.length()-1);
					sbWhere.append(" AND ri.ProductType NOT IN(" + sbPTIN.toString() + ")");  
					break; 		
				case PRODUCT_IS_EXISABLE:
					// The value is put into the SQL text as is, so it must already be a
					// comma-separated list of literals.
					sbWhere.append(" AND p.isExisable IN(" + (String) filter.getFilterValue() + ")");
					break;
				default:
					break;
				}
			}

            // With no sortField the rows keep SQLite's GROUP BY output order.
            if (sortField != null) {
                String orderByString = prepareReceiptProductItemFieldNames(new EItemsFields[]{sortField});
                String strSort = sortDescending ? "DESC" : "ASC";
                finalOrderString = String.format("ORDER BY %s %s", orderByString, strSort);
            }


			// Column types tell readIterator how to convert each column. A column missing here is
			// not typed.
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

			// Cancelled items (IsStorno) and inactive receipts are left out. Totals and quantities
			// are summed per product name.
			String sqlQuery = String.format("select ri.PosId, ri.ReceiptId, ri.ProductId as _id, r.OperationDate, GETDATE() AS ReportDate, p.Name, p.GroupId, p.ProductType, p.isExisable, p.StockAmount, sum(ri.TotalBrutto) as TotalBrutto, sum(ri.Quantity) as Quantity, r.OperatorId, r.CustomerId, " +
					"sum((SELECT CASE WHEN EXISTS(SELECT 1 FROM ReceiptItem ri2 WHERE ri2.ReceiptId = ri.ReceiptId AND ri2.ProductId = p.ProductId LIMIT 1) THEN 1 ELSE 0 END)) as RcptCount, " +
					"(SELECT b.Code FROM Barcode b WHERE b.ProductId = p.ProductId AND b.IsDefault = 1) as Barcode_DefaultBarcode, " +
					"(SELECT b.CodeTango FROM Barcode b WHERE b.ProductId = p.ProductId AND b.IsDefault = 1) as Barcode_TangoBarcode " +
					"from Receipt r left join ReceiptItem ri on (r.PosId = ri.PosId AND r.ReceiptId = ri.ReceiptId) left join Product p on (p.ProductId = ri.ProductId) where ri.IsStorno = 0 AND r.IsActive = 1 %s GROUP BY Name %s", 
					sbWhere.toString(), finalOrderString);

			return (TSQLLClosableIterator)TSQLiteTools.readIterator(this.db, sqlQuery, params, fieldsMap);
		} catch (Exception e) {
			// Any failure, including a bad filter value cast, is rethrown as EDatabaseException.
			throw new EDatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public Cursor getReceiptPackageItemListAsCursor(IFilter... filters) throws EDatabaseException {
		// The returned cursor stays open, so the caller must close it.
		return getReceiptPackageItemListIterator(filters).getCursor();
	}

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


			// Sale and return sums are split by IsReturn. Return sums are multiplied by -1 to flip
			// their sign, and only item rows with ProductType 1 are counted.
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

	@Override
	public Cursor getProductCombinedListAsCursor(int groupId, EItemsFields sortField, boolean sortDescending) throws EDatabaseException {
		// The returned cursor stays open, so the caller must close it.
		return getProductCombinedListIterator(groupId, sortField, sortDescending).getCursor();
	}

	private TSQLLClosableIterator getProductCombinedListIterator(int groupId, EItemsFields sortField, boolean sortDescending) throws EDatabaseException {
		UdrClosableIterator iterator = null;
		try {
			//Symulujemy wspólny kursor

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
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

			// Name uses the LOCALIZED collation, so names sort by the device locale. The default
			// barcode sorts on its alias, which the product branch casts to int so it orders
			// numerically.
			String orderByString = (sortField == EItemsFields.ifName) ? "Name COLLATE LOCALIZED" : (sortField == EItemsFields.ifOrderByDefaultBarcode) ? "Barcode_DefaultBarcode" : prepareProductItemFieldNames(new EItemsFields[]{sortField}, false, true, sortDescending);
			String strSort = sortDescending ? "DESC" : "ASC";

			// When groupId <= 0, only top-level active groups are listed (those that are no tree
			// child), in name order, and sortField and sortDescending are ignored. Otherwise child
			// groups (TableType 0) and the group's products (TableType 1) are merged. Sorting by
			// TableType first keeps groups ahead of products. Adding 10000000 to product ids keeps
			// their _id apart from group ids as long as group ids stay below that offset.
			String sqlQuery = (groupId <= 0) ? "SELECT GroupId as _id, 0 as TableType, GroupId as RecordId, Name as Name, (SELECT COUNT(*) FROM Product WHERE Product.GroupId = ProductGroup.GroupId AND Product.IsActive = 1) AS ItemCount, 0 as Price, '' as Barcode_DefaultBarcode, '' AS Description1, 0 as Favorite, '' as ImageLink, 0 as ProductType FROM ProductGroup WHERE GroupId NOT IN (SELECT ChildGroupId from ProductGroupTree) AND IsActive = 1 ORDER BY Name COLLATE LOCALIZED" : String.format("SELECT GroupId as _id, 0 as TableType, GroupId as RecordId, Name as Name, (SELECT COUNT(*) FROM Product WHERE Product.GroupId = ProductGroup.GroupId AND Product.IsActive = 1) AS ItemCount, 0 as Price, '' as Barcode_DefaultBarcode, '' AS Description1, 0 as Favorite, '' as ImageLink, 0 as ProductType FROM ProductGroup WHERE GroupId IN (SELECT ChildGroupId from ProductGroupTree WHERE GroupId = :GroupId) AND IsActive = 1 UNION SELECT 10000000 + ProductId as _id, 1 as TableType, ProductId as RecordId, Name as Name, 0 as ItemCount, Price1 as Price, CAST((SELECT Code from Barcode where Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1) AS int) AS Barcode_DefaultBarcode, (SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 0 AND ProductDescription.Ordinal = 0) AS Description1, Favorite as Favorite, ImageLink as ImageLink, ProductType as ProductType FROM Product WHERE GroupId = :GroupId AND IsActive = 1 ORDER BY TableType, %s %s", orderByString, strSort);	   

			iterator = TSQLiteTools.readIterator(this.db, sqlQuery, params, fieldsMap);
			// getCursor needs this concrete type. Any other result is closed in the catch block
			// and reported as an error.
			if (iterator instanceof TSQLLClosableIterator) 
				return (TSQLLClosableIterator)iterator;			

			throw new Exception("Błąd programisty: błędny iterator");
			
		} catch (Exception e) {
			// On failure the iterator is closed here. On success the caller owns it and the cursor
			// it returns.
			if (iterator != null) {
				iterator.close();
			}
			throw new EDatabaseException("Błąd podczas odczytu listy towarów z bazy.", e);
		}
	}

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

			// Only the first matching row is read. When there is no match the method returns null.
			if (iterator.next()) {
				UdrStruct tmpUdr = iterator.getCurrentValue();
				return  tmpUdr.getFieldStringValue("Description");
			}
		} 
		catch (Exception e) {
			// Errors are printed and not thrown, so callers see null for both "no description" and
			// failure.
			e.printStackTrace();
		} 
		finally {
			if (iterator != null) {
				iterator.close();
			}
		}
		return null;
	}

	@Override
	public HashMap<EItemsFields, String> getProductItemInternalFields(int productId) throws EDatabaseException {    	
		UdrClosableIterator iterator = null;
		try {
            // opisy 1-5, atrybuty gastronomiczne, receptura
            int[] descTypes = new int[] {0, 2, 3, 4, 5, 7, 14};
            // Every type listed here needs a case in getDescType, or its text is stored under a
            // null key.
            StringBuilder sbDescType = new StringBuilder("");

            for (int dtype : descTypes) {
                sbDescType.append(dtype);
                sbDescType.append(",");
            }
            // Drops the trailing comma. The array is never empty, so the list becomes
            // "0,2,3,4,5,7,14".
            sbDescType.delete(sbDescType.length()-1, sbDescType.length());

			ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
			params.add(TSqlDbNamedFactory.createParam("ProductId", productId));

			HashMap<String, FieldType> fieldsMap = new HashMap<String, FieldType>();
			fieldsMap.put("DescType", FieldType.INTEGER);
			fieldsMap.put("Description", FieldType.STRING);
			fieldsMap.put("Ordinal", FieldType.INTEGER);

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

				// Rows arrive sorted by DescType, then Ordinal, and a new description is detected
				// only by Ordinal not rising. When it does not rise, the text built so far is
				// stored under the previous row's DescType, which is why iDescType is updated only
				// after this check. Example rows (0,0,"a"), (0,1,"b"), (2,0,"c") give
				// ifDescription1="ab" and ifDescription2="c".
				iOrdinal = tmpUdr.getFieldIntegerValue("Ordinal");

				// kolejny opis zaczyna się od nowa numeracją Ordinal
				if (iOrdinal <= iOldOrdinal) {
					f2fMap.put(getDescType(iDescType), sbDescription.toString());	
					sbDescription = new StringBuilder();
				}
				sbDescription.append(tmpUdr.getFieldStringValue("Description"));
				iDescType = tmpUdr.getFieldIntegerValue("DescType");

				iOldOrdinal = iOrdinal;
			}
			// iDescType stays -1 only when no rows came back. In that case an empty map is
			// returned, while a failure returns null.
			if (iDescType != -1)
				f2fMap.put(getDescType(iDescType), sbDescription.toString());

			return f2fMap;			
		} catch (Exception e) {
			// Errors are printed and not thrown, and the method then returns null.
			e.printStackTrace();
		} finally {
			if (iterator != null) {
				iterator.close();
			}
		}
		return null;
	}
    
    /**
     * Returns null for any type not listed. Only the types queried by getProductItemInternalFields
     * reach this method.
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


}
