/*
 * Adapts a client-side remote resource to the fiscal printer connection interface, so printer
 * requests travel as UDR structs to the resource on the server. Client errors are rethrown as
 * ERemoteConnectionException, except on release. Message listeners are wrapped so that server
 * messages reach the printer listener and its replies go back through the resource.
 */
package pl.com.galnolix.remoterprinter;

import pl.com.galnolix.fiscalprinter.ERemoteConnectionException;
import pl.com.galnolix.fiscalprinter.IFPMessageListener;
import pl.com.galnolix.fiscalprinter.IFPRemoteConnection;
import pl.com.galnolix.remoteresources.client.EClientException;
import pl.com.galnolix.remoteresources.client.IRemoteResource;
import pl.com.galnolix.remoteresources.transmtypes.IMessageListener;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Połączenie drukarki zdalnej (klient -&gt; serwer) przez zasób zdalny serwera zasobów.
 * Polecenia drukarki idą jako struktury UDR do zasobu drukarki po stronie serwera, a komunikaty
 * drukarki wracają do słuchacza komunikatów.
 */
class TFPRemoteConnection implements IFPRemoteConnection {

	private final IRemoteResource locResource;

	TFPRemoteConnection(IRemoteResource aClientResource) {
		locResource = aClientResource;
	}

	@Override
	public void lock() throws ERemoteConnectionException {
		// The client exception is kept as the cause, so callers of lock see only
		// ERemoteConnectionException.
		try {
			locResource.lock();
		} catch (EClientException e) {
			throw new ERemoteConnectionException(e.getMessage(), e);
		}
	}

	@Override
	public void release() {
		try {
			locResource.release();
		} catch (EClientException e) {
			// zasób zwalnia też serwer przy zerwaniu połączenia
		}
	}

	@Override
	public UdrStruct sendAndReceive(UdrStruct aRequestData) throws ERemoteConnectionException {
		// Send failures are rethrown the same way as lock failures; a successful reply struct is
		// returned unchanged.
		try {
			return locResource.sendStructAndReceiveStruct(aRequestData);
		} catch (EClientException e) {
			throw new ERemoteConnectionException(e.getMessage(), e);
		}
	}

	@Override
	public void setMessageListener(final IFPMessageListener aMsgListener) {
		// Null removes any listener from the resource instead of installing a wrapper.
		if (aMsgListener == null) {
			locResource.clearMessageListener();
			return;
		}
		locResource.setMessageListener(new IMessageListener() {
			@Override
			public void notifyMessage(String message, final IMessageListenerAnswer answer) {
				// A null answer object is passed on as null rather than wrapped. Otherwise each
				// reply from the printer listener goes straight back through the resource's
				// answer.
				aMsgListener.notifyMessage(message, answer == null ? null : new IFPMessageListener.IFPMessageListenerAnswer() {
					@Override
					public void notifyMessageAnswer(String aAnswer) {
						answer.notifyMessageAnswer(aAnswer);
					}
				});
			}
		});
	}

	@Override
	public void close() {
		locResource.close();
	}
}
