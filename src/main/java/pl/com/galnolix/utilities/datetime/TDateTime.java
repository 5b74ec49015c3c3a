/*
 * Wraps a GregorianCalendar that holds one local date and time, with Monday as the first day of
 * the week, and exposes months and weekdays numbered from 1. Constructors and setters build a
 * lenient calendar from the given fields and then read the fields back. When any value was rolled
 * over they throw EInvalidDateTimeException, so out-of-range input is rejected instead of being
 * normalized. Text goes in and out through SimpleDateFormat patterns, and fromStringUnified and
 * toStringUnified share a 17-digit yyyyMMddHHmmssSSS form. A separate 18-digit number is packed
 * into BigInteger bytes. Arithmetic methods change the held calendar in place, and some of them
 * also return a snapshot made by duplicate.
 */
package pl.com.galnolix.utilities.datetime;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

// reprezentacja czasu
class TDateTime implements IDateTime
{
  /**
   * Holds the single value: getters read it, and the add and subtract methods mutate it in place,
   * so a TDateTime shared between holders changes for every one of them.
   */
  private GregorianCalendar localDate = null; // aktualny czas (domyslnie)

  /**
   * Starts at the current moment in the default time zone and locale.
   */
  TDateTime()
  {
    localDate = new GregorianCalendar();
    localDate.setFirstDayOfWeek(GregorianCalendar.MONDAY);
  }

  TDateTime(int Year, int Month, int Day) throws EInvalidDateTimeException
  {
    // Calendar months are 0-based, hence Month-1; the calendar is lenient, so a value out of range
    // is carried into the next field instead of failing.
    localDate = new GregorianCalendar(Year,Month-1,Day);
    localDate.setFirstDayOfWeek(GregorianCalendar.MONDAY);
    // Reading each field back detects such a carry: for (2023, 2, 30) the calendar holds 2 March
    // 2023, the month reads 3 instead of 2, and the month exception is thrown.
    if (Year  != localDate.get(GregorianCalendar.YEAR))         throw new EInvalidDateTimeException("Rok jest nieprawidłowy");
    if (Month != localDate.get(GregorianCalendar.MONTH) + 1)    throw new EInvalidDateTimeException("Miesiąc jest nieprawidłowy");
    if (Day   != localDate.get(GregorianCalendar.DAY_OF_MONTH)) throw new EInvalidDateTimeException("Dzień jest nieprawidłowy");
  }

  TDateTime(int Year, int Month, int Day, int Hour, int Minute) throws EInvalidDateTimeException
  {
    localDate = new GregorianCalendar(Year,Month-1,Day,Hour,Minute);
    localDate.setFirstDayOfWeek(GregorianCalendar.MONDAY);
    if (Year != localDate.get(GregorianCalendar.YEAR))       throw new EInvalidDateTimeException("Rok jest nieprawidłowy");
    if (Month != localDate.get(GregorianCalendar.MONTH) + 1)    throw new EInvalidDateTimeException("Miesiąc jest nieprawidłowy");
    if (Day != localDate.get(GregorianCalendar.DAY_OF_MONTH))   throw new EInvalidDateTimeException("Dzień jest nieprawidłowy");
    // Hour uses the 0-23 HOUR_OF_DAY scale; hour 24 becomes 00:00 of the next day and is already
    // caught by the day check above.
    if (Hour != localDate.get(GregorianCalendar.HOUR_OF_DAY))   throw new EInvalidDateTimeException("Godzina jest nieprawidłowa");
    if (Minute != localDate.get(GregorianCalendar.MINUTE))      throw new EInvalidDateTimeException("Minuta jest nieprawidłowa");
  }

