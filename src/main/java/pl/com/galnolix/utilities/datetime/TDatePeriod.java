/*
 * Holds one date range: a PeriodType, a days-back count and stored start and stop dates. startDate
 * and stopDate work out the bounds in use on each call from the type. Most cases build a fresh
 * date for today with the time of day dropped, so the result follows the current day. compareTo
 * orders periods by type, then by computed start, then by computed stop.
 */
package pl.com.galnolix.utilities.datetime;

class TDatePeriod implements IDatePeriod {
	private PeriodType type = null;
	private IDateTime start = null;
	private IDateTime stop  = null;
	private int daysBack;
	
	TDatePeriod(int daysBack, PeriodType type, IDateTime start, IDateTime stop ) {
		this.daysBack = daysBack;
		this.type = type;
		this.start = start;
		this.stop = stop;
	}
	
	/**
	 * With no arguments the period is TODAY, with start and stop both set to today.
	 */
	TDatePeriod() {
		this(0, PeriodType.TODAY, getToday(), getToday());
	}
	
	TDatePeriod(PeriodType type ) {
		this( 0, type, getToday(), getToday());
	}
	
	TDatePeriod(int days, PeriodType type ) {
		this( days, type, getToday(), getToday());
	}
	
	/**
	 * stop defaults to today; stopDate ignores it unless the type is BEGIN_AND_END.
	 */
	TDatePeriod(int days, PeriodType type, IDateTime start ) {
		this( days, type, start, getToday());
	}
	
	public int daysBack() { return this.daysBack; }
	
	public PeriodType getPeriodType() { return type; }
	
	public IDateTime startValue() { return this.start; }
	
	public IDateTime stopValue() { return this.stop; }
	
	private static IDateTime getToday() {
		IDateTime today;
		try {
			// Formatting the current time as yyyy-MM-dd and parsing it back drops the time of day;
			// if parsing fails, the full current time is returned instead.
			today = TDateTimeFactory.createDateTime("yyyy-MM-dd", 
				TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd"));
		} catch( EInvalidDateTimeException e ) {
			today = TDateTimeFactory.createDateTime();
		}
		return today;
	}
	
	public IDateTime startDate() {
		switch(type) {
		case ALL : {
			try {
				return TDateTimeFactory.createDateTime("yyyy-MM-dd", 
					TDateTimeFactory.createDateTime(1L).toStringFormatted("yyyy-MM-dd"));
			} catch (EInvalidDateTimeException e) {
				e.printStackTrace();
				return TDateTimeFactory.createDateTime();
			}
		}
		case TODAY : {
				return getToday();
		}
		case DAYS_BACK: {
			// Each call builds a new today, so subtractDays changes only that copy; with daysBack
			// 7 the start is the date seven days before today.
			IDateTime dtNow = getToday();
			dtNow.subtractDays(this.daysBack);
			return dtNow;
		}
		case START_DAY: {
			return start;
		}
		case BEGIN_AND_END: {
			return start;
		}
		}
		return getToday();
	}
	
	public IDateTime stopDate() {
		// Only BEGIN_AND_END uses the stored stop; every other type, START_DAY included, ends
		// today.
		if( type != PeriodType.BEGIN_AND_END ) return getToday();
			return stop;
	}
	
	public int compareTo(IDatePeriod o) {
		// PeriodType declaration order is compared first, so an ALL period sorts before any
		// BEGIN_AND_END period whatever their dates.
		int comp = type.compareTo(o.getPeriodType());
		if( comp == 0 ) comp = startDate().compareTo(o.startDate());
		if( comp == 0 ) comp = stopDate().compareTo(o.stopDate());
		return comp;
	}
	
	public IDatePeriod duplicate() {
		return new TDatePeriod(daysBack, type, start.duplicate(), stop.duplicate());
	}
}
