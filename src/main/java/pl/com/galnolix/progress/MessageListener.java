package pl.com.galnolix.progress;

/**
 * Interfejs definiuje klase odbierającą komunikaty o przebiegu operacji
 * 
 */
public interface MessageListener {

    /**
     * Poziom komunikatu o przebiegu operacji
     */
    public enum ProgressMessageLevel {
    };

    /**
     *
     * Metoda dodająca komunikat o postepie do bieżącej operacji
     *
     * @param mesageLevel poziom komunikatu
     * @param message komunikat
     */
    public void addMessage(ProgressMessageLevel mesageLevel, String message);
}
