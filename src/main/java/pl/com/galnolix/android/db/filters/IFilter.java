/*
 * Describes one condition of a SQL query filter: each filter reports its kind from the enum, its
 * raw value, a fragment starting with " AND " to append to a WHERE clause, and the named
 * parameters that fragment binds.
 */
package pl.com.galnolix.android.db.filters;

import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;

public interface IFilter {
	
	public enum EFilterType {
		PRODUCT_GROUP_ID, 
		PRODUCT_ID, 
		PRODUCT_BARCODE, 
		PRODUCT_BARCODE_BETWEEN,
		PRODUCT_NAME_LIKE,
		PRODUCT_NAME_EQUALS,
		PRODUCT_BARCODE_LIKE,
		PRODUCT_TYPE_IN,
		PRODUCT_TYPE_NOT_IN,
		PRODUCT_ISACTIVE_IN,
		PRODUCT_IS_FAVORITE,
		PRODUCT_ISHIDDENONPANELS,
		PRODUCT_ISHIDDENONBILLER,
		PRODUCT_EXTERNAL_ID,
		PRODUCT_UNITNAMEID_IN,
		PRODUCT_ISHIDEONPOS,
		PRODUCT_IS_EXISABLE,
		
		CUSTOMER_NAME_LIKE,
		CUSTOMER_TYPE_MATCHES,
		CUSTOMER_NIP_LIKE,
		
		COMMON_ISACTIVE_IN,
		COMMON_DATEPERIOD,
		COMMON_DATEPERIOD_ISACTIVE,
		COMMON_OPERATOR_ID,
		COMMON_DATE_CREATION_PERIOD,
		COMMON_DATE_OPERATION_PERIOD,
		COMMON_DATE_LASTUPDATE_PERIOD,
		COMMON_ID_RANGE,
		COMMON_TYPE_NUMBER,
		COMMON_CUSTOMER_ID,
		COMMON_ISLOCKEDGASTRO,
		COMMON_POS_ID,
		
		DOCUMENT_TYPE,
		DOCUMENT_EXT_TYPE,
		DOCUMENT_NUMBER,
		
		RECEIPT_PRINTERSTATUS_IN,
		RECEIPT_PRINTOUT_NO_RANGE	
	}
	
	EFilterType getFilterType();
	
	Object getFilterValue();
	
	/**
	 * Because the text begins with " AND ", several filters can be concatenated after a base
	 * condition; the implementations return "" for kinds they do not handle.
	 */
	String getSQLAndClause();
	
	ISqlDbStatementNamedParam[] getSQLAndParams();
}
