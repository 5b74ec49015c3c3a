/*
 * Immutable document filter: static factories turn document types, extended types or printer
 * statuses into comma lists of their numeric values, or store a document number. getSQLAndClause
 * inlines the type and extended-type lists into IN(...) conditions; printer status and document
 * number give an empty clause and null parameters, so only getFilterValue exposes them.
 */
package pl.com.galnolix.android.db.filters;

import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;

public class TDocumentFilter implements IFilter {
	
	private final EFilterType filterType;
	private final Object value;
	
	@Override public EFilterType getFilterType() {
		return filterType;
	}

	@Override public Object getFilterValue() {
		return value;
	}
	
	private TDocumentFilter(EFilterType filterType, Object value) {
		super();	
		this.filterType = filterType;
		this.value = value;
	}

	/**
	 * Joins each type's getValue() with commas: values 1 and 3 give "1,3" and the clause " AND
	 * Type IN(1,3)". With no arguments the list is empty.
	 */
	public static IFilter createDocumentType(IDatabase.DocType ...documentType) {
		StringBuilder builder = new StringBuilder();
		for(IDatabase.DocType type : documentType) {
			builder.append(String.valueOf(type.getValue()) + ",");
		}		
		if(builder.toString().endsWith(",")) builder.deleteCharAt(builder.length() - 1);
		return new TDocumentFilter(EFilterType.DOCUMENT_TYPE, builder.toString());
	}
	
	public static IFilter createDocumentExtType(TBillerReceipt.EExtType1 ...extType) {
		StringBuilder builder = new StringBuilder();
		for(TBillerReceipt.EExtType1 extType1 : extType) {
			builder.append(String.valueOf(extType1.getValue()) + ",");
		}
		if(builder.toString().endsWith(",")) builder.deleteCharAt(builder.length() - 1);
		return new TDocumentFilter(EFilterType.DOCUMENT_EXT_TYPE, builder.toString());
	}
	
	/**
	 * Stored as given; this class builds no SQL for it.
	 */
	public static IFilter createDocumentNumber(Integer number) {
		return new TDocumentFilter(EFilterType.DOCUMENT_NUMBER, number);	
	}
	
	/**
	 * Same joining as the type factories, stored under RECEIPT_PRINTERSTATUS_IN.
	 */
	public static IFilter createPrinterStatusType(TBillerReceipt.EPrinterStatus ...status) {
		StringBuilder builder = new StringBuilder("");
		for(TBillerReceipt.EPrinterStatus extType : status) {
			builder.append(String.valueOf(extType.getValue()) + ",");
		}
		if(builder.toString().endsWith(",")) builder.deleteCharAt(builder.length() - 1);
		return new TDocumentFilter(EFilterType.RECEIPT_PRINTERSTATUS_IN, builder.toString());
	}
	
	@Override
	public String getSQLAndClause() {
		switch (filterType) {
		
		case DOCUMENT_TYPE: 
			return " AND Type IN("+ (String)value + ")";
		
		case DOCUMENT_EXT_TYPE:
			return " AND ExtType IN(" + (String)value + ")";	
		
		default:
			break;
		}
		
		return "";
	}

	@Override
	public ISqlDbStatementNamedParam[] getSQLAndParams() {
		
		switch (filterType) {
		
		// The type list is inlined into the clause, so these named bindings carry empty strings.
		case DOCUMENT_TYPE: 
			return new ISqlDbStatementNamedParam[] {
				TSqlDbNamedFactory.createParam("Type", "")
				};
		
		case DOCUMENT_EXT_TYPE:
			return new ISqlDbStatementNamedParam[] {
					TSqlDbNamedFactory.createParam("ExtType", "")
					};	
		
		default:
			break;
		}
		
		return null;
	}

	
}
