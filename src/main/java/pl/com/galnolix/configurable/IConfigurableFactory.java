package pl.com.galnolix.configurable;

import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Interfejs realizowany przez fabryki modułów umożliwiające ich konfigurację
 */
public interface IConfigurableFactory {

	/**
	 * Wyświetlenie okna konfiguracji modułu bieżącego typu
	 * @param aSelected
	 * @param aEditor
	 * @return
	 * @throws Exception
	 */
	boolean configure(UdrIdentifier aSelected, IConfigEditor aEditor) throws Exception;
	
	/**
	 * Etykiety modułów obsługiwanych przez Factory
	 * @return
	 */
	ISelector.ISelectionItem[] getSupportedModules();

}
