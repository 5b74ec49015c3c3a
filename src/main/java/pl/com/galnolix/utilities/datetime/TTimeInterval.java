/*
 * Parses a daily time window written as "HH:MM-HH:MM" and tests whether a given hour and minute
 * falls inside it, with the start included and the end excluded. A stop earlier than the start
 * means the window wraps past midnight.
 */
package pl.com.galnolix.utilities.datetime;

class TTimeInterval implements ITimeInterval
{
  private int locGodz1; // godzina poczatkowa
  private int locMin1 ; // minuta poczatkowa
  private int locGodz2; // godzina koncowa
  private int locMin2 ; // minuta koncowa

  @Override
  public int getStartHour()
  {
    return locGodz1;
  }

  @Override
  public int getStartMinute()
  {
    return locMin1;
  }

  @Override
  public int getStopHour()
  {
    return locGodz2;
  }

  @Override
  public int getStopMinute()
  {
    return locMin2;
  }

  /**
   * Example for 22:00-06:00: 23:30 and 05:59 are inside, while 06:00 and 12:00 are not.
   */
  @Override
  public boolean isInInterval(int prmGodz, int prmMinuta) throws EInvalidDateTimeException
  {
    if (prmGodz < 0 || prmGodz > 23) throw new EInvalidDateTimeException("Nieprawidłowa wartość godziny: " + prmGodz);
    if (prmMinuta < 0 || prmMinuta > 59) throw new EInvalidDateTimeException("Nieprawidłowa wartość minuty: " + prmMinuta);

    // Equal start and stop land in this branch, where no minute can satisfy both bounds, so such a
    // window is empty.
    if ((locGodz2 > locGodz1) || ((locGodz1 == locGodz2) && (locMin2 >= locMin1)))
    {
      // normalny przedział
      if ((prmGodz > locGodz1) || (prmGodz == locGodz1 && prmMinuta >= locMin1))
        if ((prmGodz < locGodz2) || (prmGodz == locGodz2 && prmMinuta < locMin2)) return true;
        else return false;
      else return false;
    }
    else
    {
      // przedział przechodzi przez północ: od poczatku do północy oraz od północy do konca
      if ((prmGodz > locGodz1) || (prmGodz == locGodz1 && prmMinuta >= locMin1) ||
        (prmGodz < locGodz2) || (prmGodz == locGodz2 && prmMinuta < locMin2)) return true;
      else return false;
    }
  }

  TTimeInterval(String aValue) throws EInvalidDateTimeException
  {
    String[] items;
    String[] subitems1;
    String[] subitems2;

    locGodz1 = 0;
    locMin1  = 0;
    locGodz2 = 0;
    locMin2  = 0;

    // Splitting on '-' must give exactly two parts, each of the form "H:M" after trimming, e.g.
    // "08:00 - 16:30".
    items = aValue.trim().split("[-]");
    if (items.length != 2) throw new EInvalidDateTimeException("Błędny format przedziału czasu: " + aValue);
    subitems1 = items[0].trim().split("[:]");
    subitems2 = items[1].trim().split("[:]");
    if ((subitems1.length != 2) || (subitems2.length != 2)) throw new EInvalidDateTimeException("Błędny format przedziału czasu: " + aValue);
    try
    {
      locGodz1 = Integer.parseInt(subitems1[0]);
      locMin1  = Integer.parseInt(subitems1[1]);
      locGodz2 = Integer.parseInt(subitems2[0]);
      locMin2  = Integer.parseInt(subitems2[1]);
    }
    catch (NumberFormatException e)
    {
      throw new EInvalidDateTimeException("Błędny format przedziału czasu: " + aValue);
    }
    // Hour 24 passes here and is then allowed only as 24:00, so a window can end at midnight, as
    // in 20:00-24:00.
    if (locGodz1 < 0 || locGodz1 > 24 || locMin1 < 0 || locMin1 > 59
     || locGodz2 < 0 || locGodz2 > 24 || locMin2 < 0 || locMin2 > 59)
      throw new EInvalidDateTimeException("Błędny format przedziału czasu: " + aValue);
    if ((locGodz1 == 24 && locMin1> 0) || (locGodz2 == 24 && locMin2 > 0))
      throw new EInvalidDateTimeException("Błędny format przedziału czasu: " + aValue);
  }
}
