package pl.com.galnolix.fiscalprinter;

/**
 * Interfejs s³uchacza komunikatów tekstowych emitowanych przez drukarkê
 * fiskaln¹.
 */
public interface IFPMessageListener {

	/**
	 * Carries the chosen answer back. It is only passed to notifyMessage when an answer is
	 * expected, so otherwise it is null.
	 */
	public interface IFPMessageListenerAnswer {
		public void notifyMessageAnswer(String answer);
	}

	/**
	 * Metoda wywo³ywana w przypadku, gdy drukarka wywo³a³a ¿¹danie wyœwietlenia
	 * okreœlonego komunikatu.
	 * @param aMessage Treœæ komunikatu do wyœwietlenia;
	 * @param aAnswer Interfejs odbiorcy odpowiedzi u¿ytkownika (wybór kodu komunikatu) lub null
	 *                w przypadku, gdy odpowiedŸ nie jest oczekwiwana.
	 */
	public void notifyMessage(String aMessage, IFPMessageListenerAnswer aAnswer);
}
