/*
 * Static entry points that build CalendarDateImpl instances from the current time, from checked
 * fields, epoch milliseconds, compact or patterned text, or a Date.
 */
package pl.com.galnolix.datetime;

import java.util.Date;

public class DateFactory {

	public static CalendarDate create() {
		return new CalendarDateImpl();
	}

	public static CalendarDate create(int year, int month, int day, int hour, int minute, int second)
			throws DateFormatException {
		return new CalendarDateImpl(year, month, day, hour, minute, second);
	}

	public static CalendarDate fromMillis(long time) {
		CalendarDate date = new CalendarDateImpl();
		date.setDate(new Date(time));

		return date;
	}

	/**
	 * A parse failure propagates as DateFormatException and no object is returned.
	 */
	public static CalendarDate fromCompact(String value) throws DateFormatException {
		CalendarDate date = new CalendarDateImpl();
		date.parseCompact(value);

		return date;
	}

	public static CalendarDate fromPattern(String format, String value) throws DateFormatException {
		CalendarDate date = new CalendarDateImpl();
		date.parse(format,value);

		return date;
	}

	public static CalendarDate fromDate(Date value) {
		CalendarDate date = new CalendarDateImpl();
		// Passes a new Date built from the millisecond count, so the result holds the same instant
		// as value.
		date.setDate(new Date(value.getTime()));

		return date;
	}
}
