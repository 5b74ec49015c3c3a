package pl.com.galnolix.configurable;

/**
 * Interfejs realizowany przez moduły umożliwiające konfigurację
 */
public interface IConfigurable {
	/**
	 * Kontroler umożliwjący tworzenie okna konfiguracji. Moduł może w razie 
	 * potrzeby oprzeć konfigurację na oknach jednego z kilku rodzajów, ponieważ
	 * jego właściwości udostępniane są przez interfejs IConfigEditor
	 * @param aEditor
	 * @return true jeśli operacja konfiguracji się powiodła
	 * 
	 */
	boolean configure(pl.com.galnolix.configurable.IConfigEditor aEditor) throws Exception;
	
	/**
	 * Krótka nazwa elementu
	 * @return
	 */
	String getName();
	
}
