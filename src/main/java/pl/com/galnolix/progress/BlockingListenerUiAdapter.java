package pl.com.galnolix.progress;

/**
 * Interefejs definiuje klase odbierającą raporty o postępie operacji
 * 
 */
public interface BlockingListenerUiAdapter {
    
    /**
     * Interfejs listenera do obsługi żadania przerwania operacji
     */
    public interface AbortListener {
	/**
	 * Metoda wywoływana z adaptera w momencie żadania przerwania operacji
	 */
	public void abortPressed();
    }
    /**
     * Wyświetlenie komponentu wyświetlającego postęp operacji
     */
    public void showProgress();
    /**
     * Ukrycie komponentu wyświetlającego postęp operacji
     */
    public void hideProgress();
    /**
     * Metoda zwraca wartość wskazującą czy istnieje żądanie przerwania operacji
     * 
     * @return wartość wskazująca czy istnieje żądanie przerwania operacji
     */
    public boolean shouldBreak();
    /**
     * Metoda pozwalająca ustawić listenera do obsługi żadania przerwania operacji
     * 
     * @param listener listener do obsługi żadania przerwania operacji
     */
    public void setAbortListener(AbortListener listener);

    /**
     * Metoda ustawiająca opis głównego etapu operacji 
     * (wyświetlenie w komponencie paska postępu na pierwszym etapie operacji)
     * 
     * @param modules opis głównego etapu operacji 
     */
    public void setProgressMainDescription(String modules);

    /**
     * 
     * Metoda ustawiająca opis etapu operacji 
     * (wyświetlenie w komponencie paska postępu na poziomie pośrednim operacji)
     * 
     * @param modules opis etapu operacji 
     */
    public void setProgressStageDescription(String modules);

    /**
     *
     * Metoda ustawiająca postep operacji w kontrolce
     *
     * @param type rodzaj ustawianej wartości postepu
     * @param modules postep operacji
     */
    public void setProgressValue(ProgressListener.ProgressValueType type, int modules);

    /**
     *
     * Metoda dodająca komunikat o postepie do bieżącej operacji
     *
     * @param mesageLevel poziom komunikatu
     * @param message komunikat
     */
    public void addMessage(MessageListener.ProgressMessageLevel mesageLevel, String message);

}