  TDateTime(int Year, int Month, int Day, int Hour, int Minute, int Second) throws EInvalidDateTimeException
  {
    localDate = new GregorianCalendar(Year,Month-1,Day,Hour,Minute,Second);
    localDate.setFirstDayOfWeek(GregorianCalendar.MONDAY);
    if (Year   != localDate.get(GregorianCalendar.YEAR))         throw new EInvalidDateTimeException("Rok jest nieprawidłowy");
    if (Month  != localDate.get(GregorianCalendar.MONTH) + 1)    throw new EInvalidDateTimeException("Miesiąc jest nieprawidłowy");
    if (Day    != localDate.get(GregorianCalendar.DAY_OF_MONTH)) throw new EInvalidDateTimeException("Dzień jest nieprawidłowy");
    if (Hour   != localDate.get(GregorianCalendar.HOUR_OF_DAY))  throw new EInvalidDateTimeException("Godzina jest nieprawidłowa");
    if (Minute != localDate.get(GregorianCalendar.MINUTE))       throw new EInvalidDateTimeException("Wartość minut jest nieprawidłowa");
    if (Second != localDate.get(GregorianCalendar.SECOND))       throw new EInvalidDateTimeException("Wartość sekund jest nieprawidłowa");
  }

  TDateTime(GregorianCalendar DateTime)
  {
    assign(DateTime);
  }

  TDateTime(IDateTime DateTime)
  {
    assign(DateTime);
  }
  
  /**
   * Decodes the layout written by toByteArray: the bytes are read as a big-endian two's-complement
   * BigInteger whose decimal digits are yyyyMMddHHmmss followed by four millisecond digits.
   */
  TDateTime(byte[] fDateTime) throws EInvalidDateTimeException
  {
    BigInteger hi = new BigInteger(fDateTime);
    String shi = hi.toString();
    int Year   = new Integer(shi.substring(0, 4));
    int Month  = new Integer(shi.substring(4, 6));
    int Day    = new Integer(shi.substring(6, 8));
    int Hour   = new Integer(shi.substring(8,10));
    int Minute = new Integer(shi.substring(10,12));
    int Second = new Integer(shi.substring(12,14));
    // Example: 202401100830050123 gives 2024-01-10 08:30:05 and 123 ms; a digit string shorter
    // than 18 makes substring throw StringIndexOutOfBoundsException.
    int Milisec= new Integer(shi.substring(14,18));
    
    localDate = new GregorianCalendar(Year,Month-1,Day,Hour,Minute,Second);
    localDate.setFirstDayOfWeek(GregorianCalendar.MONDAY);
    // Milliseconds are set separately because no GregorianCalendar constructor takes them; a value
    // above 999 carries into the seconds and fails the second check below.
    localDate.set(GregorianCalendar.MILLISECOND, Milisec);

    if (Year != localDate.get(GregorianCalendar.YEAR))           throw new EInvalidDateTimeException("Rok jest nieprawidłowy");
    if (Month != localDate.get(GregorianCalendar.MONTH) + 1)     throw new EInvalidDateTimeException("Miesiąc jest nieprawidłowy");
    if (Day != localDate.get(GregorianCalendar.DAY_OF_MONTH))    throw new EInvalidDateTimeException("Dzień jest nieprawidłowy");
    if (Hour != localDate.get(GregorianCalendar.HOUR_OF_DAY))    throw new EInvalidDateTimeException("Godzina jest nieprawidłowa");
    if (Minute != localDate.get(GregorianCalendar.MINUTE))       throw new EInvalidDateTimeException("Wartość minut jest nieprawidłowa");
    if (Second != localDate.get(GregorianCalendar.SECOND))       throw new EInvalidDateTimeException("Wartość sekund jest nieprawidłowa");
    if (Milisec != localDate.get(GregorianCalendar.MILLISECOND)) throw new EInvalidDateTimeException("Wartość milisekund jest nieprawidłowa");
  }

  // przypisanie wartosci GregorianCalendar  bez milisekund
  @Override
  public void assign(GregorianCalendar DateTime)
  {
    // Copies only year to second as read from the source, so milliseconds become 0 and the
    // source's time zone is not kept: the same field values are read in the default zone.
    localDate = new GregorianCalendar(
      DateTime.get(GregorianCalendar.YEAR),
      DateTime.get(GregorianCalendar.MONTH),
      DateTime.get(GregorianCalendar.DAY_OF_MONTH),
      DateTime.get(GregorianCalendar.HOUR_OF_DAY),
      DateTime.get(GregorianCalendar.MINUTE),
      DateTime.get(GregorianCalendar.SECOND)
    );
    localDate.setFirstDayOfWeek(GregorianCalendar.MONDAY);
  }

