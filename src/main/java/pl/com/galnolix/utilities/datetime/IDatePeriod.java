/*
 * Declares a date range chosen by PeriodType; in TDatePeriod, startValue and stopValue return the
 * stored bounds, while startDate and stopDate work them out from the type.
 */
package pl.com.galnolix.utilities.datetime;

public interface IDatePeriod extends Comparable<IDatePeriod> {
	public enum PeriodType { ALL, BEGIN_AND_END, DAYS_BACK, START_DAY, TODAY };
	public int  daysBack();	
	public PeriodType getPeriodType();
	public IDateTime startValue();
	public IDateTime stopValue();
	public IDateTime  startDate();
	public IDateTime  stopDate();
	public IDatePeriod duplicate();
}
