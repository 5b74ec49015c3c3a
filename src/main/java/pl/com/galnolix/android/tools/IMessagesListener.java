package pl.com.galnolix.android.tools;

/**
 * Słuchacz komunikatów pokazywanych użytkownikowi.
 */
public interface IMessagesListener {
	public void notifyMsg(String message);
}
