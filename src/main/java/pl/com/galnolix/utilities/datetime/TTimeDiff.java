/*
 * Measures the time between start and stop as wall-clock Dates, and separately from start to the
 * present through t0.
 */
package pl.com.galnolix.utilities.datetime;

import java.util.Date;

// pomiar czasu
class TTimeDiff implements ITimeMeasure
{
  private Date StartTime = null; // czas poczatkowy
  private Date StopTime  = null; // czas koncowy
  private long t0;

  TTimeDiff()
  {
  }
  
  @Override
  public void start()
  {
    StartTime = new Date();
    t0 = System.currentTimeMillis();
  }

  @Override
  public void stop()
  {
    StopTime = new Date();
  }

  // czas w milisekundach
  @Override
  public int getTimeDiffMilisec()
  {
    long start, stop;

    try
    {
      start=StartTime.getTime();
      stop =StopTime.getTime();
    }
    catch (Exception e)
    {
      // Gives -1 when start or stop has not been called, because getTime on the null Date throws.
      return -1;
    }

    return (int)(stop-start);
  }

  @Override
  public long getDaysCount()
  {
    // The count methods split one difference by remainders: 90061001 ms gives 1 day, 1 hour, 1
    // minute, 1 second and 1 ms.
    return getTimeDiffMilisec() / (1000*60*60*24);
  }

  @Override
  public long getHoursCount()
  {
    return (getTimeDiffMilisec() % (1000*60*60*24)) / (1000*60*60);
  }

  @Override
  public long getMinutesCount()
  {
    return ((getTimeDiffMilisec() % (1000*60*60*24)) % (1000*60*60)) / (1000*60);
  }

  @Override
  public long getSecondsCount()
  {
    return (((getTimeDiffMilisec() % (1000*60*60*24)) % (1000*60*60)) % (1000*60)) / (1000);
  }

  @Override
  public int getMilisecCount()
  {
    return (((getTimeDiffMilisec() % (1000*60*60*24)) % (1000*60*60)) % (1000*60)) % (1000);
  }
  
  @Override
  public long getElapsedMilisec(){
      try
    {
      if (StartTime == null) return -1;
      // Does not need stop; it measures from start up to this call.
      return System.currentTimeMillis() - t0;
    }
    catch (Exception e)
    {
      return -1;
    }    
  }
  
  
  @Override
  public String toString(){
    return "Elapsed ms: " + getElapsedMilisec();
  }

}
