package pl.com.galnolix.monitoring;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * Filtr do wyszukiwania zapisów w {@link IMonDataSourceRW}.
 *
 */
public interface IMonFilter {
	/**
	 * @return filtr czasu początkowego (data i czas)
	 */
	public IDateTime getStartTime();

	/**
	 * @return filtr czasu końcowego (data i czas)
	 */
	public IDateTime getStopTime();

	/**
	 * @return identyfikatory operatorów
	 */
	public UdrIdentifier[] getOperatorIds();

	/**
	 * @return rodzaj aplikacji
	 */
	public IMonTypeDef[] getApplicationTypes();

	/**
	 * @return rodzaj modułów aplikacji
	 */
	public IMonTypeDef[] getModuleTypes();

	/**
	 * @return rodzaj operacji
	 */
	public IMonTypeDef[] getOperationTypes();

	/**
	 * @return identyfikator modyfikowanego pozycji w tabeli
	 */
	public UdrIdentifier getModifiedItemId();

	/**
	 * @return nazwa tabeli zmodyfikowanej
	 */
	public IMonTypeDef getTableNameType();

	/**
	 * Applies this filter to events already gathered from all sources and returns those that pass.
	 */
	public IMonEvent[] doFilter(IMonEvent[] eventsFromAllSources);
}
