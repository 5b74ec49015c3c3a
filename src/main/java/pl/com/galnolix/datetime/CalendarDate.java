/*
 * Contract for a date-time value that can be set from a Date or from text, read field by field,
 * formatted and ordered by compareWith.
 */
package pl.com.galnolix.datetime;

import java.util.Date;

public interface CalendarDate extends Comparable {
	public Date toDate();
	public String format2(String format);
	public String formatCompact();
	public void setDate(Date date);
	public void parseCompact(String value) throws DateFormatException;
	public void parse(String format,String value) throws DateFormatException;
	public int getYear();
	public int getMonth();
	public int getDay();
	public int getHour();
	public int getMinute();
	public int getSecond();
	public int getMillisecond();
	public int compareWith(CalendarDate date);

	@Override
	public default int compareTo(Object other) {
		return compareWith((CalendarDate) other);
	}
}
