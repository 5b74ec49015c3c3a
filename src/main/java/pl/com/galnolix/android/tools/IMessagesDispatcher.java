package pl.com.galnolix.android.tools;

/**
 * Rozsyła komunikaty do zarejestrowanych słuchaczy.
 */
public interface IMessagesDispatcher {
	public void addListener(IMessagesListener listener);
}
