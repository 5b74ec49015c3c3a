/*
 * Declares a timing contract: start and stop calls, plus readers that give the span in
 * milliseconds, days, hours, minutes and seconds.
 */
package pl.com.galnolix.utilities.datetime;

public interface ITimeMeasure {
	public void  start();
	public void  stop();
	/**
	 * calculated value
	 */
	public long  getElapsedMilisec();
	public int   getTimeDiffMilisec();
	public int   getMilisecCount();
	public long  getDaysCount();
	public long  getHoursCount();
	public long  getMinutesCount();
	public long  getSecondsCount();
}
