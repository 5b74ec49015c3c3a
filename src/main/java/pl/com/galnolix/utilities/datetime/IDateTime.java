/*
 * Declares a mutable date-time value. It has field getters, day, millisecond and minute
 * arithmetic, and date and time setters that can throw EInvalidDateTimeException. It converts to
 * Date, GregorianCalendar and bytes, formats and parses strings in given, unified and SOAP forms,
 * and gets its ordering from Comparable.
 */
package pl.com.galnolix.utilities.datetime;

import java.util.Date;
import java.util.GregorianCalendar;

public interface IDateTime extends Comparable<IDateTime> {
	public int  getYear();
	public int  getMonth();
	public int  getDay();
	public int  getDayInWeek();
	public int  getWeekInYear();
	public int  getDayInYear();
	public int  getHour();
	public int  getMinute();
	public int  getSecond();
	public int  getMillisecond();
	public Date getTime();
	public GregorianCalendar getCalendar();
	
	public boolean isLeapYear();
	
	/**
	 * These return void, so their only effect is on the receiver; TDatePeriod relies on
	 * subtractDays changing the object it is called on.
	 */
	public void addDays( int value );
	public void subtractDays( int value );
	public void addMiliseconds( int value );
	/**
	 * Unlike addDays and subtractDays, these two return an IDateTime.
	 */
	public IDateTime addMinutes( int value );
	public IDateTime subtractMinutes( int value );
		
	public void setDate(int year, int month, int day) throws EInvalidDateTimeException;
	public void setTime(int hour, int minute, int second) throws EInvalidDateTimeException;
	public void setTime(Date time);
	public void assign(IDateTime other);
	public void assign(GregorianCalendar calendar);
	public IDateTime duplicate();
	public byte[] toByteArray();
	public int  diffInDays(IDateTime other);
	public boolean isValidDate( int year, int month, int day );
	public boolean isValidTime( int hour, int minute, int second );
	
	public String toStringFormatted(String format);
	public String toStringUnified();
	public void   fromStringFormatted(String dateTimeStr, String format) throws EInvalidDateTimeException;
	public void   fromStringUnified(String dateTimeStr) throws EInvalidDateTimeException;
	public void   fromStringSOAP(String dateTimeStr)throws EInvalidDateTimeException;
	
	/**
	 * Date part of this date time.
	 * @return date time holding the date only
	 * @throws EInvalidDateTimeException
	 */
	public IDateTime asDateOnly() throws EInvalidDateTimeException;
}
