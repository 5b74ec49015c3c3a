/*
 * Immutable customer filter built by static factories for a name pattern, a NIP pattern or a set
 * of customer types; getSQLAndClause and getSQLAndParams switch on the kind to emit an AND
 * fragment and its bindings.
 */
package pl.com.galnolix.android.db.filters;

import java.util.EnumSet;

import pl.com.galnolix.android.db.product.ECustomerType;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;

public class TCustomerFilter implements IFilter {
	
	private final EFilterType filterType;
	private final Object value;
	
	public static TCustomerFilter createNameLike(String name) {
		return new TCustomerFilter(EFilterType.CUSTOMER_NAME_LIKE, name);
	}
	
	public static TCustomerFilter createNipStartsWith(String nip) {
		return new TCustomerFilter(EFilterType.CUSTOMER_NIP_LIKE, nip);
	}
	
	public static TCustomerFilter createTypeMatches(EnumSet<ECustomerType> includedTypes) {
		return new TCustomerFilter(EFilterType.CUSTOMER_TYPE_MATCHES, includedTypes);
	}
	
	private TCustomerFilter(EFilterType filterType, Object value) {
		
		super();
		
		this.filterType = filterType;
		this.value = value;
		
	}

	@Override public EFilterType getFilterType() {
		return filterType;
	}

	@Override public Object getFilterValue() {		
		return value;
	}

	@Override public String getSQLAndClause() {
		
		switch (filterType) {		
		case CUSTOMER_NAME_LIKE:
			return " AND Name LIKE :NameLike";		
		case CUSTOMER_NIP_LIKE:
			// Dashes are stripped from the stored NIP before matching, and the pattern is bound
			// unchanged from the factory, so any % wildcard must already be in the value.
			return " AND replace(Nip, '-', '') LIKE :NipLike";
		case CUSTOMER_TYPE_MATCHES:
			return createTypeMatchSubQuery();
		default:
		}
		
		return "";
	}

	@SuppressWarnings("unchecked")
	private String createTypeMatchSubQuery() {
		
		EnumSet<ECustomerType> includedTypes = (EnumSet<ECustomerType>) value;
		if(includedTypes.size() == 0) return "";
		
		StringBuilder builder = new StringBuilder();
		
		for(ECustomerType customerType : includedTypes) {
			builder.append(String.format(" %s=1 OR", customerType.getNameDbColumn()));
		}
		
		if(builder.toString().endsWith(" OR")) {
			builder.delete(builder.length() - 3, builder.length());
		}
		if(builder.toString().startsWith(" ")) builder.deleteCharAt(0);
		
		return String.format(" AND (%s)", builder.toString());
	}

	@Override public ISqlDbStatementNamedParam[] getSQLAndParams() {
		
		switch (filterType) {		
		case CUSTOMER_NAME_LIKE:
			return new ISqlDbStatementNamedParam[] {
					TSqlDbNamedFactory.createParam("NameLike", (String)value)
			};
		case CUSTOMER_NIP_LIKE:
			return new ISqlDbStatementNamedParam[] {
					TSqlDbNamedFactory.createParam("NipLike", (String)value)
			};
		case CUSTOMER_TYPE_MATCHES:
			// The type condition has no placeholders, so an empty array is returned rather than
			// null.
			return new ISqlDbStatementNamedParam[] {};
		default:
			break;
		}
		
		return null;
	}

}
