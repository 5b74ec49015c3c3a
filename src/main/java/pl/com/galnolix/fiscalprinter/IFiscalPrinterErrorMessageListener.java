package pl.com.galnolix.fiscalprinter;

/**
 * Interfejs odbiorcy komunikatów wywo³ywanych przez sterownik
 * drukarki fiskalnej.
 */
public interface IFiscalPrinterErrorMessageListener {

	public void showErrorMessage(String aMessage);

	public void showErrorMessage(String aMessage, boolean aIgnorable);

	/**
	 * Returns the user's yes or no answer to the question.
	 */
	public boolean showQuestionMessage(String aMessage);

}
