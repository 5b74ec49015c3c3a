/*
 * Immutable operator-shift filter created by static factories for a date period, for a date period
 * or active shift, or for an operator id. getSQLAndClause picks an AND fragment over ShiftStart,
 * ShiftStatus and OperatorShift.OperatorId according to the kind and period type, and
 * getSQLAndParams supplies :FromDate, :ToDate or :OperatorId.
 */
package pl.com.galnolix.android.db.filters;

import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TOperatorShiftFilter implements IFilter {
	
	private final EFilterType filterType;
	private final Object value;

	@Override
	public EFilterType getFilterType() {
		return filterType;
	}

	@Override
	public Object getFilterValue() {
		return value;
	}

	@Override
	public String getSQLAndClause() {
		
		IDatePeriod datePeriod;
		
		switch (filterType) {
		
		// Matches shifts started in the period plus any shift whose ShiftStatus is 0 or 2,
		// whatever its start.
		case COMMON_DATEPERIOD_ISACTIVE: {
			datePeriod = (IDatePeriod)this.value;			
			switch (datePeriod.getPeriodType()) {
			
			case START_DAY:
			case TODAY:
			case DAYS_BACK:	{
				return " AND (ShiftStart>=:FromDate OR ShiftStatus IN(0,2))";
			}
			case BEGIN_AND_END: {
				return " AND ((ShiftStart>=:FromDate AND ShiftStart<=:ToDate) OR ShiftStatus IN(0,2))";
			}
			// Unlike the date cases in TCommonFilter, unhandled period types break here, so they
			// add no condition.
			default:
				break;			
			}			
			break;
		}
		
		case COMMON_DATEPERIOD: {
			datePeriod = (IDatePeriod)this.value;			
			switch (datePeriod.getPeriodType()) {
			
			case START_DAY:
			case TODAY:
			case DAYS_BACK:	{
				return " AND ShiftStart>=:FromDate";
			}
			case BEGIN_AND_END: {
				return " AND ShiftStart>=:FromDate AND ShiftStart<=:ToDate";
			}
			default:
				break;			
			}			
			break;
		}
		
		case COMMON_OPERATOR_ID:
			// The column is qualified by OperatorShift, so the query must name that table or
			// alias.
			return " AND OperatorShift.OperatorId=:OperatorId";	
		
		default:
			break;
		}
		
		return "";
	}

	@Override
	public ISqlDbStatementNamedParam[] getSQLAndParams() {
		
		IDatePeriod datePeriod;
		
		switch (filterType) {
		
		// Both kinds always bind both dates, widened to the start of the first day and the end of
		// the last; the open-ended clauses simply leave :ToDate unused.
		case COMMON_DATEPERIOD:
		case COMMON_DATEPERIOD_ISACTIVE: {
			datePeriod = (IDatePeriod)this.value;
			return new ISqlDbStatementNamedParam[] {
					TSqlDbNamedFactory.createParam("FromDate", TDateTimeFactory.createBeginOfDay(datePeriod.startDate())),
					TSqlDbNamedFactory.createParam("ToDate",TDateTimeFactory.createEndOfDay(datePeriod.stopDate()))};			
		}
		
		case COMMON_OPERATOR_ID:
			return new ISqlDbStatementNamedParam[] {
					TSqlDbNamedFactory.createParam("OperatorId", (Integer)value)
					};	
		
		default:
			break;
		}
		
		return null;
	}
	
	private TOperatorShiftFilter(EFilterType filterType, Object value) {
		super();
		
		this.filterType = filterType;
		this.value = value;		
	}	
	
	public static TOperatorShiftFilter createDatePeriod(IDatePeriod datePeriod) {
		return new TOperatorShiftFilter(EFilterType.COMMON_DATEPERIOD, datePeriod);
	}
	
	public static TOperatorShiftFilter createDatePeriodOrActive(IDatePeriod datePeriod) {
		return new TOperatorShiftFilter(EFilterType.COMMON_DATEPERIOD_ISACTIVE, datePeriod);
	}
	
	public static TOperatorShiftFilter createoperatorId(int operatorId) {
		return new TOperatorShiftFilter(EFilterType.COMMON_OPERATOR_ID, operatorId);
	}

}
