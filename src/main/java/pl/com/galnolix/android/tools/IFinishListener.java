package pl.com.galnolix.android.tools;

/**
 * Słuchacz powiadamiany o zakończeniu operacji: powodzeniem albo porażką.
 */
public interface IFinishListener {
	public void onSuccess(Object result);

	public void onDefeat(Object reason);
}
