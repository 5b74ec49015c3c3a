package pl.com.galnolix.android.tools;

/**
 * Słuchacz powiadamiany o potrzebie odświeżenia widoku danych.
 */
public interface IRefreshListener {
	public void doRefresh();
}
