package pl.com.galnolix.utilities.datetime;

/**
 * Przedział czasu w ciągu doby w postaci "HH:MM-HH:MM".
 */
public interface ITimeInterval {
	public int getStartHour();
	public int getStartMinute();
	public int getStopHour();
	public int getStopMinute();
	/**
	 * Czy podana godzina i minuta należą do przedziału.
	 */
	public boolean isInInterval(int hour, int minute) throws EInvalidDateTimeException;
}
