package pl.com.galnolix.remoteresources.transmtypes;

/**
 * Odbiera komunikaty przesyłane przez zasób serwera w trakcie wykonywania polecenia.
 */
public interface IMessageListener {
	/**
	 * @param message treść komunikatu
	 * @param answer obiekt, przez który można odesłać odpowiedź na komunikat
	 */
	void notifyMessage(String message, IMessageListenerAnswer answer);

	/**
	 * Odsyła do zasobu serwera odpowiedź na komunikat.
	 */
	interface IMessageListenerAnswer {
		/**
		 * @param message treść odpowiedzi
		 */
		void notifyMessageAnswer(String message);
	}
}