  // przypisanie wartosci IDateTime
  @Override
  public void assign(IDateTime DateTime)
  {
    // getMonth is 1-based, so 1 is subtracted back; milliseconds of the source are dropped here as
    // well.
    localDate = new GregorianCalendar(
      DateTime.getYear(),
      DateTime.getMonth()-1,
      DateTime.getDay(),
      DateTime.getHour(),
      DateTime.getMinute(),
      DateTime.getSecond()
    );
    localDate.setFirstDayOfWeek(GregorianCalendar.MONDAY);
  }

  // ustawic na poczatek dnia
  @Override
  public IDateTime asDateOnly() throws EInvalidDateTimeException
  {
    // Returns a new object at 00:00:00.000 of the same day and leaves this one unchanged.
    return new TDateTime(getYear(),getMonth(),getDay());
  }

  // ustawic date (reszta czasu bez zmian)
  @Override
  public void setDate(int Year, int Month, int Day) throws EInvalidDateTimeException
  {
    // The candidate is a separate calendar stored only after every check passes, so a failing call
    // leaves this object unchanged; milliseconds become 0.
    GregorianCalendar newTDateTime = new GregorianCalendar(Year,Month-1,Day,getHour(),getMinute(),getSecond());
    if (Year != newTDateTime.get(GregorianCalendar.YEAR))       throw new EInvalidDateTimeException("Rok jest nieprawidłowy");
    if (Month != newTDateTime.get(GregorianCalendar.MONTH) + 1) throw new EInvalidDateTimeException("Miesiąc jest nieprawidłowy");
    if (Day != newTDateTime.get(GregorianCalendar.DAY_OF_MONTH)) throw new EInvalidDateTimeException("Dzień jest nieprawidłowy");
    localDate = newTDateTime;
    localDate.setFirstDayOfWeek(GregorianCalendar.MONDAY);
  }

  // ustawic czas (reszta czasu bez zmian)
  @Override
  public void setTime(int Hour, int Minute, int Second) throws EInvalidDateTimeException
  {
    // Same check-then-store pattern as setDate, keeping the current date.
    GregorianCalendar newTDateTime = new GregorianCalendar(getYear(),getMonth()-1,getDay(),Hour,Minute,Second);
    if (Hour   != newTDateTime.get(GregorianCalendar.HOUR_OF_DAY)) throw new EInvalidDateTimeException("Godzina jest nieprawidłowa");
    if (Minute != newTDateTime.get(GregorianCalendar.MINUTE))      throw new EInvalidDateTimeException("Wartość minut jest nieprawidłowa");
    if (Second != newTDateTime.get(GregorianCalendar.SECOND))      throw new EInvalidDateTimeException("Wartośc sekund jest nieprawidłowa");
    localDate = newTDateTime;
    localDate.setFirstDayOfWeek(GregorianCalendar.MONDAY);
  }

  @Override
  public boolean isValidDate(int Year, int Month, int Day)
  {
    // Uses no state of this object and returns false where the constructors would throw, e.g.
    // (2023, 2, 29) rolls to 1 March.
    GregorianCalendar newTDateTime = new GregorianCalendar(Year,Month-1,Day);
    if (Year != newTDateTime.get(GregorianCalendar.YEAR))        return false;
    if (Month != newTDateTime.get(GregorianCalendar.MONTH) + 1)     return false;
    if (Day != newTDateTime.get(GregorianCalendar.DAY_OF_MONTH))    return false;
    return true;
  }

  @Override
  public boolean isValidTime(int Hour, int Minute, int Second)
  {
    // Built on this object's date, so a wall-clock time that does not exist on that date in the
    // default zone (skipped by a daylight-saving shift) is normalized to another hour and reported
    // as invalid.
    GregorianCalendar newTDateTime = new GregorianCalendar(getYear(),getMonth()-1,getDay(),Hour,Minute,Second);
    if (Hour   != newTDateTime.get(GregorianCalendar.HOUR_OF_DAY)) return false;
    if (Minute != newTDateTime.get(GregorianCalendar.MINUTE))      return false;
    if (Second != newTDateTime.get(GregorianCalendar.SECOND))      return false;
    return true;
  }

