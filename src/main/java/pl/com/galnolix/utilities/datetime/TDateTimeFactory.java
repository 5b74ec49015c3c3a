/*
 * Static entry point that builds the package's date and time objects. Each date method creates a
 * TDateTime either through a constructor or by making one at the current moment and then
 * overwriting it with assign, setTime or a string parser. Other methods create the time measure,
 * time interval and period objects, return the earlier of two dates, and derive the start or end
 * of a day through the 17-digit unified string form.
 */
package pl.com.galnolix.utilities.datetime;

import java.util.Date;
import java.util.GregorianCalendar;

//-----------------------------------------------------------------------------
//- Fabryka daty/czasu                                                          -
//-----------------------------------------------------------------------------

public class TDateTimeFactory
{
  static public IDateTime createDateTime(byte[] prm_bDateTime) throws EInvalidDateTimeException{
      return new TDateTime(prm_bDateTime);
  }
  
  static public IDateTime createDateTime(String prm_sFormat,String prm_sValue) throws EInvalidDateTimeException
  {
    // Starts at the current moment; the parser then replaces the whole value, or throws before
    // anything is returned.
    IDateTime result = new TDateTime();
    result.fromStringFormatted(prm_sFormat,prm_sValue);
    return result;
  }
  static public IDateTime createDateTimeUnified(String prm_sValue) throws EInvalidDateTimeException
  {
    IDateTime result = new TDateTime();
    result.fromStringUnified(prm_sValue);
    return result;
  }
  static public IDateTime createDateTimeSOAP(String prm_sValue) throws EInvalidDateTimeException
  {
    IDateTime result = new TDateTime();
    result.fromStringSOAP(prm_sValue);
    return result;
  }
  static public IDateTime createDateTime(long prm_oValue)
  {
    // The long is milliseconds since the epoch, as Date takes it.
    IDateTime result = new TDateTime();
    result.setTime(new Date(prm_oValue));
    return result;
  }
  static public IDateTime createDateTime(Date prm_oValue)
  {
    IDateTime result = new TDateTime();
    result.setTime(new Date(prm_oValue.getTime()));
    return result;
  }
  static public IDateTime createDateTime()
  {
    return new TDateTime();
  }
  static public IDateTime createDateTime(int Year,int Month,int Day) throws EInvalidDateTimeException
  {
    return new TDateTime(Year,Month,Day);
  }
  static public IDateTime createDateTime(int Year,int Month,int Day,int Hour,int Minute) throws EInvalidDateTimeException
  {
    return new TDateTime(Year, Month, Day, Hour, Minute);
  }
  static public IDateTime createDateTime(int Year,int Month,int Day,int Hour,int Minute,int Second) throws EInvalidDateTimeException
  {
    return new TDateTime(Year, Month, Day, Hour, Minute, Second);
  }
  static public IDateTime createDateTime(IDateTime aDateTime)
  {
    IDateTime result = new TDateTime();
    // assign copies fields down to seconds, so the result has 0 milliseconds.
    result.assign(aDateTime);
    return result;
  }
  static public IDateTime createDateTime(GregorianCalendar aDateTime)
  {
    IDateTime result = new TDateTime();
    result.assign(aDateTime);
    return result;
  }
  static public ITimeMeasure createTimeMeasure()
  {
    return new TTimeDiff();
  }
  static public ITimeInterval createInterval(String aInterval) throws EInvalidDateTimeException
  {
    return new TTimeInterval(aInterval);
  }
  static public IDatePeriod createDateTimePeriod()
  {
    return new TDatePeriod();
  }
  static public IDatePeriod createDateTimePeriod(IDatePeriod.PeriodType aType)
  {
    return new TDatePeriod(aType);
  }
  static public IDatePeriod createDateTimePeriod(int aLen, IDatePeriod.PeriodType aType)
  {
    return new TDatePeriod(aLen, aType);
  }
  static public IDatePeriod createDateTimePeriod(int aLen, IDatePeriod.PeriodType aType, IDateTime aStrartDate)
  {
    return new TDatePeriod(aLen, aType, aStrartDate);
  }
  static public IDatePeriod createDateTimePeriod(int aLen, IDatePeriod.PeriodType aType, IDateTime aStrartDate,IDateTime aStopDate)
  {
    return new TDatePeriod(aLen, aType, aStrartDate, aStopDate);
  }
  
  // zwraca wcześniejszą z dat; null uznawane za największą
  static public IDateTime min(IDateTime d1, IDateTime d2)
  {
      // A null argument counts as later, so the other one is returned; two nulls give null, and on
      // a tie d1 is returned.
      if (d1 == null) return d2;
      if (d2 == null) return d1;
      
      if (d1.compareTo(d2)>0) return d2;
      else return d1;
  }
  
  //Zwraca początek doby z przekazanej daty.
  static public IDateTime createBeginOfDay(IDateTime date) {
    // Keeps yyyyMMdd from the 17-digit unified string and appends nine zeros for 00:00:00.000,
    // e.g. 20240110 becomes 20240110000000000.
    String sDate = date.toStringUnified().substring(0, 8).concat("000000000");
    try {
        return createDateTimeUnified(sDate);
    } catch (EInvalidDateTimeException e) {
        // On a parse failure the same input object is returned, not a copy.
        return date;
    }
  }
  
  //Zwraca koniec doby z przekazanej daty.
  static public IDateTime createEndOfDay(IDateTime date) {
    // Appends 235959999, so 20240110 becomes 23:59:59.999 of that day.
    String sDate = date.toStringUnified().substring(0, 8).concat("235959999");
    try {
        return createDateTimeUnified(sDate);
    } catch (EInvalidDateTimeException e) {
        return date;
    }
  }
}
