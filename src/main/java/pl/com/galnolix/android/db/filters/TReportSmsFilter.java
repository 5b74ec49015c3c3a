/*
 * Builds one PrinterStatus IN condition. The factory joins the given status codes into a
 * comma-separated string, and getSQLAndClause writes that string directly into the fragment
 * instead of binding it.
 */
package pl.com.galnolix.android.db.filters;

import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;

public class TReportSmsFilter implements IFilter {
	
	private final EFilterType filterType;
	private final Object value;
	
	private TReportSmsFilter(EFilterType filterType, Object value) {
		this.filterType = filterType;
		this.value = value;
	}
	
	@Override
	public EFilterType getFilterType() {
		return filterType;
	}
	
	@Override
	public Object getFilterValue() {
		return value;
	}
	
	/**
	 * For example, (2, 5) gives "2,5"; calling it with no arguments gives an empty string and the
	 * clause "PrinterStatus IN()".
	 */
	public static IFilter createPrinterStatusIn(int ... inStatuses){
		StringBuilder statusInStr = new StringBuilder();
		for (int status : inStatuses){
			statusInStr.append(String.valueOf(status) + ",");
		}
		if (statusInStr.toString().endsWith(",")) {
			statusInStr.deleteCharAt(statusInStr.length() - 1);
		}
		return new TReportSmsFilter(EFilterType.RECEIPT_PRINTERSTATUS_IN, statusInStr.toString());
	}
	
	@Override
	public ISqlDbStatementNamedParam[] getSQLAndParams() {
		switch (filterType) {
			case RECEIPT_PRINTERSTATUS_IN :
				// The statuses are already in the clause, so this parameter only carries an empty
				// string.
				return new ISqlDbStatementNamedParam[] { TSqlDbNamedFactory.createParam("PrinterStatusIn", "") };
			default :
				return null;
		}
	}

	@Override
	public String getSQLAndClause() {
		switch (filterType) {
		case RECEIPT_PRINTERSTATUS_IN:	
			return " AND PrinterStatus IN(" + (String) value + ")";
		default:
			return "";
		}
	}
}
