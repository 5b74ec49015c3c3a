/*
 * Wraps one mutable GregorianCalendar in the default time zone and exposes it as a CalendarDate.
 * An instance starts either at the current time or from six checked fields, and setDate, parse and
 * parseCompact replace the held instant in place. The getters read calendar fields and turn the
 * zero-based month into 1-12. compareWith, equals and hashCode use the same seven fields, so equal
 * values hash alike. Each text conversion builds a new SimpleDateFormat, and parseCompact reads
 * the pattern that formatCompact writes.
 */
package pl.com.galnolix.datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

class CalendarDateImpl implements CalendarDate {
	/**
	 * Sole state: every getter, comparison and formatter reads it, and setDate and the parse
	 * methods overwrite its time.
	 */
	private GregorianCalendar calendar = null;

	/**
	 * Starts at the current instant, with Monday set as the first day of the week.
	 */
	CalendarDateImpl() {
		calendar = new GregorianCalendar();
		calendar.setFirstDayOfWeek(GregorianCalendar.MONDAY);
	}

	/**
	 * The month argument is 1-12 while the calendar counts 0-11, hence month - 1. Example: month
	 * 2, day 30 rolls into month 3, so the year check passes and the month check throws.
	 */
	CalendarDateImpl(int year, int month, int day, int hour, int minute, int second) throws DateFormatException {
		calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
		calendar.setFirstDayOfWeek(GregorianCalendar.MONDAY);

		// The calendar is lenient and rolls out-of-range fields over; reading them back detects that
		if (year != calendar.get(GregorianCalendar.YEAR))
			throw new DateFormatException("Rok jest nieprawidłowy");

		if (month != (calendar.get(GregorianCalendar.MONTH) + 1))
			throw new DateFormatException("Miesiąc jest nieprawidłowy");

		if (day != calendar.get(GregorianCalendar.DAY_OF_MONTH))
			throw new DateFormatException("Dzień jest nieprawidłowy");

		if (hour != calendar.get(GregorianCalendar.HOUR_OF_DAY))
			throw new DateFormatException("Godzina jest nieprawidłowa");

		if (minute != calendar.get(GregorianCalendar.MINUTE))
			throw new DateFormatException("Wartość minut jest nieprawidłowa");

		if (second != calendar.get(GregorianCalendar.SECOND))
			throw new DateFormatException("Wartość sekund jest nieprawidłowa");
	}

	@Override
	public int getYear() {
		return calendar.get(GregorianCalendar.YEAR);
	}

	@Override
	public int compareWith(CalendarDate date) {
		if (getYear() < date.getYear())
			return -1;

		if (getYear() > date.getYear())
			return 1;

		if (getMonth() < date.getMonth())
			return -1;

		if (getMonth() > date.getMonth())
			return 1;

		if (getDay() < date.getDay())
			return -1;

		if (getDay() > date.getDay())
			return 1;

		if (getHour() < date.getHour())
			return -1;

		if (getHour() > date.getHour())
			return 1;

		if (getMinute() < date.getMinute())
			return -1;

		if (getMinute() > date.getMinute())
			return 1;

		if (getSecond() < date.getSecond())
			return -1;

		if (getSecond() > date.getSecond())
			return 1;

		if (getMillisecond() < date.getMillisecond())
			return -1;

		if (getMillisecond() > date.getMillisecond())
			return 1;

		return 0;
	}

	@Override
	public String format2(String format) {
		// An invalid pattern makes the SimpleDateFormat constructor throw
		// IllegalArgumentException, which is not wrapped.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(calendar.getTime());
	}

	@Override
	public void parse(String format, String value) throws DateFormatException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);

		try {
			// Non-lenient parsing rejects month 13 or day 32 instead of rolling them over. On
			// failure setTime is never reached, so the calendar keeps its previous value.
			simpleDateFormat.setLenient(false);
			Date date = simpleDateFormat.parse(value);
			calendar.setTime(date);
		} catch (ParseException e) {
			throw new DateFormatException(
					"Błąd podczas tworzenia daty, format: " + format + ", wartość: " + value, e);
		}
	}

	@Override
	public void setDate(Date date) {
		calendar.setTime(date);
	}

	@Override
	public int getMonth() {
		return calendar.get(GregorianCalendar.MONTH) + 1;
	}

	@Override
	public void parseCompact(String value) throws DateFormatException {
		// The text is 17 digits: a 4-digit year, then 2 each for month, day, hour, minute and
		// second, then 3 for milliseconds.
		String format = "yyyyMMddHHmmssSSS";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);

		try {
			simpleDateFormat.setLenient(false);
			Date date = simpleDateFormat.parse(value);
			calendar.setTime(date);
		} catch (ParseException e) {
			throw new DateFormatException(
					"Błąd podczas tworzenia daty, format: " + format + ", wartość: " + value, e);
		}
	}

	@Override
	public int getDay() {
		return calendar.get(GregorianCalendar.DAY_OF_MONTH);
	}

	@Override
	public int compareTo(Object other) {
		return compareWith((CalendarDate) other);
	}

	@Override
	public int getHour() {
		return calendar.get(GregorianCalendar.HOUR_OF_DAY);
	}

	@Override
	public int getMinute() {
		return calendar.get(GregorianCalendar.MINUTE);
	}

	@Override
	public boolean equals(Object obj) {
		// Any CalendarDate implementation can be equal, judged only by the seven fields
		// compareWith reads.
		if (!(obj instanceof CalendarDate))
			return false;
		return (compareWith((CalendarDate) obj) == 0);
	}

	@Override
	public int hashCode() {
		// Folds the same fields that compareWith uses with a multiplier of 31, so equal values get
		// equal hashes.
		int h = getYear();
		h = 31 * h + getMonth();
		h = 31 * h + getDay();
		h = 31 * h + getHour();
		h = 31 * h + getMinute();
		h = 31 * h + getSecond();
		h = 31 * h + getMillisecond();
		return h;
	}

	@Override
	public int getSecond() {
		return calendar.get(GregorianCalendar.SECOND);
	}

	@Override
	public int getMillisecond() {
		return calendar.get(GregorianCalendar.MILLISECOND);
	}

	@Override
	public String formatCompact() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(calendar.getTime());
	}

	@Override
	public Date toDate() {
		return calendar.getTime();
	}

	@Override
	public String toString() {
		// Day-first text with the milliseconds after a colon rather than a dot.
		return format2("dd.MM.yyyy HH:mm:ss:SSS");
	}
}
