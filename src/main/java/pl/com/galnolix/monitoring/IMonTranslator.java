package pl.com.galnolix.monitoring;

/**
 * Zwraca opisy (tłumaczenia) definicji typów monitoringu.
 */
public interface IMonTranslator {

	/**
	 * @param typeDef definicja typu
	 * @param type rodzaj opisu
	 * @return opis typu w bieżącym języku
	 */
	public String getString(IMonTypeDef typeDef, IMonTypeDef.ELocalizedStringType type);

}
