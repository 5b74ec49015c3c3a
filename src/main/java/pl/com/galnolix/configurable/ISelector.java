package pl.com.galnolix.configurable;

/**
 * Wybór jednego z elementów listy (np. modułów obsługiwanych przez fabrykę).
 */
public interface ISelector {

	/**
	 * Element listy wyboru, zwracany przez {@link IConfigurableFactory#getSupportedModules()}.
	 */
	public interface ISelectionItem {
	}
}
