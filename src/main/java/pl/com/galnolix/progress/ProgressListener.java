package pl.com.galnolix.progress;

/**
 * Interfejs definiuje klase odbierającą raporty o postępie operacji
 * 
 */
public interface ProgressListener extends MessageListener {

    /**
     * Typ wartości aktualizacji postępu operacji
     */
    public enum ProgressValueType {

	/**
	 * typ ustawiający wartość postępu jako ilość jakiejś jednostki 
	 * (np. modułów do wgrania)
	 */
	COUNT,
	/**
	 * typ ustawiający wartość postępu jako wartość procentową
	 */
	PERCENT
    };
    
    /**
     * Metoda kończąca operacje sygnalizującą
     */
    public void release();
    
    /**
     * Metoda kończąca operacje sygnalizującą
     * 
     * @param errMsg tekst komunikatu
     */
    public void releaseWithError(String errMsg);
    
    /**
     * Metoda ustawiająca opis głównego etapu operacji 
     * (wyświetlenie w komponencie paska postępu na pierwszym etapie operacji)
     * 
     * 
     * @param description opis głównego etapu operacji 
     */
    public void setOperationMainDescription(String description);
    
    /**
     * 
     * Metoda ustawiająca opis etapu operacji 
     * (wyświetlenie w komponencie paska postępu na poziomie pośrednim operacji)
     * 
     * @param description opis etapu operacji 
     */
    public void setOperationStageDescription(String description);
    
    /**
     *
     * Metoda ustawiająca postep operacji w kontrolce
     * 
     * @param type rodzaj wartości postępu operacji
     * @param modules postęp operacji
     */
    public void setOperationProgress(ProgressValueType type, int modules);

}
