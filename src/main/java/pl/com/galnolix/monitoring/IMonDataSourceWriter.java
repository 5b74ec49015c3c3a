package pl.com.galnolix.monitoring;

/**
 * Miejsce zapisu zdarzeń monitoringu. {@link TMonLogger} przekazuje tu każde zdarzenie
 * dotyczące aktywnej operacji.
 */
public interface IMonDataSourceWriter {

	/**
	 * Zapisuje zdarzenie.
	 *
	 * @param aEvent zdarzenie do zapisania
	 * @throws EMonitoringException gdy zapis się nie powiódł
	 */
	public void saveEvent(IMonEvent aEvent) throws EMonitoringException;

}