  // czy rok przestepny
  @Override
  public boolean isLeapYear()
  {
    return localDate.isLeapYear(getYear());
  }

  // czesci daty
  @Override
  public int getYear()
  {
    return localDate.get(GregorianCalendar.YEAR);
  }
  @Override
  public int getMonth()
  {
    // Converts the 0-based calendar month to 1-12.
    return localDate.get(GregorianCalendar.MONTH)+1;
  }
  @Override
  public int getDay()
  {
    return localDate.get(GregorianCalendar.DAY_OF_MONTH);
  }

  // czesci czasu
  @Override
  public int getHour()
  {
    return localDate.get(GregorianCalendar.HOUR_OF_DAY);
  }
  @Override
  public int getMinute()
  {
    return localDate.get(GregorianCalendar.MINUTE);
  }
  @Override
  public int getSecond()
  {
    return localDate.get(GregorianCalendar.SECOND);
  }
  @Override
  public int getMillisecond() { return localDate.get(GregorianCalendar.MILLISECOND); }

  // numer dnia w tygodniu (1 = poniedzialek, 7 = niedziela)
  @Override
  public int getDayInWeek()
  {
    // The calendar numbers Sunday as 1 through Saturday as 7; this maps them to Monday 1 through
    // Sunday 7.
    switch (localDate.get(GregorianCalendar.DAY_OF_WEEK))
    {
      case GregorianCalendar.SUNDAY   : return 7;
      case GregorianCalendar.MONDAY   : return 1;
      case GregorianCalendar.TUESDAY  : return 2;
      case GregorianCalendar.WEDNESDAY: return 3;
      case GregorianCalendar.THURSDAY : return 4;
      case GregorianCalendar.FRIDAY   : return 5;
      case GregorianCalendar.SATURDAY : return 6;
      default :                         return 1;
    }
  }

  // numer dnia w roku
  @Override
  public int getDayInYear()
  {
    return localDate.get(GregorianCalendar.DAY_OF_YEAR);
  }

  // numer tygodnia w roku
  @Override
  public int getWeekInYear()
  {
    // Week numbering follows the Monday week start set when the calendar is created, together with
    // the default locale's minimal days in the first week.
    return localDate.get(GregorianCalendar.WEEK_OF_YEAR);
  }

  // porownanie czasu
  @Override
  public int compareTo(IDateTime other)
  {
    // Orders field by field from year down to millisecond using only getters, so it works against
    // any IDateTime implementation; the first differing field decides the sign.
    if (this.getYear() < other.getYear()) return -1;
    if (this.getYear() > other.getYear()) return 1;

    if (this.getMonth() < other.getMonth()) return -1;
    if (this.getMonth() > other.getMonth()) return 1;

    if (this.getDay() < other.getDay()) return -1;
    if (this.getDay() > other.getDay()) return 1;

    if (this.getHour() < other.getHour()) return -1;
    if (this.getHour() > other.getHour()) return 1;

    if (this.getMinute() < other.getMinute()) return -1;
    if (this.getMinute() > other.getMinute()) return 1;

    if (this.getSecond() < other.getSecond()) return -1;
    if (this.getSecond() > other.getSecond()) return 1;
    
    if (this.getMillisecond() < other.getMillisecond()) return -1;
    if (this.getMillisecond() > other.getMillisecond()) return 1;

    return 0;
  }

  // zmiana daty dodaje dni
  @Override
  public void addDays(int count)
  {
    // Calendar add carries into month and year: adding 3 days to 30 Dec 2023 gives 2 Jan 2024.
    localDate.add(GregorianCalendar.DAY_OF_MONTH, count);
  }

  @Override
  public void subtractDays(int count)
  {
    localDate.add(GregorianCalendar.DAY_OF_MONTH, count*-1);
  }

  @Override
  public IDateTime subtractMinutes(int count)
  {
    // Changes this object and also returns an independent snapshot of the new value, so a later
    // change to either one does not affect the other.
    localDate.add(GregorianCalendar.MINUTE, count*-1);
    return duplicate();
  }

