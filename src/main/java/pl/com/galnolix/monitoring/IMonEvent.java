package pl.com.galnolix.monitoring;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * Pojedynczy zapis informacji.
 *
 */
public interface IMonEvent {
	/**
	 * Kind of value held by a change.
	 */
	public enum EValueType {
		Text,
		Number
	};

	/**
	 * Comment events carry only a description. ChangeValue events also carry the change set
	 * returned by getChangeSet.
	 */
	public enum EEventType {
		Comment,
		ChangeValue
	}

	/**
	 * Identyfikuje stanowisko (PosId), na którym utworzono zapis.
	 */
	public UdrIdentifier getPosId();
	/**
	 * Identyfikuje operatora, którego zalogowano w momencie zaistnienia zapisu.
	 */
	public UdrIdentifier getOperatorId();
	/**
	 * Rodzaj aplikacji.
	 */
	public IMonTypeDef getAppType();
	/**
	 * Rodzaj modułu aplikacji.
	 */
	public IMonTypeDef getModuleType();
	/**
	 * Rodzaj operacji.
	 */
	public IMonTypeDef getOperationType();
	/**
	 * Czas zaistnienia operacji.
	 */
	public IDateTime getOperationTime();
	/**
	 * Dodatkowa informacja o utworzeniu zapisu.
	 */
	public String getDescription();
	/**
	 * Identyfikator modyfikowanego rekordu (Primary Key).
	 */
	public UdrIdentifier getModifiedItemId();
	/**
	 * Rodzaj tabeli, której rekord został zmodyfikowany.
	 */
	public IMonTypeDef getModifiedTableType();
	/**
	 * Dostęp do specyfikacji modyfikacji (tylko dla zdarzeń rodzaju {@link EEventType#ChangeValue}).
	 */
	public TMonChangeSet getChangeSet();

	public EEventType getEventType();
}
