/*
 * Immutable filter for conditions shared across tables: static factories pair a filter kind with
 * its value (an active-state list, a date period, an id or a range), and the two SQL methods
 * switch on that kind. getSQLAndClause returns the AND fragment with :FromDate, :ToDate or :Type
 * placeholders, and getSQLAndParams returns the matching bindings. Kinds without a case, such as
 * operator, group, POS or customer id, id or printout-number ranges and the gastro lock, give an
 * empty clause and null parameters, so only the getters expose their value.
 */
package pl.com.galnolix.android.db.filters;

import android.util.Pair;

import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TCommonFilter implements IFilter {
	
	private final EFilterType filterType;
	private final Object value;
	
	private TCommonFilter(EFilterType filterType, Object value) {
		super();		
		this.filterType = filterType;
		this.value = value;
	}

	/**
	 * Builds the comma list that is inlined into IsActive IN(...): both true gives "0,1", only
	 * active gives "1", only inactive gives "0", and both false leaves an empty string.
	 */
	public static TCommonFilter createIsActive(boolean active, boolean inactive) {
		StringBuilder builder = new StringBuilder();
		if(inactive) builder.append("0,");
		if(active) builder.append("1,");
		// Drops the trailing comma left by the last append; the check leaves an empty builder
		// untouched.
		if(builder.toString().endsWith(",")) builder.deleteCharAt(builder.length() - 1);
		return new TCommonFilter(EFilterType.COMMON_ISACTIVE_IN, builder.toString());
	}
	
	public static TCommonFilter createDateCreationPeriod(IDatePeriod datePeriod) {
		return new TCommonFilter(EFilterType.COMMON_DATE_CREATION_PERIOD, datePeriod);
	}
	
	public static TCommonFilter createDateOperationPeriod(IDatePeriod datePeriod) {
		return new TCommonFilter(EFilterType.COMMON_DATE_OPERATION_PERIOD, datePeriod);
	}
	
	public static TCommonFilter createDateLastUpdatePeriod(IDatePeriod datePeriod) {
		return new TCommonFilter(EFilterType.COMMON_DATE_LASTUPDATE_PERIOD, datePeriod);
	}
	
	public static TCommonFilter createOperatorId(int operatorId) {
		return new TCommonFilter(EFilterType.COMMON_OPERATOR_ID, operatorId);
	}
	
	public static TCommonFilter createGroupId(int posGroupId) {
		return new TCommonFilter(EFilterType.PRODUCT_GROUP_ID, posGroupId);
	}
	
	public static TCommonFilter createIdRange(Pair<Integer,Integer> range) {
		return new TCommonFilter(EFilterType.COMMON_ID_RANGE, range);
	}
	
	public static TCommonFilter createPosId(int id) {
		return new TCommonFilter(EFilterType.COMMON_POS_ID, id);	
	}
	
	public static TCommonFilter createPrintoutNoRange(Pair<Integer,Integer> range) {
		return new TCommonFilter(EFilterType.RECEIPT_PRINTOUT_NO_RANGE, range);
	}
	
	public static TCommonFilter createTypeNumber(int typeNumber) {
		return new TCommonFilter(EFilterType.COMMON_TYPE_NUMBER, typeNumber);
	}
	
	public static TCommonFilter createCustomerId(int customerId) {
		return new TCommonFilter(EFilterType.COMMON_CUSTOMER_ID, customerId);
	}
	
	public static TCommonFilter createIsLockedGastro() {
		return new TCommonFilter(EFilterType.COMMON_ISLOCKEDGASTRO, null);
	}

	@Override public EFilterType getFilterType() {
		return filterType;
	}

	@Override public Object getFilterValue() {
		return value;
	}

	@Override public String getSQLAndClause() {
		
		IDatePeriod datePeriod;
		
		// Period types not handled in a date case fall through to the next case
		switch (filterType) {
		
		case COMMON_ISACTIVE_IN: {
			return " AND IsActive IN(" + (String) value + ")"; 
		}
		
		case COMMON_DATE_CREATION_PERIOD: {
			// The value must be an IDatePeriod, as set by the matching factory; the clause only
			// names placeholders, and the dates are bound in getSQLAndParams.
			datePeriod = (IDatePeriod)this.value;			
			switch (datePeriod.getPeriodType()) {
			
			// Open-ended periods compare only against the start date; BEGIN_AND_END adds an upper
			// bound.
			case START_DAY:
			case TODAY:
			case DAYS_BACK:	{
				return " AND Creation>=:FromDate";
			}
			case BEGIN_AND_END: {
				return " AND Creation>=:FromDate AND Creation<=:ToDate";
			}
			default:
				break;			
			}
			
		}
		
		case COMMON_DATE_OPERATION_PERIOD: {
			datePeriod = (IDatePeriod)this.value;			
			switch (datePeriod.getPeriodType()) {
			
			case START_DAY:
			case TODAY:
			case DAYS_BACK:	{
				return " AND OperationDate>=:FromDate";
			}
			case BEGIN_AND_END: {
				return " AND OperationDate>=:FromDate AND OperationDate<=:ToDate";
			}
			default:
				break;			
			}
			
		}
		
		case COMMON_DATE_LASTUPDATE_PERIOD: {
			datePeriod = (IDatePeriod)this.value;			
			switch (datePeriod.getPeriodType()) {
			
			case START_DAY:
			case TODAY:
			case DAYS_BACK:	{
				return " AND LastUpdate>=:FromDate";
			}
			case BEGIN_AND_END: {
				return " AND LastUpdate>=:FromDate AND LastUpdate<=:ToDate";
			}
			default:
				break;			
			}
			
		}
		
		case COMMON_TYPE_NUMBER:
			return " AND Type=:Type";
		
		default:
			
		}
		
		return "";
	}

	@Override public ISqlDbStatementNamedParam[] getSQLAndParams() {
		
		IDatePeriod datePeriod;
		
		switch (filterType) {
		
		// The active-state list is already inlined into the clause text, so this binding carries
		// an empty string.
		case COMMON_ISACTIVE_IN: {
			return new ISqlDbStatementNamedParam[]  {			
					TSqlDbNamedFactory.createParam("IsActiveIn", ""),			
			};		
		}
		
		// Both dates are always bound, even when the clause uses only :FromDate; they are widened
		// to the start of the first day and the end of the last day so that whole days match.
		case COMMON_DATE_CREATION_PERIOD:
		case COMMON_DATE_OPERATION_PERIOD: {
			datePeriod = (IDatePeriod)this.value;
			return new ISqlDbStatementNamedParam[] {
					TSqlDbNamedFactory.createParam("FromDate", TDateTimeFactory.createBeginOfDay(datePeriod.startDate())),
					TSqlDbNamedFactory.createParam("ToDate",TDateTimeFactory.createEndOfDay(datePeriod.stopDate()))};			
		}
			
		// Unlike the creation and operation periods, last-update dates are bound as given, without
		// widening to day boundaries.
		case COMMON_DATE_LASTUPDATE_PERIOD: {
			datePeriod = (IDatePeriod)this.value;
			return new ISqlDbStatementNamedParam[] {
					TSqlDbNamedFactory.createParam("FromDate", datePeriod.startDate()),
					TSqlDbNamedFactory.createParam("ToDate",datePeriod.stopDate())};
		}
		
		case COMMON_TYPE_NUMBER:
			// The cast relies on createTypeNumber boxing its int into an Integer.
			return new ISqlDbStatementNamedParam[] {TSqlDbNamedFactory.createParam("Type", (Integer)this.value)};
			
		default:
			return null;
		}
		
		
	}
	
	

}