  @Override
  public void addMiliseconds(int count)
  {
    localDate.add(GregorianCalendar.MILLISECOND, count);
  }
  @Override
  public IDateTime addMinutes(int count)
  {
    localDate.add(GregorianCalendar.MINUTE, count);
    return duplicate();
  }

  public IDateTime addSeconds(int count)
  {
    localDate.add(GregorianCalendar.SECOND, count);
    return duplicate();
  }
  // liczba dni w danym roku
  private int getYearLen(int aYear)
  {
    // Leap status comes from the calendar's rule for the given year, not from this object's own
    // date.
    if (localDate.isLeapYear(aYear)) return 366;
    else                             return 365;
  }

  // liczba dni  od wskazanej daty (kolejnosc dat jest wazna, po "return" moze byc >0 lub <0)
  // <this>.DiffInDays(other) = count of days <this> - other >
  @Override
  public int diffInDays(IDateTime other)
  {
    // Counts calendar days through day-of-year numbers and ignores time of day; the sign comes
    // from compareTo, which does include time, yet two moments on the same day still give 0.
    int result;

    if (other.compareTo(this)<0)
    {
      // this later than other
      int startYear = other.getYear();
      int endYear   = this.getYear();
      if (startYear == endYear) result = this.getDayInYear() - other.getDayInYear();
      else
      {
        // this and other - different years
        result = 0;
        // Example with this 2024-01-10 and other 2023-12-30: year 2023 adds 365 - 364 = 1, year
        // 2024 adds 10, so the result is 11; each full year in between adds 365 or 366.
        for (int y=startYear; y<=endYear; y++)
        {
          if (y == startYear) result += getYearLen(y) - other.getDayInYear();
          else if (y == endYear) result += this.getDayInYear();
          else result += getYearLen(y);
        }
      }
    }
    else if (other.compareTo(this) > 0)
    {
      // this earlier than other
      int startYear = this.getYear();
      int endYear   = other.getYear();
      if (startYear == endYear) result = other.getDayInYear() - this.getDayInYear();
      else
      {
        // this and other - different years
        result = 0;
        for (int y=startYear; y<=endYear; y++)
        {
          if (y == startYear) result += getYearLen(y) - this.getDayInYear();
          else if (y == endYear) result += other.getDayInYear();
          else result += getYearLen(y);
        }
      }
      // The same walk with the roles swapped, then negated, so an earlier this gives a negative
      // count.
      result *= -1;
    }
    else
    {
      // this == other
      result = 0;
    }

    return result;
  }

  // postać tekstowa daty wg podanego formatu
  @Override
  public String toStringFormatted(String aFormat)
  {
    SimpleDateFormat sdf;

    // A new formatter per call formats the held instant in the default time zone.
    sdf = new SimpleDateFormat(aFormat);
    return sdf.format(localDate.getTime());
  }

  // postać domyślna
  @Override
  public String toString()
  {
    // Example output: 10.01.2024 08:30:05:123.
    return toStringFormatted("dd.MM.yyyy HH:mm:ss:SSS");
  }

  // utworzenie obiektu ze stringa
  @Override
  public void fromStringFormatted(String aFormat, String aValue) throws EInvalidDateTimeException
  {
    SimpleDateFormat sdf;

    sdf = new SimpleDateFormat(aFormat);
    try
    {
      // Non-lenient parsing rejects out-of-range fields such as 30 February instead of rolling
      // them; the ParseException is wrapped together with the format and value.
      sdf.setLenient(false);
      Date td = sdf.parse(aValue);
      // setTime keeps the existing calendar object, so its Monday week start stays in effect.
      localDate.setTime(td);
    }
    catch (ParseException e)
    {
      throw new EInvalidDateTimeException("Błąd podczas tworzenia daty, format: " + aFormat + ", wartość: " + aValue,e);
    }

  }

  // utworzenie obiektu ze stringa w postaci yyyyMMddHHmmssSSS
  @Override
  public void fromStringUnified(String aValue) throws EInvalidDateTimeException
  {
    SimpleDateFormat sdf;
    String aFormat;
    
    aFormat = "yyyyMMddHHmmssSSS";
    sdf     = new SimpleDateFormat(aFormat);
    try
    {
      sdf.setLenient(false);
      Date td = sdf.parse(aValue);
      localDate.setTime(td);
    }
    catch (ParseException e)
    {
      throw new EInvalidDateTimeException("Błąd podczas tworzenia daty, format: " + aFormat + ", wartość: " + aValue,e);
    }

  }
  
  // utworzenie obiektu ze stringa w postaci SOAP "yyyy-MM-dd HH:mm:ss"
  @Override
  public void fromStringSOAP(String aValue) throws EInvalidDateTimeException
  {
    SimpleDateFormat sdf;
    String aFormat;
    StringBuilder correctSOAPValue = new StringBuilder(aValue);
    
    aFormat = "yyyy-MM-dd HH:mm:ss";
    // Overwrites position 10 so that an XML-style value such as 2024-01-10T08:30:05 fits the
    // space-separated pattern; shorter input is left as it is and cannot match the pattern.
    if(correctSOAPValue.length()>=11) correctSOAPValue.setCharAt(10, ' ');
    sdf     = new SimpleDateFormat(aFormat);    
    try
    {
      sdf.setLenient(false);
      Date td = sdf.parse(correctSOAPValue.toString());
      localDate.setTime(td);
    }
    catch (ParseException e)
    {
      // The message shows the value as passed in, before the character swap.
      throw new EInvalidDateTimeException("Błąd podczas tworzenia daty, format: " + aFormat + ", wartość: " + aValue,e);
    }

  }  

  // toString - zunifikowany zapis - SimpleDateFormat("yyyyMMddHHmmssSSS")
  @Override
  public String toStringUnified()
  {
    SimpleDateFormat sdf;
    String aFormat;

    // 17 digits, e.g. 20240110083005123, the same form fromStringUnified parses.
    aFormat = "yyyyMMddHHmmssSSS";
    sdf     = new SimpleDateFormat(aFormat);
    return sdf.format(localDate.getTime());
  }

  // postac obiektu GregorianCalendar.getTime()
  @Override
  public Date getTime()
  {
    return localDate.getTime();
  }

  // postac GregorianCalendar
  @Override
  public GregorianCalendar getCalendar()
  {
    // A new calendar, so callers cannot change this object through it; the copy has 0
    // milliseconds.
    return new GregorianCalendar(getYear(),getMonth()-1,getDay(),getHour(),getMinute(),getSecond());
  }

  @Override
  public byte[] toByteArray()
  {
    String shi="";
    // Fixed widths give 4+2+2+2+2+2+4 = 18 digits, the layout the byte-array constructor slices.
    shi = shi + String.format("%04d", getYear());
    shi = shi + String.format("%02d", getMonth());
    shi = shi + String.format("%02d", getDay());
    shi = shi + String.format("%02d", getHour());
    shi = shi + String.format("%02d", getMinute());
    shi = shi + String.format("%02d", getSecond());
    shi = shi + String.format("%04d", getMillisecond());
    
    BigInteger hi = new BigInteger(shi);
    // Stores the number as minimal big-endian two's-complement bytes, not as the digit characters.
    return hi.toByteArray();
  }

  // ustawienie na podstawie obiektu java.util.Date
  @Override
  public void setTime(Date aTime)
  {
    localDate.setTime(aTime);
  }

  // duplikacja
  @Override
  public IDateTime duplicate()
  {
    TDateTime result = new TDateTime();
    // Copies the full instant, milliseconds included, into a calendar that already has the Monday
    // week start.
    result.localDate.setTimeInMillis(localDate.getTimeInMillis());
    return result;
  }
  
  @Override
  public boolean equals(Object o)
  {
    // Equal to any IDateTime implementation whose fields match down to the millisecond.
    if(o instanceof IDateTime)
      return compareTo((IDateTime)o)== 0;
    else
      return false;
  }

  @Override
  public int hashCode()
  {
    // Built from the same fields that equals compares.
    int h = getYear();
    h = 31 * h + getMonth();
    h = 31 * h + getDay();
    h = 31 * h + getHour();
    h = 31 * h + getMinute();
    h = 31 * h + getSecond();
    h = 31 * h + getMillisecond();
    return h;
  }
}
